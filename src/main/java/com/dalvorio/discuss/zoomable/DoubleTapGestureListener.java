/*
 * Turns touch gestures into zoom changes on a ZoomableDraweeView and into click and long-click
 * callbacks. A double tap with no drag animates the zoom to the maximum or minimum scale. A double
 * tap followed by a drag zooms continuously by vertical distance, anchored where the second tap
 * landed. For clicks, onShowPress stores the time and starts a timer that reports a long click.
 * finishClick stops that timer and is called from scroll, single-tap-up, double-tap and
 * tap-confirmed callbacks, and the shared flags isClickBegin and isLongClickEnd decide which
 * listener method runs.
 */
package com.dalvorio.discuss.zoomable;

import android.graphics.PointF;
import android.view.GestureDetector;
import android.view.MotionEvent;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

public class DoubleTapGestureListener extends GestureDetector.SimpleOnGestureListener {

    /**
     * Zoomable View which owns this listener. Transformations will be applied on it.
     */
    private final ZoomableDraweeView mDraweeView;

    /**
     * Point in the View's coordinates at which the double tap occurred.
     */
    private final PointF mDoubleTapViewPoint = new PointF();

    /**
     * Point in the image's coordinates which was displayed at {@link #mDoubleTapViewPoint}.
     */
    private final PointF mDoubleTapImagePoint = new PointF();

    /**
     * Scale at the start of double tap scale gesture.
     */
    private float mDoubleTapScale = 1f;

    /**
     * If set to true, no zoom in / out will happen on double tap.
     */
    private boolean mDoubleTapScroll = false;

    /**
     * Duration of zoom in / out animation in milliseconds.
     */
    private static final int DURATION_MS = 300;

    /**
     * Scroll threshold in double tap scroll mode in pixels.
     */
    private static final int DOUBLE_TAP_SCROLL_THRESHOLD = 20;

    private OnActionListener onActionListener;
    private boolean isClickBegin;
    // 按下或结束点击时的时间戳
    private long duration;
    private Disposable subscribe;
    /**
     * Long-press threshold in milliseconds, used both as the timer delay and as the elapsed-time
     * cutoff in onSingleTapConfirmed.
     */
    private final int TIME_DURATION = 500;
    /**
     * Starts true so no click is reported before the first onDown.
     */
    private boolean isLongClickEnd = true;

    public DoubleTapGestureListener(ZoomableDraweeView view, OnActionListener onActionListener) {
        mDraweeView = view;
        this.onActionListener = onActionListener;
    }

    /**
     * The scale factor grows by 0.1% per pixel of vertical distance from the tap. Dragging 200 px
     * down gives 1.2, so the scale becomes mDoubleTapScale * 1.2; dragging 200 px up divides by
     * 1.2, so equal up and down drags cancel out.
     */
    private float calcScale(PointF currentViewPoint) {
        float startDistanceY = currentViewPoint.y - mDoubleTapViewPoint.y;
        float scale = 1 + Math.abs(startDistanceY) * 0.001f;
        if (startDistanceY < 0) {
            // scroll up => decrease scale
            return mDoubleTapScale / scale;
        } else {
            // scroll down => increase scale
            return mDoubleTapScale * scale;
        }
    }

    /**
     * Uses straight-line distance, so dx 12 and dy 16 give exactly 20, which does not exceed the
     * threshold.
     */
    private boolean shouldStartDoubleTapScroll(PointF currentViewPoint) {
        double dragDiff = Math.hypot(
                currentViewPoint.x - mDoubleTapViewPoint.x,
                currentViewPoint.y - mDoubleTapViewPoint.y);
        return dragDiff > DOUBLE_TAP_SCROLL_THRESHOLD;
    }

    @Override
    public boolean onContextClick(MotionEvent e) {
        return super.onContextClick(e);
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        return super.onDoubleTap(e);
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        // A double tap stops any pending long-press timer, so the second press cannot fire
        // onLongClick.
        finishClick( System.currentTimeMillis());
        final AbstractAnimatedZoomableController zc = (AbstractAnimatedZoomableController) mDraweeView.getZoomableController();
        PointF viewPoint = new PointF(e.getX(), e.getY());
        PointF imagePoint = zc.mapViewToImage(viewPoint);

        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Captured at the second press so that later MOVE and UP events zoom relative to
                // this scale and keep this image point under this view point.
                mDoubleTapViewPoint.set(viewPoint);
                mDoubleTapImagePoint.set(imagePoint);
                mDoubleTapScale = zc.getScaleFactor();
                break;

            case MotionEvent.ACTION_MOVE:
                // The OR assignment latches scroll mode: once the threshold is crossed, moving
                // back inside it still zooms until UP.
                mDoubleTapScroll |= shouldStartDoubleTapScroll(viewPoint);
                if (mDoubleTapScroll) {
                    zc.zoomToPoint(calcScale(viewPoint), mDoubleTapImagePoint, mDoubleTapViewPoint);
                }
                break;

            case MotionEvent.ACTION_UP:
                if (mDoubleTapScroll) {
                    zc.zoomToPoint(calcScale(viewPoint), mDoubleTapImagePoint, mDoubleTapViewPoint);
                } else {
                    /*
                     * Zoom either in or out.
                     */
                    float maxScale = zc.getMaxScaleFactor();
                    float minScale = zc.getMinScaleFactor();
                    // With min 1 and max 3 the midpoint is 2, so a scale of 1.5 zooms in to 3 and
                    // a scale of 2.5 zooms back out to 1.
                    float midScale = (maxScale + minScale) / 2f;
                    float newScale = zc.getScaleFactor() < midScale ? maxScale : minScale;
                    zc.zoomToPoint(
                            newScale,
                            imagePoint,
                            viewPoint,
                            7,
                            DURATION_MS,
                            null);
                }
                // Reset so the next double tap starts in tap mode.
                mDoubleTapScroll = false;
                break;
        }

        return true;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Marks a press as open; onSingleTapConfirmed reports it as a click if no long click
        // closed it first.
        isLongClickEnd=false;
        return super.onDown(e);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return super.onFling(e1, e2, velocityX, velocityY);
    }

    @Override
    public void onLongPress(MotionEvent e) {
        super.onLongPress(e);
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        finishClick( System.currentTimeMillis());
        return super.onScroll(e1, e2, distanceX, distanceY);
    }

    @Override
    public void onShowPress(MotionEvent e) {
        isClickBegin = true;
        duration = System.currentTimeMillis();
        // The callback runs on the main thread after 500 ms. It fires onLongClick only if no
        // scroll, tap-up or double tap has called finishClick in the meantime.
        subscribe = Observable.timer(TIME_DURATION, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        if(isClickBegin){
                            onActionListener.onLongClick();
                            isLongClickEnd=true;
                            finishClick(System.currentTimeMillis());
                        }

                    }
                });
        super.onShowPress(e);
    }

    /**
     * Can be called repeatedly; a null or already disposed timer is skipped. duration then holds
     * the end time rather than the start time.
     */
    private void finishClick(long currentTime){
        isClickBegin = false;
        if (subscribe !=null&&!subscribe.isDisposed()){
            subscribe.dispose();
        }
        duration = currentTime;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {

        long currentTime=System.currentTimeMillis();
       // If the press is still open, more than 500 ms since onShowPress reports a long click and
       // anything shorter, such as 300 ms, reports a click. Otherwise a press opened by onDown but
       // not yet closed by a long click reports one click.
       if (isClickBegin) {
           // 时间差
           if (currentTime-duration>TIME_DURATION){
               onActionListener.onLongClick();
           }else {
               onActionListener.onClick();
           }
           isLongClickEnd=true;
       }else if (!isLongClickEnd){
           isLongClickEnd=true;
           onActionListener.onClick();
       }
        finishClick(currentTime);
        return super.onSingleTapConfirmed(e);
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        finishClick( System.currentTimeMillis());

        return super.onSingleTapUp(e);
    }

    /**
     * Called from gesture callbacks and, for onLongClick, also from the timer on the Android main
     * thread.
     */
    public interface OnActionListener{
        void onClick();
        void onLongClick();
    }
}
