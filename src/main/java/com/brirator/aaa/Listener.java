package com.brirator.aaa;

/** A listener kept by a ListenerRegistry. */
public interface Listener {
}
