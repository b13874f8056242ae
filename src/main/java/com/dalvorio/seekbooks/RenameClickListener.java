/*
 * Applies a name typed into the rename dialog. It builds the new path in the same folder with the
 * old extension and renames the file. On success it updates the item and AppConfig.currentImage
 * and refreshes the grid; on failure it shows a toast.
 */
package com.dalvorio.seekbooks;

import android.content.DialogInterface;
import android.widget.BaseAdapter;
import android.widget.EditText;

import com.brirator.aaa.AppConfig;
import com.brirator.aaa.FileUtils2;

class RenameClickListener implements DialogInterface.OnClickListener {

    final ImageMenuCallback menuCallback;
    final EditText input;

    RenameClickListener(final ImageMenuCallback menuCallback, final EditText input) {
        this.menuCallback = menuCallback;
        this.input = input;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String newName = FileUtils2.getValidFileName(input.getText().toString());
        // A name that is empty after cleaning, or unchanged, does nothing.
        if (FileUtils2.isNull(newName) || newName.equals(menuCallback.originalName)) return;

        // For example, if getFilePath gives /pics and getFileExt gives .png for /pics/a.png, the
        // name b yields /pics/b.png.
        String filePath2 = FileUtils2.getFilePath(menuCallback.filePath) + "/" + newName
                + FileUtils2.getFileExt(menuCallback.filePath);
        if (FileUtils2.renameFile(menuCallback.filePath, filePath2, true)) {
            if (menuCallback.filePath.equals(AppConfig.currentImage))
                AppConfig.currentImage = filePath2;

            menuCallback.item.name = newName;
            menuCallback.item.path = filePath2;
            BaseAdapter ba = (BaseAdapter) menuCallback.longClickListener.dialog.gridView.getAdapter();
            ba.notifyDataSetChanged();
        } else
            FileUtils2.showToast(menuCallback.longClickListener.dialog.getContext(), "图片改名失败");
    }
}
