/*
 * Sets up the ad SDK once per process from a caller's Context, SdkConfig and optional plugin list.
 * The first call with a non-null config and application context claims the initialized flag, then
 * wires logging, app info and a chain of singleton managers that register broadcast receivers,
 * restore saved state and start handlers. It then starts the remote config flow and event
 * reporting, and stores the config, SDK info and plugins in AdStore. Calls after the flag is set,
 * or calls with a null argument, do no setup and only return the current sdkInstance. LogAdapter
 * and CipherCodec are passed into the event reporter's request parameters.
 */
package com.rentetro.ads;

import android.app.DownloadManager;
import android.content.Context;
import android.content.IntentFilter;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;

import com.brirator.aaa.AppInfo2;
import com.brirator.core.ConfigManager;
import com.brirator.aaa.DeviceUtils;
import com.brirator.aaa.EventReporter;
import com.brirator.aaa.RealTimeLog;
import com.rentetro.internal.QOnlineConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public class SdkInitializer {
    public static AtomicBoolean initialized = new AtomicBoolean(false);
    public static SdkCore sdkInstance = null;

    /**
     * Forwards each Logger level to the matching AdLogger method; an instance goes to the event
     * reporter at setup.
     */
    public static class LogAdapter implements Logger {
        @Override
        public void d(String tag, String msg) {
            AdLogger.debug(tag, msg);
        }

        @Override
        public void e(String tag, String msg) {
            AdLogger.error(tag, msg);
        }

        @Override
        public void i(String tag, String msg) {
            AdLogger.info(tag, msg);
        }

        @Override
        public void w(String tag, String msg) {
            AdLogger.warn(tag, msg);
        }
    }

    /**
     * Returns sdkInstance, which stays null until a call gets past the guard below. A null config,
     * null context or null application context leaves the flag unset, so a later valid call can
     * still initialize.
     */
    public static SdkCore init(Context context, SdkConfig config, ArrayList<Plugin> plugins) {
        if (config != null && context != null) {
            final Context appContext = context.getApplicationContext();
            // getAndSet claims the flag atomically, so concurrent callers cannot both run the
            // setup block. Because the null check comes first, a null appContext never sets the
            // flag.
            if (appContext != null && !initialized.getAndSet(true)) {
                AdLogger.enabled = config.debug;

                String processName = DeviceUtils.getProcessName(appContext);
                DeviceUtils.getProcessName(appContext);

                LogSetup.setProcess(processName, config.debug);
                LogSetup.addTag("QSdk");
                LogSetup.addTag("Ad");

                // versionName is logged before it gets a fallback, so an empty sdkVersion shows as
                // empty in the log but is reported as 20037 everywhere after this.
                String versionName = config.sdkVersion;
                AdLogger.warn("TQAd", "init version " + String.valueOf(20037L) + " sdkVer " + versionName);
                sdkInstance = new SdkCore();
                if (TextUtils.isEmpty(versionName)) {
                    versionName = String.valueOf(20037L);
                }

                if (config.debug) {
                    AppInfo2.enableDebug();
                }
                String channel = config.channel;
                // An empty or null channel falls back to the fixed default channel name.
                if (TextUtils.isEmpty(channel)) {
                    channel = "openadsdkdex";
                }
                AppInfo2.init(config.appId, versionName, channel);
                AppInfo2.setKeys("YOUR_APP_ID", "YOUR_APP_KEY", "YOUR_APP_SECRET");

                RealTimeLog.getInstance().init(appContext);
                contentLay.getInstance().init(appContext, Looper.myLooper());
                DeviceStateMonitor monitor = DeviceStateMonitor.getInstance();
                monitor.context = appContext;
                monitor.stateTracker.init(appContext);
                updateHandler updater = updateHandler.getInstance();
                updater.screenOn = monitor.screenOn;
                updater.entry = AdStore.entries.get(2);
                pageLoaded.getInstance();
                ActionBridge ab = new ActionBridge(monitor, appContext);

                ReceiverManager receivers = ReceiverManager.getInstance();
                // This setup runs only while the manager lacks a context or an action bridge, so a
                // repeat call does not register a second receiver.
                if (receivers.context == null || receivers.actionBridge == null) {
                    receivers.context = appContext;
                    receivers.actionBridge = ab;
                    if (receivers.installReceiver == null) {
                        try {
                            receivers.installReceiver = new InstallReceiver(receivers);
                            IntentFilter filter = new IntentFilter();
                            filter.addAction("android.intent.action.PACKAGE_ADDED");
                            filter.addDataScheme("package");
                            // If registration throws, the receiver is unregistered defensively and
                            // the field cleared, leaving the manager with no install receiver
                            // instead of a half-registered one. The outer catch swallows failures
                            // from building the receiver itself.
                            try {
                                appContext.registerReceiver(receivers.installReceiver, filter);
                            } catch (Throwable e) {
                                AdLogger.debug("IM",
                                        "register apk install broadcast receiver catch exception:" + e.getMessage());
                                try {
                                    appContext.unregisterReceiver(receivers.installReceiver);
                                } catch (Throwable ignored) {
                                }
                                receivers.installReceiver = null;
                            }
                        } catch (Throwable ignored) {
                        }
                    }
                    // The install handler runs on the main looper and is created even when
                    // receiver registration failed.
                    receivers.handler = new InstallHandler(receivers, Looper.getMainLooper());
                }

                updateHandler downloads = updateHandler.getInstance();
                // Download setup is keyed only on a missing context, unlike the receiver block
                // above, which also checks the action bridge.
                if (downloads.context == null) {
                    downloads.context = appContext;
                    downloads.actionBridge = ab;
                    if (downloads.downloadManager == null) {
                        // The "download" service name is the value of Context.DOWNLOAD_SERVICE.
                        downloads.downloadManager = (DownloadManager) appContext.getSystemService("download");
                    }
                    downloads.handler = new DownloadHandler(downloads, Looper.getMainLooper());
                    if (downloads.networkReceiver == null) {
                        downloads.networkReceiver = new NetworkReceiver(downloads);
                        IntentFilter filter = new IntentFilter();
                        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
                        downloads.context.registerReceiver(downloads.networkReceiver, filter);
                    }
                    // Saved tasks are loaded before the download directory is pruned and checked
                    // after it.
                    downloads.loadTasks();
                    try {
                        File dir = downloads.getDownloadDir();
                        if (dir != null) {
                            File[] files = dir.listFiles();
                            if (files != null && files.length > 0) {
                                long now = System.currentTimeMillis();
                                for (int i = 0; i < files.length; i++) {
                                    // drop files older than six hours
                                    if (Math.abs(now - files[i].lastModified()) > 21600000L) {
                                        files[i].delete();
                                    }
                                }
                            }
                        }
                    } catch (Throwable e) {
                        // Any failure while listing or deleting is printed and ignored, so
                        // checkTasks below still runs.
                        e.printStackTrace();
                    }
                    downloads.checkTasks();
                }

                ActiveManager activeManager = ActiveManager.getInstance();
                if (activeManager.context == null) {
                    activeManager.context = appContext;
                    if (activeManager.screenReceiver == null) {
                        activeManager.screenReceiver = new ScreenReceiver(activeManager);
                        IntentFilter filter = new IntentFilter();
                        filter.addAction("android.intent.action.SCREEN_ON");
                        filter.addAction("android.intent.action.SCREEN_OFF");
                        try {
                            appContext.registerReceiver(activeManager.screenReceiver, filter);
                        } catch (Throwable e) {
                            // A failed registration leaves screenReceiver null, so the check above
                            // would try again if this block ran again.
                            activeManager.screenReceiver = null;
                            AdLogger.debug("AM", "register screen state broadcast receiver catch exception:" + e.getMessage());
                        }
                    }
                    // The current screen state is read directly here because the receiver only
                    // reports later on and off changes.
                    activeManager.screenOn = DeviceUtils.isScreenOn(activeManager.context);
                    activeManager.handler = new ActiveHandler(activeManager, Looper.getMainLooper());
                    try {
                        // Saved wait-active tasks are stored as one JSON array string under
                        // "wadata" in private-mode preferences whose name comes from
                        // StringCipher.prefsName. A missing or empty value skips restoring.
                        String saved = activeManager.context.getSharedPreferences(StringCipher.prefsName("main_cfgs"), 0).getString("wadata", null);
                        if (saved != null && saved.length() > 0) {
                            JSONArray array = new JSONArray(saved);
                            if (array.length() > 0) {
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject json = array.getJSONObject(i);
                                    ActiveManager.WaitActiveTask task = new ActiveManager.WaitActiveTask();
                                    // Each task is marked as restored before parsing. Only tasks
                                    // whose parse returns true are queued, so bad entries are
                                    // dropped one by one.
                                    task.restored = true;
                                    if (task.parse(json)) {
                                        activeManager.waitActiveTasks.add(task);
                                    }
                                }
                            }
                        }
                    } catch (Throwable e) {
                        // A JSON error ends the loop but keeps the tasks already added.
                        AdLogger.error("AM", "loadWaitActiveTask(), catch " + e.getMessage());
                        e.printStackTrace();
                    }
                }

                RetentionManager retention = RetentionManager.getInstance();
                if (retention.context == null) {
                    retention.context = appContext;
                    // The retention manager starts with lock and screen state read now, not from
                    // broadcasts.
                    retention.prefs = appContext.getSharedPreferences(StringCipher.prefsName("qad_main_SIASave"), 0);
                    retention.unlocked = !DeviceUtils.isScreenLocked(appContext);
                    retention.screenOff = !DeviceUtils.isScreenOn(appContext);
                    // The retention handler gets its own background thread, so its work stays off
                    // the caller's and the main looper.
                    HandlerThread thread = new HandlerThread("retention");
                    thread.start();
                    Looper looper = thread.getLooper();
                    RetentionManager.RetentionHandler handler = retention.new RetentionHandler(looper);
                    retention.handler = handler;
                    // Message 0 is placed at the front of the queue, so it runs before any message
                    // already queued on this thread.
                    handler.sendMessageAtFrontOfQueue(handler.obtainMessage(0));
                }

                AdLogger.warn("TQAdSdk", "doPollingInit " + config.pollingEnabled);
                // Both listeners are registered before the request below is issued, so the
                // response has somewhere to go.
                ConfigManager.getInstance().registerListener("QAdConfig", new QAdConfigListener(appContext));
                ConfigManager.getInstance().setStatusListener(new ConfigStatusListener(appContext));
                // A config request is sent only when polling is enabled and a non-empty config URL
                // is given.
                if (config.pollingEnabled && !TextUtils.isEmpty(config.configUrl)) {
                    ConfigManager.getInstance().requestConfig(appContext, config.configUrl, null, new ConfigRequestListener());
                }

                ReportListener.RequestParams requestParams = new ReportListener.RequestParams();
                requestParams.appId = config.appId;
                requestParams.appKey = config.appKey;
                requestParams.appToken = config.appToken;
                requestParams.errorReporter = new ErrorReporter();
                requestParams.logger = new LogAdapter();
                requestParams.cipher = new CipherCodec();
                // This uses versionName, which already holds the 20037 fallback when
                // config.sdkVersion is empty.
                requestParams.sdkVersion = versionName;
                EventReporter.init(appContext, new ReportListener(requestParams));
                EventReporter.setCallback(new forceRedraw());
                QOnlineConfig.init(appContext);
                AdStore.config = config;
                String configVersion = config.sdkVersion;
                // This repeats the fallback used for versionName, so storeVersion and versionName
                // always match.
                String storeVersion = TextUtils.isEmpty(configVersion) ? String.valueOf(20037L) : configVersion;
                SdkInfo.Builder builder = new SdkInfo.Builder();
                builder.appId = AdStore.config.appId;
                builder.version = storeVersion;
                AdStore.sdkInfo = new SdkInfo(builder);
                // DefaultPlugin is registered first, then each caller plugin in list order; a null
                // list adds nothing.
                AdStore.pluginRegistry.register(appContext, new DefaultPlugin());
                if (plugins != null) {
                    Iterator iterator = plugins.iterator();
                    while (iterator.hasNext()) {
                        Plugin value = (Plugin) iterator.next();
                        AdStore.pluginRegistry.register(appContext, value);
                    }
                }
            }
        }

        return sdkInstance;
    }

    /**
     * Passes data through StringCipher with the three fields as key material. On a null result or
     * an exception, each method returns the input array unchanged.
     */
    public static class CipherCodec implements Cipher2 {
        public String appId = "YOUR_APP_ID";
        public String secretKey = "YOUR_APP_KEY";
        public String salt = "YOUR_APP_SECRET";

        @Override
        public byte[] decrypt(byte[] data) {
            try {
                // The input is decoded with the platform default charset, while the result is
                // re-encoded as UTF-8.
                String str = new String(data);
                String original = StringCipher.decrypt(this.appId, this.secretKey, this.salt, str);
                if (original != null) {
                    return original.getBytes("UTF-8");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return data;
        }

        @Override
        public byte[] encrypt(byte[] data) {
            try {
                String str = new String(data);
                String encrypted = StringCipher.encrypt(this.appId, this.secretKey, this.salt, str);
                if (encrypted != null) {
                    return encrypted.getBytes("UTF-8");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return data;
        }
    }
}
