/*
 * Application start-up that does light set-up at launch and holds back heavy set-up until the
 * privacy policy is accepted. onCreate returns early outside the main process when
 * AppConfig.applicationContext is already set, and stops if Fresco fails with an
 * UnsatisfiedLinkError; otherwise it sets data paths, detects a first install and calls
 * initAfterPrivacyOK. That method does nothing until DiscussHelper.privacyOk is true, then
 * initialises the modules once and posts site loading and initDelayedEvents START_DELAY ms later.
 * initTTAd is a separate one-time ad SDK set-up.
 */
package com.dalvorio.WB;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.multidex.MultiDex;

import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.dalvorio.WB.collect.AutoCollect;
import com.dalvorio.baseapplication.BaseApplication;
import com.dalvorio.baseapplication.CrashHandler2;
import com.dalvorio.baseapplication.applocation.BaseMainApplication;
import com.dalvorio.baseapplication.DensityUtil;
import com.dalvorio.discuss.applocation.CommunityApplication;
import com.dalvorio.discuss.DiscussHelper;
import com.dalvorio.seekbooks.AccountPayManager;
import com.dalvorio.source.SourceApplication;
import com.brirator.aaa.AppConfig;
import com.brirator.aaa.FileUtils2;
import com.brirator.aaa.ImageLoaderConfig;
import com.qq.e.comm.managers.GDTADManager;
import com.pellatia.source.gen.DaoSession;

public class SeekBooksApplication
        extends BaseApplication {
    /**
     * One-shot guards; being static they hold per process.
     */
    private static boolean mainInited = false, ttAdInited = false;
    /**
     * Text of the Fresco start-up failure; stays null when Fresco initialised.
     */
    public static String startError;
    /**
     * Milliseconds before the posted site loading and delayed events run on the main thread.
     */
    public static final int START_DELAY = 400;

    /**
     * Matches this pid against the running processes; with no match it returns an empty string,
     * which makes isMainProcess false.
     */
    private String getCurrentProcessName() {
        String processName = "";
        int pid = android.os.Process.myPid();
        ActivityManager mActivityManager = (ActivityManager)
                getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager.getRunningAppProcesses()) {
            if (appProcess.pid == pid) {
                processName = appProcess.processName;
            }
        }
        return processName;
    }

    /**
     * 二次调用无效
     */
    public static void initAfterPrivacyOK() {
        if (mainInited)
            return;
        // Returns without setting mainInited, so a call after acceptance still runs the set-up.
        if (!DiscussHelper.privacyOk) // 涉及隐私政策弹窗
            return;

        // Set before the module set-up, so a failure in it does not lead to a second attempt.
        mainInited = true;

        GDTADManager.getInstance().initWith(AppConfig.application, "YOUR_GDT_APP_ID");

        BaseMainApplication.init(AppConfig.application);
        CommunityApplication.init(AppConfig.application);
        SourceApplication.init(AppConfig.application);
        DaoSession.init(AppConfig.application);
        AppConfig.initCore();

        AutoCollect.initCollectHandler();

        // The main-looper handler runs site loading after the current start-up work instead of
        // inside it.
        new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                S.initAllSitesInThread();
                initDelayedEvents();
            }
        }.sendEmptyMessageDelayed(0, START_DELAY);
    }

    /***
     * 初始化延迟事件
     */
    public static void initDelayedEvents(){

        AccountPayManager.init(AppConfig.application);

        // A null signature serial or one ending in "991" reports a channel event; any other serial
        // reports a crack event with the signature subject.
        if(DensityUtil.signatureSerial == null || DensityUtil.signatureSerial.endsWith("991")) {
            AppConfig.reportEvent("chanel", DensityUtil.channel, AppConfig.getStatLabel(), 1);
        } else {
            AppConfig.reportEvent("crack", DensityUtil.signatureSubject, AppConfig.getStatLabel(), 1);
        }
    }

    public static void initTTAd() {
        if (ttAdInited)
            return;
        ttAdInited = true;

        TTAdConfig ttAdConfig = new TTAdConfig.Builder()
                .appId("YOUR_TT_APP_ID")//替换成应用对应的id
                .useTextureView(false)
                .appName("书伴")
                .titleBarTheme(1)
                .allowShowNotify(true) //是否允许sdk展示通知栏提示
                .directDownloadNetworkType(4) //允许直接下载的网络状态集合
                .supportMultiProcess(false)
                .build();
        //初始化sdk
        TTAdSdk.init(AppConfig.application, ttAdConfig);
    }


    /**
     * Fresco 初始化失败且为 UnsatisfiedLinkError 时视为 CPU 不兼容
     **/
    private boolean isIncompatibleCPU() {
        // Fresco.initialize is both the image loader set-up and the CPU check: only an
        // UnsatisfiedLinkError counts as incompatible, and other errors are recorded while
        // start-up goes on.
        try {
            Fresco.initialize(this, ImageLoaderConfig.newBuilder(this)
                    .setEnabled(true).build()); // 第一次调用
            return false;
        } catch (Throwable t) {
            t.printStackTrace();
            startError = t.toString();
            AppConfig.log(startError);
            if(startError.contains("UnsatisfiedLinkError")) return true;
            return false;
        }
    }


    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        // Installs MultiDex below API 22; it sits in attachBaseContext so classes from the extra
        // dex files load before onCreate.
        if (Build.VERSION.SDK_INT < 22) {
            MultiDex.install(this);
        }
    }

    public boolean isMainProcess() {
        try {
            // The main process is the one whose name equals the package name.
            boolean b = getApplicationContext().getPackageName().equals(getCurrentProcessName());
            return b;
        } catch (Exception e) {
            AppConfig.error(e);
            // On any error the main process is assumed, so onCreate continues.
            return true;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        if (!isMainProcess()
                && AppConfig.applicationContext != null)
            return;

        AppConfig.application = this;

        DensityUtil.channel = "c_kuan";
        AppConfig.log("=================SeekBooksApplication============" + DensityUtil.channel);

        // Stops onCreate before anything else is set up; startError holds the reason.
        if (isIncompatibleCPU()) {
            return;
        }

        CrashHandler2.getInstance().init();

        AppConfig.applicationContext = getApplicationContext();
        AppConfig.dataDir = AppConfig.applicationContext.getApplicationInfo().dataDir;
        // History and option files live in the app's shared_prefs directory, which
        // MyAutoCompleteTextView also writes to.
        AppConfig.xmlFilesFolder = AppConfig.dataDir + "/shared_prefs";
        DensityUtil.xml_files_folder = AppConfig.xmlFilesFolder;

        // A missing options1002.xml marks a first install, which then copies the default selected
        // sites.
        DensityUtil.firstTimeInstall = AppConfig.firstTimeInstall = !FileUtils2.fileExists(AppConfig.xmlFilesFolder + "/options1002.xml"); // 第一次启动标示
        if (AppConfig.firstTimeInstall) {
            S.copyDefaultSelectedSites();
        }

        AppConfig.initApplication(this);
        AppConfig.initDefaults();

        // Runs the deferred set-up now only if DiscussHelper.privacyOk is already true; otherwise
        // the Privacy dialog's OK button calls it.
        initAfterPrivacyOK();
    }

}
