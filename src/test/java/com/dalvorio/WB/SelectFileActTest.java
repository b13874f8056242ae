package com.dalvorio.WB;

import static org.junit.Assert.*;

import android.app.Application;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.brirator.aaa.AppConfig;
import com.brirator.aaa.BookDatabase;
import com.xueyue.shuban.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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

        act.findViewById(R.id.head_button2).performClick();
        AlertDialog scan = ShelfTesting.dialog();
        ((EditText) scan.findViewById(R.id.sizeEt)).setText("0");
        ShelfTesting.ok(scan);
        ShelfTesting.waitFor(() -> act.isScanResult && act.fileList.size() == 2);
        assertTrue(act.bookFiles.contains(a) && act.bookFiles.contains(b));

        act.findViewById(R.id.all).performClick();
        act.findViewById(com.bun.miitmdid.R.id.add).performClick();
        AlertDialog add = ShelfTesting.dialog();
        ((EditText) add.findViewById(R.id.favEt)).setText("科幻");
        ShelfTesting.ok(add);
        ShelfTesting.waitFor(() -> BookDatabase.getShelfBookCount("科幻") == 2);

        assertEquals("科幻", BookDatabase.getBook(a).shelf);
        assertEquals("科幻", BookDatabase.getBook(b).shelf);
        assertTrue(AppConfig.getShelves().contains("科幻"));
    }
}
