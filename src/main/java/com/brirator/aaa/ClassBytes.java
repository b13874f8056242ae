/*
 * Wraps a class file's raw bytes; the constructor stores the given array itself, without copying
 * it.
 */
package com.brirator.aaa;

/** The bytes of a class file being read. */
public class ClassBytes {
    public final byte[] buffer;

    public ClassBytes(byte[] buffer) {
        this.buffer = buffer;
    }
}
