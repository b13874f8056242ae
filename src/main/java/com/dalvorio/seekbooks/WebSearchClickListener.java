/*
 * OK-button listener for the invalid-sources dialog of SourceTestClickListener. It starts a web
 * search with selection, using the book name taken from that listener's file name.
 */
package com.dalvorio.seekbooks;

import android.content.DialogInterface;

import com.dalvorio.WB.WB;
import com.brirator.aaa.FileUtils2;

 class WebSearchClickListener implements DialogInterface.OnClickListener {
    final SourceTestClickListener outer;

    WebSearchClickListener(final SourceTestClickListener outer) {
        this.outer = outer;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        WB.doWebSearchWithSelect(outer.activity,
                FileUtils2.getBookName(outer.filename));
    }
}
