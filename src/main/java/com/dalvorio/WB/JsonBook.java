/*
 * Plain holder for one book entry and its source, flagged selected by default.
 */
package com.dalvorio.WB;

public class JsonBook {
    public String bookName;
    public String bookUrl;
    public String author;
    public String description;
    public String coverUrl;
    public String sourceUrl;
    public String sourceName;

    public boolean selected = true;
}
