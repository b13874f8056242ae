/*
 * Data holder for one consumption record: id, uid, an amount, a remark and a creation time, each
 * with a getter and setter.
 */
package com.dalvorio.baseapplication.been;

public class ConsumeRecord {

    private String id;
    private String uid;
    /**
     * The only numeric field; it is a long, while every other field, the creation time included,
     * is a String.
     */
    private long consumeAmount;
    private String consumeRemark;
    private String createTime;

    public long getConsumeAmount() {
        return consumeAmount;
    }

    public String getConsumeRemark() {
        return consumeRemark;
    }

    public String getCreateTime() {
        return createTime;
    }

    public String getId() {
        return id;
    }

    public String getUid() {
        return uid;
    }

    public void setConsumeAmount(long consumeAmount) {
        this.consumeAmount = consumeAmount;
    }

    public void setConsumeRemark(String consumeRemark) {
        this.consumeRemark = consumeRemark;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }
}
