/*
 * Strips every match of a caller-supplied regex after each edit, then puts the caret at the end.
 */
package com.dalvorio.discuss.weight;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * 输入框输入限制：删去与 regex 相符的字符
 */
public class LimitInputTextWatcher implements TextWatcher {
    private final EditText editText;
    private final String regex;

    public LimitInputTextWatcher(EditText editText, String regex) {
        this.editText = editText;
        this.regex = regex;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        String text = editable.toString();
        // regex names what to remove, not what to allow: with [^0-9], "a1b2" becomes "12".
        String limited = text.replaceAll(regex, "");
        // setText runs this watcher again. That pass finds nothing to remove, so the equality
        // check ends the loop.
        if (!text.equals(limited)) {
            editText.setText(limited);
            // The caret always moves to the end, even when the edit was made in the middle.
            editText.setSelection(limited.length());
        }
    }
}
