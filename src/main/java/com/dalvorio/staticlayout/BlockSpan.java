/*
 * Implements Android's ParagraphStyle marker interface so it can be set on Spanned text and found
 * with getSpans. All fields are public and set by whoever builds the span.
 */
package com.dalvorio.staticlayout;

import android.text.style.ParagraphStyle;

/**
 * Box of a block element over [spanStart, spanEnd). Margins and the first-line indent are in ems:
 * the layout converts them with CssStyle.marginUnit() and CssStyle.indentUnit().
 */
public class BlockSpan implements ParagraphStyle {
	public int spanStart, spanEnd;
	public float marginLeft, marginRight, marginTop, marginBottom;
	public float textIndent;
	public boolean fullWidth;
}
