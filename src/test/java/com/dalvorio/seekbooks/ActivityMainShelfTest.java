/*
 * Drives ActivityMain under Robolectric through its shelf: a book's popup menu (edit, cover
 * download, open, remove), the shelf option that puts the book read last first, files handed over
 * by another app or by a download broadcast, the toolbar search, and the clock check. Each test
 * starts from ShelfTesting.setUp() and stages AppConfig and BookDatabase state, including
 * firstLaunch = false, before the activity is built. The helpers menu, readFirst and read wrap the
 * popup, dialog and activity-result steps. started drains the queue of started intents so later
 * checks see only new ones. AppConfig fields are static, so tests set back what they change.
 */
package com.dalvorio.seekbooks;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.brirator.aaa.AppConfig;
import com.brirator.aaa.BookDatabase;
import com.dalvorio.baseapplication.http.MRManager;
import com.dalvorio.baseapplication.login.AccountData;
import com.dalvorio.WB.ShelfTesting;
import com.dalvorio.WB.TestSite;
import com.xueyue.shuban.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import apiserver.ApiTestServer;

@RunWith(RobolectricTestRunner.class)
public class ActivityMainShelfTest {
    /** Picks an entry of the book's menu on the main screen's shelf. */
    static void menu(ActivityMain act, int which) {
        // Only row 0 is used, so the menu always acts on the first book on the shelf; which is the
        // popup position: the tests use 0 to open BookInfoDialog, 2 for CoverDownloadDialog and 3
        // to remove the book.
        ShelfTesting.row(act.shelfList, 0).findViewById(R.id.menu).performClick();
        PopupWindow p = shadowOf(act.getApplication()).getLatestPopupWindow();
        ListView lv = ShelfTesting.find(p.getContentView(), ListView.class);
        lv.performItemClick(null, which, which);
        // Runs what the menu item posted to the main looper, so the dialog or database change is
        // in place when the caller looks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aBookIsEditedAndRemovedFromTheShelf() throws Exception {
        Application app = ShelfTesting.setUp();
        // failing is cleared on the started TestSite before the cover search below loads its page.
        TestSite.start().failing = false;
        String book = ShelfTesting.file(app.getFilesDir(), "山海.txt", "第一章").getPath();
        AppConfig.addShelf("科幻");
        BookDatabase.addBook("科幻", book, false);
        // The shelf is selected by its index in getShelves, so the activity opens on the shelf
        // that holds the new book.
        AppConfig.setCurrentShelf(AppConfig.getShelves().indexOf("科幻"));
        AppConfig.firstLaunch = false;
        ActivityMain act = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // shelfList is created and filled after setup, so the test waits on both the field and the
        // adapter's count.
        ShelfTesting.waitFor(() -> act.shelfList != null && act.shelfList.getAdapter().getItemCount() > 0);

        menu(act, 0);
        BookInfoDialog info = (BookInfoDialog) ShadowDialog.getLatestDialog();
        info.titleEditText.setText("山海星途");
        // a picture of the pictures folder as its cover
        java.io.File pic = new java.io.File(AppConfig.imageFolder, "封面.png");
        // mkdirs in case imageFolder does not exist after a fresh setUp; the blank 70×100 bitmap
        // is only there to be a picture the browser can list.
        pic.getParentFile().mkdirs();
        try (java.io.FileOutputStream os = new java.io.FileOutputStream(pic)) {
            android.graphics.Bitmap.createBitmap(70, 100, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, os);
        }
        // Opens the picture browser from the info dialog; grid position 0 is the picture just
        // written, and OK then saves the title and the cover together.
        info.coverButton.performClick();
        ((ImageBrowserDialog) ShadowDialog.getLatestDialog()).gridView.performItemClick(null, 0, 0);
        info.okButton.performClick();
        assertEquals("山海星途", BookDatabase.getBook(book).name);
        // The chosen cover was stored as the book's cache path plus "_3.png"; delete returns true
        // only if that file existed, and removing it means the later endsWith check must see a
        // file written by the download dialog.
        assertTrue(new java.io.File(AppConfig.getBookCachePath(book) + "_3.png").delete());

        // a cover picked (a long press hands the image under the finger to the dialog) from the image search of the title
        menu(act, 2);
        CoverDownloadDialog cover = (CoverDownloadDialog) ShadowDialog.getLatestDialog();
        // The test fetches the page the web view loaded and takes the first /cover/N.png image
        // source from its HTML.
        String page = shadowOf(cover.webView).getLastLoadedUrl();
        java.util.regex.Matcher img = java.util.regex.Pattern.compile("src=\"(/cover/\\d+\\.png)\"")
                .matcher(new java.util.Scanner(new java.net.URL(page).openStream(), "UTF-8").useDelimiter("\\A").next());
        assertTrue(img.find());
        // A long press is staged by hand: the hit-test result is set to the image URL resolved
        // against the page URL, then onCreateContextMenu is called as the web view would on a long
        // press.
        shadowOf(cover.webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE,
                new java.net.URL(new java.net.URL(page), img.group(1)).toString()));
        cover.onCreateContextMenu(null, cover.webView, null);
        // The image arrives asynchronously, so OK is pressed only once the preview has a drawable.
        ShelfTesting.waitFor(() -> cover.imageView.getDrawable() != null);
        cover.okButton.performClick();
        assertTrue(AppConfig.getCoverFile(book).endsWith("_3.png"));

        // the book opens from its cover with the cover animation, unless the reading options turned it off
        for (boolean animate : new boolean[]{true, false}) {
            AppConfig.openCoverAnimation = animate;
            // Draining earlier intents means getNextStartedActivity below returns the one started
            // by this tap.
            started(act);
            ShelfTesting.row(act.shelfList, 0).performClick();
            // hasActTrans follows openCoverAnimation: true on the first pass, false on the second.
            assertEquals(animate, shadowOf(act).getNextStartedActivity().getBooleanExtra("hasActTrans", false));
        }
        // Restored because the static value would otherwise carry into later tests.
        AppConfig.openCoverAnimation = true;

        menu(act, 3);
        // A null lookup after entry 3 shows the book's database record is gone.
        assertNull(BookDatabase.getBook(book));
    }

    /** Ticks or unticks 把最近阅读的书放前面 in the shelf menu's 书架选项 and presses OK. */
    static void readFirst(ActivityMain act, boolean on) throws Exception {
        act.findViewById(R.id.shelf_option).performClick();
        PopupWindow p = shadowOf(act.getApplication()).getLatestPopupWindow();
        // Item 3 of the shelf-option popup opens the options dialog; the read-first box is child 1
        // of the parent of the first CheckBox found in it.
        ShelfTesting.find(p.getContentView(), ListView.class).performItemClick(null, 3, 3);
        androidx.appcompat.app.AlertDialog d = ShelfTesting.dialog();
        ViewGroup options = (ViewGroup) ShelfTesting.find(d.getWindow().getDecorView(), android.widget.CheckBox.class).getParent();
        ((android.widget.CheckBox) options.getChildAt(1)).setChecked(on);
        ShelfTesting.ok(d);
        // the shelf is built again
        ShelfTesting.waitFor(() -> act.shelfList.getAdapter().getItemCount() == 3);
    }

    static String shelfBook(ActivityMain act, int position) {
        // Compares books by file name from the adapter's list, not by the row views, so order
        // checks do not depend on how rows are drawn.
        return ((ActivityMain.ShelfAdapter) act.shelfList.getAdapter()).books.get(position).filename;
    }

    /** Opens a book of the shelf in the reader and comes back to the shelf. */
    static void read(ActivityController<ActivityMain> c, int position) {
        // Returning from the reader is replayed in full: tap, take the reader's intent, pause and
        // stop, deliver RESULT_OK for that intent, then restart and resume; the tests see the
        // shelf's new order only after this return.
        ShelfTesting.row(c.get().shelfList, position).performClick();
        Intent reader = shadowOf(c.get()).getNextStartedActivity();
        c.pause().stop();
        // Robolectric matches the result to the pending request by its intent, so it must be the
        // intent taken above.
        shadowOf(c.get()).receiveResult(reader, android.app.Activity.RESULT_OK, null);
        c.restart().resume();
    }

    @Test
    public void theShelfPutsTheBookReadLastFirstWhenTheOptionSaysSo() throws Exception {
        Application app = ShelfTesting.setUp();
        AppConfig.addShelf("小说");
        for (String name : new String[]{"甲.txt", "乙.txt", "丙.txt"})
            BookDatabase.addBook("小说", ShelfTesting.file(app.getFilesDir(), name, "第一章").getPath(), false);
        AppConfig.setCurrentShelf(AppConfig.getShelves().indexOf("小说"));
        AppConfig.firstLaunch = false;
        ActivityController<ActivityMain> c = Robolectric.buildActivity(ActivityMain.class).setup();
        ActivityMain act = c.get();
        ShelfTesting.waitFor(() -> act.shelfList != null && act.shelfList.getAdapter().getItemCount() == 3);
        // With books A, B, C at positions 0 to 2: off, reading C leaves it at 2; switched on, C
        // (read last) moves first, giving C, A, B; reading position 2 (B) gives B, C, A; reading
        // position 2 again (A) puts A first.
        String[] order = {shelfBook(act, 0), shelfBook(act, 1), shelfBook(act, 2)};
        readFirst(act, false);
        // off, the book read stays where it was
        read(c, 2);
        assertEquals(order[2], shelfBook(act, 2));
        // on, it comes first, and so does the next book read
        readFirst(act, true);
        assertEquals(order[2], shelfBook(act, 0));
        read(c, 2);
        assertArrayEquals(new String[]{order[1], order[2], order[0]}, new String[]{shelfBook(act, 0), shelfBook(act, 1), shelfBook(act, 2)});
        // the rows follow the shelf as reloaded: the book now last opens
        read(c, 2);
        assertEquals(order[0], shelfBook(act, 0));
    }

    static ActivityMain start(Intent intent) {
        // Every screen built through this helper skips the first-launch path.
        AppConfig.firstLaunch = false;
        return Robolectric.buildActivity(ActivityMain.class, intent).setup().get();
    }

    static String started(ActivityMain act) {
        // Drains all queued started intents and returns the class name of the last one with a
        // component, or null if none; callers use it both to read which screen opened and to empty
        // the queue.
        Intent i;
        String last = null;
        while ((i = shadowOf(act).getNextStartedActivity()) != null)
            if (i.getComponent() != null) last = i.getComponent().getClassName();
        return last;
    }

    @Test
    public void aFileFromAnotherAppIsImportedAndOpened() throws Exception {
        Application app = ShelfTesting.setUp();
        java.io.File f = ShelfTesting.file(app.getCacheDir(), "水浒传.txt", "第一回");
        // An ACTION_VIEW intent with a file URI from the cache folder, as another app would send
        // it.
        ActivityMain act = start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(f)));
        shadowOf(Looper.getMainLooper()).idle();
        // The file is copied into the download folder under its own name, becomes the first recent
        // file and opens in ActivityTxt.
        String imported = AppConfig.getDownloadFolder() + "/水浒传.txt";
        assertTrue(new java.io.File(imported).isFile());
        assertEquals(imported, AppConfig.getRecentFiles().get(0));
        assertEquals(ActivityTxt.class.getName(), started(act));
    }

    @Test
    public void aDownloadedBookOpensInTheReader() throws Exception {
        Application app = ShelfTesting.setUp();
        String book = ShelfTesting.file(app.getFilesDir(), "封神演义.txt", "第一回").getPath();
        ActivityMain act = start(new Intent());
        // Drains the intents from startup, so started below reports only what the broadcast
        // opened.
        started(act);
        // the download service's notice, once the book is in
        app.sendBroadcast(new Intent("com.xueyue.shuban.open_broadcast").setPackage(app.getPackageName())
                .putExtra("bookFile", book));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(book, AppConfig.lastFile);
        assertEquals(ActivityTxt.class.getName(), started(act));
    }

    @Test
    public void theSearchBarOpensTheBookSearch() throws Exception {
        Application app = ShelfTesting.setUp();
        // the app's routes, as its start registers them; ARouter starts screens from the application it was first given
        com.dalvorio.discuss.applocation.CommunityApplication.init((com.dalvorio.baseapplication.BaseApplication) app);
        // The field is static, so it is set on a null instance; Robolectric creates a new
        // application for each test, which is why it is overwritten here.
        java.lang.reflect.Field context = Class.forName("com.alibaba.android.arouter.launcher._ARouter").getDeclaredField("mContext");
        context.setAccessible(true);
        context.set(null, app);
        ActivityMain act = start(new Intent());
        started(act);
        act.findViewById(R.id.home_toolbar_search).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Read from the application's shadow, not the activity's, since the router starts the
        // screen from the application it was given above.
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(com.dalvorio.WB.WebSearchAct.class.getName(), open.getComponent().getClassName());

        // the search opened with no word asks for it, and the search it starts takes its place
        com.dalvorio.WB.WebSearchAct ask = Robolectric.buildActivity(com.dalvorio.WB.WebSearchAct.class, open).setup().get();
        // With no key in the intent the search screen asks for one in a 搜书 dialog; OK starts the
        // search with the word as extra "key" and finishes the asking screen.
        androidx.appcompat.app.AlertDialog dialog = ShelfTesting.dialog();
        assertEquals("搜书", ((android.widget.TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        ShelfTesting.editText(dialog.getWindow().getDecorView()).setText("山");
        ShelfTesting.ok(dialog);
        Intent search = shadowOf(ask).getNextStartedActivity();
        assertEquals("山", search.getStringExtra("key"));
        assertTrue(ask.isFinishing());
        // past the signature check, the word lists the stand-in site's books
        TestSite.start().failing = false;
        // The first site from S.getSites() is searched for the word, and its first result must be
        // the expected book.
        assertEquals("青山剑客", com.dalvorio.WB.WebBooksTest.search(com.dalvorio.WB.S.getSites().get(0), search.getStringExtra("key")).get(0).name);
    }

    /** The main screen's clock check asks the app's own server first: its Date header gives the network time. */
    @Test
    public void theClockCheckReadsTheAppServersTime() throws Exception {
        ShelfTesting.setUp();
        ApiTestServer server = new ApiTestServer();
        try {
            server.signIn("13700137000");
            // a member: a month's fee paid from a balance that an order (marked paid by the test) brought
            MRManager mr = MRManager.getInstance(RuntimeEnvironment.getApplication());
            ApiTestServer.await(mr.getZFBPayConfig(AccountPayManager.getPrice(), null));
            server.markPaid(server.fromLog("order "));
            ApiTestServer.await(mr.consumeAmount(AccountPayManager.getPrice(), "月会员费支出"));
            // No-ad time one day ahead: 86,400,000 ms = 24 × 3600 × 1000.
            ApiTestServer.await(mr.updateNoAdTime(System.currentTimeMillis() + 86400000L));
            // User info is reloaded after the payments, and pendingTime is still null, so any
            // later value comes from the screen started below.
            ApiTestServer.await(AccountData.getInstance().getUserInfo(false));
            assertNull(AccountPayManager.pendingTime);

            start(new Intent());
            // A second of looper time lets the screen's delayed work run; the clock request then
            // completes asynchronously, hence the idleUntil that follows.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
            ApiTestServer.idleUntil(() -> AccountPayManager.pendingTime != null);
            // The time taken from the server's reply must be within 60,000 ms of the local clock.
            assertTrue(Math.abs(AccountPayManager.pendingTime - System.currentTimeMillis()) < 60000);
        } finally {
            // Logout and close run even if an assertion fails, so the signed-in member state does
            // not reach later tests.
            AccountPayManager.logout();
            server.close();
        }
    }
}
