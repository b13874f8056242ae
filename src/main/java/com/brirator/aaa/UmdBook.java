/*
 * Reads a UMD e-book file into one block of text split into chapters, plus its title, author and
 * other metadata. UmdParser reads the little-endian blocks through UmdDataReader and fills a
 * UmdBookInfo. It also inflates each body block and appends it to one shared StringBuilder. It
 * then turns the stored chapter offsets into ChapterRange entries. UmdBook builds its chapter list
 * lazily from those ranges, and it cuts and caches each chapter's text only when that chapter is
 * first asked for.
 */
package com.brirator.aaa;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Html;

import com.dalvorio.staticlayout.HtmlTextUtil;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class UmdBook extends BookBase{
	String fileName;
	UmdParser parser;
	UmdBookInfo bookInfo;
	
	/**
	 * Full-load constructor: loaded starts false and becomes true only if parsing and building the
	 * chapter list both finish without an exception. A missing file returns early with loaded
	 * false and no error set.
	 */
	public UmdBook(String file) {
		loaded=false;
		fileName=file;
		totalLength=-1;
		loading=false;
		partial=false;
		if (!FileUtils2.fileExists(file)) return;
		try {		
			parser=new UmdParser();
			bookInfo=parser.parse(new File(file), false);
			// Builds the chapter list now, so that a parse that left unusable offsets fails here
			// and is reported through error rather than on a later read.
			getChapters();
		} catch (Exception e) {
			error=AppConfig.getErrorInfo(e);
			AppConfig.logException(e);
			return;
		}
		loaded=true;
	}

	/**
	 * Metadata constructor: with infoOnly true, body blocks are not inflated and no chapter ranges
	 * are built. loaded is set first and only cleared on an exception.
	 */
	public UmdBook(String file,boolean infoOnly) {
		fileName=file;
		loaded=true;
		try {
			parser=new UmdParser();
			bookInfo=parser.parse(new File(file), infoOnly );
			// A non-empty gender string is added to the covers list.
			if (bookInfo.getGender()!=null&&bookInfo.getGender().length()>0) covers.add(bookInfo.getGender());
		} catch (Exception e) {
			loaded=false;
			AppConfig.logException(e);
			return;
		}
		
	}

	@Override
	public String processChapterHtml(int chapterId, int splitId, int totalSplits, String html) {
		return html;
	}

	@Override
	public String readFile(String value) {
		return null;
	}

	public boolean isPartial() {
		return partial;
	}

	@Override
	public String getResourcePath(Uri uri) {
		return null;
	}

	@Override
	public String getCoverPath() {
		return null;
	}

	@Override
	public Drawable getImageDrawable(String source, int size) {
		return null;
	}

	@Override
	public String getAuthor() {
		try {
			return bookInfo.getAuthor()==null? "":bookInfo.getAuthor();
		} catch (Exception e) {
			AppConfig.logException(e);
			return "";
		}
	}

	@Override
	public String getBookName() {
		try {
			return bookInfo.getTitle()==null? FileUtils2.getFileNameOnly(fileName) : bookInfo.getTitle();
		} catch (Exception e) {
			AppConfig.logException(e);
			return FileUtils2.getFileNameOnly(fileName);
		}
	}

	@Override
	public String getChapterText(int id) {
		// The range check uses getChapters(), so the chapter list is built before chapters is
		// indexed.
		if(id>=0&&id<getChapters().size()){
			// "UN_LOAD_TAG" marks a chapter whose text has not been cut from the parsed text yet.
			// After the first call the chapter holds its final text and later calls return it
			// directly.
			if (chapters.get(id).text.equals("UN_LOAD_TAG")) {
				// Paragraph separators (U+2029) become newlines. The next chapter's title is
				// appended only when the setting to show it is on, it is not hidden, and this is
				// not the last chapter, so chapters.get(id+1) is never out of range.
				chapters.get(id).text=parser.getChapterText(id).replace("\u2029", "\n")+(!AppConfig.showNextChapterTitle||AppConfig.hideNextChapterTitle||id>=getChapters().size()-1? "":
					("\n\n**************************\n"+AppConfig.getNextChapterLabel()+" \""+chapters.get(id+1).title+"\""));
			}
			return chapters.get(id).text;
		}else{
			return "";
		}
	}

	@Override
	public String getFontFile(String fontName, int style)  {
		return null;
	}

	@Override
	public Footnote getNote(String refTag) {
		return null;
	}

	@Override
	public ArrayList<String> getImageList() {
		return null;
	}

	@Override
	public Html.ImageGetter getHtmlImageGetter() {
		return null;
	}


    @Override
    public HtmlTextUtil.DrawableProvider getDrawableProvider() {
        return null;
    }

	/**
	 * Character range of one chapter in the parsed text, with end exclusive. A start of -1 means
	 * the chapter has no text, and an end of -1 means it runs to the end of the text.
	 */
	class ChapterRange{
		int start,end;
		ChapterRange(int start,int end){
			this.start=start;
			this.end=end;
		}
	}

	@Override
	public ArrayList<Chapter> getChapters() {
		if (chapters==null) {
    		chapters = new ArrayList<Chapter>();    			
    		for (int i = 0; i < parser.chapterRanges.size(); i++) {
    			ChapterRange range = parser.chapterRanges.get(i);
    			chapters.add(new Chapter(bookInfo.getChapterTitles().get(i), null,"UN_LOAD_TAG",
    					range.start!=-1?(range.end!=-1?range.end-range.start : parser.text.length()-range.start):0   ));
    		}
    		
        }
		return chapters;
	}

	@Override
	public int getChapterStart(int id) {
		if(id>=0&&id<getChapters().size()){
			int offset=0;
			for(int i=0;i<id;i++)
				offset+=getChapters().get(i).size;		
			return offset;
		}else{
			return 0;
		}
		
	}


	@Override
	public long getTotalLength() {
		// The sum is cached in totalLength and recomputed only while it is zero or less, for
		// example when every chapter has size 0.
		if (totalLength<=0) {
			totalLength=0;
            for (Chapter chapter:getChapters())
                totalLength+=chapter.size;
        }
		return totalLength;
	}

	public boolean supportsNotes() {
		return false;
	}

	public boolean isLoading() {
		return loading;
	}
	@Override
	public boolean isLoaded() {
		return loaded;
	}

	@Override
	public String getBookPath() {
		return fileName;
	}

	/**
	 * Holds the metadata and index blocks read by UmdParser. Titles, offsets and counts must agree
	 * by index with the parser's chapterRanges.
	 */
	class UmdBookInfo{
		/**
		 * Type ids that come before each block: 35 for metadata and index blocks, 36 for
		 * compressed text blocks.
		 */
		public static final int TAG_CHAPTER_BLOCK = 35;
		public static final int TAG_BODY_BLOCK = 36;
		private int headerSize;
		private int fileSize;
		private int contentId;
		private String gender;
		private String title;
		private String author;
		private String year;
		private String month;
		private String day;
		private String publisher;
		private String vendor;
		/**
		 * Chapter start offsets in characters, which is the stored byte offset halved because the
		 * text is UTF-16LE.
		 */
		private int[] offsets;
		private int chapterCount;
		public ArrayList<String> chapterTitles;
		private int contentLength;
		private File file;
		private byte[] covers;
		
		public void setMonth(String month) {
			this.month = month;
		}
		public void setOffsets(int[] offsets) {
			this.offsets = offsets;
		}
		public void setPublisher(String publisher) {
			this.publisher = publisher;
		}
		public void setTitle(String title) {
			this.title = title;
		}
		public void setVendor(String vendor) {
			this.vendor = vendor;
		}
		public void setYear(String year) {
			this.year = year;
		}
		/**
		 * 根据chapterTitles的数量更新chapterCount<br>
		 * */
		public void updateChapterCount() {
			if (this.chapterTitles!=null) this.chapterCount = this.chapterTitles.size();
		}
		public String getAuthor() {
			return author;
		}
		public int getChapterCount() {
			return chapterCount;
		}
		public ArrayList<String> getChapterTitles() {
			return chapterTitles;
		}
		public int getContentId() {
			return contentId;
		}
		public int getContentLength() {
			return contentLength;
		}
		public byte[] getCovers() {
			return covers;
		}
		public String getDay() {
			return day;
		}
		public int getFileSize() {
			return fileSize;
		}
		public String getGender() {
			return gender;
		}
		public int getHeaderSize() {
			return headerSize;
		}
		public String getMonth() {
			return month;
		}
		public int[] getOffsets() {
			return offsets;
		}
		public String getPublisher() {
			return publisher;
		}
		public String getTitle() {
			return title;
		}
		public String getVendor() {
			return vendor;
		}
		public String getYear() {
			return year;
		}
		
		public void setAuthor(String author) {
			this.author = author;
		}
		public void setChapterCount(int chapterCount) {
			this.chapterCount = chapterCount;
		}
		public void setChapterTitles(ArrayList<String> chapterTitles) {
			this.chapterTitles = chapterTitles;
		}
		public void setContentId(int contentId) {
			this.contentId = contentId;
		}
		public void setContentLength(int contentLength) {
			this.contentLength = contentLength;
		}
		public void setCovers(byte[] covers) {
			this.covers = covers;
		}
		public void setDay(String day) {
			this.day = day;
		}
		public void setFileSize(int fileSize) {
			this.fileSize = fileSize;
		}
		public void setGender(String gender) {
			this.gender = gender;
		}
		public void setHeaderSize(int headerSize) {
			this.headerSize = headerSize;
		}
		
	}

	/**
	 * Reads little-endian values from the file stream. Every multi-byte read throws EOFException
	 * if any of its bytes is missing.
	 */
	class UmdDataReader {
		private volatile InputStream is;

		public UmdDataReader(InputStream is) {
			this.is = is;
		}

		public int getAvailable() throws IOException {
			return this.is.available();
		}

		public void close() throws IOException {
			this.is.close();
		}

		/**
		 * A single read, so it can fill fewer bytes than bytes.length, and the count it returns is
		 * what was actually read.
		 */
		public final int readBytes(byte[] bytes) throws IOException {
			return this.is.read(bytes, 0, bytes.length);
		}

		public final boolean readBoolean() throws IOException {
			int j = this.is.read();
			if (j < 0) {
				throw new EOFException();
			}
			return j != 0;
		}

		public final byte readByte() throws IOException {
			int j = this.is.read();
			if (j < 0) {
				throw new EOFException();
			}
			return (byte) j;
		}

		public final char readChar() throws IOException {
			int j = this.is.read();
			int k = this.is.read();
			if ((j | k) < 0) {
				throw new EOFException();
			}
			// The low byte comes first. Bytes 41 00 give the char 0x0041.
			return (char) ((j << 0) + (k << 8));
		}

		public final int readInt() throws IOException {
			int j = this.is.read();
			int k = this.is.read();
			int l = this.is.read();
			int i1 = this.is.read();
			if ((j | k | l | i1) < 0) {
				throw new EOFException();
			}
			// Bytes 01 02 00 00 give 0x0201, which is 513.
			return (j << 0) + (k << 8) + (l << 16) + (i1 << 24);
		}

		public final short readShort() throws IOException {
			int j = this.is.read();
			int k = this.is.read();
			if ((j | k) < 0) {
				throw new EOFException();
			}
			return (short) ((j << 0) + (k << 8));
		}

		public final int readUnsignedByte() throws IOException {
			int j = this.is.read();
			if (j < 0) {
				throw new EOFException();
			}
			return j;
		}

		public final int readUnsignedShort() throws IOException {
			int j = this.is.read();
			int k = this.is.read();
			if ((j | k) < 0) {
				throw new EOFException();
			}
			return (j << 0) + (k << 8);
		}

		/**
		 * Keeps skipping until paramInt bytes are passed or skip makes no progress, and returns
		 * the number of bytes actually skipped.
		 */
		public final int skipFully(int paramInt) throws IOException {
			int i;
			int k;
			for (i = 0; i < paramInt; i += k) {
				k = (int) this.is.skip(paramInt - i);
				if (k <= 0) {
					break;
				}
			}
			return i;
		}
	}

	/**
	 * Call parse once per instance: text and chapterRanges are appended to and never cleared.
	 */
	public class UmdParser{

		public StringBuilder text=new StringBuilder();
		public UmdBookInfo bookInfo;
		/**
		 * One entry per offset, in offset order, later read by getChapters and getChapterText.
		 */
		public ArrayList<ChapterRange> chapterRanges = new ArrayList<ChapterRange>();
		
		
		/**
		 * The stream is closed in finally on every path. An EOFException, including one from
		 * checkedCount, ends block reading but keeps what was read before it, so a truncated file
		 * still gives partial text.
		 */
		public UmdBookInfo parse(File file, boolean infoOnly)  throws Exception{
			UmdDataReader dr = null;
			this.bookInfo=new UmdBookInfo();
			try {
				dr = new UmdDataReader(new FileInputStream(file));
				int headerBlockSize = dr.readInt();
				readBlocks(infoOnly, headerBlockSize, dr);
			} catch (EOFException e) {
				// a truncated file keeps whatever was read before its end
			} finally{
				if (dr!=null) 
					dr.close();
			}
			if(!infoOnly){
				int[] offsets = bookInfo.getOffsets();
				int start;
				for (int i = 0; i < offsets.length; i++) {
					start=offsets[i];
                         // A range is kept only if its text was actually decoded. Chapter i spans
                         // offsets[i] to offsets[i+1] when the text is longer than offsets[i+1],
                         // and the last chapter runs to the end when the text is longer than its
                         // start. Any other chapter gets (-1,-1), which means empty.
                         if (i == offsets.length - 1){
                             if (text.length() > start) {
                                 chapterRanges.add(new ChapterRange(start, -1));
                             }else {
                                 chapterRanges.add(new ChapterRange(-1, -1));
							 }
						 } else if (text.length() > offsets[i + 1]) {
                             chapterRanges.add(new ChapterRange(start, offsets[i + 1]));
                         } else{
                             chapterRanges.add(new ChapterRange(-1, -1));
						 }

				}
				System.gc();
			}
			return bookInfo;
		}

		private void readBlocks(boolean infoOnly,
				int headerBlockSize, UmdDataReader dr) throws Exception{
			// UMD files start with the bytes 89 9B 9A DE
			if (headerBlockSize != 0xDE9A9B89){
				dr.close();
				throw new Exception("It's not a umd file!");
			}
			// The header size field holds the magic value itself.
			bookInfo.setHeaderSize(headerBlockSize);
			int length;
			int tSize;
			byte[] tmpContent;
			StringBuffer bf;
			byte typeId = dr.readByte();
			boolean hasMore = true;
			while (hasMore) {
				// Each pass handles one block and then reads the next type id at the bottom of the
				// loop. A type id other than 35 or 36 ends parsing.
				if (typeId == UmdBookInfo.TAG_CHAPTER_BLOCK) {
					// The 16-bit sub-id selects the metadata field or index table that follows.
					switch(dr.readUnsignedShort()){
					case 0x0001:
						dr.skipFully(2);
						// Type byte 0x01 marks a text book. Any other type is rejected.
						if (dr.readUnsignedByte() != 0x01) {
							dr.close();
							throw new Exception("It's not a text umd file!");
						}
						dr.skipFully(2);
						break;
					case 0x0002:
						bf = new StringBuffer();
						dr.skipFully(1);
						length = dr.readUnsignedByte();
						// Each metadata string has a length byte and then UTF-16LE characters. A
						// length of 13 gives (13-5)/2 = 4 characters.
						for (int i = 0; i < (length - 5) / 2; i++) {
							bf.append(dr.readChar());
						}
						bookInfo.setTitle(bf.toString());
						break;
					case 0x0003:
						bf = new StringBuffer();
						dr.skipFully(1);
						length = dr.readUnsignedByte();
						for (int i = 0; i < (length - 5) / 2; i++) {
							bf.append(dr.readChar());
						}
						bookInfo.setAuthor(bf.toString());
						break;
					case 0x0004:
						bf = new StringBuffer();
						dr.skipFully(1);
						length = dr.readUnsignedByte();
						for (int i = 0; i < (length - 5) / 2; i++) {
							bf.append(dr.readChar());
						}
						bookInfo.setYear(bf.toString());
						break;
					case 0x0005:
						bf = new StringBuffer();
						dr.skipFully(1);
						length = dr.readUnsignedByte();
						for (int i = 0; i < (length - 5) / 2; i++) {
							bf.append(dr.readChar());
						}
						bookInfo.setMonth(bf.toString());
						break;
					case 0x0006:
						bf = new StringBuffer();
						dr.skipFully(1);
						length = dr.readUnsignedByte();
						for (int i = 0; i < (length - 5) / 2; i++) {
							bf.append(dr.readChar());
						}
						bookInfo.setDay(bf.toString());
						break;
					case 0x0007:
						bf = new StringBuffer();
						dr.skipFully(1);
						length = dr.readUnsignedByte();
						for (int i = 0; i < (length - 5) / 2; i++) {
							bf.append(dr.readChar());
						}
						bookInfo.setGender(bf.toString());
						break;
					case 0x0008:
						bf = new StringBuffer();
						dr.skipFully(1);
						length = dr.readUnsignedByte();
						for (int i = 0; i < (length - 5) / 2; i++) {
							bf.append(dr.readChar());
						}
						bookInfo.setPublisher(bf.toString());
						break;
					case 0x0009:
						bf = new StringBuffer();
						dr.skipFully(1);
						length = dr.readUnsignedByte();
						for (int i = 0; i < (length - 5) / 2; i++) {
							bf.append(dr.readChar());
						}
						bookInfo.setVendor(bf.toString());
						break;
					case 0x000A:
						dr.skipFully(2);
						bookInfo.setContentId(dr.readInt());
						break;
					case 0x000B:
						dr.skipFully(2);
						// The stored length is in bytes. Halving it gives UTF-16 characters.
						bookInfo.setContentLength(dr.readInt()/2);
						break;
					case 0x000C:
						dr.skipFully(2);
						bookInfo.setFileSize(dr.readInt());
						// the file size block ends the file
						hasMore = false;
						continue;
					case 0x0081:
						dr.skipFully(2);
						tSize = dr.readInt();
						dr.skipFully(1);
						// Data blocks repeat their check value after one separator byte. A
						// mismatch means the block layout is not understood, so the file is
						// rejected.
						if (tSize != dr.readInt()) {
							dr.close();
							throw new Exception("It's not a umd file!");
						}
						// The block length includes 9 header bytes. The payload is skipped,
						// rounded down to a multiple of 4.
						length = dr.readInt() - 9;
						dr.skipFully(length / 4 * 4);

						break;
					case 0x0082:
						dr.skipFully(3);
						tSize = dr.readInt();
						dr.skipFully(1);
						if (tSize != dr.readInt()) {
							dr.close();
							throw new Exception("It's not a umd file!");
						}
						// checkedCount rejects a negative size and turns a size larger than the
						// remaining bytes into EOFException before the array is allocated.
						tmpContent = new byte[checkedCount(dr.readInt() - 9, 1, dr)];
						dr.readBytes(tmpContent);
						bookInfo.setCovers(tmpContent);
						break;
					case 0x0083:
						dr.skipFully(2);
						tSize = dr.readInt();
						dr.skipFully(1);
						if (tSize != dr.readInt()) {
							dr.close();
							throw new Exception("It's not a umd file!");
						}
						// Each offset takes 4 bytes, so the count is the payload length divided by
						// 4.
						int offsetCount = checkedCount((dr.readInt() - 9) / 4, 4, dr);
						bookInfo.setChapterCount(offsetCount);
						int[] offsets = new int[bookInfo.getChapterCount()];
						for (int i = 0; i < offsets.length; i++) {
								// Byte offsets are halved to give character positions in text.
								offsets[i] = dr.readInt()/2;
						}
						bookInfo.setOffsets(offsets);
						break;
					case 0x0084:
						dr.skipFully(2);
						tSize = dr.readInt();
						dr.skipFully(1);
						if (tSize != dr.readInt()) {
							dr.close();
							throw new Exception("It's not a umd file!");
						}
						dr.readInt();
						ArrayList<String> chapterTitles = new ArrayList<String>();
						// The number of titles read comes from the offsets block, so the 0x0083
						// block must come before this one. Otherwise the count is 0 and no titles
						// are read.
						for (int i = 0; i < bookInfo.getChapterCount(); i++) {
							// Each title's length byte counts bytes, and halving it gives the
							// number of characters.
							length = dr.readUnsignedByte() / 2;
							StringBuffer chapterTitle = new StringBuffer();
							for (int j = 0; j < length; j++) {
								chapterTitle.append(dr.readChar());
							}
							chapterTitles.add(chapterTitle.toString());
						}
						bookInfo.setChapterTitles(chapterTitles);
						break;
					case 0x0087:
						dr.skipFully(4);
						tSize = dr.readInt();
						dr.skipFully(1);
						if (tSize != dr.readInt()) {
							dr.close();
							throw new Exception("It's not a umd file!");
						}
						dr.skipFully(dr.readInt() - 9);
						break;
					// Skips a fixed 18-byte block.
					case 0x00F1:
						dr.skipFully(2);
						dr.skipFully(16);
						break;
					// An unknown sub-id ends parsing and keeps what was read so far.
					default:
						hasMore = false;
					}
				} else if (typeId == UmdBookInfo.TAG_BODY_BLOCK) {
					// In info-only mode the body block is not decoded.
					if (!infoOnly) {
						contentText(dr);
					}
				} else {
					hasMore = false;
				}
				typeId = dr.readByte();
			}
		}

		/**
		 * count is a number of units of unitSize bytes. For example, 100 offsets of 4 bytes need
		 * at least 400 available bytes, or EOFException is thrown.
		 */
		private int checkedCount(int count, int unitSize, UmdDataReader dr) throws IOException {
			if (count < 0) {
				throw new IOException("Invalid block size: " + count);
			}
			if (count > dr.getAvailable() / unitSize) {
				throw new EOFException();
			}
			return count;
		}

		/**
		 * One body block: an int that is not used, then a length including 9 header bytes, then
		 * zlib-compressed UTF-16LE text that is inflated and appended to text.
		 */
		private void contentText(UmdDataReader dr) throws IOException, DataFormatException{
			dr.readInt();
			int tSize = checkedCount(dr.readInt() - 9, 1, dr);
			byte[] tmpContent = new byte[tSize];
			dr.readBytes(tmpContent);
			Inflater infl = new Inflater();
			infl.setInput(tmpContent, 0, tSize);
			// The output buffer starts at twice the compressed size and doubles while it fills,
			// so the whole block is decoded. For example, 1000 compressed bytes start with a
			// 2000-byte buffer.
			byte[] result = new byte[tSize * 2];
			int n = infl.inflate(result);
			while (n == result.length) {
				result = Arrays.copyOf(result, result.length * 2);
				n += infl.inflate(result, n, result.length - n);
			}
			try{
				// OutOfMemoryError is caught as well, so a block too large to decode is dropped, a
				// shared flag is set, and parsing goes on.
				String temp=FileUtils2.readStreamAsString(new ByteArrayInputStream(result),"UTF-16LE");
				// drop the zero characters left at the end of the inflated buffer
				int lastReal=temp.length()-2;
	            // The loop ends at the last non-zero character and lastReal becomes the end of the
	            // kept text. For "ab\0\0" (length 4), lastReal starts at 2, moves down to 1 on
	            // 'b', and then becomes 2, so "ab" is kept.
	            while (lastReal>0) {
	            	if (temp.codePointAt(lastReal)==0) {
	            		lastReal--;
	            	}else {
						if (lastReal>0) lastReal++;
	            		break;
					}
				}
	            text.append(temp.substring(0,lastReal));
			}catch (OutOfMemoryError e) {
				FileUtils2.outOfMemory = true;
				System.gc();
			}catch (Exception e) {
                AppConfig.logException(e);
			}
			// Frees the Inflater's native memory. This runs after both catch blocks too.
			infl.end();
		}
		/**
		 * Cuts the chapter from the shared text using the range built in parse. A start of -1
		 * gives an empty string.
		 */
		public String getChapterText(int n){
			ChapterRange range=chapterRanges.get(n);
			if (range.start ==-1) return "";
			if (range.end==-1)
				return text.substring(range.start);
			return text.substring(range.start, range.end);
		}
	}

}
