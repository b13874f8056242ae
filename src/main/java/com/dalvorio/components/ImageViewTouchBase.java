/*
 * Displays a bitmap through two matrices, always applied base first, then supplementary. The base
 * matrix fits the bitmap into the view, and the supplementary one carries the user's zoom and pan.
 * Every change to the supplementary matrix goes through center(), which clamps it and hands the
 * result to the ImageView. Animated zooms and flings are runnables that repost themselves on one
 * handler, and resetPanning cancels them all, so starting one stops any other.
 */
package com.dalvorio.components;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that shows its bitmap fitted to the view (the base matrix) and zoomed and panned on
 * top of that (the supplementary matrix). getScale() is the zoom over the fitted size, so 1 is
 * the whole picture; panning keeps the picture against the edges, or centred where it is smaller
 * than the view.
 */
@SuppressLint("AppCompatCustomView")
public class ImageViewTouchBase extends ImageView {
    protected Matrix baseMatrix = new Matrix();
    protected Matrix suppMatrix = new Matrix();
    private final Matrix displayMatrix = new Matrix();
    private final float[] matrixValues = new float[9];
    protected Bitmap bitmapDisplayed;
    /** True once the base matrix was fitted to this view's laid-out size. */
    protected boolean hasFrame;
    protected float maxZoom = 1F;
    /**
     * new Handler() binds to the looper of the thread that builds the view, so animation frames
     * run on that thread.
     */
    protected final Handler handler = new Handler();

    public ImageViewTouchBase(Context context) {
        super(context);
        init();
    }

    public ImageViewTouchBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    protected void init() {
        setScaleType(ScaleType.MATRIX);
    }

    /** Called after each change of getScale(). */
    protected void onScaleChanged(float scale) {
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Fitting needs a laid-out width (right > left). suppMatrix is kept, so a resize refits
        // the picture without dropping the zoom.
        if (bitmapDisplayed != null && right > left && (changed || !hasFrame)) {
            fitBaseMatrix();
            center();
        }
    }

    /** Shows bitmap; resetSupp drops the zoom and pan of the previous one. */
    public void setImageBitmap(Bitmap bitmap, boolean resetSupp) {
        super.setImageBitmap(bitmap);
        bitmapDisplayed = bitmap;
        // Without resetSupp the old zoom and pan carry over, and center() clamps them against the
        // new bitmap.
        if (resetSupp) suppMatrix.reset();
        baseMatrix.reset();
        // Before the first layout the width is 0, so the base matrix stays identity until onLayout
        // fits it.
        if (bitmap != null && getWidth() > 0) fitBaseMatrix();
        maxZoom = computeMaxZoom();
        center();
        onScaleChanged(getScale());
    }

    public Bitmap getDisplayBitmap() {
        return bitmapDisplayed;
    }

    public float getScale() {
        suppMatrix.getValues(matrixValues);
        return matrixValues[Matrix.MSCALE_X];
    }

    /** Four times the zoom at which one bitmap pixel fills one view pixel, at least 1. */
    public float getMaxZoom() {
        return maxZoom;
    }

    /** Zooms to scale (over the fitted size) around the view point (centerX, centerY). */
    public void zoomTo(float scale, float centerX, float centerY) {
        // Example: at scale 2, zoomTo(3, x, y) post-scales by 1.5 about (x, y). center() may then
        // pull the picture back against the edges.
        float delta = scale / getScale();
        suppMatrix.postScale(delta, delta, centerX, centerY);
        center();
        onScaleChanged(getScale());
    }

    /** Zooms to scale around the view point (x, y), animated over durationMs. */
    public void zoomToPoint(final float scale, final float x, final float y, final float durationMs) {
        resetPanning();
        final float startScale = getScale();
        final long start = SystemClock.uptimeMillis();
        handler.post(new Runnable() {
            @Override
            public void run() {
                float t = Math.min(1F, (SystemClock.uptimeMillis() - start) / durationMs);
                zoomTo(startScale + (scale - startScale) * t, x, y);
                if (t < 1F) handler.post(this);
            }
        });
    }

    /** Pans the picture by (dx, dy) view pixels, as far as its edges allow. */
    public void scrollBy(float dx, float dy) {
        suppMatrix.postTranslate(dx, dy);
        center();
    }

    /** Pans on from a fling at (velocityX, velocityY) pixels a second, slowing to a stop over durationMs. */
    public void fling(final float velocityX, final float velocityY, final int durationMs) {
        resetPanning();
        final long start = SystemClock.uptimeMillis();
        handler.post(new Runnable() {
            float done;

            @Override
            public void run() {
                float t = Math.min(1F, (float) (SystemClock.uptimeMillis() - start) / durationMs);
                // ease out: the distance covered so far, as a part of the whole run's distance
                float part = 1F - (1F - t) * (1F - t);
                // Only the growth of part since the last frame is scrolled, so the pieces add up
                // to the whole distance however many frames run.
                float step = part - done;
                done = part;
                // This is half the duration in seconds, because a speed falling evenly from the
                // fling velocity to zero covers velocity × duration ÷ 2. Example: 2000 px/s over
                // 500 ms moves 500 px in all, and 375 px of that (part 0.75) in the first 250 ms.
                float total = durationMs / 2000F;
                scrollBy(velocityX * total * step, velocityY * total * step);
                if (t < 1F) handler.post(this);
            }
        });
    }

    /** Stops a running fling or animated zoom. */
    public void resetPanning() {
        // Removes everything queued on handler, including anything a subclass posted to it.
        handler.removeCallbacksAndMessages(null);
    }

    private void fitBaseMatrix() {
        float viewWidth = getWidth(), viewHeight = getHeight();
        float w = bitmapDisplayed.getWidth(), h = bitmapDisplayed.getHeight();
        // The smaller ratio keeps the whole bitmap visible. Example: a 1000×1000 bitmap in a
        // 1080×1920 view scales by 1.08 and moves down (1920 − 1080) / 2 = 420 px to centre it.
        float scale = Math.min(viewWidth / w, viewHeight / h);
        baseMatrix.reset();
        baseMatrix.postScale(scale, scale);
        baseMatrix.postTranslate((viewWidth - w * scale) / 2F, (viewHeight - h * scale) / 2F);
        hasFrame = true;
        maxZoom = computeMaxZoom();
    }

    private float computeMaxZoom() {
        if (bitmapDisplayed == null || getWidth() <= 0 || getHeight() <= 0) return 1F;
        float fw = (float) bitmapDisplayed.getWidth() / getWidth();
        float fh = (float) bitmapDisplayed.getHeight() / getHeight();
        // Example: a 2000×3000 bitmap in a 1000×1500 view gives ratios 2 and 2, so maxZoom is 8. A
        // bitmap smaller than the view still gets at least 1.
        return Math.max(1F, Math.max(fw, fh) * 4);
    }

    /** Keeps the picture against the view's edges, or centred on an axis where it is smaller. */
    private void center() {
        if (bitmapDisplayed != null) {
            displayMatrix.set(baseMatrix);
            displayMatrix.postConcat(suppMatrix);
            RectF rect = new RectF(0, 0, bitmapDisplayed.getWidth(), bitmapDisplayed.getHeight());
            displayMatrix.mapRect(rect);
            suppMatrix.postTranslate(shift(rect.left, rect.right, getWidth()), shift(rect.top, rect.bottom, getHeight()));
        }
        displayMatrix.set(baseMatrix);
        displayMatrix.postConcat(suppMatrix);
        setImageMatrix(displayMatrix);
    }

    private static float shift(float start, float end, int size) {
        // Example: size 1000 and a picture from 100 to 700 (600 wide) give a shift of (1000 − 600)
        // / 2 − 100 = 100, so the picture lands at 200–800.
        if (end - start < size) return (size - (end - start)) / 2F - start;
        // A larger picture is pulled back only when a gap shows. A left edge at 50 shifts by −50,
        // and a right edge at 950 in a 1000 view shifts by +50.
        if (start > 0) return -start;
        if (end < size) return size - end;
        return 0;
    }
}
