/*
 * Stateless static helpers: getElements picks the items of a list rule, getString reads and cleans
 * one value from an item, getUrl narrows that value to one absolute link, and getSearchUrl and
 * getPageUrl fill URL templates.
 */
package com.dalvorio.source.manager.engine;

import com.dalvorio.source.utils.NetworkUtils;

import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * The rules of a book source, applied to a page that jsoup parsed.
 * <ul>
 * <li>A list rule (ruleSearchList, ruleFindList, ruleChapterList) is a jsoup CSS selector; each
 * element it selects is one book or chapter, and the item rules are applied to that element.</li>
 * <li>An item rule is "selector@what": the selector picks elements (an empty one means the element
 * itself), and what says what is read from each: "text" for its text, or the name of an attribute
 * ("href", "src", ...). Without "@", the text is read. Several elements give their values joined by
 * line breaks, e.g. "div#content p@text" gives the paragraphs of a chapter.</li>
 * <li>"##regex##replacement" after an item rule replaces every match of regex in the value; with no
 * replacement the matches are removed: "span.author@text##作者：" leaves the name.</li>
 * <li>A URL read by a rule is made absolute against the page it was read from.</li>
 * <li>In ruleSearchUrl "searchKey" stands for the words searched (URL-encoded as UTF-8) and
 * "searchPage" for the page number, which starts at 1; ruleFindUrl's URLs use "searchPage" too.
 * A relative search URL is taken relative to the source's URL.</li>
 * </ul>
 */
public class AnalyzeRule {

    public static Elements getElements(Element root, String rule) {
        // A blank list rule selects nothing rather than failing, so a source without that rule
        // yields no items.
        if (isEmpty(rule)) return new Elements();
        return root.select(rule.trim());
    }

    public static String getString(Element root, String rule) {
        if (isEmpty(rule)) return "";
        String regex = null, replacement = "";
        // The regex part is cut off first, at the first "##", so an "@" inside it is not taken for
        // the what-part; e.g. "a@href##\?.*" reads each link's href and then drops its query
        // string.
        int r = rule.indexOf("##");
        if (r >= 0) {
            String[] parts = rule.substring(r + 2).split("##", 2);
            regex = parts[0];
            if (parts.length > 1) replacement = parts[1];
            rule = rule.substring(0, r);
        }
        String selector = rule.trim(), what = "text";
        int at = selector.lastIndexOf('@');
        if (at >= 0) {
            what = selector.substring(at + 1).trim();
            selector = selector.substring(0, at).trim();
        }
        // An empty selector reads from root itself, so "@href" on an a element gives its own link.
        Elements elements = selector.isEmpty() ? new Elements(root) : root.select(selector);
        List<String> values = new ArrayList<>();
        for (Element e : elements) {
            // jsoup gives an empty string for a missing attribute; empty values are dropped, so
            // they add no blank lines.
            String v = "text".equals(what) ? e.text() : e.attr(what);
            if (!v.isEmpty()) values.add(v);
        }
        String s = join(values);
        // The regex runs on the joined text, so it can span the line breaks between elements;
        // replaceAll treats "$" and "\" in the replacement as group references and escapes.
        if (regex != null) s = s.replaceAll(regex, replacement);
        return s.trim();
    }

    //读取网址, 相对网址按所在网页转为绝对网址; 多个时取第一个
    public static String getUrl(Element root, String rule, String baseUrl) {
        String s = getString(root, rule);
        int n = s.indexOf('\n');
        if (n >= 0) s = s.substring(0, n);
        return NetworkUtils.getAbsoluteURL(baseUrl, s);
    }

    public static String getSearchUrl(String sourceUrl, String ruleSearchUrl, String key, int page) {
        String k;
        try {
            k = URLEncoder.encode(key, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            k = key;
        }
        // Placeholders are filled before the URL is resolved: "/s?q=searchKey&p=searchPage" with
        // key "a b" and page 2 becomes "/s?q=a+b&p=2", then is made absolute against sourceUrl.
        return NetworkUtils.getAbsoluteURL(sourceUrl, getPageUrl(ruleSearchUrl.replace("searchKey", k), page));
    }

    public static String getPageUrl(String url, int page) {
        // Pages below 1, such as 0 or -3, become 1; every occurrence of the placeholder is
        // replaced.
        return url.replace("searchPage", String.valueOf(Math.max(page, 1)));
    }

    private static String join(List<String> values) {
        StringBuilder sb = new StringBuilder();
        for (String v : values) {
            if (sb.length() > 0) sb.append('\n');
            sb.append(v);
        }
        return sb.toString();
    }

    static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }
}
