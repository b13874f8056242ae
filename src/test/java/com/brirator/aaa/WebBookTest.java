/*
 * Builds a small web-book folder by hand and opens it through AppConfig to check the name, author,
 * chapters and chapter text it reads back. The folder holds a publish file naming one site folder,
 * plus that site's author file, chapter list and one saved chapter. The chapter list has a line
 * with no #*# separator between two good lines, and only two chapters are expected, so that line
 * is skipped.
 */
package com.brirator.aaa;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class WebBookTest {
    @Test
    public void chaptersAreReadFromTheSiteFolder() {
        AppConfig.applicationContext = RuntimeEnvironment.getApplication();
        AppConfig.initPaths(true);
        String dir = RuntimeEnvironment.getApplication().getFilesDir() + "/书(某人)";
        new File(dir + "/site1").mkdirs();
        FileUtils2.writeText(dir + "/书.wbpub", "site1");
        FileUtils2.writeText(dir + "/site1/.author", "某人");
        FileUtils2.writeText(dir + "/site1/.chapters", "第1章 开始#*#http://x/1\n坏行\n第2章 继续#*#http://x/2");
        FileUtils2.writeText(dir + "/site1/##0##", "第1章 开始<p>正文一");
        WebBook book = (WebBook) AppConfig.openBook(dir + "/书.wbpub");
        assertTrue(book.isLoaded());
        assertEquals("书", book.getBookName());
        assertEquals("某人", book.getAuthor());
        assertEquals(2, book.getChapters().size());
        assertEquals("http://x/2", book.getChapters().get(1).url);
        // the title is taken off the saved text and set in the title template
        String text = book.getChapterText(0);
        assertTrue(text.contains("第1章") && text.contains("开始") && text.endsWith("<p>正文一"));
        // Only chapter 0 has a saved ##0## file, so chapter 1 gives the app's downloading-content
        // string rather than empty text.
        assertEquals(AppConfig.getContext().getString(com.xueyue.shuban.R.string.downloading_content), book.getChapterText(1));
    }
}
