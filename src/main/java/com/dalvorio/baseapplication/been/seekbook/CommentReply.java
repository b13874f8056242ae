/*
 * Holds the fields of a comment or reply and flattens them into string request parameters with
 * toMap; the other members are plain accessors. replyId and blUid start as empty strings, while
 * commId, cont and parentId stay null until set.
 */
package com.dalvorio.baseapplication.been.seekbook;

import java.util.HashMap;
import java.util.Map;

/**
 * 评论对象
 */

public class CommentReply {

    private String commId;
    private String cont;
    private String parentId;
    private String replyId = "";
    private int commType;
    private int actionType;
    private String blUid = "";

    public int getActionType() {
        return actionType;
    }

    public String getBlUid() {
        return blUid;
    }

    public String getCommId() {
        return commId;
    }

    public int getCommType() {
        return commType;
    }

    public String getCont() {
        return cont;
    }

    public String getParentId() {
        return parentId;
    }

    public String getReplyId() {
        return replyId;
    }

    public void setActionType(int actionType) {
        this.actionType = actionType;
    }

    public void setBlUid(String blUid) {
        this.blUid = blUid;
    }

    public void setCommId(String commId) {
        this.commId = commId;
    }

    public void setCommType(int commType) {
        this.commType = commType;
    }

    public void setCont(String cont) {
        this.cont = cont;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public void setReplyId(String replyId) {
        this.replyId = replyId;
    }

    public Map<String, String> toMap() {
        // The 5 is only an initial sizing hint; HashMap grows as the seven entries are added.
        Map<String, String> map = new HashMap<>(5);
        // String fields go in unchanged, so an unset commId, cont or parentId becomes a null value
        // under its key.
        map.put("commId", commId);
        map.put("cont", cont);
        map.put("parentId", parentId);
        map.put("replyId", replyId);
        // Int fields become decimal strings by concatenation, so commType 2 becomes "2" and an
        // unset actionType becomes "0".
        map.put("commType", commType + "");
        map.put("actionType", actionType + "");
        map.put("blUid", blUid);
        return map;
    }
}
