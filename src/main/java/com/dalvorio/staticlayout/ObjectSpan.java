package com.dalvorio.staticlayout;

/**
 * Marks characters that lay out as one object, like an image: line breaking treats each of them as
 * the object character, at the paragraph's direction.
 */
public interface ObjectSpan {
}
