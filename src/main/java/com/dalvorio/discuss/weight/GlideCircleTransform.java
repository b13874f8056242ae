/*
 * Glide 3 style Transformation that crops a bitmap to its centred square and draws it as an
 * anti-aliased circle, reusing a bitmap from Glide's pool when one is available.
 */
package com.dalvorio.discuss.weight;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;

public class GlideCircleTransform implements Transformation<Bitmap> {

    private BitmapPool mBitmapPool;

    public GlideCircleTransform(Context context){
        this(Glide.get(context).getBitmapPool());
    }

    public GlideCircleTransform(BitmapPool pool){
        this.mBitmapPool = pool;
    }

    @Override
    public Resource<Bitmap> transform(Resource<Bitmap> resource, int outWidth, int outHeight) {
        Bitmap source = resource.get();
        // The output size comes only from the source; outWidth and outHeight do not affect it.
        int size = Math.min(source.getWidth(), source.getHeight());

        // offsets that center the square crop inside the source
        int width = (source.getWidth() - size) / 2;
        int height = (source.getHeight() - size) / 2;

        // Takes a recycled square bitmap from the pool and falls back to a new one when the pool
        // returns null.
        Bitmap bitmap = mBitmapPool.get(size, size, Bitmap.Config.ARGB_8888);
        if (bitmap == null){
            bitmap = Bitmap.createBitmap(size,size,Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        BitmapShader bitmapShader = new BitmapShader(source, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP);

        // Shifting the shader by the offsets centres the crop; for a 200x100 source, size is 100
        // and the offsets are 50 and 0, so the shader moves 50 pixels left.
        if (width != 0 || height != 0){
            Matrix matrix = new Matrix();
            matrix.setTranslate(-width,-height);
            bitmapShader.setLocalMatrix(matrix);
        }

        paint.setShader(bitmapShader);
        paint.setAntiAlias(true);

        // A circle with radius size/2 centred at (r, r) touches all four edges, e.g. r is 50 for a
        // 100 pixel square.
        float r = size / 2f;
        canvas.drawCircle(r,r,r,paint);

        // Wraps the result with the pool so that Glide can put it back when it is released.
        return BitmapResource.obtain(bitmap,mBitmapPool );
    }

    @Override
    public String getId() {
        // Glide 3 uses this id as part of its cache keys, so a change here changes which cached
        // results match.
        return "CropCircleTransformation()";
    }
}
