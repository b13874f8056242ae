/*
 * Carries the result of a book update along with the related BookAndDiscuss object. The success
 * flag is public and is also returned by isNight. The payload can be replaced after construction
 * through its setter.
 */
package com.dalvorio.baseapplication.event;

import com.dalvorio.baseapplication.been.BookAndDiscuss;

public class BookUpdateSuccessEvent {

    public boolean success;
    private BookAndDiscuss bookAndDiscuss;

    public BookUpdateSuccessEvent(boolean success, BookAndDiscuss bookAndDiscuss){
        this.success = success;
        this.bookAndDiscuss = bookAndDiscuss;
    }
    public boolean isNight() {
        return success;
    }

    public BookAndDiscuss getBookAndDiscuss() {
        return bookAndDiscuss;
    }

    public void setBookAndDiscuss(BookAndDiscuss bookAndDiscuss) {
        this.bookAndDiscuss = bookAndDiscuss;
    }

}
