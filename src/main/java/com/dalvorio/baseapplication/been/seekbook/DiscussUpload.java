/*
 * A new post sent as the JSON body of addDiscuss: title, content, linked book, kinds and poster
 * name. The field names are the keys sent, so bookNme and bookicn must keep their spelling.
 */
package com.dalvorio.baseapplication.been.seekbook;

/**
 * 发布的帖子
 */
public class DiscussUpload {
    private String title;
    private String cont;
    private String bookNme;
    private String bookAuthor;
    private String bookicn;
    private String bookType;
    /**
     * chiType and type are ints, so both are always sent, as 0 when unset; unset strings are left
     * out by Gson.
     */
    private int chiType;
    private int type;
    private String userName;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCont() {
        return cont;
    }

    public void setCont(String cont) {
        this.cont = cont;
    }

    public String getBookNme() {
        return bookNme;
    }

    public void setBookNme(String bookNme) {
        this.bookNme = bookNme;
    }

    public String getBookAuthor() {
        return bookAuthor;
    }

    public void setBookAuthor(String bookAuthor) {
        this.bookAuthor = bookAuthor;
    }

    public String getBookicn() {
        return bookicn;
    }

    public void setBookicn(String bookicn) {
        this.bookicn = bookicn;
    }

    /**
     * bookType, chiType, type and userName have setters only, and nothing here reads them back.
     */
    public void setBookType(String bookType) {
        this.bookType = bookType;
    }

    public void setChiType(int chiType) {
        this.chiType = chiType;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
