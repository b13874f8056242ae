/*
 * Flexmark inline extension that, at each '[', tries to match a whole inline link and, on a match,
 * emits only its bracket text as plain text and consumes the rest. The Factory registers it for
 * '[' with no ordering against other extensions and makes one per inline parser.
 */
package com.brirator.aaa;

import com.vladsch.flexmark.parser.InlineParser;
import com.vladsch.flexmark.parser.InlineParserExtension;
import com.vladsch.flexmark.parser.InlineParserExtensionFactory;
import com.vladsch.flexmark.parser.LightInlineParser;
import com.vladsch.flexmark.util.sequence.BasedSequence;

import java.util.Set;
import java.util.regex.Pattern;

/**
 * Reads an inline link "[text](url)" of a markdown book as its plain text, since a book's links
 * lead nowhere in the reader. Images ("![..](..)") are parsed as before.
 */
public class IgnoreLinksProcessor implements InlineParserExtension {
    /**
     * Link text may hold no brackets and the url no spaces or parentheses, and an optional quoted
     * title may follow; e.g. [see notes](a.htm "t") gives groups[1] = see notes.
     */
    private static final Pattern LINK = Pattern.compile("\\[([^\\[\\]]*)\\]\\([^()\\s]*(?:\\s+\"[^\"]*\")?\\)");

    IgnoreLinksProcessor(LightInlineParser parser) {
    }

    @Override
    public boolean parse(LightInlineParser parser) {
        BasedSequence[] groups = parser.matchWithGroups(LINK);
        // No match, as with nested brackets or a reference link, returns false so the default
        // parser handles the '['.
        if (groups == null) return false;
        // Closes the pending text first so the link text follows earlier text in order.
        parser.flushTextNode();
        parser.appendText(groups[1]);
        return true;
    }

    @Override
    public void finalizeDocument(InlineParser parser) {
    }

    @Override
    public void finalizeBlock(InlineParser parser) {
    }

    public static class Factory implements InlineParserExtensionFactory {
        @Override
        public CharSequence getCharacters() {
            return "[";
        }

        @Override
        public InlineParserExtension apply(LightInlineParser parser) {
            return new IgnoreLinksProcessor(parser);
        }

        @Override
        public Set<Class<?>> getAfterDependents() {
            return null;
        }

        @Override
        public Set<Class<?>> getBeforeDependents() {
            return null;
        }

        @Override
        public boolean affectsGlobalScope() {
            return false;
        }
    }
}
