/*
 * Plain holder for one discovery entry; kindUrl is a ruleFindUrl page URL, which may hold the
 * searchPage placeholder that AnalyzeRule.getPageUrl fills with a page number.
 */
package com.dalvorio.source.bean;

/**
 * One entry of a source's discovery list (ruleFindUrl): its name, the page URL and the source URL (tag).
 */
public class DiscoveryKindBean {
    private String kindName;
    private String kindUrl;
    /**
     * The same source URL as the group's groupTag.
     */
    private String tag;

    public String getKindName() {
        return kindName;
    }

    public void setKindName(String kindName) {
        this.kindName = kindName;
    }

    public String getKindUrl() {
        return kindUrl;
    }

    public void setKindUrl(String kindUrl) {
        this.kindUrl = kindUrl;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
}
