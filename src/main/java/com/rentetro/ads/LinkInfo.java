/*
 * Plain mutable record of a link's url, name, type and label strings.
 */
package com.rentetro.ads;

public class LinkInfo {
    public String url;
    public String name;
    public String type;
    public String label;
}
