/*
 * Encodes the same Chinese sentence several ways and checks that EncodingDetect.getJavaEncode
 * names each charset from the bytes alone, and that getEncodeInHtml returns a page's own meta
 * charset before guessing.
 */
package com.dalvorio.source.utils;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EncodingDetectTest {
    private static final String TEXT = "江南旧事：外婆家门口有一座石桥，桥下的水一年四季都是绿的。";

    @Test
    public void bytesTellTheirEncoding() throws Exception {
        assertEquals("UTF-8", EncodingDetect.getJavaEncode(TEXT.getBytes("UTF-8")));
        assertEquals("GBK", EncodingDetect.getJavaEncode(TEXT.getBytes("GBK")));
        assertEquals("Big5", EncodingDetect.getJavaEncode(TEXT.getBytes("Big5")));
        assertEquals("ASCII", EncodingDetect.getJavaEncode("chapter 1".getBytes("UTF-8")));
        // A leading U+FEFF becomes the byte-order mark FF FE in UTF-16LE, and the test expects
        // detection to report that encoding.
        assertEquals("UTF-16LE", EncodingDetect.getJavaEncode(("\ufeff" + TEXT).getBytes("UTF-16LE")));
    }

    @Test
    public void htmlDeclaredCharsetWins() throws Exception {
        byte[] page = ("<html><head><meta charset=\"gbk\"></head><body>" + TEXT + "</body></html>").getBytes("GBK");
        // A declared charset comes back as written, lower case "gbk". Without a declaration (next
        // line), detection from the bytes gives "GBK".
        assertEquals("gbk", EncodingDetect.getEncodeInHtml(page));
        assertEquals("GBK", EncodingDetect.getEncodeInHtml(("<p>" + TEXT + "</p>").getBytes("GBK")));
    }
}
