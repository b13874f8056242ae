/*
 * Plain holder that DiscoveryModel fills one of for each source whose engine returns a discovery
 * list; it carries the source it came from and that source's entries.
 */
package com.dalvorio.source.bean;

import java.util.List;

/**
 * A source's discovery list: the source's name and group, and its entries.
 */
public class DiscoveryBean {
    private String name;
    private DiscoveryKindGroupBean discoveryKindGroupBean;
    /**
     * The getter returns this same list, so changes made through it show here.
     */
    private List<DiscoveryKindBean> children;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public DiscoveryKindGroupBean getDiscoveryKindGroupBean() {
        return discoveryKindGroupBean;
    }

    public void setDiscoveryKindGroupBean(DiscoveryKindGroupBean discoveryKindGroupBean) {
        this.discoveryKindGroupBean = discoveryKindGroupBean;
    }

    public List<DiscoveryKindBean> getChildren() {
        return children;
    }

    public void setChildren(List<DiscoveryKindBean> children) {
        this.children = children;
    }
}
