package com.rentetro.ads;

/**
 * Receives the response to a queued Request.
 */
public interface ResponseCallback {
}
