package com.dranemex.core.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import com.brirator.aaa.RealTimeLog;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Singleton that polls a server on a background looper, persists the returned interval and client
 * id, and routes returned actions to handlers registered by action name.
 */
public class PollingManager {

    /**
     * 60s 最小服务器轮询间隔
     */
    public static final long minPollInterval = 60 * 1000;

    public static final int msgPollNow = 1;
    public static final int msgNextPoll = 2;
    //network connected
    public static final int msgNetworkChanged = 3;

    public static final String prefsName = "plconfig";
    public static final String keyNextPolling = "nextpolling";
    public static final String keyLastPolling = "lastpolling";
    public static final String keyVersion = "version";
    public static final String keyClientId = "clientid";

    public Context context = null;
    public String url;
    public String appTag;

    /**
     *  服务器端预期的下次轮询时间间隔
     */
    public long nextPolling;

    /**
     * clientId
     */
    public long clientId;

    //last polling time in millis
    public long lastPollingTime;
    /**
     * polling instance
     */
    public static PollingManager instance;

    public SharedPreferences prefs = null;

    public ResultListener resultListener = null;

    public BroadcastReceiver networkReceiver = null;

    /**
     * In this class it is only ever set to true, so network-change broadcasts stop triggering
     * polls after the first successful poll.
     */
    public boolean pollSucceeded = false;

    public interface ResultListener {

        /**
         * 这里返回轮询结果中全部actions
         * @param results array of actions, maybe null
         */
        public void onActionsReceived(JSONArray results);
    }

    public interface ActionHandler {

        public void onAction(JSONObject action);
        public void onBatchDone();
    }

    /**
     * Keyed by action name; registering a name again replaces the previous handler.
     */
    public final HashMap<String, ActionHandler> mActionHandlers = new HashMap<>();

    /**
     * 获取到polling线程handler，以便控制
     */
    public Handler handler;

    public Looper looper;

    /**
     * 向服务器发起轮询，返回下次轮询间隔时间
     * @return 轮询间隔，无网络或请求失败时为 -1
     */
    private long pollServer() {
        // The -1 is raised to minPollInterval by the handler, so with no network the next attempt
        // comes 60 s later.
        if (!DeviceUtil.isNetworkAvailable(context)) {
            return -1;
        }

        PollingRequest req = new PollingRequest(context, appTag);

        try {
            req.putParam("clientID", clientId);
            // Each listener is isolated so one throwing does not stop the others from adding
            // request parameters.
            if (mPollingListeners.size() > 0) {
                for (int i = 0; i < mPollingListeners.size(); i++) {
                    try {
                        mPollingListeners.get(i).onBuildRequest(req);
                    } catch (Throwable e) {

                    }
                }
            }
        } catch (Throwable ex) {

        }

        boolean succeed = true;
        long nextPollTime = -1;
        try {
            Logger.log("start polling: url = " + url +" req = " + req.toString());

            InputStream bis = PackedCipher.encryptCompressedStream(req.toString());

            final ByteArrayOutputStream bos = new ByteArrayOutputStream();
            HttpDownloader.post(url, bis, bos, null);

            JSONObject result = PackedCipher.unpackCompressedToJson(bos);

            Logger.log("polling result: " + result.toString());

            // A response without pollingTime keeps the previous interval.
            nextPollTime = result.optLong("pollingTime", nextPolling);

            // A response without clientID resets the id to 0, and that 0 is persisted below.
            clientId = result.optLong("clientID", 0);

            // State is committed before actions are handled, so a later failure in this block
            // still returns this interval and keeps this client id.
            prefs.edit().putLong(keyLastPolling, System.currentTimeMillis())
                    .putLong(keyNextPolling, nextPollTime)
                    .putString(keyVersion, SdkInfo.version)
                    .putLong(keyClientId, clientId)
                    .commit();

            nextPolling = nextPollTime;

            /** update last operate time */
            lastPollingTime = System.currentTimeMillis();
            pollSucceeded = true;

            // Starts with every handler; handlers that receive an action are removed, and only the
            // rest get onBatchDone.
            final ArrayList<ActionHandler> lstActionHandler = new ArrayList<ActionHandler>();

            for (ActionHandler action : mActionHandlers.values()) {
                lstActionHandler.add(action);
            }

            JSONArray actions = null;
            if (result.has("actions")) {
                actions = result.getJSONArray("actions");
                final int count = actions.length();

                for (int i = 0; i < count; i++) {
                    // A malformed entry throws to the outer catch: later actions, onBatchDone and
                    // the result listener are skipped and succeed becomes false.
                    JSONObject action = actions.getJSONObject(i);
                    final String name = action.getString("action");
                    // "logctrl" is consumed here and never reaches a handler registered under that
                    // name.
                    if ("logctrl".equalsIgnoreCase(name)) {
                        RealTimeLog.getInstance().updateConfig(action.optString("param", ""),
                                action.optString("url", ""));
                    } else {
                        ActionHandler act = mActionHandlers.get(name);
                        if (act != null) {
                            try {
                                lstActionHandler.remove(act);
                                act.onAction(action);
                            } catch (Throwable ex) {

                            }
                        }
                    }
                }
            }

            for (ActionHandler act : lstActionHandler) {
                try {
                    act.onBatchDone();
                } catch (Throwable ex) {

                }
            }

            try {
                if (resultListener != null) {
                    // actions is null when the response has no "actions" key.
                    resultListener.onActionsReceived(actions);
                }
            } catch (Throwable ex) {
                Logger.log("polling error, " + ex.getMessage());
            }

        } catch (Throwable e) {
            succeed = false;
            Logger.log("polling error, " + e.getMessage());
        }

        try {
            if (mPollingListeners.size() > 0) {
                for (int i = 0; i < mPollingListeners.size(); i++) {
                    try {
                        mPollingListeners.get(i).onPollFinished(succeed);
                    } catch (Throwable e) {

                    }
                }
            }
        } catch (Throwable ex) {

        }

        return nextPollTime;
    }

    /**
     * 获取单例
     */
    public static synchronized PollingManager getInstance() {
        if (instance == null) {
            instance = new PollingManager();
        }
        return instance;
    }

    /**
     * 开始轮询；已经启动或参数无效时只追加监听器
     */
    public synchronized void start(final Context context, final String pollingUrl, Looper l, PollingListener listener) {
        // Only the first call with a context and a non-empty URL starts polling; later calls just
        // add the listener.
        if ((this.context != null) || (context == null) || TextUtils.isEmpty(pollingUrl)) {
            try {
                if ((listener != null) && (!mPollingListeners.contains(listener))) {
                    mPollingListeners.add(listener);
                }
            } catch (Throwable ex) {

            }
            return;
        }

        DeviceUtil.init(context);

        this.context = context;

        this.url = addGzipFlag(pollingUrl);

        this.appTag = SdkInfo.id;

        if (listener != null) {
            mPollingListeners.add(listener);
        }

        looper = l;

        // Polling does network I/O, so the main looper is replaced by a dedicated HandlerThread.
        if ((looper == null) || (looper == this.context.getMainLooper())) {
            HandlerThread ht = new HandlerThread("sc_po");
            ht.start();
            looper = ht.getLooper();
        }

        handler = new Handler(looper) {
            @Override
            public void handleMessage(Message msg) {
                try {
                    switch (msg.what) {
                        case msgPollNow:
                            restoreState();
                            break;

                        case msgNetworkChanged:
                            // Retries on reconnect only until a poll has succeeded, and only when
                            // isTimeToRetry allows it.
                            if (!pollSucceeded) {
                                if (DeviceUtil.isTimeToRetry(lastPollingTime)) {
                                    // An already pending scheduled poll is not removed here; the
                                    // msgNextPoll case removes it when this one runs.
                                    handler.sendEmptyMessageDelayed(msgNextPoll, 100);
                                }
                            }
                            break;

                        case msgNextPoll:
                            long delay = pollServer();
                            // Clamps -1 and short server intervals, e.g. a pollingTime of 30000
                            // becomes 60000.
                            if (delay < minPollInterval) {
                                delay = minPollInterval;
                            }
                            // Keeps a single pending msgNextPoll even when a reconnect poll and a
                            // scheduled poll overlap.
                            removeMessages(msgNextPoll);
                            sendEmptyMessageDelayed(msgNextPoll, delay);
                            break;
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        };
        // restoreState runs on the polling looper, so the preferences read happens off the
        // caller's thread.
        handler.sendEmptyMessage(PollingManager.msgPollNow);

    }

    /**
     * 轮询
     */
    public static long requestPoll(PollingManager pm) {
        return pm.pollServer();
    }

    /**
     * 读取已保存的轮询状态并安排首次轮询
     */
    private void restoreState() {
        // prefs is assigned only here.
        prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);

        nextPolling = prefs.getLong(keyNextPolling, minPollInterval);

        clientId = prefs.getLong(keyClientId, 0);

        lastPollingTime = prefs.getLong(keyLastPolling, 0);

        long firstDelay = 0;

        final String cachedVersion = prefs.getString(keyVersion, "");
        // A stored version that differs from the current one, or is missing, leaves firstDelay at
        // 0 and polls at once.
        if (cachedVersion.equals(SdkInfo.version)) {
            final long now = System.currentTimeMillis();
            // Waits out the rest of the stored interval, e.g. interval 300000 with the last poll
            // 100000 ms ago gives 200000. A clock set back before the last poll polls at once.
            if ((now >= lastPollingTime) && (now - lastPollingTime < nextPolling)) {
                firstDelay = nextPolling - (now - lastPollingTime);
            }
        }

        //Time out 后向服务器发送请求
        handler.sendEmptyMessageDelayed(PollingManager.msgNextPoll, firstDelay);

        // The receiver is registered only once, even if this method runs again.
        if (networkReceiver == null) {
            networkReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context ctx, Intent intent) {
                    try {
                        if (DeviceUtil.isNetworkAvailable(ctx)) {
                            handler.sendEmptyMessage(PollingManager.msgNetworkChanged);
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            };

            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

            try {
                context.registerReceiver(networkReceiver, filter);
            } catch (Throwable ex) {

            }
        }
    }

    public static String addGzipFlag(String url) {
        if (TextUtils.isEmpty(url)) {
            return url;
        }

        if ((url.contains("?gz=")) || (url.contains("&gz="))) {
            return url;
        }

        if (url.contains("?")) {
            return url + "&gz=1";

        } else {
            return url + "?gz=1";
        }
    }

    /******************************提供接口给外部*************************************************/
    public final ArrayList<PollingListener> mPollingListeners = new ArrayList<PollingListener>(2);
    /**
     * onBuildRequest runs before each request is sent, and onPollFinished runs after it, whether
     * the poll succeeded or failed.
     */
    public interface PollingListener {

        public void onBuildRequest(PollingRequest req);

        public void onPollFinished(boolean ok);
    }
    /**
     * 这里返回结果直接回调接口接口
     */
    public void setResultListener(ResultListener l) {
        this.resultListener = l;
    }

    /**注册action处理器*/
    @Deprecated
    public void addActionHandler(String action, ActionHandler ah) {
        mActionHandlers.put(action, ah);
    }

    /**注册各种action，这里提供名字*/
    public void registerActionHandler(String action, ActionHandler ah) {
        mActionHandlers.put(action, ah);
    }

}
