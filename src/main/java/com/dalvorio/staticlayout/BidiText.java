/*
 * Provides thin wrappers over TextUtils, the ellipsis positions, and reorder, which turns a slice
 * of text into its right-to-left display form.
 */
package com.dalvorio.staticlayout;

import android.text.AndroidCharacter;
import android.text.TextUtils;

/**
 * Character helpers for bidi layout.
 */
public class BidiText {
	public enum EllipsizeMode {
		START, MIDDLE, END
	}

	public static int indexOf(CharSequence s, char ch, int start, int end) {
		return TextUtils.indexOf(s, ch, start, end);
	}

	public static void getChars(CharSequence s, int start, int end, char[] dest, int destoff) {
		TextUtils.getChars(s, start, end, dest, destoff);
	}

	/**
	 * Returns text[start, end) in reverse order with mirrored brackets, as a right-to-left run is
	 * shown: "(ab" gives "ba)".
	 */
	public static CharSequence reorder(CharSequence text, int start, int end) {
		// start equal to end gives an empty string.
		int len = end - start;
		char[] chars = new char[len];
		getChars(text, start, end, chars, 0);
		// Swaps from both ends toward the middle; with an odd length the middle character stays
		// put.
		for (int i = 0, j = len - 1; i < j; i++, j--) {
			char c = chars[i];
			chars[i] = chars[j];
			chars[j] = c;
		}
		// Replaces each bracket-like character in place by its mirrored counterpart, after the
		// reversal.
		AndroidCharacter.mirror(chars, 0, len);
		return new String(chars);
	}
}
