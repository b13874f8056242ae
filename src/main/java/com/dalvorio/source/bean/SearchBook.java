/*
 * Carries one hit from the engine to its callers: SearchEngine hands each source's hits to its
 * listener as a list, and TestEngine turns the first hit into a shelf book through BookUtils to
 * test the rest of a source. Every field is a plain value with no checks, so any reference field
 * stays null until something fills it.
 */
package com.dalvorio.source.bean;

import java.util.Map;

/**
 * A book found by a search or a discovery list, as the source's rules read it from the result page; tag is
 * the source URL, origin its name.
 */
public class SearchBook {
    private String noteUrl;
    private String name;
    private String author;
    private String kind;
    private String coverUrl;
    private String introduce;
    private String lastChapter;
    private String chapterUrl;
    /**
     * tag is the key SourceController.getBookSourceByUrl loads a source by, so it leads from a hit
     * back to its BookSource.
     */
    private String tag;
    private String origin;
    private String bookInfoHtml;
    private String variable;
    /**
     * The getter returns the map itself, not a copy, so a caller's changes land in this book.
     */
    private Map<String, String> variableMap;
    /**
     * false unless setDownloadOnly is called, as for any boolean field.
     */
    private boolean downloadOnly;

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

    public String getKind() {
        return kind;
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

    public String getLastChapter() {
        return lastChapter;
    }

    public void setLastChapter(String lastChapter) {
        this.lastChapter = lastChapter;
    }

    public String getChapterUrl() {
        return chapterUrl;
    }

    public void setChapterUrl(String chapterUrl) {
        this.chapterUrl = chapterUrl;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getOrigin() {
        return origin;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public String getBookInfoHtml() {
        return bookInfoHtml;
    }

    public String getVariable() {
        return variable;
    }

    public Map<String, String> getVariableMap() {
        return variableMap;
    }

    public boolean isDownloadOnly() {
        return downloadOnly;
    }

    public void setDownloadOnly(boolean downloadOnly) {
        this.downloadOnly = downloadOnly;
    }
}
