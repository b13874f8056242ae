/*
 * Draws a scroll view whose content can be shifted by an offset, clipped to a horizontal band, and
 * layered with a page overlay and an edge shadow. The clip band and page direction are static, so
 * one call to setClipAndDirection affects every instance. dispatchDraw compares the view with
 * AppConfig.primaryScrollView and AppConfig.secondaryScrollView to decide what each one draws.
 * Only the primary view resizes the shared text cache, applies the clip, and draws the overlay
 * when there is no offset.
 */
package com.dalvorio.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

import com.brirator.aaa.AppConfig;
import com.xueyue.shuban.R;

public class ScrollView2 extends ScrollView {
    /**
     * Translation applied to the children and the overlay while either value is non-zero; set
     * through setOffset.
     */
    float offsetX = 0, offsetY = 0;
    public boolean countFrames = false;
    public long lastDrawTime;
    public int drawCount = 0;
    public boolean drawDisabled=false;

    /**
     * Adds getScrollY because the canvas is already scrolled, which places the overlay relative to
     * the visible area. save and restore keep this translation from reaching the child drawing
     * that follows.
     */
    private void drawOffsetLayer(Canvas canvas) {
        canvas.save();
        canvas.translate(offsetX, getScrollY() + offsetY);
        AppConfig.drawPageOverlay(canvas);
        canvas.restore();
    }

    /**
     * Static and shared by all instances; both clip values at 0 means no clipping.
     */
    static int pageDirection = 0;
    static int clipLeft = 0, clipRight = 0;

    Bitmap cacheBitmap;

    Drawable shadowDrawable;

    private void drawShadow(Canvas canvas, int directX, int dirY) {
        // The shadow is 20 dp wide on densities above 2, otherwise 15 dp. The drawable is loaded
        // once per instance.
        int sh = AppConfig.getDensity() > 2 ? 20 : 15;
        sh = AppConfig.dpToPx(sh);
        if (shadowDrawable == null)
            shadowDrawable = getContext().getResources().getDrawable(R.drawable.shadow_l2);
        // The shadow strip starts at directX, is sh pixels wide, and spans the full view height
        // from dirY.
        shadowDrawable.setBounds(directX, dirY, directX + sh, dirY + getHeight());
        shadowDrawable.draw(canvas);
    }

    public static void setClipAndDirection(int clipLeft, int clipRight, int direction) {
        ScrollView2.clipLeft = clipLeft;
        ScrollView2.clipRight = clipRight;
        ScrollView2.pageDirection = direction;
    }

    public ScrollView2(Context context) {
        super(context);
    }

    public ScrollView2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollView2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
    }

    @Override
    protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        // Reports focus as taken without passing it to any child.
        return true;
    }

    /**
     * postInvalidate is used when postInvalidate is true; otherwise invalidate redraws directly.
     */
    public void setOffset(float x, float y, boolean postInvalidate) {
        offsetX = x;
        offsetY = y;
        if (postInvalidate)
            postInvalidate();
        else
            invalidate();
    }

    Rect scrollBounds;

    @Override
    protected void dispatchDraw(final Canvas canvas) {
        // When drawDisabled is set, children, overlay, clip and shadow are all skipped for this
        // frame.
        if (drawDisabled)
            return;

        if (countFrames)
            drawCount++;
        // If the shared cache is shorter than the primary view, it is resized to twice the view
        // height. For example, a view of 1000 px and a cache of 800 px gives a cache of 2000 px.
        if (this == AppConfig.primaryScrollView && AppConfig.txtCache.getHeight() < getHeight()) {
            AppConfig.log("--------------txtCache height:" + AppConfig.txtCache.getHeight() + " sv height:" + getHeight());
            AppConfig.setViewHeight(AppConfig.txtCache, 2 * getHeight());
        }
        // The clip applies only to the primary view. It runs from clipLeft to clipRight
        // horizontally and down to the cache height vertically.
        final boolean isClipped = clipLeft != 0 || clipRight != 0;
        if (isClipped && this == AppConfig.primaryScrollView)
            canvas.clipRect(clipLeft, 0, clipRight, AppConfig.txtCache.getHeight());
        // With an offset, every instance draws the overlay and then its children shifted by the
        // same amount. Without one, only the primary view draws the overlay.
        if (offsetX != 0 || offsetY != 0) {
            drawOffsetLayer(canvas);
            canvas.save();
            canvas.translate(offsetX, offsetY);
            super.dispatchDraw(canvas);
            canvas.restore();
        } else {
            if (this == AppConfig.primaryScrollView)
                drawOffsetLayer(canvas);
            super.dispatchDraw(canvas);
        }

        // A shadow is drawn only when the flip mode is 6. The primary view draws it at clipLeft
        // for direction -1, and the secondary view draws it at clipRight for direction 1.
        if (isClipped) {
            int state = AppConfig.useSecondaryFlipMode() ? AppConfig.secondaryFlipMode : AppConfig.flipMode;
            //will draw shadow
            if (this == AppConfig.primaryScrollView && ScrollView2.pageDirection == -1 && state == 6)
                drawShadow(canvas, clipLeft, getScrollY());
            if (this == AppConfig.secondaryScrollView && ScrollView2.pageDirection == 1 && state == 6)
                drawShadow(canvas, clipRight, getScrollY());
        }
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        // While forceChildRedraw is set and the view has a width, each child is invalidated on
        // every draw. The overlay view is also invalidated when it holds items, which keeps frames
        // coming.
        if (AppConfig.forceChildRedraw) {
            if (getWidth() > 0 && AppConfig.overlayView != null) {
                child.invalidate();
                if (AppConfig.overlayView.items.size() > 0)
                    AppConfig.overlayView.invalidate();
            }
        }
        return super.drawChild(canvas, child, drawingTime);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

    }

    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(x, y);
    }

}
