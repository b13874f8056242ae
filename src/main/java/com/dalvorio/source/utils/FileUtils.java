/*
 * Writes files directly as UTF-8 text or raw bytes, creating missing parent folders first.
 * Appending, reading and deleting are passed on to FileUtils2. Callers reach the methods
 * statically or through INSTANCE.
 */
package com.dalvorio.source.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import com.brirator.aaa.FileUtils2;

public class FileUtils {
    /** The one instance, for callers written against the Kotlin object. */
    public static final FileUtils INSTANCE = new FileUtils();

    public static boolean exist(String path) {
        return new File(path).exists();
    }

    public static void writeText(String path, String text) {
        // The text is always encoded as UTF-8, whatever the platform default.
        writeBytes(path, text.getBytes(StandardCharsets.UTF_8));
    }

    //写入文件，目录不存在时先建目录
    public static void writeBytes(String path, byte[] bytes) {
        File file = new File(path);
        // A bare file name has no parent, so nothing is created for it.
        if (file.getParentFile() != null) file.getParentFile().mkdirs();
        // An existing file is truncated and replaced, not appended to.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        } catch (Exception e) {
            // the callers show no error; nothing is written
        }
    }

    public static boolean appendText(String path, String text) {
        return FileUtils2.appendText(path, text);
    }

    /** The file's UTF-8 text; null when it is missing or can't be read. */
    public static String readText(String path) {
        return FileUtils2.readText(path);
    }

    public static boolean delete(String path) {
        return FileUtils2.deleteFile(path);
    }
}
