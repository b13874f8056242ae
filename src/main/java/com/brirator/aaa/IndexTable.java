/*
 * Parses a binary table from a ByteReader: an int entry count, an int version, then that many
 * entries. Each entry keeps four ints read from fixed offsets inside a 108-byte record. The reader
 * is left just past the last entry.
 */
package com.brirator.aaa;

import java.util.ArrayList;
import java.util.List;

public class IndexTable {
    public int entryCount;
    public Entry[] entries;
    public int version;

    public static class Entry {
        public int firstValue;
        public int secondValue;
        public int thirdValue;
        public int fourthValue;

        public Entry(ByteReader byteSource) {
            // Offsets are relative to where this entry starts. Reads go out of offset order, and
            // the next entry begins right after the furthest field, at +108.
            long base = byteSource.position();
            byteSource.seek(20 + base);
            this.firstValue = byteSource.readInt();
            byteSource.seek(104 + base);
            this.secondValue = byteSource.readInt();
            byteSource.seek(96 + base);
            this.thirdValue = byteSource.readInt();
            byteSource.seek(100 + base);
            this.fourthValue = byteSource.readInt();
            byteSource.seek(108 + base);
        }
    }

    public IndexTable(byte[] bytes) {
        this(new ByteArrayReader(bytes));
    }

    public IndexTable(ByteReader byteSource) {
        // Header order is fixed: the count is read first, then the version.
        this.entryCount = byteSource.readInt();
        this.version = byteSource.readInt();
        // The version is read before this check, so both header ints are consumed even when the
        // count is rejected. A count of zero gives an empty entries array.
        if (this.entryCount < 0) {
            throw new IllegalArgumentException("Invalid entry count: " + this.entryCount);
        }
        List<Entry> list = new ArrayList<>();
        // Example: if the header starts at position 0, the first entry starts at 8. It reads ints
        // at 28, 112, 104 and 108, and leaves the reader at 116 for the next entry.
        for (int i = 0; i < this.entryCount; i++) {
            list.add(new Entry(byteSource));
        }
        this.entries = list.toArray(new Entry[0]);
    }
}
