/*
 * Draws a fill-scaled image that shows either a book shadow with a thickness strip or, in night
 * mode, a dark overlay. The shadow drawable, its padding and the thickness bitmap are static,
 * loaded by the first view that has shadowEnabled and shared by all views afterwards.
 */
package com.dalvorio.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;

import com.facebook.drawee.view.SimpleDraweeView;
import com.dalvorio.baseapplication.zhou.ZhouBase;
import com.brirator.aaa.AppConfig;
import com.facebook.drawee.drawable.ScalingUtils;
import com.xueyue.shuban.R;

public class ShelfImageView extends SimpleDraweeView {
    private static Rect shadowPadding;
    private static NinePatchDrawable darkShadow;
	private static Bitmap thicknessBitmap;
    public boolean shadowEnabled = false;
    public boolean nightOverlayDisabled = false;

    public ShelfImageView(Context context) {
        super(context);
		getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_XY);
    }

    public ShelfImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
		getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_XY);
    }

    public ShelfImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
		getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_XY);
    }

    /**
     * Loads the shared shadow resources once and sets the view padding to the nine-patch padding
     * so the image sits inside the shadow. Padding is reset only when the left padding differs.
     * Returns true only if shadowEnabled is set.
     */
    public boolean prepareShadow() {
        if (shadowEnabled && darkShadow == null) {
            shadowPadding = new Rect();
            darkShadow = (NinePatchDrawable) getResources().getDrawable(R.drawable.list_bookshadow_dark);
            darkShadow.getPadding(shadowPadding);
			thicknessBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.list_book_thickness);
        }

        boolean needShadow = shadowEnabled && darkShadow != null;
        if (needShadow && getPaddingLeft() != shadowPadding.left)
            setPadding(shadowPadding.left, shadowPadding.top, shadowPadding.right, shadowPadding.bottom);
        return needShadow;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Any throwable during drawing is logged instead of propagating out of onDraw.
        try {
            //draw shadow at background
            if (prepareShadow()) {
                // Bounds are reset only when the width changes, so a height-only change keeps the
                // old bounds.
                if (darkShadow.getBounds().width() != getWidth())
                    darkShadow.setBounds(0, 0, getWidth(), getHeight());
                darkShadow.draw(canvas);
                super.onDraw(canvas);
				// The thickness bitmap is stretched over the padded area, up to a quarter of the
				// width minus the right padding. A width of 200 and a right padding of 8 give a
				// right edge of 48.
				canvas.drawBitmap(thicknessBitmap, new Rect(0, 0, thicknessBitmap.getWidth(), thicknessBitmap.getHeight()), new Rect(shadowPadding.left, shadowPadding.top, (getWidth()-shadowPadding.right)/4, getHeight()-shadowPadding.bottom), null);
            } else {
                super.onDraw(canvas);
                //draw a rect for night mode
                if (AppConfig.nightMode && !nightOverlayDisabled) {
                    // The night overlay is drawn only on the path without a shadow.
                    canvas.drawColor(Color.argb(ZhouBase.nightAlfa, 0, 0, 0));
                }
            }
        } catch (Throwable e) {
            AppConfig.logError(e);
        }
    }
}
