package com.dalvorio.staticlayout;

/**
 * Each method returns a new array of newLength that holds the first length values. The remaining
 * slots keep the default 0, false or null.
 */
abstract class ArrayResizer {
    /** Resizes the store to newLength, copying the first length
     * values. */
    public static char[] resizeChars( char[] store, int length, int newLength ) {
        char[] newStore = new char[newLength];
        // With length 0 or less nothing is copied, and store may then be null. Otherwise length
        // must fit both arrays or arraycopy throws.
        if (length>0)
            System.arraycopy(store, 0, newStore, 0, length);
        return newStore;
    }


    /** Resizes the store to newLength, copying the first length
     * values. */
    public static byte[] resizeBytes( byte[] store, int length, int newLength ) {
        byte[] newStore = new byte[newLength];
        if (length>0)
            System.arraycopy(store, 0, newStore, 0, length);
        return newStore;
    }


    /** Resizes the store to newLength, copying the first length
     * values. */
    public static int[] resizeInts( int[] store, int length, int newLength ) {
        int[] newStore = new int[newLength];
        if (length>0)
            System.arraycopy(store, 0, newStore, 0, length);
        return newStore;
    }


    /** Resizes the store to newLength, copying the first length
     * values. */
    public static String[] resizeStrings( String[] store, int length, int newLength ) {
        String[] newStore = new String[newLength];
        if (length>0)
            System.arraycopy(store, 0, newStore, 0, length);
        return newStore;
    }


    /** Resizes the store to newLength, copying the first length
     * values. */
    public static boolean[] resizeBooleans( boolean[] store, int length, int newLength ) {
        boolean[] newStore = new boolean[newLength];
        if (length>0)
            System.arraycopy(store, 0, newStore, 0, length);
        return newStore;
    }
}
