/*
 * A PageJob render request that can be cancelled and released on the render thread once a newer
 * render replaces it.
 */
package com.radaee.reader;

import com.radaee.pdf.Page;

/**
 * A render of a page at the view's zoom, queued through RenderThread.sendPage; destroy() drops one that a newer render
 * replaced, on the render thread.
 */
public class RenderJob extends RenderTask {
    protected RenderJob(Page page, float zoom, int width, int height) {
        super(page, zoom, width, height);
    }

    protected void destroy() {
        cancel();
        release();
    }
}
