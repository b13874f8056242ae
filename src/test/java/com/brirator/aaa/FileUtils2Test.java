/*
 * Unit tests of FileUtils2's static helpers, run under Robolectric with a plain Application. They
 * cover path splitting, line lists, text files in a chosen encoding, number parsing and empty
 * checks. Null and empty inputs must give empty strings or lists, with null only from reading a
 * missing file. File tests write under a TemporaryFolder.
 */
package com.brirator.aaa;

import static org.junit.Assert.*;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FileUtils2Test {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void pathParts() {
        // The base name drops only the last extension; the extension keeps its dot and its case.
        String p = "/sdcard/书/a.b/Title - Author.DOCX";
        assertEquals("Title - Author.DOCX", FileUtils2.getFileName(p));
        assertEquals("Title - Author", FileUtils2.getBaseName(p));
        assertEquals(".DOCX", FileUtils2.getExtension(p));
        assertEquals("/sdcard/书/a.b", FileUtils2.getParentPath(p));
        // a dot in a folder name or at the start of a name is no extension
        assertEquals("", FileUtils2.getExtension("/sdcard/a.b/file"));
        assertEquals(".sources", FileUtils2.getBaseName("/book/.sources"));
        assertEquals("", FileUtils2.getExtension(".sources"));
        // no slash: the name is the whole text and the parent is empty
        assertEquals("a.txt", FileUtils2.getFileName("a.txt"));
        assertEquals("", FileUtils2.getParentPath("a.txt"));
        assertEquals("", FileUtils2.getParentPath("/sdcard"));
        // The parent is everything before the last slash, so "a/b/" gives "a/b" and "/sdcard"
        // gives the empty text before its leading slash.
        assertEquals("a/b", FileUtils2.getParentPath("a/b/"));
        for (String bad : new String[]{null, ""}) {
            assertEquals("", FileUtils2.getFileName(bad));
            assertEquals("", FileUtils2.getBaseName(bad));
            assertEquals("", FileUtils2.getExtension(bad));
            assertEquals("", FileUtils2.getParentPath(bad));
        }
    }

    @Test
    public void linesRoundTrip() {
        // splitLines accepts "\r\n" and drops empty lines. listToText joins with "\n" without a
        // trailing newline, and textToList reverses it.
        ArrayList<String> lines = FileUtils2.splitLines("a*x#1\r\n\nb*y#2\n");
        assertEquals(Arrays.asList("a*x#1", "b*y#2"), lines);
        assertEquals("a*x#1\nb*y#2", FileUtils2.listToText(lines));
        assertEquals(lines, FileUtils2.textToList(FileUtils2.listToText(lines)));
        assertTrue(FileUtils2.splitLines(null).isEmpty());
        assertTrue(FileUtils2.textToList("").isEmpty());
        assertEquals("", FileUtils2.listToText(null));
    }

    @Test
    public void textFileRoundTripWithEncoding() throws Exception {
        String f = tmp.getRoot() + "/new/dir/t.txt";
        // writeText creates the missing "new/dir" folders and returns true.
        assertTrue(FileUtils2.writeText(f, "书伴\n第二行", "GBK"));
        assertEquals(5 * 2 + 1, new File(f).length()); // two bytes a GBK character
        assertEquals("书伴\n第二行", FileUtils2.readText(f, "GBK"));
        // With 1 as the last argument, only the first line comes back, without its newline.
        assertEquals("书伴", FileUtils2.readText(FileUtils2.openInputStream(f), "GBK", 1));
        // A missing file reads as null, and splitLines(null) is empty, so the two calls can be
        // chained.
        assertNull(FileUtils2.readText(tmp.getRoot() + "/missing"));
        assertTrue(FileUtils2.splitLines(FileUtils2.readText(tmp.getRoot() + "/missing")).isEmpty());
    }

    @Test
    public void numbersAndChecks() {
        // toInt reads the leading digits ("3*true" gives 3) and returns -1 when the text doesn't
        // start with one. parseInt gives 0 for "12a", and parseIntSafe trims the spaces around "
        // 12 ".
        assertEquals(3, FileUtils2.toInt("3*true"));
        assertEquals(-1, FileUtils2.toInt("x3"));
        assertEquals(0, FileUtils2.parseInt("12a"));
        assertEquals(12, FileUtils2.parseIntSafe(" 12 "));
        assertTrue(FileUtils2.isEmpty((String) null));
        assertTrue(FileUtils2.isBlank(" \n"));
        assertFalse(FileUtils2.isBlank(" a"));
        assertTrue(FileUtils2.isEmptyList(null));
        // trimCharset strips the trailing "]".
        assertEquals("gbk", FileUtils2.trimCharset("gbk]"));
        // The extension in the pattern matches regardless of case.
        assertTrue(FileUtils2.matchesFileType("*.xysbps", "day.XYSBPS", false));
        assertFalse(FileUtils2.matchesFileType("*.xysbps", "day.txt", false));
    }
}
