/*
 * An element whose getSegments returns the shared AbstractElement.EMPTY_SEGMENTS array, whatever
 * source or segments its constructors hand to BaseElement.
 */
package com.brirator.aaa;

import java.util.List;

public class EmptyElement extends BaseElement {
    @Override
    public Attribute[] getSegments() {
        return AbstractElement.EMPTY_SEGMENTS;
    }

    public EmptyElement() {
    }

    public EmptyElement(final Attribute source) {
        super(source);
    }

    public EmptyElement(final Attribute source, final List<Attribute> segments) {
        super(source, segments);
    }

    public EmptyElement(final Token contents) {
        super(contents);
    }
}
