// Stand-in for Tencent COS (object storage, legacy v4 Android SDK; an outside service): file name helper.
package com.tencent.cos.utils;

public class FileUtils {

    /** The name after the last '/' of a path. */
    public static String getFileName(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
