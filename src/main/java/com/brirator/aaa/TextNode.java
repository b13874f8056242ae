/*
 * Text node in the element tree whose value is an Attribute built from plain text, from prefixed
 * text, or given directly. appendDetails adds a named "text" entry only for a PrefixedAttribute
 * value, and getAttributes returns AbstractElement.currentActivity.
 */
package com.brirator.aaa;

/**
 * A text node.
 *
 */
public final class TextNode extends AbstractElement {

    public TextNode() {
    }

    public TextNode(String text, Attribute attr) {
        super(PrefixedAttribute.of(text, attr));
    }

    /**
     * Create a new TextNode representing the supplied text.
     *
     * @param text raw text
     */
    public TextNode(String text) {
        super(StringAttribute.of(text));
    }

    public TextNode(Attribute attr) {
        super(attr);
    }


    @Override
    public void appendDetails(StringBuilder accum) {
        appendValue(accum);
        if (getValue() instanceof PrefixedAttribute) {
            AbstractElement.appendNamedValue(accum, getValue(), "text");
        }

    }

    @Override
    public Attribute[] getAttributes() {
        return AbstractElement.currentActivity;
    }

    @Override
    protected String toStringFields() {
        return "text=" + getValue();
    }
}
