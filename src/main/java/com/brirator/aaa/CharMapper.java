/*
 * A single method that maps one char to another.
 */
package com.brirator.aaa;

/** Maps one char to another. */
public interface CharMapper {
    char map(char c);
}
