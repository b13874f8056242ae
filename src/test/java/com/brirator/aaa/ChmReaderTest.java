/*
 * Builds a minimal CHM in memory and checks ChmReader against it. chm() writes an ITSF header, an
 * ITSP header and one PMGL listing chunk, then the section-0 data, with page files in section 1
 * compressed by lzx(). All writers share the out stream and the bit state bits/bitCount, so each
 * builder replaces out before writing and put() calls must follow stream order. The test reads the
 * start page, encoding, contents tree and one extracted page, then checks the error for a bad
 * signature.
 */
package com.brirator.aaa;

import static org.junit.Assert.*;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/**
 * A CHM built here: section 0 holds #SYSTEM and the MSCompressed control data, reset table and
 * content; the pages are in section 1 as one LZX verbatim block of literals.
 */
public class ChmReaderTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    int bits, bitCount;

    /**
     * Writes the low n bytes of v little-endian, so le(0x0804, 4) gives 04 08 00 00.
     */
    void le(long v, int n) {
        for (int i = 0; i < n; i++) out.write((int) (v >> (8 * i)));
    }

    void put(int v, int n) { // LZX bits: 16-bit little-endian words, most significant bit first
        for (int i = n - 1; i >= 0; i--) {
            bits = bits << 1 | (v >> i & 1);
            // Each full 16 bits go out as one little-endian word. Bits short of a word stay
            // pending, and the final put(0, 15) in lzx pads any remainder of 1 to 15 bits to a
            // full word.
            if (++bitCount == 16) {
                le(bits, 2);
                bits = bitCount = 0;
            }
        }
    }

    void preTree(int count, int symbol) { // pretree codes: symbol 0 is "0", symbol 9 (length 8) is "1"
        // Only symbols 0 and 9 get a length of 1, so the pretree has two one-bit codes; the loop
        // below emits count of them.
        for (int i = 0; i < 20; i++) put(i == 0 || i == 9 ? 1 : 0, 4);
        for (int i = 0; i < count; i++) put(symbol == 9 ? 1 : 0, 1);
    }

    /**
     * One block: a zero bit, block type 1 in 3 bits and the 24-bit uncompressed size. Then come
     * 256 literal lengths of 8, 240 zero lengths for the rest of the main tree and 249 for the
     * length tree. With all 256 literals at length 8, the canonical code of each byte is its own
     * value, so each byte is written as 8 plain bits.
     */
    byte[] lzx(byte[] data) {
        out = new ByteArrayOutputStream();
        put(0, 1);
        put(1, 3);
        put(data.length, 24);
        preTree(256, 9);
        preTree(240, 0);
        preTree(249, 0);
        for (byte b : data) put(b & 0xff, 8);
        put(0, 15);
        return out.toByteArray();
    }

    /**
     * ENCINT: 7 bits per byte, most significant group first, with the high bit set on all but the
     * last byte. 300 gives 0x82 0x2C, and 0 gives a single 0x00.
     */
    void encint(long v) {
        int n = 1;
        while (v >> (7 * n) != 0) n++;
        for (int i = n - 1; i >= 0; i--) out.write((int) (v >> (7 * i) & 0x7f) | (i > 0 ? 0x80 : 0));
    }

    /**
     * The arguments alternate name and content. Contents are concatenated into the section-1
     * stream, and each offset is stored at the content's index, read back as offsets[i + 1] for
     * the name at i.
     */
    File chm(File dir, String... files) throws Exception {
        ByteArrayOutputStream pages = new ByteArrayOutputStream();
        long[] offsets = new long[files.length];
        for (int i = 1; i < files.length; i += 2) {
            offsets[i] = pages.size();
            pages.write(files[i].getBytes("GBK"));
        }
        byte[] packed = lzx(pages.toByteArray());
        out = new ByteArrayOutputStream();
        // #SYSTEM: a version int, then records of a 2-byte code, a 2-byte length and a
        // NUL-terminated GBK value. Codes 0, 2 and 3 carry toc.hhc, index.htm and a title, and a
        // final 4-byte record holds 0x0804.
        le(3, 4);
        for (String[] r : new String[][]{{"0", "toc.hhc"}, {"2", "index.htm"}, {"3", "书"}}) {
            byte[] v = (r[1] + "\0").getBytes("GBK");
            le(Integer.parseInt(r[0]), 2);
            le(v.length, 2);
            out.write(v);
        }
        le(4, 2);
        le(4, 2);
        le(0x0804, 4);
        byte[] system = out.toByteArray();
        out = new ByteArrayOutputStream();
        le(6, 4);
        out.write("LZXC".getBytes());
        for (int v : new int[]{2, 1, 1, 1, 0}) le(v, 4);
        byte[] control = out.toByteArray();
        out = new ByteArrayOutputStream();
        // The reset table's 8-byte values start with the uncompressed and packed lengths, followed
        // by 0x8000 and a single zero entry.
        for (long v : new long[]{2, 1, 8, 0x28}) le(v, 4);
        for (long v : new long[]{pages.size(), packed.length, 0x8000, 0}) le(v, 8);
        byte[] table = out.toByteArray();

        out = new ByteArrayOutputStream();
        // The 16 zero bytes after the signature form the rest of the chunk header; bytes 4 and 5
        // are patched below with the free space.
        out.write("PMGL".getBytes());
        le(0, 16);
        String ms = "::DataSpace/Storage/MSCompressed/";
        Object[][] entries = {{"/#SYSTEM", system}, {ms + "ControlData", control}, {ms + "Content", packed},
                {ms + "Transform/{7FC28940-9D31-11D0-9B27-00A0C91E9C7C}/InstanceData/ResetTable", table}};
        long at = 0;
        for (Object[] e : entries) {
            // Name length, name, section, offset and length are all ENCINT. The section-0 offsets
            // accumulate in at, so each entry's bytes land back to back after the chunk.
            encint(((String) e[0]).length());
            out.write(((String) e[0]).getBytes());
            encint(0);
            encint(at);
            encint(((byte[]) e[1]).length);
            at += ((byte[]) e[1]).length;
        }
        for (int i = 0; i < files.length; i += 2) {
            // Page names get a leading "/", so the length is the name plus 1; they sit in section
            // 1 at their offset in the uncompressed pages.
            encint(files[i].length() + 1);
            out.write(("/" + files[i]).getBytes());
            encint(1);
            encint(offsets[i + 1]);
            encint(files[i + 1].getBytes("GBK").length);
        }
        // The chunk is padded to 0x1000 bytes and its unused space is stored little-endian at
        // bytes 4 and 5; 3000 bytes of entries leave 1096.
        byte[] chunk = java.util.Arrays.copyOf(out.toByteArray(), 0x1000);
        int free = 0x1000 - out.size();
        chunk[4] = (byte) free;
        chunk[5] = (byte) (free >> 8);

        out = new ByteArrayOutputStream();
        // The ITSF header is 0x60 bytes (4 + 20 + 32 + 40). The directory starts at 0x60 and spans
        // the 0x54-byte ITSP header plus the 0x1000 chunk, and section 0 follows right after.
        out.write("ITSF".getBytes());
        for (long v : new long[]{3, 0x60, 1, 0, 0x0804}) le(v, 4);
        le(0, 32);
        for (long v : new long[]{0, 0, 0x60, 0x54 + 0x1000, 0x60 + 0x54 + 0x1000}) le(v, 8);
        out.write("ITSP".getBytes());
        for (long v : new long[]{1, 0x54, 10, 0x1000, 2, 1, -1, 0, 0, -1, 1}) le(v, 4);
        // Pads the ITSP header, 48 bytes so far, to 0x54.
        le(0, 0x54 - 48);
        out.write(chunk);
        // Section-0 data is written in entries order, matching the offsets listed in the chunk.
        for (Object[] e : entries) out.write((byte[]) e[1]);
        // ChmBookTest takes its book name and author from this file name.
        File f = new File(dir, "Tales - Ann.chm");
        FileOutputStream fo = new FileOutputStream(f);
        fo.write(out.toByteArray());
        fo.close();
        return f;
    }

    @Test
    public void readsDirectoryContentsAndLzxPages() throws Exception {
        File f = chm(dir.getRoot(), "index.htm", "<p>封面</p>", "a/one.htm", "<p>第一章</p>", "a/two.htm", "<p>第二章 正文</p>",
                "toc.hhc", "<ul><li><object type=\"text/sitemap\"><param name=\"Name\" value=\"第一章\">"
                        + "<param name=\"Local\" value=\"a\\one.htm\"></object><ul><li><object type=\"text/sitemap\">"
                        + "<param name=\"Name\" value=\"第二章\"><param name=\"Local\" value=\"a/two.htm#p1\"></object></ul></ul>");
        ChmReader reader = new ChmReader(f.getPath(), dir.getRoot() + "/out");
        assertEquals("/index.htm", reader.getInfo().startPage);
        assertEquals("GBK", reader.chmFile.getEncoding());
        assertTrue(reader.hasContents());
        // The backslash in "a\\one.htm" and the "#p1" fragment are normalised away: the second
        // item's path is "/a/two.htm", at level 1 under the first item.
        ChmContents.ContentsItem second = reader.getContents().items.get(1);
        assertEquals("第二章", second.title);
        assertEquals("/a/two.htm", second.path);
        assertEquals(1, second.level);
        assertTrue(reader.getContents().items.get(0).hasChildren);
        String out = reader.getOutputPath("a/two.htm");
        // Extraction decodes section 1 through LZX; the result must equal the GBK bytes stored for
        // a/two.htm.
        reader.extract(second.path, out);
        assertEquals("<p>第二章 正文</p>", new String(java.nio.file.Files.readAllBytes(new File(out).toPath()), "GBK"));

        FileOutputStream fo = new FileOutputStream(f);
        fo.write("ITSX".getBytes());
        fo.close();
        // A wrong signature makes the constructor throw an IOException whose message starts with
        // "Not a CHM file".
        try {
            new ChmReader(f.getPath(), dir.getRoot() + "/out");
            fail();
        } catch (java.io.IOException e) {
            assertTrue(e.getMessage().startsWith("Not a CHM file"));
        }
    }
}
