package com.dalvorio.WB;

import static apiserver.ApiTestServer.await;
import static apiserver.ApiTestServer.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.brirator.aaa.AppConfig;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import apiserver.ApiTestServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SuggestActTest {
    private ApiTestServer server;

    @Before
    public void start() throws Exception {
        server = new ApiTestServer();
    }

    @After
    public void stop() {
        server.close();
    }

    /** Under 5 hours of reading the lab refuses; past them the hot books of the server are suggested, ten at a time. */
    @Test
    public void labSuggestsHotBooksAfterFiveHoursOfReading() throws Exception {
        MRManager mr = MRManager.getInstance(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 25; i++)
            await(mr.uploadBookData("{\"bookName\":\"热书" + i + "\",\"author\":\"作者" + i + "\",\"tags\":\"玄幻\"}"));
        LibAct lib = Robolectric.buildActivity(LibAct.class).setup().get();
        AppConfig.totalReadTime = FileUtils2.hoursToMillis(4);
        lib.findViewById(R.id.suggestLay).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(lib).getNextStartedActivity());

        AppConfig.totalReadTime = FileUtils2.hoursToMillis(6);
        lib.findViewById(R.id.suggestLay).performClick();
        Intent started = shadowOf(lib).getNextStartedActivity();
        SuggestAct act = Robolectric.buildActivity(SuggestAct.class, started).setup().get();
        idleUntil(() -> act.allBooks != null);
        assertEquals(Suggest.MAX_HOT_BOOK, act.allBooks.size());
        act.next.performClick();
        idleUntil(() -> ((TextView) act.findViewById(R.id.bookTv)).getText().toString().startsWith("热书"));
        assertEquals(10, act.books.size());
    }
}
