// Stand-in for the Radaee PDF library's render matrix (a commercial renderer no registry serves).
package com.radaee.pdf;

public class Matrix {
    /** Maps page points to bitmap pixels: x * scaleX + x0, y * scaleY + y0. */
    public final float scaleX, scaleY, x0, y0;

    public Matrix(float scaleX, float scaleY, float x0, float y0) {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.x0 = x0;
        this.y0 = y0;
    }

    /** Frees the matrix (the library's holds a native one); nothing to free here. */
    public void a() {
    }
}
