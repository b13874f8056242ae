/*
 * Renders a node tree to plain text in a TextBuffer built over the root node's chars. A
 * NodeDispatcher maps exact node classes to handlers: text, code and plain-text nodes append their
 * chars, escaped nodes append unescaped text, and link-end nodes append only their last character.
 * Block nodes are separated by blank lines, and any other class has its children visited, followed
 * by a newline when its class was given to the constructor. TextNode and BlockNode content under
 * an ExcludedFromText ancestor is skipped. Each render call replaces the shared buffer that
 * getOutput reads.
 */
package com.brirator.aaa;

import java.util.Arrays;
import java.util.HashSet;

public class TextRenderer {
    private TextBuffer writer;
    private final HashSet<Class> newlineAfter;

    private final NodeDispatcher dispatcher;

    public TextRenderer(final Class... elements) {
        // With no classes given, the set is null and no extra newlines are written.
        this.newlineAfter = elements.length == 0 ? null : new HashSet<Class>(Arrays.asList(elements));

        dispatcher = new NodeDispatcher(
                new TypedVisitor(TextNode.class, new Visitor<TextNode>() {
                    @Override
                    public void visit(TextNode node) {
                        appendPlain(node);
                    }
                }),
                new TypedVisitor(CodeNode.class, new Visitor<CodeNode>() {
                    @Override
                    public void visit(CodeNode node) {
                        appendSpecial(node);
                    }
                }),
                new TypedVisitor(EscapedNode.class, new Visitor<EscapedNode>() {
                    @Override
                    public void visit(EscapedNode node) {
                        appendUnescaped(node);
                    }
                }),
                new TypedVisitor(PlainTextNode.class, new Visitor<PlainTextNode>() {
                    @Override
                    public void visit(PlainTextNode node) {
                        appendRaw(node);
                    }
                }),
                new TypedVisitor(BlockNode.class, new Visitor<BlockNode>() {
                    @Override
                    public void visit(BlockNode node) {
                        renderBlock(node);
                    }
                }),
                new TypedVisitor(LinkEndNode.class, new Visitor<LinkEndNode>() {
                    @Override
                    public void visit(LinkEndNode node) {
                        appendLastChar(node);
                    }
                })
        ) {
            @Override
            public void visit(AbstractElement node) {
                // The lookup uses the exact runtime class, so a subclass of a handled type falls
                // through to the child-visiting branch.
                final TypedVisitor typedVisitor = handlers.get(node.getClass());
                if (typedVisitor != null) {
                    typedVisitor.visit(node);
                } else {
                    visitChildren(node);
                    // The newline comes after the children, and only for exactly listed classes
                    // that are not under an ExcludedFromText node.
                    if (newlineAfter != null && newlineAfter.contains(node.getClass()) && !node.isOrDescendantOfType(ExcludedFromText.class)) {
                        writer.appendString("\n");
                    }
                }
            }
        };
    }

    /**
     * Joins the arrays in argument order into one new array; for example, lengths 2 and 3 give 5,
     * with the second array starting at index 2.
     */
    protected static Class[] concatClasses(final Class[]... classArrays) {
        int size = 0;
        for (Class[] elements : classArrays) size += elements.length;

        Class[] concatenation = new Class[size];
        int p = 0;
        for (Class[] elements : classArrays) {
            System.arraycopy(elements, 0, concatenation, p, elements.length);
            p += elements.length;
        }

        return concatenation;
    }

    private void appendLastChar(final LinkEndNode node) {
        final Attribute text = node.getChars();
        // Keeps only the final character: chars of length 3 give the slice 2-3. Empty chars are
        // not expected.
        writer.appendSegment(text.subSequence(text.length() - 1, text.length()));
    }

    private void appendUnescaped(final EscapedNode node) {
        writer.appendString(node.getChars().unescape());
    }

    private void renderBlock(final BlockNode node) {
        if (!node.isOrDescendantOfType(ExcludedFromText.class)) {
            // Separate blocks by a blank line unless nothing has been written yet
            if (!writer.isEmpty()) {
                writer.appendString("\n\n");
            }

            // Children go back through the dispatcher so nested nodes reach their own handlers.
            dispatcher.visitChildren(node);
        }
    }

    private void appendRaw(final PlainTextNode node) {
        writer.appendSegment(node.getChars());
    }

    private void appendPlain(final TextNode node) {
        if (!node.isOrDescendantOfType(ExcludedFromText.class)) {
            writer.appendSegment(node.getChars());
        }
    }

    private void appendSpecial(final CodeNode node) {
        writer.appendSegment(node.getChars());
    }

    public void renderNode(final AbstractElement node) {
        final Attribute chars = node.getChars();
        // A fresh buffer for each call; the render methods below read it only after this step.
        writer = new TextBuffer(chars);

        this.dispatcher.visit(node);
    }

    public Attribute[] renderSegments(final AbstractElement node) {
        renderNode(node);
        return writer.toSegments();
    }

    public Attribute renderSequence(final AbstractElement node) {
        renderNode(node);
        return writer.toSequence();
    }

    public String renderToString(final AbstractElement node) {
        renderNode(node);
        return writer.toString();
    }

    /**
     * Returns the text of the latest render; before any render, writer is still null and this
     * throws.
     */
    public String getOutput() {
        return writer.toString();
    }
}
