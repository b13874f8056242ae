/*
 * Drives the LAN server as the app does. setUp prepares the shelf through ShelfTesting, builds
 * ActivityMain, picks a free port, flips the web switch and creates the WebService that the switch
 * started. Each test calls routes with OkHttp through call, which sends a GET when no body is
 * given and a POST otherwise; upload, post and form shape the body as the browser page does. The
 * server works on the app's static state (AppConfig's shelves and book folder, and the source
 * store), so the assertions check both the HTTP answers and that state.
 */
package com.dalvorio.source.service.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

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
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fi.iki.elonen.NanoHTTPD;

import okhttp3.FormBody;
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
        // Binding port 0 and closing the socket only finds a port that was free a moment ago; the
        // service binds it later.
        try (ServerSocket s = new ServerSocket(0)) {
            WebService.Companion.setPort(s.getLocalPort());
        }
        // toggleWebService only sends the start intent; the service runs once Robolectric builds
        // and creates it from that intent.
        act.toggleWebService(act);
        service = Robolectric.buildService(WebService.class, shadowOf(app).getNextStartedService()).create();
    }

    @After
    public void tearDown() {
        // Destroying the service ends the server, so the next test can set its own port.
        service.destroy();
    }

    private String call(String path, RequestBody post) throws Exception {
        Request.Builder r = new Request.Builder().url("http://localhost:" + WebService.Companion.getPort() + path);
        // The body is read whatever the status, so error answers come back as text to compare.
        return client.newCall((post == null ? r : r.post(post)).build()).execute().body().string();
    }

    /** Posts the file as the page does, with the other fields in the query. */
    private String upload(String path, File file) throws Exception {
        return call(path, new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", file.getName(), RequestBody.create(MediaType.parse("text/plain"), file)).build());
    }

    /** Posts the text as the body, as the page's script posts a plain string. */
    private String post(String path, String text) throws Exception {
        return call(path, RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), text));
    }

    private String form(String path, String... pairs) throws Exception {
        FormBody.Builder b = new FormBody.Builder();
        // Arguments are taken as name, value pairs; an odd count throws
        // ArrayIndexOutOfBoundsException at the last name.
        for (int i = 0; i < pairs.length; i += 2) b.add(pairs[i], pairs[i + 1]);
        return call(path, b.build());
    }

    /**
     * Builds the success envelope with a string data field; data is inserted without escaping, so
     * it suits only text without quotes or backslashes.
     */
    private static String ok(String data) {
        return "{\"isSuccess\":true,\"errorMsg\":\"\",\"data\":\"" + data + "\"}";
    }

    @Test
    public void anUploadedBookIsListedAndRead() throws Exception {
        File md = ShelfTesting.file(app.getCacheDir(), "Ann - Tales.md", "# One\nfirst\n\n# Two\nsecond\n");
        // The file name and the shelf (favorite) travel percent-encoded in the query; only the
        // file itself is in the multipart body.
        String query = "/uploadBook?fileName=" + URLEncoder.encode(md.getName(), "UTF-8") + "&favorite=" + URLEncoder.encode("科幻", "UTF-8");
        assertEquals("{\"isSuccess\":true,\"errorMsg\":\"\",\"data\":\"保存成功\"}",
                upload(query, md));
        // A second upload under the same name is refused with a duplicate message instead of
        // overwriting.
        assertTrue(upload(query, md).contains("已存在相同书籍"));

        String book = AppConfig.bookFolder + "/" + md.getName();
        String shelf = call("/getBookshelf", null);
        // The book is saved under AppConfig.bookFolder with its upload name and listed under the
        // shelf named in favorite.
        assertTrue(shelf, shelf.contains("{\"name\":\"科幻\",\"books\":[{") && shelf.contains(book));

        String f = URLEncoder.encode(book, "UTF-8");
        // Each "# " heading starts a chapter, and size is the length of the chapter's HTML:
        // "<h1>One</h1>\n<p>first</p>\n" is 12 + 1 + 12 + 1 = 26, and the same form with "second"
        // gives 27.
        assertEquals("{\"isSuccess\":true,\"errorMsg\":\"\",\"data\":{\"lastChapter\":0,\"chapters\":"
                + "[{\"name\":\"One\",\"size\":26},{\"name\":\"Two\",\"size\":27}]}}", call("/getChapterList?data=" + f, null));
        assertEquals("{\"isSuccess\":true,\"errorMsg\":\"\",\"data\":\"\\u003ch1\\u003eTwo\\u003c/h1\\u003e\\n"
                + "\\u003cp\\u003esecond\\u003c/p\\u003e\\n\"}", call("/getBookContent?file=" + f + "&chapter=1", null));
        // Reading chapter 1 through getBookContent records it as the book's last chapter.
        assertEquals(1, AppConfig.getLastChapter(book));

        String missing = "{\"isSuccess\":false,\"errorMsg\":\"书籍文件不存在\"}";
        // Both routes give the same answer for a missing book file.
        assertEquals(missing, call("/getChapterList?data=/nothing.md", null));
        assertEquals(missing, call("/getBookContent?file=/nothing.md&chapter=0", null));
    }

    @Test
    public void anUploadedSourceIsListed() throws Exception {
        File json = ShelfTesting.file(app.getCacheDir(), "source.json",
                "{\"bookSourceUrl\":\"http://source.test\",\"bookSourceName\":\"测试源\"}");
        // A single source object is accepted as well as an array.
        assertEquals("{\"isSuccess\":true,\"errorMsg\":\"\",\"data\":\"保存成功！\"}", upload("/uploadSource", json));
        String list = call("/getBookSource", null);
        // Uploaded sources are listed under the group "网络书源".
        assertTrue(list, list.contains("\"name\":\"网络书源\"") && list.contains("\"bookSourceName\":\"测试源\""));

        // Malformed JSON gives isSuccess false rather than a failed request.
        assertTrue(upload("/uploadSource", ShelfTesting.file(app.getCacheDir(), "bad.json", "{} x")).contains("\"isSuccess\":false"));
        assertTrue(call("/nothing.html", null).contains("web/dist/nothing.html"));
    }

    @Test
    public void shelvesAndBooksAreKeptFromTheBrowser() throws Exception {
        assertEquals(ok("已添加"), form("/addShelf", "name", "历史"));
        // Adding an existing shelf name fails.
        assertTrue(form("/addShelf", "name", "历史").contains("新建失败"));
        File md = ShelfTesting.file(app.getCacheDir(), "Tales.md", "# One\nfirst\n");
        upload("/uploadBook?fileName=Tales.md&favorite=" + URLEncoder.encode("科幻", "UTF-8"), md);
        String book = AppConfig.bookFolder + "/Tales.md";

        // the page hands back the records as the shelf lists them
        JsonObject record = JsonParser.parseString(call("/getBookshelf", null)).getAsJsonObject().getAsJsonArray("data")
                .get(AppConfig.getShelfNames().indexOf("科幻")).getAsJsonObject().getAsJsonArray("books").get(0).getAsJsonObject();
        // moveBook takes a JSON array of records; the move completes on the main looper, so it is
        // idled before the shelf is read again.
        assertEquals(ok("书籍移动成功"), form("/moveBook", "books", "[" + record + "]", "shelf", "历史"));
        shadowOf(Looper.getMainLooper()).idle();
        String shelf = call("/getBookshelf", null);
        assertTrue(shelf, shelf.contains("{\"name\":\"历史\",\"books\":[{") && shelf.contains("\"name\":\"Tales\""));

        // deleteBook is given the bare record rather than an array, and it removes both the file
        // and the shelf entry.
        assertEquals(ok("已删除"), form("/deleteBook", "books", record.toString()));
        assertTrue(!new File(book).exists() && !call("/getBookshelf", null).contains(book));
        // An empty form gets the data error.
        assertEquals("{\"isSuccess\":false,\"errorMsg\":\"数据有误，无法删除\"}", call("/deleteBook", new FormBody.Builder().build()));
    }

    @Test
    public void sourcesAreEditedFromTheBrowser() throws Exception {
        // /editor takes one source object in the form field source, while /netSource takes a JSON
        // array posted as the raw body.
        assertEquals(ok("编辑成功"), form("/editor", "source", "{\"bookSourceUrl\":\"http://a.test\",\"bookSourceName\":\"甲\"}"));
        assertEquals(ok("保存成功！"), post("/netSource", "[{\"bookSourceUrl\":\"http://b.test\",\"bookSourceName\":\"乙\"}]"));
        assertEquals(ok("操作成功"), post("/enableBookSource", "{\"bookSourceUrl\":\"http://b.test\",\"bookSourceName\":\"乙\",\"enable\":true}"));
        // batch applies its action to the listed URLs: group sets each bookSourceGroup to parames,
        // and sort orders the sources as listed, so b comes before a.
        assertEquals(ok("操作成功"), form("/batch", "action", "group", "parames", "组", "sourceUrls", "[\"http://a.test\",\"http://b.test\"]"));
        assertEquals(ok("操作成功"), form("/batch", "action", "sort", "parames", "", "sourceUrls", "[\"http://b.test\",\"http://a.test\"]"));
        String list = call("/getBookSource", null);
        assertTrue(list, list.indexOf("\"bookSourceName\":\"乙\"") < list.indexOf("\"bookSourceName\":\"甲\"")
                && list.contains("\"bookSourceGroup\":\"组\"") && list.contains("\"enable\":true"));

        // delSource's body is the source URL alone.
        assertEquals(ok("已删除"), post("/delSource", "http://a.test"));
        assertTrue(!call("/getBookSource", null).contains("http://a.test"));
        // A sourceUrls value that is not a JSON array is rejected.
        assertTrue(form("/batch", "action", "del", "parames", "", "sourceUrls", "x").contains("数据有误"));
        assertTrue(form("/editor", "source", "x").contains("数据有误"));
        String devices = call("/getDevices", null);
        assertTrue(devices, devices.contains("\"language\":\"") && devices.contains("\"versionName\""));
    }

    @Test
    public void aSourceIsImportedFromItsAddress() throws Exception {
        NanoHTTPD site = new NanoHTTPD("127.0.0.1", 0) {
            @Override
            public Response serve(IHTTPSession session) {
                return newFixedLengthResponse(Response.Status.OK, "application/json", "[{\"bookSourceUrl\":\"http://c.test\",\"bookSourceName\":\"丙\"}]");
            }
        };
        site.start();
        try { // the page posts the address as the query, with no body
            // The server fetches the address given as the whole query and stores the sources it
            // returns.
            assertEquals(ok("保存成功！"), call("/netSource?http://127.0.0.1:" + site.getListeningPort() + "/s.json", RequestBody.create(null, new byte[0])));
        } finally {
            site.stop();
        }
        assertTrue(call("/getBookSource", null).contains("\"bookSourceName\":\"丙\""));
    }

    @Test
    public void aShelfBookIsServedByItsPath() throws Exception {
        File txt = ShelfTesting.file(app.getCacheDir(), "Served.txt", "第一章\n正文\n");
        upload("/uploadBook?fileName=Served.txt&favorite=" + URLEncoder.encode("科幻", "UTF-8"), txt);
        // the shelf lists the book under the book folder, /sdcard/XYSB, which the /sdcard route reads
        assertEquals("第一章\n正文\n", call(AppConfig.bookFolder + "/Served.txt", null));
        // A missing path under /sdcard answers with that path named.
        assertTrue(call("/sdcard/nothing.txt", null).contains("/sdcard/nothing.txt"));
    }

    @Test
    public void theOpenEpubsPicturesAreServed() throws Exception {
        File epub = new File(app.getCacheDir(), "t.epub");
        // These are entry name and content pairs for a minimal EPUB: the container points to the
        // OPF, whose spine lists one chapter that holds an image.
        String[] entries = {"META-INF/container.xml", "<container><rootfiles><rootfile full-path=\"OPS/book.opf\"/></rootfiles></container>",
                "OPS/book.opf", "<package><manifest><item id=\"c1\" href=\"c1.xhtml\"/></manifest><spine><itemref idref=\"c1\"/></spine></package>",
                "OPS/c1.xhtml", "<html><body><p>甲</p><img src=\"a.png\"/></body></html>", "OPS/a.png", "png"};
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(epub))) {
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                out.write(entries[i + 1].getBytes("UTF-8"));
            }
        }
        upload("/uploadBook?fileName=t.epub&favorite=" + URLEncoder.encode("科幻", "UTF-8"), epub);
        String f = URLEncoder.encode(AppConfig.bookFolder + "/t.epub", "UTF-8");
        // The chapter HTML refers to the image by its path inside the book, OPS/a.png.
        String text = call("/getBookContent?file=" + f + "&chapter=0", null);
        assertTrue(text, text.contains("OPS/a.png"));
        // Once the book is open, that path is served from inside it, and the entry's bytes come
        // back as written.
        assertEquals("png", call("/OPS/a.png", null));
    }
}
