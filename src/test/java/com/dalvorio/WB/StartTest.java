/*
 * Runs the app's start command, AppStart, as a nested JUnit run and checks the screens and dialogs
 * it prints. Arguments reach AppStart through the system property start.args, and its standard
 * output is captured while it runs. Each call is a separate run. The keep= argument with a folder
 * lets a later run reuse an earlier run's data, so a second start can be compared with the first.
 */
package com.dalvorio.WB;

import static org.junit.Assert.assertTrue;

import com.xueyue.shuban.AppStart;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

/**
 * The app's start as the start command runs it: the launcher's intent, each run a fresh process of the app.
 */
public class StartTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Runs the start command with these arguments; returns what it printed. */
    private String start(String args) throws Exception {
        // Every run also gets png= naming a file in the temporary folder, appended after the
        // caller's arguments.
        System.setProperty("start.args", args + " png=" + new File(tmp.getRoot(), "start.png"));
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // Output is captured as UTF-8 with autoflush. The original stream is put back in finally,
        // even if the run throws.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        Result result;
        try {
            result = new JUnitCore().run(AppStart.class);
        } finally {
            System.setOut(out);
        }
        String s = printed.toString("UTF-8");
        // This test fails when the nested run failed, with the printed text and the failures as
        // the message.
        assertTrue(s + result.getFailures(), result.wasSuccessful());
        return s;
    }

    private File file(String name, String text) throws Exception {
        File f = new File(tmp.getRoot(), name);
        // Files are written in the temporary folder, which the rule deletes after each test.
        java.nio.file.Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f;
    }

    @Test
    public void firstRunShowsTheIntroWithThePrivacyTip() throws Exception {
        String s = start("");
        // Without accept, the first start stops at the intro, with the privacy dialog and its two
        // buttons listed.
        assertTrue(s, s.contains("== screens started: SplashActivity > ActivityMain > IntroActivity\n"));
        assertTrue(s, s.contains("== screen: com.dalvorio.WB.IntroActivity\n"));
        assertTrue(s, s.contains("== dialog:\n  隐私政策\n") && s.contains("  不同意\n  同意\n"));
    }

    @Test
    public void consentReachesTheMainScreenWithItsTabs() throws Exception {
        String s = start("accept");
        assertTrue(s, s.contains("== screen: com.dalvorio.seekbooks.ActivityMain\n"));
        assertTrue(s, s.contains("  书架\n  发现\n  排行\n  账户\n"));
    }

    @Test
    public void secondStartGoesStraightToTheMainScreen() throws Exception {
        String keep = " keep=" + tmp.newFolder("data");
        // The first run consents and leaves its data in the kept folder, so the second run skips
        // the intro without accept.
        start("accept" + keep);
        String s = start(keep);
        assertTrue(s, s.contains("== screens started: SplashActivity > ActivityMain\n"));
        assertTrue(s, s.contains("== screen: com.dalvorio.seekbooks.ActivityMain\n"));
    }

    /** A book handed on after the first run's intro opens in the reader, in the same process, with no intro again. */
    @Test
    public void aBookHandedOnAfterTheIntroOpensWithNoIntro() throws Exception {
        String s = start("accept view=" + file("书.txt", "第一章 开始\n正文。"));
        // view= hands a file to the app. The splash and main screen start a second time, and then
        // the reader opens.
        assertTrue(s, s.contains("== screens started: SplashActivity > ActivityMain > IntroActivity > SplashActivity > ActivityMain > ActivityTxt\n"));
    }

    /** A file the app does not read goes to the other apps; this app is not among them, so it is not handed back. */
    @Test
    public void aFileTheAppDoesNotReadGoesToOtherApps() throws Exception {
        String s = start("accept view=" + file("page.html", "<html><body>页</body></html>"));
        // The chooser intent is printed as leaving the app, and no reader screen follows the
        // second main screen.
        assertTrue(s, s.contains("(outside the app: Intent { act=android.intent.action.CHOOSER flg=0x1 clip={text/html"));
        assertTrue(s, s.contains("== screens started: SplashActivity > ActivityMain > IntroActivity > SplashActivity > ActivityMain\n"));
    }
}
