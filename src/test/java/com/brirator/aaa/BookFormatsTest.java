/*
 * Robolectric tests that open Markdown, Office and UMD samples through ReaderTesting.read, then
 * cast AppConfig.currentBook, which holds the opened book after the read. The samples are written
 * into the app files dir in three ways. Markdown is UTF-8 text, DOCX/ODT are zips from
 * EpubBookTest.zip, and UMD files are built byte by byte with putInt, putText and putUmdBody.
 * setUp sets the context and calls initPaths(true) before any book is opened.
 */
package com.brirator.aaa;

import static org.junit.Assert.*;

import com.dalvorio.seekbooks.ReaderTesting;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.Deflater;

/** The parsing rules of the Markdown, DOCX/ODT and UMD books, on samples built from plain text. */
@RunWith(RobolectricTestRunner.class)
public class BookFormatsTest {
    File dir;

    @Before
    public void setUp() {
        AppConfig.applicationContext = RuntimeEnvironment.getApplication();
        AppConfig.initPaths(true);
        dir = RuntimeEnvironment.getApplication().getFilesDir();
    }

    /**
     * Writes data to the named file in the files dir, replacing an earlier file of that name, and
     * returns it.
     */
    File write(String name, byte[] data) throws Exception {
        File f = new File(dir, name);
        FileOutputStream out = new FileOutputStream(f);
        out.write(data);
        out.close();
        return f;
    }

    @Test
    public void markdownSplitsAtEachH1AndDropsLinks() throws Exception {
        // "Ann - Tales.md" yields book name Tales and author Ann. The text before the first "# "
        // is a chapter of its own, so two H1 headings give three chapters.
        File f = write("Ann - Tales.md", "intro\n\n# One\nsee [the site](http://x.example)\n\n# Two\n**bold** ![p](a.png)\n".getBytes("UTF-8"));
        assertTrue(ReaderTesting.read(f.getPath()).txtView.getText().toString().contains("intro"));
        HtmlBook book = (HtmlBook) AppConfig.currentBook;
        assertEquals("Tales", book.getBookName());
        assertEquals("Ann", book.getAuthor());
        assertEquals(3, book.getChapters().size());
        assertEquals("One", book.getChapters().get(1).title);
        String one = book.getChapterText(1);
        // A link is reduced to its text, "see the site" with no anchor tag, while bold text and
        // images become HTML tags.
        assertTrue(one.contains("see the site") && !one.contains("<a "));
        assertTrue(book.getChapterText(2).contains("<strong>bold</strong>") && book.getChapterText(2).contains("<img src=\"a.png\""));
        // Chapter starts accumulate chapter sizes: the start of chapter 2 is size(0) + size(1).
        assertEquals(book.getChapters().get(0).size + book.getChapters().get(1).size, book.getChapterStart(2));
    }

    @Test
    public void officeDocumentsBecomeOneChapter() throws Exception {
        // Unlike the Markdown sample, the part before " - " becomes the book name here.
        File docx = EpubBookTest.zip("Doc - Me.docx", "word/document.xml", "<w:document><w:body><w:p><w:r><w:t>Hello</w:t></w:r></w:p>"
                        + "<w:drawing><pic:cNvPr id=\"1\" name=\"image1.png\"/></w:drawing></w:body></w:document>",
                "word/media/image1.png", "x");
        assertTrue(ReaderTesting.read(docx.getPath()).txtView.getText().toString().contains("Hello"));
        OfficeBook book = (OfficeBook) AppConfig.currentBook;
        assertEquals("Doc", book.getBookName());
        assertEquals(1, book.getChapters().size());
        String text = book.getChapterText(0);
        // Element prefixes are dropped (w:p becomes p), and the image named in the drawing becomes
        // an img pointing into word/media.
        assertTrue(text.contains("<p><r><t>Hello</t></r></p>"));
        assertTrue(text.contains("<img src=\"word/media/image1.png\""));

        File odt = EpubBookTest.zip("Notes.ODT", "content.xml", "<office:document-content><office:body><office:text>"
                + "<text:h text:outline-level=\"1\">Title</text:h><text:p>Para</text:p></office:text></office:body></office:document-content>");
        ReaderTesting.read(odt.getPath());
        String odtText = AppConfig.currentBook.getChapterText(0);
        // An ODT heading becomes h3 and keeps its prefixed attribute; paragraphs become p.
        assertTrue(odtText.contains("<h3 text:outline-level=\"1\">Title</h3>") && odtText.contains("<p>Para</p>"));

        // A zip without the expected document part fails with "Invalidated document.".
        assertTrue(ReaderTesting.fail(EpubBookTest.zip("bad.docx", "x.txt", "x").getPath()).contains("Invalidated document."));
    }

    /**
     * Four little-endian bytes; write keeps the low 8 bits of each shift, so 0x01020304 becomes 04
     * 03 02 01.
     */
    static void putInt(ByteArrayOutputStream out, int v) {
        for (int i = 0; i < 4; i++) out.write(v >> (8 * i));
    }

    /**
     * A '#' record: the type, two zero bytes, then a length byte that counts these 5 header bytes
     * plus the UTF-16LE text, then the text itself; "书名" gives 5 + 4 = 9.
     */
    static void putText(ByteArrayOutputStream out, int type, String s) throws Exception {
        out.write('#');
        out.write(type);
        out.write(0);
        out.write(0);
        out.write(5 + s.length() * 2);
        out.write(s.getBytes("UTF-16LE"));
    }

    /** The body (one packed block), the chapter offsets and the titles 一 and 二 of a UMD holding text. */
    static void putUmdBody(ByteArrayOutputStream out, String text) throws Exception {
        // The text is stored as UTF-16LE and deflated as one block. The buffer is the raw size
        // plus 64, and n is the number of packed bytes produced.
        byte[] raw = text.getBytes("UTF-16LE");
        Deflater d = new Deflater();
        d.setInput(raw);
        d.finish();
        byte[] packed = new byte[raw.length + 64];
        int n = d.deflate(packed);

        // The '$' block length 9 + n counts the '$' byte and the two ints (1 + 4 + 4) before the
        // packed data.
        out.write('$');
        putInt(out, 0);
        putInt(out, 9 + n);
        out.write(packed, 0, n);
        out.write(new byte[]{'#', (byte) 0x83, 0, 0, 0});
        putInt(out, 7);
        out.write(0);
        putInt(out, 7);
        putInt(out, 9 + 8);
        putInt(out, 0);
        putInt(out, (text.indexOf('\u2029') + 1) * 2);
        // Each title is a length byte of 2 followed by one UTF-16LE character.
        out.write(new byte[]{'#', (byte) 0x84, 0, 0, 0});
        putInt(out, 8);
        out.write(0);
        putInt(out, 8);
        putInt(out, 0);
        for (String t : new String[]{"一", "二"}) {
            out.write(2);
            out.write(t.getBytes("UTF-16LE"));
        }
    }

    @Test
    public void umdChaptersFromOffsetsAndTitles() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Magic number, a header record, the name (type 2) and author (type 3) text records, and
        // the body. The last int is out.size() + 4, which equals the final file length because it
        // counts its own 4 bytes.
        putInt(out, 0xDE9A9B89);
        out.write(new byte[]{'#', 1, 0, 0, 0, 1, 0, 0});
        putText(out, 2, "书名");
        putText(out, 3, "作者");
        putUmdBody(out, "第一章内容\u2029第二章内容");
        out.write(new byte[]{'#', 0x0C, 0, 0, 0});
        putInt(out, out.size() + 4);

        ReaderTesting.read(write("t.umd", out.toByteArray()).getPath());
        UmdBook book = (UmdBook) AppConfig.currentBook;
        assertEquals("书名", book.getBookName());
        assertEquals("作者", book.getAuthor());
        assertEquals(2, book.getChapters().size());
        assertEquals("二", book.getChapters().get(1).title);
        // The separator turns into "\n" at the end of chapter 0, so chapter 1 starts at 6: five
        // characters plus the newline.
        assertTrue(book.getChapterText(0).startsWith("第一章内容\n"));
        assertEquals("第二章内容", book.getChapterText(1));
        assertEquals(6, book.getChapterStart(1));

        // Bytes without the UMD magic fail with "not a umd file".
        assertTrue(ReaderTesting.fail(write("bad.umd", "not umd".getBytes()).getPath()).contains("not a umd file"));
    }

    @Test
    public void umdTextThatPacksWellIsReadWhole() throws Exception {
        // 200 copies of one phrase deflate to far fewer bytes than the raw text. This file has
        // only the magic and the body, with no name, author or end records, yet the whole first
        // chapter must come back.
        StringBuilder one = new StringBuilder();
        for (int i = 0; i < 200; i++) one.append("第一章的内容。");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        putInt(out, 0xDE9A9B89);
        putUmdBody(out, one + "\u2029第二章");

        ReaderTesting.read(write("long.umd", out.toByteArray()).getPath());
        UmdBook book = (UmdBook) AppConfig.currentBook;
        assertTrue(book.getChapterText(0).startsWith(one + "\n"));
        assertEquals("第二章", book.getChapterText(1));
    }
}
