/*
 * Drives the file picker screen through its buttons, dialogs and title list under Robolectric,
 * then checks its fields, the book database, the shelf settings and files on disk. Each test
 * starts with ShelfTesting.setUp, writes its books into a folder under the app's files directory
 * and points AppConfig.currentFolder there before building the activity. Workers report through
 * the main looper, so every click that opens a dialog or starts work is followed by idling the
 * looper or by waitFor.
 */
package com.dalvorio.WB;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.appcompat.app.AlertDialog;

import com.brirator.aaa.AppConfig;
import com.brirator.aaa.BookDatabase;
import com.dalvorio.baseapplication.DensityUtil;
import com.facebook.drawee.view.SimpleDraweeView;
import com.xueyue.shuban.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SelectFileActTest {
    @Test
    public void scannedBooksLandOnTheChosenShelf() throws Exception {
        Application app = ShelfTesting.setUp();
        File folder = new File(app.getFilesDir(), "books");
        final String a = ShelfTesting.file(folder, "甲.txt", "第一章").getPath();
        final String b = ShelfTesting.file(folder, "sub/乙.txt", "第一章").getPath();
        AppConfig.currentFolder = folder.getPath();
        AppConfig.scanPromptCount = 1;
        final SelectFileAct act = Robolectric.buildActivity(SelectFileAct.class).setup().get();

        // The scan dialog's size field is set to 0, and both files, including the one in the
        // subfolder, are expected in the result.
        act.findViewById(R.id.head_button2).performClick();
        AlertDialog scan = ShelfTesting.dialog();
        ((EditText) scan.findViewById(R.id.sizeEt)).setText("0");
        ShelfTesting.ok(scan);
        // waitFor polls up to 500 times, 20 ms apart (about 10 s), and never fails by itself; the
        // assertions after it catch a timeout.
        ShelfTesting.waitFor(() -> act.isScanResult && act.fileList.size() == 2);
        assertTrue(act.bookFiles.contains(a) && act.bookFiles.contains(b));

        // Selecting all rows makes the import cover both scanned files, so the shelf count must
        // reach 2.
        act.findViewById(R.id.all).performClick();
        act.findViewById(com.bun.miitmdid.R.id.add).performClick();
        AlertDialog add = ShelfTesting.dialog();
        ((EditText) add.findViewById(R.id.favEt)).setText("科幻");
        ShelfTesting.ok(add);
        ShelfTesting.waitFor(() -> BookDatabase.getShelfBookCount("科幻") == 2);

        assertEquals("科幻", BookDatabase.getBook(a).shelf);
        assertEquals("科幻", BookDatabase.getBook(b).shelf);
        assertTrue(AppConfig.getShelves().contains("科幻"));

        act.finish(); // an import the closing screen leaves must not keep the database locked
        // Runs after finish; assertDatabaseFree waits 500 ms, then needs a read from another
        // thread to end within 5 s.
        act.addBatchBooksToShelf(new java.util.ArrayList<>(java.util.Arrays.asList(a)), "奇幻");
        ShelfTesting.assertDatabaseFree(a);
    }

    /** A folder picked with the favourites' "+" becomes a quick folder of the title's list and opens from it. */
    @Test
    public void aFavouriteFolderOpensFromTheQuickListAndBooksAreDeleted() throws Exception {
        Application app = ShelfTesting.setUp();
        File folder = new File(app.getFilesDir(), "fav");
        final File a = ShelfTesting.file(folder, "甲.txt", "第一章");
        // With the list emptied, the folder added here must become entry 0 of the favourites.
        AppConfig.getFavoriteFolders().clear();
        AppConfig.currentFolder = folder.getPath();
        AppConfig.scanPromptCount = 1;
        final SelectFileAct act = Robolectric.buildActivity(SelectFileAct.class).setup().get();

        // Entry 1 is picked while no favourite exists yet; the neutral button, okB and OK then
        // save the current folder.
        quick(act, 1);
        ShelfTesting.dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.okB).performClick();
        ShelfTesting.ok(ShelfTesting.dialog());
        assertEquals(folder.getPath(), AppConfig.getFavoriteFolders().get(0));

        // Moving to the parent folder first means the assertion below holds only if quick entry 0
        // really opened the favourite.
        act.showFileList(app.getFilesDir().getPath());
        quick(act, 0);
        assertEquals(folder.getPath(), AppConfig.currentFolder);

        act.findViewById(R.id.all).performClick();
        // All rows are selected first, so the confirmed delete must remove the file from disk and
        // empty bookFiles.
        act.findViewById(R.id.delete).performClick();
        ShelfTesting.ok(ShelfTesting.dialog());
        ShelfTesting.waitFor(() -> !a.exists() && act.bookFiles.isEmpty());
        assertFalse(a.exists());
        assertTrue(act.bookFiles.isEmpty());
    }

    /** The file icons are decoded by Fresco in Java: nothing native is asked for and no crash is logged. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theFileIconsAreDrawnWithoutANativeLibrary() throws Exception {
        Application app = ShelfTesting.setUp();
        File folder = new File(app.getFilesDir(), "icons");
        ShelfTesting.file(folder, "sub/甲.txt", "第一章");
        AppConfig.currentFolder = folder.getPath();
        final SelectFileAct act = Robolectric.buildActivity(SelectFileAct.class).setup().get();
        // The folder holds only the sub directory, so the first row of the list is that folder's.
        final SimpleDraweeView icon = act.fileLv.getChildAt(0).findViewById(R.id.fileImage);

        ShelfTesting.waitFor(() -> icon.getHierarchy().hasImage());
        assertTrue(icon.getHierarchy().hasImage());
        File log = new File(DensityUtil.errorSaveFile());
        // Passes when no error file was written, or when it holds no UnsatisfiedLinkError.
        assertFalse(log.exists() && DensityUtil.getFileText(log.getPath()).contains("UnsatisfiedLinkError"));
    }

    /** Picks an entry of the quick folder list under the title. */
    static void quick(SelectFileAct act, int which) {
        act.findViewById(R.id.head_title).performClick();
        // Clicking the title opens a popup; its first ListView holds the quick folders.
        PopupWindow p = shadowOf(act.getApplication()).getLatestPopupWindow();
        ListView lv = ShelfTesting.find(p.getContentView(), ListView.class);
        lv.performItemClick(null, which, which);
        // Idling runs the work the item click posts to the main looper before the caller checks
        // the result.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
