/*
 * Keeps drawables by string key behind soft references, so the garbage collector may reclaim them
 * under memory pressure; get and contains treat a reclaimed entry as absent and drop it from the
 * map.
 */
package com.dalvorio.components;

import android.graphics.drawable.Drawable;

import java.lang.ref.SoftReference;
import java.util.HashMap;

	public class DrawableCache {
	    private final HashMap<String, SoftReference<Drawable>> cache = new HashMap<String, SoftReference<Drawable>>();
	
	    public void clear() {
	        cache.clear();
	    }
	
	    public boolean contains(String key) {
	        return get(key) != null;
	    }
	
	    /**
	     * Returns null both for an unknown key and for a reclaimed drawable; size still counts
	     * reclaimed entries until they are looked up.
	     */
	    public Drawable get(String key) {
	        SoftReference<Drawable> reference = cache.get(key);
	        if (reference == null)
	            return null;
	
	        Drawable drawable = reference.get();
	        if (drawable == null) {
	            // The drawable was garbage collected, so drop the stale entry.
	            cache.remove(key);
	        }
	
	        return drawable;
	    }
	
	    public void put(String key, Drawable drawable) {
	        cache.put(key, new SoftReference<Drawable>(drawable));
	    }
	
	    public void remove(String key) {
	        cache.remove(key);
	    }
	
	    public int size() {
	        return cache.size();
	    }
	}
