package com.dalvorio.staticlayout;

import android.os.Parcel;
import android.text.ParcelableSpan;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Metric-affecting span that leaves the paint unchanged in both the draw and the measure pass. Its
 * type id and parcel writing go through getSpanTypeIdInternal and writeToParcelInternal.
 */
public class MySuperscriptSpan extends MetricAffectingSpan
        implements ParcelableSpan {

        public MySuperscriptSpan() {}

        @Override
        public int getSpanTypeId() {
            return getSpanTypeIdInternal();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            writeToParcelInternal(dest, flags);
        }

        public MySuperscriptSpan(Parcel src) {
        }
        public int getSpanTypeIdInternal() {
            return 210;
        }
        public void writeToParcelInternal(Parcel dest, int flags) {
        }


        @Override
        public void updateDrawState(TextPaint tp) {
        }

        @Override
        public void updateMeasureState(TextPaint tp) {
        }
}
