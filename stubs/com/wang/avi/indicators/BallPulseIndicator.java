// Stand-in for the loading-indicator library com.wang.avi (not served at the version tried): its three-dot indicator,
// the one the code's renamed LoadingIndicator copies stood for; the dots pulse in turn.
package com.wang.avi.indicators;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;

import com.wang.avi.Indicator;

public class BallPulseIndicator extends Indicator {

    @Override
    public void draw(Canvas canvas, Paint paint) {
        paint.setStyle(Paint.Style.FILL);
        float w = getBounds().width(), r = w / 10;
        // Steps every 250 ms instead of animating: an uptime of 600 ms enlarges the dot at index
        // 2.
        int active = (int) (SystemClock.uptimeMillis() / 250 % 3);
        for (int i = 0; i < 3; i++) {
            float scale = i == active ? 1f : 0.6f;
            canvas.drawCircle(getBounds().left + w * (i * 2 + 1) / 6, getBounds().exactCenterY(), r * scale, paint);
        }
        invalidateSelf();
    }
}
