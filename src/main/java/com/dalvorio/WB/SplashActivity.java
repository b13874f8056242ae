/*
 * Shows a launch splash screen that loads ads from up to two sources into two stacked containers,
 * then hands off to the main screen. onCreate decides whether ads are wanted, fetchSplashAD picks
 * the loaders from config and from which source failed today, and each ad callback updates shared
 * flags so the other source's failure handler knows whether to give up or wait. A main-looper
 * Handler carries the timeouts: message 0 opens main, 1 enforces a minimum display time, and 2
 * records a failure of the other source and opens main. Ad paths end in openAppMain, which cancels
 * pending messages, blocks a second launch, and either finishes or starts ActivityMain with the
 * launching intent's action, extras and data.
 */
package com.dalvorio.WB;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTSplashAd;
import com.dalvorio.baseapplication.ad.ZKAD;
import com.dalvorio.baseapplication.DensityUtil;
import com.dalvorio.components.AlphaImageView;
import com.dalvorio.components.PopupMenuHelper;
import com.dalvorio.seekbooks.ActivityMain;
import com.dalvorio.seekbooks.ActivityTxt;
import com.dalvorio.seekbooks.AccountPayManager;
import com.brirator.aaa.AppConfig;
import com.brirator.aaa.FileUtils2;
import com.brirator.wrapper.interfaces.ISplashAdCallback;
import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.util.AdError;
import com.xueyue.shuban.R;

public class SplashActivity extends Activity  {
    /**
     * Incremented on each presented ad from any of the three sources; static, so it keeps counting
     * across splash instances in the same process.
     */
    public static int count;
    boolean isBackground;
    /**
     * Single-instance guard: set in onCreate, cleared in openAppMain and onDestroy; while it is
     * non-null, a newly created splash finishes at once.
     */
    public static SplashActivity selfPref;

    /**
     * Runs on the main looper so timeout messages touch views on the UI thread;
     * removeCallbacksAndMessages(null) is the single way every pending timeout is cancelled.
     */
    Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) openAppMain();
            if (msg.what == 1) exitOnErrorOrTimeoutHandler();
            // Message 2 is posted only by loadZkSplash's 2500 ms timer, so reaching it counts as a
            // failure of the other source for today.
            if (msg.what == 2) {
                AppConfig.otherAdFailDay = FileUtils2.today();
                openAppMain();
            }
        }
    };

    private TextView skipView;
    private AlphaImageView splashHolder, logo;
    private ViewGroup container1, container2,container1_base;
    /**
     * Two-step gate: next() opens main only when this is already true, otherwise it just sets it;
     * onResume sets it and onPause clears it, so a dismiss that arrives while paused waits for the
     * following resume.
     */
    public boolean canJump = false;
    /**
     * The *Loading flags mean a request is still in flight and the *LoadOk flags mean an ad is
     * ready; each source's failure handler checks both for the other source before deciding to
     * exit.
     */
    boolean mainShowed, mForceGoMain, otherAdClicked, gdtAdLoadOk, otherAdLoadOk,otherAdLoading, gdtLoading, directShow, useOtherAd, replaceGdtWithTT , forVivo;
    /**
     * Read by exitOnErrorOrTimeoutHandler to keep the splash up for at least one second after
     * creation.
     */
    long startTime;
    TTAdNative mTTAdNative;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppConfig.log("=Splash:onCreate");
        super.onCreate(savedInstanceState);
        // A second launch while a splash is alive (for example a repeated launcher tap) is closed
        // without touching the running one.
        if (!FileUtils2.isNull(selfPref)) {
            finish();
            return;
        }
        selfPref=this;
        // A missing native library makes the app unusable, so the dialog's only button exits the
        // process instead of continuing.
        if (SeekBooksApplication.startError != null && SeekBooksApplication.startError.contains("UnsatisfiedLinkError")) {
            new PopupMenuHelper.DialogBuilder(this).setTitle("错误").setMessage("CPU类型不兼容: " + android.os.Build.CPU_ABI + "\n请到官网下载支持该设备CPU的版本.")
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            System.exit(0);
                        }
                    }).setCancelable(false).show();
            return;
        }
        setContentView(R.layout.activity_splash);

        container1 = (ViewGroup) findViewById(R.id.splash_container1);
        container2 = (ViewGroup) findViewById(R.id.splash_container2);
        logo = (AlphaImageView) findViewById(R.id.app_logo);

        hideNavBar();

        startTime = System.currentTimeMillis();
        // With directShow, ads are fetched even when config would skip them, and openAppMain only
        // finishes this activity instead of starting ActivityMain.
        directShow = getIntent().getBooleanExtra("directShow", false);
        if (directShow || (!AppConfig.skipSplashAd && ActivityMain.shouldShowSplashAd())) {
            fetchSplashAD();
        } else openAppMain();
    }

    private void fetchSplashAD() {
        // With fallback on, a source that failed today yields to the other one if that one has not
        // failed today; switching to the other source also needs DensityUtil.useOtherAd above
        // zero.
        useOtherAd = AppConfig.shouldUseOtherAd();
        replaceGdtWithTT = AppConfig.shouldReplaceGdtWithTT();
        if (AppConfig.adFallbackEnabled) {
            if (useOtherAd && otherJustFailed() && !gdtJustFailed()) useOtherAd = false;
            if (!useOtherAd && DensityUtil.useOtherAd > 0 && gdtJustFailed() && !otherJustFailed()) useOtherAd = true;
        }
        if (AppConfig.zkDisabled) DensityUtil.enableZk = false;
        forVivo = false;
        DensityUtil.log("useOtherAd: " + useOtherAd + " enableZk: " + DensityUtil.enableZk + " replaceWithTT: " + replaceGdtWithTT);

        // When fallback is on and the secondary source also failed today, both loaders start
        // together and draw into separate containers: GDT into container1, the other into
        // container2.
        if (useOtherAd) {
            loadOtherSplash();
            if (AppConfig.adFallbackEnabled && gdtJustFailed()) {
                loadGdtSplash();
            }
        } else if (replaceGdtWithTT) {
            loadTTSplash();
        } else {
            loadGdtSplash();
            if (AppConfig.adFallbackEnabled && otherJustFailed())   loadOtherSplash();
        }
    }

    @Override
    protected void onDestroy() {
        AppConfig.log("=Splash:onDestroy");
        super.onDestroy();
        // Only the owning instance clears the reference, because a duplicate that finished in
        // onCreate also reaches onDestroy and must not erase the live splash.
        if (selfPref == this) selfPref=null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Swallowing these keys keeps the user from backing out of the splash while an ad is
        // loading or showing.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Below API 23 permissions are granted at install, so it returns true; otherwise both
     * phone-state and external-storage write must already be granted.
     */
    private boolean isPermissionsOk() {
        if (Build.VERSION.SDK_INT < 23) return true;
        if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
            return false;
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            return false;
        return true;
    }

    @Override
    protected void onPause() {
        AppConfig.log("=Splash:onPause");
        isBackground=true;
        super.onPause();
        canJump = false;
        // Marks that the activity has been in the background, so a resume after an ad click on the
        // other source goes straight to main.
        mForceGoMain=true;
    }

    private void hideNavBar() {
        View v = getWindow().getDecorView();
        // Immersive flags hide both status and navigation bars so the ad fills the screen; also
        // reapplied in onResume because the bars can come back after the activity is paused.
        v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE);
    }

    @Override
    protected void onResume() {
        isBackground=false;
        AppConfig.log("=Splash:onResume");
        hideNavBar();
        super.onResume();
        // Trace: first resume sets canJump; an ad click pauses (canJump false, mForceGoMain true);
        // on return, if the other source was clicked main opens at once, otherwise canJump is set
        // again and the ad's dismiss callback calls next().
        if (!mForceGoMain || !otherAdClicked){
            if (canJump) next();
            canJump = true;
        } else openAppMain();
    }

    /**
     * Opens main only on the second request; a dismiss before the first resume just arms the gate.
     */
    private void next() {
        if (canJump) {
            openAppMain();
        } else {
            canJump = true;
        }
    }

    void openAppMain() {
        AppConfig.log("========openAppMain");
        // Cleared here as well as in onDestroy, so a new splash may start even before this one is
        // destroyed.
        selfPref=null;
        handler.removeCallbacksAndMessages(null);
        if (directShow) {
            finish();
            return;
        }
        // Both sources, the timers and lifecycle callbacks can all reach here; mainShowed makes
        // only the first call launch.
        if (mainShowed) return;
        mainShowed = true;

        // If a reading screen instance is still alive and the launching intent carries no data URI
        // and no bookFile extra, the splash just finishes to reveal it with a toast instead of
        // restarting main.
        if (!AppConfig.alwaysOpenMain && !FileUtils2.isNull(ActivityTxt.instance)
                && getIntent().getDataString()==null
                && (getIntent().getExtras() == null || !getIntent().getExtras().containsKey("bookFile"))) {
            FileUtils2.showToast(this, AppConfig.localize("已恢复阅读状态"));
            finish();
        } else {
            //get the params from current intent.
            Intent intent = new Intent(this, ActivityMain.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            // Copying action, extras and data forwards a file or link launch to ActivityMain
            // unchanged.
            intent.setAction(getIntent().getAction());
            intent.putExtras(getIntent());
            intent.setData(getIntent().getData());
            startActivity(intent);
            finish();
        }
    }

    private boolean gdtJustFailed() {
        // Failure days are stored as FileUtils2.today() values and reset to 0 on a successful
        // show, so this is true only for a failure recorded on the current day.
        return AppConfig.gdtFailDay == FileUtils2.today();
    }

    private boolean otherJustFailed() {
        return AppConfig.otherAdFailDay == FileUtils2.today();
    }

    //====================GDT================================================

    private SplashAD splashAD;

    /**
     * Loads and shows the GDT splash in container1; its callbacks drive control through the shared
     * flags and next().
     */
    private void loadGdtSplash() {
        gdtLoading = true;
        SplashADListener adListener = new SplashADListener() {
            @Override
            public void onADClicked() {
                AppConfig.log("GDT onADClicked");
                AppConfig.lastAdTime = System.currentTimeMillis();
                AppConfig.trackEvent("ad_gdt", "click", 1, false);
            }

            @Override
            public void onADDismissed() {
                AppConfig.log("GDT onADDismissed");
                AppConfig.lastAdTime = System.currentTimeMillis();
                next();
            }

            @Override
            public void onADExposure() {
                AppConfig.log("GDT onADExposure");
            }

            @Override
            public void onADLoaded(long l) {
                AppConfig.log("GDT onADLoaded");
                // Once the ad is loaded its own display cycle takes over, so the backstop timers
                // from the other source are cancelled.
                handler.removeCallbacksAndMessages(null);
                gdtLoading = false;
                gdtAdLoadOk = true;
            }

            @Override
            public void onADPresent() {
                AppConfig.log("GDT onADPresent");
                AppConfig.gdtFailDay = 0;
                handler.removeCallbacksAndMessages(null);
                // A paying ad-free account is sent on as soon as the ad would appear.
                if (AccountPayManager.isAdFree()) {
                    openAppMain();
                    return;
                }
                logo.setVisibility(View.GONE);
                AppConfig.lastAdTime = System.currentTimeMillis();
                AppConfig.trackEvent("ad_gdt", "present", 1,false);
                count++;
            }

            @Override
            public void onADTick(long l) {
                AppConfig.lastAdTime = System.currentTimeMillis();
            }

            @Override
            public void onNoAD(AdError adError) {
                gdtLoading = false;
                try {
                    AppConfig.log("GDT onNoAD: " + adError.getErrorCode()
                            + "|" + adError.getErrorMsg());
                    String s = DensityUtil.signatureSubject;
                    boolean isDebug = s != null && s.toLowerCase().contains("debug");
                    if (!isDebug) AppConfig.trackEvent("ad_gdt", adError.getErrorCode()
                            + "|" + adError.getErrorMsg(), 1, false);
                } catch (Exception e) {
                    AppConfig.logError(e);
                }
                // Error code 4009 is left out of the failure-day record, so it does not trigger
                // fallback on the next launch.
                if(adError.getErrorCode()!=4009) {
                    AppConfig.gdtFailDay = FileUtils2.today();
                }
                // If the other source is loaded or still loading, its callbacks decide when to
                // leave; only when neither holds does the splash exit.
                if (!otherAdLoadOk && !otherAdLoading) exitOnErrorOrTimeout();
            }
        };
        splashAD=new SplashAD(this, "3032729393120930", adListener, 0);
        // fetchAndShowIn both loads and displays the ad in container1, so no separate show call
        // follows.
        splashAD.fetchAndShowIn(container1);
        AppConfig.trackEvent("ad_gdt", "try", 1, false);
    }

    private void exitOnErrorOrTimeout() {
        AppConfig.log("exitOnErrorOrTimeout");
        handler.sendEmptyMessage(1);
    }

    /**
     * Example: a failure 300 ms after creation posts message 0 with a 700 ms delay, so main opens
     * at 1 s; at 1000 ms or more, or for ad-free accounts, main opens at once.
     */
    private void exitOnErrorOrTimeoutHandler() {
        long needShowTime = System.currentTimeMillis() - startTime;
        if (needShowTime < 1000 && !AccountPayManager.isAdFree()) {
            handler.sendEmptyMessageDelayed(0, 1000 - needShowTime);
        } else {
            openAppMain();
        }
    }

    //==================other splash ===================================================

    private void loadOtherSplash() {
        // Set before the choice of loader, so a GDT failure arriving meanwhile waits for this
        // source instead of exiting.
        otherAdLoading=true;
        if (DensityUtil.enableZk) loadZkSplash();
        else loadTTSplash();
    }

    private void loadTTSplash() {
        SeekBooksApplication.initTTAd();

        //加载开屏广告-----------------xxxxxxxx--------------------
        TTAdManager ttAdManager = TTAdSdk.getAdManager();
        // initTTAd is called first so the ad manager is ready before createAdNative.
        mTTAdNative = ttAdManager.createAdNative(this);

        // Download type 1 and button type 2 are picked when forVivo or the matching DensityUtil
        // flag is set; fetchSplashAD clears forVivo before this runs.
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId("887545850")
                .setSupportDeepLink(true)
                .setImageAcceptedSize(AppConfig.getScreenWidth(), AppConfig.getScreenHeight())
                .setDownloadType(forVivo ||  DensityUtil.splashDownloadAsk
                       ? 1 : 0)
                .setSplashButtonType(forVivo || DensityUtil.splashTapBar
                        ? 2
                        : 1)
                .build();

        //调用拉取开屏广告接口
        mTTAdNative.loadSplashAd(adSlot, new TTAdNative.SplashAdListener() {
            @Override
            public void onError(int code, String message) {
                AppConfig.log("ttAd onError", code, message);
                otherAdLoading = false;
                container2.setVisibility(View.GONE);
                AppConfig.otherAdFailDay = FileUtils2.today();
                AppConfig.trackEvent("ad_tt", code + "|" + message, 1, false);
                // If GDT is neither loaded nor loading the splash exits; otherwise only this
                // source's timer is cancelled and GDT keeps the screen.
                if (!gdtAdLoadOk && !gdtLoading) exitOnErrorOrTimeout();
                else handler.removeCallbacksAndMessages(null);
            }

            @Override
            public void onTimeout() {
                AppConfig.log("ttAd onTimeout");
                otherAdLoading = false;
                container2.setVisibility(View.GONE);
                AppConfig.otherAdFailDay = FileUtils2.today();
                AppConfig.trackEvent("ad_tt", "0|Timeout", 1, false);
                if (!gdtAdLoadOk && !gdtLoading) exitOnErrorOrTimeout();
                else handler.removeCallbacksAndMessages(null);
            }

            @Override
            public void onSplashAdLoad(TTSplashAd ad) {
                otherAdLoading = false;
                AppConfig.log("ttAd onSplashAdLoad");
                showTouTiaoSplash(ad);
            }
        }, 2000);
        handler.sendEmptyMessageDelayed(0, 2000);
        AppConfig.trackEvent("ad_tt", "try", 1, false);
    }

    private void showTouTiaoSplash(TTSplashAd ad) {
        // A null ad is ignored, leaving the backstop timer to open main.
        if (ad == null) return;
        handler.removeCallbacksAndMessages(null);
        if(AccountPayManager.isAdFree()){
            openAppMain();
            return;
        }
        AppConfig.trackEvent("ad_tt", "present", 1, false);
        // GDT already owns the screen, so this ad's container is hidden and its view is never
        // added.
        if (gdtAdLoadOk) {
            container2.setVisibility(View.GONE);
            return;
        }
        otherAdLoadOk = true;

        View view = ad.getSplashView();
        container2.removeAllViews();
        container2.setBackgroundColor(Color.WHITE);
        // The splash view replaces any earlier content of container2 on a white background.
        container2.addView(view);

        //设置SplashView的交互监听器
        ad.setSplashInteractionListener(new TTSplashAd.AdInteractionListener() {
            @Override
            public void onAdClicked(View view, int type) {
                AppConfig.log("ttAd onAdClicked");
                AppConfig.lastAdTime = System.currentTimeMillis();
                AppConfig.trackEvent("ad_tt", "click", 1, false);
                // Makes onResume open main on return and stops onAdTimeOver from jumping while the
                // user is on the ad's target.
                otherAdClicked = true;
            }

            @Override
            public void onAdShow(View view, int type) {
                AppConfig.log("ttAd onAdShow");
                logo.setVisibility(View.GONE);
                AppConfig.lastAdTime = System.currentTimeMillis();
                count++;
            }

            @Override
            public void onAdSkip() {
                AppConfig.log("ttAd onAdSkip");
                AppConfig.lastAdTime = System.currentTimeMillis();
                openAppMain();
            }

            @Override
            public void onAdTimeOver() {
                AppConfig.log("ttAd onAdTimeOver");
                AppConfig.lastAdTime = System.currentTimeMillis();
                // The activity may already be closing after a skip or a resume-triggered jump.
                if (isFinishing()) return;
                if (!otherAdClicked) openAppMain();
            }
        });
    }

    //========ZK开屏广告

    private void loadZkSplash() {
        // Init is called right before loading so the ZK splash can start on first use.
        ZKAD.init(this, null);
        ZKAD.loadZKadSplash(this, container2, new ISplashAdCallback() {
            @Override
            public void onAdClick() {
                DensityUtil.log("zk onAdClick");
                AppConfig.trackEvent("ad_zk", "click", 1, false);
                // Repeated click callbacks are tracked, but the click event is posted only once.
                if (otherAdClicked) return;
                otherAdClicked = true;
                ZKAD.post("kp_click_ad","",System.currentTimeMillis()+"");
            }

            @Override
            public void onAdTimeOver() {
                AppConfig.lastAdTime = System.currentTimeMillis();
                DensityUtil.log("zk onAdTimeOver");
                // The ad ran to completion, so the 2500 ms backstop must not fire as a failure.
                handler.removeCallbacksAndMessages(null);
                if (!isBackground) next();
                else canJump=true;
                if (!isBackground) next();
                else canJump=true;
                ZKAD.post("kp_countdown_out","",System.currentTimeMillis()+"");
            }

            @Override
            public void onLoadFail(int code, String message) {
                DensityUtil.log("zk onLoadFail, code:" + code + "|" + message);
                AppConfig.trackEvent("ad_zk", code + "|" + message, 1, false);
                otherAdLoading = false;
                container2.setVisibility(View.GONE);
                AppConfig.otherAdFailDay = FileUtils2.today();
                // Same rule as the TT failure path: leave only if GDT is neither loaded nor
                // loading.
                if (!gdtAdLoadOk && !gdtLoading) exitOnErrorOrTimeout();
                else handler.removeCallbacksAndMessages(null);
            }

            @Override
            public void onAdShow() {
                DensityUtil.log("zk onAdShow");
                logo.setVisibility(View.GONE);
                AppConfig.lastAdTime = System.currentTimeMillis();
                AppConfig.trackEvent("ad_zk", "show", 1, false);
                handler.removeCallbacksAndMessages(null);
                // Clearing the failure day lets fallback treat this source as healthy on the next
                // launch.
                AppConfig.otherAdFailDay = 0;
                otherAdLoadOk = true;
                otherAdLoading = false;
                container2.setBackgroundColor(Color.WHITE);

                if (AccountPayManager.isAdFree()) {
                    openAppMain();
                    return;
                }
                ZKAD.post("kp_ad_show","",System.currentTimeMillis()+"");
                count++;
                // If GDT already loaded, this container is made invisible but keeps its layout, so
                // the GDT ad in container1 stays in view.
                if(gdtAdLoadOk) container2.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAdSkip() {
                DensityUtil.log("zk onAdSkip");
                AppConfig.lastAdTime = System.currentTimeMillis();
                next();
                ZKAD.post("kp_click_close","",System.currentTimeMillis()+"");
            }
        }, new ZKAD.ZKADListener() {
            @Override
            public void onFail(int code, String msg) {
                DensityUtil.log("zk onLoadFail(2), code: " + code
                        + "|" + msg);
                AppConfig.trackEvent("ad_zk", "#" + code + "|" + msg, 1, false);
                otherAdLoading = false;
                container2.setVisibility(View.GONE);
                AppConfig.otherAdFailDay = FileUtils2.today();
                if (!gdtAdLoadOk && !gdtLoading) exitOnErrorOrTimeout();
                else handler.removeCallbacksAndMessages(null);
            }

            @Override
            public void onSuccess() {

            }
        });
        // Backstop: if no show or failure callback cancels it within 2500 ms, message 2 marks this
        // source failed today and opens main.
        handler.sendEmptyMessageDelayed(2, 2500);
        AppConfig.trackEvent("ad_zk", "try", 1, false);
    }
}
