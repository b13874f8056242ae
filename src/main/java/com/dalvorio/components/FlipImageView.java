/*
 * Animates a page turn between two full-view bitmaps, bitmap1 and bitmap2, which are set through
 * setBitmap1 and setBitmap2 before startFlip is called. startFlip picks a duration and easing
 * curve, then a 5 ms Timer keeps posting invalidations. Each onDraw turns elapsed time, or a
 * manual pixel position, into an eased offset and draws slices of the two bitmaps for the chosen
 * animateType: horizontal or vertical slides, covers with an edge shadow, two halves of bitmap1
 * moving apart or together, or a cross-fade. Once the offset reaches the end, finishFlip either
 * leaves bitmap1 showing or hides the view and frees the bitmaps, then notifies the listener. The
 * view reads and writes state on ActivityTxt.instance, including its content layout, scroll view
 * and screenshots.
 */
package com.dalvorio.components;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.dalvorio.seekbooks.ActivityTxt;
import com.brirator.aaa.AppConfig;
import com.brirator.aaa.FileUtils2;
import com.xueyue.shuban.R;

@SuppressLint("AppCompatCustomView")
public class FlipImageView extends ImageView {
    /**
     * Selects the drawing branch in onDraw: 3, 4, 6, 7 and -100 have their own geometry, and any
     * other value cross-fades.
     */
    public int animateType;
    public boolean pageDown;
    public Bitmap bitmap1, bitmap2;
    public Bitmap spareBitmap;
    /**
     * Holds MODE_NONE or MODE_PAGE here; any value other than MODE_NONE makes onDraw animate
     * instead of acting as a plain ImageView.
     */
    public int animationState;
    long lastDrawTime;

    /**
     * Set while onDraw computes a frame; the timer thread skips posting redraws while it is true.
     */
    public boolean drawing;
    public static final int MODE_NONE = 0;
    public static final int MODE_PAGE = 1;
    public static final int MODE_SHADOW = 2;
    private AppConfig.AfterFlipListener afterFlipCallback;
    public boolean animating;
    int shadowWidth;
    /**
     * When set, onDraw only copies bitmap1 unscaled from the top-left corner and ignores all
     * animation state.
     */
    public boolean directDraw;
    public boolean drawBlack = false;
    /**
     * Negative means the animation is time-driven; zero or more is a pixel position that onDraw
     * uses in place of elapsed milliseconds.
     */
    int manualPos = -1;
    long startTime;
    int tickCount;
    int frameCount;
    /**
     * 1 gives ease-out (fast start), 2 gives ease-in (slow start), and any other value gives
     * linear progress.
     */
    public int easeType;
    double easePower;
    private int duration = 800;
    public Bitmap shadowLeft, shadowBottom;

    public FlipImageView(Context context) {
        super(context);
    }

    public FlipImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FlipImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Does nothing, and does not call the listener, if the activity is gone or finishing.
     */
    public void finishFlip() {
        ActivityTxt ac = ActivityTxt.instance;
        if (ac == null || ac.isFinishing()) return;

        // A closing split (-100 without pageDown) ends with bitmap1 covering the screen, so it
        // becomes the view's image and the view stays visible.
        if (animateType == -100 && !pageDown) {
            setImageDrawable(FileUtils2.bitmapToDrawable(getContext(), bitmap1));
            ac.contentLayout.flipImageShown = true;
            invalidate();
        } else {
            setBitmap1(null);
            // bitmap2 is released here only for -100; other types keep it.
            if (animateType == -100) setBitmap2(null);
            setBackgroundDrawable(null);
            setImageDrawable(null);
            setTag(null);
            setVisibility(View.GONE);
            ac.contentLayout.setAnimationState(false);
            ac.contentLayout.invalidate();
        }

        animationState = MODE_NONE;
        if (afterFlipCallback != null) afterFlipCallback.Finished(true);
    }

    public void startFlip(boolean pageDown, int animateType, AppConfig.AfterFlipListener afterFlip) {
        manualPos = -1;
        easePower = 2;
        this.pageDown = pageDown;
        this.animateType = animateType;

        easeType = 1;
        // With flipSpeed 30 this gives 500 ms. Type 6 going down then drops to 350, and type 5
        // nets 400 (minus 200, plus 100 below).
        duration = 800 - AppConfig.flipSpeed * 10;

        if (pageDown && animateType == 6) {
            easeType = 2;
            duration -= 150;
        }

        if (animateType == 5) {
            duration -= 200;
        }

        afterFlipCallback = afterFlip;
        // The shadow strip is 15 dp on screens denser than 2x and 10 dp otherwise.
        shadowWidth = AppConfig.dipToPx(AppConfig.getDensity() > 2 ? 15 : 10);
        if (animateType == 6) {
            easePower = pageDown ? 1.2 : 2.5;
            if(shadowLeft == null)
                shadowLeft = BitmapFactory.decodeResource(getResources(), R.drawable.shadow_l);
        } else if(animateType == 7) {
            if(shadowBottom == null)
                shadowBottom = BitmapFactory.decodeResource(getResources(), R.drawable.shadow_b);
        } else if (animateType == 5) {
            duration += 100;
        } else if (animateType == -100) {
            duration = 600 - AppConfig.flipSpeed * 10;
            easeType = 2;
        }
        // Keeps at least 100 ms, so large flipSpeed values cannot make the duration zero or
        // negative, which onDraw divides by.
        if (duration < 100) duration = 100;
        tickCount = 0;
        frameCount = 0;
        // Both clocks start together, so the first frame sees almost no elapsed time.
        startTime = lastDrawTime = SystemClock.elapsedRealtime();
        animationState = MODE_PAGE;
        setVisibility(VISIBLE);

        // fps 200
        new java.util.Timer().schedule(new java.util.TimerTask() {
                @Override
                public void run() {
                    tickCount++;
                    // The timer keeps ticking while a frame is being drawn, and cancels itself
                    // only on a tick that posts a redraw after the duration has passed.
                    if (!drawing) {
                        postInvalidate();
                        if (SystemClock.elapsedRealtime() - startTime >= duration) cancel();
                    }
                }
            }, 0, 5);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (directDraw) {
            if (!FileUtils2.isNullOrRecycled(bitmap1)) {
                int w = getWidth(), h = getHeight();
                Rect src = new Rect(0, 0, w, h);
                canvas.drawBitmap(bitmap1, src, src, null);
            }
            return;
        }
        ActivityTxt ac = ActivityTxt.instance;
        if (ac != null && !ac.isFinishing() && animationState != MODE_NONE) {
            boolean scrollMode = ac.canUseNativeLayout();

            // If an early frame, among the first 40, arrives more than 100 ms late (200 ms on slow
            // devices), the clock restarts from the previous frame. This way a stall does not jump
            // the animation most of the way through.
            if (animateType != -100 && frameCount < 40 && SystemClock.elapsedRealtime() - lastDrawTime > (AppConfig.slowDevice ? 200 : 100)) startTime = lastDrawTime;

            // the page scrolled meanwhile: take a new shot of it
            if (animateType != -100 && ac.pdfReader == null
                    && getTag() != null
                    && (int)getTag() != ac.scrollView2.getScrollY()) {
                // The tag holds the scroll offset at which bitmap2 was captured. It must be an
                // Integer for the cast above, and a fresh capture restarts the clock.
                setTag(ac.scrollView2.getScrollY());
                setBitmap2(ac.captureScreenshot(true, scrollMode));
                AppConfig.log("*****update AnimationShot(*3*):"+ac.scrollView2.getScrollY());
                startTime = lastDrawTime;
            }

            int w = getWidth(), h = getHeight();
            lastDrawTime = SystemClock.elapsedRealtime();
            int i = (int) (SystemClock.elapsedRealtime() - startTime);
            if (manualPos >= 0) {
                // Makes the manual position measure pixels against the full travel: height for the
                // vertical types 4 and 7, width otherwise.
                duration = animateType == 4 || animateType == 7 ? h : w;
                i = manualPos;
            }
            if (i > duration) i = duration;

            drawing = true;
            try {

                // w0 is the total travel in pixels. A downward cover (6) travels two extra shadow
                // widths so the shadow fully leaves the screen. The split uses half the width
                // because each half moves at most w/2.
                int w0 = animateType == 4 || animateType == 7 ? h : w;
                if (animateType == 6 && pageDown) w0 += shadowWidth * 2;
                if (animateType == 4 && !scrollMode) w0 = h = AppConfig.getPageHeight();
                int ww = animateType == -100 ? w / 2 : w0;

                // Example with ww 1000, duration 500, i 250 and power 2: ease-out gives 1000 -
                // 1000*250²/500² = 750, and ease-in gives 250.
                int ease = easeType == 1 ? ww - (int) (ww * Math.pow(duration - i, easePower) / Math.pow(duration, easePower)) :
                        (easeType == 2 ? (int) (ww * Math.pow(i, easePower) / Math.pow(duration, easePower)) : ww * i / duration);

                // The first frame's offset is capped at one shadow width, so the motion starts
                // small.
                if (animateType != -1 && frameCount++ == 0 && ease > shadowWidth) {
                    ease = shadowWidth; // keep the first frame small
                }

                Bitmap bm = bitmap1;
                Bitmap bm2 = bitmap2;
                Paint p1 = null, p2 = null;
                Rect r1, dst1, r2, dst2;
                Rect r0 = null, r4 = null;

                if (animateType == -100) {
                    // two halves of bitmap1 over a black background
                    p1 = new Paint();
                    p1.setColor(Color.BLACK);

                    // fix converts the on-screen offset into bitmap pixels, for example ease 90,
                    // bw 1080 and w 540 give 180.
                    int bw = bitmap1.getWidth(), bh = bitmap1.getHeight(), fix = (ease * bw / w);
                    Rect f0, f1;

                    AppConfig.dipToPx(50);
                    // Going down, the halves open outward from the centre; going up, they grow in
                    // from the edges. The black rectangles fill the area behind the halves.
                    if (pageDown) {
                        f0 = new Rect(0, 0, (w / 2) - ease, h);
                        f1 = new Rect((w / 2) + ease, 0, w, h);
                        canvas.drawRect(f0, p1);
                        canvas.drawRect(f1, p1);

                        // In landscape each half is scaled to the view height and slides whole. In
                        // portrait each half is scaled to the width, centred vertically and
                        // cropped by fix.
                        if (getWidth() > getHeight()) { //landscape
                            r1 = new Rect(0, 0, bw/2, bh);
                            r2 = new Rect(bw/2, 0, bw, bh);
                            int dstW = bw * h / bh;
                            dst1 = new Rect((w / 2) - ease - dstW/2, 0, (w / 2) - ease, h);
                            dst2 = new Rect((w / 2) + ease, 0, (w / 2) + ease + dstW/2, h);
                        } else {
                            r1 = new Rect(fix, 0, bw/2, bh);
                            r2 = new Rect(bw/2, 0, bw-fix, bh);
                            int dstH = bh * w / bw;
                            int top = (h - dstH) / 2;
                            dst1 = new Rect(0, top, (w / 2) - ease, top+dstH);
                            dst2 = new Rect((w / 2) + ease, top, w, top+dstH);
                        }
                     } else {
                        f0 = new Rect(0, 0, ease, h);
                        f1 = new Rect(w - ease, 0, w, h);
                        canvas.drawRect(f0, p1);
                        canvas.drawRect(f1, p1);

                        if (getWidth() > getHeight()) { //landscape
                            r1 = new Rect(0, 0, bw/2, bh);
                            r2 = new Rect(bw/2, 0, bw, bh);
                            int dstW = bw * h / bh;
                            dst1 = new Rect(ease - dstW/2, 0, ease, h);
                            dst2 = new Rect(w - ease, 0, w+dstW/2 - ease, h);
                        } else {
                            r1 = new Rect(bw/2-fix, 0, bw/2, bh);
                            r2 = new Rect(bw/2, 0, bw/2+fix, bh);
                            int dstH = bh * w / bw;
                            int top = (h - dstH) / 2;
                            dst1 = new Rect(0, top, ease, top+dstH);
                            dst2 = new Rect(w - ease, top, w, top+dstH);
                        }
                     }
                    canvas.drawBitmap(bm, r1, dst1, null);
                    canvas.drawBitmap(bm, r2, dst2, null);
                } else switch (animateType) {
                    case 3:
                        // Both bitmaps slide together: bitmap1's remaining part shifts by ease,
                        // and the matching edge strip of bitmap2 fills the space left behind.
                        if (pageDown) {
                            r1 = new Rect(ease, 0, w, h);
                            dst1 = new Rect(0, 0, w - ease, h);
                            r2 = new Rect(0, 0, ease, h);
                            dst2 = new Rect(w - ease, 0, w, h);
                        } else {
                            r1 = new Rect(0, 0, w - ease, h);
                            dst1 = new Rect(ease, 0, w, h);
                            r2 = new Rect(w - ease, 0, w, h);
                            dst2 = new Rect(0, 0, ease, h);
                        }
                        break;
                    case 4:
                        int off;
                        // Outside scroll mode, the slices are offset by the scroll view's top
                        // padding.
                        if (scrollMode) off = 0;
                        else off = ac.scrollView2.getPaddingTop();

                        if (pageDown) {
                            r1 = new Rect(0, off + ease, w, h + off);
                            dst1 = new Rect(0, off, w, h + off - ease);
                            r2 = new Rect(0, off, w, off + ease);
                            dst2 = new Rect(0, h + off - ease, w, h + off);
                        } else {
                            r1 = new Rect(0, off, w, h + off - ease);
                            dst1 = new Rect(0, off + ease, w, h + off);
                            r2 = new Rect(0, h + off - ease, w, h + off);
                            dst2 = new Rect(0, off, w, off + ease);
                        }
                        break;
                    case 6:
                        // Going down, bitmap1 slides left off a stationary bitmap2 with a shadow
                        // at its trailing edge. The position clamps to 0 because ease can exceed w
                        // by the shadow allowance. Going up, bitmap2 slides in from the left over
                        // a stationary bitmap1.
                        if (pageDown) {
                            r1 = new Rect(ease, 0, w, h);
                            dst1 = new Rect(0, 0, w - ease, h);
                            r2 = dst2 = new Rect(ease < w ? w - ease : 0, 0, w, h);
                            r0 = new Rect(w - ease, 0, w - ease + shadowWidth, h);
                        } else {
                            r1 = dst1 = new Rect(ease, 0, w, h);
                            r2 = new Rect(w - ease, 0, w, h);
                            dst2 = new Rect(0, 0, ease, h);
                            r0 = new Rect(ease, 0, ease + shadowWidth, h);
                        }
                        break;
                    case 7:
                        // Vertical counterpart of type 6, with the shadow drawn below the moving
                        // edge.
                        if (pageDown) {
                            r1 = new Rect(0, ease, w, h);
                            dst1 = new Rect(0, 0, w, h - ease);
                            r2 = dst2 = new Rect(0, h - ease, w, h);
                            r4 = new Rect(0, h - ease, w, h - ease + shadowWidth);
                        } else {
                            r1 = dst1 = new Rect(0, ease, w, h);
                            r2 = new Rect(0, h - ease, w, h);
                            dst2 = new Rect(0, 0, w, ease);
                            r4 = new Rect(0, ease, w, ease + shadowWidth);
                        }
                        break;
                    default: // fade
                        p1 = new Paint();
                        p2 = new Paint();
                        // The bitmaps are swapped, so bitmap2 fades in while bitmap1 fades out;
                        // halfway through, each alpha is about 127.
                        p1.setAlpha(i * 255 / duration);
                        p2.setAlpha((duration - i) * 255 / duration);
                        r1 = dst1 = r2 = dst2 = new Rect(0, 0, w, h);
                        Bitmap t = bm2;
                        bm2 = bm;
                        bm = t;
                }

                // Nothing is drawn unless both bitmaps are usable, and empty slices, such as a
                // zero-width strip when ease is 0, are skipped.
                if (!FileUtils2.isNullOrRecycled(bm) && !FileUtils2.isNullOrRecycled(bm2)) {
                    if (r1.width() > 0 && r1.height() > 0)
                        canvas.drawBitmap(bm, r1, dst1, p1);
                    if (r2.width() > 0 && r2.height() > 0)
                        canvas.drawBitmap(bm2, r2, dst2, p2);
                    if (r0 != null && shadowLeft != null) {
                        canvas.drawBitmap(shadowLeft, new Rect(0, 0, shadowLeft.getWidth(), shadowLeft.getHeight()), r0, null);
                    }
                    if (r4 != null && shadowBottom != null) {
                        canvas.drawBitmap(shadowBottom, new Rect(0, 0, shadowBottom.getWidth(), shadowBottom.getHeight()), r4, null);
                    }
                }
            } catch (Exception e) {
                // If computing the frame throws, bitmap1 is stretched over the whole view so the
                // frame still shows a page.
                if (!FileUtils2.isNullOrRecycled(bitmap1)) {
                    Bitmap bm = bitmap1;
                    Rect r = new Rect(0, 0, bm.getWidth(), bm.getHeight());
                    int ww = getWidth(), hh = getHeight();
                    canvas.drawBitmap(bm, r, new Rect(0, 0, ww, hh), null);
                }
                AppConfig.error(e);
            } catch (OutOfMemoryError e) {
                AppConfig.error(e);
            } finally {
                // Cleared even on failure, so the timer resumes posting redraws.
                drawing = false;
            }

            // Finishes on the frame that reaches the duration, or the full travel in manual mode,
            // and clears the activity's startTime.
            if (i >= duration) {
                finishFlip();
                ac.startTime = 0;
            }
        } else if (getDrawable() != null || getBackground() != null) {
            if(drawBlack) canvas.drawColor(Color.BLACK);
            if (!(getDrawable() != null && getDrawable() instanceof BitmapDrawable
                    && FileUtils2.isNullOrRecycled(((BitmapDrawable) getDrawable()).getBitmap())))
                super.onDraw(canvas);
        }
    }

    /**
     * The view takes ownership: the previous bitmap1 is recycled when replaced.
     */
    public void setBitmap1(Bitmap bm) {
        FileUtils2.recycleBitmap(bitmap1);
        bitmap1 = bm;
    }

    public void setBitmap2(Bitmap bm) {
        // bitmap2 is not recycled when it is the same object as bitmap1.
        if (bitmap2 != bitmap1) FileUtils2.recycleBitmap(bitmap2);
        bitmap2 = bm;
    }

    /**
     * Drives the animation by finger position; a negative value returns it to time-driven mode.
     */
    public void setManualPos(int i) {
        manualPos = i;
        postInvalidate();
    }
}
