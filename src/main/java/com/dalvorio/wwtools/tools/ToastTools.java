/*
 * Shows short messages: string text goes to L.toast, while a string-resource id is inflated into a
 * custom layout and shown through one static Toast created on first use and reused afterwards.
 * That Toast is always short and offset down by a sixth of the device height.
 */
package com.dalvorio.wwtools.tools;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvorio.wwtools.R;
import com.dalvorio.baseapplication.tools.DeviceConfig;

/**
 * 封装自定义的toast
 */
public class ToastTools {
    public static  RelativeLayout rl;
    /**
     * Only the resource-id path assigns this, so cancel does nothing until such a toast has been
     * shown.
     */
    private static Toast toast = null;
    public static void cancel() {
        if (toast != null) {
            toast.cancel();
        }
    }

    private static void initToast(Context context, int word) {
        View view = LayoutInflater.from(context).inflate(R.layout.toast_layout, null);

        TextView toastText = (TextView) view.findViewById(R.id.toast_tv);
        toastText.setText(word);
        initToast(context, view);
    }

    private static void initToastView(Context context, String word) {
        L.toast(context, word);
    }

    public static void showToast(Context context, String word) {
        initToastView(context, word);
    }

    public static void showToast(Context context, int word) {
        initToast(context, word);
    }
    public static void showToast(Context context, String word,int fromBottom) {
    	L.toast(context, word);
    }

    private static void initToast(Context context, View view) {
        if (toast == null) {
            // Checked only on first creation; later calls reuse the Toast built with the first
            // caller's context.
            if (!(context instanceof Activity)) {
                context = Tools.getPackageContext(context);
            }
            toast = new Toast(context);
        }
        toast.setView(view);
        toast.setDuration(Toast.LENGTH_SHORT);
        // For a device height of 1920 the vertical offset is 1920 / 6 = 320.
        toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, DeviceConfig.getDeviceHeight() / 6);

        toast.show();
    }
}
