/*
 * Guesses the character encoding of text, given as bytes, a path or a File. getEncodeInHtml
 * decodes the bytes as UTF-8 and parses them with Jsoup. It looks first for an encoding
 * declaration in the first node, then for a charset on meta tags; an exception or no match falls
 * through to byte-level detection. The getJavaEncode overloads run BytesEncodingDetect, map the
 * resulting index through Encoding.javaname, and relabel a Unicode result as UTF-16LE when the
 * first byte is 0xFF.
 */
package com.dalvorio.source.utils;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.io.File;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class EncodingDetect {
    public static String getEncodeInHtml(@NonNull byte[] bytes) {
        try {
            String s = new String(bytes, "UTF-8");
            Document doc = Jsoup.parse(s);
            // Searches the first child node's text, such as an XML prolog, for "encoding"; w > 0
            // ignores a match at position 0.
            int w = doc.childNode(0).toString().indexOf("encoding");
            if (w > 0) { //自定义charset
                String sub = doc.childNode(0).toString().substring(w);
                // 34 is the double-quote code, so encoding="GBK" yields GBK. With no quote, both
                // indexOf calls return -1, substring(0, -1) throws, and the catch falls back to
                // byte detection.
                int head = sub.indexOf(34) + 1;
                s = sub.substring(head, sub.indexOf(34, head));
                return s;
            } else {
                Elements metaElements = doc.getElementsByTag("meta");
                for (Element metaElement : metaElements) {
                    String content = metaElement.attr("content");
                    String httpEquiv = metaElement.attr("http-equiv");
                    String charset = metaElement.attr("charset");
                    // The first meta tag with a non-empty charset attribute wins, as in a meta
                    // charset declaration.
                    if (!charset.isEmpty() && !TextUtils.isEmpty(charset)) {
                        return charset;
                    }

                    if (httpEquiv.toLowerCase().equals("content-type")) {
                        if (content.toLowerCase().contains("charset")) {
                            // Skips the seven letters of "charset" plus one more character, so
                            // "text/html; charset=utf-8" gives "utf-8".
                            content = content.substring(content.toLowerCase().indexOf("charset") + 8);
                        } else {
                            // With no semicolon, indexOf returns -1 and the +1 gives 0, keeping
                            // the whole content.
                            content = content.substring(content.toLowerCase().indexOf(";") + 1);
                        }
                        if (!TextUtils.isEmpty(content)) {
                            return content;
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        // Reached on no match and after any swallowed parsing or substring exception.
        return getJavaEncode(bytes);
    }

    public static String getJavaEncode(@NonNull byte[] bytes) {
        // Examines at most the first 2000 bytes, which bounds the work on large inputs.
        byte[] newBuf = new byte[bytes.length > 2000 ? 2000 : bytes.length];
        System.arraycopy(bytes, 0, newBuf, 0, newBuf.length);

        String charsetName;
        BytesEncodingDetect bytesEncodingDetect = new BytesEncodingDetect();
        charsetName = Encoding.javaname[bytesEncodingDetect.detectEncoding(newBuf)];
        // (byte) 255 is 0xFF, the first byte of the little-endian UTF-16 byte order mark FF FE.
        if ("Unicode".equals(charsetName) && newBuf[0] == (byte) 255) {
            charsetName = "UTF-16LE";
        }
        return charsetName;
    }

    public static String getJavaEncode(@NonNull String filePath) {
        String charsetName;
        BytesEncodingDetect bytesEncodingDetect = new BytesEncodingDetect();
        charsetName = Encoding.javaname[bytesEncodingDetect.detectEncoding(new File(filePath))];
        // Reads the file's bytes again only to test the first byte against 0xFF.
        if ("Unicode".equals(charsetName) && BytesEncodingDetect.getFileBytes(new File(filePath))[0] == (byte) 255) {
            charsetName = "UTF-16LE";
        }
        return charsetName;
    }

    public static String getJavaEncode(@NonNull File file) {
        String charsetName;
        BytesEncodingDetect bytesEncodingDetect = new BytesEncodingDetect();
        charsetName = Encoding.javaname[bytesEncodingDetect.detectEncoding(file)];
        if ("Unicode".equals(charsetName) && BytesEncodingDetect.getFileBytes(file)[0] == (byte) 255) {
            charsetName = "UTF-16LE";
        }
        return charsetName;
    }
}
