/*
 * Abstract reader whose subclasses supply seek, position, length and single or bulk reads; the
 * base class adds a limit and big-endian int reading on top of those.
 */
package com.brirator.aaa;

/**
 * A seekable run of bytes read forward from a position. setLimit marks where the readable part
 * ends, counted from the current position; remaining() is what is left before that end.
 * Multi-byte values are big-endian.
 */
public abstract class ByteReader {
    private long limit;

    public abstract void seek(long offset);

    public abstract long getPosition();

    public abstract long length();

    public abstract byte readByte();

    public abstract int read(byte[] buffer, int offset, int count);

    public long position() {
        return getPosition();
    }

    public void setLimit(int count) {
        // The limit is stored as an absolute position, so a later seek changes what remaining()
        // reports; before any setLimit, the limit is 0.
        limit = getPosition() + count;
    }

    public long remaining() {
        return limit - getPosition();
    }

    public int readInt() {
        // Four readByte calls, first byte most significant: the bytes 01 02 03 04 give 0x01020304.
        return (readByte() & 0xFF) << 24 | (readByte() & 0xFF) << 16 | (readByte() & 0xFF) << 8 | (readByte() & 0xFF);
    }
}
