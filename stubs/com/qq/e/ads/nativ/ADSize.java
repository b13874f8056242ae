// Stand-in for the GDT native ad size.
package com.qq.e.ads.nativ;

public class ADSize {
    public static final int AUTO_HEIGHT = -2;

    /**
     * Width and height are not kept.
     */
    public ADSize(int width, int height) {
    }
}
