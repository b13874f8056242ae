/*
 * Fetches web pages with one shared OkHttp client, parses them with Jsoup and applies a book
 * source's rule strings through AnalyzeRule to turn them into search results, book details,
 * chapter lists and chapter text. Every fetching operation first looks up its BookSource by tag in
 * SourceController, then goes through getDocument and getText, so the source's User-Agent and the
 * charset handling apply to all of them. getBookInfo stores the chapter-list URL that
 * getBookChapter reads, and getBookChapter gives the chapter URLs that getContent reads, so a book
 * is normally loaded in that order. Discovery entries are parsed from ruleFindUrl without any
 * network access.
 */
package com.dalvorio.source;

import com.dalvorio.source.bean.BookChapter;
import com.dalvorio.source.bean.BookContentBean;
import com.dalvorio.source.bean.BookInfo;
import com.dalvorio.source.bean.BookShelf;
import com.dalvorio.source.bean.BookSource;
import com.dalvorio.source.bean.DiscoveryBean;
import com.dalvorio.source.bean.DiscoveryKindBean;
import com.dalvorio.source.bean.DiscoveryKindGroupBean;
import com.dalvorio.source.bean.SearchBook;
import com.dalvorio.source.dao.SourceController;
import com.dalvorio.source.manager.engine.AnalyzeRule;
import com.dalvorio.source.manager.engine.TestEngine;
import com.dalvorio.source.utils.EncodingDetect;
import com.dalvorio.source.utils.NetworkUtils;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import io.reactivex.Observable;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Runs the rules of the book sources (see AnalyzeRule) on their web sites: import, search, book
 * info, chapter list, chapter text and discovery lists. Each call's work is done when its
 * Observable is subscribed, on the subscribing thread.
 */
public class MoonEngine {
    /**
     * A source JSON may name its site "{{host}}" (as free_source.json does); on import it is
     * replaced by the setting shuban.freebook.url, a system property that S.FREEBOOK_URL (the free
     * source's URL) also reads.
     */
    public static final String HOST = "{{host}}";
    /**
     * When the property is unset the placeholder becomes a fixed default URL instead, so every
     * occurrence is replaced either way.
     */
    public static final String HOST_SETTING = "shuban.freebook.url";
    /**
     * Passed to the TestEngine constructor; testSource makes a new TestEngine on every call.
     */
    private static final int TEST_THREADS = 4;

    private static MoonEngine instance;
    /**
     * One client for all requests, so connections are pooled across calls; a request fails after
     * 15 seconds without connecting or without data.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS).build();
    private final Gson gson = new Gson();

    /**
     * Lazily creates the single engine; synchronized so two threads calling it first cannot make
     * two instances.
     */
    public static synchronized MoonEngine getInstance() {
        if (instance == null) instance = new MoonEngine();
        return instance;
    }

    //导入书源: 书源JSON(一个或一组), 或其网址
    public Observable<List<BookSource>> addSource(final String text) {
        return Observable.fromCallable(new Callable<List<BookSource>>() {
            @Override
            public List<BookSource> call() throws Exception {
                // A leading "http" in any case, which includes "https", marks the text as a URL;
                // the JSON is then fetched with no source, so no custom User-Agent is sent.
                String json = text.trim();
                if (json.toLowerCase().startsWith("http")) json = getText(json, null);
                // The placeholder is replaced after any download, so fetched JSON gets the same
                // substitution as pasted JSON.
                json = json.replace(HOST, System.getProperty(HOST_SETTING, "http://www.baidu.com"));

                JsonReader reader = new JsonReader(new StringReader(json));
                JsonElement element = gson.getAdapter(JsonElement.class).read(reader);
                // Text after the first JSON value makes the import fail with an IOException, from
                // this check or from the reader itself, instead of being ignored.
                if (reader.peek() != JsonToken.END_DOCUMENT) throw new IOException("书源格式错误");
                List<BookSource> list = new ArrayList<>();
                // A JSON array gives one source per element; any other value is read as a single
                // source.
                if (element.isJsonArray()) {
                    for (JsonElement e : element.getAsJsonArray())
                        list.add(gson.fromJson(e, BookSource.class));
                } else {
                    list.add(gson.fromJson(element, BookSource.class));
                }
                List<BookSource> sources = new ArrayList<>();
                // Null elements and sources without bookSourceUrl are dropped without error: an
                // array of three where one lacks it yields two sources.
                for (BookSource bs : list) {
                    if (bs != null && bs.getBookSourceUrl() != null)
                        sources.add(bs);
                }
                return sources;
            }
        });
    }

    public Observable<BookShelf> getBookInfo(final BookShelf bookShelf) {
        return Observable.fromCallable(new Callable<BookShelf>() {
            @Override
            public BookShelf call() throws Exception {
                BookSource source = getSource(bookShelf.getTag());
                String url = bookShelf.getNoteUrl();
                Document doc = getDocument(url, source);
                // The shelf's own BookInfo is filled in place and the same BookShelf is returned,
                // so callers holding it see the new values; noteUrl, tag, origin and type are
                // overwritten on every call.
                BookInfo info = bookShelf.getBookInfoBean();
                info.setNoteUrl(url);
                info.setTag(source.getBookSourceUrl());
                info.setOrigin(source.getBookSourceName());
                info.setBookSourceType(source.getBookSourceType());
                // Each scraped field replaces the old one only when its rule gives non-empty text,
                // so a value set earlier survives a page where the rule finds nothing.
                String s = AnalyzeRule.getString(doc, source.getRuleBookName());
                if (!s.isEmpty()) info.setName(s);
                s = AnalyzeRule.getString(doc, source.getRuleBookAuthor());
                if (!s.isEmpty()) info.setAuthor(s);
                s = AnalyzeRule.getString(doc, source.getRuleBookKind());
                if (!s.isEmpty()) info.setKind(s);
                s = AnalyzeRule.getString(doc, source.getRuleIntroduce());
                if (!s.isEmpty()) info.setIntroduce(s);
                // Relative cover links are resolved against the book page URL.
                s = AnalyzeRule.getUrl(doc, source.getRuleCoverUrl(), url);
                if (!s.isEmpty()) info.setCoverUrl(s);
                //目录页, 没有规则时就是本页
                s = AnalyzeRule.getUrl(doc, source.getRuleChapterUrl(), url);
                info.setChapterUrl(s.isEmpty() ? url : s);
                return bookShelf;
            }
        });
    }

    //目录, 按ruleChapterUrlNext翻页
    public Observable<List<BookChapter>> getBookChapter(final BookShelf bookShelf) {
        return Observable.fromCallable(new Callable<List<BookChapter>>() {
            @Override
            public List<BookChapter> call() throws Exception {
                BookSource source = getSource(bookShelf.getTag());
                String url = bookShelf.getBookInfoBean().getChapterUrl();
                // Falls back to the book page when no chapter-list URL has been stored.
                if (url == null || url.isEmpty()) url = bookShelf.getNoteUrl();
                List<BookChapter> chapters = new ArrayList<>();
                // Remembers fetched pages; a next link pointing back to an earlier page (A to B to
                // A) stops the loop after B instead of cycling.
                LinkedHashSet<String> pages = new LinkedHashSet<>();
                // Ends when the next-page URL is empty or already fetched; chapters are appended
                // in the order the pages were read.
                while (!url.isEmpty() && pages.add(url)) {
                    Document doc = getDocument(url, source);
                    for (Element e : AnalyzeRule.getElements(doc, source.getRuleChapterList())) {
                        BookChapter chapter = new BookChapter();
                        chapter.setTag(source.getBookSourceUrl());
                        chapter.setNoteUrl(bookShelf.getNoteUrl());
                        chapter.setTitle(AnalyzeRule.getString(e, source.getRuleChapterName()));
                        // Chapter links are resolved against the list page they appear on, which
                        // changes as the list pages.
                        chapter.setUrl(AnalyzeRule.getUrl(e, source.getRuleContentUrl(), url));
                        chapters.add(chapter);
                    }
                    // Computed from the current page before url is reassigned, so a relative next
                    // link resolves against this page.
                    url = AnalyzeRule.getUrl(doc, source.getRuleChapterUrlNext(), url);
                }
                return chapters;
            }
        });
    }

    /**
     * The text of a chapter, following ruleContentUrlNext over its pages until the link leads to
     * the next chapter (when it is given). The last argument is not used.
     */
    public Observable<BookContentBean> getContent(final BookShelf bookShelf, final BookChapter chapter, final BookChapter nextChapter, boolean b) {
        return Observable.fromCallable(new Callable<BookContentBean>() {
            @Override
            public BookContentBean call() throws Exception {
                BookSource source = getSource(bookShelf.getTag());
                // A null next chapter leaves nextUrl null, which equals() never matches, so paging
                // then stops only on an empty or repeated URL.
                String nextUrl = nextChapter == null ? null : nextChapter.getUrl();
                StringBuilder sb = new StringBuilder();
                LinkedHashSet<String> pages = new LinkedHashSet<>();
                String url = chapter.getUrl();
                while (!url.isEmpty() && !url.equals(nextUrl) && pages.add(url)) {
                    Document doc = getDocument(url, source);
                    String text = AnalyzeRule.getString(doc, source.getRuleBookContent());
                    // A newline goes only between non-empty page texts: pages "a", "" and "b" join
                    // to "a\nb".
                    if (sb.length() > 0 && !text.isEmpty()) sb.append('\n');
                    sb.append(text);
                    url = AnalyzeRule.getUrl(doc, source.getRuleContentUrlNext(), url);
                }
                BookContentBean content = new BookContentBean();
                content.setDurChapterContent(sb.toString());
                return content;
            }
        });
    }

    /**
     * The discovery list of a source, from its ruleFindUrl: entries "name::url" separated by "&&"
     * or line breaks. Null when the source has none.
     */
    public DiscoveryBean getDiscoveryListByBookSource(BookSource source) {
        String rule = source.getRuleFindUrl();
        // A blank rule yields null; the result is also null when no entry survives the loop below.
        if (rule == null || rule.trim().isEmpty()) return null;
        List<DiscoveryKindBean> kinds = new ArrayList<>();
        // Example: "City::/c/1&&Top::/t\nBad" splits into three items; "Bad" has no "::" and is
        // skipped, leaving two kinds. The limit of 2 keeps any later "::" inside the URL, and trim
        // removes the "\r" left by "\r\n" line breaks.
        for (String item : rule.split("&&|\n")) {
            String[] parts = item.split("::", 2);
            if (parts.length < 2) continue;
            DiscoveryKindBean kind = new DiscoveryKindBean();
            kind.setKindName(parts[0].trim());
            kind.setKindUrl(parts[1].trim());
            // Every kind carries the source URL as its tag, which getDiscoveryBookList later uses
            // to find the source again.
            kind.setTag(source.getBookSourceUrl());
            kinds.add(kind);
        }
        if (kinds.isEmpty()) return null;
        DiscoveryKindGroupBean group = new DiscoveryKindGroupBean();
        group.setSourceName(source.getBookSourceName());
        group.setGroupTag(source.getBookSourceUrl());
        DiscoveryBean bean = new DiscoveryBean();
        bean.setName(source.getBookSourceName());
        bean.setDiscoveryKindGroupBean(group);
        bean.setChildren(kinds);
        return bean;
    }

    //发现页的书籍, tag是书源网址
    public Observable<List<SearchBook>> getDiscoveryBookList(final String tag, final String url, final int page) {
        return Observable.fromCallable(new Callable<List<SearchBook>>() {
            @Override
            public List<SearchBook> call() throws Exception {
                BookSource s = getSource(tag);
                // The kind URL first gets the page number from AnalyzeRule.getPageUrl, then is
                // made absolute against the source URL, so relative kind URLs from ruleFindUrl
                // work.
                String pageUrl = AnalyzeRule.getPageUrl(url, page);
                pageUrl = NetworkUtils.getAbsoluteURL(s.getBookSourceUrl(), pageUrl);
                // Discovery and search share getBooks and differ only in which rule set they pass.
                return getBooks(s, getDocument(pageUrl, s), pageUrl, s.getRuleFindList(), s.getRuleFindName(),
                        s.getRuleFindAuthor(), s.getRuleFindKind(), s.getRuleFindIntroduce(),
                        s.getRuleFindLastChapter(), s.getRuleFindCoverUrl(), s.getRuleFindNoteUrl());
            }
        });
    }

    //用一个书源搜索
    public List<SearchBook> search(BookSource s, String key, int page) throws IOException {
        // Synchronous, unlike the Observable fetches: the caller picks the thread, and network or
        // HTTP failures surface as IOException.
        String url = AnalyzeRule.getSearchUrl(s.getBookSourceUrl(), s.getRuleSearchUrl(), key, page);
        return getBooks(s, getDocument(url, s), url, s.getRuleSearchList(), s.getRuleSearchName(),
                s.getRuleSearchAuthor(), s.getRuleSearchKind(), s.getRuleSearchIntroduce(),
                s.getRuleSearchLastChapter(), s.getRuleSearchCoverUrl(), s.getRuleSearchNoteUrl());
    }

    /**
     * Tests the sources (all enabled ones when list is null) by searching key and reading the
     * first book found: its info, chapters and first chapter.
     */
    public void testSource(String key, List<BookSource> list, TestEngine.TestEngineListener listener) {
        if (list == null) list = SourceController.getInstance().getAllSelect();
        new TestEngine(TEST_THREADS).test(key, list, listener);
    }

    /**
     * Turns every element the list rule selects into one SearchBook, with the other rules
     * evaluated inside that element; no match gives an empty list, not an error. Cover and book
     * URLs are resolved against the page URL.
     */
    private List<SearchBook> getBooks(BookSource source, Document doc, String url, String listRule, String nameRule,
                                      String authorRule, String kindRule, String introRule, String lastChapterRule,
                                      String coverRule, String noteUrlRule) {
        List<SearchBook> books = new ArrayList<>();
        for (Element e : AnalyzeRule.getElements(doc, listRule)) {
            SearchBook book = new SearchBook();
            book.setTag(source.getBookSourceUrl());
            book.setOrigin(source.getBookSourceName());
            // Calling equals on the constant makes a null source type count as not download-only.
            book.setDownloadOnly(BookSource.TYPE_DOWNLOAD.equals(source.getBookSourceType()));
            book.setName(AnalyzeRule.getString(e, nameRule));
            book.setAuthor(AnalyzeRule.getString(e, authorRule));
            book.setKind(AnalyzeRule.getString(e, kindRule));
            book.setIntroduce(AnalyzeRule.getString(e, introRule));
            book.setLastChapter(AnalyzeRule.getString(e, lastChapterRule));
            book.setCoverUrl(AnalyzeRule.getUrl(e, coverRule, url));
            book.setNoteUrl(AnalyzeRule.getUrl(e, noteUrlRule, url));
            books.add(book);
        }
        return books;
    }

    /**
     * Turns an unknown tag into an IOException, so the Observable callers emit an error rather
     * than failing on a null source.
     */
    private BookSource getSource(String tag) throws IOException {
        BookSource source = SourceController.getInstance().getBookSourceByUrl(tag);
        if (source == null) throw new IOException("没有找到书源: " + tag);
        return source;
    }

    private Document getDocument(String url, BookSource source) throws IOException {
        // The page URL is given to Jsoup as the base URI, which lets rules resolve relative links
        // against it.
        return Jsoup.parse(getText(url, source), url);
    }

    //下载网页, 字符集取自响应头, 否则由内容判断
    private String getText(String url, BookSource source) throws IOException {
        Request.Builder request = new Request.Builder().url(url);
        // The header is set only for a non-empty User-Agent; otherwise OkHttp sends its default
        // one.
        if (source != null && source.getHttpUserAgent() != null && !source.getHttpUserAgent().isEmpty())
            request.header("User-Agent", source.getHttpUserAgent());
        // try-with-resources closes the response on every path, including the error thrown below.
        try (Response response = client.newCall(request.build()).execute()) {
            // Any non-2xx status fails with the code in the message, so an error page is never
            // parsed as content.
            if (!response.isSuccessful()) throw new IOException("网页访问失败(" + response.code() + "): " + url);
            // The raw bytes are read first so they can be both inspected for an encoding and
            // decoded: "text/html; charset=gbk" decides the charset from the header, while a plain
            // "text/html" leaves it to EncodingDetect.
            byte[] bytes = response.body().bytes();
            MediaType type = response.body().contentType();
            Charset charset = type == null ? null : type.charset();
            return new String(bytes, charset != null ? charset.name() : EncodingDetect.getEncodeInHtml(bytes));
        }
    }
}
