/*
 * One directory record of a CHM archive as ChmFile reads it: section 0 offsets count from the
 * content start in the file, and other offsets count into the decompressed section 1 stream.
 */
package com.brirator.aaa;

/** A file in a CHM archive: its path ("/dir/page.htm"), content section, offset and length. */
public class ChmEntry {
    public String path;
    public int section;
    public long offset, length;

    ChmEntry(String path, int section, long offset, long length) {
        this.path = path;
        this.section = section;
        this.offset = offset;
        this.length = length;
    }
}
