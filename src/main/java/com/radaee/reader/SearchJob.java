/*
 * Counts case-insensitive occurrences of a key across every page of a document.
 */
package com.radaee.reader;

import com.radaee.pdf.Document;
import com.radaee.pdf.Page;

/** A search of the document's text for a key, run on the render thread; find() counts the matches. */
public class SearchJob {
    private final Document doc;
    private final String key;

    protected SearchJob(Document doc, String key) {
        this.doc = doc;
        // The key is lowercased once here to match the lowercased page strings; a null key throws.
        this.key = key.toLowerCase();
    }

    protected int find() {
        int count = 0;
        for (int i = 0; i < doc.getPageCount(); i++) {
            Page page = doc.getPage(i);
            page.P();
            String text = page.O(0, Integer.MAX_VALUE).toLowerCase();
            // Matches do not overlap and are counted within each page, so "aa" in "aaaa" counts 2;
            // an empty key ends the loop at once and counts nothing.
            for (int at = text.indexOf(key); at != -1 && key.length() > 0; at = text.indexOf(key, at + key.length())) count++;
            page.A();
        }
        return count;
    }
}
