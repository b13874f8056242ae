/*
 * Sends search and user-save requests as HTTP POSTs and reports each outcome through an Android
 * Handler. The constructor sets up the shared AppConfig2 session for the context and openId. It
 * then either starts a search at once, when the status code is 0, or sends a WHAT_INIT message
 * marked successful. search and save turn the incoming Message into a RequestInfo and send a
 * failure message at once when there is no keyword or user info. Otherwise they post a UTF-8 body
 * and pass the response to a RequestBuilder handler in the callback.
 */
package com.brirator.aaa;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

public class SearchSyncHelper extends AbstractRequest {

    public static final int WHAT_INIT = 1;

    // HTTP 请求客户端
    public HttpClient httpClient;

    public AppConfig2 session;

    // 构造
    public SearchSyncHelper(Context context, String openId, final Handler h) {
        // init has to run before getInstance so the session belongs to this context and openId.
        AppConfig2.init(context, openId);
        this.session = AppConfig2.getInstance();

        httpClient = new HttpClient();
        // The same Message is either handed to search as the request to answer or sent directly
        // when searching is skipped.
        Message msg = Message.obtain();
        msg.what = WHAT_INIT;
        // 判断状态，为0 的时候，就是可请求的状态
        if (AppConfig2.getStatusCode() == 0) {
            search(h, msg);
        } else {
            HashMap<String, Object> hashMap = new HashMap<String, Object>();
            hashMap.put("isSuccess", true);
            msg.obj = hashMap;
            h.sendMessage(msg);
        }
    }

    @Override
    public void search(final Handler handler, final Message message) {

        final String keyword = RequestBuilder.getSearchKeyword();
        final RequestInfo requestInfo = MessageFactory.fromMessage(message);
        // The failure reply is rebuilt from requestInfo, and the cast relies on msg.obj being a
        // HashMap.
        if (keyword == null) {
            Message msg = MessageFactory.toMessage(requestInfo);
            ((HashMap)msg.obj).put("isSuccess", false);
            handler.sendMessage(msg);
            return;
        }

        // 不带 header 信息
        this.httpClient.post("http://203.0.113.10/sw/search", keyword.getBytes(StandardCharsets.UTF_8), null,
                new HttpClient.Callback() {

                    @Override
                    public void onResponse(HttpResponse2 response) {
                        RequestBuilder.handleSearchResponse(keyword, response, handler, requestInfo);
                    }
                });
    }

    @Override
    public void save(final Handler handler, final Message message) {

        // 获取用户信息
        final UserInfo2 userInfo = RequestBuilder.getUserInfo(message);
        final RequestInfo requestInfo = MessageFactory.fromMessage(message);
        if (userInfo == null) {
            Message msg = MessageFactory.toMessage(requestInfo);
            ((HashMap)msg.obj).put("isSuccess", false);
            handler.sendMessage(msg);
            return;
        }

        // json 格式处理
        String dataInfo = RequestBuilder.toJson(userInfo);

        // 不带 header 信息
        this.httpClient.post("http://203.0.113.10/sw/user/save", dataInfo.getBytes(StandardCharsets.UTF_8),
                null, new HttpClient.Callback() {

                    @Override
                    public void onResponse(HttpResponse2 response) {
                        RequestBuilder.handleSaveResponse(userInfo, response, handler, requestInfo);
                    }
                });
    }

    /**
     * Returns the uid of the session's user, or null when the session has no user.
     */
    public String getToken() {
        if (this.session.getUserInfo() == null) {
            return null;
        }
        return this.session.getUserInfo().getUid();
    }
}
