/*
 * Chooses a charset for a text file from its first bytes. The File overload reads at most
 * MAX_FILE_BYTES and passes them to the byte-array overload. That overload returns one of
 * Encoding's constants, which callers look up in Encoding.javaname.
 */
package com.dalvorio.source.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Guesses the encoding of Chinese text from its bytes; the result is an index into
 * Encoding.javaname. A byte order mark decides first; then text with no byte over 0x7F is ASCII,
 * text that is all valid UTF-8 sequences is UTF-8, and other text is GBK unless its two-byte
 * characters fit Big5's common range (lead 0xA4-0xC6) better than GB2312's (lead 0xB0-0xF7, trail
 * 0xA1-0xFE).
 */
public class BytesEncodingDetect {
    /**
     * Only this many leading bytes are read, so a long file is judged by its head.
     */
    private static final int MAX_FILE_BYTES = 8000;

    public int detectEncoding(byte[] bytes) {
        int n = bytes.length;
        // FE FF and FF FE both map to UNICODE, whichever byte order they mark.
        if (n >= 2 && ((bytes[0] == (byte) 0xFE && bytes[1] == (byte) 0xFF) || (bytes[0] == (byte) 0xFF && bytes[1] == (byte) 0xFE)))
            return Encoding.UNICODE;
        if (n >= 3 && bytes[0] == (byte) 0xEF && bytes[1] == (byte) 0xBB && bytes[2] == (byte) 0xBF)
            return Encoding.UTF8;

        boolean ascii = true, utf8 = true;
        for (int i = 0; i < n; i++) {
            int b = bytes[i] & 0xFF;
            if (b < 0x80) continue;
            ascii = false;
            // The lead byte tells how many continuation bytes follow: 0xE4 needs two, and 0x80 to
            // 0xC1 give -1. Bytes from 0xF8 up land in the 0xE0 branch, which is why the next test
            // checks them again.
            int more = b >= 0xF0 && b < 0xF8 ? 3 : b >= 0xE0 ? 2 : b >= 0xC2 && b < 0xE0 ? 1 : -1;
            if (more < 0 || b >= 0xF8) {
                utf8 = false;
                break;
            }
            // a sequence cut off by the end of the sample still counts as UTF-8
            for (int j = 1; j <= more && i + j < n; j++) {
                if ((bytes[i + j] & 0xC0) != 0x80) utf8 = false;
            }
            if (!utf8) break;
            // Skips the continuation bytes just checked so they are not read as lead bytes.
            i += more;
        }
        if (ascii) return Encoding.ASCII;
        if (utf8) return Encoding.UTF8;

        int gb = 0, big5 = 0;
        // A byte from 0x81 up takes the next byte as its trail, and both are skipped. One pair can
        // count for both tables: C4 E3 lies in GB2312's range and in Big5's.
        for (int i = 0; i + 1 < n; i++) {
            int lead = bytes[i] & 0xFF, trail = bytes[i + 1] & 0xFF;
            if (lead < 0x81) continue;
            if (lead >= 0xB0 && lead <= 0xF7 && trail >= 0xA1 && trail <= 0xFE) gb++;
            if (lead >= 0xA4 && lead <= 0xC6 && ((trail >= 0x40 && trail <= 0x7E) || (trail >= 0xA1 && trail <= 0xFE))) big5++;
            i++;
        }
        // A tie, including no pairs at all, goes to GBK.
        return big5 > gb ? Encoding.BIG5 : Encoding.GBK;
    }

    public int detectEncoding(File file) {
        return detectEncoding(getFileBytes(file));
    }

    //读取文件开头的一段字节
    public static byte[] getFileBytes(File file) {
        // An empty file gives an empty array, which detectEncoding reports as ASCII.
        byte[] buf = new byte[(int) Math.min(file.length(), MAX_FILE_BYTES)];
        try (InputStream in = new FileInputStream(file)) {
            int off = 0, r;
            while (off < buf.length && (r = in.read(buf, off, buf.length - off)) > 0) off += r;
        } catch (Exception e) {
            // Any read failure also yields an empty array, and so ASCII.
            return new byte[0];
        }
        return buf;
    }
}
