/*
 * Drives the text reader ActivityTxt and its dialogs end to end: bookmarks, notes, table of
 * contents, search and search history, the remaining-time status, text size, colour and font,
 * reading options, and the toolbar order. Most tests open a generated two-chapter book with
 * openReader, click real views and then take the newest dialog from ShadowDialog. They call idle
 * after each action so work posted to the main looper has run before asserting. AppConfig settings
 * are static and outlive a test, so tests set the flags they rely on and reset some that they
 * change.
 */
package com.dalvorio.seekbooks;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.appcompat.app.AlertDialog;

import com.brirator.aaa.AppConfig;
import com.brirator.aaa.FileUtils2;
import com.dalvorio.WB.ReadingOptionsAct;
import com.dalvorio.components.DragSort.DragSortListLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Native graphics gives real text layout and drawing, which the line-top, drawing and typeface
 * checks need.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderDialogsTest {

    /**
     * Runs every task queued on the main looper now, so dialogs, list refreshes and jumps that
     * were posted to it take effect before the next assert.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens a text book of two chapters, "月亮" once in each, in the reader. */
    ActivityTxt openReader() throws Exception {
        // Global flags are set first so each reader starts in day mode, with privacyOk true,
        // before initAfterPrivacyOK runs.
        com.dalvorio.discuss.DiscussHelper.privacyOk = true;
        AppConfig.nightMode = false;
        com.dalvorio.WB.SeekBooksApplication.initAfterPrivacyOK();
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), "book.txt");
        StringBuilder sb = new StringBuilder("第一章 开始\n今晚的月亮很圆。\n");
        // 3000 filler lines make chapter one span many pages, so pageDown stays inside it and the
        // second "月亮" lies far from the start.
        for (int i = 0; i < 3000; i++) sb.append("这是一行很普通的文字，用来填满页面。\n");
        sb.append("第二章 结束\n天上还是那个月亮。\n");
        FileOutputStream out = new FileOutputStream(f);
        out.write(sb.toString().getBytes("UTF-8"));
        out.close();
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ActivityTxt.class).putExtra("bookFile", f.getPath());
        // visible() attaches the activity's window, so views are measured and laid out. The
        // layout, touch and drawing steps below depend on that.
        ActivityTxt a = Robolectric.buildActivity(ActivityTxt.class, i).setup().visible().get();
        idle();
        return a;
    }

    /** PrefChapters opened from the reader at the given page (0 chapters, 1 bookmarks, 2 notes). */
    static PrefChapters showChapters(ActivityTxt a, int page) {
        a.showChapters(page);
        idle();
        return (PrefChapters) ShadowDialog.getLatestDialog();
    }

    static void clickRow(ListView list, int position) {
        ((ViewGroup) list.getAdapter().getView(position, null, list)).getChildAt(0).performClick();
        idle();
    }

    @Test
    public void bookmarkListedInChaptersAndJumpsBack() throws Exception {
        ActivityTxt a = openReader();
        a.pageDown();
        // The bookmark is taken one page in, and the reader then goes back to position 0. Only a
        // working jump from the list can bring back pos.
        long pos = a.getReadPosition();
        a.findViewById(R.id.bookmarkB).performClick();
        a.gotoTextPosition(0);
        PrefChapters d = showChapters(a, 1);
        assertEquals(1, d.bookmarkListView.getAdapter().getCount());
        clickRow(d.bookmarkListView, 0);
        assertEquals(pos, a.getReadPosition());
        assertFalse(d.isShowing());

        // a bookmark added from the list with an empty name is refused
        AppConfig.useNoteDialog = true;
        d = showChapters(a, 1);
        d.addBookmarkButton.performClick();
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.noteEt)).setText(" ");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, AppConfig.loadBookmarks(AppConfig.currentBookId).items.size());

        // renamed, then deleted, through the bookmark's menu
        d = showChapters(a, 1);
        // Menu entry 0 opens the edit dialog for the first bookmark. Entry 1 below deletes it, and
        // the still-open list refreshes to no rows.
        bookmarkMenu(d, 0);
        edit = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.noteEt)).setText("圆月");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("圆月", AppConfig.loadBookmarks(AppConfig.currentBookId).items.get(0).title);
        bookmarkMenu(d, 1);
        assertEquals(0, AppConfig.loadBookmarks(AppConfig.currentBookId).items.size());
        assertEquals(0, d.bookmarkListView.getAdapter().getCount());
    }

    /** Picks an entry of the first bookmark's menu (0 edit, 1 delete). */
    static void bookmarkMenu(PrefChapters d, int which) {
        View row = d.bookmarkListView.getAdapter().getView(0, null, d.bookmarkListView);
        // The row's overflow button opens a PopupWindow. Its ListView is found by type, and the
        // item at position which is clicked.
        row.findViewById(R.id.overflow1).performClick();
        PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        com.dalvorio.WB.ShelfTesting.find(p.getContentView(), android.widget.ListView.class).performItemClick(null, which, which);
        idle();
    }

    @Test
    public void noteSavedAndListedAndSearchJumps() throws Exception {
        ActivityTxt a = openReader();
        // the table of contents lists both chapters and jumps to one
        PrefChapters toc = showChapters(a, 0);
        assertEquals(2, toc.chapterListView.getAdapter().getCount());
        // Row 1 of the table of contents is the second chapter, so after the jump the shown text
        // starts with its title.
        toc.chapterListView.performItemClick(null, 1, 1);
        idle();
        assertTrue(a.getText2().startsWith("第二章 结束"));
        a.gotoTextPosition(0);

        long t = SystemClock.uptimeMillis();
        a.scrollView2.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 5, 0));
        a.scrollView2.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 50, 5, 0));
        NoteEditDialog n = (NoteEditDialog) ShadowDialog.getLatestDialog();
        n.noteEditor.setText("开头");
        n.saveButton.performClick();
        PrefChapters d = showChapters(a, 2);
        ListView notes = d.notesListView;
        assertEquals(1, notes.getAdapter().getCount());
        assertEquals("开头", AppConfig.getNotes().get(0).noteText);
        assertTrue(AppConfig.getNotes().get(0).text.startsWith("第一章"));
        d.dismiss();

        // Menu action 11 opens SearchDialog, as the cast shows.
        a.runMenuAction(11);
        SearchDialog s = (SearchDialog) ShadowDialog.getLatestDialog();
        s.keyEdit.setText("");
        // An empty key starts no search, so keyEdit is still enabled right away.
        s.keyEdit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(s.keyEdit.isEnabled());
        s.keyEdit.setText("月亮");
        s.keyEdit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // keyEdit is treated as disabled while a search runs. The loop polls for up to 100 × 50 ms
        // = 5 s, idling so the posted results and the re-enable can land.
        for (int i = 0; i < 100 && !s.keyEdit.isEnabled(); i++) {
            Thread.sleep(50);
            idle();
        }
        // "月亮" occurs once in each chapter, so there are two results, and result 1 is the one in
        // the second chapter.
        assertEquals(2, SearchDialog.results.size());
        s.resultList.performItemClick(null, 1, 1);
        idle();
        assertTrue(a.getText2().contains("天上还是那个月亮"));
    }

    @Test
    public void aWordSearchedIsListedInTheSearchHistory() throws Exception {
        ActivityTxt a = openReader();
        a.runMenuAction(11);
        SearchDialog s = (SearchDialog) ShadowDialog.getLatestDialog();
        s.keyEdit.setText("月亮");
        s.keyEdit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        for (int i = 0; i < 100 && !s.keyEdit.isEnabled(); i++) {
            Thread.sleep(50);
            idle();
        }
        s.historyButton.performClick();
        AlertDialog history = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(1, history.getListView().getCount());
        assertEquals("月亮", history.getListView().getItemAtPosition(0));
        // the dialog's clear empties it
        history.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        s.historyButton.performClick();
        assertEquals(0, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCount());
    }

    @Test
    public void aKeyThatIsNoPatternEndsTheSearch() throws Exception {
        ActivityTxt a = openReader();
        a.runMenuAction(11);
        SearchDialog s = (SearchDialog) ShadowDialog.getLatestDialog();
        // "(月亮" has an unclosed group and does not compile as a regular expression. The search
        // must end with keyEdit re-enabled and no results.
        s.keyEdit.setText("(月亮");
        s.keyEdit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        for (int i = 0; i < 100 && !s.keyEdit.isEnabled(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(s.keyEdit.isEnabled());
        assertEquals(0, SearchDialog.results.size());
    }

    @Test
    public void theRemainingTimeShowsInTheStatusBar() throws Exception {
        ActivityTxt a = openReader();
        // 精排版选项: 显示剩余阅读时间, in the status bar
        a.findViewById(R.id.optionsB).performClick();
        // The reading options screen is built from the intent the reader started, since
        // Robolectric only records that intent.
        ReadingOptionsAct opts = Robolectric.buildActivity(ReadingOptionsAct.class, shadowOf(a).getNextStartedActivity()).setup().get();
        opts.findViewById(R.id.niceBookOption).performClick();
        ReaderSettingsDialog nice = (ReaderSettingsDialog) ShadowDialog.getLatestDialog();
        // The switch turns on the remaining time. The checkbox in the next dialog places it in the
        // status bar, and OK saves that choice.
        nice.findViewById(R.id.remainingSwtich).performClick();
        nice.findViewById(R.id.remainingOption).performClick();
        AlertDialog where = (AlertDialog) ShadowDialog.getLatestDialog();
        com.dalvorio.WB.ShelfTesting.find(where.getWindow().getDecorView(), android.widget.CheckBox.class).setChecked(true);
        com.dalvorio.WB.ShelfTesting.ok(where);
        nice.findViewById(R.id.exitB).performClick();
        opts.finish();
        // two pages read in a minute each
        for (int i = 0; i < 2; i++) {
            // Advancing the looper clock one minute before each pageDown makes every page take one
            // minute of reading time.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(1));
            a.pageDown();
        }
        // the rest of the first chapter, at two minutes for the two pages read
        String text = FileUtils2.readFileText(new File(RuntimeEnvironment.getApplication().getFilesDir(), "book.txt").getPath());
        // The characters left in chapter one: from the read position to the index of the second
        // chapter's title in the file text.
        long left = text.indexOf("第二章") - a.getReadPosition();
        String status = a.statusLeft.getText().toString();
        // The status text reads an optional hours count, then minutes, then the chapter title. For
        // example, 1 hour 5 minutes parses to 60 + 5 = 65.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("本章剩余(?:(\\d+)小时)?(\\d+)分钟  第一章").matcher(status);
        assertTrue(status, m.lookingAt());
        long minutes = (m.group(1) == null ? 0 : 60 * Long.parseLong(m.group(1))) + Long.parseLong(m.group(2));
        // Two minutes were spent on getReadPosition() characters, so the expected minutes are left
        // × 2 / position. For example, position 2000 with 48000 left gives 48, within 1.
        assertEquals(status, left * 2 / a.getReadPosition(), minutes, 1);
        // Both flags are static, so they are reset here and later tests do not get the status
        // text.
        AppConfig.showRemainingTime = AppConfig.remainingTimeInStatusbar = false;
    }

    @Test
    public void pageStyleRedrawsAndReadingOptionsAreSaved() throws Exception {
        ActivityTxt a = openReader();
        float size = a.txtView.getTextSize();
        int top = a.txtView.getLayout().getLineTop(10);
        a.findViewById(R.id.fontPlusB).performClick();
        idle();
        assertTrue(a.txtView.getTextSize() > size);
        assertTrue(a.txtView.getLayout().getLineTop(10) > top);

        // a colour picked in the colour dialog redraws the text in it
        a.findViewById(R.id.fontColorB).performClick();
        Dialog colors = ShadowDialog.getLatestDialog();
        colors.findViewById(R.id.c7).performClick();
        colors.findViewById(R.id.okB).performClick();
        // Drawing applies the chosen colour to the view's paint, which is only checked after the
        // draw. Swatch c7 gives Color.BLUE.
        a.txtView.draw(new Canvas(Bitmap.createBitmap(a.txtView.getWidth(), a.txtView.getHeight(), Bitmap.Config.ARGB_8888)));
        assertEquals(Color.BLUE, a.txtView.getPaint().getColor());

        // a font in the font folder (a copy of one the machine has) is listed, and picked draws the page
        File font = new File(AppConfig.currentFontFolder, "楷体.ttf");
        font.getParentFile().mkdirs();
        // Copies a font file from Robolectric's native font folder into the app's font folder
        // under a new name, so the picker lists it.
        java.nio.file.Files.copy(new File(System.getProperty("robolectric.nativeruntime.fontdir"), "DroidSansMono.ttf").toPath(),
                font.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        a.findViewById(R.id.fontNameB).performClick();
        FontPickerDialog fonts = (FontPickerDialog) ShadowDialog.getLatestDialog();
        // The picker's rows follow AppConfig.fontNames, so the name's index is also its row
        // position.
        int i = AppConfig.fontNames.indexOf("楷体.ttf");
        fonts.fontListView.performItemClick(null, i, i);
        assertEquals("楷体.ttf", AppConfig.currentFontName);
        assertNotEquals(Typeface.DEFAULT, a.txtView.getTypeface());
        assertEquals(AppConfig.cachedFont, a.txtView.getTypeface());
        // the list begins with the system's fonts: picked, the page is back on one
        a.findViewById(R.id.fontNameB).performClick();
        ((FontPickerDialog) ShadowDialog.getLatestDialog()).fontListView.performItemClick(null, 0, 0);
        // Row 0 is the system font entry, and picking it puts the view back on
        // Typeface.SANS_SERIF.
        assertEquals(Typeface.SANS_SERIF, a.txtView.getTypeface());

        a.findViewById(R.id.optionsB).performClick();
        Intent started = shadowOf(a).getNextStartedActivity();
        ReadingOptionsAct opts = Robolectric.buildActivity(ReadingOptionsAct.class, started).setup().get();
        // a local book's options show its own rows, not the web book's
        assertEquals(View.VISIBLE, opts.findViewById(R.id.localLay).getVisibility());
        assertEquals(View.GONE, opts.findViewById(R.id.chapterLay).getVisibility());
        // the chapter title template saved is the one the web books use
        opts.findViewById(R.id.chapterOption).performClick();
        AlertDialog title = (AlertDialog) ShadowDialog.getLatestDialog();
        com.dalvorio.WB.ShelfTesting.editText(title.getWindow().getDecorView()).setText("<h2>章节数 章节名</h2>");
        title.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The template saved from the local book's options is the one WebBook.getTitleTemplate
        // returns.
        assertEquals("<h2>章节数 章节名</h2>", com.brirator.aaa.WebBook.getTitleTemplate());
        // a template of the library (assets titles/) goes into the editor
        opts.findViewById(R.id.chapterOption).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(AppConfig.readAssetText("titles/居中.html"),
                com.dalvorio.WB.ShelfTesting.editText(edit.getWindow().getDecorView()).getText().toString());
        edit.dismiss();

        opts.findViewById(R.id.custimizeBarOption).performClick();
        idle();
        AlertDialog bar = (AlertDialog) ShadowDialog.getLatestDialog();
        DragSortListLayout list = bar.findViewById(R.id.recycler_view);
        // Moving row 0 to 1 swaps the first two rows. OK writes one line per row, an index then
        // "*true", and the reader's bar puts the button tagged 1 first.
        list.onItemMove(0, 1);
        bar.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(FileUtils2.readFileText(AppConfig.configPath + "/readerbaricons").startsWith("1*true\n0*true"));
        assertEquals(1, a.barButtonsLay.getChildAt(0).getTag());
    }

    @Test
    public void aToolbarRowDraggedPastTheNextRowIsSavedThere() throws Exception {
        com.dalvorio.WB.ShelfTesting.setUp();
        com.dalvorio.components.DragSort.ReaderBar.showToolbarConfigDialog(Robolectric.setupActivity(android.app.Activity.class));
        AlertDialog bar = com.dalvorio.WB.ShelfTesting.dialog();
        java.util.List<com.dalvorio.components.DragSort.ReaderBarItem> rows = com.dalvorio.components.DragSort.ReaderBar.loadBarItems();
        // Expected order after a move of row 0 to place 2: the old rows 1 and 2 move up and row 0
        // comes third. For example, indices 0,1,2 give "1,2,0".
        String moved = rows.get(1).index + "," + rows.get(2).index + "," + rows.get(0).index;
        // a fast drag reports the first row's move to the third place at once
        ((DragSortListLayout) bar.findViewById(R.id.recycler_view)).onItemMove(0, 2);
        com.dalvorio.WB.ShelfTesting.ok(bar);
        String saved = "";
        // Each saved line is read back through FileUtils2.toInt, which yields its leading index.
        // The indices are joined with commas so the saved order can be compared with moved.
        for (String line : FileUtils2.textToLines(FileUtils2.readFileText(AppConfig.configPath + "/readerbaricons")))
            saved += (saved.isEmpty() ? "" : ",") + FileUtils2.toInt(line);
        assertTrue(saved, saved.startsWith(moved + ","));
    }

    @Test
    public void toolbarEditsCancelledLeaveTheBarAsItWas() throws Exception {
        com.dalvorio.WB.ShelfTesting.setUp();
        com.dalvorio.components.DragSort.ReaderBar.showToolbarConfigDialog(Robolectric.setupActivity(android.app.Activity.class));
        AlertDialog bar = com.dalvorio.WB.ShelfTesting.dialog();
        int first = com.dalvorio.components.DragSort.ReaderBar.loadBarItems().get(0).index;
        ((DragSortListLayout) bar.findViewById(R.id.recycler_view)).onItemMove(0, 1);
        // Cancel discards the move, so the first row loaded afterwards has the index it had
        // before.
        bar.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // the reader's bar (and a later OK) goes on with the order from before
        assertEquals(first, com.dalvorio.components.DragSort.ReaderBar.loadBarItems().get(0).index);
    }
}
