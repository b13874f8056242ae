/*
 * Collects a start tag's attributes in a LinkedHashMap so they keep their order.
 */
package com.dalvorio.staticlayout;

import java.util.LinkedHashMap;

/**
 * The attributes of one XML start tag, in document order, with entities already replaced.
 */
final class Attributes {
	private final LinkedHashMap<String, String> values = new LinkedHashMap<String, String>();

	void put(String name, String value) {
		// A repeated name keeps its first position but takes the later value.
		values.put(name, value);
	}

	/**
	 * The value of the attribute, or null when the tag has none of that name.
	 */
	public String getValue(String name) {
		return values.get(name);
	}
}
