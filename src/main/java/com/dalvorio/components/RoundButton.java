/*
 * Draws a single-line, centered text view over a rounded or stadium background whose fill darkens
 * while pressed and whose border uses one of two stroke styles depending on a checked flag. The
 * constructor reads styled attributes into fields and calls updateBackground, which builds a fresh
 * ButtonBackgroundDrawable from them. setChecked and setSolidColor change a field and rebuild it.
 * The drawable swaps its fill as the view's pressed state changes.
 */
package com.dalvorio.components;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.dalvorio.seekbooks.R;

@SuppressLint("AppCompatCustomView")
public final class RoundButton extends TextView {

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

    public RoundButton(Context context) {
        this(context, null);
    }

    public RoundButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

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
        // The checked stroke width defaults to 1 and the unchecked one to 0, but with the
        // transparent default color the checked border stays invisible until a color is given.
        checkedStrokeWidth = xml.getDimensionPixelSize(2, 1);
        xml.recycle();

        //Normalization
        setSingleLine(true);
        setGravity(Gravity.CENTER);

        updateBackground();
    }

    private void updateBackground() {
        int strokeColor = checked ? checkedStrokeColor : uncheckedStrokeColor;
        int strokeWidth = checked ? checkedStrokeWidth : uncheckedStrokeWidth;

        // getLayoutDimension yields -1 for match_parent, which turns on stadium mode; the static
        // radius is then 0 and the real one is set from the bounds in onBoundsChange.
        final ButtonBackgroundDrawable bg = new ButtonBackgroundDrawable(cornerRadius == -1);
        bg.setCornerRadius(cornerRadius == -1 ? 0 : cornerRadius);
        bg.setStroke(strokeWidth, strokeColor, dashWidth, dashGap);

        if (fillColors == null) {
            fillColors = ColorStateList.valueOf(Color.TRANSPARENT);
        }

        // There are three cases: an XML state list is used as is, a plain color gets a generated
        // pressed variant, and a ratio at or near zero leaves one fixed color.
        if (fillColors.isStateful()) {
            bg.setColors(fillColors);
        } else if (pressedRatio > 0.0001f) {
            bg.setColors(createStateList(fillColors.getDefaultColor(), pressedRatio));
        } else {
            bg.setColor(fillColors.getDefaultColor());
        }

        setBackground(bg);
    }

    /**
     * The pressed entry comes first because ColorStateList picks the first matching state set, and
     * the empty set matches everything. For example, a color with HSV value 1.0 and ratio 0.8
     * gives a pressed value of 0.8.
     */
    ColorStateList createStateList(int color, float pressedRatio) {
        final int pressedColor = scaleBrightness(color, pressedRatio);

        return new ColorStateList(new int[][]{
                new int[]{android.R.attr.state_pressed}, new int[]{}
                }, new int[]{
                pressedColor, color
                });
    }

    int scaleBrightness(int color, float ratio) {
        // An alpha byte of zero means a transparent fill, whose darkened copy would also be
        // invisible, so a fixed fallback color is darkened instead.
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

        // This is a weighted luma sum. Pure red (255,0,0) gives round(76.245) = 76, returned as
        // opaque gray 76,76,76.
        final int y = Math.round(r * 0.299f + g * 0.587f + b * 0.114f);
        return Color.argb(0xFF, y , y , y);
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        updateBackground();
    }

    /**
     * Any XML state list is replaced by one color, so the pressed variant is then generated from
     * pressedRatio.
     */
    public void setSolidColor(int color) {
        fillColors = ColorStateList.valueOf(color);
        updateBackground();
        postInvalidate();
    }

    private static class ButtonBackgroundDrawable extends GradientDrawable {
        private int currentColor;
        private ColorStateList colorStates;
        private boolean stadium = false;

        public ButtonBackgroundDrawable(boolean stadium) {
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

            // The stadium radius is half the shorter side. For example, 300x80 bounds give a
            // radius of 40, so both short ends become semicircles.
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
                // It returns true only on an actual color change, which tells the framework to
                // redraw. States with no match fall back to transparent.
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
