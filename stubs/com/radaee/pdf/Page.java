// Stand-in for the Radaee PDF library's page (a commercial renderer no registry serves), under the obfuscated
// member names the reader calls. It draws nothing and reads no text or annotations: a page is blank, with no
// characters to select or search and no annotation at any point.
package com.radaee.pdf;

import android.graphics.Bitmap;

public class Page {
    /** An annotation of a page: its type (9 highlight, 10 underline, 11 squiggly, 12 strikeout), colours and note. */
    public static class a {
        int type, fillColor, strokeColor;
        String text = "";

        public String getText() {
            return text;
        }

        public int T() {
            return type;
        }

        public boolean f0(int color) {
            fillColor = color;
            return true;
        }

        public boolean s0(int color) {
            strokeColor = color;
            return true;
        }
    }

    private boolean closed, cancelled;

    /** Closes the page. */
    public void A() {
        closed = true;
    }

    /** Loads the page's text objects for the char calls below; the stand-in reads none. */
    public void P() {
    }

    /** The index of the char at a page point, or -1: there are no chars. */
    public int M(float[] point) {
        return -1;
    }

    /** Moves a char index to the start (-1) or end (1) of its word; with no chars the index stays. */
    public int J(int index, int direction) {
        return index;
    }

    /** The box of a char (left, bottom, right, top); with no chars nothing is written. */
    public void N(int index, float[] rect) {
    }

    /** The text of the chars from..to-1 (a to past the last char stops there): none. */
    public String O(int from, int to) {
        return "";
    }

    /** Whether the chars from..to hold an object of the given type: none. */
    public boolean n(int from, int to, int type) {
        return false;
    }

    /** The annotation at a page point, or null: the stand-in reads no annotations. */
    public a getAnnot(float x, float y) {
        return null;
    }

    /** Renders the page into the bitmap through the matrix: the stand-in draws nothing, the page stays blank. */
    public boolean i0(Bitmap bitmap, Matrix matrix) {
        // Reports success unless the page is closed or cancelled, even though the bitmap is left
        // untouched, so a caller checking the result treats a blank page as rendered.
        return !closed && !cancelled;
    }

    /** Cancels a render under way. */
    public void d0() {
        cancelled = true;
    }
}
