/*
 * Static file helpers: one deletes a file at a given path after checking that the path is
 * non-empty and that the file exists, and the other reads a bundled asset as UTF-8 text.
 */
package com.dalvorio.baseapplication.tools;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import com.dalvorio.wwtools.tools.LogTools;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

public class FileTools {
    /**
     * Returns false for an empty path or a missing file; otherwise returns whatever File.delete
     * reports. Every branch logs.
     */
    public static boolean delete(String filename){
        if(TextUtils.isEmpty(filename)){
            LogTools.H("要删除的文件不存在");
            return false;
        }
        File fileDB = new File(filename);
        if (!fileDB.exists()) {
            LogTools.H("要删除的文件不存在2");
            return false;
        }
        boolean isDelete = fileDB.delete();
        LogTools.H("文件本删除");
        return isDelete;

    }
    
    public static String getAssetsJson(Context context,String fileName) {
        //将json数据变成字符串
        StringBuilder stringBuilder = new StringBuilder();
        //获取assets资源管理器
        AssetManager assetManager = context.getAssets();
        //通过管理器打开文件并读取
        try {
            BufferedReader bf = new BufferedReader(new InputStreamReader(
                    assetManager.open(fileName), "utf-8"));
            String line;
            // Lines are appended without their line breaks, so multi-line text becomes one joined
            // string.
            while ((line = bf.readLine()) != null) {
                stringBuilder.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return stringBuilder.toString();
    }
}
