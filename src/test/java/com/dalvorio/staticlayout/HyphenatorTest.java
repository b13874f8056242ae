/*
 * Loads the English patterns through Hyphenator and checks where it allows breaks. hyphenated()
 * wraps a slice of a char array in a WordSpan and puts '-' before every index the result allows.
 * For example, a break allowed at 4 in "children" gives "chil-dren".
 */
package com.dalvorio.staticlayout;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.brirator.aaa.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HyphenatorTest {
    private static String hyphenated(String text, int start, int length) {
        char[] chars = text.toCharArray();
        HyphenationResult points = Hyphenator.getInstance().hyphenate(new WordSpan(chars, start, length));
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++)
            sb.append(points.isAllowed(i) ? "-" : "").append(chars[start + i]);
        return sb.toString();
    }

    @Test
    public void languageLoadsTheShippedPatternsFromAssets() {
        AppConfig.applicationContext = RuntimeEnvironment.getApplication();
        // The reset makes setLanguage load the patterns again instead of reusing the instance
        // another test left.
        Hyphenator.reset();
        Hyphenator.getInstance().setLanguage("en");
        // Start 3 and length 13 pick "International" out of the sentence, and the break indexes
        // are relative to that slice.
        assertEquals("In-ter-na-tio-nal", hyphenated("an International book", 3, 13));
        assertEquals("chil-dren", hyphenated("children", 0, 8));
        // a break keeps two letters on each side, so a short word stays whole
        assertEquals("read", hyphenated("read", 0, 4));
    }
}
