package com.brirator.aaa;

import java.util.Set;

public interface DocumentRenderer extends ElementFormatter {

    void renderDocument(FormatterContext builderToRender, FormattedOutput rootNode, MarkdownDocument options, FormatPhase formattingPhase);

    /**
     * These are the phases this renderer declares. renderDocument gets one of them as
     * formattingPhase.
     */
    Set<FormatPhase> getFormattingPhases();
}
