/*
 * Shows a title, six option rows and a cancel button, and reports taps to an
 * OnInformClickListener. Rows infor1 to infor5 pass their displayed text to onInform, while infor6
 * calls onClick(5) instead. Every handled tap, cancel included, ends with onClick(-1). The
 * listener therefore gets two callbacks for an option and one for cancel. Lookup, wiring and
 * coloring happen in onFinishInflate, so the view must be inflated from XML containing these ids.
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

public class InformLayout extends LinearLayout implements View.OnClickListener {
    private TextView title, inform1, inform2, inform3, inform4, inform5, inform6, cancel;

    public InformLayout(Context context) {
        super(context);
    }

    private OnInformClickListener onClickListener;

    public InformLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public InformLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public InformLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onClick(View v) {
        // With no listener registered, the tap is dropped, and onClick(-1) is not sent either.
        if (onClickListener == null) {
            return;
        }
        int id = v.getId();
        // The reason sent is whatever text the row currently shows, so changing the row strings in
        // the layout changes the values the listener receives.
        if (id == R.id.infor1) {
            onClickListener.onInform(inform1.getText().toString());
        } else if (id == R.id.infor2) {
            onClickListener.onInform(inform2.getText().toString());
        } else if (id == R.id.infor3) {
            onClickListener.onInform(inform3.getText().toString());
        } else if (id == R.id.infor4) {
            onClickListener.onInform(inform4.getText().toString());
        } else if (id == R.id.infor5) {
            onClickListener.onInform(inform5.getText().toString());
        } else if (id == R.id.infor6) {
            onClickListener.onClick(5);
        }
        // Reached after every branch, including cancel, which has no branch of its own. Example:
        // tapping infor2 yields onInform with its text, then onClick(-1).
        onClickListener.onClick(-1);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // title is looked up only to color it; it gets no click listener.
        title = findViewById(R.id.title);
        inform1 = findViewById(R.id.infor1);
        inform2 = findViewById(R.id.infor2);
        inform3 = findViewById(R.id.infor3);
        inform4 = findViewById(R.id.infor4);
        inform5 = findViewById(R.id.infor5);
        inform6 = findViewById(R.id.infor6);
        cancel = findViewById(R.id.inform_cancel);

        inform1.setOnClickListener(this);
        inform2.setOnClickListener(this);
        inform3.setOnClickListener(this);
        inform4.setOnClickListener(this);
        inform5.setOnClickListener(this);
        inform6.setOnClickListener(this);
        cancel.setOnClickListener(this);

        setBackgroundColor(DiscussHelper.getItemBackColor());
        title.setTextColor(DiscussHelper.getItemTextColor());
    }

    public void setOnInformClickListener(OnInformClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    /**
     * onInform carries the tapped row's text. onClick carries 5 for the sixth row and -1 after
     * every tap.
     */
    public interface OnInformClickListener {
        public void onInform(String reason);

        public void onClick(int id);
    }
}
