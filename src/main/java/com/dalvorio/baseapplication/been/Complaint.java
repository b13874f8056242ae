/*
 * Data holder for a complaint submission, and toMap flattens it into string key/value pairs.
 * parentId, replyId and limitCode default to empty strings, so they are never null unless a setter
 * stores null. dataId and content start null until they are set.
 */
package com.dalvorio.baseapplication.been;

import java.util.HashMap;
import java.util.Map;

public class Complaint {

    private String dataId;
    private String parentId = "";
    private String replyId = "";
    private int dataType;
    private String limitCode = "";
    private String content;
    private int type;

    public String getContent() {
        return content;
    }

    public String getDataId() {
        return dataId;
    }

    public int getDataType() {
        return dataType;
    }

    public String getLimitCode() {
        return limitCode;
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

    public void setContent(String content) {
        this.content = content;
    }

    public void setDataId(String dataId) {
        this.dataId = dataId;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public void setLimitCode(String limitCode) {
        this.limitCode = limitCode;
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

    /**
     * Puts all seven fields in the map. The int fields become strings through concatenation, so
     * dataType 2 is stored as "2". A dataId or content that was never set is stored as a null
     * value, which HashMap permits.
     */
    public Map<String, String> toMap() {
        Map<String, String> map = new HashMap<>(5);
        map.put("dataId", dataId);
        map.put("parentId", parentId);
        map.put("replyId", replyId);
        map.put("limitCode", limitCode);
        map.put("content", content);

        map.put("dataType", dataType + "");
        map.put("type", type + "");
        return map;
    }
}
