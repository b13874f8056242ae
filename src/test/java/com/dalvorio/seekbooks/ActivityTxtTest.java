/*
 * Opens books in ActivityTxt the way the shelf does and checks paging by tap, key, media button
 * and swipe, the saved reading position, the reading options the reader applies, GBK text and
 * EPUB, chapter jumps, auto paging, read-aloud, dual pages, note highlights and the missing-file
 * message. TEXT is a generated three-chapter book; a reading position is a character offset into
 * it, so TEXT.startsWith(page, position) checks that the page shown begins where the position
 * says. The w360dp-h640dp qualifier fixes the screen size, so taps at an edge or in the centre
 * land the same way in every run. Tests that change static AppConfig options set them back in
 * finally blocks. Under native graphics some tests draw the real screen and count pixels of the
 * text colour or of highlight yellow.
 */
package com.dalvorio.seekbooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.brirator.aaa.AppConfig;
import com.dalvorio.WB.ReadingOptionsAct;
import com.dalvorio.baseapplication.login.AccountData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ActivityTxtTest {
    /**
     * Three chapters, each a heading line "第N章 开始" followed by 40 text lines, every line ending in
     * \n; chapter 1 begins "第1章 开始\n这是第1章第0段…", the prefix the first-page checks look for.
     */
    private static final String TEXT;

    static {
        StringBuilder sb = new StringBuilder();
        for (int c = 1; c <= 3; c++) {
            sb.append("第").append(c).append("章 开始\n");
            for (int p = 0; p < 40; p++) sb.append("这是第").append(c).append("章第").append(p).append("段的文字，书页上的文字一行接着一行。\n");
        }
        TEXT = sb.toString();
    }

    @Before
    public void setUp() {
        // AccountData is given the application before any reader starts, and the books folder is
        // created because write() puts every test file there.
        AccountData.init(RuntimeEnvironment.getApplication());
        new File(AppConfig.getBooksPath()).mkdirs();
    }

    /** Opens the book as the shelf does (ActivityMain.openBookFile starts the reader). */
    private static ActivityController<ActivityTxt> open(String file) {
        // A plain Activity plays the shelf: openBookFile starts the reader from it, the queued
        // intent builds ActivityTxt, and idling runs work posted during setup before the test
        // reads the page.
        Activity shelf = Robolectric.setupActivity(Activity.class);
        ActivityMain.openBookFile(shelf, file, 0, true);
        ActivityController<ActivityTxt> c = Robolectric.buildActivity(ActivityTxt.class, shadowOf(shelf).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    private static File write(String name, byte[] data) throws Exception {
        File f = new File(AppConfig.getBooksPath(), name);
        try (FileOutputStream os = new FileOutputStream(f)) {
            os.write(data);
        }
        return f;
    }

    private static void tap(ActivityTxt act, float x) {
        // A down and an up 50 ms apart at height 300; the tests tap 10 px from the right edge to
        // go forward, 10 px from the left edge to go back, and the centre to open the menu.
        long t = SystemClock.uptimeMillis();
        act.scrollView2.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 300, 0));
        act.scrollView2.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 300, 0));
    }

    private static void media(int key) {
        // ACTION_MEDIA_BUTTON carrying an ACTION_UP key event, limited to this package; idling
        // afterwards lets the receiver pass the key to the reader.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName())
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, key)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void textBookPagesByTapAndKeyAndReopensAtTheSavedPage() throws Exception {
        File f = write("book.txt", TEXT.getBytes("UTF-8"));
        ActivityController<ActivityTxt> c = open(f.getPath());
        ActivityTxt act = c.get();
        String first = act.getText2();
        assertTrue(first, first.startsWith("第1章 开始\n这是第1章第0段"));
        int width = act.getResources().getDisplayMetrics().widthPixels;
        // One page forward: the first page started at offset 0, so the new position equals its
        // character count.
        tap(act, width - 10);
        long second = act.getReadPosition();
        assertTrue(second > 0 && first.length() == second);
        assertTrue(act.getText2(), TEXT.startsWith(act.getText2(), (int) second));
        // Volume down goes forward; the left-edge tap then goes back to exactly the second page's
        // start.
        act.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertTrue(act.getReadPosition() > second);
        tap(act, 10);
        assertEquals(second, act.getReadPosition());
        // a media button's key (the receiver hands it to the reader) turns the page
        media(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertTrue(act.getReadPosition() > second);
        media(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertEquals(second, act.getReadPosition());
        // reading aloud stops when the headset is pulled out
        AppConfig.ttsMode = true;
        // A state extra of 0 in ACTION_HEADSET_PLUG means unplugged, which must end read-aloud.
        act.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AppConfig.ttsMode);
        // The reader is destroyed and the same file reopened; the test expects the same offset
        // back with TEXT continuing from it.
        c.pause().stop().destroy();
        act = open(f.getPath()).get();
        assertEquals(second, act.getReadPosition());
        assertTrue(TEXT.startsWith(act.getText2(), (int) second));
    }

    @Test
    public void theReaderAppliesItsReadingOptions() throws Exception {
        // Options are set before the book opens so the reader starts with them; the finally block
        // sets them back to the values other tests rely on.
        AppConfig.pageTurnEnabled = false;
        AppConfig.soundEnabled = true;
        AppConfig.soundIndex = 0;
        AppConfig.keepAwake = true;
        AppConfig.keepAwakeMinutes = 1;
        try {
            ActivityController<ActivityTxt> c = open(write("options.txt", TEXT.getBytes("UTF-8")).getPath());
            ActivityTxt act = c.get();
            // tap paging off: a tap on the side shows the menu and turns no page
            tap(act, act.getResources().getDisplayMetrics().widthPixels - 10);
            // With pageTurnEnabled false the right-edge tap opens the menu and the position stays
            // 0; the menu is hidden again before the key press.
            assertTrue(act.menuVisible);
            assertEquals(0, act.getReadPosition());
            act.showMenu(false);
            // a page turned by key plays the page sound
            act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
            assertTrue(act.getReadPosition() > 0);
            // With soundEnabled and soundIndex 0, the one page turn plays exactly one tone, as
            // recorded by Robolectric's tone generator shadow.
            assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
            // a page turned with the cover animation: the flip view shows it, and ends it once its time is over
            AppConfig.flipMode = 6;
            act.pageDown();
            assertEquals(android.view.View.VISIBLE, act.flipView.getVisibility());
            // After a second of looper time the flip view is drawn once; that draw is when it
            // finds its time over and goes GONE.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
            act.flipView.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(10, 10, android.graphics.Bitmap.Config.ARGB_8888)));
            assertEquals(android.view.View.GONE, act.flipView.getVisibility());
            // a swipe to the left turns the page on
            long at = act.getReadPosition(), t = SystemClock.uptimeMillis();
            act.scrollView2.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 300, 0));
            // A leftward swipe from x 300 to 50 within 100 ms.
            act.scrollView2.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 50, 310, 0));
            assertTrue(act.getReadPosition() > at);
            // with no flip animation a slide up turns the page on, unless sliding is off in the options
            AppConfig.flipMode = 0;
            for (boolean off : new boolean[]{false, true}) {
                AppConfig.verticalSlideDisabled = off;
                at = act.getReadPosition();
                // A slide up from y 600 to 200; the position must change when sliding is allowed
                // and stay put when verticalSlideDisabled is set.
                act.scrollView2.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 600, 0));
                act.scrollView2.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 310, 200, 0));
                assertEquals(off, act.getReadPosition() == at);
            }
            // the screen stays on a minute after the last key
            int keepOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            assertEquals(keepOn, act.getWindow().getAttributes().flags & keepOn);
            // keepAwakeMinutes is 1, so 61 seconds after the last key the keep-on flag has been
            // cleared.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(61));
            assertEquals(0, act.getWindow().getAttributes().flags & keepOn);
            // full screen with the transparent system bar, into the screen's cutout
            AppConfig.fullscreenMode = AppConfig.transparentStatusBar = true;
            AppConfig.cutoutMode = 1;
            // Pausing and resuming lets the reader apply the new window options: FLAG_FULLSCREEN
            // stays off, the status bar is transparent, and cutoutMode 1 gives SHORT_EDGES.
            c.pause().resume();
            assertEquals(0, act.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
            assertEquals(android.graphics.Color.TRANSPARENT, act.getWindow().getStatusBarColor());
            assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, act.getWindow().getAttributes().layoutInDisplayCutoutMode);
        } finally {
            AppConfig.pageTurnEnabled = true;
            AppConfig.soundEnabled = false;
            AppConfig.keepAwakeMinutes = 5;
            AppConfig.fullscreenMode = AppConfig.transparentStatusBar = false;
            AppConfig.cutoutMode = 0;
            AppConfig.flipMode = 2;
            AppConfig.verticalSlideDisabled = false;
        }
    }

    @Test
    public void gbkTextAndEpubShowTheirFirstPage() throws Exception {
        // The same text in GBK bytes must decode to the same first page as the UTF-8 books.
        File gbk = write("gbk.txt", TEXT.getBytes("GBK"));
        assertTrue(open(gbk.getPath()).get().getText2().startsWith("第1章 开始\n这是第1章第0段的文字"));

        File epub = new File(AppConfig.getBooksPath(), "book.epub");
        // A minimal EPUB: container.xml points at book.opf, whose spine lists c1 then c2 and whose
        // toc is toc.ncx; the array alternates entry name and content, hence the loop's step of 2.
        String[] entries = {"META-INF/container.xml", "<container><rootfiles><rootfile full-path=\"book.opf\"/></rootfiles></container>",
                "book.opf", "<package><metadata><dc:title>书名</dc:title></metadata><manifest><item id=\"toc\" href=\"toc.ncx\"/>"
                + "<item id=\"c1\" href=\"c1.xhtml\"/><item id=\"c2\" href=\"c2.xhtml\"/></manifest>"
                + "<spine toc=\"toc\"><itemref idref=\"c1\"/><itemref idref=\"c2\"/></spine></package>",
                "toc.ncx", "<ncx><navMap><navPoint><navLabel><text>第一章</text></navLabel><content src=\"c1.xhtml\"/></navPoint>"
                + "<navPoint><navLabel><text>第二章</text></navLabel><content src=\"c2.xhtml\"/></navPoint></navMap></ncx>",
                "c1.xhtml", "<html><body><h2>第一章</h2><p>甲乙丙丁。</p></body></html>",
                "c2.xhtml", "<html><body><p>第二章的文字。</p></body></html>"};
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(epub))) {
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                out.write(entries[i + 1].getBytes("UTF-8"));
            }
        }
        ActivityTxt act = open(epub.getPath()).get();
        // The first page holds c1's heading and paragraph with whitespace between them; one
        // pageDown shows c2's text alone.
        assertTrue(act.getText2(), act.getText2().matches("第一章\\s+甲乙丙丁。\\s*"));
        act.pageDown();
        assertEquals("第二章的文字。", act.getText2().trim());
        // the book view loads a file of the open book from the app's provider
        com.dalvorio.components.MRBookView view = new com.dalvorio.components.MRBookView(act);
        // loadPage gives the web view a content URI; opening that URI through the resolver must
        // yield c2's XHTML.
        view.loadPage(epub.getPath(), "c2.xhtml");
        try (java.util.Scanner in = new java.util.Scanner(act.getContentResolver()
                .openInputStream(android.net.Uri.parse(shadowOf(view).getLastLoadedUrl())), "UTF-8")) {
            assertTrue(in.useDelimiter("\\A").next().contains("第二章的文字。"));
        }
    }

    @Test
    public void theMenusChapterLabelFollowsNextChapter() throws Exception {
        ActivityTxt act = open(write("label.txt", TEXT.getBytes("UTF-8")).getPath()).get();
        // The centre tap shows the menu, whose chapter label names the current chapter; the next
        // and previous chapter buttons move the reader and the label with it.
        tap(act, act.getResources().getDisplayMetrics().widthPixels / 2f);
        assertEquals("第1章 开始", act.chapterInfoView.getText().toString());
        act.findViewById(R.id.nextChapterB).performClick();
        assertTrue(act.getText2().startsWith("第2章 开始"));
        assertEquals("第2章 开始", act.chapterInfoView.getText().toString());
        act.findViewById(R.id.prevChapterB).performClick();
        assertEquals("第1章 开始", act.chapterInfoView.getText().toString());
    }

    @Test
    public void autoPageTurnTurnsOnByItselfAndStopsOnATap() throws Exception {
        ActivityTxt act = open(write("auto.txt", TEXT.getBytes("UTF-8")).getPath()).get();
        int width = act.getResources().getDisplayMetrics().widthPixels;
        tap(act, width / 2f);
        // Bar button 6 switches autoScrollMode on; each AUTO_PAGE_TIME of looper time then turns
        // one page, the first landing on a valid offset into TEXT.
        ReaderTesting.addBarButton(act, 6).performClick();
        assertTrue(AppConfig.autoScrollMode);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ActivityTxt.AUTO_PAGE_TIME));
        long second = act.getReadPosition();
        assertTrue(second > 0 && TEXT.startsWith(act.getText2(), (int) second));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ActivityTxt.AUTO_PAGE_TIME));
        long third = act.getReadPosition();
        assertTrue(third > second);
        // A centre tap ends auto paging, and two further periods pass without the position moving.
        tap(act, width / 2f);
        assertFalse(AppConfig.autoScrollMode);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ActivityTxt.AUTO_PAGE_TIME * 2));
        assertEquals(third, act.getReadPosition());
    }

    @Test
    public void readAloudSpeaksThePagesAndTurnsThemUntilATap() throws Exception {
        ActivityTxt act = open(write("aloud.txt", TEXT.getBytes("UTF-8")).getPath()).get();
        int width = act.getResources().getDisplayMetrics().widthPixels;
        tap(act, width / 2f);
        // Bar button 5, labelled 朗读, starts read-aloud.
        android.widget.TextView speak = ReaderTesting.addBarButton(act, 5);
        assertEquals("朗读", speak.getText().toString());
        speak.performClick();
        assertTrue(AppConfig.ttsMode);
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Robolectric's speech engine does not finish initialising on its own, so onInit is called
        // with SUCCESS by hand; only then is the first page spoken.
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(act.getText2(), engine.getLastSpokenText());
        assertTrue(TEXT.startsWith(engine.getLastSpokenText()));
        // a tap stops it on the page
        tap(act, width / 2f);
        assertFalse(AppConfig.ttsMode);
        assertTrue(engine.isStopped());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, act.getReadPosition());
        assertEquals(1, engine.getSpokenTextList().size());
        // again from the menu's button: the pages are read one after another and turned, to the book's end
        tap(act, width / 2f);
        speak.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        java.util.List<String> pages = engine.getSpokenTextList();
        assertTrue(pages.size() > 3);
        // The first entry is the utterance stopped earlier, so the rest joined together must equal
        // TEXT exactly: every page spoken once, in order, ending on the last page with ttsMode
        // switched off.
        assertEquals(TEXT, String.join("", pages.subList(1, pages.size())));
        assertEquals(pages.get(pages.size() - 1), act.getText2());
        assertFalse(AppConfig.ttsMode);
    }

    /** The screen as drawn, written to target/NAME for a look. */
    static android.graphics.Bitmap screenshot(ActivityTxt act, String name) throws Exception {
        // Draws the whole decor view into an ARGB bitmap of its size; the file is written under
        // target relative to the working folder.
        android.view.View decor = act.getWindow().getDecorView();
        android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        decor.draw(new android.graphics.Canvas(bmp));
        try (FileOutputStream os = new FileOutputStream(new File("target", name))) {
            bmp.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, os);
        }
        return bmp;
    }

    /** Pixels of the text colour in the column x from y0 to y1. */
    static int textPixels(android.graphics.Bitmap bmp, int x, int y0, int y1) {
        int n = 0;
        // Only pixels exactly equal to fontColor count, so blended edge pixels of glyphs are not
        // included.
        for (int y = y0; y < y1; y++) if (bmp.getPixel(x, y) == AppConfig.fontColor) n++;
        return n;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void dualPageShowsTwoPagesSideBySide() throws Exception {
        try {
            ActivityTxt act = open(write("dual.txt", TEXT.getBytes("UTF-8")).getPath()).get();
            int width = act.getResources().getDisplayMetrics().widthPixels;
            tap(act, width / 2f);
            android.widget.TextView dual = ReaderTesting.addBarButton(act, 3);
            assertEquals("双页模式", dual.getText().toString());
            // the reading options' 使用双页模式
            act.findViewById(R.id.optionsB).performClick();
            // The options screen is built from the intent optionsB started; the switch is turned
            // on and the screen destroyed before the dual button is pressed, after which its label
            // reads 单页模式.
            ActivityController<ReadingOptionsAct> options = Robolectric.buildActivity(ReadingOptionsAct.class, shadowOf(act).getNextStartedActivity()).setup();
            ((android.widget.Switch) options.get().findViewById(R.id.dualPageSwtich)).setChecked(true);
            options.pause().stop().destroy();
            dual.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("单页模式", ((android.widget.TextView) act.barButtonsLay.findViewWithTag(3)).getText().toString());
            tap(act, width / 2f);
            shadowOf(Looper.getMainLooper()).idle();
            // the left page's lines go on on the right page
            String spread = act.getText2();
            // The spread's text runs on from offset 0 across both pages.
            assertTrue(spread, TEXT.startsWith(spread));
            android.graphics.Bitmap shot = screenshot(act, "dual.png");
            int y0 = act.scrollView2.getTop() + act.scrollView2.getPaddingTop(), y1 = act.scrollView2.getBottom();
            // The columns at a quarter and three quarters of the width hold text pixels, and the
            // centre column between the pages holds none.
            assertTrue(textPixels(shot, width / 4, y0, y1) > 0);
            assertTrue(textPixels(shot, width * 3 / 4, y0, y1) > 0);
            assertEquals(0, textPixels(shot, width / 2, y0, y1));
            act.pageDown();
            // One pageDown moves past both pages: the new position equals the spread's length.
            assertEquals(spread.length(), act.getReadPosition());
        } finally {
            // Both switches are static, so they are cleared even if an assertion failed.
            AppConfig.dualPageMode = AppConfig.dualPageEnabled = false;
        }
    }

    /** Pixels of a highlight's yellow in the rows y0 to y1 of the screen. */
    static int highlighted(android.graphics.Bitmap bmp, int y0, int y1) {
        int n = 0;
        // Rows are clipped to the bitmap; a pixel counts as yellow when red exceeds blue by more
        // than 60, which white and dark text do not.
        for (int y = Math.max(0, y0); y < Math.min(y1, bmp.getHeight()); y++)
            for (int x = 0; x < bmp.getWidth(); x++) if (android.graphics.Color.red(bmp.getPixel(x, y)) - android.graphics.Color.blue(bmp.getPixel(x, y)) > 60) n++;
        return n;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aSavedNoteIsMarkedOnItsPage() throws Exception {
        ActivityTxt act = open(write("notes.txt", TEXT.getBytes("UTF-8")).getPath()).get();
        long t = SystemClock.uptimeMillis();
        // A press held for 1000 ms at (50, 100) is a long press, which opens NoteEditDialog for
        // the line there.
        act.scrollView2.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 100, 0));
        act.scrollView2.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 50, 100, 0));
        NoteEditDialog n = (NoteEditDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        n.noteEditor.setText("记一笔");
        n.saveButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the long-pressed line is marked, the lines under it are not
        int[] at = new int[2];
        act.scrollView2.getLocationInWindow(at);
        android.graphics.Bitmap shot = screenshot(act, "note.png");
        // Rows 98 to 102 below the scroll view's top in the window cover the pressed line at y
        // 100; from two line heights further down to the bottom nothing is highlighted.
        assertTrue(highlighted(shot, at[1] + 98, at[1] + 102) > 0);
        assertEquals(0, highlighted(shot, at[1] + 100 + act.txtView.getLineHeight() * 2, shot.getHeight()));
        // not on the next chapter's page; reopened from the list of notes (标注), marked again
        act.findViewById(R.id.nextChapterB).performClick();
        assertEquals(0, highlighted(screenshot(act, "note.png"), 0, shot.getHeight()));
        // showChapters(act, 2) gives the dialog with notesListView; row 0 is the note just saved,
        // and the reader jumps to the page that holds its text.
        ReaderDialogsTest.clickRow(ReaderDialogsTest.showChapters(act, 2).notesListView, 0);
        assertTrue(act.getText2().contains(AppConfig.getNotes().get(0).text));
        assertTrue(highlighted(screenshot(act, "note.png"), 0, shot.getHeight()) > 0);
    }

    @Test
    public void missingBookGivesTheMessage() throws Exception {
        String missing = AppConfig.getBooksPath() + "/none.txt";
        Activity shelf = Robolectric.setupActivity(Activity.class);
        ActivityMain.openBookFile(shelf, missing, 0, true);
        // The expected message quotes the full missing path.
        String message = "文件名 \"" + missing + "\" 不存在";
        assertEquals(message, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // a download's notification opens the reader on a file deleted since
        Intent intent = new Intent(shelf, ActivityTxt.class).putExtra("bookFile", missing);
        // Opening the reader directly with a bookFile extra for the missing path finishes it at
        // once and shows the same message as a toast.
        assertTrue(Robolectric.buildActivity(ActivityTxt.class, intent).setup().get().isFinishing());
        assertEquals(message, ShadowToast.getTextOfLatestToast());
    }
}
