/*
 * Shows a titled input dialog with an edit field and two text buttons, and passes the trimmed text
 * to a DialogListener when the right button confirms it. Title, button texts and starting text are
 * kept in fields so the setters work before or after onCreate: onCreate copies the fields into the
 * inflated views, and later setter calls write to the views directly. The starting text is also
 * the baseline, so confirming empty or unchanged text shows a toast and keeps the dialog open.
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
 * @ClassName EditUserIntroDialog
 * @Deseription 修改用户个人简介
 */
public class EditUserIntroDialog extends AlertDialog implements View.OnClickListener {

    /**
     * Null until setDialogListener is called; while it is null, onClick returns at once, so
     * neither button closes the dialog.
     */
    private DialogListener discussDialogListener;
    private TextView titleView, leftView, rightView;
    //初始化界面控件的值
    private String title = "个性签名：", hiten = "输入文字或标点(限20字内)", leftText = "取消", rightText = "确认";
    private EditText editText;

    public EditUserIntroDialog(@NonNull Context context) {
        super(context);
    }

    protected EditUserIntroDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    protected EditUserIntroDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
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
            // Trimmed before checking, e.g. "  hi  " becomes "hi", and input of only spaces counts
            // as empty.
            String s = editText.getText().toString().trim();
            if (StringTools.isEmpty(s)) {
                ToastTools.showToastCenter(getContext(), "昵称不能为空");
                return;
            }
            // hiten holds the starting text, either the default or the last value given to
            // setText, so confirming it untouched is rejected; both rejections return before
            // dismiss and leave the dialog open.
            if (s.equals(hiten)) {
                ToastTools.showToastCenter(getContext(), "昵称未发生变化");
                return;
            }
            discussDialogListener.onRightClick(editText.getText().toString().trim());
        }
        // Reached after the left button or an accepted confirm; a click from any other view id
        // also dismisses.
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
        // AlertDialog sets FLAG_ALT_FOCUSABLE_IM when it finds no focusable edit field at
        // creation, which stops the soft keyboard from appearing; clearing it after setContentView
        // lets the EditText bring up the input method.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        // The starting text is set before the watcher is added, so the watcher gets no callback
        // for it and only sees later edits.
        editText.setText(hiten);
        editText.addTextChangedListener(new LimitInputTextWatcher(editText,"[a-zA-z0-9<>$&^*%]"));

        view.setBackgroundColor(DiscussHelper.getItemBackColor());
    }

    /**
     * Can be set at any time, because onClick reads the field on each click.
     */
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
     * Changes the shown text and also the baseline that a confirm is compared with.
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
