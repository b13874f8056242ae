/*
 * Declares a flexmark NodeFormatter that can also render a whole Document during a given
 * FormattingPhase. getFormattingPhases names the phases in which that rendering applies.
 */
package com.brirator.aaa;

import com.vladsch.flexmark.formatter.FormattingPhase;
import com.vladsch.flexmark.formatter.MarkdownWriter;
import com.vladsch.flexmark.formatter.NodeFormatter;
import com.vladsch.flexmark.formatter.NodeFormatterContext;
import com.vladsch.flexmark.util.ast.Document;

import java.util.Set;

public interface DocumentRenderer extends NodeFormatter {

    /**
     * By type, the arguments are the formatter context, the MarkdownWriter that receives output,
     * the Document, then the current phase.
     */
    void renderDocument(NodeFormatterContext builderToRender, MarkdownWriter rootNode, Document options, FormattingPhase formattingPhase);

    Set<FormattingPhase> getFormattingPhases();
}
