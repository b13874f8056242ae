/*
 * Builds an MRTextView whose width is measured from a sample string with the view's own paint,
 * lays the text out, and checks the TextLayout it exposes. The checks cover line offsets, widths
 * and vertical metrics, which lines count as skipped or visible when the view pages inside a
 * ScrollView, the CJK line-start rule, and hyphenation. Tests change static AppConfig switches,
 * which resetSettings puts back after each one.
 */
package com.dalvorio.staticlayout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.widget.ScrollView;

import com.brirator.aaa.AppConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DynamicTextLayoutTest {
    private static final String PARAGRAPH = "Every page of a book is laid out line by line. A line breaks at a space "
            + "when the next word no longer fits, and the lines follow one another down the page.\n"
            + "The second paragraph starts on a line of its own.";

    /** Lays text out in the width that the given sample takes. */
    private MRTextView layOut(CharSequence text, String sample) {
        MRTextView tv = new MRTextView(RuntimeEnvironment.getApplication());
        tv.setTextSize(16);
        tv.setText(text);
        // The width is the ceiling of the sample's measured width, so the first line holds about
        // as much text as the sample.
        int width = (int) Math.ceil(tv.getPaint().measureText(sample));
        // An exact width and an unspecified height let the view grow to as many lines as the text
        // needs. layout() then fixes its final size before getLayout is read.
        tv.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        tv.layout(0, 0, width, tv.getMeasuredHeight());
        return tv;
    }

    private static String line(MRTextView tv, int line) {
        TextLayout layout = tv.getLayout();
        // The slice runs from the line's start offset to its end offset, so it includes any
        // trailing space or newline.
        return tv.getText().subSequence(layout.getLineStart(line), layout.getLineEnd(line)).toString();
    }

    @After
    public void resetSettings() {
        // These fields are static and outlive a test, so they are reset to the values the other
        // tests assume.
        AppConfig.cjkLineBreak = true;
        AppConfig.fallbackMode = false;
    }

    @Test
    public void paragraphLinesFitTheWidthAndPageByLines() {
        MRTextView tv = layOut(PARAGRAPH, "Every page of a book is laid out");
        int width = tv.getWidth();
        TextLayout layout = tv.getLayout();
        int lines = layout.getLineCount();
        assertTrue(lines > 4);
        assertEquals(0, layout.getLineStart(0));
        // Together with the check that each line starts where the previous one ends, this shows
        // the lines cover the whole text with no gap or overlap.
        assertEquals(PARAGRAPH.length(), layout.getLineEnd(lines - 1));
        for (int i = 0; i < lines; i++) {
            assertTrue(line(tv, i), layout.getLineWidth(i) <= width);
            assertTrue(layout.getLineTop(i) <= layout.getLineBaseline(i) && layout.getLineBaseline(i) <= layout.getLineBottom(i));
            if (i > 0) assertEquals(layout.getLineEnd(i - 1), layout.getLineStart(i));
            // lines break after a space or a paragraph end, never inside a word
            if (i < lines - 1) assertTrue(line(tv, i), line(tv, i).endsWith(" ") || line(tv, i).endsWith("\n"));
        }
        // getLineTop(lines) is the top of the line after the last one, which is the layout's
        // bottom, and it must equal the measured height.
        assertEquals(tv.getMeasuredHeight(), layout.getLineTop(lines));
        assertEquals(lines - 1, layout.getLineForOffset(PARAGRAPH.length() - 1));

        // In the reader a page shows whole lines: the line the page bottom cuts is left to the next page.
        ScrollView page = new ScrollView(RuntimeEnvironment.getApplication());
        page.addView(tv);
        int pageHeight = layout.getLineTop(3) + (layout.getLineBottom(3) - layout.getLineTop(3)) / 2;
        page.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(pageHeight, View.MeasureSpec.EXACTLY));
        page.layout(0, 0, width, pageHeight);
        tv.standalone = false;
        for (int i = 0; i < 3; i++) assertFalse(tv.isLineSkipped(i));
        assertTrue(tv.shouldSkipLine(3));
        assertFalse(tv.isLineVisible(lines - 1));
        page.scrollTo(0, layout.getLineTop(3));
        assertFalse(tv.isLineSkipped(3));
        assertFalse(tv.isLineVisible(2));
    }

    @Test
    public void cjkLinesNeverStartWithForbiddenPunctuation() {
        AppConfig.cjkLineBreak = true;
        StringBuilder text = new StringBuilder();
        // Twelve copies of a 14-character sentence with a comma and a full stop give 168
        // characters of text.
        for (int i = 0; i < 12; i++) text.append("书页上的文字，一行接着一行。");
        // Widths from 5 to 19 characters move every break point, so the commas and full stops fall
        // at a line boundary in some of the runs.
        for (int chars = 5; chars < 20; chars++) {
            MRTextView tv = layOut(text, text.substring(0, chars));
            // The loop starts at 1 because the first line begins at the start of the text, not
            // after a break.
            for (int i = 1; i < tv.getLayout().getLineCount(); i++) {
                char first = line(tv, i).charAt(0);
                assertFalse(chars + ": " + line(tv, i), AppConfig.isLineStartForbidden(first));
            }
        }
    }

    @Test
    public void wordCrossingTheLineEndIsHyphenatedWithTheShippedPatterns() {
        AppConfig.fallbackMode = true;
        // Hyphenator reads its patterns through the application context, so the context is set
        // before setLanguage.
        AppConfig.applicationContext = RuntimeEnvironment.getApplication();
        Hyphenator.getInstance().setLanguage("en");
        String text = "We read international news";
        // The width fits "We read internation", so "international" cannot fit whole on the first
        // line. The line must end with '-' after one of the word's allowed break points.
        MRTextView tv = layOut(text, "We read internation");
        String first = line(tv, 0);
        assertEquals('-', tv.getLayout().getLineEndChar(0));
        assertTrue(first, first.matches("We read (in|inter|interna|internatio)"));
    }
}
