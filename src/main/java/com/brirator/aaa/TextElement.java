/*
 * Element built on AbstractElement that reports the shared default attribute set, describes itself
 * as "text=" followed by its text, and, when rendered, appends only its details.
 */
package com.brirator.aaa;

public class TextElement extends AbstractElement {
    public TextElement(Attribute attribute) {
        super(attribute);
    }

    public TextElement() {
    }

    @Override
    protected String describeText() {
        // String concatenation turns a null text into "text=null" instead of throwing.
        return "text=" + this.getText();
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
