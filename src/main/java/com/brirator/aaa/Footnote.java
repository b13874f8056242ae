/*
 * Plain holder of a note, with public fields set and read directly and never checked.
 */
package com.brirator.aaa;

/** A note of a book: its id (the link target), title and html content. */
public class Footnote {
    public String id;
    public String title;
    public String content;
}
