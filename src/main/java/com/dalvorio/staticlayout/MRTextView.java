/*
 * Extends MyTextView with the paging and line queries that TextLayout.draw relies on. For each
 * line in the clip, a layout asks isLineSkipped. That combines isLineVisible, which tests the line
 * against a page window derived from the enclosing ScrollView's scroll position, with
 * shouldSkipLine, which drops lines past the line limit or cut by the page bottom. Other methods
 * report layout facts in pixels: margins, alignment, image lines, widths and font metrics.
 * drawText is the one point through which layouts and spans draw their text.
 */
package com.dalvorio.staticlayout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.widget.ScrollView;

import com.brirator.aaa.AppConfig;

import java.util.HashSet;

/**
 * The reader's text view. Embedded in the reader (standalone false) inside a scroll view, the text
 * is shown page by page: the page is the part of the text that the scroll view shows, and a line
 * that the page bottom cuts through is skipped, so it is shown whole at the top of the next page.
 */
public class MRTextView extends MyTextView {
    /** Left and right margins of a line in px. */
    public static class Margins {
        public float left, right;
    }

    public boolean selectable;
    /** With limitLines, layout stops soon after maxLines lines and no line past maxLines is drawn. */
    public boolean limitLines;
    public int maxLines;
    /** Text hash and width of the last layout in dual-page mode; layoutState 1 while laying out, 2 when done. */
    public int layoutTextHash, layoutWidth, layoutState;

    public MRTextView(Context context) {
        super(context);
    }

    public MRTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The text's shadow; a radius of 0 draws none. */
    public void setShadow(int radius, int dx, int dy, int color) {
        getPaint().setShadowLayer(radius, dx, dy, color);
    }

    /**
     * The spans among spans that style part of text[start, end): metric-affecting spans other than
     * objects that lay out themselves.
     */
    public static Object[] getStyleSpans(Object[] spans, Spanned text, int start, int end) {
        // Only spans overlapping [start, end) are kept. They go into a full-size array first and
        // are then copied into one of exactly n entries.
        int n = 0;
        Object[] styles = new Object[spans.length];
        for (Object span : spans) {
            if (span instanceof MetricAffectingSpan && !(span instanceof LayoutReplacementSpan)
                    && text.getSpanStart(span) < end && text.getSpanEnd(span) > start)
                styles[n++] = span;
        }
        Object[] result = new Object[n];
        System.arraycopy(styles, 0, result, 0, n);
        return result;
    }

    /**
     * The number of different kinds of style among the spans: two size spans count once.
     */
    public static int styleCount(Object[] styleSpans) {
        HashSet<Class<?>> kinds = new HashSet<>();
        // Kinds are counted by class, so a size span and a style span count two.
        for (Object span : styleSpans) kinds.add(span.getClass());
        return kinds.size();
    }

    public int getLineLimit() {
        // 0 means no limit, and shouldSkipLine treats it that way.
        return limitLines ? maxLines : 0;
    }

    /**
     * The nearest enclosing ScrollView, or this view when there is none.
     */
    public View getScrollView() {
        ViewParent parent = getParent();
        // Walks up the parents while they are views and stops at the first ScrollView.
        while (parent instanceof View) {
            if (parent instanceof ScrollView) return (View) parent;
            parent = parent.getParent();
        }
        return this;
    }

    private boolean isPaged() {
        // Paging applies only inside the reader (not standalone) and when a real ScrollView
        // encloses this view.
        return !standalone && getScrollView() != this;
    }

    /** Top of the page in this view's coordinates. */
    private int getPageTop() {
        // The scroll offset less this view's top in its parent gives the page top in this view's
        // coordinates.
        return getScrollView().getScrollY() - getTop();
    }

    private int getPageBottom() {
        View sv = getScrollView();
        // The page height is the scroll view's height less its top and bottom padding.
        return getPageTop() + sv.getHeight() - sv.getPaddingTop() - sv.getPaddingBottom();
    }

    /**
     * Outside a page view every line counts as visible.
     */
    public boolean isLineVisible(int line) {
        TextLayout layout = getLayout();
        // A missing layout or an out-of-range line counts as not visible.
        if (layout == null || line < 0 || line >= layout.getLineCount()) return false;
        if (!isPaged()) return true;
        // A line is visible when its box overlaps the page at all, even partly.
        return layout.getLineTop(line) < getPageBottom() && layout.getLineBottom(line) > getPageTop();
    }

    /**
     * A line past the line limit, or one whose text the page bottom cuts through.
     */
    public boolean shouldSkipLine(int line) {
        int limit = getLineLimit();
        if (limit > 0 && line >= limit) return true;
        TextLayout layout = getLayout();
        if (layout == null || !isPaged()) return false;
        // The text bottom is the baseline plus the smaller of the line's descent and the font's
        // descent, so extra spacing below the line does not count as being cut. Example: with a
        // page bottom of 1000, a line top of 980, a baseline of 995 and a descent of 8, the text
        // bottom is 1003, so the line is skipped and is shown at the top of the next page.
        int textBottom = layout.getLineBaseline(line) + Math.min(layout.getLineDescent(line), getFontDescent(getPaint()));
        return layout.getLineTop(line) < getPageBottom() && textBottom > getPageBottom();
    }

    /**
     * A line that is not drawn: outside the page, or skipped by shouldSkipLine.
     */
    public boolean isLineSkipped(int line) {
        return !isLineVisible(line) || shouldSkipLine(line);
    }

    /**
     * The image of an image line that the page shows whole, else null.
     */
    public DynamicDrawableSpan getLinePreview(int line) {
        if (!isImageLine(line) || isLineSkipped(line)) return null;
        TextLayout layout = getLayout();
        // On a page, an image line whose top lies above the page top is cut there, so it gets no
        // preview.
        if (isPaged() && layout.getLineTop(line) < getPageTop()) return null;
        int start = layout.getLineStart(line);
        DynamicDrawableSpan[] spans = ((Spanned) getText()).getSpans(start, layout.getLineEnd(line), DynamicDrawableSpan.class);
        return spans.length > 0 ? spans[0] : null;
    }

    /**
     * A line holding nothing but one image (and blanks).
     */
    public boolean isImageLine(int line) {
        TextLayout layout = getLayout();
        CharSequence text = getText();
        if (layout == null || !(text instanceof Spanned) || line < 0 || line >= layout.getLineCount()) return false;
        int objects = 0;
        // Only the object character, newlines and blank characters may appear on an image line.
        for (int i = layout.getLineStart(line), end = layout.getLineEnd(line); i < end; i++) {
            char c = text.charAt(i);
            if (c == '\ufffc') objects++;
            else if (c != '\n' && !AppConfig.isBlankChar(c)) return false;
        }
        // There must be exactly one object character, and a DynamicDrawableSpan must cover the
        // line.
        return objects == 1 && ((Spanned) text).getSpans(layout.getLineStart(line), layout.getLineEnd(line), DynamicDrawableSpan.class).length > 0;
    }

    public Margins getLineMargins(int line) {
        return getLayout() == null ? new Margins() : getLayout().getLineMargins(line);
    }

    /**
     * The line's paragraph alignment as a number: 0 normal, 1 left, 2 right, 3 centre, 4 opposite.
     */
    public int getLineAlign(int line) {
        // The number is the ordinal of the TextLayout.Alignment constant, so the order of that
        // enum fixes these values.
        return getLayout() == null ? 0 : getLayout().getParagraphAlignment(line).ordinal();
    }

    /**
     * The indent the reader gives paragraphs: two ideographic spaces when indenting is on.
     */
    public int getFirstLineIndent() {
        // Measured with the view's paint, so the indent scales with the font size.
        return AppConfig.indentEnabled ? (int) getPaint().measureText("\u3000\u3000") : 0;
    }

    /**
     * Top of the line's text: below the block margin that the line carries at its top.
     */
    public int getLineTextTop(int line) {
        TextLayout layout = getLayout();
        return layout.getLineTop(line) + layout.getLineMarginTop(line);
    }

    /**
     * The height of a plain text line: font height with the line spacing.
     */
    public int getLineHeight2() {
        // Example: a font height of 40 with multiplier 1.5 and add 2 gives 62.
        return Math.round(getFontHeight(getPaint()) * spacingMultiplier + spacingAdd);
    }

    /**
     * The width the text is laid out in, which may differ from the view width.
     */
    public int getWidth2() {
        return getLayout() != null ? getLayout().getLayoutWidth() : getWidth();
    }

    public int getFontDescent(Paint paint) {
        return paint.getFontMetricsInt().descent;
    }

    public int getFontHeight(Paint paint) {
        Paint.FontMetricsInt fm = paint.getFontMetricsInt();
        return fm.descent - fm.ascent;
    }

    /**
     * Slanted text reaches past its advance, so it needs room at the line end.
     */
    public boolean needsTrailingSpace(TextPaint paint) {
        Typeface tf = paint.getTypeface();
        // Either a skew or an italic typeface counts.
        return paint.getTextSkewX() != 0 || tf != null && tf.isItalic();
    }

    /**
     * The room kept free at the right edge: the right padding, which the layout width includes.
     */
    public float getRightIndent() {
        return getPaddingRight();
    }

    /**
     * Called before the layout is rebuilt for a new width: no layout is finished until then.
     */
    public void beforeRelayout() {
        // Reset to 0, so that a state of 2 left from the previous width is not taken as a finished
        // layout.
        layoutState = 0;
    }

    public void drawText(Canvas canvas, CharSequence text, int start, int end, float x, float y, Paint paint) {
        canvas.drawText(text, start, end, x, y, paint);
    }
}
