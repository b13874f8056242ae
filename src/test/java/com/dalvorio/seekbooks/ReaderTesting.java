package com.dalvorio.seekbooks;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.brirator.aaa.AppConfig;
import com.xueyue.shuban.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Opening a book file as the shelf does (ActivityMain.openBookFile), into the activity it starts. */
public class ReaderTesting {
    public static Activity openFromShelf(String file) throws Exception {
        Activity shelf = Robolectric.setupActivity(Activity.class);
        ActivityMain.openBookFile(shelf, file, 0, true);
        Intent intent = shadowOf(shelf).getNextStartedActivity();
        Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // as on a device, a screen that finishes in onCreate goes no further (no onStart, onResume)
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(c, intent).create();
        return screen.get().isFinishing() ? screen.get() : screen.start().postCreate(null).resume().visible().get();
    }

    /** The reader with the book open at its first chapter; its chapter list (PrefChapters) lists the book's chapters. */
    public static ActivityTxt read(String file) throws Exception {
        ActivityTxt reader = (ActivityTxt) openFromShelf(file);
        assertFalse(ShadowToast.getTextOfLatestToast(), reader.isFinishing());
        assertEquals(AppConfig.currentBook.getBookName(), reader.titleView.getText().toString());
        reader.showChapters(0);
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog list = ShadowDialog.getLatestDialog();
        String info = ((TextView) list.findViewById(R.id.chTextView01)).getText().toString();
        assertTrue(info, info.endsWith("(1/" + AppConfig.currentBook.getChapters().size() + ")"));
        list.dismiss();
        return reader;
    }

    /** A damaged book: the reader closes at once, and its message tells the book's error. */
    public static String fail(String file) throws Exception {
        assertTrue(openFromShelf(file).isFinishing());
        return ShadowToast.getTextOfLatestToast();
    }
}
