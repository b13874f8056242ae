/*
 * Dialog button listener that retries opening a url. It clears the activity's anchor-offset flag
 * and copied text, then reopens url and title through DelayedRetryHandler.
 */
package com.dalvorio.seekbooks;

import android.content.DialogInterface;
import android.os.Looper;

class RetryClickListener implements DialogInterface.OnClickListener {
    final ActivityTxt activity;
    final String url;
    final String title;

    RetryClickListener(final ActivityTxt activity, final String url, final String title) {
        this.activity = activity;
        this.url = url;
        this.title = title;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.hasAnchorOffsets = false;
        activity.copiedText = null;
        // The handler fires after 50 ms and asks for another 50 ms, so the open starts about 100
        // ms after the click.
        new DelayedRetryHandler(this, Looper.getMainLooper())
                .sendEmptyMessageDelayed(0, 50);
    }
}
