/*
 * Holds one server reply: an error code, its message and a payload of type T. The payload has only
 * a getter here, while the code and message can also be set.
 */
package com.dalvorio.baseapplication.http.body;

/**
 * 服务器返回的统一结构：errorCode 为 0 表示成功，data 为返回的数据，errorMsg 为错误说明
 */
public class BaseRequest<T> {
    private int errorCode;
    private String errorMsg;
    private T data;

    public T getData() {
        return data;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
}
