/*
 * Shows a nickname input dialog: the title, button texts and starting text are held in fields,
 * copied into the inflated views in onCreate, and written straight to the views by setters called
 * after creation. The right button sends the trimmed input to a DialogListener, but empty input or
 * input equal to the starting text only shows a toast and leaves the dialog open.
 */
package com.dalvorio.discuss.weight;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.dalvorio.baseapplication.tools.ToastTools;
import com.dalvorio.discuss.DiscussHelper;
import com.dalvorio.discuss.R;
import com.dalvorio.discuss.tools.StringTools;

/**
 * @ClassName EditUserNameDialog
 * @Deseription 修改用户昵称
 */
public class EditUserNameDialog extends AlertDialog implements View.OnClickListener {

    /**
     * Stays null until setDialogListener; with no listener every click is ignored and the dialog
     * never dismisses itself.
     */
    private DialogListener discussDialogListener;
    private TextView titleView, leftView, rightView;
    //初始化界面控件的值
    private String title = "更改昵称：", hiten = "输入内容", leftText = "取消", rightText = "确认";
    private EditText editText;

    public EditUserNameDialog(@NonNull Context context) {
        super(context);
    }

    protected EditUserNameDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    protected EditUserNameDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    public void onClick(View v) {
        if (discussDialogListener == null) {
            return;
        }
        int i = v.getId();
        if (i == R.id.dialog_left_text) {
            discussDialogListener.onLeftClick();
        } else if (i == R.id.dialog_right_text) {
            // Trimming means that surrounding spaces are dropped before both checks and in the
            // value passed on, e.g. " Tom " is sent as "Tom".
            String s = editText.getText().toString().trim();
            if (StringTools.isEmpty(s)) {
                ToastTools.showToastCenter(getContext(), "昵称不能为空");
                return;
            }
            // Comparing with hiten rejects a confirm when the text still equals what setText or
            // the default put there; the return skips dismiss.
            if (s.equals(hiten)) {
                ToastTools.showToastCenter(getContext(), "昵称未发生变化");
                return;
            }
            discussDialogListener.onRightClick(editText.getText().toString().trim());
        }
        // Runs after cancel or an accepted confirm, and also for clicks from any other view id.
        dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_editor_user_name, null);
        titleView = view.findViewById(R.id.dialog_title);
        editText = view.findViewById(R.id.dialog_editor_editor);
        leftView = view.findViewById(R.id.dialog_left_text);
        rightView = view.findViewById(R.id.dialog_right_text);

        titleView.setText(title);
        leftView.setText(leftText);
        rightView.setText(rightText);

        leftView.setOnClickListener(this);
        rightView.setOnClickListener(this);
        //将配置设置到window中
        setContentView(view);
        // Without clearing this flag, which AlertDialog sets when it sees no edit field at
        // creation, the soft keyboard would not open for the EditText.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        // Filled after the view is set up, so the field starts with the same text that confirm
        // treats as unchanged.
        editText.setText(hiten);

        view.setBackgroundColor(DiscussHelper.getItemBackColor());
    }

    public void setDialogListener(DialogListener discussDialogListener) {
        this.discussDialogListener = discussDialogListener;
    }

    public void setLeftText(String leftText) {
        this.leftText = leftText;
        if (leftView != null) {
            leftView.setText(leftText);
        }
    }

    public void setRightText(String rightText) {
        this.rightText = rightText;
        if (rightView != null) {
            rightView.setText(rightText);
        }
    }

    /**
     * Updates the baseline for the unchanged-text check as well as the visible text.
     */
    public void setText(String petName) {
        this.hiten = petName;
        if (editText != null) {
            editText.setText(petName);
        }
    }

    public void setTitle(String title) {
        this.title = title;
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    public interface DialogListener {
        /**
         * 左边按钮"取消"点击监听
         */
        void onLeftClick();

        /**
         * 右边按钮"确认"点击监听
         */
        void onRightClick(String petName);
    }
}
