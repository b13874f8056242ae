/*
 * Runs on the main thread after a download is cancelled. It hides the progress dialog if one was
 * shown, sets the file's status to 0 and moves the follow-update step on.
 */
package com.dalvorio.seekbooks;

class DownloadCancelRunnable implements Runnable {
    final DownloadTaskCallback outer;

    DownloadCancelRunnable(final DownloadTaskCallback outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        if (outer.showProgressDialog)
            outer.activity.hideProgressDlg();
        outer.activity.bookStatusMap.put(outer.filename, 0);
        outer.activity.onFollowUpdateStep(outer.filename);
    }
}
