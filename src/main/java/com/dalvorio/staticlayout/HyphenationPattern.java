package com.dalvorio.staticlayout;

/**
 * Data class describing a particular hyphenation pattern. These are typically
 * constructed by {@link PatternLoader}. Patterns are specified as in TeX's
 * format.
 */
final class HyphenationPattern {

    /**
     * values has one entry more than chars: values[k] is the weight before letter k. equals and
     * hashCode read only the first length chars, so a reused key with a shorter length can match
     * stored patterns.
     */
    final char[] chars;
    private final byte[] values;
    // used for hashCode
    int length;
    int hashCache;

    /**
     * Create a new {@code HyphenationPattern}.
     * 
     * @param pattern
     *            characters of the pattern
     * @param start
     *            offset of the pattern in the array
     * @param length
     *            number of characters to read
     * @param containDigits
     *            whether digits in the pattern are parsed as values
     */
    public HyphenationPattern(char[] pattern, int start, int length, boolean containDigits) {
		if (containDigits) {
	        int digitCount=0; //number of non-numeric characters in the pattern
    	    for(int i=0; i< length; i++){
            	if ((pattern[start+i]<48)||(pattern[start+i]>57)){
                    digitCount++;
                }
            }
            char[] pChars= new char[digitCount];//pattern letters
            byte[] pValues= new byte[digitCount+1]; //pattern numbers
            //parse the pattern into the char[] and byte[]
            byte currentValue=0;
            int pIndex=0;
            int ch;
            // Example: "a1b2c" yields chars "abc" and values [0, 1, 2, 0]; with two digits in a
            // row the last one wins.
            for(int i=0; i< length; i++){
                ch= pattern[start+i];
                if((ch<=57)&&(ch>=48)){
                    currentValue= (byte) (ch-48);
                    pValues[pIndex]=currentValue;
                }
                else
                {
                    pChars[pIndex]= (char) ch;
                    pIndex++;
                }
            }
            this.length = digitCount;
        	this.chars = pChars;
        	this.values = pValues;
		} else {
			char[] pChars = new char[length];
			System.arraycopy(pattern, start, pChars, 0, length);
			this.length = length;
			this.chars = pChars;
			this.values = null;
		}
    }

    /**
     * Keeps the larger weight at each of length + 1 positions from start, so values needs room up
     * to start + length.
     */
    void mergeValues(byte[] values, int start) {
        int length = this.length;
        byte[] newValues = this.values;
        for (int i = 0, j = start; i <= length; i++, j++) {
            if (values[j] < newValues[i])
                values[j] = newValues[i];
        }
    }

    public int getLength() {
        return length;
    }

    public char[] getChars() {
        return chars;
    }

    public byte[] getValues() {
        return values;
    }

	/**
	 * Writes into the existing chars array, so length must not exceed its size; the hash is
	 * cleared because the content changed.
	 */
	void reset(char[] pattern, int start, int length) {
		System.arraycopy(pattern, start, this.chars, 0, length);
		this.length = length;
		this.hashCache = 0;
	}
	
	@Override
    public boolean equals(Object object) {
        HyphenationPattern hyphenationPatternObject = (HyphenationPattern) object;
        int n = length;
        if (n != hyphenationPatternObject.length)
            return false;
        char [] c1 = chars;
        char c2 [] = hyphenationPatternObject.chars;
        while (n-- != 0)
            if (c1[n] != c2[n])
                return false;
        return true;
    }

    /**
     * Zero means not yet computed, so a hash that is truly zero is recomputed each call; callers
     * that change length must clear hashCache.
     */
    @Override
    public int hashCode() {
    	final char[] chars = this.chars;
    	if (this.hashCache==0) {
	        int n = length, h = 0;
	        while (n-- != 0)
	            h = 31*h + chars[n];
	        return this.hashCache = h;
    	} else {
    		return this.hashCache;
    	}
    }
}
