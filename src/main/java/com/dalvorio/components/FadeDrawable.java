/*
 * Cycles through its layers: it holds one layer for a pause, then cross-fades into the next, and
 * invalidates itself after each draw so frames keep coming. start resets to the first layer in the
 * paused state. Each draw advances the state from elapsed uptime, computes the fade alpha and
 * paints. When a fade completes, the next layer becomes current and a new pause begins, wrapping
 * back to the first layer after the last.
 */
package com.dalvorio.components;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.SystemClock;

import com.dalvorio.seekbooks.ActivityMain;

public class FadeDrawable extends LayerDrawable implements Drawable.Callback{
  protected Drawable[] drawables;
  protected long durationMillis;
  protected int currentIndex;
  protected int currentAlpha = 0;

  protected enum AnimState {
    STARTING,
    PAUSED,
    RUNNING
  }

  protected AnimState state;
  protected long startTime;
  protected long pauseMillis;
  protected int endAlpha;
  protected int startAlpha;

  public FadeDrawable(Drawable[] d) {
    super(d);
    drawables = d;
  }

  /**
   * Must run before the first draw, since switching on a still-null state throws a
   * NullPointerException.
   */
  public void start(int transitionMillis, int pauseMillis) {
    startAlpha = 0;
    endAlpha = 255;
    this.durationMillis = transitionMillis;
    this.pauseMillis = pauseMillis;
    startTime = SystemClock.uptimeMillis();
    state = AnimState.PAUSED;
    currentIndex = 0;
    invalidateSelf();
  }

  @Override
  public void draw(Canvas canvas) {
    // While a book is being opened, nothing is drawn and invalidateSelf is not called, so the loop
    // stops until something else invalidates.
    if (ActivityMain.isOpeningBook) return;
    
    boolean done = true;
    switch (state) {
    case STARTING:
      state = AnimState.RUNNING;
      done = false;
      break;
    case PAUSED:
      long paused = SystemClock.uptimeMillis() - startTime;
      if (paused >= pauseMillis) {
        startTime = SystemClock.uptimeMillis();
        state = AnimState.RUNNING;
        done = false;
      }
      break;
    }

    // The fraction is elapsed time over duration, capped at 1, and alpha grows linearly from 0 to
    // 255. For example, a duration of 1000 ms with 250 ms elapsed gives 0.25, so alpha is 63.
    if (startTime >= 0) {
      float fraction = (float) (SystemClock.uptimeMillis() - startTime) / durationMillis;
      done = fraction >= 1.0f;
      fraction = Math.min(fraction, 1.0f);
      currentAlpha = (int) (startAlpha + (endAlpha - startAlpha) * fraction);
    }

    if (state == AnimState.RUNNING) {
      // The index wraps, so two layers alternate 0, 1, 0.
      int nextIndex = (currentIndex + 1 < drawables.length) ? currentIndex + 1 : 0;
      Drawable current = getDrawable(currentIndex);
      Drawable next = getDrawable(nextIndex);
      // The current layer fades out while the next is drawn over it fading in. Both alphas go back
      // to 255 afterwards.
      current.setAlpha(255 - currentAlpha);
      current.draw(canvas);
      current.setAlpha(255);
      if (currentAlpha > 0) {
        next.setAlpha(currentAlpha);
        next.draw(canvas);
        next.setAlpha(255);
      }

      // The finished fade makes the next layer current and restarts the pause timer.
      if (done) {
        currentIndex = nextIndex;
        startTime = SystemClock.uptimeMillis();
        state = AnimState.PAUSED;
      }
    } else {
      getDrawable(currentIndex).draw(canvas);
    }

    invalidateSelf();
  }
}
