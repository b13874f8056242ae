// Stand-in for the swipe-back library com.jude.swipbackhelper (not served): the calls under the names the code uses
// (e/g/f = onCreate/onPostCreate/onDestroy, c = getCurrentPage).
package com.jude.swipbackhelper;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one SwipeBackPage per activity, from onCreate to onDestroy.
 */
public class SwipeBackHelper {
    private static final Map<Activity, SwipeBackPage> pages = new HashMap<>();

    public static void e(Activity activity) {
        pages.put(activity, new SwipeBackPage(activity));
    }

    public static SwipeBackPage c(Activity activity) {
        SwipeBackPage page = pages.get(activity);
        if (page == null) throw new IllegalStateException("SwipeBackHelper.e (onCreate) was not called for " + activity);
        return page;
    }

    public static SwipeBackPage getCurrentPage(Activity activity) {
        return c(activity);
    }

    public static void g(Activity activity) {
        c(activity).attach();
    }

    public static void f(Activity activity) {
        pages.remove(activity);
    }
}
