/*
 * Starts as a failure carrying a default message. setData marks success and clears the message,
 * and setErrorMsg marks failure. Both return this so a handler can build and return it in one
 * expression.
 */
package com.dalvorio.source.service.web.utils;

/**
 * The answer of the web server's endpoints, sent as JSON: isSuccess, errorMsg and data.
 */
public class ReturnData {

    private boolean isSuccess;

    private String errorMsg = "未知错误";

    private Object data;

    public ReturnData setData(Object data) {
        this.isSuccess = true;
        this.errorMsg = "";
        this.data = data;
        return this;
    }

    public ReturnData setErrorMsg(String errorMsg) {
        this.isSuccess = false;
        this.errorMsg = errorMsg;
        return this;
    }
}
