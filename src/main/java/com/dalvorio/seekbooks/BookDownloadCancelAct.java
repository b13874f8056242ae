/*
 * Handles a notification cancel tap without showing a UI: it reads the integer "id" extra, logs
 * it, writes an empty file named by that id in the app data dir's cache folder, then finishes.
 */
package com.dalvorio.seekbooks;

import android.app.Activity;
import android.os.Bundle;

import com.brirator.aaa.AppConfig;
import com.brirator.aaa.FileUtils2;

public class BookDownloadCancelAct extends Activity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Integer notifyID = (Integer) getIntent().getExtras().get("id");
        AppConfig.log("*****CancelActivity click, id: " + notifyID);
        FileUtils2.saveFileText(getApplicationInfo().dataDir + ("/cache/" + notifyID), "");
        finish();
    }

}
