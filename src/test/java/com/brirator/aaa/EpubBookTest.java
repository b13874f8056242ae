/*
 * Robolectric tests that build EPUB zips with zip(), open them through ReaderTesting.read, and
 * inspect AppConfig.currentBook as an EpubBook. The sample leads from container.xml to the OPF,
 * takes chapters from the spine and titles and nesting from the NCX. Paths resolve relative to the
 * OPF folder, including a percent-encoded file name. A zip without container.xml must fail with a
 * message naming it.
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
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class EpubBookTest {

    /**
     * Entries alternate name and content, each stored as UTF-8 text. BookFormatsTest reuses this
     * for its DOCX and ODT samples, and a file of the same name in the files dir is replaced.
     */
    static File zip(String name, String... entries) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f));
        for (int i = 0; i < entries.length; i += 2) {
            out.putNextEntry(new ZipEntry(entries[i]));
            out.write(entries[i + 1].getBytes("UTF-8"));
        }
        out.close();
        return f;
    }

    @Test
    public void readsSpineTocAndChapters() throws Exception {
        AppConfig.applicationContext = RuntimeEnvironment.getApplication();
        // The href "text/c%202.xhtml" must be decoded to match the zip entry "OPS/text/c 2.xhtml".
        File f = zip("t.epub",
                "META-INF/container.xml", "<container><rootfiles><rootfile full-path=\"OPS/book.opf\"/></rootfiles></container>",
                "OPS/book.opf", "<package><metadata><dc:title>书名</dc:title><dc:creator>作者</dc:creator></metadata>"
                        + "<manifest><item id=\"toc\" href=\"toc.ncx\"/><item id=\"c1\" href=\"text/c1.xhtml\"/>"
                        + "<item id=\"c2\" href=\"text/c%202.xhtml\"/><item id=\"img\" href=\"img/a.png\" media-type=\"image/png\"/></manifest>"
                        + "<spine toc=\"toc\"><itemref idref=\"c1\"/><itemref idref=\"c2\"/></spine></package>",
                "OPS/toc.ncx", "<ncx><navMap><navPoint><navLabel><text>第一章</text></navLabel><content src=\"text/c1.xhtml\"/>"
                        + "<navPoint><navLabel><text>第一节</text></navLabel><content src=\"text/c%202.xhtml#s\"/></navPoint></navPoint></navMap></ncx>",
                "OPS/text/c1.xhtml", "<html><head><link rel=\"stylesheet\" href=\"../s.css\"/></head><body><p>甲</p><img src=\"../img/a.png\"/></body></html>",
                "OPS/text/c 2.xhtml", "<html><body><p>乙</p></body></html>",
                "OPS/s.css", "p{color:red}",
                "OPS/img/a.png", "x");
        String shown = ReaderTesting.read(f.getPath()).txtView.getText().toString();
        EpubBook book = (EpubBook) AppConfig.currentBook;
        assertTrue(shown.contains("甲"));
        assertEquals("书名", book.getBookName());
        assertEquals("作者", book.getAuthor());
        assertEquals(2, book.getChapters().size());
        // The two chapters follow the spine, while titles come from the navPoints. The nested one
        // gives level 1 and marks chapter 0 as having children, and its "#s" fragment still
        // matches the spine item.
        assertEquals("第一节", book.getChapters().get(1).title);
        assertEquals(1, book.getChapters().get(1).level);
        assertTrue(book.getChapters().get(0).hasChildren);
        String text = book.getChapterText(0);
        // "../img/a.png", relative to OPS/text, resolves to the zip path "OPS/img/a.png"; the
        // linked stylesheet's content ends up in the chapter's css.
        assertTrue(text.contains("<p>甲</p>") && text.contains("src=\"OPS/img/a.png\""));
        assertTrue(book.getChapters().get(0).css.contains("color:red"));
        assertEquals("[OPS/img/a.png]", book.getImageList().toString());
        // Chapter 1 starts at chapter 0's size.
        assertEquals(book.getChapters().get(0).size, book.getChapterStart(1));
    }

    @Test
    public void damagedFileIsNotValid() throws Exception {
        AppConfig.applicationContext = RuntimeEnvironment.getApplication();
        File f = zip("bad.epub", "mimetype", "application/epub+zip");
        // With only a mimetype entry, opening fails with a message mentioning container.xml.
        assertTrue(ReaderTesting.fail(f.getPath()).contains("container.xml"));
    }
}
