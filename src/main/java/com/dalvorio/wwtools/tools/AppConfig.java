package com.dalvorio.wwtools.tools;

/**
 * 此类存放应用程序级的配置参数
 */
public class AppConfig {
	/**
	 * 是否调试模式
	 */
	public static final boolean DEBUG = true;
	
	
}
