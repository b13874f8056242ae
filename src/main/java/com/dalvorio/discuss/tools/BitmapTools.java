/*
 * Shrinks an image file by a power-of-two sample size and writes it as a JPEG next to the source,
 * returning the new path or null.
 */
package com.dalvorio.discuss.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileOutputStream;

public class BitmapTools {

    /**
     * 把图片缩到长边不超过 1920 像素、存为质量 80 的 JPEG（同目录，文件名加 _c.jpg），返回新文件；失败时为 null
     */
    public static String compress(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        // Doubles the sample size until the long side divided by it is at most 1920. For example,
        // a 5000×3000 photo goes 1→2→4 and decodes at 1250×750. When the bounds can't be read the
        // loop doesn't run.
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > 1920)
            options.inSampleSize *= 2;
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        // If decoding fails, null comes back before any output file is created.
        if (bitmap == null) return null;
        // The suffix is appended to the whole path, so photo.png becomes photo.png_c.jpg.
        String out = path + "_c.jpg";
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
            return out;
        } catch (Exception e) {
            return null;
        } finally {
            // Recycles the bitmap on both the success and the failure path, after the return value
            // is chosen.
            bitmap.recycle();
        }
    }
}
