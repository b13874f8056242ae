/*
 * Focuses a view and asks the input method to show the soft keyboard for it.
 */
package com.dalvorio.baseapplication.tools;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardTool {

    /**
     * 输入框取得焦点并弹出软键盘
     */
    public static void show(View view) {
        // Focus comes first, because the input method shows the keyboard only for the focused
        // view.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }
}
