/*
 * Static entry points open an XML source stream, then run a DtdLoader parse between the handler's
 * start and end document callbacks, and close the stream. IO failures are turned into a false
 * result, or into an empty map for DTD loading.
 */
package com.dalvorio.staticlayout;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;

abstract class XmlParser {
	/** Default buffer size used for parsing. */
	private static final int DEFAULT_BUFFER_SIZE = 0x10000;

	public static Map<String, char[]> loadDtds(
			final List<String> dtdFiles) {
		try {
			return DtdLoader.readDtds(dtdFiles);
		} catch (IOException ex) {
			return Collections.emptyMap();
		}
	}

	public static boolean parse(XmlHandler xmlReader,
								XmlSource xmlSource) {
		return parseWithBuffer(xmlReader, xmlSource, DEFAULT_BUFFER_SIZE);
	}

	public static boolean parseWithBuffer(XmlHandler xmlReader,
										  XmlSource xmlSource, int bufSize) {
		InputStream stream = null;
		try {
			stream = xmlSource.getInputStream();
		} catch (IOException ioe) {
		}

		// A failed or null stream returns false before any handler callback runs.
		if (stream == null) {
			return false;
		}

		final boolean docParsed = parseStream(xmlReader, stream, bufSize);

		// The stream is closed whether or not parsing succeeded, and close errors are ignored.
		try {
            stream.close();
        } catch (IOException ex) {
        }

		return docParsed;
	}

	public static boolean parseStream(XmlHandler xmlReader,
			InputStream documentStream, int bufSize) {
		DtdLoader parser = null;
		try {
			parser = new DtdLoader(xmlReader, documentStream, bufSize);

			// endDocumentHandler runs only when parse finishes without an IOException; the parser
			// is closed in every case.
			xmlReader.startDocumentHandler();
			parser.parse();
			xmlReader.endDocumentHandler();

		} catch (IOException ioe) {
			return false;
		} finally {
			if (parser != null) {
				parser.close();
			}
		}
		return true;
	}

}
