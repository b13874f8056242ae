/*
 * Shows one page of an open document, scaled to the view's width. open creates a PageJob per page
 * and starts a RenderThread. refreshCurPage asks the current PageJob for a new render and sends it
 * to the thread. The finished job comes back through uiHandler and triggers a redraw only if it is
 * still the page's newest. close sends every page to the thread, destroys the thread, then closes
 * the document.
 */
package com.radaee.reader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import com.radaee.pdf.Document;
import com.radaee.pdf.Page;

/**
 * The reader's PDF view: one page of the open document at the view's width, rendered on a RenderThread; white until
 * the render arrives.
 */
public class PdfView extends View {
    private Document doc;
    private PageJob[] pages;
    private int pageNo;
    private RenderThread thread;
    private Page annotPage;
    private Page.a selectedAnnot;
    private final Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // what 0 carries a finished job; pages is null after close, so late messages are
            // ignored.
            if (msg.what == 0 && pages != null && pages[pageNo].done(msg.obj)) invalidate();
        }
    };

    public PdfView(Context context) {
        super(context);
    }

    protected void open(Document doc) {
        this.doc = doc;
        pages = new PageJob[doc.getPageCount()];
        for (int i = 0; i < pages.length; i++) pages[i] = new PageJob(doc, i);
        pageNo = 0;
        // Each opened document gets a new thread, and close destroys it.
        thread = new RenderThread(uiHandler);
        thread.start();
        // At width 0, before layout, this renders nothing; onSizeChanged renders once the size is
        // known.
        refreshCurPage();
    }

    protected void close() {
        if (thread == null) return;
        // Picking at x = -1 drops any annotation page still held before the document closes.
        selectAnnot(-1, -1);
        for (PageJob page : pages) {
            thread.sendThumbnail(page);
            thread.sendPage(page);
        }
        thread.destroy();
        thread = null;
        pages = null;
        // The document is closed last, after the thread and the page list are dropped.
        doc.close();
        doc = null;
    }

    public int getPageCount() {
        return pages == null ? 0 : pages.length;
    }

    public int getPageNo() {
        return pageNo;
    }

    public void gotoPage(int no) {
        // Calls with no document, an out-of-range number or the current page number are ignored.
        if (pages == null || no < 0 || no >= pages.length || no == pageNo) return;
        // The page being left is sent as a thumbnail before the switch.
        thread.sendThumbnail(pages[pageNo]);
        selectAnnot(-1, -1);
        pageNo = no;
        refreshCurPage();
    }

    private float getZoom() {
        // Fits the page to the view's width: a 1080 px view and a page 540 units wide give zoom 2.
        return getWidth() / doc.getPageWidth(pageNo);
    }

    /** Renders the current page again at the view's width (after a change to it or to the view). */
    public void refreshCurPage() {
        if (pages == null || getWidth() == 0) return;
        float zoom = getZoom();
        // The height uses the same zoom, so a page 720 units high becomes 1440 px.
        pages[pageNo].render(zoom, getWidth(), (int) (doc.getPageHeight(pageNo) * zoom));
        thread.sendPage(pages[pageNo]);
        invalidate();
    }

    /** Picks the annotation at a point of the view (none with x < 0); it stays picked until the page changes. */
    public Page.a selectAnnot(float x, float y) {
        // The page held for the previous pick is passed to A() and dropped before any new pick.
        if (annotPage != null) annotPage.A();
        annotPage = null;
        selectedAnnot = null;
        if (pages != null && x >= 0) {
            float zoom = getZoom();
            annotPage = doc.getPage(pageNo);
            // View pixels are divided by zoom and y is flipped, because PDF page space rises from
            // the bottom: at zoom 2 on a page 792 units high, a tap at (100, 200) becomes (50,
            // 692).
            selectedAnnot = annotPage.getAnnot(x / zoom, doc.getPageHeight(pageNo) - y / zoom);
        }
        return selectedAnnot;
    }

    public Page.a getSelectedAnnot() {
        return selectedAnnot;
    }

    /** The page on screen (its render), or null while it renders. */
    public Bitmap getPageBitmap() {
        return pages == null ? null : pages[pageNo].getBitmap();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        refreshCurPage();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Bitmap bitmap = getPageBitmap();
        // White fills the view while the render is pending; with no document open, nothing is
        // drawn.
        if (bitmap != null && !bitmap.isRecycled()) canvas.drawBitmap(bitmap, 0, 0, null);
        else if (pages != null) canvas.drawColor(Color.WHITE);
    }
}
