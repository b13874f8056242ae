/*
 * One piece of a comment, whose int type tells which fields matter: text content, an image url, a
 * link, or a referenced book's image, id, name and author. Every field has a getter and a setter,
 * and the fields for the other kinds stay null.
 */
package com.dalvorio.baseapplication.been.discuss;

/**
 * 评论内容（文字、图片、书籍、链接）
 */
public class CommentContent {
    /**
     * Plain int, so an unset type is 0; the other fields are not cleared when type changes.
     */
    private int type;
    private String content;
    private String url;
    private String link;
    /**
     * Spelled bookIc here but bookIcn in Discuss and BookListInfo, so copying values by field name
     * would not carry it across.
     */
    private String bookIc;
    private String bookId;
    private String bookName;
    private String bookAuthor;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getBookIc() {
        return bookIc;
    }

    public void setBookIc(String bookIc) {
        this.bookIc = bookIc;
    }

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public String getBookName() {
        return bookName;
    }

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    public String getBookAuthor() {
        return bookAuthor;
    }

    public void setBookAuthor(String bookAuthor) {
        this.bookAuthor = bookAuthor;
    }
}
