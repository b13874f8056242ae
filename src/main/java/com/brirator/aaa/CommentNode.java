package com.brirator.aaa;

/**
 * A comment node.
 *
 */
public class CommentNode extends ContentElement {
    public CommentNode() {
    }

    /**
     * Create a new comment node.
     *
     * @param data The contents of the comment
     */
    public CommentNode(Attribute data) {
        super(data);
    }

    /**
     * Get the Attributes for a CommentNode.
     *
     * @return the Attributes for this comment.
     */
    @Override
    public Attribute[] getAttributes() {
        // Returns the shared AbstractElement.currentActivity array, the same one TextNode returns.
        return AbstractElement.currentActivity;
    }

    @Override
    public void appendDetails(StringBuilder accum) {
        appendValue(accum);
    }
}
