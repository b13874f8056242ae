/*
 * Opens a .docx or .odt archive, reads its main XML entry and turns it into one HTML-like text
 * that becomes the book's single chapter. load picks the format from the extension and reads the
 * entry. convertContent first swaps picture elements for img tags that point at archive entries,
 * then rewrites the remaining tags, and puts all images at the top when none could be placed.
 * Image requests go back to the archive through findEntryPath, which matches a full path or a bare
 * file name. Entries, image paths, chapters and total length are computed once and cached in
 * fields; only ODT files get a cover, taken from their thumbnail entry.
 */
package com.brirator.aaa;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Html;

import com.dalvorio.components.ArchiveFile;
import com.dalvorio.components.ArchiveFile.Entry;
import com.dalvorio.staticlayout.HtmlTextUtil.DrawableProvider;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

public class OfficeBook extends BookBase {
	String filename;
	int format;
	long fileSize;
	String content;
	ArrayList<String> imagePaths;
	/**
	 * Set by a link method when at least one picture element was replaced; convertContent reads it
	 * to decide whether to prepend every image.
	 */
	boolean imageInserted;
	private ArchiveFile archive;
	private ArrayList<Entry> entries;

	/**
	 * Walks each drawing element from its opening tag to the end of its closing tag and tries
	 * three ways to turn the picture name into an image entry. An empty name takes the only image
	 * when there is exactly one. Otherwise the name must equal an entry's file name. Failing that,
	 * a name with a space such as "Picture 3" becomes "image" plus FileUtils2.normalizeName("3")
	 * and is compared with each entry's base name.
	 */
	private String linkDocxImages(String content) {
		imageInserted = false;
		try {
			int s = 0;
			while (true) {
				String keywork = "<w:drawing";
				s = content.indexOf(keywork, s);
				if (s == -1)
					break;
				int s3 = content.indexOf("</w:drawing>", s);
				if (s3 == -1)
					break;

				String imgPath = null;
				String tag = content.substring(s, content.indexOf(">", s3) + 1);

				String imageName = null;
				keywork = "<pic:cNvPr";
				int s2 = tag.indexOf(keywork);
				if (s2 != -1) {
					s2 = tag.indexOf("name=\"", s2);
					if (s2 != -1) {
						s2 += 6;
						imageName = tag.substring(s2, tag.indexOf("\"", s2));
						if (imageName.length() == 0 && getImagePaths().size() == 1) // 说明图片几乎只有1个
							imgPath = getImagePaths().get(0);

						if (imgPath == null) {// 按文件名查找
							for (String s0 : getImagePaths()) {
								if (imageName.equals(FileUtils2.getFilename(s0))) {
									imgPath = s0;
									break;
								}
							}
						}
						if (imgPath == null && imageName.contains(" ")) { // 用name中的序号查一遍
							imageName = "image" + FileUtils2.normalizeName(imageName.substring(imageName.indexOf(" ") + 1));
							for (String s0 : getImagePaths()) {
								if (imageName.equals(FileUtils2.getBaseName(s0))) {
									imgPath = s0;
									break;
								}
							}
						}

					}
				}

				// The element is replaced in place and the scan resumes at s, which now points at
				// the new img markup, so the next indexOf finds the following drawing. An
				// unresolved element is skipped by moving s to its closing tag.
				if (imgPath != null) {
					imageInserted = true;
					content = content.substring(0, s) + "<p><img src=\"" + imgPath + "\" align=\"center\"><p>"
							+ content.substring(content.indexOf(">", s3) + 1);
					continue;
				}
				s = s3;
			}
		} catch (OutOfMemoryError e) {
			AppConfig.logError(e);
		}
		return content;
	}

	/**
	 * Same scan as for DOCX, but frames are matched only by the file name at the end of the image
	 * href, so "Pictures/a.png" matches any entry whose file name is a.png.
	 */
	private String linkOdtImages(String content) {
		imageInserted = false;
		int s = 0;
		try {
			while (true) {
				String keywork = "<draw:frame";
				s = content.indexOf(keywork, s);
				if (s == -1)
					break;
				int s3 = content.indexOf("</draw:frame>", s);
				if (s3 == -1)
					break;

				String imgPath = null;
				String tag = content.substring(s, content.indexOf(">", s3) + 1);

				String imageName = null;
				keywork = "<draw:image";
				int s2 = tag.indexOf(keywork);
				if (s2 != -1) {
					s2 = tag.indexOf("href=\"", s2);
					if (s2 != -1) {
						s2 += 6;
						imageName = tag.substring(s2, tag.indexOf("\"", s2));
						imageName = FileUtils2.getFilename(imageName);// 去除目录名
						for (String s0 : getImagePaths()) {
							if (imageName.equals(FileUtils2.getFilename(s0))) {
								imgPath = s0;
								break;
							}
						}
					}
				}

				if (imgPath != null) {
					imageInserted = true;
					content = content.substring(0, s) + "<p><img src=\"" + imgPath + "\" align=\"center\"><p>"
							+ content.substring(content.indexOf(">", s3) + 1);
					continue;
				}
				s = s3;
			}
		} catch (OutOfMemoryError e) {
			AppConfig.logError(e);
		}
		return content;
	}

	/**
	 * format defaults to 0, which equals DOCX, so a file whose extension is neither .docx nor .odt
	 * goes through the DOCX path.
	 */
	private String convertContent(String content) {
		if (format == DOCX)
			content = convertDocxMarkup(linkDocxImages(content));
		if (format == ODT)
			content = convertOdtMarkup(linkOdtImages(content));

		// With images a.png and b.png, the text is prefixed by <hr>, an img tag followed by <p>
		// for each image, then another <hr>.
		if (!imageInserted && getImagePaths().size() > 0) { // 如果无法定位图片，将所有图片放在开始处
			String s0 = "<hr>";
			for (String s : getImagePaths()) {
				s0 += "<img src=\"" + s + "\" align=\"center\"><p>";
			}
			s0 += "<hr>";
			content = s0 + content;
		}
		return content;
	}

	/**
	 * Replacements run in order, so later ones see earlier output. <w:tc> first becomes <w:td> and
	 * then <td>, <w:tab/> becomes <z/> followed by four non-breaking spaces, and w:val="24"
	 * becomes class="c24" before the w: prefixes are dropped.
	 */
	private String convertDocxMarkup(String content) {
		try {
			content = content.replace("<tblPr>", "");
			content = content.replace("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>", "");
			content = content.replace("tab/>", "z/>&nbsp;&nbsp;&nbsp;&nbsp;"); // tab转换成空格
			content = content.replace("w:val=\"", "class=\"c");
			content = content.replace("tc>", "td>");
			content = content.replace("tbl>", "table>");
			content = content.replace("<w:", "<");
			content = content.replace("</w:", "</");
		} catch (OutOfMemoryError e) {
			AppConfig.logError(e);
		}
		return content;
	}

	private String convertOdtMarkup(String content) {
		try {
			// Non-greedy regexes delete office, style and table-column tags before the table
			// renames run, so the column tags are never caught by the table-cell patterns.
			content = content.replaceAll("<office:.*?>", "");
			content = content.replaceAll("</office:.*?>", "");
			content = content.replaceAll("<style:.*?>", "");
			content = content.replaceAll("</style:.*?>", "");
			content = content.replaceAll("<table:table-column.*?>", "");

			content = content.replace("<?xml version=\"1.0\" encoding=\"UTF-8\"?>", "");
			content = content.replace("<table:table ", "<table ");
			content = content.replace("</table:table>", "</table>");
			content = content.replace("<table:table-row", "<tr");
			content = content.replace("</table:table-row>", "</tr>");
			content = content.replace("<table:table-cell", "<td");
			content = content.replace("</table:table-cell>", "</td>");

			// The text: prefix is dropped before the list and heading renames, so <text:list-item
			// becomes <list-item and then <li. The trailing spaces in "<table:table ", "<list "
			// and "<h " keep those patterns off the longer tag names.
			content = content.replace("<text:", "<"); // 删除text:
			content = content.replace("</text:", "</"); // 删除text:

			content = content.replace("<list ", "<ul ");
			content = content.replace("</list>", "</ul>");
			content = content.replace("<list-item", "<li");
			content = content.replace("</list-item>", "</li>");

			content = content.replace("<h ", "<h3 ");
			content = content.replace("</h>", "</h3>");
		} catch (OutOfMemoryError e) {
			AppConfig.logError(e);
		}
		return content;
	}

	private static final int DOCX = 0;
	private static final int ODT = 1;

	private String getContentEntryPath() {
		if (format == ODT)
			return "content.xml";
		else
			return "word/document.xml";
	}

	/**
	 * Throws when the archive cannot be opened or has no main entry. If listing the entries fails,
	 * the archive is reopened with openArchiveAuto and listed once more; a second failure
	 * propagates to the constructor.
	 */
	private void load() throws Exception {
		archive = ArchiveFile.openArchive(filename);
		if (archive == null)
			throw new Exception("Invalidated document.");

		String fmt = FileUtils2.getExtension(filename).toLowerCase();
		if (fmt.equals(".docx"))
			format = DOCX;
		else if (fmt.equals(".odt"))
			format = ODT;

		try {
			getEntries();
		} catch (Exception e) {
			AppConfig.logError(e);
			archive = ArchiveFile.openArchiveAuto(filename);
			getEntries();
		}
		InputStream is = openEntry(getContentEntryPath());
		if (is == null)
			throw new Exception("Invalidated document.");
		// This local content shadows the field, which is set only after conversion.
		String content = FileUtils2.readText(is);

		this.content = convertContent(content);
	}

	public boolean isLoading() { // 是否正在后台加载中
		return loading;
	}

	/**
	 * Lazily cached; it needs archive to be set, so it must not run before load opens the archive.
	 */
	public ArrayList<Entry> getEntries() {
		if (entries == null)
			entries = archive.getEntries();
		return entries;
	}

	/**
	 * The name is URL-decoded and lowercased, then compared with each entry's lowerName, either
	 * whole or as the part after a slash, so "Image1.png" finds "word/media/image1.png". The
	 * entry's stored name is returned, or null if nothing matches.
	 */
	public String findEntryPath(String fileName) {
		fileName = Uri.decode(fileName).toLowerCase();
		ArrayList<Entry> entries = getEntries();
		for (Entry entry : entries)
			if (entry.lowerName.equals(fileName) || entry.lowerName.endsWith("/" + fileName))
				return entry.name;
		return null;
	}

	public InputStream openEntry(String fileName) {
		return archive.openEntryByName(fileName);
	}

	/**
	 * The base name is split at the first " - ", so "Title - Author" yields "Author". At least one
	 * character must follow the separator, so "Title - " yields an empty author and getBookName
	 * returns the whole name.
	 */
	@Override
	public String getAuthor() {
		String s = FileUtils2.getBaseName(filename);
		int s0 = s.indexOf(" - ");
		if (s0 != -1) {
			if (s.length() - s0 > 3)
				return s.substring(s0 + 3);
		}
		return "";
	}

	@Override
	public String getBookName() {
		String s = FileUtils2.getBaseName(filename);
		int s0 = s.indexOf(" - ");
		if (s0 != -1) {
			if (s.length() - s0 > 3)
				return s.substring(0, s0);
			else
				return s;
		}
		return s;
	}

	@Override
	public String getResourcePath(Uri uri) {
		return AppConfig.lastPath;
	}

	@Override
	public String getChapterText(int index) {
		if (index < 0 || index >= getChapters().size())
			return "";
		return getChapters().get(index).text;
	}

	@Override
	public String processChapterHtml(int index, int chapterIndex, int progress, String html) {
		return html;
	}

	/**
	 * Builds one chapter holding the whole converted text, sized by its length; it relies on
	 * content having been set by load.
	 */
	@Override
	public ArrayList<Chapter> getChapters() {
		if (chapters == null) {
			chapters = new ArrayList<Chapter>();
			chapters.add(new Chapter(getBookName(), filename, content, content.length()));
		}
		return chapters;
	}

	/**
	 * Only ODT archives are searched, for a thumbnails/thumbnail.png entry in any letter case.
	 */
	@Override
	public String getCoverPath() {
		if (format == ODT) {
			for (Entry entry : getEntries())
				if (entry.lowerName.equals("thumbnails/thumbnail.png"))
					return entry.name;
		}
		return null;
	}

	@Override
	public String getFontFile(String fn, int style) {
		return null;
	}

	/**
	 * load is not run here, so format is still 0, equal to DOCX, and prepareCover returns at once;
	 * the book is just marked loaded.
	 */
	public OfficeBook(String fn, boolean info) {
		filename = fn;
		prepareCover(false);
		loaded = true;
	}

	/**
	 * A missing file returns early with loaded false, and any Throwable from loading is logged and
	 * kept in errorMessage, also leaving loaded false. loaded becomes true only after load,
	 * chapter building and cover preparation all succeed.
	 */
	public OfficeBook(String fn) {
		filename = fn;
		pageable = true;
		loaded = false;
		totalLength = -1;

		File file = new File(fn);
		if (!file.isFile())
			return;
		fileSize = file.length();
		try {
			loading = false;
			load();
			getChapters();
			prepareCover(true);
		} catch (Throwable e) {
			AppConfig.log("**ERROR BOOK***" + fn);
			errorMessage = AppConfig.errorToString(e);
			AppConfig.logError(e);
			return;
		}
		loaded = true;

	}

	/**
	 * For a full-size cover an empty _2.png is written first, so prepareCover skips later requests
	 * while or after this runs.
	 */
	private void generateCover(boolean fullSize) {
		if (format == DOCX)
			return;

		if (format == ODT) { //如果内置有封面图，就使用内置封面图
			String fsp = getCoverPath();

			if (fsp == null)
				return;
			String fn2 = AppConfig.coverCacheDir + "/" + FileUtils2.getFilename(filename) + "_2.png";
			if (fullSize)
				FileUtils2.writeText(fn2, "");
			InputStream is = openEntry(fsp);
			Bitmap bmp = AppConfig.decodeBitmap(is, 0, 1);
			AppConfig.saveCover(bmp, filename, fullSize);
			return;
		}
	}

	/**
	 * Does nothing when the cached cover for this request already exists. A full request runs
	 * generateCover on a minimum-priority background thread; a small one runs on the caller's
	 * thread.
	 */
	private void prepareCover(boolean full) {
		if (format == DOCX)
			return;

		try {
			if (!full && FileUtils2.fileExists(AppConfig.coverCacheDir + "/" + FileUtils2.getFilename(filename) + "_1.png"))
				return;
			if (FileUtils2.fileExists(AppConfig.coverCacheDir + "/" + FileUtils2.getFilename(filename) + "_2.png"))
				return;
			if (full) { //放在后台执行
				Thread t = new Thread() {
					@Override
					public void run() {
						generateCover(true);
					}
				};
				t.setPriority(Thread.MIN_PRIORITY);
				t.start();
			} else
				generateCover(false);
		} catch (Throwable e) {
			AppConfig.logError(e);
		}
	}

	@Override
	public ArrayList<String> getImageList() {
		return getImagePaths();
	}

	/**
	 * Lists once, in entry order, every archive entry whose extension AppConfig.isImageFile
	 * accepts; the link methods and convertContent match against this list.
	 */
	public ArrayList<String> getImagePaths() {
		if (imagePaths == null) {
			imagePaths = new ArrayList<String>();
			ArrayList<Entry> entries = getEntries();
			for (Entry entry : entries) {
				String fn = FileUtils2.getExtension(entry.name);
				if (AppConfig.isImageFile(fn))
					imagePaths.add(entry.name);
			}
		}
		return imagePaths;
	}

	/**
	 * Looks the source up as given and, if that fails and it has a directory part, by its bare
	 * file name. SVG files go to AppConfig.loadSvg, and other images are decoded with
	 * maxImageSize.
	 */
	@Override
	public Drawable getImageDrawable(String src, int maxImageSize) {
		String fp = findEntryPath(src);
		if (fp == null && !FileUtils2.getFilename(src).equals(src))
			fp = findEntryPath(FileUtils2.getFilename(src));
		if (fp != null) {
			InputStream is = openEntry(fp);
			if (src.toLowerCase().endsWith(".svg"))
				return AppConfig.loadSvg(is);

			Bitmap m = AppConfig.decodeBitmap(is, maxImageSize, 0);
			BitmapDrawable d = new BitmapDrawable(AppConfig.getContext().getResources(), m);
			return d;
		}
		return null;
	}

	/**
	 * Built once and kept in drawableProvider. Both methods resolve the source the same way as
	 * getImageDrawable, close the entry stream, and apply the adjust step unless original is set.
	 * On failure they log and return null, with an extra System.gc() after OutOfMemoryError.
	 */
	@Override
	public DrawableProvider getDrawableProvider() {
		if (drawableProvider == null)
			drawableProvider = new DrawableProvider() {
				private String resolveSource(String source) {
					String fp = findEntryPath(source);
					if (fp == null && !FileUtils2.getFilename(source).equals(source))
						fp = findEntryPath(FileUtils2.getFilename(source));

					return fp;
				}

				@Override
				public Drawable getDrawable(String src, boolean original) {
					try {
						String fp = resolveSource(src);
						if (fp == null)
							return null;
						InputStream is0 = openEntry(fp);

						Drawable d;
						if (src.toLowerCase().endsWith(".svg"))
							d = AppConfig.loadSvg(is0);
						else {
							Bitmap m = AppConfig.decodeBitmap(is0, 0, 0);
							d = new BitmapDrawable(AppConfig.getContext().getResources(), m);
						}
						is0.close();
						if (!original)
							d = AppConfig.adjustDrawable(d);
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
				public Rect getDrawableBounds(String src, boolean original) {
					try {
						String fp = resolveSource(src);
						if (fp == null)
							return null;

						InputStream is0 = openEntry(fp);
						Rect rect;
						if (src.toLowerCase().endsWith(".svg")) {
							com.caverock.androidsvg.SVG r = com.caverock.androidsvg.SVG.getFromInputStream(is0);
							// An SVG with no document width reports -1 and yields an empty 0x0
							// rectangle; otherwise both sizes are rounded up.
							if (r.getDocumentWidth() != -1)
								rect = new Rect(0, 0, (int) Math.ceil(r.getDocumentWidth()), (int) Math.ceil(r.getDocumentHeight()));
							else
								rect = new Rect(0, 0, 0, 0);
						} else
							rect = AppConfig.getImageBounds(is0, true, false);
						is0.close();

						if (!original)
							rect = AppConfig.adjustBounds(rect);
						return rect;
					} catch (OutOfMemoryError e) {
						AppConfig.logError(e);
						System.gc();
					} catch (Exception e) {
						AppConfig.logError(e);
					}
					return null;
				}
			};
		return drawableProvider;
	}

	@Override
	public Html.ImageGetter getHtmlImageGetter() {
		return null;
	}

	/**
	 * Sums the sizes of the chapters before index; with the single chapter this is always 0.
	 */
	@Override
	public int getChapterStart(int index) {
		if (index < 0 || index >= getChapters().size())
			return 0;

		int offset = 0;
		for (int i = 0; i < index; i++) {
			offset += getChapters().get(i).size;
		}
		return offset;
	}

	/**
	 * Returns the whole text whatever the url, since there is only one chapter.
	 */
	@Override
	public String readFile(String purl) {
		return getChapterText(0);
	}

	public boolean isFixedLayout() {
		return false;
	}

	/**
	 * The total is cached only once it is positive. The constructor's -1 forces the first
	 * computation, and a total of 0 is recomputed on every call.
	 */
	@Override
	public long getTotalLength() {
		if (totalLength > 0)
			return totalLength;

		totalLength = 0;
		for (Chapter ci : getChapters()) {
			totalLength += ci.size;
		}
		return totalLength;
	}

	@Override
	public Footnote getNote(String href) {

		return null;
	}

	public boolean isPageable() {
		return pageable;
	}

	@Override
	public boolean isLoaded() {
		return loaded;
	}

	@Override
	public String getBookPath() {
		return filename;
	}

}
