/*
 * Mutable holder for the settings of one book source, read and written field by field through
 * matching getter and setter pairs with no validation or conversion. Fields start as null or
 * false, except bookSourceType, which starts as "0". The five rule fields are typed Object, so
 * they hold whatever structure a caller stores, and callers cast on read. Order, weight and update
 * time are kept as strings, and any numeric use is left to callers.
 */
package com.dalvorio.source.bean.source3;

public class BookSource3 {
    private String bookSourceGroup;
    private String bookSourceName;
    /**
     * Starts as "0" rather than null, so getBookSourceType returns "0" until setBookSourceType
     * replaces it.
     */
    private String bookSourceType = "0";
    private String bookSourceUrl;
    private String bookUrlPattern;
    /**
     * Stored as text, so sorting by this value depends on how callers parse or compare it.
     */
    private String customOrder;
    /**
     * Both flags default to false, so a source is disabled and has browsing off until a setter
     * turns them on.
     */
    private boolean enabled;
    private boolean enabledExplore;
    private String exploreUrl;
    private String header;
    private String lastUpdateTime;
    private String loginUrl;
    /**
     * Rule fields are Object so any shape can be stored. Getters return the same reference, and
     * callers cast it to the type they expect.
     */
    private Object ruleBookInfo;
    private Object ruleContent;
    private Object ruleExplore;
    private Object ruleSearch;
    private Object ruleToc;
    private String searchUrl;
    private String weight;

    public String getBookSourceGroup() {
        return this.bookSourceGroup;
    }

    public String getBookSourceName() {
        return this.bookSourceName;
    }

    public String getBookSourceType() {
        return this.bookSourceType;
    }

    public String getBookSourceUrl() {
        return this.bookSourceUrl;
    }

    public String getBookUrlPattern() {
        return this.bookUrlPattern;
    }

    public String getCustomOrder() {
        return this.customOrder;
    }

    public String getExploreUrl() {
        return this.exploreUrl;
    }

    public String getHeader() {
        return this.header;
    }

    public String getLastUpdateTime() {
        return this.lastUpdateTime;
    }

    public String getLoginUrl() {
        return this.loginUrl;
    }

    /**
     * Returns the stored reference itself, so changes made to a mutable rule object are seen by
     * every holder of this bean.
     */
    public Object getRuleBookInfo() {
        return this.ruleBookInfo;
    }

    public Object getRuleContent() {
        return this.ruleContent;
    }

    public Object getRuleExplore() {
        return this.ruleExplore;
    }

    public Object getRuleSearch() {
        return this.ruleSearch;
    }

    public Object getRuleToc() {
        return this.ruleToc;
    }

    public String getSearchUrl() {
        return this.searchUrl;
    }

    public String getWeight() {
        return this.weight;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public boolean isEnabledExplore() {
        return this.enabledExplore;
    }

    public void setBookSourceGroup(String bookSourceGroup) {
        this.bookSourceGroup = bookSourceGroup;
    }

    public void setBookSourceName(String bookSourceName) {
        this.bookSourceName = bookSourceName;
    }

    /**
     * Any string, including null, replaces the "0" default, since no check is made here.
     */
    public void setBookSourceType(String bookSourceType) {
        this.bookSourceType = bookSourceType;
    }

    public void setBookSourceUrl(String bookSourceUrl) {
        this.bookSourceUrl = bookSourceUrl;
    }

    public void setBookUrlPattern(String bookUrlPattern) {
        this.bookUrlPattern = bookUrlPattern;
    }

    public void setCustomOrder(String customOrder) {
        this.customOrder = customOrder;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setEnabledExplore(boolean enabledExplore) {
        this.enabledExplore = enabledExplore;
    }

    public void setExploreUrl(String exploreUrl) {
        this.exploreUrl = exploreUrl;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public void setLastUpdateTime(String lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public void setLoginUrl(String loginUrl) {
        this.loginUrl = loginUrl;
    }

    public void setRuleBookInfo(Object ruleBookInfo) {
        this.ruleBookInfo = ruleBookInfo;
    }

    public void setRuleContent(Object ruleContent) {
        this.ruleContent = ruleContent;
    }

    public void setRuleExplore(Object ruleExplore) {
        this.ruleExplore = ruleExplore;
    }

    public void setRuleSearch(Object ruleSearch) {
        this.ruleSearch = ruleSearch;
    }

    public void setRuleToc(Object ruleToc) {
        this.ruleToc = ruleToc;
    }

    public void setSearchUrl(String searchUrl) {
        this.searchUrl = searchUrl;
    }

    /**
     * Kept as a string with no parse or range check, so a non-numeric weight is only caught by
     * whoever reads it.
     */
    public void setWeight(String weight) {
        this.weight = weight;
    }
}
