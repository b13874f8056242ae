/*
 * Supplies the input stream from which an XML document is read.
 */
package com.dalvorio.staticlayout;

import java.io.IOException;
import java.io.InputStream;

/**
 * Where an XML document comes from; XmlParser opens the stream and closes it after parsing.
 */
interface XmlSource {
	InputStream getInputStream() throws IOException;
}
