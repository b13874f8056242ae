/*
 * Shows a confirm dialog with a title and two buttons, reports which button was tapped to a
 * DiscussDialogListener, and then dismisses. Text given before the dialog is shown is kept in
 * fields and applied in onCreate, once the views exist. Setters called after that also update the
 * live views directly. The background color comes from DiscussHelper when the layout is built.
 */
package com.dalvorio.discuss.weight;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.dalvorio.discuss.DiscussHelper;
import com.dalvorio.discuss.R;

public class DiscussDialog extends AlertDialog implements View.OnClickListener{

    private TextView titleView, leftView, rightView;
    /**
     * These defaults are shown unless a setter replaces them before onCreate runs.
     */
    private String title = "确认要删除吗？", leftText = "取消", rightText = "确认";

    private DiscussDialogListener discussDialogListener;

    public DiscussDialog(@NonNull Context context) {
        super(context);
    }

    protected DiscussDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    protected DiscussDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    public void onClick(View view) {
        // With no listener set, a tap does nothing at all and the dialog is not dismissed.
        if (discussDialogListener == null) return;
        int id = view.getId();
        if (id == R.id.dialog_left_text) {
            discussDialogListener.onLeftClick();
        } else if (id == R.id.dialog_right_text) {
            discussDialogListener.onRightClick();
        }
        // This is reached after either button, so every tap closes the dialog once the callback
        // has run.
        dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is inflated with a null parent, so the layout params of its root element are
        // ignored.
        View rootView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_main, null);

        titleView = rootView.findViewById(R.id.dialog_title);
        leftView = rootView.findViewById(R.id.dialog_left_text);
        rightView = rootView.findViewById(R.id.dialog_right_text);

        // Applies any text stored by setters that were called before the dialog was created.
        titleView.setText(title);
        leftView.setText(leftText);
        rightView.setText(rightText);

        leftView.setOnClickListener(this);
        rightView.setOnClickListener(this);

        setContentView(rootView);
        rootView.setBackgroundColor(DiscussHelper.getItemBackColor());
    }

    public void setDiscussDialogListener(DiscussDialogListener discussDialogListener) {
        this.discussDialogListener = discussDialogListener;
    }

    public void setLeftText(String leftText) {
        this.leftText = leftText;
        // The views stay null until onCreate runs, and onCreate then applies the stored value
        // instead.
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
        void onRightClick();
    }
}
