/*
 * Scrolls an endless horizontal strip of bitmaps listed in styled attributes. The constructor
 * loads the bitmaps, repeating each one by its count, and builds a random sequence of indices into
 * that list. Each onDraw tiles bitmaps from currentIndex across the clip width, moves scrollOffset
 * by the speed, and schedules the next frame while animating. The view's measured height is the
 * tallest bitmap.
 */
package com.dalvorio.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.dalvorio.seekbooks.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * ScrollingImageView scrolls a horizontal strip of images. The strip may
 * consist of alternating different images; the repeat count of each kind of
 * image can be given with a list of counts.
 */
public class ScrollingImageView extends View {

  /**
   * Only this direction value is checked. Any other value leaves the strip still until
   * startAnimation is called.
   */
  private static final int LEFT_TO_RIGHT = 0;

  /**
   * bitmapLoader is public and static, so each instance loads through whatever loader is set when
   * it is constructed.
   */
  public interface BitmapLoader {
    Bitmap loadBitmap(Context context, int resource);
  }

  private float speed;
  /**
   * X position of the first drawn bitmap. onDraw keeps it above minus that bitmap's width before
   * tiling.
   */
  private float scrollOffset;
  private Rect clipBounds;
  /**
   * Index into sequence of the leftmost visible bitmap; it wraps modulo the sequence length.
   */
  private int currentIndex = 0;
  private int bitmapHeight = 0;
  private List<Bitmap> bitmaps;
  /**
   * Indices into bitmaps, in the order they scroll past.
   */
  private int[] sequence;


  // animating mirrors whether animation is running.
  private boolean animating;

  public static BitmapLoader bitmapLoader =  new BitmapLoader() {
    @Override
    public Bitmap loadBitmap(Context context, int resource) {
      return BitmapFactory.decodeResource(context.getResources(), resource);
    }
  };


  public ScrollingImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
    clipBounds = new Rect();
    scrollOffset = 0;

    // Attributes are read by position: 0 is direction, 1 the repeat-count array, 2 the scene
    // count, 3 the speed and 4 the image source. Speed defaults to 10 px and scene count to 1000.
    TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ParallaxView, 0, 0);

    int direction;
    try {
      direction = ta.getInt(0, LEFT_TO_RIGHT);
      speed = ta.getDimension(3, 10);

      int sceneCount = ta.getInt(2, 1000);
      int counts = ta.getResourceId(1, 0);
      int[] repeatCounts = new int[0];
      // A resource id of 0 means no repeat counts, so each image appears once.
      if (counts > 0) {
        repeatCounts = getResources().getIntArray(counts);
      }

      int resourceType;
      // Edit mode skips peeking the attribute and takes the single-image branch.
      if (isInEditMode()) {
        resourceType = TypedValue.TYPE_STRING;
      } else {
        TypedValue resourceValue = ta.peekValue(4);
        resourceType = resourceValue.type;
      }

      if (resourceType == TypedValue.TYPE_REFERENCE) {
        int sources = ta.getResourceId(4, 0);
        TypedArray items = getResources().obtainTypedArray(sources);
        try {
          int totalBitmapCount = 0;
          // The total is only a capacity hint. Counts {2,3} with two sources give a capacity of 5.
          for (int totalCount : repeatCounts) {
            totalBitmapCount += totalCount;
          }

          bitmaps = new ArrayList<Bitmap>(Math.max(items.length(), totalBitmapCount));
          for (int i = 0; i < items.length(); ++i) {
            // Sources beyond the counts array repeat once, and counts below 1 are raised to 1.
            // Counts {3,0} with sources A, B, C give the list A,A,A,B,C.
            int repeatCount = 1;
            if (repeatCounts.length > 0 && i < repeatCounts.length) {
              repeatCount = Math.max(1, repeatCounts[i]);
            }

            Bitmap item = bitmapLoader.loadBitmap(getContext(), items.getResourceId(i, 0));
            for (int r = 0; r < repeatCount; ++r) {
              bitmaps.add(item);
            }
            // The tallest bitmap sets bitmapHeight, which onMeasure uses.
            bitmapHeight = Math.max(item.getHeight(), bitmapHeight);
          }

          // generate sequence.
          Random random = new Random();
          sequence = new int[sceneCount];
          for (int i = 0; i < sequence.length; ++i) {
            sequence[i] = random.nextInt(bitmaps.size());
          }
        } finally {
          items.recycle();
        }
      } else if (resourceType == TypedValue.TYPE_STRING) {
        // With one image, the sequence {0} repeats it forever. If loading fails, the list is empty
        // and onDraw returns before reaching the unset sequence.
        int bitmapResource = ta.getResourceId(4, 0);
        Bitmap bitmap = bitmapLoader.loadBitmap(getContext(), bitmapResource);
        if (bitmap != null) {
          bitmaps = Collections.singletonList(bitmap);
          sequence = new int[] {0};
          bitmapHeight = bitmaps.get(0).getHeight();
        } else {
          bitmaps = Collections.emptyList();
        }
      }
    } finally {
      ta.recycle();
    }

    // Only the left-to-right direction starts animating on its own.
    if (direction == LEFT_TO_RIGHT) {
      startAnimation();
    }
  }

  private Bitmap bitmapAt(int sceneOffset) {
    return bitmaps.get(sequence[sceneOffset]);
  }

  /**
   * This function mirrors the offset if the speed is negative. It assumes the
   * offsets are given in a left to right ordering.
   * @param width width of the item. Used to correct the offset.
   * @param offset offset for the item.
   * @return offset to use to draw the item.
   */
  private float mirrorOffset(float width, float offset) {
    // For negative speed, offsets are measured from the right edge. With a clip width of 500, a
    // bitmap width of 200 and an offset of 0, the bitmap is drawn at x = 300.
    if (speed < 0) {
      return clipBounds.width() - width - offset;
    } else {
      return offset;
    }
  }

  public void startAnimation() {
    // The flag guard stops duplicate frame posts. stopAnimation invalidates once so a final still
    // frame is drawn.
    if (!animating) {
      animating = true;
      postInvalidateOnAnimation();
    }
  }

  public void stopAnimation() {
    if (animating) {
      animating = false;
      invalidate();
    }
  }

  @Override
  public void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // With no bitmaps, nothing is drawn and no further frame is posted.
    if (canvas == null || bitmaps.isEmpty()) {
      return;
    }

    canvas.getClipBounds(clipBounds);

    // Scroll far enough so that speed offset is always smaller than the
    // bitmap width.
    while (scrollOffset <= -bitmapAt(currentIndex).getWidth()) {
      scrollOffset += bitmapAt(currentIndex).getWidth();
      currentIndex = (currentIndex + 1) % sequence.length;
    }

    // Go through the items and draw them evenly.
    int idx = 0;
    float offset = scrollOffset;
    // Tiles bitmaps until the offset passes the clip width, wrapping through the sequence.
    while (offset < clipBounds.width()) {
      Bitmap imageBitmap = bitmapAt((currentIndex + idx) % sequence.length);
      float width = imageBitmap.getWidth();
      canvas.drawBitmap(imageBitmap, mirrorOffset(width, offset), 0, null);

      offset += width;
      ++idx;
    }

    // The offset always decreases by the absolute speed; the sign of speed only chooses mirroring.
    // Each frame posts the next, so a speed of 0 stops the frame loop.
    if (animating && (speed != 0)) {
      scrollOffset -= Math.abs(speed);
      postInvalidateOnAnimation();
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    // The width is taken from the spec whatever its mode, and the height is forced to the tallest
    // bitmap.
    setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), bitmapHeight);
  }

  /**
   * Reposting here restarts frames that a zero speed had stopped.
   */
  public void setSpeed(float value) {
    speed = value;
    if (animating) {
      postInvalidateOnAnimation();
    }
  }
}
