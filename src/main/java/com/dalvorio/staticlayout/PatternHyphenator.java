package com.dalvorio.staticlayout;

import android.content.res.AssetManager;

import com.brirator.aaa.AppConfig;

import java.io.IOException;
import java.util.HashMap;

/**
 * Hyphenator using patterns from TeX to break words.
 */
final class PatternHyphenator extends Hyphenator {
    /**
     * Keys map to themselves so a lookup with a temporary key returns the stored pattern with its
     * values.
     */
    private final HashMap<HyphenationPattern, HyphenationPattern> patterns = new HashMap<HyphenationPattern, HyphenationPattern>();
    private String language;
	private AssetManager assets;

    public PatternHyphenator() {
	}

    /**
     * Looks up every substring of the word in the pattern map and merges the
     * values of the matching patterns; odd values mark hyphenation points.
     */
    @Override
	public void applyPatterns(char[] word, boolean[] hyphens, int len) {
        // empty hashmap - return false for everything
        if (patterns.isEmpty()) {
            for (int i = 0; i < len - 1; i++)
                hyphens[i] = false;
            return;
        }

        // values[k] is the weight before word[k], sized len + 1 because a match can write up to
        // index len. Every substring starting before the last character is looked up, so lookups
        // grow with the square of len; a break before word[i + 1] lands in hyphens[i].
        byte[] values = new byte[len + 1];
        int maxOffset = len - 1;    //max offset into string

        HyphenationPattern tempPattern = new HyphenationPattern(word, 0, len, false);//reusable object

        for (int i = 0; i < maxOffset; i++) {
            int j = len - i + 1;
            tempPattern.reset(word, i, j - 1);
            // try every length from the rest of the word down to one character
            while (--j > 0) {
                tempPattern.length = j;
                tempPattern.hashCache = 0;
                HyphenationPattern p = patterns.get(tempPattern);

                if (p != null)
                    p.mergeValues(values, i);
            }
        }

        for (int i = 0; i < maxOffset; i++)
            hyphens[i] = ((values[i + 1] % 2) == 1);
    }

	@Override
	public void setLanguage(String language) {
        // language is recorded before loading, so after a failed load a repeat call with the same
        // language returns early. Patterns come from the asset "hyphenation/" plus the language.
        if (StringEquality.equal(language, this.language))
            return;
        this.language = language;
        clearPatterns();
        if (language!=null) {
        	// Load the file
        	StringBuilder filename = new StringBuilder("hyphenation/");
        	// Get the language
        	filename.append(language);
			// create reader from file
			try {
				new PatternLoader(this).load(this.assets.open(filename.toString()));
			} catch (IOException ex) {
				AppConfig.logError(ex);
			}
        }
    }
	
	@Override
	public void loadLanguage(final String language, AssetManager assets) {
        if (StringEquality.equal(language, this.language))
            return;
        this.language = language;
        clearPatterns();
        if (language!=null) {
        	// Load the file
        	StringBuilder filename = new StringBuilder("hyphenation/");
        	// Get the language
        	filename.append(language);
			// create reader from file
			try {
				new PatternLoader(this).load(assets.open(filename.toString()));
			} catch (IOException ex) {
				AppConfig.logError(ex);
			}
        }
	}

	@Override
	public void clearPatterns() {
		patterns.clear();
	}

	/**
	 * An equal pattern replaces the earlier one.
	 */
	void addPattern(HyphenationPattern to) {
        patterns.put(to, to);
    }

	public PatternHyphenator(AssetManager assets) {
		this.assets = assets;
	}
}
