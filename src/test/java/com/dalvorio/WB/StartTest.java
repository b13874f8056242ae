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
        System.setProperty("start.args", args + " png=" + new File(tmp.getRoot(), "start.png"));
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        Result result;
        try {
            result = new JUnitCore().run(AppStart.class);
        } finally {
            System.setOut(out);
        }
        String s = printed.toString("UTF-8");
        assertTrue(s + result.getFailures(), result.wasSuccessful());
        return s;
    }

    @Test
    public void firstRunShowsTheIntroWithThePrivacyTip() throws Exception {
        String s = start("");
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
        start("accept" + keep);
        String s = start(keep);
        assertTrue(s, s.contains("== screens started: SplashActivity > ActivityMain\n"));
        assertTrue(s, s.contains("== screen: com.dalvorio.seekbooks.ActivityMain\n"));
    }
}
