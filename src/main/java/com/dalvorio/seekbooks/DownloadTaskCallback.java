/*
 * Receives download-task events for one web book and forwards them to ActivityMain. A cancel
 * clears the site's working flag and posts DownloadCancelRunnable to the main looper after 50 ms.
 * An error or finish stamps the result with this book's details and sends it to the activity's
 * uiHandler as message 1011 or 1010. Progress is ignored.
 */
package com.dalvorio.seekbooks;

import android.os.Handler;
import android.os.Looper;

import com.dalvorio.WB.DownloadTask;
import com.dalvorio.WB.S;
import com.brirator.aaa.AppConfig;
import com.brirator.aaa.FileUtils2;
import com.brirator.aaa.WebBook;

class DownloadTaskCallback implements DownloadTask.Callback {
    final ActivityMain activity;
    final S.WebBook book;
    final String filename;
    final String siteTag;
    final WebBook ebook;
    final boolean showProgressDialog;

    DownloadTaskCallback(final ActivityMain activity, final S.WebBook book, final String filename, final String siteTag, final WebBook ebook, final boolean showProgressDialog) {
        this.activity = activity;
        this.book = book;
        this.filename = filename;
        this.siteTag = siteTag;
        this.ebook = ebook;
        this.showProgressDialog = showProgressDialog;
    }

    @Override
    public void onCancel() {
        // Cleared before the delayed UI work is posted, not after it.
        book.site.working = false;
        new Handler(Looper.getMainLooper()).postDelayed(new DownloadCancelRunnable(this), 50);
    }

    @Override
    public void onProgress(DownloadTask.Result result, int downloadedChapters, int downloadingIndex) {

    }

    @Override
    public void onError(DownloadTask.Result r, String error) {
        // Only the result object travels in the message, so the book, file name and dialog flag
        // are copied onto it.
        r.taskBook = book;
        r.filename = filename;
        r.showProgressDialog = showProgressDialog;
        activity.uiHandler.sendMessage(activity.uiHandler.obtainMessage(1011, r));

    }

    @Override
    public void onFinish(DownloadTask.Result r) {
        r.taskBook = book;
        r.filename = filename;
        // A finish also carries the site tag and the ebook's description, which the error path
        // does not set.
        r.siteTag = siteTag;
        r.description = ebook.description;
        r.showProgressDialog = showProgressDialog;

        AppConfig.log("send CHECK_TASK_FINISHED");
        // The 200 ms base delay goes through FileUtils2.adjustDelay, and the log names this
        // message CHECK_TASK_FINISHED.
        activity.uiHandler.sendMessageDelayed(activity.uiHandler.obtainMessage(1010, r), FileUtils2.adjustDelay(200));

    }
}
