/*
 * Holds one user's account, profile and progress data, mostly through plain getters and setters
 * with no validation. Several fields start with non-null defaults, so a new object can be read
 * without null checks, and getPetName adds its own null guard. The achievement object and the task
 * list are held by reference and shared with callers.
 */
package com.dalvorio.baseapplication.been.account;

import com.dalvorio.baseapplication.been.seekbook.UserAchi;
import com.dalvorio.baseapplication.been.seekbook.UserTask;

import java.util.ArrayList;
import java.util.List;

public class UserInfo {

    /**
     * The two account type constants are plain strings. setAccountType never compares its input to
     * them, so any value is stored.
     */
    public static final String ACCOUNTTYPE_ALIPAY = "alipay";
    public static final String ACCOUNTTYPE_WEIXIN = "weixin";

    private String accountType;
    private long createTime;
    private String headPic = "";
    private String petName = "";
    private String id;
    private String idCard;
    private String qqNo;
    private String telNo;
    private String token;
    private long updateTime;
    private String webChat;



    /**
     * Starts as a new UserAchi built with its no-argument constructor, so getUserAchie is non-null
     * until setUserAchie is given null.
     */
    private UserAchi userAchie = new UserAchi();

    /**
     * Starts as an empty list. setTaskList keeps the caller's list and getTaskList returns it
     * directly, so additions made through either side are shared.
     */
    private List<UserTask> taskList = new ArrayList<>();
    /**
     * 性别
     */
    private String gender = "未设置";
    /**
     * motto, allReaderTime, allReaderWords and userBlackList start as empty strings, but their
     * setters accept null, so their getters can later return null.
     */
    private String motto = "";
    private String allReaderTime = "";
    private String allReaderWords = "";
    //信用用户黑名单的个数和在黑名单时间
    private String userBlackList = "";
    private List userList;
    private List disList;
    private String cuid;
    /**
     * 去广告的时间
     */
    private long noAdTime;
    /**
     * 生日
     */
    private long birthday;
    private String userIdStr;
    private String disIdStr;
    private String open_id;
    /**
     * needSignin defaults to true, so a new object reports that sign-in is needed until
     * setNeedSignin(false) is called.
     */
    private boolean needSignin = true;

    public String getAccountType() {
        return accountType;
    }

    public String getAllReaderTime() {
        return allReaderTime;
    }

    public String getAllReaderWords() {
        return allReaderWords;
    }

    public long getBirthday() {
        return birthday;
    }

    public long getCreateTime() {
        return createTime;
    }

    public String getCuid() {
        return cuid;
    }

    public String getGender() {
        return gender;
    }

    public String getHeadPic() {
        return headPic;
    }

    public String getId() {
        return id;
    }

    public String getIdCard() {
        return idCard;
    }

    public String getMotto() {
        return motto;
    }

    public long getNoAdTime() {
        return noAdTime;
    }

    /**
     * This is the only getter that guards against null. After setPetName(null) it returns ""
     * instead of null, while headPic, which also starts as "", can still be read back as null.
     */
    public String getPetName() {
        if (petName == null)
            return "";
        return petName;
    }

    public String getQqNo() {
        return qqNo;
    }

    public List<UserTask> getTaskList() {
        return taskList;
    }

    public String getTelNo() {
        return telNo;
    }

    public String getToken() {
        return token;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public UserAchi getUserAchie() {
        return userAchie;
    }

    public String getUserBlackList() {
        return userBlackList;
    }

    public String getWebChat() {
        return webChat;
    }

    public boolean isNeedSignin() {
        return needSignin;
    }

    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    public void setAllReaderTime(String allReaderTime) {
        this.allReaderTime = allReaderTime;
    }

    public void setAllReaderWords(String allReaderWords) {
        this.allReaderWords = allReaderWords;
    }

    public void setBirthday(long birthday) {
        this.birthday = birthday;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public void setCuid(String cuid) {
        this.cuid = cuid;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setHeadPic(String headPic) {
        this.headPic = headPic;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setIdCard(String idCard) {
        this.idCard = idCard;
    }

    public void setMotto(String motto) {
        this.motto = motto;
    }

    public void setNeedSignin(boolean needSignin) {
        this.needSignin = needSignin;
    }

    public void setNoAdTime(long noAdTime) {
        this.noAdTime = noAdTime;
    }

    public void setPetName(String petName) {
        this.petName = petName;
    }

    public void setQqNo(String qqNo) {
        this.qqNo = qqNo;
    }

    public void setTaskList(List<UserTask> taskList) {
        this.taskList = taskList;
    }

    public void setTelNo(String telNo) {
        this.telNo = telNo;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public void setUserAchie(UserAchi userAchie) {
        this.userAchie = userAchie;
    }

    public void setUserBlackList(String userBlackList) {
        this.userBlackList = userBlackList;
    }

    public void setWebChat(String webChat) {
        this.webChat = webChat;
    }
}
