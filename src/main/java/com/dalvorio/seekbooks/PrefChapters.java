/*
 * Shows a book's table of contents, bookmarks and notes as tabs of a ViewPager inside a
 * full-height side dialog, and passes the user's choice back through a ChapterListener. Pages are
 * built lazily. The pager adapter inflates each page once, and a page's list adapter is built only
 * when its tab is current or a reload is asked for. That is when chapters are read from the
 * book-type source or the web-book list, and annotations from AppConfig. Chapters form a flat list
 * filtered into visible rows by each item's level and expanded flag. The global
 * AppConfig.reversedOrder flag makes both list adapters map row positions back to item positions.
 * Edits and removals made from an annotation's overflow menu write through to AppConfig or
 * BookDatabase and set AppConfig.dataChanged.
 */
package com.dalvorio.seekbooks;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dalvorio.WB.S;
import com.dalvorio.WB.WebBookDetailAct;
import com.dalvorio.components.MyViewPager;
import com.dalvorio.components.PopupMenuHelper;
import com.dalvorio.staticlayout.BookmarkItem;
import com.google.android.material.tabs.TabLayout;
import com.brirator.aaa.AppConfig;
import com.brirator.aaa.BookBase;
import com.brirator.aaa.BookDatabase;
import com.brirator.aaa.FileUtils2;

import java.util.ArrayList;

/**
 * Also the click listener for the exit, sort, expand, update, download and add-bookmark buttons.
 * onClick compares the clicked view against each field in turn, so a field that is still null
 * never matches.
 */
public class PrefChapters extends Dialog implements View.OnClickListener {
    ViewGroup chaptersPage;
    /**
     * Rows actually shown in the chapter list. When no chapter is indented this is the same list
     * object as chapterItems; otherwise it is a filtered copy rebuilt by rebuildVisibleChapters.
     */
    private ArrayList<ChapterItem> visibleChapterItems;
    ViewGroup bookmarksPage;
    ViewGroup notesPage;
    ListView bookmarkListView, chapterListView, notesListView;
    ChapterAdapter chapterAdapter;
    AnnotationAdapter bookmarkAdapter, noteAdapter;
    TextView chapterInfoText, expandButton, downloadButton, updateButton;
    MyViewPager viewPager;
    TabLayout tabLayout;
    /**
     * Full chapter list in book order. For type 7 books it is the very list held by
     * ActivityTxt.instance.chapterList, so the expanded flags and name truncation applied here
     * also reach that list.
     */
    private ArrayList<ChapterItem> chapterItems;
    /**
     * A chapter index, not a row position; findCurrentChapterPosition turns it into a visible row.
     */
    private int currentChapterIndex = 0;
    Button addBookmarkButton;
    /**
     * Null until loadAnnotations runs, and also when AppConfig.loadBookmarks returns null;
     * bookmark edits and single removals are skipped while it is null.
     */
    AppConfig.BookmarkSet bookmarkData;
    /**
     * Both lists are rebuilt together by loadAnnotations; each AnnotationAdapter holds one of
     * these list objects, so removing items through an adapter changes them here too.
     */
    ArrayList<AnnotationItem> bookmarkItems, noteItems;
    ImageView exitButton, sortButton;
    // true when the current book has a web site source
    boolean hasSiteSource;
    /**
     * Receives chapter, split and position; chapter rows pass gotoPro true, annotation rows pass
     * false.
     */
    ChapterListener chapterListener;
    /**
     * When true, chapters come from WebBookDetailAct.selfPref, only the chapters page exists and
     * the dialog is centred rather than docked left.
     */
    boolean forWebBook;
    View rootView;
    /**
     * Captured by instantiateItem and used as the inflate parent for every page; the pages are
     * inflated without being attached to it.
     */
    ViewGroup pageContainer;
    /**
     * Decides which page gets its list adapter built, so it must be set before a page builder
     * runs.
     */
    int currentTab;
    public interface ChapterListener {
        /**
         * split and position are only meaningful for annotations; chapter taps always send 0 for
         * both.
         */
        void onGetChapter(int chapter, int split, long position, boolean gotoPro);
    }
    /**
     * startPage picks the first tab, but setupViews forces tab 0 for web books. Only the root view
     * is inflated here; wiring happens in onCreate.
     */
    public PrefChapters(Context context, int startPage, ChapterListener onChangeChapter, boolean forWebBook) {
        super(context, R.style.dialog_fullscreen);
        this.chapterListener=onChangeChapter;
        this.forWebBook=forWebBook;
        this.currentTab=startPage;
        this.context = getContext();
        rootView = LayoutInflater.from(this.context).inflate(R.layout.chapters, null);
        this.setContentView(rootView);
        this.setCanceledOnTouchOutside(true);
        // Captured once from the static instance, so the reader activity must exist when the
        // dialog is built: loadAnnotations, showAddBookmarkDialog and the popup offset call it
        // directly.
        activity=ActivityTxt.instance;
    }

    Context context;
    /**
     * Set only by the pager adapter's instantiateItem, so page builders and onPageSelected can run
     * only after the pager has created a page.
     */
    LayoutInflater layoutInflater;
    /**
     * Recorded on ACTION_DOWN in the notes list and compared on ACTION_UP in the pager's touch
     * listener to detect a leftward swipe.
     */
    float touchDownX, touchDownY;
    @Override
    public void onClick(View v) {
        if (v==exitButton)
            this.cancel();
        if (v== sortButton) {
            // The order flag is global, so the choice outlives this dialog; adapters need only a
            // refresh because getView maps positions on each call.
            AppConfig.reversedOrder=!AppConfig.reversedOrder;
            if (chapterAdapter!=null) chapterAdapter.notifyDataSetChanged();
            if (bookmarkAdapter!=null) bookmarkAdapter.notifyDataSetChanged();
            if (noteAdapter!=null) noteAdapter.notifyDataSetChanged();
        }
        if (v==expandButton) {
            // All chapters visible means nothing is collapsed, so the button collapses every
            // parent; otherwise it expands every parent. Example: 10 items with 3 hidden gives 7
            // against 10, so everything is expanded.
            if (visibleChapterItems.size() == chapterItems.size()) {
                for (ChapterItem item : chapterItems) {
                    if (item.hasSubChapter) {
                        item.expanded = false;
                        // Each flag change is copied to the book's own chapter so the state is
                        // kept for type 100 books.
                        syncChapterExpanded(item);
                    }
                }
            } else {
                for (ChapterItem item : chapterItems) {
                    if (item.hasSubChapter) {
                        item.expanded = true;
                        syncChapterExpanded(item);
                    }
                }
            }
            // The rebuild must come before the refresh and the label update, because both read the
            // new visibleChapterItems size.
            chapterAdapter.rebuildVisibleChapters();
            chapterAdapter.notifyDataSetChanged();
            updateExpandButtonText();
        }
        if (v==updateButton) {
            // Without the reader activity the click does nothing and the dialog stays open.
            if (ActivityTxt.instance!=null) {
                ActivityTxt.instance.checkNewChapters(true);
                cancel();
            }
        }
        if (v==downloadButton) {
            if (ActivityTxt.instance!=null) {
                ActivityTxt.instance.showChapterCacheMenu();
                cancel();
            }
        }
        if (v==addBookmarkButton) {
            // A single tap passes true; the long-press listener on the same button passes false.
            showAddBookmarkDialog(true);
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WindowManager.LayoutParams p = getWindow().getAttributes();
        // Web books use AppConfig's dialog width, centred; other books take 85 percent of the
        // screen, docked left. Example: a 1080 px screen gives 1080*85/100 = 918 px.
        p.width = forWebBook?AppConfig.getDialogWidth(true):AppConfig.getScreenWidth()*85/100;
        p.gravity = forWebBook?Gravity.CENTER:Gravity.LEFT;
        p.height = WindowManager.LayoutParams.MATCH_PARENT;
        // Keeps the soft keyboard hidden while the dialog opens.
        p.softInputMode=WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN;
        p.dimAmount = (float)0.75;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setAttributes(p);
        getWindow().setWindowAnimations(R.style.dialogLeftPanelAnim);

        // Theme goes on the decor view first, then setupViews builds the pager, then fonts are
        // applied across rootView.
        AppConfig.applyTheme(null, getWindow().getDecorView(),true);
        setupViews();
        AppConfig.applyFonts(rootView);
    }

    ActivityTxt activity;
    /**
     * Read on every call, so a toggle from the sort button takes effect at the next getView or
     * scroll.
     */
    boolean isReversedOrder() {
        return AppConfig.reversedOrder;
    }

    /**
     * With force false an existing bookmark set is reused; a null result from loadBookmarks causes
     * a fresh load on each call. Notes and highlights are sorted before the note rows are built,
     * so noteItems follows that order.
     */
    protected void loadAnnotations(boolean force) {
        if (bookmarkData!=null && !force) return;
        bookmarkData=AppConfig.loadBookmarks(AppConfig.currentBookId);
        AppConfig.sortAnnotations(AppConfig.getNotes());
        AppConfig.sortAnnotations(AppConfig.getHighlights());

        if (bookmarkData!=null) AppConfig.prepareBookmarks(bookmarkData);
        bookmarkItems = new ArrayList<AnnotationItem>();
        noteItems = new ArrayList<AnnotationItem>();
        if (bookmarkData!=null)
            for (int i=0; i<bookmarkData.items.size(); i++)
            {
                AppConfig.BookmarkEntry entry = bookmarkData.items.get(i);
                // For store books, only bookmarks whose siteTag ends with the current book's site
                // tag are kept, and entries with no tag are dropped. The number still comes from
                // i+1, so if entries 1 and 3 match they show as 1 and 3.
                if (activity.isStoreBook() && (entry.siteTag==null || !entry.siteTag.endsWith(AppConfig.currentBook.site.siteTag))) continue;
                bookmarkItems.add(new AnnotationItem(AppConfig.currentBookId, entry.chapterIndex, entry.splitIndex, entry.position, entry.title, R.drawable.bmtag, entry, null, entry.time, (i+1)));
            }
        // counter advances with i, so note numbers run 1, 2, 3 without gaps.
        int counter=0;
        for (int i=0; i<AppConfig.getNotes().size(); i++) {
            BookDatabase.Bookmark note = AppConfig.getNotes().get(i);
            // Newlines are flattened to spaces for the row text. A note also found in the
            // highlights list gets the highlight icon, otherwise the note icon.
            noteItems.add(new AnnotationItem(AppConfig.currentBookId, note.chapterIndex, note.splitIndex, note.position, note.text.replace("\n", " "),
                    (AppConfig.getHighlights().indexOf(note)==-1?R.drawable.bmnote:R.drawable.bmhighlight),
                    null, note, note.time, (counter+1)));
            counter++;
        }
    }

    /**
     * Only type 100 books have backing BookBase.Chapter objects. chapter.index is used as a
     * position in getChapters, which holds because loadChapters sets index to the loop position.
     */
    private void syncChapterExpanded(ChapterItem chapter) {
        if (AppConfig.getBookType() == 100) {
            BookBase.Chapter ec = AppConfig.currentBook.getChapters().get(chapter.index);
            ec.expanded = chapter.expanded;
        }
    }

    /**
     * Called from onPageSelected; each builder runs with reload false and builds its adapter only
     * because currentTab now equals its index.
     */
    private void showTab(int index) {
        currentTab=index;
        if (index==0)
            createChaptersPage(false);
        if (index==1)
            createBookmarksPage(false);
        if (index==2)
            createNotesPage(false);
    }

    /**
     * Uses the same all-visible test as onClick, so the label matches what the next tap will do.
     */
    private void updateExpandButtonText() {
        expandButton.setText(AppConfig.localize(visibleChapterItems.size() == chapterItems.size() ? "折叠目录" : "展开目录"));
    }

    /**
     * The title defaults to "(progress) bookName". The editor is used when useNoteDialog matches
     * singleClick, that is a tap with the option on or a long press with it off; otherwise the
     * default title is saved at once. The edited color is not passed on.
     */
    private void showAddBookmarkDialog(boolean singleClick) {
        String bookName = activity.getBookName();
        bookName="("+activity.getProgressText2()+") "+bookName;
        if (AppConfig.useNoteDialog && singleClick || !AppConfig.useNoteDialog && !singleClick) {
            BookmarkEditDialog dlg = new BookmarkEditDialog(getContext(), bookName, new BookmarkEditDialog.AfterEditListener() {
                @Override
                public void AfterEdit(String title, Integer color) {
                    saveNote(title);
                }
            }, null);
        } else {
            saveNote(bookName);
        }
    }

    /**
     * Titles longer than 20 characters in compact mode, or 40 otherwise, set hasLongTitles; any
     * level above 0 sets hasIndentedChapters. Neither flag is ever reset.
     */
    private void checkTitleLengths() {
        boolean b=AppConfig.compactTitles;
        int max = b?20:40;
        for (ChapterItem item : chapterItems) {
            if (item.name.length() > max) hasLongTitles = true;
            if (item.level > 0) hasIndentedChapters = true;
        }
    }

    /**
     * Stripping happens only when the title both starts and ends with '#'. All leading and
     * trailing '#' are removed, then whitespace is trimmed. Example: "## Intro ##" becomes
     * "Intro", while "#tag" is returned unchanged. A lone "#" becomes an empty string.
     */
    public static String stripHashes(String title) {
        if (title.startsWith("#") && title.endsWith("#")) {
            while (title.length()>0 && title.charAt(0)=='#') title=title.substring(1);
            while (title.length()>0 && title.charAt(title.length()-1)=='#') title=title.substring(0,title.length()-1);
            return title.trim();
        } else return title;
    }

    /**
     * The dialog is dismissed before the reader adds the bookmark; this relies on
     * ActivityTxt.instance being non-null.
     */
    private void saveNote(String note) {
        dismiss();
        ActivityTxt.instance.addBookmark(note,true, false);
    }

    /**
     * Prefixes "n. " and applies at most one decoration, over the note text only: strikethrough
     * first, else underline, else a background color unless drawEnabled. Example: number 3 with
     * text "a\nb" gives "3. a b", with the span covering 3 to 6. The bold span marks the first
     * match of boldText anywhere, including the prefix.
     */
    public static Spannable buildNoteText(BookDatabase.Bookmark note, int noteNumber, String boldText) {
        String number = noteNumber + ". ";
        String rawText = note.text.replace("\n", " ").trim();
        String text = number + rawText;
        int start = number.length();
        int end = start + rawText.length();
        Spannable sp = new SpannableString(text);
        if (note.strikethrough) {
            sp.setSpan(new StrikethroughSpan(), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else if (note.underline) {
            sp.setSpan(new UnderlineSpan(), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else if (!note.drawEnabled) {
            sp.setSpan(new BackgroundColorSpan(note.bgColor), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (boldText != null) {
            int textBegin = text.indexOf(boldText);
            if (textBegin != -1) {
                sp.setSpan(new StyleSpan(Typeface.BOLD), textBegin, textBegin + boldText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return sp;
    }
    
    /**
     * For a bookmark in the chapter being read, the reader's getText2 is saved as the bookmark's
     * text before jumping. Notes are never updated here.
     */
    private void openAnnotation(AnnotationItem item) {
        if (item.bookmark != null && item.chapterIndex == AppConfig.chapterIndex) {
            AppConfig.saveBookmarkText(item.bookmark, AppConfig.reader.getText2());
        }
        chapterListener.onGetChapter(item.chapterIndex, item.splitIndex, item.position, false);
        dismiss();
    }

    /**
     * Runs on the main looper. It converts the current chapter's visible position to a list row
     * and selects it. Example: with 50 visible rows, current at position 10 and reversed order,
     * row 50-10-1 = 39 is selected.
     */
    Handler scrollHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            int index=findCurrentChapterPosition();
            if (index!=-1) {
                int listIndex=isReversedOrder()?visibleChapterItems.size()-index-1:index;
                chapterListView.requestFocusFromTouch();
                chapterListView.setSelection(listIndex);
            }
        }
    };

    /**
     * Memoized visible position of the current chapter: null means it must be recomputed, and -1
     * means none was found. rebuildVisibleChapters resets it.
     */
    Integer cachedCurrentIndex;
    /**
     * An exact match on chapter index wins. Failing that, it takes the visible row whose index is
     * below the current one and whose next row's index is above it, or which is the last row.
     * Example: visible indexes [0,5,12] with current 7 give position 1; current 20 gives 2. A
     * current index below every row gives -1.
     */
    private int findCurrentChapterPosition() {
        if (cachedCurrentIndex!=null) return cachedCurrentIndex;

        cachedCurrentIndex=-1;
        for (int i=0; i<visibleChapterItems.size(); i++) {
            if (visibleChapterItems.get(i).index == currentChapterIndex) {
                cachedCurrentIndex=i;
                break;
            }
        }
        if (cachedCurrentIndex==-1) {
            // otherwise take the last visible chapter that starts before the current one
            for (int i=0; i<visibleChapterItems.size(); i++)
                if (visibleChapterItems.get(i).index < currentChapterIndex && (i==visibleChapterItems.size()-1 || visibleChapterItems.get(i+1).index > currentChapterIndex)) {
                    cachedCurrentIndex=i;
                    break;
                }
        }
        return cachedCurrentIndex;
    }

    /**
     * The page is inflated once, with the empty-list hints hidden. The adapter is built once, when
     * the tab is current or a reload is asked; the hints are then shown only if there are no
     * bookmarks.
     */
    private View createBookmarksPage(boolean reload) {
        if (bookmarksPage==null) {
            bookmarksPage = (ViewGroup) layoutInflater.inflate(R.layout.toc_bookmarks, pageContainer, false);
            bookmarkListView = (ListView) bookmarksPage.findViewById(R.id.bmListView01);

            addBookmarkButton = (Button) bookmarksPage.findViewById(R.id.bmAddButton);
            addBookmarkButton.setOnClickListener(this);
            addBookmarkButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showAddBookmarkDialog(false);
                    return false;
                }
            });
            bookmarksPage.findViewById(R.id.tipIv).setVisibility(View.GONE);
            bookmarksPage.findViewById(R.id.tipTv).setVisibility(View.GONE);

        }
        // A failed load leaves bookmarkAdapter null, so this block runs again on the next visit to
        // the tab.
        if ((reload || currentTab==1) && bookmarkAdapter==null) {
            loadAnnotations(false);
            bookmarkAdapter = new AnnotationAdapter(0);
            bookmarkListView.setAdapter(bookmarkAdapter);
            bookmarksPage.findViewById(R.id.tipIv).setVisibility(bookmarkItems.size()>0?View.GONE:View.VISIBLE);
            bookmarksPage.findViewById(R.id.tipTv).setVisibility(bookmarkItems.size()>0?View.GONE:View.VISIBLE);
        }
        return bookmarksPage;
    }

    /**
     * The notes page also installs the swipe-to-close listeners the first time it is inflated, and
     * those listeners stay on the pager for the life of the dialog.
     */
    private View createNotesPage(boolean reload) {
        if (notesPage==null) {
            notesPage = (ViewGroup) layoutInflater.inflate(R.layout.toc_notes, pageContainer, false);
            notesListView = (ListView) notesPage.findViewById(R.id.bmListView01);
            notesPage.findViewById(R.id.tipIv).setVisibility(View.GONE);
            notesPage.findViewById(R.id.tipTv).setVisibility(View.GONE);
            viewPager.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        // distY holds the horizontal travel, touchDownX minus the up X. Example:
                        // down at 500 and up at 300 with 40 px vertical travel gives 200, which
                        // closes the dialog if it exceeds dp(60).
                        float distY=touchDownX-event.getX();
                        // Closing by swipe applies only to web books or the notes tab, and the
                        // swipe must be mostly horizontal.
                        if ((forWebBook || currentTab==2) && distY>AppConfig.dp(60) && distY>Math.abs(touchDownY-event.getY())) {
                            dismiss();
                        }
                    }
                    // Returning false leaves paging and list scrolling to work as usual.
                    return false;
                }
            });
            // Only this list records the down position, so the pager's test uses the last touch
            // that started on the notes list.
            notesListView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    AppConfig.logDebug("###"+event.getAction()+"####"+event.getX()+":"+event.getY());
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        touchDownX = event.getX();
                        touchDownY = event.getY();
                    }
                    return false;
                }
            });

        }

        if ((reload || currentTab==2) && noteAdapter==null) {
            loadAnnotations(false);
            noteAdapter = new AnnotationAdapter(1);
            notesListView.setAdapter(noteAdapter);
            notesPage.findViewById(R.id.tipIv).setVisibility(noteItems.size()>0?View.GONE:View.VISIBLE);
            notesPage.findViewById(R.id.tipTv).setVisibility(noteItems.size()>0?View.GONE:View.VISIBLE);
        }
        return notesPage;
    }

    private boolean hasIndentedChapters = false;
    private boolean hasLongTitles = false;
    /**
     * For site-source books, update and download are shown and expand is hidden; other books hide
     * update, download and the split3 divider. The adapter step loads chapters and then decides
     * expand-button visibility. An OutOfMemoryError during loading is logged and closes the
     * dialog.
     */
    private View createChaptersPage(boolean reload) {
        if (chaptersPage==null) {
            chaptersPage = (ViewGroup) layoutInflater.inflate(R.layout.toc_chapters, pageContainer, false);
            chapterListView = (ListView) chaptersPage.findViewById(R.id.chListView01);
            chapterInfoText = (TextView) chaptersPage.findViewById(R.id.chTextView01);
            updateButton=(TextView) chaptersPage.findViewById(R.id.updateTOC);
            downloadButton=(TextView) chaptersPage.findViewById(R.id.downloadB);
            expandButton=(TextView) chaptersPage.findViewById(R.id.expandB);
            if (hasSiteSource) {
                expandButton.setVisibility(View.GONE);
            } else {
                updateButton.setVisibility(View.GONE);
                downloadButton.setVisibility(View.GONE);
                chaptersPage.findViewById(R.id.split3).setVisibility(View.GONE);
            }
            updateButton.setVisibility(hasSiteSource?View.VISIBLE:View.GONE);
            updateButton.setOnClickListener(this);
            downloadButton.setOnClickListener(this);
            expandButton.setOnClickListener(this);
        }
        if ((reload || currentTab==0) && chapterAdapter==null) {
            try {
                loadChapters();
                // This runs after the setup above, so even for site-source books the expand button
                // reappears whenever indented chapters exist.
                if (!hasIndentedChapters)
                    expandButton.setVisibility(View.GONE);
                else {
                    expandButton.setVisibility(View.VISIBLE);
                    updateExpandButtonText();
                }
            } catch (OutOfMemoryError e) {
                System.gc();
                AppConfig.logError(e);
                dismiss();
            }
        }
        return chaptersPage;
    }

    /**
     * Web books list every chapter as a flat, expanded level-0 item, and the last chapter becomes
     * current. Other books take their chapters from a source picked by book type.
     */
    private void loadChapters() {
        chapterItems = new ArrayList<ChapterItem>();

        if (forWebBook) {
            ArrayList<S.WebChapter> chs = WebBookDetailAct.selfPref.chapters;
            for (int i=0; i<chs.size(); i++) {
                chapterItems.add(new ChapterItem(chs.get(i).name, i, 0, false, true, 0, null));
            }
            currentChapterIndex=chs.size()-1;

            chapterInfoText.setText(getContext().getString(R.string.total_chapters)+": "+chs.size());
        } else {

            // Set first so an early return below leaves a zero-count header.
            chapterInfoText.setText(AppConfig.localize("章节数 0"));

            switch (AppConfig.getBookType()) {
                case 100:
                    // Returning here leaves chapterAdapter null and the list without an adapter,
                    // so createChaptersPage retries the load on the next visit to the tab.
                    if (AppConfig.currentBook == null || AppConfig.currentBook.getChapters().size() == 0) return;
                    break;
                case 0:
                case 1:
                    if (AppConfig.getTextChapters().size() == 0) return;
                    break;
                case 7:
                    if (ActivityTxt.instance.chapterList.size() == 0) return;
                    break;
            }

            int idx = 0;
            String text = "";
            // The header reads "name (n/total)". Example: chapter idx 4 of 30 gives "Name (5/30)".
            // Types 0 and 1 find the chapter from AppConfig.currentPosition; types 100 and 7 use
            // AppConfig.chapterIndex.
            switch (AppConfig.getBookType()) {
                case 0:
                case 1:
                    idx = AppConfig.findChapterIndex(AppConfig.currentPosition, null, null);
                    text = AppConfig.getTextChapters().get(idx).name + " (" + (idx + 1) + "/" + AppConfig.getTextChapters().size() + ")";
                    break;
                case 100:
                    text = AppConfig.currentBook.getChapters().get(AppConfig.chapterIndex).title + " (" + (AppConfig.chapterIndex + 1) + "/" + AppConfig.currentBook.getChapters().size() + ")";
                    break;
                case 7:
                    // An index past the end of the list leaves the header text empty.
                    if (AppConfig.chapterIndex < ActivityTxt.instance.chapterList.size())
                        text = ActivityTxt.instance.chapterList.get(AppConfig.chapterIndex).name + " (" + (AppConfig.chapterIndex + 1) + "/" + ActivityTxt.instance.chapterList.size() + ")";
                    break;
            }
            text = AppConfig.formatTitle(text, false);
            chapterInfoText.setText(text);

            switch (AppConfig.getBookType()) {
                case 0:
                case 1:
                    for (int i = 0; i < AppConfig.getTextChapters().size(); i++) {
                        AppConfig.TextChapter ec = AppConfig.getTextChapters().get(i);
                        chapterItems.add(new ChapterItem(ec.name, i, 0, false, true, 0, null));
                    }
                    break;
                case 100:
                    for (int i = 0; i < AppConfig.currentBook.getChapters().size(); i++) {
                        BookBase.Chapter ec = AppConfig.currentBook.getChapters().get(i);
                        chapterItems.add(new ChapterItem(ec.title, i, ec.level, ec.hasChildren, ec.expanded, 0, ec));
                    }
                    break;
                case 7:
                    // Shares the activity's list rather than copying it, so items keep their page
                    // numbers.
                    chapterItems = ActivityTxt.instance.chapterList;
                    break;
            }
            checkTitleLengths();

            switch (AppConfig.getBookType()) {
                case 0:
                case 1:
                    this.currentChapterIndex=idx;
                    break;
                case 100:
                case 7:
                    this.currentChapterIndex=AppConfig.chapterIndex;
                    break;
            }
        }


        // The scroll is skipped when the current chapter is the first or lies out of range. The
        // message is handled after this method returns, by which time the adapter below has set
        // visibleChapterItems.
        if (currentChapterIndex!=0 && currentChapterIndex<chapterItems.size())
            scrollHandler.sendEmptyMessageDelayed(0, 100);

        chapterAdapter = new ChapterAdapter();
        chapterListView.setAdapter(chapterAdapter);
        chapterListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Maps the tapped row back to a visible position before reading it. Chapter taps
                // always open at split 0 and position 0.
                if (isReversedOrder())
                    position = visibleChapterItems.size() - position - 1;
                ChapterItem ac = visibleChapterItems.get(position);
                chapterListener.onGetChapter(ac.index, 0, 0, true);
                dismiss();
            }
        });
    }

    /**
     * hasSiteSource is true only for non-web books whose current book has a site; the chapters
     * page reads it. The sort icon is tinted white in night mode and black otherwise.
     */
    private void setupViews() {
        hasSiteSource=!forWebBook && AppConfig.currentBook!=null && AppConfig.currentBook.site!=null;
        exitButton = (ImageView) rootView.findViewById(R.id.exitB);
        sortButton = (ImageView) rootView.findViewById(R.id.sortB);
        exitButton.setOnClickListener(this);
        sortButton.setOnClickListener(this);
        sortButton.getDrawable().setColorFilter(AppConfig.isNightMode()?Color.WHITE:Color.BLACK, PorterDuff.Mode.SRC_IN);

        viewPager = (MyViewPager) findViewById(R.id.view_pager_main);
        tabLayout = (TabLayout) findViewById(R.id.tab);
        tabLayout.setBackgroundColor(AppConfig.getBackgroundColor());
        ((ViewGroup)tabLayout.getParent()).setBackgroundColor(AppConfig.getBackgroundColor());
        tabLayout.setTabTextColors(AppConfig.darkTheme?0xFFAAAAAA:0xFF777777, AppConfig.getTabIndicatorColor());
        if (AppConfig.immersiveMode && AppConfig.statusBarPadding && !AppConfig.isStatusBarHidden()) {
            View topLay = rootView.findViewById(R.id.topLay);
            // AppConfig.autoScrolling serves as the top padding when it is positive; otherwise
            // 40dp is used.
            int statush = AppConfig.autoScrolling>0?AppConfig.autoScrolling:AppConfig.dp(40);
            topLay.setPadding(0, statush, 0, 0);
        }

        tabLayout.setupWithViewPager(viewPager);
        viewPager.setAdapter(new MainPagerAdapter());
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Skipped until instantiateItem has set layoutInflater, since the page builders
                // inflate with it.
                if (layoutInflater!=null)
                    showTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Web books have only one page, so tab 0 is forced.
        if (forWebBook) currentTab=0;
        selectPage(currentTab);
    }

    private void selectPage(int page) {
        // currentTab is set before the pager moves so that pages created during setCurrentItem
        // build the right adapter.
        currentTab=page;
        viewPager.setCurrentItem(page);
    }

    /**
     * Holds 1 or 3 pages. views remembers which positions were already added, and destroyItem does
     * nothing, so each page view stays in the container. Each page is its own key object, which is
     * why isViewFromObject compares the two directly.
     */
    public class MainPagerAdapter extends PagerAdapter {
        SparseArray<View> views = new SparseArray<View>();
        @Override
        public int getCount() {
            return forWebBook?1:3;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0.equals(arg1);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The inflater and container are captured here on every call because the page builders
            // inflate against them.
            layoutInflater = (LayoutInflater) container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            pageContainer = container;
            ViewGroup emptyPanel = null;
            switch (position) {
                case 0:
                    emptyPanel = (ViewGroup) createChaptersPage(false);
                    break;
                case 1:
                    emptyPanel = (ViewGroup) createBookmarksPage(false);
                    break;
                case 2:
                    emptyPanel = (ViewGroup) createNotesPage(false);
                    break;
            }

            // A page is added at index 0 only the first time; later calls for the same position
            // just request layout.
            if (views.get(position)==null) {
                container.addView(emptyPanel, 0);
                views.put(position, emptyPanel);
            } else {
                emptyPanel.requestLayout();
            }
            return emptyPanel;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The titles are fixed per position; web books use only the first.
            return position == 0 ? "章节" : position == 1 ? "书签" : "标注";
        }
    }



    /**
     * With indented chapters, the constructor builds a filtered copy; otherwise
     * visibleChapterItems simply shares chapterItems.
     */
    public class ChapterAdapter extends BaseAdapter {
        public ChapterAdapter() {
            if (hasIndentedChapters)
                rebuildVisibleChapters();
            else
                visibleChapterItems = chapterItems;
        }

        // a collapsed chapter hides the following chapters of a deeper level
        public void rebuildVisibleChapters() {
            visibleChapterItems = new ArrayList<>();
            int i = 0;
            while (i < chapterItems.size()) {
                ChapterItem item = chapterItems.get(i);
                // In lists over 20 chapters, a name longer than 150 characters is cut to 147 plus
                // "...", exactly 150 characters. The stored name itself is changed.
                if (chapterItems.size()>20 && item.name.length()>150) item.name= item.name.substring(0,147)+"...";
                visibleChapterItems.add(item);
                if (item.expanded) {
                    i++;
                } else {
                    i++;
                    while (i < chapterItems.size() && chapterItems.get(i).level > item.level)
                        i++;
                }
            }
            // Row positions have changed, so the memoized current position is cleared.
            cachedCurrentIndex=null;
        }

        @Override
        public int getCount() {
            return visibleChapterItems.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Recycles convertView and maps the row to a visible position first. Indented parents get
         * an arrow whose width and left padding grow 15dp per level past 1: level 1 gives 28dp and
         * 13dp, level 3 gives 58dp and 43dp. Other indented rows take the same width as text
         * padding; level 0 uses 20dp.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                view = inflater.inflate(R.layout.chapter_list_item, null);
            }

            if (isReversedOrder())
                position = getCount() - position - 1;

            TextView textView = (TextView) view.findViewById(R.id.chapter_list_tv);
            TextView pageNoView = (TextView) view.findViewById(R.id.chapter_list_pageno);
            ImageView expandButton = (ImageView) view.findViewById(R.id.imageView1);
            view.setBackgroundResource(AppConfig.getItemBackground(getContext()));

            ChapterItem item = visibleChapterItems.get(position);

            // Level-0 parents get no arrow, so they can be toggled only through the expand-all
            // button.
            if (item.level > 0 && item.hasSubChapter) {
                expandButton.getLayoutParams().width = AppConfig.dp((item.level-1)*15+28);
                expandButton.setPadding(AppConfig.dp((item.level-1)*15+13), 0, AppConfig.dp(5), 0);
                // The tag stores the already-mapped visible position, so the expand listener
                // indexes visibleChapterItems without mapping again.
                expandButton.setTag(Integer.valueOf(position));
                expandButton.setOnClickListener(expandClickListener);
                expandButton.setBackgroundResource(AppConfig.getItemBackground(getContext()));
                expandButton.setImageResource(item.expanded ? R.drawable.toc_open : R.drawable.toc_closed);
                expandButton.setVisibility(View.VISIBLE);
                textView.setPadding(AppConfig.dp(0), AppConfig.dp(10), AppConfig.dp(20), AppConfig.dp(10));
                textView.getPaint().setFakeBoldText(true);
            } else {
                expandButton.setVisibility(View.GONE);
                int leftPadding = item.level > 0 ? AppConfig.dp((item.level-1)*15+28) : AppConfig.dp(20);
                textView.setPadding(leftPadding, AppConfig.dp(10), AppConfig.dp(20), AppConfig.dp(10));
                textView.getPaint().setFakeBoldText(false);
            }
            int color;
            // In books with a site source, chapters that carry a url are drawn with 0xAA alpha
            // instead of fully opaque.
            if (hasSiteSource && item.chapter!=null && !FileUtils2.isBlank(item.chapter.url)) color=AppConfig.isNightMode()?0xAAEEEEEE:0xAA313131;
            else color=AppConfig.isNightMode()?0xFFEEEEEE:0xFF333333;

            String chapterTitle = stripHashes(item.name);
            // Titles of 100 or more characters drop to size 12 unless large fonts are on.
            int size = (!AppConfig.largeFonts && chapterTitle.length()>=100)?12:14;
            textView.setTextSize(size);
            textView.setTextColor(color);
            int type = AppConfig.getBookType();
            if (type == 7) {
                // pageNumber is zero-based, so 0 is shown as 1.
                pageNoView.setText((item.pageNumber + 1) + "");
                pageNoView.setTextColor(color);
                pageNoView.setTextSize(14);
            } else
                pageNoView.setVisibility(View.GONE);
            chapterTitle =  AppConfig.formatTitle(chapterTitle, false);
            // The check mark is appended only for non-web books, and the first visible row never
            // gets it because of the position test.
            if (!forWebBook && position>0 && position == findCurrentChapterPosition())
                chapterTitle=chapterTitle + " ✔" ;

            textView.setText(chapterTitle);
            return view;
        }

        // expand / collapse a chapter
        private View.OnClickListener expandClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Integer index = (Integer) v.getTag();
                ChapterItem item = visibleChapterItems.get(index.intValue());
                for (int idx = 0; idx < chapterItems.size(); idx++) {
                    if (chapterItems.get(idx).index == item.index) {
                        ChapterItem ca = chapterItems.get(idx);
                        ca.expanded = !ca.expanded;
                        syncChapterExpanded(ca);
                        break;
                    }
                }

                rebuildVisibleChapters();
                updateExpandButtonText();
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Type 0 binds bookmarkItems and any other value binds noteItems. The adapter shares that list
     * object, so loadAnnotations must run before construction.
     */
    public class AnnotationAdapter extends BaseAdapter {
        int type;
        ArrayList<AnnotationItem> items;
        public AnnotationAdapter(int type) {
            this.type = type;
            items = type == 0 ? bookmarkItems : noteItems;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each row is a LinearLayout holding columnCount annotation_item views; with one
            // column, each row shows one annotation.
            final int columnCount = 1;
            final View[] views = new View[columnCount];
            LinearLayout rowView;
            if (AppConfig.reversedOrder) position = getCount() - position - 1;

            if (convertView == null) {
                rowView = new LinearLayout(getContext());
                for (int i = 0; i < columnCount; i++) {
                    views[i] = LayoutInflater.from(getContext()).inflate(R.layout.annotation_item, null);
                    LinearLayout.LayoutParams weightParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    weightParams.weight = 5.0f;
                    rowView.addView(views[i], weightParams);
                }
            } else {
                rowView = (LinearLayout) convertView;
                for (int i = 0; i < rowView.getChildCount(); i++) {
                    if (i < columnCount) {
                        views[i] = rowView.getChildAt(i);
                    }
                }
            }

            for (int i = 0; i < columnCount; i++) {
                final int index = position + i;
                // With one column and a position below getCount, the index always falls inside
                // items; this branch only hides spare slots.
                if (index >= items.size()) {
                    views[i].setVisibility(View.INVISIBLE);
                } else {
                    views[i].setVisibility(View.VISIBLE);
                    BookmarkItem bookmarkView = (BookmarkItem) views[i].findViewById(R.id.TextView01);
                    ImageView iconView = (ImageView) views[i].findViewById(R.id.ImageView01);
                    TextView textView = (TextView) views[i].findViewById(R.id.noteTv);
                    TextView dateView = (TextView) views[i].findViewById(R.id.timeTv);
                    if (AppConfig.isNightMode()) {
                        CardView cardView = views[i].findViewById(R.id.cardView);
                        cardView.setCardBackgroundColor(0xFF6A6A6A);
                        bookmarkView.setTextColor(getContext().getResources().getColor(R.color.material_grey_100));
                        textView.setTextColor(getContext().getResources().getColor(R.color.material_grey_200));
                        dateView.setTextColor(getContext().getResources().getColor(R.color.material_grey_300));
                    }
                    if (AppConfig.largeFonts) {
                        bookmarkView.setTextSize(15);
                        textView.setTextSize(15);
                        dateView.setTextSize(13);
                    }
                    final AnnotationItem item = items.get(index);
                    
                    if (item.note != null && item.note.noteText.length() > 0) {
                        textView.setVisibility(View.VISIBLE);
                        textView.setText(item.note.noteText);
                    } else {
                        textView.setVisibility(View.GONE);
                    }

                    // Bookmark rows use a tag icon. LightingColorFilter(0, color) multiplies the
                    // source by 0 and adds the color, giving a flat fill in the bookmark's color.
                    // mutate keeps the tint from reaching other users of the same drawable.
                    if ((item.iconResId == R.drawable.bmtag)) {
                        Drawable icon = getContext().getResources().getDrawable(R.drawable.bookmark_tag);
                        if ((item.bookmark.color != 0)) {
                            icon.mutate().setColorFilter(new LightingColorFilter(0, item.bookmark.color));
                        } else {
                            icon.mutate().setColorFilter(null);
                        }
                        iconView.setImageDrawable(icon);
                    } else {
                        iconView.setImageResource(item.iconResId);
                    }
                    
                    // Bookmarks show their stored title; notes are rebuilt with their number and
                    // decoration spans.
                    CharSequence text = item.bookmark == null ? buildNoteText(item.note, item.number, null) : item.text;
                    bookmarkView.setText(text);

                    bookmarkView.drawEnabled = item.note == null ? false : item.note.drawEnabled;
                    // The offsets bracket the note text after the "n. " prefix. Example: number 12
                    // gives "12. ", so start is 4 and end is 4 plus the flattened, trimmed text
                    // length.
                    bookmarkView.startOffset = !bookmarkView.drawEnabled ? 0 : text.toString().indexOf(". ") + 2;
                    bookmarkView.endOffset = !bookmarkView.drawEnabled ? 0 : bookmarkView.startOffset + item.note.text.replace("\n", " ").trim().length();

                    dateView.setText(FileUtils2.formatDate(item.time, AppConfig.getDateFormat()) + " " + FileUtils2.formatDateTime(false, AppConfig.dateFormat, AppConfig.getDateFormat(), item.time));

                    views[i].setBackgroundResource(R.drawable.my_list_selector);
                    // The row and its overflow button both carry the mapped item index, which the
                    // click listeners use to index items.
                    views[i].setTag(Integer.valueOf(index));
                    views[i].setOnClickListener(itemClickListener);
                    
                    View overflow = views[i].findViewById(R.id.overflow1);
                    overflow.setTag(Integer.valueOf(index));
                    overflow.setOnClickListener(overflowClickListener);
                }
            }
            return rowView;
        }
        
        /**
         * Menus by kind: a note offers share, edit, remove and remove-all; a highlight offers
         * share, remove and remove-all; a bookmark offers edit, remove and remove-all. The last
         * entry always removes everything in this list.
         */
        private View.OnClickListener overflowClickListener = new View.OnClickListener() {
            public void onClick(final View view1) {
                final Integer index = (Integer) view1.getTag();
                final AnnotationItem item = items.get(index.intValue());
                int size = item.iconResId == R.drawable.bmnote ? 4 : 3; 
                final String[] menuItems = new String[size];
                if (item.iconResId == R.drawable.bmnote) {
                    menuItems[0] = getContext().getString(R.string.share);
                    menuItems[1] = AppConfig.getArrayItem(R.array.catalog_popup_menu, 1);
                    menuItems[2] = AppConfig.getArrayItem(R.array.one_file_bookmark, 1);
                } else if (item.iconResId == R.drawable.bmhighlight) {
                    menuItems[0] = getContext().getString(R.string.share);
                    menuItems[1] = AppConfig.getArrayItem(R.array.one_file_bookmark, 1);
                } else {
                    menuItems[0] = AppConfig.getArrayItem(R.array.catalog_popup_menu, 1);
                    menuItems[1] = AppConfig.getArrayItem(R.array.one_file_bookmark, 1);
                }
                menuItems[size - 1] = AppConfig.getArrayItem(R.array.one_file_bookmark, 2);

                PopupMenuHelper popup = new PopupMenuHelper(getContext(), view1, menuItems, new PopupMenuHelper.OnItemClickCallback() {
                    @Override
                    public void onClick(int which) {
                        boolean isHighlight = item.iconResId == R.drawable.bmhighlight;
                        if (item.note != null && which == 0) {
                            // The note is quoted, with any comment in parentheses. Example: text
                            // abc with comment x gives "abc" (x).
                            String text = "\"" + item.note.text + "\"" + (item.note.noteText.equals("") ? "" : " (" + item.note.noteText + ")");
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_SUBJECT, getContext().getString(R.string.share_page) + ": " + AppConfig.getBookTitle());
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                            getContext().startActivity(Intent.createChooser(intent, ""));
                        } else if ((item.note == null && which == 0) || (item.note != null && !isHighlight && which == 1)) {
                            if (item.bookmark != null) {
                                if (bookmarkData != null) {
                                    // Editing a bookmark requires the bookmark set to be loaded.
                                    // The callback updates the row text, the entry title and the
                                    // color, writes them through BookDatabase, and refreshes
                                    // without removing anything.
                                    new BookmarkEditDialog(getContext(), item.text, new BookmarkEditDialog.AfterEditListener() {
                                        @Override
                                        public void AfterEdit(String text, Integer color) {
                                            if (bookmarkData == null) return;
                                            AppConfig.BookmarkEntry entry = item.bookmark;
                                            item.text = text;
                                            entry.title = text;
                                            item.bookmark.color = color;
                                            BookDatabase.updateBookmarkEntry(item.bookmark);
                                            BookDatabase.saveBookmarkEntry(item.bookmark);
                                            removeAndRefresh(-1);
                                            AppConfig.dataChanged = true;
                                        }
                                    }, item.bookmark.color);
                                }
                            } else if (item.iconResId == R.drawable.bmnote) {
                                // A plain EditText pre-filled with the comment serves as the edit
                                // view; OK stores the new comment through AppConfig.updateNote.
                                final EditText text = new EditText(getContext());
                                text.setText(item.note.noteText);
                                new PopupMenuHelper.DialogBuilder(getContext())
                                    .setCustomView(text)
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            item.note.noteText = text.getText().toString();
                                            AppConfig.updateNote(item.note);
                                            removeAndRefresh(-1);
                                            AppConfig.dataChanged = true;
                                        }
                                    }).setNegativeButton(R.string.cancel, null)
                                    .show();
                            }
                        } else if (which == menuItems.length - 1) {
                            new PopupMenuHelper.DialogBuilder(getContext())
                                .setTitle(R.string.confirmation)
                                .setMessage("\n" + AppConfig.getArrayItem(R.array.one_file_bookmark, 2) + "?")
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Removes every item in this adapter's list. When no notes
                                        // and no bookmarks remain anywhere, the book's stored
                                        // bookmarks are cleared as well.
                                        for (AnnotationItem annotation : items) {
                                            if (annotation.bookmark != null && bookmarkData != null) {
                                                bookmarkData.removeEntry(annotation.bookmark);
                                            } else {
                                                AppConfig.deleteNote(annotation.note);
                                            }
                                        }
                                        items.clear();
                                        if (AppConfig.getNotes().size() == 0 && AppConfig.getBookmarkList().size() == 0) {
                                            BookDatabase.clearBookmarks(AppConfig.currentBookId);
                                        }
                                        removeAndRefresh(-1);
                                        AppConfig.dataChanged = true;
                                    }
                                })
                                .setNegativeButton(android.R.string.no, null).show();
                        } else if ((item.note == null && which == 1) || (item.note != null && isHighlight && which == 1) || which == 2) {
                            if (item.bookmark != null && bookmarkData != null) {
                                bookmarkData.removeEntry(item.bookmark);
                            } else {
                                AppConfig.deleteNote(item.note);
                            }
                            removeAndRefresh(index.intValue());
                            AppConfig.dataChanged = true;
                        }
                    }
                });

                // The popup opens 10dp above the anchor. With statusBarPadding it is raised
                // further, by AppConfig.autoScrolling when that is positive and by
                // activity.chapterIndex5 otherwise.
                popup.setParentView(rootView);
                int yOffset = AppConfig.dp(10);
                if (AppConfig.statusBarPadding) {
                    int stbarh = AppConfig.autoScrolling>0?AppConfig.autoScrolling:activity.chapterIndex5;
                    yOffset += stbarh;
                }
                popup.showAt(view1, 0, -yOffset);
            }
        };
        
        /**
         * index is a position in items, and -1 only refreshes. Once the list is empty, the page's
         * hint views are shown again.
         */
        void removeAndRefresh(int index) {
            if (index != -1)
                items.remove(index);
            notifyDataSetChanged();
            if (items.size() == 0) {
                ViewGroup parent = type == 0 ? bookmarksPage : notesPage;
                parent.findViewById(R.id.tipIv).setVisibility(View.VISIBLE);
                parent.findViewById(R.id.tipTv).setVisibility(View.VISIBLE);
            }
        }

        private View.OnClickListener itemClickListener = new View.OnClickListener() {
            public void onClick(View view1) {
                Integer i = (Integer)view1.getTag();
                // Guards against a tag that points past the list after rows were removed.
                if (i.intValue() < items.size()) {
                    openAnnotation(items.get(i));
                }
            }
        };
    }

    /**
     * index is the item's position in its source chapter list and is used for navigation and
     * syncing. level is 0 for flat sources, and chapter is set only for type 100 books. pageNumber
     * is zero-based.
     */
    public static class ChapterItem {
        public String name;
        public int index;
        public int level;
        public boolean hasSubChapter;
        public boolean expanded;
        public int pageNumber;
        public BookBase.Chapter chapter;

        public ChapterItem(String name, int index, int level, boolean hasSubChapter, boolean expanded, int startPageNo, BookBase.Chapter ec) {
            this.name = name;
            this.index = index;
            this.level = level;
            this.hasSubChapter = hasSubChapter;
            this.expanded = expanded;
            this.pageNumber = startPageNo;
            this.chapter = ec;
        }
    }

    /**
     * loadAnnotations sets exactly one of bookmark and note per item, and passes the current book
     * id as fileName. number is the one-based label shown in the row, and enabled starts as true.
     */
    public static class AnnotationItem {
        public int chapterIndex, splitIndex;
        public long position;
        public String text, fileName;
        public int iconResId;
        public boolean enabled;
        public long time;
        public int number;
        public BookDatabase.Bookmark note;
        public AppConfig.BookmarkEntry bookmark;

        public AnnotationItem(String fileName, int chapterIndex, int splitIndex, long position, String text, int iconResId, AppConfig.BookmarkEntry bookmark, BookDatabase.Bookmark note, long time, int number) {
            this.fileName = fileName;
            this.chapterIndex = chapterIndex;
            this.splitIndex = splitIndex;
            this.position = position;
            this.text = text;
            this.iconResId = iconResId;
            this.bookmark = bookmark;
            this.note = note;
            this.enabled = true;
            this.time = time;
            this.number = number;
        }
    }
}
