/*
 * Starts a test scan of a book's sources when a dialog button is clicked. Each source string
 * becomes an S.WebBook, built from a stored TS book when its name starts with "$$" or from a named
 * site otherwise. If any books remain, they go into WebBookDetailAct's static test fields and a
 * scan starts with a progress dialog. If none remain, a dialog reports the sources as invalid and
 * offers a new web search.
 */
package com.dalvorio.seekbooks;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;

import com.dalvorio.WB.S;
import com.dalvorio.WB.WebBookDetailAct;
import com.dalvorio.components.PopupMenuHelper;
import com.dalvorio.discuss.TS;
import com.brirator.aaa.AppConfig;
import com.brirator.aaa.FileUtils2;
import com.brirator.aaa.WebBook;

import java.util.ArrayList;

class SourceTestClickListener implements DialogInterface.OnClickListener {
    final ArrayList sources;
    final String filename;
    final Activity activity;
    final Handler handler;

    SourceTestClickListener(final ArrayList sources, final String filename, final Activity activity, final Handler handler) {
        this.sources = sources;
        this.filename = filename;
        this.activity = activity;
        this.handler = handler;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ArrayList<S.WebBook> testBooks = new ArrayList<>();
        // Declared outside the loop so the failure message can name the last source read.
        String tSource = null;
        for (String s : (ArrayList<String>) sources) {
            tSource = WebBook.getSourceName(s);
            String sUrl = WebBook.getSourceUrl(s);
            S.WebBook wb = new S.WebBook();
            if (tSource.startsWith("$$")) {
                TS.Book b = WebBook.loadTsBook(filename, tSource);
                wb.tsBook = b;
                wb.tag = b.tag;
                wb.site = S.tsBook2Site(b, true);
            } else
                wb.site = S.getSite(tSource, true);
            wb.url = sUrl;
            wb.name = filename;
            // A source is tested only if its site resolved and its url is non-empty; e.g. one
            // whose site lookup gives null is skipped without notice.
            if (wb.site != null && !FileUtils2.isEmpty(sUrl))
                testBooks.add(wb);
        }

        if (testBooks.size() > 0) {
            WebBookDetailAct.clearTestResults();
            WebBookDetailAct.testBooks = new ArrayList();
            for (S.WebBook book : testBooks) {
                // Load time and tag are reset on the site objects that the books point to, before
                // the scan starts.
                book.site.load_time = 0;
                book.site.tag = null;
                WebBookDetailAct.testBooks.add(book);
            }
            // testBooks and fromBooks are separate lists holding the same book objects.
            WebBookDetailAct.fromBooks = testBooks;
            WebBookDetailAct.fromAct = activity;
            WebBookDetailAct.fromActHandler = handler;
            WebBookDetailAct.startTestUrls();
            WebBookDetailAct.createTestInfoDlg(activity.getString(R.string.zhengzaisaomiao), false);
        } else {
            // The source name is only shown when the book had a single source
            String tName = (tSource != null && sources.size() <= 1) ? ("\"" + tSource + "\"") : "";
            PopupMenuHelper.DialogBuilder dlg = new PopupMenuHelper.DialogBuilder(activity);
            String msg = "本书所用书源" + tName + "已失效, 无扫描目标, 请重新搜索.";
            // OK starts a web search for the book; cancel only closes. Because of
            // setCancelable(false), back and outside touches cannot dismiss the dialog.
            dlg.setMessage(AppConfig.toDisplayText(msg)).setPositiveButton(R.string.ok, new WebSearchClickListener(this)).setNegativeButton(R.string.cancel, null).setCancelable(false)
                    .show();
        }
    }


}
