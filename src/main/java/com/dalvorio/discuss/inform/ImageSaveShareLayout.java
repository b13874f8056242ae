/*
 * Routes taps on three child buttons to an OnShareClickListener: image_as_background calls
 * onSaveAsBackground, image_action_save calls onSave and image_action_share calls onShare. The
 * buttons are found and wired in onFinishInflate, which also sets the background from
 * DiscussHelper's item color. A view created in code without inflation therefore has no wired
 * buttons.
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

public class ImageSaveShareLayout extends LinearLayout implements View.OnClickListener {
    private TextView background, save, share;

    public ImageSaveShareLayout(Context context) {
        super(context);
    }

    private OnShareClickListener onClickListener;

    public ImageSaveShareLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageSaveShareLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ImageSaveShareLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onClick(View v) {
        // Taps arriving while no listener is registered are ignored.
        if (onClickListener == null) {
            return;
        }
        int id = v.getId();
        // Dispatch is by view id, so each listener method corresponds to exactly one button id.
        if (id == R.id.image_as_background) {
            onClickListener.onSaveAsBackground();
        } else if (id == R.id.image_action_save) {
            onClickListener.onSave();
        } else if (id == R.id.image_action_share) {
            onClickListener.onShare();
        }

    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        background = findViewById(R.id.image_as_background);
        save = findViewById(R.id.image_action_save);
        share = findViewById(R.id.image_action_share);

        // All three buttons share this view as their click handler, and onClick tells them apart
        // by id.
        background.setOnClickListener(this);
        save.setOnClickListener(this);
        share.setOnClickListener(this);


        setBackgroundColor(DiscussHelper.getItemBackColor());
    }

    /**
     * Registers the OnShareClickListener. A later call replaces the earlier one, and null turns
     * taps into no-ops.
     */
    public void setOnInformClickListener(OnShareClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public interface OnShareClickListener {
        public void onSaveAsBackground();

        public void onSave();

        public void onShare();
    }
}
