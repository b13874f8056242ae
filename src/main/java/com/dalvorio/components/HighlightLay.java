/*
 * Shows a magnified crop of the page around a touch point in place of this layout's normal
 * content. highlight takes the stored snapshot, or a fresh screenshot if none, and crops a region
 * centred on the touch. It scales that region to fill the padded content area and draws it with a
 * border onto a cached bitmap. dispatchDraw paints that bitmap while it exists and otherwise draws
 * the children plus a thin frame. clearHighlight recycles the bitmap, which returns the view to
 * normal drawing.
 */
package com.dalvorio.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.dalvorio.seekbooks.ActivityTxt;
import com.brirator.aaa.AppConfig;
import com.brirator.aaa.FileUtils2;

public class HighlightLay extends DotLinearLayout {
    /**
     * Cached magnified image, created on the first highlight and reused until clearHighlight
     * empties it; dispatchDraw uses its emptiness to pick which mode to draw.
     */
    public Bitmap highlightBitmap;
    Canvas highlightCanvas;

    public HighlightLay(Context context) {
        super(context);
    }

    public HighlightLay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void highlight(MotionEvent ev) {
        ActivityTxt a = ActivityTxt.instance;
        if (a == null) return;

        // The X coordinate comes from the activity, not from ev.getX(), so the crop is centred in
        // screenshot coordinates.
        int offsetX = (int)a.getAbsoluteX(ev);
        int offsetY = (int) ev.getY();
        boolean fullSize = !FileUtils2.isEmpty(AppConfig.snapshot.bitmap);
        Bitmap bmp = fullSize ? AppConfig.snapshot.bitmap : a.captureScreenshot(false, false);
        if (FileUtils2.isEmpty(bmp)) return;

        int width = getWidth()-getPaddingLeft()-getPaddingRight();
        int height = getHeight()-getPaddingTop()-getPaddingBottom();
        // The crop is a fraction of the content area and is stretched back to full size. For a
        // 600x900 area: with the half-size option 300x450 is shown at 2x, and otherwise 400x600 is
        // shown at 1.5x.
        int hlWidth = AppConfig.halfSizeHighlight ? width/2 : width*2/3;
        int hlHeight = AppConfig.halfSizeHighlight ? height/2 : height*2/3;
        boolean needBG = fullSize;

        // Centred on the touch point; near an edge the rectangle can extend past the source
        // bitmap.
        Rect src = new Rect(offsetX-hlWidth/2, offsetY-hlHeight/2, offsetX+hlWidth/2, offsetY+hlHeight/2);
        Rect dst = new Rect(0, 0, width, height);

        if (FileUtils2.isEmpty(highlightBitmap)) {
            highlightBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            highlightCanvas = new Canvas(highlightBitmap);
        }

        // The background is painted only on the stored-snapshot path, before the crop is drawn
        // over it.
        if (needBG) AppConfig.drawBackground(highlightCanvas);
        highlightCanvas.drawBitmap(bmp, src, dst, null);

        int bw = AppConfig.dp(1.0F); //border width
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(bw);
        paint.setColor(AppConfig.isColorSet(AppConfig.highlightColor) ? AppConfig.highlightColor : 0x33333333); //border color
        highlightCanvas.drawRect(dst, paint);

        paint.setColor(0x11333333); //inner border color
        // Inset by one border width so the faint inner line sits just inside the outer border.
        Rect dst2 = new Rect(dst.left + bw, dst.top + bw, dst.right - bw, dst.bottom - bw);
        highlightCanvas.drawRect(dst2, paint);
        // The redraw is posted rather than done directly, so highlight does not have to run on the
        // UI thread.
        postInvalidate();
    }

    public void clearHighlight() {
        FileUtils2.recycleBitmap(highlightBitmap);
        highlightBitmap = null;
        highlightCanvas = null;
        postInvalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // With no highlight bitmap the children are drawn normally, and the frame is added when
        // highlighting is enabled.
        if (FileUtils2.isEmpty(highlightBitmap)) {
            super.dispatchDraw(canvas);

            if (AppConfig.isHighlightEnabled()) {
                Paint paint = new Paint();
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(AppConfig.dp(1.0F));
                paint.setColor(0xcceeeeee);

                int w = getWidth();
                int h = getHeight();
                int paddingLeft = getPaddingLeft()-AppConfig.dp(1.0F);
                int paddingRight = getPaddingRight()-AppConfig.dp(1.0F);
                int paddingTop = getPaddingTop()-AppConfig.dp(1.0F);
                int paddingBottom = getPaddingBottom()-AppConfig.dp(1.0F);
                // Only the top, left and right edges are drawn; there is no bottom line.
                canvas.drawLine(paddingLeft, paddingTop, w-paddingRight, paddingTop, paint);
                canvas.drawLine(paddingLeft, paddingTop, paddingLeft, h-paddingBottom, paint);
                canvas.drawLine(w-paddingRight, paddingTop , w-paddingRight, h-paddingBottom, paint);
            }
        } else {
            // Drawn at the padding offset, because the bitmap covers only the padded content area.
            canvas.drawBitmap(highlightBitmap, getPaddingLeft(), getPaddingTop(), null);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
    }
}
