/*
 * Throttles clicks on a view by remembering, per listener, when the last accepted click happened.
 */
package com.dalvorio.baseapplication.tools;

import android.os.SystemClock;
import android.view.View;

public class ClickUtil {

    /**
     * 绑定点击：距上次有效点击不足 millis 毫秒的点击被忽略（防止连点）
     */
    public static void bindSingleClick(View view, final int millis, final View.OnClickListener listener) {
        view.setOnClickListener(new View.OnClickListener() {
            private long last = -1;

            @Override
            public void onClick(View v) {
                long now = SystemClock.uptimeMillis();
                // A last value of -1 lets the first click through. With millis 500, clicks at
                // 1000, 1300 and 1500 fire, skip and fire, because ignored clicks don't move last.
                if (last >= 0 && now - last < millis) return;
                last = now;
                listener.onClick(v);
            }
        });
    }
}
