/*
 * Gives each UTF-8 string a constant-pool index for the class being written. The map remembers
 * every string, so asking for the same text again returns the index it first received.
 */
package com.brirator.aaa;

import java.util.HashMap;
import java.util.Map;

/** The constant pool of a class being written: the UTF-8 entries added so far, by index from 1. */
public class ConstantPool {
    public final ClassData classData;
    private final int majorVersion;
    private final Map<String, Integer> utf8 = new HashMap<String, Integer>();

    public ConstantPool(ClassData classData, int majorVersion) {
        this.classData = classData;
        this.majorVersion = majorVersion;
    }

    public int getMajorVersion() {
        return majorVersion;
    }

    /** The index of the UTF-8 entry for the text, added if new. */
    public int addUtf8(String text) {
        Integer index = utf8.get(text);
        // Each new string gets the next number after those already stored, so addUtf8("a") gives
        // 1, addUtf8("b") gives 2, and a second addUtf8("a") gives 1 again.
        if (index == null) utf8.put(text, index = utf8.size() + 1);
        return index;
    }
}
