package com.brirator.aaa;

import java.util.Locale;

/**
 * Maps characters to upper case; the null character maps to U+FFFD.
 */
public class UpperCaseMapper implements CharMapper {

	Locale locale = Locale.ROOT;
	/** Shared instance */
	public static final UpperCaseMapper INSTANCE = new UpperCaseMapper();

	public UpperCaseMapper() {
	}
	
	public UpperCaseMapper(Locale locale) {
		this.locale = locale;
	}

	/**
	 * NUL maps to U+FFFD. Character.toUpperCase works per char, so letters whose upper case is
	 * longer, such as ß, come back unchanged.
	 */
	@Override
	public char map(char c) {
		if (c == 0)
			return '\ufffd';
		return Character.toUpperCase(c);  
	}

}
