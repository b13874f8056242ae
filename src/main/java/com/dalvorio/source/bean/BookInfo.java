/*
 * Mutable holder for a book's details, owned by its BookShelf and filled in place by getBookInfo
 * from the book page.
 */
package com.dalvorio.source.bean;

import java.util.Map;

/**
 * What a book's page tells: tag is the source URL, chapterUrl the page of its chapter list.
 */
public class BookInfo {
    /**
     * Overwritten with the shelf's URL on every getBookInfo call, as are tag, origin and
     * bookSourceType.
     */
    private String noteUrl;
    /**
     * name, author, kind, introduce and coverUrl keep their old values when the source's rule
     * yields nothing on the book page.
     */
    private String name;
    private String author;
    private String kind;
    private String coverUrl;
    private String introduce;
    /**
     * Set to the book page URL itself when the source gives no separate chapter-list page;
     * getBookChapter reads it and falls back to the book URL when it is null or empty.
     */
    private String chapterUrl;
    private String tag;
    private String origin;
    private String bookInfoHtml;
    private Map<String, String> variableMap;
    private String bookSourceType;

    public String getNoteUrl() {
        return noteUrl;
    }

    public void setNoteUrl(String noteUrl) {
        this.noteUrl = noteUrl;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public String getIntroduce() {
        return introduce;
    }

    public void setIntroduce(String introduce) {
        this.introduce = introduce;
    }

    public String getChapterUrl() {
        return chapterUrl;
    }

    public void setChapterUrl(String chapterUrl) {
        this.chapterUrl = chapterUrl;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public void setBookInfoHtml(String bookInfoHtml) {
        this.bookInfoHtml = bookInfoHtml;
    }

    public void setVariableMap(Map<String, String> variableMap) {
        this.variableMap = variableMap;
    }

    public String getBookSourceType() {
        return bookSourceType;
    }

    public void setBookSourceType(String bookSourceType) {
        this.bookSourceType = bookSourceType;
    }
}
