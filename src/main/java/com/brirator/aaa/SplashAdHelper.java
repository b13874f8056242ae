/*
 * Requests a splash ad from the ad SDK into a view root supplied by the caller.
 * loadAndShowSplashAd shows the ad at once, while loadSplashAd hands it back so the caller can
 * show it later. Both paths validate the builder and the manifest metadata, initialise the SDK
 * with the app id and the decoded channel, and queue a timeout task and a load task on the view
 * root. A per-request AtomicBoolean is shared by the timeout, error and load callbacks so that
 * only the first of them reports an outcome. After loading, a listener forwards skip, time-over,
 * show and click events while starting and stopping a tracking id.
 */
package com.brirator.aaa;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.brirator.wrapper.ad.LySplashAdBuilder;
import com.brirator.wrapper.interfaces.ISplashAdCallback;
import com.brirator.wrapper.interfaces.ISplashAdLoadCallback;
import com.brirator.wrapper.ui.LySplashActivity;
import com.rentetro.wpn.sdk.QAdConfig;
import com.rentetro.wpn.sdk.QAdLoader;
import com.rentetro.wpn.sdk.RenteTro;
import com.rentetro.wpn.sdk.QAdSlot;
import com.rentetro.wpn.sdk.QSplashAd;

import java.util.concurrent.atomic.AtomicBoolean;

public final class SplashAdHelper {

    /**
     * 展示开屏广告
     *
     * @param activity       当前弹出开屏的Activity
     * @param ad             广告参数
     * @param p              广告回调
     */
    public void loadAndShowSplashAd(Activity activity, LySplashAdBuilder ad, final ISplashAdCallback p) {
        // A null builder, an empty splash id or a missing view root ends the request as a skip
        // without loading. p must be non-null, because it is called even here.
        if (ad == null || isParamInvalid(ad)) {
            p.onAdSkip();
            return;
        }
        // Both values come from the app's metadata, and an empty value is reported as a skip. The
        // channel is checked before the app id.
        String appId = AppMetaData.getString(activity, "LYSDK_AD_APP_ID");
        String appEncodeChannel = AppMetaData.getString(activity, "LYSDK_APP_CHANNEL");
        if (TextUtils.isEmpty(appEncodeChannel)) {
            p.onAdSkip();
            return;
        }
        if (TextUtils.isEmpty(appId)) {
            p.onAdSkip();
            return;
        }
        String appChannel;
        try {
            // The channel is stored encoded and is decoded before init. If decoding or init
            // throws, the exception is only printed and the load below still goes ahead.
            appChannel = ChannelCodec.decode(appEncodeChannel);
            String key = "key:" + appChannel;
            RenteTro.init(activity, new QAdConfig.Builder()
                    .setAppId(appId)
                    .setChannel(appChannel)
                    .build());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The timeout task, onError and onSplashAdLoad each call getAndSet(true), and only the
        // caller that sees false acts. If the ad arrives first, the later timeout task does
        // nothing. If the timeout fires first, a late ad is ignored.
        final AtomicBoolean loadFlag = new AtomicBoolean(false);
        AdEventLogger.log("ad_request", AdConstants.AD_TYPE, "", true);
        // The scheduling below runs on the main thread. The timeout is armed before the load task
        // is posted, so the countdown covers the whole request.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The delay is the configured load timeout in milliseconds, as View.postDelayed
                // takes it. When it expires, an unresolved request fails with code -1.
                ad.getViewRoot().postDelayed(() -> {
                    if (!loadFlag.getAndSet(true)) {
                        AdEventLogger.log("ad_time_out", AdConstants.AD_TYPE, "", true);
                        p.onLoadFail(-1, "load time out");
                    }
                }, AdConfigHolder.config.getLoadTimeout());
                // Slot width and height are read when this posted task runs, not when loadAndShowSplashAd
                // is called.
                ad.getViewRoot().post(() -> loadSplash(activity, ad, loadFlag, p));
            }

            // Builds a slot sized to the view root with setShowJump and setDownloadSkip enabled,
            // then asks a new ad loader for a splash ad. Results arrive in the listener below.
            private void loadSplash(Activity activity, LySplashAdBuilder builder, AtomicBoolean load, ISplashAdCallback callback) {
                RenteTro.getAdManager().createAdLoader(activity)
                        .loadSplashAd(new QAdSlot.Builder()
                                .setCodeId(builder.getSplashId())
                                .setWidth(builder.getViewRoot().getWidth())
                                .setHeight(builder.getViewRoot().getHeight())
                                .setShowJump(true)
                                .setDownloadSkip(true)
                                .build(), new QAdLoader.SplashAdListener() {
                            // Records whether the SDK has put its own container in the view root.
                            // onSplashAdLoad reads it to decide whether to add the splash view
                            // itself.
                            public AtomicBoolean containerActive = new AtomicBoolean(false);

                            @Override
                            public void activateContainer(ViewGroup container, boolean active) {
                                // Activating replaces everything in the view root with the SDK
                                // container. Deactivating removes only that container.
                                if (active) {
                                    containerActive.set(true);
                                    builder.getViewRoot().removeAllViews();
                                    builder.getViewRoot().addView(container);
                                } else {
                                    containerActive.set(false);
                                    builder.getViewRoot().removeView(container);
                                }
                            }

                            @Override
                            public void onError(int code, String message) {
                                final String errorMsg = "onError " + code + " " + message;
                                // An error after the timeout or after a loaded ad is dropped, so
                                // onLoadFail is reported at most once per request.
                                if (!load.getAndSet(true)) {
                                    AdEventLogger.log("ad_failed", AdConstants.AD_TYPE, "", true);
                                    callback.onLoadFail(code, message);
                                }
                            }

                            @Override
                            public void onSplashAdLoad(QSplashAd ad) {
                                // Returns when the timeout or an error has already claimed the
                                // request, so a late ad is never shown.
                                if (load.getAndSet(true)) {
                                    return;
                                }
                                // 展示一般的开屏广告
                                final String clickTrackId[] = new String[1];
                                ad.setSplashInteractionListener(new QSplashAd.AdInteractionListener() {
                                    @Override
                                    public void onAdSkip() {
                                        AdTrackingHelper.stop(clickTrackId[0]);
                                        callback.onAdSkip();
                                    }

                                    @Override
                                    public void onAdTimeOver() {
                                        AdTrackingHelper.stop(clickTrackId[0]);
                                        callback.onAdTimeOver();
                                    }

                                    @Override
                                    public void onAdShow(View view, int type) {
                                        AdEventLogger.log("ad_show", AdConstants.AD_TYPE, "", true);

                                        // Tracking starts on show, keyed by the splash code id.
                                        // Skip, time-over and click each stop it using the id
                                        // saved here.
                                        clickTrackId[0] = AdTrackingHelper.start(builder.getSplashId(), AdConstants.AD_TYPE);
                                        callback.onAdShow();
                                    }

                                    @Override
                                    public void onAdClicked(View view, int type) {
                                        AdTrackingHelper.stop(clickTrackId[0]);
                                        callback.onAdClick();
                                    }
                                });
                                AdEventLogger.log("ad_add_view", AdConstants.AD_TYPE, "", true);

                                // If no container was activated, the ad is abandoned with
                                // LySplashActivity.abandonReason as a string. Its splash view is
                                // then placed in the emptied view root.
                                if (!containerActive.get()) {
                                    ad.abandonAd(String.valueOf(LySplashActivity.abandonReason));
                                    builder.getViewRoot().removeAllViews();
                                    builder.getViewRoot().addView(ad.getSplashView());
                                }
                            }
                        });
            }

        });
    }

    /**
     * Invalid when the splash id is null or empty, or when there is no view root to size and host
     * the ad.
     */
    private boolean isParamInvalid(LySplashAdBuilder builder) {
        boolean invalid = TextUtils.isEmpty(builder.getSplashId());
        if (invalid) {
            return true;
        }
        return builder.getViewRoot() == null;
    }

    public void loadSplashAd(Activity activity, LySplashAdBuilder ad, final ISplashAdLoadCallback p) {
        // Unlike loadAndShowSplashAd, the request event is logged before validation, so rejected
        // calls are counted too.
        AdEventLogger.log("ad_request", AdConstants.AD_TYPE, "", true);

        // Rejections here are reported through onFailed with code -1, not as a skip.
        if (ad == null || isParamInvalid(ad)) {
            p.onFailed(-1, "param error");
            return;
        }
        String appId = AppMetaData.getString(activity, "LYSDK_AD_APP_ID");
        String appEncodeChannel = AppMetaData.getString(activity, "LYSDK_APP_CHANNEL");
        if (TextUtils.isEmpty(appEncodeChannel)) {
            p.onFailed(-1, "param error");
            return;
        }
        if (TextUtils.isEmpty(appId)) {
            p.onFailed(-1, "param error");
            return;
        }
        String appChannel;
        try {
            appChannel = ChannelCodec.decode(appEncodeChannel);

            String key = "key:" + appChannel;
            RenteTro.init(activity, new QAdConfig.Builder()
                    .setAppId(appId)
                    .setChannel(appChannel)
                    .build());
        } catch (Exception e) {
            e.printStackTrace();
        }

        AtomicBoolean loadFlag = new AtomicBoolean(false);
        // Unlike loadAndShowSplashAd, this is posted straight to the view root without the main-looper
        // handler.
        ad.getViewRoot().postDelayed(() -> {
            if (!loadFlag.getAndSet(true)) {
                p.onFailed(-1, "time out");
            }
        }, AdConfigHolder.config.getLoadTimeout());
        // The load is posted after the timeout, so the slot size is read from the view root when
        // the task runs.
        ad.getViewRoot().post(() -> requestSplashAd(activity, ad, loadFlag, p));
    }

    /**
     * Uses the same slot and listener as loadSplash, but a loaded ad is handed to
     * callback.onLoaded instead of being shown.
     */
    private void requestSplashAd(Activity activity, LySplashAdBuilder builder, AtomicBoolean load, ISplashAdLoadCallback callback) {
        RenteTro.getAdManager().createAdLoader(activity)
                .loadSplashAd(new QAdSlot.Builder()
                .setCodeId(builder.getSplashId())
                .setWidth(builder.getViewRoot().getWidth())
                .setHeight(builder.getViewRoot().getHeight())
                .setDownloadSkip(true)
                .setShowJump(true)
                .build(), new QAdLoader.SplashAdListener() {
            public AtomicBoolean containerActive = new AtomicBoolean(false);

            @Override
            public void activateContainer(ViewGroup container, boolean active) {
                if (active) {
                    containerActive.set(true);
                    builder.getViewRoot().removeAllViews();
                    builder.getViewRoot().addView(container);
                } else {
                    containerActive.set(false);
                    builder.getViewRoot().removeView(container);
                }
            }

            @Override
            public void onError(int code, String message) {
                final String errorMsg = "onError " + code + " " + message;
                if (!load.getAndSet(true)) {
                    callback.onFailed(code, message);
                }
            }

            @Override
            public void onSplashAdLoad(QSplashAd ad) {
                if (load.getAndSet(true)) {
                    return;
                }
                // 展示一般的开屏广告
                callback.onLoaded(showCallback -> {
                    final String clickTrackId[] = new String[1];
                    ad.setSplashInteractionListener(new QSplashAd.AdInteractionListener() {
                        @Override
                        public void onAdSkip() {
                            AdTrackingHelper.stop(clickTrackId[0]);
                            showCallback.onAdSkip();
                        }

                        @Override
                        public void onAdTimeOver() {
                            AdTrackingHelper.stop(clickTrackId[0]);
                            showCallback.onAdTimeOver();
                        }

                        @Override
                        public void onAdShow(View view, int type) {
                            try {
                                // The tracking id comes from the ad being shown here, whereas
                                // loadAndShowSplashAd uses the splash code id.
                                String adId = ad != null ? ad.getShowingAdId() : "";
                                clickTrackId[0] = AdTrackingHelper.start(adId, AdConstants.AD_TYPE);
                            } catch (Exception e) {
                                // 统计失败不影响展示回调
                            }
                            showCallback.onAdShow();
                        }

                        @Override
                        public void onAdClicked(View view, int type) {
                            AdTrackingHelper.stop(clickTrackId[0]);
                            showCallback.onAdClick();
                        }

                    });
                    // containerActive is read when the caller triggers the show, not at load time,
                    // so an activation in between is taken into account.
                    if (!containerActive.get()) {
                        ad.abandonAd(String.valueOf(LySplashActivity.abandonReason));
                        builder.getViewRoot().removeAllViews();
                        builder.getViewRoot().addView(ad.getSplashView());
                    }
                });
            }

        });
    }

    public static final String TAG = "LySplashAd";
}
