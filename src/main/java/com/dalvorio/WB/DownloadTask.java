/*
 * Routes a page fetch either to a caller-supplied CacheWebView or to a DownloadTaskAsync on the
 * AsyncTask thread pool. Result is a mutable record that carries the request in and the text,
 * bytes, headers, error and timing out, and its Callback receives the outcome. In params, element
 * 0 is the URL, 1 an optional POST body and 2 an optional user agent.
 */
package com.dalvorio.WB;

import android.os.AsyncTask;

import com.brirator.aaa.AppConfig;

import java.util.List;
import java.util.Map;

public class DownloadTask {
    public static final int DOWNLOAD_ERROR = 2101;
    public static final int DOWNLOAD_FINISHED = 2100;
    public static final int SCAN_FINISHED = 2102;

    /**
     * DownloadTaskAsync calls onProgress per chunk read, then onCancel for a cancelled task,
     * onError when err is set, or else onFinish.
     */
    public static  interface Callback {
        void onFinish(Result result);
        void onProgress(Result result, int current, int total);
        void onError(Result result, String msg);
        void onCancel();
    }

    public static class Result {
        public String html;
        public String url;
        public String post;
        public String filename;
        public String final_url;
        public long load_time;
        public S.WebBook taskBook;
        public S.BookSite site;
        public DownloadTaskBrowser.CacheWebView cacheWB;
        public Object obj1, obj2;
        public boolean loadMore;

        public String description;
        public int progress;
        public int total;
        public String siteTag;
        public boolean fromSpeedTest;
        public boolean noJavascript;
        public boolean showProgressDialog;
        public int step;
        Map<String, List<String>> headers;
        public byte[] bytes;
        public String err;
        public Callback callback;
    }

    /**
     * Shorthand for a non-cancelable request with no delay.
     */
    public static void download(DownloadTaskBrowser.CacheWebView cacheWB, Result result, String... params) {
        download(cacheWB, result, false, 0, params);
    }

    /**
     * A non-null cacheWB takes the browser path, where cancelable and delay have no effect.
     */
    public static void download(DownloadTaskBrowser.CacheWebView cacheWB, Result result, boolean cancelable, long delay, String... params) {
        if (cacheWB != null)
            downloadWithBrowser(cacheWB, result, params);
        else
            downloadWithAync(result, cancelable, delay, params);
    }

    private static void downloadWithAync(Result result, boolean cancelable, long delay, String[] params) {
        // bytesOnly is false here, so the body is decoded into html. THREAD_POOL_EXECUTOR lets
        // several downloads run in parallel instead of one after another.
        new DownloadTaskAsync(result, cancelable, false, delay).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    public static void downloadWithBrowser(DownloadTaskBrowser.CacheWebView cacheWB, Result result, String[] params) {
        // Links the web view and the result both ways so each can reach the other.
        cacheWB.result = result;
        result.cacheWB = cacheWB;
        result.url = params[0];
        result.post = params.length>1 ? params[1] : null;
        String agent = params.length>2 ? params[2] : null;

        AppConfig.log("cache start:" + result.url + (result.post != null ? "\nparams:" + result.post : ""));
        if (agent != null && cacheWB.getSettings()!=null) cacheWB.getSettings().setUserAgentString(agent);
        // A POST body is sent as bytes in the platform default charset; otherwise a plain GET load
        // is used.
        if (result.post != null) {
            cacheWB.postUrl(result.url, result.post.getBytes());
        } else
            cacheWB.loadUrl(result.url);
    }

}
