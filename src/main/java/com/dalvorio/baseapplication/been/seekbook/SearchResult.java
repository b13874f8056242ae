/*
 * Carries one search result as a mutable holder. It can wrap a BookList or a Discuss object next
 * to an int type and flat book fields: bookId, bookIcn, bookAuthor, bookName, bookIntro, lastTime,
 * words, addInfo and tag. Nothing ties type to which fields are filled, so readers must check for
 * null before using any field.
 */
package com.dalvorio.baseapplication.been.seekbook;

import com.dalvorio.baseapplication.been.Discuss;

/** 搜索的结果
 */

public class SearchResult {

    private BookList bookList;
    private Discuss discuss;

    private int type;
    private String bookId;
    private String bookIcn;
    private String bookAuthor;
    private String bookName;
    /**
     * bookIntro is the only field given a starting value, so getBookIntro is non-null on a fresh
     * object; every other reference field starts null.
     */
    private String bookIntro = "";
    /**
     * These four fields are public as well as having accessors, so they can be changed without
     * going through the setters. addInfo has no getter or setter at all and is reached only
     * directly.
     */
    public String lastTime;
    public String words;
    public String addInfo;
    public String tag;
    public BookList getBookList() {
        return bookList;
    }

    public void setBookList(BookList bookList) {
        this.bookList = bookList;
    }

    public Discuss getDiscuss() {
        return discuss;
    }

    public void setDiscuss(Discuss discuss) {
        this.discuss = discuss;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public String getBookIcn() {
        return bookIcn;
    }

    public void setBookIcn(String bookIcn) {
        this.bookIcn = bookIcn;
    }

    public String getBookAuthor() {
        return bookAuthor;
    }

    public void setBookAuthor(String bookAuthor) {
        this.bookAuthor = bookAuthor;
    }

    public String getBookName() {
        return bookName;
    }

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    public String getBookIntro() {
        return bookIntro;
    }

    public void setBookIntro(String bookIntro) {
        this.bookIntro = bookIntro;
    }

    public String getLastTime() {
        return lastTime;
    }

    public void setLastTime(String lastTime) {
        this.lastTime = lastTime;
    }

    public String getWords() {
        return words;
    }

    public void setWords(String words) {
        this.words = words;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
}
