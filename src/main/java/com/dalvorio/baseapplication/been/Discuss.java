/*
 * Models one post as it is received from the server and sent back to it: id and kind, content,
 * linked book, counters, timestamps, lock and top flags, and the poster with achievement and info
 * sub-objects. Most fields have both getters and setters; some that come from the server, such as
 * createTime, editNum, isLock and istop, are read-only. Three public fields hold a list type, a
 * sort time and an edit action for the app itself. editDisCont sends the whole object as a JSON
 * body, so every field name here is also a key sent to the server.
 */
package com.dalvorio.baseapplication.been;

import com.dalvorio.baseapplication.been.seekbook.UserAchi;
import com.dalvorio.baseapplication.been.seekbook.UInfo;

/**
 * 帖子（综合、书荒、长评等）
 */
public class Discuss {
    private String discussId;
    /**
     * Plain int, so a post whose JSON lacks discussType reads as 0.
     */
    private int discussType;
    private String title;
    private String cont;
    private int contType;
    private String bookName;
    private String bookAuthor;
    private String bookIcn;
    private String bookType;
    private int commCount;
    private int sameFeelCount;
    /**
     * createTime has only a getter, while updateTime can also be set locally.
     */
    private String createTime;
    private String updateTime;
    private int editNum;
    private String editTime;
    /**
     * isLock and istop are ints, not booleans, and have no setters; they come only from server
     * data.
     */
    private int isLock;
    private int istop;
    private String tag;
    private String userId;
    private String userName;
    private String userIcn;
    /**
     * Created up front, so getUserAchie returns an object on a fresh instance; setUserAchie may
     * still replace it, including with null.
     */
    private UserAchi userAchie = new UserAchi();
    /**
     * Also created up front, with no setter; Gson uses the field name uInfo as its key.
     */
    private UInfo uInfo = new UInfo();
    /**
     * 本地使用：type 为列表中的条目类型，time 为排序用的时间，action 为编辑时的发帖类型
     */
    public int type;
    /**
     * type, time and action are public and not transient, so Gson writes them into the editDisCont
     * body along with the server fields.
     */
    public long time;
    public int action;

    public String getDiscussId() {
        return discussId;
    }

    public void setDiscussId(String discussId) {
        this.discussId = discussId;
    }

    public int getDiscussType() {
        return discussType;
    }

    public void setDiscussType(int discussType) {
        this.discussType = discussType;
    }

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

    public int getContType() {
        return contType;
    }

    public void setContType(int contType) {
        this.contType = contType;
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

    public String getBookType() {
        return bookType;
    }

    public void setBookType(String bookType) {
        this.bookType = bookType;
    }

    public int getCommCount() {
        return commCount;
    }

    public void setCommCount(int commCount) {
        this.commCount = commCount;
    }

    public int getSameFeelCount() {
        return sameFeelCount;
    }

    public void setSameFeelCount(int sameFeelCount) {
        this.sameFeelCount = sameFeelCount;
    }

    public String getCreateTime() {
        return createTime;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public int getEditNum() {
        return editNum;
    }

    public String getEditTime() {
        return editTime;
    }

    public int getIsLock() {
        return isLock;
    }

    public int getIstop() {
        return istop;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserIcn() {
        return userIcn;
    }

    public void setUserIcn(String userIcn) {
        this.userIcn = userIcn;
    }

    public UserAchi getUserAchie() {
        return userAchie;
    }

    public void setUserAchie(UserAchi userAchie) {
        this.userAchie = userAchie;
    }

    public UInfo getuInfo() {
        return uInfo;
    }
}
