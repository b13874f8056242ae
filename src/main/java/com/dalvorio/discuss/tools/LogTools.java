/*
 * Logging helpers: H, log and printLog all pass their message to showLog under the tag
 * "dev.tools".
 */
package com.dalvorio.discuss.tools;

public class LogTools {
    public  static final String TAG_ACCOUNT= "account";
    public static void showLog(String TAG, String msg) {
        msg = "======" + msg + "======";
    }

    public static void H(String msg) {

        showLog("dev.tools", msg);
    }

    public static void log(String msg) {
        H(msg);
    }

    public static void printLog(String msg) {
        H(msg);
    }
}
