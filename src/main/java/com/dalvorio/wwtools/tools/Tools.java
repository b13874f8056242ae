/*
 * Returns the application context when the given context offers one, and otherwise the context
 * itself.
 */
package com.dalvorio.wwtools.tools;

import android.content.Context;

public class Tools {

    /**
     * 应用的 context：不是 Activity 的 context 显示 toast 时用它
     */
    public static Context getPackageContext(Context context) {
        return context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }
}
