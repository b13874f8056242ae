/*
 * Null and "" count as empty, while a string of spaces does not.
 */
package com.dalvorio.baseapplication.tools;

public class StringTools {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }
}
