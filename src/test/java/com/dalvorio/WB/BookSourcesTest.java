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

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.brirator.aaa.AppConfig;
import com.brirator.aaa.FileUtils2;
import com.brirator.aaa.WebBook;
import com.dalvorio.discuss.TS;
import com.dalvorio.source.MoonEngine;
import com.dalvorio.source.dao.SourceController;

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
    NanoHTTPD json;

    @BeforeClass
    public static void startSite() {
        TestSite.start();
    }

    @Before
    public void start() throws Exception {
        System.setProperty(MoonEngine.HOST_SETTING, TestSite.url);
        S.FREEBOOK_URL = TestSite.url;
        TestSite.startApp();
        TS.resetSourcesCache();
        AppConfig.sitesTabIndex = 1;
    }

    @After
    public void stop() {
        System.clearProperty(MoonEngine.HOST_SETTING);
        if (json != null) json.stop();
    }

    /** A server for source JSON files: /good.json is a second source, /bad.json has a syntax error. */
    private String serveJson() throws Exception {
        json = new NanoHTTPD(0) {
            @Override
            public Response serve(IHTTPSession session) {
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

    private static void click(int which) throws Exception {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String message() {
        Dialog d = ShadowDialog.getLatestDialog();
        View m = d == null ? null : d.findViewById(android.R.id.message);
        return m == null ? "" : String.valueOf(((android.widget.TextView) m).getText());
    }

    /** Picks the item with this id in the popup menu last shown. */
    static void pick(int id) {
        android.widget.PopupMenu p = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(p).getOnMenuItemClickListener().onMenuItemClick(p.getMenu().findItem(id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static <T> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        return null;
    }

    @Test
    public void managerImportsFromFileClipboardAndLink() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        FileUtils2.saveFileText(Environment.getExternalStorageDirectory() + "/ss.json", AppConfig.readAssetText("free_source.json"));
        WebSitesAct act = manager(new Intent());
        act.thirdLay.findViewById(com.xueyue.shuban.R.id.local).performClick();
        ListView files = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        int i = 0;
        while (!"ss.json".equals(files.getAdapter().getItem(i))) i++;
        files.performItemClick(null, i, i);
        assertEquals("免费书库", SourceController.getInstance().getAll().get(0).getBookSourceName());
        assertEquals(1, ((androidx.recyclerview.widget.RecyclerView) act.thirdLay.findViewById(com.xueyue.shuban.R.id.RecyclerView)).getAdapter().getItemCount());

        String host = serveJson();
        ((ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText(null, host + "/good.json"));
        act.thirdLay.findViewById(com.xueyue.shuban.R.id.net).performClick();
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
        RecyclerView rv = act.thirdLay.findViewById(com.xueyue.shuban.R.id.RecyclerView);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        View row = rv.findViewHolderForAdapterPosition(0).itemView;
        row.findViewById(com.xueyue.shuban.R.id.CheckBox).performClick();
        assertTrue(SourceController.getInstance().getAllSelect().isEmpty());
        row.findViewById(com.xueyue.shuban.R.id.CheckBox).performClick();
        assertEquals(1, SourceController.getInstance().getAllSelect().size());

        act.thirdLay.findViewById(com.xueyue.shuban.R.id.more).performClick();
        pick(100);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(com.xueyue.shuban.R.id.editor)).setText("新组");
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, SourceController.getInstance().getAllByGroup("新组").size());

        row.findViewById(com.xueyue.shuban.R.id.more).performClick();
        pick(2);
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).setText("江南");
        click(DialogInterface.BUTTON_POSITIVE);
        TestSite.waitFor(() -> "校验结束".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, SourceController.getInstance().getAll().get(0).getTestState());

        row.findViewById(com.xueyue.shuban.R.id.more).performClick();
        pick(5);
        Dialog export = ShadowDialog.getLatestDialog();
        export.findViewById(com.xueyue.shuban.R.id.select).performClick();
        ListView dirs = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        ((ViewGroup) ((ViewGroup) dirs.getParent()).getChildAt(0)).getChildAt(2).performClick();
        ((AlertDialog) export).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String file = Environment.getExternalStorageDirectory() + "/ss_免费书库.json";
        assertEquals(file, message());
        assertEquals("免费书库", MoonEngine.getInstance().addSource(FileUtils2.readFileText(file)).blockingFirst().get(0).getBookSourceName());

        row.findViewById(com.xueyue.shuban.R.id.more).performClick();
        pick(6);
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(SourceController.getInstance().getAll().isEmpty());
    }

    @Test
    public void searchFindsASourceBookThatReadsInTheReader() throws Exception {
        S.validateFreeBookSource();
        final ArrayList<TS.Book> found = new ArrayList<>();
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
        d.findViewById(com.xueyue.shuban.R.id.read).performClick();
        Intent reader = WebBooksTest.readerStarted(d);
        assertEquals(WebBook.getPublishFilePath(d.book), reader.getStringExtra("online_book"));
        assertTrue(FileUtils2.readFileText(WebBook.getBookDirForBook(d.book) + "/" + d.book.site.siteTag + "/##0##").contains("外婆家门口有一座石桥"));
        com.dalvorio.seekbooks.ActivityTxt txt = Robolectric.buildActivity(com.dalvorio.seekbooks.ActivityTxt.class, reader).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(txt.getText2(), txt.getText2().contains("外婆家门口有一座石桥"));
    }
}
