/*
 * Describes one task record for a user. It holds a string id and user_id, an int parentId,
 * taskName, taskIntro, tag, taskType and taskIntegral, the count done so far in taskNum, an
 * isComplete value stored as an int, and time strings. Each field has one getter and one setter,
 * and none of them validates its input.
 */
package com.dalvorio.baseapplication.been.seekbook;

/**
 * 用户的任务信息
 */

public class UserTask {

    private String user_id;
    private int taskIntegral;
    private String taskIntro;
    private String taskTime;
    private int taskType;
    /**
     * taskNum is not compared against any target here; completion is recorded separately in
     * isComplete.
     */
    private int taskNum;//任务当前完成的数量
    private String taskName;
    private String id;
    /**
     * An int rather than a boolean, so it reads 0 until set and accepts any value passed in.
     */
    private int isComplete;
    private String updateTime;
    private String createTime;
    private String tag;
    /**
     * parentId is an int while id is a String, so matching a task to its parent needs a conversion
     * between the two types.
     */
    private int parentId;

    /**
     * These accessor names keep the underscore from user_id, unlike the camel-case names of the
     * other fields.
     */
    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public int getTaskIntegral() {
        return taskIntegral;
    }

    public void setTaskIntegral(int taskIntegral) {
        this.taskIntegral = taskIntegral;
    }

    public String getTaskIntro() {
        return taskIntro;
    }

    public void setTaskIntro(String taskIntro) {
        this.taskIntro = taskIntro;
    }

    public String getTaskTime() {
        return taskTime;
    }

    public void setTaskTime(String taskTime) {
        this.taskTime = taskTime;
    }

    public int getTaskType() {
        return taskType;
    }

    public void setTaskType(int taskType) {
        this.taskType = taskType;
    }

    public int getTaskNum() {
        return taskNum;
    }

    public void setTaskNum(int taskNum) {
        this.taskNum = taskNum;
    }

    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getIsComplete() {
        return isComplete;
    }

    public void setIsComplete(int isComplete) {
        this.isComplete = isComplete;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public int getParentId() {
        return parentId;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }
}
