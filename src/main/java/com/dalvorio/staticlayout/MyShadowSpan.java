/*
 * Character span that gives text a drop shadow described by a CSS-style string. The string is
 * parsed on the first draw pass into radius, offsets and color, then cleared, so later passes
 * reuse the parsed values; when no usable color came out, a default 1dp shadow is chosen by how
 * dark the text color is.
 */
package com.dalvorio.staticlayout;

import android.os.Parcel;
import android.text.ParcelableSpan;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.UpdateAppearance;

import com.dalvorio.components.CssStyle;
import com.brirator.aaa.AppConfig;
import com.brirator.aaa.FileUtils2;

public class MyShadowSpan extends CharacterStyle
        implements UpdateAppearance, ParcelableSpan {

    float shadowRadius, shadowDx, shadowDy;
    int shadowColor;
    String shadowProperty;

    public MyShadowSpan(String shadowProperty) {
        this.shadowProperty = shadowProperty;
    }

    public int getSpanTypeIdInternal() {
        return getSpanTypeId();
    }

    public void writeToParcelInternal(Parcel dest, int flags) {
        writeToParcel(dest, flags);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        if (shadowProperty!=null) {
            // format: "dx dy radius color" or "color dx dy radius"
            AppConfig.log("shadow: " + shadowProperty);
            String[] ss = shadowProperty.split(" +");// split on runs of spaces
            // Exactly four tokens are needed; the color is looked for in the last token first,
            // then the first, and i marks where the three lengths begin.
            if (ss.length==4) {
                int i = 0;
                Integer c = FileUtils2.parseColor(ss[3]);
                if (c==null) {
                    c = FileUtils2.parseColor(ss[0]);
                    i = 1;
                }
                if (c !=null) {
                    shadowColor = c;
                    shadowDx = CssStyle.parseLength(ss[i])* CssStyle.getScale();
                    shadowDy = CssStyle.parseLength(ss[i+1])* CssStyle.getScale();
                    shadowRadius = CssStyle.parseLength(ss[i+2])* CssStyle.getScale();
                    // Radius 0 becomes half a dp, then anything under 1 is raised to 1 and
                    // anything over 25 becomes 24.
                    if (shadowRadius==0) shadowRadius = AppConfig.dpToPxF(0.5f);
                    if (shadowRadius<1) shadowRadius = 1;
                    if (shadowRadius>25) shadowRadius = 24;

                }
            }

            // Cleared even when parsing failed, so a bad string is not parsed again.
            shadowProperty = null;
        }

        // A parsed color of 0 also falls back to the default shadow.
        if (shadowColor==0) {
            shadowDx = shadowDy = shadowRadius = AppConfig.dpToPxF(1);
            shadowColor = AppConfig.isDarkColor(ds.getColor()) ? 0xFF111111: 0xFF444444;
        }

        ds.setShadowLayer(shadowRadius,shadowDx,shadowDy, shadowColor);
    }

    @Override
    public int describeContents() {
        return 0;
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
    public MyShadowSpan(Parcel src) {
    }
    @Override
    public int getSpanTypeId() {
        return 113;
    }
}
