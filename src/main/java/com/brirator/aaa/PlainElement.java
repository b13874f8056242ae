/*
 * Element built on BaseElement that reports the shared default attribute set and, when rendered,
 * appends only its details to the given StringBuilder.
 */
package com.brirator.aaa;

public class PlainElement extends BaseElement {
    public PlainElement(Attribute attribute) {
        super(attribute);
    }

    public PlainElement() {
    }

    @Override
    public Attribute[] getAttributes() {
        return AbstractElement.DEFAULT_ATTRIBUTES;
    }

    @Override
    public void appendTo(StringBuilder sb) {
        appendDetails(sb);
    }
}
