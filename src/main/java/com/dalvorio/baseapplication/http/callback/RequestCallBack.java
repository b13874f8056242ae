/*
 * Callback for a request: either the parsed data or an error message.
 */
package com.dalvorio.baseapplication.http.callback;

public interface RequestCallBack<T> {
    void onSuccess(T data);

    void onFailure(String err);
}
