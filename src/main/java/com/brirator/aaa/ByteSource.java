/*
 * Declares random-access byte reading: open the source, then read bytes from a given position into
 * a buffer slice, and query the total size.
 */
package com.brirator.aaa;

import java.io.IOException;

public interface ByteSource {
   void open() throws IOException;

   int read(long offset, byte[] bytes, int offset2, int size) throws IOException;

   long size() throws IOException;
}
