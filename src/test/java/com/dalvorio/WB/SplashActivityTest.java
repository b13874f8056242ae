/*
 * Checks the launcher screen. When no ad comes, it records the failure day and starts the main
 * screen, and a second instance started while one runs closes itself. Each test sets
 * AppConfig.applicationContext before building the activity, then advances the main looper by two
 * seconds of clock time so that the splash's delayed steps run.
 */
package com.dalvorio.WB;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.brirator.aaa.AppConfig;
import com.brirator.aaa.FileUtils2;
import com.dalvorio.seekbooks.ActivityMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;

/**
 * The config sets a plain Application, so the app's own application class does not run its start
 * here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SplashActivityTest {
    @Test
    public void noAdFromTheAdNetworkGoesOnToTheMainScreen() {
        AppConfig.applicationContext = RuntimeEnvironment.getApplication();
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        // Two seconds of looper time let the splash's posted and delayed steps run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // the GDT stand-in answered "no ad": the day is marked failed, and the splash opens the main screen
        assertEquals(FileUtils2.today(), AppConfig.gdtFailDay);
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(ActivityMain.class.getName(), next.getComponent().getClassName());
        assertEquals(Intent.ACTION_MAIN, next.getAction());
        assertTrue(splash.get().isFinishing());
    }

    @Test
    public void aSecondSplashWhileOneRunsClosesItself() {
        AppConfig.applicationContext = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<SplashActivity> first = Robolectric.buildActivity(SplashActivity.class, launch).setup();
        ActivityController<SplashActivity> second = Robolectric.buildActivity(SplashActivity.class, launch).setup();
        // The second instance finishes during setup. Destroying it must leave the running first
        // instance in SplashActivity.selfPref.
        assertTrue(second.get().isFinishing());
        second.destroy();
        assertSame(first.get(), SplashActivity.selfPref);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The first instance still goes on to the main screen.
        assertEquals(ActivityMain.class.getName(), shadowOf(first.get()).getNextStartedActivity().getComponent().getClassName());
    }
}
