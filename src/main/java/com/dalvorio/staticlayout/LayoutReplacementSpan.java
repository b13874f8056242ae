package com.dalvorio.staticlayout;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.FontMetricsInt;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * A base-class that replaces the area into which text is laid out.
 * Callers draw directly into a supplied Canvas.
 * <p>
 * A customized object for drawing and measuring.
 * Just a special case of MetricAffectingSpan.
 */
public abstract class LayoutReplacementSpan extends MetricAffectingSpan {

	/**
	 * Returns the width of the text covered by this span.
	 *
	 * @param text 要测量的文字
	 * @param paint  画笔
	 * @param start 起始位置
	 * @param end  结束位置
	 * @param fm 测量结构体
	 * @return 宽度
	 */
	public abstract int measure(Paint paint, CharSequence text, int start, int end, FontMetricsInt fm);

	/**
	 * Render the Span.
	 *
	 * @param tv the view drawing the text
	 * @param canvas canvas to draw into
	 * @param text text to draw
	 * @param start the start of the segment the span covers
	 * @param end the end of the segment the span covers
	 * @param x the left edge of the text segment
	 * @param top the top of the line
	 * @param y the baseline
	 * @param bottom the bottom of the line
	 * @param curPaint the paint
	 */
	public abstract void draw(MRTextView tv, Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint curPaint);

	/**
	 * Empty, so applying this span to a paint changes nothing. findReplacementSpan returns it
	 * instead, and the span measures and draws its whole run itself.
	 */
	@Override
	public void updateDrawState(TextPaint ds) {
		// No effect on text drawState.
	}

	/**
	 * The same holds for measuring: the run's width comes only from measure, never from the paint.
	 */
	@Override
	public void updateMeasureState(TextPaint p) {
		// No effect on text MeasureState.
	}
}
