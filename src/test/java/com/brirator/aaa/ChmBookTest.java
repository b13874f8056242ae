/*
 * Opens a CHM built by ChmReaderTest.chm through ReaderTesting.read and checks how ChmBook turns
 * it into chapters. The start page becomes chapter 0 and the toc.hhc entries follow. Pages are
 * kept as HTML, or treated as text when they have no body, br or p tags. Book name and author
 * match the file name "Tales - Ann.chm". Overwriting the file with a wrong signature then checks
 * the failure message.
 */
package com.brirator.aaa;

import static org.junit.Assert.*;

import com.dalvorio.seekbooks.ReaderTesting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ChmBookTest {
    @Test
    public void chaptersFollowTheContentsAfterTheStartPage() throws Exception {
        AppConfig.applicationContext = RuntimeEnvironment.getApplication();
        AppConfig.initPaths(true);
        // The arguments alternate page path and content; index.htm holds plain text with no tags,
        // and a/one.htm is HTML.
        File f = new ChmReaderTest().chm(RuntimeEnvironment.getApplication().getFilesDir(), "index.htm", "封面",
                "a/one.htm", "<p>第一章</p>", "a/two.htm", "第二章\n正文", "toc.hhc",
                "<ul><li><object type=\"text/sitemap\"><param name=\"Name\" value=\"第一章\"><param name=\"Local\" value=\"a/one.htm\">"
                        + "</object><ul><li><object type=\"text/sitemap\"><param name=\"Name\" value=\"第二章\">"
                        + "<param name=\"Local\" value=\"a/two.htm\"></object></ul></ul>");
        assertTrue(ReaderTesting.read(f.getPath()).txtView.getText().toString().contains("封面"));
        ChmBook book = (ChmBook) AppConfig.currentBook;
        assertEquals("Tales", book.getBookName());
        assertEquals("Ann", book.getAuthor());
        // the start page comes first, and nested contents move every chapter down one level
        assertEquals(3, book.getChapters().size());
        assertEquals("/index.htm", book.getChapters().get(0).path);
        assertTrue(book.getChapters().get(1).hasChildren);
        // The nested contents entry is at level 2 here, while ChmReader itself reports it at level
        // 1.
        assertEquals(2, book.getChapters().get(2).level);
        assertTrue(book.getChapterText(1).contains("<p>第一章</p>"));
        // a page without body, br or p tags is text: escaped, its lines broken
        assertTrue(book.getChapterText(2).startsWith("第二章<br>正文"));

        // Four bytes "ITSX" replace the whole file, so the signature check fails before anything
        // else is read.
        FileOutputStream fo = new FileOutputStream(f);
        fo.write("ITSX".getBytes());
        fo.close();
        assertTrue(ReaderTesting.fail(f.getPath()).contains("Not a CHM file"));
    }
}
