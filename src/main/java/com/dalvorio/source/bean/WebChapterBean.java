/*
 * Holds one page of chapter results, either a URL whose chapters are still to be loaded or a
 * chapter list with the URLs of further pages; each constructor fills only its own fields and
 * leaves the rest null.
 */
package com.dalvorio.source.bean;

import java.util.LinkedHashSet;
import java.util.List;

public class WebChapterBean {

    private String url;
    private List<BookChapter> data;
    private LinkedHashSet<String> nextUrlList;

    public WebChapterBean(String url){
        this.url = url;
    }

    public List<BookChapter> getData() {
        return data;
    }

    public LinkedHashSet<String> getNextUrlList() {
        return nextUrlList;
    }

    public String getUrl() {
        return url;
    }

    /**
     * True only while data is null, so an empty list passed to setData counts as data.
     */
    public boolean noData() {
        return data == null;
    }

    public void setData(List<BookChapter> data) {
        this.data = data;
    }

    public WebChapterBean(List<BookChapter> data, LinkedHashSet<String> nextUrlList){
        this.data = data;
        this.nextUrlList = nextUrlList;
    }
}
