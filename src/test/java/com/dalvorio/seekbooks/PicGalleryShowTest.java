/*
 * Checks that PicGalleryShow opens comic archives (CBZ as a zip, CBR as a hand-built RAR 4 file)
 * and image folders from the shelf. It also checks the slideshow and sharing. png() makes the page
 * images, and le and block write the little-endian fields and CRC-led blocks that rar() puts
 * together. Each test writes its files into the app's files folder and then opens one through
 * ReaderTesting.openFromShelf.
 */
package com.dalvorio.seekbooks;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.TextView;

import com.brirator.aaa.AppConfig;
import com.dalvorio.WB.ShelfTesting;
import com.xueyue.shuban.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PicGalleryShowTest {
    /**
     * A 20×30 ARGB bitmap encoded as PNG, so each page is a real, decodable image.
     */
    static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(20, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * Writes the low n bytes of v, least significant first; for example, le(out, 0x1234, 2) writes
     * 0x34 and then 0x12. The (int) cast keeps the shifted value, and write keeps only its low 8
     * bits.
     */
    static void le(ByteArrayOutputStream out, long v, int n) {
        for (int i = 0; i < n; i++) out.write((int) (v >> (8 * i)));
    }

    /** A RAR 4 block: its CRC (the low half of the CRC32 of the rest), then the rest. */
    static void block(ByteArrayOutputStream out, byte[] rest) {
        CRC32 crc = new CRC32();
        crc.update(rest);
        le(out, crc.getValue(), 2);
        out.write(rest, 0, rest.length);
    }

    /** A RAR 4 archive of stored (unpacked) files. */
    static byte[] rar(String... names) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(), h = new ByteArrayOutputStream();
        out.write(new byte[]{'R', 'a', 'r', '!', 0x1A, 7, 0}, 0, 7);
        h.write(0x73);
        le(h, 0, 2);
        le(h, 13, 2);
        le(h, 0, 6);
        block(out, h.toByteArray());
        for (String name : names) {
            // The header carries this data's length twice and its full CRC32 in four bytes, so the
            // bytes written after the block must be exactly this array.
            byte[] data = png();
            CRC32 crc = new CRC32();
            crc.update(data);
            h = new ByteArrayOutputStream();
            h.write(0x74);
            le(h, 0x8000, 2);
            // The length field and the name bytes both use name.length(). That matches only
            // because the names passed here are ASCII, where characters and bytes count the same.
            le(h, 32 + name.length(), 2);
            for (long v : new long[]{data.length, data.length}) le(h, v, 4);
            h.write(2);
            le(h, crc.getValue(), 4);
            le(h, 0x5A210000, 4);
            h.write(20);
            h.write(0x30);
            le(h, name.length(), 2);
            le(h, 0x20, 4);
            h.write(name.getBytes(), 0, name.length());
            block(out, h.toByteArray());
            out.write(data, 0, data.length);
        }
        return out.toByteArray();
    }

    @Test
    public void comicsOfTwoImagesOpenFromTheShelf() throws Exception {
        Application app = ShelfTesting.setUp();
        File cbz = new File(app.getFilesDir(), "漫画.cbz");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(cbz));
        // The entries are written p2 first, so the sorted list asserted below shows the gallery
        // orders pages by name, not by archive order.
        for (String page : new String[]{"p2.png", "p1.png"}) {
            zip.putNextEntry(new ZipEntry(page));
            zip.write(png());
            zip.closeEntry();
        }
        zip.close();
        File cbr = new File(app.getFilesDir(), "漫画.cbr");
        FileOutputStream out = new FileOutputStream(cbr);
        out.write(rar("p2.png", "p1.png"));
        out.close();

        for (File comic : new File[]{cbz, cbr}) {
            PicGalleryShow act = (PicGalleryShow) ReaderTesting.openFromShelf(comic.getPath());
            assertFalse(act.isFinishing());
            // Both the CBZ and the CBR must give the same name-sorted list, with the title showing
            // position 1 of 2.
            assertEquals("[p1.png, p2.png]", act.imageFiles.toString());
            assertEquals(2, act.pager.getAdapter().getCount());
            assertEquals("1/2", ((TextView) act.findViewById(R.id.titleTv)).getText().toString());
        }
        // a damaged comic has no images: the gallery closes
        out = new FileOutputStream(cbz);
        out.write("not a zip".getBytes());
        out.close();
        assertTrue(ReaderTesting.openFromShelf(cbz.getPath()).isFinishing());
    }

    @Test
    public void anImageFolderPlaysAndShares() throws Exception {
        Application app = ShelfTesting.setUp();
        File dir = new File(app.getFilesDir(), "pics");
        dir.mkdirs();
        for (String name : new String[]{"b.png", "a.png"}) {
            FileOutputStream out = new FileOutputStream(new File(dir, name));
            out.write(png());
            out.close();
        }
        // Opening b.png loads every image of its folder, sorted, so a.png comes first and the
        // pager starts at index 1.
        PicGalleryShow act = (PicGalleryShow) ReaderTesting.openFromShelf(new File(dir, "b.png").getPath());
        // the folder's images, at the one opened
        assertEquals(new File(dir, "a.png").getPath(), act.imageFiles.get(0));
        assertEquals(1, act.pager.getCurrentItem());
        // the slideshow goes on from the last image to the first
        AppConfig.slideshowInterval = 1;
        act.playButton.performClick();
        ShelfTesting.waitFor(() -> act.pager.getCurrentItem() == 0);
        assertEquals(0, act.pager.getCurrentItem());
        // The second click stops the slideshow, so it does not keep paging during the share check.
        act.playButton.performClick();

        act.shareButton.performClick();
        // The started intent carries the share intent in EXTRA_INTENT. Its stream must be the file
        // URI of the image now shown, which is a.png after the wrap.
        Intent share = shadowOf(act).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(android.net.Uri.fromFile(new File(dir, "a.png")), share.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
