/*
 * Carries the server's data for one book, read through getters, plus two public values the app
 * fills in itself. getLastTime(boolean) can turn a missing time into an empty string.
 */
package com.dalvorio.baseapplication.been;

/**
 * 服务器上的书籍信息（热度、标签、字数等）
 */
public class BookAndDiscuss {
    private String bookId;
    private String bookName;
    private String bookAuthor;
    private String bookIcn;
    private String bookIntro;
    private String bookWords;
    /**
     * Primitive int, so a missing value reads as 0, not null.
     */
    private int heatDegree;
    private String tags;
    private String state;
    private String lastTime;
    private String collectTime;
    /**
     * 本地使用：time 为阅读时长，tmp 为推荐排序的权重
     */
    public long time;
    /**
     * Public and not transient, so when Gson reads server data into this class, keys named time or
     * tmp would overwrite these values.
     */
    public long tmp;

    public String getBookId() {
        return bookId;
    }

    public String getBookName() {
        return bookName;
    }

    public String getBookAuthor() {
        return bookAuthor;
    }

    public String getBookIcn() {
        return bookIcn;
    }

    public String getBookIntro() {
        return bookIntro;
    }

    public String getBookWords() {
        return bookWords;
    }

    public int getHeatDegree() {
        return heatDegree;
    }

    public String getTags() {
        return tags;
    }

    public String getState() {
        return state;
    }

    public String getLastTime() {
        return lastTime;
    }

    /**
     * Example: a null lastTime with nullAsEmpty true gives ""; with false it gives null; a
     * non-null lastTime is returned unchanged either way.
     */
    public String getLastTime(boolean nullAsEmpty) {
        return lastTime == null && nullAsEmpty ? "" : lastTime;
    }

    public String getCollectTime() {
        return collectTime;
    }
}
