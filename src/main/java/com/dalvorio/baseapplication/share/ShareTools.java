/*
 * Opens the system chooser to send plain text to another app.
 */
package com.dalvorio.baseapplication.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class ShareTools {

    /**
     * 用系统的分享面板分享一段文字
     */
    public static void shareText(Context context, String text) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, text);
        Intent chooser = Intent.createChooser(send, "分享到");
        // Starting an activity from a non-Activity context, such as the application, requires the
        // new-task flag or the start fails.
        if (!(context instanceof Activity)) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }
}
