/*
 * Holds five user profile strings, each with a getter and setter and each starting as an empty
 * string. A new object therefore returns non-null values until a setter is passed null.
 * allReaderWords and allReaderTime are strings too, so no parsing or range check happens here.
 */
package com.dalvorio.baseapplication.been.seekbook;

public class UInfo {

    private String birthday="";
    private String gender="";
    private String allReaderWords="";
    private String allReaderTime="";
    private String motto="";

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getAllReaderWords() {
        return allReaderWords;
    }

    public void setAllReaderWords(String allReaderWords) {
        this.allReaderWords = allReaderWords;
    }

    public String getAllReaderTime() {
        return allReaderTime;
    }

    public void setAllReaderTime(String allReaderTime) {
        this.allReaderTime = allReaderTime;
    }

    public String getMotto() {
        return motto;
    }

    public void setMotto(String motto) {
        this.motto = motto;
    }
}
