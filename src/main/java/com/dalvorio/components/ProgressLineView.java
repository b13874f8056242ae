/*
 * Draws a thin horizontal progress bar near the bottom of the view: a full-width rounded track
 * with a rounded segment over it sized by progress. Both colours are chosen from the night-mode
 * flag at each draw.
 */
package com.dalvorio.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.brirator.aaa.AppConfig;

public class ProgressLineView extends View {

	public ProgressLineView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ProgressLineView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ProgressLineView(Context context) {
		super(context);
	}

	public int progress = 33;
    public float lineWidthDp = 1.2f;
    public int progressColor = 0xff64b5f6;
    public int trackColor = 0xffe0e0e0;
	/**
	 * Falls back to a fixed factor of 2 when no application context is set; e.g. 10 dp becomes 20
	 * px.
	 */
	float toPixels(float dp) {
    	if (AppConfig.appContext != null) return AppConfig.dip2px(dp);
    	return dp*2f;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// Recomputed on every draw, so any values assigned to these fields are replaced.
		progressColor = AppConfig.nightMode?0xff40d6c9:0xff009689;
		trackColor = AppConfig.nightMode?0xff888888:0xffe0e0e0;
    	float lineWidth = toPixels(lineWidthDp);
    	float lineDrawWidth = getWidth();
    	Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    	float cornerSize = 5;
    	
    	mPaint = new Paint();
    	mPaint.setAntiAlias(true);
    	mPaint.setColor(trackColor);
    	mPaint.setStrokeWidth(lineWidth);
    	
    	// The bar top sits two line widths above the bottom, and the bar is 2 dp tall. With the
    	// fallback factor, a height of 40 and lineWidthDp 1.2 give a top of 35.2 and a bottom of
    	// 39.2.
    	float lineHeight = getHeight() - lineWidth*2;
    	RectF rect = new RectF(0, lineHeight, lineDrawWidth, lineHeight+toPixels(2));
    	canvas.drawRoundRect(rect, cornerSize, cornerSize, mPaint);
    	
    	// progress is not clamped; 33 on a 300 px view fills 99 px.
    	float lineProgressWidth = lineDrawWidth * progress/100f;
    	mPaint.setColor(progressColor);
    	rect = new RectF(0, lineHeight, lineProgressWidth, lineHeight+toPixels(2));
    	canvas.drawRoundRect(rect, cornerSize, cornerSize, mPaint);
	}
}
