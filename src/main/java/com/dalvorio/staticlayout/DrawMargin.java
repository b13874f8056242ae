/*
 * Base for spans that paint around a block rather than in its lines. A subclass implements draw
 * using the helpers here. drawBackground does the fill, and isSameBorder decides between one
 * rectangle and four separate sides. drawBorderLine runs toColor and setBorderPaint for each side.
 * The box edges given to the constructor and the layout fields set by TextLayout are all public
 * and mutable.
 */
package com.dalvorio.staticlayout;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;

import com.dalvorio.components.CssStyle;
import com.brirator.aaa.AppConfig;

import java.util.ArrayList;

/**
 * A block that draws something beside or around its lines: a border, a background, a side note, a
 * label in the margin. TextLayout.draw fills in start/end (the span range), startLine/endLine,
 * baseline (of the first line) and layer before it calls draw.
 */
public abstract class DrawMargin extends BlockSpan {
	public int start, end;
	/** Start of the whole block; a segment whose start differs is a continuation. -1 until drawn. */
	public int firstStart = -1;
	public int startLine, endLine;
	public float left, top, right, bottom;
	public float baseline;
	public float boxWidth;
	/** A margin of its own, not nested into the margins of an enclosing block. */
	public boolean standalone;
	public CssStyle.BorderStyle borderStyle;
	public int backgroundColor;
	/**
	 * Package-private so that only the layout sets it; getLayer reads it.
	 */
	int layer;

	/**
	 * The four values are the box edges as given; the layout fields are filled in later.
	 */
	public DrawMargin(float left, float top, float right, float bottom) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}

	public abstract void draw(Canvas canvas, TextPaint paint, MRTextView mrView, ArrayList<DrawMargin> oList, int oIndex);

	/**
	 * The number of other drawn margins that enclose this one.
	 */
	public int getLayer() {
		return layer;
	}

	/**
	 * Fills the box with backgroundColor, with round corners when radius > 0. A nested box (layer
	 * above 0) without a colour of its own gets a faint shade of the font colour, deeper per layer.
	 */
	protected void drawBackground(Canvas canvas, int layer, float left, float top, float right, float bottom, float radius, Paint paint) {
		// A backgroundColor of 0 counts as unset, so fully transparent black can't be chosen.
		int color = backgroundColor;
		if (color == 0) {
			if (layer <= 0) return;
			// Keeps the font colour's RGB and sets alpha to 8 per layer, capped at 64. With
			// fontColor 0xFF333333 and layer 3 the fill is 0x18333333; layer 8 and deeper all get
			// 0x40333333.
			color = (AppConfig.fontColor & 0xffffff) | (Math.min(layer * 8, 64) << 24);
		}
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(color);
		if (radius > 0)
			canvas.drawRoundRect(new RectF(left, top, right, bottom), radius, radius, paint);
		else
			canvas.drawRect(left, top, right, bottom, paint);
	}

	/**
	 * Stroke paint for a CSS border style: "dotted" and "dashed" get dash effects, any other style
	 * a solid line.
	 */
	protected void setBorderPaint(Paint paint, String style, float width) {
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(width);
		paint.setAntiAlias(true);
		// The dash patterns scale with width. At width 2, dotted draws 2 on and 4 off, and dashed
		// draws 6 on and 4 off.
		if ("dotted".equals(style))
			paint.setPathEffect(new DashPathEffect(new float[]{width, width * 2}, 0));
		else if ("dashed".equals(style))
			paint.setPathEffect(new DashPathEffect(new float[]{width * 3, width * 2}, 0));
		else
			paint.setPathEffect(null);
	}

	/**
	 * Border colour to draw: none for "none" and "hidden", the font colour for an unset colour.
	 */
	protected int toColor(int color, String style) {
		// A colour of 0 counts as unset and takes AppConfig.fontColor.
		if ("none".equals(style) || "hidden".equals(style))
			return Color.TRANSPARENT;
		return color == 0 ? AppConfig.fontColor : color;
	}

	/**
	 * True when all four sides share width, style and colour, so one rectangle draws them.
	 */
	protected boolean isSameBorder(RectF widths, String[] styles, int[] colors) {
		// Widths must match exactly as floats; a side differing by any amount forces side-by-side
		// drawing.
		if (widths.left != widths.top || widths.left != widths.right || widths.left != widths.bottom)
			return false;
		for (int i = 1; i < 4; i++) {
			// Compares styles even when some are null. With colors null, only widths and styles
			// count.
			if (styles[i] == null ? styles[0] != null : !styles[i].equals(styles[0]))
				return false;
			if (colors != null && colors[i] != colors[0])
				return false;
		}
		return true;
	}

	/**
	 * One side (0 left, 1 top, 2 right, 3 bottom). "inset" darkens the left and top sides and
	 * "outset" the right and bottom ones.
	 */
	protected void drawBorderLine(int side, Canvas canvas, float x1, float y1, float x2, float y2, float width, int color, String style) {
		// toColor makes hidden and none sides transparent, so nothing is drawn for them.
		int c = toColor(color, style);
		if (c == Color.TRANSPARENT) return;
		// && binds tighter than ||, so this reads as (inset and left or top) or (outset and right
		// or bottom).
		if ("inset".equals(style) && side < 2 || "outset".equals(style) && side >= 2)
			c = Color.argb(Color.alpha(c), Color.red(c) / 2, Color.green(c) / 2, Color.blue(c) / 2);
		Paint paint = new Paint();
		paint.setColor(c);
		// Only the stroke width is multiplied by CssStyle.getScale; the end points are used as
		// given.
		setBorderPaint(paint, style, width * CssStyle.getScale());
		canvas.drawLine(x1, y1, x2, y2, paint);
	}
}
