/*
 * Checks AnalyzeRule's rule syntax on a fixed jsoup document whose base URI is a search page. A
 * rule is a CSS selector, optionally followed by @text or @attribute, then by an optional ## regex
 * and replacement. Relative URLs resolve against the base, and searchKey and searchPage
 * placeholders are filled in search URLs.
 */
package com.dalvorio.source.manager.engine;

import static org.junit.Assert.assertEquals;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.junit.Test;

public class AnalyzeRuleTest {
    private final Document doc = Jsoup.parse("<div class=\"book\"><a class=\"name\" href=\"/book/1\">青山剑客</a>"
            + "<span class=\"author\">作者：林远</span></div><div class=\"book\"><a class=\"name\" href=\"2\">山海星途</a></div>"
            + "<div id=\"content\"><p>第一段</p><p>第二段</p></div>", "http://site.test/search?q=x");

    @Test
    public void selectorsReadTextOrAttributes() {
        assertEquals(2, AnalyzeRule.getElements(doc, "div.book").size());
        Element first = AnalyzeRule.getElements(doc, "div.book").get(0);
        assertEquals("青山剑客", AnalyzeRule.getString(first, "a.name@text"));
        // With no @ part the element's text is read, the same as @text.
        assertEquals("青山剑客", AnalyzeRule.getString(first, "a.name"));
        assertEquals("/book/1", AnalyzeRule.getString(first, "a@href"));
        // an empty selector reads the element itself; several elements give lines
        assertEquals("/book/1", AnalyzeRule.getString(first.selectFirst("a"), "@href"));
        // Several matches are joined with newlines.
        assertEquals("第一段\n第二段", AnalyzeRule.getString(doc, "div#content p@text"));
        // A selector that matches nothing yields an empty string, not null.
        assertEquals("", AnalyzeRule.getString(first, "span.none@text"));
    }

    @Test
    public void regexReplacesOrRemoves() {
        assertEquals("林远", AnalyzeRule.getString(doc, "span.author@text##作者："));
        // A third ## part is the replacement; without it, matches are removed.
        assertEquals("著者林远", AnalyzeRule.getString(doc, "span.author@text##作者：##著者"));
        // The regex has alternatives, so "第", "段" and the joining newline are all removed from
        // "第一段\n第二段", leaving "一二".
        assertEquals("一二", AnalyzeRule.getString(doc, "div#content p@text##第|段|\\n"));
    }

    @Test
    public void urlsBecomeAbsolute() {
        assertEquals("http://site.test/book/1", AnalyzeRule.getUrl(doc, "a.name@href", doc.baseUri()));
        assertEquals("http://site.test/2", AnalyzeRule.getUrl(doc.select("div.book").get(1), "a@href", doc.baseUri()));
        assertEquals("", AnalyzeRule.getUrl(doc, "a.none@href", doc.baseUri()));
    }

    @Test
    public void searchUrlPlaceholders() {
        // searchKey is URL-encoded with the space as "+", a relative rule is prefixed with the
        // source URL, and page 0 becomes "page=1", while page 2 in the next case stays 2.
        assertEquals("http://site.test/s?q=%E5%B1%B1+%E6%B5%B7&page=1",
                AnalyzeRule.getSearchUrl("http://site.test", "/s?q=searchKey&page=searchPage", "山 海", 0));
        // An absolute rule ignores the source URL.
        assertEquals("http://other.test/k/2", AnalyzeRule.getSearchUrl("http://site.test", "http://other.test/k/searchPage", "x", 2));
    }
}
