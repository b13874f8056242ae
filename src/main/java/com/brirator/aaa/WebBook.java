/*
 * Stores and reads web-serial books as file trees under the web book root. A .wbpub file holds a
 * site tag, and a sibling directory named by that tag holds metadata files (.name, .author,
 * .description, .url, .chapters, .size), one content file per chapter named ##index##, and a
 * .sources list one level up. The static save methods write this layout after checking that their
 * target paths resolve inside the root. The constructors parse it back: loadBookData reads the tag
 * and chapter index, getChapters builds Chapter entries whose text is a placeholder, and
 * getChapterText reads, cleans and formats one chapter on demand and caches it in that Chapter.
 * Tags starting with "$$" also get a TS.Book mirror of the book and its chapters.
 */
package com.brirator.aaa;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Html;

import com.dalvorio.WB.JsonBook;
import com.dalvorio.WB.S;
import com.dalvorio.WB.WB;
import com.dalvorio.discuss.TS;
import com.dalvorio.seekbooks.AccountPayManager;
import com.dalvorio.staticlayout.HtmlTextUtil;
import com.xueyue.shuban.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class WebBook extends BookBase {
    public static String lastPath;
    public String bookFile;
    String bookDir;
    /**
     * Whole text of the .wbpub file; it also names the per-site directory that bookDir points to.
     */
    String siteTag;
    /**
     * Parsed from .chapters by loadBookData; getChapters reads it, so it has to be filled before
     * the chapter list is first built.
     */
    ArrayList<S.WebChapter> webChapters;
    ArrayList<String> tags;
    /**
     * Set only for "$$" tags; every TS chapter parsed from .chapters is linked to it.
     */
    public TS.Book tsBook;
    /**
     * getChapterText appends LINK_HEAD_HTML + url + "\">" + url + LINK_TAIL_HTML, so the chapter
     * URL is both the href and the visible link text.
     */
    public static final String LINK_HEAD_HTML = "<h6 style=\"font-weight:normal\"><a href=\"";
    public static final String LINK_TAIL_HTML = "</a></h6>";
    /**
     * 章节数 and 章节名 are the placeholders that formatChapterTitle fills with the chapter number and
     * the chapter name.
     */
    public static final String TITLE_TEMPLATE = "<p style=\"text-align:center; color:#888888; font-size:0.85em; margin-top: 4em; margin-bottom: 0em;\">章节数</p>\n" +
            "<p style=\"text-align:center; font-weight:bold; font-size:1.4em; margin-top: 0em; margin-bottom: 10em;\">章节名</p>";
    /**
     * Shared by all books and filled on the first read of the style file that returns text; later
     * edits to that file are not seen while it is set.
     */
    public static String cachedTitleTemplate;

    /**
     * Sets loaded to true only when the .wbpub file exists, parses without an exception and yields
     * at least one chapter; an exception is logged and its text kept in error.
     */
    public WebBook(String webBookFile) {
		bookFile = webBookFile;
		loaded = false;
		// -1 forces getTotalLength to read .size on its first call.
		bookmarks = -1;
		supportsSplit = true;
		tagged = false;
		File f = new File(webBookFile);
        // A missing .wbpub leaves the book unloaded and records no error.
        if (!f.isFile()) return;
        try {
			loadBookData(false);
			getChapters();
			if (chapters == null || chapters.size() == 0) return;
			loadCover();
		} catch (Exception e) {
			AppConfig.log("**ERROR BOOK***"+webBookFile);
			error = AppConfig.errorToString(e);
			AppConfig.logError(e);
			return;
		}
		loaded = true;
	}

	/**
	 * Lines in .sources have the form name*siteTag#url; a line containing "*siteTag#" counts as
	 * the same source, so a second call for that site writes nothing.
	 */
	public static void addSource(String filename, S.WebBook item) {
		String sourcesFile = FileUtils2.getParent(filename) + "/.sources";
		ArrayList<String> sources = FileUtils2.textToList(readFileText(sourcesFile));
		boolean existed = false;
		for (String ss : sources) {
			if (ss.contains("*" + item.site.siteTag + "#")) {
				existed = true;
				break;
			}
		}
		if (!existed) {
			sources.add(item.site.name() + "*" + item.site.siteTag + "#" + item.url);
			writeText(sourcesFile, FileUtils2.listToText(sources));
		}
	}

	/**
	 * The .wbpub content is the site tag, e.g. "abc" gives bookDir parent/abc. With
	 * preloadChapterInfo true, only the tag, description and site are loaded.
	 */
	private void loadBookData(boolean preloadChapterInfo) {
		String tag = readFileText(bookFile);
        siteTag = tag;
		bookDir = FileUtils2.getParent(bookFile) + "/" + siteTag;

        description = readFileText(bookDir + "/.description");
		
        // "$$" tags come from a JSON-style source, so the site is built from the TS book rather
        // than looked up.
        if (tag.startsWith("$$")) {
            tsBook = loadTsBook(bookFile, tag);
            tsBook.description = description;
            site = S.tsBook2Site(tsBook, false);
        } else {
            site = S.getSite(tag, true);
			if (site == null) site = S.getSubSite(tag);
            // An unknown tag still gets a site object, named after the tag and marked not ok, so
            // later code can rely on site being non-null.
            if (site == null) {
				S.BookSite newSite = new S.BookSite("", "", false);
				site = newSite;
				newSite.setName(newSite.siteTag = tag);
				site.setOk(false);
			}
        }
		
		if (preloadChapterInfo) return;
        //load chapter titles
		webChapters = new ArrayList<>();
		ArrayList<String> as = FileUtils2.textToList(readFileText(bookDir + "/.chapters"));
		for (int i = 0; i < as.size(); i++) {
			String s = as.get(i);
			int j = s.indexOf("#*#");
			if (j != -1) {
				S.WebChapter c = new S.WebChapter();
				c.name = s.substring(0, j);
				c.name = WB.doReplacements(c.name);
				int k = s.indexOf("#@#");
				// Without "#@#" the URL runs to the end of the line.
				c.url = s.substring(j + 3, k == -1 ? s.length() : k);
				if (k != -1) {
					c.tag = s.substring(k + 3);
					c.tsChapter = S.webChapter2TsChapter(c);
					c.tsChapter.book = tsBook;
				}

				webChapters.add(c);
			}
		}
		// The TS book's chapter list follows the same order as webChapters.
		if (tsBook != null) //convert chapter info
		{
			for (int i = 0; i < webChapters.size(); i++) tsBook.chapters.add(webChapters.get(i).tsChapter);
		}
	}

    /**
     * Skips the work when a cached cover (_1.png under the book cache path) already exists;
     * otherwise it saves the PNG named by the last segment of bookDir as the cached cover.
     */
    private void loadCover()
    {
        if (FileUtils2.fileExists(AppConfig.getBookCachePath(bookFile) + "_1.png")) return;
        String coverPath = bookDir + "/" + FileUtils2.getFileName(bookDir) + ".png";
        if (FileUtils2.fileExists(coverPath))
        {
            try
            {
                Drawable dr = FileUtils2.loadDrawable(AppConfig.getContext(), coverPath);
                if (dr != null) AppConfig.saveBookCover(FileUtils2.drawableToBitmap(dr), bookFile, true);
            }
            catch (Throwable e)
            {
                // Throwable is caught so that a bad image cannot stop the constructor from marking
                // the book loaded.
                AppConfig.logError(e);
            }
        }
	} 

	/**
	 * Never returns null; a missing or unreadable file gives "". Files ending in "##" are chapter
	 * files, and an empty or unreadable one is deleted so it counts as not downloaded (see
	 * getChapterText).
	 */
	public static String readFileText(String fn) {
        String s = "";
        File f = new File(fn);
        if (f.isFile()) {
        	if (f.length() == 0) {
        		if (fn.endsWith("##"))
                    f.delete(); //empty file

                return "";
            } else {
                s = FileUtils2.readText(fn);
				if (s == null && fn.endsWith("##")) {
					FileUtils2.deleteFile(fn);
				}
                if (s == null) s = "";
            }
        }

        return s;
    }

    /**
     * Writes the default template to title_sytle1 when that file is missing, so users can edit it
     * afterwards.
     */
    public static String getTitleTemplate() {
        String style = AppConfig.configPath + "/title_sytle1";
		boolean newTempate = !FileUtils2.fileExists(style);
		if (newTempate) {
			String s = "<p style=\"text-align:center; color:#888888; font-size:0.85em; margin-top: 4em; margin-bottom: 0em;\">章节数</p>\n" +
					"<p style=\"text-align:center; font-weight:bold; font-size:1.4em; margin-top: 0em; margin-bottom: 10em;\">章节名</p>";
			FileUtils2.saveText(style, s);
		}
        //read style1   			
        if (cachedTitleTemplate == null) cachedTitleTemplate = FileUtils2.loadText(style);

        // A template without the 章节名 placeholder would drop the chapter name, so the built-in
        // markup is used instead.
        if (cachedTitleTemplate != null && cachedTitleTemplate.contains("章节名"))
            return cachedTitleTemplate;
        else
            return "<p style=\"text-align:center; color:#888888; font-size:0.85em; margin-top: 4em; margin-bottom: 0em;\">章节数</p>\n" +
				"<p style=\"text-align:center; font-weight:bold; font-size:1.4em; margin-top: 0em; margin-bottom: 10em;\">章节名</p>";
    }

	/**
	 * Splits the title into a number part and a name part and fills them into the title template;
	 * the steps below stop at the first rule that yields a number part.
	 */
	private String formatChapterTitle(Chapter c) {
		String cNumber="", cName = c.title.trim();
		
		//1. 第212章,第212回,第212章:
		int i = cName.indexOf("章 ");
		// Example: "第212章 风起" gives i = 4, number "第212章" and name "风起".
		if (i > 0) {
			cNumber = cName.substring(0, i + 1).trim();
			cName = cName.substring(i + 2).trim();
		}
		else {
			i = cName.indexOf("【");
			// A "【" at index 0 is ignored here, which leaves it to step 3. At a later index it
			// becomes the split point and "】" is removed, e.g. "卷一【序章】" gives number "卷一" and name
			// "序章".
			if (i == 0) i = -1;
			if (i == -1) i = cName.indexOf(" ");
			else cName = cName.replace("】", "");
			if (i == -1) i = cName.indexOf("、");
			if (i == -1) i = cName.indexOf(":");
			if (i == -1) i = cName.indexOf("：");
			if (i == -1) i = cName.indexOf("，");
			// The separator must have text on both sides, so a title ending with a space or comma
			// is not split.
			if (i > 0 && i < cName.length() - 1) {
				String s = cName.substring(0, i).trim();
				// Keeps titles like "第 12 回" whole instead of taking a bare "第" as the number.
				if (!s.equals("第")) {
					cNumber = s;
					cName = cName.substring(i + 1).trim();
				}
			}
		}

		//2. xx章
		if (cNumber.length() == 0) {
			// Example: "第三章风雨" has 章 at i = 2 preceded by 三, giving number "第三章" and name "风雨".
			i = cName.indexOf("章");
			if (i > 0 && i < cName.length() - 1) {
				if (isChineseNumeral(cName.charAt(i-1))) {
					cNumber = cName.substring(0, i + 1);;
					cName = cName.substring(i+1).trim();
				}
			}
		}

		//3. 【xx】
		if (cNumber.length() == 0) {
			// Example: "【一】开端" gives number "【一】" and name "开端".
			i = cName.indexOf("】");
			if (i > 0 && i < cName.length() - 1)
			{
				cNumber = cName.substring(0, i + 1);;
				cName = cName.substring(i+1).trim();
			}
		}

		String style = getTitleTemplate();
		
		//4. 如果没有章节数, 使用空格填充
		if (cNumber.length() == 0) {
			i = style.indexOf("章节数");
			int j = style.indexOf("章节名");
			// The "&nbsp;" placeholder is inserted only when the two placeholders are more than 10
			// characters apart, as in the default two-paragraph template, so the empty number line
			// keeps its height.
			if (i > 0 && j > i && j - i > 10) cNumber = "&nbsp;";
		}
		
		//x. set variables
		style = style.replace("章节数", cNumber);
		// The number is filled in first; a 章节名 that appears in the number text would therefore
		// also be replaced by the name.
		style = style.replace("章节名", cName);
		return style;
	}
	
	/**
	 * Removes the chapter title when the file repeats it at the start, bare or after "<p>"; in the
	 * second case the "<p>" goes too.
	 */
	private String stripTitlePrefix(String cont, String s) {
        if (cont.startsWith(s)) return cont.substring(s.length());
        if (cont.startsWith("<p>" + s)) return cont.substring(("<p>" + s).length());
        else return cont;
    }

	/**
	 * post is true at read time (getChapterText), where text replacements are also applied. It is
	 * false at save time (saveChapterContent), where only unwanted parts are deleted.
	 */
	private static String purifyChapterText(S.BookSite site, String chas, String text, boolean post) {
		String clearText = WB.deleteUnwanted(site, text);
		if (post) clearText = WB.doReplacements(clearText);
		
		// Example: 1500 characters reduced to 150 counts as over-deleted, so the uncleaned text is
		// returned; VIP chapters keep the cleaned text even then.
		if (!S.isVipChapter(chas) && isPurifyOverDeleted(clearText, text)) {
			AppConfig.log("******Purify delete too many content, ignore it******");
			return text;
		}
		
		return clearText;
	}
	
	@Override
	public String getChapterText(int n) {
        // Out-of-range indexes give an empty string rather than an exception.
        if (n < 0 || n >= getChapters().size()) return "";

		Chapter chap = getChapters().get(n);
        String s = chap.text;

        // "UN_LOAD_TAG" marks text not yet read from disk.
        if (s.equals("UN_LOAD_TAG")) {
            // The downloading notice is not cached, so a later call reads the file once it exists.
            if (!FileUtils2.fileExists(chap.path)) {
                return AppConfig.getContext().getString(R.string.downloading_content);
            }
            String cont = readFileText(chap.path);
            cont = stripTitlePrefix(cont, chap.title);
			// A second pass catches files that repeat the title without its spaces.
			cont = stripTitlePrefix(cont, chap.title.replace(" ", ""));
            // Measured before cleaning and before the title markup is added, which would make it
            // non-empty.
            boolean emptyContent = FileUtils2.isEmpty(cont);
            cont = purifyChapterText(site, chap.title, cont, true);
			cont = formatChapterTitle(chap) + cont;
			
            if (S.isVipChapter(chap.title)) {
                // The 1000-character check includes the title markup, so only short previews of
                // VIP chapters get the notice and the official link.
                if (cont.length() < 1000) {
                    cont = cont + AppConfig.formatHtml((chap.title.startsWith("()") ? "<hr><h6>点击下面官网链接阅读更多内容</h6>" :
                            "<hr><h6>" + (site == S.store
                            ? (AccountPayManager.isAccountLoaded()
                            ? "VIP章节, 请点击下面链接阅读更多正版内容"
                            : "VIP章节, 请点击下面链接登录继续阅读")
                            : "VIP章节, 请支持正版, 点击下面官网链接付费阅读更多内容") + "</h6>") +
							LINK_HEAD_HTML + chap.url + "\">" + chap.url + LINK_TAIL_HTML);
                }
                //delete the empty content file
                if (emptyContent) FileUtils2.deleteFile(chap.path);
            }
			
			// Cached, so later calls return the formatted text without reading the file again.
			chap.text = cont;
			s = cont;
        }

        return s;
    }

	public static String readStreamText(InputStream is) {
		String s = FileUtils2.readStream(is);
		return s == null ? "" : s;
	}

	@Override
    public String getResourcePath(Uri uri) {
        // Resolves a link by its file name inside bookDir; for a chapter file such as "##3##", a
        // stored "@@3@@.htm" is preferred.
        String f = bookDir + "/" + FileUtils2.getFileName(uri.toString());
		if (f.endsWith("##")) {
			String f2 = f.replace("##", "@@") + ".htm";
			if (FileUtils2.fileExists(f2)) return f2;
		}
		
        if (FileUtils2.fileExists(f)) {
            // Copies the file to tmp.htm in the same directory and returns that path, so each call
            // reuses one temporary file.
            String cp = FileUtils2.getParent(f) + "/tmp.htm";
            FileUtils2.copyFile(f, cp, true);
            return cp;
        }
        return "";
    }

	@Override
	public ArrayList<Chapter> getChapters() {
		// Built once from webChapters. Chapter i points to bookDir/##i##, starts with the
		// "UN_LOAD_TAG" text and has size 0.
		if (chapters == null) {
            chapters = new ArrayList<Chapter>();
            for (int i = 0; i < webChapters.size(); i++) {
                Chapter c = new Chapter(webChapters.get(i).name,
										bookDir + "/##" + i + "##",
										"UN_LOAD_TAG", 0L);
				c.url = webChapters.get(i).url;
				c.tsChapter = webChapters.get(i).tsChapter;
				chapters.add(c);
            }
		}
		return chapters;
	}

	@Override
	public String getCoverPath() {
		// Looks next to the .wbpub file, not inside bookDir; null means there is no cover.
		String s = FileUtils2.getParent(bookFile) + "/" + FileUtils2.getBaseName(bookFile) + ".png";
		if (!FileUtils2.fileExists(s)) return null;
		return s;
	}

	@Override
	public String getAuthor() {
		// Cached after the first call; a missing .author file gives "".
		if (author == null) {
			String s = bookDir + "/.author";
			author = FileUtils2.fileExists(s) ? readFileText(s) : "";
		}

		return author;
	}

	@Override
	public String getBookName() {
		if (name == null) name = FileUtils2.getBaseName(bookFile);
		return name;
	}

	@Override
	public ArrayList<String> getImageList() {
		if (tags == null) tags = new ArrayList<>();
		return tags;
	}

	@Override
	public Drawable getImageDrawable(String source, int size) {
		return null;
	}

	@Override
	public String getFontFile(String src, int flag) {
		return null;
	}

	@Override
	public HtmlTextUtil.DrawableProvider getDrawableProvider() {
        // Created once. Web chapters serve no images, so both methods return null.
        if (drawableProvider == null) {
            drawableProvider = new HtmlTextUtil.DrawableProvider() {
                @Override
                public Drawable getDrawable(String src, boolean cover) {
                    return null;
                }

                @Override
                public Rect getDrawableBounds(String src, boolean first) {
                    return null;
                }
            };
        }
        return drawableProvider;
    }

    @Override
    public Footnote getNote(String noteTag) {
        return null;
    }

    @Override
    public String readFile(String filename) {
        return "";
    }

	@Override
	public int getChapterStart(int n) {
		// Sums the sizes of the chapters before n; with sizes still 0 from getChapters, the result
		// is 0.
		if (n < 0 || n >= getChapters().size()) return 0;
        int s = 0;
        for (int i=0; i<n; i++) s += getChapters().get(i).size;
        return s;
	}

    @Override
    public long getTotalLength() {
        // The inherited bookmarks field is reused to hold the total length; any value of zero or
        // less triggers a read of .size.
        if (bookmarks <= 0) {
            String bs = bookDir + "/.size";
            bookmarks = FileUtils2.fileExists(bs) ? FileUtils2.parseLong(readFileText(bs)) : 0;
            // A missing or zero .size gives 10,000,000 characters.
            if (bookmarks == 0) bookmarks = 10000000; //10M;
        }

        return bookmarks;
    }

	public boolean isImportable() {
		return false;
	}

	public boolean supportsSplit() {
		return supportsSplit;
	}

	@Override
	public String processChapterHtml(int devCode, int splitCode, int chapterLen, String chapterHtml) {
		return chapterHtml;
	}

	@Override
	public boolean isLoaded() {
		return loaded;
	}

	@Override
	public String getBookPath() {
		return bookFile;
	}

	/**
	 * saveWebBook writes .reload when reload is requested; deleting it here makes the flag report
	 * true once per write.
	 */
	public boolean consumeReloadFlag() {
		String s = FileUtils2.getParent(bookFile)+"/.reload";
		if (FileUtils2.fileExists(s)) {
			FileUtils2.deleteFile(s);
			return true;
		}
		else return false;
	}

    /**
     * Unlike the one-argument constructor, this marks the book loaded without checking that the
     * file exists and without catching exceptions; passing true leaves webChapters unset.
     */
    public WebBook(String webBookFile, boolean preloadChapterInfo) {
		bookFile = webBookFile;
		loadBookData(preloadChapterInfo);
		loaded = true;
	}

	@Override
	public Html.ImageGetter getHtmlImageGetter() {
		return null;
	}

    /**
     * Holds what a chapter download needs; headers starts empty and is filled by the caller.
     */
    public static class ChapterRequest {
        public String url;
		public String userAgent;
		public ArrayList<String> headers = new ArrayList<>();
        public String name; public int chapterId;
        public boolean appendOnly;
        public TS.Chapter tsChapter;

        public ChapterRequest(String url, String userAgent,
							  String name, int chapterId, boolean appendOnly, TS.Chapter tsChapter) {
            this.url = url; this.userAgent = userAgent;
            this.name = name; this.chapterId = chapterId;
            this.appendOnly = appendOnly;
            this.tsChapter = tsChapter;
        }
    }

	/**
	 * Writes a fetched book: the .wbpub with its site tag, a merged .sources, metadata in the site
	 * directory, chapter files that have HTML, the chapter index and the cover.
	 */
	public static void saveWebBook(final S.WebBook webbook0, boolean reload) {
        final String bookFile = getPublishFilePath(webbook0);
		String bookRootDir = FileUtils2.getParent(bookFile);
		String siteDirPath = bookRootDir + "/" + webbook0.site.siteTag;
		// Book names and site tags become path segments, so all three target paths are resolved
		// and must stay inside the web book root; otherwise nothing is written.
		if (!isInsideWebBookRoot(bookFile) || !isInsideWebBookRoot(siteDirPath)
				|| !isInsideWebBookRoot(siteDirPath + "/" + webbook0.name + ".png")) {
			AppConfig.log("**INVALID BOOK PATH***" + bookFile);
			return;
		}
        writeText(bookFile, webbook0.site.siteTag + "");
		
        if (reload) writeText(bookRootDir + "/.reload", System.currentTimeMillis() + "");

		//save source
		ArrayList<String> sources = FileUtils2.textToList(readFileText(bookRootDir + "/.sources"));
		boolean changed = false;
		List<S.WebBook> webbooks = webbook0.sources;
		// A book with no listed sources counts as its own single source; this adds it to
		// webbook0.sources itself.
		if (webbooks.size() == 0) webbooks.add(webbook0);
		for (S.WebBook b : webbooks) {
			if (FileUtils2.isEmpty(b.url)) continue;

			String ss = b.site.name() + "*" + b.site.siteTag + "#" + b.url;
			if (b.tag != null) ss += "??" + b.tag;

			boolean existed = false;
			for (int i = 0; i < sources.size(); i++) {
				// Lines are matched by site name, so one line per site name is kept and a newer
				// URL replaces the old one.
				if (sources.get(i).startsWith(b.site.name() + "*")) {
					existed = true;

					String old = sources.get(i);
					// Keeps the stored "??" suffix when the new source has none, so a tag is not
					// lost on update.
					if (old.contains("??") && !ss.contains("??")) {
						ss += old.substring(old.indexOf("??"));
					}
					sources.set(i, ss);
					changed = true;
					
					break;
				}
			}
			if (!existed) {
				sources.add(ss);
				changed = true;
			}
		}
		if (changed) {
			writeText(bookRootDir + "/.sources", FileUtils2.listToText(sources));
		}

        final String siteDir = bookRootDir + "/" + webbook0.site.siteTag;
        writeText(siteDir + "/.name", webbook0.name);
        writeText(siteDir + "/.author", webbook0.author);
		writeText(siteDir + "/.description", webbook0.description);
		writeText(siteDir + "/.url", webbook0.url);
		if (!FileUtils2.isEmpty(webbook0.tag)) writeText(siteDir + "/.tag", webbook0.tag);

        if (webbook0.chapters != null) {
            ArrayList<String> chaps = new ArrayList<String>();
            S.WebChapter lc = null;
            for (int i = 0; i < webbook0.chapters.size(); i++) {
                S.WebChapter c = webbook0.chapters.get(i);
				lc = c;

                // Chapters without HTML are still listed in the index but get no content file.
                if (!FileUtils2.isEmpty(c.html)) saveChapter(webbook0, c, i);

                // Uses the same name#*#url#@#tag layout that loadBookData parses.
                chaps.add(c.name + "#*#" + c.url + (FileUtils2.isEmpty(c.tag) ? "" : "#@#" + c.tag));
            }
            // lc is non-null only when there was at least one chapter, which writeLatestChapter
            // needs.
            if (lc != null) {
				writeText(siteDir + "/.chapters", FileUtils2.listToText(chaps));
				writeLatestChapter(siteDir + "/.latestc", chaps);
			}
        }

        //save cover
        String coverPng = siteDir + "/" + webbook0.name + ".png";
        // The cover URL is recorded and downloaded only while no cover PNG exists, so existing
        // covers are never fetched again.
        if (!FileUtils2.fileExists(coverPng) && !FileUtils2.isEmpty(webbook0.coverUrl)) {
            writeText(siteDir + "/.cover", webbook0.coverUrl);
			FileUtils2.downloadFile(webbook0.coverUrl, coverPng, bookFile);
		}
	}

	public static void writeText(final String fileName, final String text) {
        FileUtils2.writeText(fileName, text);
    }

	/**
	 * Compares canonical paths, which resolves ".." and links; an IOException counts as outside.
	 */
	private static boolean isInsideWebBookRoot(String path) {
		try {
			String root = new File(AppConfig.getWebBookRoot()).getCanonicalPath();
			String p = new File(path).getCanonicalPath();
			// Requiring the separator keeps "/r/wb2/x" from matching root "/r/wb"; "/r/wb/../x"
			// resolves to "/r/x" and is rejected.
			return p.equals(root) || p.startsWith(root.endsWith(File.separator) ? root : root + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
		
	public static void saveJsonBooks(List<JsonBook> js) {
		if (js != null) {
			for (JsonBook j : js) {
				saveJsonBook(j);
			}
		}
	}

	/**
	 * Lays out a book from a JSON list under the tag "$$" + sourceName, which loadBookData then
	 * treats as a TS book.
	 */
	public static void saveJsonBook(JsonBook j) {
		AppConfig.log("saveJsonBook: " + j.bookName);

		String bookDir = getBookDirPath(j.bookName, j.author);
		
		String bookSiteDir = bookDir + "/$$" + j.sourceName;
		if (!isInsideWebBookRoot(bookSiteDir) || !isInsideWebBookRoot(bookDir + "/" + j.bookName + ".wbpub")) {
			AppConfig.log("**INVALID BOOK PATH***" + bookSiteDir);
			return;
		}
		
		writeText(bookSiteDir + "/.name", j.bookName);
        writeText(bookSiteDir + "/.author", j.author);
		writeText(bookSiteDir + "/.description", j.description);
		writeText(bookSiteDir + "/.url", j.bookUrl);
		writeText(bookSiteDir + "/.cover", j.coverUrl);
		
		String src = j.sourceUrl + "<<<#>>>" + j.bookUrl;
		// Example: sourceName "s", bookUrl "b", sourceUrl "q" give "s*$$s#b??q<<<#>>>b".
		String ss = j.sourceName + "*" + "$$" + j.sourceName + "#" + j.bookUrl;
		
		ss += "??" + src;
        // Overwrites .sources with this single line instead of merging as saveWebBook does.
        writeText(bookDir + "/.sources", ss);

		writeText(bookDir + "/" + j.bookName + ".wbpub", "$$" + j.sourceName);
	}
	
	public static String writeLatestChapter(String latestFile, ArrayList<String> chaps) {
        String s = chaps.get(chaps.size()-1);
        s = chaps.size() + "*" + s.substring(0, s.indexOf("#*#"));

        writeText(latestFile, s);
        return s;
    }
	
    public static boolean saveChapter(S.WebBook webbook0, S.WebChapter c, int chapterId) {
        return saveChapterContent(webbook0.name, webbook0.author, webbook0.site, 
								  chapterId, c.name, c.html, c.url, false);
    }
	
    /**
     * Returns false, writing nothing, for empty content, a path outside the root, or text that is
     * empty after cleaning.
     */
    public static boolean saveChapterContent(String bookName, String bookAuthor, S.BookSite site0, int chapterId,
											  String chas, String content, String chapterUrl, boolean appendMode) {
		if (content.length() == 0) return false;
        String siteDir = getBookDirPath(bookName, bookAuthor) + "/" + site0.siteTag;
		String cpFile = siteDir + "/##" + chapterId + "##";
		if (!isInsideWebBookRoot(cpFile)) return false;
		String rawContent = content;

		S.BookSite site = S.getMultiSubSite(site0, chapterUrl);
        // Purified without replacements; those are applied when getChapterText reads the file.
        if (site.deleteInHtml) content = purifyChapterText(site, chas, content, false);

        boolean pureText = site.contentPureText;
        // "$$" sites serving JSON are treated as plain text even when the site does not say so.
        if (!pureText && site.siteTag.startsWith("$$")) {
            if (TS.isJsonSource(chapterUrl)) pureText = true;
        }
		if (!pureText) {
			String cs = content.toLowerCase();
			// Content without any <br, <p or <div tag (any case) is taken as plain text.
			if (!cs.contains("<br") && !cs.contains("<p") && !cs.contains("<div")) {
				pureText = true;
			}
		} 
        if (pureText) { //pure text
			// Newlines become paragraph breaks so plain text keeps its line structure as HTML.
			content = content.replace("\n", "<p>");
		}
		if (!site.contentKeepHtml) {
			String textContent = Html.fromHtml(content).toString();
			// When conversion from the purified HTML gives nothing, the uncleaned content is
			// converted instead.
			if (textContent.length() == 0 && content.length() > 0) textContent = Html.fromHtml(rawContent).toString();
			content = AppConfig.cleanText(textContent).replace("\n", "<p>");
		}

		content = content.trim();
		if (content.length() == 0) return false;
		
        if (!appendMode) {
            writeText(cpFile, content);
        } else {
            String oldc = readFileText(cpFile);

			// Looks for the last "<p>" that starts at least 10 characters before the end. Example:
			// old text ending "<p>他走了。" and new text "他走了。然后" append only "然后", so a repeated
			// paragraph is not stored twice.
			int i2 = oldc.lastIndexOf("<p>", oldc.length() - 10);
			if (i2 > 0) {
				String lastParagraph = Html.fromHtml(oldc.substring(i2)).toString().trim();
				content = content.trim();
				if (content.startsWith(lastParagraph)) {
					content = content.substring(lastParagraph.length());
				}
			}
			writeText(cpFile, oldc + content);
        }

        return true;
    }

    public static String getPublishFilePath(S.WebBook book) {
		return getBookDirForBook(book) + "/" + book.name + ".wbpub";
	}

	/** The site tag a shelf web book was saved with (its .wbpub holds it), "" if none. */
	public static String getSavedSiteTag(String bookName) {
		// With an empty author, the plain name directory is used whenever it holds this book's
		// .wbpub and no "name()" directory exists.
		return readFileText(getBookDirPath(bookName, "") + "/" + bookName + ".wbpub");
	}

	public static String getBookDirForBook(S.WebBook book) {
		return getBookDirPath(book.name, book.author);
	}

	/**
	 * Example for "书" by "甲": root/书(甲) is used if it exists. Otherwise root/书 is used when its
	 * .author is empty or "甲" and root/书/书.wbpub exists. Failing both, the path root/书(甲) is
	 * returned even though it does not exist yet.
	 */
	public static String getBookDirPath(String bookName, String author) {
		String bookDir = AppConfig.getWebBookRoot() + "/" + bookName;
		final String nameAuthorDir = bookDir + "(" + author + ")";
		if (FileUtils2.dirExists(nameAuthorDir)) return nameAuthorDir;

		//same author or empty author and already published, ignore suffix
		String existedAuthor = readFileText(bookDir + "/.author");
		if (FileUtils2.isEmpty(existedAuthor) || FileUtils2.isEmpty(author) || existedAuthor.equals(author)) {
			if (FileUtils2.fileExists(bookDir + "/" + bookName + ".wbpub")) return bookDir; //published, return default path
		}

		return nameAuthorDir;
	}

	public static TS.Book loadTsBook(String workingFile, String tsTag) {
        String rdir = FileUtils2.getParent(workingFile);
        String bookDir = rdir + "/" + tsTag;
        TS.Book tb = new TS.Book();
        tb.name = readFileText(bookDir + "/.name");
        tb.author = readFileText(bookDir + "/.author");
        tb.url = readFileText(bookDir + "/.url");
        tb.tag = readFileText(bookDir + "/.tag");

        // URL and tag missing on disk are taken from WB.getWebBookMeta, with 0 selecting the URL
        // and 1 the tag.
        if (FileUtils2.isEmpty(tb.url)) tb.url = WB.getWebBookMeta(workingFile, tsTag, 0);
        if (FileUtils2.isEmpty(tb.tag)) tb.tag = WB.getWebBookMeta(workingFile, tsTag, 1);
		// Assumes tsTag starts with "$$", as the caller in loadBookData checks.
		tb.sourceName = tsTag.substring(2);
        return tb;
    }

	public static boolean isChineseNumeral(char c) {
		// Covers ASCII digits and the Chinese numerals one through ten.
		return c >= '0' && c <= '9' || "一二三四五六七八九十".indexOf(c) != -1;
	}
	
	/**
	 * Matches the downloading notice, also in its converted form when conversion is on. With
	 * emptyCheck, empty text under a non-empty title also counts as still loading.
	 */
	public static boolean isLoadingText(Chapter c, String s, boolean emptyCheck) {
		if (s.equals(AppConfig.getString(R.string.downloading_content)))  return true;
		if (AppConfig.textConversionEnabled && s.equals(AppConfig.convertText(AppConfig.getString(R.string.downloading_content))))  return true;
		return emptyCheck ? (s.length() == 0 && c.title.length() > 0) : false;
	}
	
	public static boolean isChapterListMissing(WebBook wb) {
		// True for a TS book that has a book URL but no chapter index yet.
		if (wb.tsBook != null && !FileUtils2.fileExists(wb.bookDir + "/.chapters") && FileUtils2.fileExists(wb.bookDir + "/.url")) {
			return true; //missing
		}
		return false;
	}
	
	//true: delete too many
	public static boolean isPurifyOverDeleted(String clean, String old) {
		// Example: 800 characters cleaned to 100 is not over-deleted, since only originals above
		// 1000 characters are held to the 200 minimum.
		return (old.length() > 0 && clean.length() == 0) ||
			(old.length() > 1000 && clean.length() < 200);
	}

	public static List<JsonBook> parseJsonBooks(String jstring) {
		return FileUtils2.parseJsonList(jstring, JsonBook.class);
	}

	public static List<JsonBook> parseBookList(String jstring) {
		return parseJsonBooks(jstring);
	}

	public static String getSourceSiteTag(String s) {
		return s.substring(0, s.indexOf("*"));
	}

	public static String getSourceName(String s) {
		return s.substring(s.indexOf("*")+1, s.indexOf("#"));
	}

	public static String getSourceTag(String s) {
		int i = s.indexOf("??");
		return i > 0 ? s.substring(i + 2) : "";
	}

	public static String getSourceUrl(String s) {
		int i = s.indexOf("??");
		// Without "??" the URL runs to the end of the line.
		return s.substring(s.indexOf("#")+1, i == -1 ? s.length() : i);
	}
	
	public static String stripSitePrefix(String tag) {
		return tag.startsWith("$$") ? tag.substring(2) : tag;
	}

	public static String buildMissingSourceMessage(String siteTag) {
		return "缺少书源["+ stripSitePrefix(siteTag) +"]相关信息, 是否已删除该书源?";
	}

	/**
	 * Example: content="text/html; charset=gbk" becomes content="text/html; charset=utf-8"; the
	 * replacement runs up to the next double quote after the match.
	 */
	private static String forceUtf8Charset(String html) {
        int i = html.indexOf("text/html; charset=");
        if (i == -1) i = html.indexOf("text/html; gb");
        if (i > 0) {
            html = html.substring(0,i) + "text/html; charset=utf-8" + html.substring(html.indexOf("\"", i));
        }

        return html;
    }
}
