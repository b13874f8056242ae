/*
 * Reads the whole stream into memory and decodes it with the charset its XML declaration names. It
 * merges in the entities of the handler's external DTDs, then walks the text once. The handler is
 * called for each text run, CDATA section, start tag and end tag in document order. Tags are found
 * by scanning for '<' and the next terminator, without checking that elements nest, so the handler
 * sees tags just as they appear. close only releases the input stream.
 */
package com.dalvorio.staticlayout;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A small XML tokenizer that reports a document to an XmlHandler: elements with their attributes,
 * text with the entities replaced (the XML ones, numeric ones and those of the handler's DTDs),
 * and CDATA as it stands. Declarations, comments and processing instructions are skipped. A
 * handler that returns true from an element callback stops the parse.
 */
final class DtdLoader {
	/**
	 * Matched only against the first 200 bytes, read as ISO-8859-1 so every byte maps to one
	 * character and an ASCII declaration is readable under any encoding.
	 */
	private static final Pattern ENCODING = Pattern.compile("<\\?xml[^>]*encoding\\s*=\\s*[\"']([A-Za-z0-9._-]+)");

	private final XmlHandler handler;
	private InputStream in;
	private final int bufSize;
	private final HashMap<String, char[]> entities = new HashMap<String, char[]>();
	/**
	 * Prefixes accumulate over the whole parse; namespaceMapChangedHandler gets a copy each time a
	 * tag adds one.
	 */
	private final HashMap<String, String> namespaces = new HashMap<String, String>();
	private String doc;

	/**
	 * Reads the entity declarations of each DTD file into one map.
	 */
	public static Map<String, char[]> readDtds(List<String> dtdFiles) throws IOException {
		// Files are merged in list order, so a later file's entity of the same name replaces an
		// earlier one.
		HashMap<String, char[]> map = new HashMap<String, char[]>();
		if (dtdFiles != null) {
			for (String file : dtdFiles)
				new EntityMapLoader().loadEntities(new FileInputStream(file), map);
		}
		return map;
	}

	public DtdLoader(XmlHandler handler, InputStream in, int bufSize) {
		this.handler = handler;
		this.in = in;
		// A size of zero or less falls back to 8192 bytes.
		this.bufSize = bufSize > 0 ? bufSize : 8192;
		// The predefined XML entities are set here, so DTDs merged later in parse can replace
		// them.
		entities.put("amp", new char[]{'&'});
		entities.put("lt", new char[]{'<'});
		entities.put("gt", new char[]{'>'});
		entities.put("quot", new char[]{'"'});
		entities.put("apos", new char[]{'\''});
	}

	/**
	 * The document is decoded with the encoding its XML declaration names, else UTF-8.
	 */
	public void parse() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[bufSize];
		for (int n; (n = in.read(buf)) > 0; )
			bytes.write(buf, 0, n);
		byte[] data = bytes.toByteArray();
		// For <?xml version="1.0" encoding="GBK"?> the document is decoded as GBK. An unknown
		// charset name throws UnsupportedEncodingException, an IOException, out of parse.
		Matcher m = ENCODING.matcher(new String(data, 0, Math.min(data.length, 200), "ISO-8859-1"));
		doc = new String(data, m.find() ? m.group(1) : "UTF-8");

		// The handler receives the merged map before any text is decoded, so entities it sees are
		// the ones decode will use.
		entities.putAll(readDtds(handler.externalDTDs()));
		handler.addExternalEntities(entities);

		int i = 0, len = doc.length();
		while (i < len) {
			int lt = doc.indexOf('<', i);
			// With no further '<', the rest of the document is one text run.
			if (lt == -1) lt = len;
			if (lt > i) {
				char[] text = decode(doc.substring(i, lt)).toCharArray();
				// Plain text is decoded and reported through characterDataHandlerFinal, while
				// CDATA below goes to characterDataHandler without entity decoding.
				handler.characterDataHandlerFinal(text, 0, text.length);
			}
			if (lt == len) break;
			if (doc.startsWith("<!--", lt)) {
				// An unclosed comment swallows the rest of the document.
				i = skipPast(lt, "-->");
			} else if (doc.startsWith("<![CDATA[", lt)) {
				int end = doc.indexOf("]]>", lt);
				if (end == -1) end = len;
				// lt + 9 skips the nine characters of "<![CDATA[".
				char[] text = doc.substring(lt + 9, end).toCharArray();
				handler.characterDataHandler(text, 0, text.length);
				// end + 3 steps past "]]>". The min keeps an unclosed section from running past
				// the end.
				i = Math.min(len, end + 3);
			} else if (doc.startsWith("<?", lt)) {
				i = skipPast(lt, "?>");
			} else if (doc.startsWith("<!", lt)) {
				int bracket = doc.indexOf('[', lt), gt = doc.indexOf('>', lt);
				// A declaration with an internal subset, as in <!DOCTYPE x [ ... ]>, is skipped up
				// to "]>". Entity declarations inside it are not read.
				i = bracket != -1 && gt != -1 && bracket < gt ? skipPast(bracket, "]>") : skipPast(lt, ">");
			} else if (doc.startsWith("</", lt)) {
				int gt = skipPast(lt, ">");
				// The name lies between "</" and '>' and is trimmed, so "</p >" reports "p"; a
				// true result ends the whole parse.
				if (handler.endElementHandler(doc.substring(lt + 2, gt - 1).trim())) return;
				i = gt;
			} else {
				i = startTag(lt);
				// -1 means the handler asked to stop, and parse returns without reading further.
				if (i < 0) return;
			}
		}
	}

	private int skipPast(int from, String end) {
		int at = doc.indexOf(end, from);
		// Returns the offset just past the terminator, or the document's length when it is
		// missing.
		return at == -1 ? doc.length() : at + end.length();
	}

	/**
	 * Reports the tag at lt and returns the offset after it, or -1 when the handler stops.
	 */
	private int startTag(int lt) {
		int len = doc.length(), i = lt + 1;
		while (i < len && !Character.isWhitespace(doc.charAt(i)) && doc.charAt(i) != '>' && doc.charAt(i) != '/') i++;
		String name = doc.substring(lt + 1, i);
		Attributes attrs = new Attributes();
		boolean nsChanged = false;
		while (i < len && doc.charAt(i) != '>' && doc.charAt(i) != '/') {
			if (Character.isWhitespace(doc.charAt(i))) {
				i++;
				continue;
			}
			int nameStart = i;
			while (i < len && doc.charAt(i) != '=' && doc.charAt(i) != '>' && !Character.isWhitespace(doc.charAt(i))) i++;
			String attr = doc.substring(nameStart, i);
			while (i < len && Character.isWhitespace(doc.charAt(i))) i++;
			String value = "";
			if (i < len && doc.charAt(i) == '=') {
				i++;
				while (i < len && Character.isWhitespace(doc.charAt(i))) i++;
				char quote = i < len ? doc.charAt(i) : '"';
				int valueEnd = quote == '"' || quote == '\'' ? doc.indexOf(quote, i + 1) : -1;
				if (valueEnd == -1) valueEnd = len;
				// The value is the text between the matching quotes with its entities decoded; the
				// min calls keep the indexes inside the document at its end.
				value = decode(doc.substring(Math.min(i + 1, len), valueEnd));
				i = Math.min(len, valueEnd + 1);
			}
			// Interning lets equal values share one String unless the handler opts out.
			if (!handler.dontCacheAttributeValues()) value = value.intern();
			attrs.put(attr, value);
			if (handler.processNamespaces() && (attr.equals("xmlns") || attr.startsWith("xmlns:"))) {
				// "xmlns" maps the default prefix "", and "xmlns:dc" maps "dc"; substring(6) drops
				// "xmlns:".
				namespaces.put(attr.length() > 5 ? attr.substring(6) : "", value);
				nsChanged = true;
			}
		}
		// A '/' before '>' marks an empty element, which is reported as a start and then at once
		// as an end.
		boolean empty = i < len && doc.charAt(i) == '/';
		int next = skipPast(i, ">");
		// Namespace changes are reported before the start tag that declares them.
		if (nsChanged) handler.namespaceMapChangedHandler(new HashMap<String, String>(namespaces));
		if (handler.startElementHandler(name, attrs)) return -1;
		if (empty && handler.endElementHandler(name)) return -1;
		return next;
	}

	/**
	 * Replaces entity references; an unknown one stays as written.
	 */
	private String decode(String s) {
		int amp = s.indexOf('&');
		if (amp == -1) return s;
		StringBuilder sb = new StringBuilder(s.length());
		int i = 0;
		while (amp != -1) {
			// An '&' with no later ';' ends decoding, and the rest is copied as it stands.
			int semi = s.indexOf(';', amp);
			if (semi == -1) break;
			sb.append(s, i, amp);
			String name = s.substring(amp + 1, semi);
			char[] value = entities.get(name);
			if (value != null) {
				sb.append(value);
			} else if (name.startsWith("#")) {
				try {
					sb.appendCodePoint(name.startsWith("#x") || name.startsWith("#X") ?
							Integer.parseInt(name.substring(2), 16) : Integer.parseInt(name.substring(1)));
				} catch (IllegalArgumentException e) {
					sb.append(s, amp, semi + 1);
				}
			} else {
				sb.append(s, amp, semi + 1);
			}
			i = semi + 1;
			amp = s.indexOf('&', i);
		}
		sb.append(s, i, s.length());
		return sb.toString();
	}

	/**
	 * Can be called more than once, because in is cleared after the first close.
	 */
	public void close() {
		try {
			if (in != null) in.close();
		} catch (IOException e) {
		}
		in = null;
	}
}
