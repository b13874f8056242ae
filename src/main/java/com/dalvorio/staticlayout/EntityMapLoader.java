package com.dalvorio.staticlayout;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

/**
 * Reads a set of XML entity declarations into a map.
 */
final class EntityMapLoader {
	private final static byte STATE_TEXT                = 0;
	private final static byte STATE_TAG_OPEN            = STATE_TEXT                + 1;
	private final static byte STATE_DECL_OPEN           = STATE_TAG_OPEN            + 1;
	private final static byte STATE_COMMENT             = STATE_DECL_OPEN           + 1;
	private final static byte STATE_COMMENT_DASH        = STATE_COMMENT             + 1;
	private final static byte STATE_COMMENT_END         = STATE_COMMENT_DASH        + 1;
	private final static byte STATE_ENTITY_SPACE        = STATE_COMMENT_END         + 1;
	private final static byte STATE_ENTITY_NAME_START   = STATE_ENTITY_SPACE        + 1;
	private final static byte STATE_ENTITY_NAME         = STATE_ENTITY_NAME_START   + 1;
	private final static byte STATE_ENTITY_VALUE_START  = STATE_ENTITY_NAME         + 1;
	private final static byte STATE_ENTITY_VALUE        = STATE_ENTITY_VALUE_START  + 1;
	private final static byte STATE_ENTITY_END          = STATE_ENTITY_VALUE        + 1;


	/**
	 * This method reads a series of entities into named strings and puts them into the entityMap parameter.
	 * A minimal-case example of the format looks like this:
	 * <!ENTITY quot    "&#34;">
	 * <!ENTITY amp     "&#38;">
	 * <!ENTITY apos    "&#39;">
	 * <!ENTITY lt      "&#60;">
	 * ...
	 * Reading stops when a '<' is not followed by '!', or when "<!" is followed by neither '-' nor 'E'.
	 *
	 * @param is the InputStream containing the entities and their definitions.
	 * @param entityMap the map into which the map entities are stored.
	 */
	public void loadEntities(final InputStream is, final HashMap<String, char[]> entityMap)
		throws IOException {
		InputStreamReader isr; // used to read in characters from the stream
		char[]            cBuf; // used to parse the stream data
		int               cLen; // used to get actual characters read
		int               i;    // current position in cBuf
		int               j;    // start of the current entity name or value in cBuf
		byte              s;    // lexer state
		String            ename; // entity name
		String            evalue; // entity value

		isr = new InputStreamReader(is, "us-ascii");
		cBuf = new char[8192];
		ename = "";
		evalue = "";
		j = i = 0;
		s = STATE_TEXT;
		while ((cLen=isr.read(cBuf))>0) {
			// A short read shrinks the buffer to exactly cLen, so reading past the data throws
			// ArrayIndexOutOfBoundsException, which marks the end of the chunk. Later reads then
			// use the smaller buffer.
			if (cLen<cBuf.length)
				cBuf = ArrayResizer.resizeChars(cBuf,cLen,cLen);
			lex:
			for (i=-1;true;) {
				// No state checks bounds; running off the chunk is handled by the catch below.
				try {
					switch (s) {
						case STATE_TEXT:
							while ('<'!=cBuf[++i]);
							s = STATE_TAG_OPEN;
							break;
						case STATE_TAG_OPEN:
							switch (cBuf[++i]) {
								case '!':
									s = STATE_DECL_OPEN;
									break;
								default:
									isr.close();
									return;
							}
							break;
						case STATE_DECL_OPEN:
							switch (cBuf[++i]) {
								// Only the first letter is checked. The rest of the keyword is
								// skipped up to the first whitespace.
								case 'E':
									s = STATE_ENTITY_SPACE;
									break;
								// The second dash of the comment opener is not checked. The
								// comment then runs until "-->".
								case '-':
									s = STATE_COMMENT;
									break;
								default:
									isr.close();
									return;
							}
							break;
						case STATE_COMMENT:
							while ('-'!=cBuf[++i]);
							s = STATE_COMMENT_DASH;
							break;
						case STATE_COMMENT_DASH:
							switch (cBuf[++i]) {
								case '-':
									s = STATE_COMMENT_END;
									break;
								default:
									s = STATE_COMMENT;
									break;
							}
							break;
						case STATE_COMMENT_END:
							switch (cBuf[++i]) {
								case '>':
									s = STATE_TEXT;
									break;
								default:
									s = STATE_COMMENT;
									break;
							}
							break;
						case STATE_ENTITY_SPACE:
							while (true) {
								switch (cBuf[++i]) {
									case ' ':
									case '\b':
									case '\f':
									case '\n':
									case '\r':
									case '\t':
									case 0x0B:
										s = STATE_ENTITY_NAME_START;
										continue lex;
								}
							}
						case STATE_ENTITY_NAME_START:
							while (true) {
								switch (cBuf[++i]) {
									case ' ':
									case '\b':
									case '\f':
									case '\n':
									case '\r':
									case '\t':
									case 0x0B:
										break;
									default:
										j = i;
										s = STATE_ENTITY_NAME;
										continue lex;
								}
							}
						case STATE_ENTITY_NAME:
							while (true) {
								switch (cBuf[++i]) {
									case ' ':
									case '\b':
									case '\f':
									case '\n':
									case '\r':
									case '\t':
									case 0x0B:
										break;
									default:
										continue;
								}
								break;
							}
							// Appends to any partial name kept from the previous chunk, where j
							// was reset to 0.
							ename += new String(cBuf,j,i-j);
							s = STATE_ENTITY_VALUE_START;
							break;
						case STATE_ENTITY_VALUE_START:
							while (true) {
								switch (cBuf[++i]) {
									case ' ':
									case '\b':
									case '\f':
									case '\n':
									case '\r':
									case '\t':
									case 0x0B:
										break;
									default:
										j = i;
										s = STATE_ENTITY_VALUE;
										continue lex;
								}
							}
						case STATE_ENTITY_VALUE:
							while (true) {
								switch (cBuf[++i]) {
									case ' ':
									case '\b':
									case '\f':
									case '\n':
									case '\r':
									case '\t':
									case 0x0B:
										// a value ended by whitespace is dropped; skip to the closing '>'
										ename = "";
										evalue = "";
										s = STATE_ENTITY_END;
										continue lex;
									// Only a '>' ends a kept value, so the value must hold no
									// whitespace.
									case '>':
										break;
									default:
										continue;
								}
								break;
							}
							evalue += new String(cBuf,j,i-j);
							// now we have the value and need to do some formatting
							i = evalue.length();
							char[] eval = null;
							// Only a quoted value with at least one character inside is stored,
							// and the quotes are stripped.
							if (i>2 && evalue.charAt(0)=='"' && evalue.charAt(i-1)=='"') {
								evalue = evalue.substring(1,i-1);
								if (evalue.startsWith("&#") && evalue.endsWith(";")) {
									try {
										// i is still the quoted length, so i-3 is the index of the
										// ';' after stripping: "&#x2A;" parses "2A" as hex, giving
										// 42.
										if (evalue.charAt(2)=='x') {
											i = Integer.parseInt(evalue.substring(3,i-3),16);
										} else {
											// Digits are summed without checking, so only the hex
											// branch can throw NumberFormatException: "&#65;"
											// gives 6*10+5 = 65.
											for (i=0,j=2;j<evalue.length()-1;j++) {
												i *= 10;
												i += evalue.charAt(j) - '0';
											}
										}
										eval = new char[1];
										// The cast keeps only the low 16 bits of the number.
										eval[0] = (char)i;
										entityMap.put( ename, eval );
									} catch (NumberFormatException nfe) {
										// non-numeric entities are skipped
									}
								} else {
									i = i-2;
									eval = new char[i];
									evalue.getChars(0,i,eval,0);
									entityMap.put(ename,eval);
								}
							}
							// Reset so the next entity starts from empty strings. An unquoted
							// value is dropped here.
							ename = "";
							evalue = "";
							s = STATE_TEXT;
							break;
						case STATE_ENTITY_END:
							while ('>'!=cBuf[++i]);
							s = STATE_TEXT;
							break;
					}
				} catch (ArrayIndexOutOfBoundsException aioobe) {
					// end of the buffer: keep a partial name or value and go on with the next chunk
					switch (s) {
						case STATE_ENTITY_NAME:
							ename += new String(cBuf,j,cLen-j);
							// Reset to 0 because the rest of the name or value begins at the start
							// of the next chunk's buffer.
							j = 0;
							break;
						case STATE_ENTITY_VALUE:
							evalue += new String(cBuf,j,cLen-j);
							j = 0;
							break;
					}
					break lex;
				}
			}
		}
		isr.close();
	}
}
