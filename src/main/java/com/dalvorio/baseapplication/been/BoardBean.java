/*
 * Plain data holder for a board entry. It holds the content text, a board type, a first-show
 * value, a start and end time as longs, a user type and a show count, each with a getter and
 * setter.
 */
package com.dalvorio.baseapplication.been;

public class BoardBean {

    private int id;
    private String boardContent;
    /**
     * Kept as an int rather than a boolean, so callers compare it against numeric codes.
     */
    private int firstShow;
    private long startTime;
    private long endTime;
    private int boardType;
    private int userType;
    private int showTimes;
    /**
     * Public field with no accessor, read and written by callers directly; it starts false on
     * every new instance.
     */
    public boolean executed;

    public String getBoardContent() {
        return boardContent;
    }

    public int getBoardType() {
        return boardType;
    }

    public long getEndTime() {
        return endTime;
    }

    public int getFirstShow() {
        return firstShow;
    }

    public int getId() {
        return id;
    }

    public int getShowTimes() {
        return showTimes;
    }

    public long getStartTime() {
        return startTime;
    }

    public int getUserType() {
        return userType;
    }

    public void setBoardContent(String boardContent) {
        this.boardContent = boardContent;
    }

    public void setBoardType(int boardType) {
        this.boardType = boardType;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setFirstShow(int firstShow) {
        this.firstShow = firstShow;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setShowTimes(int showTimes) {
        this.showTimes = showTimes;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setUserType(int userType) {
        this.userType = userType;
    }
}
