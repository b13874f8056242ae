package com.dalvorio.seekbooks;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;

import com.dalvorio.WB.ShelfTesting;
import com.xueyue.shuban.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PicGalleryShowTest {
    @Test
    public void aComicOfTwoImagesOpens() throws Exception {
        Application app = ShelfTesting.setUp();
        File cbz = new File(app.getFilesDir(), "漫画.cbz");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(cbz));
        for (String page : new String[]{"p2.png", "p1.png"}) {
            zip.putNextEntry(new ZipEntry(page));
            Bitmap.createBitmap(20, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, zip);
            zip.closeEntry();
        }
        zip.close();

        PicGalleryShow act = Robolectric.buildActivity(PicGalleryShow.class,
                new Intent(app, PicGalleryShow.class).putExtra("imageFile", cbz.getPath())).setup().get();

        assertFalse(act.isFinishing());
        assertEquals("[p1.png, p2.png]", act.imageFiles.toString());
        assertEquals(2, act.pager.getAdapter().getCount());
        assertEquals("1/2", ((android.widget.TextView) act.findViewById(R.id.titleTv)).getText().toString());
    }
}
