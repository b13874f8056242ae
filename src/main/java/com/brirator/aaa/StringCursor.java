/*
 * Walks one position index through a fixed string for hand-written parsing. The read methods
 * return the text they pass and stop on the terminating character, while skipPast moves one beyond
 * it. current and consume do not check bounds, so they need hasMore to be true.
 */
package com.brirator.aaa;

import java.io.EOFException;

/**
 * A String cursor, for parsing
 */
public class StringCursor {

    private int position;
    private String whitespace = " \n\r\t";
    public String buffer;

    public StringCursor(String _buffer) {
        buffer = _buffer;
    }

    public boolean hasMore() {
        return position < buffer.length();
    }

    public char current() {
        return buffer.charAt(position);
    }

    public char lookAhead(int offset) throws EOFException {
        // Returns char 0 instead of throwing when the offset runs off the end, so 0 also means
        // "past the end".
        if(position + offset >= buffer.length()) return 0;
        return buffer.charAt(position + offset);
    }

    public char consume() {
        return buffer.charAt(position++);
    }

    public void appendTo(StringBuilder accum, int len) {
        // StringBuilder.append(CharSequence, start, end) reads len as an end index. With position
        // 3 and len 5, characters 3 and 4 are appended, and the position does not move.
        accum.append(buffer, position, len);
    }

    public String readUntilChar(char terminChar) {
        int start = position;
        // If the terminator is never found, the rest of the buffer is returned and the position
        // ends at its length.
        while(position < buffer.length() && terminChar != buffer.charAt(position))
            position++;
        return buffer.substring(start, position);
    }

    public String readUntilAnyOf(String teminateChars) {
        int start = position;
        while(position < buffer.length() && teminateChars.indexOf(buffer.charAt(position)) < 0)
            position++;
        return buffer.substring(start, position);
    }

    public String readUntilWhitespace() {
        return readUntilAnyOf(whitespace);
    }

    public void skipPast(char ch) {
        while (position < buffer.length() && buffer.charAt(position++) != ch);
    }

    public void advance(int offset) {
        position += offset;
    }

    public void skipWhitespace() {
        while(position < buffer.length() && whitespace.indexOf(buffer.charAt(position)) >= 0) {
            position++;
        }
    }
}
