/*
 * Data holder with five String fields, each with a getter and setter: disId, commId, count, type
 * and createTime.
 */
package com.dalvorio.baseapplication.been;

public class DisRecordResult {

    private String disId;
    private String commId;
    /**
     * count is stored as a String, so callers must parse it before doing arithmetic with it.
     */
    private String count;
    private String type;
    private String createTime;

    public String getCommId() {
        return commId;
    }

    public String getCount() {
        return count;
    }

    public String getCreateTime() {
        return createTime;
    }

    public String getDisId() {
        return disId;
    }

    public String getType() {
        return type;
    }

    public void setCommId(String commId) {
        this.commId = commId;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public void setDisId(String disId) {
        this.disId = disId;
    }

    public void setType(String type) {
        this.type = type;
    }
}
