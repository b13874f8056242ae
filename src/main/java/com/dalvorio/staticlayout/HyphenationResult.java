/*
 * Holds one flag per word character, telling where a hyphen may go.
 */
package com.dalvorio.staticlayout;

/**
 * The hyphenation points of one word: hyphens[k] allows a break before word character k.
 */
final class HyphenationResult {
	public final boolean[] hyphens;

	public HyphenationResult(int size) {
		hyphens = new boolean[size];
	}

	/**
	 * True if the word may break after its first cut characters; a cut outside the word is never
	 * allowed.
	 */
	public boolean isAllowed(int cut) {
		// A cut of 0 or of the word length is never allowed.
		return cut > 0 && cut < hyphens.length && hyphens[cut];
	}
}
