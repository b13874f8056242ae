/*
 * Holds a chosen book's id, name, author and image link; it has getters only, so its fields are
 * filled only by reflection.
 */
package com.dalvorio.baseapplication.been;

/**
 * 选择的书籍
 */
public class Book {
    private String id;
    private String bookName;
    private String author;
    private String imgUrl;

    public String getId() {
        return id;
    }

    public String getBookName() {
        return bookName;
    }

    public String getAuthor() {
        return author;
    }

    public String getImgUrl() {
        return imgUrl;
    }
}
