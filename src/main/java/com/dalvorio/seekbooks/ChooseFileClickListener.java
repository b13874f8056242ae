/*
 * Opens a file picker titled for choosing a colour scheme file when its view is clicked.
 * FileChosenCallback receives the picked file, writes it back into pathView and updates both
 * checkboxes through the activity.
 */
package com.dalvorio.seekbooks;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.brirator.aaa.AppConfig;
import com.brirator.aaa.FileUtils2;

class ChooseFileClickListener implements View.OnClickListener {
    final ActivityTxt activity;
    final TextView pathView;
    final CheckBox checkBox1;
    final CheckBox checkBox2;

    ChooseFileClickListener(final ActivityTxt activity, final TextView pathView, final CheckBox checkBox1, final CheckBox checkBox2) {
        this.activity = activity;
        this.pathView = pathView;
        this.checkBox1 = checkBox1;
        this.checkBox2 = checkBox2;
    }

    @Override
    public void onClick(View v) {
        // The picker starts in the folder of the path now shown in pathView and lists only
        // *.xysbps files.
        new FolderSelectDialog(activity, AppConfig.toDisplayText("选择配色文件"),
                FileUtils2.getFolderPath(pathView.getText().toString()),
                new FileChosenCallback(this), "*.xysbps").show();

    }
}
