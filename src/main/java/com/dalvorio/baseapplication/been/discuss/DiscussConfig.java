/*
 * Holds three per-section switches (check-in, image upload, posting) as ints that all start at 1
 * and are read and written with no range check.
 */
package com.dalvorio.baseapplication.been.discuss;

/**
 * 版块可配置对象
 */

public class DiscussConfig {
    private int clockCommunity = 1;//打卡
    private int closeImg = 1;//上传图片
    private int disIsEdit = 1;//发帖子

    public int getClockCommunity() {
        return clockCommunity;
    }

    public int getCloseImg() {
        return closeImg;
    }

    public int getDisIsEdit() {
        return disIsEdit;
    }

    public void setClockCommunity(int clockCommunity) {
        this.clockCommunity = clockCommunity;
    }

    public void setCloseImg(int closeImg) {
        this.closeImg = closeImg;
    }

    public void setDisIsEdit(int disIsEdit) {
        this.disIsEdit = disIsEdit;
    }
}
