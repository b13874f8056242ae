/*
 * Span that switches text to a named font family, loaded through AppConfig.loadTypeface with the
 * current style, in both the measure and the draw pass so widths match what is drawn. The family
 * is its only state and the only thing written to or read from a parcel.
 */
package com.dalvorio.staticlayout;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Parcel;
import android.text.ParcelableSpan;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import com.brirator.aaa.AppConfig;

/**
 Sets the typeface to what is provided in family.
 */
public class MyTypefaceSpan extends MetricAffectingSpan implements ParcelableSpan {
    private final String family;

    public MyTypefaceSpan(String family) {
        this.family = family;
    }

    public int getSpanTypeIdInternal() {
        return getSpanTypeId();
    }

    public void writeToParcelInternal(Parcel dest, int flags) {
        writeToParcel(dest, flags);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        applyTypeface(ds, family);
    }

    /**
     Returns the typeface family specified by this span.
     */
    public String getFamily() {
        return family;
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        applyTypeface(paint, family);
    }

    /**
     * Style bits the loaded typeface can't supply are faked: bold with fake-bold text, italic with
     * a -0.25 skew. Example: old style 3 on a family offering only italic gives fake 1, so only
     * fake bold is set. A paint without a typeface counts as style 0.
     */
    private static void applyTypeface(Paint paint, String family) {
        Typeface tf = paint.getTypeface();
        int oldStyle;

        if (tf == null) {
            oldStyle = 0;
        } else {
            oldStyle = tf.getStyle();
        }

        Typeface newTf = AppConfig.loadTypeface(family, oldStyle);
        int fake = oldStyle & ~newTf.getStyle();

        if ((fake & Typeface.BOLD) != 0) {
            paint.setFakeBoldText(true);
        }

        if ((fake & Typeface.ITALIC) != 0) {
            paint.setTextSkewX(-0.25f);
        }

        paint.setTypeface(newTf);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(family);
    }

    public MyTypefaceSpan(Parcel src) {
        family = src.readString();
    }

    @Override
    public int getSpanTypeId() {
        return 111;
    }
}
