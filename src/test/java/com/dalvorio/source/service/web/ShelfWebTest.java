package com.dalvorio.source.service.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.dalvorio.WB.ShelfTesting;
import com.brirator.aaa.AppConfig;
import com.dalvorio.seekbooks.ActivityMain;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.net.ServerSocket;
import java.net.URLEncoder;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * The LAN server as the main screen's switch starts it: the shelf, chapters and book sources over HTTP.
 */
@RunWith(RobolectricTestRunner.class)
public class ShelfWebTest {
    private final OkHttpClient client = new OkHttpClient();
    private Application app;
    private ServiceController<WebService> service;

    @Before
    public void setUp() throws Exception {
        app = ShelfTesting.setUp();
        AppConfig.firstLaunch = false;
        ActivityMain act = Robolectric.buildActivity(ActivityMain.class).setup().get();
        try (ServerSocket s = new ServerSocket(0)) {
            WebService.Companion.setPort(s.getLocalPort());
        }
        act.toggleWebService(act);
        service = Robolectric.buildService(WebService.class, shadowOf(app).getNextStartedService()).create();
    }

    @After
    public void tearDown() {
        service.destroy();
    }

    private String call(String path, RequestBody post) throws Exception {
        Request.Builder r = new Request.Builder().url("http://localhost:" + WebService.Companion.getPort() + path);
        return client.newCall((post == null ? r : r.post(post)).build()).execute().body().string();
    }

    /** Posts the file as the page does, with the other fields in the query. */
    private String upload(String path, File file) throws Exception {
        return call(path, new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", file.getName(), RequestBody.create(MediaType.parse("text/plain"), file)).build());
    }

    @Test
    public void anUploadedBookIsListedAndRead() throws Exception {
        File md = ShelfTesting.file(app.getCacheDir(), "Ann - Tales.md", "# One\nfirst\n\n# Two\nsecond\n");
        String query = "/uploadBook?fileName=" + URLEncoder.encode(md.getName(), "UTF-8") + "&favorite=" + URLEncoder.encode("科幻", "UTF-8");
        assertEquals("{\"isSuccess\":true,\"errorMsg\":\"\",\"data\":\"保存成功\"}",
                upload(query, md));
        assertTrue(upload(query, md).contains("已存在相同书籍"));

        String book = AppConfig.bookFolder + "/" + md.getName();
        String shelf = call("/getBookshelf", null);
        assertTrue(shelf, shelf.contains("{\"name\":\"科幻\",\"books\":[{") && shelf.contains(book));

        String f = URLEncoder.encode(book, "UTF-8");
        assertEquals("{\"isSuccess\":true,\"errorMsg\":\"\",\"data\":{\"lastChapter\":0,\"chapters\":"
                + "[{\"name\":\"One\",\"size\":26},{\"name\":\"Two\",\"size\":27}]}}", call("/getChapterList?data=" + f, null));
        assertEquals("{\"isSuccess\":true,\"errorMsg\":\"\",\"data\":\"\\u003ch1\\u003eTwo\\u003c/h1\\u003e\\n"
                + "\\u003cp\\u003esecond\\u003c/p\\u003e\\n\"}", call("/getBookContent?file=" + f + "&chapter=1", null));
        assertEquals(1, AppConfig.getLastChapter(book));

        String missing = "{\"isSuccess\":false,\"errorMsg\":\"书籍文件不存在\"}";
        assertEquals(missing, call("/getChapterList?data=/nothing.md", null));
        assertEquals(missing, call("/getBookContent?file=/nothing.md&chapter=0", null));
    }

    @Test
    public void anUploadedSourceIsListed() throws Exception {
        File json = ShelfTesting.file(app.getCacheDir(), "source.json",
                "{\"bookSourceUrl\":\"http://source.test\",\"bookSourceName\":\"测试源\"}");
        assertEquals("{\"isSuccess\":true,\"errorMsg\":\"\",\"data\":\"保存成功！\"}", upload("/uploadSource", json));
        String list = call("/getBookSource", null);
        assertTrue(list, list.contains("\"name\":\"网络书源\"") && list.contains("\"bookSourceName\":\"测试源\""));

        assertTrue(upload("/uploadSource", ShelfTesting.file(app.getCacheDir(), "bad.json", "{} x")).contains("\"isSuccess\":false"));
        assertTrue(call("/nothing.html", null).contains("web/dist/nothing.html"));
    }
}
