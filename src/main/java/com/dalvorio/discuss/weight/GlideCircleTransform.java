package com.dalvorio.discuss.weight;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.brirator.aaa.c5;
import com.brirator.aaa.g4;
import com.brirator.aaa.i8;
import com.brirator.aaa.o5;
import com.brirator.aaa.s5;

public class GlideCircleTransform implements c5<Bitmap> {

    private s5 mBitmapPool;

    public GlideCircleTransform(Context context){
        this(g4.o(context).r());
    }

    public GlideCircleTransform(s5 pool){
        this.mBitmapPool = pool;
    }

    @Override
    public o5<Bitmap> transform(o5<Bitmap> resource, int outWidth, int outHeight) {
        Bitmap source = resource.get();
        // The circle diameter is the shorter side; a 200x100 source gives size 100 with offsets 50
        // and 0.
        int size = Math.min(source.getWidth(), source.getHeight());

        // offsets that center the square crop inside the source
        int width = (source.getWidth() - size) / 2;
        int height = (source.getHeight() - size) / 2;

        // A pooled bitmap of the same size and config is reused when available; otherwise a new
        // one is allocated.
        Bitmap bitmap = mBitmapPool.get(size, size, Bitmap.Config.ARGB_8888);
        if (bitmap == null){
            bitmap = Bitmap.createBitmap(size,size,Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        BitmapShader bitmapShader = new BitmapShader(source, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP);

        // Shifting the shader by the negative offsets moves the centered square to the canvas
        // origin; a square source needs no shift.
        if (width != 0 || height != 0){
            Matrix matrix = new Matrix();
            matrix.setTranslate(-width,-height);
            bitmapShader.setLocalMatrix(matrix);
        }

        paint.setShader(bitmapShader);
        paint.setAntiAlias(true);

        float r = size / 2f;
        canvas.drawCircle(r,r,r,paint);

        return i8.b(bitmap,mBitmapPool );
    }

    @Override
    public String getId() {
        // A fixed string, identical for every instance.
        return "CropCircleTransformation()";
    }
}
