/*
 * Builds an array of fifteen TypedVisitor entries, one for each inline node class. Each entry
 * pairs a class with a VisitAction that forwards the node to the given InlineElementVisitor.
 */
package com.brirator.aaa;

public class VisitorFactory {
    /**
     * A new array is built on every call, and every action captures the same visitor argument, so
     * the whole array serves that one visitor.
     */
    public static <V extends InlineElementVisitor> TypedVisitor<?>[] createVisitors(V visitor) {
        return new TypedVisitor[]{new TypedVisitor<>(AutoLinkNode.class, new VisitAction<AutoLinkNode>() {
            @Override
            public void visit(AutoLinkNode expr) {
                // Each anonymous action exists so that the parameter's static type selects the
                // overload. With expr typed AutoLinkNode, Java binds the call to
                // visit(AutoLinkNode) at compile time rather than to a general overload.
                visitor.visit(expr);
            }
        }), new TypedVisitor<>(CodeSpanNode.class, new VisitAction<CodeSpanNode>() {
            @Override
            public void visit(CodeSpanNode expr) {
                visitor.visit(expr);
            }
        }), new TypedVisitor<>(EmphasisNode.class, new VisitAction<EmphasisNode>() {
            @Override
            public void visit(EmphasisNode expr) {
                visitor.visit(expr);
            }
        }), new TypedVisitor<>(LinkEndNode.class, new VisitAction<LinkEndNode>() {
            @Override
            public void visit(LinkEndNode expr) {
                visitor.visit(expr);
            }
        }), new TypedVisitor<>(EscapedNode.class, new VisitAction<EscapedNode>() {
            @Override
            public void visit(EscapedNode expr) {
                visitor.visit(expr);
            }
        }), new TypedVisitor<>(CommentNode.class, new VisitAction<CommentNode>() {
            @Override
            public void visit(CommentNode expr) {
                visitor.visit(expr);
            }
        }), new TypedVisitor<>(InlineCommentNode.class, new VisitAction<InlineCommentNode>() {
            @Override
            public void visit(InlineCommentNode expr) {
                visitor.visit(expr);
            }
        }), new TypedVisitor<>(ImageNode.class, new VisitAction<ImageNode>() {
            @Override
            public void visit(ImageNode expr) {
                visitor.visit(expr);
            }
        }), new TypedVisitor<>(ImageRefNode.class, new VisitAction<ImageRefNode>() {
            @Override
            public void visit(ImageRefNode expr) {
                visitor.visit(expr);
            }
        }), new TypedVisitor<>(LinkNode.class, new VisitAction<LinkNode>() {
            @Override
            public void visit(LinkNode expr) {
                visitor.visit(expr);
            }
        }), new TypedVisitor<>(LinkRefNode.class, new VisitAction<LinkRefNode>() {
            @Override
            public void visit(LinkRefNode expr) {
                visitor.visit(expr);
            }
        }), new TypedVisitor<>(MailLinkNode.class, new VisitAction<MailLinkNode>() {
            @Override
            public void visit(MailLinkNode expr) {
                visitor.visit(expr);
            }
        }), new TypedVisitor<>(PlainTextNode.class, new VisitAction<PlainTextNode>() {
            @Override
            public void visit(PlainTextNode expr) {
                visitor.visit(expr);
            }
        }), new TypedVisitor<>(StrongEmphasisNode.class, new VisitAction<StrongEmphasisNode>() {
            @Override
            public void visit(StrongEmphasisNode expr) {
                visitor.visit(expr);
            }
        }), new TypedVisitor<>(TextNode.class, new VisitAction<TextNode>() {
            @Override
            public void visit(TextNode expr) {
                // A new inline node class needs both a visit overload on InlineElementVisitor and
                // an entry in this array. A class without an entry is not forwarded by any of
                // these actions.
                visitor.visit(expr);
            }
        })};
    }
}
