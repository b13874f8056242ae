/*
 * One comment as returned by the comment queries, with its poster, achievement and info
 * sub-objects, content, source and counters. Reply and agree counts can be changed locally, and
 * the whole object is sent back as the JSON body of delCommByDisUser.
 */
package com.dalvorio.baseapplication.been.seekbook;

/**
 * 评论
 */
public class Comments {
    private String commId;
    /**
     * Spelled disussId, and that is its JSON key; renaming it would stop the value being read or
     * sent.
     */
    private String disussId;
    private String userId;
    private String userName;
    private String userIcn;
    /**
     * userAchie and uInfo start as new objects, so their getters return non-null on a fresh
     * instance.
     */
    private UserAchi userAchie = new UserAchi();
    private UInfo uInfo = new UInfo();
    private String cont;
    private String createTime;
    private int commType;
    private String commSource;
    private int replyCount;
    private int sameFeelCount;
    /**
     * Only a setter, yet it still goes out in the delCommByDisUser body, as false when never set.
     */
    private boolean hasSameFeel;
    /**
     * 本地使用：热门评论的排序值
     */
    public int tmpHot;

    public String getCommId() {
        return commId;
    }

    public String getDisussId() {
        return disussId;
    }

    public void setDisussId(String disussId) {
        this.disussId = disussId;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserIcn() {
        return userIcn;
    }

    public UserAchi getUserAchie() {
        return userAchie;
    }

    public UInfo getuInfo() {
        return uInfo;
    }

    public String getCont() {
        return cont;
    }

    public String getCreateTime() {
        return createTime;
    }

    public int getCommType() {
        return commType;
    }

    public String getCommSource() {
        return commSource;
    }

    public int getReplyCount() {
        return replyCount;
    }

    public void setReplyCount(int replyCount) {
        this.replyCount = replyCount;
    }

    public int getSameFeelCount() {
        return sameFeelCount;
    }

    public void setSameFeelCount(int sameFeelCount) {
        this.sameFeelCount = sameFeelCount;
    }

    public void setHasSameFeel(boolean hasSameFeel) {
        this.hasSameFeel = hasSameFeel;
    }
}
