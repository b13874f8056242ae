/*
 * Holds one shelf name with its book records. It has no getters, so the field names become the
 * JSON keys when it is serialized.
 */
package com.dalvorio.source.service.web.response;

import com.brirator.aaa.BookDatabase;

import java.util.List;

/**
 * A shelf and its books, as /getBookshelf lists them.
 */
public class BooksAndBookShelfs {
    String name;

    List<BookDatabase.BookRecord> books;

    public void setBooks(List<BookDatabase.BookRecord> books) {
        this.books = books;
    }

    public void setName(String name) {
        this.name = name;
    }
}
