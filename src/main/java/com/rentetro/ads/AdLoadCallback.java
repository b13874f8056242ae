/*
 * Turns a successful fetch into a page load and passes fetch errors straight to the caller's
 * callback. A non-empty result starts a PageAdLoader whose listener wraps the same callback.
 */
package com.rentetro.ads;

public class AdLoadCallback implements AdFetcher.FetchCallback {
    public final AdLoader.Callback callback;
    public final AdLoader adLoader;

    public AdLoadCallback(AdLoader adLoader, AdLoader.Callback callback) {
        this.adLoader = adLoader;
        this.callback = callback;
    }

    @Override
    public void onError(int error, String msg) {
        this.callback.onError(error, msg);
    }

    @Override
    public void onSuccess(AdInfo[] ads, AdRequest request) {
        // A null or empty ad array is reported as error 100001 "param".
        if (ads != null && ads.length > 0) {
            // The wrapper keeps the loader and request, and serves as the loader's listener.
            pendingPageAdd p = new pendingPageAdd(callback);
            PageAdLoader loader = new PageAdLoader(adLoader.context, request);
            p.pageLoader = loader;
            p.request = request;
            loader.listener = p;
            loader.load(false);
        } else {
            callback.onError(100001, "param");
        }
    }

}
