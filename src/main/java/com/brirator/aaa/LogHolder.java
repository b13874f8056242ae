/*
 * Shared single instance that writes debug messages to logcat under the XmlNode tag.
 */
package com.brirator.aaa;

import android.util.Log;

/**
 * The debug log of the markup node classes (XmlNode).
 */
final class LogHolder {
    static final LogHolder logger = new LogHolder();

    void debug(String message) {
        Log.d("XmlNode", message);
    }
}
