/*
 * Holds the parameters of one request as plain fields and flattens them into string pairs through
 * toMap. Every field is set and read through unchecked setters and getters.
 */
package com.dalvorio.baseapplication.been;

import java.util.HashMap;
import java.util.Map;

public class Like {
    private String dataId;//点赞id
    private int dataType;  //点赞类型

    private int type = 1;  //1点赞；2取消
    private int workType = 1; //1添加；2删除
    /**
     * parentId and replyId start as empty strings, so toMap puts "" rather than null for them
     * unless a setter passed null.
     */
    private String parentId = "";//目录id，有二级评论时才有值
    private String replyId = "";//上一条评论id，有二级评论时才有值

    public String getDataId() {
        return dataId;
    }

    public int getDataType() {
        return dataType;
    }

    public String getParentId() {
        return parentId;
    }

    public String getReplyId() {
        return replyId;
    }

    public int getType() {
        return type;
    }

    public int getWorkType() {
        return workType;
    }

    public void setDataId(String dataId) {
        this.dataId = dataId;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public void setReplyId(String replyId) {
        this.replyId = replyId;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setWorkType(int workType) {
        this.workType = workType;
    }

    /**
     * Builds a new map on every call, so changing the result never touches this object. The three
     * int fields become decimal text, e.g. dataType 3 becomes "3". An unset dataId is stored as a
     * null value, which HashMap allows.
     */
    public Map<String, String> toMap() {
        Map<String, String> map = new HashMap<>(5);
        map.put("dataId", dataId);
        map.put("dataType", dataType + "");
        map.put("type", type + "");
        map.put("parentId", parentId);
        map.put("replyId", replyId);
        map.put("workType", workType + "");
        return map;
    }
}
