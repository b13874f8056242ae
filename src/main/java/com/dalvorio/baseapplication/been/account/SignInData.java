/*
 * Holds one sign-in row made of an int id, a user id string and two time values.
 */
package com.dalvorio.baseapplication.been.account;

public class SignInData {

    /**
     * createTime and signInTime are raw long values with no unit conversion here, and they read 0
     * until set.
     */
    private long createTime;
    private int id;
    private long signInTime;
    private String userId;

    public long getCreateTime() {
        return createTime;
    }

    public int getId() {
        return id;
    }

    public long getSignInTime() {
        return signInTime;
    }

    public String getUserId() {
        return userId;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setSignInTime(long signInTime) {
        this.signInTime = signInTime;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
