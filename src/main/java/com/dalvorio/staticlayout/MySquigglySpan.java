/*
 * Character span that draws text underlined, slanted by a -0.25 skew and with a white shadow of
 * radius 1 offset one pixel right and down. It holds no state, so its parcel write and parcel
 * constructor move no data, and the Internal methods just forward to the ParcelableSpan ones.
 */
package com.dalvorio.staticlayout;

import android.graphics.Color;
import android.os.Parcel;
import android.text.ParcelableSpan;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.UpdateAppearance;

public class MySquigglySpan extends CharacterStyle
        implements UpdateAppearance, ParcelableSpan {

        public MySquigglySpan() {
        }

		public int getSpanTypeIdInternal() {
			return getSpanTypeId();
		}

		public void writeToParcelInternal(Parcel dest, int flags) {
			writeToParcel(dest, flags);
		}

		@Override
		public void updateDrawState(TextPaint tp) {
            tp.setUnderlineText(true);
            tp.setTextSkewX(-0.25f);
            tp.setShadowLayer(1, 1, 1, Color.WHITE);
		}

        @Override
        public int describeContents() {
            return 0;
        }
        @Override
        public void writeToParcel(Parcel dest, int flags) {
        }
        public MySquigglySpan(Parcel src) {
        }
        @Override
        public int getSpanTypeId() {
            return 112;
        }
    }
