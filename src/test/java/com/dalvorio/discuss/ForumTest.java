package com.dalvorio.discuss;

import static apiserver.ApiTestServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.brirator.aaa.ImageLoaderConfig;
import com.dalvorio.baseapplication.BaseApplication;
import com.dalvorio.baseapplication.applocation.BaseMainApplication;
import com.dalvorio.baseapplication.been.seekbook.DiscussUpload;
import com.dalvorio.baseapplication.http.MRManager;
import com.dalvorio.discuss.applocation.CommunityApplication;
import com.facebook.drawee.backends.pipeline.Fresco;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.concurrent.Callable;

import apiserver.ApiTestServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = ForumTest.App.class)
public class ForumTest {
    public static class App extends BaseApplication {
    }

    private ApiTestServer server;

    @Before
    public void start() throws Exception {
        server = new ApiTestServer();
        // as SeekBooksApplication starts: the image pipeline, then the modules
        Fresco.initialize(RuntimeEnvironment.getApplication(), ImageLoaderConfig.newBuilder(RuntimeEnvironment.getApplication()).setEnabled(true).build());
        BaseMainApplication.init(RuntimeEnvironment.getApplication());
        CommunityApplication.init((BaseApplication) RuntimeEnvironment.getApplication());
    }

    @After
    public void stop() {
        server.close();
    }

    /** Runs the main looper, its clock moving on, until the condition holds. */
    static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        if (!done.call()) throw new AssertionError("timed out");
    }

    static boolean shows(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    static AppCompatActivity host(Fragment fragment) {
        ActivityController<AppCompatActivity> c = Robolectric.buildActivity(AppCompatActivity.class);
        c.get().setTheme(R.style.AppThemeDay);
        c.setup();
        c.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return c.get();
    }

    void post(String phone, int type, String title) throws Exception {
        server.signIn(phone);
        DiscussUpload upload = new DiscussUpload();
        upload.setTitle(title);
        upload.setCont("[{\"type\":0,\"content\":\"" + title + "\"}]");
        upload.setType(type);
        assertEquals(0, await(MRManager.getInstance(RuntimeEnvironment.getApplication()).addDiscuss(upload)).getErrorCode());
    }

    @Test
    public void forumTabListsPostsFromTheServer() throws Exception {
        post("13900139000", 1, "今天读完了三体");
        ForumMainFragment forum = new ForumMainFragment();
        host(forum);
        ViewPager pager = forum.getView().findViewById(R.id.main_viewpager);
        assertEquals("综合", pager.getAdapter().getPageTitle(1));
        pager.setCurrentItem(1);
        Fragment zongHe = forum.forumPageAdapter.getItem(1);
        waitFor(() -> zongHe.getView() != null && shows(zongHe.getView(), "今天读完了三体"));
    }
}
