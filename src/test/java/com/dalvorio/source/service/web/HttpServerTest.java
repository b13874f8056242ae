/*
 * Tests the LAN HTTP server over a real local socket, for routes that answer without an open book:
 * the root page, reading a CSS file, the CORS header and the error answers. Before each test, the
 * app context is set, the web service is started with a controller that returns null for every
 * call, and a fresh server is started. The server is stopped after each test.
 */
package com.dalvorio.source.service.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.brirator.aaa.AppConfig;
import com.brirator.aaa.FileUtils2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The LAN server's routes that answer without the shelf: the page, files, and the error answers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HttpServerTest {
    /**
     * Port 0 is passed here, so every request URL is built from getListeningPort instead.
     */
    private final HttpServer server = new HttpServer(0);

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppConfig.applicationContext = app;
        // the app hands ActivityMain; here no book is open, so no epub resource is found
        ServiceControll noBook = (ServiceControll) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{ServiceControll.class}, (proxy, method, args) -> null);
        WebService.Companion.start(noBook, app);
        server.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String get(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + server.getListeningPort() + path).openConnection();
        try (InputStream in = c.getInputStream()) {
            // The "\A" delimiter matches only at the start of input, so next() returns the whole
            // body. An empty body would throw instead, and a non-2xx status makes getInputStream
            // throw, so each route read through get must answer with success status.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    @Test
    public void pageIsServedAtRoot() throws Exception {
        String page = get("/");
        // The page itself is the assertion message, so a failure shows what was served.
        assertTrue(page, page.contains("<title>书伴 Web 服务</title>") && page.contains("/getBookshelf"));
    }

    @Test
    public void cssFileIsRead() throws Exception {
        String css = new File(RuntimeEnvironment.getApplication().getCacheDir(), "tmp.css").getPath();
        FileUtils2.saveText(css, "p{color:red}");
        // The path goes into the query unencoded, and the expected reply wraps the file text as
        // the data field with an empty errorMsg.
        assertEquals("{\"isSuccess\":true,\"errorMsg\":\"\",\"data\":\"p{color:red}\"}", get("/getCss?file=" + css));
    }

    @Test
    public void repliesAreSharedOnlyWithTheServersOwnPage() throws Exception {
        String own = "http://localhost:" + server.getListeningPort();
        // The Origin sent is foreign, yet the expected header names the server's own address.
        Request request = new Request.Builder().url(own + "/getChapterList").header("Origin", "http://books.example").build();
        try (Response reply = new OkHttpClient().newCall(request).execute()) {
            assertEquals(own, reply.header("Access-Control-Allow-Origin"));
        }
    }

    @Test
    public void wrongRequestsGetTheErrorAnswer() throws Exception {
        // With no book open, the failure JSON still arrives with success status, since get would
        // otherwise throw.
        assertEquals("{\"isSuccess\":false,\"errorMsg\":\"数据错误\"}", get("/getChapterList"));
        // Unknown paths are answered with text that names the path that was looked up, under
        // web/dist for pages and as given for file paths.
        assertTrue(get("/nothing.html").contains("web/dist/nothing.html"));
        assertTrue(get("/sdcard/nothing.txt").contains("/sdcard/nothing.txt"));
    }
}
