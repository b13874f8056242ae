/*
 * Read-only accessors for cache settings: size, length, cacheability, tag and hash.
 */
package com.brirator.aaa;

/** A source of cache settings for CacheOptions. */
public interface ConfigSource {
    int getSize();

    long getLength();

    boolean isCacheable();

    String getTag();

    String getHash();
}
