/*
 * Post-processor that attaches each DelimitedNode to an element of the tree. process first trims
 * or removes a blank neighbour when the delimited node is a first or last child. resolveInsertion
 * then picks the target element. Along the way, findSplitPoint and moveNodesInto may wrap runs of
 * siblings into new CodeNodes, and each move is reported to the TreeTracker. Finally the pair is
 * registered in the attribute registry. When the target accepts an anchor id, the delimited node's
 * first id attribute is copied onto it. The TrimOptions flags decide which restructuring steps
 * run.
 */
package com.brirator.aaa;

import java.util.ArrayList;

/**
 * Post-processor that trims whitespace next to delimited nodes and attaches each
 * delimited node to the element it belongs to.
 */
public class WhitespaceTrimmer extends NodePostProcessorBase {
    /**
     * The registry for this document context; process records each delimited node against its
     * resolved insertion point here.
     */
    private final AttributeRegistry anchorRule;
    /**
     * Its attachToParent, useScopes and wrapLooseText flags steer the branches of
     * resolveInsertion.
     */
    private final TrimOptions parentRule;

    public WhitespaceTrimmer(DocumentContext context) {
        anchorRule = AttributeKeys.REGISTRY.get(context);
        parentRule = new TrimOptions(context);
    }

    /**
     * Walks the preceding siblings of the delimited node and wraps closed scopes
     * into new CodeNodes, returning the element to use as split point.
     */
    static AbstractElement findSplitPoint(TreeTracker visitor, DelimitedNode node, AbstractElement splitPoint) {
        // The scan runs right to left. pending works as a stack of DelimitedNodes seen so far, and
        // a close delimiter pairs with the most recently pushed one. For example, with siblings
        // [X, Close, A, node], A is skipped. Close is then met with an empty stack, so A is moved
        // into a new CodeNode placed before node, and that CodeNode is returned.
        AbstractElement candidate = node.getPreviousSibling();
        ArrayList<AbstractElement> pending = new ArrayList<>();
        while (candidate != null) {
            if (candidate instanceof CloseDelimiterNode) {
                if (pending.isEmpty()) {
                    // In this case we can just wrap the target in a new CodeNode in place.
                    CodeNode scopeParent = new CodeNode();
                    AbstractElement targetStart = candidate.getNextSibling();
                    if (targetStart != node) {
                        // Wrap the sibling stuff in the scopeParent
                        moveNodesInto(visitor, targetStart, node, scopeParent);
                        splitPoint = scopeParent;
                    } else {
                        // Nothing do to here. They're properly contained already.
                        splitPoint = candidate;
                    }
                    break;
                } else {
                    // The most recently pushed delimited node is the one nearest to the close on
                    // its right, so the siblings between them form a closed scope and are wrapped
                    // together.
                    AbstractElement matchingOpen = pending.remove(pending.size() - 1);
                    AbstractElement targetStart = candidate.getNextSibling();
                    if (targetStart != matchingOpen) {
                        CodeNode affectiveRootParent = new CodeNode();
                        moveNodesInto(visitor, targetStart, matchingOpen, affectiveRootParent);
                    }
                }
            } else if (candidate instanceof DelimitedNode) {
                pending.add(candidate);
            }
            candidate = candidate.getPreviousSibling();
        }
        // A non-empty stack can only remain when the scan reached the first sibling, since the
        // loop breaks only with an empty stack. If no close delimiter turned up at all, the split
        // point passed in is returned unchanged.
        if (!pending.isEmpty()) {
            // Fall back to the first unmatched delimited node.
            splitPoint = pending.get(0);
            // Because of the right-to-left scan, get(0) is the unmatched delimited node nearest to
            // node. The sibling right after it is used instead, unless that sibling is node
            // itself.
            AbstractElement leftMost = splitPoint.getNextSibling();
            if (leftMost != null && leftMost != node) {
                splitPoint = leftMost;
            }
        }
        return splitPoint;
    }

    /**
     * Moves the nodes from the start node up to the end node into the container
     * and inserts the container before the end node.
     */
    static void moveNodesInto(TreeTracker visitor, AbstractElement startNode, AbstractElement endNode, CodeNode container) {
        // endNode must be reachable by following next siblings from startNode. The next sibling is
        // saved before unlink so the walk can continue after the current node leaves the list.
        AbstractElement node = startNode;
        while (node != endNode) {
            AbstractElement nextNode = node.getNextSibling();
            node.unlink();
            visitor.nodeRemoved(node);
            container.appendChild(node);
            node = nextNode;
        }
        // This runs after all children are appended, so the container's chars reflect the whole
        // moved range.
        container.updateCharsFromChildren();
        // The container takes the moved nodes' old place, directly before endNode, and is reported
        // only after it is in the tree.
        endNode.insertBefore(container);
        visitor.nodeAddedWithDescendants(container);
    }

    public AbstractElement resolveInsertion(TreeTracker visitor, DelimitedNode node) {
        // The anchor is the nearest earlier sibling that is neither a BreakNode nor a SpaceNode;
        // null means nothing meaningful precedes the node.
        AbstractElement anchor = node.findPreviousSkipping(BreakNode.class, SpaceNode.class);
        node.getNextSibling();
        AbstractElement splitPoint = node.getParentNode();
        // Without an anchor the target comes from the parent. A BlockNode parent inside a
        // ContainerNode is replaced by the block's earlier non-break sibling, or by the
        // container's parent when there is none. If such a sibling exists and a DelimitedNode or
        // BreakNode follows node, the block itself is returned. For a BlockNode elsewhere, the
        // block is returned when such a follower exists, and otherwise its earlier sibling or its
        // parent is used. Any other parent is kept as is.
        if (anchor == null) {
            if (splitPoint instanceof BlockNode) {
                if (splitPoint.getParentNode() instanceof ContainerNode) {
                    AbstractElement docParent = splitPoint.findPreviousSkipping(BreakNode.class);
                    if (docParent == null) {
                        docParent = splitPoint.getParentNode().getParentNode();
                    } else {
                        if (node.findNextOfTypes(DelimitedNode.class, BreakNode.class) != null) {
                            return splitPoint;
                        }
                    }
                    splitPoint = docParent;
                } else {
                    if (node.findNextOfTypes(DelimitedNode.class, BreakNode.class) != null) {
                        return splitPoint;
                    }
                    AbstractElement docParent = splitPoint.findPreviousSkipping(BreakNode.class);
                    if (docParent == null) {
                        docParent = splitPoint.getParentNode();
                    }
                    splitPoint = docParent;
                }
            }
        } else if (!parentRule.attachToParent && (anchor instanceof TextNode || anchor instanceof CodeNode)
                || anchor.getChars().getEndOffset() < node.getStartOffset()) {
            // By operator precedence this branch runs when the anchor is text or code and
            // attachToParent is off, or whenever the anchor's chars end before the node starts.
            if (parentRule.useScopes) {
                anchor = findSplitPoint(visitor, node, anchor);
            }
            // Only a CodeNode anchor becomes the target. Otherwise the parent is kept, lifted to
            // the ContainerNode when the parent is a block inside one.
            if (anchor instanceof CodeNode) {
                splitPoint = anchor;
            } else if ((splitPoint instanceof BlockNode) && (splitPoint.getParentNode() instanceof ContainerNode)) {
                splitPoint = splitPoint.getParentNode();
            }
        } else {
            // Here the anchor directly touches the node. The loop walks back over the contiguous
            // run of TextNode and SpaceNode siblings, and container ends at the leftmost of them.
            // The run is wrapped only if it holds at least one SpaceNode. For example, [Text,
            // Space, Text, node] moves all three into a new CodeNode, which becomes the anchor.
            if (parentRule.wrapLooseText) {
                // Wrap preceding text and space nodes into a separate CodeNode
                boolean canSplit = false;
                AbstractElement candidate = node.getPreviousSibling();
                AbstractElement container = null;
                while (candidate != null && (candidate instanceof TextNode || candidate instanceof SpaceNode)) {
                    if (candidate instanceof SpaceNode) {
                        canSplit = true;
                    }
                    AbstractElement nextCandidate = candidate.getPreviousSibling();
                    container = candidate;
                    candidate = nextCandidate;
                }
                if (canSplit) {
                    CodeNode newParent = new CodeNode();
                    anchor = newParent;
                    moveNodesInto(visitor, container, node, newParent);
                }
            }

            // The anchor is passed as the default, and findSplitPoint returns it when no delimiter
            // structure precedes the node.
            if (parentRule.useScopes) {
                splitPoint = findSplitPoint(visitor, node, anchor);
            } else {
                splitPoint = anchor;
            }
            // A bare TextNode target is replaced in place by a CodeNode with the same chars that
            // now contains it, so the delimited node is always registered against a CodeNode
            // rather than raw text.
            if (splitPoint instanceof TextNode) {
                AbstractElement codeNode = new CodeNode(splitPoint.getChars());
                splitPoint.insertBefore(codeNode);
                splitPoint.unlink();
                visitor.nodeRemoved(splitPoint);

                codeNode.appendChild(splitPoint);
                visitor.nodeAddedWithChildren(codeNode);
                splitPoint = codeNode;
            } else if (splitPoint instanceof CloseDelimiterNode) {
                // A null target makes process return without registering anything.
                splitPoint = null;
            } else if (splitPoint instanceof DelimitedNode) {
                // A delimited target is resolved again from its own position with the same rules.
                splitPoint = resolveInsertion(visitor, (DelimitedNode) splitPoint);
            }
        }
        return splitPoint;
    }

    @Override
    public void process(TreeTracker visitor, AbstractElement node) {
        // Any other node type passes through untouched.
        if (node instanceof DelimitedNode) {
            DelimitedNode delimited = (DelimitedNode) node;

            AbstractElement first = delimited.getPreviousSibling();
            AbstractElement last = delimited.getNextSibling();
            // Trim the following node, removing it if it is blank
            if (first == null && last != null && !(last instanceof DelimitedNode)) {
                if (last.getChars().isBlank()) {
                    AbstractElement todo = last;
                    last = last.getNextSibling();

                    todo.unlink();
                    visitor.nodeRemoved(todo);

                } else {
                    last.setChars(last.getChars().trimStart());
                }
            }
            // Trim the preceding node, removing it if it is blank
            if (last == null && first != null && !(first instanceof DelimitedNode)) {
                if (first.getChars().isBlank()) {
                    AbstractElement todo = first;
                    first = first.getPreviousSibling();

                    todo.unlink();
                    visitor.nodeRemoved(todo);
                } else {
                    first.setChars(first.getChars().trimEnd());
                }

            }

            // Resolution runs after trimming, so a removed blank neighbour cannot become the
            // anchor.
            AbstractElement insertionPoint = resolveInsertion(visitor, delimited);

            if (insertionPoint == null) {
                return;
            }

            // Registration happens before the id lookup, so it applies whether or not the target
            // accepts an anchor id.
            anchorRule.register(insertionPoint, delimited);
            if (insertionPoint instanceof AnchorRefTarget) {
                // Only the first AttributeNode with isId set supplies the anchor id; later ones
                // are ignored.
                for (Object childNode : delimited.getChildren()) {
                    if (childNode instanceof AttributeNode) {
                        AttributeNode openNode = (AttributeNode) childNode;
                        if (openNode.isId()) {
                            ((AnchorRefTarget) insertionPoint).setAnchorRefId(openNode.getValue().toString());
                            break;
                        }
                    }
                }

            }
        }


    }

    /**
     * The factory passes false to its base and registers DelimitedNode as the handled type. create
     * builds a new trimmer for each DocumentContext, so the registry and flags are read once per
     * context.
     */
    public static class Factory extends NodePostProcessorFactoryBase {

        public Factory() {
            super(false);
            registerNodeType(DelimitedNode.class);
        }

        @Override
        public NodePostProcessorBase create(DocumentContext context) {
            return new WhitespaceTrimmer(context);
        }
    }
}
