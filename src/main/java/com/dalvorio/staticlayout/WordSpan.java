/*
 * Marks a run of length characters in a shared array from start, and can test it for letters or
 * digits or copy it out as a String.
 */
package com.dalvorio.staticlayout;

final class WordSpan {
	
	public final char[] chars;
	public final int start;
	public final int length;

	public WordSpan(char[] w, int s, int l) {
		this.chars = w;
		this.start = s;
		this.length = l;
	}

	public boolean containsLetterOrDigit() {
		for (int i = start; i < start + length; i++) {
			if (Character.isLetterOrDigit(chars[i])) return true;
		}
		return false;
	}

	public String toString() {
		return new String(chars, start, length);
	}
	
}
