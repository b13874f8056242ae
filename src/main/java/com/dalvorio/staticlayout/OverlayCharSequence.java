/*
 * Gives a read-only view of a base text in which indices from start up to end are read from an
 * overlay char array instead. Length and positions always come from the base text, so the overlay
 * must cover exactly end minus start characters. wrap picks a subclass that also answers span
 * queries when the source is Spanned.
 */
package com.dalvorio.staticlayout;

import android.text.Spanned;
import android.text.TextUtils;

public class OverlayCharSequence implements CharSequence, CharSequenceAccess {

	private char[] overlayChars;
	private int start;
	private int end;
	private CharSequence baseText;

	public static OverlayCharSequence wrap(CharSequence source, char[] overlayChars, int start, int end) {
		if (source instanceof Spanned) {
			return new SpannedOverlayCharSequence(source, overlayChars, start, end);
		}
		return new OverlayCharSequence(source, overlayChars, start, end);
	}
	
    /**
     * Replaces the overlay window in place; no bounds are checked against the base text.
     */
    void setRange(char[] c, int start, int end) {
        this.overlayChars = c;
        this.start = start;
        this.end = end;
    }

    /**
     * Returns the overlay character inside the overlay range, otherwise the
     * character of the base text.
     */
    @Override
	public char charAt(int index) {
        // Example: with start 5 and end 10, index 7 reads overlayChars[2] and index 10 reads the
        // base text.
        if(index<start || index>=end) {
            return baseText.charAt(index);
        }
        return overlayChars[index-start];
    }
    
    @Override
	public void getChars(int start, int end, char[] dest, int destoff) {
		// The base range is copied first and the overlapping part is then overwritten. Example:
		// overlay 5..10 and getChars(8, 12) copy overlayChars[3..5) into dest[0..2).
		TextUtils.getChars(baseText, start, end, dest, destoff);
        int sstart = Math.max(this.start, start);
        int send = Math.min(this.end, end);
        if (sstart < send) {
            System.arraycopy(overlayChars, sstart - this.start, dest, destoff + sstart - start, send - sstart);
        }
	}
    
    /**
     * Gets the length of this sequence.
     * @return the length. 
     */
    @Override
	public int length() {
        return baseText.length();
    }
    
    /**
     * Returns a sub-sequence, as per the {@link CharSequence} contract.
     */
    @Override
	public CharSequence subSequence(int start, int end) {
    	// The overlay range is shifted into the new coordinates while the same array is kept.
    	// Example: range 5..10 and subSequence(3, 20) give range 2..7, so index 2 still reads
    	// overlayChars[0].
    	return wrap(baseText.subSequence(start, end), overlayChars, this.start - start, this.end - start);
    }
    
    /**
     * Denormalise back to a standard string.
     */
    @Override
	public String toString() {
    	// Goes through getChars so the overlay characters appear in the result.
    	int len = this.length();
        char[] chars = new char[len];
        this.getChars(0, len, chars, 0);
        return String.valueOf(chars);
    }

    private OverlayCharSequence(CharSequence baseText, char[] overlayChars, int start, int end) {
    	this.baseText = baseText;
        this.overlayChars = overlayChars;
        this.start = start;
        this.end = end;
    }
    
    
    private static class SpannedOverlayCharSequence extends OverlayCharSequence implements Spanned {
    	
    	private Spanned spanned;

		private SpannedOverlayCharSequence(CharSequence source, char[] overlayChars, int start, int end) {
			super(source, overlayChars, start, end);
			this.spanned = (Spanned)source;
		}

		/**
		 * Span queries go straight to the source, whose offsets still match because the overlay
		 * never changes the length.
		 */
		@Override
		public int getSpanEnd(Object tag) {
			return spanned.getSpanEnd(tag);
		}

		@Override
		public int getSpanFlags(Object tag) {
			return spanned.getSpanFlags(tag);
		}

		@Override
		public int getSpanStart(Object tag) {
			return spanned.getSpanStart(tag);
		}

		@Override
		public <T> T[] getSpans(int start, int end, Class<T> type) {
			return spanned.getSpans(start, end, type);
		}

		@Override
		public int nextSpanTransition(int start, int limit, Class type) {
			return spanned.nextSpanTransition(start, limit, type);
		}
    	
    }

}
