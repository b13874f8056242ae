/*
 * Holds a flat set of public, mutable string, int and boolean settings with no logic of its own.
 * Callers read and write the fields directly and can take a copy with clone.
 */
package com.dalvorio.WB.collect;

import com.brirator.aaa.AppConfig;

public class CollectBean implements Cloneable{
    public String sourceName;
    public String author;
    public String bookName;
    public String coverUrl;
    public String state;
    public String description;
    public String latestDate;
    public String bookUrlFormat;
    public String keyEncode;
    public String bookUrlId;
    public int timeout;
    public String userAgent;
    public String chars;
    public String tags;

    public String searchUrl;
    public boolean searchIncludeAuthor;

    public boolean finished;

    public String commentAuthor;
    public String commentUrlTag;
    public String lcommentUrlTag;
    public String lcommentAuthor;
    public String lcommentTitle;

    public int step0_delay;
    public boolean step0_noscript;
    public int step1_delay;
    public boolean step1_noscript;

    public boolean commentUrlAtBack;
    public boolean lcommentUrlAtBack;

    public String commentStart;
    public String commentEnd;
    public String commentContent;
    public String commentDescription;
    public String bookStart;
    public String bookEnd;
    public boolean bookIsLComment;
    public String sectionHas;
    public boolean lcommentOnly;

    /**
     * Returns a field-by-field copy from Object.clone. Every field is a String, int or boolean, so
     * changing a field on the copy leaves the source unchanged. If cloning fails, the error is
     * logged and the same instance is returned, so callers then share one object.
     */
    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (Exception e) {
            AppConfig.logException(e);
            return this;
        }

    }
}
