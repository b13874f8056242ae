/*
 * Static array helpers: a membership test where null matches only null, a pool of shared
 * zero-length arrays keyed by component type, a byte-prefix comparison, and capacity rounding.
 * Each typed capacity method turns an element count into bytes, rounds that up with roundCapacity,
 * and divides back into elements.
 */
package com.dalvorio.staticlayout;

import java.lang.reflect.Array;

/**
 * ArrayUtils contains some array helpers and methods that you can call to find
 * out the most efficient increments by which to grow arrays.
 */
public class ArrayUtils
{
    private ArrayUtils() { /* cannot be instantiated */ }

    /**
     * Returns false for an empty array; a null value matches only null elements, and other values
     * are compared with equals.
     */
    public static <T> boolean contains(T[] array, T value) {
        for (T element : array) {
            if (element == null) {
                if (value == null) return true;
            } else {
                if (value != null && element.equals(value)) return true;
            }
        }
        return false;
    }
    
    @SuppressWarnings("unchecked")
    public static <T> T[] emptyArrayOf(Class<T> cls) {
    	// Object arrays always share the one EMPTY instance and skip the pool.
    	if (cls == Object.class) {
    		return (T[])EMPTY;
    	}
    	// The mask keeps the hash non-negative so the remainder gives a slot from 0 to 72.
    	int hash = (System.identityHashCode(cls) / 8) & Integer.MAX_VALUE;
    	int slot = hash % POOL_SIZE;
    	Object pooled = pool[slot];
    	// Two classes can land in the same slot, so a slot holding another type is overwritten and
    	// a later call may get a fresh array.
    	if (pooled == null || pooled.getClass().getComponentType() != cls) {
    		pooled = Array.newInstance(cls, 0);
    		pool[slot] = pooled;
    	}
    	return (T[])pooled;
    }
    
    private static Object[] EMPTY = new Object[0];
    private static final int POOL_SIZE = 73;
    private static Object[] pool = new Object[POOL_SIZE];
    
    /**
     * The same reference, including both null, counts as equal; a count of 0 with two non-null
     * arrays is always true.
     */
    public static boolean equalsPrefix(byte[] tag, byte[] out, int count) {
    	if (tag == out) return true;
    	if (tag==null || out==null) return false;
    	if (tag.length<count || out.length<count) return false;
    	for (int i=0;i<count;i++) {
    		if (tag[i]!=out[i]) return false;
    	}
    	return true;
    }

    public static int capacityFor(int need) {
        return roundCapacity(need);
    }
    public static int capacityForBytes(int need) {
        return roundCapacity(need);
    }
    public static int capacityForShorts(int need) {
        return roundCapacity(2 * need) / 2;
    }
    public static int capacityForInts(int need) {
        // Example: 3 ints need 12 bytes, which rounds to 20, giving 5 ints.
        return roundCapacity(4 * need) / 4;
    }
    public static int capacityForRefs(int need) {
        return roundCapacity(4 * need) / 4;
    }
    public static int capacityForLongs(int need) {
        return roundCapacity(8 * need) / 8;
    }
    public static int capacityForFloats(int need) {
        return roundCapacity(4 * need) / 4;
    }
    public static int capacityForChars(int need) {
        return roundCapacity(2 * need) / 2;
    }
    // Returns the smallest size of the form 2^n - 12 that holds the requested
    // number of bytes, or the request itself if none fits.
    public static int roundCapacity(int need) {
		// Example: a need of 10 skips 4 (16-12) and returns 20 (32-12).
		for (int f = 4; f < 32; ++f) {
			final int c = (1 << f) - 3 * 4;
			if (need <= c) {
				return c;
			}
		}
		return need;
	}

}
