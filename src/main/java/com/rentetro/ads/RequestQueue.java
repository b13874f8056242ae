/*
 * Contract for queuing a Request together with the callback for its response.
 */
package com.rentetro.ads;

public interface RequestQueue {
    void enqueue(Request request, ResponseCallback callback);
}
