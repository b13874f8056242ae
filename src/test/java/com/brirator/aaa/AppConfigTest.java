/*
 * Robolectric tests of AppConfig's static settings, each started by start(), which follows the
 * Application's own order. The context, dataDir and the prefs folder derived from it are set
 * before initApplication, and initDefaults runs last. The tests then save and reload options
 * through the "options1002" SharedPreferences, map file extensions to book types, and keep the
 * recent-file history and the shelf list. Because every value lives in static AppConfig fields, a
 * test sees whatever start() and its own earlier calls left there.
 */
package com.brirator.aaa;

import static org.junit.Assert.*;

import android.content.Context;

import com.dalvorio.baseapplication.BaseApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = AppConfigTest.App.class)
public class AppConfigTest {
    /**
     * An empty BaseApplication subclass that Robolectric creates as the test application; start()
     * casts getApplication() back to it.
     */
    public static class App extends BaseApplication {
    }

    /** Starts the way the Application does: context and dataDir first, then initApplication. */
    @Before
    public void start() {
        App app = (App) RuntimeEnvironment.getApplication();
        AppConfig.applicationContext = app;
        AppConfig.dataDir = app.getApplicationInfo().dataDir;
        // Derived from dataDir, so dataDir "/data/x" gives "/data/x/shared_prefs"; the recent-list
        // test later expects history.txt in this folder.
        AppConfig.xmlFilesFolder = AppConfig.dataDir + "/shared_prefs";
        AppConfig.initApplication(app);
        AppConfig.initDefaults();
    }

    @Test
    public void optionsSurviveAReload() {
        // Each field gets a distinct value, is saved, then overwritten with other values, so the
        // asserts after loadOptions can only pass if the values came back from storage.
        AppConfig.fontSize = 22;
        AppConfig.flipMode = 5;
        AppConfig.shelfFontSize = 17;
        AppConfig.lastFile = "/books/a.txt";
        AppConfig.setNightMode(true);
        AppConfig.saveOptions(true);
        AppConfig.fontSize = 1;
        AppConfig.flipMode = 0;
        AppConfig.shelfFontSize = 0;
        AppConfig.lastFile = "";
        AppConfig.setNightMode(false);
        AppConfig.loadOptions();
        assertEquals(22f, AppConfig.fontSize, 0);
        assertEquals(5, AppConfig.flipMode);
        assertEquals(17, AppConfig.shelfFontSize);
        assertEquals("/books/a.txt", AppConfig.lastFile);
        // Night mode is checked through both isNightMode and darkTheme, so restoring it must also
        // set the theme flag.
        assertTrue(AppConfig.isNightMode() && AppConfig.darkTheme);
        // stored under the key the restore code edits
        assertEquals(17, RuntimeEnvironment.getApplication().getSharedPreferences("options1002", Context.MODE_PRIVATE)
                .getInt("shelfFontSize5", 0));
    }

    @Test
    public void noSettingGrantsAdFreeOrPaidState() {
        // The values go straight into the preferences file with commit, which writes
        // synchronously, so loadOptions sees them. The asserts require loadOptions to leave
        // adFree, storeChargedUntil and freeTrialDays at false and zero, and ads and signature
        // checks enabled, whatever the file holds.
        RuntimeEnvironment.getApplication().getSharedPreferences("options1002", Context.MODE_PRIVATE).edit()
                .putBoolean("adFree", true).putLong("storeChargedUntil", Long.MAX_VALUE).putInt("freeTrialDays", 30).commit();
        AppConfig.loadOptions();
        assertFalse(AppConfig.adFree);
        assertEquals(0, AppConfig.storeChargedUntil);
        assertEquals(0, AppConfig.freeTrialDays);
        assertTrue(AppConfig.isAdEnabled());
        assertTrue(AppConfig.isSignatureCheckEnabled());
    }

    @Test
    public void bookTypeByExtension() {
        // Matching ignores case, so ".TXT" gives 0; every format in the loop below shares code
        // 100.
        assertEquals(0, AppConfig.getBookType("/a/b.TXT"));
        assertEquals(7, AppConfig.getBookType("/a/b.pdf"));
        assertEquals(10, AppConfig.getBookType("/a/b.cbz"));
        assertEquals(11, AppConfig.getBookType("/a/b.jpg"));
        for (String f : new String[]{"b.epub", "b.chm", "b.md", "b.docx", "b.odt", "b.umd", "b.fb2", "b.fb2.zip", "b.wbpub"})
            assertEquals(f, 100, AppConfig.getBookType("/a/" + f));
        // -1 covers unknown extensions and names without one; "/a.b/noext" shows that a dot in a
        // folder name is not taken as an extension.
        assertEquals(-1, AppConfig.getBookType("/a/b.zip"));
        assertEquals(-1, AppConfig.getBookType("/a.b/noext"));
        assertTrue(AppConfig.isImageFile(".png"));
        assertFalse(AppConfig.isBookFile("/a/b.apk"));
    }

    @Test
    public void recentListKeepsOrderLimitAndRemoval() {
        // Adds files 0 to 16, then re-adds 5 in another case. Newest first, the list is 5.TXT, 16,
        // 15 … 6, 4, 3, 2, 1, 0, and the cap cuts it to MAX_RECENT entries, which dropped 1 and 0.
        // The second assert below then implies that the re-added name replaced its old entry.
        for (int i = 0; i < 17; i++) AppConfig.addRecentFile("/b/" + i + ".txt");
        AppConfig.addRecentFile("/b/5.TXT");
        assertEquals(AppConfig.MAX_RECENT, AppConfig.getRecentFiles().size());
        assertEquals("/b/5.TXT", AppConfig.getRecentFiles().get(0));
        assertEquals("/b/16.txt", AppConfig.getRecentFiles().get(1));
        assertFalse(AppConfig.getRecentFiles().contains("/b/1.txt"));
        AppConfig.removeRecent("/b/16.txt");
        // Clearing the cache makes the next getRecentFiles read history.txt again, so the size and
        // order checks test what removeRecent wrote to disk.
        AppConfig.cachedRecentList = null;
        assertTrue(new File(AppConfig.xmlFilesFolder, "history.txt").isFile());
        assertEquals(14, AppConfig.getRecentFiles().size());
        assertEquals("/b/15.txt", AppConfig.getRecentFiles().get(1));
    }

    @Test
    public void shelvesAddRenameDelete() {
        // With no shelves saved, loadShelves yields only defaultShelf.
        AppConfig.loadShelves();
        assertEquals(Arrays.asList(AppConfig.defaultShelf), AppConfig.getShelves());
        // The padded duplicate adds nothing because names are compared after trimming, so the list
        // ends as the default plus two shelves.
        AppConfig.addShelf("科幻");
        AppConfig.addShelf(" 科幻 ");
        AppConfig.addShelf("历史");
        assertEquals(3, AppConfig.getShelves().size());
        // renaming is done on the list, then saved, as the shelf manager does
        AppConfig.getShelves().set(AppConfig.getShelves().indexOf("历史"), "史书");
        AppConfig.saveShelves();
        AppConfig.setCurrentShelf("科幻");
        // Deleting the current shelf sets currentShelf back to defaultShelf.
        AppConfig.deleteShelf("科幻");
        assertEquals(AppConfig.defaultShelf, AppConfig.currentShelf);
        AppConfig.loadShelves();
        assertEquals(Arrays.asList(AppConfig.defaultShelf, "史书"), AppConfig.getShelves());
        // defaultShelf itself can be deleted, leaving only the renamed shelf.
        AppConfig.deleteShelf(AppConfig.defaultShelf);
        // The last remaining shelf is not removed, which is why the list still holds it after this
        // delete.
        AppConfig.deleteShelf("史书");
        assertEquals(Arrays.asList("史书"), AppConfig.getShelves());
    }
}
