/*
 * Custom view that lays its text out with a DynamicTextLayout and draws through that layout. The
 * layout is built lazily: onMeasure creates or rebuilds it when the width changes, onDraw and
 * onPreDraw create it if missing, and size, spacing, scale and typeface setters rebuild it only
 * once one exists. With standalone cleared, the view depends on ActivityTxt.instance and reuses
 * AppConfig.mainTextView's layout. Content larger than the view triggers a one-shot pre-draw
 * scroll matching the first line's alignment.
 */
package com.dalvorio.staticlayout;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Scroller;

import com.dalvorio.seekbooks.ActivityTxt;
import com.brirator.aaa.AppConfig;
import com.brirator.aaa.FileUtils2;

import java.util.Objects;

public class MyTextView extends View implements ViewTreeObserver.OnPreDrawListener {
    public static enum BufferType {
        NORMAL, SPANNABLE, EDITABLE
    }
    /**
     * IDLE means the pre-draw listener is not registered, PENDING means an alignment scroll is
     * due, DONE means it stays registered but idle until rescheduled.
     */
    private static final int STATE_DONE = 2;
    private static final int STATE_IDLE = 0;
    private static final int STATE_PENDING = 1;


    public int mode;
    private TextPaint textPaint;
    private CharSequence text;
    private float shadowRadius, shadowDx, shadowDy;
    private TextLayout layout, secondaryLayout;
    private boolean textScaleXSet;
    private ColorStateList textColors, linkColors;
    private int currentColor;
    private int preDrawState = STATE_IDLE;
    /**
     * In split mode onMeasure compares these with the new width and the text's hash; a match in
     * both keeps the current layout.
     */
    public int cachedWidth;
    public int cachedTextHash;
    public boolean reflowPending;
    /**
     * When false, layout creation is tied to ActivityTxt.instance and the view borrows
     * AppConfig.mainTextView's layout.
     */
    public boolean standalone = true;
    
    public Paint drawPaint;

    public float spacingMultiplier = 1.0f;
    public float spacingAdd = 0.0f;
    /**
     * Line limits used by computeHeight and onMeasure; the defaults impose none.
     */
    private int maxLine = Integer.MAX_VALUE;
    private int minLines = 0;

    private Scroller scroller = null;

    public MyTextView(Context context) {
        this(context, null);
    }

    public MyTextView(Context context, AttributeSet attrset) {
        this(context, attrset, android.R.attr.textViewStyle);
    }

    public MyTextView(Context context, AttributeSet attrset, int defStyle) {
        super(context, attrset, defStyle);
        drawPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        text = "";
        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

        setTextColor(ColorStateList.valueOf(Color.BLACK));
        setRawTextSize(15);
    }

    static {
        Paint p = new Paint();
        p.setAntiAlias(true);
        p.measureText("H");
    }

    /**
     * Scrolls so the first line shows according to its alignment and direction, and resets
     * vertical scroll to 0. Centered example: a line spanning 10..110 in a 200px view fits, so
     * scrollX = (110+10)/2 - 100 = -40. Otherwise the right edge is used for right-aligned
     * left-to-right text and for right-to-left text that isn't right-aligned, the left edge in
     * other cases. Returns true only if the position changed.
     */
    private boolean scrollToAlignment() {
        TextLayout.Alignment align = layout.getParagraphAlignment(0);
        int dir = layout.getLineDirection(0);
        int hspace = getRight() - getLeft();

        int initialScrollX;

        if (align == TextLayout.Alignment.ALIGN_CENTER) {
            initialScrollX = (int) Math.floor(layout.getLineLeft(0));
            int lineRight = (int) Math.ceil(layout.getLineRight(0));
            if (lineRight - initialScrollX < hspace) {
                initialScrollX = (lineRight + initialScrollX) / 2 - hspace / 2;
            } else if (dir < 0) {
                initialScrollX = lineRight - hspace;
            }
        } else if (TextLayout.isAlignedRight(align)) {
            if (dir >= 0) {
                initialScrollX = (int) Math.ceil(layout.getLineRight(0)) - hspace;
            } else {
                initialScrollX = (int) Math.floor(layout.getLineLeft(0));
            }
        } else if (dir < 0) {
            initialScrollX = (int) Math.ceil(layout.getLineRight(0)) - hspace;
        } else {
            initialScrollX = (int) Math.floor(layout.getLineLeft(0));
        }

        if (initialScrollX != getScrollX() || getScrollY() != 0) {
            scrollTo(initialScrollX, 0);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Rebuilds at the current layout width and requests a new measure only if the height changed,
     * else just redraws; needs a non-null layout. A non-standalone view whose activity is paused
     * while layoutWhilePaused is set rebuilds but skips both.
     */
    private void refreshLayout() {
        int w = layout.getLayoutWidth();
        int oldHeight = layout.getLayoutHeight();
        createLayout(w);

        boolean isBroken = !standalone && !FileUtils2.isNull(ActivityTxt.instance) &&
                ActivityTxt.instance.isPaused && AppConfig.layoutWhilePaused;
        if (isBroken) return;

        if (layout.getLayoutHeight() == oldHeight) {
            invalidate();
        } else {
            requestLayout();
            invalidate();
        }
    }

    /**
     * Height is the top of the line past the last, cut at maxLine plus bottom padding when limits
     * apply, grown by getLineHeight per line short of minLines, and at least the suggested
     * minimum. Example: 3 lines of 20px with minLines 5 give 60 + 2*20 = 100. A null layout gives
     * 0.
     */
    private int computeHeight(TextLayout textlayout, boolean byLimits) {

        if (textlayout == null)
            return 0;
        int lineCount = textlayout.getLineCount();
        int textheight = textlayout.getLineTop(lineCount);
        if (byLimits && lineCount > maxLine) {
            textheight = textlayout.getLineTop(maxLine) + textlayout.getBottomPadding();
            lineCount = maxLine;
        }
        if (lineCount < minLines) {
            textheight += (minLines - lineCount) * getLineHeight();
        }
        return Math.max(textheight, getSuggestedMinimumHeight());
    }

    private int getDesiredHeight() {
        return Math.max(computeHeight(layout, true), computeHeight(secondaryLayout, false));
    }

    /**
     * Text for which FileUtils2.hasText is false drops both layouts and asks for a new measure;
     * otherwise the existing layout is rebuilt in place.
     */
    private void relayout() {
        if (FileUtils2.hasText(text)) {
            refreshLayout();
        } else {
            clearLayouts();
            requestLayout();
            invalidate();
        }
    }

    /**
     * Registers this view as pre-draw listener at most once; later calls just re-arm it from DONE
     * to PENDING.
     */
    private void scheduleOnPreDraw() {
        ViewTreeObserver obs = getViewTreeObserver();
        if (obs == null) {
            return;
        }

        if (preDrawState == STATE_IDLE) {
            obs.addOnPreDrawListener(this);
            preDrawState = STATE_PENDING;
        } else if (preDrawState == STATE_DONE) {
            preDrawState = STATE_PENDING;
        }
    }

    /**
     * Resolves text and link colors for the drawable state, defaulting to 0, and redraws only if
     * either changed; onDraw paints with currentColor.
     */
    private void updateColors() {
        boolean colorsChanged = false;
        int textColor = textColors.getColorForState(getDrawableState(), 0);
        if (textColor != currentColor) {
            currentColor = textColor;
            colorsChanged = true;
        }

        if (linkColors != null) {
            int linkColor = linkColors.getColorForState(getDrawableState(), 0);
            if (linkColor != textPaint.linkColor) {
                textPaint.linkColor = linkColor;
                colorsChanged = true;
            }
        }

        if (colorsChanged) {
            invalidate();
        }
    }

    private void setRawTextSize(float size) {
        if (size != textPaint.getTextSize()) {
            textPaint.setTextSize(size);
            if (layout != null) {
                relayout();
            }
        }
    }

    public void relayoutToWidth() {
        int w = getRight() - getLeft();
        createLayout(w < 0 ? 0 : w);
    }

    @Override
    protected int computeHorizontalScrollRange() {
        return (layout != null) ? layout.getLayoutWidth() : super.computeHorizontalScrollRange();
    }

    @Override
    public void computeScroll() {
        if (scroller != null && scroller.computeScrollOffset())
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
    }

    @Override
    protected int computeVerticalScrollExtent() {
        return getHeight();
    }

    @Override
    protected int computeVerticalScrollRange() {
        return (layout != null) ? layout.getLayoutHeight() : super.computeVerticalScrollRange();
    }

    public int getLineBounds(int line, Rect bounds) {
        int baseline;
        if (layout == null) {
            baseline = 0;
            if (bounds != null) {
                bounds.set(0, 0, 0, 0);
            }
        } else {
            baseline = layout.getLineBounds(line, bounds);
            if (bounds != null) {
                bounds.offset(0, 0);
            }
        }
        return baseline;
    }

    /**
     * Non-standalone views build nothing while ActivityTxt.instance is missing, finishing, or
     * paused with layoutWhilePaused off, keeping the old, possibly null, layout; a secondary view
     * then shares the main view's layout object.
     */
    protected void createLayout(int wantWidth) {
        int width = wantWidth < 0 ? 0 : wantWidth;

        if (!standalone) {
            if (ActivityTxt.instance == null || ActivityTxt.instance.isFinishing())
                return;
            if (ActivityTxt.instance.isPaused && !AppConfig.layoutWhilePaused)
                return;
        }

        if (!standalone && AppConfig.mainTextView != null && this != AppConfig.mainTextView  && AppConfig.mainTextView.getLayout() != null) {
            layout = AppConfig.mainTextView.getLayout();
            return;
        }

        layout = new DynamicTextLayout(this,text, textPaint,width, TextLayout.Alignment.ALIGN_LEFT,
            spacingMultiplier, spacingAdd, true);
    }

    public void clearLayouts() {
        secondaryLayout = null;
        layout = null;
    }

    @Override
    public int getBaseline() {
        return (layout == null) ? super.getBaseline() : layout.getLineBaseline(0);
    }

    public TextLayout getLayout() {
        return layout;
    }

    public int getLineCount() {
        return (layout != null) ? layout.getLineCount() : 0;
    }

    /**
     * Example: 20px font line spacing with multiplier 1.5 and add 2 rounds to 32. Zero or negative
     * results fall back to AppConfig.fontSize converted from dp.
     */
    public int getLineHeight() {
        int height = Math.round(textPaint.getFontMetricsInt(null) *
                spacingMultiplier + spacingAdd);
        if (height <= 0)
            height = AppConfig.dpToPx(AppConfig.fontSize);
        return height;
    }

    public TextPaint getPaint() {
        return textPaint;
    }

    public CharSequence getText() {
        return text;
    }

    public float getTextScaleX() {
        return textPaint.getTextScaleX();
    }

    public float getTextSize() {
        return textPaint.getTextSize();
    }

    public Typeface getTypeface() {
        return textPaint.getTypeface();
    }

    public void setLineSpacing(float add, float mult) {
        spacingMultiplier = mult;
        spacingAdd = add;
        if (layout != null) {
            relayout();
        }
    }

    public void setShadow(float radius, float dx, float dy, int color) {
        textPaint.setShadowLayer(radius, dx, dy, color);
        shadowRadius = radius;
        shadowDx = dx;
        shadowDy = dy;

        invalidate();
    }

    /**
     * A single color also replaces the link colors, picking one of two fixed values by whether
     * AppConfig.themeColor is dark.
     */
    public void setTextColor(int color) {
        textColors = ColorStateList.valueOf(color);
        int lightTextColor = AppConfig.isDarkColor(AppConfig.themeColor) ? 0xffa0a0ff : 0xff6060e4;
        linkColors = ColorStateList.valueOf(lightTextColor);
        updateColors();
    }


    public void setTextColor(ColorStateList colors) {
        Objects.requireNonNull(colors);
        textColors = colors;
        updateColors();
    }

    /**
     * Marks the scale as explicit so setText stops resetting it to 1.0.
     */
    public void setTextScaleX(float size) {
        if (size != textPaint.getTextScaleX()) {
            textScaleXSet = true;
            textPaint.setTextScaleX(size);
            if (layout != null) {
                relayout();
            }
        }
    }

    public void setTextSize(float size) {
        // Unit 2 is TypedValue.COMPLEX_UNIT_SP, so size is in scaled pixels.
        setTextSizeUnit(2, size);
    }

    public void setTextSizeUnit(int unit, float size) {
        Context c = getContext();
        Resources r = (c == null) ? Resources.getSystem() : c.getResources();
        setRawTextSize(TypedValue.applyDimension(unit, size, r.getDisplayMetrics()));
    }

    public void setTypeface(Typeface tf) {
        if (textPaint.getTypeface() != tf) {
            textPaint.setTypeface(tf);
            if (layout != null) {
                relayout();
            }
        }
    }

    /**
     * Positive styles derive a typeface with that style and fake what it lacks: bold via fake-bold
     * text, italic via a -0.25 skew. Example: style 3 on a family with only bold gives need 2, so
     * just the skew is added. Style 0 or less clears both fakes.
     */
    public void setTypefaceStyle(Typeface tf, int style) {
        if (style > 0) {
            if (tf == null) {
                tf = Typeface.defaultFromStyle(style);
            } else {
                tf = Typeface.create(tf, style);
            }
            setTypeface(tf);
            int typefaceStyle = tf != null ? tf.getStyle() : 0;
            int need = style & ~typefaceStyle;
            textPaint.setFakeBoldText( (need & 1) != 0);
            textPaint.setTextSkewX( (need & 2) != 0 ? -0.25f : 0);
        } else {
            textPaint.setFakeBoldText(false);
            textPaint.setTextSkewX(0);
            setTypeface(tf);
        }
    }

    /**
     * Builds a missing layout first, then paints with currentColor and the drawable state. The
     * layout gets this view as host, which the cast requires to be an MRTextView; exceptions while
     * drawing, including a layout still missing, are logged.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int textColor = currentColor;

        if (layout == null)
            relayoutToWidth();
        TextLayout layout = this.layout;

        textPaint.setColor(textColor);
        textPaint.drawableState = getDrawableState();

        try {
            layout.hostView = (MRTextView) this;
            layout.draw(canvas, null, drawPaint, 0);
        } catch (Exception e) {
            AppConfig.logError(e);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec,
                             int heightMeasureSpec) {
        int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
        int w = View.MeasureSpec.getSize(widthMeasureSpec);
        int h = View.MeasureSpec.getSize(heightMeasureSpec);

        // recreate layout only when width changed
        if (layout == null) {
            createLayout(w);
        } else if (layout.getLayoutWidth() == w) {
        } else {
            // A new width does not always rebuild: within 300 ms of ActivityTxt's last click the
            // old layout stays; in split mode with lines laid out it rebuilds only if width or
            // text hash differ from the cached ones and the width is at most half the content
            // layout's width plus 2.
            boolean recreate = false;
            if (ActivityTxt.instance != null && SystemClock.elapsedRealtime() - ActivityTxt.instance.lastClickTime < 300) {
                // keep the current layout
            } else if (AppConfig.isSplitMode() && getLayout().getLineCount() > 0) {
                if (cachedWidth != w || cachedTextHash != text.hashCode()) {
                    if (AppConfig.contentLayout==null || w <= AppConfig.contentLayout.getWidth()/2+2)
                        recreate = true;
                }
            } else {
                recreate = true;
            }

            if (recreate) {
                if (this instanceof MRTextView) {
                    MRTextView v = (MRTextView) this;
                    v.beforeRelayout();
                }

                createLayout(w);
            }
        }

        // UNSPECIFIED takes the desired height; AT_MOST caps it at the spec size.
        if (heightMode != View.MeasureSpec.EXACTLY) {
            int desired = getDesiredHeight();
            h = desired;

            if (heightMode == View.MeasureSpec.AT_MOST) {
                h = Math.min(desired, View.MeasureSpec.getSize(heightMeasureSpec));
            }
        }

        // Content larger than the visible area, counted up to maxLine, arms the pre-draw alignment
        // scroll; otherwise the scroll resets to the origin.
        if (layout != null) {
            int trueheight = h;
            if (layout.getLineCount() > maxLine) {
                trueheight = Math.min(h, layout.getLineTop(maxLine));
            }

            if (layout.getLayoutWidth() > w || layout.getLayoutHeight() > trueheight) {
                scheduleOnPreDraw();
            } else {
                scrollTo(0, 0);
            }
        }
        setMeasuredDimension(w, h);
    }

    @Override
    public boolean onPreDraw() {
        // Runs once per scheduling; returning false when the scroll moved cancels this frame so it
        // redraws at the new position.
        if (preDrawState != STATE_PENDING) {
            return true;
        }

        if (layout == null)
            relayoutToWidth();

        boolean needed = scrollToAlignment();
        preDrawState = STATE_DONE;
        return !needed;
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        // Changed padding discards the layouts so the next measure or draw rebuilds them.
        if (left != getPaddingLeft() || right != getPaddingRight()
                || top != getPaddingTop() || bottom != getPaddingBottom()) {
            clearLayouts();
        }
        super.setPadding(left, top, right, bottom);
        invalidate();
    }

    /**
     * Null becomes empty text and scale resets to 1.0 unless set explicitly. A non-standalone
     * secondary view adopts the main view's layout and height; otherwise only an existing layout
     * is rebuilt, else layout waits for the next measure or draw.
     */
    public void setText(CharSequence text) {
        if (text == null)
            text = "";

        if (!textScaleXSet)
            textPaint.setTextScaleX(1.0f);

        this.text = text;

        if (!standalone && AppConfig.mainTextView != null && this != AppConfig.mainTextView && AppConfig.mainTextView.getLayout() != null) {
            layout = AppConfig.mainTextView.getLayout();
            AppConfig.setViewHeight(this, AppConfig.mainTextView.getHeight());
            return;
        }

        if (layout != null) {
            refreshLayout();
        }
    }
}
