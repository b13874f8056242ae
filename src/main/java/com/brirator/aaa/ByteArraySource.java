/*
 * Hands out the bytes of an array one at a time as unsigned values from 0 to 255. The position
 * keeps counting past the end, where every read returns 0.
 */
package com.brirator.aaa;

/** The bytes a BitReader reads, in order; past the end it reads 0. */
public class ByteArraySource {
    private final byte[] data;
    private int position;

    public ByteArraySource(byte[] data) {
        this.data = data;
    }

    public int read() {
        int b = position < data.length ? data[position] & 0xFF : 0;
        position++;
        return b;
    }

    public long getPosition() {
        return position;
    }
}
