/*
 * Acts as a static bridge between the app's screens and a book-source engine. It keeps the
 * book-source list in SourceController, with a cache that is filled on demand, and runs searches
 * across several sources, turning the results into plain Book and Chapter objects. It then fetches
 * book info, chapter lists and chapter text through RxJava chains whose callbacks reach the main
 * thread. A book's source travels in Book.tag as the source URL, optionally followed by spiltTag
 * and a last-chapter URL, and getSource, book2BookShelfBean and getChapter split on it to rebuild
 * engine beans. A list of blocked sites is read from a local file and refreshed in the background.
 */
package com.dalvorio.discuss;

import android.content.Context;
import android.content.Intent;

import com.dalvorio.baseapplication.DensityUtil;
import com.dalvorio.discuss.source.activity.ActivityDiscovery;
import com.dalvorio.discuss.tools.StringTools;
import com.dalvorio.source.MoonEngine;
import com.dalvorio.source.bean.BookChapter;
import com.dalvorio.source.bean.BookContentBean;
import com.dalvorio.source.bean.BookInfo;
import com.dalvorio.source.bean.BookShelf;
import com.dalvorio.source.bean.BookSource;
import com.dalvorio.source.bean.DiscoveryBean;
import com.dalvorio.source.bean.SearchBook;
import com.dalvorio.source.dao.SourceController;
import com.dalvorio.source.manager.DiscoveryModel;
import com.dalvorio.source.manager.engine.SearchEngine;
import com.dalvorio.source.utils.NetworkUtils;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TS {
    /**
     * Used both as the local file name under xml_files_folder and as the suffix appended to
     * SELECTED_URL for the download.
     */
    public static final String BLOCK_SITE_FILE = "block_sites.txt";
    /**
     * Separator inside Book.tag; String.split treats it as a regex, but none of its characters are
     * metacharacters, so it matches literally.
     */
    public static final String spiltTag = "<<<#>>>";
    public static final String tsTag = "$$";

    /**
     * Holds the engine of the latest searchBook call so that stopSearch can dispose it.
     */
    private static SearchEngine searchEngine;
    private static String searchKey = "";
    /**
     * Goes up when the same key is searched again and goes back to 0 in stopSearch.
     */
    private static int searchPage = 0;
    /**
     * A null value means the list must be reloaded; deleteSource and importSources set it to null
     * after changing the store.
     */
    public static List<BookSource> allSourcesCache;


    /**
     * Thread count handed to each new SearchEngine.
     */
    public static int MAX_THREADS = 6;

    //删除书源
    public static boolean deleteSource(String url) {
        if (StringTools.isEmpty(url)) return false;

        // Deletion is keyed by URL alone, so a bare BookSource carrying only the URL is enough.
        BookSource source = new BookSource();
        source.setBookSourceUrl(url);
        SourceController.getInstance().deleteSource(source);
        // Without this reset, getSource could still return the deleted source from the cache.
        resetSourcesCache();
        return true;
    }

    //返回所有列源
    public static List<BookSource> getAllSources() {
        // Always rereads the store and refreshes the shared cache as a side effect, which
        // getSourceNoCache relies on.
        allSourcesCache = SourceController.getInstance().getAll();
        return allSourcesCache;
    }

    //返回加载到的屏蔽站点
    private static ArrayList<String> blockSiteList = null;

    public static ArrayList<String> getBlockSiteList() {
        // The first call reads the local file synchronously and returns that list. A background
        // thread then downloads a fresh copy, overwrites the file and replaces the field, so only
        // later calls see the update. If the download fails, the error is logged and the local
        // list stays.
        if (blockSiteList == null) {
            String blockStr = DensityUtil.getFileText(DensityUtil.xml_files_folder + "/" + BLOCK_SITE_FILE);
            blockSiteList = DensityUtil.text2StringList(blockStr);

            new Thread() {
                @Override
                public void run() {
                    try {
                        //从网上下载最新的屏蔽站点列表清单
                        String str = DensityUtil.getUrlText(DensityUtil.SELECTED_URL + BLOCK_SITE_FILE);
                        if (!DensityUtil.isNull(str)) {
                            DensityUtil.saveFileText(DensityUtil.xml_files_folder + "/" + BLOCK_SITE_FILE, str);
                            // The list is reread from the saved file rather than from the
                            // downloaded string, so the field matches what is stored.
                            String blockStr = DensityUtil.getFileText(DensityUtil.xml_files_folder + "/" + BLOCK_SITE_FILE);
                            blockSiteList = DensityUtil.text2StringList(blockStr);
                        }
                    } catch (Exception e) {
                        DensityUtil.error(e);
                    }
                }
            }.start();

        }

        return blockSiteList;
    }

    //使用所有书源搜索书籍
    public static void searchBook(final String key, final boolean onlyDownload, final OnSearchResult result) {
        // A null or empty key returns without any callback.
        if (DensityUtil.isNull(key)) return;

        // Repeating the previous key increments searchPage; a new key leaves it unchanged.
        if (key.equals(searchKey)) searchPage++;
        searchKey = key;

        // Each call builds a new engine and replaces the reference that stopSearch uses.
        searchEngine = new SearchEngine(MAX_THREADS);
        searchEngine.search(key, onlyDownload, 0, new SearchEngine.SearchEngineListener() {
            @Override
            public void onSuccess(List<SearchBook> books) {
                //将SearchBook转为本地Book
                ArrayList<Book> bookList = new ArrayList<>();
                for (SearchBook book : books) {
                    // Drops nulls, empty names, names longer than 50 characters and authors longer
                    // than 50 characters; a 51-character title is skipped.
                    if (book == null || StringTools.isEmpty(book.getName())) continue;
                    if (book.getName().length() > 50) continue;
                    if (StringTools.isNotEmpty(book.getAuthor()) && book.getAuthor().length() > 50) continue;

                    Book b = new Book();
                    b.downloadOnly = book.isDownloadOnly();
                    b.name = book.getName();
                    b.author = book.getAuthor();
                    b.description = book.getIntroduce();
                    b.url = book.getNoteUrl();
                    // Resolves the cover against the source tag, so a relative cover path becomes
                    // absolute.
                    b.cover = NetworkUtils.getAbsoluteURL(book.getTag(), book.getCoverUrl());
                    b.category = book.getKind();

                    String lastChapterUrl = book.getChapterUrl();
                    // Produces "sourceUrl<<<#>>>chapterUrl", or "sourceUrl<<<#>>>" when there is
                    // no chapter URL; split drops the trailing empty part, so that case yields a
                    // one-element array.
                    b.tag = book.getTag() + spiltTag + (StringTools.isNotEmpty(lastChapterUrl) ? lastChapterUrl : "");
                    b.sourceName = book.getOrigin();
                    b.variableMap = book.getVariableMap();
                    b.infoHtml = book.getBookInfoHtml();
                    bookList.add(b);
                }

                // Batches are reported with completed=false; only onFinish signals the end, with
                // an empty list and true.
                result.result(null, bookList, false);
            }

            @Override
            public void onError(String error) {
                result.result(error, new ArrayList<Book>(), false);
            }

            @Override
            public void onFinish() {
                result.result(null, new ArrayList<Book>(), true);
            }
        });
    }

    //停止搜索
    public static void stopSearch() {
        if (searchEngine != null) searchEngine.onDestory();
        searchEngine = null;
        // searchKey is kept, so searching the same key again right after stopping raises
        // searchPage from 0 to 1.
        searchPage = 0;
    }

    //只返回可下载的有效列源
    public static List<BookSource> getDownloadOnlySources() {
        return SourceController.getInstance().getDownloadSelect();
    }

    //返回有效列源
    public static List<BookSource> getSelectSources() {
        return SourceController.getInstance().getAllSelect();
    }

    //重置列源缓存
    public static void resetSourcesCache() {
        allSourcesCache = null;
    }

    //返回全部发现页
    public static void getSelectDiscoverySources(DiscoveryModel.DiscoveryListener listener) {
        new DiscoveryModel().getData(listener, true);
    }

    //返回指定列源
    public static BookSource getSource(String tag) {
        if (DensityUtil.isNull(tag)) return null;

        // Only the part before the separator is compared, so either a bare source URL or a full
        // Book.tag can be passed.
        tag = tag.split(TS.spiltTag)[0];//取源地址
        // Loads the cache on first use or after a reset; later lookups scan it without touching
        // the store.
        if (allSourcesCache == null) {
            allSourcesCache = getAllSources();
        }
        for (BookSource source : allSourcesCache) {
            if (source.getBookSourceUrl().equals(tag)) return source;
        }
        return null;
    }

    //返回指定列源(不使用缓存)
    public static BookSource getSourceNoCache(String tag) {
        // Same lookup as getSource, but it always reloads from the store, which also refreshes the
        // cache.
        if (DensityUtil.isNull(tag)) return null;
        String noteUrl = tag.split(TS.spiltTag)[0];//取源地址

        for (BookSource source : getAllSources()) {
            if (source.getBookSourceUrl().equals(noteUrl)) return source;
        }
        return null;
    }

    //发现页的保存类
    public static class DiscoveryBook {
        /**
         * Carries the book and the Context together as the payload of the handler message sent by
         * openBookInfo.
         */
        public Book book;
        public Context context;
    }

    //导入书源
    public static void importSources(String tag, final OnImputResult onImputResult) {
        if (DensityUtil.isNull(tag)) return;

        // Every emitted list is inserted or replaced in the store and reported as success; an
        // error reports false.
        MoonEngine.getInstance().addSource(tag).subscribe(new Observer<List<BookSource>>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(List<BookSource> sources) {
                SourceController.getInstance().insertOrReplace(sources);
                if (onImputResult != null) onImputResult.result(true);

                // The cache is cleared after the callback, so a getSource call made inside the
                // callback still sees the old cache.
                resetSourcesCache();//重置列源缓存
            }

            @Override
            public void onError(Throwable e) {
                if (onImputResult != null) onImputResult.result(false);
            }

            @Override
            public void onComplete() {
            }
        });
    }

    //打开发现页
    public static void openDiscoverySource(Context context, DiscoveryBean discov) {
        //打开发现列源
        String tag = discov.getDiscoveryKindGroupBean().getGroupTag();
        Intent intent = new Intent(context, ActivityDiscovery.class);
        // The group tag of the discovery kind is passed to ActivityDiscovery under the
        // "bookSource" key.
        intent.putExtra("bookSource", tag);
        context.startActivity(intent);
    }

    //打开书籍
    public static void openBookInfo(Context context, SearchBook book) {
        // Unlike searchBook, the tag here is the raw source tag with no separator or chapter URL,
        // which book2BookShelfBean handles as a one-element split.
        DiscoveryBook b = new DiscoveryBook();
        b.book = new Book();
        b.book.name = book.getName();
        b.book.author = book.getAuthor();
        b.book.cover = NetworkUtils.getAbsoluteURL(book.getTag(), book.getCoverUrl());
        b.book.description = book.getIntroduce();
        b.book.url = book.getNoteUrl();
        b.book.sourceName = book.getOrigin();
        b.book.tag = book.getTag();
        b.book.variableMap = book.getVariableMap();
        b.context = context;

        // Posts message code 101 with zero delay, so the collect handler opens the book on its own
        // thread rather than inside this call.
        DiscussHelper.collectHandler.sendMessageDelayed(DiscussHelper.collectHandler.obtainMessage(101, b), 0);
    }

    //互搜的书籍
    public static class Book {
        /**
         * The tag field holds the source URL, optionally followed by spiltTag and a chapter URL;
         * getBookInfo fills chapters.
         */
        public String url;//书籍的url，用于网页打开
        public String name;//书籍的name
        public String cover;
        public String author;
        public String description;
        public String category;
        public String tag;
        public String infoHtml;
        public Map<String, String> variableMap = new HashMap<String, String>();

        public String sourceName;
        public boolean downloadOnly;

        public ArrayList<Chapter> chapters = new ArrayList<Chapter>();//章节列表
    }

    //互搜的章节
    public static class Chapter {
        /**
         * The book back-reference is required by getChapter, which reads its tag, url and
         * chapters; text is filled in by getChapter.
         */
        public Book book;//所属Book
        public String url;//内容的url，用于网页打开
        public String tag;
        public String name;//章节的name

        public String text;
    }

    //搜索的结果回调
    public interface OnSearchResult {
        /**
         * completed is false for each batch or error and true once, with an empty list, when the
         * search ends.
         */
        void result(String error, ArrayList<Book> books, boolean completed);
    }

    //获取书籍信息的回调
    public interface OnBookResult {
        /**
         * Called twice on success: first with completed=false once the info arrives, then with
         * true after the chapters load or an error occurs.
         */
        void result(String error, Book book, boolean completed);
    }

    //获取章节内容的回调
    public interface OnChapterResult {
        void result(String error, Chapter book);
    }

    //导入书源的回调
    public interface OnImputResult {
        void result(boolean success);
    }

    public static BookShelf book2BookShelfBean(Book book) {
        BookShelf bookShelfBean;

        String[] arrs = book.tag.split(spiltTag);

        bookShelfBean = new BookShelf();
        bookShelfBean.setTag(arrs[0]);

        bookShelfBean.setNoteUrl(book.url);
        if (arrs.length > 1) bookShelfBean.getBookInfoBean().setChapterUrl(arrs[1]);

        bookShelfBean.setNoteUrl(book.url);
        long now = System.currentTimeMillis();
        bookShelfBean.setFinalDate(now);
        bookShelfBean.setDurChapter(0);
        bookShelfBean.setDurChapterPage(0);
        bookShelfBean.setVariable("");

        // The info bean keeps the full unsplit tag and an empty origin, while the shelf itself
        // keeps only the source URL.
        BookInfo bookInfoBean = bookShelfBean.getBookInfoBean();
        bookInfoBean.setNoteUrl(book.url);
        bookInfoBean.setAuthor(book.author);
        bookInfoBean.setCoverUrl(book.cover);
        bookInfoBean.setName(book.name);
        bookInfoBean.setTag(book.tag);
        bookInfoBean.setOrigin("");
        bookInfoBean.setIntroduce(book.description);
        bookInfoBean.setVariableMap(book.variableMap);
        bookInfoBean.setBookInfoHtml(book.infoHtml);

        return bookShelfBean;
    }

    //获取某一本书的信息
    public static void getBookInfo(final Book book, final OnBookResult onBookResult) {
        // A null book returns without any callback.
        if (book == null) return;

        BookShelf bookShelfBean = book2BookShelfBean(book);

        Observable<BookShelf> info = MoonEngine.getInstance().getBookInfo(bookShelfBean);
        // This step runs on the main thread, updates the Book in place and fires the first
        // callback; execution then moves to the io scheduler for the chapter request.
        info.observeOn(AndroidSchedulers.mainThread()).map(new Function<BookShelf, BookShelf>() {
            @Override
            public BookShelf apply(BookShelf bookShelfBean) throws Exception {
                //获取完整的bookInfo信息
                book.description = bookShelfBean.getBookInfoBean().getIntroduce();//介绍
                book.cover = NetworkUtils.getAbsoluteURL(bookShelfBean.getTag(), bookShelfBean.getBookInfoBean().getCoverUrl());
                book.author = bookShelfBean.getAuthor();
                book.name = bookShelfBean.getName();

                String lastChapter = bookShelfBean.getBookInfoBean().getChapterUrl();
                // Rebuilds the tag with the chapter URL the info page returned, so later
                // getChapter calls use the updated one.
                book.tag = bookShelfBean.getTag() + spiltTag + (StringTools.isNotEmpty(lastChapter) ? lastChapter : "");
                onBookResult.result(null, book, false);//返回book信息
                return bookShelfBean;
            }
        }).observeOn(Schedulers.io()).flatMap(new Function<BookShelf, Observable<List<BookChapter>>>() {
            @Override
            public Observable<List<BookChapter>> apply(BookShelf bookShelfBean) throws Exception {
                return MoonEngine.getInstance().getBookChapter(bookShelfBean);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<List<BookChapter>>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(List<BookChapter> chapterBeans) {
                // Chapter URLs are resolved against book.url and appended to book.chapters, which
                // this method does not clear.
                for (BookChapter b : chapterBeans) {
                    Chapter c = new Chapter();
                    c.url = NetworkUtils.getAbsoluteURL(book.url, b.getUrl());
                    c.tag = b.getTag();
                    c.name = b.getTitle();
                    c.book = book;
                    book.chapters.add(c);
                }
                onBookResult.result(null, book, true);
            }

            @Override
            public void onError(Throwable e) {
                // An error still reports completed=true, along with a readable message.
                onBookResult.result(DensityUtil.errorMsg(e), book, true);
            }

            @Override
            public void onComplete() {
            }
        });
    }

    //获取章节内容
    public static void getChapter(final Chapter chapter, final OnChapterResult onChapterResult) {
        // A null chapter returns without any callback; chapter.book must also be set and carry a
        // tag.
        if (chapter == null) return;

        final Book book = chapter.book;//原chapter的内容
        BookShelf b = new BookShelf();
        String[] arrs = book.tag.split(spiltTag);
        b.setTag(arrs[0]);
        b.setNoteUrl(book.url);
        if (arrs.length > 1) b.getBookInfoBean().setChapterUrl(arrs[1]);
        b.setDurChapterName(chapter.name);

        BookChapter chapterBean = new BookChapter();
        chapterBean.setTag(chapter.tag);
        chapterBean.setUrl(chapter.url);
        chapterBean.setNoteUrl(book.url);

        // index becomes the position after the match, i.e. the next chapter. A match at i=2 gives
        // 3, and with 3 chapters no next chapter exists; no match leaves -1.
        int index = -1;//查出当前的章节是哪一章
        for (int i = 0; i < chapter.book.chapters.size(); i++) {
            if (chapter.url.equals(chapter.book.chapters.get(i).url)) {
                index = i + 1;
                break;
            }
        }

        BookChapter nextChapter = null;
        if (-1 < index && index < chapter.book.chapters.size()) {
            //找到了下一章
            Chapter ch = chapter.book.chapters.get(index);
            nextChapter = new BookChapter();
            nextChapter.setTag(ch.tag);
            nextChapter.setUrl(ch.url);
            nextChapter.setNoteUrl(ch.url);
            nextChapter.setTitle(ch.name);
        }

        Observable<BookContentBean> contentBeans = MoonEngine.getInstance().getContent(b, chapterBean, nextChapter, false);
        contentBeans.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<BookContentBean>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(BookContentBean bookContentBean) {
                // The text is stored on the same Chapter object that is handed back.
                chapter.text = bookContentBean.getDurChapterContent();
                onChapterResult.result(null, chapter);
            }

            @Override
            public void onError(Throwable e) {
                onChapterResult.result(DensityUtil.errorMsg(e), chapter);
            }

            @Override
            public void onComplete() {
            }
        });
    }

    //检查是否json书源
    public static boolean isJsonSource(String noteUrl) {
        // Only URLs that begin with "http" are checked.
        if (noteUrl == null || !noteUrl.startsWith("http")) return false;

        String sUrl = noteUrl;
        int index = noteUrl.indexOf("/", 10);//去掉多余网址
        if (index > 0) {
            sUrl = noteUrl.substring(0, index);
        }

        BookSource source = getSource(sUrl);
        // The source counts as JSON when its content rule contains "json" in any letter case.
        if (source != null && source.getRuleBookContent() != null && source.getRuleBookContent().toLowerCase().contains("json")) {
            return true;
        } else {
            return false;
        }
    }

    //检查是否被屏蔽的站点
    public static boolean isSiteBlocked(String... noteUrls) {
        // Returns true as soon as any given URL contains any non-empty blocked entry as a
        // substring; null or empty URLs are skipped, and the first lookup may start the block-list
        // load.
        for (String url : noteUrls) {
            if (DensityUtil.isNull(url)) continue;

            for (String site : getBlockSiteList()) {
                if (DensityUtil.isNull(site)) continue;
                if (url.contains(site)) {
                    //网址或书名中含有屏蔽站点
                    return true;
                }
            }
        }

        return false;
    }

}
