/*
 * Carries one notification record: who triggered an event (the action fields), which community
 * item it concerns (the data fields), the message's own status and times, and some profile values.
 * Every member is a plain getter or setter with no logic or cross-field checks, so the object
 * itself is the only shared state. Times are kept as strings and never parsed here.
 */
package com.dalvorio.baseapplication.been.account;

/**
 * 消息实体
 */

public class UserMessage {

    /**
     * These two start as empty strings, so their getters return "" rather than null on a fresh
     * instance; a setter can still store null.
     */
    private String allReaderTime = "";
    private String allReaderWords = "";
    /**
     * msgId has no default, so getMsgId returns null until it is set.
     */
    private String msgId;
    /**
     * Being an int, msgStatus reads 0 when never set, which the actionType note lists as the
     * new-message state.
     */
    private int msgStatus;//消息状态
    /**
     * An unset actionType also reads 0, the global-message code, so a fresh instance looks like an
     * unread global message.
     */
    private int actionType;//状态类型0全局消息、101被点赞、201被回复、202被邀请，结合消息状态0新消息、1系统自动查看、2手动查看使用
    private String actionUserId;//事件用户id
    private String actionUserIcn;//事件用户图像
    /**
     * Only the user name starts as ""; the other action fields stay null until set.
     */
    private String actionUserName = "";//事件用户名
    private String actionCont;//事件内容
    private String actionTime;//事件时间
    private String createTime;//消息创建时间
    private String lookTime;//消息查看时间
    private String requestTime;//社区对象创建时间
    /**
     * dataType defaults to 0, and nothing in this class checks it against dataId.
     */
    private int dataType;//数据类型
    private String dataId;//数据主键id，结合数据类型使用
    private String dataUserId;//数据用户id
    private String dataUserIcn;//数据用户图像
    private String dataUserName;//数据用户名
    private String dataCont;//数据内容
    private String parentId;//父级id，结合用户类型101评论ID、102论坛ID更用
    private String dataTime;//数据时间
    /**
     * An unset dataCate reads 0, the article category in the list above.
     */
    private int dataCate;//数据类别0文章、1评论、2论坛、3帖子评论、4书单、5书单评论、6书单详情评论
    /**
     * birthday, gender and motto start empty, while ppid stays null.
     */
    private String birthday = "";//生日
    private String gender = "";//性别
    /**
     * achiev is an int and reads 0 until set.
     */
    private int achiev;//成就值
    private String ppid;
    private String motto = "";//说说

    /**
     * Getters return the stored field directly, including null for string fields that have no
     * default.
     */
    public int getAchiev() {
        return achiev;
    }

    public String getActionCont() {
        return actionCont;
    }

    public String getActionTime() {
        return actionTime;
    }

    public int getActionType() {
        return actionType;
    }

    public String getActionUserIcn() {
        return actionUserIcn;
    }

    public String getActionUserId() {
        return actionUserId;
    }

    public String getActionUserName() {
        return actionUserName;
    }

    public String getAllReaderTime() {
        return allReaderTime;
    }

    public String getAllReaderWords() {
        return allReaderWords;
    }

    public String getBirthday() {
        return birthday;
    }

    public String getCreateTime() {
        return createTime;
    }

    public int getDataCate() {
        return dataCate;
    }

    public String getDataCont() {
        return dataCont;
    }

    public String getDataId() {
        return dataId;
    }

    public String getDataTime() {
        return dataTime;
    }

    public int getDataType() {
        return dataType;
    }

    public String getDataUserIcn() {
        return dataUserIcn;
    }

    public String getDataUserId() {
        return dataUserId;
    }

    public String getDataUserName() {
        return dataUserName;
    }

    public String getGender() {
        return gender;
    }

    public String getLookTime() {
        return lookTime;
    }

    public String getMotto() {
        return motto;
    }

    public String getMsgId() {
        return msgId;
    }

    public int getMsgStatus() {
        return msgStatus;
    }

    public String getParentId() {
        return parentId;
    }

    public String getPpid() {
        return ppid;
    }

    public String getRequestTime() {
        return requestTime;
    }

    /**
     * Setters store the argument as given, with no null, trim or range check; for example
     * setActionType(999) is kept even though 999 is not one of the listed codes.
     */
    public void setAchiev(int achiev) {
        this.achiev = achiev;
    }

    public void setActionCont(String actionCont) {
        this.actionCont = actionCont;
    }

    public void setActionTime(String actionTime) {
        this.actionTime = actionTime;
    }

    public void setActionType(int actionType) {
        this.actionType = actionType;
    }

    public void setActionUserIcn(String actionUserIcn) {
        this.actionUserIcn = actionUserIcn;
    }

    public void setActionUserId(String actionUserId) {
        this.actionUserId = actionUserId;
    }

    public void setActionUserName(String actionUserName) {
        this.actionUserName = actionUserName;
    }

    public void setAllReaderTime(String allReaderTime) {
        this.allReaderTime = allReaderTime;
    }

    public void setAllReaderWords(String allReaderWords) {
        this.allReaderWords = allReaderWords;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public void setDataCate(int dataCate) {
        this.dataCate = dataCate;
    }

    public void setDataCont(String dataCont) {
        this.dataCont = dataCont;
    }

    public void setDataId(String dataId) {
        this.dataId = dataId;
    }

    public void setDataTime(String dataTime) {
        this.dataTime = dataTime;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public void setDataUserIcn(String dataUserIcn) {
        this.dataUserIcn = dataUserIcn;
    }

    public void setDataUserId(String dataUserId) {
        this.dataUserId = dataUserId;
    }

    public void setDataUserName(String dataUserName) {
        this.dataUserName = dataUserName;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setLookTime(String lookTime) {
        this.lookTime = lookTime;
    }

    public void setMotto(String motto) {
        this.motto = motto;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public void setMsgStatus(int msgStatus) {
        this.msgStatus = msgStatus;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public void setPpid(String ppid) {
        this.ppid = ppid;
    }

    public void setRequestTime(String requestTime) {
        this.requestTime = requestTime;
    }
}
