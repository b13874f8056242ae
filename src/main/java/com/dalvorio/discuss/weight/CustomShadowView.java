/*
 * Draws a black rounded rectangle with a gray drop shadow. onDraw never calls super, so the
 * inherited Fresco image is not drawn.
 */
package com.dalvorio.discuss.weight;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

import com.facebook.drawee.view.SimpleDraweeView;

public class CustomShadowView extends SimpleDraweeView {

    private Paint mPaint = new Paint();

    public CustomShadowView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        mPaint.setColor(Color.BLACK);
        // Shadow layers on shapes need software rendering on many API levels, so hardware
        // acceleration is turned off for this view.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mPaint.setShadowLayer(10, 15, 15, Color.GRAY);
        // The rectangle stops 5px short of the right and bottom edges, leaving room for the
        // 15px-offset shadow; a 100x100 view draws 0..95.
        canvas.drawRoundRect(new RectF(0, 0, getWidth() - 5, getHeight() - 5), 5, 5, mPaint);
    }
}
