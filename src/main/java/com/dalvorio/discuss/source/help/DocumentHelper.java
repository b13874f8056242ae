/*
 * Reads a whole local file into memory and decodes it with the charset EncodingDetect picks from
 * those bytes.
 */
package com.dalvorio.discuss.source.help;

import androidx.documentfile.provider.DocumentFile;

import com.dalvorio.source.utils.EncodingDetect;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;

public class DocumentHelper {

    /**
     * The text of a local file, in the encoding it is written in; null when it can't be read.
     */
    public static String readString(DocumentFile file) {
        // The URI's path is opened as a plain file path, so only URIs whose path names a real file
        // can be read.
        try (InputStream in = new FileInputStream(file.getUri().getPath())) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            byte[] bytes = out.toByteArray();
            // Detection sees every byte of the file, and the resulting charset decodes them all.
            return new String(bytes, EncodingDetect.getJavaEncode(bytes));
        } catch (Exception e) {
            return null;
        }
    }
}
