/*
 * Pairs two strings, cpid and imgUrl, for one record; both stay null until set and are stored
 * without checks.
 */
package com.dalvorio.baseapplication.been;

public class VerifCode {
    private String cpid;
    private String imgUrl;

    public String getCpid() {
        return cpid;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setCpid(String cpid) {
        this.cpid = cpid;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }
}
