package com.dalvorio.staticlayout;

import android.content.res.AssetManager;

import com.brirator.aaa.AppConfig;

/**
 * A utility class for finding hyphenation opportunities inside words. Use
 * the shared instance from {@link #getInstance} and call
 * {@link #setLanguage} to load the patterns of a language.
 */
public abstract class Hyphenator {
	protected Hyphenator() {
	}

	protected static Hyphenator instance;

	public static Hyphenator getInstance() {
		if (instance == null) {
			instance = new PatternHyphenator(AppConfig.getAppContext().getAssets());
		}
		return instance;
	}
	
	/**
	 * The next getInstance call builds a new, empty hyphenator.
	 */
	public static void reset() {
		if (instance != null) {
			instance.clearPatterns();
			instance = null;
		}
	}

	/**
	 * Specify language (country code) to be used to load patterns.
	 * 
	 * @param language
	 *            a country code like "en"
	 */
	public abstract void setLanguage(final String language);
	public abstract void loadLanguage(final String language, AssetManager assets);
	public abstract void clearPatterns();

	/**
	 * Hyphenate the word section of the given {@link WordSpan}.
	 * <ul>
	 * <li>we return all hyphenation points that come from applyPatterns
	 * (excluding at start or end of input word section)
	 * <li>after a hyphen a split is only allowed between word characters
	 * </ul>
	 */
	public HyphenationResult hyphenate(final WordSpan w) {
		// text holds the word with a space on each side and non-word characters turned into
		// spaces, so patterns treat them as word edges. hyphens[k] marks a break before word
		// character k.
		final int len = w.length;
		final boolean[] wordChars = new boolean[len];
		// Create word buffer with spaces around for pattern match.
		final char[] text = new char[len + 2];
		final char[] wordLetters = w.chars;
		text[0] = ' ';
		int i = w.start;
		for (int j = 0; j < len; j++, i++) {
			// Extract letters and copy them with downcasing so everything gets
			// an equal weight.
			// is either space or letter
			if (WordCharacters.isWordChar(wordLetters[i])) {
				wordChars[j] = true;
				// downcase
				text[j + 1] = Character.toLowerCase(wordLetters[i]);
			} else
				text[j + 1] = ' ';
		}
		text[len + 1] = ' ';

		final HyphenationResult result = new HyphenationResult(len + 2);
		final boolean[] hyphens = result.hyphens;

		applyPatterns(text, hyphens, len + 2); // apply normal pattern rules

		// have positions to walk for any hyphen points - also stops any split
		// at end of word - well at end of section
		int startPos = w.start - 1;
		// Breaks need two characters on each side, so a word shorter than four gets none.
		for (int i2 = 0; i2 <= len; i2++, startPos++) {
			if (i2 < 2 || i2 > len - 2) // exclude hyphenation at start or end
			{
				hyphens[i2] = false;
				continue;
			}
			// After a literal '-' a break is allowed, whatever the patterns say, when two word
			// characters precede the hyphen and two follow it.
			if (wordLetters[startPos] == '-') {
				if (i2 < 3) {
					hyphens[i2] = false;
				} else {
					hyphens[i2] = wordChars[i2 - 3] && wordChars[i2 - 2]
							&& wordChars[i2] && wordChars[i2 + 1];
				}
			} else {
				// Elsewhere a pattern break stands only with two word characters on each side.
				hyphens[i2] = hyphens[i2] && wordChars[i2 - 2]
						&& wordChars[i2 - 1] && wordChars[i2]
						&& wordChars[i2 + 1];
			}
		}
		return result;
	}

	/**
	 * Core algorithm to find hyphenation points.
	 */
	protected abstract void applyPatterns(char[] word, boolean[] result,
			int len);
}
