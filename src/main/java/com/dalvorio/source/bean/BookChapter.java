/*
 * Plain holder for one chapter entry that getBookChapter fills from a chapter-list page; title and
 * url come from the source's chapter name and content URL rules, and getContent later fetches url.
 */
package com.dalvorio.source.bean;

/**
 * One chapter of a book's chapter list: tag is the source URL, noteUrl the book's URL.
 */
public class BookChapter {
    private String tag;
    private String url;
    private String title;
    private String noteUrl;

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setNoteUrl(String noteUrl) {
        this.noteUrl = noteUrl;
    }
}
