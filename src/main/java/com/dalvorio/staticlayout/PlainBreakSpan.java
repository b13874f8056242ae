package com.dalvorio.staticlayout;

/**
 * Marks a paragraph that keeps the plain line-break rules in fallback mode.
 */
public interface PlainBreakSpan {
}
