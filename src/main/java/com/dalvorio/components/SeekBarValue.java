/*
 * Draws a seek bar that also paints its current progress value in 12 dp black text, centred
 * horizontally at the progress position along the padded track.
 */
package com.dalvorio.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.brirator.aaa.AppConfig;

public class SeekBarValue extends SeekBar {
	public SeekBarValue(Context context) {
		super(context);
	}

	public SeekBarValue(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SeekBarValue(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
          super.onDraw(canvas);
		float pro=getProgress()*1.0f;
		// Pixels per progress unit across the track inside the padding. A width of 300, padding of
		// 20 on each side and a max of 100 give 2.6 px, so progress 50 lands at x = 150.
		float wPerPro=(getWidth()-getPaddingLeft()-getPaddingRight())*1.0f/getMax();

		float x=getPaddingLeft()+pro*wPerPro+AppConfig.dpToPxFloat(0);
		// The baseline sits 3.6 dp below the vertical centre.
		float y=(getHeight()/2)+AppConfig.dpToPxFloat(3.6f);
		
		Paint paint = new Paint();
		paint.setColor(Color.BLACK);
		paint.setTextSize(AppConfig.dpToPxFloat(12));
		String t="" + getProgress();
		float w=paint.measureText(t);

		canvas.drawText(t, x-w/2, y, paint);
	}
	
	@Override
	public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
		super.setOnSeekBarChangeListener(l);
	}

}
