/*
 * Builds a single-choice AlertDialog of note marking styles, each row a coloured square followed
 * by the style's name, and reports the tapped row to a ColorSelectListener. The builder is made
 * once in the constructor, and every show() call opens a new dialog from it.
 */
package com.dalvorio.seekbooks;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import com.brirator.aaa.AppConfig;
import com.xueyue.shuban.R;

/**
 * Picks how a note is marked: 0 highlight, 1 underline, 2 strikethrough, 3 squiggly; a PDF
 * annotation has the first three. Each row shows a swatch in that mode's colour. selected is the
 * preselected row (-1 for none); the picked row's index goes to the listener, with whether it is
 * the preselected one.
 */
public class ColorPickerDialog {
    public interface ColorSelectListener {
        void selectColor(int color, boolean isLikeColor);
    }

    private final AlertDialog.Builder builder;

    public ColorPickerDialog(Context context, final ColorSelectListener listener, boolean pdfMode, final int selected, String title) {
        String[] names = context.getResources().getStringArray(R.array.note_modes);
        int[] colors = {pdfMode ? AppConfig.pdfHighlightColor : AppConfig.highlightColor, AppConfig.underlineColor,
                AppConfig.strikethroughColor, AppConfig.squigglyColor};
        // PDF mode cuts the list to three rows, so the squiggly row and index 3 never reach the
        // listener there; note_modes must hold at least as many names as there are rows.
        CharSequence[] items = new CharSequence[pdfMode ? 3 : 4];
        for (int i = 0; i < items.length; i++) {
            SpannableString s = new SpannableString("\u25A0 " + names[i]);
            // Only the first character, the square, is coloured. OR-ing in 0xFF000000 forces full
            // alpha, so a configured 0x40FFFF00 is drawn as opaque 0xFFFFFF00.
            s.setSpan(new ForegroundColorSpan(colors[i] | 0xFF000000), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            items[i] = s;
        }
        builder = new AlertDialog.Builder(context)
                .setTitle(title != null ? title : context.getString(R.string.note_style))
                .setSingleChoiceItems(items, selected, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // With selected -1 the second argument is always false; Cancel has no
                        // listener, so cancelling never calls selectColor.
                        listener.selectColor(which, which == selected);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null);
    }

    public void show() {
        builder.show();
    }
}
