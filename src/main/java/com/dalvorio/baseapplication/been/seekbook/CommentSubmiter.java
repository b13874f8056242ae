/*
 * Write-only holder for a new comment or reply, sent as a JSON body by submitComment; fields that
 * are never set stay null and Gson leaves them out.
 */
package com.dalvorio.baseapplication.been.seekbook;

/**
 * 提交的评论
 */
public class CommentSubmiter {
    private String discussId;
    private String cont;
    /**
     * An int, so commType is always in the JSON, as 0 when it was never set.
     */
    private int commType;
    private String blUid;
    private String replyCommId;
    private String replyName;
    private String userName;
    /**
     * The book fields go to the server under the keys bookName and bookAuth, not bookAuthor as in
     * the other classes here.
     */
    private String bookName;
    private String bookAuth;

    public void setDiscussId(String discussId) {
        this.discussId = discussId;
    }

    public void setCont(String cont) {
        this.cont = cont;
    }

    public void setCommType(int commType) {
        this.commType = commType;
    }

    public void setBlUid(String blUid) {
        this.blUid = blUid;
    }

    public void setReplyCommId(String replyCommId) {
        this.replyCommId = replyCommId;
    }

    public void setReplyName(String replyName) {
        this.replyName = replyName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    public void setBookAuth(String bookAuth) {
        this.bookAuth = bookAuth;
    }
}
