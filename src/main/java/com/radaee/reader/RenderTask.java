/*
 * Renders one page into a white ARGB_8888 bitmap at a given zoom and size and tracks whether that
 * finished or was cancelled. cancel and the private state setter are synchronized and each refuses
 * the other's final state, so the page's state ends at 1 or 2, not both. render re-checks state 2
 * after allocating, so a cancel during allocation skips the page call.
 */
package com.radaee.reader;

import android.graphics.Bitmap;

import com.radaee.pdf.Matrix;
import com.radaee.pdf.Page;

public class RenderTask {
    protected Page page;
    protected float zoom = 1.0f;
    protected Bitmap bitmap = null;
    protected int width = 0;
    protected int height = 0;
    /**
     * The state moves from 0 to 1 in render or from 0 to 2 in cancel.
     */
    protected int state = 0; // 0=pending, 1=rendered (page released), 2=cancelled

    protected RenderTask(Page _page, float _zoom, int _width, int _height) {
        page = _page;
        zoom = _zoom;
        width = _width;
        height = _height;
        bitmap = null;
        state = 0;
    }

    // Marks the task as rendered and releases the page, unless it was cancelled.
    private synchronized void markCancelled() {
        if (state != 2) {
            state = 1;
            page.A();
            page = null;
        }
    }

    protected void release() {
        if (bitmap != null) {
            bitmap.recycle();
        }
        if (page != null) {
            page.A();
        }
        page = null;
        bitmap = null;
    }

    protected void render() {
        if (state == 2) return;
        // Skip rendering for invalid dimensions
        if (width <= 0 || height <= 0) return;
        try {
            Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bmp.eraseColor(0xFFFFFFFF);
            if (state == 2) return;
            // Uses a negative vertical scale with height as the offset.
            Matrix mat = new Matrix(zoom, -zoom, 0.0f, height);
            page.i0(bmp, mat);
            mat.a();
            markCancelled();
            // Assigned only after a full render; any exception leaves bitmap null.
            bitmap = bmp;
        } catch (Exception e) {
        }
    }

    protected synchronized void cancel() {
        if (state != 1) {
            // Calls d0 on the page only while state is not 1, that is, before the render step has
            // released it.
            if (page != null) page.d0();
            state = 2;
        }
    }
}
