/*
 * Keeps a book's source tag and URL, which the engine uses to find the source and fetch the book
 * page, plus its reading place; name and author are read through the embedded BookInfo.
 */
package com.dalvorio.source.bean;

/**
 * A book as the reader holds it: its source (tag), URL, reading place and the book's info.
 */
public class BookShelf {
    private String tag;
    private String noteUrl;
    private long finalDate;
    private int durChapter;
    private int durChapterPage;
    private String durChapterName;
    private String variable;
    private BookInfo bookInfoBean;

    /**
     * The BookInfo is created here and has no setter, so getBookInfoBean is never null and getName
     * and getAuthor can delegate without checks.
     */
    public BookShelf() {
        bookInfoBean = new BookInfo();
    }

    public String getName() {
        return bookInfoBean.getName();
    }

    public String getAuthor() {
        return bookInfoBean.getAuthor();
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getNoteUrl() {
        return noteUrl;
    }

    public void setNoteUrl(String noteUrl) {
        this.noteUrl = noteUrl;
    }

    public void setFinalDate(long finalDate) {
        this.finalDate = finalDate;
    }

    public void setDurChapter(int durChapter) {
        this.durChapter = durChapter;
    }

    public void setDurChapterPage(int durChapterPage) {
        this.durChapterPage = durChapterPage;
    }

    public void setDurChapterName(String durChapterName) {
        this.durChapterName = durChapterName;
    }

    public void setVariable(String variable) {
        this.variable = variable;
    }

    public BookInfo getBookInfoBean() {
        return bookInfoBean;
    }
}
