/*
 * Mutable holder for one consumption entry, exposing each field through a getter and setter with
 * no validation or conversion.
 */
package com.dalvorio.wwtools.model;

public class ConsumeRecord {
	/**
	 * Stored as a long with no range check, so zero or negative amounts are kept as given.
	 */
	private long consumeAmount;
	private String consumeRemark;
	private String createTime;
	private String id;
	private String uid;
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
