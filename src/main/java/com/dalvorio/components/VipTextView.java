/*
 * Draws a text view in a stroke colour with an optional rounded border, and can translate and
 * rotate both the border and the text together. The text colour is set from strokeColor once, in
 * the constructors, so a later change to strokeColor recolours only the border.
 */
package com.dalvorio.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.brirator.aaa.AppConfig;

public class VipTextView extends TextView {
    public int strokeWidth;
    public int translateX;
    public int translateY;
    public int rotation=0;
    public int strokeColor=0xffE01515;
    public int radius;

    public VipTextView(Context context) {
        super(context);
        applyTextColor();
    }

    public VipTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        applyTextColor();
    }

    public VipTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyTextColor();
    }

    /**
     * Runs during construction, when strokeColor still holds its initial value.
     */
    private void applyTextColor() {
        setTextColor(strokeColor);
    }

    private void drawVipBorder(Canvas canvas) {
        // A strokeWidth of 0 or less draws no border.
        if (this.strokeWidth > 0) {
            int width = getWidth();
            int height = getHeight();
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setColor(this.strokeColor);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(this.strokeWidth);
            // The border is inset by the stroke width plus 2 dp. A stroke of 2 px and 2 dp equal
            // to 4 px give an inset of 6 px on every side.
            float offset = this.strokeWidth + AppConfig.dpToPx(2);
            RectF rect = new RectF(offset, offset, width - offset, height - offset);
            canvas.drawRoundRect(rect, radius, radius, paint);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Without a transform, drawing skips save and restore. Otherwise rotation is in degrees
        // around the origin after the translation.
        if (rotation == 0 && translateX == 0 && translateY == 0) {
            // no vip translation
            drawVipBorder(canvas);
            super.onDraw(canvas);
        } else {
            canvas.save();
            canvas.translate(translateX, translateY);
            canvas.rotate(rotation);
            drawVipBorder(canvas);
            // draw text
            super.onDraw(canvas);
            canvas.restore();
        }
    }

}
