package com.brirator.aaa;

public class FormatExtension implements DocumentParser.Extender, OutputRenderer.Extender {
    /**
     * These alias the FormatExtensionOptions keys, so both names refer to the same key objects.
     */
    public static final OptionKey<String> primaryOption = FormatExtensionOptions.primaryOption;
    public static final OptionKey<String> secondaryOption = FormatExtensionOptions.secondaryOption;

    private FormatExtension() {
    }

    /**
     * The constructor is private, so every call returns a new instance.
     */
    public static ConfigurableExtension create() {
        return new FormatExtension();
    }

    @Override
    public void extend(DocumentParser.Builder parserBuilder) {
        parserBuilder.addParserFactory(new FormatParserFactory());
    }

    @Override
    public void extend(OutputRenderer.Builder rendererBuilder, String rendererType) {
        // The check is on the builder's own type, not the rendererType argument. At most one
        // factory is added, and other types get none.
        if (rendererBuilder.isRendererType("HTML")) {
            rendererBuilder.addRendererFactory(new HtmlFormatRenderer.Factory());
        } else if (rendererBuilder.isRendererType("YOUTRACK")) {
            rendererBuilder.addRendererFactory(new YouTrackFormatRenderer.Factory());
        } else if (rendererBuilder.isRendererType("JIRA")) {
            rendererBuilder.addRendererFactory(new JiraFormatRenderer.Factory());
        }
    }

    /**
     * No parser or renderer options are set.
     */
    @Override
    public void parserOptions(MutableOptions options) {
    }

    @Override
    public void rendererOptions(MutableOptions options) {
    }
}
