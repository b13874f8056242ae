/*
 * Loads an FB2 book, plain or inside a .fb2.zip archive, and serves its chapters, footnotes,
 * metadata and embedded images to the reader. parseBook reads the text only up to the first
 * <binary> tag, takes the metadata and body from that prefix, flattens <section> elements into
 * chapters and collects footnotes from the notes body. extractCover then keeps reading from the
 * same reader to index every binary image, and for large books records byte offsets so that
 * dropped image data can be reread later. Chapter markup is converted from FB2 to HTML lazily:
 * whole chapters in getChapterText, or split by split in processChapterHtml, depending on
 * isSmallBook. The reader, carryOver and byteOffset fields carry state between these steps. The
 * static fileSize is shared by every instance.
 */
package com.brirator.reader;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Html;
import android.text.Layout;

import com.brirator.aaa.AppConfig;
import com.brirator.aaa.BookBase;
import com.brirator.aaa.FileUtils2;
import com.brirator.aaa.Footnote;
import com.dalvorio.components.ArchiveFile;
import com.dalvorio.components.CssStyle;
import com.dalvorio.components.ImageCodec;
import com.dalvorio.staticlayout.HtmlTextUtil.DrawableProvider;
import com.xueyue.shuban.R;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class Fb2Book extends BookBase {
	String filePath;
	/**
	 * Static, so it is shared by all instances: the most recently opened book decides what
	 * isSmallBook returns for every book. For zip files openStream overwrites it with the size of
	 * the archive's first entry.
	 */
	static long fileSize;
	private String encoding;
	private ArchiveFile zipFile;
	/**
	 * Maps a binary id to its data. It stays null until the first binary with an id is parsed in a
	 * full (not info-only) load.
	 */
	HashMap<String, Binary> binaries;
	private int byteOffset;
	/**
	 * cachedBytes adds up the characters of chapter text and kept image data. imagesSkipped counts
	 * binaries whose data was dropped at creation because memory was low.
	 */
	private int cachedBytes, imagesSkipped;
    String coverName;
    /**
     * carryOver is the text readText read past the start of the first <binary>; extractCover
     * parses it again. It is null before and after parseBook.
     */
    private String carryOver, notesHtml, bookInfoHtml, cssText;
    /**
     * Shared by readText and extractCover: extractCover continues from exactly where readText
     * stopped, and parseBook closes it afterwards.
     */
    private BufferedReader reader;
    private CssStyle cssStyle;
    /**
     * Raw markup inside <annotation>. It is set to null when that markup renders to blank text, so
     * getBookInfoHtml then falls back to the notes.
     */
    private String annotationRaw;
    /**
     * Kept in document order. getNote returns the first entry with a matching id.
     */
    ArrayList<Footnote> footnotes = new ArrayList<Footnote>();
	
	//base64 data of a <binary> tag; when not kept in memory it is read again from the file by start and length
	public class Binary {
		String id;
		String data;
		int start, length;
		
		public Binary(String id, String data, int start, int length) {
			this.id = id;
			// The low-memory threshold passed here depends on whether byte offsets are being
			// recorded. When the check reports low memory the base64 text is not kept, and load
			// must read it again from the file.
			if (AppConfig.isLowMemory(byteOffset > 0 ? 25 : 20) == false) {
				cachedBytes += data.length();
				this.data = data;
			} else {
				imagesSkipped ++;
			}
			this.start = start;
			this.length = length;
		}
		
		/**
		 * Returns the cached base64 text if present. Otherwise it rereads the text using start and
		 * length and caches the result again. It returns null when no offsets were recorded. The
		 * low-memory check first may clear every binary's data, including this one's.
		 */
		public String load() {
			if (AppConfig.isLowMemory(10)) clearImageCache();
			
			if (data == null) {
				AppConfig.debugLog("->image not loaded: " + id + " - ");
				if (start == -1 || length == -1) return null;
				if (AppConfig.isLowMemory(15)) clearImageCache();
				// start is a byte position in the file's encoding, while length is a count of
				// characters. readRange uses the two values in exactly those units.
				data = readRange(openStream(filePath), start, length);
			}
			return data;
		}
	}

	/**
	 * The book counts as valid only if the path is a regular file and parsing produced at least
	 * one chapter. Any exception is stored in errorMessage and leaves valid false.
	 */
	public Fb2Book(String filePath) {
		this.filePath = filePath;
		valid = false;
		totalSize = -1;
		htmlSupported = true;
		imagesSupported = true;
		
		File f = new File(filePath);
		if (f.isFile() == false) return;
		fileSize = f.length();
		try {
			getChapters();
			if (chapters == null) return;
			if (chapters.size() == 0) return;
		} catch (Exception e) {
			errorMessage = AppConfig.getErrorMessage(e);
			AppConfig.logError(e);
			return;
		}
		valid = true;
	}
	
	/**
	 * Reads metadata and the cover only. valid starts true and parseBook clears it on failure.
	 * fileSize is not set here, so isSmallBook reflects whichever book set it last.
	 */
	public Fb2Book(String filePath, boolean bookInfoOnly) {
		valid = true;
		this.filePath = filePath;
		parseBook(bookInfoOnly);
	}
	
	@Override
	public Footnote getNote(String noteTag) {
		for (Footnote f : footnotes)
			if (f.id.equals(noteTag)) return f;
		return null;
	}
	
	@Override
	public String getChapterText(int chapterId) {
		// A chapter index outside the list returns an empty string rather than throwing.
		if (chapterId < 0 || chapterId >= getChapters().size()) return "";
		
		Chapter ch = getChapters().get(chapterId);
		// Setting formatted first makes the conversion run once per chapter, even after an
		// OutOfMemoryError. Only parent chapters and small books are converted whole. The rest is
		// converted split by split in processChapterHtml.
		if (ch.formatted == null) try {
			ch.formatted = "";
			if (ch.hasChildren) {
				String title = "<h2>" + chapterTitleHtml(ch.title, ch.titleHtml) + "</h2>";
				// A title that contains a footnote link, as rendered by convertLinks, anywhere
				// past its first character gets a leading line break.
				if (title.indexOf("<sup")>0) title = "<br>" + title;
				// A parent chapter's text is only the intro before its first nested section, so it
				// is converted whole together with its heading and next-chapter link. Chapter 0
				// also gets the book info in front.
				ch.text = title + convertHtml(ch.text) + nextChapterLink(chapterId);
				if (chapterId == 0) ch.text = getBookInfoHtml() + ch.text;
			} else if (isSmallBook()) {
				ch.text = "<h2>" + chapterTitleHtml(ch.title, ch.titleHtml) + "</h2>" + convertHtml(ch.text) + nextChapterLink(chapterId);
				if (chapterId == 0) ch.text = getBookInfoHtml() + ch.text;
			}
			
			// For converted chapters, size now becomes the length of the converted text.
			// getChapterStart sums these sizes.
			ch.size = ch.text.length();
			ch.title = ch.title.replace("\n", " ").replaceAll("<.*?>|\r|\t", "").trim();
		} catch (OutOfMemoryError e2) {
			System.gc();
		}
		// The stylesheet is loaded once per book but attached to the chapter on every call.
		ch.cssStyle = getCssStyle();
		ch.cssText = cssText;
		return ch.text;
	}
	
	//html of one split part of a chapter that was not converted as a whole
	@Override
	public String processChapterHtml(int chapterId, int splitId, int totalSplits, String html) {
		try {
			Chapter ch = getChapters().get(chapterId);
			// Parent chapters and small books were already converted whole in getChapterText, so
			// their splits are returned unchanged.
			if (!ch.hasChildren && !isSmallBook()) {
				String s;
				// Only split 0 gets the heading, plus the book info when it is chapter 0. For
				// example, with 3 splits, split 0 is heading plus converted text, split 1 is
				// converted text only, and split 2 is converted text plus the next-chapter link.
				if (splitId > 0) s = convertHtml(html);
				else s = FileUtils2.concat(chapterId == 0 ? getBookInfoHtml() : "", "<h2>", chapterTitleHtml(ch.title, ch.titleHtml), "</h2>", convertHtml(html));
				// When totalSplits is 0, the single call is treated as the last split and gets the
				// link.
				if (totalSplits != 0 && splitId != totalSplits - 1) html = s;
				else html = s + nextChapterLink(chapterId);
			}
			return html;
		} catch (OutOfMemoryError e) {
			AppConfig.logError(e);
			return html;
		} catch (Exception e) {
			AppConfig.logError(e);
			return html;
		}
	}
	
	@Override
	public ArrayList<Chapter> getChapters() {
		// Parses the whole book on the first call. parseBook always returns a list, possibly empty
		// or partial, so parsing happens at most once even after a failure.
		if (chapters == null) chapters = parseBook(false);
		return chapters;
	}
	
	/**
	 * Whether a book counts as small depends on its size and on the heap limit. A file under
	 * 800,000 bytes is always small. A 5,000,000-byte file is small only when maxMemory exceeds
	 * 40,000,000. Anything of 20,000,000 bytes or more is never small.
	 */
	public static boolean isSmallSize(long filesize) {
		long maxM = Runtime.getRuntime().maxMemory();
		return filesize < 800000 || filesize < 1600000 && maxM > 20000000 || filesize < 10000000 && maxM > 40000000 || filesize < 20000000 && maxM > 60000000; 
	}
	
	public static boolean isSmallBook() {
		return isSmallSize(fileSize);
	}
	
	/**
	 * Splits one section body at its first <title>...</title>. The offsets 7 and 8 are the lengths
	 * of the opening and closing tags. Any text before the title is dropped. Without a title, the
	 * chapter is named "..." and titleHtml is null, which chapterTitleHtml turns into an empty
	 * heading.
	 */
	private void fillChapter(Chapter c, String s) {
		int start = s.indexOf("<title>"), end = s.indexOf("</title>");
		if (start == -1 || end == -1) {
			c.title = "...";
			c.text = s;
			c.titleHtml = null;
		} else {
			start += 7;
			String str = s.substring(start, end);
			c.title = str.replace("\n", " ").replaceAll("<.*?>|\r|\t", "").trim();
			c.text = s.substring(end + 8);
			c.titleHtml = str;
		}
		cachedBytes += s.length();
		c.path = "";
		c.size = c.text.length();
	}
	
	/**
	 * Flattens nested sections into the chapters list in document order and assigns each a level.
	 * Each opening tag found before the first "</section>" becomes a parent chapter holding only
	 * its intro text, and the level goes up by one. The innermost section becomes a leaf. Each
	 * extra closing tag before the next section lowers the level. For example, A containing B,
	 * followed by C, gives A at level 0 as a parent, B at level 1 and C back at level 0.
	 */
	private void parseSections(String s, int startIndex, int maxIndex, int level) {
		boolean searching = true;
		while (searching == true) {
			int start = s.indexOf("<section", startIndex);
			if (start == -1 || start > maxIndex) return;
			int end = s.indexOf("</section>", start);
			if (end == -1 || end > maxIndex) return;
			// Only the first section found is recorded. parseBook uses it to find body text that
			// comes before any section.
			if (firstSectionPos == -1) firstSectionPos = start;
			
			int sub = start;
			while (true) {
				sub = s.indexOf("<section", sub + 8);
				if (sub == -1 || sub > end) break;
				//has sub sections
				Chapter c = new Chapter("", null, null, 1);
				int tempStart = s.indexOf(">", start) + 1;
				fillChapter(c, s.substring(tempStart, sub));
				
				c.hasChildren = true;
				chapters.add(c);
				c.level = level;
				hasNestedSections = true;
				level ++;
				start = sub;
			}
			Chapter c = new Chapter("", null, null, 1);
			int tempStart = s.indexOf(">", start) + 1;
			
			fillChapter(c, s.substring(tempStart, end));
			chapters.add(c);
			c.level = level;
			
			//next section
			startIndex = s.indexOf("<section", end); 
			if (startIndex == -1 || startIndex > maxIndex) return;
			
			//processing nest end tags to get right level
			sub = end;
			while (true) {
				// The first closing tag after end belongs to the section just added, so only the
				// closing tags that follow it lower the level.
				sub = s.indexOf("</section>", sub + 8);
				if (sub == -1 || sub > startIndex) break;
				level --;
			}
		}
	}
	
	/**
	 * Stays -1 when the body has no sections, which disables the notes lookup in parseBook. It is
	 * not reset when parseBook runs again.
	 */
	private int firstSectionPos = -1;
	
	private ArrayList<Chapter> parseBook(boolean bookInfoOnly) {
		chapters = new ArrayList<Chapter>();
		carryOver = null;
		
		try {
			// s holds only the text up to and including the chunk where "<binary" first appears.
			// Every index below refers to that prefix.
			InputStream is = openStream(filePath);
			String s = readText(is, encoding);
			
			//get author
			int aPos = s.indexOf("<author>");
			author = parseAuthor(s, aPos, s.indexOf("</author>", aPos));
			//get title
			int tPos = s.indexOf("<book-title>");
			bookTitle = parseTitle(s, tPos, s.indexOf("</book-title>", tPos));
			//get annotation
			int anPos = s.indexOf("<annotation>");
			description = parseAnnotation(s, anPos, s.indexOf("</annotation>", anPos));
			//get genre
			int gPos = s.indexOf("<genre>");
			String raw = parseGenre(s, gPos, s.indexOf("</genre>", gPos));
			if (raw.length() > 0) tags.add(raw);
			//get sequence
			int sPos = s.indexOf("<sequence ");
			// The sequence element is expected to be self-closing, so its end is the next "/>".
			parseSequence(s, sPos, s.indexOf("/>", sPos));
			
			if (bookInfoOnly == false) {
				// The notes body is the next body named "notes" after the main body, or failing
				// that any named body. fEnd is the last </body> before it, or the last one in the
				// text, so main sections may span several unnamed bodies.
				int bStart = s.indexOf("<body"), bEnd = s.indexOf("</body>", bStart);
				int fStart = s.indexOf("<body name=\"notes\"", bEnd);
				if (fStart == -1) fStart = s.indexOf("<body name=", bEnd);
				int fEnd = s.lastIndexOf("</body>", fStart == -1 ? s.length() : fStart);
				parseSections(s, bStart, fEnd, 0);
				
				// Text longer than a few characters between the <body> tag and the first section
				// becomes notesHtml, which is shown with the book info.
				if (firstSectionPos > 0 && firstSectionPos - bStart > 10) {
					int notePos = s.indexOf(">", bStart);
					if (notePos > 0 && firstSectionPos - notePos > 5) this.notesHtml = convertNotes(s, notePos);
				}
				
				// When there is no named body, fStart is -1 and no footnotes are collected.
				parseFootnotes(s, fStart, s.indexOf("</body>", fEnd + 7));
				appendFootnoteChapter();
				// With nested sections present, every level is shifted up by one, including the
				// footnote chapter's.
				if (hasNestedSections) for (int i = 0; i < chapters.size(); i ++) chapters.get(i).level ++;
			}
			
			AppConfig.debugLog("1:");
			// For large books byteOffset becomes the byte count, in the file encoding,
			// of everything read so far. It is the file position that binary offsets are counted
			// from, and a value above zero also marks that offsets are recorded. Small books keep
			// 0, so their binaries get start -1 and cannot be reloaded once dropped.
			byteOffset = isSmallBook() ? 0 : byteLength(s);
			AppConfig.debugLog("2:");
			
			//get cover, AFTER byteOffset
			coverName = null;
			// The cover id is the text after the first "\"#" that follows <coverpage>. For
			// example, l:href="#cover.jpg" gives cover.jpg, where the offset 2 skips the quote and
			// the #.
			int cPos = s.indexOf("<coverpage>");
			if (cPos != -1) {
				int cPos1 = s.indexOf("\"#", cPos);
				if (cPos1 != -1) {
					int cPos2 = s.indexOf("\"", cPos1 + 1);
					if (cPos2 != -1) coverName = s.substring(cPos1 + 2, cPos2);
				}
			}
			// Consumes the rest of the stream through reader, fills binaries, and saves the cover
			// image.
			extractCover(coverName, encoding, bookInfoOnly);
			
			reader.close();
			is.close();
		} catch (OutOfMemoryError e) {
			errorMessage = AppConfig.getErrorMessage(e);
			AppConfig.logError(e);
			valid = false;
		} catch (Exception e) {
			errorMessage = AppConfig.getErrorMessage(e);
			AppConfig.logError(e);
			valid = false;
		}

		carryOver = null;
		
		return chapters;
	}

	/**
	 * Parses the first <binary> element in sb. The id may be in double or single quotes, and the
	 * data is everything between the tag's '>' and </binary>. Its start offset is byteOffset plus
	 * the encoded byte length of sb before the data. This is correct only while byteOffset equals
	 * the file position of sb's first character. It returns the data when the id matches
	 * coverName.
	 */
	private String parseBinary(StringBuilder sb, String coverName, boolean bookInfoOnly) {
		int startPos = sb.indexOf("<binary");
		if (startPos == -1) return null;
		
		int idx = sb.indexOf(">", startPos);
		String id = null;
		boolean singleQuote = false;
		int idPos = sb.indexOf("id=\"", startPos);
		if (idPos == -1) {
			idPos = sb.indexOf("id='", startPos);
			singleQuote = true;
		}
		if (idPos != -1) {
			int idEnd = sb.indexOf(singleQuote ? "'" : "\"", idPos + 4);
			if (idEnd != -1) id = sb.substring(idPos + 4, idEnd);
		}
		
		int endPos = sb.indexOf("</binary>", idx);
		if (idx != -1 && endPos > idx) {
			String data = sb.substring(idx + 1, endPos);
			int start = -1, length = -1;
			if (id != null) {
				if (bookInfoOnly == false) {
					if (binaries == null) binaries = new HashMap<String, Binary>();
					// Offsets are recorded only for large books, where byteOffset is above zero.
					if (byteOffset > 0) {
						String s = sb.substring(0, idx+1);
						int temp = byteLength(s);
						start = byteOffset + temp;
						length = endPos - (idx + 1);
					}
					binaries.put(id, new Binary(id, data, start, length));
				}
				// In info-only mode nothing is stored, but the cover data is still returned.
				if (coverName != null && coverName.equals(id)) return data;
			}
		}
		return null;
	}
	
	/**
	 * Drops the base64 text of every binary to free memory. A binary with recorded offsets rereads
	 * its data on the next load; one without offsets then loads as null.
	 */
	public void clearImageCache() {
		AppConfig.debugLog("*****************************Clear Fb2 Image Cache - ");
		if (binaries != null) for (String key :binaries.keySet()) binaries.get(key).data = null;
		System.gc();
	}
	
	/**
	 * Adds one final chapter that lists every footnote as an <h5> title followed by its content.
	 * The 20 extra characters per note size the builder for the added tags. On OutOfMemoryError
	 * the chapter is not added, and the global flag is set instead.
	 */
	private void appendFootnoteChapter() {
		if (footnotes.size() == 0) return;
		try {
			Chapter c = new Chapter(AppConfig.getContext().getString(R.string.footnotes), "", null, 1);
			int size = 0;
			for (Footnote f : footnotes) size += f.title.length() + f.content.length() + 20;
			StringBuilder sb = new StringBuilder(size);
			for (Footnote f : footnotes) sb.append("<h5>" + f.title + "</h5>" + f.content);
			c.text = sb.toString();
			c.size = c.text.length();
			chapters.add(c);
		} catch (OutOfMemoryError e) {
			FileUtils2.outOfMemory = true;
			System.gc();
		}
	}
	
	private void saveCover(String coverName, String coverBinary, boolean bookInfoOnly) {
		if (FileUtils2.makeDirs(AppConfig.coverDir) == false) return;
		try {
			// The cover arrives as base64 text, which is decoded to bytes, then to a bitmap, and
			// then handed to AppConfig.saveCover.
			byte[] bytes = ImageCodec.decode(coverBinary);
			Bitmap bmp = AppConfig.decodeBitmap(bytes, 0, 0);
			AppConfig.saveCover(bmp, filePath, bookInfoOnly == false);
		} catch (Exception e) {
			AppConfig.logError(e);
		}
	}
	
	/**
	 * Continues reading the stream in 8192-character chunks after readText stopped, appending each
	 * chunk to a buffer from which every complete binary is consumed. In info-only mode it returns
	 * at once if the _1.png cover already exists, and it stops reading as soon as the cover data
	 * is found.
	 */
	private void extractCover(final String coverName, String encoding, boolean bookInfoOnly) {
		if (bookInfoOnly && FileUtils2.exists(AppConfig.coverDir + "/" + FileUtils2.getBaseName(filePath) + "_1.png")) return;
		final String coverFile = AppConfig.coverDir + "/" + FileUtils2.getBaseName(filePath) + "_2.png";
		
		boolean started = false;
		String coverData = null, cacheData = null;
		try {
			int bufferLen = 8192;
			char[] buffer = new char[bufferLen];
			StringBuilder sb = null;
			
			int length;
			while ((length = reader.read(buffer)) != -1) { 
				String cur = String.valueOf(buffer, 0, length);
				if (started == false) {
					started = true;
					sb = new StringBuilder();
					// The first chunk is prefixed with carryOver. carryOver was already counted in
					// byteOffset as part of s, so its byte length is subtracted to move byteOffset
					// back to the position where the buffer starts.
					sb.append(carryOver + cur);
					if (byteOffset > 0) byteOffset -= byteLength(carryOver);
					cacheData = parseBinariesInBuffer(sb, coverName, bookInfoOnly);
				} else {
					sb.append(cur);
					cacheData = parseBinariesInBuffer(sb, coverName, bookInfoOnly);
				}
				if (cacheData != null) {
					if (coverData == null) coverData = cacheData;
					if (bookInfoOnly) break;
				}
			}
			// readText read the binaries with its last chunk: they are all in carryOver
			if (started == false && carryOver != null) {
				if (byteOffset > 0) byteOffset -= byteLength(carryOver);
				coverData = parseBinariesInBuffer(new StringBuilder(carryOver), coverName, bookInfoOnly);
			}
		} catch (OutOfMemoryError e) {
			AppConfig.logError(e);
		} catch (Exception e) {
			AppConfig.logError(e);
		}
		
		try {
			// The cover is written only when the _2.png file does not exist yet. A full load saves
			// it on a low-priority background thread so opening the book is not delayed, while
			// info-only mode saves it synchronously.
			if (coverName != null && coverData != null && FileUtils2.exists(coverFile) == false) {
				if (bookInfoOnly == false) {
					final String cp = coverData;
					Thread t = new Thread() {
						@Override
						public void run() {
							long time1= System.currentTimeMillis();
							saveCover(coverName, cp, false);
							AppConfig.log("extract cover time:" + (System.currentTimeMillis() - time1));
						}
					};
					t.setPriority(Thread.MIN_PRIORITY);
					t.start();
				} else {
					saveCover(coverName, coverData, true);
				}
			}
		} catch (OutOfMemoryError e1) {
			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Removes each complete <binary>...</binary> from the front of sb and leaves any partial tail
	 * for the next chunk. 9 is the length of "</binary>". byteOffset grows by the bytes removed,
	 * so it keeps pointing at sb's first character. It returns the first cover data seen, and in
	 * info-only mode it stops right there.
	 */
	private String parseBinariesInBuffer(StringBuilder sb, String coverName, boolean bookInfoOnly) {
		String coverData = null;
		while (true) {
			int end = sb.indexOf("</binary>");
			if (end == -1) break;
			String data = parseBinary(sb, coverName, bookInfoOnly);
			if (data != null && bookInfoOnly) {
				coverData = data;
				break;
			}
			if (data != null && coverData == null) coverData = data;
			if (byteOffset > 0) byteOffset += byteLength(sb.substring(0, end + 9));
			sb.delete(0, end + 9);
		}
		return coverData;
	}
	
	/**
	 * Collects the text of every child element whose tag contains "name" and whose closing tag
	 * matches exactly, joined by spaces. For example, first-name A, middle-name B and last-name C
	 * give "A B C". A tag with attributes never equals its closing tag and is skipped. 8 is the
	 * length of "<author>".
	 */
	private String parseAuthor(String nb, int start, int end) {
		String names = "";
		if (start != -1 && end != -1) {
			try {
				String s = nb.substring(start + 8, end);
				int idx1 = 0;
				while (true) {
					int open = s.indexOf("<", idx1);
					int openEnd = s.indexOf(">", open);
					if (open == -1 || openEnd == -1) break;
					String tag = s.substring(open + 1, openEnd);
					int close = s.indexOf("</", openEnd);
					idx1 = s.indexOf(">", close);
					if (close == -1 || idx1 == -1) break;
					String tag2 = s.substring(close + 2, idx1);
					
					if (tag.indexOf("name") != -1 && tag.equals(tag2)) {
						String s1 = s.substring(openEnd + 1, close);
						names += s1 + " ";
						continue;
					}
					idx1 = openEnd + 1;
				}
			} catch (Exception e) {
				AppConfig.logError(e);
			}
		}
		return names.trim();
	}

	private String parseTitle(String nb, int start, int end) {
		// 12 is the length of "<book-title>". fromHtml turns entities into plain text.
		return start == -1 || end == -1 ? "" : AppConfig.fromHtml(nb.substring(start + 12, end)).toString();
	}
	
	/**
	 * Adds a right-aligned link naming the next chapter, but only in single-page horizontal paging
	 * and never for the last chapter. If the whole line is wider than the text view but the quoted
	 * title alone fits, the link breaks after the label so the title stays on one line. It returns
	 * "" otherwise or on error.
	 */
	private String nextChapterLink(int currentIndex) {
		if (AppConfig.showNextChapterLink && AppConfig.verticalMode == false && AppConfig.dualPageMode == false && AppConfig.scrollMode == false && currentIndex < getChapters().size()-1 && currentIndex >= 0) {
			try {
				int ow = AppConfig.textView != null ? AppConfig.textView.getWidth() : AppConfig.getScreenWidth();
				String nt = getChapters().get(currentIndex + 1).title.trim();
				String hr = FileUtils2.concat(" <br/><span align=\"right\"><font color=#6060EE><u>(", AppConfig.getNextChapterLabel(), AppConfig.noWordSpacing ? "" : " ", "\"", nt, "\")</u></font></span>");
				
				if (AppConfig.textView == null || ow <= 0) return hr;
				if (Layout.getDesiredWidth(AppConfig.fromHtml(hr), AppConfig.textView.getPaint()) > ow
						&& Layout.getDesiredWidth("\"" + nt + "\")", AppConfig.textView.getPaint()) < ow) {
					return FileUtils2.concat(" <br/><span align=\"right\"><font color=#6060EE><u>(", AppConfig.getNextChapterLabel(), "<br/>\"", nt, "\")</u></font></span>");
				}
				return hr;
			} catch (Exception e) {
				AppConfig.logError(e);
			}
		}
		return "";
	}
	
	/**
	 * The href gets "?" when a footnote with this id is known, and "??" otherwise. Footnote
	 * content is converted while the list is still being filled, so a link from one footnote to a
	 * later one gets "??".
	 */
	private Object noteLink(String linkHref, String content) {
		if (getNote(linkHref) != null) {
			return "<sup><a href=\"?" + linkHref + "\">" + content + "</a></sup>";
		} else {
			return "<sup><a href=\"??" + linkHref + "\">" + content + "</a></sup>";
		}
	}
	
	/**
	 * Rewrites each element whose attribute ends in :href="#id". For an image, it emits <img
	 * src="id"/>, with alt="nobreak" when "inline" appears in the rest of the tag. For a link, it
	 * emits a footnote link around the link text, and a self-closing link is dropped. For any
	 * other element, it drops only the opening tag and keeps its content.
	 */
	private String convertLinks(String s) {
		int start = s.indexOf(":href=\"#");
		if (start == -1) return s;
		
		try {
			StringBuilder sb = new StringBuilder(s.length());
			int last = 0;
			while (start != -1) {
				try {
					int tagStart = s.lastIndexOf("<", start);
					sb.append(s.substring(last, tagStart));
					char tag = s.charAt(tagStart + 1);
					
					start += 8;
					int hrefEnd = s.indexOf("\"", start);
					String href = s.substring(start, hrefEnd);
					int end = hrefEnd;
					if (tag == 'i') { //image
						boolean fix = false;
						end = s.indexOf("/>", hrefEnd);
						int end2 = s.indexOf("</image", hrefEnd);
						// When the image tag is not self-closing, or "/>" lies after the closing
						// </image or within 5 characters of it, the tag ends at the next '>'. The
						// whole element up to </image is then skipped.
						if (end == -1 || end2 != -1 && (end > end2 || end2 - end < 5)) {
							fix = true;
							end = s.indexOf(">", hrefEnd);
						}
						int edge = s.substring(hrefEnd, end).indexOf("inline");
						sb.append("<img src=\"" + href + (edge == -1 ? "\"/>" : "\" alt=\"nobreak\"/>"));
						if (fix && end2 != -1) end = end2; 
					}
					
					//-1: continue after the next '>' following end
					last = -1;
					if (tag == 'a') { //link
						last = s.indexOf(">", hrefEnd);
						end = s.indexOf("</a", last);
						if (s.charAt(last - 1) == '/') {
							last++;
						} else {
							if (end == -1) {
								last = -1;
								break;
							}
							sb.append(noteLink(href, s.substring(last + 1, end)));
							last = -1;
						}
					}
					
					if (last == -1) last = s.indexOf(">", end) + 1;
					if (last == -1) break;
					start = s.indexOf(":href=\"#", last);
				} catch (Exception e) {
					AppConfig.logError(e);
					break;
				}
			}
			if (last != -1) sb.append(s.substring(last));
			s = sb.toString();
		} catch (OutOfMemoryError e) {
			// After an OutOfMemoryError the input text is returned unchanged.
			System.gc();
		}
		
		return s;
	}
	
	/**
	 * Maps FB2 elements to the HTML the renderer handles. poem, cite, text-author and epigraph
	 * become classed divs, emphasis becomes i, strikethrough becomes u, titles become h5,
	 * subtitles become h5 with a class, and verse lines become an indent plus a line break. Links
	 * run first, so l:href attributes are already rewritten before "<a l:" is simplified.
	 */
	private String convertHtml(String s) {
		try {
			String html = convertLinks(s);
			html = html.replaceAll("<poem>", "<div class=\"poem\">").replaceAll("</poem>", "</div>");
			html = html.replaceAll("<cite>", "<div class=\"cite\">").replaceAll("</cite>", "</div>");
			html = html.replaceAll("<text-author>", "<div class=\"text-author\">").replaceAll("</text-author>", "</div>");
			// The optional single character in the group catches the "/" of closing tags, so
			// <emphasis> and </emphasis> both map to i.
			html = html.replaceAll("<(|.)(emphasis)>", "<$1i>").replaceAll("<stanza>|</stanza>", "");
			html = html.replaceAll("<a l:", "<a ");
			// Matches <v> and <v ...> but not </v>, because that starts with "</". Each verse line
			// opens with three non-breaking spaces and ends with a line break.
			html = html.replaceAll("<(v .*?|v)>", "&nbsp;&nbsp;&nbsp;").replaceAll("</v>|<empty-line/>", "<br>");
			html = html.replace("<subtitle>", "<h5 class=\"subtitle\">").replace("</subtitle>", "</h5>");
			html = html.replace("<epigraph>", "<div class=\"epigraph\">").replace("</epigraph>", "</div>");
			html = html.replaceAll("<(|.)strikethrough>", "<$1u>");
			html = html.replaceAll("<(|.)(title|title .*?)>", "<$1h5>");
			// Removes b and p elements that are empty or hold only one space, ideographic space or
			// non-breaking space.
			html = html.replaceAll("<b>(| |\u3000|\u00a0)</b>", "");
			html = html.replaceAll("<p>(| |\u3000|\u00a0)</p>", "");
			s = html;
		} catch (OutOfMemoryError e) {
			FileUtils2.outOfMemory = true;
			System.gc();
		}
		return s;
	}
	
	/**
	 * Takes the body text between the <body> tag and the first section, or null when it renders
	 * blank. If it has a title, the title becomes h2 and paragraphs up to the last </p> are joined
	 * with line breaks. For example, a title X followed by paragraphs A and B becomes
	 * "<h2>X<br></h2>A<br>B".
	 */
	private String convertNotes(String s, int tagEnd) {
		s = s.substring(tagEnd + 1, firstSectionPos);
		if (Html.fromHtml(s).toString().trim().length() == 0) return null;
		int start = s.indexOf("<title>"), end = s.indexOf("</title>");
		if (start == -1 || end == -1) return s;
		s = s.replace("<title>", "<h2>").replace("</title>", "</h2>");
		int contentEnd = s.lastIndexOf("</p>");
		if (contentEnd != -1) {
			String s2 = s.substring(0, contentEnd).replace("<p>", "").replace("</p>", "<br>");
			s = s2 + s.substring(contentEnd + 4);
		}
		return s;
	}
	
	/**
	 * Built once and cached. The annotation comes first in italics, followed by the notes, each
	 * followed by <hr2>. When the annotation is missing, the notes are shown in italics instead.
	 * Nothing is cached when both are missing, so the "" result is worked out again on each call.
	 */
	public String getBookInfoHtml() {
		if (bookInfoHtml == null) {
			if (annotationRaw == null && notesHtml == null) return "";
			if (annotationRaw == null) {
				bookInfoHtml = "<i>" + notesHtml + "</i><hr2>";
			} else {
				bookInfoHtml = "<i>" + annotationRaw + "</i><hr2>";
				if (notesHtml != null) bookInfoHtml += notesHtml + "<hr2>";
			}
			bookInfoHtml = convertHtml(bookInfoHtml);
		}
		return bookInfoHtml;
	}
	
	private String parseAnnotation(String nb, int start, int end) {
		if (start == -1 || end == -1) return "";
		// 12 is the length of "<annotation>". description gets the plain text, and the raw markup
		// is kept for getBookInfoHtml.
		annotationRaw = nb.substring(start + 12, end);
		String s = AppConfig.fromHtml(annotationRaw).toString().trim();
		if (s.length() == 0) annotationRaw = null;
		return s;
	}
	
	private String parseGenre(String nb, int start, int end) {
		// Only the first genre is read. 7 is the length of "<genre>".
		return start == -1 || end == -1 ? "" : AppConfig.fromHtml(nb.substring(start + 7, end)).toString().trim();
	}
	
	/**
	 * Adds the series name as "<name>" and its number as "#number#" to tags. For example,
	 * name="Saga" with number="3" gives the tags <Saga> and #3#. The number is read only when a
	 * name is present.
	 */
	private void parseSequence(String nb, int start, int end) {
		if (start == -1 || end == -1) return;
		String result = "";
		try {
			String s = nb.substring(start, end);
			int idx1 = s.indexOf("name=\""), idx2;
			if (idx1 != -1) {
				idx2 = s.indexOf("\"", idx1 + 6);
				result = s.substring(idx1 + 6, idx2);
				tags.add("<" + result + ">");
				
				idx1 = s.indexOf("number=\"");
				if (idx1 != -1) {
					idx2 = s.indexOf("\"", idx1 + 8);
					result = s.substring(idx1 + 8, idx2);
					tags.add("#" + result + "#");
				}
			}
		} catch (Exception e) {
			AppConfig.logError(e);
		}
	}
	
	private void parseFootnotes(String nb, int start, int end) {
		if (start == -1) return;
		try {
			int start2 = start;
			while (true) {
				// The trailing space limits this to sections with attributes. Only those carrying
				// id="..." become footnotes, and a duplicate id is never found by getNote,
				// because the first match wins.
				start2 = nb.indexOf("<section ", start2); //section
				if (start2 == -1) break;
				
				int end2 = nb.indexOf("</section>", start2);
				// A section closing after the notes body's </body> ends the scan. When that end is
				// -1, no bound is applied.
				if (end2 == -1 || end != -1 && end2 > end) break;
				int tagEnd = nb.indexOf(">", start2);
				
				//Get id
				String opening = nb.substring(start2, tagEnd);
				int startId = opening.indexOf("id=\"");
				if (startId == -1) {
					// A section without an id is skipped up to its first closing tag.
					start2 = end2;
					continue;
				}
				int endId = opening.indexOf("\"", startId + 4);
				if (endId == -1) {
					start2 = end2;
					continue;
				}
				Footnote fn = new Footnote();
				fn.id = opening.substring(startId + 4, endId);
				
				//Get title and content
				String content = nb.substring(tagEnd, end2);
				int titleEnd = content.indexOf("</title>"), titleStart = content.indexOf("<title>");
				if (titleStart == -1 || startId == -1) fn.title = ""; else {
					fn.title = content.substring(titleStart + 7, titleEnd).replaceAll("<.*?>|\n|\r|\t", "").trim();
				}
				// The content is what follows the title, passed through convertLinks so footnote
				// images and links use the same markup as chapters.
				if (titleEnd != -1) content = content.substring(titleEnd + 8);
				fn.content = convertLinks(content);
				
				footnotes.add(fn);
				start2 = end2;
			}
		} catch (OutOfMemoryError e) {
			FileUtils2.outOfMemory = true;
			System.gc();
		} catch (Exception e) {
			AppConfig.logError(e);
		}
	}
	
	/**
	 * Returns 0 when encoding the text fails, so the offsets built from it then count that piece
	 * as empty.
	 */
	private int byteLength(String s) {
		int result = 0;
		try {
			result = s.getBytes(encoding).length;
		} catch (OutOfMemoryError e) {
			AppConfig.logError(e);
		} catch (Exception e) {
			AppConfig.logError(e);
		}
		return result;
	}
	
	/**
	 * Skips start bytes, calling skip repeatedly because one call may skip fewer bytes. It stops
	 * early if a skip returns 0 and gives up with null after 1000 attempts. It then decodes and
	 * returns exactly len characters, or fewer at end of stream. For example, start 5000 and len
	 * 12000 takes one full 8192-character chunk and 3808 characters of the next. The stream is
	 * closed afterwards.
	 */
	private String readRange(InputStream is, int start, int len) {
		StringBuilder sb = null;
		try {
			BufferedReader binaryReader;
			long skipped = 0;
			int count = 0;
			while (skipped < start) {
				long s = is.skip(start-skipped);
				skipped += s;
				count ++;
				if (s == 0) break;
				if (count > 1000) return null;
			}
			if (count > 1) AppConfig.log("*skipped_count: " + count + " remainder: " + is.available());
			binaryReader = new BufferedReader(new InputStreamReader(is, encoding));
			
			int bufferLen = 8192;
			char[] buffer = new char[bufferLen];
			sb = new StringBuilder();
			int length;
			while ((length = binaryReader.read(buffer)) != -1) { 
				String cur = String.valueOf(buffer, 0, length);
				if (sb.length() + cur.length() >= len) {
					sb.append(cur.substring(0, len-sb.length()));
					break;
				}
				sb.append(cur);
			}
			binaryReader.close();
			is.close();
		} catch (OutOfMemoryError e) {
			AppConfig.logError(e);
			return null;
		} catch (Exception e) {
			AppConfig.logError(e);
			return null;
		}
		return sb.toString();
	}
	
	private InputStream openStream(String filePath) {
		InputStream is = null;
		try {
			if (filePath.toLowerCase().endsWith(".fb2.zip")) {
				// The archive is opened once and cached. If reading its entry list fails, the
				// archive is opened again with the automatic opener.
				if (zipFile == null) {
					zipFile = ArchiveFile.openArchive(filePath);
					try {
						fileSize = zipFile.getEntries().get(0).size;
					} catch (Exception e) {
						AppConfig.logError(e);
						zipFile = ArchiveFile.openArchiveAuto(filePath);
						fileSize = zipFile.getEntries().get(0).size;
					}
				}
				ArrayList<ArchiveFile.Entry> es = zipFile.getEntries();
				String zipPath = null, zipPath2 = null;
				// The first entry is taken when it ends in .fb2. Otherwise the first .fb2 entry is
				// used, and the first .fb2.zip entry is kept as a fallback for a nested archive.
				if (es.get(0).name.endsWith(".fb2")) zipPath = es.get(0).name;
				else for (int i = 0; i < es.size(); i ++) {
					String name = es.get(i).name.toLowerCase();
					if (zipPath == null && name.endsWith(".fb2")) zipPath = es.get(i).name;
					if (zipPath2 == null && name.endsWith(".fb2.zip")) zipPath2 = es.get(i).name;
				}
				// A nested archive is copied to a temp file and opened recursively, replacing the
				// cached archive, so later calls read the inner archive's entries.
				if (zipPath == null && zipPath2 != null) { //nest zip in zip
					is = zipFile.openEntryByName(zipPath2);
					String path = AppConfig.tempDir + "/.tmp.fb2.zip";
					FileUtils2.saveToFile(is, path);
					zipFile = null;
					return openStream(path);
				}
				is = zipFile.openEntryByName(zipPath);
				if (encoding == null) {
					// The start of the entry is read as UTF-8 to find the XML declaration. That
					// read consumes the stream, so the entry is opened again afterwards.
					encoding = detectEncoding(null, encoding = FileUtils2.readLines(is, "UTF-8", 1));
					is = zipFile.openEntryByName(zipPath);
				}
			} else {
				if (encoding == null) encoding = detectEncoding(filePath, null);
				DataInputStream in = new DataInputStream(new FileInputStream(filePath));
				is = (InputStream) in;
			}
		} catch (Exception e) {
			AppConfig.logError(e);
		}
		return is;
	}
	
	/**
	 * A per-file encoding saved in the "file_encoding" preferences wins if it is already in
	 * normalized form. Otherwise the encoding comes from the first line's XML declaration, and
	 * UTF-8 is the default. Either way the result is also stored in AppConfig.currentEncoding,
	 * except on an exception.
	 */
	private String detectEncoding(String filePath, String firstLine) {
		SharedPreferences prefs = AppConfig.getContext().getSharedPreferences("file_encoding", 0);
		if (prefs.contains(filePath)) {
			String lastEncoding = prefs.getString(filePath, "xxx");
			if (lastEncoding.equals(AppConfig.normalizeEncoding(lastEncoding))) {
				AppConfig.currentEncoding = lastEncoding;
				return lastEncoding;
			}
		}
		
		String result = "UTF-8";
		try {
			if (firstLine == null) {
				DataInputStream in = new DataInputStream(new FileInputStream(filePath));
				BufferedReader br = new BufferedReader(new InputStreamReader(in));
				firstLine = br.readLine();
			}
			
			if (firstLine != null) {
				int idx = firstLine.indexOf("encoding=");
				if (idx != -1) {
					// Only a double-quoted value ending within 50 characters of "encoding=" is
					// used. For example, encoding="UTF-8" yields UTF-8, while a single-quoted
					// value usually falls back to the default.
					int idx2 = firstLine.indexOf("\"", idx + 11);
					if (idx2 != -1 && idx2 - idx < 50) {
						String title = firstLine.substring(idx + 10, idx2);
						result = AppConfig.normalizeEncoding(title);
					}
				}
			}
		} catch (Exception e) {
			AppConfig.logError(e);
			return "UTF-8";
		}

		AppConfig.currentEncoding = result;
		return result;
	}
	
	/**
	 * Reads 8192-character chunks until one contains "<binary", then stops and leaves the reader
	 * positioned after that chunk. The reader stays open because extractCover continues reading
	 * from it.
	 */
	private String readText(InputStream is, String encoding) {
		StringBuilder sb = new StringBuilder();
		try {
			reader = new BufferedReader(new InputStreamReader(is, encoding));
			
			int bufferLen = 8192;
			char[] buffer = new char[bufferLen];
			
			int length;
			while ((length = reader.read(buffer)) != -1) { 
				String cur = String.valueOf(buffer, 0, length);
				boolean firstChunk = sb.length() == 0;
				sb.append(cur);
				
				//stop at the first <binary, the tail kept in carryOver is where reading of the images continues
				if (firstChunk && cur.indexOf("<binary") != -1) {
					carryOver = cur;
					break;
				}
				// The search starts 10 characters before the new chunk, so a "<binary" split
				// across two chunks is still found. carryOver then covers those 10 characters plus
				// the chunk, and that text is also part of the returned prefix.
				if (firstChunk == false && sb.indexOf("<binary", sb.length() - cur.length()-10) != -1) {
					carryOver = sb.substring(sb.length() - cur.length()-10, sb.length());
					break;
				}
			}
		} catch (Exception e) {
			AppConfig.logError(e);
		}
		return sb.toString();
	}
	
	/**
	 * Copies the bundled fb2.css asset into the data directory the first time it is needed, then
	 * reads it from there. The style is built once per book, and from empty text if reading fails.
	 */
	private CssStyle getCssStyle() {
		if (cssStyle != null) return cssStyle;
		cssText = "";
		try {
			String css = AppConfig.dataDir + "/_fb2.css";
			if (FileUtils2.exists(css) == false) {
				FileUtils2.saveToFile(AppConfig.getContext().getAssets().open("fb2.css"), css);
			}
			cssText = FileUtils2.readFile(css);
		} catch (Exception e) {
			AppConfig.logError(e);
		}
		cssStyle = new CssStyle(cssText);
		return cssStyle;
	}
	
	/**
	 * A title of "..." with no raw markup, as set by fillChapter, yields an empty heading.
	 * Otherwise the raw title is flattened: line breaks become spaces, and paragraphs up to the
	 * last </p> are joined with <br>. It is then converted like chapter text.
	 */
	private String chapterTitleHtml(String name, String addtionalText) {
		if (name.equals("...") && addtionalText == null) return "";
		if (addtionalText == null) return name;
		String s = addtionalText.replace("\n", " ").replaceAll("\t|\r", "").trim();
		int tagEnd = s.lastIndexOf("</p>");
		if (tagEnd != -1) {
			s = s.substring(0, tagEnd).replace("<p>", "").replace("</p>", "<br>") + s.substring(tagEnd + 4); //for <p></p>
		}
		return convertLinks(convertHtml(s));
	}
    
    /**
     * Filled once from the keys of binaries, in the map's iteration order. Binaries added after
     * the first call are not listed.
     */
    ArrayList<String> imageNames;
    
	@Override
	public ArrayList<String> getImageList() {
		if (imageNames == null) {
			imageNames = new ArrayList<String>();
			if (binaries != null) for (String key : binaries.keySet()) imageNames.add(key);
		}
		return imageNames;
	}
	
	@Override
	public Html.ImageGetter getHtmlImageGetter() {
		// Returns null when the book has no binaries. Otherwise it creates the getter once and
		// delegates it to the drawable provider.
		if (binaries == null) return null;
		if (imageGetter != null) return imageGetter;
		imageGetter = new Html.ImageGetter() {
			@Override
			public Drawable getDrawable(String source) {
				return getDrawableProvider().getDrawable(source, false);
			}
		};
		return imageGetter;
	}
	
	@Override
	public DrawableProvider getDrawableProvider() {
		// Every call decodes the base64 text again through Binary.load, which may reread it from
		// the file. An id with no matching binary yields null. getDrawableBounds decodes only the
		// image bounds and scales them.
		if (binaries == null) return null;
		if (drawableProvider != null) return drawableProvider;
		drawableProvider = new DrawableProvider() {
			private byte[] loadBytes(String source) {
				if (binaries.containsKey(source) == false) return null;
				byte[] data = ImageCodec.decode(binaries.get(source).load());
				return data;
			}
			
			@Override
			public Drawable getDrawable(String source, boolean useOriginSize) {
				try {
					byte[] data = loadBytes(source);
					if (data == null) return null;
					Bitmap bmp = AppConfig.decodeBitmap(data, 0, 0);
					Drawable d = new BitmapDrawable(AppConfig.getContext().getResources(), bmp);
					d = AppConfig.scaleDrawable(d);
					return d;
				} catch (OutOfMemoryError e) {
					AppConfig.logError(e);
					System.gc();
				} catch (Exception e) {
					AppConfig.logError(e);
				}
				return null;
			}
			
			@Override
			public Rect getDrawableBounds(String source, boolean limit) {
				try {
					byte[] data = loadBytes(source);
					if (data == null) return null;
					return AppConfig.scaleBounds(AppConfig.getBitmapBounds(data));
				} catch (OutOfMemoryError e) {
					return null;
				} catch (Exception e) {
					AppConfig.logError(e);
					return null;
				}
			}
		};
		return drawableProvider;
	}

	@Override
	public String getCoverPath() {
		// Returns the cover's binary id as parsed from <coverpage>, not a file path.
		return coverName;
	}

	@Override
	public String getAuthor() {
		return author == null ? "" : author.trim();
	}
	
	@Override
	public String getBookName() {
		return bookTitle == null || bookTitle.equals("") ? FileUtils2.getFileTitle(filePath) : bookTitle.trim();
	}
	
	@Override
	public String readFile(String filename) {
		return null;
	}
	
	public boolean supportsImages() {
		return imagesSupported;
	}
	
	@Override
	public Drawable getImageDrawable(String source, int size) {
		// size is passed to decodeBitmap as its first size argument, and the drawable is not
		// scaled further.
		if (binaries.containsKey(source) == false) return null;
		byte[] decoded = ImageCodec.decode(binaries.get(source).load());
		Bitmap bmp = AppConfig.decodeBitmap(decoded, size, 0);
		Drawable d = new BitmapDrawable(AppConfig.getContext().getResources(), bmp);
		return d;
	}
	
	@Override
	public int getChapterStart(int chapterId) {
		// Returns 1 plus the sizes of all earlier chapters. For example, with sizes 100 and 250,
		// chapter 2 starts at 351. An index out of range gives 1.
		int index = 1;
		if (chapterId >= 0 && chapterId < getChapters().size()) for (int i = 0; i < chapterId; i ++) {
			index += getChapters().get(i).size;
		}
		return index;
	}

	@Override
	public boolean isEncrypted() {
		return false;
	}
	
	@Override
	public boolean isLoaded() {
		return valid;
	}	
	
	public boolean supportsHtml() {
		return htmlSupported;
	}
	
	@Override
	public String getResourcePath(Uri uri) {
		// The image id is taken from the part of the URI after ".fb2/" or ".zip/". The decoded
		// image is written as PNG to the temp directory under the book's base name plus the id,
		// and that path is returned.
		String s = uri.toString();
		int idx = s.toLowerCase().indexOf(".fb2/");
		if (idx == -1) idx = s.toLowerCase().indexOf(".zip/");
		s = s.substring(idx + 5).trim();
		if (s.equals(AppConfig.defaultImagePath)) return AppConfig.defaultImagePath;
		s = FileUtils2.getBaseName(s);
		if (binaries.containsKey(s) == false) return null;
		
		String data = binaries.get(s).load();
		String fn = AppConfig.tempDir + "/" + FileUtils2.getBaseName(filePath) + s;
		saveImage(fn, data);
		return fn;
	}
	
	@Override
	public long getTotalLength() {
		// Computed once from the chapter sizes and then cached, so later size changes made by
		// getChapterText are not included.
		if (totalSize > 0) return totalSize;
		for (Chapter c : chapters) totalSize += c.size;
		return totalSize;
	}

	@Override
	public String getFontFile(String fontName, int style) {
		return null;
	}

	@Override
	public String getBookPath() {
		return filePath;
	}
	
	/**
	 * Decodes the base64 text and re-encodes it as PNG at quality 100. The bitmap is recycled, and
	 * the stream is closed whenever it was opened.
	 */
	private void saveImage(String fileName, String data) {
		OutputStream os = null;
		try {
			os = FileUtils2.openOutputStream(fileName);
			if (os == null) return;
			byte[] decoded = ImageCodec.decode(data);
			Bitmap bmp = AppConfig.decodeBitmap(decoded, 0, 0);
			bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
			os.flush();
			bmp.recycle();
		} catch (OutOfMemoryError e) {
			System.gc();
		} catch (Exception e) {
			AppConfig.logError(e);
		} finally {
			if (os != null) try {
				os.close();
			} catch (Exception e) {
				AppConfig.logError(e);
			}
		}
	}
}
