/*
 * Holds a single Book that is set at construction and has no setter, so the reference cannot be
 * swapped later.
 */
package com.dalvorio.baseapplication.event;

import com.dalvorio.baseapplication.been.Book;

public class CommentAddBookEvent {

    private Book book;

    public CommentAddBookEvent(Book book) {
        this.book = book;
    }

    public Book getBook() {
        return book;
    }
}
