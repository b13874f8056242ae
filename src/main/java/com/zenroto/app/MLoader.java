/*
 * Loads the mloader native library and copies each named entry it reports for a file into a map
 * keyed by name. The native calls depend on order: load must succeed first, then getNum, getName
 * and getData are read by index, and free is called after the copy.
 */
package com.zenroto.app;

import android.os.Build;

import com.brirator.aaa.AppConfig;

import java.util.HashMap;

public class MLoader {

    private static native int load(String filename);

    private static native String getName(int idx);

    private static native byte[] getData(int idx);

    private static native int getNum();

    private static native int free();

    public static native int mobiToEpub(String mobi, String epub);


    /**
     * Returns null when the native load reports zero. If the library cannot be loaded, the error
     * is logged and rethrown as an Exception carrying the CPU ABI and the stack trace.
     */
    public static HashMap<String, byte[]> loadEntries(String filename) throws Exception {

        try {
            System.loadLibrary("mloader");

        }
        catch (Throwable t) {
            AppConfig.logError(t);
            throw new Exception("Incompatible device CPU: " + Build.CPU_ABI +"\n" + AppConfig.getStackTraceString(t));
        }
        HashMap<String, byte[]> entries = new HashMap<String, byte[]>();
        int num = load(filename);
        if (num == 0) {
            return null;
        }
        num = getNum();
        int i;
        for (i = 0; i < num; i++) {
            // A name that repeats keeps only the data of the later index, because HashMap.put
            // replaces the earlier value.
            entries.put(getName(i), getData(i));
        }
        free();

        return entries;
    }



}
