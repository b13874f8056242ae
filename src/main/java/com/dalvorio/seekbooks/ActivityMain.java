package com.dalvorio.seekbooks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import com.dalvorio.WB.BrowserAct;
import com.dalvorio.WB.DownloadTask;
import com.dalvorio.WB.DownloadTaskBrowser;
import com.dalvorio.WB.S;
import com.dalvorio.WB.WB;
import com.dalvorio.WB.WebBookDetailAct;
import com.dalvorio.baseapplication.refreshlayout.PullRefreshLayout;
import com.dalvorio.baseapplication.tablayout.TabLayout;
import com.dalvorio.baseapplication.DensityUtil;
import com.dalvorio.components.PopupMenuHelper;
import com.dalvorio.components.ShelfImageView;
import com.dalvorio.discuss.ForumMainFragment;
import com.dalvorio.discuss.DiscussHelper;
import com.dalvorio.seekbooks.wwutil.StoreWebView;
import com.dalvorio.source.bean.DiscoveryBean;
import com.dalvorio.source.service.web.ServiceControll;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.brirator.aaa.AppConfig;
import com.brirator.aaa.BookBase;
import com.brirator.aaa.BookDatabase;
import com.brirator.aaa.FileUtils2;
import io.reactivex.disposables.Disposable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ActivityMain extends BaseActivity implements View.OnClickListener, ServiceControll {

    class BookTitle {
        String text, subtitle;

        public String getText() {
            return text;
        }

        public void setText2(String text) {
            this.text = text;
        }
    }

    /**
     * allRemoved is true after the bulk removal of invalid books and false after a single book is
     * deleted. The re-search choice never calls back.
     */
    public interface DeleteCallback {
        void afterDelete(boolean allRemoved);
    }

    class ShelfLocation {
        String filename;
        int page;
        int position;
        int offset;
    }

    // Single-item adapter that inflates the dashboard header once and reuses its holder
    class DashTopAdapter extends RecyclerView.Adapter {
        RecyclerView.ViewHolder cachedHolder;

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Keeps the single header holder out of the recycled pool, so the inflated header is
            // never handed to another position.
            holder.setIsRecyclable(false);
            if (cachedHolder == null) {
                cachedHolder = holder;
                // initHeaderViews runs only on the first bind. Later binds leave the header
                // untouched.
                initHeaderViews(((DashTopHolder) holder).rootView);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Returns the cached holder once one has been bound, so the header layout is inflated
            // at most once per adapter.
            RecyclerView.ViewHolder holder = cachedHolder;
            if (holder != null) {
                return holder;
            }
            // Inflated with a null parent, so the root's layout_ attributes from XML are not
            // applied.
            View view = LayoutInflater.from(ActivityMain.this).inflate(R.layout.main_dash_top, null);
            return new DashTopHolder(view);
        }

        @Override
        public int getItemCount() {
            // Always exactly one item of view type 0.
            return 1;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }
    }

    public static final int EMPTY_FLAG = 0;
    public static final int TAB_SHELF = 1;
    public static final int TAB_DISCOVERY = 2;
    public static final int DEFAULT_SORT_MODE = 3;
    public static final int MSG_RESET_STATE = 1005;
    public static final int REQUEST_SCAN = 1007, MSG_CHECK_LOGIN = 1008, MSG_SHOW_SHELF = 1010,
            REQUEST_IMPORT = 1011, MSG_CHECK_SITES = 1012, REQUEST_CODE_LOGIN = 1013,
            MSG_SHOW_DIALOG = 1014, MSG_REFRESH_COVERS = 1015, MSG_UPDATE_DONE = 10171,
            MSG_LOAD_SITE = 1018, MSG_SCROLL_TOP = 1019, MSG_NOTIFY_ADAPTER = 1020,
            MSG_SHOW_TIP = 1021, MSG_REFRESH_ITEM = 1022, REQUEST_CODE_B = 10222,
            REQUEST_CODE_BROWSE = 1023, REQUEST_CODE_TRANSFER = 10232, MSG_SHOW_DIALOG2 = 1030,
            MSG_UPDATE_DIALOG = 3030, REQUEST_CODE_F = 3040, REQUEST_CODE_ADD_BOOK = 3041;
    public static final int REQUEST_SELECT_BOOK = 3042;
    public static final int REQUEST_SELECT_FOLDER = 3043;
    public static final int REQUEST_CODE_PICK = 3044;
    public static final int REQUEST_BOOK_OPEN = 3046;
    public static final int MSG_SETUP_SHELF = 4000;

    public static long lastActiveTime, lastReselectTime, lastCheckTime;
    public static int pendingCode;
    public static boolean isRunning;
    public static View transitionView;
    public static String lastOpenedFile;
    public static ActivityMain instance, instanceAlt;
    public static boolean isOpeningBook;
    public static boolean isSplashShown;
    private static boolean debugMode = AppConfig.debugMode;

    S.WebBook currentWebBook;
    public ViewPager mainPager;
    ArrayList<S.WebChapter> chapterList;
    TabLayout shelfTabs;
    boolean chaptersLoaded;
    View tabBarView;
    View baseView;
    View emptyView;
    View loadingOverlay;
    View overlayView;
    ViewGroup bottomContainer;
    ImageView coverImage;
    public ShelfImageView accountPicView;
    boolean isRefreshing;
    TextView accountNameView;
    boolean webViewReady;
    public ViewPager homePager;
    ImageView accountLevelView;
    private Disposable taskDisposable;
    private Toolbar toolbar;
    ViewGroup accountInfoLayout;
    public Context connectContext;
    private View dashView;
    ViewGroup accountLayout;
    BookBase bookBase;
    private View menuButton;
    ViewGroup emptyStateLayout;
    String currentBookPath;
    private View footerView;
    SwitchCompat webServiceSwitch;
    private View downloadBannerView;
    TextView titleText;
    private View emptyStateView;
    public boolean dragging;
    private View noticeView;
    public boolean dataLoaded;
    ImageView logoImage;
    public boolean startupDone;
    ImageView searchIcon;
    public boolean bookReady;
    TextView badgeText;
    PopupMenuHelper.DialogBuilder confirmDialog;
    TextView badgeTextSecondary;
    boolean bookshelfReady;
    private BottomNavigationView bottomNav;
    int shelfScrollY;
    ForumMainFragment forumFragment;
    int shelfScrollOffset;
    boolean bookLoaded;
    int discoveryHeight;
    String currentFilename;
    String currentSite;
    View contentBarView;
    long lastClickTime;
    View shelfBarView;
    ItemTouchHelper touchHelper;
    View shelfSubContainer;
    boolean introPending;
    AppBarLayout appBarLayout;
    boolean clearHistoryNext;
    LayoutInflater layoutInflater;
    ViewGroup discoveryContainer;
    PopupMenuHelper popupMenu;
    public ViewGroup discoveryTopView;
    boolean isItemDragged;
    public ViewGroup contentLayout;
    public ViewGroup dashContainer;
    ArrayList<String> recentKeys;
    public RecyclerView bottomRecycler;
    ArrayList<String> recentSites;
    public RecyclerView shelfRecycler2;
    ProgressDialog progressDialog;
    public RecyclerView shelfList;
    public RecyclerView bookshelfList;
    boolean hasShelfChanged;
    List<DiscoveryBean> discoveryList;
    public StoreWebView storeWebView;
    View dashboardView;
    ViewGroup headerLayout;
    ViewGroup tabContainer;
    boolean browserFallbackUsed;
    TextView hintText;
    boolean pendingTip;
    ImageView refreshIcon;
    public HashMap<String, Integer> bookStatusMap;
    String currentUrl;
    HashMap<String, Integer> failedBooks;
    boolean pendingDataLoad;
    DownloadTaskBrowser.CacheWebView cacheWebView;
    DownloadTaskBrowser.CacheWebView backupWebView;
    boolean browserViewInited;
    HashMap<String, Integer> bookOrderMap;
    boolean hasPendingRefresh;
    /**
     * -1 is the starting value, before any position is recorded.
     */
    int lastSelectedPos = -1;
    int lastDraggedPos = -1;
    ArrayList<BookDatabase.BookRecord> selectedBooks = new ArrayList<>();

    View.OnClickListener shelfMenuListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            BookDatabase.BookRecord bi = (BookDatabase.BookRecord) v.getTag();

            // In grid style with the shelf shown, a tap only toggles selection and no menu opens.
            if (isGridStyle() && isShelfVisible()) {
                // Grid edit mode: toggle selection
                toggleSelection(bi);
                return;
            }

            boolean hasComment = AppConfig.hasShuPing(bi.filename, bi.bookName, bi.author);
            // With a comment entry, two items lead the menu: the entry and a "-" filler. Every
            // other index then shifts by count. For example, removal is index 5 of 6 with the
            // entry and index 3 of 4 without it.
            int count = (hasComment?2:0);
            String[] items = new String[4+count];
            if(hasComment){
                items[0] = AppConfig.localize("\u901b\u4e66\u8bc4\u533a");
                // Index 1 matches none of the handled indices when count is 2, so choosing it does
                // nothing.
                items[1] = "-";
            }
            items[0+count] = getString(R.string.shujixinxi);
            items[1+count] = getString(R.string.genghuanshuyuan);
            items[2+count] = getString(R.string.xiazaifengmian);
            items[3+count] = getString(R.string.yichubenshu);

            popupMenu = new PopupMenuHelper(ActivityMain.this, v, items, new PopupMenuHelper.OnItemClickCallback() {
                @Override
                public void onClick(int which) {
                    // The tag is read again at click time, so the menu acts on whatever record the
                    // view holds then.
                    BookDatabase.BookRecord bi = (BookDatabase.BookRecord) v.getTag();
                    String filename = bi.filename;
                    final List<String> bookUrls = new ArrayList<>();
                    bookUrls.add(filename);

                    if(count>0 && which==0) DiscussHelper.showShuPing(ActivityMain.this, bi.bookName, bi.author, "", bi.extraInfo);
                    if (which == 0+count) {
                        // Entries whose filename starts with "#" skip info, source change and
                        // cover download. Removal at 3+count is still allowed for them.
                        if(filename.startsWith("#")) return;
                        new BookInfoDialog(ActivityMain.this, new BookInfoDialog.BookInfoSaveListener() {
                            @Override
                            public void onSaveBookInfo(boolean updateImmediately) {
                                if(!updateImmediately) ((ShelfAdapter)shelfList.getAdapter()).reloadBooks(true);
                            }
                        }, true, bi).show();
                    }
                    if (which == 1+count) {
                        if(filename.startsWith("#")) return;
                        if (AppConfig.isWebBook(bi.filename)) {
                            addBookFromSite(bi.filename);
                        } else {
                            FileUtils2.showToast(ActivityMain.this, AppConfig.localize("\u975e\u8ffd\u66f4\u4e66\u7c4d"));
                        }
                    }

                    if (which == 2+count) {
                        if(filename.startsWith("#")) return;
                        showCoverDialog(filename, null);
                    }
                    if (which == 3+count) {
                        // The snackbar is shown before the record is deleted. The record is then
                        // dropped from both the database and the in-memory list before the adapter
                        // refreshes, so the two stay in step.
                        showRemovedSnackbar(filename, 2);
                        BookDatabase.deleteBook(bi);
                        currentBookList().remove(bi);
                        refreshAdapter(shelfList);
                        setShelfVisible(false);
                    }
                }
            });
            popupMenu.show(v);

            isItemDragged = true;

        }
    };

    public Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Bound to the main looper, so every branch runs on the UI thread whatever thread sent
            // the message. Anything arriving while the activity is finishing is dropped.
            if (!isFinishing()) {
                // Every branch is a separate if, not else-if, and they test literals instead of
                // the constants. 4000 is MSG_SETUP_SHELF, and several values equal request codes,
                // such as 3046 and REQUEST_BOOK_OPEN. Renumbering a constant does not change this
                // dispatch.
                if (msg.what == 4000) {
                    if(mainPager != null)setupShelf(true);
                }
                if (msg.what == 3046) {
                    selectTab(2);
                }
                if (msg.what == 3040) {
                    S.startHotBookAct(ActivityMain.this, 3041);
                }
                // Runs only once the account is loaded. It then queues 1023, so the user info
                // check follows the message and time checks.
                if (msg.what == 1022 && AccountPayManager.isAccountLoaded()) {
                    fetchNewMessage();
                    checkRemoteTime();
                    uiHandler.sendEmptyMessage(1023);
                }

                if (msg.what == 10222) {
                    AccountPayManager.checkMonthlyRenewal();
                }

                if(msg.what == 1023){
                    // Dropping queued 1023 messages collapses a burst into one pass. showUserInfo
                    // is skipped once accountPicView carries a tag.
                    uiHandler.removeMessages(1023);
                    if(accountPicView!= null && accountPicView.getTag() == null) {
                        showUserInfo();
                    }
                }

                if(msg.what == 10232){
                    // Unlike 1023, this refreshes user info even when the picture view already has
                    // a tag.
                    uiHandler.removeMessages(10232);
                    if(accountPicView!= null) {
                        showUserInfo();
                    }
                }

                if (msg.what == 1005) {
                    resetState();
                }

                if (msg.what == 2100) {
                    WebBookDetailAct.doOnFinish((DownloadTask.Result) msg.obj);
                }
                if (msg.what == 2101) {
                    WebBookDetailAct.doOnError((DownloadTask.Result) msg.obj);
                }
                if (msg.what == 2102) {
                    clearCachedWebViews();
                }
                if (msg.what == 1010) onTaskFinished((DownloadTask.Result) msg.obj);
                if (msg.what == 1011) onDownloadError((DownloadTask.Result) msg.obj);
                if (msg.what == 1012) showDownloadResult(ActivityMain.this, msg.obj);

                if (msg.what == 1013) {
                    // Re-posts itself every 50 ms until S.inited is true, with no retry limit.
                    if(!S.inited)uiHandler.sendEmptyMessageDelayed(1013, 50);
                    else {
                        // While hasShelfChanged stays true, later 1013 messages do nothing.
                        // startUpdate and refreshViews run once per reset of that flag.
                        if (!hasShelfChanged) {
                            hasShelfChanged = true;
                            startUpdate(false);
                            refreshViews();
                        }
                    }
                }
                if (msg.what == 1014) {
                    refreshAdapter(shelfList);
                }
                if (msg.what == 1015) {
                    // Same 50 ms polling as 1013, until initDiscoveryAdapter can run.
                    if(S.inited)initDiscoveryAdapter();
                    else  uiHandler.sendEmptyMessageDelayed(1015, 50);
                }

                if (msg.what == 10171) {
                    BrowserAct.downloadBook2();
                }

                if (msg.what == 1018) {
                    hideBottomBar();
                }
                if (msg.what == 1019 && FileUtils2.isClosed(ActivityTxt.instance)) {
                    WB.searchClipboardBook(ActivityMain.this);
                }

                if (msg.what == 1020) {
                    updateBookChapters((String) msg.obj, null, null, true, 0, false, null);
                }
                if (msg.what == 1021) {
                    // msg.obj must be a Boolean, because unboxing null throws. True refreshes
                    // every page list that has both a tag and an adapter. False refreshes only
                    // shelfList.
                    if ((boolean) msg.obj) {
                        for (int i = 0; i < pageLists.size(); i++) {
                            RecyclerView r = pageLists.get(pageLists.keyAt(i));
                            if (r != null && r.getTag()!=null && r.getAdapter()!=null) {
                                ShelfAdapter adapter = (ShelfAdapter) r.getAdapter();
                                adapter.refreshStatus(true);
                            }
                        }
                    } else {
                        if (shelfList != null) {
                            ShelfAdapter adapter = (ShelfAdapter) shelfList.getAdapter();
                            adapter.refreshStatus(true);
                        }
                    }
                }

                if (msg.what == 45003)
                    AccountPayManager.grantAdFreeByPay(ActivityMain.this, msg.arg1, msg.arg2);

                // forceUpdateApp drives the whole dialog. At 1, onlineAppVersion is reset to 0
                // before showing. Above 1, every button clears confirmDialog. Below 3, a cancel
                // button is added. Above 3, the store and web buttons also finish the activity.
                // For example, 2 gives a cancelable-by-button dialog, and 4 gives one that closes
                // the screen on either choice.
                if (msg.what == 3043 &&
                        S.forceUpdateApp > 0 && DensityUtil.isOldAppVersion()) {
                    if (S.forceUpdateApp == 1) DensityUtil.onlineAppVersion = 0;
                    confirmDialog = new PopupMenuHelper.DialogBuilder(ActivityMain.this);
                    confirmDialog.setTitle(AppConfig.localize("\u66f4\u65b0\u63d0\u793a"))
                            .setMessage(AppConfig.localize("\n\u5e94\u7528\u5e02\u573a\u6709\u4e66\u4f34\u7684\u65b0\u7248\u672c, \u65b0\u7248" +
                                    "\u589e\u52a0\u4e86\u65b0\u529f\u80fd\u5e76\u4fee\u590d\u5df2\u77e5\u95ee\u9898, \u8bf7\u53ca\u65f6\u66f4\u65b0\n"))
                            .setPositiveButton("\u6253\u5f00\u5e94\u7528\u5e02\u573a", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    Uri uri = Uri.parse("market://details?id=" + getPackageName());
                                    Intent i = new Intent(Intent.ACTION_VIEW, uri);
                                    // Opening the store may throw when no app handles the market
                                    // scheme. The exception is logged and the forceUpdateApp
                                    // checks below still run.
                                    startActivityForResult(i, REQUEST_CODE_PICK);
                                } catch (Exception e2) {
                                    AppConfig.logError(e2);
                                }
                                if (S.forceUpdateApp > 1) confirmDialog = null;
                                if (S.forceUpdateApp > 3) finish();
                            }
                        }).setNeutralButton(Html.fromHtml(FileUtils2.coloredText("\u7f51\u9875\u4e0b\u8f7d", "#888888")),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            FileUtils2.openUrl(ActivityMain.this, AppConfig.getDownloadPageUrl());
                                            if (S.forceUpdateApp > 1) confirmDialog = null;
                                            if (S.forceUpdateApp > 3) finish();
                                        }
                                    }).setCancelable(false);
                    if (S.forceUpdateApp < 3)
                        confirmDialog.setNegativeButton(Html.fromHtml(FileUtils2.coloredText("\u53d6\u6d88", "#888888")),
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        if (S.forceUpdateApp > 1)
                                                            confirmDialog = null;
                                                    }
                                                });
                    confirmDialog.show();
                }
            }
        }
    };

    final String dashTag = "\u25cb \u624b\u673a: \u8bfb\u53d6\u624b\u673a\u72b6\u6001\u4ee5\u641c\u7d22\u4e66\u7c4d";
    final String appDataDir = "\u25cb \u5b58\u50a8\u7a7a\u95f4: \u7f13\u5b58\u4e66\u7c4d\u76f8\u5173\u6587\u4ef6";

    View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String filename = (String) v.getTag();
            // A filename missing from bookStatusMap counts as status 0.
            int s = bookStatusMap.containsKey(filename) ? bookStatusMap.get(filename) : 0;
            // Status 2 or a failed entry stops following the book and returns without fetching
            // chapters. The view is updated according to the shelf refresh settings.
            if (s == 2 || failedBooks.containsKey(filename)) {
                removeFollow(filename);
                if(AppConfig.shelfAutoRefresh){
                    if(AppConfig.shelfFullReload) ((ShelfAdapter) shelfList.getAdapter()).reloadBooks(true);
                    else ((ShelfAdapter) shelfList.getAdapter()).refreshStatus(true);
                } else if(!isGridStyle()) {
                    // In list style the clicked view is taken to be an ImageView.
                    ImageView progress = (ImageView) v;
                    progress.setImageResource(R.drawable.refresh);
                }
                else {
                    v.setVisibility(View.GONE);
                }

                return;
            }

            // Chapter updates start only in list style once S.inited is true. Grid taps with other
            // statuses do nothing. The sibling refresh and progress views are swapped before the
            // update begins.
            if (S.inited && !isGridStyle()) {
                pendingTip = true;
                ((View) v.getParent()).findViewById(R.id.refresh).setVisibility(View.GONE);
                ((View) v.getParent()).findViewById(R.id.progress).setVisibility(View.VISIBLE);
                updateBookChapters(filename, null, null, true, 0, false, null);
            }
        }
    };
    ArrayList<String> pendingBooks = new ArrayList<>(), pendingMoves = new ArrayList<>();
    View.OnClickListener addClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            final String filename = (String) v.getTag();
            final BookDatabase.BookRecord bi = BookDatabase.getBook(filename);

            final String[] items;

            // bi may be null when the filename is not in the database. count is then 0, so the
            // comment branch that dereferences bi can never run.
            boolean hasComment = bi!=null && AppConfig.hasShuPing(bi.filename, bi.bookName, bi.author);
            int count = (hasComment?2:0);
            items = new String[3+count];
            if(hasComment){
                items[0] = AppConfig.localize("\u901b\u4e66\u8bc4\u533a");
                items[1] = "-";
            }
            items[0+count] = getString(R.string.add_to_shelf);
            items[1+count] = getString(R.string.xiazaifengmian);
            items[2+count] = getString(R.string.yichubenshu);


            PopupMenuHelper popup = new PopupMenuHelper(ActivityMain.this, v, items, new PopupMenuHelper.OnItemClickCallback() {
                @Override
                public void onClick(int index) {
                    String filename = (String) v.getTag();
                    if(count>0 && index==0) DiscussHelper.showShuPing(ActivityMain.this, bi.bookName, bi.author, "", bi.extraInfo);
                    if(index== 0+count){
                        WB.addToShelf(ActivityMain.this, filename, null, null, true, true, null);
                    }
                    if(index== 1+count){
                        showCoverDialog(filename, null);
                    }

                    // This menu removes through AppConfig.removeBookRecord and refreshes
                    // shelfRecycler2, not shelfList.
                    if (index == 2+count) {
                        showRemovedSnackbar(filename, 1);
                        AppConfig.removeBookRecord(filename);
                        refreshAdapter(shelfRecycler2);
                    }
                }
            });
            popup.show(v);
        }
    };

    /**
     * Keyed by int. The 1021 handler walks pageLists with keyAt, so keys need not be contiguous.
     */
    SparseArray<View> pageViews = new SparseArray<>();
    SparseArray<PullRefreshLayout> refreshLayouts = new SparseArray<>();
    SparseArray<RecyclerView> pageLists = new SparseArray<>();
    int currentTab = 0;

    private void openPendingBook() {
        // currentSite is cleared only after the file is found and opened. A missing file leaves it
        // pending for a later call.
        if (FileUtils2.fileExists(currentSite)) {
            openBook(this, currentSite);
            currentSite = null;
        }
    }

    /**
     * Returns true only when the file exists. Otherwise it returns false, whether or not the
     * dialog was shown.
     */
    public static boolean removeMissingBook(final Activity act, final BookDatabase.BookRecord record, final DeleteCallback callback) {
        String filename = record.filename;
        if (!FileUtils2.fileExists(filename)) {
            // Entries whose filename starts with "#" open the comment view instead of the removal
            // dialog.
            if (filename.startsWith("#")) {
                DiscussHelper.showShuPing(act, record.bookName, record.author, "", "");
                return false;
            }

            new PopupMenuHelper.DialogBuilder(act).setMessage(AppConfig.localize(
                            "\u6ca1\u6709\u627e\u5230\u300a" + record.bookName + "\u300b, \u662f\u5426\u4ece\u4e66\u67b6\u79fb\u9664\u672c\u4e66, \u6216\u91cd\u65b0\u641c\u7d22\u4e66\u6e90?"))
                            .setPositiveButton(AppConfig.localize("\u79fb\u9664\u672c\u4e66"), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    BookDatabase.deleteBook(record);
                                    if (callback != null) callback.afterDelete(false);
                                }
                            }).
                            setNegativeButton(AppConfig.localize("\u91cd\u65b0\u641c\u7d22"), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    WB.doWebSearchWithSelect(act, record.bookName);
                                }
                            }).
                            setNeutralButton(AppConfig.localize("\u79fb\u9664\u6240\u6709\u5931\u6548\u4e66\u7c4d"), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The count is taken before and after the bulk delete, and the
                                    // difference is reported. For example, 120 before and 115
                                    // after shows 5.
                                    int countBefore = BookDatabase.getBookCount();
                                    BookDatabase.deleteBooks(BookDatabase.getInvalidBooks(), true);
                                    int countAfter = BookDatabase.getBookCount();
                                    FileUtils2.showMessage(act, act.getString(R.string.remove_all_invalidated_books) + ":\n " + (countBefore - countAfter));
                                    if (callback != null) callback.afterDelete(true);
                                }
                            }).show();
            return false;
        } else return true;
    }
}
