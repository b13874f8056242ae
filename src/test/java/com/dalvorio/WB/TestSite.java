package com.dalvorio.WB;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.brirator.aaa.AppConfig;
import com.facebook.drawee.backends.pipeline.Fresco;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.Callable;

import website.BookSite;

/** The stand-in book site, started once, and the app's start as far as the web books need it. */
public class TestSite {
    public static class App extends com.dalvorio.baseapplication.BaseApplication {
    }

    static String url;
    static BookSite site;

    /** Starts the site where S reads it (the setting shuban.booksite.url when S loaded; the start run changes the setting), else on a free port. */
    public static synchronized BookSite start() {
        if (site == null) {
            String set = S.SITE_HOST_URL;
            try {
                site = new BookSite(set == null ? 0 : Integer.parseInt(set.substring(set.lastIndexOf(':') + 1)));
                site.start(5000, true);
            } catch (java.io.IOException e) {
                throw new RuntimeException(e);
            }
            url = "http://127.0.0.1:" + site.getListeningPort();
            System.setProperty("shuban.booksite.url", url);
        }
        return site;
    }

    /** What SeekBooksApplication does on a first start (and once privacy is accepted): paths, defaults, Fresco, ARouter, the selected sites. */
    static void startApp() {
        App app = (App) RuntimeEnvironment.getApplication();
        AppConfig.applicationContext = app;
        AppConfig.dataDir = app.getApplicationInfo().dataDir;
        AppConfig.xmlFilesFolder = AppConfig.dataDir + "/shared_prefs";
        AppConfig.initApplication(app);
        AppConfig.initDefaults();
        Fresco.initialize(app);
        com.dalvorio.baseapplication.applocation.BaseMainApplication.init(app);
        com.dalvorio.discuss.applocation.CommunityApplication.init(app);
        com.dalvorio.source.SourceApplication.init(app);
        AppConfig.initCore();
        site.failing = false;
        S.copyDefaultSelectedSites();
        S.initAllSites(true);
        S.initSites(true);
    }

    /** Runs the main looper until done holds (downloads run on their own threads). */
    static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 300 && !done.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
