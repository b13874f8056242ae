/*
 * Plain holder naming the source behind a DiscoveryBean; groupTag is the key under which
 * SourceController.getBookSourceByUrl loads that source, so it leads back to the stored
 * BookSource.
 */
package com.dalvorio.source.bean;

/**
 * The source that a discovery list belongs to: its name and URL (groupTag).
 */
public class DiscoveryKindGroupBean {
    private String sourceName;
    private String groupTag;

    public String getSourceName() {
        return sourceName;
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    public String getGroupTag() {
        return groupTag;
    }

    public void setGroupTag(String groupTag) {
        this.groupTag = groupTag;
    }
}
