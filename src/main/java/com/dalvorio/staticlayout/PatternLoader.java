/*
 * Feeds TeX hyphenation patterns to a PatternHyphenator one token at a time. Each line is cut at
 * '%', split on whitespace, and each token is stripped of wrappers and turned into a lowercase
 * pattern.
 */
package com.dalvorio.staticlayout;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Reads TeX hyphenation patterns ("1ba", ".un1", "tio2n") into a {@link PatternHyphenator}.
 * Everything after '%' on a line is a comment, and the "\patterns{" and "}" wrappers are skipped.
 * The word edge '.' becomes a space, as hyphenate surrounds each word with spaces.
 */
final class PatternLoader {
	private final PatternHyphenator hyphenator;

	public PatternLoader(PatternHyphenator hyphenator) {
		this.hyphenator = hyphenator;
	}

	/**
	 * The stream is read as UTF-8 and closed here.
	 */
	public void load(InputStream is) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				int comment = line.indexOf('%');
				if (comment != -1)
					line = line.substring(0, comment);
				for (String token : line.trim().split("\\s+")) {
					// A token starting with a backslash keeps only what follows its '{', so
					// "\patterns{1ba" gives "1ba".
					if (token.startsWith("\\"))
						token = token.substring(token.indexOf('{') + 1);
					// Stray braces are dropped and dots become spaces, so ".un1" gives " un1".
					// Tokens that end up empty, such as a lone "}", add no pattern.
					token = token.replace("}", "").replace('.', ' ').toLowerCase();
					if (token.length() > 0) {
						char[] chars = token.toCharArray();
						hyphenator.addPattern(new HyphenationPattern(chars, 0, chars.length, true));
					}
				}
			}
		} finally {
			reader.close();
		}
	}
}
