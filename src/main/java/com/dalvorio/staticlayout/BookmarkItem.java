/*
 * Draws, after normal TextView rendering and only when drawEnabled is set, an underline beneath
 * the characters between startOffset and endOffset. Each laid-out line is clipped to that range,
 * measured with the view's paint and underlined at its own baseline; any error while drawing is
 * logged instead of thrown.
 */
package com.dalvorio.staticlayout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.util.AttributeSet;
import android.widget.TextView;

import com.brirator.aaa.AppConfig;

public class BookmarkItem extends TextView {
    public int startOffset;
    public int endOffset;
    public boolean drawEnabled;

    public BookmarkItem(Context context) {
        super(context);
    }

    public BookmarkItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BookmarkItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!drawEnabled) return;

        try {
            for (int i = 0; i < getLineCount(); i++) {
                int baseline = getLineBounds(i, null);
                int lineStart = getLayout().getLineStart(i);
                int lineEnd = getLayout().getLineEnd(i);
                // getLineEnd points one past the line's last character; on every line but the last
                // it is pulled back one, so a wrapped line's trailing character is left out of
                // both the range test and the underline.
                if (i < getLineCount()-1) lineEnd--;
                // Lines starting after endOffset lie past the marked range.
                if (lineStart > endOffset) continue;
                // Lines that end before the marked range get no underline either.
                if (lineEnd < startOffset) continue;
                // Only the line holding startOffset starts the underline there. w1 is then the width of
                // the text before it on that line, which shifts the start to the right.
                int lineBegin = lineStart;
                if (lineStart < startOffset) lineStart = startOffset;
                if (lineEnd > endOffset) lineEnd = endOffset;
                float h = baseline+ AppConfig.dpToPx(1);
                float startX=0, w1=0, w2=0;
                if (lineStart > lineBegin) w1 = Layout.getDesiredWidth(getText(), lineBegin, lineStart, getPaint());
                w2 = Layout.getDesiredWidth(getText(), lineStart, lineEnd, getPaint());
                // Example: 30px of text before the range and 50px inside it, with 8px left
                // padding, give an underline from x=38 to x=88.
                startX = startX + w1; float endX = startX + w2;
                startX = startX + getPaddingLeft(); endX = endX + getPaddingLeft();
                // The underline runs 1dp below the baseline and is stroked 1dp wide on a copy of
                // the text paint, so the view's own paint keeps its settings.
                Paint p = new Paint(getPaint());
                p.setStrokeWidth(AppConfig.dpToPx(1));
                AppConfig.drawUnderline(canvas, startX, h, endX,  h, p, AppConfig.dpToPx(2.8f) );
            }
        } catch (Exception e) {
            AppConfig.logError(e);
        }
    }


}
