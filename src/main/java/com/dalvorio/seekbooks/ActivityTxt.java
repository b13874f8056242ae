/*
 * Shows a book page by page in one activity. Plain text files are read whole and cut into blocks,
 * other books come chapter by chapter from a BookBase, and PDFs go to a PdfReader page by page.
 * The unit shown is set as the text of one MRTextView in a scroll view. Paging works out line tops
 * from the view's TextLayout and scrolls there; a position asked for before layout waits in
 * pendingPosition until the global layout listener can place it. Touches, keys, media buttons,
 * tilt, handler ticks and speech callbacks all end in pageDown or pageUp. Much state lives in
 * static AppConfig fields that onCreate fills and onDestroy clears.
 */
package com.dalvorio.seekbooks;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brirator.aaa.AppConfig;
import com.brirator.aaa.BookBase;
import com.brirator.aaa.BookDatabase;
import com.brirator.aaa.FileUtils2;
import com.brirator.aaa.WebBook;
import com.dalvorio.WB.ReadingOptionsAct;
import com.dalvorio.components.ColorDialog;
import com.dalvorio.components.ContentLay;
import com.dalvorio.components.DragSort.ReaderBar;
import com.dalvorio.components.DragSort.ReaderBarItem;
import com.dalvorio.components.FlipImageView;
import com.dalvorio.components.OpenFile_Receiver;
import com.dalvorio.components.PageOverlay;
import com.dalvorio.components.ScrollView2;
import com.dalvorio.components.TiltPageTurner;
import com.dalvorio.source.service.web.RequestCallback;
import com.dalvorio.source.service.web.utils.ReturnData;
import com.dalvorio.source.utils.EncodingDetect;
import com.dalvorio.staticlayout.HtmlTextUtil;
import com.dalvorio.staticlayout.Hyphenator;
import com.dalvorio.staticlayout.MRTextView;
import com.dalvorio.staticlayout.TextLayout;
import com.radaee.reader.PdfReader;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Timer;

/**
 * The reader. A plain text book is read in text blocks (AppConfig.textBlocks), any other book
 * through the BookBase that AppConfig.openBook gives, chapter by chapter. The block or chapter
 * being read is shown in an MRTextView inside a ScrollView2: a page is what the scroll view shows,
 * and turning a page scrolls to the first line the page could not show whole.
 */
public class ActivityTxt extends BaseActivity implements View.OnClickListener, View.OnTouchListener {
    /**
     * Set in onCreate and again in onResume. onDestroy clears it only while it still points at
     * this activity, so a newer reader that has taken over is not wiped.
     */
    public static ActivityTxt instance;
    /** A plain text book is cut at line ends into blocks of about this many characters. */
    static final int BLOCK_SIZE = 20000;
    /** The auto page turn (自动翻页, autoScrollMode) turns a page this often, in ms. */
    static final int AUTO_PAGE_TIME = 20000;

    /**
     * isPaused is true between onPause and onResume and makes reloadBookOnResume wait. menuVisible
     * records whether the top and bottom bars show, and it changes what taps, the volume keys,
     * Menu and Back do.
     */
    public boolean isPaused, isCurlMode, menuVisible, hasAnchorOffsets;
    /**
     * lastClickTime and startTime use the boot clock (elapsedRealtime). lastHealthRemindTime uses
     * wall-clock time, because checkHealthRemind compares it with System.currentTimeMillis.
     */
    public long lastClickTime, startTime, lastHealthRemindTime;
    public int colorScheme, chapterIndex5;
    /** Pages of the block or chapter shown; -1 until counted again. */
    public int chapterCount = -1;
    /**
     * Set on every ACTION_DOWN together with touchDownX.
     */
    public float touchStartX;
    /**
     * Both titles start as getBookName() when a book opens. currentHtml holds the raw chapter text
     * last handed to HtmlTextUtil, and is set for chapter books only.
     */
    public String bookTitle, bookTitle2, currentHtml, copiedText;
    /**
     * While this is non-null, checkHealthRemind shows no second reminder; onDestroy dismisses it.
     */
    public Dialog healthDialog;
    /** The headset plug reaches only receivers registered while running; it hands it on as message 2. */
    private final OpenFile_Receiver headsetReceiver = new OpenFile_Receiver();
    public ContentLay contentLayout;
    public ScrollView2 scrollView2;
    public MRTextView txtView;
    /**
     * Holds the bands of a search hit in page coordinates. scrollToPage clears them on every page
     * change, and markText adds new ones.
     */
    public PageOverlay overlay;
    /**
     * Draws the page turn animation between two screenshots of contentLayout.
     */
    public FlipImageView flipView;
    /** The animation of the page turn under way (flipMode, or edgeFlipMode for a swipe). */
    int flipType;
    /**
     * True only while the pageDown or pageUp call of a swipe runs, so flipShot picks edgeFlipMode
     * instead of flipMode.
     */
    boolean swiping;
    /**
     * isPdf() is decided only by this being non-null. It is made the first time a PDF opens and
     * closed in onDestroy.
     */
    public PdfReader pdfReader;
    /**
     * Registered with the accelerometer in onResume and removed by unregisterSensor; null means no
     * listener is registered.
     */
    TiltPageTurner tiltTurner;
    /** The speech engine that reads aloud (朗读), made at its first use. */
    TextToSpeech tts;
    public ArrayList<PrefChapters.ChapterItem> chapterList = new ArrayList<PrefChapters.ChapterItem>();

    /** The spacer under the right page of dual page mode, as txtCache under the left. */
    View txtCache2;
    /**
     * txtCache is a spacer that the layout listener in bindViews sizes to the scroll view's
     * height.
     */
    View txtCache, topLay, bottomLay, fontPanel, brightnessPanel, statusLay;
    TextView titleView, statusLeft, statusMiddle, statusRight, fontSizeView, chapterInfoView;
    /**
     * Refilled from scratch by updateReaderBarButtons.
     */
    LinearLayout barButtonsLay;
    SeekBar brightnessBar;
    /**
     * At most one such dialog exists at a time; null means none is shown.
     */
    ProgressDialog progressDlg;

    /**
     * Path of the open book. Lowercased, it is the key of the saved position in the POSITIONS
     * preferences.
     */
    String bookFile;
    /** The block (plain text) or chapter shown, and the first character of the page. */
    int unitIndex = -1, pagePosition;
    /** A position to show once the view has laid the text out: -1 none, Integer.MAX_VALUE the last page. */
    int pendingPosition = -1;
    /**
     * Set by reloadBookOnResume while paused; onResume then reloads and clears it.
     */
    boolean reloadPending;
    /**
     * Start of the reading time not yet stored. saveProgress adds the time since then to the day
     * statistics and resets it.
     */
    long sessionStart;
    /**
     * Where the current touch went down; onTouch measures taps and swipes from here.
     */
    float touchDownX, touchDownY;

    /**
     * Bound to the main looper, so messages posted from receivers, timers or other threads run on
     * the UI thread and may touch views.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Messages still queued when the activity finishes are dropped; onDestroy also removes
            // them all.
            if (isFinishing()) return;
            // 1: a media button's key code, 2: the headset was plugged in or out (state 1 or 0)
            if (msg.what == 1) {
                // obj carries the key code boxed as an Integer.
                int key = (Integer) msg.obj;
                if (key == KeyEvent.KEYCODE_MEDIA_PREVIOUS || key == KeyEvent.KEYCODE_MEDIA_REWIND) pageUp();
                else if (key == KeyEvent.KEYCODE_MEDIA_NEXT || key == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD
                        || key == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || key == KeyEvent.KEYCODE_HEADSETHOOK) pageDown();
            }
            // Only an unplug (state 0) acts, and it stops reading aloud; a plug-in changes
            // nothing.
            if (msg.what == 2 && (Integer) msg.obj == 0) readAloud(false);
            // 5: the auto page turn's time is up: the page turns on, until the book's end
            if (msg.what == 5 && AppConfig.autoScrollMode) {
                // The position before the turn tells whether pageDown moved. At the book's end it
                // shows a toast and the position stays the same, for example 5000 before and
                // after, so the mode switches itself off and no further message is queued.
                long at = getReadPosition();
                pageDown();
                AppConfig.autoScrollMode = getReadPosition() != at;
                // Re-armed after each turn, so pages turn every AUTO_PAGE_TIME (20 s) until the
                // mode is stopped or the end is reached.
                if (AppConfig.autoScrollMode) sendEmptyMessageDelayed(5, AUTO_PAGE_TIME);
            }
            // 4: the keep-awake time after the last touch or key is over
            if (msg.what == 4) getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // 3: the clock of the status bar, once a minute
            if (msg.what == 3) {
                // Called with 0 so the texts are set now rather than queued again.
                updateStatusBar(0);
                checkHealthRemind();
                // Dropping any queued tick before adding the new one keeps exactly one pending,
                // even after updateStatusBar(delay) or onCreate queued their own.
                removeMessages(3);
                sendEmptyMessageDelayed(3, 60000);
            }
        }
    };

    /**
     * Hands out the handler whose messages 1 and 2 carry media keys and headset state.
     */
    public Handler getUiKeyHandler() {
        return uiHandler;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The static references are set before any view work, so code that reaches the reader
        // through them during setup finds this instance.
        instance = this;
        AppConfig.reader = this;
        // Both clocks start at the same moment on the boot clock.
        startTime = sessionStart = SystemClock.elapsedRealtime();
        lastHealthRemindTime = System.currentTimeMillis();
        setContentView(R.layout.txt_reader);
        // Must follow setContentView, since it looks the views up in the inflated layout.
        bindViews();
        // Latin words crossing the line end break at the points of the patterns the app ships (hyphenation/en)
        Hyphenator.getInstance().setLanguage("en");
        // Also calls onUserInteraction, which starts the keep-awake timer.
        applyWindowOptions();
        updateReaderBarButtons();
        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));

        Intent intent = getIntent();
        // The book comes from the bookFile extra, else from online_book, else from the last file
        // opened.
        String file = intent.getStringExtra("bookFile");
        if (file == null) file = intent.getStringExtra("online_book");
        if (file == null) file = AppConfig.lastFile;
        // -1 tells openBook to restore the saved place instead of using chapter and position.
        int chapter = intent.getIntExtra("chapter", -1);
        long position = intent.getLongExtra("position", 0);
        // openBook has already shown why it failed; the activity ends so no empty reader is left.
        if (!openBook(file, chapter, position)) finish();
    }

    /**
     * Looks the views up and publishes the text views, scroll views and overlay through AppConfig.
     * It also wires the touch, click, long click, layout and seek bar listeners.
     */
    private void bindViews() {
        contentLayout = (ContentLay) findViewById(R.id.contentLay);
        scrollView2 = (ScrollView2) findViewById(R.id.txtScroll);
        txtView = (MRTextView) findViewById(R.id.txtView);
        txtCache = findViewById(R.id.txtCache);
        overlay = (PageOverlay) findViewById(R.id.overlay);
        flipView = (FlipImageView) findViewById(R.id.flipView);
        topLay = findViewById(R.id.topLay);
        bottomLay = findViewById(R.id.bottomLay);
        fontPanel = findViewById(R.id.fontPanel);
        brightnessPanel = findViewById(R.id.brightnessPanel);
        statusLay = findViewById(R.id.statusLay);
        titleView = (TextView) findViewById(R.id.titleTv);
        statusLeft = (TextView) findViewById(R.id.statusLeft);
        statusMiddle = (TextView) findViewById(R.id.statusMiddle);
        statusRight = (TextView) findViewById(R.id.statusRight);
        fontSizeView = (TextView) findViewById(R.id.fontSizeTv);
        chapterInfoView = (TextView) findViewById(R.id.chapterInfoTv);
        barButtonsLay = (LinearLayout) findViewById(R.id.barButtonsLay);
        brightnessBar = (SeekBar) findViewById(R.id.brightnessBar);

        txtView.standalone = false;
        // These AppConfig fields are how other code reaches the text views; onDestroy sets them to
        // null again.
        AppConfig.mainTextView = AppConfig.primaryTextView = AppConfig.primaryView = txtView;
        AppConfig.secondaryView = (MRTextView) findViewById(R.id.txtView2);
        AppConfig.contentLayout = contentLayout;
        AppConfig.primaryScrollView = scrollView2;
        AppConfig.secondaryScrollView = findViewById(R.id.txtScroll2);
        // The right page sends its touches to onTouch too, so taps and swipes act the same on both
        // pages.
        AppConfig.secondaryScrollView.setOnTouchListener(this);
        AppConfig.secondaryView.standalone = false;
        txtCache2 = findViewById(R.id.txtCache2);
        AppConfig.txtCache = txtCache;
        AppConfig.overlayView = overlay;

        scrollView2.setOnTouchListener(this);
        // Runs after every layout pass, including those that follow setText and style changes.
        // That is the moment a pending position can finally be shown.
        txtView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // the spacer lets the last page scroll to the top of the page
                if (txtCache.getLayoutParams().height != scrollView2.getHeight()) AppConfig.setViewHeight(txtCache, scrollView2.getHeight());
                if (txtCache2.getLayoutParams().height != scrollView2.getHeight()) AppConfig.setViewHeight(txtCache2, scrollView2.getHeight());
                // The position is placed first, then the right page, which is placed from the left
                // page's new top.
                showPendingPosition();
                showRightPage();
            }
        });
        // These all go to onClick.
        int[] clickIds = {R.id.backB, R.id.bookmarkB, R.id.optionsB, R.id.prevChapterB, R.id.nextChapterB, R.id.nightB,
                R.id.fontMinusB, R.id.fontPlusB, R.id.spaceMinusB, R.id.spacePlusB, R.id.marginMinusB, R.id.marginPlusB,
                R.id.fontColorB, R.id.bgColorB, R.id.fontNameB, R.id.statusLeft, R.id.statusMiddle, R.id.statusRight};
        for (int id : clickIds) findViewById(id).setOnClickListener(this);
        // A long press runs the second set of status bar codes (statusBarClick…2); a plain click
        // runs the first set in onClick.
        View.OnLongClickListener statusLong = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Any view other than the left and middle items counts as the right one.
                runMenuAction(v == statusLeft ? AppConfig.statusBarClickLeft2 : v == statusMiddle ? AppConfig.statusBarClickMiddle2 : AppConfig.statusBarClickRight2);
                return true;
            }
        };
        statusLeft.setOnLongClickListener(statusLong);
        statusMiddle.setOnLongClickListener(statusLong);
        statusRight.setOnLongClickListener(statusLong);
        brightnessBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only moves by the user change the brightness. setProgress from doBarButton is
                // not from the user, so it does not write back.
                if (fromUser) {
                    AppConfig.brightness = progress;
                    applyWindowOptions();
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    // ---------------------------------------------------------------- opening a book

    /**
     * Opens the book at the given chapter (-1: where it was left) and position. A book that is
     * missing or cannot be read gives a message and false.
     */
    boolean openBook(String file, int chapter, long position) {
        // A null path and a path that does not exist both end here.
        if (file == null || !FileUtils2.fileExists(file)) {
            FileUtils2.showToast(this, getString(R.string.filename) + " \"" + file + "\" " + getString(R.string.not_exists));
            return false;
        }
        // Per-book state in AppConfig is reset before the new book's state is set.
        AppConfig.resetBookState();
        // One path serves as last file, current file and book id; bookmarks and notes are filed
        // under the id.
        AppConfig.lastFile = AppConfig.currentFile = AppConfig.currentBookId = bookFile = file;
        // currentBook stays null for plain text and PDF books. Everywhere below, currentBook ==
        // null means positions are offsets into the whole text (or PDF pages) rather than into a
        // chapter.
        AppConfig.currentBook = null;
        try {
            if (AppConfig.getBookType(file) == AppConfig.TYPE_PDF) {
                openPdf(file);
            } else if (AppConfig.getBookType(file) == AppConfig.TYPE_TXT || AppConfig.getBookType(file) == AppConfig.TYPE_OTHER) {
                // TYPE_OTHER is read as plain text too.
                loadText(file);
            } else {
                BookBase book = AppConfig.openBook(file);
                // A book that opens but has no chapters also fails. The message is its
                // errorMessage, else its error, else book_no_chapters.
                if (book == null || !book.isLoaded() || book.getChapters().size() == 0)
                    throw new Exception(book != null && book.errorMessage != null ? book.errorMessage
                            : book != null && book.error != null ? book.error : getString(R.string.book_no_chapters));
                AppConfig.currentBook = book;
            }
        } catch (Throwable e) {
            // Catching Throwable also turns an Error raised while reading, such as running out of
            // memory on a huge file, into a toast.
            AppConfig.logError(e);
            FileUtils2.showToast(this, getString(R.string.error) + ": " + AppConfig.getErrorMessage(e));
            // onCreate falls back to lastFile, so clearing it keeps the next start from trying
            // this book again.
            AppConfig.lastFile = "";
            return false;
        }
        bookTitle = bookTitle2 = getBookName();
        titleView.setText(bookTitle);
        AppConfig.addRecentFile(file);
        AppConfig.loadBookmarks(file);

        int unit;
        long pos;
        // An explicit chapter from the caller wins over the saved place.
        if (chapter >= 0) {
            unit = chapter;
            pos = position;
        } else {
            // positions10: "chapter@split#position:percent"
            String saved = getSharedPreferences(AppConfig.POSITIONS, 0).getString(file.toLowerCase(), "0@0#0:0%");
            // The unit is taken from the whole saved string and the position from the part after
            // '#'; for "3@0#1520:12.5%" these are "3@0#1520:12.5%" and "1520:12.5%". Plain text
            // books are saved as unit 0 with a whole-text offset.
            unit = AppConfig.parseInt(saved);
            pos = saved.indexOf('#') == -1 ? 0 : AppConfig.parseInt(saved.substring(saved.indexOf('#') + 1));
        }
        // For plain text and PDF, a unit above 0 with position 0 means the start of that block.
        // Otherwise pos is the whole-text offset, so 45000 lands in the block holding character
        // 45000. Chapter books clamp the unit, so saved chapter 12 in a book that now has 10
        // chapters opens chapter 9.
        if (AppConfig.currentBook == null) gotoTextPosition(unit > 0 && pos == 0 ? AppConfig.getBlockStart(unit) : pos);
        else showUnit(Math.max(0, Math.min(unit, getUnitCount() - 1)), (int) pos);
        // Runs after the unit is shown. It sets pendingPosition only when none is waiting, so the
        // place just requested is kept.
        applyTextStyle(false);
        // Starts the once-a-minute clock tick (message 3).
        uiHandler.sendEmptyMessage(3);
        return true;
    }

    /** A PDF shows in the PDF view over the text view, a page a unit; a file it cannot open gives the document's error code. */
    private void openPdf(String file) throws Exception {
        // The PDF view is made once and reused for later PDFs.
        if (pdfReader == null) {
            pdfReader = new PdfReader(this);
            // Its touches go to onTouch, like the text pages.
            pdfReader.pdfView.setOnTouchListener(this);
            ((ViewGroup) scrollView2.getParent()).addView(pdfReader.pdfView, 1);
        }
        // Any result other than 0 is an error code and goes into the message; openBook catches the
        // exception.
        int result = pdfReader.open(file);
        if (result != 0) throw new Exception(getString(R.string.pdf_open_error) + " (" + result + ")");
    }

    /** Reads a text file in the charset EncodingDetect finds, and cuts it into blocks at line ends. */
    private void loadText(String file) throws Exception {
        // The whole file is read into memory before it is split.
        byte[] data;
        InputStream is = new FileInputStream(file);
        try {
            data = FileUtils2.readBytes(is);
        } finally {
            // Closed even when reading throws.
            is.close();
        }
        // A null result becomes an IOException naming the file, which openBook reports.
        if (data == null) throw new java.io.IOException(file);
        String charset = EncodingDetect.getJavaEncode(data);
        // ASCII is read as UTF-8, which holds it and also what the examined part did not show
        if ("ASCII".equals(charset)) charset = "UTF-8";
        // The charset found is kept in AppConfig for other code.
        AppConfig.currentEncoding = charset;
        String text = new String(data, charset);
        // A leading byte order mark is dropped so it does not show as text.
        if (text.length() > 0 && text.charAt(0) == '\ufeff') text = text.substring(1);
        // CRLF and lone CR line ends become '\n', so every block ends at the same kind of break
        // and '\r' never shows.
        text = text.replace("\r\n", "\n").replace('\r', '\n');
        // Each block takes BLOCK_SIZE characters and then runs on to the next '\n'. With 50,000
        // characters and a newline at 20,037, block 0 is [0, 20038); block 1 starts at 20038 and
        // runs past 40038 to its next newline; a block reaching the end takes the rest. Text with
        // no newline after the cut stays in one block.
        for (int start = 0; start < text.length(); ) {
            int end = Math.min(start + BLOCK_SIZE, text.length());
            int nl = text.indexOf('\n', end);
            end = end == text.length() || nl == -1 ? text.length() : nl + 1;
            AppConfig.textBlocks.add(text.substring(start, end));
            start = end;
        }
        // An empty file still gives one empty block, so unit 0 exists.
        if (AppConfig.textBlocks.isEmpty()) AppConfig.textBlocks.add("");
    }

    /**
     * The book's own name when it has one, else the name taken from the path; "" when no book is
     * open.
     */
    public String getBookName() {
        if (AppConfig.currentBook != null && !TextUtils.isEmpty(AppConfig.currentBook.getBookName()))
            return AppConfig.currentBook.getBookName();
        return bookFile == null ? "" : AppConfig.getBookNameFromPath(bookFile);
    }

    /** A book of a web site (a store book). */
    public boolean isStoreBook() {
        return AppConfig.currentBook != null && AppConfig.currentBook.site != null;
    }

    public boolean isPdf() {
        return pdfReader != null;
    }

    /** Only the PDF view lays out natively; text is laid out by MRTextView. */
    public boolean canUseNativeLayout() {
        return isPdf();
    }

    /**
     * PDF pages, text blocks or chapters, matching what showUnit takes as index.
     */
    int getUnitCount() {
        if (isPdf()) return pdfReader.pdfView.getPageCount();
        return AppConfig.currentBook == null ? AppConfig.textBlocks.size() : AppConfig.currentBook.getChapters().size();
    }

    /** Shows a block or chapter with the page at the given character (Integer.MAX_VALUE: its last page). */
    void showUnit(int index, int position) {
        // A PDF page needs no text layout, and pendingPosition is left alone.
        if (isPdf()) {
            unitIndex = index;
            pdfReader.pdfView.gotoPage(index);
            updateStatusBar(0);
            return;
        }
        // The same index keeps the laid-out text, so a turn or jump inside the unit only moves the
        // page.
        if (index != unitIndex) {
            unitIndex = index;
            CharSequence text;
            if (AppConfig.currentBook == null) {
                text = AppConfig.getBlockText(index);
            } else {
                BookBase.Chapter ch = AppConfig.currentBook.getChapters().get(index);
                currentHtml = AppConfig.currentBook.getChapterText(index);
                // A web chapter still being fetched shows its placeholder now; loadWebChapter
                // shows the real text once it comes.
                if (AppConfig.currentBook instanceof WebBook && WebBook.isLoadingText(ch, currentHtml, true)) loadWebChapter(index, position);
                // With HTML layout the chapter keeps its markup as spans; otherwise it is
                // flattened to plain text.
                text = AppConfig.useHtmlLayout() ? HtmlTextUtil.fromHtml(currentHtml) : HtmlTextUtil.htmlToText(currentHtml);
                // realSize records the length actually shown.
                ch.realSize = text.length();
                // Three AppConfig chapter fields are kept equal, for code that reads any of them.
                AppConfig.chapterIndex = AppConfig.currentChapter = AppConfig.currentChapterIndex2 = index;
            }
            // The new text has no counted pages yet. The scroll goes back to 0 so the old offset
            // does not land in the middle of the new text.
            chapterCount = -1;
            scrollView2.scrollTo(0, 0);
            txtView.setText(text);
            // The layout comes later, which is why the position waits in pendingPosition.
            txtView.requestLayout();
        }
        // Tried at once; if the text is not laid out yet, the layout listener in bindViews tries
        // again.
        pendingPosition = position;
        showPendingPosition();
    }

    /** Shows the plain text page holding the character at the given offset of the whole text; in a PDF the position is the page. */
    void gotoTextPosition(long position) {
        if (isPdf()) {
            // For a PDF the position is a page number, held within the last page.
            showUnit((int) Math.min(position, getUnitCount() - 1), 0);
            return;
        }
        int block = 0;
        while (block < AppConfig.textBlocks.size() - 1 && AppConfig.getBlockStart(block + 1) <= position) block++;
        showUnit(block, (int) (position - AppConfig.getBlockStart(block)));
    }

    /** Once the text is laid out, scrolls to the line of the pending position. */
    void showPendingPosition() {
        TextLayout layout = txtView.getLayout();
        // Waits while nothing is pending, while the layout or the scroll view's size is missing,
        // or while text is set but has no lines yet. Empty text with no lines passes and shows the
        // top.
        if (pendingPosition < 0 || layout == null || scrollView2.getHeight() == 0 || txtView.getText().length() > 0 && layout.getLineCount() == 0)
            return;
        int top;
        // Integer.MAX_VALUE asks for the last page: spreads are walked from the top, and the last
        // one starting inside the text is kept.
        if (pendingPosition == Integer.MAX_VALUE) {
            top = 0;
            // Example: in a 3000 px layout whose spreads start at 980, 1960 and 2940, the next
            // step returns 3000, so the loop keeps 2940.
            for (int next = nextSpreadTop(0); next < layout.getLayoutHeight(); next = nextSpreadTop(next)) top = next;
        } else {
            // An offset past the end of the text is held to its length, landing on the last line.
            top = layout.getLineTop(layout.getLineForOffset(Math.min(pendingPosition, txtView.getText().length())));
        }
        // Cleared before the scroll so speakPage and markText, which wait on it, can carry on.
        pendingPosition = -1;
        scrollToPage(top);
    }

    private int getPageHeight() {
        // The height the text gets inside the scroll view's padding.
        return scrollView2.getHeight() - scrollView2.getPaddingTop() - scrollView2.getPaddingBottom();
    }

    private int getPageTop() {
        // The scroll measured from the text view's top, which is the y of the page in layout
        // coordinates.
        return scrollView2.getScrollY() - txtView.getTop();
    }

    /** The top of the page after the one starting at top: the first line that page shows only in part, or not at all. */
    int nextPageTop(int top) {
        TextLayout layout = txtView.getLayout();
        int bottom = top + getPageHeight();
        // At the last page the layout's height comes back, which callers take to mean there is no
        // page after this one.
        if (bottom >= layout.getLayoutHeight()) return layout.getLayoutHeight();
        int line = layout.getLineForVertical(bottom);
        int lineTop = layout.getLineTop(line);
        // a line that the page cut through starts the next page, unless it is the page's only line
        if (lineTop > top && (lineTop == bottom || layout.getLineBottom(line) > bottom)) return lineTop;
        // When a single line is taller than the page (its top equals top), its bottom is used, so
        // paging always moves forward.
        return layout.getLineBottom(line);
    }

    /** Dual page mode: the bar's 双页模式 (dualPageEnabled) while the options' 使用双页模式 (dualPageMode) is on. */
    boolean isDualPage() {
        // PDFs never show two pages.
        return AppConfig.dualPageMode && AppConfig.isDualPage() && !isPdf();
    }

    /** The top of the page after the pages shown from top: two pages on in dual page mode. */
    int nextSpreadTop(int top) {
        // Dual page mode calls nextPageTop twice, skipping the right page.
        return isDualPage() ? nextPageTop(nextPageTop(top)) : nextPageTop(top);
    }

    /** In dual page mode the right page shows the page after the left one, in a view that shares the left's layout. */
    void showRightPage() {
        View right = AppConfig.secondaryScrollView;
        // Visibility follows the mode even before the text is laid out.
        right.setVisibility(isDualPage() ? View.VISIBLE : View.GONE);
        if (!isDualPage() || txtView.getLayout() == null) return;
        // When the right view's layout is not the left's, its layouts are cleared and laid out
        // again, so both views show the same lines.
        if (AppConfig.secondaryView.getLayout() != txtView.getLayout()) {
            AppConfig.secondaryView.clearLayouts();
            AppConfig.secondaryView.requestLayout();
        }
        // The right page starts where the left page ends, shifted by the view's own top in its
        // scroll view.
        right.scrollTo(0, nextPageTop(getPageTop()) + AppConfig.secondaryView.getTop());
        AppConfig.secondaryView.invalidate();
    }

    private void scrollToPage(int top) {
        // Adding txtView.getTop() turns the layout y into the scroll view's y.
        scrollView2.scrollTo(0, top + txtView.getTop());
        // Search marks belong to one page and are dropped on every change.
        overlay.items.clear();
        overlay.invalidate();
        TextLayout layout = txtView.getLayout();
        // The page's first character is the start of the line at its top; it is 0 when there are
        // no lines.
        pagePosition = layout == null || layout.getLineCount() == 0 ? 0 : layout.getLineStart(layout.getLineForVertical(top));
        // For chapter books the chapter's start is taken off again, leaving the offset inside the
        // chapter; for plain text the whole-text offset stays.
        AppConfig.currentPosition = getReadPosition() - (AppConfig.currentBook == null ? 0 : AppConfig.currentBook.getChapterStart(unitIndex));
        if (AppConfig.currentBook == null) {
            // Plain text chapters are found from the position each time, since blocks do not
            // follow chapters.
            AppConfig.chapterIndex = AppConfig.findChapterIndex(AppConfig.currentPosition, null, null);
        }
        txtView.invalidate();
        showRightPage();
        updateStatusBar(0);
    }

    // ---------------------------------------------------------------- paging

    public void pageDown() {
        // PDF pages turn one unit at a time, without the flip animation.
        if (isPdf() && unitIndex < getUnitCount() - 1) {
            showUnit(unitIndex + 1, 0);
            return;
        }
        TextLayout layout = txtView.getLayout();
        if (layout == null) return;
        // Screenshot of the page before the turn; it is null when the mode has no animation.
        Bitmap before = flipShot();
        int next = nextSpreadTop(getPageTop());
        // A top below the layout's height means there is another page in this unit.
        if (next < layout.getLayoutHeight()) {
            scrollToPage(next);
        } else if (unitIndex < getUnitCount() - 1) {
            // Otherwise the next unit opens at its start.
            showUnit(unitIndex + 1, 0);
        } else {
            // At the book's end there is nothing to animate.
            before = null;
            FileUtils2.showToast(this, getString(R.string.book_end));
        }
        startFlip(true, before);
        if (AppConfig.soundEnabled) AppConfig.applySoundSettings(this);
        // Recorded after every turn.
        lastClickTime = SystemClock.elapsedRealtime();
    }

    /**
     * Mirrors pageDown in the other direction.
     */
    public void pageUp() {
        if (isPdf() && unitIndex > 0) {
            showUnit(unitIndex - 1, 0);
            return;
        }
        TextLayout layout = txtView.getLayout();
        if (layout == null) return;
        Bitmap before = flipShot();
        int top = getPageTop();
        // A top above 0 means the page before is in this unit.
        if (top > 0) {
            // the page before is the last one whose next page starts here or later
            int prev = 0;
            // Page tops are found again from the top, since they depend on where the lines fall.
            // With spreads at 0, 980 and 1960 and the page at 1960, the loop stops at 980.
            for (int next = nextSpreadTop(0); next < top; next = nextSpreadTop(next)) prev = next;
            scrollToPage(prev);
        } else if (unitIndex > 0) {
            // At a unit's first page, the unit before opens at its last page (Integer.MAX_VALUE).
            showUnit(unitIndex - 1, Integer.MAX_VALUE);
        } else {
            before = null;
            FileUtils2.showToast(this, getString(R.string.book_start));
        }
        startFlip(false, before);
        if (AppConfig.soundEnabled) AppConfig.applySoundSettings(this);
        lastClickTime = SystemClock.elapsedRealtime();
    }

    /** The page before a turn, when the options animate turns the flip view draws (3 slide, 5 fade, 6 cover). */
    private Bitmap flipShot() {
        // Also stores the mode in flipType, which startFlip passes to the flip view.
        int m = flipType = swiping ? AppConfig.edgeFlipMode : AppConfig.flipMode;
        // Only modes 3, 5 and 6 are drawn from screenshots. A zero width means nothing is laid out
        // to capture.
        return (m == 3 || m == 5 || m == 6) && contentLayout.getWidth() > 0 ? captureScreenshot(false, false) : null;
    }

    /** Shows the turn from the page before to the page now over the page. */
    private void startFlip(boolean down, Bitmap before) {
        // No before picture means there was no turn or no such animation.
        if (before == null) return;
        flipView.setBitmap1(before);
        // The after picture is taken once the new page is in place.
        flipView.setBitmap2(captureScreenshot(false, false));
        contentLayout.setAnimationState(true);
        flipView.startFlip(down, flipType, null);
    }

    /** Jumps to a chapter (of the chapter list, for a plain text book one of AppConfig.getTextChapters()) or a stored place. */
    void gotoChapter(int chapter, int split, long position, boolean chapterStart) {
        if (AppConfig.currentBook == null) {
            ArrayList<AppConfig.TextChapter> chapters = AppConfig.getTextChapters();
            // With chapterStart, the text chapter's own position is used, else the given
            // whole-text position. A chapter number past the list also falls back to the position.
            gotoTextPosition(chapterStart && chapter < chapters.size() ? chapters.get(chapter).position : position);
        } else if (chapter >= 0 && chapter < getUnitCount()) {
            // Chapters out of range are ignored; chapterStart opens the chapter at 0.
            showUnit(chapter, chapterStart ? 0 : (int) position);
        }
    }

    /** Where the page starts: in the whole text for a plain text book, else from the start of the book. */
    public long getReadPosition() {
        // 0 before any unit is shown; for a PDF, the page index.
        if (unitIndex < 0 || isPdf()) return Math.max(unitIndex, 0);
        // Example: block 2 starting at 40060 with the page at offset 500 gives 40560.
        if (AppConfig.currentBook == null) return AppConfig.getBlockStart(unitIndex) + pagePosition;
        return AppConfig.currentBook.getChapterStart(unitIndex) + pagePosition;
    }

    public String getProgressText2() {
        // The total matches the kind of position: pages, whole-text length, or the book's total
        // length.
        long total = isPdf() ? getUnitCount() : AppConfig.currentBook == null ? AppConfig.getTotalLength() : AppConfig.currentBook.getTotalLength();
        return FileUtils2.formatPercent(getReadPosition(), total);
    }

    /** The text of the page shown. */
    public String getText2() {
        TextLayout layout = txtView.getLayout();
        if (layout == null || layout.getLineCount() == 0) return "";
        // The last line of the page, or of both pages in dual mode, is the one just above the next
        // spread's top, for example at y 979 when the next spread starts at 980.
        int last = layout.getLineForVertical(nextSpreadTop(getPageTop()) - 1);
        // Math.max keeps the range from turning round when that line ends before pagePosition.
        return txtView.getText().subSequence(pagePosition, Math.max(pagePosition, layout.getLineEnd(last))).toString();
    }

    /** Stores where the book is read (positions10), the recent list and the reading time of the session. */
    public void saveProgress(boolean commit) {
        // Nothing is saved before a book and a unit are shown.
        if (bookFile == null || unitIndex < 0) return;
        // Chapter books store "7@0#1200:…" (chapter 7, offset 1200). Plain text stores
        // "0@0#40560:…" with the whole-text offset. This is the form openBook reads back.
        String value = (AppConfig.currentBook == null ? 0 : unitIndex) + "@0#" + (AppConfig.currentBook == null ? getReadPosition() : pagePosition)
                + ":" + getProgressText2();
        SharedPreferences.Editor editor = getSharedPreferences(AppConfig.POSITIONS, 0).edit().putString(bookFile.toLowerCase(), value);
        // commit writes at once; apply writes in the background, which is what onPause uses.
        if (commit) editor.commit();
        else editor.apply();
        AppConfig.lastFile = bookFile;
        AppConfig.saveOptions(commit);
        // The session's time is added to today's statistics and the clock restarted, so the same
        // minutes are not counted again.
        long readTime = SystemClock.elapsedRealtime() - sessionStart;
        sessionStart = SystemClock.elapsedRealtime();
        BookDatabase.saveDayStat(bookFile, readTime, 0);
    }

    // ---------------------------------------------------------------- touch and keys

    public boolean onTouch(View v, MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // touchStartX gets the same value.
            touchDownX = touchStartX = ev.getX();
            touchDownY = ev.getY();
        }
        // Both deltas are taken on every event but used only on ACTION_UP.
        float dx = ev.getX() - touchDownX, dy = ev.getY() - touchDownY;
        // Less than 10 dp of movement counts as a tap or a long press.
        if (ev.getAction() == MotionEvent.ACTION_UP && Math.abs(dx) < AppConfig.dp(10) && Math.abs(dy) < AppConfig.dp(10)) {
            // A press held past the long press time adds a note. y is moved from the touched
            // view's scroll into scrollView2's, which matters when the touch was on the right
            // page.
            if (ev.getEventTime() - ev.getDownTime() >= android.view.ViewConfiguration.getLongPressTimeout()) addNote(ev.getY() + v.getScrollY() - scrollView2.getScrollY());
            else onTap(AppConfig.getTapZone(ev, false));
        } else if (ev.getAction() == MotionEvent.ACTION_UP && Math.abs(dx) > AppConfig.dp(40) && Math.abs(dx) > Math.abs(dy) * 2) {
            // a swipe across the page turns it, with the swipe's own animation (edgeFlipMode)
            swiping = true;
            // A swipe to the left (dx < 0) goes forward.
            if (dx < 0) pageDown();
            else pageUp();
            // Reset so later turns use flipMode again.
            swiping = false;
        } else if (ev.getAction() == MotionEvent.ACTION_UP && AppConfig.flipMode == 0 && !AppConfig.verticalSlideDisabled
                && Math.abs(dy) > AppConfig.dp(40) && Math.abs(dy) > Math.abs(dx) * 2) {
            // with no flip animation the page turns by sliding up or down (ReadingOptionsAct's "无 (上下滑动)")
            if (dy < 0) pageDown();
            else pageUp();
        }
        // the reader turns pages itself: the scroll view never scrolls by a drag
        return true;
    }

    /** A tap in the middle (anywhere, with tap paging off) shows or hides the menu; the sides turn the page as tapAction1-4 say (0 back, 1 forward). */
    void onTap(int zone) {
        // a tap stops the auto page turn and reading aloud
        if (AppConfig.autoScrollMode || AppConfig.ttsMode) {
            // Action 20 toggles the auto turn off and clears its queued message.
            if (AppConfig.autoScrollMode) runMenuAction(20);
            readAloud(false);
            return;
        }
        // With the menu shown, any tap hides it; the middle zone (0), or any tap while tap paging
        // is off, toggles it.
        if (menuVisible || zone == 0 || !AppConfig.pageTurnEnabled) {
            showMenu(!menuVisible);
            return;
        }
        // Zones 1–4 take tapAction1–4; any value other than 0 goes forward.
        int action = zone == 1 ? AppConfig.tapAction1 : zone == 2 ? AppConfig.tapAction2 : zone == 3 ? AppConfig.tapAction3 : AppConfig.tapAction4;
        if (action == 0) pageUp();
        else pageDown();
    }

    /** A touch at the left or right edge, where a swipe would go back instead of to the view. */
    public boolean isEdgeTouch(MotionEvent ev) {
        float x = getAbsoluteX(ev);
        // A touch within 20 dp of either screen edge.
        return x < AppConfig.dp(20) || x > AppConfig.getScreenWidth() - AppConfig.dp(20);
    }

    public float getAbsoluteX(MotionEvent ev) {
        // The raw x is on the screen, whichever view got the touch.
        return ev.getRawX();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The volume keys turn pages unless volumeKeyPaging is 15 or the menu is shown.
        boolean volume = keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP;
        if (volume && AppConfig.volumeKeyPaging != 15 && !menuVisible) {
            // volumeKeyPaging 1 turns forward with volume up
            boolean forward = (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) != (AppConfig.volumeKeyPaging == 1);
            // Example: with volumeKeyPaging 0, volume down gives true != false, so it goes
            // forward; with 1 it gives true != true, so it goes back.
            if (forward) pageDown();
            else pageUp();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_PAGE_DOWN || keyCode == KeyEvent.KEYCODE_SPACE) {
            pageDown();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_PAGE_UP) {
            pageUp();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            showMenu(!menuVisible);
            return true;
        }
        // Back closes the menu before it can close the reader.
        if (keyCode == KeyEvent.KEYCODE_BACK && menuVisible) {
            showMenu(false);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // the volume keys' own sound and panel stay away while they turn pages
        if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) && AppConfig.volumeKeyPaging != 15 && !menuVisible)
            return true;
        return super.onKeyUp(keyCode, event);
    }

    // ---------------------------------------------------------------- menu, tool bar and actions

    void showMenu(boolean show) {
        menuVisible = show;
        topLay.setVisibility(show ? View.VISIBLE : View.GONE);
        bottomLay.setVisibility(show ? View.VISIBLE : View.GONE);
        // Hiding the bars also closes the font and brightness panels.
        if (!show) {
            fontPanel.setVisibility(View.GONE);
            brightnessPanel.setVisibility(View.GONE);
        } else if (AppConfig.currentBook != null || !AppConfig.getTextChapters().isEmpty()) {
            // The chapter label shows only when there are chapters; the remaining time is added
            // here when it is not in the status bar.
            chapterInfoView.setText(getChapterTitle() + (AppConfig.showRemainingTime && !AppConfig.remainingTimeInStatusbar ? " " + getRemainingTimeText() : ""));
        }
    }

    String getChapterTitle() {
        // Expects unitIndex to be a valid chapter, which holds once a unit has been shown.
        if (AppConfig.currentBook != null) return AppConfig.currentBook.getChapters().get(unitIndex).title;
        ArrayList<AppConfig.TextChapter> chapters = AppConfig.getTextChapters();
        // Without text chapters, the book's name stands in.
        return chapters.isEmpty() ? getBookName() : chapters.get(AppConfig.chapterIndex).name;
    }

    /** The tool bar shows the buttons ticked in the order set by ReaderBar (configPath/readerbaricons). */
    public void updateReaderBarButtons() {
        // Rebuilt from scratch each time.
        barButtonsLay.removeAllViews();
        for (final ReaderBarItem item : ReaderBar.loadBarItems()) {
            if (!item.checked) continue;
            TextView b = new TextView(this);
            b.setText(ReaderBar.resolveButtonTitle(item.index, false));
            b.setCompoundDrawablesWithIntrinsicBounds(0, item.icon, 0, 0);
            b.setGravity(android.view.Gravity.CENTER);
            b.setTextSize(11);
            b.setTextColor(Color.WHITE);
            b.setTag(item.index);
            b.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    doBarButton(item.index);
                }
            });
            // Width 0 with weight 1 gives every button an equal share of the bar.
            barButtonsLay.addView(b, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
    }

    /**
     * Bar indexes: 0 chapter list, 1 font panel, 2 brightness panel, 3 dual pages, then menu
     * actions 18, 19, 20 and 11.
     */
    void doBarButton(int index) {
        switch (index) {
            case 0:
                showChapters(0);
                break;
            case 1:
                brightnessPanel.setVisibility(View.GONE);
                // Opening one panel closes the other.
                fontPanel.setVisibility(fontPanel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                fontSizeView.setText("" + (int) AppConfig.fontSize);
                break;
            case 2:
                fontPanel.setVisibility(View.GONE);
                brightnessPanel.setVisibility(brightnessPanel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                // A brightness below 0 follows the system and shows as 50 on the bar.
                brightnessBar.setProgress(AppConfig.brightness < 0 ? 50 : AppConfig.brightness);
                break;
            case 3:
                // applyTextStyle lays the text out again, so the second page appears or goes at
                // the same place.
                AppConfig.dualPageEnabled = !AppConfig.dualPageEnabled;
                updateReaderBarButtons();
                applyTextStyle(false);
                break;
            case 4:
                runMenuAction(18);
                break;
            case 5:
                runMenuAction(19);
                break;
            case 6:
                runMenuAction(20);
                break;
            case 7:
                runMenuAction(11);
                break;
        }
    }

    /**
     * The actions of the status bar clicks and the shake (StatusBarSettingsDialog's codes): 2 page
     * back, 3 page forward, 4 chapter back, 5 chapter forward, 6 chapters, 10 bookmark, 11 search,
     * 12 options, 13 day/night, 18 orientation, 19 reading aloud on or off, 20 auto page turn on or off; 15 nothing.
     */
    public void runMenuAction(int action) {
        switch (action) {
            case 2:
                pageUp();
                break;
            case 3:
                pageDown();
                break;
            case 4:
                gotoNearChapter(-1);
                break;
            case 5:
                gotoNearChapter(1);
                break;
            case 6:
                showChapters(0);
                break;
            case 10:
                // The bookmark's title is the progress in brackets followed by the book's name.
                addBookmark("(" + getProgressText2() + ") " + getBookName(), true, false);
                break;
            case 11:
                showSearch(null);
                break;
            case 12:
                startActivity(new Intent(this, ReadingOptionsAct.class));
                break;
            case 13:
                AppConfig.setNightMode(!AppConfig.nightMode);
                applyTextStyle(false);
                break;
            case 18:
                // Asks for code 1 when in landscape and 2 otherwise, flipping between the two.
                AppConfig.screenOrientation = AppConfig.isLandscape() ? 1 : 2;
                setRequestedOrientation(AppConfig.toActivityOrientation(AppConfig.screenOrientation));
                break;
            case 19:
                readAloud(!AppConfig.ttsMode);
                break;
            case 20:
                AppConfig.autoScrollMode = !AppConfig.autoScrollMode;
                // Any queued tick is dropped first, so toggling never leaves two in the queue.
                uiHandler.removeMessages(5);
                if (AppConfig.autoScrollMode) uiHandler.sendEmptyMessageDelayed(5, AUTO_PAGE_TIME);
                break;
        }
    }

    /** Reads the page aloud from its start (ttsMode) through the system's speech engine, turning the page when it is read, until the book's end; false stops it. */
    public void readAloud(boolean on) {
        AppConfig.ttsMode = on;
        // the pages turn on while the screen is off or another app is in front
        AppConfig.layoutWhilePaused = on;
        // Three cases: stop an engine that exists, speak with one that is ready, or create one and
        // speak once it is ready.
        if (!on && tts != null) tts.stop();
        else if (on && tts != null) speakPage();
        else if (on) {
            tts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
                public void onInit(int status) {
                    // If the engine fails to start, the mode is switched off.
                    if (status == TextToSpeech.SUCCESS) speakPage();
                    else readAloud(false);
                }
            });
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                public void onStart(String id) {
                }

                // the engine tells on its own thread
                public void onDone(String id) {
                    // Moved to the UI thread, since pageDown touches views.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // Nothing more is read if reading was stopped meanwhile or the
                            // activity is closing.
                            if (!AppConfig.ttsMode || isFinishing()) return;
                            long at = getReadPosition();
                            pageDown();
                            // A turn that did not move (the book's end) ends reading aloud;
                            // otherwise the new page is read.
                            if (getReadPosition() == at) readAloud(false);
                            else speakPage();
                        }
                    });
                }

                public void onError(String id) {
                    // An engine error only clears the flag; the engine is not stopped here.
                    AppConfig.ttsMode = false;
                }
            });
        }
    }

    private void speakPage() {
        // Right after a unit change the page is not placed yet, so getText2 would return the wrong
        // text; it retries every 50 ms until pendingPosition is cleared.
        if (AppConfig.ttsMode && pendingPosition >= 0) {
            // the block or chapter just shown is not on its page yet
            txtView.postDelayed(new Runnable() {
                public void run() {
                    speakPage();
                }
            }, 50);
            return;
        }
        // QUEUE_FLUSH drops anything still queued. The utterance id is what lets onDone report the
        // end of the page.
        if (AppConfig.ttsMode) tts.speak(getText2(), TextToSpeech.QUEUE_FLUSH, null, "page");
    }

    void gotoNearChapter(int step) {
        if (AppConfig.currentBook != null) {
            // For chapter books the step is one unit, and gotoChapter ignores indexes outside the
            // book.
            gotoChapter(unitIndex + step, 0, 0, true);
        } else if (!AppConfig.getTextChapters().isEmpty()) {
            // For plain text, the chapter holding the page is found, stepped, and used only when
            // it is within the list.
            int index = AppConfig.findChapterIndex(getReadPosition(), null, null) + step;
            if (index >= 0 && index < AppConfig.getTextChapters().size()) gotoChapter(index, 0, 0, true);
        }
        // the menu's chapter label follows the chapter now shown
        if (menuVisible) showMenu(true);
    }

    void showChapters(int page) {
        // The menu is hidden before the list opens.
        showMenu(false);
        new PrefChapters(this, page, new PrefChapters.ChapterListener() {
            public void onGetChapter(int chapter, int split, long position, boolean gotoPro) {
                gotoChapter(chapter, split, position, gotoPro);
            }
        }, false).show();
    }

    void showSearch(String key) {
        showMenu(false);
        new SearchDialog(this, new SearchDialog.OnResultClickListener() {
            public void onClick(int index) {
                SearchDialog.SearchResult2 r = SearchDialog.results.get(index);
                // Plain text hits carry whole-text offsets; chapter book hits carry an offset
                // within their chapter.
                if (AppConfig.currentBook == null) gotoTextPosition(r.start);
                else gotoChapter(r.chapter, r.splitIndex, r.start, false);
                // Runs after the jump, so unitIndex is the hit's block. A plain text hit at 40600
                // in the block starting at 40060 is marked from 540.
                markText(r.start - (AppConfig.currentBook == null ? AppConfig.getBlockStart(unitIndex) : 0), r.end - r.start);
            }
        }, key).show();
    }

    /** Marks the lines of text[start, start + length) of the block or chapter shown, once it is on the page. */
    void markText(final int start, final int length) {
        txtView.post(new Runnable() {
            // Up to 20 retries 50 ms apart, about one second, waiting for the text to be laid out
            // and placed.
            int tries;

            public void run() {
                TextLayout layout = txtView.getLayout();
                if (layout == null || pendingPosition >= 0) {
                    if (tries++ < 20) txtView.postDelayed(this, 50);
                    return;
                }
                int top = getPageTop();
                // Every line from the one holding start to the one holding its end gets a band
                // across the overlay, with y taken relative to the page.
                for (int line = layout.getLineForOffset(start); line <= layout.getLineForOffset(start + length); line++)
                    overlay.items.add(new RectF(0, layout.getLineTop(line) - top, overlay.getWidth(), layout.getLineBottom(line) - top));
                overlay.invalidate();
            }
        });
    }

    /** Adds a bookmark at the page shown; an empty title is refused. */
    public void addBookmark(String title, boolean showToast, boolean silent) {
        if (title == null || title.trim().length() == 0) {
            FileUtils2.showToast(this, getString(R.string.bookmark_name_empty));
            return;
        }
        AppConfig.BookmarkEntry e = new AppConfig.BookmarkEntry();
        e.bookId = AppConfig.currentBookId;
        e.title = title.trim();
        // Plain text bookmarks keep the whole-text offset and the chapter found from it; chapter
        // books keep the unit and the offset within it.
        e.chapterIndex = AppConfig.currentBook == null ? AppConfig.findChapterIndex(getReadPosition(), null, null) : unitIndex;
        e.position = AppConfig.currentBook == null ? getReadPosition() : pagePosition;
        e.time = System.currentTimeMillis();
        e.color = AppConfig.bookmarkNoColor ? 0 : AppConfig.bookmarkColor;
        // Store books also keep their site's tag.
        if (isStoreBook()) e.siteTag = AppConfig.currentBook.site.siteTag;
        BookDatabase.saveBookmarkEntry(e);
        // Reloaded so the list in memory holds the new entry.
        AppConfig.loadBookmarks(AppConfig.currentBookId);
        AppConfig.dataChanged = true;
        if (showToast && !silent) FileUtils2.showToast(this, getString(R.string.bookmark_added) + ": " + e.title);
    }

    /** Where a stored note starts in the block or chapter shown; -1 when it is not in it. TextLayout marks the note there. */
    public int getNoteStart(BookDatabase.Bookmark note) {
        if (unitIndex < 0 || AppConfig.currentBook != null && note.chapterIndex != unitIndex) return -1;
        // Plain text notes keep whole-text offsets, which are turned into offsets in the block. A
        // note at 40600 in the block starting at 40060 is at 540; a note in another block falls
        // outside [0, length) and gives -1.
        long at = note.position - (AppConfig.currentBook == null ? AppConfig.getBlockStart(unitIndex) : 0);
        return at < 0 || at >= txtView.getText().length() ? -1 : (int) at;
    }

    /** A long press marks the line under it; the note written in NoteEditDialog is kept with it. */
    void addNote(float y) {
        TextLayout layout = txtView.getLayout();
        if (layout == null || layout.getLineCount() == 0) return;
        // The press's y plus the page top, less the top padding, gives the y in the layout.
        int line = layout.getLineForVertical(getPageTop() + (int) y - scrollView2.getPaddingTop());
        // The whole line under the press becomes the marked text.
        final String marked = txtView.getText().subSequence(layout.getLineStart(line), layout.getLineEnd(line)).toString().trim();
        final BookDatabase.Bookmark note = new BookDatabase.Bookmark();
        // Stored the way getNoteStart reads it back: a whole-text offset for plain text, an offset
        // in the chapter otherwise.
        note.position = (AppConfig.currentBook == null ? AppConfig.getBlockStart(unitIndex) : 0) + layout.getLineStart(line);
        note.chapterIndex = AppConfig.currentBook == null ? AppConfig.findChapterIndex(note.position, null, null) : unitIndex;
        note.color = AppConfig.highlightColor;
        note.bgColor = AppConfig.highlightColor;
        new NoteEditDialog(this, note, false, new NoteEditDialog.AfterEditNoteListener() {
            public void AfterEditNote(int action, String noteTxt) {
                // Only a save keeps the note.
                if (action != NoteEditDialog.ACTION_SAVE) return;
                note.noteText = noteTxt;
                note.text = marked;
                AppConfig.saveNote(note);
                // Redrawn so the new mark shows.
                txtView.invalidate();
            }
        }).show();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.backB) finish();
        else if (id == R.id.bookmarkB) runMenuAction(10);
        else if (id == R.id.optionsB) runMenuAction(12);
        else if (id == R.id.prevChapterB) gotoNearChapter(-1);
        else if (id == R.id.nextChapterB) gotoNearChapter(1);
        else if (id == R.id.nightB) runMenuAction(13);
        else if (id == R.id.fontMinusB || id == R.id.fontPlusB) {
            // The font size steps by 1 within 8–60.
            AppConfig.fontSize = Math.max(8, Math.min(60, AppConfig.fontSize + (id == R.id.fontPlusB ? 1 : -1)));
            fontSizeView.setText("" + (int) AppConfig.fontSize);
            applyTextStyle(false);
        } else if (id == R.id.spaceMinusB || id == R.id.spacePlusB) {
            // The line space steps by 2 within 0–30.
            AppConfig.lineSpace = Math.max(0, Math.min(30, AppConfig.lineSpace + (id == R.id.spacePlusB ? 2 : -2)));
            applyTextStyle(false);
        } else if (id == R.id.marginMinusB || id == R.id.marginPlusB) {
            // The margin steps by 4 within 0–60, so 58 + 4 gives 60.
            AppConfig.pageMargin = Math.max(0, Math.min(60, AppConfig.pageMargin + (id == R.id.marginPlusB ? 4 : -4)));
            applyTextStyle(false);
        } else if (id == R.id.fontColorB || id == R.id.bgColorB) {
            final boolean font = id == R.id.fontColorB;
            // The dialog opens on the colour now in use.
            new ColorDialog(this, getString(font ? R.string.font_color : R.string.background_color), false,
                    font ? AppConfig.fontColor : AppConfig.backgroundColor, new ColorDialog.OnColorPickedListener() {
                public void getColor(int color) {
                    if (font) AppConfig.fontColor = color;
                    else AppConfig.backgroundColor = color;
                    applyTextStyle(false);
                }
            }).show();
        } else if (id == R.id.fontNameB) {
            new FontPickerDialog(this, new FontPickerDialog.FontSelectListener() {
                public void getFont(String fontName) {
                    AppConfig.currentFontName = fontName;
                    // The typography is worked out again before the style is applied.
                    AppConfig.updateTypography();
                    applyTextStyle(false);
                }
            }).show();
        } else if (v == statusLeft) runMenuAction(AppConfig.statusBarClickLeft);
        else if (v == statusMiddle) runMenuAction(AppConfig.statusBarClickMiddle);
        else if (v == statusRight) runMenuAction(AppConfig.statusBarClickRight);
    }

    // ---------------------------------------------------------------- style and status bar

    /**
     * Applies the reading options (font, size, colours, line space, margins, night mode, status
     * bar) and lays the text out again at the same place.
     */
    public void applyTextStyle(boolean keepLayout) {
        // In night mode, the night text colour replaces the chosen font colour.
        int textColor = AppConfig.nightMode ? AppConfig.getTextColor() : AppConfig.fontColor;
        AppConfig.textColor = textColor;
        if (AppConfig.cachedFont == null) AppConfig.updateTypography();
        // The page's first character is kept before the layouts are cleared.
        int position = pagePosition;
        // Both views get the same style, so the two pages of dual mode match.
        for (MRTextView v : new MRTextView[]{txtView, AppConfig.secondaryView}) {
            v.setTextSize(AppConfig.fontSize);
            v.setTextColor(textColor);
            v.setLineSpacing(AppConfig.dpToPx(AppConfig.lineSpace), 1);
            // Style bits: 1 bold, 2 italic, 3 both.
            v.setTypefaceStyle(AppConfig.cachedFont, (AppConfig.boldEnabled ? 1 : 0) | (AppConfig.italicEnabled ? 2 : 0));
            v.getPaint().setAntiAlias(AppConfig.antiAliasEnabled);
            v.getPaint().setUnderlineText(AppConfig.underlineEnabled);
            // Dark text gets a grey shadow, light text a translucent grey one.
            if (AppConfig.shadowEnabled) v.setShadow(AppConfig.toPx(1), AppConfig.toPx(0.5f), AppConfig.toPx(1), AppConfig.isDarkColor(textColor) ? Color.GRAY : 0xaa888888);
            else v.setShadow(0, 0, 0, 0xff000000);
        }
        int m = AppConfig.dpToPx(AppConfig.pageMargin);
        // the text engine lays out and draws over the whole width of its view: the margins are the page's
        scrollView2.setPadding(m, m / 2, m, 0);
        AppConfig.secondaryScrollView.setPadding(m, m / 2, m, 0);
        showRightPage();
        statusLay.setVisibility(AppConfig.statusBarVisible ? View.VISIBLE : View.GONE);
        int sm = AppConfig.dpToPx(AppConfig.statusBarMargin);
        // The status bar uses the page's side margins.
        statusLay.setPadding(m, sm, m, sm);
        statusLay.setBackgroundColor(AppConfig.nightMode ? AppConfig.getBackgroundColor() : AppConfig.statusBarBackColor);
        for (TextView t : new TextView[]{statusLeft, statusMiddle, statusRight}) {
            t.setTextSize(AppConfig.statusBarFontSize);
            t.setTextColor(AppConfig.statusBarUseThemeFont && !AppConfig.nightMode ? AppConfig.statusBarFontColor : textColor);
            t.setTypeface(AppConfig.statusBarUseThemeFont ? AppConfig.loadTypeface(AppConfig.statusBarFontName, 0) : AppConfig.cachedFont);
        }
        updateBackground();
        // Clearing the layouts makes the new font and spacing be laid out from scratch.
        txtView.clearLayouts();
        txtView.requestLayout();
        txtView.invalidate();
        chapterCount = -1;
        // A place already waiting, such as one just requested through showUnit, wins. Otherwise
        // the page returns to the character it began with, for example 3200, even when larger type
        // now puts that character further down.
        if (unitIndex >= 0 && pendingPosition < 0) pendingPosition = position;
        updateStatusBar(0);
    }

    /** Re-applies the font and marks the page to be shown again at the same place. */
    public void refreshAndMark() {
        AppConfig.updateTypography();
        applyTextStyle(false);
    }

    public void refreshBackgroundDelayed(int delay) {
        uiHandler.postDelayed(new Runnable() {
            public void run() {
                // Skipped once the activity is finishing.
                if (!isFinishing()) updateBackground();
            }
        }, delay);
    }

    /** The page background: the night colour, the background image or the background colour. */
    public void updateBackground() {
        if (AppConfig.nightMode) {
            contentLayout.setBackgroundColor(AppConfig.getBackgroundColor());
        } else if (AppConfig.useBgImage && AppConfig.bgImageFile != null && FileUtils2.fileExists(AppConfig.bgImageFile)) {
            // The image is decoded from its file on every call.
            AppConfig.backgroundImage = android.graphics.BitmapFactory.decodeFile(AppConfig.bgImageFile);
            contentLayout.setBackgroundDrawable(new BitmapDrawable(getResources(), AppConfig.backgroundImage));
        } else {
            contentLayout.setBackgroundColor(AppConfig.backgroundColor);
        }
        // True when night mode is off, images are on, and a decoded image is held.
        AppConfig.hasBackgroundImage = !AppConfig.nightMode && AppConfig.useBgImage && AppConfig.backgroundImage != null;
    }

    /** The status line: chapter title (after the remaining time, when it shows there), clock and how far the book is read. */
    public void updateStatusBar(int delay) {
        if (delay > 0) {
            // A delayed update goes through message 3, which then keeps ticking every minute.
            uiHandler.sendEmptyMessageDelayed(3, delay);
            return;
        }
        // There is nothing to show before a unit is shown.
        if (unitIndex < 0) return;
        statusLeft.setText(getChapterTitle());
        // A 12 or 24 hour clock, as set.
        statusMiddle.setText(FileUtils2.getTimeText(false, AppConfig.clockStyle, AppConfig.statusBarUse12Hour ? "h:mm" : "HH:mm"));
        statusRight.setText(getProgressText2());
        String remaining = getRemainingTimeText();
        if (AppConfig.showRemainingTime && AppConfig.remainingTimeInStatusbar && remaining.length() > 0)
            statusLeft.setText(remaining + "  " + statusLeft.getText());
    }

    /** The reading speed: the characters (PDF pages) of the pages turned on one by one, and the time they were read. */
    long readChars, readMillis, lastPagePosition = -1, lastPageLength, lastPageTime;

    /**
     * How long the rest of the chapter (of the book, in its last chapter or without chapters) takes
     * at the reading speed measured, such as "本章剩余5分钟"; "" before a page was turned on.
     */
    String getRemainingTimeText() {
        long pos = getReadPosition(), now = SystemClock.elapsedRealtime();
        // A sample is taken only when the position has changed since the last call; calls on the
        // same page add nothing.
        if (pos != lastPagePosition) {
            // a turn to the next page (not a jump) read within ten minutes counts
            if (lastPagePosition >= 0 && pos > lastPagePosition && pos - lastPagePosition <= 2 * lastPageLength && now - lastPageTime < 600000) {
                // Example: from 10000, with the last page 800 characters long, a move to 10800
                // after 90 s is within 2 × 800 and ten minutes, so 800 characters and 90000 ms are
                // added; a jump of 5000 is not counted.
                readChars += pos - lastPagePosition;
                readMillis += now - lastPageTime;
            }
            lastPagePosition = pos;
            lastPageTime = now;
        }
        // The page's length sets how far the next turn may go and still count.
        lastPageLength = isPdf() ? 1 : getText2().length();
        if (readChars == 0) return "";
        // end starts as the book's end and becomes the next chapter's start when there is one.
        long total = isPdf() ? getUnitCount() : AppConfig.currentBook == null ? AppConfig.getTotalLength() : AppConfig.currentBook.getTotalLength(), end = total;
        if (AppConfig.currentBook != null && unitIndex + 1 < getUnitCount()) end = AppConfig.currentBook.getChapterStart(unitIndex + 1);
        else if (AppConfig.currentBook == null && !isPdf() && AppConfig.chapterIndex + 1 < AppConfig.getTextChapters().size())
            end = AppConfig.getTextChapters().get(AppConfig.chapterIndex + 1).position;
        // Example: at 10800, with the chapter ending at 20000 and 800 characters read in 90000 ms,
        // 9200 × 90000 / 800 gives 1,035,000 ms, about 17 minutes.
        return getString(end < total ? R.string.remaining_chapter : R.string.remaining_book, FileUtils2.formatDuration((end - pos) * readMillis / readChars));
    }

    public void showProgressDlg() {
        // A second call while one is shown does nothing.
        if (progressDlg == null) progressDlg = ProgressDialog.show(this, null, getString(R.string.loading), true, true);
    }

    public void hideProgressDlg() {
        if (progressDlg != null) progressDlg.dismiss();
        progressDlg = null;
    }

    /** A chosen colour that reads on the given background: the given one, or black or white. */
    public static int pickContrastColor(int background, int color) {
        // Example: a dark colour on a dark background gives white, and a light one on a light
        // background gives black; contrasting pairs keep the chosen colour.
        return AppConfig.isDarkColor(background) == AppConfig.isDarkColor(color) ? (AppConfig.isDarkColor(background) ? Color.WHITE : Color.BLACK) : color;
    }

    /** The screen stays on keepAwakeMinutes after the last touch or key (100: as long as the reader is open). */
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // The old timeout is dropped so the count starts from this interaction.
        uiHandler.removeMessages(4);
        if (AppConfig.keepAwake) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Example: 5 minutes queues message 4 after 300000 ms; 100 or more queues nothing, so the
        // screen stays on.
        if (AppConfig.keepAwake && AppConfig.keepAwakeMinutes < 100) uiHandler.sendEmptyMessageDelayed(4, AppConfig.keepAwakeMinutes * 60000L);
    }

    void applyWindowOptions() {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // A brightness below 0 follows the system; 50 gives 0.5, and 0 is raised to 1, which gives
        // 0.01.
        lp.screenBrightness = AppConfig.brightness < 0 ? WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE : Math.max(1, AppConfig.brightness) / 100f;
        // full screen may keep the system bar, transparent over the page, and take in the screen's cutout
        if (android.os.Build.VERSION.SDK_INT >= 28) lp.layoutInDisplayCutoutMode = AppConfig.fullscreenMode && AppConfig.cutoutMode == 1
                ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
        getWindow().setAttributes(lp);
        // With a transparent status bar in full screen, the bar stays and the page is laid out
        // beneath it; otherwise full screen hides the bar.
        boolean bar = AppConfig.fullscreenMode && AppConfig.transparentStatusBar;
        AppConfig.setFullscreen(this, AppConfig.fullscreenMode && !bar);
        getWindow().getDecorView().setSystemUiVisibility(bar ? View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE : 0);
        if (bar) getWindow().setStatusBarColor(Color.TRANSPARENT);
        // Restarts the keep-awake timer under the options as they are now.
        onUserInteraction();
        // Orientation 0 leaves it as it is; any other value is requested only when it differs from
        // the current request.
        if (AppConfig.screenOrientation != 0 && getRequestedOrientation() != AppConfig.toActivityOrientation(AppConfig.screenOrientation))
            setRequestedOrientation(AppConfig.toActivityOrientation(AppConfig.screenOrientation));
    }

    /** After AppConfig.remindTime minutes of reading, a reminder to rest counts down a minute. */
    void checkHealthRemind() {
        // No reminder when reminders are off, while one is showing, or before remindTime minutes
        // have passed since the last one.
        if (!AppConfig.remindEnabled || healthDialog != null || System.currentTimeMillis() - lastHealthRemindTime < AppConfig.remindTime * 60000L)
            return;
        // The next reminder counts from now.
        lastHealthRemindTime = System.currentTimeMillis();
        TextView timeView = new TextView(this);
        timeView.setTextSize(40);
        timeView.setGravity(android.view.Gravity.CENTER);
        timeView.setText("60");
        // Back and taps outside do not close it.
        healthDialog = new AlertDialog.Builder(this).setTitle(R.string.health_remind).setView(timeView).setCancelable(false).show();
        // CountdownTimerTask gets the label and runs every second, the first time a second from
        // now.
        new Timer().schedule(new CountdownTimerTask(this, timeView), 1000, 1000);
    }

    // ---------------------------------------------------------------- web books

    /** Reloads the book (its text or chapters changed) when the reader shows again. */
    public void reloadBookOnResume() {
        reloadPending = true;
        // While paused, the reload waits for onResume.
        if (!isPaused) reloadBook();
    }

    void reloadBook() {
        reloadPending = false;
        // Saved in the form openBook takes: plain text uses chapter 0 with the whole-text offset;
        // chapter books use the unit and the offset within it.
        int chapter = AppConfig.currentBook == null ? 0 : unitIndex;
        long position = AppConfig.currentBook == null ? getReadPosition() : pagePosition;
        // -1 makes showUnit load the unit again even when the index is unchanged.
        unitIndex = -1;
        openBook(bookFile, chapter, position);
    }

    /** The web book reads from another site from now on: its chapters are read again at the same chapter. */
    public void switchSource(String siteTag, String url, boolean silent) {
        // Only a chapter book takes the new site tag.
        if (AppConfig.currentBook != null) AppConfig.currentSiteTag = siteTag;
        reloadBook();
    }

    /** Reads the chapter list of a web book again and tells how many chapters came. */
    public void checkNewChapters(boolean showResult) {
        int before = getUnitCount();
        reloadBook();
        // Never below 0, even when the list got shorter.
        if (showResult) FileUtils2.showToast(this, getString(R.string.new_chapters) + ": " + Math.max(0, getUnitCount() - before));
    }

    /** Offers to download chapters of the web book: the next 50, all after the one read, or all. */
    public void showChapterCacheMenu() {
        if (!(AppConfig.currentBook instanceof WebBook)) return;
        final WebBook book = (WebBook) AppConfig.currentBook;
        new AlertDialog.Builder(this).setTitle(R.string.cache_chapters).setItems(R.array.chapter_cache_menu, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ArrayList<BookBase.Chapter> chapters = book.getChapters();
                // Choice 0 is the next 50 after the chapter read, 1 is all after it, 2 is all.
                // Reading chapter 10 of 300, they cover 11–60, 11–299 and 0–299.
                int from = which == 2 ? 0 : unitIndex + 1, to = which == 0 ? Math.min(chapters.size(), from + 50) : chapters.size();
                ArrayList<WebBook.ChapterRequest> queue = new ArrayList<WebBook.ChapterRequest>();
                for (int i = from; i < to; i++) {
                    BookBase.Chapter c = chapters.get(i);
                    // Only chapters whose file is missing are queued.
                    if (!FileUtils2.fileExists(c.path)) queue.add(new WebBook.ChapterRequest(c.url, book.site.userAgent, c.title, i, false, c.tsChapter));
                }
                // When startDownload returns false, the chapters_cached message shows instead.
                if (!ChapterDownloadService.startDownload(ActivityTxt.this, book, queue))
                    FileUtils2.showToast(ActivityTxt.this, getString(R.string.chapters_cached));
            }
        }).show();
    }

    /** Fetches a web book's chapter not saved yet and shows it; a failed fetch offers to retry (RetryClickListener). */
    void loadWebChapter(final int index, final int position) {
        final BookBase book = AppConfig.currentBook;
        final BookBase.Chapter ch = book.getChapters().get(index);
        ChapterDownloadService.loadChapterContent(book, index, new RequestCallback() {
            public void call(ReturnData data) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        // Dropped when the reader is closing or another book was opened meanwhile.
                        if (isFinishing() || book != AppConfig.currentBook) return;
                        // If the chapter still reads as loading text, the fetch failed, and the
                        // dialog offers a retry.
                        if (WebBook.isLoadingText(ch, book.getChapterText(index), true))
                            new AlertDialog.Builder(ActivityTxt.this).setMessage(R.string.get_content_failed)
                                    .setPositiveButton(R.string.chongshi, new RetryClickListener(ActivityTxt.this, ch.url, ch.title))
                                    .setNegativeButton(android.R.string.cancel, null).show();
                        else if (unitIndex == index) {
                            // Only when that chapter is still shown; -1 forces showUnit to load
                            // the fetched text.
                            unitIndex = -1;
                            showUnit(index, position);
                        }
                    }
                });
            }
        });
    }

    /** Loads the chapter of a web page again after a short delay (the retry of a failed load). */
    public void openUrlDelayed(final String url, final String title, int delay) {
        uiHandler.postDelayed(new Runnable() {
            public void run() {
                // Nothing happens without a chapter book.
                if (isFinishing() || AppConfig.currentBook == null) return;
                ArrayList<BookBase.Chapter> chapters = AppConfig.currentBook.getChapters();
                for (int i = 0; i < chapters.size(); i++) {
                    // The first chapter with the same url opens at its start; no match does
                    // nothing.
                    if (url.equals(chapters.get(i).url)) {
                        unitIndex = -1;
                        showUnit(i, 0);
                        return;
                    }
                }
            }
        }, delay);
    }

    /** Ticks the check boxes of the typeset options that a colour scheme file (*.xysbps) holds. */
    public void setTypesetCheckBoxes(String file, CheckBox fontBox, CheckBox layoutBox) {
        String text = FileUtils2.readFile(file);
        // Each box is enabled and ticked only when the file's text mentions its key; an unreadable
        // file leaves both off.
        fontBox.setEnabled(text != null && text.contains("fontSize"));
        layoutBox.setEnabled(text != null && text.contains("lineSpace"));
        fontBox.setChecked(fontBox.isEnabled());
        layoutBox.setChecked(layoutBox.isEnabled());
    }

    // ---------------------------------------------------------------- life cycle

    @Override
    protected void onResume() {
        super.onResume();
        isPaused = false;
        // The resumed reader becomes the instance again.
        instance = this;
        // Options changed elsewhere are applied to the window.
        applyWindowOptions();
        // a web book the shelf moved to another site meanwhile (saved with its reload flag) is read again
        if (reloadPending || AppConfig.currentBook instanceof WebBook && ((WebBook) AppConfig.currentBook).consumeReloadFlag()) reloadBook();
        else if (unitIndex >= 0) applyTextStyle(false);
        // The sensor listener is made once, and only when the shake does something (the action is
        // not 15).
        if (tiltTurner == null && AppConfig.shakeAction != 15) {
            SensorManager sm = (SensorManager) getSystemService(SENSOR_SERVICE);
            tiltTurner = new TiltPageTurner();
            sm.registerListener(tiltTurner, sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
        }
    }

    public void unregisterSensor() {
        if (tiltTurner != null) ((SensorManager) getSystemService(SENSOR_SERVICE)).unregisterListener(tiltTurner);
        tiltTurner = null;
    }

    /** A tip shown when a shake stops reading aloud while the reader is in the background. */
    public void showTipDialog() {
        // Reading aloud is stopped before the message shows.
        readAloud(false);
        new AlertDialog.Builder(this).setMessage(R.string.tts_stopped).setPositiveButton(android.R.string.ok, null).show();
    }

    /** Tipping the device turns the page: down goes forward, up goes back. */
    public void onTilt(boolean down, float move) {
        if (down) pageDown();
        else pageUp();
    }

    /** The page as shown, for the page turn animations and the magnifier. */
    public Bitmap captureScreenshot(boolean withStatus, boolean scrollMode) {
        View v = withStatus ? getWindow().getDecorView() : contentLayout;
        // At least 1×1, since a bitmap cannot be made with a zero side before layout.
        Bitmap bmp = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bmp));
        return bmp;
    }

    @Override
    protected void onPause() {
        // Marked paused first, so reloads requested from now on wait.
        isPaused = true;
        // Saved with apply, which writes in the background.
        saveProgress(false);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // No ticks, timeouts or delayed reloads run after destruction.
        uiHandler.removeCallbacksAndMessages(null);
        // These modes are static and would otherwise outlive the reader.
        AppConfig.autoScrollMode = AppConfig.ttsMode = AppConfig.layoutWhilePaused = false;
        if (tts != null) tts.shutdown();
        if (healthDialog != null) healthDialog.dismiss();
        unregisterSensor();
        if (pdfReader != null) pdfReader.close();
        unregisterReceiver(headsetReceiver);
        // The statics are cleared only if no newer reader has taken over.
        if (instance == this) {
            instance = null;
            AppConfig.reader = null;
            AppConfig.mainTextView = AppConfig.primaryTextView = AppConfig.primaryView = AppConfig.secondaryView = null;
        }
        super.onDestroy();
    }
}
