/*
 * A TextView that paints a pie-style gauge behind its text: a translucent full disc, a filled
 * sector for progress, then a thin outline ring, with the text drawn last on top. Values outside
 * 0..100 draw only the text.
 */
package com.dalvorio.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.TextView;

public class ProgressGaugeTV extends TextView {

	public ProgressGaugeTV(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ProgressGaugeTV(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ProgressGaugeTV(Context context) {
		super(context);
	}

	public int progress = 0;
	
	@Override
	protected void onDraw(Canvas canvas) {
		if (progress >= 0 && progress <= 100) {
			float density = getContext().getResources().getDisplayMetrics().density;
			int cx = getWidth();
			int cy = getHeight();
			Paint mPaint = new Paint();
			mPaint.setAntiAlias(true);
			RectF oval = new RectF();
			// The radius is a third of the width and the disc is centred, so it always spans
			// two-thirds of the width whatever the height.
			int size = cx/3;
			oval.set(cx/2-size, cy/2-size, cx/2+size, cy/2+size);
			mPaint.setStrokeWidth(10*density);
			mPaint.setColor(0x6611112A);
			canvas.drawArc(oval, -90, 360, true, mPaint);
			mPaint.setColor(0xAA8BA5EF);
			// The sweep starts at 12 o'clock, and integer maths truncates it; e.g. 33% gives
			// 11880/100 = 118 degrees.
			canvas.drawArc(oval, -90, progress*360/100, true, mPaint);
			
			oval.set(cx/2-size, cy/2-size, cx/2+size, cy/2+size);
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeWidth(density);
			mPaint.setColor(0xDD8BA5EF);
			canvas.drawArc(oval, -90, 360, false, mPaint);
			
			super.onDraw(canvas);
		} else 
			super.onDraw(canvas);
	}
}
