/*
 * Owns the PdfView and opens documents into it. A file is first opened into a new Document, and
 * the view's current document is closed and replaced only when that open succeeds.
 */
package com.radaee.reader;

import android.content.Context;

import com.radaee.pdf.Document;
import com.radaee.pdf.Page;

/** The PDF side of the reader: the open document and the view (pdfView) that shows it. */
public class PdfReader {
    public final PdfView pdfView;

    public PdfReader(Context context) {
        pdfView = new PdfView(context);
    }

    /** Opens a PDF file into the view: 0, or the document's error (-1 unreadable, -2 not a PDF, -3 no pages). */
    public int open(String path) {
        Document doc = new Document();
        int result = doc.open(path);
        // On failure the view keeps the document it already had.
        if (result != 0) return result;
        close();
        pdfView.open(doc);
        return 0;
    }

    public void close() {
        pdfView.close();
    }

    /** The note of the selected annotation, for the note editor. */
    public String getAnnotText() {
        Page.a annot = pdfView.getSelectedAnnot();
        // No selection gives an empty string rather than null.
        return annot == null ? "" : annot.getText();
    }
}
