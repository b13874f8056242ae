package com.dalvorio.source.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

public class FileUtils {

    public static boolean exist(String path) {
        return new File(path).exists();
    }

    public static void writeText(String path, String text) {
        writeBytes(path, text.getBytes(StandardCharsets.UTF_8));
    }

    //写入文件，目录不存在时先建目录
    public static void writeBytes(String path, byte[] bytes) {
        File file = new File(path);
        if (file.getParentFile() != null) file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        } catch (Exception e) {
            // the callers show no error; nothing is written
        }
    }
}
