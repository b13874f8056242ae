/*
 * Forwards taps on two child buttons to an OnDeleteClickListener: report_delete calls onDelete and
 * report_cancel calls onFinish. The buttons are looked up and wired in onFinishInflate, so the
 * view must be inflated from XML that contains both ids. Its background is set once, at that
 * point, from DiscussHelper's item color.
 */
package com.dalvorio.discuss.inform;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.dalvorio.discuss.R;
import com.dalvorio.discuss.DiscussHelper;

public class DeleteLayout extends LinearLayout implements View.OnClickListener {


    private TextView delete, cancel;

    public DeleteLayout(Context context) {
        super(context);
    }

    public DeleteLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public DeleteLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public DeleteLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    private OnDeleteClickListener onDeleteClickListener;

    @Override
    public void onClick(View v) {
        // Taps made before a listener is registered are dropped, not queued.
        if (onDeleteClickListener == null) {
            return;
        }

        int id = v.getId();
        if (id == R.id.report_delete) {
            onDeleteClickListener.onDelete();
        } else if (id == R.id.report_cancel) {
            onDeleteClickListener.onFinish();
        }
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        delete = findViewById(R.id.report_delete);
        cancel = findViewById(R.id.report_cancel);

        // onFinishInflate runs only for XML inflation, so a DeleteLayout built in code with a
        // constructor never gets its buttons wired.
        delete.setOnClickListener(this);
        cancel.setOnClickListener(this);

        setBackgroundColor(DiscussHelper.getItemBackColor());
    }


    public interface OnDeleteClickListener {
        void onDelete();

        void onFinish();
    }

    /**
     * Replaces any earlier listener; null makes both buttons do nothing.
     */
    public void setOnDeleteClickListener(OnDeleteClickListener onDeleteClickListener) {
        this.onDeleteClickListener = onDeleteClickListener;
    }
}
