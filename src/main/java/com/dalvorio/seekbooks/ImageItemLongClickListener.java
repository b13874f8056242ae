/*
 * Handles long presses on the image grid. For folder images (type 0) it offers rename and delete
 * through a PopupMenuHelper, and ImageMenuCallback acts on the choice; built-in images only get a
 * toast saying they can't be renamed or deleted.
 */
package com.dalvorio.seekbooks;

import android.view.View;
import android.widget.AdapterView;

import com.dalvorio.components.PopupMenuHelper;
import com.brirator.aaa.AppConfig;
import com.brirator.aaa.FileUtils2;

class ImageItemLongClickListener implements AdapterView.OnItemLongClickListener {

    final ImageBrowserDialog dialog;

    ImageItemLongClickListener(final ImageBrowserDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
        final AppConfig.ImageItem item = dialog.images.get(position);
        // Returns true even when it refuses, so the press is consumed and no tap follows.
        if (item.type != 0) {
            FileUtils2.showToast(dialog.getContext(), "内部图片不能改名或删除");
            return true;
        }

        final String title = FileUtils2.getFileName(item.path);
        
        final String filePath = item.path;

        PopupMenuHelper pm = new PopupMenuHelper(dialog.getContext(), view, 
            new String[] {"改名", "删除"}, title, 
            new ImageMenuCallback(this, title, filePath, item));
        pm.setParentView(dialog.contentView);
        pm.show(view);

        return true;
    }

}
