/*
 * Holds a dotIndicator instance as a final field in a shareButton.Stub subclass.
 */
package com.rentetro.ads;

public class DelegatingWrapper extends shareButton.Stub {
    public final dotIndicator delegate;

    public DelegatingWrapper(dotIndicator delegate) {
        this.delegate = delegate;
    }
}
