/*
 * Holds one reply in a comment thread as a mutable data holder. The reply-prefixed fields and the
 * comm-prefixed fields each carry an id, uid, uname, uicn, text, source and time. Alongside them
 * are ids that link replies, int state, complaint, likeCount and replyType values, and two nested
 * objects, UInfo and UserAchi. Both nested objects are created eagerly, so their getters return a
 * usable object on a fresh instance. Every other field is read and written only through its paired
 * getter and setter, with no checks.
 */
package com.dalvorio.baseapplication.been.seekbook;

/**
 * 评论回复bean
 */

public class Replys {

    private int state;
    private String commId;
    private String replyUicn;
    private String replyCont;
    private String commUid;
    private String replySource;
    /**
     * Created at construction, so getuInfo is non-null on a new object; setuInfo can still replace
     * it with null.
     */
    private UInfo uInfo = new UInfo();
    /**
     * Also created eagerly, and a fresh UserAchi starts at grade 1.
     */
    private UserAchi userAchie = new UserAchi();
    /**
     * complaint, likeCount, state and replyType are ints, so each reads 0 until its setter is
     * called.
     */
    private int complaint;
    private String commCont;
    private int likeCount;
    private String replyUname;
    /**
     * Times are kept as plain strings with no parsing, so any format passed in is stored
     * unchanged.
     */
    private String replyTime;
    /**
     * coverReplyId, parentId and replyId are independent strings. Nothing here checks that they
     * point to existing replies or that they differ from one another.
     */
    private String coverReplyId;
    private String parentId;
    private String replyId;
    private String replyUid;
    private int replyType;
    private String commUname;
    private String commUicn;
    private String commSource;
    private String commTime;

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getCommId() {
        return commId;
    }

    public void setCommId(String commId) {
        this.commId = commId;
    }

    public String getReplyUicn() {
        return replyUicn;
    }

    public void setReplyUicn(String replyUicn) {
        this.replyUicn = replyUicn;
    }

    public String getReplyCont() {
        return replyCont;
    }

    public void setReplyCont(String replyCont) {
        this.replyCont = replyCont;
    }

    public String getCommUid() {
        return commUid;
    }

    public void setCommUid(String commUid) {
        this.commUid = commUid;
    }

    public String getReplySource() {
        return replySource;
    }

    public void setReplySource(String replySource) {
        this.replySource = replySource;
    }

    /**
     * Unlike the other accessors, this pair keeps a lower-case u after get and set, so code that
     * looks up accessors by name must use this exact spelling.
     */
    public UInfo getuInfo() {
        return uInfo;
    }

    public void setuInfo(UInfo uInfo) {
        this.uInfo = uInfo;
    }

    /**
     * This accessor pair is named after the field userAchie, not after its type UserAchi.
     */
    public UserAchi getUserAchie() {
        return userAchie;
    }

    public void setUserAchie(UserAchi userAchie) {
        this.userAchie = userAchie;
    }

    public int getComplaint() {
        return complaint;
    }

    public void setComplaint(int complaint) {
        this.complaint = complaint;
    }

    public String getCommCont() {
        return commCont;
    }

    public void setCommCont(String commCont) {
        this.commCont = commCont;
    }

    public int getLikeCount() {
        return likeCount;
    }

    /**
     * Stores any int, including negative values. Callers work out a new like count themselves and
     * pass it in whole.
     */
    public void setLikeCount(int likeCount) {
        this.likeCount = likeCount;
    }

    public String getReplyUname() {
        return replyUname;
    }

    public void setReplyUname(String replyUname) {
        this.replyUname = replyUname;
    }

    public String getReplyTime() {
        return replyTime;
    }

    public void setReplyTime(String replyTime) {
        this.replyTime = replyTime;
    }

    public String getCoverReplyId() {
        return coverReplyId;
    }

    public void setCoverReplyId(String coverReplyId) {
        this.coverReplyId = coverReplyId;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getReplyId() {
        return replyId;
    }

    public void setReplyId(String replyId) {
        this.replyId = replyId;
    }

    public String getReplyUid() {
        return replyUid;
    }

    public void setReplyUid(String replyUid) {
        this.replyUid = replyUid;
    }

    public int getReplyType() {
        return replyType;
    }

    public void setReplyType(int replyType) {
        this.replyType = replyType;
    }

    public String getCommUname() {
        return commUname;
    }

    public void setCommUname(String commUname) {
        this.commUname = commUname;
    }

    public String getCommUicn() {
        return commUicn;
    }

    public void setCommUicn(String commUicn) {
        this.commUicn = commUicn;
    }

    public String getCommSource() {
        return commSource;
    }

    public void setCommSource(String commSource) {
        this.commSource = commSource;
    }

    public String getCommTime() {
        return commTime;
    }

    public void setCommTime(String commTime) {
        this.commTime = commTime;
    }


}
