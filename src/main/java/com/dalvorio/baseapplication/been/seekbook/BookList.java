/*
 * Represents a book list with its owner, counters, display fields and the books it holds as
 * BookListInfo entries. Most members are plain accessors; getListIntro trims the introduction and
 * writes the trimmed text back. toMap builds request parameters from seven fields, turning the
 * book entries into a JSON string with Gson. Object-valued fields start non-null (new UInfo, new
 * UserAchi, an empty array and an empty list), so a fresh instance can be read without null
 * checks.
 */
package com.dalvorio.baseapplication.been.seekbook;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 书单
 */

public class BookList {
    /**
     * uInfo and userAchie are created up front, so their getters return real objects until a
     * setter replaces them.
     */
    private UInfo uInfo = new UInfo();
    private String listId;
    private String userId;
    private String userName = "";
    private int contType;
    private UserAchi userAchie = new UserAchi();
    private String headUrl;
    private int other;
    private String listNote = "";//标签
    private String listIntro = "";//简介
    private String bookinfo = "";//书籍简介
    /**
     * listType is a string and starts as "1", the value toMap's note gives for a public list.
     */
    private String listType = "1";
    private String listName = "";
    /**
     * imgList starts as a zero-length array rather than null, so a caller can loop over it on a
     * fresh instance.
     */
    private String[] imgList = new String[0];
    private String updateTime = "";
    private int likeCount; //关注
    private int bookCount; //书籍
    private int clickCount;//点击
    private int keepCount;//收藏
    private String itemType;
    /**
     * istop and isLock both start at 1, not the int default of 0.
     */
    private int istop = 1;
    private int isLock = 1;
    private int commCount;//评论
    private int editNum;//编辑次数
    private String editTime;//编辑时间
    private String createTime;//创建时间
    /**
     * list starts as an empty ArrayList, so an untouched instance sends "[]" as strInfo from
     * toMap.
     */
    private List<BookListInfo> list = new ArrayList<>();


    public int getBookCount() {
        return bookCount;
    }


    public String getBookinfo() {
        return bookinfo;
    }

    public int getClickCount() {
        return clickCount;
    }

    public int getCommCount() {
        return commCount;
    }

    public int getContType() {
        return contType;
    }

    public String getCreateTime() {
        return createTime;
    }

    public int getEditNum() {
        return editNum;
    }

    public String getEditTime() {
        return editTime;
    }

    public String getHeadUrl() {
        return headUrl;
    }

    /**
     * The array itself is returned, so changes made through it show up in this object.
     */
    public String[] getImgList() {
        return imgList;
    }

    public int getIsLock() {
        return isLock;
    }

    public int getIstop() {
        return istop;
    }

    public String getItemType() {
        return itemType;
    }

    public int getKeepCount() {
        return keepCount;
    }


    public int getLikeCount() {
        return likeCount;
    }

    /**
     * Returns the live list; adding to it changes what toMap serialises.
     */
    public List<BookListInfo> getList() {
        return list;
    }

    public String getListId() {
        return listId;
    }

    /**
     * A non-null intro is trimmed and stored back, so later reads and toMap see the trimmed text;
     * for example "  sci-fi " becomes "sci-fi". A null intro returns "" but leaves the field null.
     */
    public String getListIntro() {
        if (listIntro != null)
            listIntro = listIntro.trim();
        else
            return "";
        return listIntro;
    }

    public String getListName() {
        return listName;
    }

    public String getListNote() {
        return listNote;
    }

    public String getListType() {
        return listType;
    }

    public int getOther() {
        return other;
    }


    public String getUpdateTime() {
        return updateTime;
    }


    public UserAchi getUserAchie() {
        return userAchie;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public UInfo getuInfo() {
        return uInfo;
    }

    public void setBookCount(int bookCount) {
        this.bookCount = bookCount;
    }


    public void setBookinfo(String bookinfo) {
        this.bookinfo = bookinfo;
    }

    public void setClickCount(int clickCount) {
        this.clickCount = clickCount;
    }

    public void setCommCount(int commCount) {
        this.commCount = commCount;
    }

    public void setContType(int contType) {
        this.contType = contType;
    }


    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public void setEditNum(int editNum) {
        this.editNum = editNum;
    }

    public void setEditTime(String editTime) {
        this.editTime = editTime;
    }

    public void setHeadUrl(String headUrl) {
        this.headUrl = headUrl;
    }

    /**
     * Stores the caller's array as is, so later edits to that array also change this object.
     */
    public void setImgList(String[] imgList) {
        this.imgList = imgList;
    }

    public void setIsLock(int isLock) {
        this.isLock = isLock;
    }

    public void setIstop(int istop) {
        this.istop = istop;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    public void setKeepCount(int keepCount) {
        this.keepCount = keepCount;
    }

    public void setLikeCount(int likeCount) {
        this.likeCount = likeCount;
    }

    public void setList(List<BookListInfo> list) {
        this.list = list;
    }

    public void setListId(String listId) {
        this.listId = listId;
    }

    public void setListIntro(String listIntro) {
        this.listIntro = listIntro;
    }


    public void setListName(String listName) {
        this.listName = listName;
    }

    public void setListNote(String listNote) {
        this.listNote = listNote;
    }


    public void setListType(String listType) {
        this.listType = listType;
    }

    public void setOther(int other) {
        this.other = other;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }


    public void setUserAchie(UserAchi userAchie) {
        this.userAchie = userAchie;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setuInfo(UInfo uInfo) {
        this.uInfo = uInfo;
    }


    /**
     * Copies six fields as they stand, so listIntro is trimmed only if getListIntro was called
     * first, and an unset userId goes in as a null value, which HashMap accepts.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("listName", listName);//必填写
        map.put("listIntro", listIntro);//选填 默认空
        map.put("listNote", listNote);//选填 默认空
        map.put("listType", listType);//必填写1：公共 2：私人 3：隐藏
        map.put("userId", userId);//必填写
        map.put("userName", userName);//必填写
        // Gson serialises the whole list, giving "[]" when it is empty and "null" after
        // setList(null).
        map.put("strInfo", new Gson().toJson(list));//选填 默认空
        return map;
    }
}
