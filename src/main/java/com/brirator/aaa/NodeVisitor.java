/*
 * Visitor with one visit overload per node type. The overload is chosen by the argument's static
 * type.
 */
package com.brirator.aaa;

public interface NodeVisitor {

    void visit(EntryNode node);

    void visit(FieldNode node);

    void visit(GroupNode node);

    void visit(HeaderNode node);

    void visit(JoinNode node);

    void visit(KeyNode node);

    void visit(LabelNode node);
}
