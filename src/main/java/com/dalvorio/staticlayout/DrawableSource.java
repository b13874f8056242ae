/*
 * Stands for an image in laid-out text. The constructor fills the key, provider, alignment and
 * bounds kept by DynamicDrawableSpan, and createDrawable picks what to draw. The first call
 * returns the drawable passed in. With a provider set, that reference is dropped after the first
 * call and later calls ask the provider again. When nothing can be had, createDrawable returns a
 * transparent box so the layout still reserves the space.
 */
package com.dalvorio.staticlayout;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

/**
 * An image in the text, keyed by its source. The drawable given first is handed out once; after
 * that the provider loads it again whenever the weakly cached copy is gone. Without a provider the
 * first drawable is kept.
 */
public class DrawableSource extends DynamicDrawableSpan {
	private Drawable drawable;
	private final boolean addTurn;

	/**
	 * bounds may be null: the drawable's own bounds are used when set, else its intrinsic size.
	 * addTurn is handed on to the provider.
	 */
	public DrawableSource(Drawable drawable, Rect bounds, String src, HtmlTextUtil.DrawableProvider provider, boolean centered, boolean addTurn) {
		this.drawable = drawable;
		// A null src becomes the empty key, so the provider is never handed null.
		this.drawableKey = src == null ? "" : src;
		this.drawableProvider = provider;
		this.centered = centered;
		this.addTurn = addTurn;
		if (bounds != null)
			this.bounds = bounds;
		else if (drawable != null && !drawable.getBounds().isEmpty())
			this.bounds = new Rect(drawable.getBounds());
	}

	/**
	 * An image that cannot be had becomes a transparent box of the known bounds.
	 */
	@Override
	public Drawable createDrawable() {
		Drawable d = drawable;
		if (drawableProvider != null) {
			// Dropped so that the first call returns the initial drawable and later ones go
			// through the provider.
			drawable = null;
			if (d == null)
				d = drawableProvider.getDrawable(drawableKey, addTurn);
		}
		if (d == null) {
			if (bounds == null)
				bounds = new Rect();
			d = new ColorDrawable(Color.TRANSPARENT);
			d.setBounds(bounds);
		}
		return d;
	}
}
