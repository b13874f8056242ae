/*
 * Mutable holder for a book-related web service event, with a start flag plus cache path, file
 * name and favorite strings; each string starts empty, so getters return null only after a setter
 * stores null.
 */
package com.dalvorio.source.service.web.event;

public class WebServicerBookEvent {

    /**
     * Starts as true, so isStart reports true until setStart(false) is called.
     */
    private boolean start = true;

    private String cachePath = "";

    private String fileName = "";

    private String favorite = "";

    public String getCachePath() {
        return cachePath;
    }

    public String getFavorite() {
        return favorite;
    }

    public String getFileName() {
        return fileName;
    }

    public boolean isStart() {
        return start;
    }

    public void setCachePath(String cachePath) {
        this.cachePath = cachePath;
    }

    public void setFavorite(String favorite) {
        this.favorite = favorite;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setStart(boolean start) {
        this.start = start;
    }
}
