/*
 * Plain mutable record of one order, holding identifiers, payment references, amount, status codes
 * and timestamps, each read and written through a matching getter and setter with no checks.
 */
package com.dalvorio.wwtools.model;

/**
 * 订单实体类
 */
public class Order {
	/**
	 * Both timestamps are plain strings; no parsing or format check happens in this class.
	 */
	private String createTime;
	private String id;
	private String openid;
	private String outPayNo;
	private String outThreeNo;
	/**
	 * paytype, status and type are bare ints whose meanings are not defined here, so any value is
	 * accepted.
	 */
	private int paytype;
	private String plateform;
	private int status;
	/**
	 * Kept as a long with no unit or range enforced; the spelling tradeAmont carries into
	 * getTradeAmont and setTradeAmont, so renaming the field also changes the accessor names.
	 */
	private long tradeAmont;
	private String tradeDesc;
	private String tradeNo;
	private int type;
	private String updateTime;
	/**
	 * userId and openid are stored independently; nothing here keeps them consistent with each
	 * other.
	 */
	private String userId;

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
