/*
 * Helpers that drive the reader the way a user would under Robolectric. openFromShelf runs the
 * shelf's own open call on a bare activity, catches the intent it fires and takes the started
 * screen through its lifecycle. read and fail build on it to assert that a book opened or was
 * refused. addBarButton goes from an open reader through the options screen and its toolbar
 * editor, then back to the reader's bar. They share static state: AppConfig.currentBook, which the
 * open call sets, and the latest dialog and toast that Robolectric's shadows record.
 */
package com.dalvorio.seekbooks;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.brirator.aaa.AppConfig;
import com.dalvorio.WB.ReadingOptionsAct;
import com.dalvorio.components.DragSort.DragSortListLayout;
import com.dalvorio.components.DragSort.ReaderBar;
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
        // getNextStartedActivity returns the intent that openBookFile fired; if nothing was
        // started it is null and the next line throws.
        Intent intent = shadowOf(shelf).getNextStartedActivity();
        // The target class is read from the intent rather than fixed, so one helper serves
        // whichever screen the file type opens.
        Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // as on a device, a screen that finishes in onCreate goes no further (no onStart, onResume)
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(c, intent).create();
        return screen.get().isFinishing() ? screen.get() : screen.start().postCreate(null).resume().visible().get();
    }

    /** The reader with the book open at its first chapter; its chapter list (PrefChapters) lists the book's chapters. */
    public static ActivityTxt read(String file) throws Exception {
        ActivityTxt reader = (ActivityTxt) openFromShelf(file);
        assertFalse(ShadowToast.getTextOfLatestToast(), reader.isFinishing());
        // The title must match the name in AppConfig.currentBook as the open call left it.
        assertEquals(AppConfig.currentBook.getBookName(), reader.titleView.getText().toString());
        // showChapters posts its dialog, so the main looper is idled before getLatestDialog can
        // return it.
        reader.showChapters(0);
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog list = ShadowDialog.getLatestDialog();
        String info = ((TextView) list.findViewById(R.id.chTextView01)).getText().toString();
        // The info text ends with "(position/count)"; with the book at its first chapter and, say,
        // 12 chapters, it must end in "(1/12)".
        assertTrue(info, info.endsWith("(1/" + AppConfig.currentBook.getChapters().size() + ")"));
        // Dismissing the list keeps it from being found as the latest dialog by a later lookup.
        list.dismiss();
        return reader;
    }

    /** A damaged book: the reader closes at once, and its message tells the book's error. */
    public static String fail(String file) throws Exception {
        // fail returns the latest toast text, which is the message the closing reader showed.
        assertTrue(openFromShelf(file).isFinishing());
        return ShadowToast.getTextOfLatestToast();
    }

    /** Ticks a tool bar button (ReaderBar's index) in the toolbar editor of the reading options (自定义阅读工具栏); its button on the reader's bar. */
    public static TextView addBarButton(ActivityTxt reader, int index) {
        // the options screen needs what the app starts once the privacy tip is agreed to (ARouter)
        com.dalvorio.discuss.DiscussHelper.privacyOk = true;
        com.dalvorio.WB.SeekBooksApplication.initAfterPrivacyOK();
        reader.findViewById(R.id.optionsB).performClick();
        ActivityController<ReadingOptionsAct> options = Robolectric.buildActivity(ReadingOptionsAct.class, shadowOf(reader).getNextStartedActivity()).setup();
        options.get().findViewById(R.id.custimizeBarOption).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog editor = (AlertDialog) ShadowDialog.getLatestDialog();
        DragSortListLayout list = editor.findViewById(R.id.recycler_view);
        // The editor's rows follow the order of ReaderBar.loadBarItems, so the row is found by
        // walking that list until its index matches; an index not in the list runs past the end
        // and throws IndexOutOfBoundsException.
        int row = 0;
        while (ReaderBar.loadBarItems().get(row).index != index) row++;
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so this
        // works only while the row is on screen.
        View item = list.findViewHolderForAdapterPosition(row).itemView;
        ((CheckBox) item.findViewById(com.bun.miitmdid.R.id.checkbox)).setChecked(true);
        // The positive button saves the ticked set; then the options screen is destroyed and the
        // looper idled so the reader rebuilds its bar before the lookup below.
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        options.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        // Bar buttons are tagged with their ReaderBar index; null here means the button was not
        // added.
        return (TextView) reader.barButtonsLay.findViewWithTag(index);
    }
}
