/*
 * Keeps Listener objects in insertion order; every method locks the registry, and adding a
 * listener that is already present changes nothing.
 */
package com.brirator.aaa;

import java.util.LinkedHashSet;
import java.util.Set;

public final class ListenerRegistry {

        private final Set<Listener> listeners = new LinkedHashSet<Listener>();

    public synchronized void add(Listener listener) {
        listeners.add(listener);
    }

    public synchronized void remove(Listener listener) {
        listeners.remove(listener);
    }

    public synchronized boolean contains(Listener listener) {
        return listeners.contains(listener);
    }

}
