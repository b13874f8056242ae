/*
 * Decodes an image file on whatever thread runs this task, then posts to the holder's imageView so
 * the bitmap is set and the view made visible on that view's UI thread.
 */
package com.rentetro.ads;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

/**
 * 解码图片文件并在视图上显示
 */
public class CoverImageLoader implements Runnable {
    public final CoverView holder;
    public final String imagePath;

    public CoverImageLoader(final CoverView holder, final String imagePath) {
        this.holder = holder;
        this.imagePath = imagePath;
    }

    @Override
    public void run() {
        // BitmapFactory.decodeFile returns null when the file is missing or undecodable; the view
        // then receives a null bitmap but is still made visible.
        final Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
        holder.imageView.post(new Runnable() {
            @Override
            public void run() {
                holder.imageView.setImageBitmap(bitmap);
                holder.imageView.setVisibility(View.VISIBLE);
            }
        });
    }
}
