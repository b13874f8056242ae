/*
 * Holds one record of text and user fields and converts most of them to string pairs with toMap.
 * Its plain getters and setters carry no checks.
 */
package com.dalvorio.baseapplication.been.account;

import java.util.HashMap;
import java.util.Map;

public class Movement {
    private String moveId;
    private int type;
    private String cont;
    private String userName;
    private String userIcn;
    private int contType;
    private String contId;
    private String createTime;

    public String getCont() {
        return cont;
    }

    public String getContId() {
        return contId;
    }

    public int getContType() {
        return contType;
    }

    public String getCreateTime() {
        return createTime;
    }

    public int getType() {
        return type;
    }

    public String getUserIcn() {
        return userIcn;
    }

    public String getUserName() {
        return userName;
    }

    public void setCont(String cont) {
        this.cont = cont;
    }

    public void setContId(String contId) {
        this.contId = contId;
    }

    public void setContType(int contType) {
        this.contType = contType;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUserIcn(String userIcn) {
        this.userIcn = userIcn;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * Returns a fresh map of six entries, so edits to it do not reach this object. moveId and
     * createTime are never put in, so those values are not part of the result. type and contType
     * are turned into text, e.g. 2 gives "2". Unset String fields go in as null values.
     */
    public Map<String, String> toMap() {
        Map<String, String> map = new HashMap<>(5);
        map.put("type", type + "");
        map.put("cont", cont);
        map.put("contId", contId);
        map.put("userName", userName);
        map.put("userIcn", userIcn);
        map.put("contType", contType + "");
        return map;
    }
}
