/*
 * Writes a two-page PDF to a temporary file, opens it with PdfReader and lays its PdfView out at
 * 400 by 800. It then waits for the page bitmap and checks that each page is scaled to the view's
 * width.
 */
package com.radaee.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PdfReaderTest {
    private static Bitmap awaitPage(PdfView view) throws InterruptedException {
        // Polls up to 100 times at 20 ms, about 2 s, and idles the main looper each pass so
        // results posted to it are delivered. It returns null if no bitmap appears.
        for (int i = 0; i < 100 && view.getPageBitmap() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return view.getPageBitmap();
    }

    @Test
    public void pdfOpensAndRendersEachPageAtTheViewWidth() throws Exception {
        File file = File.createTempFile("book", ".pdf");
        FileOutputStream out = new FileOutputStream(file);
        // Page 3 has its own 200 by 300 box. Page 4 has none, and its parent has 612 by 792.
        // ISO-8859-1 writes each character as one byte.
        out.write(("%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n"
                + "2 0 obj << /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 /MediaBox [0 0 612 792] >> endobj\n"
                + "3 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 200 300] >> endobj\n"
                + "4 0 obj << /Type /Page /Parent 2 0 R >> endobj\ntrailer << /Root 1 0 R >>\n%%EOF\n").getBytes("ISO-8859-1"));
        out.close();
        Activity activity = Robolectric.setupActivity(Activity.class);
        PdfReader reader = new PdfReader(activity);
        assertEquals(0, reader.open(file.getPath()));
        PdfView view = reader.pdfView;
        assertEquals(2, view.getPageCount());
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 400, 800);
        Bitmap page = awaitPage(view);
        assertNotNull(page);
        // A 200 by 300 page scaled to the 400 width doubles in size, giving 600.
        assertEquals(600, page.getHeight());
        // the second page has no box of its own: it takes its parent's (US Letter)
        view.gotoPage(1);
        page = awaitPage(view);
        assertEquals(400, page.getWidth());
        // A 612 by 792 page scaled to 400 wide: 792 * 400 / 612 = 517.6, which the view rounds
        // down to 517.
        assertEquals(517, page.getHeight());
        reader.close();
    }
}
