/*
 * Measures and draws a range of plain or spanned text through an MRTextView, left to right or
 * right to left. layoutText and drawBidiText pick the direction; drawOrMeasureRuns cuts spanned
 * text at span transitions; drawStyledRun styles a copy of the paint for each run and either
 * measures and draws the text or hands the run to a LayoutReplacementSpan. getStyledTextWidths and
 * measureStyledText only measure. findReplacementSpan applies spans in an order that depends on
 * whether the SDK level is 23, and the last replacement span it visits wins.
 */
package com.dalvorio.staticlayout;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.FontMetricsInt;
import android.os.Build;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.MetricAffectingSpan;

import com.brirator.aaa.AppConfig;
import com.brirator.aaa.FileUtils2;

import java.util.ArrayList;
import java.util.List;

public class SpannedTextMeasurer {
	public static float cachedWidth, cachedHeight;
	public static float leadingExtra, trailingExtra;

	/**
	 * Applies one span to curPaint and carries the running replacement span along. A
	 * LayoutReplacementSpan only replaces lastLRS and leaves the paint alone. A disabled
	 * MyRelativeSizeSpan scales domPaint's size rather than the current one, so it does not stack
	 * on earlier size changes. With checkZeroSize, a proportion of 0.001 or less is ignored.
	 */
	private static LayoutReplacementSpan applySpanState(TextPaint domPaint, TextPaint curPaint, CharacterStyle cs, boolean forMeasure, boolean checkZeroSize, LayoutReplacementSpan lastLRS) {
		if (cs instanceof LayoutReplacementSpan) {
			lastLRS = (LayoutReplacementSpan) cs;
		} else if (cs instanceof MyRelativeSizeSpan) {
			MyRelativeSizeSpan mrs = (MyRelativeSizeSpan) cs;
			if (!checkZeroSize || mrs.proportion > 0.001f) {
				if (mrs.enabled) {
					cs.updateDrawState(curPaint);
				} else {
					curPaint.setTextSize(domPaint.getTextSize() * mrs.getSizeChange());
				}
			}
		} else {
			if (forMeasure)
				((MetricAffectingSpan) cs).updateMeasureState(curPaint);
			else
				cs.updateDrawState(curPaint);
		}
		return lastLRS;
	}

	/**
	 * Any non-negative direction becomes 1 and any negative one becomes -1, since drawBidiText
	 * only treats -1 as right to left.
	 */
	public static float layoutText(MRTextView tv, Canvas canvas, CharSequence text,
								   int start, int end, int direction,
								   float x, int top, int y, int bottom, TextPaint domPaint, TextPaint curPaint, boolean needwid) {

		direction = (direction >= 0) ? 1 : -1;

		return drawBidiText(tv, canvas, text, start, end, direction, false,
				x, top, y, bottom, domPaint, curPaint, needwid);
	}

	static float drawBidiText(MRTextView tv, Canvas canvas, CharSequence text,
							  int start, int end,
							  int base,
							  boolean contextisrtl,
							  float x, int top, int y, int bottom, TextPaint curPaint, TextPaint workPaint, boolean needwid) {

		// -1 means right-to-left
		boolean swap = base == -1;

		if (!swap)
			return drawOrMeasureRuns(tv, canvas, text, start, end, base, false, x, top, y, bottom, null, curPaint, workPaint, needwid);

		// Right to left is drawn by measuring the text left to right and then drawing it left to
		// right from x minus its width. For a width of 40 at x = 100, delta is -40, the text
		// covers 60 to 100, and -40 is returned.
		float delta = drawOrMeasureRuns(tv, null, text, start, end, 1, false, 0, 0, 0, 0, null, curPaint, workPaint, true) * base;
		drawOrMeasureRuns(tv, canvas, text, start, end, -base, false, x + delta, top, y, bottom, null, curPaint, workPaint, true);
		return delta;
	}

	/**
	 * Renders/Measures a uniformly styled run of text.
	 * A replacement span, if present, measures and draws the run itself.
	 */
	private static float drawStyledRun(MRTextView tv, Canvas canvas, Spanned text, int start, int end,
									   int dir, boolean context_is_rtl, float x, int top, int y, int bottom, FontMetricsInt fm, TextPaint curPaint, TextPaint originPaint, boolean needwid) {
		// Cleared before copying so that a background or baseline shift comes only from this run's
		// own spans.
		curPaint.bgColor = 0;
		curPaint.baselineShift = 0;

		// Spans are applied to originPaint, a copy, so curPaint stays unstyled for the next run.
		originPaint.set(curPaint);
		CharacterStyle cs[] = text.getSpans(start, end, CharacterStyle.class);
		LayoutReplacementSpan replacement = findReplacementSpan(text, curPaint, originPaint, cs, false, false);
		float wid;
		if (replacement == null) {
			wid = 0;
			CharSequence tmp = text;
			int xstart = start;
			int xend = end;
			// Reordered text is a new sequence, so indices are rebased to 0 through end - start.
			if (context_is_rtl) {
				tmp = BidiText.reorder(text, start, end);
				xstart = 0;
				xend = end - start;
			}

			if (fm != null) {
				originPaint.getFontMetricsInt(fm);
			}

			if (canvas != null) {
				int c = originPaint.bgColor;
				boolean hl = false;

				// The assignment sets hl only when a background colour is present; the rectangle
				// then needs the width, which is reused below so the text is not measured twice.
				if (c != 0 && (hl = true)) {
					c = originPaint.getColor();
					Paint.Style s = originPaint.getStyle();

					originPaint.setColor(originPaint.bgColor);
					originPaint.setStyle(Paint.Style.FILL);
					wid = measureSegment(originPaint, tmp, xstart, xend);

					if (dir == -1) {
						canvas.drawRect(x - wid, top, x, bottom, originPaint);
					} else {
						canvas.drawRect(x, top, x + wid, bottom, originPaint);
					}
					originPaint.setStyle(s);
					originPaint.setColor(c);
				}
				// Right-to-left text ends at x, so its width is always needed to find its left
				// edge.
				if (dir == -1) {
					if (!hl) {
						wid = measureSegment(originPaint, tmp, xstart, xend);
					}
					tv.drawText(canvas, tmp, xstart, xend,
							x - wid, y + originPaint.baselineShift, originPaint);
				} else {
					if (needwid && !hl) {
						wid = measureSegment(originPaint, tmp, xstart, xend);
					}
					tv.drawText(canvas, tmp, xstart, xend, x, y + originPaint.baselineShift, originPaint);
				}
			} else if (needwid) {
				wid = measureSegment(originPaint, tmp, xstart, xend);
			}
		} else {
			wid = replacement.measure(originPaint, text, start, end, fm);
			if (canvas != null) {
				if (dir == -1) {
					replacement.draw(tv, canvas, text, start, end, x - wid, top, y, bottom, originPaint);
				} else {
					replacement.draw(tv, canvas, text, start, end, x, top, y, bottom, originPaint);
				}
			}
		}

		return (dir == -1) ? -wid : wid;
	}

	/**
	 * Renders/Measures text, splitting spanned text at span transitions into uniformly styled runs.
	 * When fm is not null it receives the combined font metrics of all runs.
	 */
	private static float drawOrMeasureRuns(MRTextView tv, Canvas canvas, CharSequence text, int start, int end, int dir,
										   boolean context_is_rtl, float x, int top, int y, int bottom, FontMetricsInt fm, TextPaint dom, TextPaint workPaint, boolean needwid) {

		TextPaint curPaint = dom;
		// A null paint falls back to the paint of AppConfig.textView.
		if (dom == null) {
			curPaint = AppConfig.textView.getPaint();
		}

		if (!(text instanceof Spanned)) {
			float wid = 0;
			if (context_is_rtl) {
				CharSequence tmp = BidiText.reorder(text, start, end);
				int xstart = 0;
				int xend = end - start;

				if ((canvas != null) || needwid) {
					wid = curPaint.measureText(tmp, xstart, xend);
				}
				if (canvas != null) {
					tv.drawText(canvas, tmp, xstart, xend, x - wid, y, curPaint);
				}
			} else {
				if (needwid)
					wid = measureSegment(curPaint, text, start, end);
				if (canvas != null) {
					tv.drawText(canvas, text, start, end, x, y, curPaint);
				}
			}
			if (fm != null) {
				curPaint.getFontMetricsInt(fm);
			}
			return wid * dir;
		}
		Spanned spanned = (Spanned) text;
		Class<?> division;

		// When drawing, runs also split on draw-only spans such as colour; when only measuring,
		// spans that change metrics are enough, which gives fewer runs.
		if (canvas != null) {
			division = CharacterStyle.class;
		} else {
			division = MetricAffectingSpan.class;
		}

		int offset = start;
		int limit = end;
		float runWidth = 0.0f;
		int ascent = 0;
		int descent = 0;
		int top_ = 0;
		int bottom_ = 0;

		while (offset < limit) {
			int next = spanned.nextSpanTransition(offset, limit, division);
			int ascent1 = ascent;
			int descent1 = descent;
			int top1 = top_;
			int bot1 = bottom_;
			float wid = drawStyledRun(tv, canvas, spanned, offset, next, dir, context_is_rtl,
					x, top, y, bottom, fm, curPaint, workPaint, (needwid || (next != end)));
			x += wid;
			runWidth += wid;
			// Metrics are merged across runs, and the merge starts from zero: the smallest ascent
			// and top, the largest descent and bottom.
			if (fm != null) {
				ascent = Math.min(ascent1, fm.ascent);
				descent = Math.max(descent1, fm.descent);
				top_ = Math.min(top1, fm.top);
				bottom_ = Math.max(bot1, fm.bottom);
			}

			offset = next;
		}

		if (fm != null) {
			// With an empty range the loop never runs, so fm takes the unstyled paint's metrics.
			if (start == limit) {
				curPaint.getFontMetricsInt(fm);
			} else {
				fm.ascent = ascent;
				fm.descent = descent;
				fm.top = top_;
				fm.bottom = bottom_;
			}
		}
		return runWidth;
	}

	/**
	 * Get width of text.
	 *
	 * @param workPaint   paint used for measuring
	 * @param buffer      text
	 * @param bufferstart start index
	 * @param bufferend   end index
	 * @return text width
	 */
	private static float measureSegment(TextPaint workPaint, CharSequence buffer, int bufferstart, int bufferend) {

		if (buffer == null)
			return 0;

		if (bufferstart == bufferend)
			return 0;

		return workPaint.measureText(buffer, bufferstart, bufferend);
	}

	/**
	 * Applies the given spans to workPaint and returns the LayoutReplacementSpan among them, if any.
	 */
	public static LayoutReplacementSpan findReplacementSpan(Spanned text, TextPaint originPaint, TextPaint workPaint, CharacterStyle[] sps, boolean forMeasure, boolean checkZeroSize) {
		LayoutReplacementSpan lastLRS = null;
		// Outside SDK 23, typeface spans are moved to the front and the loop walks backwards, so
		// all other spans apply first and typeface spans apply last.
		if (Build.VERSION.SDK_INT != 23) {
			CharacterStyle[] css = reorderTypefaceSpansFirst(sps);
			for (int i = css.length - 1; i >= 0; i--) {
				CharacterStyle cs = css[i];
				lastLRS = applySpanState(originPaint, workPaint, cs, forMeasure, checkZeroSize, lastLRS);
			}
		} else {
			// This reorders the caller's array in place before applying it front to back.
			groupSpansByStart(text, sps);
			for (int i = 0; i < sps.length; i++) {
				lastLRS = applySpanState(originPaint, workPaint, sps[i], forMeasure, checkZeroSize, lastLRS);
			}
		}
		return lastLRS;
	}


	public static int getStyledTextWidths(TextPaint dom, TextPaint curPaint, Spanned text, int start, int end, float[] widths, FontMetricsInt fm) {
		curPaint.set(dom);

		int limit = end - start;
		MetricAffectingSpan[] spans = text.getSpans(start, end, MetricAffectingSpan.class);

		LayoutReplacementSpan replacement = null;

		replacement = findReplacementSpan(text, dom, curPaint, spans, true, false);
		if (replacement == null) {
			curPaint.getFontMetricsInt(fm);
			curPaint.getTextWidths(text, start, end, widths);
		} else {
			int wid = replacement.measure(curPaint, text, start, end, fm);

			// A replaced range counts as one glyph: for start 5 and end 8, widths holds w, 0 and
			// 0. widths needs room for end - start entries.
			if (limit > 0) {
				widths[0] = wid;
				for (int i = start + 1; i < end; i++) {
					widths[i - start] = 0.0f;
				}
			}
		}

		return limit;
	}

	public static float measureStyledText(MRTextView tv, TextPaint dom, TextPaint curPaint, CharSequence text, int start, int end, FontMetricsInt fm) {
		return drawOrMeasureRuns(tv, null, text, start, end, 1, false, 0, 0, 0, 0, fm, dom, curPaint, true);
	}

	private static CharacterStyle[] reorderTypefaceSpansFirst(CharacterStyle[] css) {
		List<CharacterStyle> list = null;
		for (CharacterStyle cs : css) {
			if (cs instanceof MyTypefaceSpan) {
				if (list == null) list = new ArrayList<>();
				list.add(cs);
			}
		}
		// Unless FileUtils2.isNullOrEmpty rejects the list, the new array holds the MyTypefaceSpan
		// instances first, then the rest, each group in its original order. Otherwise the input
		// array is returned as is.
		if (!FileUtils2.isNullOrEmpty(list)) {
			CharacterStyle[] newCss = new CharacterStyle[css.length];
			int index = 0;
			for (CharacterStyle cs : list) {
				newCss[index++] = cs;
			}
			for (CharacterStyle cs : css) {
				if (!(cs instanceof MyTypefaceSpan)) {
					newCss[index++] = cs;
				}
			}
			return newCss;
		}
		return css;
	}

	/**
	 * Reverses the order of the spans from the first one that starts where the last span starts
	 * up to the last span, then goes on with the spans before them.
	 */
	public static void groupSpansByStart(Spanned text, CharacterStyle[] sps) {
		// Example: for spans starting at 0, 5, 5 and 5, the last span matches index 1, so indices
		// 1 to 3 are reversed, giving 0, D, C, B. i then restarts below index 1. A span in between
		// with another start is reversed too.
		for (int i = sps.length - 1; i > 0; i--) {
			find : for (int j = 0; j < i; j++) {
				if (text.getSpanStart(sps[i]) == text.getSpanStart(sps[j])) {
					int k = j;
					do {
						CharacterStyle cs = sps[i];
						sps[i] = sps[k];
						sps[k] = cs;
						i--;
					} while (++k < i);
					i = j;
					break find;
				}
			}
		}
	}
}
