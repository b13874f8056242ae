/*
 * Static network-log switch that holds an enabled flag and a level. enable() turns logging on and
 * sets the level to Log.DEBUG, replacing any earlier setLevel value. Both log methods return early
 * when logging is disabled or the message is null; logNet passes its message to logDebug under the
 * "NetLog" tag.
 */
package com.brirator.aaa;

import android.util.Log;

/**
 * 网络日志的工具类
 */
public class NetLog {

  private static boolean enabled = false;
  private static int level = Log.INFO;

  public static void enable() {
    enabled = true;
    setLevel(Log.DEBUG);
  }

  public static void setLevel(int level) {
    NetLog.level = level;
  }


  public static void logNet(String message) {
    logDebug("NetLog", message);
  }

  public static void logDebug(String tag, String message) {
    if (!enabled) {
      return;
    }

    if (message == null) {
      return;
    }

    int currentLevel = level;
  }

  public static void logInfo(String tag, String message) {
    if (!enabled) {
      return;
    }

    if (message == null) {
      return;
    }

    int currentLevel = level;
  }

}
