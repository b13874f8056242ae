/*
 * Creates a file together with any missing parent folders.
 */
package com.dranemex.core.internal;

import java.io.File;
import java.io.IOException;

/**
 * File helpers of the SDK.
 */
public class FileUtil {

    /**
     * Creates the file and its missing parent folders.
     */
    public static void createFile(File file) throws IOException {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) parent.mkdirs();
        // An existing file is left untouched, because createNewFile does not overwrite.
        file.createNewFile();
    }
}
