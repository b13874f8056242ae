/*
 * Glide memory cache that weighs each entry by its resource's own getSize and passes every evicted
 * resource to the registered listener; with no listener, evictions are silent.
 */
package com.brirator.aaa;

import android.annotation.SuppressLint;
import android.content.ComponentCallbacks2;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.cache.MemoryCache;
import com.bumptech.glide.util.LruCache;

/**
 * An LRU cache of resources that notifies a listener when a resource is removed.
 */
public class ResourceLruCache extends LruCache<Key, Resource<?>> implements MemoryCache {
	private MemoryCache.ResourceRemovedListener removedListener;

	/**
	 * @param size The maximum size of the cache.
	 */
	public ResourceLruCache(int size) {
		super(size);
	}

	@Override
	protected int getSize(Resource<?> resource) {
		return resource.getSize();
	}

	@Override
	protected void onItemEvicted(Key key, Resource<?> oldValue) {
		if (removedListener != null) {
			removedListener.onResourceRemoved(oldValue);
		}
	}

	@Override
	public void setResourceRemovedListener(MemoryCache.ResourceRemovedListener listener) {
		removedListener = listener;
	}

	/**
	 * TRIM_MEMORY_MODERATE or higher empties the cache. From TRIM_MEMORY_BACKGROUND up to that
	 * level it halves the current size, so 40 MB of entries is trimmed to 20 MB. Lower levels keep
	 * everything.
	 */
	@SuppressLint("InlinedApi")
	@Override
	public void trimMemory(int level) {
		if (level >= ComponentCallbacks2.TRIM_MEMORY_MODERATE) {
			clearMemory();
		} else if (level >= ComponentCallbacks2.TRIM_MEMORY_BACKGROUND) {
			trimToSize(getCurrentSize() / 2);
		}
	}
}
