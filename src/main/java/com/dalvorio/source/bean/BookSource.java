/*
 * Plain data holder for one book source, filled by Gson from imported JSON through the no-argument
 * constructor or through the full constructor, and otherwise only read by the engine.
 * bookSourceUrl identifies the source everywhere: it tags each book, chapter and discovery entry
 * and is how MoonEngine finds the source again. The rule strings fall into groups read by
 * different engine steps: find rules for discovery, search rules for searching, book rules for the
 * detail page, chapter rules for the chapter list and content rules for chapter text. The
 * transient test fields hold per-run state only.
 */
package com.dalvorio.source.bean;

import io.reactivex.disposables.Disposable;

/**
 * One third-party book source: a row of the BOOK_SOURCE table (BookSourceDao, key bookSourceUrl)
 * and an entry of a source JSON file. The rule fields are read by manager.engine.AnalyzeRule; a
 * source whose bookSourceType is "download" gives books that are downloaded rather than read.
 */
public class BookSource {
    /**
     * Compared with bookSourceType in MoonEngine.getBooks; any other value, or null, leaves
     * downloadOnly false on the books found.
     */
    public static final String TYPE_DOWNLOAD = "download";
    /**
     * Must be non-null, since addSource drops sources without it. It is also the base for
     * discovery page URLs, an input to the search URL, and the tag copied onto every book,
     * chapter, discovery kind and book info.
     */
    private String bookSourceUrl;
    /**
     * Shown as origin on search results and book info, and used as the discovery list and group
     * name.
     */
    private String bookSourceName;
    private String bookSourceGroup;
    private String bookSourceType;
    private String loginUrl;
    /**
     * Boxed, so it stays null when absent, unlike the int and boolean fields, which fall back to 0
     * and false.
     */
    private Long lastUpdateTime;
    private int from;
    private int serialNumber;
    private int weight;
    private boolean enable;
    /**
     * Parsed offline by getDiscoveryListByBookSource; null or blank means the source has no
     * discovery list.
     */
    private String ruleFindUrl;
    /**
     * Selects one element per book on a discovery page; the find rules after it, up to
     * ruleFindNoteUrl, run inside that element, and cover and note URLs are resolved against the
     * page URL.
     */
    private String ruleFindList;
    private String ruleFindName;
    private String ruleFindAuthor;
    private String ruleFindKind;
    private String ruleFindIntroduce;
    private String ruleFindLastChapter;
    private String ruleFindCoverUrl;
    private String ruleFindNoteUrl;
    private String ruleFindUpdateTime;
    private String ruleFindWordCount;
    /**
     * Given to AnalyzeRule.getSearchUrl together with bookSourceUrl, the search key and the page
     * number to build the request URL of MoonEngine.search.
     */
    private String ruleSearchUrl;
    /**
     * Same pattern as the find rules: this selects one element per result, and the search rules up
     * to ruleSearchNoteUrl are read within it.
     */
    private String ruleSearchList;
    private String ruleSearchName;
    private String ruleSearchAuthor;
    private String ruleSearchKind;
    private String ruleSearchIntroduce;
    private String ruleSearchLastChapter;
    private String ruleSearchCoverUrl;
    private String ruleSearchNoteUrl;
    private String ruleSearchUpdateTime;
    private String ruleSearchWordCount;
    private String ruleBookUrlPattern;
    private String ruleBookInfoInit;
    /**
     * The book rules run on the book page in getBookInfo; an empty result for name, author, kind,
     * introduce or cover keeps the book's previous value.
     */
    private String ruleBookName;
    private String ruleBookAuthor;
    private String ruleBookUpdateTime;
    private String ruleBookWordCount;
    /**
     * Resolved as a URL against the book page, so it may be relative.
     */
    private String ruleCoverUrl;
    private String ruleIntroduce;
    private String ruleBookKind;
    private String ruleBookLastChapter;
    /**
     * Optional: when it yields nothing, the book page itself is taken as the chapter-list page.
     */
    private String ruleChapterUrl;
    /**
     * Yields the next chapter-list page; an empty result or a page already read ends paging.
     */
    private String ruleChapterUrlNext;
    /**
     * Selects one element per chapter; ruleChapterName and ruleContentUrl are read inside each
     * element, the latter resolved against the list page it came from.
     */
    private String ruleChapterList;
    private String ruleChapterName;
    private String ruleChapterUpdateTime;
    private String isVip;
    private String ruleContentUrl;
    /**
     * Next page of a chapter's text; paging also stops when it leads to the following chapter's
     * URL or to a page already read.
     */
    private String ruleContentUrlNext;
    /**
     * Text taken from each content page; non-empty texts are joined with newlines.
     */
    private String ruleBookContent;
    private String ruleBookContentSourceRegex;
    private String ruleBookContentWebJs;
    private String ruleBookContentReplaceRegex;
    /**
     * Sent as User-Agent on every page request for this source when non-empty; null and "" both
     * leave OkHttp's default.
     */
    private String httpUserAgent;

    /** The running test of this source (TestEngine), its state (0 none, 1 running, 2 ok, -1 failed) and message; not stored. */
    public transient Disposable d;
    /**
     * Being transient, these are skipped by Gson on import and export, so a source JSON never
     * carries test results.
     */
    private transient int testState;
    private transient String testMsg;
    /** Set on the sources written to an exported JSON file. */
    private boolean dalvorio;

    /**
     * Gson uses this constructor when reading source JSON, so fields missing from the JSON keep
     * Java defaults; enable, for one, is false when the JSON omits it.
     */
    public BookSource() {
    }

    /**
     * Takes every stored field in declaration order. Most parameters are Strings, so swapping two
     * of them compiles and silently mixes up rules. Transient test state and dalvorio are not
     * parameters and start at their defaults.
     */
    public BookSource(String bookSourceUrl,
            String bookSourceName,
            String bookSourceGroup,
            String bookSourceType,
            String loginUrl,
            Long lastUpdateTime,
            int from,
            int serialNumber,
            int weight,
            boolean enable,
            String ruleFindUrl,
            String ruleFindList,
            String ruleFindName,
            String ruleFindAuthor,
            String ruleFindKind,
            String ruleFindIntroduce,
            String ruleFindLastChapter,
            String ruleFindCoverUrl,
            String ruleFindNoteUrl,
            String ruleFindUpdateTime,
            String ruleFindWordCount,
            String ruleSearchUrl,
            String ruleSearchList,
            String ruleSearchName,
            String ruleSearchAuthor,
            String ruleSearchKind,
            String ruleSearchIntroduce,
            String ruleSearchLastChapter,
            String ruleSearchCoverUrl,
            String ruleSearchNoteUrl,
            String ruleSearchUpdateTime,
            String ruleSearchWordCount,
            String ruleBookUrlPattern,
            String ruleBookInfoInit,
            String ruleBookName,
            String ruleBookAuthor,
            String ruleBookUpdateTime,
            String ruleBookWordCount,
            String ruleCoverUrl,
            String ruleIntroduce,
            String ruleBookKind,
            String ruleBookLastChapter,
            String ruleChapterUrl,
            String ruleChapterUrlNext,
            String ruleChapterList,
            String ruleChapterName,
            String ruleChapterUpdateTime,
            String isVip,
            String ruleContentUrl,
            String ruleContentUrlNext,
            String ruleBookContent,
            String ruleBookContentSourceRegex,
            String ruleBookContentWebJs,
            String ruleBookContentReplaceRegex,
            String httpUserAgent) {
        this.bookSourceUrl = bookSourceUrl;
        this.bookSourceName = bookSourceName;
        this.bookSourceGroup = bookSourceGroup;
        this.bookSourceType = bookSourceType;
        this.loginUrl = loginUrl;
        this.lastUpdateTime = lastUpdateTime;
        this.from = from;
        this.serialNumber = serialNumber;
        this.weight = weight;
        this.enable = enable;
        this.ruleFindUrl = ruleFindUrl;
        this.ruleFindList = ruleFindList;
        this.ruleFindName = ruleFindName;
        this.ruleFindAuthor = ruleFindAuthor;
        this.ruleFindKind = ruleFindKind;
        this.ruleFindIntroduce = ruleFindIntroduce;
        this.ruleFindLastChapter = ruleFindLastChapter;
        this.ruleFindCoverUrl = ruleFindCoverUrl;
        this.ruleFindNoteUrl = ruleFindNoteUrl;
        this.ruleFindUpdateTime = ruleFindUpdateTime;
        this.ruleFindWordCount = ruleFindWordCount;
        this.ruleSearchUrl = ruleSearchUrl;
        this.ruleSearchList = ruleSearchList;
        this.ruleSearchName = ruleSearchName;
        this.ruleSearchAuthor = ruleSearchAuthor;
        this.ruleSearchKind = ruleSearchKind;
        this.ruleSearchIntroduce = ruleSearchIntroduce;
        this.ruleSearchLastChapter = ruleSearchLastChapter;
        this.ruleSearchCoverUrl = ruleSearchCoverUrl;
        this.ruleSearchNoteUrl = ruleSearchNoteUrl;
        this.ruleSearchUpdateTime = ruleSearchUpdateTime;
        this.ruleSearchWordCount = ruleSearchWordCount;
        this.ruleBookUrlPattern = ruleBookUrlPattern;
        this.ruleBookInfoInit = ruleBookInfoInit;
        this.ruleBookName = ruleBookName;
        this.ruleBookAuthor = ruleBookAuthor;
        this.ruleBookUpdateTime = ruleBookUpdateTime;
        this.ruleBookWordCount = ruleBookWordCount;
        this.ruleCoverUrl = ruleCoverUrl;
        this.ruleIntroduce = ruleIntroduce;
        this.ruleBookKind = ruleBookKind;
        this.ruleBookLastChapter = ruleBookLastChapter;
        this.ruleChapterUrl = ruleChapterUrl;
        this.ruleChapterUrlNext = ruleChapterUrlNext;
        this.ruleChapterList = ruleChapterList;
        this.ruleChapterName = ruleChapterName;
        this.ruleChapterUpdateTime = ruleChapterUpdateTime;
        this.isVip = isVip;
        this.ruleContentUrl = ruleContentUrl;
        this.ruleContentUrlNext = ruleContentUrlNext;
        this.ruleBookContent = ruleBookContent;
        this.ruleBookContentSourceRegex = ruleBookContentSourceRegex;
        this.ruleBookContentWebJs = ruleBookContentWebJs;
        this.ruleBookContentReplaceRegex = ruleBookContentReplaceRegex;
        this.httpUserAgent = httpUserAgent;
    }

    public String getBookSourceUrl() {
        return bookSourceUrl;
    }

    public void setBookSourceUrl(String bookSourceUrl) {
        this.bookSourceUrl = bookSourceUrl;
    }

    public String getBookSourceName() {
        return bookSourceName;
    }

    public void setBookSourceName(String bookSourceName) {
        this.bookSourceName = bookSourceName;
    }

    public String getBookSourceGroup() {
        return bookSourceGroup;
    }

    public void setBookSourceGroup(String bookSourceGroup) {
        this.bookSourceGroup = bookSourceGroup;
    }

    public String getBookSourceType() {
        return bookSourceType;
    }

    public void setBookSourceType(String bookSourceType) {
        this.bookSourceType = bookSourceType;
    }

    public String getLoginUrl() {
        return loginUrl;
    }

    public void setLoginUrl(String loginUrl) {
        this.loginUrl = loginUrl;
    }

    public Long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(Long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public int getFrom() {
        return from;
    }

    public void setFrom(int from) {
        this.from = from;
    }

    public int getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(int serialNumber) {
        this.serialNumber = serialNumber;
    }

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public boolean getEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public String getRuleFindUrl() {
        return ruleFindUrl;
    }

    public void setRuleFindUrl(String ruleFindUrl) {
        this.ruleFindUrl = ruleFindUrl;
    }

    public String getRuleFindList() {
        return ruleFindList;
    }

    public void setRuleFindList(String ruleFindList) {
        this.ruleFindList = ruleFindList;
    }

    public String getRuleFindName() {
        return ruleFindName;
    }

    public void setRuleFindName(String ruleFindName) {
        this.ruleFindName = ruleFindName;
    }

    public String getRuleFindAuthor() {
        return ruleFindAuthor;
    }

    public void setRuleFindAuthor(String ruleFindAuthor) {
        this.ruleFindAuthor = ruleFindAuthor;
    }

    public String getRuleFindKind() {
        return ruleFindKind;
    }

    public void setRuleFindKind(String ruleFindKind) {
        this.ruleFindKind = ruleFindKind;
    }

    public String getRuleFindIntroduce() {
        return ruleFindIntroduce;
    }

    public void setRuleFindIntroduce(String ruleFindIntroduce) {
        this.ruleFindIntroduce = ruleFindIntroduce;
    }

    public String getRuleFindLastChapter() {
        return ruleFindLastChapter;
    }

    public void setRuleFindLastChapter(String ruleFindLastChapter) {
        this.ruleFindLastChapter = ruleFindLastChapter;
    }

    public String getRuleFindCoverUrl() {
        return ruleFindCoverUrl;
    }

    public void setRuleFindCoverUrl(String ruleFindCoverUrl) {
        this.ruleFindCoverUrl = ruleFindCoverUrl;
    }

    public String getRuleFindNoteUrl() {
        return ruleFindNoteUrl;
    }

    public void setRuleFindNoteUrl(String ruleFindNoteUrl) {
        this.ruleFindNoteUrl = ruleFindNoteUrl;
    }

    public String getRuleFindUpdateTime() {
        return ruleFindUpdateTime;
    }

    public void setRuleFindUpdateTime(String ruleFindUpdateTime) {
        this.ruleFindUpdateTime = ruleFindUpdateTime;
    }

    public String getRuleFindWordCount() {
        return ruleFindWordCount;
    }

    public void setRuleFindWordCount(String ruleFindWordCount) {
        this.ruleFindWordCount = ruleFindWordCount;
    }

    public String getRuleSearchUrl() {
        return ruleSearchUrl;
    }

    public void setRuleSearchUrl(String ruleSearchUrl) {
        this.ruleSearchUrl = ruleSearchUrl;
    }

    public String getRuleSearchList() {
        return ruleSearchList;
    }

    public void setRuleSearchList(String ruleSearchList) {
        this.ruleSearchList = ruleSearchList;
    }

    public String getRuleSearchName() {
        return ruleSearchName;
    }

    public void setRuleSearchName(String ruleSearchName) {
        this.ruleSearchName = ruleSearchName;
    }

    public String getRuleSearchAuthor() {
        return ruleSearchAuthor;
    }

    public void setRuleSearchAuthor(String ruleSearchAuthor) {
        this.ruleSearchAuthor = ruleSearchAuthor;
    }

    public String getRuleSearchKind() {
        return ruleSearchKind;
    }

    public void setRuleSearchKind(String ruleSearchKind) {
        this.ruleSearchKind = ruleSearchKind;
    }

    public String getRuleSearchIntroduce() {
        return ruleSearchIntroduce;
    }

    public void setRuleSearchIntroduce(String ruleSearchIntroduce) {
        this.ruleSearchIntroduce = ruleSearchIntroduce;
    }

    public String getRuleSearchLastChapter() {
        return ruleSearchLastChapter;
    }

    public void setRuleSearchLastChapter(String ruleSearchLastChapter) {
        this.ruleSearchLastChapter = ruleSearchLastChapter;
    }

    public String getRuleSearchCoverUrl() {
        return ruleSearchCoverUrl;
    }

    public void setRuleSearchCoverUrl(String ruleSearchCoverUrl) {
        this.ruleSearchCoverUrl = ruleSearchCoverUrl;
    }

    public String getRuleSearchNoteUrl() {
        return ruleSearchNoteUrl;
    }

    public void setRuleSearchNoteUrl(String ruleSearchNoteUrl) {
        this.ruleSearchNoteUrl = ruleSearchNoteUrl;
    }

    public String getRuleSearchUpdateTime() {
        return ruleSearchUpdateTime;
    }

    public void setRuleSearchUpdateTime(String ruleSearchUpdateTime) {
        this.ruleSearchUpdateTime = ruleSearchUpdateTime;
    }

    public String getRuleSearchWordCount() {
        return ruleSearchWordCount;
    }

    public void setRuleSearchWordCount(String ruleSearchWordCount) {
        this.ruleSearchWordCount = ruleSearchWordCount;
    }

    public String getRuleBookUrlPattern() {
        return ruleBookUrlPattern;
    }

    public void setRuleBookUrlPattern(String ruleBookUrlPattern) {
        this.ruleBookUrlPattern = ruleBookUrlPattern;
    }

    public String getRuleBookInfoInit() {
        return ruleBookInfoInit;
    }

    public void setRuleBookInfoInit(String ruleBookInfoInit) {
        this.ruleBookInfoInit = ruleBookInfoInit;
    }

    public String getRuleBookName() {
        return ruleBookName;
    }

    public void setRuleBookName(String ruleBookName) {
        this.ruleBookName = ruleBookName;
    }

    public String getRuleBookAuthor() {
        return ruleBookAuthor;
    }

    public void setRuleBookAuthor(String ruleBookAuthor) {
        this.ruleBookAuthor = ruleBookAuthor;
    }

    public String getRuleBookUpdateTime() {
        return ruleBookUpdateTime;
    }

    public void setRuleBookUpdateTime(String ruleBookUpdateTime) {
        this.ruleBookUpdateTime = ruleBookUpdateTime;
    }

    public String getRuleBookWordCount() {
        return ruleBookWordCount;
    }

    public void setRuleBookWordCount(String ruleBookWordCount) {
        this.ruleBookWordCount = ruleBookWordCount;
    }

    public String getRuleCoverUrl() {
        return ruleCoverUrl;
    }

    public void setRuleCoverUrl(String ruleCoverUrl) {
        this.ruleCoverUrl = ruleCoverUrl;
    }

    public String getRuleIntroduce() {
        return ruleIntroduce;
    }

    public void setRuleIntroduce(String ruleIntroduce) {
        this.ruleIntroduce = ruleIntroduce;
    }

    public String getRuleBookKind() {
        return ruleBookKind;
    }

    public void setRuleBookKind(String ruleBookKind) {
        this.ruleBookKind = ruleBookKind;
    }

    public String getRuleBookLastChapter() {
        return ruleBookLastChapter;
    }

    public void setRuleBookLastChapter(String ruleBookLastChapter) {
        this.ruleBookLastChapter = ruleBookLastChapter;
    }

    public String getRuleChapterUrl() {
        return ruleChapterUrl;
    }

    public void setRuleChapterUrl(String ruleChapterUrl) {
        this.ruleChapterUrl = ruleChapterUrl;
    }

    public String getRuleChapterUrlNext() {
        return ruleChapterUrlNext;
    }

    public void setRuleChapterUrlNext(String ruleChapterUrlNext) {
        this.ruleChapterUrlNext = ruleChapterUrlNext;
    }

    public String getRuleChapterList() {
        return ruleChapterList;
    }

    public void setRuleChapterList(String ruleChapterList) {
        this.ruleChapterList = ruleChapterList;
    }

    public String getRuleChapterName() {
        return ruleChapterName;
    }

    public void setRuleChapterName(String ruleChapterName) {
        this.ruleChapterName = ruleChapterName;
    }

    public String getRuleChapterUpdateTime() {
        return ruleChapterUpdateTime;
    }

    public void setRuleChapterUpdateTime(String ruleChapterUpdateTime) {
        this.ruleChapterUpdateTime = ruleChapterUpdateTime;
    }

    public String getIsVip() {
        return isVip;
    }

    public void setIsVip(String isVip) {
        this.isVip = isVip;
    }

    public String getRuleContentUrl() {
        return ruleContentUrl;
    }

    public void setRuleContentUrl(String ruleContentUrl) {
        this.ruleContentUrl = ruleContentUrl;
    }

    public String getRuleContentUrlNext() {
        return ruleContentUrlNext;
    }

    public void setRuleContentUrlNext(String ruleContentUrlNext) {
        this.ruleContentUrlNext = ruleContentUrlNext;
    }

    public String getRuleBookContent() {
        return ruleBookContent;
    }

    public void setRuleBookContent(String ruleBookContent) {
        this.ruleBookContent = ruleBookContent;
    }

    public String getRuleBookContentSourceRegex() {
        return ruleBookContentSourceRegex;
    }

    public void setRuleBookContentSourceRegex(String ruleBookContentSourceRegex) {
        this.ruleBookContentSourceRegex = ruleBookContentSourceRegex;
    }

    public String getRuleBookContentWebJs() {
        return ruleBookContentWebJs;
    }

    public void setRuleBookContentWebJs(String ruleBookContentWebJs) {
        this.ruleBookContentWebJs = ruleBookContentWebJs;
    }

    public String getRuleBookContentReplaceRegex() {
        return ruleBookContentReplaceRegex;
    }

    public void setRuleBookContentReplaceRegex(String ruleBookContentReplaceRegex) {
        this.ruleBookContentReplaceRegex = ruleBookContentReplaceRegex;
    }

    public String getHttpUserAgent() {
        return httpUserAgent;
    }

    public void setHttpUserAgent(String httpUserAgent) {
        this.httpUserAgent = httpUserAgent;
    }

    /**
     * 0 on a fresh object, which the field comment reads as not tested.
     */
    public int getTestState() {
        return testState;
    }

    public void setTestState(int testState) {
        this.testState = testState;
    }

    public String getTestMsg() {
        return testMsg;
    }

    public void setTestMsg(String testMsg) {
        this.testMsg = testMsg;
    }

    public void setDalvorio(boolean dalvorio) {
        this.dalvorio = dalvorio;
    }
}
