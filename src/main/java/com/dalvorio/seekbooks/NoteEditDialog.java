/*
 * A dialog for editing the text of a note: a bookmark's text in text mode, or the selected
 * annotation's text when the reader is showing a PDF. Results go to an AfterEditNoteListener as
 * ACTION_CANCEL, ACTION_SAVE or ACTION_DELETE with the edited text. The save and cancel/delete
 * buttons report their action, set actionDone, and call cancel(), which leads into the overridden
 * dismiss. A dismiss without a button press decides for itself: unchanged text in text mode
 * reports a cancel, and anything else reports a save. A static field points to the open dialog
 * from initView until dismiss, and a colour branch opens ColorPickerDialog to restyle the note or
 * annotation.
 */
package com.dalvorio.seekbooks;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.brirator.aaa.AppConfig;
import com.brirator.aaa.BookDatabase;
import com.radaee.pdf.Page;

public class NoteEditDialog extends Dialog implements View.OnClickListener {
    Context context;
    EditText noteEditor;
    View rootView, placeholderView;
    TextView saveButton, cancelButton, colorButton;
    /**
     * actionDone tells dismiss that a button has already reported to the listener.
     * showDeleteButton turns the cancel button into Delete and hides the cursor and keyboard until
     * the user taps the text.
     */
    boolean actionDone, showDeleteButton, isPdfMode;
    /**
     * Set in initView and cleared in dismiss, so it is non-null only while the dialog is shown.
     */
    public static NoteEditDialog currentInstance;
    Page.a selectedAnnot;


    /**
     * Action codes passed as the first argument of AfterEditNote.
     */
    public static final int ACTION_CANCEL = 0, ACTION_SAVE = 1, ACTION_DELETE = 2;

    public interface AfterEditNoteListener {
        void AfterEditNote(int Action, String noteTxt);
    }

    BookDatabase.Bookmark note;
    NoteEditDialog.AfterEditNoteListener listener;

    public NoteEditDialog(Context context, BookDatabase.Bookmark note, boolean showDeleteButton, NoteEditDialog.AfterEditNoteListener listener) {
        super(context, R.style.dialog_fullscreen);
        this.listener = listener;
        this.showDeleteButton=showDeleteButton;
        this.note=note;
        this.context = getContext();
        LayoutInflater mInflater = LayoutInflater.from(this.context);
        rootView = mInflater.inflate(R.layout.pref_edit_note, null);
        setContentView(rootView);
    }

    private void initView() {
        currentInstance =this;
        // Read once, when the views are set up; the mode then stays fixed for the dialog's life.
        isPdfMode = ActivityTxt.instance.isPdf();
        noteEditor = (EditText) rootView.findViewById(R.id.noteEt);
        noteEditor.setTextSize(AppConfig.largeFont ? 18 : 16);
        saveButton = (TextView) rootView.findViewById(R.id.saveB);
        colorButton = (TextView) rootView.findViewById(R.id.colorB);
        cancelButton = (TextView) rootView.findViewById(R.id.cancelB);
        if (showDeleteButton) cancelButton.setText(R.string.delete);

        saveButton.setOnClickListener(this);
        colorButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        colorButton.setVisibility(View.GONE);
        if (isPdfMode) {
            // In PDF mode the text comes from the reader's selected annotation, not from note.
            selectedAnnot = ActivityTxt.instance.pdfReader.pdfView.getSelectedAnnot();
            noteEditor.setText(ActivityTxt.instance.pdfReader.getAnnotText());
        } else noteEditor.setText(note.text);

        //keep the cursor hidden until the editor is tapped
        if (showDeleteButton) {
            // The cursor appears only after the editor is tapped; onCreate also keeps the soft
            // keyboard hidden in this mode.
            noteEditor.setCursorVisible(false);
            noteEditor.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    noteEditor.setCursorVisible(true);
                }
            });
        }
    }

    @Override
    public void dismiss() {
        if (!actionDone) {
            // In text mode an untouched or null note reports ACTION_CANCEL. Otherwise the edit
            // counts as a save: for example, changing "abc" to "abd" and pressing Back stores
            // "abd" in note.text and reports ACTION_SAVE. In PDF mode this path always saves.
            if (!isPdfMode && (note == null || note.text.equals(noteEditor.getText().toString()))) {
                listener.AfterEditNote(ACTION_CANCEL, noteEditor.getText().toString());
                AppConfig.onDialogClosed(true);
                currentInstance=null;
                super.dismiss();
                return;
            } else {
                if (note != null) note.text = noteEditor.getText().toString();
                listener.AfterEditNote(ACTION_SAVE, noteEditor.getText().toString());
            }
        }

        AppConfig.onDialogClosed(true);
        currentInstance=null;
        super.dismiss();
    }

    @Override
    public void onClick(View view) {
        if (view == saveButton) {
            // note.text is updated before the listener runs, so the listener sees the new text in
            // the bookmark too.
            if (note != null) note.text = noteEditor.getText().toString();
            listener.AfterEditNote(ACTION_SAVE, noteEditor.getText().toString());
            actionDone = true;
            // cancel() reaches the overridden dismiss, where actionDone stops a second report.
            cancel();
        }
        if (view == colorButton) {
            int selectedColor = -1;
            // Preselected picker index for an existing note: underline gives 1, strikethrough 2,
            // squiggly 3, and anything else 0. It stays -1 for a new note.
            if (showDeleteButton && note != null) {
                if (note.underline) selectedColor = 1;
                else if (note.strikethrough) selectedColor = 2;
                else if (note.squiggly) selectedColor = 3;
                else selectedColor = 0;
            }
            // For a selected PDF annotation, type codes 9, 10 and 12 map to indices 0, 1 and 2.
            // Any other code returns without opening the picker.
            if (showDeleteButton && isPdfMode && ActivityTxt.instance.menuVisible && selectedAnnot != null) {
                if (selectedAnnot.T() == 9) selectedColor = 0;
                else if (selectedAnnot.T() == 10) selectedColor = 1;
                else if (selectedAnnot.T() == 12) selectedColor = 2;
                else return;
            }
            ColorPickerDialog dialog = new ColorPickerDialog(getContext(), new ColorPickerDialog.ColorSelectListener() {
                @Override
                public void selectColor(int color, boolean isLikeColor) {
                    if (isPdfMode) {
                        if (ActivityTxt.instance.menuVisible && selectedAnnot != null) {
                            // In PDF mode the colour comes from the matching AppConfig setting for
                            // the annotation's type code, not from the picked value. The page is
                            // then redrawn.
                            if (selectedAnnot.T() == 9) selectedAnnot.f0(AppConfig.pdfHighlightColor);
                            else if (selectedAnnot.T() == 10) selectedAnnot.s0(AppConfig.underlineColor);
                            else if (selectedAnnot.T() == 12) selectedAnnot.s0(AppConfig.strikethroughColor);
                            else if (selectedAnnot.T() == 11) selectedAnnot.s0(AppConfig.squigglyColor);
                            ActivityTxt.instance.pdfReader.pdfView.refreshCurPage();
                        }
                    } else {
                        BookDatabase.Bookmark item = note;
                        if (item != null) {
                            // A picked value of -1 falls back to AppConfig.defaultNoteMode. For
                            // example, 2 sets only strikethrough and takes strikethroughColor,
                            // while 0 clears all three flags and keeps highlightColor.
                            if (color == -1) color = AppConfig.defaultNoteMode;
                            item.underline = color == 1;
                            item.strikethrough = color == 2;
                            item.squiggly = color == 3;

                            item.color = AppConfig.highlightColor;
                            if (item.underline) item.color = AppConfig.underlineColor;
                            if (item.strikethrough) item.color = AppConfig.strikethroughColor;
                            if (item.squiggly) item.color = AppConfig.squigglyColor;

                            // The style is stored and the content redrawn at once, whatever the
                            // dialog's later outcome.
                            AppConfig.saveNote(item);
                            ActivityTxt.instance.contentLayout.postInvalidate();
                        }
                    }
                }
            }, isPdfMode, selectedColor, null);
            dialog.show();
        }
        if (view == cancelButton) {
            if (showDeleteButton) {
                // The same button reports a delete for an existing note and a cancel otherwise.
                listener.AfterEditNote(ACTION_DELETE, noteEditor.getText().toString());
            } else {
                listener.AfterEditNote(ACTION_CANCEL, noteEditor.getText().toString());
            }
            actionDone = true;
            cancel();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        // When editing an existing note the soft keyboard stays hidden on open, matching the
        // hidden cursor.
        if (showDeleteButton) winParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN;
        winParams.dimAmount = 0.5f;
        // The width is 96% of the shorter screen side; for example, a 1080 by 2340 screen gives
        // 1080 * 96 / 100 = 1036 pixels.
        winParams.width = (AppConfig.screenWidth() > AppConfig.screenHeight() ? AppConfig.screenHeight() : AppConfig.screenWidth()) * 96 / 100;
        win.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        // initView runs after the window settings, so currentInstance is set only once the dialog
        // is being created.
        initView();

        AppConfig.applyDialogTheme(rootView);
        // The root background is removed when AppConfig.shouldClearBackground() is true, after the
        // theme has been applied.
        if (AppConfig.shouldClearBackground()) rootView.setBackgroundDrawable(null);
    }
}
