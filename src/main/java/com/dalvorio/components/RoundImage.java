/*
 * Shows an image with rounded corners over a rounded or stadium background that darkens while
 * pressed, and outlines the image with the checked stroke when checked. Attributes come from the
 * RoundButton styleable, and updateBackground builds an ImageBackgroundDrawable from them. The
 * image is rounded lazily: the first onDraw after an image is set converts it to a
 * RoundedBitmapDrawable and asks for another frame. setRoundImageDrawable clears that drawable so
 * the next draw rounds the new image.
 */
package com.dalvorio.components;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.dalvorio.seekbooks.R;
import com.brirator.aaa.FileUtils2;

@SuppressLint("AppCompatCustomView")
public final class RoundImage extends ImageView {

    ImageBackgroundDrawable backgroundDrawable;
    /**
     * This is non-null once the current image has been rounded, and it also stops onDraw from
     * converting the image again.
     */
    RoundedBitmapDrawable roundedDrawable;

    float pressedRatio;
    int cornerRadius;
    ColorStateList fillColors;
    int uncheckedStrokeColor;
    int uncheckedStrokeWidth;
    int dashWidth;
    int dashGap;
    private boolean checked;
    int checkedStrokeColor;
    int checkedStrokeWidth ;

    public RoundImage(Context context) {
        this(context, null);
    }

    public RoundImage(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundImage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // It reads the same styleable indices as RoundButton, so both views accept the same XML
        // attributes.
        TypedArray xml = context.obtainStyledAttributes(attrs, R.styleable.RoundButton);
        pressedRatio = xml.getFloat(5, 0.8f);
        cornerRadius = xml.getLayoutDimension(3, 0);
        fillColors = xml.getColorStateList(6);
        uncheckedStrokeColor = xml.getColor(7, Color.TRANSPARENT);
        uncheckedStrokeWidth = xml.getDimensionPixelSize(10, 0);
        dashWidth = xml.getDimensionPixelSize(9, 0);
        dashGap = xml.getDimensionPixelSize(8, 0);

        checked = xml.getBoolean(0, false);
        checkedStrokeColor = xml.getColor(1, Color.TRANSPARENT);
        checkedStrokeWidth = xml.getDimensionPixelSize(2, 1);
        xml.recycle();

        updateBackground();
    }

    /**
     * Returns true only when it has just swapped in a new rounded drawable, which makes onDraw
     * skip this frame. With no image, or one already rounded, it returns false.
     */
    private boolean applyRoundedBitmap() {
        if (getDrawable() == null) return false;
        if (roundedDrawable != null) return false;

        // Whatever drawable is set is flattened into a bitmap, because RoundedBitmapDrawable wraps
        // a bitmap.
        Bitmap bm = FileUtils2.drawableToBitmap(this.getDrawable());
        roundedDrawable = RoundedBitmapDrawableFactory.create(getResources(), bm);
        roundedDrawable.setCornerRadius(cornerRadius == -1 ? 0 : cornerRadius);
        setImageDrawable(roundedDrawable);
        return true;
    }

    private void updateBackground() {
        int strokeColor = checked ? checkedStrokeColor : uncheckedStrokeColor;
        int strokeWidth = checked ? checkedStrokeWidth : uncheckedStrokeWidth;

        backgroundDrawable = new ImageBackgroundDrawable(cornerRadius == -1);
        backgroundDrawable.setCornerRadius(cornerRadius == -1 ? 0 : cornerRadius);
        backgroundDrawable.setStroke(strokeWidth, strokeColor, dashWidth, dashGap);

        if (fillColors == null) {
            fillColors = ColorStateList.valueOf(Color.TRANSPARENT);
        }

        if (fillColors.isStateful()) {
            backgroundDrawable.setColors(fillColors);
        } else if (pressedRatio > 0.0001f) {
            backgroundDrawable.setColors(createStateList(fillColors.getDefaultColor(), pressedRatio));
        } else {
            backgroundDrawable.setColor(fillColors.getDefaultColor());
        }

        setBackground(backgroundDrawable);
    }

    ColorStateList createStateList(int color, float pressedRatio) {
        final int pressedColor = scaleBrightness(color, pressedRatio);

        return new ColorStateList(new int[][]{
            new int[]{android.R.attr.state_pressed}, new int[]{}
            }, new int[]{
            pressedColor, color
            });
    }

    int scaleBrightness(int color, float ratio) {
        if (color >> 24 == 0) {
            color = 0x22808080;
        }

        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= ratio;

        return Color.HSVToColor(color >> 24, hsv);
    }

    int toGrayscale(int color) {
        final int r = (color & 0x00FF0000) >> 16;
        final int g = (color & 0x0000FF00) >> 8;
        final int b = (color & 0x000000FF) >> 0;

        final int y = Math.round(r * 0.299f + g * 0.587f + b * 0.114f);
        return Color.argb(0xFF, y , y , y);
    }

    public boolean isChecked() {
        return checked;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // setImageDrawable inside applyRoundedBitmap has changed the image mid-draw, so this frame
        // is dropped and invalidate schedules a draw of the rounded image.
        if (applyRoundedBitmap()) {
            invalidate();
            return;
        }

        super.onDraw(canvas);

        // The background sits under the image, so when the view is checked and the image is
        // rounded, its stroke is drawn a second time on top to keep the border visible.
        if (checked && roundedDrawable != null && backgroundDrawable != null) {
            // The callback is detached while the fill changes, because GradientDrawable.setColor
            // invalidates itself, which through the view callback would request another draw from
            // inside onDraw.
            Drawable.Callback callback = backgroundDrawable.getCallback();
            int fill = backgroundDrawable.currentColor;
            backgroundDrawable.setCallback(null);
            // A transparent fill lets only the stroke cover the image. The saved fill and callback
            // are put back afterwards, so the real background is unchanged.
            backgroundDrawable.setColor(Color.TRANSPARENT);
            backgroundDrawable.draw(canvas);
            backgroundDrawable.setColor(fill);
            backgroundDrawable.setCallback(callback);
        }
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        updateBackground();
    }

    /**
     * Use this rather than setImageDrawable to get rounding. Clearing roundedDrawable after the
     * set lets the next onDraw convert the new image, while a plain setImageDrawable leaves the
     * guard in place.
     */
    public void setRoundImageDrawable(Drawable imagedrawable) {
        setImageDrawable(imagedrawable);
        roundedDrawable = null;
    }

    /**
     * This works the same as RoundButton's drawable, and onDraw also reads currentColor to restore
     * the fill after outlining.
     */
    private static class ImageBackgroundDrawable extends GradientDrawable {
        private int currentColor;
        private ColorStateList colorStates;
        private boolean stadium = false;

        public ImageBackgroundDrawable(boolean stadium) {
            this.stadium = stadium;
        }

        public void setColors(ColorStateList colors) {
            colorStates = colors;
            setColor(colors.getDefaultColor());
        }

        @Override
        public boolean isStateful() {
            return super.isStateful() || (colorStates != null && colorStates.isStateful());
        }

        @Override
        protected void onBoundsChange(Rect bounds) {
            super.onBoundsChange(bounds);

            // The radius is half the shorter side, so 120x120 bounds give 60, a circle.
            if (stadium) {
                RectF bound = new RectF(getBounds());
                float radius = bound.height() > bound.width() ?
                        bound.width() : bound.height();
                setCornerRadius(radius / 2);
            }
        }

        @Override
        protected boolean onStateChange(int[] stateSet) {
            if (colorStates != null) {
                final int newColor = colorStates.getColorForState(stateSet, Color.TRANSPARENT);
                // A redraw is requested only when the state's color differs from the current one.
                if (currentColor != newColor) {
                    setColor(newColor);
                    return true;
                }
            }
            return false;
        }

        @Override
        public void setColor(int argb) {
            currentColor = argb;
            super.setColor(argb);
        }

    }

}
