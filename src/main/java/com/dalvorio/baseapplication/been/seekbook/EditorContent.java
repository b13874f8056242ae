/*
 * Holds one item of editor content as a plain mutable data holder. It has an int type plus string
 * fields for path, content, imgUrl, imgDes and the bookIc, bookAuthor, bookName and bookId
 * details, each with its own getter and setter. No method checks or links the fields, so which
 * fields are filled for a given type is decided entirely by callers.
 */
package com.dalvorio.baseapplication.been.seekbook;

/**
 * 文件组合
 */

public class EditorContent {

    /**
     * type : 0
     * path :
     * content :
     * imgUrl :
     * imgDes :
     * bookIc :
     * bookAuthor :
     * bookName :
     * bookId :
     */

    private int type;
    private String path;
    private String content;
    private String imgUrl;

    /**
     * The accessors sit above the field they use; field order does not matter in Java, and the
     * initialiser below still runs before any constructor body.
     */
    public String getIdentifyResult() {
        return identifyResult;
    }

    public void setIdentifyResult(String identifyResult) {
        this.identifyResult = identifyResult;
    }

    /**
     * The only field given a starting value, so getIdentifyResult returns an empty string rather
     * than null on a fresh object; setIdentifyResult can still store null.
     */
    private String identifyResult="";
    private String imgDes;
    private String bookIc;
    private String bookAuthor;
    private String bookName;
    private String bookId;

    /**
     * Reads 0 until setType is called, because int fields default to zero.
     */
    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public String getImgDes() {
        return imgDes;
    }

    public void setImgDes(String imgDes) {
        this.imgDes = imgDes;
    }

    public String getBookIc() {
        return bookIc;
    }

    public void setBookIc(String bookIc) {
        this.bookIc = bookIc;
    }

    public String getBookAuthor() {
        return bookAuthor;
    }

    public void setBookAuthor(String bookAuthor) {
        this.bookAuthor = bookAuthor;
    }

    public String getBookName() {
        return bookName;
    }

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }
}
