/*
 * Drives the about screen under Robolectric in two tests. One takes a local backup while a shelf
 * exists, deletes the shelf, and restores the backup to bring it back. The other clicks the
 * license, help, mail, share and intro entries and checks each started screen or intent. After
 * each shelf change an empty commit on options1002 precedes reading that preferences XML file
 * directly from the data directory.
 */
package com.dalvorio.WB;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.brirator.aaa.AppConfig;
import com.brirator.aaa.FileUtils2;
import com.dalvorio.baseapplication.DensityUtil;
import com.xueyue.shuban.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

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
        // The backup runs in the background; the progress dialog going back to null is the sign it
        // has finished and the file exists.
        ShelfTesting.waitFor(() -> act.progressDlg == null);
        AppConfig.deleteShelf("旧书架");
        app.getSharedPreferences("options1002", 0).edit().commit();
        assertFalse(FileUtils2.readFile(prefs).contains("旧书架"));

        // the restore's own check: without the app's own signature a local restore is refused
        act.doRestore3(act.getBackupFile());
        assertNull(act.progressDlg);
        // doRestore4 goes past the check and writes the backed-up preferences back, which puts the
        // deleted shelf's name into the file again.
        act.doRestore4(act.getBackupFile());
        assertTrue(FileUtils2.readFile(prefs).contains("旧书架"));
    }

    @Test
    public void legalAndHelpPagesMailShareAndIntroOpen() throws Exception {
        ShelfTesting.setUp();
        AboutAct act = Robolectric.buildActivity(AboutAct.class).setup().get();
        ShadowActivity about = shadowOf(act);

        act.findViewById(R.id.xuke).performClick();
        Intent legal = about.getNextStartedActivity();
        BrowserAct page = Robolectric.buildActivity(BrowserAct.class, legal).setup().get();
        // The license page reaches the browser screen as data rather than a URL, so its HTML is
        // read from the shadow WebView's last loadDataWithBaseURL call.
        assertTrue(shadowOf(page.web).getLastLoadDataWithBaseURL().data.contains("软件许可协议"));

        act.findViewById(R.id.helpLay).performClick();
        assertEquals("file:///android_asset/help.htm", about.getNextStartedActivity().getStringExtra("url"));

        // A crash log is saved first so the mail intent has a file to attach.
        FileUtils2.saveFileText(DensityUtil.errorSaveFile(), "crash");
        act.findViewById(R.id.email).performClick();
        Intent mail = about.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertEquals("feedback@app-mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // the crash log goes along through the app's file provider, readable by the mail app it is granted to
        android.net.Uri log = mail.<android.net.Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
        assertEquals("com.xueyue.shuban.fileprovider", log.getAuthority());
        assertEquals("crash", FileUtils2.readStreamText(act.getContentResolver().openInputStream(log)));

        act.findViewById(R.id.shareLay).performClick();
        // The share click starts a chooser, so the actual share intent is the one wrapped in its
        // EXTRA_INTENT.
        Intent share = about.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(AppConfig.getShareLink()));

        act.findViewById(R.id.newLay).performClick();
        assertEquals(IntroActivity.class.getName(), about.getNextStartedActivity().getComponent().getClassName());
    }
}
