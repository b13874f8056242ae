/*
 * Draws the same bottom progress bar plus a rounded bubble showing "NN%" above the progress point,
 * and a short pointer line from the bubble down to the bar. The bubble is kept inside the view,
 * and when it is clamped the pointer is pulled toward the end of the progress segment. Every
 * colour except progressColor is chosen from the night-mode flag at each draw.
 */
package com.dalvorio.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.brirator.aaa.AppConfig;

public class ProgressNumberView extends View {

	public ProgressNumberView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ProgressNumberView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ProgressNumberView(Context context) {
		super(context);
	}

	public int progress = 33;
    public float lineWidthDp = 1.2f;
    public int progressColor = 0xff64b5f6;
    public int trackColor = 0xffe0e0e0;
    public int textColor = 0xffffffff;
    public int bubbleColor = 0xff42a5f5;
    public int lineColor = 0xff42a5f5;
    public float textSizeDp = 16;
    
	float toPixels(float dp) {
    	if (AppConfig.appContext != null) return AppConfig.dip2px(dp);
    	return dp*2f;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// Overwrites the public colour fields on each draw; progressColor keeps whatever value it
		// was given.
		textColor = AppConfig.nightMode?0xffeeeeee:0xffffffff;
		bubbleColor = AppConfig.nightMode?0xff888888:0xff64b5f6;
		trackColor = AppConfig.nightMode?0xff888888:0xffe0e0e0;
		lineColor = AppConfig.nightMode?0xff757575:0xff42a5f5;
    	float lineWidth = toPixels(lineWidthDp);
    	float lineDrawWidth = getWidth();
    	Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    	float cornerSize = 5;
    	
    	mPaint = new Paint();
    	mPaint.setAntiAlias(true);
    	mPaint.setColor(trackColor);
    	mPaint.setStrokeWidth(lineWidth);
    	
    	float lineHeight = getHeight() - lineWidth*2;
    	RectF rect = new RectF(0, lineHeight, lineDrawWidth, lineHeight+toPixels(2));
    	canvas.drawRoundRect(rect, cornerSize, cornerSize, mPaint);
    	
    	float lineProgressWidth = lineDrawWidth * progress/100f;
    	mPaint.setColor(progressColor);
    	rect = new RectF(0, lineHeight, lineProgressWidth, lineHeight+toPixels(2));
    	canvas.drawRoundRect(rect, cornerSize, cornerSize, mPaint);
    	
    	TextPaint tPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    	tPaint.setAntiAlias(true);
    	tPaint.setTextSize(toPixels(textSizeDp));
    	String text = progress+"%";
    	Rect textBounds=new Rect();
    	tPaint.getTextBounds(text, 0, text.length(), textBounds);
    	float padding = toPixels(4);
    	// The bubble is the text width plus 4 dp on each side, and the text height plus two-thirds
    	// of 4 dp.
    	float bubbleWidth = textBounds.width()+padding*2;
    	float bubbleHeight = textBounds.height()+padding*2/3;
    	float bubbleMargin = lineHeight - toPixels(8);//距进度条的高度
    	float bubbleTriHeight = bubbleHeight/4.5f;
    	// Centres the bubble on the progress x, then clamps it to the view; e.g. width 300, bubble
    	// 60 and progress 2 give 6 - 30 = -24, which is clamped to 0.
    	float bubbleStartX = progress * lineDrawWidth / 100f - bubbleWidth/2;
    	if (bubbleStartX < 0) bubbleStartX = 0;
    	if (bubbleStartX > lineDrawWidth - bubbleWidth) bubbleStartX = lineDrawWidth - bubbleWidth;
    	tPaint.setColor(bubbleColor);
    	// bubbleMargin is the text baseline. The box reaches from bubbleHeight above it (less a
    	// third of bubbleTriHeight) to bubbleTriHeight below it.
    	rect = new RectF(bubbleStartX, bubbleMargin - bubbleHeight + bubbleTriHeight/3f, 
    			bubbleStartX+bubbleWidth, bubbleMargin + bubbleTriHeight);
    	canvas.drawRoundRect(rect, cornerSize, cornerSize, tPaint);
    	tPaint.setColor(textColor);
    	canvas.drawText(text, bubbleStartX+padding, bubbleMargin, tPaint);
    	
    	tPaint.setColor(lineColor);
    	// A clamped bubble's centre no longer marks progress. On the left half, a centre past the
    	// bar end snaps back to it; on the right half, one short of it snaps forward. In the
    	// example above, a centre near 30 lies past 6, so the pointer is drawn at 6.
    	float lineStartX = bubbleStartX + bubbleWidth/2 - lineWidth/4;
    	if (lineStartX < lineDrawWidth/2 && lineStartX > lineProgressWidth) lineStartX = lineProgressWidth;
    	if (lineStartX > lineDrawWidth/2 && lineStartX < lineProgressWidth) lineStartX = lineProgressWidth;
    	// Keeps the half-width stroke inside the right edge when the pointer would reach the full
    	// width.
    	if (lineStartX >= lineDrawWidth) lineStartX = lineDrawWidth-lineWidth/2;
    	tPaint.setStrokeWidth(lineWidth/2);
    	// The pointer runs from the bubble's bottom edge down to the top of the bar.
    	canvas.drawLine(lineStartX, bubbleMargin + bubbleTriHeight, 
    			lineStartX, lineHeight, tPaint);
	}
}
