/*
 * Appends bytes to an array that grows as needed, with length marking how much is used. data and
 * length are package-visible, so other code in the package reads the written bytes directly.
 */
package com.brirator.aaa;

/** A growing byte array that class-file data is written into, big-endian. */
public class ByteVector {
    byte[] data;
    int length;

    public ByteVector() {
        data = new byte[64];
    }

    /** A vector holding these bytes. */
    public ByteVector(byte[] bytes) {
        // The given array is used as it is, not copied, and counts as fully used.
        data = bytes == null ? new byte[0] : bytes;
        length = data.length;
    }

    private void ensure(int extra) {
        if (length + extra > data.length) {
            // Grows to twice the size or just enough, whichever is larger; an empty array from the
            // byte[] constructor grows straight to the size needed.
            byte[] bigger = new byte[Math.max(2 * data.length, length + extra)];
            System.arraycopy(data, 0, bigger, 0, length);
            data = bigger;
        }
    }

    public ByteVector putByte(int b) {
        ensure(1);
        data[length++] = (byte) b;
        return this;
    }

    public ByteVector putShort(int s) {
        // High byte first: putShort(0x1234) writes 0x12 then 0x34, and bits above 16 are dropped
        // by the byte casts.
        return putByte(s >>> 8).putByte(s);
    }

    public ByteVector putByteShort(int b, int s) {
        return putByte(b).putShort(s);
    }

    public ByteVector putInt(int i) {
        return putShort(i >>> 16).putShort(i);
    }

    public ByteVector putBytes(byte[] bytes, int offset, int count) {
        ensure(count);
        System.arraycopy(bytes, offset, data, length, count);
        length += count;
        return this;
    }
}
