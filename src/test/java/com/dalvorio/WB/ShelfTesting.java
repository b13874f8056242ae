package com.dalvorio.WB;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.brirator.aaa.AppConfig;
import com.brirator.aaa.BookDatabase;
import com.dalvorio.discuss.DiscussHelper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

/** What the shelf tests share: a fresh app state, files, the latest dialog, waiting for workers. */
public class ShelfTesting {
    public static Application setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // a fresh process: no screen of an earlier test is alive
        com.dalvorio.seekbooks.ActivityTxt.instance = null;
        com.dalvorio.seekbooks.ActivityMain.instance = null;
        // the user has accepted the privacy terms, as the consent dialog's OK does
        DiscussHelper.privacyOk = true;
        SeekBooksApplication.initAfterPrivacyOK();
        AppConfig.applicationContext = app;
        AppConfig.dataDir = app.getApplicationInfo().dataDir;
        AppConfig.xmlFilesFolder = null;
        AppConfig.cachedRecentList = null;
        AppConfig.initPaths(true);
        AppConfig.loadShelves();
        // a fresh install: the rate tip, which may show at random from the 8th use on, stays away
        AppConfig.usageCount = 0;
        // each test is a fresh install: the database of an earlier test's data folder is dropped
        java.lang.reflect.Field db = BookDatabase.class.getDeclaredField("database");
        db.setAccessible(true);
        db.set(null, null);
        BookDatabase.getDatabase().delete("books", null, null);
        return app;
    }

    public static File file(File dir, String name, String text) throws Exception {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        FileOutputStream os = new FileOutputStream(f);
        os.write(text.getBytes("UTF-8"));
        os.close();
        return f;
    }

    public static AlertDialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        Dialog d = ShadowDialog.getLatestDialog();
        return (AlertDialog) d;
    }

    /** Presses the dialog's OK button; the dialog hands the click on through the main looper. */
    public static void ok(AlertDialog d) {
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static EditText editText(View v) {
        return find(v, EditText.class);
    }

    /** The first view of this type inside v. */
    public static <T> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        return null;
    }

    /** Runs the main looper until the condition holds (workers post their results to it). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Fails when the database stays locked: the book is read from another thread once the import's worker had its time. */
    public static void assertDatabaseFree(final String book) throws Exception {
        Thread.sleep(500);
        Thread read = new Thread(() -> BookDatabase.getBook(book));
        read.start();
        read.join(5000);
        if (read.isAlive()) throw new AssertionError("the database stays locked");
    }

    public static View row(RecyclerView rv, int position) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 800);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }
}
