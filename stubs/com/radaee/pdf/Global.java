// Stand-in for the Radaee PDF library's global settings and native drawing helpers (a commercial renderer no registry serves).
package com.radaee.pdf;

public class Global {
    /** Colour of the text selection, packed ARGB. */
    public static int h = 0x400000C0;

    /**
     * Fills a rectangle in a native bitmap handle. The stand-in makes no native bitmaps, so there is no handle to
     * draw into: it does nothing.
     */
    public static void drawRect(int bmp, int color, int x, int y, int width, int height, int mode) {
    }

    /** Fills a rectangle in a native DIB handle; as drawRect, nothing to draw into here. */
    public static void drawRectToDIB(int dib, int color, int x, int y, int width, int height, int mode) {
    }
}
