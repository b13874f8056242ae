/*
 * Acts on the rename or delete choice from the image long-press menu for one grid item and its
 * file. Rename opens an input dialog whose OK button is handled by RenameClickListener. Delete
 * removes the file and, only if that succeeds, removes the item from the dialog's list and
 * refreshes the grid.
 */
package com.dalvorio.seekbooks;

import android.widget.BaseAdapter;
import android.widget.EditText;

import com.dalvorio.components.PopupMenuHelper;
import com.brirator.aaa.AppConfig;
import com.brirator.aaa.FileUtils2;

class ImageMenuCallback implements PopupMenuHelper.OnItemClickCallback {

    /**
     * Kept so RenameClickListener can skip a rename to the same name.
     */
    final String originalName;
    final  String filePath;
    final  AppConfig.ImageItem item;
    final ImageItemLongClickListener longClickListener;

    ImageMenuCallback(final ImageItemLongClickListener longClickListener,
                      final String originalName, final String filePath, final AppConfig.ImageItem item) {
        this.longClickListener = longClickListener;
        this.originalName =  originalName;
        this.filePath = filePath;
        this.item = item;
    }

    @Override
    public void onClick(int buttonIndex) {
        if (buttonIndex == 0) {  
            final EditText edit = new EditText(this.longClickListener.dialog.getContext());
            // Prefilled with the current name so the user edits it instead of retyping it.
            edit.setText(originalName);

            PopupMenuHelper.DialogBuilder ad = new PopupMenuHelper.DialogBuilder(this.longClickListener.dialog.getContext())
                .setTitle("改名")
                .setCustomView(edit)
                .setPositiveButton(R.string.ok, new RenameClickListener(this, edit))
                .setNegativeButton(R.string.cancel, null);
            ad.show();
        } else if (buttonIndex == 1) {
            if (FileUtils2.deleteFile(filePath)) {
                this.longClickListener.dialog.images.remove(item);
                BaseAdapter ba = (BaseAdapter) this.longClickListener.dialog.gridView.getAdapter();
                ba.notifyDataSetChanged();
            } else
                FileUtils2.showToast(this.longClickListener.dialog.getContext(), "删除图片失败");
        }
    }
}
