/*
 * Breaks a range of text into lines for a custom text view and stores each line as packed
 * integers: the start offset with tab and direction bits, the top, and the descent plus extra
 * spacing. The constructor decides from app settings whether to lay out at all. generateLayout
 * then walks the text paragraph by paragraph, applying block margins, indents and floating side
 * boxes, resolving bidi levels when Hebrew or Arabic appears, and choosing breaks under
 * punctuation, CJK and hyphenation rules. Each chosen line goes to breakAndMeasureLine, which
 * writes its entry plus the next line's start and top and returns that top. The getters read the
 * packed slots back.
 */
package com.dalvorio.staticlayout;

import android.graphics.Paint;
import android.text.AndroidCharacter;
import android.text.Layout;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.LineHeightSpan;
import android.text.style.MetricAffectingSpan;
import android.util.SparseIntArray;

import com.dalvorio.components.CssStyle;
import com.brirator.aaa.AppConfig;
import com.brirator.aaa.FileUtils2;

import java.util.HashMap;

/**
 * Per-line storage is a flat int array with intsPerLine slots per line, plus a parallel array of
 * direction runs. lineCount counts finished lines, and the entry at index lineCount already holds
 * the start and top written for the line that would follow.
 */
public class DynamicTextLayout extends TextLayout {
    private static final int MIN_SEGMENT_WIDTH = 20;
    private static final char CJK_RADICALS_START = '\u2E80';
    private static final int DEFAULT_INTS_PER_LINE = 4;
    private static final int MIN_EXTENDED_STRIDE = 6;
    private static final int ALIGN_START = 0;
    private static final int ALIGN_CENTER = 0;
    private static final int ALIGN_END = 0;
    public static final int MODE_LEFT = 1;
    private static final int STATE_ONE = 1;
    private static final int STATE_TWO = 1;
    public static final int STATE_THREE = 2;
    public static final int STATE_FOUR = 3;
    private static final int STATE_FIVE = 4;
    private static final int STATE_SIX = 5;
    /**
     * Slot 0 packs the line start in the low 29 bits, the tab flag in bit 29 and the direction in
     * bits 30 and 31. Offsets and tops must stay below 536870912, or they spill into the flag
     * bits.
     */
    private static final int LINE_OFFSET_MASK = 536870911;
    private static final int DIR_SHIFT = 30;
    private static final int TAB_FLAG = 536870912;
    private static final int LINE_START_MASK = 536870911;
    private static final int TAB_FLAG_MASK = 536870912;
    private static final int DIRECTION_BIT = 1073741824;
    private static final char HEBREW_START = '\u0590';
    /**
     * Static, so it holds the width of the most recent layout by any instance. In fallback mode
     * that width is already reduced by the width of '?'.
     */
    public static int sLayoutWidth;
    /**
     * Shared run lists. SINGLE_RUN holds one length of 32767, the largest short, and serves lines
     * with no level change. LEADING_ZERO_RUN starts with an empty level-0 run and serves lines
     * that are one run at a non-zero level.
     */
    public static final LevelRuns SINGLE_RUN = new LevelRuns(new short[]{32767});
    static final LevelRuns LEADING_ZERO_RUN = new LevelRuns(new short[]{0, 32767});
    /**
     * activeFloat is the side box that text currently flows around, and pendingFloatShift is how
     * far lines are narrowed for it. Both are cleared once v passes the box bottom.
     */
    SideNote activeFloat;
    float pendingFloatShift;
    /**
     * Cap on extra line spacing, set to 1.2 times the view's font height: for example, 30 gives
     * 36. A value of 0 means no cap.
     */
    private int maxSpacingExtra;
    private boolean keepAllFlag = false;
    private boolean breakAllFlag = false;
    /**
     * Scratch metrics reused for every measured run; the constructor sets this to null once layout
     * ends.
     */
    public Paint.FontMetricsInt fontMetrics = new Paint.FontMetricsInt();
    private int topPadding;
    private int bottomPadding;
    private float questionMarkWidth;
    private float spaceWidth;
    /**
     * Stride of lineData. Slots 0 to 2 hold start, top and descent, and slots 4 and 5 are read
     * only when the stride is at least 6.
     */
    public int intsPerLine = 4;
    public int[] lineData;
    public LevelRuns[] lineRuns;
    public int lineCount;
    /**
     * Per-paragraph scratch buffers: bidi levels, paragraph characters (possibly mirrored) and
     * widths. The back half of charWidths holds each character's width at its paragraph offset.
     * They grow per paragraph and are set to null after the constructor's layout.
     */
    private byte[] bidiLevels;
    private char[] lineChars;
    private float[] charWidths;
    private int outerWidth;
    /**
     * Metrics saved before measuring a run that is a lone newline, so that they can be put back
     * after it.
     */
    int savedAscent;
    int savedDescent;
    int savedTop;
    int savedBottom;

    public boolean isKeepAll() {
        return this.keepAllFlag;
    }

    public boolean isBreakAll() {
        return this.breakAllFlag;
    }

    @Override
    public boolean hasTab(int line) {
        // Bit 29 of slot 0 is set for lines measured while a tab had been seen in the paragraph.
        return (this.lineData[(this.intsPerLine * line) + 0] & TAB_FLAG) != 0;
    }

    @Override
    public int getLineCount() {
        return this.lineCount;
    }

    @Override
    public int getLineDescent(int line) {
        // The value includes the extra line spacing that breakAndMeasureLine added to the descent.
        return this.lineData[(this.intsPerLine * line) + 2];
    }

    @Override
    public final LevelRuns getLineRuns(int line) {
        return this.lineRuns[line];
    }

    /**
     * Writes the low bits of slot 0 while keeping the top three bits (the mask -536870912 is
     * 0xE0000000), so tab and direction flags set earlier survive. v is ORed in unmasked and must
     * fit in 29 bits.
     */
    public void setLineStart(int line, int v) {
        int index = (this.intsPerLine * line) + 0;
        ensureCapacity(index);
        int[] data = this.lineData;
        data[index] = (data[index] & -536870912) | v;
    }

    /**
     * Same masking for the top slot; getLineTop and getLineForVertical read only the low 29 bits.
     */
    public void setLineTop(int line, int v) {
        int index = (this.intsPerLine * line) + 1;
        ensureCapacity(index);
        int[] data = this.lineData;
        data[index] = (data[index] & -536870912) | v;
    }

    public DynamicTextLayout(MyTextView tv, CharSequence source, TextPaint paint, int width, Alignment align, float spacingmult, float spacingadd, boolean includepad) {
        this(tv, source, 0, source.length(), paint, width, align, spacingmult, spacingadd, includepad);
    }

    public DynamicTextLayout(MyTextView tv, CharSequence source, int bufstart, int bufend, TextPaint paint, int outerwidth, Alignment align, float spacingmult, float spacingadd, boolean includepad) {
        this(tv, source, bufstart, bufend, paint, outerwidth, align, spacingmult, spacingadd, includepad, (BidiText.EllipsizeMode) null, 0);
    }

    /**
     * Starts with room for two lines' entries; when layout is skipped, lineCount stays 0 and every
     * line getter sees an empty layout.
     */
    public DynamicTextLayout(MyTextView tv, CharSequence source, int bufstart, int bufend, TextPaint paint, int outerwidth, Alignment align, float spacingmult, float spacingadd, boolean includepad, BidiText.EllipsizeMode ellipsize, int ellipsizedWidth) {
        super(tv, source, paint, outerwidth, align, spacingmult, spacingadd);
        boolean generate = true;
        this.outerWidth = outerwidth;
        int want = this.intsPerLine * 2;
        this.lineData = new int[ArrayUtils.capacityForRefs(want)];
        this.lineRuns = new LevelRuns[ArrayUtils.capacityForRefs(want)];
        // Theme 7, or an unset main layout or page view, always lays out. Otherwise a zero view or
        // outer width never does, and single-page mode does. Dual-page mode skips views wider than
        // half the background layout plus 2 pixels (1000 gives a limit of 502) or a background
        // image of width 0.
        int currThemeId = AppConfig.getThemeId();
        if (currThemeId == 7 || AppConfig.mainLayout == null || AppConfig.pageView == null) {
            generate = true;
        } else if (tv.getWidth() == 0 || outerwidth == 0) {
            generate = false;
        } else if (!AppConfig.isDualPage()) {
            generate = true;
        } else {
            int tw = tv.getWidth();
            int bgr = AppConfig.backgroundImage.getWidth();
            int bgw = AppConfig.backgroundLayout.getWidth();
            // in dual page mode only a view that fits in one half is laid out
            if (tw > (bgw / 2) + 2 || outerwidth > (bgw / 2) + 2 || bgr == 0) {
                generate = false;
            }
        }
        if (generate) {
            // includepad is passed as both includepad and trackpad, so the first and last lines
            // record their padding and also extend to their font top and bottom. A non-null
            // ellipsize mode turns on breakOnlyAtSpaces.
            generateLayout(source, bufstart, bufend, paint, outerwidth, align, spacingmult, spacingadd, includepad, includepad, ellipsize != null, (float) ellipsizedWidth, ellipsize);
        }
        // After layout only the per-line arrays and counters stay. generateLayout reads
        // fontMetrics as its metrics buffer, so it relies on running before this point.
        this.bidiLevels = null;
        this.lineChars = null;
        this.charWidths = null;
        this.fontMetrics = null;
    }

    private boolean isFallbackEnabled() {
        return AppConfig.fallbackMode;
    }

    /**
     * Records one line from lineStart to lineEnd, with the given metrics, at top v (in pixels) and
     * returns the top for the next line. It writes the entry of line lineCount and the start and
     * top of line lineCount + 1, then increments lineCount. Callers feed the returned value back
     * as v.
     */
    private int breakAndMeasureLine(CharSequence source, int lineStart, int lineEnd, int ascent, int descent, int top, int bottom, int v, float spacingmult, float spacingadd, LineHeightSpan[] chooseHt, int[] chooseHtv, Paint.FontMetricsInt fm, boolean hasTabOrEmoji, boolean needMultiply, int paraStart, byte[] chdirs, int dir, boolean easy, boolean last, boolean includepad, boolean trackpad, float[] advances, int advancesIndex, int boundedStart, BidiText.EllipsizeMode ellipsize, float ellipsizedWidth, float charsTo, TextPaint paint) {
        int lineAscent = ascent;
        int lineDescent = descent;
        int lineTop = top;
        int lineBottom = bottom;
        int end = lineEnd - lineStart;
        // a blank line keeps the given top instead of its own height
        int fixedTop = -1;
        // The line must be a single '\n', and blank lines must be kept, paragraph spacing must be
        // 0, or the character before must not be another newline. The next line then starts at v,
        // so this line adds no height.
        if (end == 1 && source.charAt(lineStart) == 10 && (AppConfig.keepBlankLines || AppConfig.paragraphSpace == 0 || (lineStart > 0 && source.charAt(lineStart - 1) != 10))) {
            fixedTop = v;
        }
        // hyphenHeight starts as a flag for lines shorter than 5 characters that
        // AppConfig.isBlankLine accepts, unless paragraphSpace is 10. It becomes a pixel amount
        // further down.
        int hyphenHeight = 0;
        if (AppConfig.paragraphSpace != 10 && end < 5) {
            hyphenHeight = AppConfig.isBlankLine(source, lineStart, lineEnd) ? 1 : 0;
        }
        int lineNum = this.lineCount;
        int off = this.intsPerLine * lineNum;
        // Makes room for this line's whole entry and the first slot of the next, since the start
        // and top of line lineCount + 1 are written below.
        ensureCapacity(this.intsPerLine + off + 1);
        // Each LineHeightSpan may rewrite fm in turn, and the final four values replace the line
        // metrics.
        if (chooseHt != null) {
            fm.ascent = lineAscent;
            fm.descent = lineDescent;
            fm.top = lineTop;
            fm.bottom = lineBottom;
            for (int k = 0; k < chooseHt.length; k++) {
                chooseHt[k].chooseHeight(source, lineStart, lineEnd, chooseHtv[k], v, fm);
            }
            lineAscent = fm.ascent;
            lineDescent = fm.descent;
            lineBottom = fm.bottom;
            lineTop = fm.top;
        }
        // Only the first line records its top padding (top minus ascent) and, with includepad,
        // grows its ascent to the font top. The last line does the same with bottom and descent.
        if (lineNum == 0) {
            if (trackpad) {
                this.topPadding = lineTop - lineAscent;
            }
            if (includepad) {
                lineAscent = lineTop;
            }
        }
        if (last) {
            if (trackpad) {
                this.bottomPadding = lineBottom - lineDescent;
            }
            if (includepad) {
                lineDescent = lineBottom;
            }
        }
        int extent = 0;
        // Extra spacing is (descent - ascent) * (spacingmult - 1) + spacingadd, plus 0.5,
        // truncated: ascent -30, descent 10, multiplier 1.5 and add 0.7 give 20.7, then 21.2,
        // stored as 21. A line holding just U+FFFC, alone or followed by '\n', gets 1 size unit
        // instead. A positive maxSpacingExtra caps the result.
        if (needMultiply) {
            double ex = (double) ((((float) (lineDescent - lineAscent)) * (spacingmult - 1.0f)) + spacingadd);
            if (lineEnd <= lineStart || source.charAt(lineStart) != 65532 || (end != 1 && (end != 2 || source.charAt(lineStart + 1) != 10))) {
                extent = (int) (ex + 0.5d);
            } else {
                extent = AppConfig.sizeToPx(1.0f);
            }
            if (extent > this.maxSpacingExtra && this.maxSpacingExtra > 0) {
                extent = this.maxSpacingExtra;
            }
        }
        setLineStart(this.lineCount, lineStart);
        if (this.lineCount == 0) {
            setLineTop(this.lineCount, v);
        }
        ensureCapacity(off + 2);
        // Slot 2 stores the descent plus the extra spacing.
        this.lineData[off + 2] = lineDescent + extent;
        int nowHeight = (lineDescent - lineAscent) + extent;
        int lineHeight = v + nowHeight;
        // The next line's start doubles as this line's end.
        setLineStart(this.lineCount + 1, lineEnd);
        // The float indent is signed: positive for a box on the left, negative for one on the
        // right.
        if (this.activeFloat != null && this.pendingFloatShift > 0.0f) {
            setLineFloatIndent(this.lineCount, this.activeFloat, (int) (this.activeFloat.leftAligned ? this.pendingFloatShift : -this.pendingFloatShift));
        }
        // hyphenHeight becomes the amount removed from the height: nowHeight * (100 -
        // paragraphSpace * 10) / 100, with a factor of 92 when paragraphSpace is 0. For example,
        // nowHeight 40 with paragraphSpace 3 removes 28; with 0 it removes 36.
        if (hyphenHeight != 0) {
            hyphenHeight = (nowHeight * (100 - (AppConfig.paragraphSpace > 0 ? AppConfig.paragraphSpace * 10 : 8))) / 100;
        }
        if (fixedTop == -1) {
            int lineHeight2 = lineHeight;
            // The stored next top also drops a further fontSize / 7 size units when paragraphSpace
            // is positive, while the returned value subtracts only hyphenHeight.
            if (hyphenHeight != 0) {
                lineHeight2 = ((lineHeight - hyphenHeight) - (AppConfig.paragraphSpace > 0 ? AppConfig.sizeToPx(AppConfig.fontSize / 7.0f) : 0));
            }
            // At the end of the text, the next top is pushed down to an active float's bottom, so
            // the layout height covers the box.
            if (lineEnd == source.length() && this.activeFloat != null && ((float) lineHeight2) < this.activeFloat.topOffset + this.activeFloat.boxHeight) {
                lineHeight2 = (int) (this.activeFloat.topOffset + this.activeFloat.boxHeight);
            }
            setLineTop(this.lineCount + 1, lineHeight2);
        } else {
            setLineTop(this.lineCount + 1, fixedTop);
        }
        if (hasTabOrEmoji) {
            int[] data = this.lineData;
            data[off + 0] = data[off + 0] | TAB_FLAG;
        }
        int[] data2 = this.lineData;
        int startIndex = off + 0;
        // dir << 30 gives 1073741824 for 1 and -1073741824 for -1. The arithmetic shift in
        // getLineDirection turns these back into 1 and -1.
        data2[startIndex] = data2[startIndex] | (dir << 30);
        LevelRuns levels = SINGLE_RUN;
        int runsCount = 0;
        // Counts level changes along the line starting from level 0, so a line opening at a
        // non-zero level already counts one change.
        if (!easy) {
            byte b = 0;
            for (int pos = lineStart; pos < lineEnd; pos++) {
                int dirIndex = pos - paraStart;
                if (chdirs[dirIndex] != b) {
                    runsCount++;
                    b = chdirs[dirIndex];
                }
            }
        }
        // ns holds run lengths split at each level change. The loop advances the lineStart
        // parameter itself, after all its other uses. Example: 3 characters at level 0 then 4 at
        // level 1 give [3, 4]. Five characters all at level 1 give [0, 5], which is swapped for
        // the shared LEADING_ZERO_RUN.
        if (runsCount != 0) {
            short[] ns = new short[(runsCount + 1)];
            byte currentLevel = 0;
            int newRunStart = lineStart;
            int nRuns2 = 0;
            while (lineStart < lineEnd) {
                int dirIndex = lineStart - paraStart;
                if (chdirs[dirIndex] != currentLevel) {
                    ns[nRuns2] = (short) (lineStart - newRunStart);
                    currentLevel = chdirs[dirIndex];
                    nRuns2++;
                    newRunStart = lineStart;
                }
                lineStart++;
            }
            ns[nRuns2] = (short) (lineEnd - newRunStart);
            levels = new LevelRuns(ns);
            if (nRuns2 == 1 && ns[0] == 0) {
                levels = LEADING_ZERO_RUN;
            }
        }
        this.lineRuns[lineNum] = levels;
        this.lineCount++;
        // A blank line returns its fixed top; otherwise the next v is v plus the line height minus
        // hyphenHeight.
        return fixedTop == -1 ? lineHeight - hyphenHeight : fixedTop;
    }

    /**
     * Grows both per-line arrays together whenever index want would fall outside lineData, with
     * the size taken from ArrayUtils.capacityForRefs(want + 1). If allocation throws
     * OutOfMemoryError, the error is logged and both arrays keep their old size.
     */
    private void ensureCapacity(int want) {
        if (want >= this.lineData.length) {
            try {
                int currentCapacity = ArrayUtils.capacityForRefs(want + 1);
                int[] iArr = new int[currentCapacity];
                System.arraycopy(this.lineData, 0, iArr, 0, this.lineData.length);
                this.lineData = iArr;
                LevelRuns[] levelRunsArr = new LevelRuns[currentCapacity];
                System.arraycopy(this.lineRuns, 0, levelRunsArr, 0, this.lineRuns.length);
                this.lineRuns = levelRunsArr;
            } catch (OutOfMemoryError e) {
                AppConfig.logError(e);
            }
        }
    }

    @Override
    public int getLineForVertical(int vertical) {
        int high = this.lineCount;
        int low = -1;
        int[] data = this.lineData;
        while (high - low > 1) {
            int guess = (high + low) >> 1;
            if ((data[(this.intsPerLine * guess) + 1] & LINE_OFFSET_MASK) > vertical) {
                high = guess;
            } else {
                low = guess;
            }
        }
        if (low < 0) {
            return 0;
        }
        return low;
    }

    @Override
    public int getLineStart(int line) {
        return LINE_OFFSET_MASK & this.lineData[(this.intsPerLine * line) + 0];
    }

    @Override
    public int getLineTop(int line) {
        return LINE_OFFSET_MASK & this.lineData[(this.intsPerLine * line) + 1];
    }

    @Override
    public int getLineDirection(int line) {
        // The arithmetic shift keeps the sign bit, so the direction bits read back as 1 or -1.
        return this.lineData[(this.intsPerLine * line) + 0] >> DIR_SHIFT;
    }

    @Override
    public int getTopPadding() {
        return this.topPadding;
    }

    @Override
    public int getBottomPadding() {
        return this.bottomPadding;
    }

    @Override
    public int getLineExtraTop(int line) {
        // Slots 4 and 5 exist only with a stride of at least 6; with the default stride of 4, both
        // of these getters return 0.
        if (this.intsPerLine < 6) {
            return 0;
        }
        return this.lineData[(this.intsPerLine * line) + 5];
    }

    @Override
    public int getLineExtraBottom(int line) {
        if (this.intsPerLine < 6) {
            return 0;
        }
        return this.lineData[(this.intsPerLine * line) + 4];
    }

    @Override
    public int getOuterWidth() {
        return this.outerWidth;
    }

    /**
     * Matches ')', ']', '>', '"', 125 ('}') and a fixed set of further code points, plus anything
     * isApostrophe accepts. 171, 187, 8216, 8249 and 8250 are also in isOpeningPunct, so these
     * characters count as both opening and closing.
     */
    private boolean isClosingQuote(char c) {
        if (c == 8221 || c == '\"' || c == ')' || c == 171 || c == 8249 || c == 8216 || c == 187 || c == 8250 || c == '>' || c == 12299 || c == 12297 || c == 65289 || c == 12301 || c == ']' || c == 125 || isApostrophe(c)) {
            return true;
        }
        return false;
    }

    private boolean isApostrophe(char c) {
        if (c == '\'' || c == 8217) {
            return true;
        }
        return false;
    }

    void generateLayout(CharSequence source, int bufstart, int bufend, TextPaint paint, int outerWidth, Alignment align, float spacingmult, float spacingadd, boolean includepad, boolean trackpad, boolean breakOnlyAtSpaces, float ellipsizedWidth, BidiText.EllipsizeMode where) {
        CharSequence sequence = source;
        int paraEnd = bufend;
        // In dual-page mode the view records the text hash and the width this layout used.
        if (AppConfig.isDualPage()) {
            this.textView.layoutTextHash = source.hashCode();
            this.textView.layoutWidth = outerWidth;
        }
        this.textView.layoutState = 1;
        // Fallback mode measures '?' and ' ' and narrows the layout by the width of '?',
        // truncated: 600 with a width of 12.4 gives 588. spaceWidth is read only by the
        // hyphenation test, which runs only in fallback mode.
        if (isFallbackEnabled()) {
            questionMarkWidth = Layout.getDesiredWidth("?", paint);
            spaceWidth = Layout.getDesiredWidth(" ", paint);
            outerWidth -= (int) questionMarkWidth;
            sLayoutWidth = outerWidth;
        } else {
            sLayoutWidth = outerWidth;
        }
        this.lineCount = 0;
        // Fresh maps replace those of any earlier layout on this instance.
        sparseMapA = new SparseIntArray();
        sparseMapB = new SparseIntArray();
        sparseMapC = new SparseIntArray();
        sparseMapD = new SparseIntArray();
        hashMap = new HashMap<>();
        // Extra spacing is computed only when the multiplier is not 1 or the addition is not 0.
        boolean needMultiply = spacingmult != 1.0F || spacingadd != 0.0F;
        Paint.FontMetricsInt fm = this.fontMetrics;
        int newline = BidiText.indexOf(source, '\n', bufstart, bufend);
        int firstParaLength = newline >= 0 ? newline - bufstart : bufend - bufstart;
        // The first paragraph's length sizes the initial buffers. The widths buffer is twice as
        // long because each run is measured into its front and copied to the back half at
        // paragraph offsets.
        if (this.bidiLevels == null) {
            int bufferSize = firstParaLength + 1;
            this.bidiLevels = new byte[ArrayUtils.capacityForBytes(bufferSize)];
            this.lineChars = new char[ArrayUtils.capacityForChars(bufferSize)];
            this.charWidths = new float[ArrayUtils.capacityForRefs(bufferSize * 2)];
        }
        byte[] chdirs = this.bidiLevels;
        char[] chs = this.lineChars;
        float[] widths = this.charWidths;
        // hasObjectChar looks at the whole text, not one paragraph. For plain text, layoutPaint is
        // set to the given paint.
        boolean isSpanned = source instanceof Spanned;
        boolean hasObjectChar;
        Spanned spanned;
        if (isSpanned) {
            spanned = (Spanned) source;
            hasObjectChar = spanned.toString().contains("\ufffc");
        } else {
            this.layoutPaint = paint;
            spanned = null;
            hasObjectChar = false;
        }
        MRTextView view = this.textView;
        if (view != null) {
            // Set only when the view exists; otherwise the earlier value stays, which is 0 on a
            // new instance.
            maxSpacingExtra = view.getFontHeight(paint) * 12 / 10;
        }
        activeFloat = null;
        pendingFloatShift = 0.0F;
        // Left margins are capped at 65% of the full width, and the text width never drops below
        // 3/4 of the remaining 35%. For a width of 600 this gives a cap of 390 and a minimum width
        // of 157.
        float fullWidth = outerWidth;
        float maxLeftMargin = fullWidth * 0.35F;
        int[] chooseHtv = null;
        int paraStart = bufstart;
        boolean firstParagraph = true;
        // floatMargin carries vertical space already added for a float. From the second paragraph
        // on, it starts as the previous paragraph's bottom margin.
        int floatMargin = 0;
        int marginBottomEnd = -1;
        OverlayCharSequence altered = null;
        int v = 0;
        // The loop leaves only through the breaks at bufend or at the line limit, since paraStart
        // moves to paraEnd and paraEnd never passes bufend.
        while (paraStart <= bufend) {
            // The first paragraph reuses the newline found before the loop; later ones search from
            // paraStart.
            if (firstParagraph) {
                firstParagraph = false;
            } else {
                newline = BidiText.indexOf(source, '\n', paraStart, bufend);
            }
            // paraEnd includes the newline. When none is left, paraEnd keeps bufend, which the
            // previous pass restored.
            if (newline >= 0) {
                newline++;
                paraEnd = newline;
            }
            boolean fullWidthBlock;
            float leftMargin;
            int marginBottom;
            LineHeightSpan[] chooseHt;
            boolean plainBreak;
            float objectMarginTop;
            float rightMargin;
            int firstWidth;
            int restWidth;
            if (spanned != null) {
                // In fallback mode plainBreak selects the simpler break at the last accepted
                // point. It is set when a PlainBreakSpan lies in the paragraph or when more than
                // two styles are counted there.
                if (isFallbackEnabled()) {
                    Object[] allSpans = spanned.getSpans(paraStart, paraEnd, Object.class);
                    plainBreak = FileUtils2.containsInstance(allSpans, PlainBreakSpan.class);
                    if (!plainBreak) {
                        plainBreak = MRTextView.styleCount(MRTextView.getStyleSpans(allSpans, spanned, paraStart, paraEnd)) > 2;
                    }
                } else {
                    plainBreak = false;
                }
                BlockSpan[] blockSpans = spanned.getSpans(paraStart, paraEnd, BlockSpan.class);
                // the first floating box of the paragraph replaces the previous one
                for (int k = 0; k < blockSpans.length; k++) {
                    if (!(blockSpans[k] instanceof SideNote)) {
                        continue;
                    }
                    SideNote previous = activeFloat;
                    // If the previous float still narrows lines and v is above its bottom, v jumps
                    // to that bottom and floatMargin adds the jump: v 300 and a bottom of 340 add
                    // 40.
                    if (previous != null && pendingFloatShift > 0.0F) {
                        float floatBottom = previous.topOffset + previous.boxHeight;
                        float current = v;
                        if (current < floatBottom) {
                            floatMargin = (int) (floatMargin + (floatBottom - current));
                            v = (int) floatBottom;
                        }
                        pendingFloatShift = 0.0F;
                    }
                    activeFloat = (SideNote) blockSpans[k];
                    break;
                }
                marginBottom = 0;
                BlockSpan indentSpan = null;
                int indent = 0;
                fullWidthBlock = false;
                objectMarginTop = 0.0F;
                float leftEms = 0.0F;
                float rightEms = 0.0F;
                marginBottomEnd = -1;
                // Horizontal margins add up across every block span in the paragraph. The indent
                // comes from the last-starting span with a non-zero textIndent. Top margins count
                // only for spans starting at the paragraph, or one character later after a U+FFFC,
                // where they go to objectMarginTop instead.
                for (int k = 0; k < blockSpans.length; k++) {
                    BlockSpan blockSpan = blockSpans[k];
                    leftEms += blockSpan.marginLeft;
                    rightEms += blockSpan.marginRight;
                    float textIndent = blockSpan.textIndent;
                    if (textIndent != 0.0F && (indentSpan == null || blockSpan.spanStart > indentSpan.spanStart)) {
                        indent = (int) (textIndent * CssStyle.indentUnit());
                        indentSpan = blockSpan;
                    }
                    float marginTop = blockSpan.marginTop;
                    if (marginTop != 0.0F) {
                        int blockStart = blockSpan.spanStart;
                        if (blockStart == paraStart) {
                            v = (int) (v + marginTop * CssStyle.marginUnit());
                        } else if (blockStart == paraStart + 1 && source.charAt(paraStart) == '\ufffc') {
                            objectMarginTop += blockSpan.marginTop * CssStyle.marginUnit();
                        }
                    }
                    float bottomEms = blockSpan.marginBottom;
                    // Only bottom margins of spans ending exactly at paraEnd count.
                    // marginBottomEnd lets the paragraph end add them to v after its last line.
                    if (bottomEms > 0.0F && blockSpan.spanEnd == paraEnd) {
                        marginBottom = (int) (marginBottom + bottomEms * CssStyle.marginUnit());
                        marginBottomEnd = blockSpan.spanEnd;
                    }
                    if (blockSpan.fullWidth || blockSpan instanceof FullWidthSpan) {
                        fullWidthBlock = true;
                    }
                }
                v = (int) (v + objectMarginTop);
                // getLineTop(lineCount) is the top already stored for the next line. When margins
                // moved v below it, the gap is recorded as that line's top margin, along with any
                // float margin.
                if (v > getLineTop(this.lineCount)) {
                    int line = this.lineCount;
                    setLineMarginTop(line, v - getLineTop(line));
                    if (floatMargin > 0) {
                        setLineFloatMargin(this.lineCount, floatMargin);
                    }
                }
                float leftMarginPx = leftEms * CssStyle.marginUnit();
                rightMargin = CssStyle.marginUnit() * rightEms;
                SideNote note = activeFloat;
                // The shift is the float width minus the margin already on the float's side, or 6
                // dp when that margin is wider: a 120-pixel box with a 30-pixel left margin
                // narrows lines by 90.
                if (note != null) {
                    float floatWidth = note.boxWidth;
                    if (note.leftAligned) {
                        if (leftMarginPx < floatWidth) {
                            pendingFloatShift = floatWidth - leftMarginPx;
                        } else {
                            pendingFloatShift = AppConfig.dipToPx(6.0F);
                        }
                    } else if (rightMargin < floatWidth) {
                        pendingFloatShift = floatWidth - rightMargin;
                    } else {
                        pendingFloatShift = AppConfig.dipToPx(6.0F);
                    }
                    // A paragraph made only of U+FFFC, optionally followed by '\n', under a float
                    // with a positive topOffset starts at that float's bottom.
                    if (activeFloat.topOffset > 0.0F && source.charAt(paraStart) == '\ufffc') {
                        int count = paraEnd - paraStart;
                        if (count == 1 || count == 2 && source.charAt(paraStart + 1) == '\n') {
                            SideNote current = activeFloat;
                            int floatBottom = (int) (current.topOffset + current.boxHeight);
                            if (v < floatBottom) {
                                int line = this.lineCount;
                                setLineMarginTop(line, floatBottom - getLineTop(line));
                                v = floatBottom;
                            }
                        }
                    }
                }
                // leftMargin becomes the smaller of the pixel margin and 65% of the width.
                // restWidth is then capped at outerWidth and floored at minWidth, and only the
                // first line loses the indent.
                leftMargin = fullWidth - maxLeftMargin;
                if (!(leftMarginPx > leftMargin)) {
                    leftMargin = leftMarginPx;
                }
                restWidth = (int) (fullWidth - (leftMargin + rightMargin));
                if (restWidth > outerWidth) {
                    restWidth = outerWidth;
                }
                int minWidth = (int) (3.0F * maxLeftMargin / 4.0F);
                if (restWidth < minWidth) {
                    restWidth = minWidth;
                }
                firstWidth = restWidth - indent;
                // For each LineHeightSpan, chooseHtv holds the top where the span begins. That is
                // the top of the line holding its start when it began in an earlier paragraph, and
                // v otherwise. The array only grows.
                chooseHt = spanned.getSpans(paraStart, paraEnd, LineHeightSpan.class);
                if (chooseHt.length != 0) {
                    if (chooseHtv == null || chooseHtv.length < chooseHt.length) {
                        chooseHtv = new int[ArrayUtils.capacityForRefs(chooseHt.length)];
                    }
                    for (int k = 0; k < chooseHt.length; k++) {
                        int spanStart = spanned.getSpanStart(chooseHt[k]);
                        if (spanStart < paraStart) {
                            chooseHtv[k] = getLineTop(getLineForOffset(spanStart));
                        } else {
                            chooseHtv[k] = v;
                        }
                    }
                }
            } else {
                // Plain text has no margins, blocks or height spans, so both widths are the full
                // outer width.
                firstWidth = outerWidth;
                restWidth = firstWidth;
                fullWidthBlock = false;
                marginBottom = 0;
                leftMargin = 0.0F;
                rightMargin = 0.0F;
                objectMarginTop = 0.0F;
                plainBreak = false;
                chooseHt = null;
            }
            // The right indent narrows only firstWidth; after each break firstWidth is reset from
            // restWidth, so later lines get the full rest width.
            if (AppConfig.reserveRightEdge && !fullWidthBlock) {
                firstWidth -= (int) this.textView.getRightIndent();
            }
            // Buffers grow to fit this paragraph and are written back to the fields, so later
            // paragraphs reuse them.
            int paraLength = paraEnd - paraStart;
            if (paraLength > chdirs.length) {
                chdirs = new byte[ArrayUtils.capacityForBytes(paraLength)];
                this.bidiLevels = chdirs;
            }
            if (paraLength > chs.length) {
                chs = new char[ArrayUtils.capacityForChars(paraLength)];
                this.lineChars = chs;
            }
            int widthsNeeded = paraLength * 2;
            if (widthsNeeded > widths.length) {
                widths = this.charWidths = new float[ArrayUtils.capacityForRefs(widthsNeeded)];
            }
            // chs receives this paragraph's characters from index 0. chs, chdirs and the width
            // copies are all indexed by offset from paraStart.
            BidiText.getChars(source, paraStart, paraEnd, chs, 0);
            // only paragraphs with Hebrew or Arabic characters need the bidi analysis
            boolean easy = true;
            for (int k = 0; k < paraLength; k++) {
                if (chs[k] >= '\u0590' && chs[k] <= '\u06ff') {
                    easy = false;
                    break;
                }
            }
            int dir;
            boolean mirrored;
            if (!easy) {
                // Values are Character.DIRECTIONALITY constants: 0 left-to-right, 1 right-to-left,
                // 2 Arabic letter, 3 European number, 4 European separator, 5 European terminator,
                // 6 Arabic number, 7 common separator, 10 paragraph separator, 11 segment
                // separator, 13 other neutral.
                AndroidCharacter.getDirectionalities(chs, chdirs, paraLength);
                // The paragraph direction follows the first 0 or 1 found. Other values are
                // skipped, and Arabic letters set dir to -1 in a later pass.
                dir = 1;
                for (int k = paraStart; k < paraEnd; k++) {
                    byte d = chdirs[k - paraStart];
                    if (d == 0) {
                        break;
                    }
                    if (d == 1) {
                        dir = -1;
                        break;
                    }
                }
                int paraLevel = dir == 1 ? 0 : 1;
                // Each Arabic-number entry takes the paragraph level at index 0 and the previous
                // entry's value elsewhere.
                for (int k = 0; k < paraLength; k++) {
                    if (chdirs[k] == 6) {
                        if (k == 0) {
                            chdirs[k] = (byte) paraLevel;
                        } else {
                            chdirs[k] = chdirs[k - 1];
                        }
                    }
                }
                // European numbers after an Arabic letter, with no 0 or 1 between them, become
                // Arabic numbers.
                byte lastStrong = (byte) paraLevel;
                for (int k = 0; k < paraLength; k++) {
                    byte d = chdirs[k];
                    if (d == 0 || d == 1 || d == 2) {
                        lastStrong = d;
                    } else if (d == 3 && lastStrong == 2) {
                        chdirs[k] = 6;
                    }
                }
                // Arabic letters fold into right-to-left and force dir to -1, even when the first
                // strong character was left-to-right.
                for (int k = 0; k < paraLength; k++) {
                    if (chdirs[k] == 2) {
                        chdirs[k] = 1;
                        dir = -1;
                    }
                }
                // A European separator between two European numbers joins them. A common separator
                // between two European numbers does the same, and one between two Arabic numbers
                // becomes an Arabic number. Only inner positions are checked, since each needs a
                // neighbour on both sides.
                int lastChar = paraLength - 1;
                for (int k = 1; k < lastChar; k++) {
                    byte d = chdirs[k];
                    byte prev = chdirs[k - 1];
                    byte after = chdirs[k + 1];
                    if (d == 4) {
                        if (prev == 3 && after == 3) {
                            chdirs[k] = 3;
                        }
                    } else if (d == 7) {
                        if (prev == 3 && after == 3) {
                            chdirs[k] = 3;
                        }
                        if (prev == 6 && after == 6) {
                            chdirs[k] = 6;
                        }
                    }
                }
                // Terminators directly after European numbers join them. The backward pass below
                // does the same for terminators before one, and turns the remaining terminators
                // and separators 4, 7, 10 and 11 into other neutral.
                boolean afterNumber = false;
                for (int k = 0; k < paraLength; k++) {
                    byte d = chdirs[k];
                    if (d == 3) {
                        afterNumber = true;
                    } else if (d == 5 && afterNumber) {
                        chdirs[k] = 3;
                    } else {
                        afterNumber = false;
                    }
                }
                boolean beforeNumber = false;
                for (int k = lastChar; k >= 0; k--) {
                    byte d = chdirs[k];
                    if (d == 3) {
                        beforeNumber = true;
                    } else if (d == 5) {
                        if (beforeNumber) {
                            chdirs[k] = 3;
                        } else {
                            chdirs[k] = 13;
                        }
                    } else {
                        if (d == 4 || d == 7 || d == 10 || d == 11) {
                            chdirs[k] = 13;
                        }
                        beforeNumber = false;
                    }
                }
                // European numbers take the level of the last 0 or 1 before them, starting from
                // the paragraph level, so no 3 remains after this pass.
                byte strong = (byte) paraLevel;
                for (int k = 0; k < paraLength; k++) {
                    byte d = chdirs[k];
                    if (d == paraLevel || d == 0 || d == 1) {
                        strong = d;
                    }
                    if (d == 3) {
                        chdirs[k] = strong;
                    }
                }
                // neutral runs take the direction of their surroundings when both sides agree
                byte prevStrong = (byte) paraLevel;
                for (int k = 0; k < paraLength; k++) {
                    byte d = chdirs[k];
                    if (d != 0 && d != 1) {
                        if (d != 3 && d != 6) {
                            // A neutral run extends to the next 0 or 1, and an Arabic number ends
                            // it counting as 1. If both sides match, the run takes that level,
                            // otherwise the paragraph level. Levels 1, 13, 13, 1 become all 1;
                            // levels 0, 13, 1 in a paragraph at level 0 give the neutral 0.
                            int end = k + 1;
                            byte nextStrong = (byte) paraLevel;
                            for (; end < paraLength; end++) {
                                nextStrong = chdirs[end];
                                if (nextStrong == 0 || nextStrong == 1) {
                                    break;
                                }
                                if (nextStrong == 3 || nextStrong == 6) {
                                    nextStrong = 1;
                                    break;
                                }
                            }
                            for (; k < end; k++) {
                                if (nextStrong == prevStrong) {
                                    chdirs[k] = prevStrong;
                                } else {
                                    chdirs[k] = (byte) paraLevel;
                                }
                            }
                            // k resumes at the closing strong entry, which the next pass uses as
                            // prevStrong.
                            k = end - 1;
                            continue;
                        }
                        prevStrong = 1;
                    } else {
                        prevStrong = d;
                    }
                }
                // Tabs and surrogate halves always take the paragraph level.
                for (int k = 0; k < paraLength; k++) {
                    char c = chs[k];
                    if (c == '\t' || c >= '\ud800' && c <= '\udfff') {
                        chdirs[k] = (byte) paraLevel;
                    }
                }
                // Characters under an ObjectSpan take the paragraph level and become U+FFFC in
                // chs, so the break rules see U+FFFC there. Indices outside the buffers are
                // skipped.
                if (isSpanned) {
                    Spanned objectSource = (Spanned) source;
                    ObjectSpan[] objectSpans = objectSource.getSpans(paraStart, paraEnd, ObjectSpan.class);
                    for (int k = 0; k < objectSpans.length; k++) {
                        int spanStart = objectSource.getSpanStart(objectSpans[k]);
                        int spanEnd = objectSource.getSpanEnd(objectSpans[k]);
                        for (; spanStart < spanEnd; spanStart++) {
                            int index = spanStart - paraStart;
                            if (index >= 0 && index < chdirs.length && index < chs.length) {
                                chdirs[index] = (byte) paraLevel;
                                chs[index] = '\ufffc';
                            }
                        }
                    }
                }
                mirrored = false;
                // Each maximal run of level 1 goes to AndroidCharacter.mirror, which swaps paired
                // characters in chs in place and returns true if it changed any.
                for (int k = 0; k < paraLength; k++) {
                    if (chdirs[k] == 1) {
                        int end;
                        for (end = k; end < paraLength && chdirs[end] == 1; end++) {
                        }
                        if (AndroidCharacter.mirror(chs, k, end - k)) {
                            mirrored = true;
                        }
                        k = end - 1;
                    }
                }
            } else {
                mirrored = false;
                dir = 1;
            }
            // When mirroring changed characters, measuring uses an OverlayCharSequence over source
            // built with chs for this paragraph. One wrapper is reused across paragraphs, and
            // sequence returns to source after each paragraph.
            if (mirrored) {
                if (altered == null) {
                    altered = OverlayCharSequence.wrap(source, chs, paraStart, paraEnd);
                } else {
                    altered.setRange(chs, paraStart, paraEnd);
                }
                sequence = altered;
            }
            if (firstWidth > outerWidth) {
                firstWidth = outerWidth;
            }
            // Break state: here is the current line start, fit is just past the last character
            // that fits, and ok is the last accepted break. The fit and ok metric sets hold the
            // extremes up to each, and w is the line width so far.
            int j = paraStart;
            int here = j;
            int ok = j;
            int fit = j;
            int fitTop = 0;
            int fitBottom = 0;
            int fitDescent = 0;
            int fitAscent = 0;
            int edgeReserve = 0;
            int okAscent = 0;
            int okDescent = 0;
            int okTop = 0;
            int okBottom = 0;
            float okWidth = 0.0F;
            float fitWidth = 0.0F;
            boolean lineHasTab = false;
            float w = 0.0F;
            int next;
            // Each pass measures one run with uniform MetricAffectingSpan styling, and plain text
            // is one run. Widths land at the front of widths and are copied to widths[paraLength +
            // offset]: with paraLength 10, the run at offsets 4 to 6 goes to indices 14 to 16.
            for (; j < paraEnd; j = next) {
                if (spanned == null) {
                    next = paraEnd;
                } else {
                    next = spanned.nextSpanTransition(j, paraEnd, MetricAffectingSpan.class);
                }
                if (spanned == null) {
                    // Plain text is measured with paint in one call, and the paint's metrics
                    // describe the whole paragraph.
                    paint.getTextWidths(sequence, j, next, widths);
                    System.arraycopy(widths, 0, widths, paraLength + (j - paraStart), next - j);
                    paint.getFontMetricsInt(fm);
                } else {
                    this.layoutPaint.baselineShift = 0;
                    SideNote note = activeFloat;
                    // When the float's own span is exactly this run, the shift is recomputed from
                    // the paragraph's margins. The box top becomes v minus objectMarginTop, the
                    // position before the object's top margin was added.
                    if (note != null && note.spanStart == j && note.spanEnd == next) {
                        float floatWidth = note.boxWidth;
                        if (note.leftAligned) {
                            if (leftMargin < floatWidth) {
                                pendingFloatShift = floatWidth - leftMargin;
                            } else {
                                pendingFloatShift = AppConfig.dipToPx(6.0F);
                            }
                        } else if (rightMargin < floatWidth) {
                            pendingFloatShift = floatWidth - rightMargin;
                        } else {
                            pendingFloatShift = AppConfig.dipToPx(6.0F);
                        }
                        activeFloat.topOffset = v - objectMarginTop;
                    }
                    // A run that is a single '\n' past offset 0 saves fm before measuring. Unless
                    // the text holds U+FFFC anywhere, those metrics are put back afterwards.
                    boolean newlineOnly = j > 0 && j < spanned.length() && next - j == 1 && spanned.charAt(j) == '\n';
                    if (newlineOnly) {
                        savedAscent = fm.ascent;
                        savedDescent = fm.descent;
                        this.savedTop = fm.top;
                        savedBottom = fm.bottom;
                    }
                    SpannedTextMeasurer.getStyledTextWidths(paint, this.layoutPaint, spanned, j, next, widths, fm);
                    // trailingExtra and leadingExtra are static fields on SpannedTextMeasurer and
                    // are cleared after every measurement.
                    SpannedTextMeasurer.trailingExtra = 0.0F;
                    SpannedTextMeasurer.leadingExtra = 0.0F;
                    System.arraycopy(widths, 0, widths, j - paraStart + paraLength, next - j);
                    TextPaint workPaint = this.layoutPaint;
                    // A negative baseline shift raises the text and extends ascent and top upward;
                    // a positive one extends descent and bottom.
                    int baselineShift = workPaint.baselineShift;
                    if (baselineShift < 0) {
                        fm.ascent += baselineShift;
                        fm.top += baselineShift;
                    } else {
                        fm.descent += baselineShift;
                        fm.bottom += baselineShift;
                    }
                    // a lone line break keeps the metrics of the text before it
                    if (newlineOnly && !hasObjectChar) {
                        fm.ascent = savedAscent;
                        fm.descent = savedDescent;
                        fm.top = this.savedTop;
                        fm.bottom = savedBottom;
                    }
                    // edgeReserve is half the width of 'A' in the current paint while the view
                    // says this paint needs trailing space (20 gives 10). It returns to 0 for runs
                    // that do not.
                    if (edgeReserve == 0) {
                        if (this.textView.needsTrailingSpace(workPaint)) {
                            edgeReserve = (int) (Layout.getDesiredWidth("A", this.layoutPaint) * 0.5F);
                        }
                    } else if (!this.textView.needsTrailingSpace(workPaint)) {
                        edgeReserve = 0;
                    }
                }
                // The bottom is capped at five times the font size in pixels and the top at its
                // negative, but only when the bottom exceeds the cap: a size of 40 caps both at
                // 200.
                int maxBottom = AppConfig.sizeToPx(AppConfig.fontSize) * 5;
                if (fm.bottom > maxBottom) {
                    fm.bottom = maxBottom;
                    if (fm.top < -maxBottom) {
                        fm.top = -maxBottom;
                    }
                }
                int top = fm.top;
                int bottom = fm.bottom;
                int ascent = fm.ascent;
                int descent = fm.descent;
                int segmentStart = j;
                for (; j < next; j++) {
                    // The float stops narrowing lines once v reaches its bottom.
                    if (pendingFloatShift > 0.0F) {
                        SideNote current = activeFloat;
                        if (v >= current.topOffset + current.boxHeight) {
                            pendingFloatShift = 0.0F;
                            activeFloat = null;
                        }
                    }
                    int charIndex = j - paraStart;
                    char ch = chs[charIndex];
                    // Newlines add no width, and a tab advances w to the next tab stop.
                    if (ch != '\n') {
                        if (ch == '\t') {
                            w = TextLayout.nextTab(sequence, paraStart, paraEnd, w, null);
                            lineHasTab = true;
                        } else {
                            float charWidth;
                            if (ch >= '\ud800' && ch <= '\udfff' && j + 1 < next) {
                                int codePoint = Character.codePointAt(chs, charIndex);
                                charWidth = codePoint >= TextLayout.MIN_EMOJI && codePoint <= TextLayout.MAX_EMOJI ? widths[charIndex + paraLength] : widths[charIndex + paraLength];
                            } else {
                                charWidth = widths[charIndex + paraLength];
                            }
                            w += charWidth;
                        }
                    }
                    // A character fits while w stays within the first-line width less the float
                    // shift and edge reserve: 500 - 90 - 10 leaves 400.
                    float availWidth = firstWidth;
                    float reserve = edgeReserve;
                    if (w <= availWidth - pendingFloatShift - reserve) {
                        // Fitting characters widen the fit metrics. Top and ascent are negative,
                        // so the minimum is kept; descent and bottom keep the maximum.
                        fit = j + 1;
                        if (top < fitTop) {
                            fitTop = top;
                        }
                        if (ascent < fitAscent) {
                            fitAscent = ascent;
                        }
                        if (descent > fitDescent) {
                            fitDescent = descent;
                        }
                        if (bottom > fitBottom) {
                            fitBottom = bottom;
                        }
                        fitOnly: {
                            // In break-every-character mode, a break is accepted after a space or
                            // tab, and after '/' or '-' not followed by a digit. After ':' or
                            // punctuation not preceded by a digit, it is accepted at the run end,
                            // or when the next character is not a digit, not a closing quote, and
                            // not a letter after '.'. It is also accepted between two characters
                            // from U+2E80 up that isIdeographic accepts, the second tested without
                            // non-starters.
                            if (AppConfig.breakEveryChar) {
                                breakHere: {
                                    if (!AppConfig.isBreakSpace(ch) && ch != '\t') {
                                        if (ch == ':' || AppConfig.isPunctuation(ch)) {
                                            int prev = j - 1;
                                            if (prev < here || !Character.isDigit(chs[prev - paraStart])) {
                                                if (fit >= next) {
                                                    break breakHere;
                                                }
                                                int after = fit - paraStart;
                                                if (!Character.isDigit(chs[after]) && !isClosingQuote(chs[after])
                                                        && (ch != '.' || !Character.isLetter(chs[after]))) {
                                                    break breakHere;
                                                }
                                            }
                                        }
                                        if ((ch != '/' && ch != '-' || fit < next && Character.isDigit(chs[fit - paraStart]))
                                                && (ch < '\u2e80' || !isIdeographic(ch, true) || fit >= next
                                                || !isIdeographic(chs[fit - paraStart], false))) {
                                            break fitOnly;
                                        }
                                    }
                                }
                                if (fitTop < okTop) {
                                    okTop = fitTop;
                                }
                                if (fitAscent < okAscent) {
                                    okAscent = fitAscent;
                                }
                                if (fitDescent > okDescent) {
                                    okDescent = fitDescent;
                                }
                                // Accepting a break folds the fit metrics into the ok metrics, so
                                // the ok values cover everything up to ok.
                                ok = fit;
                                if (fitBottom > okBottom) {
                                    okBottom = fitBottom;
                                }
                                okWidth = w;
                                fitWidth = w;
                                continue;
                            }
                            // In CJK mode, spaces, tabs, full-width punctuation, strict mode and a
                            // '/' or '-' without a digit after always accept. Otherwise a break is
                            // accepted when the next character is from U+2E80 up, not full-width
                            // punctuation, and Character.getType of ch is below DASH_PUNCTUATION.
                            // It is also accepted after an ideographic character whose successor
                            // is allowed at line start.
                            if (AppConfig.cjkLineBreak) {
                                breakAfter: {
                                    if (!AppConfig.isBreakSpace(ch) && !AppConfig.cjkStrict && (ch != '\t' && !AppConfig.isFullWidthPunct(ch)
                                            && (ch != '/' && ch != '-' || fit < next && Character.isDigit(chs[fit - paraStart])))) {
                                        if (fit < next) {
                                            int after = fit - paraStart;
                                            if (chs[after] >= '\u2e80' && !AppConfig.isFullWidthPunct(chs[after])
                                                    && Character.getType(ch) < Character.DASH_PUNCTUATION) {
                                                break breakAfter;
                                            }
                                        }
                                        if ((ch < '\u2e80' || !isIdeographic(ch, true) || fit >= next || AppConfig.isLineStartForbidden(chs[fit - paraStart]))
                                                && (!AppConfig.cjkStrict || !AppConfig.isLatinChar(ch) && (fit >= next || !AppConfig.isLatinChar(chs[fit - paraStart])))) {
                                            break fitOnly;
                                        }
                                    }
                                }
                                if (AppConfig.isLineStartForbidden(ch) && fit < next && chs[fit - paraStart] == '\uff02'
                                        && w + widths[charIndex + paraLength + 1] > availWidth - pendingFloatShift - reserve) {
                                    ok = fit - 2;
                                } else {
                                    ok = fit;
                                }
                                if (fitTop < okTop) {
                                    okTop = fitTop;
                                }
                                if (fitAscent < okAscent) {
                                    okAscent = fitAscent;
                                }
                                if (fitDescent > okDescent) {
                                    okDescent = fitDescent;
                                }
                                if (fitBottom > okBottom) {
                                    okBottom = fitBottom;
                                }
                                okWidth = w;
                                fitWidth = w;
                                continue;
                            }
                        }
                        // Without an accepted break only fit advances, leaving ok at the last
                        // accepted break.
                        fitWidth = w;
                    } else if (breakOnlyAtSpaces) {
                        if (ok != here) {
                            for (; ok < next && chs[ok - paraStart] == ' '; ok++) {
                            }
                            v = breakAndMeasureLine(source, here, ok, okAscent, okDescent, okTop, okBottom, v, spacingmult, spacingadd, chooseHt, chooseHtv, fm,
                                    lineHasTab, needMultiply, paraStart, chdirs, dir, easy, ok == bufend, includepad, trackpad, widths, paraStart, paraLength, where,
                                    ellipsizedWidth, okWidth, paint);
                            here = ok;
                        } else {
                            fit = j + 1;
                            if (top < fitTop) {
                                fitTop = top;
                            }
                            if (ascent < fitAscent) {
                                fitAscent = ascent;
                            }
                            if (descent > fitDescent) {
                                fitDescent = descent;
                            }
                            if (bottom > fitBottom) {
                                fitBottom = bottom;
                            }
                            fitWidth = w;
                        }
                    } else {
                        // Outside fallback mode, or with plainBreak, the line ends at the last
                        // accepted break after skipping spaces there, subject to the adjustments
                        // below. It is measured with the ok metrics and okWidth.
                        if ((!isFallbackEnabled() || plainBreak) && ok != here) {
                            for (; ok < next && chs[ok - paraStart] == ' '; ok++) {
                            }
                            // Outside CJK mode, or with cjkNoBacktrack, only the punctuation rule
                            // in the else branch applies.
                            if (AppConfig.cjkLineBreak && !AppConfig.cjkNoBacktrack) {
                                // keep trailing punctuation with the preceding characters
                                adjust: {
                                    if (!AppConfig.cjkStrict) {
                                        int prev = j - 1;
                                        if (prev > here) {
                                            // When the overflowing character and the one before it
                                            // are both CJK punctuation, the break shifts. It moves
                                            // forward by one when a third punctuation preceded by
                                            // an OTHER_LETTER comes before them, back by two when
                                            // an OTHER_LETTER precedes the pair, and back by one
                                            // otherwise.
                                            if (AppConfig.isCjkPunct(ch)) {
                                                int prevIndex = prev - paraStart;
                                                if (AppConfig.isCjkPunct(chs[prevIndex])) {
                                                    int twoBack = prevIndex - 2;
                                                    if (twoBack > 0 && AppConfig.isCjkPunct(chs[prevIndex - 1])
                                                            && Character.getType(chs[twoBack]) == Character.OTHER_LETTER) {
                                                        ok++;
                                                        break adjust;
                                                    }
                                                    if (--prevIndex > 0 && Character.getType(chs[prevIndex]) == Character.OTHER_LETTER) {
                                                        ok -= 2;
                                                        break adjust;
                                                    }
                                                    ok--;
                                                    break adjust;
                                                }
                                            }
                                            // Otherwise, when the character at ok is
                                            // OTHER_PUNCTUATION and the line has more than four
                                            // characters, the break moves back before it. It moves
                                            // by three when the two characters before are
                                            // punctuation too, to ok - 2 when only one is, and to
                                            // ok - 1 when the one before is OTHER_LETTER.
                                            if (ok > here + 4 && ok < source.length()
                                                    && Character.getType(source.charAt(ok)) == Character.OTHER_PUNCTUATION) {
                                                int before = ok - 1;
                                                int type = Character.getType(source.charAt(before));
                                                if (type == Character.OTHER_PUNCTUATION) {
                                                    before = ok - 2;
                                                    if (Character.getType(source.charAt(before)) == Character.OTHER_PUNCTUATION) {
                                                        ok -= 3;
                                                    } else {
                                                        ok = before;
                                                    }
                                                } else if (type == Character.OTHER_LETTER) {
                                                    ok = before;
                                                }
                                            }
                                        }
                                    }
                                }
                                // If the break sits three characters before the run end on a line
                                // longer than six, and the characters at ok and ok + 1 have type
                                // of at least DASH_PUNCTUATION, the break moves back. It goes to
                                // the latest OTHER_LETTER after here + 3 whose predecessor is an
                                // OTHER_LETTER or not opening punctuation. The next check does the
                                // same for a break two characters before the run end.
                                if (ok < source.length() && ok == next - 3 && next - here > 6
                                        && Character.getType(source.charAt(ok)) >= Character.DASH_PUNCTUATION
                                        && Character.getType(source.charAt(ok + 1)) >= Character.DASH_PUNCTUATION) {
                                    for (int k = ok - 2; k > here + 3; k--) {
                                        if (Character.getType(source.charAt(k)) == Character.OTHER_LETTER) {
                                            int before = k - 1;
                                            if (Character.getType(source.charAt(before)) == Character.OTHER_LETTER || !isOpeningPunct(source.charAt(before))) {
                                                ok = k;
                                                break;
                                            }
                                        }
                                    }
                                }
                                if (ok < source.length() && ok == next - 2 && next - here > 5
                                        && Character.getType(source.charAt(ok)) >= Character.DASH_PUNCTUATION) {
                                    for (int k = ok - 1; k > here + 3; k--) {
                                        if (Character.getType(source.charAt(k)) == Character.OTHER_LETTER) {
                                            int before = k - 1;
                                            if (Character.getType(source.charAt(before)) == Character.OTHER_LETTER || !isOpeningPunct(source.charAt(before))) {
                                                ok = k;
                                                break;
                                            }
                                        }
                                    }
                                }
                            } else if (AppConfig.isPunctuation(ch)) {
                                // When the overflowing character is punctuation and the word at ok
                                // is one character followed by a space or newline, the break moves
                                // back to the start of the preceding word, never before here + 4.
                                // For "aaaa bb c " with here 0, ok 8 moves to 5, the first 'b'.
                                int limit = here + 3;
                                if (ok > limit) {
                                    int okIndex = ok - paraStart;
                                    if (chs[okIndex - 1] == ' ' && chs[okIndex - 2] != ' ' && ok < next) {
                                        okIndex++;
                                        if (chs[okIndex] == '\n' || chs[okIndex] == ' ') {
                                            ok -= 2;
                                            for (; ok > limit && chs[ok - paraStart] != ' '; ok--) {
                                            }
                                            ok++;
                                        }
                                    }
                                }
                            }
                            v = breakAndMeasureLine(source, here, ok, okAscent, okDescent, okTop, okBottom, v, spacingmult, spacingadd, chooseHt, chooseHtv, fm,
                                    lineHasTab, needMultiply, paraStart, chdirs, dir, easy, ok == bufend, includepad, trackpad, widths, paraStart, paraLength, where,
                                    ellipsizedWidth, okWidth, paint);
                        } else if (fit != here) {
                            chooseEnd: {
                                if (isFallbackEnabled() && !plainBreak) {
                                    int prev = j - 1;
                                    boolean breakable = prev < here;
                                    if (!breakable) {
                                        char before = chs[prev - paraStart];
                                        breakable = !((before == '"' || before == '\'' || before == '.')
                                                && (Character.isLetter(ch) || Character.getType(ch) == Character.OTHER_LETTER))
                                                && before != '\u2019' && !isOpeningPunct(before)
                                                && (!Character.isDigit(ch) || !Character.isDigit(before));
                                        if (breakable && (ch == '\u2019' || ch == '\'' || ch == '.')) {
                                            int after = j + 1;
                                            if (after < next) {
                                                char following = chs[after - paraStart];
                                                if (Character.isLetter(following) || Character.getType(following) == Character.OTHER_LETTER) {
                                                    breakable = false;
                                                }
                                            }
                                        }
                                    }
                                    if (breakable) {
                                        int last;
                                        for (last = fit - 1; last >= here && chs[last - paraStart] == ' '; last--) {
                                        }
                                        int afterLast = last + 1;
                                        boolean closedAfter = afterLast < next && isClosingQuote(chs[afterLast - paraStart]);
                                        int lastIndex = last - paraStart;
                                        if (!closedAfter && lastIndex >= 0 && lastIndex < chs.length
                                                && (chs[lastIndex] == '\u2019' || chs[lastIndex] == ':' || AppConfig.isPunctuation(chs[lastIndex]))) {
                                            setLineEndChar(this.lineCount, chs[lastIndex]);
                                            for (; fit < next && chs[fit - paraStart] == ' '; fit++) {
                                            }
                                            ok = fit;
                                        } else {
                                            // Otherwise the first character past fit, after
                                            // spaces, is tried as part of this line, so ok starts
                                            // at fit + 1.
                                            for (; fit < next && chs[fit - paraStart] == ' '; fit++) {
                                            }
                                            int fitIndex = fit - paraStart;
                                            char first = chs[fitIndex];
                                            ok = fit + 1;
                                            boolean closingNext = ok < next && isClosingQuote(chs[ok - paraStart]);
                                            markBreakChar: {
                                                // Punctuation, ':', or a closing quote not followed
                                                // by punctuation is pulled onto this line and
                                                // recorded when no closing quote follows it and it
                                                // has no digit on either side. A '/' or '-' not
                                                // followed by a digit is pulled on the same way.
                                                if (!closingNext && (first == ':' || AppConfig.isPunctuation(first)
                                                        || isClosingQuote(first) && (ok >= next || !AppConfig.isPunctuation(chs[ok - paraStart])))) {
                                                    int beforeFit = fit - 1;
                                                    if ((beforeFit < here || !Character.isDigit(chs[beforeFit - paraStart]))
                                                            && (ok >= next || !Character.isDigit(chs[ok - paraStart]))) {
                                                        break markBreakChar;
                                                    }
                                                }
                                                // Any other character normally starts the next line,
                                                // and when it is a letter a preceding ':',
                                                // punctuation, '/' or '-' is recorded. Some cases go
                                                // on to hyphenation instead: a letter or apostrophe
                                                // inside a word, and a closing quote followed by
                                                // punctuation, starting the line or after
                                                // punctuation. Punctuation followed by a closing
                                                // quote does too.
                                                if (first != '/' && first != '-'
                                                        || ok < next && Character.isDigit(chs[ok - paraStart])) {
                                                    hyphenate: {
                                                        if (!closingNext || !AppConfig.isPunctuation(first)) {
                                                            if (isClosingQuote(first)) {
                                                                if (ok < next && AppConfig.isPunctuation(chs[ok - paraStart])) {
                                                                    break hyphenate;
                                                                }
                                                                int beforeFit = fit - 1;
                                                                if (beforeFit < here || AppConfig.isPunctuation(chs[beforeFit - paraStart])) {
                                                                    break hyphenate;
                                                                }
                                                            }
                                                            if ((isApostrophe(first) || Character.isLetter(first) && !isIdeographic(first, true))
                                                                    && fit - 1 >= here) {
                                                                int beforeIndex = fitIndex - 1;
                                                                if (isApostrophe(chs[beforeIndex]) || Character.isLetter(chs[beforeIndex])
                                                                        && !isIdeographic(chs[beforeIndex], true)) {
                                                                    break hyphenate;
                                                                }
                                                            }
                                                            if (Character.isLetter(first) && fit - 1 >= here) {
                                                                fitIndex--;
                                                                if (chs[fitIndex] == ':' || AppConfig.isPunctuation(chs[fitIndex])
                                                                        || chs[fitIndex] == '/' || chs[fitIndex] == '-') {
                                                                    setLineEndChar(this.lineCount, chs[fitIndex]);
                                                                }
                                                            }
                                                            ok = fit;
                                                            break chooseEnd;
                                                        }
                                                    }
                                                    // split the word crossing the line end at a hyphenation point when it fits
                                                    int lineNumber = this.lineCount;
                                                    int lineBegin;
                                                    // lineBegin is 0 for the first line and otherwise
                                                    // the end of the previous line, used as an absolute
                                                    // offset.
                                                    if (lineNumber == 0) {
                                                        lineBegin = 0;
                                                    } else {
                                                        lineNumber--;
                                                        lineBegin = getLineEnd(lineNumber);
                                                    }
                                                    int wordEnd;
                                                    for (wordEnd = fit; wordEnd < paraEnd && wordEnd < next; wordEnd++) {
                                                        int index = wordEnd - paraStart;
                                                        if (chs[index] == ' ' || chs[index] == '\n' || isIdeographic(chs[index], true)) {
                                                            break;
                                                        }
                                                    }
                                                    // Hyphenation is tried only when the word end lies
                                                    // less than twice as far from lineBegin as fit:
                                                    // lineBegin 0 and fit 30 qualify with a word end of
                                                    // 45 but not of 60.
                                                    if (wordEnd - lineBegin < (fit - lineBegin) * 2) {
                                                        int wordStart;
                                                        for (wordStart = fit; wordStart >= paraStart && wordStart >= here; wordStart--) {
                                                            int index = wordStart - paraStart;
                                                            if (chs[index] == ' ' || isIdeographic(chs[index], true)) {
                                                                break;
                                                            }
                                                        }
                                                        wordStart++;
                                                        WordSpan word = new WordSpan(chs, wordStart - paraStart, wordEnd - wordStart);
                                                        String lineText = new String(chs, lineBegin - paraStart, wordStart - lineBegin);
                                                        // room is the width left after the text before the
                                                        // word. A word longer than three characters is split
                                                        // only when room holds at least two space widths.
                                                        double room = availWidth - pendingFloatShift - reserve - Layout.getDesiredWidth(lineText, this.layoutPaint);
                                                        if (word.length > 3 && room >= spaceWidth * 2.0F) {
                                                            HyphenationResult points = Hyphenator.getInstance().hyphenate(word);
                                                            int hyphenAt = word.length;
                                                            boolean hasHyphen = false;
                                                            // A word containing '-' past its first character
                                                            // breaks after its last '-' when the part before it
                                                            // fits. Otherwise the last allowed hyphenation point
                                                            // whose prefix fits in room is used. Either way 45
                                                            // ('-') is recorded as the line end character. With
                                                            // no usable point, the line breaks before the word.
                                                            for (int cut = hyphenAt - 1; cut > 0; cut--) {
                                                                if (word.chars[word.start + cut] == '-') {
                                                                    hasHyphen = true;
                                                                    hyphenAt = cut;
                                                                    break;
                                                                }
                                                            }
                                                            if (!hasHyphen) {
                                                                int cut;
                                                                for (cut = word.length - 1; cut > 0; cut--) {
                                                                    if (points.isAllowed(cut)
                                                                            && Layout.getDesiredWidth(word.toString(), 0, cut, this.layoutPaint) <= room) {
                                                                        break;
                                                                    }
                                                                }
                                                                if (cut > 0) {
                                                                    wordStart += cut;
                                                                    setLineEndChar(this.lineCount, 45);
                                                                }
                                                            } else if (room >= Layout.getDesiredWidth(new String(word.chars, word.start, hyphenAt), this.layoutPaint)) {
                                                                wordStart = wordStart + hyphenAt + 1;
                                                                setLineEndChar(this.lineCount, 45);
                                                            }
                                                        }
                                                        // fit moves to the chosen split, and fitWidth is
                                                        // adjusted from w by the width of the last character
                                                        // between them.
                                                        if (wordStart < fit) {
                                                            for (int k = wordStart; k < fit; k++) {
                                                                fitWidth = w - widths[k - paraStart + paraLength];
                                                            }
                                                        } else if (wordStart > fit) {
                                                            for (; fit < wordStart; fit++) {
                                                                fitWidth = w + widths[fit - paraStart + paraLength];
                                                            }
                                                        }
                                                        fit = wordStart;
                                                    }
                                                    // A line holds at least one character, so an empty
                                                    // result takes the character at here.
                                                    if (fit == here) {
                                                        fitWidth = w + widths[fit - paraStart + paraLength];
                                                        fit++;
                                                    }
                                                    // The current run's metrics are folded in because
                                                    // the moved break may include characters from this
                                                    // run.
                                                    if (top < fitTop) {
                                                        fitTop = top;
                                                    }
                                                    fitDescent = descent > fitDescent ? descent : fitDescent;
                                                    fitAscent = ascent < fitAscent ? ascent : fitAscent;
                                                    fitBottom = bottom > fitBottom ? bottom : fitBottom;
                                                    ok = fit;
                                                    break chooseEnd;
                                                }
                                            }
                                            // Reached for pulled-on punctuation, closing quotes,
                                            // or a bare '/' or '-': the character is recorded, and
                                            // spaces after it are skipped.
                                            setLineEndChar(this.lineCount, first);
                                            for (; ok < next && chs[ok - paraStart] == ' '; ok++) {
                                            }
                                        }
                                    } else if (ok - here <= 1) {
                                        ok = fit;
                                    }
                                } else {
                                    // Outside the fallback rules, with no accepted break, the line
                                    // ends at fit.
                                    ok = fit;
                                }
                            }
                            v = breakAndMeasureLine(source, here, ok, fitAscent, fitDescent, fitTop, fitBottom, v, spacingmult, spacingadd, chooseHt, chooseHtv, fm,
                                    lineHasTab, needMultiply, paraStart, chdirs, dir, easy, ok == bufend, includepad, trackpad, widths, paraStart, paraLength, where,
                                    ellipsizedWidth, fitWidth, paint);
                        } else {
                            // not even one character fits: put a single character on the line
                            MRTextView measureView = this.textView;
                            TextPaint workPaint = this.layoutPaint;
                            ok = here + 1;
                            // The single character is measured on its own with measureMetrics, and
                            // its own width is passed as the line width.
                            TextLayout.measureMetrics(measureView, paint, workPaint, source, here, ok, fm, lineHasTab, null);
                            int charAscent = fm.ascent;
                            int charDescent = fm.descent;
                            int charTop = fm.top;
                            int charBottom = fm.bottom;
                            boolean lastLine = ok == bufend;
                            v = breakAndMeasureLine(source, here, ok, charAscent, charDescent, charTop, charBottom, v, spacingmult, spacingadd,
                                    chooseHt, chooseHtv, fm, lineHasTab, needMultiply, paraStart, chdirs, dir, easy, lastLine, includepad, trackpad, widths, paraStart, paraLength,
                                    where, ellipsizedWidth, widths[here - paraStart], paint);
                        }
                        // If the break lies before this run's start, next becomes ok so the outer
                        // loop re-measures from there: a run starting at 50 with ok 47 restarts at
                        // 47. Otherwise j becomes ok - 1, and the loop increment resumes at ok.
                        if (ok < segmentStart) {
                            next = ok;
                            j = next;
                        } else {
                            j = ok - 1;
                        }
                        here = ok;
                        fit = ok;
                        // Lines after the first use restWidth, without indent or right indent, and
                        // every width and metric accumulator restarts.
                        if (restWidth > outerWidth) {
                            firstWidth = outerWidth;
                        } else {
                            firstWidth = restWidth;
                        }
                        w = 0.0F;
                        fitTop = 0;
                        fitBottom = 0;
                        fitDescent = 0;
                        fitAscent = 0;
                        okTop = 0;
                        okBottom = 0;
                        okAscent = 0;
                        okDescent = 0;
                    }
                }
            }
            // Text left after the last break becomes the paragraph's final line. If no character
            // reached the fit metrics, the paint's own metrics are used.
            if (paraEnd != here) {
                if ((fitTop | fitBottom | fitDescent | fitAscent) == 0) {
                    paint.getFontMetricsInt(fm);
                    fitTop = fm.top;
                    fitBottom = fm.bottom;
                    fitAscent = fm.ascent;
                    fitDescent = fm.descent;
                }
                v = breakAndMeasureLine(source, here, paraEnd, fitAscent, fitDescent, fitTop, fitBottom, v, spacingmult, spacingadd, chooseHt, chooseHtv, fm, lineHasTab, needMultiply, paraStart, chdirs,
                        dir, easy, paraEnd == bufend, includepad, trackpad, widths, paraStart, paraLength, where, ellipsizedWidth, w, paint);
            }
            // The bottom margin applies only when the block span ended at this paragraph's end.
            if (paraEnd == marginBottomEnd) {
                v += marginBottom;
            }
            if (paraEnd == bufend) {
                break;
            }
            MRTextView limitView = this.textView;
            // With a line limit set, layout stops once lineCount exceeds maxLines. The check runs
            // only between paragraphs.
            if (limitView.limitLines) {
                int maxLines = limitView.maxLines;
                if (maxLines > 0 && this.lineCount > maxLines) {
                    AppConfig.log("mLineCount > tv.maxLines, break");
                    break;
                }
            }
            // The next paragraph starts after this one with the unmirrored source, and the next
            // newline search begins at paraStart.
            sequence = source;
            paraStart = paraEnd;
            newline = paraStart;
            paraEnd = bufend;
            floatMargin = marginBottom;
        }
        // Empty text, or text ending in '\n', gets one more empty line at bufend with the paint's
        // metrics, marked last so padding applies. Its returned top is not kept.
        if (bufend == bufstart || source.charAt(bufend - 1) == '\n') {
            paint.getFontMetricsInt(fm);
            breakAndMeasureLine(source, bufend, bufend, fm.ascent, fm.descent, fm.top, fm.bottom, v, spacingmult, spacingadd, null,
                    null, fm, false, needMultiply, bufend, chdirs, 1, true, true, includepad, trackpad, widths, bufstart, 0, where,
                    ellipsizedWidth, 0.0F, paint);
        }
        this.textView.layoutState = 2;
    }

    /**
     * Returns true for fixed code ranges starting at 11904 (U+2E80). In 12288 plus 12352 to 12447,
     * and in 12448 to 12543, listed characters return false when includeNonStarters is false.
     * Callers pass false when testing the character that would start the next line.
     */
    private static final boolean isIdeographic(char c, boolean includeNonStarters) {
        if (c >= 11904 && c <= 12031) {
            return true;
        }
        if (c == 12288 || (c >= 12352 && c <= 12447)) {
            if (includeNonStarters) {
                return true;
            }
            return (c == 12353 || c == 12355 || c == 12357 || c == 12359 || c == 12361 || c == 12387 || c == 12419 || c == 12421 || c == 12423 || c == 12430 || c == 12437 || c == 12438 || c == 12443 || c == 12444 || c == 12445 || c == 12446) ? false : true;
        } else if (c >= 12448 && c <= 12543) {
            if (includeNonStarters) {
                return true;
            }
            return (c == 12448 || c == 12449 || c == 12451 || c == 12453 || c == 12455 || c == 12457 || c == 12483 || c == 12515 || c == 12517 || c == 12519 || c == 12526 || c == 12533 || c == 12534 || c == 12539 || c == 12540 || c == 12541 || c == 12542) ? false : true;
        } else if (c >= '㐀' && c <= 19893) {
            return true;
        } else {
            if (c >= 19968 && c <= 40891) {
                return true;
            }
            if (c >= 63744 && c <= 64217) {
                return true;
            }
            if (c >= 40960 && c <= 42127) {
                return true;
            }
            if (c >= 42128 && c <= 42191) {
                return true;
            }
            if (c >= 65122 && c <= 65126) {
                return true;
            }
            if (c < 65296 || c > 65305) {
                return false;
            }
            return true;
        }
    }

    /**
     * Matches '(', '<', '[', '{' and a fixed set of code points. The fallback break test refuses a
     * break right after any of them.
     */
    private boolean isOpeningPunct(char c) {
        if (c == 8220 || c == 8216 || c == 8222 || c == '(' || c == '<' || c == '[' || c == '{' || c == 187 || c == 8250 || c == 171 || c == 8249 || c == 12298 || c == 12296 || c == 65288 || c == 12300 || c == '[' || c == '{') {
            return true;
        }
        return false;
    }
}
