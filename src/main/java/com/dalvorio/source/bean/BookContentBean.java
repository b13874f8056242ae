/*
 * Holder for a chapter's text as getContent builds it, with non-empty pages separated by one
 * newline.
 */
package com.dalvorio.source.bean;

/**
 * The text of one chapter, all its pages joined.
 */
public class BookContentBean {
    private String durChapterContent;

    public String getDurChapterContent() {
        return durChapterContent;
    }

    public void setDurChapterContent(String durChapterContent) {
        this.durChapterContent = durChapterContent;
    }
}
