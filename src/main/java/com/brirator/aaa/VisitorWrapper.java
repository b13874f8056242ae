/*
 * Adapts an ExtensionNodeVisitor into a one-element TypedVisitor array bound to ExtensionNode.
 */
package com.brirator.aaa;

public class VisitorWrapper {


    public static <V extends ExtensionNodeVisitor> TypedVisitor<?>[] wrapVisitor(
            final V visitor) {
        // The anonymous Visitor forwards each ExtensionNode to the given visitor, so the array
        // only ever dispatches that one node type.
        return new TypedVisitor<?>[]{new TypedVisitor<ExtensionNode>(
                ExtensionNode.class, new Visitor<ExtensionNode>() {
            @Override
            public void visit(ExtensionNode node) {
                visitor.visit(node);
            }
        })};
    }
}
