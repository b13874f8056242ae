/*
 * Pairs a content string with a discussion id string; both stay null until set, and neither setter
 * checks its input.
 */
package com.dalvorio.baseapplication.been;

public class DiscussContent {
    private String cont;
    private String disId;

    public String getCont() {
        return cont;
    }

    public String getDisId() {
        return disId;
    }

    public void setCont(String cont) {
        this.cont = cont;
    }

    public void setDisId(String disId) {
        this.disId = disId;
    }
}
