/*
 * Holds the settings for one cached download: URL, path, name, headers, timeouts, retry count,
 * completion state and free-form extras, plus two ConfigSource objects. The derived getters (size,
 * remote length, cacheability, tag and hash) pick a source on every call. They read the secondary
 * source when hasSecondary holds, otherwise the primary, otherwise a fixed default. Because mode
 * can change after construction, the same instance can switch sources between calls.
 */
package com.brirator.aaa;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

public class CacheOptions implements Serializable {

    private String tag;
    private int sequence;
    private int index;

    public String name;
    private String url;
    private String path;
    private List<String> headers;
    private long length;
    private boolean complete;
    public int revision;
    private int bufferSize = 204800;
    private int mode = 0;
    private int role = 0;

    /**
     * Free-form values written by putExtra and read by getExtra; a key never put reads back as
     * null.
     */
    public final HashMap<String, Object> extras = new HashMap<>();

    private int connectTimeout = 10000;
    private int readTimeout = 10000;
    private int writeTimeout = 10000;
    private int retryCount = 0;

    /**
     * Either source may be null; hasSecondary decides on each call which one the delegating
     * getters read.
     */
    private ConfigSource primary, secondary;

    public CacheOptions(String url, ConfigSource primary, ConfigSource secondary, int mode, int role) {
        this.url = url;
        this.primary = primary;
        this.secondary = secondary;
        this.mode = mode;
        this.role = role;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Same resolution as getRemoteLength, isCacheable, getTag and getHash. For example, with mode
     * 1, role 0 and both sources set, primary is used; with neither source set, the result is 0.
     */
    public int getSize() {
        if (hasSecondary()) {
            return secondary.getSize();
        } else {
            if (primary != null) {
                return primary.getSize();
            }
        }
        return 0;
    }

    public int getSequence() {
        return sequence;
    }

    public int getIndex() {
        return index;
    }

    public long getLength() {
        return length;
    }

    public boolean isComplete() {
        return complete;
    }

    public long getRemoteLength() {
        if (hasSecondary()) {
            return secondary.getLength();
        } else {
            if (primary != null) {
                return primary.getLength();
            }
        }
        return 0;
    }

    public boolean isCacheable() {
        if (hasSecondary()) {
            return secondary.isCacheable();
        } else {
            if (primary != null) {
                return primary.isCacheable();
            }
        }
        // With no source at all the options count as cacheable.
        return true;
    }

    // The secondary source is used only when both mode and role are 1 and it is present
    public boolean hasSecondary() {
        return mode == 1 && role == 1 && secondary != null;
    }

    public String getTag() {
        if (hasSecondary()) {
            return secondary.getTag();
        } else {
            if (primary != null) {
                return primary.getTag();
            }
        }
        // Null when neither source is available.
        return null;
    }

    public String getHash() {
        if (hasSecondary()) {
            return secondary.getHash();
        } else {
            if (primary != null) {
                return primary.getHash();
            }
        }
        return null;
    }

    public int getMode() {
        return mode;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public int getWriteTimeout() {
        return writeTimeout;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setName(String name) {
        this.name = name;
    }


    public Object getExtra(String key) {
        return extras.get(key);
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public void setRevision(int revision) {
        this.revision = revision;
    }

    /**
     * hasSecondary reads mode on every call, so setMode(0) makes the delegating getters fall back
     * to primary even if a secondary source is set.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public void setHeaders(List<String> headers) {
        this.headers = headers;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setWriteTimeout(int writeTimeout) {
        this.writeTimeout = writeTimeout;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void putExtra(String key, Object value) {
        extras.put(key, value);
    }
}
