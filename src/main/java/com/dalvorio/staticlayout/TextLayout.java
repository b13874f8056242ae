/*
 * Abstract base of the reader's layouts. Subclasses store lines, tops, starts, directions and bidi
 * runs; this class derives ends, bottoms, baselines, line lookups, margins, alignment and
 * horizontal positions from them. Per-line extras set during line breaking live in maps keyed by
 * line number, where a line never set reads as 0 or null. draw finds the lines in the clip and
 * asks the host MRTextView which to skip. For each drawn line it draws note marks, text, a hyphen
 * and the underline, and then the DrawMargin spans over those lines.
 */
package com.dalvorio.staticlayout;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.text.Layout;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.AlignmentSpan;
import android.text.style.TabStopSpan;
import android.util.SparseIntArray;

import com.brirator.aaa.BookDatabase;
import com.dalvorio.components.CssStyle;
import com.dalvorio.seekbooks.ActivityTxt;
import com.brirator.aaa.AppConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Base of the reader's text layouts: the line store is left to the subclass, this class answers
 * the questions about lines and offsets and draws the visible lines into an MRTextView. Besides
 * the lines, a layout keeps per-line extras: the character shown at the line end (sparseMapA),
 * the shift by a floating side note (sparseMapB, with the note in hashMap), the margin taken by
 * that float (sparseMapC) and the block margin above the line (sparseMapD).
 */
public abstract class TextLayout {
    /**
     * ALIGN_NORMAL follows the paragraph direction, ALIGN_OPPOSITE goes against it.
     */
    public enum Alignment {
        /**
         * MRTextView.getLineAlign reports these ordinals, so reordering the constants changes the
         * numbers it gives.
         */
        ALIGN_NORMAL, ALIGN_LEFT, ALIGN_RIGHT, ALIGN_CENTER, ALIGN_OPPOSITE
    }

    /** Code point range of the emoji glyphs. */
    public static final int MIN_EMOJI = 0x1F000;
    public static final int MAX_EMOJI = 0x1FAFF;
    /** Without tab stop spans, tabs advance to the next multiple of this. */
    private static final int TAB_INCREMENT = 20;

    /** The view drawing this layout now; a shared layout is drawn by more than one view. */
    public MRTextView hostView;
    /** The view the layout was built for. */
    public MRTextView textView;
    /** Work paint for styled runs. */
    public TextPaint layoutPaint;
    protected final TextPaint paint;
    protected final CharSequence text;
    protected final int width;
    protected final Alignment alignment;
    protected final float spacingMult, spacingAdd;
    /**
     * Keyed by line; get gives null for a line without a side note.
     */
    protected HashMap<Integer, SideNote> hashMap = new HashMap<>();
    /**
     * SparseIntArray.get gives 0 for a missing key, so lines never set read as no end character,
     * no shift, no float margin and no top margin.
     */
    protected SparseIntArray sparseMapA = new SparseIntArray();
    protected SparseIntArray sparseMapB = new SparseIntArray();
    protected SparseIntArray sparseMapC = new SparseIntArray();
    protected SparseIntArray sparseMapD = new SparseIntArray();

    protected TextLayout(MyTextView tv, CharSequence text, TextPaint paint, int width, Alignment align, float spacingmult, float spacingadd) {
        // The view must be an MRTextView, as the cast throws for any other class.
        this.textView = (MRTextView) tv;
        this.text = text;
        this.paint = paint;
        // A scratch paint reused for styled runs, so measuring and drawing do not allocate one per
        // call.
        this.layoutPaint = new TextPaint();
        this.width = width;
        this.alignment = align;
        this.spacingMult = spacingmult;
        this.spacingAdd = spacingadd;
    }

    public abstract int getLineCount();

    public abstract int getLineTop(int line);

    public abstract int getLineDescent(int line);

    public abstract int getLineStart(int line);

    /** 1 for left to right, -1 for right to left. */
    public abstract int getLineDirection(int line);

    public abstract boolean hasTab(int line);

    public abstract LevelRuns getLineRuns(int line);

    public abstract int getTopPadding();

    public abstract int getBottomPadding();

    public abstract int getLineExtraTop(int line);

    public abstract int getLineExtraBottom(int line);

    public abstract int getOuterWidth();

    /**
     * ALIGN_RIGHT, and ALIGN_OPPOSITE, which is right in left-to-right text.
     */
    public static boolean isAlignedRight(Alignment align) {
        return align == Alignment.ALIGN_RIGHT || align == Alignment.ALIGN_OPPOSITE;
    }

    /**
     * The position after a tab at h: the nearest TabStopSpan stop past h (from tabs, or from the
     * text when tabs is null), else the next multiple of 20.
     */
    public static float nextTab(CharSequence text, int start, int end, float h, Object[] tabs) {
        // Tab spans are looked up over [start, end) only when the caller passes none.
        if (tabs == null && text instanceof Spanned)
            tabs = ((Spanned) text).getSpans(start, end, TabStopSpan.class);
        float next = Float.MAX_VALUE;
        if (tabs != null) {
            for (Object tab : tabs) {
                if (!(tab instanceof TabStopSpan)) continue;
                int stop = ((TabStopSpan) tab).getTabStop();
                // The nearest stop strictly past h wins; a stop exactly at h is ignored.
                if (stop > h && stop < next) next = stop;
            }
        }
        if (next != Float.MAX_VALUE) return next;
        // Example: h = 35 gives (55 / 20) = 2, so 40; h = 40 gives 60, so a tab that is already on
        // a multiple still moves on.
        return ((int) ((h + TAB_INCREMENT) / TAB_INCREMENT)) * TAB_INCREMENT;
    }

    /**
     * Width of text[start, end) with its spans and tabs. fm, when given, receives the extremes of
     * the metrics over all pieces.
     */
    public static float measureMetrics(MRTextView tv, TextPaint paint, TextPaint workPaint, CharSequence text, int start, int end,
                                       Paint.FontMetricsInt fm, boolean hasTabs, Object[] tabs) {
        if (!hasTabs)
            return SpannedTextMeasurer.measureStyledText(tv, paint, workPaint, text, start, end, fm);
        // Per-piece metrics are gathered only when the caller asked for fm.
        Paint.FontMetricsInt part = fm == null ? null : new Paint.FontMetricsInt();
        // The extremes start at 0, so top and ascent never come out above 0, and descent and
        // bottom never below it.
        int top = 0, bottom = 0, ascent = 0, descent = 0;
        float h = 0;
        int seg = start;
        // j runs up to end inclusive, so the piece after the last tab is measured. At j == end the
        // || skips charAt.
        for (int j = start; j <= end; j++) {
            if (j == end || text.charAt(j) == '\t') {
                h += SpannedTextMeasurer.measureStyledText(tv, paint, workPaint, text, seg, j, part);
                if (part != null) {
                    top = Math.min(top, part.top);
                    ascent = Math.min(ascent, part.ascent);
                    descent = Math.max(descent, part.descent);
                    bottom = Math.max(bottom, part.bottom);
                }
                // After a piece that ends in a tab, h jumps to the next stop. Stops are looked up
                // over the whole measured range, not just this piece.
                if (j != end) h = nextTab(text, start, end, h, tabs);
                seg = j + 1;
            }
        }
        if (fm != null) {
            fm.top = top;
            fm.ascent = ascent;
            fm.descent = descent;
            fm.bottom = bottom;
        }
        return h;
    }

    public int getLayoutWidth() {
        return width;
    }

    public int getLayoutHeight() {
        // The height is the top of the line one past the last, so subclasses must answer
        // getLineTop(getLineCount()).
        return getLineTop(getLineCount());
    }

    public int getLineEnd(int line) {
        // A line ends where the next one starts, which also needs getLineStart(getLineCount()).
        return getLineStart(line + 1);
    }

    public int getLineBottom(int line) {
        return getLineTop(line + 1);
    }

    public int getLineBaseline(int line) {
        // The baseline lies the line's descent above the next line's top.
        return getLineTop(line + 1) - getLineDescent(line);
    }

    /**
     * Fills bounds (when given) with the line box across the layout width; returns the baseline.
     */
    public int getLineBounds(int line, Rect bounds) {
        if (bounds != null)
            bounds.set(0, getLineTop(line), width, getLineTop(line + 1));
        return getLineBaseline(line);
    }

    public int getLineForVertical(int vertical) {
        int high = getLineCount(), low = -1;
        while (high - low > 1) {
            int guess = (high + low) >> 1;
            if (getLineTop(guess) > vertical) high = guess;
            else low = guess;
        }
        return low < 0 ? 0 : low;
    }

    public int getLineForOffset(int offset) {
        // The same search by offset: the last line whose start is at or before offset, with 0 for
        // offsets before the first line.
        int high = getLineCount(), low = -1;
        while (high - low > 1) {
            int guess = (high + low) >> 1;
            if (getLineStart(guess) > offset) high = guess;
            else low = guess;
        }
        return low < 0 ? 0 : low;
    }

    /**
     * The line itself when the layout holds it, else -1.
     */
    public int findLine(int line) {
        return line >= 0 && line < getLineCount() ? line : -1;
    }

    public int getParagraphDirection(int line) {
        return getLineDirection(line);
    }

    /**
     * The last AlignmentSpan over the line decides; without one, the layout's alignment.
     */
    public Alignment getParagraphAlignment(int line) {
        if (text instanceof Spanned) {
            AlignmentSpan[] spans = ((Spanned) text).getSpans(getLineStart(line), getLineEnd(line), AlignmentSpan.class);
            if (spans.length > 0) {
                // The last span getSpans returns decides the alignment. Any alignment other than
                // centre or opposite maps to ALIGN_NORMAL.
                Layout.Alignment a = spans[spans.length - 1].getAlignment();
                if (a == Layout.Alignment.ALIGN_CENTER) return Alignment.ALIGN_CENTER;
                if (a == Layout.Alignment.ALIGN_OPPOSITE) return Alignment.ALIGN_OPPOSITE;
                return Alignment.ALIGN_NORMAL;
            }
        }
        return alignment;
    }

    /**
     * The shift of the line by a floating side note: positive for a note on the left, negative for
     * one on the right, 0 without one.
     */
    public float getParagraphOffset(int line) {
        return sparseMapB.get(line);
    }

    public SideNote getSideNote(int line) {
        return hashMap.get(line);
    }

    public void setLineEndChar(int line, int ch) {
        sparseMapA.put(line, ch);
    }

    public int getLineEndChar(int line) {
        return sparseMapA.get(line);
    }

    public void setLineFloatIndent(int line, SideNote note, int shift) {
        // The shift and the note are stored under the same line, so getParagraphOffset and
        // getSideNote agree.
        sparseMapB.put(line, shift);
        hashMap.put(line, note);
    }

    public void setLineFloatMargin(int line, int margin) {
        sparseMapC.put(line, margin);
    }

    public void setLineMarginTop(int line, int margin) {
        sparseMapD.put(line, margin);
    }

    /**
     * The block margin inside the top of the line, above its text.
     */
    public int getLineMarginTop(int line) {
        return sparseMapD.get(line);
    }

    private int paragraphStart(int offset) {
        while (offset > 0 && text.charAt(offset - 1) != '\n') offset--;
        return offset;
    }

    private int paragraphEnd(int offset) {
        int nl = TextUtils.indexOf(text, '\n', offset);
        // The end includes the newline; with no later newline, the paragraph runs to the end of
        // the text.
        return nl < 0 ? text.length() : nl + 1;
    }

    /**
     * The margins of the line's paragraph blocks in px, the left one capped at 65% of the width as
     * in the line breaking, plus the shift by a floating note on its side.
     */
    public MRTextView.Margins getLineMargins(int line) {
        MRTextView.Margins margins = new MRTextView.Margins();
        if (text instanceof Spanned && line < getLineCount()) {
            int start = getLineStart(line);
            // Every block over the paragraph is summed, so nested blocks add their margins.
            BlockSpan[] blocks = ((Spanned) text).getSpans(paragraphStart(start), paragraphEnd(start), BlockSpan.class);
            float left = 0, right = 0;
            for (BlockSpan block : blocks) {
                left += block.marginLeft;
                right += block.marginRight;
            }
            // Example: a width of 1000 and 50 units at a unit of 16 gives 800, which is capped to
            // 650.
            margins.left = Math.min(left * CssStyle.marginUnit(), width * 0.65f);
            margins.right = right * CssStyle.marginUnit();
        }
        float shift = getParagraphOffset(line);
        // A negative shift is subtracted, which adds its size to the right margin; a shift of 0
        // changes nothing.
        if (shift > 0) margins.left += shift;
        else margins.right -= shift;
        return margins;
    }

    /**
     * The first-line indent in px when the line starts a paragraph: that of the latest starting
     * block with one.
     */
    public float getLineIndent(int line) {
        int start = getLineStart(line);
        // Only the first line of a paragraph is indented.
        if (!(text instanceof Spanned) || paragraphStart(start) != start) return 0;
        BlockSpan latest = null;
        for (BlockSpan block : ((Spanned) text).getSpans(start, paragraphEnd(start), BlockSpan.class)) {
            // Blocks with a zero indent are ignored, and among the rest the one starting last
            // wins.
            if (block.textIndent != 0 && (latest == null || block.spanStart > latest.spanStart)) latest = block;
        }
        return latest == null ? 0 : latest.textIndent * CssStyle.indentUnit();
    }

    /**
     * End of the line's drawn text: a trailing newline is not drawn.
     */
    private int getLineVisibleEnd(int line) {
        int start = getLineStart(line), end = getLineEnd(line);
        // The length check keeps charAt inside the text when the line end reaches past it.
        if (end > start && end <= text.length() && text.charAt(end - 1) == '\n') end--;
        return end;
    }

    public float getLineWidth(int line) {
        int start = getLineStart(line), end = getLineVisibleEnd(line);
        while (end > start && text.charAt(end - 1) == ' ') end--;
        // Trailing spaces, dropped by the loop above, and a final newline add no width.
        return measureMetrics(host(), paint, layoutPaint, text, start, end, null, hasTab(line), null);
    }

    /**
     * Where the line's text starts: its left edge for left-to-right lines, its right edge for
     * right-to-left ones.
     */
    private float getLineStartX(int line) {
        MRTextView.Margins margins = getLineMargins(line);
        float left = margins.left, right = width - margins.right;
        // Any negative direction counts as right to left.
        int dir = getLineDirection(line) < 0 ? -1 : 1;
        Alignment align = getParagraphAlignment(line);
        // Left in right-to-left text and right in left-to-right text are both the side opposite
        // the start. Left in left-to-right text and right in right-to-left text fall through to
        // the normal case.
        if (align == Alignment.ALIGN_LEFT && dir < 0 || align == Alignment.ALIGN_RIGHT && dir > 0)
            align = Alignment.ALIGN_OPPOSITE;
        if (align == Alignment.ALIGN_CENTER) {
            float w = getLineWidth(line);
            float x = left + (right - left - w) / 2;
            return dir < 0 ? x + w : x;
        }
        if (align == Alignment.ALIGN_OPPOSITE) {
            float w = getLineWidth(line);
            // The line sits against the side opposite its direction.
            return dir < 0 ? left + w : right - w;
        }
        float indent = getLineIndent(line);
        // The first-line indent is applied from the start side.
        return dir < 0 ? right - indent : left + indent;
    }

    public float getLineLeft(int line) {
        float x = getLineStartX(line);
        // A right-to-left line starts at its right edge, so its left edge lies one line width
        // back.
        return getLineDirection(line) < 0 ? x - getLineWidth(line) : x;
    }

    public float getLineRight(int line) {
        float x = getLineStartX(line);
        return getLineDirection(line) < 0 ? x : x + getLineWidth(line);
    }

    private MRTextView host() {
        // Falls back to the view the layout was built for when no other view is drawing it.
        return hostView != null ? hostView : textView;
    }

    /**
     * Draws the lines inside the canvas clip that the host view does not skip, then the margins
     * (borders, side notes, labels) of the blocks among them. The highlight path, when given, goes
     * under the text, moved down by cursorOffsetVertical.
     */
    public void draw(Canvas canvas, Path highlight, Paint highlightPaint, int cursorOffsetVertical) {
        Rect clip = new Rect();
        // Nothing is drawn when the clip is empty or there are no lines.
        if (!canvas.getClipBounds(clip) || getLineCount() == 0) return;
        int first = getLineForVertical(clip.top);
        int last = getLineForVertical(clip.bottom);
        MRTextView view = host();

        if (highlight != null) {
            // The canvas is moved back afterwards, so only the highlight is shifted.
            canvas.translate(0, cursorOffsetVertical);
            canvas.drawPath(highlight, highlightPaint);
            canvas.translate(0, -cursorOffsetVertical);
        }

        for (int line = first; line <= last; line++) {
            // A skipped line draws nothing at all: no marks, no hyphen and no underline.
            if (view.isLineSkipped(line)) continue;
            int start = getLineStart(line), end = getLineVisibleEnd(line);
            int dir = getLineDirection(line) < 0 ? -1 : 1;
            float x = getLineStartX(line);
            int top = getLineTop(line), bottom = getLineBottom(line), baseline = getLineBaseline(line);
            // Note marks go only on left-to-right lines in the reader, and they come before the
            // text so that filled highlights lie under it.
            if (!view.standalone && ActivityTxt.instance != null && dir > 0) drawNoteMarks(canvas, view, line, x, top, baseline, bottom);
            float h = drawLineText(canvas, view, start, end, dir, getLineRuns(line), hasTab(line), x, top, baseline, bottom);
            // A word broken by hyphenation gets its hyphen drawn after the line.
            if (getLineEndChar(line) == '-' && end > start && text.charAt(end - 1) != '-')
                view.drawText(canvas, "-", 0, 1, x + h, baseline, paint);
            // The reading underline chosen in the font settings runs under the line's text.
            if (AppConfig.underlineEnabled && h != 0) {
                Paint p = new Paint(paint);
                p.setStrokeWidth(AppConfig.dpToPx(1));
                float y = baseline + AppConfig.dpToPx(1);
                // min and max put the ends in order, because h is negative on right-to-left lines.
                AppConfig.drawUnderline(canvas, Math.min(x, x + h), y, Math.max(x, x + h), y, p, AppConfig.dpToPx(2.8f));
            }
        }

        if (text instanceof Spanned) {
            Spanned spanned = (Spanned) text;
            // Only margins overlapping the drawn lines are collected.
            DrawMargin[] found = spanned.getSpans(getLineStart(first), getLineEnd(last), DrawMargin.class);
            ArrayList<DrawMargin> margins = new ArrayList<>(Arrays.asList(found));
            for (DrawMargin m : margins) {
                m.start = spanned.getSpanStart(m);
                m.end = spanned.getSpanEnd(m);
                // firstStart is set only the first time, so a later change of the span start
                // leaves it as it was.
                if (m.firstStart < 0) m.firstStart = m.start;
                m.startLine = getLineForOffset(m.start);
                // The last covered character is used, so a margin ending exactly where a line
                // starts does not reach that line; max guards an empty span.
                m.endLine = getLineForOffset(Math.max(m.start, m.end - 1));
                m.baseline = getLineBaseline(m.startLine);
                m.layer = 0;
                // layer counts the other margins that enclose this one, so nested blocks draw at
                // deeper layers. Equal ranges count each other.
                for (DrawMargin o : margins)
                    if (o != m && o.start <= m.start && o.end >= m.end) m.layer++;
            }
            for (int i = 0; i < margins.size(); i++)
                margins.get(i).draw(canvas, paint, view, margins, i);
        }
    }

    /**
     * Marks the part of a left-to-right line that the reader's stored notes (AppConfig.getNotes())
     * cover, in the note's colour: a highlight under the text, or an underline, a strikethrough or
     * a squiggly line.
     */
    private void drawNoteMarks(Canvas canvas, MRTextView view, int line, float x, int top, int baseline, int bottom) {
        int start = getLineStart(line), end = getLineVisibleEnd(line);
        for (BookDatabase.Bookmark note : AppConfig.getNotes()) {
            int from = ActivityTxt.instance.getNoteStart(note);
            // Each note is clipped to the line; notes without a position (from < 0) or not on this
            // line are passed over.
            int a = Math.max(start, from), b = Math.min(end, from + note.text.length());
            if (from < 0 || a >= b) continue;
            // Both ends are measured from the line start, with the line's tabs.
            float x1 = x + measureMetrics(view, paint, layoutPaint, text, start, a, null, hasTab(line), null);
            float x2 = x + measureMetrics(view, paint, layoutPaint, text, start, b, null, hasTab(line), null);
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setColor(note.color);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(AppConfig.dpToPx(1.5f));
            // A strikethrough sits a third of the text size above the baseline; the other marks
            // sit 2dp below it.
            float y = note.strikethrough ? baseline - paint.getTextSize() / 3 : baseline + AppConfig.dpToPx(2);
            if (note.squiggly) {
                Path wave = new Path();
                wave.moveTo(x1, y);
                float d = AppConfig.dpToPx(3);
                // A zigzag in steps of 3dp, alternating between y and y + d, that stops at the
                // last step not past x2.
                for (int i = 1; x1 + i * d <= x2; i++) wave.lineTo(x1 + i * d, y + (i % 2) * d);
                canvas.drawPath(wave, p);
            } else if (note.underline || note.strikethrough) {
                canvas.drawLine(x1, y, x2, y, p);
            } else {
                p.setStyle(Paint.Style.FILL);
                canvas.drawRect(x1, top, x2, bottom, p);
            }
        }
    }

    /**
     * Draws text[start, end) run by run: odd runs are right to left. Tabs move on to the next tab
     * stop. Returns the advance, negative for right-to-left lines.
     */
    private float drawLineText(Canvas canvas, MRTextView view, int start, int end, int dir, LevelRuns levels, boolean tabs,
                               float x, int top, int baseline, int bottom) {
        // Without bidi runs, the line is drawn as the single run of DynamicTextLayout.SINGLE_RUN.
        short[] runs = levels == null ? DynamicTextLayout.SINGLE_RUN.runs : levels.runs;
        float h = 0;
        int here = start;
        for (int i = 0; i < runs.length && here < end; i++) {
            int there = Math.min(here + runs[i], end);
            int seg = here;
            // Without tabs, j starts at the run end, so each run is drawn in one piece.
            for (int j = tabs ? here : there; j <= there; j++) {
                if (j == there || text.charAt(j) == '\t') {
                    // Empty pieces, such as those between two tabs in a row, draw nothing.
                    if (seg < j)
                        h += SpannedTextMeasurer.drawBidiText(view, canvas, text, seg, j, dir, (i & 1) != 0,
                                x + h, top, baseline, bottom, paint, layoutPaint, true);
                    // h * dir turns the signed advance into a position along the line; the next
                    // stop is then signed back by dir.
                    if (j != there) h = dir * nextTab(text, start, end, h * dir, null);
                    seg = j + 1;
                }
            }
            // Runs are consumed in order, so their lengths must follow the line's characters from
            // start.
            here = there;
        }
        return h;
    }
}
