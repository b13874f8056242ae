/*
 * Reads bytes from a wrapped in-memory array through the ByteReader interface, keeping an int
 * cursor that seek sets and readByte and read advance.
 */
package com.brirator.aaa;

public class ByteArrayReader extends ByteReader {
    private int position;
    public byte[] data;

    public ByteArrayReader(byte[] bytes) {
        this(bytes, 0, bytes.length);
    }

    @Override
    public void seek(long offset) {
        position = (int) offset;
    }

    @Override
    public long getPosition() {
        return position;
    }

    @Override
    public long length() {
        return data.length;
    }

    @Override
    public byte readByte() {
        return data[position++];
    }

    @Override
    public int read(byte[] buffer, int offset, int count) {
        // The request is cut to remaining(), so reading past the end copies only what is left, and
        // nothing is copied once it is exhausted.
        if (count > remaining()) {
            count = (int) remaining();
        }
        if (count == 0) {
            return 0;
        }
        System.arraycopy(data, position, buffer, offset, count);
        position += count;
        return count;
    }

    /**
     * The array is stored without copying; the cursor starts at offset and count goes to setLimit.
     */
    public ByteArrayReader(byte[] bytes, int offset, int count) {
        data = bytes;
        seek(offset);
        setLimit(count);
    }
}
