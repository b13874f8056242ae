/*
 * Tests the reading lab's suggestion flow end to end against an ApiTestServer. Books are uploaded
 * to the server, one book by a known author is put on the shelf and in the recent list, and then
 * LibAct and SuggestAct are driven. start resets the shelf state with ShelfTesting.setUp and
 * creates the server, and stop closes it, so each test has its own. The lab is gated on
 * AppConfig.totalReadTime, so the test sets that value below and above the limit before each
 * click.
 */
package com.dalvorio.WB;

import static apiserver.ApiTestServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.brirator.aaa.AppConfig;
import com.brirator.aaa.BookDatabase;
import com.dalvorio.baseapplication.been.BookAndDiscuss;
import com.brirator.aaa.FileUtils2;
import com.dalvorio.baseapplication.http.MRManager;
import com.xueyue.shuban.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;

import apiserver.ApiTestServer;

@RunWith(RobolectricTestRunner.class)
public class SuggestActTest {
    private ApiTestServer server;

    @Before
    public void start() throws Exception {
        ShelfTesting.setUp();
        server = new ApiTestServer();
    }

    @After
    public void stop() {
        server.close();
    }

    /**
     * Under 5 hours of reading the lab refuses; past them the hot books of the server are suggested, ten at a time,
     * with the unread books of the shelf's authors (not those like a book read, nor with "(" in the title).
     */
    @Test
    public void labSuggestsHotBooksAfterFiveHoursOfReading() throws Exception {
        MRManager mr = MRManager.getInstance(RuntimeEnvironment.getApplication());
        // Twenty-five hot books, each with its own author, all tagged with the same genre.
        for (int i = 0; i < 25; i++)
            await(mr.uploadBookData("{\"bookName\":\"热书" + i + "\",\"author\":\"作者" + i + "\",\"tags\":\"玄幻\"}"));
        // Three books share the shelf book's author. The second's name contains the read book's
        // title and the third has "(" in it, so only the first is expected among the suggestions.
        for (String name : new String[]{"西游补", "后西游记", "吴承恩诗集(上)"})
            await(mr.uploadBookData("{\"bookName\":\"" + name + "\",\"author\":\"吴承恩\"}"));
        String read = ShelfTesting.file(RuntimeEnvironment.getApplication().getFilesDir(), "西游记.txt", "第一回").getPath();
        // The record is created with an empty shelf and given its author by hand, so the author
        // search has a name to use.
        BookDatabase.BookRecord record = BookDatabase.createBook("", read, false);
        record.author = "吴承恩";
        BookDatabase.saveBook(record);
        AppConfig.addRecentFile(read);
        Intent open = new Intent(RuntimeEnvironment.getApplication(), LibAct.class); // as UserInfoAct starts it
        // Resolving the intent checks that the manifest declares LibAct, which a start by intent
        // needs.
        assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(open, 0));
        LibAct lib = Robolectric.buildActivity(LibAct.class, open).setup().get();
        // Four hours is under the limit, so a dialog shows and no activity starts.
        AppConfig.totalReadTime = FileUtils2.hoursToMillis(4);
        lib.findViewById(R.id.suggestLay).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(lib).getNextStartedActivity());

        // Six hours passes the limit, so the click starts SuggestAct, and its intent is then used
        // to build it.
        AppConfig.totalReadTime = FileUtils2.hoursToMillis(6);
        lib.findViewById(R.id.suggestLay).performClick();
        Intent started = shadowOf(lib).getNextStartedActivity();
        assertNotNull(lib.getPackageManager().resolveActivity(started, 0));
        SuggestAct act = Robolectric.buildActivity(SuggestAct.class, started).setup().get();
        // each author on the shelf is searched in turn, 25 ms apart on the main looper's clock
        for (int i = 0; i < 600 && act.allBooks == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        ArrayList<String> names = new ArrayList<>();
        for (BookAndDiscuss b : act.allBooks) names.add(b.getBookName());
        assertEquals(Suggest.MAX_HOT_BOOK + 1, names.size()); // the hot books and one of the author's: 西游补
        assertTrue(names.contains("西游补"));
        // The first next click picks ten books, and the order includes randomness, so only the
        // count and the title shown for the first are checked.
        act.next.performClick();
        assertEquals(10, act.books.size()); // the first ten by weight (it has a random part), the first one shown
        assertEquals(act.books.get(0).getBookName(), ((TextView) act.findViewById(R.id.bookTv)).getText().toString());
    }
}
