/*
 * Integer result codes shared as constants: low values for general outcomes, 100 for bad
 * parameters, and a consecutive block from 1000 for interface errors; as interface fields they are
 * implicitly static and final.
 */
package com.dalvorio.wwtools.tools;

/**
 * 客户端错误码
 */
public interface ErrorCode {
	// 通用错误码
	/**
	 * 执行成功
	 */
	public static final int SUCCESS = 0;
	
	/**
	 * 服务器繁忙
	 */
	public static final int SERVER_BUSY = 1;
	/**
	 * 内部错误
	 */
	public static final int INNER_ERROR = 2;
	/**
	 * 服务不可用
	 */
	public static final int SERVER_OUT_OF_SERVICE = 3;
	/**
	 * 资源池已空
	 */
	public static final int POOL_IS_EMPTY = 4;
	/**
	 * 删除失败
	 */
	public static final int DELETE_ERROR = 5;
	/**
	 * 无数据
	 */
	public static final int NO_DATA = 6;
	
	//接口错误码
	/**
	 * 参数错误
	 */
	public static final int PARAM_ERROR = 100;
	
	/**
	 * Codes from 1000 through 1013 run without gaps; two constants sharing a value could not be
	 * told apart by whoever receives the code.
	 */
	public static final int NOT_LOGIN = 1000;
	
	public static final int NOMORE_CHAPTER = 1001;
	
	public static final int NEED_PAY = 1002;
	
	public static final int AMOUNT_NO_ENOUGH = 1003;
	public static final int CHAPTER_NOT_EXIST = 1004;
	public static final int BOOK_NOT_EXIST = 1005;
	public static final int BITS_FALIRE = 1006;
	public static final int USER_ACCOUNT_ERROR = 1007;
	public static final int USER_PWD_ERROR = 1008;
	public static final int NO_CHARGE_CHAPTERS = 1009;
	public static final int NO_USERCACHEDAO = 1010;
	public static final int AMOUNT_EMPTY = 1011;
	public static final int ADD_CONSUME_FAILT = 1012;
	public static final int USER_BLANCE_EXIST = 1013;
}
