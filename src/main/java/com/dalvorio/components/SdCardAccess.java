package com.dalvorio.components;

import android.content.Context;
import android.net.Uri;

import com.brirator.aaa.AppConfig;

import java.io.File;
import java.util.ArrayList;

/**
 * Write access to a removable SD card. Since Lollipop a file there can only be changed through the
 * document tree the user grants (SelectFileAct.requestGrantSD); that tree's uri is kept here.
 */
public class SdCardAccess {
    private static final String PREFS = "sd_access", KEY_TREE = "treeUri";

    public static void saveTreeUri(Uri uri) {
        AppConfig.getContext().getSharedPreferences(PREFS, 0).edit()
                .putString(KEY_TREE, uri == null ? null : uri.toString()).apply();
    }

    /** The granted tree, or null before the user has granted one. */
    public static Uri getTreeUri() {
        String s = AppConfig.getContext().getSharedPreferences(PREFS, 0).getString(KEY_TREE, null);
        return s == null ? null : Uri.parse(s);
    }

    /**
     * The roots of the removable volumes: every app-specific external folder but the first (the
     * primary storage) cut before "/Android/data/", e.g. "/storage/1A2B-3C4D".
     */
    static ArrayList<String> getExtSdCardRoots() {
        ArrayList<String> roots = new ArrayList<String>();
        Context context = AppConfig.getContext();
        File[] dirs = context.getExternalFilesDirs(null);
        for (int i = 1; i < dirs.length; i++) {
            if (dirs[i] == null) continue;
            String path = dirs[i].getAbsolutePath();
            int p = path.indexOf("/Android/data/");
            if (p > 0) roots.add(path.substring(0, p));
        }
        return roots;
    }

    /** True for the root folder of a removable SD card. */
    public static boolean isExtSdCardPath(String path) {
        if (path.endsWith("/")) path = path.substring(0, path.length() - 1);
        return getExtSdCardRoots().contains(path);
    }

    /** True for a file or folder on a removable SD card. */
    public static boolean isOnExtSdCard(String path) {
        for (String root : getExtSdCardRoots()) {
            if (path.equals(root) || path.startsWith(root + "/")) return true;
        }
        return false;
    }
}
