/*
 * Carries four string fields through plain getters and setters, with no parsing of their contents.
 */
package com.dalvorio.baseapplication.been.account;

public class AttenKeepLikes {
    /**
     * Every field starts as an empty string, so a getter returns "" rather than null until a
     * setter stores null. The setters accept any value without trimming or checking it.
     */
    private String keepIdStr="";
    private String attNameStr ="";//关注的名字的字符
    private String likeIdStr ="";
    private String attIdStr="";


    public String getAttIdStr() {
        return attIdStr;
    }

    public String getAttNameStr() {
        return attNameStr;
    }

    public String getKeepIdStr() {
        return keepIdStr;
    }

    public String getLikeIdStr() {
        return likeIdStr;
    }

    public void setAttIdStr(String attIdStr) {
        this.attIdStr = attIdStr;
    }

    public void setAttNameStr(String attNameStr) {
        this.attNameStr = attNameStr;
    }

    public void setKeepIdStr(String keepIdStr) {
        this.keepIdStr = keepIdStr;
    }

    public void setLikeIdStr(String likeIdStr) {
        this.likeIdStr = likeIdStr;
    }
}
