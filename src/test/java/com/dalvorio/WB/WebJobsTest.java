/*
 * Robolectric tests drive the screens and services around web books against the local test site,
 * mostly by clicking views and confirming dialogs, then waiting on files, database rows, toasts or
 * notifications. The site starts once per class and is also stored into WebBooksTest.web, so that
 * class's search, detail and readerStarted helpers, reused here, see the same site and flags.
 * Local helpers do the UI steps: row lays out a RecyclerView and returns one item view, menu
 * clicks an entry of the latest popup, answer fills and confirms the latest dialog, and lines
 * reads a data file as lines.
 */
package com.dalvorio.WB;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.brirator.aaa.AppConfig;
import com.brirator.aaa.FileUtils2;
import com.xueyue.shuban.R;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The web book jobs beside search and reading: sites, browser downloads, the web book cache, chapter caching, hot books. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestSite.App.class)
public class WebJobsTest {
    /**
     * Same site object as WebBooksTest.web; tests flip failing or slowDownload on it and set them
     * back before they end.
     */
    static website.BookSite web;

    @BeforeClass
    public static void startSite() {
        // Both fields point at one site so WebBooksTest.detail0's failing check reads this site's
        // flag.
        WebBooksTest.web = web = TestSite.start();
    }

    @Before
    public void start() {
        TestSite.startApp();
    }

    static View row(RecyclerView rv, int i) {
        // Measuring and laying out at an exact 1080x1920 makes the RecyclerView bind its visible
        // rows; an index past them gives a null holder and a NullPointerException.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        return rv.findViewHolderForAdapterPosition(i).itemView;
    }

    /** Picks an entry of the popup menu the app shows last. */
    static void menu(int which) {
        // The item click gets which as both position and id; idling the main looper then runs the
        // work the click posted.
        ListView lv = ShelfTesting.find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
        lv.performItemClick(null, which, which);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types text into the custom view of the last dialog and presses its OK. */
    static void answer(String text) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // A null text presses OK without typing, for dialogs that only need confirming.
        if (text != null) ShelfTesting.editText(d.getWindow().getDecorView()).setText(text);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static java.util.List<String> lines(String file) {
        // Data files such as .selected and .top hold one site tag per line.
        return FileUtils2.splitLines(FileUtils2.readText(AppConfig.dataDir + "/" + file));
    }

    /** The reference sites' rows show before any verify; only their info line waits for a state. */
    @Test
    public void theSitesAreListedBeforeAnyVerify() {
        WebSitesAct a = Robolectric.buildActivity(WebSitesAct.class).setup().visible().get();
        // The first row is laid out with a height, while its infoLay stays GONE until a verify
        // gives the site a state.
        View first = row(a.rv, 0);
        assertTrue(first.isShown() && first.getHeight() > 0);
        assertEquals(View.GONE, first.findViewById(R.id.infoLay).getVisibility());
    }

    @Test
    public void sitesAreSelectedPinnedResetAndVerified() throws Exception {
        final WebSitesAct a = Robolectric.buildActivity(WebSitesAct.class).setup().visible().get();
        final S.BookSite second = S.getAllSites().get(1);
        // After the second site's title is clicked its tag is no longer in .selected.
        row(a.rv, 1).findViewById(butterknife.R.id.title).performClick();
        assertFalse(lines(".selected").contains(second.siteTag));

        // toTop pins the site so it heads getTopSites and is written first in .top; removeTop on
        // the pinned row, now at position 0, unpins it.
        row(a.rv, 1).findViewById(R.id.toTop).performClick();
        assertEquals(second, S.getTopSites().get(0));
        assertEquals(second.siteTag, lines(".top").get(0));
        row(a.rv, 0).findViewById(R.id.removeTop).performClick();
        assertTrue(S.getTopSites().isEmpty());

        // The first entry of the header menu brings the second site back among the selected sites,
        // leaving two tags in .selected.
        a.findViewById(R.id.head_menu).performClick();
        menu(0);
        TestSite.waitFor(() -> S.getSites().contains(second));
        assertEquals(2, lines(".selected").size());

        // verify asks for a search word; once the site's tag is set, its msg starts with the
        // xiaoyanwancheng1 string.
        row(a.rv, 0).findViewById(R.id.verify).performClick();
        answer("山");
        final S.BookSite first = S.getAllSites().get(0);
        TestSite.waitFor(() -> first.tag != null);
        assertTrue(first.msg, first.msg.startsWith(a.getString(R.string.xiaoyanwancheng1)));
        // Leaving the screen after these changes sets RESULT_OK.
        a.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    @Test
    public void verifyAllMarksTheFailingSitesAndChecksThemAgain() throws Exception {
        final WebSitesAct a = Robolectric.buildActivity(WebSitesAct.class).setup().visible().get();
        // With the site failing, menu entry 6 verifies all sites with 江南; verifyAllStart drops to
        // false when the run ends, and each site's err starts with the sousuochuxiancuowu string.
        web.failing = true;
        a.findViewById(R.id.head_menu).performClick();
        menu(6);
        answer("江南");
        TestSite.waitFor(() -> !a.verifyAllStart);
        web.failing = false;
        for (S.BookSite s : S.getSites()) assertTrue(s.err, s.err.startsWith(a.getString(R.string.sousuochuxiancuowu)));
        AlertDialog result = ShelfTesting.dialog();
        // The summary reads a newline, then xiaoyanwanbi2, the number 0, then xiaoyanwanbi3.
        assertEquals("\n" + a.getString(R.string.xiaoyanwanbi2) + 0 + a.getString(R.string.xiaoyanwanbi3),
                ((android.widget.TextView) result.findViewById(android.R.id.message)).getText().toString());

        // The neutral button starts a second check; answer(null) confirms it without typing, and
        // with the site back every site's err clears.
        result.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        answer(null);
        TestSite.waitFor(() -> !a.verifyAllStart);
        for (S.BookSite s : S.getSites()) assertTrue(s.err + s.msg, s.err == null && s.msg.startsWith(a.getString(R.string.xiaoyanwancheng1)));
        // After the second run the message is a newline followed by the wushixiaoshuyuan string.
        assertEquals("\n" + a.getString(R.string.wushixiaoshuyuan), shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        a.onBackPressed();
    }

    @Test
    public void aBookFileIsDownloadedFromItsPageAndCancelled() throws Exception {
        WebBookDetailAct d = WebBooksTest.detail("青山");
        d.findViewById(R.id.download).performClick();
        // The download button starts BrowserAct; the test builds it from that intent and feeds its
        // WebView's download listener a .txt url directly.
        BrowserAct b = Robolectric.buildActivity(BrowserAct.class, shadowOf(d).getNextStartedActivity()).setup().get();
        // Kept so the wait can tell when the download dialog appears.
        final android.app.Dialog before = ShadowDialog.getLatestDialog();
        shadowOf(b.web).getDownloadListener().onDownloadStart(TestSite.url + "/download/1.txt", "", "", "text/plain", 0);
        TestSite.waitFor(() -> ShadowDialog.getLatestDialog() != before);
        answer(null);
        Intent start = shadowOf(b).getNextStartedService();
        // The file name joins the book's name and author: 青山剑客 - 林远.txt under downloadFolder.
        assertEquals(AppConfig.downloadFolder + "/青山剑客 - 林远.txt", start.getStringExtra("saveName"));

        // A slowDownload of 3000 holds the site's reply back so the cancel arrives while the
        // download still runs.
        web.slowDownload = 3000;
        Robolectric.buildService(com.dalvorio.seekbooks.BookDownloadService.class, start).create().startCommand(0, 1);
        // The notification, found by the id in the intent, carries RemoteViews; applied into a
        // view, its serviceCancel button starts BookDownloadCancelAct, built here from the started
        // intent.
        android.app.Notification n = shadowOf((android.app.NotificationManager) b.getSystemService(android.content.Context.NOTIFICATION_SERVICE))
                .getNotification(start.getIntExtra("id", 0));
        n.contentView.apply(b, new android.widget.FrameLayout(b)).findViewById(R.id.serviceCancel).performClick();
        Robolectric.buildActivity(com.dalvorio.seekbooks.BookDownloadCancelAct.class, shadowOf(b).getNextStartedActivity()).create();
        TestSite.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith("\"青山剑客 - 林远\""));
        web.slowDownload = 0;
        // The cancel toast names the file, and the partly written file is removed.
        assertEquals(b.getString(R.string.cancel) + " \"青山剑客 - 林远\"", ShadowToast.getTextOfLatestToast());
        assertFalse(FileUtils2.fileExists(start.getStringExtra("saveName")));
    }

    @Test
    public void downloadedBooksAreSizedAddedToTheShelfAndDeleted() throws Exception {
        WebBookDetailAct d = WebBooksTest.detail("青山");
        d.findViewById(R.id.addshelf).performClick();
        // onShelf is a shelved web book's publish path; txt is a plain file written straight into
        // downloadPath.
        final String onShelf = com.brirator.aaa.WebBook.getPublishFilePath(d.book), txt = AppConfig.downloadPath + "/山海星途.txt";
        FileUtils2.writeText(txt, "第一章 启航\n飞船离开了港口。");
        final WebCacheAct c = Robolectric.buildActivity(WebCacheAct.class).setup().visible().get();
        // An adapter on fileLv marks the list as loaded.
        TestSite.waitFor(() -> c.fileLv.getAdapter() != null);
        assertTrue(c.wbList.contains(onShelf) && c.wbList.contains(txt));

        // head_button1 works out sizes and selects the unused files; the wait checks selectedFiles
        // is the very same list object as unused.
        c.findViewById(R.id.head_button1).performClick();
        TestSite.waitFor(() -> c.unused != null && c.selectedFiles == c.unused);
        // A plain file's size equals its length; the shelved web book still gets a size above
        // zero, and only txt is selected.
        assertEquals(new java.io.File(txt).length(), (long) c.wbSizes.get(txt));
        assertTrue(c.wbSizes.get(onShelf) > 0);
        assertTrue(c.selectedFiles.contains(txt) && !c.selectedFiles.contains(onShelf));

        // add shelves the selected files after its confirm, so BookDatabase comes to know txt.
        c.findViewById(com.bun.miitmdid.R.id.add).performClick();
        answer(null);
        TestSite.waitFor(() -> com.brirator.aaa.BookDatabase.getBook(txt) != null);
        // Delete asks twice; afterwards txt is gone from disk and database while the shelved
        // book's file stays.
        c.findViewById(R.id.delete).performClick();
        answer(null);
        answer(null);
        assertFalse(FileUtils2.fileExists(txt));
        assertNull(com.brirator.aaa.BookDatabase.getBook(txt));
        assertTrue(FileUtils2.fileExists(onShelf));

        c.finish(); // an import the closing screen leaves must not keep the database locked
        // The batch import runs after finish; assertDatabaseFree then checks the database is not
        // left held.
        c.addBatchBooksToShelf(new java.util.ArrayList<>(java.util.Arrays.asList(onShelf)), "书架2");
        ShelfTesting.assertDatabaseFree(onShelf);
    }

    @Test
    public void clearingACacheOfMoreThan2GBTellsItsSize() throws Exception {
        WebBookDetailAct d = WebBooksTest.detail("青山");
        d.findViewById(R.id.addshelf).performClick();
        String onShelf = com.brirator.aaa.WebBook.getPublishFilePath(d.book);
        // A chapter file of 3L << 30 bytes, 3221225472, in the shelved book's cache folder.
        try (java.io.RandomAccessFile chapter = new java.io.RandomAccessFile(FileUtils2.getCacheFolder(onShelf) + "/##1##", "rw")) {
            chapter.setLength(3L << 30); // sparse: takes no disk
        }
        final WebCacheAct c = Robolectric.buildActivity(WebCacheAct.class).setup().visible().get();
        TestSite.waitFor(() -> c.fileLv.getAdapter() != null);
        // The book is selected by hand before delete opens its list dialog.
        c.selectedFiles.add(onShelf);
        c.findViewById(R.id.delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().setItemChecked(1, true); // 仅清空缓存
        answer(null);
        // 3221225472 bytes is above Integer.MAX_VALUE; the message must end with that whole size
        // as formatFileSize writes it.
        String told = BookSourcesTest.message();
        assertTrue(told, told.endsWith(android.text.format.Formatter.formatFileSize(c, 3L << 30)));
    }

    @Test
    public void cachedBooksAreSearchedAndBackListsAllAgain() throws Exception {
        final String hit = AppConfig.downloadPath + "/山海星途.txt", other = AppConfig.downloadPath + "/江南旧事.txt";
        FileUtils2.writeText(hit, "第一章 启航");
        FileUtils2.writeText(other, "第一章 石桥");
        final WebCacheAct c = Robolectric.buildActivity(WebCacheAct.class).setup().visible().get();
        TestSite.waitFor(() -> c.fileLv.getAdapter() != null);
        // searchB asks for a word; the list then keeps only files whose name without extension
        // contains it, and the title becomes 搜索: 山海.
        c.findViewById(R.id.searchB).performClick();
        answer("山海");
        TestSite.waitFor(() -> c.titleTv.getText().toString().equals("搜索: 山海"));
        assertTrue(c.wbList.contains(hit) && !c.wbList.contains(other));
        for (String f : c.wbList) assertTrue(f, FileUtils2.getNameNoExt(f).contains("山海"));
        int shown = c.fileLv.getAdapter().getCount();
        // Back through onKeyUp reloads the full list; the half-second sleep lets the test check
        // the shown count while the new list loads.
        c.onKeyUp(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
        Thread.sleep(500);
        assertEquals(shown, c.fileLv.getAdapter().getCount()); // the shown list stays whole until the new one is swapped in
        // The title returns to the yixiazaiguanli string and both files are listed again.
        TestSite.waitFor(() -> c.titleTv.getText().toString().equals(c.getString(R.string.yixiazaiguanli)));
        assertTrue(c.wbList.contains(hit) && c.wbList.contains(other));
    }

    @Test
    public void theReaderCachesTheChaptersOfAWebBook() throws Exception {
        WebBookDetailAct d = WebBooksTest.detail("山海");
        com.dalvorio.seekbooks.ActivityTxt t = readerOf(d);
        // Menu action 6 opens the dialog holding downloadB; item 2 of the list that follows starts
        // the chapter job.
        t.runMenuAction(6);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.downloadB).performClick();
        shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        // The started service is built and run with start id 1 by hand; s is kept so a second
        // intent can reach the same instance.
        com.dalvorio.seekbooks.ChapterDownloadService s = Robolectric.buildService(com.dalvorio.seekbooks.ChapterDownloadService.class, shadowOf(t).getNextStartedService()).create().startCommand(0, 1).get();
        t.showChapterCacheMenu(); // asked again while the job runs: the job takes the new queue
        shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        // The second request goes to the running service with start id 2.
        s.onStartCommand(shadowOf(t).getNextStartedService(), 0, 2);
        final String dir = com.brirator.aaa.WebBook.getBookDirForBook(d.book) + "/" + d.book.site.siteTag;
        final org.robolectric.shadows.ShadowNotificationManager nm = shadowOf((android.app.NotificationManager) t.getSystemService(android.content.Context.NOTIFICATION_SERVICE));
        // Done when a notification's text starts with 已缓存; chapters 0 to 3 must then each exist as
        // ##i## files and the service must have stopped itself.
        TestSite.waitFor(() -> nm.getAllNotifications().stream().anyMatch(n -> String.valueOf(n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT)).startsWith("已缓存")));
        for (int i = 0; i < 4; i++) assertTrue(FileUtils2.fileExists(dir + "/##" + i + "##"));
        assertTrue(FileUtils2.readFileText(dir + "/##3##").contains("淡紫色"));
        assertTrue(shadowOf(s).isStoppedBySelf());
    }

    /** The reader that the book page's "read" opens. */
    private static com.dalvorio.seekbooks.ActivityTxt readerOf(WebBookDetailAct d) throws Exception {
        // Set so no read tip is asked for; the intent readerStarted waits for is used to build
        // ActivityTxt.
        AppConfig.readTipNeverAsk = true;
        d.findViewById(R.id.read).performClick();
        return Robolectric.buildActivity(com.dalvorio.seekbooks.ActivityTxt.class, WebBooksTest.readerStarted(d)).setup().get();
    }

    @Test
    public void aChapterJobCancelledWhileAPageLoadsEndsOnce() throws Exception {
        WebBookDetailAct d = WebBooksTest.detail("山海");
        com.dalvorio.seekbooks.ActivityTxt t = readerOf(d);
        // A queue of one request for chapter 3.
        java.util.ArrayList<com.brirator.aaa.WebBook.ChapterRequest> queue = new java.util.ArrayList<>();
        queue.add(new com.brirator.aaa.WebBook.ChapterRequest(TestSite.url + "/download/2.txt", null, "", 3, false, null)); // a page the site holds back
        // The slow reply keeps the page loading while the cancel lands.
        web.slowDownload = 1500;
        com.dalvorio.seekbooks.ChapterDownloadService.startDownload(t, (com.brirator.aaa.WebBook) AppConfig.currentBook, queue);
        Intent start = shadowOf(t).getNextStartedService();
        Robolectric.buildService(com.dalvorio.seekbooks.ChapterDownloadService.class, start).create().startCommand(0, 1);
        FileUtils2.saveFileText(t.getApplicationInfo().dataDir + "/cache/" + start.getIntExtra("id", 0), ""); // as the notification's cancel does
        // The first wait sees the cancel toast; the second waits until DownloadTaskAsync has no
        // url in flight.
        TestSite.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("已取消缓存"));
        TestSite.waitFor(() -> DownloadTaskAsync.downloadingUrls.isEmpty()); // the page comes after all
        shadowOf(Looper.getMainLooper()).idle();
        web.slowDownload = 0;
        // The late page must leave the cancel toast as the latest one, so the job ends only once.
        String toast = String.valueOf(ShadowToast.getTextOfLatestToast());
        assertTrue(toast, toast.startsWith("已取消缓存"));
    }

    @Test
    public void hotBooksFromTheSiteGoOnTheShelf() throws Exception {
        ShelfTesting.setUp();
        AppConfig.firstLaunch = false;
        com.dalvorio.seekbooks.ActivityMain m = Robolectric.buildActivity(com.dalvorio.seekbooks.ActivityMain.class).setup().get();
        // Cleared first so the wait can tell when downloadHotBooks has filled it; the site gives
        // three books.
        S.suggestFreeBooks = null;
        m.downloadHotBooks();
        TestSite.waitFor(() -> S.suggestFreeBooks != null);
        assertEquals(3, S.suggestFreeBooks.size());
        // The permission result for request code 200 with empty arrays leads ActivityMain to start
        // HotBookAct for a result.
        m.onRequestPermissionsResult(200, new String[0], new int[0]);
        shadowOf(Looper.getMainLooper()).idle();
        com.dalvorio.seekbooks.HotBookAct h = Robolectric.buildActivity(com.dalvorio.seekbooks.HotBookAct.class,
                shadowOf(m).getNextStartedActivityForResult().intent).setup().get();
        // Clicking check on row 0 leaves the first book out; after addToShelf the activity
        // finishes and every other book is on the shelf under its .wbpub path.
        row(h.findViewById(R.id.rv), 0).findViewById(R.id.check).performClick();
        h.findViewById(R.id.addToShelf).performClick();
        assertTrue(h.isFinishing());
        JsonBook left = S.suggestFreeBooks.get(0);
        for (JsonBook b : S.suggestFreeBooks)
            assertEquals(b != left, com.brirator.aaa.BookDatabase.getBook(com.brirator.aaa.WebBook.getBookDirPath(b.bookName, b.author) + "/" + b.bookName + ".wbpub") != null);
        // Reset so later tests start without hot books.
        S.suggestFreeBooks = null;
    }

    @Test
    public void speedTestRanksTheSourcesAndOneIsChosen() throws Exception {
        S.BookSite two = S.getSites().get(1);
        S.WebBook a = WebBooksTest.search(S.getSites().get(0), "青山").get(0), b = WebBooksTest.search(two, "青山").get(0);
        a.sources.add(a); // one book found on two sites, joined as WebSearchAct.addBook joins them
        a.sources.add(b);
        // b shares a's sources list, so both books see the same two entries.
        b.sources = a.sources;
        S.curBook = a;
        final WebBookDetailAct d = WebBooksTest.detail0();
        // The speed check tests both sources; the first entry of testedList has four chapters.
        d.findViewById(R.id.speedCheck).performClick();
        TestSite.waitFor(() -> WebBookDetailAct.speedTested);
        assertEquals(2, WebBookDetailAct.testedBooks.size());
        assertEquals(4, WebBookDetailAct.testedList.get(0).chapter_count);
        // Clicking b's row in the static testLv switches the detail page to b and loads its
        // chapters.
        int i = WebBookDetailAct.testedBooks.indexOf(b);
        WebBookDetailAct.testLv.performItemClick(null, i, i);
        assertSame(b, d.book);
        TestSite.waitFor(() -> d.chapters.size() >= 4);
        assertEquals("第四章 比剑", d.chapters.get(3).name);
        // The speed-test results are static, so they are cleared for later tests.
        WebBookDetailAct.clearTestResults();
    }

    @Test
    public void autoCollectGathersABooksDetailsFromTheSite() throws Exception {
        com.dalvorio.WB.collect.AutoCollect.initCollectHandler();
        // The collect handler is set up and initOk cleared before autoCollect runs.
        com.dalvorio.WB.collect.AutoCollect.initOk = null;
        final com.dalvorio.discuss.DiscussHelper.WWBookMeta book = new com.dalvorio.discuss.DiscussHelper.WWBookMeta();
        // Gson parses leniently by default, so single quotes and unquoted keys work; only bookName
        // and bookAuthor are filled.
        book.original = new com.google.gson.Gson().fromJson("{bookName:'青山剑客',bookAuthor:'林远'}", com.dalvorio.baseapplication.been.BookAndDiscuss.class);
        // collectMetaOnly asks for details only; the wait ends on finished, and tags and
        // description then come from the site.
        book.collectMetaOnly = true;
        com.dalvorio.discuss.DiscussHelper.autoCollect(book);
        TestSite.waitFor(() -> book.finished);
        assertTrue(book.success);
        assertEquals("武侠", book.tags);
        assertTrue(book.description, book.description.startsWith("少年陈默"));
    }
}
