/*
 * Holds a book's CSS text and static helpers that turn CSS values into the text engine's numbers.
 * A length goes through two steps: parseLength gives CSS px, then multiplying by getScale gives
 * device px. So "1.5em" at font size 16 is 24 CSS px, or 72 device px at density 3. A border side
 * with no style, "none" or "hidden" counts as zero width.
 */
package com.dalvorio.components;

import android.content.res.Resources;
import android.graphics.RectF;

import com.brirator.aaa.AppConfig;

/**
 * A book's style sheet, and the CSS units of the text engine: lengths are CSS px (1em is the
 * reader's font size), turned into device px by getScale().
 */
public class CssStyle {
	/**
	 * Border of a box, per side in the order left, top, right, bottom. Widths are CSS px.
	 */
	public static class BorderStyle {
		/**
		 * Indexed by side 0–3, and a null entry or a shorter array means that side has no style.
		 */
		public String[] borderStyles;
		public RectF borderWidths;
		public int[] borderColors;
		public int borderColor;
		public Float borderRadius;
	}

	public final String cssText;

	public CssStyle(String css) {
		this.cssText = css == null ? "" : css;
	}

	/** Device px per CSS px. */
	public static float getScale() {
		// Resources.getSystem() gives the device's display density, not one adjusted by the app's
		// own configuration.
		return Resources.getSystem().getDisplayMetrics().density;
	}

	/** 1em in CSS px: the reader's font size. */
	public static float getEmSize() {
		return AppConfig.fontSize;
	}

	/** Device px per em of a block margin. */
	public static float marginUnit() {
		return getEmSize() * getScale();
	}

	/** Device px per em of a first-line indent. */
	public static float indentUnit() {
		return getEmSize() * getScale();
	}

	/**
	 * A CSS length in CSS px: "2px" and "2" give 2, "1.5em" 1.5 font sizes, "12pt" 16. Anything
	 * unreadable gives 0.
	 */
	public static float parseLength(String s) {
		if (s == null) return 0;
		s = s.trim().toLowerCase();
		float factor = 1;
		// Only the last two letters are cut off, and what remains must parse as a float or the
		// result is 0.
		if (s.endsWith("em")) {
			factor = getEmSize();
			s = s.substring(0, s.length() - 2);
		} else if (s.endsWith("pt")) {
			factor = 4f / 3;
			s = s.substring(0, s.length() - 2);
		} else if (s.endsWith("px")) {
			s = s.substring(0, s.length() - 2);
		}
		try {
			return Float.parseFloat(s.trim()) * factor;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Reads the attribute value that begins at start: a quoted value up to its closing quote, else
	 * up to a blank, '>' or the end; with stopAtPunctuation also up to ';', ',' or a quote, as in
	 * content="text/html; charset=gbk".
	 */
	public static String readAttributeValue(String s, int start, boolean stopAtPunctuation) {
		if (start < 0 || start >= s.length()) return "";
		char quote = s.charAt(start);
		if (quote == '"' || quote == '\'') {
			int end = s.indexOf(quote, start + 1);
			// With no closing quote the rest of the string is taken, and only quoted values are
			// trimmed.
			return s.substring(start + 1, end == -1 ? s.length() : end).trim();
		}
		int end = start;
		while (end < s.length()) {
			char c = s.charAt(end);
			// Example: reading gbk"> from the g, stopAtPunctuation stops at the quote and gives
			// gbk, while without it the scan stops at '>' and keeps the quote.
			if (Character.isWhitespace(c) || c == '>' || stopAtPunctuation && (c == ';' || c == ',' || c == '"' || c == '\''))
				break;
			end++;
		}
		return s.substring(start, end);
	}

	/**
	 * True when some side has a width and a style that draws.
	 */
	public static boolean hasBorder(BorderStyle style) {
		if (style == null || style.borderStyles == null || style.borderWidths == null) return false;
		for (int side = 0; side < 4; side++)
			if (getBorderWidth(style.borderStyles, style.borderWidths, side) > 0) return true;
		return false;
	}

	/**
	 * The width of one side (0 left, 1 top, 2 right, 3 bottom); 0 when its style is unset, "none"
	 * or "hidden".
	 */
	public static float getBorderWidth(String[] styles, RectF widths, int side) {
		String style = side < styles.length ? styles[side] : null;
		if (style == null || style.equals("none") || style.equals("hidden")) return 0;
		return side == 0 ? widths.left : side == 1 ? widths.top : side == 2 ? widths.right : widths.bottom;
	}
}
