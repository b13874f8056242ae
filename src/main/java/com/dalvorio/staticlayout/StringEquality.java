/*
 * Compares two strings where either may be null.
 */
package com.dalvorio.staticlayout;

/**
 * Null-safe string comparison: two nulls are equal, a null and a string are not.
 */
final class StringEquality {
	private StringEquality() {
	}

	public static boolean equal(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}
}
