/*
 * Exposes the static entry points a game calls to load a plugin, forward lifecycle and data calls
 * to it, request ads and receive event callbacks. setSdkStrategy must run first, from
 * Application.onCreate, because init throws while no strategy is set. init starts a background
 * thread that loads the plugin into sHandler, and it sets up the ad library straight away without
 * waiting for that thread. Once isPrepared returns false, most plugin-facing methods pack their
 * arguments into a pooled Message, tagged by an integer `what`, and send it to sHandler. Events go
 * back to the game through sendEvent, which calls every listener in mLyEventListeners on the main
 * thread.
 */
package com.brirator.wrapper.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;

import com.dranemex.core.KSDK;
import com.dranemex.xysb.manager.DeviceIds;
import com.brirator.aaa.BannerAdLoader;
import com.brirator.aaa.ChannelCodec;
import com.brirator.aaa.ChannelStore;
import com.brirator.aaa.CloudDeviceChecker;
import com.brirator.aaa.AppInfo2;
import com.brirator.aaa.AppMetaData;
import com.brirator.aaa.AdEventLogger;
import com.brirator.aaa.EventReporter;
import com.brirator.aaa.FullScreenVideoAdLoader;
import com.brirator.aaa.InterstitialAdLoader;
import com.brirator.aaa.LocalStorage;
import com.brirator.aaa.PluginConfig;
import com.brirator.aaa.PluginLoader;
import com.brirator.aaa.PluginManager;
import com.brirator.aaa.RewardVideoAdLoader;
import com.brirator.aaa.SplashAdHelper;
import com.brirator.wrapper.ad.LySplashAdBuilder;
import com.brirator.wrapper.interfaces.IBannerAdLoadCallback;
import com.brirator.wrapper.interfaces.IFullScreenVideoLoadCallback;
import com.brirator.wrapper.interfaces.IInterstitialAdLoadCallback;
import com.brirator.wrapper.interfaces.ILyEventListener;
import com.brirator.wrapper.interfaces.IRewardVideoLoadCallback;
import com.brirator.wrapper.interfaces.ISplashAdCallback;
import com.brirator.wrapper.interfaces.ISplashAdLoadCallback;
import com.brirator.wrapper.interfaces.LySdkEvent;
import com.brirator.wrapper.strategy.SdkStrategy;
import com.brirator.wrapper.ui.LySplashActivity;
import com.rentetro.wpn.sdk.QAdConfig;
import com.rentetro.wpn.sdk.RenteTro;
import com.tencent.bugly.crashreport.CrashReport;
import com.zk.deviceidentifier.IDeviceIdentifier;
import com.zk.deviceidentifier.impl.DeviceIdentifier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * SDK 对外接口
 */
public class LySdk {
    public static final String TAG = "LySdk";

    /**
     * 与插件通信的句柄
     */
    public static Handler sHandler;
    /**
     * Set only by setSdkStrategy, which rejects null. init throws while it is still null.
     */
    public static SdkStrategy sStrategy;
    /**
     * Set by the plugin-loading thread once PluginLoader.load returns a handler, or by
     * onSdkInitSuccess. Because it is volatile and written after sHandler, a caller that reads it
     * as true also sees the handler that thread stored.
     */
    public static volatile boolean isLoaded = false;
    /**
     * Set to true only at the end of a successful initAdSdk. Each ad load call checks it and
     * retries initAdSdk while it is false.
     */
    public static volatile boolean isAdSdkInitialized = false;
    public static volatile boolean isCloudDevice = false;// 是否是设备云

    /**
     * Guarded by synchronizing on the list itself. The list is read and written in
     * registerCallback, unregisterCallback and sendEvent.
     */
    public static final List<ILyEventListener> mLyEventListeners = new ArrayList<>();
    /**
     * Bound to the main looper, so every listener callback posted through it runs on the UI
     * thread, whatever thread calls sendEvent.
     */
    public static final Handler sUiHandler = new Handler(Looper.getMainLooper());



    /**
     * 获取游戏记录
     *
     * @param actionTag 动作标记
     */
    @Deprecated
    public static void getGameRecord(final String data, String actionTag) {
        // Like most plugin-facing calls, this returns silently while isPrepared() is true, so data
        // sent before the plugin loads is dropped, not queued.
        if (isPrepared()) {
            return;
        }

        // The plugin tells calls apart only by `what` and the shape of obj. Here obj is a String
        // map holding action_tag and data.
        Message msg = Message.obtain();
        Map<String, String> map = new HashMap<>();
        map.put("action_tag", actionTag);
        map.put("data", data);
        msg.obj = map;
        msg.what = 3;
        sHandler.sendMessage(msg);
    }

    /**
     * 查询由setItem设置的数据
     *
     * @param key 设置的key
     * @return 查询的值
     */
    public static String getItem(final String key) {
        if (isPrepared()) return null;
        return LocalStorage.getItem(key);
    }

    /**
     * 初始化SDK
     *
     * @param context  活动上下文
     * @param listener 回调
     */
    public static void init(Context context, ILyEventListener listener) {
        if (sStrategy == null) {
            throw new RuntimeException("请在 Application onCreate方法调用LySdk的setSdkStrategy方法");
        }
        // The listener is registered before any branch below, so it receives the init result event
        // posted in either path.
        registerCallback(listener);
        // Recomputed on every init call, overwriting the value setSdkStrategy stored.
        isCloudDevice = CloudDeviceChecker.isCloudDevice(context);
        // A repeat init after the plugin has loaded does not reload it. It re-sends the init
        // success event and re-registers message types through onSdkInitSuccess, then triggers
        // login.
        if (isLoaded) {
            onSdkInitSuccess();
            if (!isCloudDevice) {
                try {
                    // Login is skipped when init comes from LySplashActivity. Any exception from
                    // login is swallowed, so init still returns normally.
                    if (!(context instanceof LySplashActivity)) {
                        login("");
                    }
                } catch (Exception e) {
                }
            } else {
                // On a cloud device no login message is sent, and listeners get a successful
                // EVENT_LOGIN with null data straight away.
                sendEvent(LySdkEvent.EVENT_LOGIN, null, true, null);
            }
            return;
        }

        new Thread() {
            @Override
            public void run() {
                // Looper.prepare gives this thread a message queue before PluginLoader.load runs.
                // Looper.loop then blocks for the life of that looper, so the thread stays alive
                // processing messages after loading.
                Looper.prepare();
                sHandler = PluginLoader.load(context, new PluginConfig());
                if (sHandler == null) {
                    // Only the failure result is sent from here. In this file, the success event
                    // is sent only by onSdkInitSuccess.
                    sendEvent(LySdkEvent.EVENT_INIT_RESULT, null, false, "Plugin is not loaded correctly.");
                } else {
                    // Setting isLoaded here does not notify listeners.
                    isLoaded = true;
                }
                Looper.loop();
            }
        }.start();    // 启动一个线程，在线程中去加载插件

        // Runs on the calling thread straight after the loader thread starts, so ad setup never
        // waits for the plugin.
        initAdSdk(context);
    }

    /**
     * Skipped on cloud devices or when either meta-data value is empty. isAdSdkInitialized is set
     * only after RenteTro.init returns without throwing, so each ad load call retries setup until it
     * succeeds.
     */
    public static void initAdSdk(Context context) {
        isCloudDevice = CloudDeviceChecker.isCloudDevice(context);
        if (isCloudDevice) return;
        // Both values come from the app's manifest meta-data. If either is empty, initAdSdk
        // returns with isAdSdkInitialized still false.
        String adAppId = AppMetaData.getString(context, "LYSDK_AD_APP_ID");
        String channel = AppMetaData.getString(context, "LYSDK_APP_CHANNEL");

        if (TextUtils.isEmpty(channel)) return;
        if (TextUtils.isEmpty(adAppId)) return;
        try {
            channel = ChannelCodec.decode(channel);
            // The decoded channel is saved before RenteTro.init runs, so it stays stored even if
            // that call throws.
            ChannelStore.save(context, channel);
            QAdConfig adConfig = new QAdConfig.Builder()
                    .setAppId(adAppId)
                    .setChannel(channel)
                    .setIsPolling(false)
                    .build();
            RenteTro.init(context, adConfig);
            // This report comes before the flag is set. If the report throws, the flag stays false
            // and the next ad load repeats both the init and the report.
            EventReporter.report(9, String.valueOf(20037L));
            isAdSdkInitialized = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 判断当前环境是否为云真机
     */
    public static boolean isCloudDevice() {
        return isCloudDevice;
    }

    /**
     * SDK是否尚未装载好
     */
    public static boolean isPrepared() {
        // Returns true while the SDK is not usable: isLoaded is false, or no handler exists
        // because onSdkInitSuccess set the flag before any plugin loaded.
        return (!isLoaded || sHandler == null);
    }


    /**
     * 请求横幅广告
     */
    @Deprecated
    public static void loadBannerAd(Activity activity, ViewGroup block, String pid, IBannerAdLoadCallback callback) {
        // Delegates with Gravity.CENTER as the default placement.
        loadBannerAd(activity, block, pid, callback, Gravity.CENTER);
    }

    /**
     * 请求横幅广告
     *
     * @param gravity @see{@link android.view.Gravity}
     */
    public static void loadBannerAd(Activity activity, ViewGroup block, String pid, IBannerAdLoadCallback callback, int gravity) {
        if (isCloudDevice) return; // 如果是云真机，则不转发该行为
        // This lazy setup makes ad calls work even if init was never called, as long as the
        // manifest meta-data is present. If setup fails, the loader still runs.
        if (!isAdSdkInitialized) initAdSdk(activity);// 以防SDK在初始化时忘记调用LySdk.init接口
        // A new loader is created for each request, so concurrent requests share no loader state
        // here.
        new BannerAdLoader().load(activity, block, pid, callback, gravity);
    }

    /**
     * 请求插屏广告
     *
     * @param activity context
     * @param pid      posid
     * @param width    width
     * @param height   height
     * @param callback callback
     */
    public static void loadInterstitialAd(Activity activity, String pid, int width, int height, IInterstitialAdLoadCallback callback) {
        if (isCloudDevice) return;
        if (!isAdSdkInitialized) initAdSdk(activity);// 以防SDK在初始化时忘记调用LySdk.init接口
        new InterstitialAdLoader().load(activity, pid, width, height, callback);
    }

    /**
     * 请求全屏视频广告
     */
    public static void loadFullScreenVideo(Activity activity, String pid, IFullScreenVideoLoadCallback callback) {
        if (isCloudDevice) return;
        if (!isAdSdkInitialized) initAdSdk(activity);// 以防SDK在初始化时忘记调用LySdk.init接口
        new FullScreenVideoAdLoader().load(activity, pid, callback);
    }

    /**
     * 请求激励视频广告
     */
    public static void loadRewardVideo(Activity activity, String pid, IRewardVideoLoadCallback callback) {
        if (isCloudDevice) return;
        if (!isAdSdkInitialized) initAdSdk(activity);// 以防SDK在初始化时忘记调用LySdk.init接口
        new RewardVideoAdLoader().load(activity, pid, callback);
    }

    /**
     * 请求开屏广告
     */
    @Deprecated
    public static void loadSplashAd(Activity activity, LySplashAdBuilder builder, ISplashAdLoadCallback callback) {
        if (isCloudDevice) return;
        if (!isAdSdkInitialized) initAdSdk(activity);// 以防SDK在初始化时忘记调用LySdk.init接口
        new SplashAdHelper().loadSplashAd(activity, builder, callback);
    }


    /**
     * 请求并展示开屏广告，云真机上直接回调跳过
     */
    @Deprecated
    public static void loadAndShowSplashAd(Activity activity, LySplashAdBuilder builder, ISplashAdCallback callback) {
        if (isCloudDevice) {
            // The skip callback runs synchronously on the calling thread before returning, unlike
            // events sent through sendEvent.
            callback.onAdSkip();
            return;
        }
        if (!isAdSdkInitialized) initAdSdk(activity);// 以防SDK在初始化时忘记调用LySdk.init接口
        new SplashAdHelper().loadAndShowSplashAd(activity, builder, callback);
    }

    /**
     * 登录SDK
     *
     * @param actionTag 动作标记
     */
    @Deprecated
    public static void login(final String actionTag) {
        // init calls this with an empty action tag once the plugin has loaded.
        if (isPrepared()) {
            return;
        }
        Message msg = Message.obtain();
        msg.what = 1;
        Map<String, String> map = new HashMap<>();
        map.put("action_tag", actionTag);
        msg.obj = map;
        sHandler.sendMessage(msg);
    }

    /**
     * 调用此函数把游戏onActivityResult回调传递给sdk
     *
     * @param requestCode requestCode
     * @param resultCode  resultCode
     * @param data        data
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (isPrepared()) return;
        Message msg = Message.obtain();
        msg.what = 103;
        // Array order is the contract with the plugin: requestCode and resultCode are boxed to
        // Integer, then the Intent follows.
        msg.obj = new Object[]{requestCode, resultCode, data};
        sHandler.sendMessage(msg);
    }

    /**
     * 游戏方调用
     *
     * @param newConfig config
     */
    public static void onConfigurationChanged(Configuration newConfig) {
        if (isPrepared()) return;
        Message msg = Message.obtain();
        msg.what = 104;
        // Wrapped in a one-element array so every forwarded callback uses an Object[] payload.
        msg.obj = new Object[]{newConfig};
        sHandler.sendMessage(msg);
    }

    public static void onPause() {
        if (isPrepared()) {
            return;
        }
        Message msg = Message.obtain();
        msg.what = 102;
        sHandler.sendMessage(msg);
    }

    /**
     * 游戏方调用该接口传递请求权限回调
     *
     * @param requestCode  requestCode
     * @param permissions  permissions
     * @param grantResults grantResults
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (isPrepared()) return;
        Message msg = Message.obtain();
        msg.what = 105;
        msg.obj = new Object[]{requestCode, permissions, grantResults};
        sHandler.sendMessage(msg);
    }

    public static void onResume() {
        if (isPrepared()) {
            return;
        }
        Message msg = Message.obtain();
        msg.what = 101;
        sHandler.sendMessage(msg);
    }

    /**
     * 通知初始化成功
     */
    public static void onSdkInitSuccess() {
        // Marks the SDK loaded even if sHandler is still null. In that case isPrepared stays true,
        // and the registration below is skipped.
        isLoaded = true;

        registerReceiveMessageListener();
        sendEvent(LySdkEvent.EVENT_INIT_RESULT, null, true, null);
    }


    /**
     * 注册平台间互相通信的回调
     *
     * @param listener 回调
     */
    public static void registerCallback(ILyEventListener listener) {
        synchronized (mLyEventListeners) {
            // Duplicates are detected with List.contains, which uses equals, so registering the
            // same listener twice still delivers each event once.
            if (!mLyEventListeners.contains(listener)) {
                mLyEventListeners.add(listener);
            }
        }
    }


    /**
     * 注册内部消息
     */
    public static void registerReceiveMessageListener() {
        if (isPrepared()) {
            return;
        }

        Message msg = Message.obtain();
        msg.what = 19;

        // The plugin receives these four integer types as an int[] in obj.
        int[] types = new int[]{201, 202, 203, 204};
        msg.obj = types;

        sHandler.sendMessage(msg);
    }


    /**
     * 发送游戏记录
     *
     * @param key       游戏记录key
     * @param value     游戏记录value
     * @param actionTag 动作标记
     */
    @Deprecated
    public static void saveGameRecord(String key, String value, String actionTag) {
        if (isPrepared()) return;
        Message msg = Message.obtain();
        Map<String, String> recordKeyValue = new HashMap<>();
        recordKeyValue.put("gameRecordKey", key);
        recordKeyValue.put("gameRecordValue", value);
        recordKeyValue.put("action_tag", actionTag);
        msg.obj = recordKeyValue;
        msg.what = 4;
        sHandler.sendMessage(msg);
    }

    /**
     * 保存玩家信息
     *
     * @param userInfo  用户信息
     * @param actionTag 动作标记
     */
    @Deprecated
    public static void saveUserInfo(String userInfo, String actionTag) {
        if (isPrepared()) return;
        Message msg = Message.obtain();
        Map<String, String> data = new HashMap<>();
        data.put("data", userInfo);
        data.put("action_tag", actionTag);
        msg.obj = data;
        msg.what = 2;
        sHandler.sendMessage(msg);
    }

    @Deprecated
    public static void sendDownloadAppCmd() {
        // Unlike the other calls, this one also sends on a cloud device while the plugin is not
        // marked loaded, as long as a handler exists. For example, isLoaded false, sHandler set
        // and isCloudDevice true gives false || (true && false), so the message is sent.
        if (sHandler == null || (isPrepared() && !isCloudDevice)) {
            return;
        }
        Message msg = Message.obtain();
        msg.what = 17;
        sHandler.sendMessage(msg);
    }

    /**
     * 发送事件
     *
     * @param event 事件类型
     */
    public static void sendEvent(LySdkEvent event, String data, boolean success, String msg) {
        // Listeners always run later on the main thread, even when this is called from the main
        // thread. The callbacks iterate over a copy of the list, so calling registerCallback or
        // unregisterCallback from inside onReceiveEvent takes effect for later events.
        sUiHandler.post(new Runnable() {
            @Override
            public void run() {
                // The lock is held while every listener runs, so registerCallback or
                // unregisterCallback from another thread blocks until dispatch finishes. Calls
                // from within a listener on the main thread re-enter the lock.
                synchronized (mLyEventListeners) {
                    ILyEventListener listener;
                    for (Iterator<ILyEventListener> iterator = new ArrayList<>(mLyEventListeners).iterator(); iterator.hasNext(); ) {
                        listener = iterator.next();
                        listener.onReceiveEvent(event, data, success, msg);
                    }
                }
            }
        });
    }

    /**
     * 发送log
     *
     * @param key     key
     * @param value   value
     */
    public static void sendLog(String key, String value,String extra) {
        // Goes straight to AdEventLogger without checking isPrepared, so logging works before the
        // plugin loads.
        AdEventLogger.log(key,value,extra);
    }


    /**
     * 发送打开app指令
     */
    @Deprecated
    public static void sendOpenAppCmd() {
        // Same guard as sendDownloadAppCmd: a cloud device with a handler sends even when isLoaded
        // is false.
        if (sHandler == null || (isPrepared() && !isCloudDevice)) {
            return;
        }
        Message msg = Message.obtain();
        msg.what = 18;
        sHandler.sendMessage(msg);
    }

    /**
     * 保存置本地存储区
     *
     * @param key   存储的key
     * @param value 存储的值
     */
    public static void setItem(final String key, final String value) {
        // While the plugin is not loaded, the value is silently not stored, and getItem returns
        // null for every key.
        if (isPrepared()) return;
        LocalStorage.setItem(key, value);
    }


    /**
     * 设置SDK策略, 请在 Application onCreate方法调用LySdk的setSdkStrategy方法，
     * 因为需要在{@link Context}初始化后使用，故我们初始化建议在{@link android.app.Application#onCreate()}中.
     */
    public static void setSdkStrategy(SdkStrategy strategy) {
        System.err.println("setSdkStrategy called");
        // Validated before anything else, so a bad strategy throws and leaves all static state
        // untouched.
        if (strategy == null || strategy.getApplication() == null) {
            throw new RuntimeException("SdkStrategy&SdkStrategy.getApplication must not be null");
        }

        CrashReport.initCrashReport(strategy.getApplication(), "YOUR_BUGLY_APP_ID", false);

        try {
            // The OAID arrives asynchronously through the support listener. If the device reports
            // no support, none of the three OAID setters is called.
            DeviceIdentifier.getInstance().init(strategy.getApplication(), new IDeviceIdentifier.ISupportListener() {
                @Override
                public void onSupport(boolean supported) {
                    if (supported) {
                        String oaid = DeviceIdentifier.getInstance().getOAID();
                        String s = "setSdkStrategy oaid=" + oaid;
                        EventReporter.report(10, oaid);
                        AppInfo2.setOaid(oaid);
                        KSDK.setOaid(oaid);
                    }
                }
            });

            // All four identifiers are read in one try block. If a read or a setter throws, the
            // remaining setters are skipped, the error is printed, and setup continues below.
            String imei = DeviceIds.readImei(strategy.getApplication());
            String androidId = DeviceIds.readAndroidId(strategy.getApplication());
            String imsi = DeviceIds.readImsi(strategy.getApplication());
            String mac = DeviceIds.readMac(strategy.getApplication());
            // KSDK receives IMEI, IMSI and MAC but not the Android ID, which only AppInfo2
            // receives.
            KSDK.setIMEI(imei);
            KSDK.setIMSI(imsi);
            KSDK.setMacAddr(mac);
            AppInfo2.setImei(imei);
            AppInfo2.setImsi(imsi);
            AppInfo2.setMac(mac);
            AppInfo2.setAndroidId(androidId);
        } catch (Exception e) {
            e.printStackTrace();
            String s = "error" + e.getMessage();
        }


        // Assigned only after identifier collection, so init keeps throwing until this point is
        // reached. An exception swallowed above does not prevent it.
        sStrategy = strategy;
        isCloudDevice = CloudDeviceChecker.isCloudDevice(strategy.getApplication());
        // Plugin manager setup and KSDK.attachBaseContext both use the application from the
        // strategy, after the cloud-device flag is refreshed.
        PluginManager.getInstance().init(strategy.getApplication());
        KSDK.attachBaseContext(sStrategy.getApplication());
    }


    /**
     * 注销平台间互相通信的回调
     *
     * @param listener callback
     */
    public static void unregisterCallback(ILyEventListener listener) {
        synchronized (mLyEventListeners) {
            // Removing a listener that is not registered does nothing. An event already posted
            // still reaches the listener only if it is in the list when that event's dispatch
            // starts.
            mLyEventListeners.remove(listener);
        }
    }

    /**
     * 发送游戏记录
     *
     * @param value     游戏记录value
     * @param actionTag 动作标记
     */
    @Deprecated
    public static void saveGameRecord(String value, String actionTag) {
        if (isPrepared()) return;
        Message msg = Message.obtain();
        Map<String, String> record = new HashMap<>();
        record.put("gameRecordValue", value);
        record.put("action_tag", actionTag);
        msg.obj = record;
        // This overload sends a different message type from the three-argument saveGameRecord, and
        // its map has no gameRecordKey entry.
        msg.what = 22;
        sHandler.sendMessage(msg);
    }
}
