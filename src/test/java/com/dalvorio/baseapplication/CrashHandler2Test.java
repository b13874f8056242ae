/*
 * Checks the crash path end to end under Robolectric. An exception thrown on a fresh thread
 * reaches the handler that CrashHandler2.init installs. That handler appends a marked entry to the
 * error file under DensityUtil.xml_files_folder. With no current activity, it then starts
 * CrashActivity with the error text in the "err" extra. The test builds that activity from the
 * captured intent and inspects the dialog it shows. The previous default handler is saved first
 * and restored in a finally block, so later tests in the same process do not inherit the crash
 * handler.
 */
package com.dalvorio.baseapplication;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.brirator.aaa.AppConfig;
import com.brirator.aaa.FileUtils2;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CrashHandler2Test {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void uncaughtExceptionWritesTheLogAndShowsTheCrashScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // AppConfig and DensityUtil hold static state shared by every test in the process. Both
        // are set before init so the error file lands in the rule's temporary folder, which JUnit
        // deletes after the test.
        AppConfig.applicationContext = app;
        DensityUtil.xml_files_folder = tmp.getRoot().getPath();
        // Saved before init replaces it, so the finally block can put the earlier handler back
        // even if the thread or join fails.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        CrashHandler2.getInstance().setCurActivity(null); // no screen open (an earlier test may have left one)
        CrashHandler2.getInstance().init();
        try {
            Thread t = new Thread() {
                public void run() {
                    throw new IllegalStateException("shelf broke");
                }
            };
            t.start();
            // join returns once the uncaught exception has been handled on the dying thread, so
            // the log entry can be read right after. The activity start comes from the handler's
            // own thread, which is why the intent is polled below.
            t.join();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        // errorSaveFile resolves inside xml_files_folder, so this reads the file in the temporary
        // folder. The marker line and the "message | exception class" line must both be in it.
        String log = FileUtils2.readFileText(DensityUtil.errorSaveFile());
        assertTrue(log, log.contains("======CRASH======") && log.contains("shelf broke | java.lang.IllegalStateException"));

        // no activity is open, so the handler's own thread starts the crash screen
        Intent started = null;
        // Polls up to 100 times at 50 ms, about five seconds, because the crash screen is started
        // from another thread. If nothing arrives, started stays null and the lines below cannot
        // read its component.
        for (int i = 0; i < 100 && started == null; i++) {
            Thread.sleep(50);
            started = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(CrashActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getStringExtra("err").contains("shelf broke"));

        // setup runs create, start and resume, after which CrashActivity's dialog is showing.
        // getLatestDialog returns it, and its title, positive button and message view are read
        // through the shadow.
        Robolectric.buildActivity(CrashActivity.class, started).setup();
        AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dlg.isShowing());
        assertEquals("书伴发生错误", shadowOf(dlg).getTitle().toString());
        assertEquals("发送邮件", dlg.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertTrue(((TextView) shadowOf(dlg).getView()).getText().toString().contains("提交按键"));
    }
}
