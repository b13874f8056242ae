/*
 * Draws one filled cubic curve that spans the bounds' width and sags deeper as the pull offset
 * grows, and cycles its fill color through a four-entry scheme while running. c adds offset deltas
 * and rebuilds the curve points from that running total and the width that onBoundsChange stores,
 * and draw renders those points. start and run form a Handler loop that advances progress every 20
 * ms and recolors the paint, and stop ends it. colors stays null until d stores a scheme, and both
 * e and the loop index into it.
 */
package com.baoyz.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;

import java.security.InvalidParameterException;

class h extends e implements Runnable {

    private enum Phase {
        ONE, TWO, TREE, FOUR
    }

    /**
     * One color cycle spans progress 0..10000, so each of the four phases covers SEGMENT_LENGTH =
     * 10000 / 4 = 2500 units.
     */
    private static final float MAX_PROGRESS = 10000;

    private static final float COLOR_COUNT = Phase.values().length;

    private static final float SEGMENT_LENGTH = MAX_PROGRESS / COLOR_COUNT;

    private int offset;

    private int width;

    /**
     * How far the running offset lies past the final offset; draw shifts the curve down only when
     * this is positive.
     */
    private int translateY;

    private Paint paint = new Paint();

    private Path path;

    private Point startPoint;
    private Point controlPoint1;
    private Point controlPoint2;
    private Point endPoint;

    private boolean running;

    private Handler handler = new Handler();

    private int progress;

    private Phase phase;

    private int[] colors;

    public h(Context context, PullRefreshLayout pullRefreshLayout) {
        super(context, pullRefreshLayout);
        paint.setColor(Color.BLUE);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        path = new Path();
        startPoint = new Point();
        endPoint = new Point();
        controlPoint1 = new Point();
        controlPoint2 = new Point();
    }

    /**
     * Clamps the offset so the curve stops deepening at the final offset, then pulls both ends
     * toward the middle in proportion. Example: width 1000, final offset 100 and offset 50 give
     * percent 0.5, middle 500 and endX 250, so the curve runs from (250,0) to (750,0) through
     * controls (450,50) and (550,50).
     */
    private void updatePoints() {
        int offset = this.offset;
        int w = this.width;
        if (offset > b().getFinalOffset()) {
            offset = b().getFinalOffset();
        }
        float percent = offset / (float) b().getFinalOffset();
        int middle = w / 2;
        int endX = (int) (middle * percent);
        startPoint.set(endX, 0);
        endPoint.set(w - endX, 0);
        controlPoint1.set(middle - offset, offset);
        controlPoint2.set(middle + offset, offset);
    }

    private void updateColor(int progress) {
        // run resets progress only above 10000, so exactly 10000 can arrive here; it would give
        // phase index 4, past the end of Phase and colors.
        if (progress == MAX_PROGRESS) {
            progress = 0;
        }
        // Example: progress 3750 gives index 1 and segPercent 1250 / 2500 = 0.5, so the paint is
        // halfway from colors[1] to colors[2]; at index 3 the modulo blends back into colors[0].
        int phaseOrd = (int) (progress / SEGMENT_LENGTH);
        phase = Phase.values()[phaseOrd];
        float segPercent = progress % (SEGMENT_LENGTH) / (SEGMENT_LENGTH);
        int cur = colors[phaseOrd];
        int next = colors[(phaseOrd + 1) % Phase.values().length];
        paint.setColor(interpolateColor(segPercent, cur, next));
    }

    @Override
    public void c(int offset) {
        // The argument is added to the stored total, so callers pass the change since the last
        // call.
        this.offset += offset;
        this.translateY = this.offset - b().getFinalOffset();
        updatePoints();
        invalidateSelf();
    }

    @Override
    public void d(int[] colors) {
        if (colors == null || colors.length < 4) {
            throw new InvalidParameterException("The color scheme length must be 4");
        }
        paint.setColor(colors[0]);
        this.colors = colors;
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.save();
        // With the translation clamped at 0, the curve stays pinned to the top until the pull
        // passes the final offset.
        canvas.translate(0, translateY > 0 ? translateY : 0);
        path.reset();
        path.moveTo(startPoint.x, startPoint.y);
        path.cubicTo(controlPoint1.x, controlPoint1.y, controlPoint2.x, controlPoint2.y, endPoint.x, endPoint.y);
        canvas.drawPath(path, paint);
        canvas.restore();
    }

    @Override
    public void e(float fraction) {
        // At fraction 1 this yields colors[1], which is also where the running cycle begins,
        // because start sets progress to 2500.
        paint.setColor(interpolateColor(fraction, colors[0], colors[1]));
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        this.width = bounds.width();
        updatePoints();
        super.onBoundsChange(bounds);
    }

    @Override
    public void run() {
        // At 60 units per 20 ms tick, a full cycle of 10000 takes about 167 ticks, roughly 3.3 s.
        progress += 60;
        if (progress > MAX_PROGRESS) {
            progress = 0;
        }
        // The next tick is posted before recoloring; once running is false, a tick still advances
        // progress but schedules nothing further.
        if (running) {
            handler.postDelayed(this, 20);
            updateColor(progress);
            invalidateSelf();
        }
    }

    @Override
    public void start() {
        progress = 2500;
        running = true;
        handler.postDelayed(this, 20);
    }

    @Override
    public void stop() {
        running = false;
        handler.removeCallbacks(this);
    }

    /**
     * Interpolates between two colors by a given amount. This will maintain
     * opacity by performing the interpolation on each color channel.
     *
     * @param amount
     *            The amount to interpolate between the two colors. 0.0 means no
     *            change to color1 and 1.0 means completely color2.
     * @param color1
     *            The first color.
     * @param color2
     *            The second color.
     * @return The interpolated color.
     */
    private int interpolateColor(float amount, int color1, int color2) {
        // After each shift, & 0xff strips the sign bits that >> copies down from a color with a
        // high alpha byte.
        int alpha1 = color1 >> 24 & 0xff;
        int red1 = color1 >> 16 & 0xff;
        int green1 = color1 >> 8 & 0xff;
        int blue1 = color1 & 0xff;

        int alpha2 = color2 >> 24 & 0xff;
        int red2 = color2 >> 16 & 0xff;
        int green2 = color2 >> 8 & 0xff;
        int blue2 = color2 & 0xff;

        // The int cast truncates toward zero; for example, amount 0.5 from red 0 to red 255 gives
        // 127.
        int alpha = alpha1 + (int) (amount * (alpha2 - alpha1));
        int red = red1 + (int) (amount * (red2 - red1));
        int green = green1 + (int) (amount * (green2 - green1));
        int blue = blue1 + (int) (amount * (blue2 - blue1));

        return alpha << 24 | red << 16 | green << 8 | blue;
    }

}
