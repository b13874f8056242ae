/*
 * Subclasses supply the default Info through the one abstract getter.
 */
package com.brirator.aaa;

/** Holds an Info; a subclass gives the default one. */
public abstract class AbstractHolder {
    public abstract Info getDefaultInfo();
}
