/*
 * Lazily created, process-wide object that keeps a list of package names and reports which of them
 * are installed. setPackageNames stores the list and, when event reporting is on, saves it as a
 * set in shared preferences on a background thread. context must be assigned before either method
 * uses it, since nothing here sets it.
 */
package com.rentetro.ads;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.brirator.aaa.EventReporter;

import java.util.ArrayList;
import java.util.HashSet;

public class PackageChecker {

    public static PackageChecker instance;
    public Context context;
    public ArrayList<String> packageNames = new ArrayList<>();

    public static synchronized PackageChecker getInstance() {
        if (instance == null) {
            instance = new PackageChecker();
        }
        return instance;
    }

    /**
     * The list is kept by reference; the set copy, made before the background task runs, is what
     * gets saved.
     */
    public synchronized void setPackageNames(ArrayList<String> packageNames) {
        this.packageNames = packageNames;
        HashSet<String> set = new HashSet<>();
        try {
            if (packageNames != null) {
                set.addAll(packageNames);
            }
        } catch (Throwable e) {
            set.clear();
        }
        // 统计执行
        if (EventReporter.enabled) {
            AppExecutors.background.execute(new Runnable() {
                @Override
                public void run() {
                    // Enablement is checked again on the worker, because it may have changed after
                    // the task was queued.
                    if (!EventReporter.enabled) {
                        return;
                    }
                    try {
                        context.getSharedPreferences("main_ad_pbd_api_aaic", 0).edit().putStringSet("AdChkAps", set)
                                .apply();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }


    /**
     * Duplicates are skipped and packages the package manager cannot find are dropped; for
     * example, ["a","b","a"] with only "a" installed gives ["a"].
     */
    public synchronized ArrayList<String> getInstalledPackages() {
        try {
            if (packageNames == null || packageNames.size() == 0) {
                return new ArrayList<>();
            }
            ArrayList<String> array = new ArrayList<>();
            for (int i = 0; i < packageNames.size(); i++) {
                String pkg = packageNames.get(i);
                // Only names already found installed are skipped, so a repeated missing name is
                // looked up again.
                if (array.contains(pkg)) {
                    continue;
                }
                PackageInfo packageInfo = null;
                try {
                    packageInfo = context.getPackageManager().getPackageInfo(pkg, 0);
                } catch (Exception e) {
                }
                if (packageInfo != null) {
                    array.add(pkg);
                }
            }
            return array;
        } catch (Throwable e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }
}
