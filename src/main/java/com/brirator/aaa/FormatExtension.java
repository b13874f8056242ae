/*
 * Adds strikethrough support to flexmark. The parser builder gets a
 * StrikethroughDelimiterProcessor. The renderer builder gets the node-renderer factory that
 * matches its type: HTML, YOUTRACK or JIRA. Instances come only from create, because the
 * constructor is private.
 */
package com.brirator.aaa;

import com.vladsch.flexmark.ext.gfm.strikethrough.StrikethroughSubscriptExtension;
import com.vladsch.flexmark.ext.gfm.strikethrough.internal.StrikethroughDelimiterProcessor;
import com.vladsch.flexmark.ext.gfm.strikethrough.internal.StrikethroughJiraRenderer;
import com.vladsch.flexmark.ext.gfm.strikethrough.internal.StrikethroughNodeRenderer;
import com.vladsch.flexmark.ext.gfm.strikethrough.internal.StrikethroughYouTrackRenderer;
import com.vladsch.flexmark.html.HtmlRenderer;
import com.vladsch.flexmark.parser.Parser;
import com.vladsch.flexmark.util.data.MutableDataHolder;
import com.vladsch.flexmark.util.data.NullableDataKey;
import com.vladsch.flexmark.util.misc.Extension;

public class FormatExtension implements Parser.ParserExtension, HtmlRenderer.HtmlRendererExtension {
    /**
     * These alias the StrikethroughSubscriptExtension keys, so both names refer to the same key objects.
     */
    public static final NullableDataKey<String> primaryOption = StrikethroughSubscriptExtension.STRIKETHROUGH_STYLE_HTML_OPEN;
    public static final NullableDataKey<String> secondaryOption = StrikethroughSubscriptExtension.STRIKETHROUGH_STYLE_HTML_CLOSE;

    private FormatExtension() {
    }

    public static Extension create() {
        return new FormatExtension();
    }

    @Override
    public void extend(Parser.Builder parserBuilder) {
        // Each parser builder extended receives its own new delimiter processor instance.
        parserBuilder.customDelimiterProcessor(new StrikethroughDelimiterProcessor());
    }

    @Override
    public void extend(HtmlRenderer.Builder rendererBuilder, String rendererType) {
        // The choice is made by asking the builder for its type through isRendererType. A builder
        // of any other type gets no strikethrough factory from this extension.
        if (rendererBuilder.isRendererType("HTML")) {
            rendererBuilder.nodeRendererFactory(new StrikethroughNodeRenderer.Factory());
        } else if (rendererBuilder.isRendererType("YOUTRACK")) {
            rendererBuilder.nodeRendererFactory(new StrikethroughYouTrackRenderer.Factory());
        } else if (rendererBuilder.isRendererType("JIRA")) {
            rendererBuilder.nodeRendererFactory(new StrikethroughJiraRenderer.Factory());
        }
    }

    /**
     * Both option hooks are empty, so registering this extension sets no default values for
     * primaryOption, secondaryOption or any other key.
     */
    @Override
    public void parserOptions(MutableDataHolder options) {
    }

    @Override
    public void rendererOptions(MutableDataHolder options) {
    }
}
