/*
 * Converts a search result into a new bookshelf entry. Shelf-level fields such as tag, note URL
 * and variable are copied. The reading position is reset to chapter 0, page 0, and the last-read
 * time is stamped with the current clock. Descriptive fields such as author, cover, name, origin,
 * introduction and chapter URL go into the BookInfo that the shelf exposes.
 */
package com.dalvorio.source.utils;

import com.dalvorio.source.bean.BookInfo;
import com.dalvorio.source.bean.BookShelf;
import com.dalvorio.source.bean.SearchBook;

public class BookUtils {
    /**
     * A null argument throws NullPointerException at the first getter call, before any field is
     * copied.
     */
    public static BookShelf getBookFromSearchBook(SearchBook searchBookBean) {
        BookShelf bookShelf = new BookShelf();
        bookShelf.setTag(searchBookBean.getTag());
        bookShelf.setNoteUrl(searchBookBean.getNoteUrl());
        // Milliseconds since the epoch, taken at conversion time.
        bookShelf.setFinalDate(System.currentTimeMillis());
        bookShelf.setDurChapter(0);
        bookShelf.setDurChapterPage(0);
        bookShelf.setVariable(searchBookBean.getVariable());
        // Fields are written into the object returned here, and nothing is attached back to
        // bookShelf afterwards.
        BookInfo bookInfo = bookShelf.getBookInfoBean();
        bookInfo.setNoteUrl(searchBookBean.getNoteUrl());
        bookInfo.setAuthor(searchBookBean.getAuthor());
        bookInfo.setCoverUrl(searchBookBean.getCoverUrl());
        bookInfo.setName(searchBookBean.getName());
        bookInfo.setTag(searchBookBean.getTag());
        bookInfo.setOrigin(searchBookBean.getOrigin());
        bookInfo.setIntroduce(searchBookBean.getIntroduce());
        bookInfo.setChapterUrl(searchBookBean.getChapterUrl());
        bookInfo.setBookInfoHtml(searchBookBean.getBookInfoHtml());
        bookShelf.setVariable(searchBookBean.getVariable());
        return bookShelf;
    }
}
