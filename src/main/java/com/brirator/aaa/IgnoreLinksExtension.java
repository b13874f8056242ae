/*
 * flexmark parser extension that installs IgnoreLinksProcessor's factory as a custom inline
 * parser. It can only be created through create, and its IGNORE_LINKS option key defaults to an
 * empty string.
 */
package com.brirator.aaa;

import com.vladsch.flexmark.parser.Parser;
import com.vladsch.flexmark.util.data.DataKey;
import com.vladsch.flexmark.util.data.MutableDataHolder;
import com.vladsch.flexmark.util.misc.Extension;

public class IgnoreLinksExtension implements Parser.ParserExtension {
    public static final DataKey<String> IGNORE_LINKS_OPTION = new DataKey<String>("IGNORE_LINKS", "");

    private IgnoreLinksExtension() {

    }

    public static Extension create() {
        return new IgnoreLinksExtension();
    }

    @Override public void extend(Parser.Builder builder) {
        builder.customInlineParserExtensionFactory(new IgnoreLinksProcessor.Factory());
    }

    /**
     * No option defaults are written here.
     */
    @Override
    public void parserOptions(MutableDataHolder options) {

    }
}
