/*
 * Holds a group name and its sources. It has only setters, so its field names are what a
 * reflective JSON writer such as Gson emits as keys.
 */
package com.dalvorio.source.service.web.response;

import com.dalvorio.source.bean.BookSource;

import java.util.List;

/**
 * A named group of book sources, as /getBookSource lists them.
 */
public class BookSourceAll {
    String name;

    List<BookSource> list;

    public void setList(List<BookSource> list) {
        this.list = list;
    }

    public void setName(String name) {
        this.name = name;
    }
}
