/*
 * Puts a hand-built battery outline to the left of the text, and setBatteryIcon must be called
 * again to switch between the day and night colours.
 */
package com.dalvorio.components;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.TextView;

import com.brirator.aaa.AppConfig;

/** The battery text of a status bar, with a battery outline before it in the day or night colour. */
public class BatteryTextView extends TextView {
    public BatteryTextView(Context context) {
        super(context);
    }

    public BatteryTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBatteryIcon(boolean nightMode) {
        GradientDrawable icon = new GradientDrawable();
        // Draws a 1 dp stroke, light grey at night and dark grey by day.
        icon.setStroke(AppConfig.dip2px(1), nightMode ? 0xFFAAAAAA : 0xFF444444);
        icon.setCornerRadius(AppConfig.dip2px(1));
        // setCompoundDrawables draws with the bounds already set on the drawable, so the 14×8 dp
        // size has to be set here.
        icon.setBounds(0, 0, AppConfig.dip2px(14), AppConfig.dip2px(8));
        setCompoundDrawables(icon, null, null, null);
        setCompoundDrawablePadding(AppConfig.dip2px(3));
    }
}
