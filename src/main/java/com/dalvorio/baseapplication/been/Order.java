/*
 * Holds one order record as fourteen plain fields with getters and setters and no other logic. No
 * setter checks or converts its input.
 */
package com.dalvorio.baseapplication.been;

public class Order {
    private String id;
    private int type;
    /**
     * tradeAmont is a long, so the amount is kept as a whole number with no fractional part, and
     * it reads 0 until set.
     */
    private long tradeAmont;
    private String tradeNo;
    private String outPayNo;
    private String outThreeNo;
    /**
     * status, type and paytype are ints stored exactly as given, and each reads 0 when never set.
     */
    private int status;
    private String tradeDesc;
    private String openid;
    private String plateform;
    private String userId;
    /**
     * updateTime and createTime are kept as the String values they were given, unlike SignInData,
     * which uses long. Nothing in this class parses or compares them.
     */
    private String updateTime;
    private String createTime;
    private int paytype;

    public String getCreateTime() {
        return createTime;
    }

    public String getId() {
        return id;
    }

    public String getOpenid() {
        return openid;
    }

    public String getOutPayNo() {
        return outPayNo;
    }

    public String getOutThreeNo() {
        return outThreeNo;
    }

    public int getPaytype() {
        return paytype;
    }

    public String getPlateform() {
        return plateform;
    }

    public int getStatus() {
        return status;
    }

    public long getTradeAmont() {
        return tradeAmont;
    }

    public String getTradeDesc() {
        return tradeDesc;
    }

    public String getTradeNo() {
        return tradeNo;
    }

    public int getType() {
        return type;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public String getUserId() {
        return userId;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setOpenid(String openid) {
        this.openid = openid;
    }

    public void setOutPayNo(String outPayNo) {
        this.outPayNo = outPayNo;
    }

    public void setOutThreeNo(String outThreeNo) {
        this.outThreeNo = outThreeNo;
    }

    public void setPaytype(int paytype) {
        this.paytype = paytype;
    }

    public void setPlateform(String plateform) {
        this.plateform = plateform;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setTradeAmont(long tradeAmont) {
        this.tradeAmont = tradeAmont;
    }

    public void setTradeDesc(String tradeDesc) {
        this.tradeDesc = tradeDesc;
    }

    public void setTradeNo(String tradeNo) {
        this.tradeNo = tradeNo;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
