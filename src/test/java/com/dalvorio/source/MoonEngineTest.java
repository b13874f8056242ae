/*
 * Runs the book source engine end to end against a local BookSite HTTP server. setUp starts that
 * server on a free port, points MoonEngine at it through the HOST_SETTING system property and
 * imports the shipped source into SourceController. Every test therefore starts with exactly one
 * stored source whose URL is the server's host, and tearDown stops the server and clears the
 * property. The tests cover import, search, book info, chapters, content, discovery and source
 * testing. Most block on the engine's observables; listener-based calls instead pump the main
 * looper in waitFor until a finished flag is set.
 */
package com.dalvorio.source;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.dalvorio.source.bean.BookChapter;
import com.dalvorio.source.bean.BookShelf;
import com.dalvorio.source.bean.BookSource;
import com.dalvorio.source.bean.DiscoveryBean;
import com.dalvorio.source.bean.SearchBook;
import com.dalvorio.source.dao.SourceController;
import com.dalvorio.source.manager.DiscoveryModel;
import com.dalvorio.source.manager.engine.SearchEngine;
import com.dalvorio.source.manager.engine.TestEngine;
import com.dalvorio.source.utils.BookUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import fi.iki.elonen.NanoHTTPD;
import website.BookSite;

/**
 * The book source jobs, run through the engine against the stand-in book site with the source the
 * app ships (assets free_source.json).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MoonEngineTest {
    private BookSite site;
    private String host;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server pick a free port, which getListeningPort then reports.
        site = new BookSite(0);
        site.start();
        host = "http://localhost:" + site.getListeningPort();
        // The property is set before the source is added, so the imported source's URL becomes
        // this server's host, as importedSourceIsStoredAndListed checks.
        System.setProperty(MoonEngine.HOST_SETTING, host);
        Application app = RuntimeEnvironment.getApplication();
        SourceApplication.init(app);
        try (InputStream in = app.getAssets().open("free_source.json")) {
            // The "\\A" delimiter makes next() return the whole stream as one token.
            String json = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            // addSource parses the JSON into a list of sources, blockingFirst waits for that list,
            // and insertOrReplace stores it.
            SourceController.getInstance().insertOrReplace(MoonEngine.getInstance().addSource(json).blockingFirst());
        }
    }

    @After
    public void tearDown() {
        site.stop();
        // Clearing the property keeps this run's port from reaching later tests.
        System.clearProperty(MoonEngine.HOST_SETTING);
    }

    @Test
    public void importedSourceIsStoredAndListed() {
        List<BookSource> all = SourceController.getInstance().getAll();
        assertEquals(1, all.size());
        assertEquals(host, all.get(0).getBookSourceUrl());
        assertEquals("免费书库", SourceController.getInstance().getAllSelect().get(0).getBookSourceName());
        assertEquals(1, SourceController.getInstance().getAllByGroup("免费").size());
        // The shipped source is selected and in the group "免费", but it is not among the download
        // sources.
        assertTrue(SourceController.getInstance().getDownloadSelect().isEmpty());
    }

    @Test
    public void sourceJsonWithSyntaxErrorIsRefused() {
        // The trailing comma makes the JSON invalid, so the stream must error without emitting a
        // list; text that is neither JSON nor an address must error as well.
        MoonEngine.getInstance().addSource("[{\"bookSourceUrl\": \"http://x.test\",}]").test().assertNoValues().assertError(Exception.class);
        MoonEngine.getInstance().addSource("书源").test().assertError(Exception.class);
        // A refused import stores nothing, leaving only the source from setUp.
        assertEquals(1, SourceController.getInstance().getAll().size());
    }

    @Test
    public void sourceJsonIsImportedFromUrl() throws Exception {
        // A second local server answers every path with JSON_DEAD, so addSource given its address
        // fetches and parses that text.
        NanoHTTPD server = new NanoHTTPD(0) {
            @Override
            public Response serve(IHTTPSession session) {
                return newFixedLengthResponse(Response.Status.OK, "application/json", JSON_DEAD);
            }
        };
        server.start();
        try {
            String url = "http://localhost:" + server.getListeningPort() + "/sources.json";
            assertEquals("dead", MoonEngine.getInstance().addSource(url).blockingFirst().get(0).getBookSourceName());
        } finally {
            server.stop();
        }
        MoonEngine.getInstance().addSource(host + "/sources.json").test().assertError(Exception.class);
    }

    @Test
    public void searchFindsBooks() {
        final List<SearchBook> found = new ArrayList<>();
        // A one-element array lets the anonymous listener set the flag that waitFor polls, because
        // a captured local must be effectively final.
        final boolean[] finished = {false};
        // Books may reach onSuccess in several batches, so they are accumulated, and only onFinish
        // ends the wait.
        new SearchEngine(2).search("山", false, 0, new SearchEngine.SearchEngineListener() {
            public void onSuccess(List<SearchBook> books) {
                found.addAll(books);
            }

            public void onError(String error) {
            }

            public void onFinish() {
                finished[0] = true;
            }
        });
        waitFor(finished);
        assertEquals(2, found.size());
        assertEquals("青山剑客", found.get(0).getName());
        assertEquals("林远", found.get(0).getAuthor());
        // The note URL is the absolute book page address, built on the host.
        assertEquals(host + "/book/1", found.get(0).getNoteUrl());
        assertEquals("山海星途", found.get(1).getName());
        assertEquals("免费书库", found.get(1).getOrigin());
    }

    @Test
    public void chapterListAndTextComeBack() {
        MoonEngine engine = MoonEngine.getInstance();
        SearchBook found = new SearchBook();
        // The tag names the source by its URL, which is the host, so the engine uses the imported
        // source's rules for this book.
        found.setTag(host);
        found.setNoteUrl(host + "/book/3");
        // getBookInfo fills the name, author and chapter list URL from the book page.
        BookShelf book = engine.getBookInfo(BookUtils.getBookFromSearchBook(found)).blockingFirst();
        assertEquals("江南旧事", book.getName());
        assertEquals("周白", book.getAuthor());
        assertEquals(host + "/book/3/list", book.getBookInfoBean().getChapterUrl());

        List<BookChapter> chapters = engine.getBookChapter(book).blockingFirst();
        assertEquals(4, chapters.size());
        assertEquals("第四章 回去", chapters.get(3).getTitle());
        assertEquals(host + "/book/3/4.html", chapters.get(3).getUrl());

        // The content comes back as the chapter's paragraphs joined by a newline.
        String text = engine.getContent(book, chapters.get(1), chapters.get(2), false).blockingFirst().getDurChapterContent();
        assertEquals("七月的晚上，河面上漂满了河灯。\n外婆说，每一盏灯都是一句没说出口的话。", text);
    }

    @Test
    public void discoveryListsBooks() {
        final List<DiscoveryBean> lists = new ArrayList<>();
        final boolean[] finished = {false};
        // onSuccess is the only signal that sets the flag here, so an error leaves it unset and
        // waitFor fails after its timeout.
        new DiscoveryModel().getData(new DiscoveryModel.DiscoveryListener() {
            public void onError(String errorMessage) {
            }

            public void onSuccess(List<DiscoveryBean> list) {
                lists.addAll(list);
                finished[0] = true;
            }
        }, true);
        waitFor(finished);
        // There is one group for the one source, holding three kinds in the order asserted.
        assertEquals(1, lists.size());
        assertEquals(Arrays.asList("武侠", "科幻", "散文"), Arrays.asList(lists.get(0).getChildren().get(0).getKindName(),
                lists.get(0).getChildren().get(1).getKindName(), lists.get(0).getChildren().get(2).getKindName()));

        String tag = lists.get(0).getDiscoveryKindGroupBean().getGroupTag();
        // The second kind's URL with page 1 gives one book, and page 2 gives an empty list, which
        // marks the list's end.
        List<SearchBook> books = MoonEngine.getInstance().getDiscoveryBookList(tag, lists.get(0).getChildren().get(1).getKindUrl(), 1).blockingFirst();
        assertEquals(1, books.size());
        assertEquals("山海星途", books.get(0).getName());
        assertTrue(MoonEngine.getInstance().getDiscoveryBookList(tag, lists.get(0).getChildren().get(1).getKindUrl(), 2).blockingFirst().isEmpty());

        BookSource none = new BookSource();
        none.setRuleFindUrl("");
        // With an empty find rule the source has no discovery list, and the call returns null
        // rather than an empty list.
        assertNull(MoonEngine.getInstance().getDiscoveryListByBookSource(none));
    }

    @Test
    public void testingMarksWorkingAndBrokenSources() {
        BookSource good = SourceController.getInstance().getAll().get(0);
        // JSON_DEAD points at port 1 on localhost, which this test expects to be unreachable, so
        // its search fails.
        BookSource dead = MoonEngine.getInstance().addSource(JSON_DEAD).blockingFirst().get(0);
        final boolean[] finished = {false};
        // "江南" is the keyword searched on each source, and the results are written back into the
        // BookSource objects passed in.
        MoonEngine.getInstance().testSource("江南", Arrays.asList(good, dead), new TestEngine.TestEngineListener() {
            public void onStart(TestEngine engine) {
            }

            public void onNext(BookSource source) {
            }

            public void onError(String error) {
            }

            public void onFinish() {
                finished[0] = true;
            }

            public void onItemStart(BookSource source) {
            }

            public void onItemFinish(int count, int all) {
            }
        });
        waitFor(finished);
        // The working source ends with state 2 and the unreachable one with -1.
        assertEquals(2, good.getTestState());
        assertEquals(-1, dead.getTestState());
        // indexOf > 0 requires the phrase to come after some leading text, not at the very start
        // of the message.
        assertTrue(dead.getTestMsg().indexOf("无法连接") > 0);
        assertTrue(good.d.isDisposed());
    }

    private static final String JSON_DEAD = "{\"bookSourceUrl\": \"http://localhost:1\", \"bookSourceName\": \"dead\", \"ruleSearchUrl\": \"/s?q=searchKey\"}";

    /**
     * Polls for up to 20 seconds, idling the main looper every 20 ms so callbacks posted there
     * run. An interrupt ends the wait early, and the final assert then fails unless the flag is
     * already set.
     */
    private static void waitFor(boolean[] done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done[0] && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
        assertTrue("timed out", done[0]);
    }
}
