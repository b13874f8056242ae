// Stand-in for the loading-indicator library com.wang.avi (not served at the version tried): the view under the
// names the code calls; it draws the set indicator, by default a ring.
package com.wang.avi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class AVLoadingIndicatorView extends View {
    /**
     * The default is a still ring, not the library's BallPulseIndicator.
     */
    private Indicator indicator = new Indicator() {
        @Override
        public void draw(Canvas canvas, Paint paint) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(getBounds().width() / 10f);
            canvas.drawCircle(getBounds().exactCenterX(), getBounds().exactCenterY(), getBounds().width() * 0.4f, paint);
        }
    };
    private int color = 0xFF888888;

    public AVLoadingIndicatorView(Context context) {
        super(context);
    }

    /**
     * The XML attributes are ignored, unlike the library's view.
     */
    public AVLoadingIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIndicator(Indicator indicator) {
        this.indicator = indicator;
        setIndicatorColor(color);
    }

    public void setIndicatorColor(int color) {
        this.color = color;
        indicator.setColor(color);
        invalidate();
    }

    /** Hides the indicator. */
    public void hide() {
        // Hides at once, without the library's minimum show time.
        setVisibility(GONE);
    }

    /** Shows the indicator. */
    public void show() {
        setVisibility(VISIBLE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
        indicator.setColor(color);
        indicator.setBounds(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + size, getPaddingTop() + size);
        indicator.draw(canvas);
    }
}
