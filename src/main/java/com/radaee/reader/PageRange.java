/*
 * Keeps an inclusive range of character indices on one page, paints it as highlight rectangles, or
 * returns it as text. There are three paint targets: a bitmap handle, an Android Canvas and a DIB
 * handle. selectRange must run first: it makes the one-time page.P call, sets ready and fills both
 * indices, and until then every draw, getText and isTypeInRange call returns early. The three draw
 * methods share one algorithm: they merge neighbouring boxes on the same line into one rectangle,
 * flip y against pageH and scale by zoom.
 */
package com.radaee.reader;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.radaee.pdf.Global;
import com.radaee.pdf.Page;

/**
 * Tracks a selected range of characters on a page and draws its highlight.
 */
public class PageRange {
	/**
	 * releasePage calls A on this page and then nulls the field.
	 */
	protected Page page;
	/**
	 * Both indices are -1 until selectRange runs, and the end index is inclusive: every draw loop
	 * runs to i <= endIndex.
	 */
	protected int startIndex;
	protected int endIndex;
	/**
	 * Set once by selectRange after page.P and checked by every reader method, so page.P runs at
	 * most once per instance.
	 */
	protected boolean ready = false;

	protected PageRange(Page _page) {
		page = _page;
		startIndex = -1;
		endIndex = -1;
	}

	protected void releasePage() {
        if (page != null) {
            page.A();
            page = null;
        }
    }

	protected void drawToBitmap(int vbmp, float zoom, float pageH, int ox, int oy) {
		if (startIndex < 0 || endIndex < 0) return;
        if (!ready) return;
		// arr0 receives each index's four values from page.N, arr1 holds the run being merged, and
		// arrm holds the scaled, flipped rectangle being drawn.
		float[] arr0 = new float[4];
		float[] arr1 = new float[4];
        float[] arrm = new float[4];
		page.N(startIndex, arr0);
		arr1[0] = arr0[0];
        arr1[1] = arr0[1];
        arr1[2] = arr0[2];
        arr1[3] = arr0[3];
		for (int i = startIndex + 1; i <= endIndex; i++) {
			page.N(i, arr0);
            // Half the box height is the horizontal gap tolerance; for a box with [1]=700 and
            // [3]=712, h1 is 6.
            float h1 = (arr0[3] - arr0[1]) / 2.0f;
            // A box joins the current run only if its [1] and [3] match exactly and it lies within
            // h1 horizontally. Example: run [10,700,20,712] and next box [24,700,30,712] give
            // 20+6>24 and 10-6<30, so the run widens to [10,700,30,712].
            if (arr1[1] == arr0[1] && arr1[3] == arr0[3] && arr1[2] + h1 > arr0[0] && arr1[0] - h1 < arr0[2]) {
                if (arr1[0] > arr0[0]) arr1[0] = arr0[0];
				if (arr1[2] < arr0[2]) arr1[2] = arr0[2];
			} else {
                arrm[0] = arr1[0] * zoom;
                // The top comes from the higher y value, so y is flipped against pageH. With pageH
                // 800 and zoom 2, [10,700,20,712] maps to left 20, top 176, right 40, bottom 200.
                arrm[1] = (pageH - arr1[3]) * zoom;
                arrm[2] = arr1[2] * zoom;
                arrm[3] = (pageH - arr1[1]) * zoom;
                // The rectangle is passed as origin plus width and height, here 20 by 24 at
                // (ox+20, oy+176).
                Global.drawRect(vbmp, Global.h, (int) (ox + arrm[0]), (int) (oy + arrm[1]), (int) (arrm[2] - arrm[0]), (int) (arrm[3] - arrm[1]), 0);
                arr1[0] = arr0[0];
                arr1[1] = arr0[1];
                arr1[2] = arr0[2];
                arr1[3] = arr0[3];
            }
		}
		// Flushes the last run, which the loop only draws when a later box breaks it; without this
		// the final line of the selection would never appear.
		arrm[0] = arr1[0] * zoom;
        arrm[1] = (pageH - arr1[3]) * zoom;
        arrm[2] = arr1[2] * zoom;
        arrm[3] = (pageH - arr1[1]) * zoom;
        Global.drawRect(vbmp, Global.h, (int)(ox+arrm[0]), (int)(oy+arrm[1]), (int)(arrm[2]-arrm[0]), (int)(arrm[3]-arrm[1]), 0);
	}

	protected void drawToCanvas(Canvas canvas, float zoom, float pageH, int ox, int oy) {
		if (startIndex < 0 || endIndex < 0) return;
		if(!ready) return;
		float[] arr0 = new float[4];
        float[] arr1 = new float[4];
        float[] arrm = new float[4];
		Paint pt = new Paint();
		pt.setStyle(Paint.Style.FILL);
		// Splits the packed colour top byte first into alpha, red, green and blue for setARGB.
		pt.setARGB((Global.h>>24)&0xFF, (Global.h>>16)&0xFF, (Global.h>>8)&0xFF, Global.h&0xFF);
		page.N(startIndex, arr0);
		arr1[0] = arr0[0];
		arr1[1] = arr0[1];
        arr1[2] = arr0[2];
        arr1[3] = arr0[3];
        for (int i = startIndex + 1; i <= endIndex; i++) {
			page.N(i, arr0);
			float h1 = (arr0[3] - arr0[1]) / 2.0f;
			if (arr1[1] == arr0[1] && arr1[3] == arr0[3] && arr1[2] + h1 > arr0[0] && arr1[0] - h1 < arr0[2]) {
				if (arr1[0] > arr0[0]) arr1[0] = arr0[0];
				if (arr1[2] < arr0[2]) arr1[2] = arr0[2];
            } else {
				arrm[0] = arr1[0]*zoom;
				arrm[1] = (pageH - arr1[3]) * zoom;
				arrm[2] = arr1[2]*zoom;
                arrm[3] = (pageH - arr1[1]) * zoom;
                // Unlike the handle-based draws, Canvas takes right and bottom edges rather than
                // width and height.
                canvas.drawRect(ox + arrm[0], oy + arrm[1], ox + arrm[2], (int) (oy + arrm[3]), pt);
				arr1[0] = arr0[0];
				arr1[1] = arr0[1];
				arr1[2] = arr0[2];
				arr1[3] = arr0[3];
			}
		}
		arrm[0] = arr1[0] * zoom;
        arrm[1] = (pageH - arr1[3]) * zoom;
        arrm[2] = arr1[2] * zoom;
        arrm[3] = (pageH - arr1[1]) * zoom;
        canvas.drawRect(ox + arrm[0], oy + arrm[1], ox + arrm[2], (int) (oy + arrm[3]), pt);
    }

	protected void drawToDIB(int vdib, float zoom, float pageH, int ox, int oy) {
		if (startIndex < 0 || endIndex < 0)
			return;
		if(!ready) return;
        float[] arr0 = new float[4];
        float[] arr1 = new float[4];
        float[] arrm = new float[4];
        page.N(startIndex, arr0);
        arr1[0] = arr0[0];
        arr1[1] = arr0[1];
        arr1[2] = arr0[2];
        arr1[3] = arr0[3];
        for (int i = startIndex + 1; i <= endIndex; i++) {
            page.N(i, arr0);
            float h1 = (arr0[3] - arr0[1]) / 2.0f;
            if (arr1[1] == arr0[1] && arr1[3] == arr0[3] && arr1[2] + h1 > arr0[0] && arr1[0] - h1 < arr0[2]) {
                if (arr1[0] > arr0[0]) arr1[0] = arr0[0];
                if (arr1[2] < arr0[2]) arr1[2] = arr0[2];
            } else {
                arrm[0] = arr1[0] * zoom;
                arrm[1] = (pageH - arr1[3]) * zoom;
                arrm[2] = arr1[2] * zoom;
                arrm[3] = (pageH - arr1[1]) * zoom;
                Global.drawRectToDIB(vdib, Global.h, (int) (ox + arrm[0]), (int)(oy + arrm[1]), (int) (arrm[2] - arrm[0]), (int) (arrm[3] - arrm[1]), 0);
                arr1[0] = arr0[0];
                arr1[1] = arr0[1];
                arr1[2] = arr0[2];
                arr1[3] = arr0[3];
            }
        }
        arrm[0] = arr1[0] * zoom;
        arrm[1] = (pageH - arr1[3]) * zoom;
        arrm[2] = arr1[2] * zoom;
        arrm[3] = (pageH - arr1[1]) * zoom;
		Global.drawRectToDIB(vdib, Global.h, (int)(ox+arrm[0]), (int)(oy+arrm[1]), (int)(arrm[2]-arrm[0]), (int)(arrm[3]-arrm[1]), 0);
	}

	protected String getText() {
		if (startIndex < 0 || endIndex < 0) return null;
		if(!ready) return null;
		// Passes endIndex + 1 because the stored end is inclusive.
		return page.O(startIndex, endIndex + 1);
	}

	protected void selectRange(float x0, float y0, float x1, float y1) {
		if(!ready) {
			// Runs before the first M lookup and only once, since ready then stays true.
			page.P();
			ready = true;
        }
		float[] pos = new float[2];
        pos[0] = x0;
        pos[1] = y0;
		startIndex = page.M(pos);
        pos[0] = x1;
        pos[1] = y1;
		endIndex = page.M(pos);
        // Swapping lets the selection be dragged backwards, so startIndex is not greater than
        // endIndex before the J calls.
        if (startIndex > endIndex) {
            int tmp = startIndex;
            startIndex = endIndex;
            endIndex = tmp;
        }
        // The start is adjusted with direction -1 and the end with +1.
        startIndex = page.J(startIndex, -1);
        endIndex = page.J(endIndex, 1);
    }

	protected boolean isTypeInRange(int type) {
		if (startIndex < 0 || endIndex < 0) return false;
		if(!ready) return false;
        return page.n(startIndex, endIndex, type);
    }
}
