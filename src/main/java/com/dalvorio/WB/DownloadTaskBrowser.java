/*
 * Builds off-screen WebViews that load a page and hand its rendered HTML back through a callback.
 * createDownloadWebView pairs each CacheWebView with its own page client and chrome client. When a
 * page finishes, the page client may first run the view's contentJs. After a delay, it injects
 * script that prints the document's markup to the console with a MAGIC prefix, and the chrome
 * client catches that line and fills the view's result. Every created view stays in cacheWebViews
 * until destroyAllWebViews tears them down, and destroyWebView sets the stop and destroyed flags
 * that the page callbacks check.
 */
package com.dalvorio.WB;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.dalvorio.seekbooks.wwutil.StoreWebView;
import com.dalvorio.wwtools.config.ThirdConfig;
import com.brirator.aaa.AppConfig;
import com.brirator.aaa.FileUtils2;

import java.util.ArrayList;
import java.util.HashMap;

public class DownloadTaskBrowser {
    public static final int MIN_JS_DEALY = 500; //js延时，不能低于500ms
    /**
     * Chrome client holding a back-reference to the view whose result receives the captured HTML;
     * createDownloadWebView fills cacheWB right after building the view.
     */
    public static class CacheWebChromeClient extends S.NoPopupChromeClient {
        CacheWebView cacheWB;
    }

    /**
     * Registry of every view made by createDownloadWebView; entries leave only when
     * destroyAllWebViews clears the whole list.
     */
    public static ArrayList<CacheWebView> cacheWebViews = new ArrayList<>();
    public static CacheWebView createDownloadWebView() {
        StoreWebView.StoreWebViewClient webViewClient = new StoreWebView.StoreWebViewClient() {
            // Set when a page starts and reset to 0 when it finishes, so the timeout runnable can
            // tell whether the page is still loading; each view gets its own client, so this value
            // is per view.
            long startTime = 0;
            private Handler timeOutHandler;
            private void getContent(WebView view, CacheWebView cache){
                // forceDelayed wins if positive, else delayed, floored at MIN_JS_DEALY. E.g.
                // forceDelayed 0 and delayed 300 gives 500; delayed 800 gives 800; forceDelayed
                // 1200 gives 1200 whatever delayed is.
                int delayed = cache.forceDelayed > 0?cache.forceDelayed : cache.delayed > MIN_JS_DEALY? cache.delayed : MIN_JS_DEALY;
                AppConfig.logDelayed("------view.postDelayed-----" + cache.delayed, delayed);
                cache.runnable = new Runnable() {
                    @Override
                    public void run() {
                        // innerHTML of the html element holds the head and body markup without the
                        // html tag itself; the MAGIC prefix lets onConsoleMessage tell this line
                        // apart from the page's own logging.
                        view.loadUrl("javascript:console.log('MAGIC'+document.getElementsByTagName('html')[0].innerHTML);");
                    } 
                } ;
                new Handler(Looper.getMainLooper()).postDelayed(cache.runnable, delayed);
            }
            @Override
            public void onPageFinished(final WebView view, String url) {
                CacheWebView cache = (CacheWebView) view;
                AppConfig.log("cache finished:" + url + (cache.stop ? "(STOP)" : ""));
                cache.result.load_time = SystemClock.elapsedRealtime() - startTime;
                startTime = 0;
                cache.result.final_url = url;
                if (cache.stop) return; //如果已经强制结束，不再取内容
                // With contentJs set, it runs 200 ms after finish and content is read only once
                // its result callback fires, so changes made by the script appear in the captured
                // HTML; the script's returned value is ignored.
                if (!FileUtils2.isBlank(cache.contentJs)) {
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            cache.evaluateJavascript("javascript:" + cache.contentJs, new ValueCallback<String>() {
                                @Override
                                public void onReceiveValue(String value) {
                                    getContent(view, cache);
                                }
                            });
                        }
                    }, 200);
                } else {
                    getContent(view, cache);
                }
            }

            @Override
            public void onPageStarted(final WebView view, String url, Bitmap favicon) {
                startTime = SystemClock.elapsedRealtime();
                CacheWebView view2 = (CacheWebView) view;
                view2.result.final_url = url;
                int timeout = view2.timeout;
                // A timeout of 0 or less means no limit; once it elapses, loading is stopped only
                // if onPageFinished has not yet reset startTime and the view is not destroyed.
                if (timeout > 0) {
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        public void run() {
                            if (startTime > 0) {
                                AppConfig.log("---------------加载超时, 强制结束-----------");
                                if (view != null && !((CacheWebView) view).destroyed) view.stopLoading();
                            }
                        }
                    }, timeout + 0);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                AppConfig.log("shouldOverrideUrlLoading:" + url);
                // URLs matching isYueWenUrl go to the StoreWebViewClient default; all others are
                // loaded in this same view, and returning true keeps the WebView from handling
                // them itself.
                if (ThirdConfig.isYueWenUrl(url)) {
                    return super.shouldOverrideUrlLoading(view, url);
                } else {
                    view.loadUrl(url);
                    return true;
                }
            }

        };

        final CacheWebChromeClient client = new CacheWebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Only MAGIC-prefixed lines are captured: the prefix is stripped, the rest stored
                // as result.html, and the result handed to its callback when one is set; returning
                // false leaves the message to default handling.
                if (consoleMessage != null && consoleMessage.message() != null
                        && consoleMessage.message().startsWith("MAGIC")) {
                    String msg = consoleMessage.message().substring("MAGIC".length());
                    cacheWB.result.html = msg;
                    if (cacheWB.result.callback != null) {
                        cacheWB.result.callback.onFinish(cacheWB.result);
                    }
                }
                return false;
            }
        };

        CacheWebView wb = new CacheWebView(webViewClient, client);
        // Needed before any page loads, since onConsoleMessage writes into this view's result.
        client.cacheWB = wb;
        if (AppConfig.cacheEnabled) wb.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        wb.getSettings().setLoadsImagesAutomatically(false); //不加载图片
        cacheWebViews.add(wb);
        return wb;
    }

    //销毁缓存的页面
    public static void destroyAllWebViews() {
        // destroyWebView does not remove entries, so the list is cleared once after the loop.
        for (int i = 0; i < cacheWebViews.size(); i++) {
            destroyWebView(cacheWebViews.get(i));
        }
        cacheWebViews.clear();
    }

    public static void destroyWebView(CacheWebView web) {
        if(web == null) return;
        if (web.destroyed) return;
        ViewGroup parent = (ViewGroup) web.getParent();
        // The flags go up first so pending finish and timeout callbacks for this view do nothing,
        // and a second call returns at the destroyed check.
        web.stop = true;
        web.destroyed = true;
        web.working = false;
        S.clearWebView(web);
        if (parent != null) parent.removeView(web);
        web.destroy();
    }

    /**
     * Leaves cacheWebViews as is; the destroyed flag makes a later destroyAllWebViews skip these
     * views.
     */
    public static void destroyWebViews(ArrayList<CacheWebView> wbs) {
        if (FileUtils2.isListEmpty(wbs)) return;
        for (CacheWebView wb : wbs) {
            destroyWebView(wb);
        }
    }

    //重新加载
    public static boolean reloadCacheWB(CacheWebView cacheWB, String url, HashMap<String, Integer> reload_urls, int delayed) {
        if (cacheWB == null) return false;
        int cnt =0;
        // reload_urls counts attempts per URL and cnt is the count before this call. The first
        // call sees 0, records 1, waits, reloads and returns true; the second sees 1, records 2
        // and returns false without reloading.
        if (reload_urls.containsKey(url)) {
            cnt = reload_urls.get(url);
            reload_urls.put(url, cnt + 1);
        } else {
            reload_urls.put(url, 1);
        }
        if (cnt >= 1) return false; //最多重新加载1次
        // On the one allowed attempt cnt is 0, so the wait is delayed plus backoffMillis(0).
        FileUtils2.sleepMillis(delayed + FileUtils2.backoffMillis(delayed * cnt));
        AppConfig.log("=========javascript content not completed=======reload count:" + cnt);
        cacheWB.reload();
        return true;
    }


    /**
     * A StoreWebView carrying per-load settings and the result it fills; contentJs, delayed,
     * forceDelayed and timeout are read by the clients built in createDownloadWebView.
     */
    public static class CacheWebView extends StoreWebView {
        public String post;
        public String userAgent;
        public String contentJs;
        public int delayed, forceDelayed;
        public int timeout;
        public boolean working;
        public DownloadTask.Result result;
        public DownloadTask.Callback callback;
        private Runnable runnable;
        private long createViewTime;

        public CacheWebView(StoreWebView.StoreWebViewClient webViewClient, WebChromeClient webChromeClient) {
            super(AppConfig.getAppContext(), webViewClient, webChromeClient, null);
            result = new DownloadTask.Result();
            // Back-reference so whoever receives the result through the callback can reach the
            // view that produced it.
            result.cacheWB = this;
            createViewTime = System.currentTimeMillis();
        }

    }
}
