/*
 * Shows one comic page through two matrices held by the inner Attacher. baseMatrix fits the
 * drawable into the view, zoomMatrix holds pinch, double-tap and drag changes, and apply() clamps
 * the result and sets it as the image matrix. Every touch goes to the Attacher, which feeds the
 * scale and gesture detectors and tells the parent when it may take over the touch. A new drawable
 * or a new frame size resets the zoom.
 */
package com.dalvorio.components.comicview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import com.dalvorio.components.comicview.gesture.TapListener;

import java.util.ArrayList;

/**
 * A comic page: the image fitted into the view, zoomed by pinch or double tap and dragged while
 * zoomed. While the page is not zoomed, or is dragged to its edge, the pager gets the horizontal
 * swipes. Single taps go to the attacher's tap listeners.
 */
public class ComicView extends ImageView {
    public final Attacher attacher;

    public ComicView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
        attacher = new Attacher();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // attacher is assigned only after super(context) returns, so a call made before then finds
        // it null and is skipped.
        if (attacher != null) attacher.reset();
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        boolean changed = super.setFrame(l, t, r, b);
        // Only a real change of frame refits the page and drops the zoom.
        if (changed && attacher != null) attacher.reset();
        return changed;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return attacher.onTouch(event);
    }

    public class Attacher extends GestureDetector.SimpleOnGestureListener implements ScaleGestureDetector.OnScaleGestureListener {
        static final float MAX_SCALE = 4f, DOUBLE_TAP_SCALE = 2.5f;
        public final ArrayList<TapListener> tapListeners = new ArrayList<TapListener>();
        final Matrix baseMatrix = new Matrix(), zoomMatrix = new Matrix(), drawMatrix = new Matrix();
        final ScaleGestureDetector scaleDetector;
        final GestureDetector gestureDetector;

        Attacher() {
            scaleDetector = new ScaleGestureDetector(getContext(), this);
            gestureDetector = new GestureDetector(getContext(), this);
        }

        /** Fits the image into the view again and drops the zoom. */
        void reset() {
            Drawable d = getDrawable();
            baseMatrix.reset();
            zoomMatrix.reset();
            // With no drawable, an empty one, or a view not yet laid out, baseMatrix stays
            // identity until the next reset.
            if (d != null && d.getIntrinsicWidth() > 0 && getWidth() > 0) {
                baseMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                        new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
            }
            apply();
        }

        public float getScale() {
            float[] v = new float[9];
            zoomMatrix.getValues(v);
            return v[Matrix.MSCALE_X];
        }

        /** The shown image's rectangle in view coordinates. */
        RectF imageRect() {
            Drawable d = getDrawable();
            RectF r = new RectF(0, 0, d == null ? 0 : d.getIntrinsicWidth(), d == null ? 0 : d.getIntrinsicHeight());
            drawMatrix.set(baseMatrix);
            drawMatrix.postConcat(zoomMatrix);
            drawMatrix.mapRect(r);
            return r;
        }

        /** Keeps the image over the view: centred where smaller than the view, else edge to edge. */
        void apply() {
            RectF r = imageRect();
            float dx = 0, dy = 0;
            // Applies the same rule on each axis. Example: a 600 px wide image in a 1000 px view
            // gets dx = 200 − left, and a wider one whose left edge sits at 30 gets dx = −30.
            if (r.width() <= getWidth()) dx = (getWidth() - r.width()) / 2 - r.left;
            else if (r.left > 0) dx = -r.left;
            else if (r.right < getWidth()) dx = getWidth() - r.right;
            if (r.height() <= getHeight()) dy = (getHeight() - r.height()) / 2 - r.top;
            else if (r.top > 0) dy = -r.top;
            else if (r.bottom < getHeight()) dy = getHeight() - r.bottom;
            zoomMatrix.postTranslate(dx, dy);
            drawMatrix.set(baseMatrix);
            drawMatrix.postConcat(zoomMatrix);
            setImageMatrix(drawMatrix);
        }

        boolean onTouch(MotionEvent event) {
            // The scale detector sees every event, but the gesture detector is skipped mid-pinch
            // so a two-finger move is not also read as a drag or a tap.
            scaleDetector.onTouchEvent(event);
            if (!scaleDetector.isInProgress()) gestureDetector.onTouchEvent(event);
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN && getParent() != null)
                getParent().requestDisallowInterceptTouchEvent(getScale() > 1.01f);
            // Always returns true, so the view keeps receiving the rest of each gesture.
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            for (TapListener l : tapListeners) l.onTap(e);
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Toggles the zoom about the tap point: from 1 it goes to 2.5 (f = 2.5), and from 3 it
            // returns to 1 (f = 1/3).
            float target = getScale() > 1.01f ? 1f : DOUBLE_TAP_SCALE;
            float f = target / getScale();
            zoomMatrix.postScale(f, f, e.getX(), e.getY());
            apply();
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // When the page is unzoomed, a drag is not handled here and the pager stays free to
            // take it.
            if (getScale() <= 1.01f) return false;
            // The rectangle is read before this step's move, so the edge test uses where the image
            // was.
            RectF r = imageRect();
            zoomMatrix.postTranslate(-distanceX, -distanceY);
            apply();
            // At the left or right edge the pager may take the swipe to the next page.
            boolean atEdge = (distanceX < 0 && r.left >= -1) || (distanceX > 0 && r.right <= getWidth() + 1);
            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(!atEdge);
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float f = detector.getScaleFactor();
            float scale = getScale() * f;
            // Example: at 3.5 a factor of 1.5 would give 5.25, so f becomes 4 / 3.5 ≈ 1.14. A
            // shrink below 1 is likewise cut to f = 1 / scale.
            if (scale < 1f) f = 1f / getScale();
            if (scale > MAX_SCALE) f = MAX_SCALE / getScale();
            zoomMatrix.postScale(f, f, detector.getFocusX(), detector.getFocusY());
            apply();
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // A pinch always keeps the touch from the parent, even on an unzoomed page.
            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
        }
    }
}
