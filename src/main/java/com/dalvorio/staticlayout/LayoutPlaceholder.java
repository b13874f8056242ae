/*
 * Declares an empty class with no fields or methods.
 */
package com.dalvorio.staticlayout;

public class LayoutPlaceholder {
}
