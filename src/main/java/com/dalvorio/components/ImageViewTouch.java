/*
 * Adds touch gestures to the image view: pinch zoom, double-tap zoom steps, drag panning, and
 * flings that either pan or go to a listener. onTouchEvent feeds each event to the scale detector
 * first. It passes the event to the gesture detector only while no pinch is in progress, so
 * panning and pinching never act together. currentScale is the shared zoom value that the pinch
 * and double-tap handlers build on. onScaleChanged keeps it in step with outside scale changes
 * except during a pinch.
 */
package com.dalvorio.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;

import com.brirator.aaa.AppConfig;

public class ImageViewTouch extends ImageViewTouchBase {
    /**
     * Lower clamp for pinch zoom, which lets the image shrink below its fitted size.
     */
    static final float MIN_SCALE = 0.7f;

    protected ScaleGestureDetector scaleDetector;

    protected GestureDetector gestureDetector;
    protected GestureListener gestureListener;
    protected ScaleListener scaleListener;

    protected int touchSlop;
    protected float currentScale;
    protected float midScale;
    protected boolean isScaling;
    static final float MAX_SCALE_FACTOR = (float)8.0;
    /**
     * When set, fast horizontal flings at low zoom go here instead of panning the image.
     */
    public  FlingListener flingListener;
    public  interface FlingListener {
        void afterFling(float velocityX, float velocityY);
    }

    public ImageViewTouch(Context context) {
        super(context);
    }

    public ImageViewTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void init() {
        super.init();

        touchSlop = ViewConfiguration.getTouchSlop();

        gestureListener = new GestureListener();
        scaleListener   = new ScaleListener();

        scaleDetector   = new ScaleGestureDetector(getContext(), scaleListener);
        // The final true asks the detector to ignore multitouch, which keeps two-finger input out
        // of taps, scrolls and flings.
        gestureDetector = new GestureDetector(getContext(), gestureListener, null, true);

        currentScale = 1F;
    }

    @Override
    protected void onScaleChanged(float scale) {
        super.onScaleChanged(scale);
        // During a pinch, onScale manages currentScale itself, so outside updates are skipped to
        // keep the pinch base stable.
        if (!scaleDetector.isInProgress()) currentScale = scale;
    }

    public MotionEvent lastEvent;
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A copy is kept because the framework may reuse the event object after this call returns.
        lastEvent = MotionEvent.obtain(event);
        scaleDetector.onTouchEvent(event);

        if (!scaleDetector.isInProgress()) gestureDetector.onTouchEvent(event);

        int action = event.getAction();
        int state = action & MotionEvent.ACTION_MASK;

        switch (state) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // Each new finger clears the pinch flag, so a long press can fire again after a
                // finished pinch.
                isScaling = false;
                resetPanning();
                break;
        }

        // Always true, so the view keeps receiving the rest of each gesture.
        return true;
    }

    @Override
    public void setImageBitmap(Bitmap bitmap, boolean resetSupp) {
        // The frame flag is cleared before the base class loads the new bitmap.
        hasFrame = false;
        super.setImageBitmap(bitmap, resetSupp);

        midScale = getMaxZoom() / 2;
    }

    class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return performClick() ? true : super.onSingleTapConfirmed(e);
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Zoom steps cycle by doubling: 1 goes to 2, then 4, then back to 1. A scale above 4
            // left over from pinching also resets to 1.
            currentScale = (currentScale >= 4) ? 1 : currentScale*2;
            zoomToPoint(currentScale, e.getX(), e.getY(), 500.0F);

            invalidate();
            return super.onDoubleTap(e);
        }

        @Override
        public void onLongPress(MotionEvent e) {
            super.onLongPress(e);
            if (!isScaling) performLongClick();
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (e1 == null || e2 == null) return false;
            if (e1.getPointerCount() > 1 || e2.getPointerCount() > 1) return false;
            if (scaleDetector.isInProgress()) return false;

            if (flingListener != null && getDisplayBitmap()!=null) {
                int w = getDisplayBitmap().getWidth();
                float scale = getScale();
                // High zoom is over 2, or over 1.2 for a bitmap wider than the screen threshold.
                // At scale 1.5 a wide bitmap still pans, while a narrow one lets the fling reach
                // the listener.
                boolean bigScale = scale>2 || (scale>1.2f && w>AppConfig.getScreenWidthThreshold());
                // The fling must be mostly horizontal and faster than 200. For example, vx 800
                // with vy 300 goes to the listener.
                if (!bigScale && Math.abs(velocityX)>Math.abs(velocityY) && Math.abs(velocityX)>200) {
                    flingListener.afterFling(velocityX, velocityY);
                    return true;
                }
            }

            // Velocity is cut to a third and the fling runs for 500, so a flick moves the image a
            // short distance.
            fling(velocityX/3, velocityY/3, 500);
            invalidate();
            return super.onFling(e1, e2, velocityX, velocityY);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (e1 == null || e2 == null) return false;
            if (e1.getPointerCount() > 1 || e2.getPointerCount() > 1) return false;
            if (scaleDetector.isInProgress()) return false;

            // The scroll distances are negated so the image follows the finger.
            scrollBy(-distanceX, -distanceY);
            invalidate();
            return super.onScroll(e1, e2, distanceX, distanceY);
        }
    }

    class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            isScaling = true;

            // The scale factor is relative to the previous scale event, so multiplying by
            // currentScale builds up the whole pinch.
            float targetScale = currentScale * detector.getScaleFactor();

            // don't let the image get too large
            float maxScale = getMaxZoom() * MAX_SCALE_FACTOR;
            // The result is clamped between MIN_SCALE and eight times the maximum zoom. With a
            // maximum zoom of 2, the range is 0.7 to 16.
            targetScale = Math.max(targetScale, MIN_SCALE);
            targetScale = Math.min(maxScale, targetScale);
            currentScale = targetScale;
            zoomTo(currentScale, detector.getFocusX(), detector.getFocusY());
            invalidate();
            return true;
        }
    }

}
