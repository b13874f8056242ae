/*
 * Holds the bidi run lengths of one line, which drawing walks in order.
 */
package com.dalvorio.staticlayout;

/**
 * The bidi runs of one line: lengths of alternating left-to-right and right-to-left runs, starting
 * with a left-to-right one that may be empty.
 */
public class LevelRuns {
	public final short[] runs;

	public LevelRuns(short[] runs) {
		this.runs = runs;
	}
}
