/*
 * Writes one FictionBook document twice, as a plain .fb2 file and as an entry inside a zip. It
 * opens each through the reader and checks that both yield the same book: title, joined author
 * name, chapter tree, chapter text, a footnote and the embedded image list. A file with the zip
 * name but no zip content must fail to open. setUp points AppConfig at the Robolectric application
 * before any book is read.
 */
package com.brirator.reader;

import static org.junit.Assert.*;

import com.brirator.aaa.AppConfig;
import com.dalvorio.seekbooks.ReaderTesting;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class Fb2BookTest {
    /**
     * One body holds a parent section with its own text and a child section that links to a note.
     * A second body named notes holds that note, and one binary holds an image. Each assertion in
     * check maps to one of these parts.
     */
    static final String FB2 = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><FictionBook><description><title-info>"
            + "<author><first-name>Лев</first-name><last-name>Толстой</last-name></author><book-title>Война</book-title>"
            + "</title-info></description><body><section><title><p>Часть 1</p></title><p>Вступление</p>"
            + "<section><title><p>Глава 1</p></title><p>Текст<a l:href=\"#n1\" type=\"note\">1</a></p></section></section></body>"
            + "<body name=\"notes\"><section id=\"n1\"><title><p>1</p></title><p>Сноска</p></section></body>"
            + "<binary id=\"a.png\" content-type=\"image/png\">iVBORw0K\nGgo=</binary></FictionBook>";
    File dir;

    @Before
    public void setUp() {
        AppConfig.applicationContext = RuntimeEnvironment.getApplication();
        AppConfig.initPaths(true);
        dir = RuntimeEnvironment.getApplication().getFilesDir();
    }

    /**
     * Reads the file and then inspects AppConfig.currentBook, so it relies on ReaderTesting.read
     * leaving the opened book there. Both the plain and the zipped file go through here and must
     * agree on every value.
     */
    void check(String file) throws Exception {
        assertTrue(ReaderTesting.read(file).txtView.getText().toString().contains("Вступление"));
        Fb2Book book = (Fb2Book) AppConfig.currentBook;
        assertEquals("Война", book.getBookName());
        assertEquals("Лев Толстой", book.getAuthor());
        // a section holding sections is a parent chapter; the notes come last
        assertEquals(3, book.getChapters().size());
        assertEquals("Часть 1", book.getChapters().get(0).title);
        assertTrue(book.getChapters().get(0).hasChildren);
        assertEquals(2, book.getChapters().get(1).level);
        assertTrue(book.getChapterText(1).contains("Текст"));
        // Tags are stripped and whitespace trimmed, so only the note's text is compared. The
        // expected value shows the note's title paragraph is not part of its content.
        assertEquals("Сноска", book.getNote("n1").content.replaceAll("<.*?>", "").trim());
        // Images are listed by their binary id.
        assertEquals("[a.png]", book.getImageList().toString());
    }

    @Test
    public void readsFb2AndFb2Zip() throws Exception {
        File f = new File(dir, "w.fb2");
        FileOutputStream out = new FileOutputStream(f);
        out.write(FB2.getBytes("UTF-8"));
        out.close();
        check(f.getPath());

        File z = new File(dir, "w.fb2.zip");
        ZipOutputStream zo = new ZipOutputStream(new FileOutputStream(z));
        zo.putNextEntry(new ZipEntry("w.fb2"));
        zo.write(FB2.getBytes("UTF-8"));
        zo.close();
        check(z.getPath());
    }

    @Test
    public void damagedZipIsNotLoaded() throws Exception {
        File z = new File(dir, "bad.fb2.zip");
        FileOutputStream out = new FileOutputStream(z);
        out.write("not a zip".getBytes());
        out.close();
        // ReaderTesting.fail must return something non-null for a file that cannot be opened as a
        // zip.
        assertNotNull(ReaderTesting.fail(z.getPath()));
    }
}
