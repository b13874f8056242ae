// Stand-in for the tag cloud library's view (com.moxun:tagcloudlib, not served): the tags laid out in centred rows, the more popular ones stronger; the library's rotating sphere is left out.
package com.moxun.tagcloudlib.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class TagCloudView extends ViewGroup {

    public TagCloudView(Context context) {
        super(context);
    }

    public TagCloudView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(TagsAdapter adapter) {
        adapter.attach(this);
        removeAllViews();
        int max = 1;
        for (int i = 0; i < adapter.getCount(); i++) max = Math.max(max, adapter.getPopularity(i));
        for (int i = 0; i < adapter.getCount(); i++) {
            View v = adapter.getView(getContext(), i, this);
            float strength = 0.4f + 0.6f * adapter.getPopularity(i) / max;
            // Colour and alpha come from popularity and are set only once, here; the library
            // instead recomputes them from each tag's depth as the sphere turns.
            adapter.onThemeColorChanged(v, Color.argb((int) (strength * 255), 0, 150, 136), strength);
            addView(v);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec), x = 0, y = 0, rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View c = getChildAt(i);
            c.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.UNSPECIFIED);
            if (x > 0 && x + c.getMeasuredWidth() > width) {
                x = 0;
                y += rowHeight;
                rowHeight = 0;
            }
            x += c.getMeasuredWidth();
            rowHeight = Math.max(rowHeight, c.getMeasuredHeight());
        }
        setMeasuredDimension(width, resolveSize(y + rowHeight, heightMeasureSpec));
    }

    /** Each row is centred; a tag that does not fit starts the next row. */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l, y = 0, start = 0;
        while (start < getChildCount()) {
            int end = start, rowWidth = 0, rowHeight = 0;
            while (end < getChildCount() && (end == start || rowWidth + getChildAt(end).getMeasuredWidth() <= width)) {
                rowWidth += getChildAt(end).getMeasuredWidth();
                rowHeight = Math.max(rowHeight, getChildAt(end).getMeasuredHeight());
                end++;
            }
            int x = Math.max(0, (width - rowWidth) / 2);
            for (int i = start; i < end; i++) {
                View c = getChildAt(i);
                c.layout(x, y, x + c.getMeasuredWidth(), y + c.getMeasuredHeight());
                x += c.getMeasuredWidth();
            }
            y += rowHeight;
            start = end;
        }
    }
}
