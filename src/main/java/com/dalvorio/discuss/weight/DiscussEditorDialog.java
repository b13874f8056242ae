/*
 * Shows a dialog with a title, a text field and two buttons. The confirm button passes the trimmed
 * input to a DiscussDialogListener, and the dialog then dismisses. Title and button texts set
 * before the dialog is shown are stored and applied in onCreate, and setters called later also
 * update the live views. Empty or whitespace-only input shows a centered toast instead of calling
 * the listener.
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

public class DiscussEditorDialog extends AlertDialog implements View.OnClickListener{

    private TextView titleView, leftView, rightView;
    private EditText editText;
    private String title = "请注意格式：", leftText = "取消", rightText = "确认", hiten = "输入内容";

    private DiscussDialogListener discussDialogListener;

    public DiscussEditorDialog(@NonNull Context context) {
        super(context);
    }

    protected DiscussEditorDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    protected DiscussEditorDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    public void onClick(View view) {
        // With no listener set, the tap is ignored and the dialog stays open.
        if (discussDialogListener == null) return;
        int id = view.getId();
        if (id == R.id.dialog_left_text) {
            discussDialogListener.onLeftClick();
        } else if (id == R.id.dialog_right_text) {
            // The input is trimmed before the check, so "   " counts as empty, and the listener
            // receives the same trimmed text.
            if (StringTools.isEmpty(editText.getText().toString().trim())) {
                ToastTools.showToastCenter(getContext(), "内容不能为空");
            } else {
                discussDialogListener.onRightClick(editText.getText().toString().trim());
            }
        }
        // This also runs after the empty-input toast, so the dialog closes on an empty confirm
        // too.
        dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is inflated with a null parent, so the layout params of its root element are
        // ignored.
        View rootView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_editor_main, null);
        titleView = rootView.findViewById(R.id.dialog_title);
        // onClick reads editText, and it is only assigned here, after the dialog has been created.
        editText = rootView.findViewById(R.id.dialog_editor_editor);
        leftView = rootView.findViewById(R.id.dialog_left_text);
        rightView = rootView.findViewById(R.id.dialog_right_text);

        titleView.setText(title);
        leftView.setText(leftText);
        rightView.setText(rightText);

        leftView.setOnClickListener(this);
        rightView.setOnClickListener(this);

        setContentView(rootView);

        // let the soft keyboard show for the editor inside the dialog
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        rootView.setBackgroundColor(DiscussHelper.getItemBackColor());
    }

    public void setDiscussDialogListener(DiscussDialogListener discussDialogListener) {
        this.discussDialogListener = discussDialogListener;
    }

    public void setHiten(String hiten) {
        this.hiten = hiten;
        // Before onCreate, editText is null, so only the stored field changes.
        if (this.editText != null) this.editText.setHint(this.hiten);
    }

    public void setLeftText(String leftText) {
        this.leftText = leftText;
        if (leftView != null) leftView.setText(leftText);
    }

    public void setRightText(String rightText) {
        this.rightText = rightText;
        if (rightView != null) rightView.setText(rightText);
    }

    public void setTitle(String title) {
        this.title = title;
        if (titleView != null) titleView.setText(title);
    }

    public interface DiscussDialogListener {
        void onLeftClick();
        /**
         * Receives the trimmed, non-empty input.
         */
        void onRightClick(String editText);
    }
}
