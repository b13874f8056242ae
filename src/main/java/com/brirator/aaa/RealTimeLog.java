/*
 * Collects leveled log events and uploads them as gzipped JSON reports to a configurable URL. A
 * singleton owns two handlers. The write handler runs on its own thread; it creates the cache and
 * appends entries. The schedule handler loads config, runs upload passes every postInterval, and
 * drives the process-monitor cycle. In memory mode, entries gather in a single in-memory report
 * capped at maxLogCount. Otherwise they are written to files, and each file is deleted once its
 * upload succeeds. Settings come from shared prefs and from updateConfig, which writes them back.
 * Entries added before init or after release are dropped.
 */
package com.brirator.aaa;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 作用：实时日志采集
 *
 * 规则：
 * 每隔30秒上报一次，上报成功则清空，上报失败则下次累积
 */
public class RealTimeLog {

  /**
   * Ordered so that a higher value is more severe; enqueueLog drops any entry whose level is below
   * realtimeLogLevel.
   */
  public static final int LEVEL_VERBOSE = 0;
  public static final int LEVEL_DEBUG = 1;
  public static final int LEVEL_INFO = 2;
  public static final int LEVEL_WARN = 3;
  public static final int LEVEL_ERROR = 4;

  /**
   * The what code of write-handler messages; obj carries the LogEntry and arg1 carries the
   * forceFlush flag.
   */
  public static final int MSG_ADD_LOG = 1001;

  // 最大发送间隔
  public static long postInterval = 30000;
  // 一次最多缓存的日志个数
  public static int maxLogCount = 30;
  /**
   * 48 hours in milliseconds; it is loaded from and saved to prefs under the "mts" key.
   */
  public static long maxLogAge = 172800000L;

  // 当前生效的等级
  public static volatile int realtimeLogLevel = LEVEL_WARN;
  // 上报地址
  public static volatile String reportUrl = null;

  /**
   * Name of the prefs file that holds the level, URL, interval, count and age, and also the
   * per-process monitor state.
   */
  public static final String PREFS_NAME = "rtconfig";
  public static final String KEY_LOG_LEVEL = "realtimeloglevel";
  public static final String KEY_SERVER_URL = "realtimelogserverurl";
  /**
   * initWithLooper sets this to "procmonitesave" followed by "null" or a digest of the process name,
   * so each process keeps its monitor state under its own prefs key.
   */
  public static String procMonitorKeyPrefix = "procmonitesave";

  /**
   * These short keys match the JSON keys that updateConfig reads, so downloaded config and saved
   * prefs use the same names.
   */
  public static final String KEY_POST_INTERVAL = "pts";
  public static final String KEY_MAX_LOG_COUNT = "mlc";
  public static final String KEY_MAX_LOG_AGE = "mts";


  // 进程监控数据上报间隔
  public static final long PROC_MONITOR_INTERVAL = 43200000L;

  /**
   * Five minutes; message 3 re-arms itself at this period to refresh and save the process-monitor
   * state.
   */
  public static final long FLUSH_INTERVAL = 5 * 60 * 1000;

  public static final int TYPE_NONE = 0;
  public static final int TYPE_TEXT = 1;
  public static final int TYPE_NUMBER = 2;
  public static final int TYPE_BOOL = 3;

  /**
   * Created lazily by getInstance under the class lock; release does not reset it, so the same
   * object can be initialised again.
   */
  public static RealTimeLog instance;

  /**
   * Created only when no outside looper is given, or when the given one is the main looper;
   * release quits it.
   */
  public HandlerThread scheduleThread = null;
  /**
   * Hosts the write handler, which is where the cache is created and where entries are appended.
   */
  public HandlerThread writeThread;
  public Handler scheduleHandler;
  public Handler writeHandler;
  public Context context;
  public int versionCode;
  public String versionName;
  public String packageName;
  public String processName;
  /**
   * Assigned on the write thread by message 0; until then it is null, and entries that reach the
   * write handler are discarded.
   */
  public LogFileCache logCache;
  /**
   * Process-monitor counters; replaced with a fresh instance after each monitor report and
   * persisted as a string under the per-process key.
   */
  public RealTimeState state = new RealTimeState();
  /**
   * Set from the result of RealTimeState.restore; once it is true, message 4 returns at once and
   * schedules nothing.
   */
  public boolean procMonitorEnabled = false;
  /**
   * Opened by loadConfig. The save methods catch the failure that occurs when they run before it
   * is opened, so nothing is written in that case.
   */
  public PrefsHelper prefs = null;

  public static synchronized RealTimeLog getInstance() {
    if (instance == null) {
      instance = new RealTimeLog();
    }
    return instance;
  }

  /**
   * Replaces any pending message 2 with an immediate one, which forces a process-monitor report
   * right away.
   */
  private void scheduleMonitor() {
    scheduleHandler.removeMessages(2);
    scheduleHandler.sendEmptyMessageDelayed(2, 0);
  }

  /**
   * The interval, count and age fall back to their current values. The level falls back to
   * LEVEL_WARN, not to the current level. The stored URL is used only when no URL is set yet, and
   * an empty stored string leaves it null. A failure partway keeps the remaining settings
   * unchanged.
   */
  private void loadConfig() {
    try {
      prefs = PrefsHelper.open(context, PREFS_NAME);
      realtimeLogLevel = prefs.getInt(KEY_LOG_LEVEL, LEVEL_WARN);
      if (null == reportUrl) {
        String postUrl = prefs.getString(KEY_SERVER_URL, "");
        if (postUrl != null && postUrl.length() > 0) {
          reportUrl = postUrl;
        } else {
          reportUrl = null;
        }
      }
      postInterval = prefs.getLong(KEY_POST_INTERVAL, postInterval);
      maxLogCount = prefs.getInt(KEY_MAX_LOG_COUNT, maxLogCount);
      maxLogAge = prefs.getLong(KEY_MAX_LOG_AGE, maxLogAge);
    } catch (Throwable e) {
    }
  }

  /**
   * Restores monitor state saved under the per-process key and does nothing when none is saved. It
   * needs prefs, which message 0 opens; message 0 sits ahead of message 4 on the schedule queue.
   */
  private void loadProcMonitor() {
    try {
      String old = prefs.getString(procMonitorKeyPrefix, "");
      if (old != null && old.length() > 0) {
        this.procMonitorEnabled = this.state.restore(new JSONObject(old));
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Builds the report envelope used by both modes. It holds runner info, the host package with its
   * version code (under "channel" it puts versionName), device identifiers and build fields, the
   * process name, a retry count of 0, and an empty data array that entries are added to. A failure
   * partway returns a partly filled object.
   */
  private JSONObject buildReport() {
    JSONObject data = new JSONObject();
    try {
      JSONObject runner = new JSONObject();
      runner.put("type", "dex");
      runner.put("id", AppInfo.id);
      runner.put("version", AppInfo.version);
      runner.put("channel", AppInfo.channel);
      data.put("runner", runner);
      JSONObject mainApp = new JSONObject();
      mainApp.put("pkg", this.packageName);
      mainApp.put("version", String.valueOf(this.versionCode));
      mainApp.put("channel", this.versionName);
      data.put("mainapp", mainApp);
      JSONObject device = new JSONObject();
      device.put("imei", DeviceUtils.getImei(context));
      device.put("oaid", DeviceUtils.getOaid(context));
      device.put("andid", DeviceUtils.getAndroidID(context));
      device.put("andver", android.os.Build.VERSION.SDK_INT);
      device.put("brand", android.os.Build.BRAND);
      device.put("board", android.os.Build.BOARD);
      device.put("model", android.os.Build.MODEL);
      device.put("uuid", DeviceUtils.getUuid(context));
      data.put("device", device);
      data.put("process", processName);
      data.put("retry", 0);
      data.put("data", new JSONArray());

    } catch (Throwable e) {
    }

    return data;
  }

  /**
   * An empty data array counts as sent, and no request is made. Otherwise the JSON is gzipped and
   * posted to reportUrl with "&pv=5" appended. The result is true when the post returns without
   * throwing. Any throwable, including a missing data array, gives false.
   */
  private boolean postReport(JSONObject payload) {
    boolean success = false;

    try {
      if (payload.getJSONArray("data").length() == 0) {
        success = true;
        return success;
      }

      HashMap headers = new HashMap();
      headers.put("Content-Type", "application/json;charset=utf-8");
      InputStream is = StreamUtils.toInputStream(DeviceUtils.gzip(payload.toString().getBytes()));
      HttpClient2.post(reportUrl + "&pv=5", is, null, headers);
      Logger.log("postRealTimeLog() ok");

      success = true;
    } catch (Throwable e) {
      Logger.log("postRealTimeLog() catch " + e.getMessage());
      return success;
    }

    return success;
  }

  /**
   * Visits every cached file. A file that readFile returns null for is deleted unposted. A
   * readable file is posted and deleted only on success, so failed uploads stay on disk for the
   * next pass.
   */
  private void removeSentLogFiles() {
    try {
      if (null == logCache) {
        return;
      }
      File[] files = logCache.listFiles();
      File[] fileList = files;
      int fileCount = files.length;
      for (int index = 0; index < fileCount; ++index) {
        File file = fileList[index];
        JSONObject old = logCache.readFile(file.getName());
        if (old == null) {
          file.delete();
        } else if (this.postReport(old)) {
          file.delete();
        }
      }
    } catch (Throwable e) {
    }
  }

  /**
   * Writes all five settings synchronously with commit. A null URL is stored as an empty string,
   * which loadConfig turns back into null.
   */
  private void saveConfig() {
    try {
      SharedPreferences.Editor editor = prefs.edit();
      editor.putInt(KEY_LOG_LEVEL, realtimeLogLevel);
      editor.putString(KEY_SERVER_URL, reportUrl == null ? "" : reportUrl);
      editor.putLong(KEY_POST_INTERVAL, postInterval);
      editor.putInt(KEY_MAX_LOG_COUNT, maxLogCount);
      editor.putLong(KEY_MAX_LOG_AGE, maxLogAge);
      editor.commit();
    } catch (Throwable e) {
    }
  }

  /**
   * Stores the state's string form, which loadProcMonitor later parses as a JSONObject.
   */
  private void saveProcMonitor() {
    try {
      SharedPreferences.Editor editor = prefs.edit();
      editor.putString(procMonitorKeyPrefix, this.state.toString());
      editor.commit();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Acts only after init. It clears both handler queues, quits the threads this class started,
   * closes the cache under its lock, and nulls context so that init can run again. A schedule
   * handler built on an outside looper has no thread here to quit.
   */
  public void release() {
    if (this.context != null) {
      this.scheduleHandler.removeCallbacksAndMessages(null);
      this.writeHandler.removeCallbacksAndMessages(null);
      if (this.scheduleThread != null) {
        this.scheduleThread.quit();
        this.scheduleThread = null;
        this.scheduleHandler = null;
      }

      if (this.writeThread != null) {
        this.writeThread.quit();
        this.writeThread = null;
        this.writeHandler = null;
      }

      if (this.logCache != null) {
        synchronized (this.logCache) {
          this.logCache.close();
        }
      }
      this.prefs = null;
      this.context = null;
    }
  }

  // 设置日志等级
  public void setRealtimeLogLevel(int level) {
    // Sets the threshold directly, with no range check and no saving to prefs; updateConfig is the
    // path that clamps the value and saves it.
    realtimeLogLevel = level;
  }

  // 丢进队列
  public void addLogJson(int level, String eventId, String content) {
    // Content that is not valid JSON is dropped without any log.
    try {
      JSONObject json = new JSONObject(content);
      this.enqueueLog(level, eventId, json, false);
    } catch (JSONException e) {
    }
  }

  public void addLog(int level, String eventId, JSONObject content) {
    this.enqueueLog(level, eventId, content, false);
  }

  // 加入队列
  public synchronized void enqueueLog(int level, String eventId, JSONObject eventData,
      boolean forceFlush) {
    try {
      // Entries are accepted only after init has set both context and the write handler; before
      // that, or after release, they are reported as not initialised and dropped.
      if (this.context != null && this.writeHandler != null) {
        // Example: with the default threshold LEVEL_WARN (3), a LEVEL_INFO (2) entry is dropped
        // and a LEVEL_ERROR (4) entry is queued.
        if (level < realtimeLogLevel) {
          Logger.log("level fobidden");
          return;
        }

        // The timestamp is taken here on the calling thread, not when the write thread stores the
        // entry.
        LogEntry entry = new LogEntry(level, eventId, eventData);
        Handler h = this.writeHandler;
        // arg1 carries forceFlush so that in file mode the write handler can request an upload
        // before the entry count reaches maxLogCount.
        Message msg = h.obtainMessage(MSG_ADD_LOG, (forceFlush ? 1 : 0), 0, entry);
        h.sendMessage(msg);
      } else {
        Logger.log("addRealTimeLog(): not init!");
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Same as initWithLooper without process monitoring and with a dedicated schedule thread.
   */
  public void init(Context context) {
    this.initWithLooper(context, false, (Looper) null);
  }

  public void init(Context context, Looper outterLooper) {
    this.initWithLooper(context, false, outterLooper);
  }

  public void init(Context context, boolean isProcessMonitor) {
    this.initWithLooper(context, isProcessMonitor, (Looper) null);
  }

  /**
   * 需要初始化，初始化后，会有一个队列
   */
  public synchronized void initWithLooper(Context context, boolean isProcessMonitor,
      Looper outterLooper) {
    // Full setup runs only once, while context is null. A later call, or one with a null context,
    // only queues message 4 when monitoring is requested and a schedule handler exists.
    if (this.context == null && context != null) {
      Looper looper;
      this.context = context;
      this.packageName = context.getPackageName();

      try {
        PackageInfo packageInfo = this.context.getPackageManager()
            .getPackageInfo(this.packageName, 0);
        if (packageInfo != null) {
          this.versionCode = packageInfo.versionCode;
          this.versionName = packageInfo.versionName;
        }
      } catch (Throwable e) {
        this.versionCode = 0;
        this.versionName = "0";
      }

      this.processName = DeviceUtils.getProcessName(this.context);
      procMonitorKeyPrefix = "procmonitesave" + (TextUtils.isEmpty(this.processName) ? "null" : DeviceUtils.getMD5Digest(this.processName));

      try {
        // The thread must be started first, because getLooper waits for the looper of a running
        // thread.
        this.writeThread = new HandlerThread("sc_ads_rtl");
        this.writeThread.start();
        looper = this.writeThread.getLooper();
        this.writeHandler = new Handler(looper) {
          @Override
          public void handleMessage(Message msg) {
            try {
              switch (msg.what) {
                // Creates the cache with a fresh report header. This method and enqueueLog share
                // the instance lock, so no entry can be queued ahead of this message.
                case 0:
                  JSONObject report = RealTimeLog.this.buildReport();
                  RealTimeLog.this.logCache = new LogFileCache(RealTimeLog.this.context, RealTimeLog.this.processName, report);
                  break;
                case RealTimeLog.MSG_ADD_LOG:
                  // With no cache the entry is discarded, not retried.
                  if (RealTimeLog.this.logCache == null) {
                    return;
                  }

                  try {
                    JSONObject logJson = ((LogEntry) msg.obj).toJson();
                    // Locked because the schedule thread posts from and rotates this same cache.
                    synchronized (RealTimeLog.this.logCache) {
                      if (RealTimeLog.this.logCache.isMemoryMode()) {
                        JSONArray dataArray = RealTimeLog.this.logCache.getMemoryReport().getJSONArray("data");
                        dataArray.put(logJson);
                        // Keeps only the newest maxLogCount entries; for example, with a cap of
                        // 30, adding the 31st entry removes the oldest.
                        if (dataArray.length() > maxLogCount) {
                          dataArray.remove(0);
                        }

                        // Every entry in memory mode asks for an immediate upload pass. The
                        // message comes from the write handler, but sending it through the
                        // schedule handler retargets it to that handler.
                        RealTimeLog.this.scheduleHandler.sendMessageAtFrontOfQueue(obtainMessage(1));
                      } else {
                        RealTimeLog.this.logCache.append(logJson.toString());
                        // In file mode an upload is requested once the current file holds
                        // maxLogCount entries, or when the entry asked for a forced flush.
                        if (RealTimeLog.this.logCache.getEntryCount() >= maxLogCount || msg.arg1 != 0) {
                          RealTimeLog.this.scheduleHandler.sendMessageAtFrontOfQueue(obtainMessage(1));
                        }
                      }
                    }
                  } catch (Throwable e) {
                    e.printStackTrace();
                  }
              }
            } catch (Throwable e) {
              e.printStackTrace();
            }

          }
        };
        this.writeHandler.sendEmptyMessage(0);

        // A missing looper or the main looper is replaced by a dedicated thread, which keeps
        // upload passes off the main thread.
        if (outterLooper == null || outterLooper.equals(this.context.getMainLooper())) {
          this.scheduleThread = new HandlerThread("sc_rtl");
          this.scheduleThread.start();
          outterLooper = this.scheduleThread.getLooper();
        }

        this.scheduleHandler = new Handler(outterLooper) {
          @Override
          public void handleMessage(Message msg) {
            try {
              switch (msg.what) {
                // Initial pass: loads config and, when a URL is known and the device is online,
                // uploads leftover files. The break then arms the periodic upload at the end.
                case 0:
                  RealTimeLog.this.loadConfig();
                  if (!TextUtils.isEmpty(RealTimeLog.reportUrl)
                      && DeviceUtils.isConnected(RealTimeLog.this.context)) {
                    RealTimeLog.this.removeSentLogFiles();
                  }
                  break;
                // Upload pass. Pending upload requests are merged into this one. If no URL is
                // known even after reloading config, it returns without rescheduling, and only a
                // new entry starts another pass.
                case 1:
                  removeMessages(1);
                  if (TextUtils.isEmpty(RealTimeLog.reportUrl)) {
                    RealTimeLog.this.loadConfig();
                    if (TextUtils.isEmpty(RealTimeLog.reportUrl)) {
                      return;
                    }
                  }

                  // When offline or without a cache nothing is sent, but the pass still re-arms
                  // itself after postInterval.
                  if (DeviceUtils.isConnected(RealTimeLog.this.context) && RealTimeLog.this.logCache != null) {
                    synchronized (RealTimeLog.this.logCache) {
                      // The single in-memory report is posted. On success its data is emptied; on
                      // failure it is retried after postInterval. Either way the method returns,
                      // so after a success the next pass waits for a new entry.
                      if (RealTimeLog.this.logCache.isMemoryMode()) {
                        JSONObject report = RealTimeLog.this.logCache.getMemoryReport();
                        if (report != null && RealTimeLog.this.postReport(report)) {
                          report.put("data", new JSONArray());
                        } else {
                          sendEmptyMessageDelayed(1, postInterval);
                        }
                        return;
                      } else {
                        // Starts a new file under a fresh header so later entries go there, then
                        // uploads the cached files.
                        JSONObject header = RealTimeLog.this.buildReport();
                        RealTimeLog.this.logCache.startNewFile(header);
                      }
                    }

                    RealTimeLog.this.removeSentLogFiles();
                  }
                  break;
                // Monitor report: snapshots the state as a level-3 "ps_monitor" entry, which
                // passes through the level filter like any other entry. It then starts and saves a
                // fresh state and schedules the next report 12 hours later.
                case 2:
                  removeMessages(2);
                  JSONObject processMonitor = new JSONObject();
                  RealTimeLog.this.state.writeTo(processMonitor);
                  RealTimeLog.this.addLog(3, "ps_monitor", processMonitor);
                  RealTimeState newState = new RealTimeState();
                  RealTimeLog.this.state = newState;
                  RealTimeLog.this.saveProcMonitor();
                  RealTimeLog.this.scheduleHandler.sendEmptyMessageDelayed(2, PROC_MONITOR_INTERVAL);
                  return;
                // Refreshes and saves the current state every five minutes, so loadProcMonitor can
                // restore recent counts in a later init.
                case 3:
                  RealTimeLog.this.state.refresh();
                  RealTimeLog.this.saveProcMonitor();
                  removeMessages(3);
                  sendEmptyMessageDelayed(3, FLUSH_INTERVAL);
                  return;
                // Starts monitoring: restores saved state, then schedules the report for whatever
                // remains of the 12-hour window counted from the state's start time. Example: a
                // state started 10 hours ago gives a delay of 2 hours; one started 13 hours ago
                // gives a negative delay, which is clamped to 0 so the report runs at once.
                case 4:
                  if (RealTimeLog.this.procMonitorEnabled) {
                    return;
                  }

                  RealTimeLog.this.loadProcMonitor();
                  long delay = PROC_MONITOR_INTERVAL - (System.currentTimeMillis() - RealTimeLog.this.state.startTime);
                  RealTimeLog.this.scheduleHandler.sendEmptyMessageDelayed(2, delay <= 0L ? 0L : delay);
                  RealTimeLog.this.scheduleHandler.sendEmptyMessageDelayed(3, FLUSH_INTERVAL);
                  return;
                default:
                  return;
              }

              // Reached only from cases 0 and 1 through break; it arms the next periodic upload
              // pass.
              sendEmptyMessageDelayed(1, postInterval);
            } catch (Throwable e) {
              e.printStackTrace();
            }

          }
        };
        // The config load goes to the front of the queue so it runs before message 4 and before
        // any upload request.
        this.scheduleHandler.sendMessageAtFrontOfQueue(this.scheduleHandler.obtainMessage(0, (Object) null));
        if (isProcessMonitor) {
          this.scheduleHandler.sendEmptyMessage(4);
        }
      } catch (Throwable e) {
        e.printStackTrace();
      }

    } else {
      if (isProcessMonitor) {
        try {
          if (this.scheduleHandler != null) {
            this.scheduleHandler.sendEmptyMessage(4);
          }
        } catch (Throwable e) {
        }
      }

    }
  }

  /**
   * 设置日志服务器的URL
   */
  public void setReportUrl(String url) {
    reportUrl = url;
  }

  /**
   * 根据数据，更新配置
   */
  public void updateConfig(String data, String configUrl) {
    // Ignored before init, because saveConfig needs the prefs opened during init.
    if (this.context == null) {
      return;
    }

    // When a config URL is given, the downloaded body replaces data; if the download or conversion
    // throws, data keeps its passed value.
    if (!TextUtils.isEmpty(configUrl)) {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();

      try {
        HttpClient2.download(configUrl, null, bos, null);
        data = StreamUtils.asString(bos);
      } catch (Throwable e) {
      }
    }

    try {
      JSONObject json = new JSONObject(data);

      try {
        if (json.has("level")) {
          int level = json.getInt("level");
          // Levels outside 0..3 fall back to LEVEL_WARN, so LEVEL_ERROR cannot be set here; for
          // example, 7 becomes 3 and 1 stays 1.
          if (level <= LEVEL_WARN && level >= LEVEL_VERBOSE) {
            realtimeLogLevel = level;
          } else {
            realtimeLogLevel = LEVEL_WARN;
          }
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }

      try {
        if (json.has("svrurl")) {
          String url = json.getString("svrurl");
          // An empty "svrurl" clears the URL, and upload passes then stop until a URL is set
          // again.
          if (url != null && url.length() > 0) {
            reportUrl = url;
          } else {
            reportUrl = null;
          }
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }

      // pts, mlc and mts are taken exactly as given, with no range checks.
      try {
        if (json.has("pts")) {
          postInterval = json.getLong("pts");
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }

      try {
        if (json.has("mlc")) {
          maxLogCount = json.getInt("mlc");
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }

      try {
        if (json.has("mts")) {
          maxLogAge = json.getLong("mts");
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }

      // Saved only when data parsed as JSON; each key is read in its own try, so one bad value
      // does not block the others.
      saveConfig();
    } catch (Throwable e) {
    }

  }

  /**
   * 获取日志等级
   */
  public int getRealtimeLogLevel() {
    return realtimeLogLevel;
  }

  // 是否可以上报
  public boolean isLogReportable() {
    // True only when a URL is set and the threshold is LEVEL_VERBOSE, the level at which every
    // entry is accepted.
    return !TextUtils.isEmpty(reportUrl) && realtimeLogLevel == LEVEL_VERBOSE;
  }

  /**
   * 日志实体
   */
  public class LogEntry {
    public int level;
    public String eventId;
    public JSONObject data;
    public long time;

    public LogEntry(int level, String eventId, JSONObject data) {
      this.level = level;
      this.eventId = eventId;
      this.data = data;
      this.time = System.currentTimeMillis();
    }

    /**
     * Serialises to the wire keys level, eid, ecnt (the event object) and etime (the creation time
     * in milliseconds).
     */
    public JSONObject toJson() throws JSONException {
      JSONObject json = new JSONObject();
      json.put("level", level);
      json.put("eid", eventId);
      json.put("ecnt", data);
      json.put("etime", this.time);
      return json;
    }
  }

}
