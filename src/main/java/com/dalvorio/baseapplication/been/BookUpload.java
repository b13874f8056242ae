/*
 * Collects one book's details and its gathered short and long reviews through setters only. The
 * two review lists start empty and are handed out live, so callers append reviews straight into
 * this object. The nested review types are also write-only holders, with no getters at all.
 */
package com.dalvorio.baseapplication.been;

import java.util.ArrayList;
import java.util.List;

/**
 * 上传到服务器的书籍资料（简介、标签、字数、状态）及采集到的短评和长评
 */
public class BookUpload {
    private String bookName;
    private String author;
    private String brief;
    private String image;
    private String tags;
    private String chars;
    private String state;
    private String latestDate;
    /**
     * Starts as an empty list, so getComments never returns null unless setComments was given
     * null.
     */
    private List<CommentUpload> comments = new ArrayList<>();
    private List<LCommentUpload> lcomments = new ArrayList<>();

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setBrief(String brief) {
        this.brief = brief;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public void setChars(String chars) {
        this.chars = chars;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setLatestDate(String latestDate) {
        this.latestDate = latestDate;
    }

    /**
     * Returns the held list itself, not a copy; adding to it changes this upload.
     */
    public List<CommentUpload> getComments() {
        return comments;
    }

    /**
     * Replaces the list outright, and the earlier list and its entries are dropped from this
     * object.
     */
    public void setComments(List<CommentUpload> comments) {
        this.comments = comments;
    }

    public List<LCommentUpload> getLcomments() {
        return lcomments;
    }

    public void setLcomments(List<LCommentUpload> lcomments) {
        this.lcomments = lcomments;
    }

    /**
     * 短评
     */
    public static class CommentUpload {
        private String author;
        private String content;
        /**
         * from, like author and content, has only a setter, so all three can be read back only by
         * reflection.
         */
        private String from;

        public void setAuthor(String author) {
            this.author = author;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public void setFrom(String from) {
            this.from = from;
        }
    }

    /**
     * 长评
     */
    public static class LCommentUpload {
        private String author;
        private String content;
        private String title;

        public void setAuthor(String author) {
            this.author = author;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public void setTitle(String title) {
            this.title = title;
        }
    }
}
