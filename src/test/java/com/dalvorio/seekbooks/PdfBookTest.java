/*
 * Writes a tiny two-page PDF, opens it from the shelf into ActivityTxt, and checks page count,
 * paging, saved progress and the error for a file that is not a PDF. AppConfig needs its
 * application context and paths set before the shelf helpers run.
 */
package com.dalvorio.seekbooks;

import static org.junit.Assert.*;

import android.app.Application;

import com.brirator.aaa.AppConfig;
import com.dalvorio.WB.ShelfTesting;
import com.xueyue.shuban.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PdfBookTest {
    @Test
    public void aPdfOpensInThePdfViewAPageAUnit() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppConfig.applicationContext = app;
        AppConfig.initPaths(true);
        // The page tree lists two page objects with /Count 2, which is the page count asserted
        // below.
        File f = ShelfTesting.file(app.getFilesDir(), "书.pdf", "%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n"
                + "2 0 obj << /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 /MediaBox [0 0 612 792] >> endobj\n"
                + "3 0 obj << /Type /Page /Parent 2 0 R >> endobj\n4 0 obj << /Type /Page /Parent 2 0 R >> endobj\n"
                + "trailer << /Root 1 0 R >>\n%%EOF\n");
        ActivityTxt reader = (ActivityTxt) ReaderTesting.openFromShelf(f.getPath());
        assertTrue(reader.isPdf());
        assertEquals(2, reader.pdfReader.pdfView.getPageCount());
        reader.pageDown();
        // Page numbers start at 0, so a second pageDown on the last page leaves the number at 1.
        reader.pageDown(); // the last page stays
        assertEquals(1, reader.pdfReader.pdfView.getPageNo());
        // the page read is kept, and the book opens there again
        reader.saveProgress(true);
        // Opening the same file again must land on page 1, from the progress saved just above.
        assertEquals(1, ((ActivityTxt) ReaderTesting.openFromShelf(f.getPath())).pdfReader.pdfView.getPageNo());

        File bad = ShelfTesting.file(app.getFilesDir(), "bad.pdf", "not a pdf");
        // The failure text from ReaderTesting.fail must contain the app's PDF open error string.
        assertTrue(ReaderTesting.fail(bad.getPath()).contains(app.getString(R.string.pdf_open_error)));
    }
}
