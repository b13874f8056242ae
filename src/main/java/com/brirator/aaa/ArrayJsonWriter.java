/*
 * Writes a Java object array as a JSON array through json-smart: the style emits the brackets and
 * separators, and JSONValue serializes each element with the same style.
 */
package com.brirator.aaa;

import net.minidev.json.JSONStyle;
import net.minidev.json.JSONValue;
import net.minidev.json.reader.JsonWriterI;

import java.io.IOException;

public class ArrayJsonWriter implements JsonWriterI<Object> {

	@Override
	public <E> void writeJSONString(E data, Appendable out, JSONStyle compression)
			throws IOException {

		compression.arrayStart(out);

		boolean first = true;

		// The cast throws ClassCastException when data is not an Object array, such as a primitive
		// array.
		for (Object get : (Object[])data) {

			if (first) {
				first = false;
			} else {
				compression.arrayNextElm(out);
			}

            JSONValue.writeJSONString(get, out, compression);
		}

		compression.arrayStop(out);

	}

}
