/*
 * Base class for the app's dialogs: the constructor builds the Dialog from the style and view a
 * subclass supplies, and show and dismiss pass straight through to it.
 */
package com.dalvorio.wwtools.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.dalvorio.wwtools.R;

/**
 * 对话框基类：构造时用子类给出的样式和界面建好对话框
 */
public abstract class BaseDialog {
    public static final int DIALOG_COMMON_STYLE = R.style.BaseDialogStyle;
    protected Context context;
    protected Dialog dialog;

    public BaseDialog(Context context) {
        this.context = context;
        // The abstract getters run inside this constructor, before the subclass's constructor
        // body, so they may use context but not any field the subclass assigns after super().
        dialog = new Dialog(context, getDialogStyleId());
        dialog.setContentView(getView());
    }

    protected abstract int getDialogStyleId();

    protected abstract View getView();

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
