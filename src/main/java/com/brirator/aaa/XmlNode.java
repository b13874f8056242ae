/*
 * Mutable markup tree node named by an HtmlTag from a small whitelist or, when no tag matches, by
 * its raw name. Attributes are kept as a flat array of keys alternating with values. addChild
 * links parent and child both ways. The static block fills in the HtmlTag child sets and the name
 * lookup table before any node exists.
 */
package com.brirator.aaa;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class XmlNode {
    public static int instanceCount;
    public HtmlTag tag;
    public String name;
    public String text;
    public ArrayList<XmlNode> children;
    public String[] attributes;
    public XmlNode parent;

    public XmlNode(HtmlTag _tag)
    {
        // Counts the node but, unlike the no-argument constructor, never logs.
        instanceCount++;
        tag = _tag;
    }

    public void addChild(XmlNode node)
    {
        if(children == null)
            children = new ArrayList<XmlNode>(4);
        children.add(node);
        node.parent = this;
    }

    public void trimChildren()
    {
        if(children != null)
            children.trimToSize();
    }

    public XmlNode findChild(HtmlTag tag)
    {
        if(children != null) {
            // Only direct children are searched, and the first one whose tag matches is returned.
            for (XmlNode n : children)
                if (tag == n.tag)
                    return n;
        }
        return null;
    }

    public String getAttribute(String key)
    {
        // nodes without attributes keep a null array
        if(attributes == null)
            return null;
        // Keys sit at even indexes with their values right after them. ["id","a","class","b"]
        // gives "b" for "class".
        for(int i = 0; i < attributes.length; i += 2) {
            if(attributes[i].equals(key))
                return attributes[i + 1];
        }
        return null;
    }

    public String getName()
    {
        if(tag != null)
            return tag.name();
        return name;
    }

    public void setAttributes(List<String> itemList)
    {
        // An empty list leaves any existing array in place instead of clearing it.
        if(itemList.size() == 0)
            return;
        attributes = itemList.toArray(new String[itemList.size()]);
    }

    public void setAttributes(Map<String, String> itemMap)
    {
        if(itemMap.size() == 0)
            return;
        // An existing array is reused and overwritten from index 0, so it must hold at least twice
        // as many slots as the map has entries.
        if(attributes == null)
            attributes = new String[itemMap.size() * 2];
        int index = 0;
        for(String k : itemMap.keySet()) {
            attributes[index++] = k;
            attributes[index++] = itemMap.get(k);
        }
    }

    public void setTag(String _tag)
    {
        // XML tag is case-sensitive
        tag = HtmlTag.getByValue(_tag);
        if(tag == null)
            name = _tag;
    }

    /**
     * The HTML tags whitelist
     * This tag dependancies are TRIMED mapping
     *
     */
    public static enum HtmlTag {
        /**
         * Each constant lists the tags allowed as its children. param and meta are the only simple
         * ones and have no child tags.
         */
        param(true),
        object(false, param),
        li(false, object),
        ul(false, li),
        body(false, object, ul),
        meta(true),
        head(false, meta),
        html(false, head, body),
        ;

        public boolean isSimple;
        public Set<HtmlTag> childTags;
        HtmlTag(boolean _isSimple, HtmlTag... _childTags)
        {
            isSimple = _isSimple;
            childTags = new HashSet<HtmlTag>((Arrays.asList(_childTags)));
        }
        /**
         * Only fixDependancy fills this map, so getByValue returns null until XmlNode's static
         * block has run.
         */
        public static Map<String, HtmlTag> tagMap = new HashMap<>();
        // This function will be invoked at runtime
        public static void fixDependancy()
        {
            // ul cannot be referenced while li and ul themselves are being declared
            Set<HtmlTag> liChildren = li.childTags;
            HtmlTag ulTag = HtmlTag.ul;
            // After this, li may contain ul and ul may contain ul, which allows nested lists.
            liChildren.add(ulTag);
            ulTag.childTags.add(ulTag);
            for(HtmlTag tag : HtmlTag.values())
                tagMap.put(tag.name(), tag);
        }
        public static HtmlTag getByValue(String key)
        {
            return tagMap.get(key);
        }
    }
    static {
        HtmlTag.fixDependancy();
    }
    public XmlNode(){
        instanceCount++;
        // Logs the running total at every thousandth construction counted here.
        if(instanceCount % 1000 == 0)
            LogHolder.logger.debug("XMLNode.count=" + instanceCount);
    }
}
