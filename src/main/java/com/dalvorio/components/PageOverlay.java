package com.dalvorio.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.brirator.aaa.AppConfig;

import java.util.ArrayList;

/**
 * Drawn over the reader's page (AppConfig.overlayView): marks the areas in items, such as the lines
 * of a search hit, in the highlight colour. The areas are in the page's coordinates.
 */
public class PageOverlay extends View {
    public ArrayList<RectF> items = new ArrayList<RectF>();
    private final Paint paint = new Paint();

    public PageOverlay(Context context) {
        super(context);
    }

    public PageOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(AppConfig.highlightColor);
        for (RectF r : items) canvas.drawRect(r, paint);
    }
}
