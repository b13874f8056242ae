package com.brirator.aaa;

import java.io.IOException;

public class ArrayJsonWriter implements JsonValueWriter<Object> {

	@Override
	public <E> void writeJSONString(E data, Appendable out, JsonStyle compression)
			throws IOException {

		compression.arrayStart(out);

		boolean first = true;

		// data must be an Object[]; a primitive array throws ClassCastException. The separator
		// goes before every element but the first.
		for (Object get : (Object[])data) {

			if (first) {
				first = false;
			} else {
				compression.arrayNextElement(out);
			}

            JsonValue.writeJSONString(get, out, compression);
		}

		compression.arrayStop(out);

	}

}
