/*
 * Defines the chapter model and the contract every book format fills in. Subclasses supply the
 * path, chapters, author, name, chapter html, chapter starts and total length. Hooks for
 * resources, covers, fonts, images, notes and encryption default to nothing, so a format overrides
 * only what it supports. The static getAccumulatedSize sums the layout sizes kept on each Chapter
 * of the open book.
 */
package com.brirator.aaa;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Html;

import com.dalvorio.WB.S;
import com.dalvorio.components.CssStyle;
import com.dalvorio.discuss.TS;
import com.dalvorio.staticlayout.HtmlTextUtil;

import java.util.ArrayList;

/**
 * A book read chapter by chapter (book type 100): the base of WebBook, EpubBook, ChmBook,
 * HtmlBook (markdown), OfficeBook, UmdBook and Fb2Book. AppConfig.openBook creates the class for
 * the file's type; the reader and the other callers reach the book only through these members.
 */
public abstract class BookBase {

    /**
     * Holds one table-of-contents entry. The constructor sets only title, path, text and size; the
     * rest stay null, zero or false until other code fills them.
     */
    public static class Chapter {
        public String title;
        /** the chapter's file: inside the archive (CHM, EPUB), the "##n##" file of a web book, or the book itself */
        public String path;
        /** the chapter's html, or "UN_LOAD_TAG" while it is not read yet */
        public String text;
        public long size;
        /** the size of the chapter's text as the reader laid it out (0 until then) */
        public int realSize;
        public int level;
        public boolean hasChildren, expanded;
        public String url, css, cssText, titleHtml, formatted;
        public CssStyle cssStyle;
        public TS.Chapter tsChapter;

        public Chapter(String title, String path, String text, long size) {
            this.title = title;
            this.path = path;
            this.text = text;
            this.size = size;
        }
    }

    protected ArrayList<Chapter> chapters;
    public String author, bookTitle, name, description;
    public S.BookSite site;
    /** the book opened without errors (each subclass sets the flag it names) */
    public boolean loaded, ready, valid;
    protected boolean loading, partial, parsed, cached, pageable, navigable, tocAvailable, figureOffset,
            hasNestedSections, supportsSplit, tagged, htmlSupported, imagesSupported;
    /** the sum of the chapter sizes, -1 until counted (WebBook keeps the book size in bookmarks) */
    protected long totalLength, length, totalSize, bookmarks;
    public String errorMessage, error;
    protected ArrayList<String> covers = new ArrayList<String>(), tags = new ArrayList<String>();
    protected HtmlTextUtil.DrawableProvider drawableProvider;
    protected Html.ImageGetter imageGetter;

    public abstract String getBookPath();

    public abstract ArrayList<Chapter> getChapters();

    public abstract String getAuthor();

    public abstract String getBookName();

    /** the html of a chapter, "" for an index out of range */
    public abstract String getChapterText(int index);

    /** the position of a chapter's first character in the whole book */
    public abstract int getChapterStart(int index);

    public abstract long getTotalLength();

    public abstract boolean isLoaded();

    /** the html of one split part of a long chapter, as the reader shows it */
    public String processChapterHtml(int index, int splitIndex, int splitCount, String html) {
        // By default the part is passed through unchanged, and the index and split values are
        // ignored.
        return html;
    }

    /** the file of a link or image of the book, extracted where needed */
    public String getResourcePath(Uri uri) {
        // The base returns null, so it has no resource to give; formats with embedded files
        // override this.
        return null;
    }

    /** the text of a file of the book */
    public String readFile(String name) {
        return null;
    }

    public String getCoverPath() {
        return null;
    }

    public String getFontFile(String fontName, int style) {
        return null;
    }

    public ArrayList<String> getImageList() {
        // A new empty list is made on each call, so a caller may add to it without touching the
        // book.
        return new ArrayList<String>();
    }

    public Drawable getImageDrawable(String name, int maxSize) {
        return null;
    }

    public Html.ImageGetter getHtmlImageGetter() {
        return null;
    }

    public HtmlTextUtil.DrawableProvider getDrawableProvider() {
        return null;
    }

    public Footnote getNote(String href) {
        return null;
    }

    public boolean isEncrypted() {
        // Books count as unencrypted unless a subclass overrides this.
        return false;
    }

    /**
     * The size of the current book's chapters after the given index (index -1: the whole book),
     * counted in the sizes the reader laid out.
     */
    public static long getAccumulatedSize(int index) {
        // Sums the realSize of the chapters after index. With realSizes 100, 200, 300 and 400,
        // index 1 gives 300 + 400 = 700, and index -1 starts at 0 and gives 1000. An index at or
        // past the last chapter gives 0.
        long size = 0;
        // Since the method is static, it reads the shared current book; with no book open the
        // result is 0.
        BookBase book = AppConfig.currentBook;
        if (book != null) {
            ArrayList<Chapter> list = book.getChapters();
            // A chapter whose realSize was never set adds nothing, because the constructor leaves
            // it at zero.
            for (int i = index + 1; i < list.size(); i++) size += list.get(i).realSize;
        }
        return size;
    }
}
