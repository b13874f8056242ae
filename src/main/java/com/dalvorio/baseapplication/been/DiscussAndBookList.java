/*
 * Holds three references, one each of a discussion, a book list and a comments object, so they can
 * travel as one result. All three stay null until their setters are called.
 */
package com.dalvorio.baseapplication.been;

import com.dalvorio.baseapplication.been.seekbook.BookList;
import com.dalvorio.baseapplication.been.seekbook.Comments;

public class DiscussAndBookList {
    private Discuss dis;
    private BookList blist;
    private Comments comm;

    public BookList getBlist() {
        return blist;
    }

    public Comments getComm() {
        return comm;
    }

    public Discuss getDis() {
        return dis;
    }

    public void setBlist(BookList blist) {
        this.blist = blist;
    }

    public void setComm(Comments comm) {
        this.comm = comm;
    }

    public void setDis(Discuss dis) {
        this.dis = dis;
    }
}
