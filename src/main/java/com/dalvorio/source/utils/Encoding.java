/*
 * Each index constant matches its position in javaname, so javaname[UTF8] is "UTF-8". Reordering
 * one without the other breaks the mapping.
 */
package com.dalvorio.source.utils;

/**
 * The encodings BytesEncodingDetect tells apart, by index, and their Java charset names.
 */
public class Encoding {
    public static final int GBK = 0;
    public static final int BIG5 = 1;
    public static final int UTF8 = 2;
    public static final int UNICODE = 3;
    public static final int ASCII = 4;

    public static final String[] javaname = {"GBK", "Big5", "UTF-8", "Unicode", "ASCII"};
}
