/*
 * Starts WebSocketServer on a free port, opens /sourceDebug with an OkHttp client, sends one JSON
 * message carrying a tag and a search key, and collects the text replies until the server starts
 * closing the socket. One test first registers the source from the app's assets and points
 * MoonEngine.HOST_SETTING at a local BookSite. The other test sends a tag that no source has.
 * tearDown stops both servers and clears the property.
 */
package com.dalvorio.source.service.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.dalvorio.source.MoonEngine;
import com.dalvorio.source.SourceApplication;
import com.dalvorio.source.dao.SourceController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import website.BookSite;

/**
 * The source debug socket (/sourceDebug) of the LAN server, with the source the app ships against the
 * stand-in book site.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WebSocketServerTest {
    /**
     * Port 0 is passed to both servers, so the tests read the port actually used back through
     * getListeningPort after start.
     */
    private final BookSite site = new BookSite(0);
    private final WebSocketServer server = new WebSocketServer(0);

    @After
    public void tearDown() {
        server.stop();
        site.stop();
        // The host setting is a JVM-wide system property, so it is cleared here to keep it out of
        // later tests.
        System.clearProperty(MoonEngine.HOST_SETTING);
    }

    /** Sends one message to /sourceDebug and returns what comes back until the socket closes. */
    private List<String> debug(String message) throws Exception {
        server.start(5000);
        // OkHttp calls the listener on its own threads, so replies reach the test thread through
        // this blocking queue.
        final BlockingQueue<String> got = new LinkedBlockingQueue<>();
        Request request = new Request.Builder().url("ws://localhost:" + server.getListeningPort() + "/sourceDebug").build();
        new OkHttpClient().newWebSocket(request, new WebSocketListener() {
            public void onMessage(WebSocket webSocket, String text) {
                got.add(text);
            }

            public void onClosing(WebSocket webSocket, int code, String reason) {
                // The marker lets the polling loop tell the end of the replies apart from a pause
                // between them.
                got.add("closed");
            }
        }).send(message);
        List<String> messages = new ArrayList<>();
        // Polls every 20 ms for up to 20 s. Each pass idles the paused main looper, so work posted
        // to the main thread runs while the test waits.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String s; (s = got.poll()) != null; ) {
                if (s.equals("closed")) return messages;
                messages.add(s);
            }
        }
        // When no close arrives within 20 s, the test fails and shows the replies received so far.
        throw new AssertionError("timed out, got " + messages);
    }

    @Test
    public void debugTestsTheSourceAndSendsItsMessages() throws Exception {
        site.start();
        String host = "http://localhost:" + site.getListeningPort();
        System.setProperty(MoonEngine.HOST_SETTING, host);
        Application app = RuntimeEnvironment.getApplication();
        SourceApplication.init(app);
        try (InputStream in = app.getAssets().open("free_source.json")) {
            // The "\A" delimiter matches only at the start of input, so next() returns the whole
            // asset as one string.
            String json = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            // blockingFirst waits for addSource to produce its result, and the source is stored
            // before the socket is used, so the server can find it.
            SourceController.getInstance().insertOrReplace(MoonEngine.getInstance().addSource(json).blockingFirst());
        }
        List<String> messages = debug("{\"tag\":\"" + host + "\",\"key\":\"江南\"}");
        // The first reply names the source and says it is being checked; the second one carries
        // the outcome.
        assertEquals("免费书库 校验中...", messages.get(0));
        assertTrue(messages.toString(), messages.get(1).startsWith("校验成功"));
    }

    @Test
    public void unknownSourceIsReported() throws Exception {
        SourceApplication.init(RuntimeEnvironment.getApplication());
        // For an unknown tag the only reply is the not-found message before the close.
        assertEquals("[未找到书源]", debug("{\"tag\":\"http://nowhere.test\",\"key\":\"x\"}").toString());
    }
}
