/*
 * Size span that also exposes its scale factor as a public field and carries an enabled flag, true
 * by default.
 */
package com.dalvorio.staticlayout;

import android.text.style.RelativeSizeSpan;

public class MyRelativeSizeSpan extends RelativeSizeSpan {
    public float proportion;
    public boolean enabled=true;

    public MyRelativeSizeSpan(float proportion) {
        super(proportion);
        this.proportion = proportion;
    }
}
