/*
 * Character span that, for text drawn in a bold typeface, swaps in the same family without bold
 * while keeping italic; other text is left unchanged. It carries no state, so its parcel methods
 * move nothing.
 */
package com.dalvorio.staticlayout;

import android.graphics.Typeface;
import android.os.Parcel;
import android.text.ParcelableSpan;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.UpdateAppearance;

public class MyFontLightSpan extends CharacterStyle
        implements UpdateAppearance, ParcelableSpan {

        public MyFontLightSpan() {
        }

		public int getSpanTypeIdInternal() {
			return getSpanTypeId();
		}

		public void writeToParcelInternal(Parcel dest, int flags) {
			writeToParcel(dest, flags);
		}

		@Override
		public void updateDrawState(TextPaint ds) {
            Typeface tf = ds.getTypeface();
            // A paint without a typeface counts as normal style.
            int style = tf == null ? Typeface.NORMAL : tf.getStyle();
            if ((style&1)==0)
                return;

            // light font: only the Typeface.BOLD style signals this span, the bold part is dropped
            int skewStyle = (style & 2);

            // Example: bold italic (style 3) keeps only bit 2, so the family is re-created as
            // italic; italic the new typeface lacks is faked with a skew.
            Typeface newTf = tf == null ? Typeface.defaultFromStyle(skewStyle)
                    : Typeface.create(tf, skewStyle);

            int newStyle = skewStyle & ~newTf.getStyle();
            if ((newStyle & 1) != 0) ds.setFakeBoldText(true);
            if ((newStyle & 2) != 0) ds.setTextSkewX(-0.25f);
            ds.setTypeface(newTf);
		}

        @Override
        public int describeContents() {
            return 0;
        }
        @Override
        public void writeToParcel(Parcel dest, int flags) {
        }
        public MyFontLightSpan(Parcel src) {
        }
        @Override
        public int getSpanTypeId() {
            return 115;
        }
    }
