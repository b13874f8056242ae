/*
 * Exercises the third-party book source screens end to end against TestSite's local HTTP site. The
 * tests cover importing sources from a file, the clipboard and a link, and enabling, grouping,
 * checking, exporting and deleting them. They also cover editing a source, searching, the
 * discovery lists, and reading chapters in both readers. Before each test, MoonEngine's host
 * setting and S.FREEBOOK_URL are pointed at TestSite.url and TestSite.startApp runs; afterwards
 * the setting and the app's tab indexes are cleared. The static helpers press dialog buttons, pick
 * popup items, lay out lists so their rows exist, and search view trees, idling the main looper
 * where a click posts work.
 */
package com.dalvorio.WB;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.brirator.aaa.AppConfig;
import com.brirator.aaa.FileUtils2;
import com.brirator.aaa.WebBook;
import com.dalvorio.WB.collect.AutoCollect;
import com.dalvorio.discuss.TS;
import com.dalvorio.discuss.source.activity.ActivityDetail;
import com.dalvorio.discuss.source.activity.ActivityDiscovery;
import com.dalvorio.discuss.source.activity.ActivityDiscoveryBookList;
import com.dalvorio.discuss.source.activity.ActivityRead;
import com.dalvorio.discuss.source.source.ActivitySourceEditor;
import com.dalvorio.source.MoonEngine;
import com.dalvorio.source.bean.BookSource;
import com.dalvorio.source.bean.SearchBook;
import com.dalvorio.source.dao.SourceController;
import com.dalvorio.source.utils.JsonUtils;
import com.xueyue.shuban.R;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import fi.iki.elonen.NanoHTTPD;

/** The third-party book sources through the app's screens, against the stand-in book site. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestSite.App.class)
public class BookSourcesTest {
    /**
     * Second server started only by serveJson; it stays null otherwise, so stop shuts it down only
     * when a test created it.
     */
    NanoHTTPD json;

    @BeforeClass
    public static void startSite() {
        // TestSite starts once for the whole class; each test then starts the app against it in
        // start.
        TestSite.start();
    }

    @Before
    public void start() throws Exception {
        System.setProperty(MoonEngine.HOST_SETTING, TestSite.url);
        S.FREEBOOK_URL = TestSite.url;
        TestSite.startApp();
        TS.resetSourcesCache();
        // Set before any screen is built; stop puts it back to 0.
        AppConfig.sitesTabIndex = 1;
    }

    @After
    public void stop() {
        System.clearProperty(MoonEngine.HOST_SETTING);
        if (json != null) json.stop();
        // The chained assignment resets all three indexes to 0, so a later test opening the main
        // screen starts from the first tab.
        AppConfig.mainTab = AppConfig.currentTab = AppConfig.sitesTabIndex = 0;
    }

    /** A server for source JSON files: /good.json is a second source, /bad.json has a syntax error. */
    private String serveJson() throws Exception {
        // Port 0 lets NanoHTTPD take any free port; the actual port is read back after start.
        json = new NanoHTTPD(0) {
            @Override
            public Response serve(IHTTPSession session) {
                // Any path other than /good.json gets an array with a trailing comma, which is not
                // valid JSON, so /bad.json fails to parse.
                return newFixedLengthResponse(Response.Status.OK, "application/json", session.getUri().equals("/good.json")
                        ? "{\"bookSourceUrl\": \"http://localhost:1\", \"bookSourceName\": \"第二源\", \"ruleSearchUrl\": \"/s?q=searchKey\"}"
                        : "[{\"bookSourceUrl\": \"http://x.test\",}]");
            }
        };
        json.start();
        return "http://localhost:" + json.getListeningPort();
    }

    private static WebSitesAct manager(Intent intent) {
        return Robolectric.buildActivity(WebSitesAct.class, intent).setup().visible().get();
    }

    /**
     * which is a DialogInterface button constant. The looper is idled so the click's posted work,
     * such as the next dialog or a stored change, has run before the caller looks.
     */
    private static void click(int which) throws Exception {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String message() {
        Dialog d = ShadowDialog.getLatestDialog();
        View m = d == null ? null : d.findViewById(android.R.id.message);
        // An empty string stands for no dialog or no message view, so callers can use startsWith
        // without a null check.
        return m == null ? "" : String.valueOf(((TextView) m).getText());
    }

    /** Picks the item with this id in the popup menu last shown. */
    static void pick(int id) {
        android.widget.PopupMenu p = ShadowPopupMenu.getLatestPopupMenu();
        // The listener is called directly with the item found by id, as a tap on that item would
        // do.
        shadowOf(p).getOnMenuItemClickListener().onMenuItemClick(p.getMenu().findItem(id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The list laid out on a screen, and its row at this position. */
    static View row(RecyclerView rv, int position) {
        // Measures and lays out at 1080 by 1920 so the adapter binds its rows. Without a layout
        // pass findViewHolderForAdapterPosition returns null, and reading itemView would throw.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The first view of this type inside v (for a list, one whose adapter's class name ends so). */
    static <T> T find(View v, Class<T> type, String adapter) {
        // A RecyclerView matches only when its adapter's class name ends with the given text, so a
        // list without an adapter or with another adapter is passed over. For any other type the
        // adapter text is ignored.
        if (type.isInstance(v) && (!(v instanceof RecyclerView) || ((RecyclerView) v).getAdapter() != null
                && ((RecyclerView) v).getAdapter().getClass().getName().endsWith(adapter))) return type.cast(v);
        // Searches depth-first in child order, so the first match in layout order wins; the result
        // is null when nothing matches.
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type, adapter);
                if (t != null) return t;
            }
        return null;
    }

    @Test
    public void managerImportsFromFileClipboardAndLink() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The picker lists external storage, so the source file is written there after the storage
        // permission is granted.
        FileUtils2.saveFileText(Environment.getExternalStorageDirectory() + "/ss.json", AppConfig.readAssetText("free_source.json"));
        WebSitesAct act = manager(new Intent());
        act.thirdLay.findViewById(R.id.local).performClick();
        ListView files = ShelfTesting.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        int i = 0;
        while (!"ss.json".equals(files.getAdapter().getItem(i))) i++;
        files.performItemClick(null, i, i);
        // After the import, the asset's source 免费书库 is the only one, both in the store and in the
        // list adapter.
        assertEquals("免费书库", SourceController.getInstance().getAll().get(0).getBookSourceName());
        assertEquals(1, ((androidx.recyclerview.widget.RecyclerView) act.thirdLay.findViewById(R.id.RecyclerView)).getAdapter().getItemCount());

        String host = serveJson();
        ((ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText(null, host + "/good.json"));
        act.thirdLay.findViewById(R.id.net).performClick();
        click(DialogInterface.BUTTON_NEUTRAL);
        click(DialogInterface.BUTTON_POSITIVE);
        TestSite.waitFor(() -> SourceController.getInstance().getAll().size() == 2);
        assertEquals("第二源", SourceController.getInstance().getAll().get(1).getBookSourceName());
        assertTrue(message(), message().startsWith("已导入: 1"));

        manager(new Intent(Intent.ACTION_VIEW, Uri.parse("shuban://booksource?src=" + host + "/bad.json")));
        TestSite.waitFor(() -> message().startsWith("导入失败"));
        assertTrue(message(), message().startsWith("导入失败"));
        assertEquals(2, SourceController.getInstance().getAll().size());
    }

    @Test
    public void managerEnablesGroupsVerifiesExportsAndDeletes() throws Exception {
        S.validateFreeBookSource();
        WebSitesAct act = manager(new Intent());
        View row = row(act.thirdLay.findViewById(R.id.RecyclerView), 0);
        // The checkbox toggles selection: the first click empties getAllSelect and the second
        // brings the source back, so it starts out selected.
        row.findViewById(R.id.CheckBox).performClick();
        assertTrue(SourceController.getInstance().getAllSelect().isEmpty());
        row.findViewById(R.id.CheckBox).performClick();
        assertEquals(1, SourceController.getInstance().getAllSelect().size());

        act.thirdLay.findViewById(R.id.more).performClick();
        // Item 100 of the screen menu asks for a group name in a dialog with an editor field;
        // confirming puts the one selected source into 新组.
        pick(100);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editor)).setText("新组");
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, SourceController.getInstance().getAllByGroup("新组").size());

        row.findViewById(R.id.more).performClick();
        // Row menu item 2 checks this source with the search word 江南. The check runs in the
        // background and ends with a 校验结束 toast, after which the test state is 2.
        pick(2);
        ShelfTesting.editText(ShadowDialog.getLatestDialog().getWindow().getDecorView()).setText("江南");
        click(DialogInterface.BUTTON_POSITIVE);
        TestSite.waitFor(() -> "校验结束".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, SourceController.getInstance().getAll().get(0).getTestState());
        // The toast is reset so the next wait sees a fresh 校验结束 and not the one already shown.
        ShadowToast.reset();
        act.thirdLay.findViewById(R.id.more).performClick();
        // Screen menu item 3 runs the check again with another word; only its end toast is
        // verified.
        pick(3);
        ShelfTesting.editText(ShadowDialog.getLatestDialog().getWindow().getDecorView()).setText("无此书");
        click(DialogInterface.BUTTON_POSITIVE);
        TestSite.waitFor(() -> "校验结束".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("校验结束", ShadowToast.getTextOfLatestToast());
        act.thirdLay.findViewById(R.id.more).performClick();
        // Screen menu items 4 and 5 clear and then restore the selection, as the two getAllSelect
        // checks show.
        pick(4);
        assertTrue(SourceController.getInstance().getAllSelect().isEmpty());
        act.thirdLay.findViewById(R.id.more).performClick();
        pick(5);
        assertEquals(1, SourceController.getInstance().getAllSelect().size());

        row.findViewById(R.id.more).performClick();
        pick(5);
        Dialog export = ShadowDialog.getLatestDialog();
        // The export dialog's select button opens a folder picker. A view beside its list is
        // clicked by its position in the picker layout, and then the export dialog's positive
        // button writes the file.
        export.findViewById(R.id.select).performClick();
        ListView dirs = ShelfTesting.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        ((ViewGroup) ((ViewGroup) dirs.getParent()).getChildAt(0)).getChildAt(2).performClick();
        ((AlertDialog) export).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The exported file sits in external storage, named ss_ plus the source name, and its path
        // is the message shown.
        String file = Environment.getExternalStorageDirectory() + "/ss_免费书库.json";
        assertEquals(file, message());
        // Reading the file back through MoonEngine.addSource shows the export parses as source
        // JSON with the same name.
        assertEquals("免费书库", MoonEngine.getInstance().addSource(FileUtils2.readFileText(file)).blockingFirst().get(0).getBookSourceName());

        row.findViewById(R.id.more).performClick();
        // Row menu item 6 asks for confirmation, and the positive button deletes the only source,
        // leaving the store empty.
        pick(6);
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(SourceController.getInstance().getAll().isEmpty());
    }

    @Test
    public void editorSavesTheEditedSourceUnderItsNewUrlAndRefusesOneWithoutAName() throws Exception {
        S.validateFreeBookSource();
        WebSitesAct act = manager(new Intent());
        RecyclerView list = act.thirdLay.findViewById(R.id.RecyclerView);
        row(list, 0).findViewById(R.id.more).performClick();
        pick(3);
        // Row menu item 3 starts the editor; its intent is taken from the manager's started
        // activities and used to build the editor screen.
        ActivitySourceEditor editor = Robolectric.buildActivity(ActivitySourceEditor.class, shadowOf(act).getNextStartedActivity()).setup().visible().get();
        ViewGroup rows = editor.findViewById(R.id.rows);
        ((EditText) rows.getChildAt(0).findViewById(R.id.et_input)).setText("http://localhost:2");
        ((EditText) rows.getChildAt(1).findViewById(R.id.et_input)).setText("改名书库");
        editor.findViewById(R.id.save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(editor.isFinishing());
        assertNull(SourceController.getInstance().getBookSourceByUrl(TestSite.url));
        assertEquals("改名书库", SourceController.getInstance().getBookSourceByUrl("http://localhost:2").getBookSourceName());
        // The list row now shows the new name, so the manager's list is refreshed after the editor
        // saves.
        assertEquals("改名书库", ((TextView) row(list, 0).findViewById(R.id.CheckBox)).getText().toString());

        // A source with a URL but no name is stored directly and opened by URL through the
        // bookSource extra. Saving it is refused with a toast, and the editor stays open.
        BookSource unnamed = new BookSource();
        unnamed.setBookSourceUrl("http://localhost:3");
        SourceController.getInstance().insertOrReplace(unnamed);
        editor = Robolectric.buildActivity(ActivitySourceEditor.class, new Intent().putExtra("bookSource", "http://localhost:3")).setup().visible().get();
        editor.findViewById(R.id.save).performClick();
        assertEquals("书源URL和名称必填", ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());
    }

    @Test
    public void searchFindsASourceBookThatReadsInTheReader() throws Exception {
        S.validateFreeBookSource();
        final ArrayList<TS.Book> found = new ArrayList<>();
        // One-element array so the lambda can set a flag. Each callback adds its books and records
        // whether the search has completed.
        final boolean[] done = new boolean[1];
        TS.searchBook("江南", false, (err, books, completed) -> {
            found.addAll(books);
            done[0] = completed;
        });
        TestSite.waitFor(() -> done[0]);
        assertEquals("江南旧事", found.get(0).name);

        S.curBook = S.tsBook2WebBook(found.get(0));
        WebBookDetailAct d = Robolectric.buildActivity(WebBookDetailAct.class).setup().visible().get();
        TestSite.waitFor(() -> d.chapters.size() >= 4);
        assertEquals("第四章 回去", d.chapters.get(3).name);
        AppConfig.readTipNeverAsk = true;
        d.findViewById(R.id.read).performClick();
        Intent reader = WebBooksTest.readerStarted(d);
        assertEquals(WebBook.getPublishFilePath(d.book), reader.getStringExtra("online_book"));
        // Starting to read saves chapter 0 as ##0## inside the book directory's site folder, the
        // same layout WebBookTest builds by hand.
        assertTrue(FileUtils2.readFileText(WebBook.getBookDirForBook(d.book) + "/" + d.book.site.siteTag + "/##0##").contains("外婆家门口有一座石桥"));
        com.dalvorio.seekbooks.ActivityTxt txt = Robolectric.buildActivity(com.dalvorio.seekbooks.ActivityTxt.class, reader).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(txt.getText2(), txt.getText2().contains("外婆家门口有一座石桥"));
        txt.pageDown();
        // Paging down brings in text that arrives later from the site, so the test waits for it
        // before asserting.
        TestSite.waitFor(() -> txt.getText2().contains("七月的晚上"));
        assertTrue(txt.getText2(), txt.getText2().contains("七月的晚上，河面上漂满了河灯。"));
    }

    @Test
    public void discoveryListsAKindsBooksAndOpensOne() throws Exception {
        S.validateFreeBookSource();
        AutoCollect.initCollectHandler();
        WebSitesAct act = manager(new Intent());
        row(act.thirdLay.findViewById(R.id.RecyclerView), 0).findViewById(R.id.bt_disovery).performClick();
        ActivityDiscovery kinds = Robolectric.buildActivity(ActivityDiscovery.class, shadowOf(act).getNextStartedActivity()).setup().visible().get();
        assertEquals("免费书库（发现）", ((TextView) kinds.findViewById(R.id.title)).getText().toString());
        // Row 1 of the kinds list is the 科幻 kind, as the book list title 免费书库-科幻 confirms.
        row(kinds.findViewById(R.id.rv), 1).performClick();

        ActivityDiscoveryBookList list = Robolectric.buildActivity(ActivityDiscoveryBookList.class, shadowOf(kinds).getNextStartedActivity()).setup().visible().get();
        assertEquals("免费书库-科幻", ((TextView) list.findViewById(R.id.title)).getText().toString());
        RecyclerView books = list.findViewById(R.id.MyRecyclerView);
        TestSite.waitFor(() -> books.getAdapter().getItemCount() > 0);
        row(books, 0).performClick();
        // Idling lets the click's posted start run before the detail intent is read.
        shadowOf(Looper.getMainLooper()).idle();

        WebBookDetailAct d = Robolectric.buildActivity(WebBookDetailAct.class, shadowOf(list).getNextStartedActivity()).setup().visible().get();
        TestSite.waitFor(() -> d.chapters.size() >= 4);
        assertEquals("山海星途", d.book.name);
        assertEquals("第四章 新家", d.chapters.get(3).name);
    }

    @Test
    public void sourceBookDetailOpensItsChaptersInTheSourceReader() throws Exception {
        S.validateFreeBookSource();
        // ARouter starts once per process and keeps the first test's application to start screens from
        java.lang.reflect.Field context = Class.forName("com.alibaba.android.arouter.launcher._ARouter").getDeclaredField("mContext");
        context.setAccessible(true);
        // Setting the static field by reflection points it at this test's application, so the
        // activity started by navigation is recorded there.
        context.set(null, RuntimeEnvironment.getApplication());
        SearchBook found = new SearchBook();
        // Only the tag, which is the source URL, and the book link are set; the detail screen
        // fetches the name and chapters itself, as the waits show.
        found.setTag(TestSite.url);
        found.setNoteUrl(TestSite.url + "/book/3");
        ARouter.getInstance().build("/source/ActivityDetail").withString("json", JsonUtils.objectToJson(found)).navigation();
        ActivityDetail detail = Robolectric.buildActivity(ActivityDetail.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().visible().get();
        RecyclerView chapters = detail.findViewById(R.id.RecyclerView);
        TestSite.waitFor(() -> chapters.getAdapter().getItemCount() == 4);
        assertEquals("江南旧事", ((TextView) detail.findViewById(R.id.tv_book_name)).getText().toString());

        // Row 2 is the third of four chapters. next then shows the fourth, and next again only
        // reports that this is the last chapter.
        row(chapters, 2).performClick();
        ActivityRead read = Robolectric.buildActivity(ActivityRead.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().visible().get();
        TextView text = read.findViewById(R.id.content);
        TestSite.waitFor(() -> text.getText().toString().startsWith("梅雨"));
        assertEquals("梅雨一来，屋里的墙都是湿的。\n外婆把旧书一本一本摊在床上晾着。", text.getText().toString());
        read.findViewById(R.id.next).performClick();
        TestSite.waitFor(() -> text.getText().toString().startsWith("多年"));
        assertTrue(text.getText().toString(), text.getText().toString().startsWith("多年以后我回到小镇"));
        read.findViewById(R.id.next).performClick();
        assertEquals("已经是最后一章了", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mainScreensDiscoveryTabListsTheSourcesDiscovery() throws Exception {
        ShelfTesting.setUp();
        S.validateFreeBookSource();
        AppConfig.firstLaunch = false;
        com.dalvorio.seekbooks.ActivityMain main = Robolectric.buildActivity(com.dalvorio.seekbooks.ActivityMain.class).setup().visible().get();
        main.selectTab(1);
        shadowOf(Looper.getMainLooper()).idle();
        final RecyclerView[] list = new RecyclerView[1];
        // Waits until a list with a DiscoveryAdapter exists and holds more rows than the link
        // sites and favorite links together. The assignment inside the lambda keeps the found list
        // for the lines below.
        TestSite.waitFor(() -> (list[0] = find(main.getWindow().getDecorView(), RecyclerView.class, "DiscoveryAdapter")) != null
                && list[0].getAdapter().getItemCount() > S.getLinkSites().size() + S.getFavLinks().size());
        // The row at the index equal to the link-site count is the source's discovery entry.
        View entry = row(list[0], S.getLinkSites().size());
        assertEquals("免费书库", ((TextView) entry.findViewById(R.id.title)).getText().toString());
        entry.performClick();
        Intent discovery = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityDiscovery.class.getName(), discovery.getComponent().getClassName());
        // The discovery intent carries the source's URL under bookSource.
        assertEquals(TestSite.url, discovery.getStringExtra("bookSource"));
    }
}
