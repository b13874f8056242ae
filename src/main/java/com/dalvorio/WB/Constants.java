/*
 * Holds the ad slot IDs, the ad tip texts and two mutable landing URLs, XIN_XI_LIU and
 * SEARCH_RESULT, which updateUrl can replace with text downloaded from a server. getFinalUrl fills
 * the IMEI, ANDROID_ID and PHONE_BRAND tokens of a URL template with the MD5 hex of the device
 * IMEI, the MD5 hex of the Android ID, and the build brand. Those three device values are read
 * once and cached in static fields. createNativeAd checks AppConfig's ad switch and ad level per
 * slot, and showClickToHide shows one of two tip toasts under per-type counters.
 */
package com.dalvorio.WB;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;

import com.brirator.aaa.AppConfig;
import com.brirator.aaa.FileUtils2;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Constants {
    /**
     * Kept as is unless updateUrl with type -1 or 0 downloads non-empty text that contains "http".
     */
    public static String XIN_XI_LIU = "http://jump.ads.example/web/jump/xysbzkjrbk0402.html?s=YOUR_TRACKING_ID";
    /**
     * The "%s" is the search query slot that getFinalUrl fills with the URL-encoded keyword;
     * updateUrl appends one if a downloaded replacement lacks it.
     */
    public static String SEARCH_RESULT = "https://yz.m.sm.cn/s?from=YOUR_PARTNER_ID&q=%s";
    /**
     * Template whose IMEI, ANDROID_ID and PHONE_BRAND tokens getFinalUrl replaces before updateUrl
     * downloads it for types -1 and 0.
     */
    static final String XINXILIU_URL = "http://comm.app.example/app/third/getZKurl.do?type=2&zk_i=IMEI&zk_d=ANDROID_ID&zk_p=PHONE_BRAND";
    static final String SEARCHRESULT_URL = "http://comm.app.example/app/third/getZKurl.do?type=1&zk_i=IMEI&zk_d=ANDROID_ID&zk_p=PHONE_BRAND";

    public static final long START_AD_INTERVAL = FileUtils2.toMillis(30);
    public static final long MINIMAL_AD_INTERVAL = 3000;
    public static final String APPID = "YOUR_APP_ID";

    public static final String splash20210822 = "YOUR_SPLASH_20210822_ID";
    public static final String splash20201026 = "YOUR_SPLASH_20201026_ID";
    public static final String Splash20200915 = "YOUR_SPLASH_20200915_ID";
    public static final String SplashPosID = "YOUR_SPLASH_POS_ID";
    public static final String SPLASH_AD_TIP = "提示: 每天只允许点一次开屏广告, 点击后不再显示";
    public static final String BANNAER_AD_TIP = "提示: 每天只允许点一次横幅广告, 点击后不再加载";

    public static final String WebBannerID = "YOUR_WEB_BANNER_ID";
    public static final String NativeShelfID = "YOUR_NATIVE_SHELF_ID";
    public static final String NativeDicoveryID = "YOUR_NATIVE_DISCOVERY_ID";
    public static final String NativeSearchID = "YOUR_NATIVE_SEARCH_ID";
    public static final String RecentBannerID = "YOUR_RECENT_BANNER_ID";
    public static final String InterteristalPosID = "YOUR_INTERSTITIAL_POS_ID";
    public static final String CLICK_HIDE_AD = "<small><b>广告显示说明</b><br><br>为防止用户误点广告, 每天最多只允许点击一次开屏广告, 点击后当天将不再显示新的开屏广告.<br><br>横幅等类型广告, 同样限制为每天只允许点击一次, 之后所有这些类型广告都不再加载.</small>";

    private static String androidId;
    private static String imei;
    private static String brand;


    public static void createNativeAd(final Activity act, final Handler handler, final ViewGroup base, final String adID, boolean useSelfAd) {
        if (!AppConfig.isAdEnabled()) return;

        // each ad slot needs a minimum ad level unless all ads are shown or the ad is forced
        if (!AppConfig.showAllAds && !useSelfAd) {
            // Required levels rise per slot: web banner 1, discovery and recent banner 2, search
            // 3, shelf 4. For example, adLevel 2 lets the first three slots pass and returns for
            // search and shelf.
            if (adID.equals(WebBannerID) && AppConfig.adLevel < 1) return;
            if ((adID.equals(NativeDicoveryID) || adID.equals(RecentBannerID)) && AppConfig.adLevel < 2) return;
            if (adID.equals(NativeSearchID) && AppConfig.adLevel < 3) return;
            if (adID.equals(NativeShelfID) && AppConfig.adLevel < 4) return;
        }

        if (!adID.equals(WebBannerID) && !adID.equals(RecentBannerID) && !adID.equals(NativeShelfID)) {
            adID.equals(NativeSearchID);
        }
    }

    /**
     * Runs updateUrl on a new minimum-priority thread so the network download stays off the
     * caller's thread; nothing is returned, the static URLs simply change when it finishes.
     */
    public static void updateUrlThread(int type) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                updateUrl(type);
            }
        };
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }
    /**
     * Type -1 refreshes both URLs, 0 only XIN_XI_LIU, 1 only SEARCH_RESULT, and any other value
     * does nothing. A single try covers both steps, so with -1 an exception in the first download
     * also skips the second.
     */
    public static void updateUrl(int type) {
        try {
            if (type == -1 || type == 0) {
                String url = FileUtils2.downloadText(getFinalUrl(XINXILIU_URL, null));
                AppConfig.log("@XIN_XI_LIU:"+url);
                if (!FileUtils2.isEmpty(url) && url.contains("http")) XIN_XI_LIU = url;
            }
            if (type == -1 || type == 1) {
                String url = FileUtils2.downloadText(getFinalUrl(SEARCHRESULT_URL, null));
                AppConfig.log("@SEARCH_RESULT:"+url);
                if (!FileUtils2.isEmpty(url) && url.contains("http")) SEARCH_RESULT = url;
                if (!SEARCH_RESULT.contains("%s")) SEARCH_RESULT += "%s";
            }
        } catch (Exception e) {
            AppConfig.logError(e);
        }
    }

    public static String getFinalUrl(String url, String keyword) {
        url = url.replace("IMEI", getMd5(getIMEI(AppConfig.getContext()))).replace("ANDROID_ID", getMd5(getAndroidId(AppConfig.getContext()))).replace("PHONE_BRAND", getBrand());
        // With a null or empty keyword any "%s" stays literally in the returned URL.
        if (!FileUtils2.isEmpty(keyword)) {
            url=url.replace("%s", S.encode(keyword, "utf-8"));
        }
        return url;
    }

    @SuppressLint("MissingPermission")
    public static String getIMEI(Context context) {
        // The value is cached even when reading fails, so an empty IMEI is never retried.
        // Throwable is caught so a denied permission or a missing telephony service still ends in
        // an empty string rather than a crash.
        if (imei==null) {
            try {
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                imei = telephonyManager.getDeviceId();
            } catch (Throwable e) {
                AppConfig.logError(e);
            }
            imei=(imei==null?"":imei);
            AppConfig.log("#IMEI:"+imei);
        }
        return imei;
    }

    public static String getAndroidId(Context context) {
        // Same caching as getIMEI: a failed read is stored as "" and not repeated.
        if (androidId==null) {
            try {
                androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (Exception e) {
                AppConfig.logError(e);
            }
            androidId=(androidId==null?"":androidId);
            AppConfig.log("#ANDROID_ID:"+androidId);
        }
        return androidId;
    }

    public static String getBrand() {
        if (brand==null) {
            brand = Build.BRAND;
            brand=(brand==null?"":brand);
            AppConfig.log("#BRAND:"+brand);
        }
        return brand;
    }

    /**
     * Each digest byte is shifted from signed to 0..255 and padded to two hex digits, so byte -1
     * gives "ff" and byte 10 gives "0a", making a 32-character string. If MD5 is unavailable, the
     * input text is returned unchanged.
     */
    public static String getMd5(String text) {
        String result = "";
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(text.getBytes());
            byte[] bits = messageDigest.digest();
            StringBuffer hexString = new StringBuffer("");
            for (int i = 0; i < bits.length; i++) {
                int a = bits[i];
                if (a < 0) a += 256;
                if (a < 16) hexString.append("0");
                hexString.append(Integer.toHexString(a));
            }
            result = hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            AppConfig.logError(e);
            result = text;
        }
        return result;
    }

    /**
     * Type 1 is the splash tip and type 2 the banner tip. The check comes before the increment, so
     * a counter starting at 0 allows four toasts (counts 0 to 3).
     */
    public static void showClickToHide(Context c, int type) {
        if (type == 1 && AppConfig.splashTipCount <= 3) {
            AppConfig.splashTipCount++;
            FileUtils2.showToast(c, AppConfig.localize(SPLASH_AD_TIP));
        } else if (type == 2 && AppConfig.bannerTipCount <= 3) {
            AppConfig.bannerTipCount++;
            FileUtils2.showToast(c, AppConfig.localize(BANNAER_AD_TIP));
        }
    }

}
