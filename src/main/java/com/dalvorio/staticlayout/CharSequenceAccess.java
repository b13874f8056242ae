/*
 * Extends CharSequence with a bulk copy of a range into a char array.
 */
package com.dalvorio.staticlayout;

public interface CharSequenceAccess extends CharSequence {
	void getChars(int start, int end, char[] dest, int destoff);
}
