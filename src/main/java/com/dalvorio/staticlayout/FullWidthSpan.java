package com.dalvorio.staticlayout;

/**
 * Marks a block that takes the full width: its first line is not narrowed by the right-edge reserve.
 */
public interface FullWidthSpan {
}
