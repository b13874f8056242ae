/*
 * Builds a response that lists chapters by name and size, alongside a last-chapter index. Callers
 * append entries through add, which wraps each name and size pair in an inner Chapter object. The
 * list keeps insertion order and allows duplicates.
 */
package com.dalvorio.source.service.web.response;

import java.util.ArrayList;
import java.util.List;

public class ChapterResponse {
    /**
     * Package-private; stays 0 when never set.
     */
    int lastChapter;

    List<Chapter> chapters = new ArrayList<>();

    public void add(String name, long size) {
        Chapter chapter = new Chapter();
        chapter.setName(name);
        chapter.setSize(size);
        chapters.add(chapter);
    }

    public List<Chapter> getChapters() {
        return chapters;
    }

    public int getLastChapter() {
        return lastChapter;
    }

    /**
     * Replaces the list reference, so later add calls append to the supplied list instead of the
     * original one.
     */
    public void setChapters(List<Chapter> chapters) {
        this.chapters = chapters;
    }

    public void setLastChapter(int lastChapter) {
        this.lastChapter = lastChapter;
    }

    /**
     * Non-static inner class, so each Chapter belongs to an enclosing ChapterResponse instance;
     * name starts empty and size starts at zero.
     */
    class Chapter {
        String name = "";

        long size;

        public String getName() {
            return name;
        }

        public long getSize() {
            return size;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setSize(long size) {
            this.size = size;
        }
    }
}
