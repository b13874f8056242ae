/*
 * One book entry in a book list, received from queryBookList and sent back whole by
 * editBookListInfo. The app can set the list id, the book details and the appraisal; infoId, tag,
 * word count and last time come only from server data.
 */
package com.dalvorio.baseapplication.been.seekbook;

/**
 * 书单中的书籍
 */
public class BookListInfo {
    /**
     * No setter, so on an entry built locally infoId stays null, and Gson then leaves it out of
     * the editBookListInfo body.
     */
    private String infoId;
    private String listId;
    private String bookName;
    private String bookAuthor;
    private String bookIcn;
    private String bookAppraise;
    private String bookTag;
    private String bookWords;
    private String lastTime;

    public String getInfoId() {
        return infoId;
    }

    public String getListId() {
        return listId;
    }

    public void setListId(String listId) {
        this.listId = listId;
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

    public String getBookIcn() {
        return bookIcn;
    }

    public void setBookIcn(String bookIcn) {
        this.bookIcn = bookIcn;
    }

    public String getBookAppraise() {
        return bookAppraise;
    }

    public void setBookAppraise(String bookAppraise) {
        this.bookAppraise = bookAppraise;
    }

    public String getBookTag() {
        return bookTag;
    }

    public String getBookWords() {
        return bookWords;
    }

    public String getLastTime() {
        return lastTime;
    }
}
