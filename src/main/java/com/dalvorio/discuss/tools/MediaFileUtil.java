/*
 * Decides by reading only the header bounds, so no pixel memory is allocated.
 */
package com.dalvorio.discuss.tools;

import android.graphics.BitmapFactory;

public class MediaFileUtil {

    /**
     * 文件内容是否为图片（按文件头解码出尺寸判断，不看扩展名）
     */
    public static boolean isImageFileType(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // A missing or undecodable file leaves the sizes non-positive, which gives false.
        return options.outWidth > 0 && options.outHeight > 0;
    }
}
