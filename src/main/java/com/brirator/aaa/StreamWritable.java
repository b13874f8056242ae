/*
 * Declares one method that writes an object's content to a given OutputStream and lets IOException
 * propagate.
 */
package com.brirator.aaa;

import java.io.IOException;
import java.io.OutputStream;

public interface StreamWritable {
    void write(OutputStream os) throws IOException;
}
