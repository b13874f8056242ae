/*
 * Logging helpers: H passes a message under the fixed tag dev.user to showLog, which wraps it in
 * equals-sign borders.
 */
package com.dalvorio.wwtools.tools;

/**
 * 日志管理类
 *
 */
public class LogTools {
	public static final String TAG_ACCOUNT	= "account";
	public static void H(String tmp) {
		showLog("dev.user",tmp);
	}
	public static void showLog(String TAG,String tmp) {
		String info = "======" + tmp +"======";
	}

}
