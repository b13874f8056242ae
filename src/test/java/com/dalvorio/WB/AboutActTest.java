package com.dalvorio.WB;

import static org.junit.Assert.*;

import android.app.Application;

import com.brirator.aaa.AppConfig;
import com.brirator.aaa.FileUtils2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutActTest {
    @Test
    public void aBackupRestoredBringsBackADeletedShelf() throws Exception {
        Application app = ShelfTesting.setUp();
        String prefs = AppConfig.dataDir + "/shared_prefs/options1002.xml";
        AppConfig.addShelf("旧书架");
        app.getSharedPreferences("options1002", 0).edit().commit();
        final AboutAct act = Robolectric.buildActivity(AboutAct.class).setup().get();

        act.doBackup3(false);
        ShelfTesting.waitFor(() -> act.progressDlg == null);
        AppConfig.deleteShelf("旧书架");
        app.getSharedPreferences("options1002", 0).edit().commit();
        assertFalse(FileUtils2.readFile(prefs).contains("旧书架"));

        // the restore's own check: without the app's own signature a local restore is refused
        act.doRestore3(act.getBackupFile());
        assertNull(act.progressDlg);
        act.doRestore4(act.getBackupFile());
        assertTrue(FileUtils2.readFile(prefs).contains("旧书架"));
    }
}
