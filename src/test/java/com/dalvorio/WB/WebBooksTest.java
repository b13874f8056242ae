/*
 * Robolectric tests drive the web-book flow against a local test site: site rules and parsing,
 * search on each site, the signature-guarded search screen, the book detail page, shelving, online
 * reading and retry, moving a book between sites, new chapters, file download and text
 * replacements. The site starts once per class and the app starts before each test. The helpers
 * chain: search runs one site's query and returns its books, detail puts the first hit into
 * S.curBook and opens WebBookDetailAct through detail0, and readerStarted waits for the reader
 * intent that page fires.
 */
package com.dalvorio.WB;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.brirator.aaa.AppConfig;
import com.brirator.aaa.BookDatabase;
import com.brirator.aaa.FileUtils2;
import com.brirator.aaa.WebBook;
import com.dalvorio.seekbooks.ActivityTxt;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestSite.App.class)
public class WebBooksTest {
    /**
     * Handle on the running test site, shared by every test in the class; flags and chapters set
     * on it stay for later tests unless a test puts them back.
     */
    static website.BookSite web;

    @BeforeClass
    public static void startSite() {
        // Started once for the class; WebJobsTest stores its own site into this same field, so
        // detail0's failing check reads whichever class started it.
        web = TestSite.start();
    }

    @Before
    public void start() {
        // Runs before every test, so each one starts from the app state TestSite.startApp sets up.
        TestSite.startApp();
    }

    /** One site's search, as WebSearchAct.doSearchTask runs it once past the signature check. */
    public static ArrayList<S.WebBook> search(final S.BookSite site, String key) throws Exception {
        // r receives the html and the final url of the download; done is a one-element array so
        // the anonymous callback can set a flag the method reads, since captured locals must be
        // effectively final.
        final DownloadTask.Result r = new DownloadTask.Result();
        final boolean[] done = new boolean[1];
        // Finish, error and cancel each set the flag, so the wait below ends whichever way the
        // download stops; progress is ignored.
        r.callback = new DownloadTask.Callback() {
            public void onFinish(DownloadTask.Result result) { done[0] = true; }
            public void onProgress(DownloadTask.Result result, int current, int total) { }
            public void onError(DownloadTask.Result result, String msg) { done[0] = true; }
            public void onCancel() { done[0] = true; }
        };
        site.ok();
        // The key is encoded with the site's own keyEncode setting and kept as currentKey before
        // the request goes out.
        String k = S.encode(key, site.keyEncode);
        site.currentKey = k;
        // Every %s in the search url, and in the post body when the site has one, becomes the
        // encoded key; a null postParams stays null. For shuku, searchUrl TestSite.url +
        // "/search?q=%s" becomes the /search?q= url ending in the encoded word.
        DownloadTask.download(null, r, site.searchUrl.replace("%s", k), site.postParams == null ? null : site.postParams.replace("%s", k), site.searchAgent);
        // Blocks the test thread until one of the callbacks sets done.
        TestSite.waitFor(() -> done[0]);
        // last_url takes the url the download ended at, the same field siteDefinitionGivesItsRules
        // sets by hand before each parse call.
        site.last_url = r.final_url;
        return S.getBookList(r.html, site);
    }

    static WebBookDetailAct detail(String key) throws Exception {
        // Takes the first book from the first listed site; an empty result throws
        // IndexOutOfBoundsException here.
        S.curBook = search(S.getSites().get(0), key).get(0);
        return detail0();
    }

    static WebBookDetailAct detail0() throws Exception {
        // The activity gets no intent extras; the caller sets S.curBook before calling.
        final WebBookDetailAct d = Robolectric.buildActivity(WebBookDetailAct.class).setup().visible().get();
        // Waits for at least four chapters, or, with the site failing, for a toast starting with
        // HTTP; String.valueOf turns a missing toast (null) into "null" so startsWith cannot
        // throw.
        TestSite.waitFor(() -> d.chapters.size() >= 4 || web.failing && String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("HTTP"));
        return d;
    }

    @Test
    public void siteDefinitionGivesItsRules() throws Exception {
        // shuku is searched by GET while shuku2 carries post parameters, so both request forms are
        // covered.
        S.BookSite site = S.getSite("shuku", true);
        assertEquals("书库", site.name());
        // sites are read over plain http, which Android refuses unless the app allows it
        assertTrue((RuntimeEnvironment.getApplication().getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_USES_CLEARTEXT_TRAFFIC) != 0);
        // searchUrl keeps the %s placeholder that search fills with the encoded key.
        assertEquals(TestSite.url + "/search?q=%s", site.searchUrl);
        assertEquals("q=%s", S.getSite("shuku2", true).postParams);

        site.last_url = TestSite.url + "/search?q=%E5%B1%B1";
        // The page is fetched straight with FileUtils2.downloadText, not through DownloadTask, so
        // only the parsing rules are exercised.
        ArrayList<S.WebBook> books = S.getBookList(FileUtils2.downloadText(site.last_url), site);
        assertEquals("青山剑客", books.get(0).name);
        assertEquals("林远", books.get(0).author);
        assertEquals(TestSite.url + "/book/1", books.get(0).url);

        site.last_url = TestSite.url + "/book/1/list";
        String list = FileUtils2.downloadText(site.last_url);
        assertEquals("第二章 渡口", S.getChapterList(list, site).get(1).name);
        // The chapter list page links to a second list page, given back as an absolute url.
        assertEquals(TestSite.url + "/book/1/list?page=2", S.getNextChapterUrl(list, site, null));
        site.last_url = TestSite.url + "/book/1/2.html";
        assertTrue(S.getChapterContent(FileUtils2.downloadText(site.last_url), site).contains("撑船的老人"));
    }

    @Test
    public void wordFindsItsBooksOnBothSites() throws Exception {
        // Two sites are selected, and each must give the same two books in the same order for 山.
        assertEquals(2, S.getSites().size());
        for (S.BookSite site : S.getSites()) {
            ArrayList<S.WebBook> books = search(site, "山");
            assertEquals(2, books.size());
            assertEquals("青山剑客", books.get(0).name);
            assertEquals("山海星途", books.get(1).name);
        }
    }

    @Test
    public void searchStaysBehindTheSignatureCheck() {
        // A share intent carries the search word as EXTRA_TEXT; the activity takes it into key.
        WebSearchAct act = Robolectric.buildActivity(WebSearchAct.class, new Intent(Intent.ACTION_SEND)
                .setType("text/plain").putExtra(Intent.EXTRA_TEXT, "山")).setup().visible().get();
        // Advances the main looper by one second so the work the activity posted runs.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals("山", act.key);
        // The search stops at the check with the load-failure toast, and the sites are not marked
        // working.
        assertEquals("书源加载失败, 请到官网或各大应用市场重新下载最新版本.", ShadowToast.getTextOfLatestToast());
        assertFalse(S.sitesWorking());
    }

    @Test
    public void emptySearchIsRefused() {
        android.app.Activity main = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        // A key of only spaces and a carriage return starts no activity; an empty key handed
        // straight to WebSearchAct makes it finish at once.
        WB.doWebSearch(main, " \r ");
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(Robolectric.buildActivity(WebSearchAct.class, new Intent().putExtra("key", "")).setup().get().isFinishing());
    }

    @Test
    public void siteErrorShowsItsMessage() throws Exception {
        S.curBook = search(S.getSites().get(0), "青山").get(0);
        // Failing is set after the search, so only the detail page's requests fail and detail0's
        // wait ends on the HTTP toast instead of chapters.
        web.failing = true;
        detail0();
        assertEquals("HTTP 500 Internal Server Error (网络错误)", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void detailListsChaptersAndAddsToShelf() throws Exception {
        WebBookDetailAct d = detail("青山");
        assertEquals("第四章 比剑", d.chapters.get(3).name);
        // Adding to the shelf records the book in BookDatabase under the path getPublishFilePath
        // gives for it.
        d.findViewById(com.xueyue.shuban.R.id.addshelf).performClick();
        assertNotNull(BookDatabase.getBook(WebBook.getPublishFilePath(d.book)));
    }

    @Test
    public void readOnlineFetchesAChapterAndTheNext() throws Exception {
        final WebBookDetailAct d = detail("青山");
        // Set before the click so no read tip is asked for.
        AppConfig.readTipNeverAsk = true;
        d.findViewById(com.xueyue.shuban.R.id.read).performClick();
        // Reading online opens ActivityTxt with the book's publish path as online_book and chapter
        // 0.
        Intent reader = readerStarted(d);
        assertEquals("com.dalvorio.seekbooks.ActivityTxt", reader.getComponent().getClassName());
        assertEquals(WebBook.getPublishFilePath(d.book), reader.getStringExtra("online_book"));
        assertEquals(0, reader.getIntExtra("chapter", -1));
        // RecyclerView binds no rows until it is measured and laid out; an exact 1080 by 1920
        // gives it room for the first rows.
        d.rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        d.rv.layout(0, 0, 1080, 1920);
        // Adapter position 2 opens chapter index 1, one off from the chapter index.
        d.rv.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertEquals(1, readerStarted(d).getIntExtra("chapter", -1));
        // Chapter text is cached as a file named ##index## under the book dir and site tag, so
        // ##1## holds the second chapter.
        assertTrue(FileUtils2.readFileText(WebBook.getBookDirForBook(d.book) + "/" + d.book.site.siteTag + "/##1##").contains("撑船的老人"));
    }

    @Test
    public void aChapterTheSiteFailedIsFetchedAgainOnRetryInTheReader() throws Exception {
        WebBookDetailAct d = detail("青山");
        // The book is shelved so the reader can open it by its publish path; the site then fails
        // so chapter 2's fetch ends in an alert, and recovers before the alert's positive button
        // retries.
        d.findViewById(com.xueyue.shuban.R.id.addshelf).performClick();
        web.failing = true;
        Intent open = new Intent().putExtra("online_book", WebBook.getPublishFilePath(d.book)).putExtra("chapter", 2);
        final ActivityTxt reader = Robolectric.buildActivity(ActivityTxt.class, open).setup().get();
        TestSite.waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog);
        web.failing = false;
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The wait ends once the retried chapter's text shows in the reader.
        TestSite.waitFor(() -> reader.txtView.getText().toString().contains("破庙"));
        assertTrue(reader.txtView.getText().toString().contains("雨下了一整夜"));
    }

    @Test
    public void aChapterPageWithoutItsTextGivesAnError() throws Exception {
        WebBookDetailAct d = detail("江南");
        d.findViewById(com.xueyue.shuban.R.id.addshelf).performClick();
        // A fresh WebBook read from the shelved path; its chapter 3 url is pointed at the book
        // page below.
        WebBook book = new WebBook(WebBook.getPublishFilePath(d.book));
        book.getChapters().get(3).url = TestSite.url + "/book/3"; // the site answers with a page that holds no chapter text
        final com.dalvorio.source.service.web.utils.ReturnData[] got = new com.dalvorio.source.service.web.utils.ReturnData[1];
        // The result comes through the callback into the one-element array; the test checks its
        // JSON form for isSuccess false.
        com.dalvorio.seekbooks.ChapterDownloadService.loadChapterContent(book, 3, data -> got[0] = data);
        TestSite.waitFor(() -> got[0] != null);
        assertTrue(new com.google.gson.Gson().toJson(got[0]).contains("\"isSuccess\":false"));
    }

    /** The shelf moves the book being read to the other site (its update saves the book with the reload flag): the reader, shown again, reads from that site. */
    @Test
    public void aBookMovedToAnotherSiteIsReadFromItWhenTheReaderShowsAgain() throws Exception {
        // The reader is paused while the other site's copy is saved with the reload flag, then
        // resumed; the test waits for AppConfig.currentBook to be a WebBook of the other site and
        // checks the .reload marker is gone.
        WebBookDetailAct d = detail("青山");
        d.findViewById(com.xueyue.shuban.R.id.addshelf).performClick();
        Intent open = new Intent().putExtra("online_book", WebBook.getPublishFilePath(d.book)).putExtra("chapter", 0);
        ActivityController<ActivityTxt> reader = Robolectric.buildActivity(ActivityTxt.class, open).setup();
        // Waits until chapter 0's text is shown before the book is moved.
        TestSite.waitFor(() -> reader.get().txtView.getText().toString().contains("天刚亮"));
        S.WebBook other = search(S.getSites().get(1), "青山").get(0);
        assertNotEquals(d.book.site.siteTag, other.site.siteTag);
        reader.pause();
        WebBook.saveWebBook(other, true);
        reader.resume();
        TestSite.waitFor(() -> AppConfig.currentBook instanceof WebBook && other.site.siteTag.equals(((WebBook) AppConfig.currentBook).site.siteTag));
        assertFalse(FileUtils2.fileExists(WebBook.getBookDirForBook(other) + "/.reload")); // the reload is taken once
    }

    /**
     * The assignment inside the condition keeps the intent, since each getNextStartedActivity call
     * takes the intent off the shadow's queue.
     */
    static Intent readerStarted(final WebBookDetailAct d) throws Exception {
        final Intent[] started = new Intent[1];
        TestSite.waitFor(() -> (started[0] = shadowOf(d).getNextStartedActivity()) != null);
        return started[0];
    }

    @Test
    public void newChapterShowsOnRefresh() throws Exception {
        WebBookDetailAct d = detail("江南");
        d.findViewById(com.xueyue.shuban.R.id.addshelf).performClick();
        // Adds a fifth chapter on the site; the finally takes it off again even if an assert
        // fails.
        web.addChapter(3, "第五章 新篇", "雨停了。");
        try {
            // Opening the detail again fetches the chapter list afresh, now five long.
            d = detail("江南");
            assertEquals("第五章 新篇", d.chapters.get(4).name);
            // .latestc holds the chapter count and the latest chapter's name joined by *, here
            // 5*第五章 新篇.
            WebBook.saveWebBook(d.book, true);
            assertEquals("5*第五章 新篇", FileUtils2.readFileText(WebBook.getBookDirForBook(d.book) + "/" + d.book.site.siteTag + "/.latestc"));
        } finally {
            web.removeLastChapter(3); // the site is shared with the later tests
        }
    }

    @Test
    public void downloadedBookLandsOnTheShelf() throws Exception {
        android.app.Activity main = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        // startDownload only starts a service; Robolectric runs no service by itself, so the test
        // builds BookDownloadService from that intent and starts it by hand.
        AppConfig.startDownload(main, TestSite.url + "/download/1.txt", "青山剑客", null);
        Intent start = shadowOf(main).getNextStartedService();
        Robolectric.buildService(com.dalvorio.seekbooks.BookDownloadService.class, start).create().startCommand(0, 1);
        // saveName is the path the download writes; the first broadcast then names the same path
        // as bookFile.
        final String file = start.getStringExtra("saveName");
        TestSite.waitFor(() -> FileUtils2.fileExists(file));
        assertTrue(FileUtils2.readFileText(file).contains("天刚亮"));
        Intent done = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(file, done.getStringExtra("bookFile"));
        WB.addToShelf(main, file, null, null, false, false, null);
        assertNotNull(BookDatabase.getBook(file));
    }

    @Test
    public void replacementRulesChangeTheText() {
        // Rules are one per line as old->new; the line without an arrow is dropped, so
        // getReplacements gives back only the valid rule.
        WB.setReplacements("青山->苍山\n没有箭头的行");
        assertEquals("苍山剑客", WB.doReplacements("青山剑客"));
        assertEquals("青山->苍山", WB.getReplacements());
    }
}
