/*
 * Checks that AppConfig.openBook picks the book class from the file extension, ignoring case
 * (".CHM"), including the two-part ".fb2.zip" and both Markdown extensions. It returns null for
 * plain text and a bare zip, which have no book class here. Only the class of the returned object
 * is compared, and the named files are never created.
 */
package com.brirator.aaa;

import static org.junit.Assert.*;

import com.brirator.reader.Fb2Book;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BookFactoryTest {
    @Test
    public void picksTheClassOfEachType() {
        AppConfig.applicationContext = RuntimeEnvironment.getApplication();
        String dir = RuntimeEnvironment.getApplication().getFilesDir() + "/";
        Object[][] types = {{"a.epub", EpubBook.class}, {"a.CHM", ChmBook.class}, {"a.md", HtmlBook.class},
                {"a.markdown", HtmlBook.class}, {"a.docx", OfficeBook.class}, {"a.odt", OfficeBook.class},
                {"a.umd", UmdBook.class}, {"a.fb2", Fb2Book.class}, {"a.fb2.zip", Fb2Book.class}, {"a.wbpub", WebBook.class}};
        for (Object[] t : types) assertEquals(t[1], AppConfig.openBook(dir + t[0]).getClass());
        assertNull(AppConfig.openBook(dir + "a.txt"));
        assertNull(AppConfig.openBook(dir + "a.zip"));
    }
}
