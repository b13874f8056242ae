package com.brirator.aaa;

public class IgnoreLinksExtension implements MarkdownParser.ParserExtension {
    /**
     * An empty string is the default value.
     */
    public static final DataKey<String> IGNORE_LINKS_OPTION = new DataKey<String>("IGNORE_LINKS", "");

    /**
     * Instances come from create().
     */
    private IgnoreLinksExtension() {

    }

    public static MarkdownExtension create() {
        return new IgnoreLinksExtension();
    }

    @Override public void extend(MarkdownParser.Builder builder) {
        // The only hook is an inline factory; no parser options are set.
        builder.addInlineFactory(new IgnoreLinksProcessor.Factory());
    }

    @Override
    public void parserOptions(MutableOptions options) {

    }
}
