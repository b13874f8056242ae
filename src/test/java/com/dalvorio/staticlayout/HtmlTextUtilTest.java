/*
 * Converts one small chapter of HTML with HtmlTextUtil.fromHtml and checks the result. The heading
 * starts the text, the title and style in the head leave no text, <b> becomes a BOLD StyleSpan
 * over exactly "dark", and the image becomes a single DrawableSource span. htmlToText and
 * chapterHtmlToText must then give the same string.
 */
package com.dalvorio.staticlayout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.StyleSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HtmlTextUtilTest {
    private static final String CHAPTER = "<html><head><title>Book</title><style>p { margin: 0 }</style></head>"
            + "<body><h2>Chapter 1</h2><p>It was a <b>dark</b> night.</p><img src=\"images/map.png\"/><p>The end.</p></body></html>";

    @Test
    public void chapterBecomesStyledTextWithItsImage() {
        Spanned text = HtmlTextUtil.fromHtml(CHAPTER);
        String s = text.toString();
        assertTrue(s, s.startsWith("Chapter 1\n"));
        assertFalse(s, s.contains("Book") || s.contains("margin"));
        StyleSpan[] bold = text.getSpans(0, text.length(), StyleSpan.class);
        int dark = s.indexOf("dark");
        boolean found = false;
        for (StyleSpan span : bold)
            found |= span.getStyle() == Typeface.BOLD && text.getSpanStart(span) == dark && text.getSpanEnd(span) == dark + 4;
        assertTrue(found);
        DrawableSource[] images = text.getSpans(0, text.length(), DrawableSource.class);
        assertEquals(1, images.length);
        // The image takes up one U+FFFC object replacement character, found where its span starts.
        assertEquals('\ufffc', s.charAt(text.getSpanStart(images[0])));
        // searching reads the same text without loading the image
        assertEquals(s, HtmlTextUtil.htmlToText(CHAPTER).toString());
        // The strings are equal, so a character offset found in either text points at the same
        // place in the other.
        assertEquals(s, HtmlTextUtil.chapterHtmlToText(CHAPTER, "/sdcard/book.epub", 0).toString());
    }
}
