/*
 * Groups three lists, of user, discussion and movement objects, so they can be passed together as
 * one result.
 */
package com.dalvorio.baseapplication.been;

import com.dalvorio.baseapplication.been.account.Movement;
import com.dalvorio.baseapplication.been.account.UserInfo;

import java.util.ArrayList;
import java.util.List;

public class MovmentInfo {

    /**
     * Each list starts empty, so a getter returns a non-null list unless a setter was given null.
     * Setters keep the caller's list itself and getters hand back the live list, so edits on
     * either side are shared.
     */
    private List<UserInfo> userList = new ArrayList<>();
    private List<Discuss> disList = new ArrayList<>();
    private List<Movement> keepList = new ArrayList<>();

    public List<Discuss> getDisList() {
        return disList;
    }

    public List<Movement> getKeepList() {
        return keepList;
    }

    public List<UserInfo> getUserList() {
        return userList;
    }

    public void setDisList(List<Discuss> disList) {
        this.disList = disList;
    }

    public void setKeepList(List<Movement> keepList) {
        this.keepList = keepList;
    }

    public void setUserList(List<UserInfo> userList) {
        this.userList = userList;
    }
}
