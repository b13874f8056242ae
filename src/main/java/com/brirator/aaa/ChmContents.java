/*
 * Turns the HTML of a CHM sitemap into a flat list of contents items in document order. Jsoup
 * parses the text, and for each sitemap OBJECT the code takes its Name and Local params,
 * case-insensitively. It gets the nesting depth from the enclosing ul elements and checks whether
 * the item's li holds a sub-list. The normalized page path is then looked up in the archive to
 * record the page's length.
 */
package com.brirator.aaa;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import java.util.ArrayList;
import java.util.List;

/**
 * The table of contents of a CHM book, read from its sitemap (.hhc): nested lists of
 * <OBJECT type="text/sitemap"> items with a "Name" and a "Local" page.
 */
public class ChmContents {
    public List<ContentsItem> items = new ArrayList<ContentsItem>();

    public static class ContentsItem {
        public String title, path;
        /** nesting depth, 0 for the top level */
        public int level;
        public boolean hasChildren;
        /** length of the page in bytes, 0 without a page */
        public long size;
    }

    ChmContents(String sitemap, ChmReader.ChmFile chm) {
        Document doc = Jsoup.parse(sitemap);
        for (Element object : doc.select("object[type=text/sitemap]")) {
            ContentsItem item = new ContentsItem();
            item.title = object.select("param[name~=(?i)^name$]").attr("value");
            item.path = ChmReader.normalize(object.select("param[name~=(?i)^local$]").attr("value"));
            Element li = object.parent();
            // Counts the ul ancestors; top-level items sit inside one ul, so subtracting one gives
            // 0. Example: an item in ul > li > ul gets 2 - 1 = 1.
            for (Element e = object; e != null; e = e.parent()) if (e.normalName().equals("ul")) item.level++;
            item.level = Math.max(0, item.level - 1);
            // Any ul below the item's li counts as children, not only a direct child list.
            item.hasChildren = li != null && li.normalName().equals("li") && li.selectFirst("ul") != null;
            ChmEntry entry = item.path.length() == 0 ? null : chm.getEntry(item.path);
            if (entry != null) item.size = entry.length;
            items.add(item);
        }
    }
}
