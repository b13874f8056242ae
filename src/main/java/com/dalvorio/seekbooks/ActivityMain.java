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
import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import com.facebook.drawee.view.SimpleDraweeView;
import com.dalvorio.WB.AboutAct;
import com.dalvorio.WB.DownloadTaskAsync;
import com.dalvorio.WB.WebSearchAct;
import com.dalvorio.discuss.TS;
import com.brirator.aaa.WebBook;
import java.io.File;
import android.graphics.PorterDuff;
import android.view.ViewStub;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import android.graphics.Color;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import com.alibaba.android.arouter.launcher.ARouter;
import com.dalvorio.WB.Constants;
import com.dalvorio.WB.SelectFileAct;
import com.dalvorio.baseapplication.ad.ZKAD;
import com.dalvorio.baseapplication.login.AccountData;
import com.dalvorio.baseapplication.config.HttpBaseConfig;
import com.dalvorio.baseapplication.http.MRManager;
import com.dalvorio.discuss.tools.AnimalTools;
import com.google.android.material.snackbar.Snackbar;
import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.TimeUnit;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ListView;
import androidx.core.app.ActivityOptionsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import com.dalvorio.WB.ShelfManageAct;
import com.dalvorio.WB.SplashActivity;
import com.dalvorio.components.ClearableEditText;
import com.dalvorio.wwtools.config.ThirdConfig;
import android.view.MotionEvent;
import androidx.recyclerview.widget.GridLayoutManager;
import com.dalvorio.WB.IntroActivity;
import com.dalvorio.components.ArchiveFile;
import com.dalvorio.components.ArchiveReader;
import java.util.Iterator;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.ParcelFileDescriptor;
import androidx.viewpager.widget.PagerAdapter;
import com.dalvorio.discuss.main.BoardControler;
import com.dalvorio.discuss.tools.StringTools;
import com.dalvorio.source.bean.BookSource;
import com.dalvorio.source.dao.SourceController;
import com.dalvorio.source.service.web.RequestCallback;
import com.dalvorio.source.service.web.WebService;
import com.dalvorio.source.service.web.response.BookSourceAll;
import com.dalvorio.source.service.web.response.ChapterResponse;
import com.dalvorio.source.service.web.response.DevicesInfo;
import com.dalvorio.source.service.web.utils.ReturnData;
import com.dalvorio.source.utils.JsonUtils;
import com.brirator.aaa.EpubBook;
import com.brirator.aaa.ExposedApi;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Locale;
import java.util.Map;
import android.content.res.Configuration;
import androidx.documentfile.provider.DocumentFile;
import com.dalvorio.WB.UserInfoAct;
import com.dalvorio.WB.WebCacheAct;
import com.dalvorio.components.SdCardAccess;
import com.dalvorio.discuss.source.source.SourceManagerLayout;
import com.dalvorio.source.MoonEngine;
import android.os.SystemClock;
import android.text.ClipboardManager;
import android.view.KeyEvent;
import android.view.WindowManager;
import com.dalvorio.WB.WebSitesAct;
import com.dalvorio.baseapplication.zhou.ZhouBase;
import com.dalvorio.components.PopupMenuHelper.DialogBuilder;
import com.dalvorio.discuss.config.DataConfig;
import com.dalvorio.source.manager.DiscoveryModel;
import com.dalvorio.source.service.web.event.WebServicerBookEvent;
import com.dalvorio.source.service.web.event.WebServicerEvent;
import com.dalvorio.source.service.web.response.BooksAndBookShelfs;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.generic.RoundingParams;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import stub.app.loader.AppInit;
import androidx.cardview.widget.CardView;
import com.brirator.aaa.BookDatabase.BookRecord;
import java.util.Collections;
import java.util.Comparator;
import com.dalvorio.baseapplication.BaseFragment;

/**
 * The activity stores itself in the static instance field (see initWindow), so static helpers such
 * as openBookText, refreshAccount and the three page fragments reach the live screen through it.
 * Most view fields are filled lazily by the page builders, so many of them are still null until
 * the matching tab has been shown once; code that runs from the handler or from the web service
 * has to allow for that.
 */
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
     * Passed to removeMissingBook. afterDelete(false) follows the removal of the one missing book,
     * and afterDelete(true) follows the removal of every invalid book. ShelfHolder's callback
     * reloads the visible shelf in both cases, so the flag only tells the caller how much was
     * removed.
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

    /**
     * Single-row adapter for the dashboard list. Its only item is the account and recent-reading
     * header, which is built once and then kept for the life of the adapter.
     */
    class DashTopAdapter extends RecyclerView.Adapter {
        RecyclerView.ViewHolder cachedHolder;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Later create calls hand back the first holder, so the header views wired up by
            // initHeaderViews stay the ones on screen instead of a fresh inflation that nothing
            // has wired.
            if (cachedHolder != null) return cachedHolder;

            // Inflated without a parent, so BookItemHolder supplies full-width, wrap-height layout
            // params itself; without them RecyclerView would fall back to its default params.
            View view = LayoutInflater.from(ActivityMain.this).inflate(R.layout.main_dash_top, null);
            BookItemHolder vh = new BookItemHolder(view);
            return vh;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The header must never go back to the recycled pool, where it could be rebound to a
            // different position or dropped and recreated without its wiring.
            holder.setIsRecyclable(false);
            // Only the first bind fills the activity's header fields (account views, recent row,
            // web service switch); later binds of the same holder leave them as they are.
            if (cachedHolder == null) {
                cachedHolder = holder;
                initHeaderViews(((BookItemHolder)holder).itemView);
            }
        }

        @Override
        public int getItemCount() {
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
    /**
     * uiHandler tests the literal numbers, not these names, so a constant's name does not tell
     * which branch it reaches: 1013 (REQUEST_CODE_LOGIN) starts the one-time shelf update, 1022
     * (MSG_REFRESH_ITEM) fetches messages, and 10222 (REQUEST_CODE_B) runs the monthly renewal
     * check. Some values repeat as well: MSG_RESET_STATE and MSG_REFRESH_SHELF are both 1005, and
     * REQUEST_CODE_PICK and REQUEST_PERMISSIONS are both 3044.
     */
    public static final int REQUEST_SCAN = 1007, MSG_CHECK_LOGIN = 1008, MSG_SHOW_SHELF = 1010,
            REQUEST_IMPORT = 1011, MSG_CHECK_SITES = 1012, REQUEST_CODE_LOGIN = 1013,
            MSG_SHOW_DIALOG = 1014, MSG_INIT_DISCOVERY = 1015, MSG_UPDATE_DONE = 10171,
            MSG_LOAD_SITE = 1018, MSG_SCROLL_TOP = 1019, MSG_UPDATE_BOOK = 1020,
            MSG_SORT_BOOKS = 1021, MSG_REFRESH_ITEM = 1022, REQUEST_CODE_B = 10222,
            REQUEST_CODE_BROWSE = 1023, REQUEST_CODE_TRANSFER = 10232, MSG_SHOW_DIALOG2 = 1030,
            MSG_UPDATE_DIALOG = 3030, REQUEST_CODE_F = 3040, REQUEST_CODE_ADD_BOOK = 3041;
    public static final int REQUEST_SELECT_BOOK = 3042;
    public static final int REQUEST_SELECT_FOLDER = 3043;
    public static final int REQUEST_CODE_PICK = 3044;
    public static final int REQUEST_BOOK_OPEN = 3046;
    public static final int MSG_SETUP_SHELF = 4000;

    /**
     * lastActiveTime holds the elapsedRealtime of the first back press for the two-press exit in
     * onKeyUp. lastReselectTime is wall-clock time used to ignore navigation and shelf-tab
     * reselects within one second; selectTab stamps it too, so a programmatic selection is not
     * treated as a reselect.
     */
    public static long lastActiveTime, lastReselectTime, lastCheckTime;
    /**
     * Index chosen in showSourceSelectDialog's single-choice list, -1 while nothing is picked. It
     * is static because that dialog is built from a static method, and it is reset to -1 each time
     * the dialog opens.
     */
    public static int pendingCode;
    public static boolean isRunning;
    /**
     * Cover view of the book being opened. ShelfHolder and DashBookHolder set it on click, and
     * openBookText and startSplashActivity use it (or its parent) as the shared element of the
     * transition when cover animation is on.
     */
    public static View transitionView;
    /**
     * Copy of AppConfig.lastFile taken when a book is opened. handleActivityResult compares it
     * with AppConfig.lastOpenedPath and redraws the recent-reading row only when a different book
     * was read.
     */
    public static String lastOpenedFile;
    /**
     * instance is the newest main screen. initWindow moves the previous one into instanceAlt,
     * finishLastActivity closes that older one, and exitActivity points instance back at
     * instanceAlt when this screen leaves instead of staying.
     */
    public static ActivityMain instance, instanceAlt;
    /**
     * Set in onPause and cleared in onStartupSetup, so it is true from the moment this screen
     * pauses until its next resume setup runs.
     */
    public static boolean isOpeningBook;
    public static boolean isSplashShown;
    /**
     * Starts as AppConfig.isDebug. The read-tip dialog in the web toolbar sets it to true;
     * openBookText then adds the noad extra for that one book and sets it back to
     * AppConfig.isDebug, so the effect lasts for exactly one opened book.
     */
    private static boolean debugMode = AppConfig.isDebug;

    /**
     * Book being assembled by loadBookFromSite: fetchBookInfo fills it from the info page and
     * openLoadedBook consumes it together with chapterList.
     */
    S.WebBook currentWebBook;
    public ViewPager mainPager;
    /**
     * Chapters parsed by either fetch callback. openLoadedBook moves them into currentWebBook and
     * clears this field, and a retry sets it back to null, so an empty list never counts as
     * loaded.
     */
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
    /**
     * Whether the selection overlay was last asked to be visible, written by setShelfVisible even
     * when nothing changes. setShelfToolsVisible uses it to bring the overlay back when the shelf
     * tab returns.
     */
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
    public ViewGroup accountLayout;
    BookBase bookBase;
    private View menuButton;
    ViewGroup emptyStateLayout;
    String currentBookPath;
    private View footerView;
    SwitchCompat webServiceSwitch;
    private View downloadBannerView;
    TextView titleText;
    private View emptyStateView;
    /**
     * Gate for onActivityResult. initWindow and handleActivityResult set it and onStartupSetup
     * clears it, so results that arrive while it is true skip handleActivityResult entirely.
     */
    public boolean dragging;
    private View noticeView;
    /**
     * Set by onStartupSetup. initAfterPrivacy runs that setup itself only when onResume already
     * asked for it (pendingDataLoad) and it has not run yet.
     */
    public boolean dataLoaded;
    ImageView logoImage;
    public boolean startupDone;
    ImageView searchIcon;
    public boolean bookReady;
    TextView badgeText;
    PopupMenuHelper.DialogBuilder confirmDialog;
    TextView badgeTextSecondary;
    /**
     * Set near the end of initAfterPrivacy. Until then onResume only records pendingDataLoad
     * instead of running onStartupSetup, because the setup depends on the startup work.
     */
    public boolean bookshelfReady;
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
    ViewGroup shelfSubContainer;
    boolean introPending;
    AppBarLayout appBarLayout;
    boolean clearHistoryNext;
    LayoutInflater layoutInflater;
    public ViewGroup discoveryContainer;
    PopupMenuHelper popupMenu;
    public ViewGroup discoveryTopView;
    /**
     * Set when a book menu opens or a drag starts. The list's touch listener consumes it on the
     * next touch event, taking that event's coordinates as the new start for its drag-distance
     * check.
     */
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
    /**
     * Makes message 1013's automatic shelf update run once per activity, however many shelf pages
     * post 1013.
     */
    boolean hasShelfChanged;
    List<DiscoveryBean> discoveryList;
    public StoreWebView storeWebView;
    View dashboardView;
    public ViewGroup headerLayout;
    ViewGroup tabContainer;
    /**
     * Set by showOpenError after the first failure of a loadBookFromSite run. It silences later
     * error toasts and stops both fetch callbacks from retrying; loadBookFromSite clears it when a
     * new run starts.
     */
    boolean browserFallbackUsed;
    TextView hintText;
    boolean pendingTip;
    ImageView refreshIcon;
    /**
     * Follow state per book file: 1 while queued or downloading, 2 once new chapters were found, 0
     * otherwise. The shelf adapter shows a fourth state, 3, for an idle book that still has an
     * unread count in failedBooks.
     */
    public HashMap<String, Integer> bookStatusMap;
    String currentUrl;
    /**
     * Count of new chapters per book file that the user has not cleared yet, mirrored in the
     * newfollows preferences. addFollowUpdate adds to it, removeFollow drops an entry, and
     * loadFollowCounts reads the stored counts back at start.
     */
    HashMap<String, Integer> failedBooks;
    /**
     * Set by onResume, so that initAfterPrivacy, if it finishes after the resume, still runs
     * onStartupSetup.
     */
    public boolean pendingDataLoad;
    /**
     * Download web view used by loadBookFromSite for the book's info page on sites whose table of
     * contents needs JavaScript; browserWebView plays the same role for the chapter page.
     */
    DownloadTaskBrowser.CacheWebView cacheWebView;
    DownloadTaskBrowser.CacheWebView backupWebView;
    boolean browserViewInited;
    /**
     * A fresh map is created for each loadBookFromSite run and handed to
     * DownloadTaskBrowser.reloadCacheWB when a fetch is retried.
     */
    HashMap<String, Integer> bookOrderMap;
    boolean hasPendingRefresh;
    int lastSelectedPos = -1;
    int lastDraggedPos = -1;
    /**
     * Books picked in shelf selection mode. Closing the overlay or switching shelf page empties
     * it; move, delete, select-all and invert act on it.
     */
    ArrayList<BookDatabase.BookRecord> selectedBooks = new ArrayList<>();

    /**
     * Shared by the menu button and the grid title of each shelf item; the item's BookRecord is
     * the view tag.
     */
    View.OnClickListener shelfMenuListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            BookDatabase.BookRecord bi = (BookDatabase.BookRecord) v.getTag();

            // In grid style with the selection overlay open, a tap only toggles this book's
            // selection and no menu appears.
            if (isGridStyle() && isShelfVisible()) {
                // Grid edit mode: toggle selection
                toggleSelection(bi);
                return;
            }

            // Books with a comment page get two extra leading entries, the comment link and a
            // separator, so every later index is offset by count. With the comment page the info
            // entry is at 2 and removal at 5; without it they are at 0 and 3.
            boolean hasComment = AppConfig.hasShuPing(bi.filename, bi.name, bi.author);
            int count = (hasComment?2:0);
            String[] items = new String[4+count];
            if(hasComment){
                items[0] = AppConfig.localize("\u901b\u4e66\u8bc4\u533a");
                items[1] = "-";
            }
            items[0+count] = getString(R.string.shujixinxi);
            items[1+count] = getString(R.string.genghuanshuyuan);
            items[2+count] = getString(R.string.xiazaifengmian);
            items[3+count] = getString(R.string.yichubenshu);

            popupMenu = new PopupMenuHelper(ActivityMain.this, v, items, new PopupMenuHelper.OnItemClickCallback() {
                @Override
                public void onClick(int which) {
                    BookDatabase.BookRecord bi = (BookDatabase.BookRecord) v.getTag();
                    String filename = bi.filename;
                    final List<String> bookUrls = new ArrayList<>();
                    bookUrls.add(filename);

                    // Index 0 with a comment page opens it; the separator at index 1 has no
                    // action.
                    if(count>0 && which==0) DiscussHelper.showShuPing(ActivityMain.this, bi.name, bi.author, "", bi.extraInfo);
                    if (which == 0+count) {
                        // Entries whose filename starts with '#' skip info, source change and
                        // cover download; only removal applies to them.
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
                        // Changing source applies only to web books; any other file gets a toast.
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
                    // The snackbar looks the record up before it is deleted, so its undo can
                    // insert it again. The book is then taken out of the adapter's list directly,
                    // the list is redrawn and the selection overlay closed.
                    if (which == 3+count) {
                        showRemovedSnackbar(filename, 2);
                        BookDatabase.deleteBook(bi);
                        currentBookList().remove(bi);
                        refreshAdapter(shelfList);
                        setShelfVisible(false);
                    }
                }
            });
            popupMenu.show(v);

            // Lets the list's touch listener take the next event as a new starting point instead
            // of measuring a drag from stale coordinates.
            isItemDragged = true;

        }
    };

    /**
     * Every delayed or cross-thread step of the screen arrives here on the main thread. Each
     * branch tests a literal message number, so reading a constant's name is not enough to find
     * its branch, and nothing runs once the activity is finishing.
     */
    public Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (!isFinishing()) {
                // Message 4000 rebuilds the shelf, but only once the shelf pager has been created
                // by a first setupShelf.
                if (msg.what == 4000) {
                    if(mainPager != null)setupShelf(true);
                }
                // 3046 switches to the forum page; scheduleRefresh() posts it 100 ms after being
                // called.
                if (msg.what == 3046) {
                    selectTab(2);
                }
                // 3040 opens the hot-book screen with request 3041, whose result posts 1019 again
                // after half a second.
                if (msg.what == 3040) {
                    S.startHotBookAct(ActivityMain.this, 3041);
                }
                // 1022, posted half a second after initAfterPrivacy, runs only for a loaded
                // account: it fetches the unread message count, checks the remote clock, then asks
                // for the user info to be drawn.
                if (msg.what == 1022 && AccountPayManager.isAccountLoaded()) {
                    fetchNewMessage();
                    checkRemoteTime();
                    uiHandler.sendEmptyMessage(1023);
                }

                if (msg.what == 10222) {
                    AccountPayManager.checkMonthlyRenewal();
                }

                if(msg.what == 1023){
                    // Removing queued copies means a burst of 1023 posts draws the user info once.
                    uiHandler.removeMessages(1023);
                    // showUserInfo tags the avatar view with 1 after drawing a logged-in user, so
                    // this only draws while no user has been shown yet.
                    if(accountPicView!= null && accountPicView.getTag() == null) {
                        showUserInfo();
                    }
                }

                // 10232 comes from refreshAccount and always redraws the user info, dropping
                // queued duplicates first.
                if(msg.what == 10232){
                    uiHandler.removeMessages(10232);
                    if(accountPicView!= null) {
                        showUserInfo();
                    }
                }

                if (msg.what == 1005) {
                    resetState();
                }

                // 2100 and 2101 hand a download result to WebBookDetailAct's finish or error
                // handling; 2102 destroys the cached download web views.
                if (msg.what == 2100) {
                    WebBookDetailAct.doOnFinish((DownloadTask.Result) msg.obj);
                }
                if (msg.what == 2101) {
                    WebBookDetailAct.doOnError((DownloadTask.Result) msg.obj);
                }
                if (msg.what == 2102) {
                    clearCachedWebViews();
                }
                // 1010 and 1011 pass a chapter download result to the follow-update code; 1012
                // shows the finished-download dialog for the file path in obj.
                if (msg.what == 1010) onTaskFinished((DownloadTask.Result) msg.obj);
                if (msg.what == 1011) onDownloadError((DownloadTask.Result) msg.obj);
                if (msg.what == 1012) showDownloadResult(ActivityMain.this, msg.obj);

                // 1013 waits in 50 ms steps until S.inited, then starts one quiet update of the
                // current shelf; hasShelfChanged keeps later 1013 messages from starting another.
                if (msg.what == 1013) {
                    if(!S.inited)uiHandler.sendEmptyMessageDelayed(1013, 50);
                    else {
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
                // Same 50 ms polling for the discovery adapter, which needs the site list loaded.
                if (msg.what == 1015) {
                    if(S.inited)initDiscoveryAdapter();
                    else  uiHandler.sendEmptyMessageDelayed(1015, 50);
                }

                if (msg.what == 10171) {
                    BrowserAct.downloadBook2();
                }

                // 1018 hides the ad bar under the discovery web view.
                if (msg.what == 1018) {
                    hideBottomBar();
                }
                // 1019 searches the clipboard for a book title, but only while the reader screen
                // is closed.
                if (msg.what == 1019 && FileUtils2.isClosed(ActivityTxt.instance)) {
                    WB.searchClipboardBook(ActivityMain.this);
                }

                // 1020 starts one queued follow update: obj is the book file, with online search
                // depth on and no progress dialog.
                if (msg.what == 1020) {
                    updateBookChapters((String) msg.obj, null, null, true, 0, false, null);
                }
                // 1021 comes from scheduleRefresh(boolean). true re-sorts every shelf page whose
                // list carries a tag (startUpdate tags the list it updates); false re-sorts only
                // the visible list.
                if (msg.what == 1021) {
                    if ((boolean) msg.obj) {
                        for (int i = 0; i < pageLists.size(); i++) {
                            RecyclerView r = pageLists.get(pageLists.keyAt(i));
                            if (r != null && r.getTag()!=null && r.getAdapter()!=null) {
                                ShelfAdapter adapter = (ShelfAdapter) r.getAdapter();
                                adapter.sortBooks(true);
                            }
                        }
                    } else {
                        if (shelfList != null) {
                            ShelfAdapter adapter = (ShelfAdapter) shelfList.getAdapter();
                            adapter.sortBooks(true);
                        }
                    }
                }

                // 45003 passes its two int arguments to AccountPayManager.grantAdFreeByPay.
                if (msg.what == 45003)
                    AccountPayManager.grantAdFreeByPay(ActivityMain.this, msg.arg1, msg.arg2);

                // 3043 shows the update prompt while S.forceUpdateApp is positive and the version
                // is older. Level 1 resets DensityUtil.onlineAppVersion and leaves confirmDialog
                // set, so requestProgressDialog never posts the prompt again in this screen. Above
                // 1, the buttons clear confirmDialog, so the prompt returns at the next
                // onStartupSetup. Below 3 there is a cancel button, and above 3 both update
                // buttons finish the activity.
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
                                    // Opened with REQUEST_CODE_PICK (3044); onActivityResult
                                    // finishes the activity for that request when the level is
                                    // above 3.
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
                    // At level 3 and above the dialog has no cancel button and is not cancelable,
                    // which leaves only the two update actions.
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

    /**
     * Click on a book's refresh icon in the shelf list; the view tag is the book file.
     */
    View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String filename = (String) v.getTag();
            int s = bookStatusMap.containsKey(filename) ? bookStatusMap.get(filename) : 0;
            // A book that already shows new chapters (status 2 or an unread count) is acknowledged
            // rather than updated. Its follow state is cleared, then the shelf is reloaded or
            // re-sorted when auto refresh is on; otherwise the list shows the plain icon again and
            // the grid hides it.
            if (s == 2 || failedBooks.containsKey(filename)) {
                removeFollow(filename);
                if(AppConfig.shelfAutoRefresh){
                    if(AppConfig.shelfFullReload) ((ShelfAdapter) shelfList.getAdapter()).reloadBooks(true);
                    else ((ShelfAdapter) shelfList.getAdapter()).sortBooks(true);
                } else if(!isGridStyle()) {
                    ImageView progress = (ImageView) v;
                    progress.setImageResource(R.drawable.refresh);
                }
                else {
                    v.setVisibility(View.GONE);
                }

                return;
            }

            // Otherwise, in list style and once sites are loaded, the spinner replaces the icon
            // and a single update runs. pendingTip makes onChaptersLoaded report the result even
            // when nothing is new.
            if (S.inited && !isGridStyle()) {
                pendingTip = true;
                ((View) v.getParent()).findViewById(R.id.refresh).setVisibility(View.GONE);
                ((View) v.getParent()).findViewById(R.id.progress).setVisibility(View.VISIBLE);
                updateBookChapters(filename, null, null, true, 0, false, null);
            }
        }
    };
    /**
     * pendingBooks is the update queue still waiting to start. pendingMoves holds the files whose
     * download is in flight: updateBookChapters adds them and onFollowUpdateStep removes them. A
     * round ends only when both are empty.
     */
    ArrayList<String> pendingBooks = new ArrayList<>(), pendingMoves = new ArrayList<>();
    /**
     * Menu for an entry of the dashboard's recent-reading row; the tag is the file path, and the
     * record may be missing when the book is not in the database.
     */
    View.OnClickListener addClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            final String filename = (String) v.getTag();
            final BookDatabase.BookRecord bi = BookDatabase.getBook(filename);

            final String[] items;

            // Without a record there is no comment page, so the menu keeps its three base entries
            // at 0 to 2.
            boolean hasComment = bi!=null && AppConfig.hasShuPing(bi.filename, bi.name, bi.author);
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
                    if(count>0 && index==0) DiscussHelper.showShuPing(ActivityMain.this, bi.name, bi.author, "", bi.extraInfo);
                    if(index== 0+count){
                        WB.addToShelf(ActivityMain.this, filename, null, null, true, true, null);
                    }
                    if(index== 1+count){
                        showCoverDialog(filename, null);
                    }

                    // Removal calls AppConfig.removeBookRecord for the path; the snackbar's undo
                    // (source 1) puts it back into AppConfig.getShelfFiles at the index it had
                    // there.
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
     * Three parallel maps keyed by shelf page index, filled by getShelfSubView and emptied by
     * setupShelf before a new pager adapter is set.
     */
    SparseArray<View> pageViews = new SparseArray<>();
    SparseArray<PullRefreshLayout> refreshLayouts = new SparseArray<>();
    SparseArray<RecyclerView> pageLists = new SparseArray<>();
    /**
     * Holds the unread message count shown on the badge: fetchNewMessage sets it, refreshBadge
     * caps it at 99 and clearMessageBadge resets it to 0.
     */
    int currentTab = 0;
    public static final int EXIT_DELAY = 4000;
    public static final int DEFAULT_INDEX = 0;
    View recentTitleView, recentIconView;
    public ViewPager mainPager2;
    public boolean editMode;
    ImageView menuIcon;
    ProgressDialog progressDialog2;
    ViewGroup adLayout;
    boolean webLoaded;
    public HashMap<String, Integer> shelfPositions;
    String pendingUrl;
    DownloadTaskBrowser.CacheWebView browserWebView;
    int selectedIndex = -1;
    int scrollPosition = -1;
    ArrayList<String> historyList;
    public static final int MSG_REFRESH_SHELF = 1005;
    public ViewGroup dashView2;
    SwitchCompat modeSwitch;
    TextView statusText;
    public boolean hasBook;
    PopupMenuHelper.DialogBuilder dialogBuilder;
    /**
     * columnCount and itemWidth are worked out in setupRecyclerView and read by the grid
     * decoration, the holders and updateGridMargins.
     */
    int columnCount;
    int itemWidth;
    /**
     * Grid cover width as a percentage of itemWidth, set by ShelfAdapter's constructor.
     */
    int pendingCount;
    View info;
    long lastBackPressTime;
    boolean isDragActive;
    ArrayList<String> bookCats;
    public RecyclerView shelfRecycler;
    public boolean orderChanged;
    boolean hasNewBooks;
    ImageView favIcon;
    boolean hotBooksShown;
    int savedPosition = -1;
    int savedOffset = -1;
    public static final int REQUEST_PERMISSIONS = 3044;
    boolean initialized;
    ArrayList<String> pendingFiles;
    public static boolean isDetailShown;
    boolean delayScheduled;

    // ==================== 开屏广告相关 ====================
    public static boolean splashShown;
    private View topBarView;
    ArrayList<String> selectedFiles;
    public static long exitTime;
    private View searchBar;
    ImageView themeIcon;
    boolean pendingRefresh;
    int shelfMode;
    View headerView;
    // 0 = up to date, 1 = waiting for update, 2 = has new chapters
    public HashMap<String, Integer> updateStatusMap;
    boolean listChanged;
    boolean introShown;
    private View emptyView2;
    BookBase currentBookSource;
    ViewGroup headerContainer;
    ViewGroup footerContainer;
    ImageView iconView;
    TextView countText;
    View dashHeader;
    ViewGroup shelfContainer;
    public ViewGroup mainLayout;
    View webPanelView;
    int unreadCount;
    boolean shelfChanged, menuShown;
    int lastPosition = -1;
    DialogBuilder activeDialog;
    TextView heroTitleView;

    public static int lastTab;
    public static final int ITEM_FLAG = 1;
    public static ActivityMain lastInstance;
    public static final int REFRESH_CODE = 1012;
    public static final int PERMISSION_CODE = 10171;
    public static final int RESULT_CODE = 3040;
    public RecyclerView discoveryRecycler;
    private View toolbarView;
    ImageView headerImage;
    /**
     * Adapter positions at drag start and at the latest move; clearView uses them to decide
     * whether and where to store the new order.
     */
    int dragFromPos = -1;
    int dragToPos = -1;

    public boolean activityVisible;
    ArrayList<String> folderList;
    ArrayList<String> fileList;
    ArrayList<String> extraList;
    boolean needRefresh;
    boolean shelfLoaded;
    String currentFile;
    View.OnClickListener menuClickListener;
    int viewMode;

    /**
     * currentSite holds a book path left by handleLaunchIntent. It is opened only if the file
     * exists and then cleared, so the same book is not opened again.
     */
    private void openPendingBook() {
        if (FileUtils2.fileExists(currentSite)) {
            openBook(this, currentSite);
            currentSite = null;
        }
    }

    /**
     * Returns true when the record's file exists, so the caller goes on to open it. An entry whose
     * filename starts with '#' opens its comment page instead. Any other missing file gets a
     * dialog to remove this book, search again or remove every invalid book. Both of these cases
     * return false.
     */
    public static boolean removeMissingBook(final Activity act, final BookDatabase.BookRecord record, final DeleteCallback callback) {
        String filename = record.filename;
        if (!FileUtils2.fileExists(filename)) {
            if (filename.startsWith("#")) {
                DiscussHelper.showShuPing(act, record.name, record.author, "", "");
                return false;
            }

            new PopupMenuHelper.DialogBuilder(act).setMessage(AppConfig.localize(
                            "\u6ca1\u6709\u627e\u5230\u300a" + record.name + "\u300b, \u662f\u5426\u4ece\u4e66\u67b6\u79fb\u9664\u672c\u4e66, \u6216\u91cd\u65b0\u641c\u7d22\u4e66\u6e90?"))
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
                                    WB.doWebSearchWithSelect(act, record.name);
                                }
                            }).
                            setNeutralButton(AppConfig.localize("\u79fb\u9664\u6240\u6709\u5931\u6548\u4e66\u7c4d"), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The reported number is the difference in book count: 40
                                    // before and 37 after shows 3.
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

    public interface SiteSelectListener {
        void afterSelect(String sourceName, String url);
    }

    /**
     * Runs after each of the two fetches started by loadBookFromSite and does its work only once
     * both the book and the chapter list are present, whichever finished last. A null
     * progressDialog2 means the user dismissed the dialog, so the result is dropped.
     */
    private void openLoadedBook(final S.BookSite site, final String bookId, final String chapterUrl, final String toShelf) {
        if (currentWebBook == null || chapterList == null || progressDialog2 == null) return;
        currentWebBook.chapters = chapterList;
        // Cleared so a later run cannot reuse these chapters.
        chapterList = null;
        // The book's own address is the chapter page pattern with %id replaced by the extracted
        // id.
        currentWebBook.url = site.chapterPageUrl.replace("%id", bookId);
        // The book is recorded in its own sources list.
        currentWebBook.sources.add(currentWebBook);
        hideProgressDlg();
        // With a shelf name the book is added first and the user is then asked whether to start
        // reading. Without one it is saved and opened straight away.
        if (toShelf != null) {
            AppConfig.setLastShelf(toShelf);
            WB.addToShelf(this, null, currentWebBook, toShelf, false, false, new WB.AfterAdd() {
                public void OnAdded() {
                    WebBook.saveWebBook(currentWebBook, false);
                    new AlertDialog.Builder(ActivityMain.this).setTitle("已放入" + WB.getLastAddShelf())
                            .setMessage("\n开始阅读《" + currentWebBook.name + "》?")
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    String path = WebBook.getPublishFilePath(currentWebBook);
                                    // Looks for the chapter the web page was showing and stores a
                                    // reading position that starts with its index, under the
                                    // lower-cased book path in positions10, so the reader opens
                                    // there. A match at index 12 stores "12@0#0:0%". With no match
                                    // nothing is stored.
                                    for (int i = 0; i < currentWebBook.chapters.size(); i++) {
                                        if (isSameChapterUrl(currentWebBook.chapters.get(i).url, chapterUrl)) {
                                            getSharedPreferences("positions10", 0).edit().putString(path.toLowerCase(), i + "@0#0:0" + "%").apply();
                                            break;
                                        }
                                    }
                                    openBook(ActivityMain.this, path);
                                }
                            }).setNegativeButton(R.string.cancel, null).show();
                }
            });
        } else {
            String path = WebBook.getPublishFilePath(currentWebBook);
            for (int i = 0; i < currentWebBook.chapters.size(); i++) {
                if (isSameChapterUrl(currentWebBook.chapters.get(i).url, chapterUrl)) {
                    getSharedPreferences("positions10", 0).edit().putString(path.toLowerCase(), i + "@0#0:0" + "%").apply();
                    break;
                }
            }
            WebBook.saveWebBook(currentWebBook, false);
            openBook(this, path);
        }
    }

    /**
     * If an older main screen shows the discovery web view and neither the reader nor the web
     * search screen is open, the file goes to that screen and this one closes. Otherwise this
     * screen keeps the path and switches to the discovery page itself.
     */
    private void openDataFile(String dataFile) {
        if ((instanceAlt != null) && (AppConfig.currentTab == 1) &&
                (instanceAlt.storeWebView != null) && (instanceAlt.emptyStateLayout.getVisibility() == View.VISIBLE) &&
                FileUtils2.isNull(ActivityTxt.instance)  && FileUtils2.isNull(WebSearchAct.selfPref)) {
            instanceAlt.selectTab(AppConfig.currentTab);
            instanceAlt.openWebPage(dataFile, null);
            exitActivity();
        } else {
            currentBookPath = dataFile;
            AppConfig.currentTab = 1;
            selectTab(1);
            finishLastActivity();
        }
    }

    /**
     * Handles a returning screen while dragging is false. Because it sets dragging again, further
     * results are ignored until onStartupSetup runs.
     */
    private void handleActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        instance = this;
        AppConfig.saveState();
        System.gc();

        AppConfig.forceRebootToMain = false;
        // commit() writes synchronously, so the cleared flag is stored before anything else can
        // read it.
        getSharedPreferences("options1002", 0).edit().putBoolean("forceRebootToMain", AppConfig.forceRebootToMain).commit();
        dragging = true;
        // A pending shelf refresh wins and re-applies the theme with rebuilt lists. Without a
        // pager the saved tab is shown. For requests other than 101 (file picker, download
        // manager) and 102 (shelf manager), the recent row and the visible shelf are refreshed.
        if (AppConfig.needRefreshShelf) {
            AppConfig.needRefreshShelf = false;
            applyTheme(true);
        } else if (mainPager2 == null) {
            selectTab(AppConfig.currentTab);
        } else if (requestCode != 101 && requestCode != 102) {
            // On the dashboard with no recent adapter yet, the recent row is shown or hidden
            // without animation, which creates its adapter when open. Otherwise the row is redrawn
            // only if a different book was read.
            if (AppConfig.showDiscovery && (AppConfig.currentTab == 3) && (shelfRecycler2 != null) && (adapterOf(shelfRecycler2) == null)) {
                setTocVisible(false);
            } else if (!AppConfig.lastOpenedPath.equals(lastOpenedFile)) {
                refreshAdapter(shelfRecycler2);
            }
            // the book just read may move up the shelf (recentReadFirst)
            if (adapterOf(shelfList) != null) ((ShelfAdapter) adapterOf(shelfList)).reloadBooks(true);
        }

        // The rating tip and the message fetch run for every request code.
        if (!AccountPayManager.isFreeTrialOver()) {
            AboutAct.showRateTip(this, false, S.promoPicRate);
        }

        if (AccountPayManager.isAccountLoaded()) {
            fetchNewMessage();
        }
    }

    /**
     * Opens a web book found on a site page. The info page and, for sites where it differs, the
     * chapter page are fetched side by side and joined by openLoadedBook. chapterUrl is the page
     * the user was on, used to pick the starting chapter; toShelf is the shelf to add to, or null
     * to just read.
     */
    private void loadBookFromSite(final S.BookSite site, String bookId, final String chapterUrl, final String toShelf) {
        currentWebBook = null;
        chapterList = null;
        browserFallbackUsed = false;
        bookOrderMap = new HashMap<>();
        // JavaScript sites need one download web view per page. A destroyed one is replaced, and
        // each waits the site's TOC delay, or 200 ms when none is set.
        if (site.javascriptTOC) {
            if ((cacheWebView == null) || cacheWebView.destroyed)
                cacheWebView = DownloadTaskBrowser.createDownloadWebView();
            if ((browserWebView == null) || browserWebView.destroyed)
                browserWebView = DownloadTaskBrowser.createDownloadWebView();
            int delay = site.TOCDelay;
            if (delay <= 0) delay = 200;
            browserWebView.delayed = delay;
            cacheWebView.delayed = delay;
        }
        // The literal suffix "?ADTAG=xysb" is removed from the id before it is put into URLs.
        bookId = bookId.replace("?ADTAG=xysb", "");
        final String b = bookId;
        fetchBookInfo(site, b, chapterUrl, toShelf);
        // Single-page sites get their chapters from the info page; otherwise the chapter page is
        // fetched 100 ms later.
        if (!site.chapterPageUrl.equals(site.bookPageUrl)) {
            uiHandler.postDelayed(new Runnable() {
                public void run() {
                    fetchChapterList(site, b, chapterUrl, toShelf);
                }
            }, 100);
        }
    }

    /**
     * Downloads the chapter page, through browserWebView for JavaScript sites or as a plain
     * request otherwise.
     */
    private void fetchChapterList(final S.BookSite site, final String bookId, final String chapterUrl, final String toShelf) {
        String url = site.chapterPageUrl.replace("%id", bookId);
        DownloadTaskBrowser.CacheWebView cacheB = site.javascriptTOC ? browserWebView : null;
        createProgressDlg(WB.getBookName(storeWebView.getTitle()), getString(R.string.duqushujixinxizhong));
        DownloadTask.Result result = new DownloadTask.Result();
        result.callback = new DownloadTask.Callback() {
            @Override
            public void onError(DownloadTask.Result result, String err) {
                showOpenError(err!=null? err : null);
            }

            @Override
            public void onFinish(DownloadTask.Result result) {
                // A dismissed dialog means the user cancelled.
                if (progressDialog2 == null) return;
                site.last_url = result.final_url;
                if (site.firstExecute) {
                    site.firstExecute = false;
                }
                // chapterList is set before openLoadedBook, so that call completes the join if the
                // info page is already in.
                chapterList = S.getChapterList(result.html, site);
                if (chapterList.size() != 0) {
                    openLoadedBook(site, bookId, chapterUrl, toShelf);
                } else if (!browserFallbackUsed) {
                    // An empty list on the first failure raises the web view's delay by a second
                    // and reloads it; if the reload cannot start, the error is shown. chapterList
                    // goes back to null, so an empty list never satisfies the join.
                    backoffDelay(browserWebView, true);
                    if (!DownloadTaskBrowser.reloadCacheWB(result.cacheWB, result.url,  bookOrderMap, 1500))
                        showOpenError(null);
                    else chapterList = null;
                }
            }

            @Override
            public void onProgress(DownloadTask.Result result, int received, int total) {
            }

            @Override
            public void onCancel() {
            }
        };
        // The argument array is the URL, a null second slot and the site's user agent.
        DownloadTask.download(cacheB, result, new String[]{url, null, site.userAgent});
    }

    /**
     * Downloads the book's info page and parses name, author and other fields with the site's
     * tags.
     */
    private void fetchBookInfo(final S.BookSite site, final String bookId, final String chapterUrl, final String toShelf) {
        String url = site.bookPageUrl.replace("%id", bookId);
        DownloadTaskBrowser.CacheWebView cacheB = site.javascriptTOC ? cacheWebView : null;
        createProgressDlg(WB.getBookName(storeWebView.getTitle()), getString(R.string.duqushujixinxizhong));
        DownloadTask.Result result = new DownloadTask.Result();
        result.callback = new DownloadTask.Callback() {
            @Override
            public void onError(DownloadTask.Result result, String err) {
                showOpenError(err!=null? err : null);
            }

            @Override
            public void onFinish(DownloadTask.Result result) {
                if (progressDialog2 == null) return;
                site.last_url = result.final_url;
                // currentWebBook is set before any openLoadedBook call, so a chapter fetch that
                // already finished can complete the join.
                currentWebBook = S.getBookInfo(result.html, site, site.bookTags, false, true);
                // The download's final URL replaces whatever the parser set.
                currentWebBook.url = result.final_url;
                // S.isBookOk decides whether the page really held a book. If not, the same
                // delay-and-reload retry as for the chapter page is tried, once per run.
                if (S.isBookOk(site, currentWebBook, false)) {
                    // Sites whose chapters sit on the info page finish here, with an error when
                    // the list is empty.
                    if (site.chapterPageUrl.equals(site.bookPageUrl)) {
                        chapterList = S.getChapterList(result.html, site);
                        if (!FileUtils2.isEmptyList(chapterList))
                            openLoadedBook(site, bookId, chapterUrl, toShelf);
                        else {
                            showOpenError(null);
                        }
                        return;
                    }
                    openLoadedBook(site, bookId, chapterUrl, toShelf);
                } else if (!browserFallbackUsed) {
                    backoffDelay(cacheWebView, true);
                    if (!DownloadTaskBrowser.reloadCacheWB(result.cacheWB, result.url,  bookOrderMap, 1000))
                        showOpenError(null);
                }
            }

            @Override
            public void onProgress(DownloadTask.Result result, int received, int total) {
            }

            @Override
            public void onCancel() {

            }
        };
        DownloadTask.download(cacheB, result, new String[]{url, null, site.userAgent});
    }

    /**
     * Pull-to-refresh handler for every shelf page.
     */
    private void refreshPullLayouts() {
        boolean anyUpdating = startUpdate(true);
        // The spinners stop 50 ms later when an update started and at once otherwise; the top
        // views are redrawn 300 ms after that.
        int delay = anyUpdating ? 50 : 0;

        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                int i = 0;
                // Every page's spinner is stopped, since any page may have been pulled.
                while (i < refreshLayouts.size()) {
                    refreshLayouts.get(refreshLayouts.keyAt(i)).setRefreshing(false);
                    i++;
                }
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshViews();
                    }
                }, 300);
            }
        }, delay);
    }

    /**
     * Decides what the launch intent asks for. It returns false when this screen is finishing, has
     * handed the intent on, or has left a book path in currentSite; initAfterPrivacy then calls
     * openPendingBook. true means the normal main screen stays.
     */
    private boolean handleLaunchIntent() {
        try {
            Bundle bundle = getIntent().getExtras();
            currentSite = null;
            if (bundle != null) {
                // A bookSearch extra starts a web search, whatever follows.
                String s = bundle.getString("bookSearch");
                if (s != null) WB.doWebSearch(this, s);
            }

            isRunning = false;
            // The intent is examined when a return to main is forced, no reader instance exists,
            // there is intent data or a bookFile extra. Otherwise a reader is open and this screen
            // only toasts and closes.
            if (AppConfig.forceRebootToMain || FileUtils2.isNull(ActivityTxt.instance) || getIntent().getDataString() != null ||
                    (bundle != null && bundle.containsKey("bookFile"))) {
                // Widget and notification launches carry the book in bookFile. It is left in
                // currentSite for openPendingBook and this screen closes.
                if (!AppConfig.forceRebootToMain && bundle != null && bundle.containsKey("bookFile") && (bundle.getBoolean("fromWidget") || bundle.getBoolean("fromNotification"))) {
                    String file = bundle.getString("bookFile");
                    AppConfig.debugLog("------------>extras bookFile:" + file);
                    currentSite = file;
                    exitActivity();
                    return false;
                }

                // A VIEW intent: supported files are opened (data files in the discovery page,
                // others imported and opened in the reader), URLs go to the in-app web view, and
                // any other non-empty path is left for openPendingBook.
                if (!AppConfig.forceRebootToMain && "android.intent.action.VIEW".equals(getIntent().getAction())) {
                    String dataFile = getIntentFilePath();
                    AppConfig.debugLog("===============>datafile: " + dataFile);
                    if (dataFile != null && AppConfig.isSupportedFile(dataFile)) {
                        if (AppConfig.isDataFile(dataFile)) {
                            openDataFile(dataFile);
                        } else {
                            openBook(this, AppConfig.importFile(this, dataFile, null, null));
                            FileUtils2.showToast(this, getString(R.string.download) + ": " + dataFile, Toast.LENGTH_LONG);
                            exitActivity();
                        }
                        return false;
                    }
                    if (dataFile != null && dataFile.contains("://")) {
                        S.openAppInWebView(this, dataFile, true);
                        exitActivity();
                        return false;
                    }
                    if (FileUtils2.isNotEmpty(dataFile)) {
                        currentSite = dataFile;
                        AppConfig.pendingLaunch = false;
                        exitActivity();
                        return false;
                    }
                    // Only an empty, non-null path reaches this check; it closes this screen when
                    // another main screen or the reader exists.
                    if (dataFile != null && (!FileUtils2.isNull(instanceAlt) || !FileUtils2.isNull(ActivityTxt.instance))) {
                        exitActivity();
                        return false;
                    }
                }

                // A forced return to main clears the flag on disk at once and shows the saved tab.
                if (AppConfig.forceRebootToMain) {
                    AppConfig.forceRebootToMain = false;
                    getSharedPreferences("options1002", MODE_PRIVATE).edit().putBoolean("forceRebootToMain", AppConfig.forceRebootToMain).commit();
                    selectTab(AppConfig.currentTab);
                } else {
                    // isRunning means a reader path was recorded but no reader instance exists.
                    isRunning = FileUtils2.isNotEmpty(AppConfig.lastTxtPath) && (ActivityTxt.instance == null);
                    // The saved tab is shown when restoring is off, there is nothing to restore,
                    // or the last opened path is empty. Otherwise the last book goes into
                    // currentSite and false is returned so that it is reopened.
                    if ((AppConfig.skipRestore) || (!isRunning && !AppConfig.pendingLaunch && !AppConfig.recoveryPending) ||
                            (AppConfig.lastOpenedPath.indexOf("?") == -1 && !FileUtils2.isNotEmpty(AppConfig.lastOpenedPath))) {
                        selectTab(AppConfig.currentTab);
                    } else {
                        AppConfig.pendingLaunch = false;
                        currentSite = AppConfig.lastOpenedPath;
                        if (isRunning) {
                            // the text activity was killed while paused without being destroyed
                            AppConfig.logWarning("===============ActTxt killed by system when paused, no destroyed executed, should restore it==============", true);
                            // The file at lastTxtPath is removed before the book is reopened.
                            FileUtils2.removeFile(AppConfig.lastTxtPath);
                        }
                        finishLastActivity();
                        return false;
                    }
                }

                finishLastActivity();
            } else {
                FileUtils2.showToast(this, AppConfig.translate("已恢复阅读状态"));
                exitActivity();
                return false;
            }
        } catch (Exception e) {
            // Failures are logged and true is returned, keeping the normal screen.
            AppConfig.logError(e);
        }
        return true;
    }

    /**
     * Static entry for other screens: when the discovery web view is showing, it goes back to the
     * site list; otherwise nothing happens.
     */
    public static void refreshStoreIfShown() {
        if (FileUtils2.isNull(instance)) return;
        if (instance.storeWebView != null && instance.emptyStateLayout != null && instance.emptyStateLayout.getVisibility() == View.VISIBLE) {
            instance.resetWebView();
            return;
        }
    }

    /**
     * Hides the ad bar and animates both views over 200 ms: the web view slides up from the bar's
     * height while the bar slides out upwards.
     */
    private void hideBottomBar() {
        if (adLayout == null) return;
        adLayout.setVisibility(View.GONE);
        Animation bottomAnim = new TranslateAnimation(0, 0, adLayout.getHeight(), 0);
        bottomAnim.setDuration(200);
        storeWebView.startAnimation(bottomAnim);
        Animation bottomAnim2 = new TranslateAnimation(0, 0, 0, -adLayout.getHeight());
        bottomAnim2.setDuration(200);
        adLayout.startAnimation(bottomAnim2);
    }

    /**
     * Sets a cover on a Fresco view. With coverUrl false, as every caller in this class passes,
     * only the default cover path from AppConfig is used.
     */
    private void loadCoverImage(SimpleDraweeView img, String book, BookDatabase.BookRecord bi, boolean ad, boolean coverUrl, TextView textView) {
        try {
            String url;
            // Entries whose name starts with '#' have no file: an http cover URL from the record
            // is used, otherwise a bundled resource, and the name overlay is hidden.
            if (book.startsWith("#")) {
                textView.setVisibility(View.GONE);
                if (bi != null && bi.coverUrl != null && bi.coverUrl.toLowerCase().startsWith("http"))
                    img.setImageURI(bi.coverUrl);
                else img.setImageURI(Uri.parse("res:///2131623942"));
            } else {
                url = coverUrl ? AppConfig.getCoverPath(book) : null;
                if (FileUtils2.isEmpty(url)) url = AppConfig.getDefaultCoverPath(book);

                // The name overlay is shown only over a resource-based default cover, that is a
                // URL that is neither an absolute path nor http.
                if (textView != null) {
                    if (url.startsWith("/") || url.startsWith("http")) textView.setVisibility(View.GONE);
                    else {
                        textView.setVisibility(View.VISIBLE);
                        textView.setText(AppConfig.translate(resolveBookName(book, bi)));
                    }
                }

                if (url.startsWith("http")) {
                    img.setImageURI(url);
                } else if (url.startsWith("/")) {
                    img.setImageURI(Uri.fromFile(new File(url)));
                } else {
                    img.setImageURI(Uri.parse("res:///" + url));
                }
            }
        } catch (Exception e) {
            AppConfig.logError(e);
        }
    }

    /**
     * Lets the user pick another source for a web book. The book file holds the tag of the source
     * in use; the book folder's .sources file lists candidates, and only those whose site is still
     * known are offered.
     */
    public static void showSourceSelectDialog(final Activity act, final Handler actHandler, final String bookPath, final SiteSelectListener selectSource) {
        String f = WebBook.readFileText(bookPath);
        final String B = f;
        String bookFolder = FileUtils2.getBookFolder(bookPath);
        String f2 = WebBook.readFileText(bookFolder + "/.sources");
        final ArrayList<String> sourceList = FileUtils2.listNames(f2);

        // Walks backwards so that removing an entry does not skip the next one.
        for (int i = sourceList.size() - 1; i >= 0; i--) {
            boolean isOK = false;
            try {
                String s = WebBook.getSourceName(sourceList.get(i));
                // Tags starting with $$ belong to TS sources and are checked there; all others
                // must be a known S site.
                if (s.startsWith("$$")) isOK = TS.getSource(WebBook.getSourceTag(sourceList.get(i))) != null;
                else isOK = S.getSite(s) != null;
            } catch (Exception e) {
                AppConfig.logError(e);
            }
            if (!isOK) sourceList.remove(i);
        }
        // With no usable source the user is offered a fresh web search for the book.
        if (sourceList.size() == 0)
            new PopupMenuHelper.DialogBuilder(act).setMessage(act.getString(R.string.meiyoushuyuanshifousousuo)).setNegativeButton("否", null)
                    .setPositiveButton("是", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        WB.doWebSearchWithSelect(act, FileUtils2.getSearchKeyword(bookPath));
                    }
                }).show();
        else {
            CharSequence[] names = new CharSequence[sourceList.size()];
            int selectedId = -1;
            for (int i = 0; i < sourceList.size(); i++) {
                String s = sourceList.get(i);
                // The display name is the text before the first '*'.
                String n = s.substring(0, s.indexOf("*"));
                names[i] = n;
                File dir = new File(bookFolder + "/" + (s.contains("$$") ? "$$" : "") + n);
                int errPageCount = 0;
                // Files whose name starts with ## in that source's folder are counted, and the
                // count is shown after the name, formatted by FileUtils2.appendSuffix: three such
                // files append "(3)".
                if (dir.isDirectory()) {
                    File[] fs = dir.listFiles();
                    if (fs != null) {
                        for (File f3 : fs)
                            if (f3.getName().startsWith("##")) errPageCount++;
                    }
                }
                if (errPageCount > 0) names[i] = Html.fromHtml(n + FileUtils2.appendSuffix(" (" + errPageCount + ")", false));

                // The entry containing '*', the current tag and '#' is the source in use and is
                // preselected.
                if (s.contains("*" + B + "#")) {
                    selectedId = i;
                }
            }

            // Reset so a previous dialog's choice is not taken as this one's.
            pendingCode = -1;
            new PopupMenuHelper.DialogBuilder (act).setTitle(act.getString(R.string.xuanzeshuyuan)).setSingleChoiceItems(names, selectedId, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    pendingCode = which;
                }
            }).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    boolean isOK = false;
                    int code = pendingCode;
                    if ((selectSource != null) && (code != -1)) {
                        String sourceName = sourceList.get(code);
                        // Confirming the source already in use, or having no listener, ends in the
                        // invalid-source toast instead of a switch.
                        if (!sourceName.contains("*" + B + "#")) {
                            isOK = true;
                            String n = WebBook.getSourceName(sourceName);
                            String url = WebBook.getSourceUrl(sourceName);
                            selectSource.afterSelect(n, url);
                        }
                    }

                    if (!isOK && (code != -1)) FileUtils2.showToast(act, act.getString(R.string.wuxiaoshuyuan));
                }
            }).setNegativeButton(act.getString(R.string.saomiao), new SourceTestClickListener(sourceList, bookPath, act, actHandler))
                    .setNeutralButton(act.getString(R.string.chongxinsousuo), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            WB.doWebSearchWithSelect(act, FileUtils2.getSearchKeyword(bookPath));
                        }
                    }).show();
        }
    }

    /**
     * Opens the shelf manager filtered by this shelf, or tells the user the shelf is empty.
     */
    private void showShelfBookOptions(String shelf) {
        if (FileUtils2.isEmpty(shelf)) return;
        List<BookDatabase.BookRecord> books = BookDatabase.getBooksByFolder(shelf);
        if (books.size() == 0) {
            FileUtils2.showMessage(this, getString(R.string.meiyouzhaoshujiashuji));
            return;
        }
        openShelfManage(shelf);
    }

    /**
     * Full exit: marks the app as exiting, clears the static screens and cached reader settings,
     * and stops every download task.
     */
    private void exitApp() {
        AppConfig.setExiting(true);
        finish();
        instance = null;
        instanceAlt = null;
        AppConfig.lastActivityTime = 0;
        AppConfig.isExtended = false;
        AppConfig.cachedSpeed = null;
        AppConfig.cachedFont = null;
        DownloadTaskAsync.stopAllTasks("main after exit");
    }

    /**
     * Tells whether two chapter URLs point at the same chapter, tolerating different hosts or
     * prefixes.
     */
    private boolean isSameChapterUrl(String url, String url2) {
        if (url.equals(url2)) return true;
        // Only applies when the second URL extends the first: "b/7/1" against "b/7/12" differs,
        // while "b/7/1" against "b/7/1.html" matches.
        if (url2.startsWith(url) && url2.length() > url.length()) {
            // a following digit means a different chapter number
            char b = url2.charAt(url.length());
            return !((b >= '0') && (b <= '9'));
        }
        // Otherwise trailing slashes are cut and the last two segments decide: "p/b/7/" and
        // "q/b/7" both give "/b/7" and match. A URL with fewer than two slashes leaves its segment
        // null, which never matches.
        if (url.endsWith("/")) url = url.substring(0, url.length() - 1);
        if (url2.endsWith("/")) url2 = url2.substring(0, url2.length() - 1);
        // compare the last two path segments
        int i = url.lastIndexOf("/");
        if (i > 0) i = url.lastIndexOf("/", i - 1);
        String a = null, b = null;
        if (i > 0) a = url.substring(i);
        i = url2.lastIndexOf("/");
        if (i > 0) i = url2.lastIndexOf("/", i - 1);
        if (i > 0) b = url2.substring(i);
        return a != null && a.equals(b);
    }

    /**
     * Reading summary for one web book, built by loadReadProgress: filename carries the display
     * subtitle, index the chapter being read, chapterCount the latest chapter count and
     * columnIndex the number of unread chapters.
     */
    class BookEntry {
        String filename;
        int index;
        int chapterCount;
        int columnIndex;
    }

    /**
     * Holder for the dashboard header; the view is inflated without a parent, so it gets
     * full-width, wrap-height params here.
     */
    class BookItemHolder extends RecyclerView.ViewHolder {
        View itemView;
        public BookItemHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            ViewGroup.LayoutParams params = new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            itemView.setLayoutParams(params);
        }
    }

    /**
     * Toggles a bookmark for the current page (currentBookPath, kept up to date by updateFavIcon)
     * and can also search the web or add the book to a local shelf.
     */
    private void showFavoriteDialog() {
        //favorite a web page
        S.LinkSite curSited = (S.LinkSite)titleText.getTag();
        // Adding to a local shelf is offered only on a recognised primary site whose read button
        // is showing.
        final boolean allowAddToBooks = curSited != null && curSited.primary() && titleText.getVisibility() == View.VISIBLE;
        final boolean wasFavorite = S.favLinkId(currentBookPath) != -1;
        final EditText input  = new EditText(this);
        input.setText(storeWebView.getTitle());

        new PopupMenuHelper.DialogBuilder(this).setTitle("网页").setCustomView(input)
                .setPositiveButton(wasFavorite ? "移除书签" : "新建书签", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (wasFavorite) {
                            S.deleteFavLink(currentBookPath);
                            favIcon.setImageResource(R.drawable.ic_menu_star);
                            FileUtils2.toast(ActivityMain.this,getString(R.string.yiyichushuqian));
                        } else {
                            S.addFavLink(input.getText().toString(), currentBookPath);
                            favIcon.setImageResource(R.drawable.ic_menu_star2);
                            FileUtils2.toastTitled(ActivityMain.this,getString(R.string.xinjianshuqian), input.getText().toString(), 0);
                        }
                    }
                }).setNeutralButton(getString(R.string.search_book), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        searchWeb();
                    }
                }).setNegativeButton(allowAddToBooks ? "加入书架" : "取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (allowAddToBooks)
                            addWebBook(titleText, true);
                    }
                }).show();
    }

    private void searchWeb() {
        WB.doWebSearchWithSelect(this, WB.getBookName(storeWebView.getTitle()));
    }

    /**
     * Cuts the book id out of a page URL: the part after urlPrefix, up to the suffix if one is
     * given, then up to the first '/' and the first '&'. With prefix "h/book/" and no suffix, a
     * pure URL "h/book/123/4.html" gives "123"; a URL that does not start with the prefix gives
     * null.
     */
    private String extractBookId(String url, String urlPrefix, String suffix) {
        if (url == null || null == urlPrefix) return null;
        String url1 = S.getPureUrl(url);
        String pureUrl = "";

        //extract the book id after the urlPrefix
        if (url1.startsWith(urlPrefix))
            pureUrl = url1.substring(urlPrefix.length());
        else
            return null;
        if (!FileUtils2.isEmpty(suffix)) {
            int index1 = pureUrl.indexOf(suffix);
            if (index1 != -1)
                pureUrl = pureUrl.substring(0, index1);
        }
        int p1 = pureUrl.indexOf("/");
        if (p1 != -1) pureUrl = pureUrl.substring(0, p1);

        p1 = pureUrl.indexOf("&");
        if (p1 != -1) pureUrl = pureUrl.substring(0, p1);
        return pureUrl;
    }

    /**
     * Reaches the icon of the n-th bottom navigation item through the view's internal children and
     * pads it on all sides.
     */
    private void setNavIconPadding(int n, int padding) {
        ImageView iconView = ((ImageView)((BottomNavigationItemView)((BottomNavigationMenuView)bottomNav.getChildAt(0)).getChildAt(n)).findViewById(R.id.icon));
        iconView.setPadding(padding, padding, padding, padding);
    }

    /**
     * The record's name wins; a missing record or empty name falls back to the name derived from
     * the path.
     */
    private String resolveBookName(String filename, BookDatabase.BookRecord book) {
        if (book != null && !FileUtils2.isEmpty(book.name)) return book.name;
        return AppConfig.getBookNameFromPath(filename);
    }

    /**
     * Sizes a cover at a 7:10 width-to-height ratio: width 56 gives height 80.
     */
    private void setCoverSize(View view, int width) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = width * 100 / 70;
        params.width = width;
    }

    /**
     * A dragged item is painted with the colour from getAppCode; otherwise the normal item
     * background is restored.
     */
    private void setDragBackground(View view, boolean dragging) {
        if (dragging) view.setBackgroundColor(getAppCode());
        else view.setBackgroundColor(DiscussHelper.getItemBackColor());
    }

    /**
     * Builds the list-style subtitle for a web book. The book file holds the name of its data
     * folder beside it; .latestc there starts with the chapter count and holds the latest title
     * after the first '*'; positions10 holds the reading position, "-1#" when none is stored.
     */
    private BookEntry loadReadProgress(String filename) {
        BookEntry entry = new BookEntry();
        String bookName = WebBook.readFileText(filename);
        String bookDir = FileUtils2.getParentPath(filename) + "/" + bookName;
        String latestPath = bookDir + "/.latestc";
        try {
            String latestJson = readChapterList(latestPath, bookDir);
            String posData = getSharedPreferences("positions10", 0).getString(filename.toLowerCase(), "-1#");
            entry.index = AppConfig.parsePosition(posData);
            entry.chapterCount = FileUtils2.parseLeadingInt(latestJson);

            String chapterTitle = latestJson.substring(latestJson.indexOf("*") + 1);
            // With index 9 and 25 chapters the subtitle is "10/25 | title" and 15 chapters count
            // as unread; a negative unread count is clamped to 0.
            entry.filename = (entry.index + 1) + "/" + entry.chapterCount + " | " + chapterTitle;
            entry.columnIndex = entry.chapterCount - entry.index - 1;
            if (entry.columnIndex < 0) entry.columnIndex = 0;
        } catch (Exception e) {
            AppConfig.error(e);
            // Any failure leaves an empty subtitle; fields set before the failure keep their
            // values.
            entry.filename = "";
        }
        return entry;
    }

    /**
     * Swallows long presses on the recent title so they do nothing.
     */
    private void disableLongClick() {
        recentTitleView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
    }

    /**
     * Wires the discovery web toolbar: stop loading, back, forward, home, read, bookmark and open
     * in browser.
     */
    private void bindToolbarActions() {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.progress2:
                        storeWebView.stopLoading();
                        loadingOverlay.setVisibility(View.GONE);
                        break;
                    case R.id.back2:
                        // Back walks the web history and, at its start, returns to the site list.
                        if (storeWebView.canGoBack())
                            storeWebView.goBack();
                        else
                            resetWebView();
                        break;

                    case R.id.forward2:
                        // Forward with no forward history reloads the page instead.
                        if (storeWebView.canGoForward())
                            storeWebView.goForward();
                        else
                            storeWebView.reload();
                        break;

                    case R.id.home2:
                        // Home marks the history to be cleared at the next page event and shows
                        // the site list.
                        clearHistoryNext = true;
                        resetWebView();
                        break;
                    case R.id.read2:
                        // Until the user opts out, reading a page shows the tip first, and the
                        // next book opened gets the noad extra through debugMode. The never-ask
                        // box starts checked, so confirming once normally stops the tip.
                        if (!AppConfig.skipReadTip) {
                            debugMode = true;
                            ScrollView dialogView = (ScrollView) LayoutInflater.from(ActivityMain.this).inflate(R.layout.do_event_confirm, null);
                            TextView messageText = (TextView) dialogView.findViewById(R.id.ofTextView);
                            CheckBox neverAskCheckbox = (CheckBox) dialogView.findViewById(R.id.ofNeverAskAgain);
                            String msg = AppConfig.readAssetText("关于优化阅读.htm");
                            messageText.setText(Html.fromHtml(msg));
                            neverAskCheckbox.setChecked(true);
                            new PopupMenuHelper.DialogBuilder(ActivityMain.this).setCustomView(dialogView)
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            AppConfig.skipReadTip = neverAskCheckbox.isChecked();
                                            addWebBook(titleText, false);
                                        }
                                    }).setNegativeButton(R.string.cancel, null).show();
                        } else
                            addWebBook(titleText, false);
                        break;
                    case R.id.favorite:
                        showFavoriteDialog();
                        break;
                    case R.id.outer:
                        FileUtils2.openInBrowser(ActivityMain.this, currentBookPath);
                        break;
                }
            }
        };

        webPanelView.findViewById(R.id.back2).setOnClickListener(listener);
        webPanelView.findViewById(R.id.forward2).setOnClickListener(listener);
        webPanelView.findViewById(R.id.home2).setOnClickListener(listener);
        webPanelView.findViewById(R.id.progress2).setOnClickListener(listener);
        webPanelView.findViewById(R.id.favorite).setOnClickListener(listener);
        webPanelView.findViewById(R.id.read2).setOnClickListener(listener);
        webPanelView.findViewById(R.id.outer).setOnClickListener(listener);

        View.OnLongClickListener longListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                searchWeb();
                return true;
            }
        };
        // A long press on the bookmark star searches the web for the page's book title.
        webPanelView.findViewById(R.id.favorite).setOnLongClickListener(longListener);
    }

    /**
     * The selection overlay counts as open only after it has been inflated and made visible.
     */
    private boolean isShelfVisible() {
        return overlayView != null && overlayView.getVisibility() == View.VISIBLE;
    }

    /**
     * Shows the hot-book screen once per activity, and only after downloadHotBooks has parsed a
     * non-empty list; returns whether it did.
     */
    private boolean tryShowHotBooks() {
        if (hotBooksShown || FileUtils2.isEmptyList(S.suggestFreeBooks)) return false;
        hotBooksShown = true;
        S.validateFreeBookSource();
        uiHandler.sendEmptyMessage(3040);
        AppConfig.log("show hot book act");
        return true;
    }

    /**
     * Returns the adapter's own list for the current shelf index, so removing from it changes what
     * the adapter shows and callers must redraw; it fails if that page has no list or adapter yet.
     */
    private ArrayList<BookDatabase.BookRecord> currentBookList() {
        RecyclerView visibleShelf = pageLists.get(AppConfig.shelfIndex);
        return ((ShelfAdapter)visibleShelf.getAdapter()).books;
    }

    /**
     * The intro is needed on first launch, without privacy consent, or when the download folder is
     * checked and missing.
     */
    private boolean needsAgreement() {
        if (AppConfig.firstLaunch) return true;
        if (!DiscussHelper.privacyOk) return true;
        if (!AppConfig.checkDownloadFolder) return false;
        return !FileUtils2.fileExists(AppConfig.getDownloadFolder());
    }

    private PullRefreshLayout getCurrentRefresh() {
        return refreshLayouts.get(AppConfig.shelfIndex);
    }

    /**
     * Opens the message list for the current count, then clears the badge.
     */
    private void clearMessageBadge() {
        DiscussHelper.showMessageList(currentTab);
        currentTab = 0;
        refreshBadge();
    }

    private void refreshBadge() {
        // Counts above 99 show as 99 (150 becomes "99"); 0 hides both badges.
        if (currentTab > 99) currentTab = 99;
        badgeText.setVisibility(currentTab > 0 ? View.VISIBLE : View.GONE);
        badgeText.setText("" + currentTab);

        if (badgeTextSecondary != null) {
            badgeTextSecondary.setVisibility(currentTab > 0 ? View.VISIBLE : View.GONE);
            badgeTextSecondary.setText("" + currentTab);
        }
    }

    /**
     * Follow update for a TS source ($$ tag): loads the remote book record, turns it into a site
     * and fetches its chapter list asynchronously; results go through onChaptersLoaded like any
     * other site.
     */
    private void fetchBookInfo(final String bookId, String domain, final S.WebBook wb, final boolean showDialog) {
        TS.Book remote = WebBook.loadTsBook(bookId, domain);
        wb.site = S.tsBook2Site(remote, false);
        // An unusable source ends this book's update at once with status 0 and moves the queue on;
        // the toast is shown only outside an update round.
        if (!wb.site.ok()) {
            if (!hasNewBooks) FileUtils2.toast(this, getString(R.string.wuxiaoshuyuan) + ": " + domain);
            bookStatusMap.put(bookId, 0);
            onFollowUpdateStep(bookId);
            return;
        }

        // Marked working and kept in S.tempTsSites, which onFollowUpdateStep empties when the
        // round ends.
        wb.site.working = true;
        S.tempTsSites.add(wb.site);

        if (showDialog) {
            // The dialog title drops the leading $$ of the tag.
            String dlgTitle = domain.substring(2) + "·" + FileUtils2.getFileBaseName(bookId);
            createProgressDlg(dlgTitle,getString(R.string.zhengzaigengxinzhangjieliebiao));
        }
        TS.getBookInfo(remote, new TS.OnBookResult() {
            @Override
            public void result(String errMsg, TS.Book book, boolean hasInfo) {
                // A finishing screen ignores the result.
                if (isFinishing()) return;
                // On error onChaptersLoaded gets null chapters, which counts as no change; a
                // success without book info returns without calling it.
                if (null != errMsg) { //fail
                    FileUtils2.toast(ActivityMain.this, errMsg);
                    onChaptersLoaded(bookId, null, wb, showDialog);
                } else {
                    //success
                    if (!hasInfo) { return; }
                    ArrayList<S.WebChapter> chapterList = new ArrayList<>();
                    S.addTsChaptersToWebChapters(chapterList, book.chapters);
                    wb.chapters = chapterList;
                    onChaptersLoaded(bookId, chapterList, wb, showDialog);
                }
            }
        });
    }

    /**
     * Ends a failed web book open. Only the first failure of a run shows the message, and the flag
     * it sets stops further retries until loadBookFromSite starts over.
     */
    private void showOpenError(String err) {
        hideProgressDlg();
        boolean firstFailure = !browserFallbackUsed;
        if (firstFailure) {
            String msg = "打开失败,请在章节阅读页面重试,或长按星标键搜索" + (FileUtils2.isEmpty(err) ? "" : "\n" + err);
            FileUtils2.showToast(this,msg, 1);
        }
        browserFallbackUsed = true;
    }

    /**
     * Returns the latest-chapter text of a book, writing .latestc from the .chapters list when it
     * is missing; with neither file it returns an empty string.
     */
    private String readChapterList(String latestPath, String textPath) {
        //read latest json
        String latestJson; ArrayList<String> chapters;
        if (FileUtils2.fileExists(latestPath))
            latestJson = WebBook.readFileText(latestPath);
        else {
            chapters = FileUtils2.splitLines(WebBook.readFileText(textPath + "/.chapters"));
            if (chapters.size() > 0)
                latestJson = WebBook.writeLatestChapter(latestPath, chapters);
            else latestJson = "";
        }
        return latestJson;
    }

    /**
     * Shows or hides the recent-reading row from AppConfig.tocOpen, animated or not, and flips the
     * arrow icon.
     */
    private void setTocVisible(boolean animate) {
        if (animate)
            DensityUtil.animateInfoPanel(ActivityMain.this, shelfRecycler2, AppConfig.tocOpen);
        else
            shelfRecycler2.setVisibility(AppConfig.tocOpen ? View.VISIBLE : View.GONE);

        recentIconView.setVisibility(AppConfig.tocOpen ? View.VISIBLE : View.GONE);
        coverImage.setImageResource(AppConfig.tocOpen ? R.drawable.toc_up : R.drawable.toc_open);
        coverImage.setColorFilter(0x66888888, PorterDuff.Mode.SRC_IN);

        // The row's adapter is created the first time the row is opened.
        if (AppConfig.tocOpen) {
            if (adapterOf(shelfRecycler2) == null) {
                DashBookAdapter bookAdapter = new DashBookAdapter();
                shelfRecycler2.setAdapter(bookAdapter);
            }
        }
    }

    /**
     * Leaves the web view: clears it, shows the site list again and expands the top bar.
     */
    private void resetWebView() {
        S.clearWebView(storeWebView);
        showDiscoveryPage(false);
        refreshAdapter(bottomRecycler);
        appBarLayout.setExpanded(true, true);
    }

    /**
     * showDetails (a manual update with its progress dialog) uses a dialog, with a start-reading
     * button when there are new chapters; otherwise a toast. updatedChapters null means no update.
     */
    private void showUpdateDialog(boolean showDetails, final S.WebBook wb, final String bookId, String updatedChapters) {
        if (showDetails) {
            if (updatedChapters != null) {
                String bookName = FileUtils2.getFileBaseName(bookId);
                String dlgMessage = wb.site.name() + "·" + bookName + "\n\n" + updatedChapters;
                new PopupMenuHelper.DialogBuilder(this).setMessage(dlgMessage).setPositiveButton(getString(R.string.kaishiyd), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openBook(ActivityMain.this, bookId);
                    }
                }).setNegativeButton(getString(R.string.shaohou), null).show();
            } else
                FileUtils2.showInfo(this, wb.site.name() + "·" + FileUtils2.getFileBaseName(bookId) + "\n\n《" + FileUtils2.getFileBaseName(bookId) + "》无更新");
        } else {
            if (updatedChapters != null) {
                FileUtils2.toastTitled(this,FileUtils2.getFileBaseName(bookId), updatedChapters, 1);
            } else
                FileUtils2.toast(this, "《" + FileUtils2.getFileBaseName(bookId) + "》无更新");
        }
    }

    /**
     * Lengthens a download web view's wait before it reads the page: add1 adds a second, otherwise
     * the wait doubles; the result is capped at 5000 ms and a wait already at the cap is left
     * alone. 200 becomes 1200; 3000 doubled would be 6000 but becomes 5000.
     */
    private void backoffDelay(DownloadTaskBrowser.CacheWebView cacheView, boolean add1) {
        if (cacheView == null) return;

        if (cacheView.delayed >= 5000) return;
        cacheView.delayed = add1 ? cacheView.delayed + 1000 : cacheView.delayed * 2;
        if (cacheView.delayed > 5000) cacheView.delayed = 5000;
    }

    /**
     * Shows or hides the shelf selection overlay, inflating its ViewStub the first time it has to
     * be shown; hiding before that does nothing.
     */
    private void setShelfVisible(boolean visible) {
        if (overlayView == null) {
            if (!visible) return;
            ViewStub stub = findViewById(R.id.shelf_stub);
            overlayView = stub.inflate();
            bindShelfButtons();
        }

        overlayView.setBackgroundColor(AppConfig.getShelfBackColor());
        ImageView iconStyle = overlayView.findViewById(R.id.shelf_style);
        iconStyle.setImageResource(isGridStyle() ? R.drawable.shelf_list : R.drawable.shelf_grid);

        // Recorded even when the visibility does not change, for setShelfToolsVisible.
        isRefreshing = visible;
        int newVisibility = visible ? View.VISIBLE : View.GONE;
        // Work happens only on a real change: closing drops the selection and redraws the list
        // unless a drag is in progress, opening updates the toolbar.
        if (overlayView.getVisibility() != newVisibility) {
            overlayView.setVisibility(newVisibility);
            if (!visible) {
                //closing shelf
                if (selectedBooks.size() > 0) {
                    selectedBooks.clear();
                    if (!isDragActive) refreshAdapter(shelfList);
                }
            } else {
                //opening shelf
                updateShelfToolbar();
            }
        }
    }

    /**
     * Destroys every download web view kept by DownloadTaskBrowser.
     */
    private void clearCachedWebViews() {
        DownloadTaskBrowser.destroyAllWebViews();
    }

    /**
     * Keeps at most one progress dialog; an existing one is only retitled. Dismissing it nulls the
     * field and stops both download web views, which is how the fetch callbacks learn that the
     * user cancelled.
     */
    private void createProgressDlg(String title, String info) {
        if (progressDialog2 != null) {
            progressDialog2.setTitle(title);
            progressDialog2.setMessage(info);
        } else {
            progressDialog2 = AppConfig.createProgressDialog(this, title, info, true, true);
            progressDialog2.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    progressDialog2 = null;
                    if (cacheWebView != null)
                        cacheWebView.stopLoading();
                    if (browserWebView != null)
                        browserWebView.stopLoading();
                }
            });
        }
    }

    /**
     * Asks for the local shelf name, prefilled with the last one, then loads the book into that
     * shelf; an empty name cancels. The page URL passed as suggestedTitle becomes the chapterUrl
     * used to pick the starting chapter.
     */
    private void addLocalBookDialog(final S.BookSite site, final String bookId, final String suggestedTitle) {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.add_to_favorite2, null);
        final EditText favEdit = (EditText) dialogView.findViewById(R.id.favEt);
        favEdit.setSingleLine();
        favEdit.setText(AppConfig.lastCategory);
        dialogView.findViewById(R.id.favIb).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button beside the field picks a name through BookInfoDialog.
                BookInfoDialog.showBookNamePicker(ActivityMain.this, favEdit,  null);
            }
        });
        new PopupMenuHelper.DialogBuilder(this).setTitle(AppConfig.localize("加入本地书架")).setCustomView(dialogView)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String category = favEdit.getText().toString().trim();
                        if (category.length() > 0) {
                            loadBookFromSite(site, bookId, suggestedTitle, category);
                        }
                    }
                }).setNegativeButton(R.string.cancel, null).show();
    }

    /**
     * Shelf options menu: check updates, search shelves, shelf manager, shelf settings.
     */
    private void showBookshelfMenu(View anchor) {
        String[] labels = {AppConfig.localize("检查更新"), AppConfig.localize("书架搜索"),
                getString(R.string.shujiaguanli), AppConfig.localize("书架选项")};
        new PopupMenuHelper(this, anchor, labels, new PopupMenuHelper.OnItemClickCallback() {
            @Override
            public void onClick(int position) {
                if (position == 0)
                    startRefresh();
                if (position == 1)
                    showSearchDialog();
                if (position == 2)
                    openShelfManage(null);
                if (position == 3)
                    showShelfSettings();
            }
        }).show(anchor);
    }

    public interface DeleteListener {
        void afterDelete(boolean deleted);
    }

    /**
     * Main pager pages in bottom navigation order: shelf, discovery, forum, dashboard. Each
     * fragment gets its view from ActivityMain.instance.
     */
    public class MainActivityFragmentAdapter extends FragmentPagerAdapter {
        public final String[] titles = {"\u4e66\u67b6", "\u53d1\u73b0", "\u6392\u884c", "\u8d26\u6237"};
        private List<Fragment> fragments = new ArrayList<>();

        public MainActivityFragmentAdapter(FragmentManager fm) {
            super(fm);
            forumFragment = new ForumMainFragment();
            // The forum loads data at once only when it is the saved main tab; switchTab marks it
            // ready later.
            forumFragment.ready = AppConfig.mainTab == 2;
            fragments.add(new ShelfMainFragment());
            fragments.add(new DiscoveryMainFragment());
            fragments.add(forumFragment);
            fragments.add(new DashMainFragment());
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }
    }

    /**
     * Removes the selected books from the shelf and, with the box ticked, also deletes their
     * files.
     */
    private void deleteShelfSelected() {
        if (selectedBooks.size() == 0) return;
        final CheckBox cb = new CheckBox(this);
        cb.setTextSize(14);
        cb.setText(R.string.tongshishangchuwenjian);
        String msg = getString(R.string.quanrenyichushuji);
        new PopupMenuHelper.DialogBuilder(this).setTitle(msg).setCustomView(cb).setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface di, int arg1) {
                SelectFileAct.sd_grant_dlg = null;
                // Database writes are batched, and the batch is closed even after an exception.
                BookDatabase.beginBatch();
                boolean toasted = false;
                try {
                    // Runs backwards because each book leaves selectedBooks as it is handled.
                    for (int i = selectedBooks.size() - 1; i >= 0; i--) {
                        BookDatabase.BookRecord book = selectedBooks.get(i);
                        boolean delete = cb.isChecked();
                        if (delete) {
                            toasted = SelectFileAct.deleteSingeBook(ActivityMain.this, book.filename, false, null);
                            // If deleting a file needs SD card access, the grant dialog stops the
                            // loop; the remaining books stay selected and on the shelf. toasted
                            // keeps the result of the last file deletion.
                            if (SelectFileAct.sd_grant_dlg != null) break;
                        }
                        BookDatabase.deleteBook(book);
                        currentBookList().remove(book);
                        selectedBooks.remove(book);
                    }
                } catch (Throwable e) {
                    AppConfig.logError(e);
                }
                BookDatabase.endBatch();
                if (toasted)
                    FileUtils2.showToast(ActivityMain.this, getString(R.string.yishanchutishi));
                updateShelfToolbar();
                refreshAdapter(shelfList);
            }
        }).setNegativeButton(R.string.cancel, null).show();
    }

    /**
     * Decides whether a splash ad may show now. Debug and offline never show it. The interval
     * since the last check and 3 s since the last pause must have passed; then the check time is
     * stamped. After that, isFreeTrialOver, or store credit ending within 100 days with a loaded
     * account, skips it, and only then the ad setting decides.
     */
    public static boolean shouldShowSplashAd() {
        if (AppConfig.isDebug) return false;
        if (!AppConfig.isOnlineMode()) return false;

        // A pause time in the future (clock moved back) is reset so the 3-second rule cannot block
        // for good.
        if (AppConfig.lastPauseTime > System.currentTimeMillis())
            AppConfig.lastPauseTime = 0;
        if (System.currentTimeMillis() - AppConfig.lastSplashCheckTime
                < Constants.START_AD_INTERVAL) return false;
        if (System.currentTimeMillis() - AppConfig.lastPauseTime < 3000) return false;
        AppConfig.lastSplashCheckTime = System.currentTimeMillis();
        if (AccountPayManager.isFreeTrialOver()) {
            AppConfig.logEvent("splashTry", "MemberFree", AppConfig.getStatLabel(), 1);
            return false;
        }
        // storeChargedUntil must lie in the future but less than 100 days ahead, with the account
        // loaded.
        if (AppConfig.storeChargedUntil > System.currentTimeMillis() && AppConfig.storeChargedUntil < System.currentTimeMillis() + FileUtils2.daysToMillis(100) && AccountPayManager.isAccountLoaded()) {
            AppConfig.logEvent("splashTry", "StoreChargedFree", AppConfig.getStatLabel(), 1);
            return false;
        }
        if (AppConfig.isAdEnabled()) {
            AppConfig.lastSplashShowTime = System.currentTimeMillis();
            AppConfig.logEvent("splashTry", "shouldShow", AppConfig.getStatLabel(), 1);
            return true;
        } else {
            if (AppConfig.isShareFree())
                AppConfig.logEvent("splashTry", "ShareFree", AppConfig.getStatLabel(), 1);
            return false;
        }
    }

    /**
     * Confirms the device clock against a server's Date header before the monthly renewal check
     * (message 10222). A cached server time is used when present, and the check runs only when
     * server and device differ by less than two days.
     */
    private void checkRemoteTime() {
        if (!AppConfig.remoteTimeCheckEnabled) return;
        if (AccountPayManager.noAdUpdateFailed) return;
        if (!AccountPayManager.isAccountLoaded()) return;
        if (!FileUtils2.isNetworkAvailable(this)) return;
        // Also skipped while AccountPayManager.isBeforeCutoff holds for its far-future time.
        if (AccountPayManager.isBeforeCutoff(AccountPayManager.getFarFutureTime())) return;
        Long remoteT = AccountPayManager.pendingTime;
        if (remoteT == null) {
            // The network is only touched on a background thread; the result comes back through
            // uiHandler.
            new Thread(new Runnable() {
                public void run() {
                    AppConfig.log("local: " + FileUtils2.formatTime(System.currentTimeMillis()));
                    // The hosts are tried in order and the first plausible date within 2 days
                    // stops the chain. If all fail, pendingTime may be left unset or hold an
                    // out-of-range time. The app's own server is asked first.
                    if (fetchRemoteDate(System.getProperty(MRManager.HOST_PROPERTY, HttpBaseConfig.HOST))) return;
                    if (fetchRemoteDate("http://www.baidu.com")) return;
                    if (fetchRemoteDate("http://www.163.com")) return;
                    if (fetchRemoteDate("http://www.qq.com")) return;
                }

                // Accepts only times inside a fixed window built by FileUtils2.dateToMillis, so a
                // missing Date header, which URLConnection.getDate reports as 0, is rejected.
                boolean isPlausibleDate(long a) {
                    long min = FileUtils2.dateToMillis(2018, 5, 1);
                    long max = FileUtils2.dateToMillis(2048, 5, 1);
                    if (a > min && a < max) return true;
                    return false;
                }

                private boolean fetchRemoteDate(String url_str) {
                    try {
                        URL url = new java.net.URL(url_str);
                        URLConnection uc = url.openConnection();
                        uc.connect();
                        long timeStamp = uc.getDate();//服务器返回的时间戳
                        AppConfig.log("remote: " + FileUtils2.formatTime(timeStamp));
                        if (isPlausibleDate(timeStamp)) {
                            // Any plausible time is cached, even one more than two days off; only
                            // a close one posts the check and stops the chain.
                            AccountPayManager.pendingTime = timeStamp;
                            //服务器时间与系统时间相差不超过2天时才通知
                            if (Math.abs(timeStamp - System.currentTimeMillis()) < FileUtils2.daysToMillis(2)) {
                                uiHandler.sendEmptyMessage(10222);
                                return true;
                            }
                        }
                    } catch (Exception e1) {
                        AppConfig.logError(e1);
                    }
                    return false;
                }
            }).start();
        } else if (Math.abs(remoteT - System.currentTimeMillis()) < FileUtils2.daysToMillis(2))
            uiHandler.sendEmptyMessage(10222);
    }

    /**
     * Hides the selection overlay on other tabs; back on the shelf it reappears only if it was
     * open before.
     */
    private void setShelfToolsVisible(boolean b) {
        if (overlayView != null)
            overlayView.setVisibility(!b && isRefreshing ? View.VISIBLE : View.GONE);
    }

    /**
     * True when the app bar's top edge lies below its parent's top.
     */
    private boolean isAppBarCollapsed() {
        return appBarLayout.getTop() > 0;
    }

    /**
     * Connects the bottom navigation to the main pager; an item's order is its page index.
     */
    private void initBottomNav() {
        // A null tint keeps the icons' own colours.
        bottomNav.setItemIconTintList(null);
        bottomNav.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                mainPager2.setCurrentItem(item.getOrder());
                return true;
            }
        });
        bottomNav.setOnNavigationItemReselectedListener(new BottomNavigationView.OnNavigationItemReselectedListener() {
            @Override
            public void onNavigationItemReselected(@NonNull MenuItem item) {
                // Reselecting within a second of the last reselect or selectTab call is ignored.
                if (System.currentTimeMillis() - lastReselectTime < 1000) return;
                lastReselectTime = System.currentTimeMillis();
                // Reselect actions: the shelf scrolls to top and updates; discovery reloads the
                // page (toggling the bar) or scrolls its list up; the forum refreshes; the
                // dashboard toggles the bar.
                switch (item.getOrder()) {
                    case 0:
                        appBarLayout.setExpanded(true, true);
                        shelfList.scrollToPosition(0);
                        startRefresh();
                        break;
                    case 1:
                        if (bottomRecycler.getVisibility() != View.VISIBLE) {
                            appBarLayout.setExpanded(!isAppBarCollapsed(), true);
                            storeWebView.reload();
                        } else {
                            appBarLayout.setExpanded(true, true);
                            bottomRecycler.scrollToPosition(0);
                        }
                        break;
                    case 2:
                        appBarLayout.setExpanded(true, true);
                        if (forumFragment != null) forumFragment.refreshCurPage();
                        break;
                    case 3:
                        appBarLayout.setExpanded(!isAppBarCollapsed(), true);
                        break;
                }
            }
        });
    }

    /**
     * Shelf settings dialog; the shelf is rebuilt on OK only when order or style options changed.
     */
    private void showShelfSettings() {
        ScrollView sView = new ScrollView(this);
        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        int p20 = AppConfig.dpToPx(24);
        container.setPadding(p20, p20, p20, p20);
        boolean oriReadFirst = AppConfig.recentReadFirst;
        boolean oriUpdateFirst = AppConfig.recentUpdateFirst;
        boolean oriGrid = isGridStyle();
        boolean oriPerBook = AppConfig.perShelfStyle;

        final CheckBox updatedCb = new CheckBox(this);
        updatedCb.setText(AppConfig.convertText("把最近更新的书放前面(优先)"));
        updatedCb.setTextSize(14);
        updatedCb.setChecked(AppConfig.recentUpdateFirst);
        container.addView(updatedCb);

        final CheckBox readCb = new CheckBox(this);
        readCb.setText(AppConfig.convertText("把最近阅读的书放前面"));
        readCb.setTextSize(14);
        readCb.setChecked(AppConfig.recentReadFirst);
        container.addView(readCb);

        View line1 = new View(this);
        line1.setBackgroundColor(Color.GRAY);
        ViewGroup.MarginLayoutParams mp = new ViewGroup.MarginLayoutParams(-1, 1);
        mp.topMargin = mp.bottomMargin = AppConfig.dpToPx(8);
        mp.leftMargin = AppConfig.dpToPx(8);
        mp.rightMargin = AppConfig.dpToPx(80);
        container.addView(line1, mp);

        final CheckBox gridCb = new CheckBox(this);
        // This box means list mode, so it starts checked when grid is off. Its label mentions the
        // current shelf when styles are per shelf, and follows the per-shelf box while the dialog
        // is open.
        gridCb.setText(AppConfig.convertText((AppConfig.perShelfStyle ? "当前" : "") + "书架布局使用列表模式"));
        gridCb.setChecked(!oriGrid);
        gridCb.setTextSize(14);
        container.addView(gridCb);

        final CheckBox perCb = new CheckBox(this);
        perCb.setText(AppConfig.convertText("不同书架可分别使用列表或格子模式"));
        perCb.setTextSize(14);
        perCb.setChecked(AppConfig.perShelfStyle);
        container.addView(perCb);
        perCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton cb, boolean b) {
                gridCb.setText(AppConfig.convertText((b ? "当前" : "") + "书架布局使用列表模式"));
            }
        });

        View line2 = new View(this);
        line2.setBackgroundColor(Color.GRAY);
        container.addView(line2, mp);

        final CheckBox autoUpdateCb = new CheckBox(this);
        autoUpdateCb.setText(getString(R.string.zidongshizhuigeng));
        autoUpdateCb.setTextSize(14);
        autoUpdateCb.setChecked(AppConfig.autoCheckUpdate);
        container.addView(autoUpdateCb);

        TextView info = new TextView(this);
        info.setTextColor(Color.GRAY);
        info.setTextSize(13);
        info.setPadding(AppConfig.dpToPx(8), AppConfig.dpToPx(8), AppConfig.dpToPx(8), 0);
        info.setText(Html.fromHtml(AppConfig.convertText("建议用下拉更新或再次点击书架图标代替")));
        container.addView(info);
        sView.addView(container, -1, -2);
        new PopupMenuHelper.DialogBuilder(this).setTitle(AppConfig.convertText("书架设置")).setCustomView(sView).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                AppConfig.autoCheckUpdate = autoUpdateCb.isChecked();
                AppConfig.recentReadFirst = readCb.isChecked();
                AppConfig.recentUpdateFirst = updatedCb.isChecked();
                AppConfig.perShelfStyle = perCb.isChecked();
                boolean isGrid = !gridCb.isChecked();
                // A per-shelf style is saved under the current shelf's name; otherwise the global
                // style changes.
                if (AppConfig.perShelfStyle) {
                    saveShelfStyle(isGrid ? 1 : 0);
                } else {
                    AppConfig.shelfStyle = (isGrid ? 1 : 0);
                }
                AppConfig.saveOptions(ActivityMain.this);

                // A change to autoCheckUpdate alone needs no rebuild.
                if (oriPerBook != AppConfig.perShelfStyle || oriGrid != isGrid || oriReadFirst != AppConfig.recentReadFirst || oriUpdateFirst != AppConfig.recentUpdateFirst)
                    setupShelf(false);
            }
        }).setNegativeButton(R.string.cancel, null).setKeepPadding(true).show();
    }

    /**
     * Source change for a shelf book: after a pick, the book is updated from the new site tag and
     * URL with a progress dialog.
     */
    private void addBookFromSite(final String filename) {
        showSourceSelectDialog(this, uiHandler, filename, new SiteSelectListener() {
            public void afterSelect(String siteTag, String bsUrl) {
                updateBookChapters(filename, siteTag, bsUrl, true, 0, true, null);
            }
        });
    }


    /**
     * The delete button shows only with a selection, and the move label gets the count in
     * parentheses.
     */
    private void updateShelfToolbar() {
        overlayView.findViewById(R.id.shelf_delete).setVisibility(selectedBooks.size() == 0 ? View.GONE : View.VISIBLE);
        ((TextView) overlayView.findViewById(R.id.shelf_move)).setText(getString(R.string.move) + (selectedBooks.size() == 0 ? "" : " (" + selectedBooks.size() + ")"));
    }

    private boolean checkLoginState() {
        return AccountData.checkLoginStateInBackground(true);
    }

    /**
     * All overlay buttons route to onClick; the find button stays hidden.
     */
    private void bindShelfButtons() {
        overlayView.findViewById(R.id.shelf_find).setVisibility(View.GONE);
        overlayView.findViewById(R.id.shelf_find).setOnClickListener(this);
        overlayView.findViewById(R.id.shelf_style).setOnClickListener(this);
        overlayView.findViewById(R.id.shelf_move).setOnClickListener(this);
        overlayView.findViewById(R.id.shelf_delete).setOnClickListener(this);
        overlayView.findViewById(R.id.shelf_all).setOnClickListener(this);
        overlayView.findViewById(R.id.shelf_reverse).setOnClickListener(this);
    }

    /**
     * Shows the daily task badge. The first call waits 1.2 s and marks the work scheduled;
     * offline, that first call returns without marking anything, so a later refreshViews tries
     * again.
     */
    private void checkDailyTask() {
        if (delayScheduled) return;
        if (!initialized) {
            if (!AppConfig.isOnlineMode()) return;
            delayScheduled = true;
            initialized = true;
            //延迟后查询签到任务情况
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                public void run() {
                    delayScheduled = false;
                    updateTaskBadge();
                }
            }, 1200);
        } else {
            updateTaskBadge();
        }
    }

    /**
     * The badge shows only on the forum tab, and not before the account is loaded during the first
     * ten starts; whether task 1 is finished decides it.
     */
    private void updateTaskBadge() {
        int action = 1;
        if (AppConfig.mainTab == 2) {
            if (!AccountData.isLoaded() && AppConfig.startCount < 10) {
                dashView.setVisibility(View.GONE);
                return;
            }
            boolean finished = AccountData.hasFinishTask(action, 1);
            if (finished)
                dashView.setVisibility(View.GONE);
            else {
                dashView.setVisibility(View.VISIBLE);
                // A running animation is disposed first so only one loop runs; it pulses the badge
                // every 3 s, 20 times, one minute in all.
                if (taskDisposable != null && !taskDisposable.isDisposed()) {
                    taskDisposable.dispose();
                }
                Observable.interval(3, TimeUnit.SECONDS)
                        .take(20)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<Long>() {
                            public void onSubscribe(Disposable disposable) {
                                taskDisposable = disposable;
                            }

                            public void onNext(Long aLong) {
                                AnimalTools.startJdllyAnimal(footerView, 1.2f);
                            }

                            public void onError(Throwable e) {
                            }

                            public void onComplete() {
                            }
                        });
            }
            // Tapping opens the task page with the autoSign action and hides the badge.
            dashView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ARouter.getInstance().build("/discuss/UserTaskMainActivity").withString("action", "autoSign").navigation();
                    dashView.setVisibility(View.GONE);
                }
            });
        } else {
            dashView.setVisibility(View.GONE);
        }
    }

    /**
     * Keeps the inflater and base view, then applies colours without rebuilding lists.
     */
    private void initView() {
        layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        baseView = findViewById(R.id.base);
        applyTheme(false);
    }


    /**
     * Read button on a site page: asks for storage permission, then turns the page into a web
     * book.
     */
    private void addWebBook(View webRead, boolean isAddLocal) {
        if (!AppConfig.checkStoragePermission
                (ActivityMain.this, "请注意, 优化阅读需要应用获取本地存储空间的权限以缓存书籍信息, 是否进行权限设置?"))
            return;
        S.BookSite item = (S.LinkSite) webRead.getTag();
        // A non-primary or unknown site falls back to a web search.
        if (item == null || !item.primary()) {
            searchWeb();
        } else {
            String url = currentBookPath;
            // The web view's current URL is preferred over the last recorded one.
            if (storeWebView.getUrl() != null) url = storeWebView.getUrl();

            //抽取书籍id
            String id = extractBookId(url, item.bookPageStart, item.bookPageEnd);
            // The id is tried from the book, chapter and content page patterns, in that order.
            if (id == null)
                id = extractBookId(url, item.chapterPageStart, item.chapterPageEnd);
            if (id == null)
                id = extractBookId(url, item.contentPageStart, item.contentPageEnd);
            // Both an id and a chapter page pattern are needed; adding to a local shelf asks for
            // the shelf name first.
            if (id != null && item.chapterPageUrl != null) {
                if (isAddLocal)
                    addLocalBookDialog(item, id, url);
                else
                    loadBookFromSite(item, id, url, null);
            } else {
                //不是书籍页或者配置上有错误
                FileUtils2.showToast(ActivityMain.this, getString(R.string.duqushujibiaozhishibai));
            }
        }
    }

    /**
     * Builds the main pager once; selectTab calls it lazily.
     */
    private void initMainPager() {
        AppConfig.log("-initViewPager");
        mainPager2 = (ViewPager) findViewById(R.id.main_viewpager);
        MainActivityFragmentAdapter adapter = new MainActivityFragmentAdapter(getSupportFragmentManager());
        mainPager2.setAdapter(adapter);
        initBottomNav();
        mainPager2.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // A different page builds that tab's view; reselecting the shelf while it needs a
                // refresh forces a rebuild.
                ZKAD.postMainPage(position);
                if (AppConfig.mainTab != position) {
                    switchTab(position, false);
                } else if (AppConfig.mainTab == 0 && AppConfig.shelfNeedsRefresh()) {
                    switchTab(position, true);
                }
                AppConfig.afterTabChanged(ActivityMain.this);
                // The selection overlay shows only on the shelf tab, and the web toolbar only on
                // discovery with the web layer up, which also collapses the app bar.
                setShelfToolsVisible(AppConfig.mainTab != 0);

                setDiscoveryVisibility(AppConfig.mainTab == 1 && emptyStateLayout != null && emptyStateLayout.getVisibility() == View.VISIBLE);
                if (position == 1 && emptyStateLayout != null && emptyStateLayout.getVisibility() == View.VISIBLE)
                    appBarLayout.setExpanded(false, true);
                refreshViews();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Starts expanded in debug builds or when configured.
        appBarLayout.setExpanded(AppConfig.isDebug || AppConfig.expandTopBar, false);
    }

    /**
     * Shows the removal snackbar with undo. source 1 is a recent-reading entry, restored into the
     * shelf file list at its old index. source 2 is a database record, fetched here before the
     * caller deletes it and inserted again on undo.
     */
    private void showRemovedSnackbar(final String snapPath, final int source) {
        //如果书在书架上，先记下书籍在书架上的位置，以方便撤销时恢复
        final int newIndex = source == 1 ? AppConfig.getShelfFiles().indexOf(snapPath) : 0;
        //如果书在书库里，首先取得BookRecord实例，以便后面撤销时使用
        final BookDatabase.BookRecord delBook = source != 2 ? null : BookDatabase.getBook(snapPath);

        Snackbar.make(baseView, Html.fromHtml("<font color=\"#ffffff\">" + "《" + FileUtils2.getBookName(snapPath)
                                + "》已移除" + "</font>"), Snackbar.LENGTH_LONG)
                .setAction(getString(R.string.chexiao), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (source == 1) {
                            ArrayList<String> favList = AppConfig.getShelfFiles();
                            // An index of -1 (path not found) is restored at 0.
                            favList.add(newIndex <= 0 ? 0 : newIndex, snapPath);
                            AppConfig.saveShelfFiles();
                            refreshAdapter(shelfRecycler2);
                        }
                        if (source == 2) {
                            // If fullName is longer than name, the undo restores the longer name.
                            if (delBook.fullName.length() > delBook.name.length()) {
                                delBook.name = delBook.fullName;
                            }//可能在delete过程中书名更改了，所以此处再重新确认一下
                            BookDatabase.insertBook(delBook);//reopen
                            ((ShelfAdapter) shelfList.getAdapter()).reloadBooks(true);
                        }
                    }
                })
                .setActionTextColor(Color.YELLOW).show();
    }

    /**
     * Starts the splash screen when shouldShowSplashAd allows and returns true; requestCode -1
     * starts it without waiting for a result. With cover animation, the cover's parent is the
     * shared element.
     */
    public static boolean startSplashActivity(Activity fromAct,
                                              int requestCode,
                                              boolean directOpenBookshelf,
                                              boolean showBookCover) {
        if (shouldShowSplashAd()) {
            Intent intent = new Intent(fromAct, SplashActivity.class);
            intent.putExtra("directShow", directOpenBookshelf);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                    && showBookCover && AppConfig.openCoverAnimation && transitionView != null) {
                ActivityOptionsCompat options = ActivityOptionsCompat
                        .makeSceneTransitionAnimation(fromAct, (View) transitionView.getParent(),
                                fromAct.getString(R.string.transitions_name));
                intent.putExtra("showBookCover", true);
                if (requestCode != -1)
                    fromAct.startActivityForResult(intent, requestCode, options.toBundle());
                else
                    fromAct.startActivity(intent, options.toBundle());
                return true;
            }

            if (requestCode != -1)
                fromAct.startActivityForResult(intent, requestCode);
            else
                fromAct.startActivity(intent);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Checks phone and storage permissions on Android 6 and later when asking at start is on.
     * Missing ones are listed in a dialog that cannot be cancelled; its button requests them with
     * code 200 and the method returns false. true means nothing needs asking.
     */
    private boolean checkPhonePermissions() {
        if (Build.VERSION.SDK_INT < 23) return true; //如果版本小于6.0，直接采用申请的权限
        if (!AppConfig.requestPermissionsOnStart) return true;

        ArrayList<String> permNames = new ArrayList<>();
        final List<String> permissions = new ArrayList<>();

        if (checkSelfPermission("android.permission.READ_PHONE_STATE") != PackageManager.PERMISSION_GRANTED) {
            permissions.add("android.permission.READ_PHONE_STATE");
            permNames.add("○ 手机: 读取手机状态以搜索书籍");
        }
        if (checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            permissions.add("android.permission.WRITE_EXTERNAL_STORAGE");
            permNames.add("○ 存储空间: 缓存书籍相关文件");
        }
        if (permissions.size() == 0) return true;

        String msg = "<br>请注意, 运行应用需要授予以下权限:<br><font color=\"#FD771E\">";
        for (String s : permNames) msg += "<br>" + s;
        msg += "</font>";
        String b1 = AppConfig.convertText("知道了");
        new PopupMenuHelper.DialogBuilder(this).setMessage(Html.fromHtml(msg))
        .setCancelable(false).setPositiveButton(b1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String[] str = new String[permissions.size()];
                permissions.toArray(str);
                if (Build.VERSION.SDK_INT >= 23)
                    requestPermissions(str, 200);
            }
        }).show();
        return false;
    }

    /**
     * Redraws the top bar state: the add button on the forum tab, the update banner on the shelf
     * during a round, the message badge and the daily task.
     */
    private void refreshViews() {
        searchIcon.setVisibility(AppConfig.mainTab == 2 ? View.VISIBLE : View.GONE);
        downloadBannerView.setVisibility(AppConfig.mainTab == 0 && hasNewBooks ? View.VISIBLE : View.GONE);
        refreshBadge();
        checkDailyTask();
    }

    /**
     * 一本书追更完成后调用: 继续处理队列中的下一本, 全部完成时提示结果.
     */
    final void onFollowUpdateStep(String lastFile) {
        // A finishing activity ignores late results.
        if (isFinishing()) return; //该Activity界面当前已销毁
        // The finished book leaves the in-flight set and its row is redrawn.
        pendingMoves.remove(lastFile);
        refreshBookItem(lastFile);
        // While books wait, the next one starts 200 ms later, so each finished download starts one
        // more. With maxUpdateTasks 3 and five books, three run first and the last two follow as
        // earlier ones finish.
        if (!FileUtils2.isEmptyList(pendingBooks)) {
            String nextKey = pendingBooks.get(0);
            pendingBooks.remove(0);
            uiHandler.sendMessageDelayed(uiHandler.obtainMessage(MSG_UPDATE_BOOK, nextKey), 200);
            bookStatusMap.put(nextKey, 1);
            refreshBookItem(nextKey);
        } else {
            // The round ends only when hasNewBooks (set by startUpdate) is on, no site is still
            // working and no download is in flight.
            if (hasNewBooks && !S.sitesWorking() && pendingMoves.size() == 0) {
                //更新结束时刷新相关数据
                hasNewBooks = false;
                refreshViews();

                //提示结果更新
                boolean hasUpdated = false;
                // Only followed books count; without any status 2 or unread count a no-updates
                // toast is shown.
                for (String key : AppConfig.followedBooks.keySet()) {
                    if (bookStatusMap.containsKey(key) && bookStatusMap.get(key) == 2) hasUpdated = true;
                    if (failedBooks.containsKey(key)) hasUpdated = true;
                }
                if (!hasUpdated) {
                    FileUtils2.showToast(this, getString(R.string.zhuishuwugengxin));
                }
                // Round cleanup: download web views, both queues and the temporary TS sites are
                // dropped.
                clearCachedWebViews();
                pendingBooks.clear();//已追更完
                pendingMoves.clear();
                S.tempTsSites.clear();
                AppConfig.log("=======================updateAllFollows end======================");
            }
        }
    }

    /**
     * 初始化发现页工具栏, 并切换WebView与列表的显示.
     *
     * @param showWebView true: 显示WebView
     */
    private void showDiscoveryPage(boolean showWebView) {
        // A ViewStub can be inflated only once, so the null check on webPanelView keeps this to
        // the first call.
        if (webPanelView == null) {
            // The inflated toolbar's views are looked up here, once.
            ViewStub stub = (ViewStub) findViewById(R.id.discovery_stub);
            webPanelView = stub.inflate();
            loadingOverlay = webPanelView.findViewById(R.id.progress2);
            favIcon = (ImageView) webPanelView.findViewById(R.id.favorite);
            titleText = (TextView) webPanelView.findViewById(R.id.read2);
            loadingOverlay.setVisibility(View.GONE);
            bindToolbarActions();
        }

        // List and web layer only change while discovery is the current tab; showing the web layer
        // also creates a native ad in the ad bar each time.
        if (AppConfig.mainTab == 1) {
            bottomRecycler.setVisibility(showWebView ? View.INVISIBLE : View.VISIBLE);
            emptyStateLayout.setVisibility(showWebView ? View.VISIBLE : View.INVISIBLE);
            if (showWebView) {
                Constants.createNativeAd(ActivityMain.this, uiHandler, adLayout, "YOUR_NATIVE_AD_ID", false);
            }
            // A URL left in currentUrl is opened now; openWebPage clears it.
            if (currentUrl != null) {
                openWebPage(currentUrl, null);
            }
        }
        setDiscoveryVisibility(showWebView);
    }

    /**
     * 显示或隐藏发现页工具栏.
     */
    private void setDiscoveryVisibility(boolean visible) {
        if (webPanelView != null) {
            webPanelView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Creates the discovery web view once and adds it to the web layer.
     */
    private void initStoreWebView() {
        if (storeWebView != null) return;
        storeWebView = new StoreWebView(this, new StoreWebView.StoreWebViewClient() {
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                loadingOverlay.setVisibility(View.GONE);
                updateFavIcon(url);
                updateSiteButton(url);
                // After a home or new-page request, history is cleared at page finish, so Back
                // cannot return to the previous site.
                if (clearHistoryNext) {
                    clearHistoryNext = false;
                    view.clearHistory();
                }
                // A finished page collapses the app bar for more room.
                appBarLayout.setExpanded(false, true);
            }

            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                loadingOverlay.setVisibility(View.VISIBLE);
                updateFavIcon(url);
                titleText.setVisibility(View.INVISIBLE);
                if (clearHistoryNext) view.clearHistory();
            }

            // App links are handed over, .txt links are downloaded as books, URLs matched by the
            // ThirdConfig check keep the default handling, and every other URL is loaded in this
            // view.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                AppConfig.log("#url : " + url);
                if (S.openAppInWebView(ActivityMain.this, url, true)) {
                    return true;
                }
                if (url.endsWith(".txt")) {
                    BrowserAct.downloadBook(ActivityMain.this, uiHandler, loadingOverlay, url, null, null);
                    return true;
                } else {
                    if (clearHistoryNext) view.clearHistory();
                    if (ThirdConfig.isYueWenUrl(url)) {
                        return super.shouldOverrideUrlLoading(view, url);
                    } else {
                        view.loadUrl(url);
                        return true;
                    }
                }
            }
        }, new S.NormalChromeClient(), uiHandler);
        // Downloads started by the page go to the book downloader with the toolbar's progress
        // view.
        storeWebView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                        String mimetype, long contentLength) {
                AppConfig.log("*onDownloadStart : " + url);
                View progressView = webPanelView.findViewById(R.id.progress);
                BrowserAct.downloadBook(ActivityMain.this, uiHandler, progressView, url, null, null);
            }
        });

        final WebSettings ws = storeWebView.getSettings();
        ws.setCacheMode(WebSettings.LOAD_DEFAULT); //默认缓存模式
        emptyStateLayout.addView(storeWebView, -1, -1);
    }

    // ==================== 仪表盘 ====================
    private ViewGroup getDashView(boolean forceRefresh) {
        // The dashboard view is inflated once; its list gets the header adapter only when the
        // dashboard is the current tab or a refresh is forced.
        if (dashView2 == null) {
            dashView2 = (ViewGroup) layoutInflater.inflate(R.layout.main_dash, bottomContainer, false);
            int bgColor = DiscussHelper.getItemBackColor();
            dashView2.setBackgroundColor(bgColor);
            shelfRecycler = (RecyclerView) dashView2.findViewById(R.id.rv);
            LinearLayoutManager lm = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
            shelfRecycler.setLayoutManager(lm);
        }

        if (discoveryTopView != null && AppConfig.mainTab == 3) {
            discoveryTopView.requestFocus();
        }

        if (forceRefresh || AppConfig.mainTab == 3) {
            initDashAdapter();
        }
        return dashView2;
    }

    /**
     * Sets the header adapter only once.
     */
    private void initDashAdapter() {
        if (shelfRecycler.getAdapter() != null) return;
        int bgColor = DiscussHelper.getToolbarBackColor();
        shelfRecycler.setBackgroundColor(bgColor);
        shelfRecycler.setAdapter(new DashTopAdapter());
    }

    /**
     * Rebinds the row showing this file, if any. holders keeps every holder ever bound, and each
     * knows its last position.
     */
    private void refreshBookItem(String filename) {
        ShelfAdapter adapter = (ShelfAdapter) shelfList.getAdapter();
        for (ShelfHolder holder : adapter.holders) {
            if (holder == null) continue;
            BookDatabase.BookRecord book = holder.record;
            if (book != null && book.filename.equals(filename)) {
                adapter.onBindViewHolder(holder, holder.position);
                break;
            }
        }
    }

    /**
     * The discovery view is inflated once; its list is built when discovery is the tab or a
     * refresh is forced.
     */
    private ViewGroup getDiscoveryView(boolean forceRefresh) {
        if (discoveryContainer == null) {
            discoveryContainer = (ViewGroup) layoutInflater.inflate(R.layout.main_discovery, bottomContainer, false);
            int bgColor = DiscussHelper.getItemBackColor();
            discoveryContainer.setBackgroundColor(bgColor);
            bottomRecycler = (RecyclerView) discoveryContainer.findViewById(R.id.rv);
            LinearLayoutManager lm = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
            bottomRecycler.setLayoutManager(lm);
            emptyStateLayout = (ViewGroup) discoveryContainer.findViewById(R.id.webLay);
            adLayout = (ViewGroup) discoveryContainer.findViewById(R.id.adLay);
        }

        if (forceRefresh || AppConfig.mainTab == 1) {
            boolean initOK = initDiscoveryList();
            // When the list already existed and the web layer is up, the read button is refreshed
            // for the last page.
            if (!initOK && emptyStateLayout.getVisibility() == View.VISIBLE) {
                if (currentBookPath != null) {
                    updateSiteButton(currentBookPath);
                }
            }
        }
        return discoveryContainer;
    }

    private void initDiscoveryAdapter() {
        bottomRecycler.setAdapter(new DiscoveryAdapter());
        loadDiscoverySources();
    }

    /**
     * Debounces sorting: a pending 1021 is replaced, and the new one runs after 50 ms.
     */
    private void scheduleRefresh(boolean fullRefresh) {
        uiHandler.removeMessages(MSG_SORT_BOOKS);
        uiHandler.sendMessageDelayed(uiHandler.obtainMessage(MSG_SORT_BOOKS, fullRefresh), 50);
    }

    /**
     * The shelf view is inflated once. The pager is created when missing or forced; otherwise the
     * current list is only redrawn during an update round.
     */
    private ViewGroup getShelfView(boolean forceRefresh) {
        if (contentLayout == null) {
            contentLayout = (ViewGroup) layoutInflater.inflate(R.layout.main_shelf, bottomContainer, false);
            int bgColor = DiscussHelper.getItemBackColor();
            contentLayout.setBackgroundColor(bgColor);
            View inner = contentLayout.findViewById(R.id.topLay);
            inner.setBackgroundColor(DiscussHelper.getToolbarBackColor());
        }

        if ((forceRefresh || AppConfig.mainTab == 0)) {
            boolean create = mainPager == null || forceRefresh;
            if (!create) {
                if (!hasNewBooks) return contentLayout;
                refreshAdapter(shelfList);
            } else {
                setupShelf(true);
            }
        }
        return contentLayout;
    }

    /**
     * Builds the discovery list once; returns false if it already has an adapter.
     */
    private boolean initDiscoveryList() {
        if (bottomRecycler.getAdapter() != null) return false;

        S.forceInitAllLinkSites();

        // The tag marks that the spacing decoration was added, so a rebuilt list does not get a
        // second one.
        if (bottomRecycler.getTag() == null) {
            bottomRecycler.setTag(1);
            // 发现列表各分组之间留出间距
            bottomRecycler.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    int itemPosition = parent.getChildAdapterPosition(view);
                    int eight = AppConfig.dpToPx(8.0F);
                    int size1 = S.getLinkSites().size();
                    int size2 = ActivityMain.this.getDiscoveryCount();
                    // Gaps are 8 dp before certain rows and 1 px elsewhere. With the store entry
                    // first, gaps go before rows 1, 5 and 9, the first discovery source (size1)
                    // and the first bookmark (size1 + size2); without it, before rows 4 and 8 and
                    // the same two group starts. The last row gets 8 dp below.
                    if (S.storeToDiscovery()) {
                        outRect.top = itemPosition == 0 ? 0
                                : (itemPosition == 1 ? eight : (itemPosition == 5 ? eight
                                : (itemPosition == 9 ? eight : (itemPosition == size1 ? eight : (itemPosition == size1 + size2 ? eight : 1)))));
                    } else {
                        outRect.top = itemPosition == 0 ? 0
                                : (itemPosition == 4 ? eight : (itemPosition == 8 ? eight
                                : ((itemPosition == size1 ? eight : (itemPosition == size1 + size2 ? eight : 1)))));
                    }
                    outRect.bottom = itemPosition >= bottomRecycler.getAdapter().getItemCount() - 1 ? eight : 0;
                }
            });
        }

        int bgColor2 = DiscussHelper.getListBackColor();
        bottomRecycler.setBackgroundColor(bgColor2);
        // If sites are not loaded yet, the adapter is not built now. MSG_INIT_DISCOVERY is posted
        // after 50 ms instead.
        if (S.inited) {
            initDiscoveryAdapter();
        } else {
            uiHandler.sendEmptyMessageDelayed(MSG_INIT_DISCOVERY, 50);
        }
        // The web layer is shown only when a URL is waiting.
        showDiscoveryPage(currentUrl != null);
        return true;
    }

    /**
     * Returns the page for one shelf, creating it on first use: a pull-to-refresh layout around a
     * list, recorded in the three page maps and added at the front of the pager container.
     */
    private View getShelfSubView(int index, boolean update) {
        if (shelfSubContainer == null) return null;

        View convertView = pageViews.get(index);
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.main_shelf_sub, shelfSubContainer, false);
            int bgColor = DiscussHelper.getItemBackColor();
            convertView.setBackgroundColor(bgColor);
            final PullRefreshLayout ptrLayout = (PullRefreshLayout) convertView.findViewById(R.id.pullRefreshLayout);
            final RecyclerView rv = (RecyclerView) convertView.findViewById(R.id.rv);
            pageViews.put(index, convertView);
            refreshLayouts.put(index, ptrLayout);
            pageLists.put(index, rv);
            shelfSubContainer.addView(convertView, 0);

            ptrLayout.setColor(getResources().getColor(R.color.base_color));
            ptrLayout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    refreshPullLayouts();
                }
            });

        }
        // For the current shelf, or when asked, the list is set up and becomes shelfList; an
        // existing list is redrawn during an update round.
        if (update || AppConfig.currentShelfIndex == index) {
            boolean create = setupRecyclerView(index, false);
            final RecyclerView rv = pageLists.get(index);
            shelfList = rv;
            if (!create && hasNewBooks) {
                refreshAdapter(rv);
            }
            // With auto scroll on, message 1013 starts a one-time quiet update once sites are
            // loaded.
            if (AppConfig.autoScrollShelf && !hasShelfChanged) {
                uiHandler.sendEmptyMessageDelayed(1013, 200);
            }
        }
        return convertView;
    }

    /**
     * Menu or reselect refresh: starts an update, shows the current page's spinner, stops it 50 ms
     * later (at once if nothing started), then redraws the top views.
     */
    private void startRefresh() {
        boolean started = startUpdate(true);

        getCurrentRefresh().setRefreshing(true);
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                getCurrentRefresh().setRefreshing(false);
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshViews();
                    }
                }, 300);
            }
        }, started ? 50 : 0);
    }

    // ==================== 收藏 ====================
    private void openShelfManage(String key) {
        // Shelf manager with an optional search key; request 102 keeps handleActivityResult from
        // refreshing lists for it.
        Intent intent = new Intent(this, ShelfManageAct.class);
        if (!FileUtils2.isNullOrEmpty(key)) intent.putExtra("key", key);
        startActivityForResult(intent, 102);
    }

    /**
     * Finds the first link site whose book, chapter or content page pattern matches the URL: it
     * must start with the start pattern and contain the end pattern if one is set.
     */
    private void updateSiteButton(String url) {
        if (FileUtils2.isNullOrEmpty(url)) return;
        url = S.getPureUrl(url);
        S.BookSite site = null;
        S.initLinkSiteParams();
        for (S.LinkSite linkSite : S.getLinkSites()) {
            if (linkSite.bookPageStart != null && url.startsWith(linkSite.bookPageStart) && (FileUtils2.isNullOrEmpty(linkSite.bookPageEnd) || url.contains(linkSite.bookPageEnd))) {
                site = linkSite;
            } else if (linkSite.chapterPageStart != null && url.startsWith(linkSite.chapterPageStart) && (FileUtils2.isNullOrEmpty(linkSite.chapterPageEnd) || url.contains(linkSite.chapterPageEnd))) {
                site = linkSite;
            } else if (linkSite.contentPageStart != null && url.startsWith(linkSite.contentPageStart) && (FileUtils2.isNullOrEmpty(linkSite.contentPageEnd) || url.contains(linkSite.contentPageEnd))) {
                site = linkSite;
            } else continue;
            break;
        }

        // The site, or null, becomes the read button's tag for addWebBook and showFavoriteDialog;
        // the label depends on whether the site is primary.
        titleText.setTag(site);
        titleText.setVisibility(site == null ? View.INVISIBLE : View.VISIBLE);
        titleText.setText(getString(site != null && site.primary() ? R.string.youhua_yd2 : R.string.search_books2));
    }

    /**
     * Finishes the older main screen; a failure there is logged and does not stop startup.
     */
    private void finishLastActivity() {
        if (instanceAlt != null && instanceAlt != instance) {
            try {
                instanceAlt.finish();
                instanceAlt = null;
            } catch (Exception e) {
                AppConfig.logError(e);
            }
        }
    }

    /**
     * Move dialog: the first shelf is preselected, and the neutral button asks for a new shelf
     * name instead.
     */
    private void moveShelfSelected() {
        if (selectedBooks.size() == 0) return;
        final String[] shelves = AppConfig.getShelfNames().toArray(new String[AppConfig.getShelfNames().size()]);
        new PopupMenuHelper.DialogBuilder(this).setTitle(getString(R.string.yidongdao))
            .setSingleChoiceItems(shelves, 0, null).setPositiveButton(getString(R.string.move), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                AlertDialog al = (AlertDialog) dialog;
                ListView lv = al.getListView();
                String newName = shelves[lv.getCheckedItemPosition()];
                moveBooksToShelf(newName);
            }
        }).setNegativeButton(R.string.cancel, null).setNeutralButton(getString(R.string.xinjianshujia), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                final ClearableEditText et = new ClearableEditText(ActivityMain.this);
                et.setSingleLine();
                et.setText("");
                new PopupMenuHelper.DialogBuilder(ActivityMain.this).setTitle(getString(R.string.yidongdaoxinshujia)).setCustomView(et)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                moveBooksToShelf(et.getText().toString());
                            }
                        }).setNegativeButton(R.string.cancel, null).show();
            }
        }).show();
    }

    /**
     * Moves the selection to the trimmed shelf name; an empty name does nothing and the current
     * shelf only shows a notice.
     */
    private void moveBooksToShelf(String toShelf) {
        String targetShelf = toShelf.trim();
        if (FileUtils2.isNullOrEmpty(targetShelf)) return;

        if (targetShelf.equals(AppConfig.getShelfNames().get(AppConfig.currentShelfIndex))) {
            FileUtils2.showAlert(this, getString(R.string.weiyidong), getString(R.string.yuyuanshujiaxiangtong));
            return;
        }

        // After the database move, the books leave the visible list, the selection is cleared and
        // the shelf is rebuilt.
        BookDatabase.moveToShelf(selectedBooks, targetShelf);
        for (BookDatabase.BookRecord br : selectedBooks) {
            currentBookList().remove(br);
        }
        selectedBooks.clear();
        updateShelfToolbar();

        FileUtils2.showToast(this, getString(R.string.yiyidongdao) + targetShelf);
        AppConfig.onShelfChanged(targetShelf);
        setupShelf(false);
    }

    class TextItem {
        String text;
        String tag;

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }
    }

    /**
     * Sets up one shelf list; returns true when a new adapter was created. Without force, a list
     * that already has an adapter is left alone.
     */
    private boolean setupRecyclerView(int page, boolean force) {
        RecyclerView rv = pageLists.get(page);
        if (rv == null) return false;
        boolean isFirstTime = rv.getAdapter() == null;
        if (!isFirstTime && !force) return false;

        setShelfVisible(false);

        rv.setBackgroundColor(DiscussHelper.getItemBackColor());

        int screenWidth = AppConfig.getScreenWidth();
        int maxColumns;
        // Columns are the screen width over 98 dp, capped at 3 or 5 on phones and 4 or 6 on
        // tablets (portrait or landscape). 1080 px at density 3 gives 1080 / 294 = 3 columns and
        // an item width of 360 px.
        columnCount = screenWidth / AppConfig.dip2px(98);
        if (AppConfig.isTablet) {
            if (AppConfig.isLandscape()) maxColumns = 6;
            else maxColumns = 4;
        } else {
            if (AppConfig.isLandscape()) maxColumns = 5;
            else maxColumns = 3;
        }
        if (columnCount > maxColumns) columnCount = maxColumns;
        itemWidth = AppConfig.getScreenWidth() / columnCount;
        if (isGridStyle()) {
            rv.setLayoutManager(new GridLayoutManager(this, columnCount, RecyclerView.VERTICAL, false));
        } else {
            rv.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        }

        // Decoration, scroll listener and drag helper are added only the first time, so a forced
        // rebuild does not stack them.
        if (isFirstTime) {
        rv.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View child, RecyclerView parent, RecyclerView.State state) {
                int p = parent.getChildAdapterPosition(child);

                if (isGridStyle()) {
                    // Grid rows get 20 dp above the first row and 10 dp elsewhere (40 and 20 on
                    // tablets); list rows get 6 dp above the first only.
                    if (p < columnCount) {
                        outRect.top = AppConfig.dip2px(AppConfig.isTablet? 40: 20);
                    } else {
                        outRect.top = AppConfig.dip2px(AppConfig.isTablet? 20: 10);
                    }
                }
                else {
                    outRect.top = 0;
                    if (p == 0) outRect.top = AppConfig.dip2px(6);
                }
            }
        });

        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                try {
                    // The first visible position is saved globally and restored by the next setup
                    // when it lies inside that shelf's list.
                    AppConfig.shelfScrollPosition = isGridStyle() ? ((GridLayoutManager)rv.getLayoutManager()).findFirstVisibleItemPosition() : ((LinearLayoutManager)rv.getLayoutManager()).findFirstVisibleItemPosition();
                }catch (Exception e) { AppConfig.logException(e); }
            }
        });

        // add drag callback
        touchHelper = new ItemTouchHelper(new ItemDragCallback());
        touchHelper.attachToRecyclerView(rv);
        }

        // Never consumes events. After isItemDragged the next event sets a start point; during a
        // drag, moving more than 60 dp across or 80 dp down closes the selection overlay and any
        // open menu.
        rv.setOnTouchListener(new View.OnTouchListener() {
            float startX, startY;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (isItemDragged) {
                    isItemDragged = false;
                    startX = event.getX(); startY = event.getY();
                    return false; // don't consume, let RecyclerView handle selection
                }
                if (isDragActive) {
                    if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        if (Math.abs(startX - event.getX()) > AppConfig.dip2px(60) || Math.abs(startY - event.getY()) > AppConfig.dip2px(80)) {
                            // Dismiss popups once on threshold cross
                            setShelfVisible(false);
                            if (popupMenu != null) popupMenu.dismiss();
                        }
                    }
                }
                return false; // pass through so RecyclerView can handle the scroll
            }
        });

        // add adapter
        ShelfAdapter bookAdapter = new ShelfAdapter(page);
        rv.setAdapter(bookAdapter);
        // The saved position is used only if it is inside this shelf's book count.
        if (AppConfig.shelfScrollPosition > 0 && AppConfig.shelfScrollPosition < bookAdapter.books.size())
            rv.getLayoutManager().scrollToPosition(AppConfig.shelfScrollPosition);

        return true;
    }

    /**
     * Start sequence: shelves and follow counts, views, the intro when needed (request 3042), then
     * the startup tasks, which wait for the intro.
     */
    private void initAndCheckIntro() {
        loadShelfData();
        initView();
        if (needsAgreement()) {
            AppConfig.firstRunTime = AppConfig.lastRunTime = System.currentTimeMillis();
            introPending = true;
            IntroActivity.start(this, 3042);
        }
        checkStartupTasks();
    }

    /**
     * Toggles a book in the selection; an empty selection closes the overlay, otherwise the
     * toolbar is shown and updated.
     */
    private void toggleSelection(BookDatabase.BookRecord bi) {
        if (selectedBooks.contains(bi)) {
            selectedBooks.remove(bi);
        } else {
            selectedBooks.add(bi);
        }
        if (selectedBooks.size() == 0) {
            setShelfVisible(false);
        } else {
            showSelectionBar();
        }
        refreshAdapter(shelfList);
    }

    /**
     * Compares a downloaded chapter list with the stored one, records the result, then moves the
     * queue on. backupFile is the book file, which holds the tag of its current source.
     */
    private void onChaptersLoaded(String backupFile, ArrayList<S.WebChapter> chapters, S.WebBook wb0, boolean showProgressDialog) {
        if (showProgressDialog) hideProgressDlg();
        // The site is free again whatever the outcome.
        wb0.site.working = false;
        int newChapters = 0;
        boolean changed = false;
        if (!FileUtils2.isEmptyList(chapters)) {
            String siteFpr = WebBook.readFileText(backupFile);
            if (!FileUtils2.isEmpty(siteFpr)) {
                // A different stored tag means the source was switched, and the book is saved with
                // the new one. With the same tag, new chapters are the fetched count minus the
                // stored .chapters count: 123 against 120 gives 3. Fewer fetched chapters count as
                // none.
                if (!siteFpr.equals(wb0.site.siteTag)) {
                    changed = true;
                } else {
                    ArrayList<String> chapterFiles = FileUtils2.textToList(WebBook.readFileText(FileUtils2.getParentPath(backupFile) + "/" + siteFpr + "/.chapters"));
                    newChapters =  chapters.size()-chapterFiles.size();
                }
            }
        }

        String msg = null;
        if (newChapters > 0 || changed) {
            //store chapters list
            WebBook.saveWebBook(wb0, changed);
            bookStatusMap.put(backupFile, 2);
            // The unread count grows by the new chapters; after a source switch the message
            // reports the total chapter count instead.
            addFollowUpdate(backupFile, newChapters);
            S.WebChapter chapter = chapters.get(chapters.size() - 1);
            int updated = newChapters > 0? newChapters: chapters.size();
            String str = (newChapters>0? "本次新增": "共") + updated + "章, 最新: ";
            msg = AppConfig.localize(str + chapter.name);
            showUpdateDialog(showProgressDialog, wb0, backupFile, msg);

        } else {
            bookStatusMap.put(backupFile, 0);
            // Without news, only a manual refresh (pendingTip) reports the no-update result.
            if (pendingTip) {
                showUpdateDialog(showProgressDialog, wb0, backupFile, msg);
            }
        }
        onFollowUpdateStep(backupFile);
    }

    /**
     * Queues every updatable book of the current shelf that is not already updating, queued or
     * excluded, and starts the first ones. Returns false when sites are not loaded or nothing
     * qualifies; tip adds a toast in the latter case.
     */
    private boolean startUpdate(boolean tip) {
        if (!S.inited) return false;

        ArrayList<String> bookNames = new ArrayList<>();

        ArrayList<BookDatabase.BookRecord> books = currentBookList();
        for (BookDatabase.BookRecord bi : books) {
            if (AppConfig.isUpdatableBook(bi.filename) && !AppConfig.getUpdatingBooks().contains(bi.filename) && !pendingBooks.contains(bi.filename) && !AppConfig.isUpdateDisabled(bi.filename))
                bookNames.add(bi.filename);
        }

        if (bookNames.size() == 0) {
            if (tip) {
                FileUtils2.toast(this,
                        AppConfig.localize(AppConfig.getUpdateRangeNames().get(AppConfig.updateRange) + "没有需要现在更新的书籍"));
            }
            return false;
        }

        // Tags the list so a full-refresh sort includes it.
        shelfList.setTag(TAB_SHELF);

        // Site states are reset before queuing.
        S.resetSiteStates();
        pendingBooks.addAll(bookNames);

        int delaySeconds = 0;
        // Up to AppConfig.maxUpdateTasks books start now, 200 ms apart: with a limit of 3 they run
        // at 200, 400 and 600 ms, and the rest stay in pendingBooks for onFollowUpdateStep.
        while (bookNames.size() > 0 && delaySeconds < AppConfig.maxUpdateTasks) {
            String b0 = bookNames.get(0);
            AppConfig.addUpdatingBook(b0);
            bookNames.remove(0);
            pendingBooks.remove(b0);

            uiHandler.sendMessageDelayed(uiHandler.obtainMessage(1020, b0), 200+delaySeconds*200);
            delaySeconds ++;

            // The round flag goes on, and per-book result tips are off for automatic rounds.
            hasNewBooks = true; pendingTip = false;
            bookStatusMap.put(b0, 1);
            refreshBookItem(b0);
        }
        return true;
    }

    /**
     * Dialog for a finished download whose path is in result. Files under 2000 bytes are taken as
     * failed downloads and get a warning with the option to open anyway.
     */
    public static void showDownloadResult(final Activity act, Object result) {
        if (result == null) return;
        final String filename = (String) result;

        boolean incompleteDownload = FileUtils2.fileSize(filename) < 2000L;
        if (incompleteDownload) {
            new PopupMenuHelper.DialogBuilder(act).setTitle(AppConfig.localize("书籍文件可能未下载成功"))
                    .setMessage(AppConfig.localize("监测到书籍文件可能已损坏, 建议选择其它下载地址重新下载")).setPositiveButton(AppConfig.localize("尝试打开"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            openBook(act, filename);
                        }
                    }).setNegativeButton(AppConfig.localize("重选其它下载地址"), null).setCancelable(false).show();
            return;
        }

        PopupMenuHelper.DialogBuilder dlg = new PopupMenuHelper.DialogBuilder(act)
                .setTitle(act.getString(R.string.xiazaiwancheng))
                .setMessage("\n" + FileUtils2.getFileName(filename))
                .setPositiveButton(filename.endsWith(".apk") ? "安装应用" : act.getString(R.string.kaishiyd), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openBook(act, filename);
                    }
                })
                .setNegativeButtonRes(R.string.cancel, null);
        // APK files get an empty neutral label instead of add to shelf.
        dlg.setNeutralButton(filename.endsWith(".apk") ? "" : act.getString(R.string.add_to_shelf), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                WB.addToShelf(act, filename, null, null, true, true, null);
            }
        });
        dlg.setCancelable(false).show();
    }

    /**
     * Opens any file, asking about unknown types.
     */
    public static void openBook(Activity act, String bookFile) {
        openBookFile(act, bookFile, 0, true);
    }

    /**
     * Also makes this URL the current page for the bookmark and read actions.
     */
    private void updateFavIcon(String uri) {
        currentBookPath = uri;
        favIcon.setImageResource(S.favLinkId(uri) != -1? R.drawable.ic_menu_star2:R.drawable.ic_menu_star);
    }

    /**
     * Closes this screen and hands instance back to the previous main screen; pending reset
     * messages are dropped first.
     */
    private void exitActivity() {
        uiHandler.removeMessages(1005);
        finish();
        instance = instanceAlt;
    }

    /**
     * Routes a file to the right viewer. The part before any '?' must exist, and the full string
     * is passed on. mode0 true asks about unknown types and sends documents to system apps; false
     * opens text documents and unknown types in the reader.
     */
    public static void openBookFile(final Activity act, final String fileUrl, final int requestCode, boolean mode0) {
        // The permission check uses the static main screen, not act.
        if (!AppConfig.checkStoragePermission(instance, "请注意, 阅读书籍需要应用获取本地存储空间的权限以读取书籍信息, 是否进行权限设置?")) return;

        String filename = fileUrl;
        if (filename.indexOf("?") != -1) filename = filename.substring(0, filename.indexOf("?"));
        if (!FileUtils2.fileExists(filename)) {
            FileUtils2.showAlert(act, act.getString(R.string.error),
                    act.getString(R.string.filename) + " \"" + filename + "\" " + act.getString(R.string.not_exists));
            return;
        }

        if (AppConfig.isSupportedBook(fileUrl)) {
            openBookText(act, fileUrl, requestCode);
            return;
        }

        // Archives are judged by the path of the entry inside them.
        String unpackFile = ArchiveReader.getArchivePath(fileUrl);
        boolean imageFile = AppConfig.isImageFile(FileUtils2.getExtension(unpackFile));

        if (imageFile) {
            Intent intent = new Intent(act, PicGalleryShow.class);
            intent.putExtra("imageFile", fileUrl);
            act.startActivity(intent);
            return;
        }

        boolean docFile = AppConfig.isDocumentMime(FileUtils2.getMimeType(unpackFile));
        if (docFile) {
            if (mode0)
                FileUtils2.openWithSystem(act, unpackFile);
            else {
                String mime = FileUtils2.getMimeType(unpackFile);
                if (mime.startsWith("text"))
                    openBookText(act, fileUrl, requestCode);
                else
                    FileUtils2.openWithSystem(act, unpackFile);
            }

            return;
        }

        if (!mode0) {
            openBookText(act, fileUrl, requestCode);
            return;
        }
        new PopupMenuHelper.DialogBuilder(act).setTitleRes(R.string.app_name)
                .setMessageRes(R.string.unknow_book_hint).setPositiveButtonRes(R.string.text_mode, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openBookText(act, fileUrl, requestCode);
            }
        }).setNegativeButtonRes(R.string.system_applications, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                FileUtils2.openWithSystem(act, unpackFile);
            }
        }).show();
    }

    /**
     * Applies day or night colours to window and bars; updateList also rebuilds the lists so their
     * items pick up the new colours.
     */
    private void applyTheme(boolean updateList) {
        AppConfig.setNightTheme(this, AppConfig.nightMode);
        // draw system bar backgrounds
        getWindow().addFlags(Integer.MIN_VALUE);
        getWindow().setStatusBarColor(DiscussHelper.getStatusBarBackColor());
        getWindow().setNavigationBarColor(-16777216);
        toolbar.setBackgroundColor(DiscussHelper.getToolbarBackColor());
        bottomNav.setBackgroundColor(DiscussHelper.getToolbarBackColor());
        emptyStateView.setBackgroundResource(AppConfig.nightMode ? R.drawable.background_home_tallbar_search_night
                : R.drawable.background_home_tallbar_search);
        searchIcon.setBackgroundResource(!AppConfig.nightMode ? R.drawable.background_home_tallbar_search
                : R.drawable.background_home_tallbar_search_night);
        logoImage.setImageResource(AppConfig.nightMode ? R.drawable.toolbar_day : R.drawable.toolbar_night);
        // Without a pager the saved tab is selected, which builds it; otherwise dashboard, shelf
        // and header views are recoloured, two adapters dropped and the current tab rebuilt by
        // switchTab.
        if (updateList) {
            if (mainPager2 == null) {
                selectTab(AppConfig.currentTab);
            } else {
                if (dashboardView != null) {
                    dashboardView.setBackgroundColor(DiscussHelper.getItemBackColor());
                    dashboardView.findViewById(R.id.topLay).setBackgroundColor(DiscussHelper.getToolbarBackColor());
                    getDashView(false);
                }
                if (contentLayout != null) {
                    contentLayout.setBackgroundColor(DiscussHelper.getListBackColor());
                }
                if (headerLayout != null) {
                    headerLayout.setBackgroundColor(DiscussHelper.getToolbarBackColor());
                }
                resetAdapter(shelfRecycler);
                resetAdapter(bottomRecycler);
                switchTab(AppConfig.currentTab, true);
            }
        }
    }

    /**
     * Starts the reader for a book, or the gallery for book types 10 and 11, saving options first.
     */
    public static void openBookText(Activity act, String bookFile, int requestCode) {
        if (!AppConfig.checkStoragePermission(instance, "请注意, 阅读书籍需要应用获取本地存储空间的权限以读取书籍信息, 是否进行权限设置?")) return;

        AppConfig.logTime("before open book:");
        AppConfig.saveOptions(false);
        // Only opens from other screens notify the recent list; this screen redraws its own.
        if (!(act instanceof ActivityMain)) WB.notifyRecentListChanged(bookFile);

        lastOpenedFile = AppConfig.lastFile;
        int ft = AppConfig.getBookType(bookFile);
        if (ft == 11 || ft == 10) {
            Intent intent = new Intent(act, PicGalleryShow.class);
            intent.putExtra("imageFile", bookFile);
            act.startActivityForResult(intent, 0);
            return;
        }

        FileUtils2.pendingOpen = false;
        Intent intent = new Intent(act, ActivityTxt.class);
        intent.putExtra("bookFile", bookFile);
        if (debugMode) intent.putExtra("noad", true);
        debugMode = AppConfig.isDebug; // the read tip's no-ad opening holds for one book
        if (AppConfig.openCoverAnimation && transitionView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(act, transitionView, act.getString(R.string.transitions_name));
            intent.putExtra("hasActTrans", true);
            act.startActivityForResult(intent, requestCode, options.toBundle());

        } else {
            act.startActivityForResult(intent, requestCode);
        }
        // The follow count of AppConfig.lastFile is cleared on the main screen, if one is open.
        if (!FileUtils2.isActivityClosed(ActivityMain.instance)) ActivityMain.instance.removeFollow(AppConfig.lastFile);
        // The book becomes the newest recent file, and the splash flag is reset.
        AppConfig.addRecentFile(bookFile);
        isSplashShown = false;
    }

    /**
     * Runs on each resume once startup has finished: registers this screen, clears dragging so
     * results are handled again, applies a theme change, and schedules the clipboard check and the
     * update prompt.
     */
    private void onStartupSetup() {
        dataLoaded = true;
        instance = this;

        FileUtils2.appInBackground = false;
        isOpeningBook = false;
        AppConfig.attachActivity(this);
        dragging=false;

        if (AppConfig.themeChanged) {
            AppConfig.themeChanged = false;
            applyTheme(mainPager2 == null? false: true);
        }

        uiHandler.sendEmptyMessageDelayed(1019, 500);
        requestProgressDialog();
    }

    /**
     * Local file picker; request 101 keeps handleActivityResult from refreshing lists.
     */
    private void openFilePicker() {
        Intent intent1 = new Intent(this, SelectFileAct.class);
        startActivityForResult(intent1, 101);
    }

    /**
     * Handles one downloaded table-of-contents page of a follow update; it may start another
     * download for a redirect or a next page before finishing.
     */
    public void onTaskFinished(DownloadTask.Result r) {

        S.WebBook wb0 = r.taskBook;
        String siteFpr = r.siteTag;
        String backupFile = r.filename;

        wb0.site.last_url = r.final_url;
        // A description from the download fills an empty one.
        if (FileUtils2.isEmpty(wb0.description) && !FileUtils2.isEmpty(r.description))
            wb0.description = r.description;

        ArrayList<S.WebChapter> chapters = S.getChapterList(r.html, wb0.site);

        AppConfig.log("doOnTaskFinish: " + wb0.name + " " + chapters.size());

        // A single entry named *url* points at the real list; the update follows it, unless it
        // points at this same page.
        if (chapters.size() == 1 && chapters.get(0).name.equals("*url*") && !chapters.get(0).url.equals(r.url)) {
            updateBookChapters(backupFile, siteFpr, chapters.get(0).url, false, 0, r.showProgressDialog, wb0);
        } else {
            // A repeated page is not appended twice.
            if (!S.sameChapterList(wb0.chapters, chapters)) {
                wb0.chapters.addAll(chapters);
            }
            chapters = wb0.chapters;

            // have next url?
            if (!FileUtils2.isEmpty(wb0.site.nextChapterTag)) {
                String url0 = r.url;
                // Visited URLs are kept so the next-page search does not return to one already
                // loaded.
                wb0.loadedUrls.add(url0);
                String url = S.getNextChapterUrl(r.html, wb0.site, wb0.loadedUrls);

                if (!FileUtils2.isEmpty(url)) { //具有下一页，则追加更新
                    AppConfig.logCount("*hasNextChapterUrl: " + url, chapters.size());
                    updateBookChapters(backupFile, siteFpr, url, false, 0, r.showProgressDialog, wb0);
                    return;
                }

                // After the last page, chapters repeated across pages are removed.
                S.deleteDuplicatedChapters(chapters);
            }

            onChaptersLoaded(backupFile, chapters, wb0, r.showProgressDialog);
        }
    }

    /**
     * Remembers the search key and opens the shelf manager filtered by it.
     */
    public void showSearchDialog() {
        EditText edit = new ClearableEditText(this);
        edit.setText(AppConfig.lastSearchKey);
        edit.setSingleLine();
        new PopupMenuHelper.DialogBuilder(this).setTitle(AppConfig.localize("搜索全部书架")).setView(edit)
                .setPositiveButtonRes(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String key = AppConfig.lastSearchKey = edit.getText().toString().trim();
                ActivityMain.this.searchShelf(key);
            }
        }).setNegativeButtonRes(R.string.cancel, null).show();
    }

    /**
     * Downloads the free book list on a low-priority thread.
     */
    public void downloadHotBooks() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    AppConfig.log("start download hot books");
                    // Cleared first, so tryShowHotBooks does nothing while a new list loads or if
                    // loading fails.
                    S.suggestFreeBooks = null;
                    FileUtils2.saveStreamToFile(FileUtils2.openUrlStream(S.HOT_BOOKS_URL), AppConfig.downloadFolder + "/freebooks.zip");
                    AppConfig.log("finish download hot books");
                    ArchiveFile archive = ArchiveFile.open(AppConfig.downloadFolder + "/freebooks.zip");
                    Iterator<ArchiveFile.Entry> iterator = archive.getEntries().iterator();
                    // Only the first archive entry is parsed.
                    if (iterator.hasNext()) {
                        S.suggestFreeBooks = WebBook.parseBookList(FileUtils2.toText(archive.readEntry(iterator.next().name)));
                    }
                } catch (Throwable e) {
                    AppConfig.logThrowable(e, false);
                }
            }
        };
        thread.setPriority(1);
        thread.start();
    }

    /**
     * Clears a book's follow state; returns true when it had an unread count, which is also
     * removed from newfollows.
     */
    boolean removeFollow(String filename) {
        boolean result = false;
        if (ActivityMain.this.bookStatusMap != null && ActivityMain.this.bookStatusMap.containsKey(filename))
            ActivityMain.this.bookStatusMap.remove(filename);
        if (ActivityMain.this.failedBooks != null && ActivityMain.this.failedBooks.containsKey(filename)) {
            ActivityMain.this.failedBooks.remove(filename);
            result = true;
            ActivityMain.this.getSharedPreferences("newfollows", 0).edit().remove(filename).apply();
        }
        return result;
    }

    /**
     * Opens the cover download dialog for a book URL or file; the cover is saved as the cache path
     * plus _3.png and the three book lists are redrawn.
     */
    protected void showCoverDialog(String url, BookDatabase.BookRecord bookRecord) {
        // A local book without a record gets one created, so the dialog can search by name and
        // author.
        if (bookRecord == null && !FileUtils2.isUrl(url) && AppConfig.isBookFile(url)) {
            bookRecord = BookDatabase.findBook(url);
            if (bookRecord == null) bookRecord = BookDatabase.createBook("", url, false);
        }
        String title = bookRecord != null ? bookRecord.name + " " + bookRecord.author : FileUtils2.getFileTitle(url);
        // Search title cleanup: "My_Book-(TXT)" becomes "My Book".
        title = title.replace('_', ' ').replace('-', ' ').replace("(TXT)", "").replace("(HTM)", "").replace("(HTML)", "").replace("(PDF)", "").trim();
        String bookPath = AppConfig.getBookCachePath(url);

        new CoverDownloadDialog(this, new CoverDownloadDialog.ImageFileListener() {
            @Override
            public void onGetImageFile(String filename, Drawable d) {
                if (d == null) return;
                FileUtils2.saveDrawable(d, filename);
                AppConfig.updateCover(filename);
                refreshAdapter(shelfRecycler2);
                refreshAdapter(shelfRecycler);
                refreshAdapter(shelfList);
            }
        }, bookPath + "_3.png", title, 0, true).show();
    }

    /**
     * Starts or stops the web service; the context is kept for its dialogs.
     */
    public void toggleWebService(Context context) {
        this.connectContext = context;
        if (WebService.Companion.isRun()) {
            WebService.Companion.stop(this);
        } else {
            WebService.Companion.start(this, this);
        }
    }

    /**
     * Adds to a book's unread count and stores it: 3 and then 2 more gives 5.
     */
    void addFollowUpdate(String name, int count) {
        int old = 0;
        if (failedBooks.containsKey(name)) old = failedBooks.get(name);
        old += count;
        failedBooks.put(name, old);

        SharedPreferences sp = getSharedPreferences("newfollows", 0);
        sp.edit().putInt(name, old).apply();
    }

    /**
     * Switches to the forum page after 100 ms through message 3046.
     */
    public void scheduleRefresh() {
        uiHandler.sendEmptyMessageDelayed(3046, 100);
    }

    /**
     * Pager of shelves, one page per shelf name.
     */
    public class ShelfPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return AppConfig.getShelfNames().size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View arg0, @NonNull Object arg1) {
             return arg0.equals(arg1);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return (CharSequence) AppConfig.getShelfNames().get(position);
        }

        @NonNull
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            shelfSubContainer = container;
            // The container is kept because getShelfSubView adds pages to it.
            return getShelfSubView(position, false);
        }

        /**
         * Pages are not removed; pageViews keeps them for reuse.
         */
        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {

        }
    }

    /**
     * Per-shelf style under the shelf's name in shelf_style.
     */
    void saveShelfStyle(int style) {
        SharedPreferences sp = getSharedPreferences("shelf_style", 0);
        sp.edit().putInt(AppConfig.getShelfNames().get(AppConfig.currentShelfIndex), style).apply();
    }

    protected RecyclerView.Adapter adapterOf(RecyclerView rv) {
        if (rv == null) return null;
        return rv.getAdapter();
    }

    int getDiscoveryCount() {
        return discoveryList == null ? 0 : discoveryList.size();
    }

    /**
     * Turns the launch intent's data into a file path, copying content into the attachments folder
     * when the path is not a real file; returns null when nothing usable is found.
     */
    public String getIntentFilePath() {
        Intent intent = getIntent();
        String uri = intent.getDataString();
        if (uri == null) return null;
        // http data is returned unchanged for the caller to open as a URL.
        if (uri.startsWith("http")) return uri;

        String p = null;
        if (uri.startsWith("files://")) {
            p = uri.substring(8);
        } else if (uri.startsWith("file://")) {
            p = uri.substring(7);
        } else if (uri.startsWith("content://")) {
            p = uri.substring(10);
        } else {
            // Other data is used from its /sdcard/ part on, if that appears after the start.
            int i = uri.indexOf("/sdcard/");
            if (i > 0) {
                p = uri.substring(i);
            }
        }
        if (p == null) {
            return null;
        } else {
            // A leading double slash is cut to one and escapes are decoded.
            if (p.startsWith("//")) p = p.substring(1);
            String fn = Uri.decode(p);
            if (!FileUtils2.fileExists(fn)) {
                Uri uri2 = intent.getData();
                try {
                    InputStream is = getContentResolver().openInputStream(uri2);
                    String fileName = FileUtils2.getContentFileName(getContentResolver(), uri2);
                    // Only the last name part is kept, and it must have an extension and not be
                    // "..".
                    if (fileName != null) fileName = new File(fileName).getName();
                    if (fileName != null && fileName.contains(".") && !fileName.equals("..")) {
                        fn = AppConfig.appFolder + "/attachments/" + fileName;
                        boolean done = FileUtils2.saveStream(is, fn);
                        if (!done) fn = null;
                    } else {
                        // no usable name: guess the extension from the content itself
                        byte[] buff = FileUtils2.readBytes(is);
                        // Without a usable name the extension is guessed from the text. The URI's
                        // own name is kept if its short extension agrees; otherwise a name, or the
                        // current time, plus the guessed extension is used.
                        String ext = FileUtils2.detectExtension(FileUtils2.readText(FileUtils2.toStream(buff), "UTF-8", 2));
                        String displayExt = FileUtils2.getExtension(uri);
                        String name = FileUtils2.getFileName(uri);
                        if (FileUtils2.isEmpty(name)) name = String.valueOf(System.currentTimeMillis());
                        String fileName2 = name + ext;
                        if (displayExt.length() > 0 && displayExt.length() < 6
                                && displayExt.indexOf("/") == -1 && ext.equals(displayExt)) {
                            fileName2 = FileUtils2.getFileName(uri);
                        }
                        fn = AppConfig.appFolder + "/attachments/" + fileName2;
                        FileUtils2.saveStream(FileUtils2.toStream(buff), fn);
                    }
                 } catch (Throwable th) {
                    AppConfig.logError(th);
                    fn = null;
                }
            }

            return fn;
        }
    }

    /**
     * Builds the pager on first use, then selects the page and its navigation item; stamping
     * lastReselectTime keeps the reselect listener from acting on this.
     */
    public void selectTab(int tab) {
        if (mainPager2 == null) initMainPager();
         lastReselectTime = System.currentTimeMillis();
         mainPager2.setCurrentItem(tab);
         bottomNav.setSelectedItemId(bottomNav.getMenu().getItem(tab).getItemId());
    }


    /**
     * Fetches the unread message count; only an Integer result updates the badge.
     */
    public void fetchNewMessage() {
        DiscussHelper.getNewMessage(new DiscussHelper.ResultInterface() {
            @Override
            public void done(boolean success, Object obj) {
                if (success && obj instanceof Integer) {
                    currentTab = (int)obj;
                    refreshBadge();
                }
            }
        });
    }

    /**
     * One-entry cache of an opened book by file name, used by the web service calls;
     * getEBookSource reads the same cached book.
     */
    public BookBase getCachedBook(String filename) {
        BookBase book;
        if (filename.equals(currentFilename) && currentBookSource != null) {
            book = currentBookSource;
        } else {
            currentFilename = filename;
            currentBookSource = book = AppConfig.openBook(filename);
        }
        return book;
    }
    int getShelfStyle(String s) {
        SharedPreferences sp = getSharedPreferences("shelf_style", 0);
        return sp.getInt(s, AppConfig.defaultShelfStyle);
    }

    /**
     * Web service: adds a shelf; an empty or existing name fails.
     */
    @Override
    @ExposedApi
    public ReturnData addShelf(String name) {
        ReturnData returnData = new ReturnData();
        if (name.length() > 0 && !AppConfig.getShelfNames().contains(name)) {
            AppConfig.addShelf(name);
            WB.notifyShelfListChanged();
            returnData.setData("已添加");
        }
        else {
            returnData.setErrorMsg("书架名称输入有误，新建失败。。。");
        }
        return returnData;
    }

    /**
     * Web service: applies group, sort, delete, enable or disable to the sources listed in JSON;
     * an unknown key changes nothing yet reports success.
     */
    @Override
    @ExposedApi
    public ReturnData batch(String key, String group, String str) {
        ReturnData returnData = new ReturnData();
        List<String> urls = JsonUtils.jsonToList(str, String.class);
        if (urls != null) {
            if ("group".equals(key)) {
                SourceController.getInstance().groupSourceByUrl(group, urls);
            } else if ("sort".equals(key)) {
                SourceController.getInstance().sortSourceByUrl(urls);
            } else if ("del".equals(key)) {
                SourceController.getInstance().deleteSourceByUrl(urls);
            } else if ("enable".equals(key)) {
                SourceController.getInstance().enableSourceByUrl(true, urls);
            } else if ("disable".equals(key)) {
                SourceController.getInstance().enableSourceByUrl(false, urls);
            }
            returnData.setData("操作成功");
        } else {
            returnData.setErrorMsg("数据有误，无法完成操作");
        }
        return returnData;
    }




    /**
     * Deferred startup, run once and only after privacy consent: handles the launch intent, opens
     * a pending or last book, loads sites in the background, schedules the message fetch and runs
     * onStartupSetup if a resume already asked for it.
     */
    public void initAfterPrivacy() {
        if (bookLoaded) return;
        if (!DiscussHelper.privacyOk) return;
        bookLoaded = true;

        // openLastBook opens the pending book even when the intent was handled normally.
        if (!handleLaunchIntent() || AppConfig.openLastBook)
            openPendingBook();

        S.initAllSitesInThread();
        uiHandler.sendEmptyMessageDelayed(1022, 500);
        bookshelfReady = true;
        if (pendingDataLoad && !dataLoaded) onStartupSetup();
        BoardControler.init(this);
        refreshViews();
    }

    /**
     * Web service: only the JSON's filename is used to find the record; both file and record are
     * deleted.
     */
    @Override
    @ExposedApi
    public ReturnData delFile(String json) {
        ReturnData returnData = new ReturnData();
        BookDatabase.BookRecord bookRecord = JsonUtils.gsonToObject(json, BookDatabase.BookRecord.class);
        if (bookRecord != null) bookRecord = BookDatabase.getBook(bookRecord.filename);
        if (bookRecord != null) {
            SelectFileAct.deleteSingeBook(ActivityMain.this, bookRecord.filename, false, null);
            BookDatabase.deleteBook(bookRecord);
            WB.notifyShelfListChanged();
            returnData.setData("已删除");
        } else {
            returnData.setErrorMsg("数据有误，无法删除");
        }
        return returnData;
    }

    @Override
    @ExposedApi
    public ReturnData delSource(String bookSourceUrl) {
        ReturnData returnData = new ReturnData();
        if (StringTools.isNotEmpty(bookSourceUrl)) {
            SourceController.getInstance().deleteSourceById(bookSourceUrl);
            returnData.setData("已删除");
        } else {
            returnData.setErrorMsg("数据有误，无法删除");
        }
        return returnData;
    }

    /**
     * Editing and enabling a source both replace the stored source with the JSON's version.
     */
    @Override
    @ExposedApi
    public ReturnData editor(String str) {
        ReturnData returnData = new ReturnData();
        BookSource bookSource = JsonUtils.gsonToObject(str, BookSource.class);
        if (bookSource != null) {
            SourceController.getInstance().insertOrReplace(bookSource);
            returnData.setData("编辑成功");
        } else {
            returnData.setErrorMsg("数据有误，无法保存");
        }
        return returnData;
    }

    @Override
    @ExposedApi
    public ReturnData enableBookSource(String str) {
        ReturnData returnData = new ReturnData();
        BookSource bookSource = JsonUtils.gsonToObject(str, BookSource.class);
        if (bookSource != null) {
            SourceController.getInstance().insertOrReplace(bookSource);
            returnData.setData("操作成功");
        } else {
            returnData.setErrorMsg("数据有误，无法操作");
        }
        return returnData;
    }

    /**
     * Loads the follow maps once; only positive stored counts are kept.
     */
    void loadFollowCounts() {
        if (failedBooks != null) return;
        bookStatusMap = new HashMap<>();
        failedBooks = new HashMap<>();
        SharedPreferences sp = getSharedPreferences("newfollows", 0);
        Map<String, ?> map = sp.getAll();
        Iterator<String> iterator = map.keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            int v = sp.getInt(key, 0);
            if (v > 0) failedBooks.put(key, v);
        }
    }

    /**
     * Web service: returns all sources as one group.
     */
    @Override
    @ExposedApi
    public ReturnData getBookSource() {
        ReturnData returnData = new ReturnData();
        List<BookSourceAll> bookSourceAlls = new ArrayList<>();
        BookSourceAll bookSourceAll = new BookSourceAll();
        bookSourceAll.setName("网络书源");
        bookSourceAll.setList(SourceController.getInstance().getAll());
        bookSourceAlls.add(bookSourceAll);
        returnData.setData(bookSourceAlls);
        return returnData;
    }

    /**
     * Web service: chapter titles and sizes of a type-100 book with the last read chapter; other
     * types and books that cannot be opened get an error.
     */
    @Override
    public ReturnData getChapterList(String path) {
        ReturnData returnData = new ReturnData();
        if (!FileUtils2.fileExists(path)) {
            return returnData.setErrorMsg("书籍文件不存在");
        }
        if (AppConfig.getBookType(path) != 100) {
            returnData.setErrorMsg("不支持该文件类型的在线阅读");
        } else {
            BookBase book = getCachedBook(path);

            if (book != null) {
                try {
                    int position = AppConfig.getLastChapter(path);
                    ChapterResponse response = new ChapterResponse();
                    response.setLastChapter(position);
                    for (BookBase.Chapter bean : book.getChapters()) {
                        response.add(bean.title, bean.size);
                    }
                    returnData.setData(response);
                } catch (Exception e) {
                    returnData.setErrorMsg("服务器数据有误");
                }
            } else {
                returnData.setErrorMsg("暂不支持该文件的在线阅读");
            }
        }
        return returnData;
    }

    /**
     * Language is sent as language-country, such as "zh-CN".
     */
    @Override
    @ExposedApi
    public ReturnData getDevices() {
        ReturnData returnData = new ReturnData();
        DevicesInfo devicesInfo = new DevicesInfo();
        Locale local = Locale.getDefault();
        String language = local.getLanguage() + "-" + local.getCountry();
        devicesInfo.setLanguage(language);
        devicesInfo.setVersionName(AppConfig.getVersionName());
        devicesInfo.setVersionCode(AppConfig.getVersionCode());
        returnData.setData(devicesInfo);
        return returnData;
    }

    /**
     * Web service: sends one chapter's text through the callback. A web book chapter that is still
     * loading is fetched by ChapterDownloadService, and the next chapter is prefetched; EPUB
     * chapters save their CSS to a temp file and send text, the marker and its path.
     */
    @Override
    @ExposedApi
    public void getEBookChapterText(String path, int index, RequestCallback callback) {
        ReturnData returnData = new ReturnData();
        if (!FileUtils2.fileExists(path)) {
            returnData.setErrorMsg("书籍文件不存在");
            callback.call(returnData);
        } else if (AppConfig.getBookType(path) != 100) {
            returnData.setErrorMsg("不支持该文件类型的在线阅读");
            callback.call(returnData);
        } else {
            BookBase book = getCachedBook(path);
            if (book != null) {
                String text = book.getChapterText(index);
                if (book instanceof WebBook) {
                    BookBase.Chapter chapter = book.getChapters().get(index);
                    boolean isLoading = WebBook.isLoadingText(chapter, text, true);
                    if (isLoading) {
                        ChapterDownloadService.loadChapterContent(book, index, callback);
                    } else {
                        returnData.setData(text);
                        callback.call(returnData);
                    }

                    // prefetch the next chapter
                    if (index < book.getChapters().size() - 1) {
                        String cc = book.getChapterText(index+1);
                        chapter = book.getChapters().get(index+1);
                        isLoading = WebBook.isLoadingText(chapter, cc, true);
                        if (isLoading) ChapterDownloadService.loadChapterContent(book, index+1, null);
                    }
                } else if (book instanceof EpubBook) {
                    BookBase.Chapter chapter = book.getChapters().get(index);
                    String css = chapter.css;
                    String fn = AppConfig.tempFolder + "/tmp.css";
                    FileUtils2.saveText(fn, css);
                    // chapter text and stylesheet path, joined by a marker
                    returnData.setData(text + "&flysorft&" + fn);
                    callback.call(returnData);
                } else {
                    returnData.setData(text);
                    callback.call(returnData);
                }

            } else {
                returnData.setErrorMsg("不支持该文件类型的在线阅读");
                callback.call(returnData);
            }
        }

        // Runs after every branch: a chapter other than the saved one becomes the reading
        // position.
        int cc = AppConfig.getLastChapter(path);
        if (index != cc) AppConfig.saveReadPosition(path, index, -1);
    }

    /**
     * Web service: resolves a resource of the cached book to a file stream; any failure gives
     * null.
     */
    @Override
    @ExposedApi
    public FileInputStream getEBookSource(String path, String fn) {
        if (currentBookSource == null) return null;

        AppConfig.log("##" + fn, path);

        if (StringTools.isEmpty(fn)) return null;
        try {
            File file = new File(fn);
            Uri uri = Uri.fromFile(file);
            String fileUri = currentBookSource.getResourcePath(uri);
            if (fileUri == null) return null;
            file = new File(fileUri);
            if (!file.exists()) return null;
            FileDescriptor fileDesc = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
                    .getFileDescriptor();
            FileInputStream fileInputStream = new FileInputStream(fileDesc);
            return fileInputStream;
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * Dismissing also runs the dismiss listener, which clears the field and stops the web views.
     */
    public void hideProgressDlg() {
        if (progressDialog2 != null) progressDialog2.dismiss();
        progressDialog2 = null;

    }

    /**
     * The update prompt is considered only while no update dialog is open.
     */
    public void requestProgressDialog() {
        if (confirmDialog == null)
            uiHandler.sendEmptyMessageDelayed(3043, 50);
    }

    /**
     * Rebuilds the shelf pager from the current shelf list: follow maps, shelves, tabs and a new
     * pager adapter.
     */
    public void setupShelf(boolean animate) {
        loadFollowCounts();
        AppConfig.loadShelves();

        mainPager = (ViewPager) this.contentLayout.findViewById(R.id.shelf_pager);

        shelfTabs = (TabLayout)this.contentLayout.findViewById(R.id.shelf_tab);

        shelfBarView = this.contentLayout.findViewById(R.id.shelf_option);
        shelfBarView.setOnClickListener(this);

        shelfTabs.setSelectedTabIndicatorWidth(AppConfig.dpToPx(10.0F));
        shelfTabs.setSelectedTabIndicatorHeight(AppConfig.dpToPx(2.0F));
        shelfTabs.setNeedSwitchAnimation(true);

        // The page maps are emptied so the new adapter creates fresh pages.
        pageViews.clear();
        refreshLayouts.clear();
        pageLists.clear();
        mainPager.setAdapter(new ShelfPagerAdapter());

        mainPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int i) {
                // Changing shelf page saves the index, builds that page, makes its list current
                // and drops any selection.
                AppConfig.setCurrentShelf(i);
                getShelfSubView(i, false);
                shelfList = pageLists.get(i);
                if (selectedBooks.size() > 0) {
                    selectedBooks.clear();
                    setShelfVisible(false);
                    refreshAdapter(shelfList);
                }
            }

            @Override
            public void onPageScrolled(int i, float v, int i1) { }

            @Override
            public void onPageScrollStateChanged(int i) { }
        });

        shelfTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Reselecting a shelf tab scrolls its list to the top, at most once a second.
                if (System.currentTimeMillis() - ActivityMain.lastReselectTime < 1000) return;
                ActivityMain.lastReselectTime = System.currentTimeMillis();
                shelfList.smoothScrollToPosition(0);
            }
        });

        shelfTabs.setupWithViewPager(mainPager);
        DiscussHelper.setTabColor(shelfTabs);

        // A saved index beyond the shelf count falls back to the first shelf.
        if (AppConfig.currentShelfIndex > AppConfig.getShelfNames().size() - 1)
            AppConfig.currentShelfIndex = 0;

        mainPager.setCurrentItem(AppConfig.currentShelfIndex);
    }


    protected void clearListAdapter(ListView v) {
        if (v != null) v.setAdapter(null);
    }

    /**
     * Wires the dashboard header: account row, recent row and web service switch. DashTopAdapter
     * runs it once.
     */
    void initHeaderViews(View base) {
        dashboardView = base;
        accountInfoLayout = (ViewGroup) base.findViewById(R.id.accountInfo);
        accountLayout = (ViewGroup) base.findViewById(R.id.accountLay);

        accountNameView = (TextView) base.findViewById(R.id.accountName);
        accountLevelView = (ImageView) base.findViewById(R.id.accountLv);
        accountPicView = (ShelfImageView) base.findViewById(R.id.accountPic);

        discoveryTopView = (ViewGroup) base.findViewById(R.id.recentLay);
        recentTitleView = base.findViewById(R.id.recentTv);
        recentIconView = base.findViewById(R.id.recentTvIcon);
        coverImage = (ImageView) base.findViewById(R.id.recentUp);
        contentBarView = base.findViewById(R.id.msgLay);
        badgeTextSecondary = (TextView) base.findViewById(R.id.msg_count2);
        badgeTextSecondary.setVisibility(View.GONE);

        discoveryTopView.setBackgroundColor(DiscussHelper.getItemBackColor());
        if (AppConfig.isNightMode) AppConfig.applyNightMode(accountLayout);
        base.setBackgroundColor(DiscussHelper.getToolbarBackColor());
        base.findViewById(R.id.padding).setBackgroundColor(DiscussHelper.getToolbarBackColor());
        base.findViewById(R.id.splitter).setBackgroundColor(DiscussHelper.getListBackColor());
        accountLayout.setBackgroundColor(DiscussHelper.getItemBackColor());
        discoveryTopView.setBackgroundColor(DiscussHelper.getItemBackColor());

        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) recentTitleView.getLayoutParams();
        lp.bottomMargin = AppConfig.isLargeDisplay ? AppConfig.dpToPx(6) : 0;

        // A sample recent item is measured to size the recent row's height.
        View bookItem = LayoutInflater.from(this).inflate(R.layout.web_dash_book, null);
        setCoverSize(bookItem.findViewById(R.id.cardView), AppConfig.dpToPx(AppConfig.isLargeDisplay ? 77 : 56));
        bookItem.measure(0, 0);

        accountInfoLayout.setOnClickListener(this);
        recentTitleView.setOnClickListener(this);
        coverImage.setOnClickListener(this);
        contentBarView.setOnClickListener(this);

        dashboardView.findViewById(R.id.guanzhuLay).setOnClickListener(this);
        dashboardView.findViewById(R.id.shoucangLay).setOnClickListener(this);
        dashboardView.findViewById(R.id.shudanLay).setOnClickListener(this);
        dashboardView.findViewById(R.id.tieziLay).setOnClickListener(this);
        dashboardView.findViewById(R.id.pinglunLay).setOnClickListener(this);
        dashboardView.findViewById(R.id.my_task).setOnClickListener(this);

        //初始化webservice开关
        webServiceSwitch = dashboardView.findViewById(R.id.switch_compat);
        hintText = dashboardView.findViewById(R.id.webserviceTag);
        // The switch starts or stops the web service only when its state differs.
        webServiceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                connectContext = ActivityMain.this;
                if (isChecked) {
                    if (!WebService.Companion.isRun())
                        WebService.Companion.start(ActivityMain.this, connectContext);
                } else {
                    if (WebService.Companion.isRun())
                        WebService.Companion.stop(ActivityMain.this);
                }
            }
        });

        shelfRecycler2 = (RecyclerView) dashboardView.findViewById(R.id.recentRv);
        shelfRecycler2.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        ViewGroup.LayoutParams lp2 = shelfRecycler2.getLayoutParams();
        lp2.height = bookItem.getMeasuredHeight() + (AppConfig.isLargeDisplay ? AppConfig.dpToPx(6) : 0);

        setTocVisible(false);
        accountPicView.nightOverlayDisabled = true;
        showUserInfo();
        refreshBadge();
        disableLongClick();
    }

    protected void resetAdapter(RecyclerView adapter) {
        if (adapter != null) adapter.setAdapter(null);
    }

    /**
     * Global style unless custom per-shelf styles are on; 1 means grid.
     */
    boolean isGridStyle() {
        if (!AppConfig.useCustomShelfStyle) return AppConfig.shelfStyle == 1;
        String shelfId = AppConfig.getShelfMap().get(AppConfig.currentShelfIndex);
        return getShelfStyle(shelfId) == 1;
    }

    @Override
    @ExposedApi
    public ReturnData moveBook(String bookArr, String shelfId) {
        ReturnData returnData = new ReturnData();
        List<BookDatabase.BookRecord> books = JsonUtils.jsonToList(bookArr, BookDatabase.BookRecord.class);
        BookDatabase.moveBooksToShelf(books, shelfId);
        AppConfig.setCurrentShelf(shelfId);
        // the web server calls from its own thread; the shelf views are built on the UI thread
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                setupShelf(false);
            }
        });
        returnData.setData("书籍移动成功");
        return returnData;
    }

    /**
     * Opens a URL in the discovery web view, creating it when needed; a null userAgent resets the
     * view to its default agent.
     */
    protected void openWebPage(String url, String userAgent) {
        if (!AppConfig.isNetworkAvailable()) {
            FileUtils2.showToast(this, AppConfig.localize("请先连接网络."));
            return;
        }
        initStoreWebView();
        webPanelView.setBackgroundColor(AppConfig.getPanelColor());
        appBarLayout.setExpanded(true, false);

        // The first call shows the web layer; a queued currentUrl is consumed instead.
        if (currentUrl == null) showDiscoveryPage(true);
        else currentUrl = null;

        loadingOverlay.setVisibility(View.VISIBLE);
        titleText.setVisibility(View.INVISIBLE);
        storeWebView.getSettings().setUserAgentString(userAgent);
        storeWebView.clearHistory();
        // History is cleared now and again at page start and finish, so Back stays within this
        // site.
        clearHistoryNext = true;
        storeWebView.loadUrl(url);
        updateFavIcon(url);
    }

    /**
     * Web service: imports sources from a URL, regroups acceptable ones and saves them; the
     * callback gets the result or the error message.
     */
    @Override
    @ExposedApi
    public void netSource(String url, RequestCallback callback) {
        ReturnData returnData = new ReturnData();
        MoonEngine.getInstance().addSource(url).subscribe(new Observer<List<BookSource>>() {
            @Override
            public void onSubscribe(@NonNull Disposable d) {
            }

            @Override
            public void onNext(@NonNull List<BookSource> bookSources) {
                if (bookSources!=null&&bookSources.size()>0){
                    SourceManagerLayout sourceManagerLayout=new SourceManagerLayout(ActivityMain.this);
                    for (BookSource bookSource:bookSources){
                        if (sourceManagerLayout.isAcceptableSource(bookSource))
                            sourceManagerLayout.modifySourceGroup(bookSource);
                    }
                    SourceController.getInstance().insertOrReplace(bookSources);
                    returnData.setData("保存成功！");
                }else {
                    returnData.setErrorMsg("数据有误，无法导入");
                }
                callback.call(returnData);
            }

            @Override
            public void onError(@NonNull Throwable e) {
                returnData.setErrorMsg(e.getMessage());
                callback.call(returnData);
            }

            @Override
            public void onComplete() {
            }
        });

    }

    /**
     * Dispatches returning screens; request codes not handled here reach handleActivityResult.
     */
    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        AppConfig.logEvent("-main:onActivityResult");
        try {
            if (request == 3042) {
                AppConfig.logEvent("intro act result");
                introPending = false;
                AppConfig.firstLaunch = false; // the intro is done: a main screen created again does not show it
                initAfterPrivacy();
            }

            if (request == 3041) {
                uiHandler.sendEmptyMessageDelayed(1019, 500);
                return;
            }

            if (request == 3030) {
                openPendingBook();
                return;
            }

            // SAF SD card permission result
            if (request == 20209 && result == RESULT_OK) {
                // An SD card grant is kept only for a folder holding Android or LOST.DIR;
                // otherwise the user is asked again.
                Uri treeUri = data.getData();
                DocumentFile folder = DocumentFile.fromTreeUri(this, treeUri);
                if (folder.findFile("Android") != null || folder.findFile("LOST.DIR") != null) {
                    SdCardAccess.saveTreeUri(treeUri);
                    if (Build.VERSION.SDK_INT >= 19) {
                        getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    }
                } else {
                    // the picked folder is not a storage root, ask again
                    SelectFileAct.requestGrantSD(this);
                }
            }

            // Login results reload the account, clear the cached avatar and refresh the web view.
            if (request == 1030 || request == 45001) {
                if (AccountPayManager.checkAccountConfig()) {
                    AccountPayManager.initAccount(false);
                    if (AccountPayManager.isAccountLoaded()) {
                        FileUtils2.clearCachedFile(AccountPayManager.getAvatarPath());
                    }
                    refreshStoreIfShown();
                }
                return;
            }

            if (request == 3044) {
                if (S.forceUpdateApp > 3) {
                    finish();
                    return;
                }
            }

            if (!dragging)
                handleActivityResult(request, result, data);
        } catch (Exception e) {
            AppConfig.logException(e);
        }
    }

    /**
     * Rebuilds the shelf 200 ms after a configuration change so the columns match the new width.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        AppConfig.logEvent("-main:onConfigurationChanged");
        AppConfig.lastConfigChange = System.currentTimeMillis();
        super.onConfigurationChanged(newConfig);
        AppConfig.applyLocale(this);
        if (adapterOf(shelfList) != null) {
            new Handler(Looper.getMainLooper()){
                @Override
                public void handleMessage(Message msg) {
                    getShelfView(true);
                }
            }.sendEmptyMessageDelayed(0, 200);
        }
    }

    @Override
    public void onClick(View v) {
        // The update banner cancels the whole round: downloads stop, queues empty and every shelf
        // is re-sorted.
        if (v == downloadBannerView) {
            downloadBannerView.setVisibility(View.GONE);
            DownloadTaskAsync.stopAllTasks("main follows click");
            pendingBooks.clear();
            pendingMoves.clear();
            scheduleRefresh(true);
        }

        if (v == contentBarView) {
            clearMessageBadge();
        }

        if (v == searchIcon) {
            String[] menuFNB = new String[]{getString(R.string.menu_home_toolbar_creat_booklist), getString(R.string.menu_home_toolbar_sub_taolun), getString(R.string.menu_home_toolbar_sub_shuhuan), getString(R.string.menu_home_toolbar_sub_shupin)};
            new PopupMenuHelper(this, v, menuFNB, new PopupMenuHelper.OnItemClickCallback() {
                @Override
                public void onClick(int which) {
                    switch (which) {
                        case 0://创建书单
                            if (!AppConfig.ensureStoragePermission(ActivityMain.this, "请注意, 创建书单需要应用获取本地存储空间的权限以读取书籍信息, 是否进行权限设置?"))
                                return;
                            DiscussHelper.createShudan();
                            break;
                        case 1:
                            DiscussHelper.createHuaTi();
                            break;
                        case 2:
                            DiscussHelper.createShuHuang();
                            break;
                        case 3:
                            DiscussHelper.createShuPing();
                            break;
                    }
                }
            }).setAnimationStyle(R.style.menuTopRight).show(v);
        }

        // The logo toggles night mode and rebuilds everything.
        if (v == logoImage) {
            AppConfig.setNightMode(!AppConfig.isNightMode);
            AppConfig.themeChanged = true;
            applyTheme(true);
            DiscussHelper.notifyThemeChanged();
        }

        // Main menu; entries 1 and 6 are separators, and the last two appear only with unread
        // messages.
        if (v == menuButton) {
            int k = 6;
            String[] menu = new String[unreadCount > 0 ? k + 2 : k];
            menu[0] = getString(R.string.menu_1);
            menu[1] = "-";
            menu[2] = getString(R.string.site_manage);
            menu[3] = getString(R.string.xiazaiguanli);
            menu[4] = getString(R.string.bendishuji);
            menu[5] = getString(R.string.yingyongshuoming);
            if (unreadCount > 0) {
                menu[6] = "-";
                menu[7] = AppConfig.localize("新消息(" + unreadCount + ")");
            }

            int k2 = 6;
            int[] icon = new int[unreadCount > 0 ? k2 + 2 : k2];
            icon[0] = R.drawable.ic_menu_continue;
            icon[1] = 0;
            icon[2] = R.drawable.ic_menu_netlibrary_normal;
            icon[3] = R.drawable.ic_menu_download;
            icon[4] = R.drawable.ic_menu_myfiles_normal;
            icon[5] = R.drawable.ic_menu_about;
            if (unreadCount > 0) {
                icon[6] = 0;
                icon[7] = R.drawable.toolbar_message2;
            }

            new PopupMenuHelper(this, v, menu, null, 0, new PopupMenuHelper.OnItemClickCallback() {
                @Override
                public void onClick(int which) {
                    switch (which) {
                            case 0:
                                if (!AppConfig.ensureStoragePermission(ActivityMain.this, "请注意, 阅读书籍需要应用获取本地存储空间的权限以读取书籍信息, 是否进行权限设置?"))
                                    return;
                                if (FileUtils2.fileExists(AppConfig.bookKey))
                                    openBook(ActivityMain.this, AppConfig.bookKey);
                                else
                                    FileUtils2.showToast(ActivityMain.this, AppConfig.localize("没有找到上次阅读的书籍."));
                            break;
                        case 2: // 站点设置
                            openWebSites();
                            break;
                        case 3: // 下载管理
                            startActivityForResult(new Intent(ActivityMain.this, WebCacheAct.class), 101);
                            break;
                        case 4: // 本地书籍
                            if (!AppConfig.ensureStoragePermission(ActivityMain.this, "请注意, 管理本地书籍需要应用获取本地存储空间的权限, 是否进行权限设置?"))
                                return;
                            openFilePicker();
                            break;
                        case 5: // 应用说明
                            startActivity(new Intent(ActivityMain.this, AboutAct.class));
                            break;
                        case 7:
                            clearMessageBadge();
                            break;
                    }
                }
            }, null, icon, false).show(v);
        }

        if (v == shelfBarView) {
            showBookshelfMenu(v);
        }

        if (v.getId() == R.id.shelf_find) {
            showSearchDialog();
        }

        if (v.getId() == R.id.shelf_style) {
            // A per-shelf style flips only this shelf's list; the global style rebuilds the pager.
            if (AppConfig.useCustomShelfStyle) {
                saveShelfStyle(isGridStyle() ? 0 : 1);
                setupRecyclerView(AppConfig.currentShelfIndex, true);
            } else {
                AppConfig.shelfStyle = AppConfig.shelfStyle == 0 ? 1 : 0;
                setupShelf(false);
            }
        }

        if (v.getId() == R.id.shelf_move) {
            moveShelfSelected();
        }
        if (v.getId() == R.id.shelf_delete) {
            deleteShelfSelected();
        }
        if (v.getId() == R.id.shelf_all) {
            selectedBooks.clear();
            selectedBooks.addAll(currentBookList());
            updateShelfToolbar();
            refreshAdapter(shelfList);
        }
        // Inverts the selection over the visible shelf.
        if (v.getId() == R.id.shelf_reverse) {
            for (BookDatabase.BookRecord onCLick : currentBookList()) {
                if (selectedBooks.contains(onCLick))
                    selectedBooks.remove(onCLick);
                else
                    selectedBooks.add(onCLick);
            }
            updateShelfToolbar();
            refreshAdapter(shelfList);
        }

        if (v == recentTitleView) {
            String[] menu = new String[]{getString(R.string.qingkong)};

            new PopupMenuHelper(this, v, menu, new PopupMenuHelper.OnItemClickCallback() {
                @Override
                public void onClick(int which) {
                    new PopupMenuHelper.DialogBuilder(ActivityMain.this).setMessage(getString(R.string.qingkongzujijinyd)).setPositiveButton("是", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The cleared list is copied for the snackbar's undo.
                            pendingFiles = (ArrayList<String>) AppConfig.getRecentList().clone();
                            AppConfig.getRecentList().clear();
                            AppConfig.saveRecentList();
                            refreshAdapter(shelfRecycler2);
                            Snackbar s = Snackbar.make(baseView, Html.fromHtml("<font color=\"#ffffff\">最近阅读已清空</font>"), Snackbar.LENGTH_LONG);
                            s.setAction("撤销", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    AppConfig.getRecentList().addAll(pendingFiles);
                                    AppConfig.saveRecentList();
                                    refreshAdapter(shelfRecycler2);
                                }
                            });
                            s.setActionTextColor(Color.YELLOW);
                            s.show();
                        }
                    }).setNegativeButton("否", null).show();
                }
            }).showAsDropDown(-AppConfig.dpToPx(30), AppConfig.dpToPx(0));
        }

        if (v == coverImage) {
            AppConfig.tocOpen = !AppConfig.tocOpen;
            setTocVisible(true);
        }

        // Account views open login (request 1030) or the user screen, unless the privacy gate
        // intervenes.
        if (v == accountPicView || v == accountNameView || v == accountInfoLayout) {
            if (AppConfig.needsPrivacyGate(this)) return;
            if (!AccountPayManager.isAccountLoaded())
                AccountPayManager.startLoginForResult(this, 1030);
            else
                startActivity(new Intent(this, UserInfoAct.class));
        }

        if (v.getId() == R.id.shudanLay){
            DiscussHelper.showShuDanList();
        }
        if (v.getId() == R.id.guanzhuLay){
            DiscussHelper.showGuanZhuList();
        }
        if (v.getId() == R.id.shoucangLay){
            DiscussHelper.showShouCangList();
        }
        if (v.getId() == R.id.tieziLay){
            DiscussHelper.showTieZiList();
        }
        if (v.getId() == R.id.pinglunLay){
            DiscussHelper.showPingLunList();
        }
        if (v.getId() == R.id.my_task){
            DiscussHelper.showMyTask();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // AppInit runs before super.onCreate; the event bus registration is undone in onDestroy.
        AppInit.init(this);
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        setContentView(R.layout.activity_main);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        dashView = findViewById(R.id.signLay);
        dashView.setVisibility(View.GONE);
        footerView = findViewById(R.id.iv_main_sing);
        // The search hint is replaced during the first three launches.
        if (AppConfig.launchCount<3)
            ((TextView)findViewById(R.id.searchTip)).setText(AppConfig.localize("点这里开始搜索书籍"));


        emptyStateView = findViewById(R.id.home_toolbar_search);
        emptyStateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ARouter.getInstance().build("/app/search_activity").navigation();
            }
        });
        emptyView2 = findViewById(R.id.home_web_tool_bar);

        bottomNav = findViewById(R.id.nav_view);

        appBarLayout = findViewById(R.id.appBarLayout);
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int i) {
                // Records whether the app bar is fully expanded.
                ZhouBase.appBarLayoutShow = i == 0;
            }
        });

        searchIcon = (ImageView) findViewById(R.id.add_button);
        logoImage = (ImageView) findViewById(R.id.night_button);
        menuButton = findViewById(R.id.menu_button);
        downloadBannerView = findViewById(R.id.progressTop);
        badgeText = findViewById(R.id.msg_count);



        searchIcon.setOnClickListener(this);
        menuButton.setOnClickListener(this);
        logoImage.setOnClickListener(this);
        downloadBannerView.setOnClickListener(this);
        // The forum item (index 2) keeps its default padding.
        setNavIconPadding(0,AppConfig.dpToPx(2.0F));
        setNavIconPadding(1,AppConfig.dpToPx(2.0F));
        setNavIconPadding(3,AppConfig.dpToPx(1.0F));

        // initWindow registers the screen and starts the startup sequence.
        initWindow();

    }

    @Override
    protected void onDestroy() {
        WB.clearCache();
        AppConfig.log("-main:onDestroy");
        AppConfig.mainCache = null;
        AppConfig.mainState = null;
        AppConfig.mainRunning = false;
        EventBus.getDefault().unregister(this);

        super.onDestroy();

    }

    /**
     * Back on key release closes the selection overlay, steps back in the web view, then needs a
     * second press within two seconds to exit.
     */
    @Override
    public boolean onKeyUp(int keyCode, android.view.KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {

            try {
                if (AppConfig.mainTab == 0 && isShelfVisible()) {
                    setShelfVisible(false);
                    return true;
                }
                if (AppConfig.mainTab == 1 && bottomRecycler.getVisibility() != View.VISIBLE) {
                    if (storeWebView.canGoBack())
                        storeWebView.goBack();
                    else resetWebView();
                    return true;
                }

                // A second back press within two seconds exits
                if (SystemClock.elapsedRealtime() - lastActiveTime > 2000) {
                    lastActiveTime = SystemClock.elapsedRealtime();
                    FileUtils2.showToast(this, getString(R.string.zaicianxiatuichu));
                    return true;
                }
                exitTime=SystemClock.elapsedRealtime();
                exitApp();
                return true;


            } catch (Exception e) {
                AppConfig.error(e);
            }

        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    protected void onPause() {
        AppConfig.logEvent("-main:onPause");
        // The app bar state is saved with the options.
        if (appBarLayout != null)
            AppConfig.appBarCollapsed = isAppBarCollapsed();

        AppConfig.mainActive = false;
        AppConfig.mainVisible = false;
        AppConfig.saveOptions(this);

        // isOpeningBook stays true until onStartupSetup.
        isOpeningBook = true;
        super.onPause();

        AppConfig.setRunning(false);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        AppConfig.log("-main:onPostCreate");
        super.onPostCreate(savedInstanceState);

    }



    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 200) {
            // The time of the permission result is stored, then hot books or the clipboard check
            // follow.
            FileUtils2.saveText(AppConfig.getPermissionStampFile(), System.currentTimeMillis() + "");
            if (!tryShowHotBooks()) uiHandler.sendEmptyMessageDelayed(1019, 500L);
        }
    }


    @Override
    public void onResume() {
        AppConfig.log("-main:onResume");
        super.onResume();

        // Setup needs the shelf ready; otherwise initAfterPrivacy runs it later.
        pendingDataLoad = true;
        if (bookshelfReady) onStartupSetup();

    }


    @Override
    protected void onStart() {
        AppConfig.log("-main:onStart");
        super.onStart();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);

    }



    /**
     * Redraws a list if it has an adapter; errors are logged.
     */
    public void refreshAdapter(RecyclerView rv) {
        if (rv == null || rv.getAdapter() == null) return;
        try {
            rv.getAdapter().notifyDataSetChanged();
        } catch (Exception e) {
            AppConfig.error(e);
        }
    }

    protected void initWindow() {
        AppConfig.logEvent("-main:onCreate");
        // The previous main screen moves to instanceAlt.
        instanceAlt = instance;
        instance = this;
        AppConfig.setMainActivity(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        if (Build.VERSION.SDK_INT >= 21) {
            AppConfig.initStatusBar(this);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }

        // Results are ignored until onStartupSetup.
        dragging = true;

        initAndCheckIntro();

        // On Android 9 and later AppConfig is told when the window attaches.
        if (Build.VERSION.SDK_INT >= 28) {
            getWindow().getDecorView().addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    AppConfig.onWindowAttached(ActivityMain.this);
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                }
            });
        }
    }


    /**
     * Web service upload: the cached upload is copied into the book folder and registered on the
     * named shelf, which is created if missing.
     */
    @Override
    @ExposedApi
    public ReturnData saveFile(WebServicerBookEvent msg) {
        ReturnData result = new ReturnData();
        if (!StringTools.isNotEmpty(msg.getFavorite())) {
            result.setErrorMsg("书架名称无效");
            return result;
        }
        //判断是否存在书架
        AppConfig.ensureShelf(msg.getFavorite());
        //转移文件
        File fcaChe = new File(msg.getCachePath());
        File fTo = new File(AppConfig.bookFolder + File.separator + new File(msg.getFileName()).getName());
        FileUtils2.copyFile(fcaChe.getPath(), fTo.getPath(), true);
        //判断图书数据库是否存在该书
        int dot = msg.getFileName().lastIndexOf(".");
        // The name without extension finds an existing book ("a.b.txt" looks up "a.b"); a book on
        // another shelf is moved, and one on the same shelf is reported as existing.
        String bookName = dot >= 0 ? msg.getFileName().substring(0, dot) : msg.getFileName();
        if (AppConfig.isSupportedFile(msg.getFileName())) {
            BookDatabase.BookRecord book = BookDatabase.findBook(bookName);
            if (book != null) {
                if (!book.shelf.equals(msg.getFavorite())) {
                    book.shelf = msg.getFavorite();
                    BookDatabase.updateBook(book);
                    result.setData("相同书籍切换书架");
                } else
                    result.setErrorMsg("已存在相同书籍");
            } else {
                //保存
                BookDatabase.BookRecord bookRecord = BookDatabase.addBook(msg.getFavorite(), fTo.getAbsolutePath(), true);
                if (bookRecord != null) {
                    result.setData("保存成功");
                    WB.notifyShelfListChanged();
                } else
                    result.setErrorMsg("保存失败");
            }
        } else
            result.setErrorMsg("不能识别的文件类型");
        return result;
    }

    /**
     * Web service: every shelf with its books and their cover files.
     */
    @Override
    @ExposedApi
    public ReturnData shelfBook() {
        ReturnData returnData = new ReturnData();
        List<BooksAndBookShelfs> data = new ArrayList<>();
        for (String shelfs : AppConfig.getShelfNames()) {
            BooksAndBookShelfs booksAndBookShelfs = new BooksAndBookShelfs();
            ArrayList<BookDatabase.BookRecord> bookRecordList = BookDatabase.query("favorite", shelfs, null, false);
            for (BookDatabase.BookRecord bookRecord : bookRecordList) {
                bookRecord.cover = AppConfig.getCoverFile(bookRecord.filename);
            }
            booksAndBookShelfs.setName(shelfs);
            booksAndBookShelfs.setBooks(bookRecordList);
            data.add(booksAndBookShelfs);
        }
        returnData.setData(data);
        return returnData;
    }

    public void showAD() {
        if (!AppConfig.adsEnabled()) return;


        if (!AppConfig.adFree && AppConfig.adLevel < 1) {
        }
    }


    /**
     * Draws the account row: a round avatar, with a thicker border when logged out.
     */
    public void showUserInfo() {
        if (accountPicView == null) return;


        RoundingParams mGenericPlaceholderBuilder = RoundingParams.asCircle();


        mGenericPlaceholderBuilder.setBorder( 0xAAAAAAAA,AppConfig.dpToPx(AccountPayManager.isAccountLoaded() ? 1.0F : 3.0F));
        GenericDraweeHierarchy hierarchy = GenericDraweeHierarchyBuilder.newInstance(getResources())
                .setRoundingParams(mGenericPlaceholderBuilder)
                .setFadeDuration(500)
                .build();

        accountPicView.setHierarchy(hierarchy);



        if (AccountPayManager.isAccountLoaded()) {
            // Tag 1 lets message 1023 skip redrawing.
            accountPicView.setTag(1);
            accountNameView.setText(AccountPayManager.getUserInfo2().getPetName());
            accountLevelView.setVisibility(View.VISIBLE);
            accountLevelView.setImageResource(DataConfig.levelImgs[AccountPayManager.getUserInfo2().getUserAchie().getGrade()]);

            if (AccountPayManager.getUserInfo2().getHeadPic() != null) {
                accountPicView.setImageURI(AccountPayManager.getUserInfo2().getHeadPic());
                // A saved avatar file serves as placeholder; without it the avatar is downloaded
                // in the background for next time.
                if (FileUtils2.exists(AccountPayManager.getAvatarPath())) {
                    try {

                        if (accountPicView.getHierarchy() != null)
                            accountPicView.getHierarchy().setPlaceholderImage(AppConfig.loadDrawable(new File(AccountPayManager.getAvatarPath()), 1, 0), ScalingUtils.ScaleType.FIT_XY);
                    } catch (Exception e) {
                        AppConfig.error(e);
                    }
                } else {
                    // Download the avatar so it can be shown next time
                    new Thread() {
                        @Override
                        public void run() {
                            FileUtils2.saveToFile(FileUtils2.download(AccountPayManager.getUserInfo2().getHeadPic()), AccountPayManager.getAvatarPath());

                        }
                    }.start();
                }
            } else {
                accountPicView.setImageURI(Uri.parse("res:///2131231133"));
            }

            AppConfig.log("user=" + AccountPayManager.getUserInfo2().getPetName() + ",id=" + AccountPayManager.getUserInfo2().getId() + "," + FileUtils2.formatTime(AccountPayManager.getUserInfo2().getNoAdTime()) + ","
                    + " img=" + AccountPayManager.getUserInfo2().getHeadPic());
        }

        else {
            accountNameView.setText(AppConfig.localize("一键登录"));
            accountPicView.setImageURI(Uri.parse("res:///2131231133"));
            accountLevelView.setVisibility(View.GONE);

        }
    }



    /**
     * Web service state change: a start shows the address with a copy button; a stop resets the
     * hint and the switch.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void webServicerEventChange(WebServicerEvent event) {
        if(connectContext==null){
            connectContext = ActivityMain.this;
        }
        if (event.isStart()) {
            String hostAddress = WebService.Companion.getHostAddress();
            hintText.setText("(" + hostAddress+ ")");
            DensityUtil.alertDialog(connectContext)
                    .setTitle("已启动Web服务").setMessage("可用电脑浏览器访问这个地址来上传管理书籍：\n" + hostAddress)
                    .setPositiveButton(android.R.string.ok, null)
                    .setNeutralButton("拷贝地址到粘贴板", new  DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                            cmb.setText(hostAddress);
                            DensityUtil.showToastText(connectContext,"已拷贝IP地址到粘贴板");
                        }
                    }).show();
        } else {
            hintText.setText("(管理书架/上传书籍)");
            if (webServiceSwitch.isChecked()) webServiceSwitch.setChecked(false);
            DensityUtil.showToastText(connectContext,"服务已经关闭");
        }
    }


    /**
     * One follow update for a book file. flag overrides the site tag stored in the book file and
     * url the book URL; refBook lets paged tables of contents collect into one book. $$ tags go to
     * the TS path.
     */
    public void updateBookChapters(final String filename, final String flag,
                                   String url, boolean onlineSearchDepth, int followDepth,
                                   final boolean showProgressDialog, S.WebBook refBook) {

        WebBook book = new WebBook(filename, true);
        S.WebBook web = (refBook == null) ? new S.WebBook() : refBook;
        web.name = book.getBookName();
        web.author = book.getAuthor();
        web.description = book.description;
        web.url = url;

        String siteTag = (flag != null) ? flag : WebBook.readFileText(filename);


        if (siteTag.startsWith("$$")) {
            fetchBookInfo(filename, siteTag, web, showProgressDialog);
            return;
        }

        // Other sites need the site list loaded; before that nothing happens.
        if (!S.inited) return;


        // Without a URL, the book's stored URL for this site is read.
        String bookUrl = (url == null) ? WB.getWebBookMeta(filename, siteTag, 0) : url;

        final S.BookSite site = S.getSite(siteTag, true);

        // A known site with a URL marks book and site busy and starts the download; otherwise the
        // book ends with status 0 and the queue moves on.
        if (site != null && !FileUtils2.isEmpty(bookUrl)) {
            AppConfig.log("doFollowTask: " + FileUtils2.getOnlyFilename(filename));

            bookStatusMap.put(filename, 1);

            if (site != null)
                site.working = true;

            site.firstExecute = onlineSearchDepth;

            if (!pendingMoves.contains(filename)) pendingMoves.add(filename);


            web.site = site;
            final String[] newArg = new String[3];
            newArg[0] = bookUrl;
            newArg[1] = null;
            newArg[2] = site.userAgent;

            final S.WebBook fweb = web;



            if (showProgressDialog) createProgressDlg(site.name() + "·" + FileUtils2.getOnlyFilename(filename), getString(R.string.zhengzaigengxinzhangjieliebiao));

            final DownloadTask.Result arg = new DownloadTask.Result();
            arg.callback = new DownloadTaskCallback(ActivityMain.this, fweb, filename, flag, book, showProgressDialog);

            // JavaScript sites get a fresh download web view with the site's delay and a 10 s
            // timeout.
            DownloadTaskBrowser.CacheWebView cwv = (site.javascriptTOC) ? DownloadTaskBrowser.createDownloadWebView() : null;
            if (cwv != null) {
                cwv.delayed = site.TOCDelay;
                cwv.timeout = 10000;
            }
            DownloadTask.download(cwv, arg, false, followDepth, newArg);
        } else {
            // The invalid-source toast is shown only outside an update round.
            if (site == null && !hasNewBooks)
                FileUtils2.showToast(ActivityMain.this, getString(R.string.wuxiaoshuyuan) + ": " + siteTag);

            bookStatusMap.put(filename, 0);
            onFollowUpdateStep(filename);
        }
    }


    /**
     * Records the main tab and builds its view; before initView only the tab is recorded.
     */
    public void switchTab(final int toTab, final boolean force) {
        AppConfig.mainTab = toTab;
        if (layoutInflater == null) return;
        switch (toTab) {
            case 0:
                getShelfView(force);
                break;
            case 1:
                getDiscoveryView(force);
                break;
            case 2:
                forumFragment.ready = true;
                forumFragment.initData();
                break;
            case 3:
                getDashView(force);
                break;
        }

    }


    /**
     * Loads the chosen discovery sources; the list is redrawn only if their count or names
     * changed.
     */
    public void loadDiscoverySources() {


        TS.getSelectDiscoverySources(new DiscoveryModel.DiscoveryListener() {
            @Override
            public void onError(String errorMessage) {
                discoveryList =null;
            }

            @Override
            public void onSuccess(List<DiscoveryBean> discoveryBeanList) {
                boolean changed = discoveryList == null;

                if (!changed) {
                    changed = discoveryList.size() != discoveryBeanList.size();
                }
                if (!changed) {
                    for (int i = 0; i < discoveryBeanList.size(); i++) {
                        if (!discoveryList.get(i).getName().equals(discoveryBeanList.get(i).getName())) {
                            changed = true;
                            break;
                        }
                    }
                }
                discoveryList = discoveryBeanList;
                if (changed){
                    refreshAdapter(bottomRecycler);
                }
            }
        });


    }

    /**
     * Failed follow download: frees the site, closes the dialog, reports the error outside a round
     * and moves the queue on.
     */
    public void onDownloadError(DownloadTask.Result result) {
        final S.WebBook book = result.taskBook;

        book.site.working = false;

        if (result.showProgressDialog) {

            hideProgressDlg();
        }

        AppConfig.log("###TaskError " + book.site.name() + "/" + book.site.siteTag + ": " + result.err);

        if (!hasNewBooks)
            FileUtils2.showTitledToast(ActivityMain.this, FileUtils2.getOnlyFilename(result.filename), book.site.name() + ": " + result.err, Toast.LENGTH_SHORT);
        bookStatusMap.put(result.filename, 0);

        onFollowUpdateStep(result.filename);
    }


    public void openWebSites() {
        startActivity(new Intent(this, WebSitesAct.class));
    }

    /**
     * Same role as removeMissingBook for the recent list: returns true if the file exists;
     * otherwise asks to remove it, search again or remove every missing recent file.
     */
    public boolean confirmBookExists(String filename) {
        if (!FileUtils2.exists(filename)) {
            final String bookPath = filename;
            DialogBuilder dlg = new DialogBuilder(this);
            dlg.setMessage(AppConfig.localize("没有找到《" + FileUtils2.getOnlyFilename(filename) + "》, 是否从最近阅读移除本书, 或重新搜索书源?")).setPositiveButton(AppConfig.localize("移除本书"), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AppConfig.removeRecent(bookPath);
                    refreshAdapter(shelfRecycler2);
                }
            }).setNegativeButton(AppConfig.localize("重新搜索"), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    WB.doWebSearchWithSelect(ActivityMain.this, FileUtils2.getOnlyFilename(bookPath));
                }
            })
                    .setNeutralButton(AppConfig.localize("移除所有失效书籍"), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            for (int i = AppConfig.getRecentFiles().size() - 1; i >= 0; i--) {
                                if (!FileUtils2.exists(AppConfig.getRecentFiles().get(i))) AppConfig.getRecentFiles().remove(i);
                            }
                            AppConfig.saveRecent();
                            refreshAdapter(shelfRecycler2);
                        }
                    })
                    .show();
            return false;
        } else return true;
    }

    private int getAppCode() {
        return 860183140;
    }

    private void doNothing() {
    }

    /**
     * Adapter for one shelf page over its BookDatabase records.
     */
    class ShelfAdapter extends RecyclerView.Adapter {
        ArrayList<BookRecord> books;
        /**
         * Every holder ever bound, used by refreshBookItem.
         */
        public ArrayList<ShelfHolder> holders = new ArrayList<>();
        String shelfName;
        int shelfPosition;
        SharedPreferences positionPrefs;
        public ShelfAdapter(int groupIndex) {
            this.shelfPosition = groupIndex;
            shelfName = AppConfig.getShelfNames().get(groupIndex);
            reloadBooks(false);
            // Cover width is 60 percent of the item, or 74 with the flat shelf style.
            pendingCount = AppConfig.bigShelfItems ? 60 : 60;
            if (AppConfig.flatShelfStyle) pendingCount += 14;
            positionPrefs = getSharedPreferences("positions10", 0);
        }

        /**
         * Puts books whose status in bookStatusMap is 2 first, then books with an entry in
         * failedBooks, and leaves everything else equal. Collections.sort is stable, so equal
         * books keep the order BookDatabase returned. Two status-2 books compare equal without
         * looking at failedBooks. This update order is kept when highlightUpdates or recentUpdateFirst
         * is on, both maps exist and at least one has entries. With recentReadFirst the books of
         * the recent list come first, the one read last first: before the update order, unless
         * recentUpdateFirst puts that first, and after it among books it leaves equal.
         */
        private void sortBooks(boolean notifyChanged) {
            final boolean byUpdate = (AppConfig.highlightUpdates || AppConfig.recentUpdateFirst) && bookStatusMap != null && failedBooks != null && (!bookStatusMap.isEmpty() || !failedBooks.isEmpty());
            final ArrayList<String> recent = AppConfig.getRecentFiles();
            if (byUpdate || AppConfig.recentReadFirst) {
                try {
                    Collections.sort(books, new Comparator<BookRecord>() {
                        public int compare(BookRecord r1, BookRecord r2) {
                            int i1 = recent.indexOf(r1.filename), i2 = recent.indexOf(r2.filename);
                            // A book at recent index 3 against one not in the list gives -1, so
                            // the recent book comes first.
                            int read = !AppConfig.recentReadFirst || i1 == i2 ? 0 : i1 < 0 ? 1 : i2 < 0 ? -1 : i1 - i2;
                            // Without update order, or when read order already differs and updates
                            // are not first, read order decides.
                            if (!byUpdate || read != 0 && !AppConfig.recentUpdateFirst) return read;
                            int update = compareUpdates(r1, r2);
                            return update != 0 ? update : read;
                        }

                        int compareUpdates(BookRecord r1, BookRecord r2) {
                            int s1 = 0;
                            int s2 = 0;
                            if (bookStatusMap.containsKey(r1.filename)) s1 = bookStatusMap.get(r1.filename);
                            if (bookStatusMap.containsKey(r2.filename)) s2 = bookStatusMap.get(r2.filename);
                            if (s1 == 2 && s2 != 2) return -1;
                            if (s1 != 2 && s2 == 2) return 1;
                            if (s1 == 2 && s2 == 2) return 0;

                            boolean b1 = failedBooks.containsKey(r1.filename);
                            boolean b2 = failedBooks.containsKey(r2.filename);
                            if (b1 && !b2) return -1;
                            if (!b1 && b2) return 1;
                            return 0;
                        }
                    });
                } catch (Exception e) {
                    AppConfig.logError(e);
                }
            }
            if (notifyChanged) notifyDataSetChanged();
        }

        public void updateGridMargins(int position, ShelfHolder viewHolder) {
            //update columns margins
            if (columnCount == 3) {
                ShelfHolder holder = viewHolder;
                if (holder.root.findViewById(R.id.infoLay) == null) return;
                // With 3 columns, itemWidth 360 and 60 percent, the cover is 216 px, the outer
                // margin (144 * 3 / 4 minus 2 dp) is 102 px at density 3 and the inner one 21 px.
                // The left column gets the outer margin on the left, the right column on the
                // right, the middle one inner margins on both sides.
                int cw = itemWidth * pendingCount / 100;
                int ww = (itemWidth - cw) * 3 / 4 - AppConfig.dip2px(2);
                int mm = cw / 10;
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) holder.root.findViewById(R.id.infoLay).getLayoutParams();
                if (position % columnCount == 0) {
                    lp.leftMargin = ww;
                    lp.rightMargin = mm;
                } else if (position % columnCount == columnCount - 1) {
                    lp.leftMargin = mm;
                    lp.rightMargin = ww;
                } else {
                    lp.rightMargin = mm;
                    lp.leftMargin = mm;
                }
            }
        }

        public void reloadBooks(boolean notifyChanged) {
            // Fetches the shelf's books and sorts them before any redraw.
            books = BookDatabase.getBooks("favorite", AppConfig.getShelfNames().get(shelfPosition), null, false);
            sortBooks(false);
            if (notifyChanged)notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            // An empty grid shelf shows a single add-book tile.
            if (books.size() == 0 && isGridStyle()) return 1;
            return books.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            ShelfHolder holder = (ShelfHolder)viewHolder;
            // Position and list are stored on the holder for clicks and refreshBookItem.
            holder.position = position;
            holder.shelfBooks = books;
            if (!holders.contains(holder)) holders.add(holder);

            if (position < books.size()) {
                BookRecord bi = books.get(position);
                holder.record = bi;
                String filename = bi.filename;
                String title = resolveBookName(filename, bi);
                title = AppConfig.convertText(title);

                boolean isWeb = AppConfig.isWebBook(filename);
                loadCoverImage(holder.coverView, filename, bi, true, false, holder.nameView);

                //update background
                holder.root.setBackgroundColor(isShelfVisible() && selectedBooks.contains(bi) ? 0x33007D59
                        : DiscussHelper.getItemBackColor());

                holder.menuView.setTag(bi);
                holder.menuView.setOnClickListener(shelfMenuListener);
                holder.refreshView.setTag(filename);
                holder.refreshView.setOnClickListener(itemClickListener);

                //wait status
                int status = 0;
                String count = null;
                boolean bold = false;
                // Web books show a spinner while updating (1) and otherwise a refresh icon: plain
                // for 0, marked for 2, another for 3. Idle books hide it during a round or in grid
                // style.
                if (isWeb) {
                    if (bookStatusMap.containsKey(filename)) status = bookStatusMap.get(filename);
                    if (failedBooks.containsKey(filename)) {
                        count = "新增" + String.valueOf(failedBooks.get(filename)) + "章";
                        if (status == 0) status = 3;
                    }

                    holder.progressView.setVisibility(status == 1?View.VISIBLE : View.GONE);
                    holder.refreshView.setVisibility(status != 1?View.VISIBLE: View.GONE);
                    holder.refreshView.setImageResource(status == 3? R.drawable.refresh_has2 :(status == 2? R.drawable.refresh_has: R.drawable.refresh));
                    if (status == 0 && (hasNewBooks || isGridStyle()))holder.refreshView.setVisibility(View.GONE);

                    bold = AppConfig.highlightUpdates && status>1;
                } else {
                    holder.progressView.setVisibility(View.GONE);
                    holder.refreshView.setVisibility(View.GONE);
                }

                // A layout without these views ends the bind here.
                if (holder.titleView == null) return;

                holder.titleView.getPaint().setFakeBoldText(bold);
                if (isGridStyle()) {
                    holder.titleView.setVisibility(View.VISIBLE);
                    holder.menuView.setVisibility(View.VISIBLE);
                    holder.titleView.setText(title);
                    holder.titleView.setTag(bi);
                    holder.titleView.setOnClickListener(shelfMenuListener);
                    updateGridMargins(position, holder);
                } else {
                    if (holder.chapterView == null) return;
                    holder.chapterView.getPaint().setFakeBoldText(bold);
                    String text = "";

                    if (isWeb) {
                        // List-style web books show the subtitle from loadReadProgress and a grey
                        // note of unread and new chapters, or a finished note for idle finished
                        // books.
                        BookEntry entry = loadReadProgress(filename);
                        String subTitle = entry.filename;
                        holder.chapterView.setText(AppConfig.convertText(subTitle));
                        if (status == 0 && AppConfig.getFinishedBooks().contains(filename)) {
                            text = "<small><font color=\"#888888\"> (已完本)</font></small>";
                        } else if (status > 0 || entry.index >= 0) {
                            String t1 = null, t2 = null;
                            // Both parts are joined with a comma when present.
                            if (entry.columnIndex > 0)
                                t1 = "未读" + entry.columnIndex + "章";
                            if (count != null) t2 = count;

                            String c = "";
                            if (t1 != null || t2 != null) {
                                if (t1 != null) {
                                    c = t1;
                                    if (t2 != null) c += ", ";
                                }
                                if (t2 != null) c += t2;

                                text = "<small><font color=\"#888888\"> (" + c + ")</font></small>";
                            }
                        }
                        holder.titleView.setText(Html.fromHtml(title + text));
                    } else {
                        String percent = "0%";
                        // Local books show the percentage after ':' in their positions10 entry;
                        // '#' entries show their description.
                        if (positionPrefs.contains(filename.toLowerCase())){
                            String s = positionPrefs.getString(filename.toLowerCase(), "");
                            int i = 0;
                            if (s.indexOf(":")!=-1) i = FileUtils2.toInt(s.substring(s.indexOf(":") + 1));
                            if (i >= 0) percent = i + "%";
                        }

                        holder.chapterView.setText(filename.startsWith("#")? bi.description : AppConfig.convertText("阅读进度: " + percent));

                        if (!filename.startsWith("#")) text = "<small><font color=\"#888888\"> (本地书籍)</font></small>";
                        holder.titleView.setText(Html.fromHtml(title + text));
                    }
                }
            } else {
                // The add-book tile has no record; a click opens the file picker.
                holder.record = null;
                holder.coverView.setImageResource(R.drawable.add_book);
                holder.root.setBackgroundColor(AppConfig.colorWithAlpha(DiscussHelper.getItemBackColor(), 100));

                if (isGridStyle()) {
                    holder.nameView.setVisibility(View.GONE);
                    holder.titleView.setVisibility(View.INVISIBLE);
                    holder.menuView.setVisibility(View.GONE);
                    updateGridMargins(position, holder);
                }
                holder.progressView.setVisibility(View.GONE);
                holder.refreshView.setVisibility(View.GONE);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The layout follows the style at creation time; a style change builds a new adapter.
            View view = LayoutInflater.from(ActivityMain.this).inflate(isGridStyle() ? R.layout.shelf_grid_item : R.layout.web_follow_item, null);
            return new ShelfHolder(view, viewType, books);
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }
    }

    /**
     * Row or tile of a shelf list; in grid style root is the info part of the tile.
     */
    class ShelfHolder extends RecyclerView.ViewHolder implements android.view.View.OnClickListener, android.view.View.OnLongClickListener {
        int position;
        BookRecord record;
        ShelfImageView coverView;
        ArrayList<BookRecord> shelfBooks;
        TextView nameView, titleView, chapterView;
        View menuView, progressView, root;
        ImageView refreshView;

        /**
         * After removals from a missing-book dialog, the visible shelf reloads.
         */
        DeleteCallback deleteCallback = new DeleteCallback() {
            @Override
            public void afterDelete(boolean animation) {
                ((ShelfAdapter) shelfList.getAdapter()).reloadBooks(true);
            }
        };

        public ShelfHolder(View itemView, int viewType, ArrayList<BookRecord> shelfBooks) {
            super(itemView);
            this.shelfBooks = shelfBooks;
            this.root = isGridStyle() ? itemView.findViewById(R.id.infoLay) : itemView;
            menuView = root.findViewById(R.id.menu);
            progressView = root.findViewById(R.id.progress);
            refreshView = root.findViewById(R.id.refresh);
            titleView = root.findViewById(R.id.title);
            titleView.setTextColor(AppConfig.getTitleColor());
            nameView = root.findViewById(R.id.nameTv);
            coverView = root.findViewById(R.id.cover);
            CardView cardView = root.findViewById(R.id.cardView);
            root.setOnClickListener(this);

            if (isGridStyle()) {
                setCoverSize(cardView, itemWidth * pendingCount / 100);

                titleView.setOnLongClickListener(this);
                titleView.setTextSize(AppConfig.bigShelfItems?13:11);
                nameView.setTextSize(AppConfig.bigShelfItems?11:9);
                itemView.setLayoutParams(new RecyclerView.LayoutParams(itemWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
                ((ViewGroup.MarginLayoutParams) nameView.getLayoutParams()).topMargin = AppConfig.bigShelfItems?AppConfig.dip2px(12):0;

                if (AppConfig.flatShelfStyle) {
                    nameView.setPadding(nameView.getPaddingLeft() + AppConfig.dip2px(6), nameView.getPaddingTop(),
                            nameView.getPaddingRight() + AppConfig.dip2px(6), nameView.getPaddingBottom());
                    coverView.shadowEnabled = true;
                    cardView.setCardBackgroundColor(0);
                    cardView.setPadding(0, 0, 0, 0);
                    if (Build.VERSION.SDK_INT >= 21) cardView.setElevation(0);
                    cardView.setCardElevation(0);
                    cardView.setRadius(0);
                    ((ViewGroup.MarginLayoutParams) menuView.getLayoutParams()).bottomMargin = AppConfig.dip2px(10);
                    ((ViewGroup.MarginLayoutParams) menuView.getLayoutParams()).rightMargin = AppConfig.dip2px(10);
                }
            } else {
                chapterView = root.findViewById(R.id.chapter);

                root.setBackgroundColor(AppConfig.getListBackColor());
                int size = AppConfig.dip2px(AppConfig.bigShelfItems?56 : 42);
                setCoverSize(cardView, size);
                root.setPadding(AppConfig.bigShelfItems?AppConfig.dip2px(18) : 0, 0, 0, 0);
                titleView.setTextSize(AppConfig.bigShelfItems?16 : 15);
                nameView.setTextSize(AppConfig.bigShelfItems?11 : 9);
                chapterView.setTextSize(AppConfig.bigShelfItems?13 : 11);

                int hh = AppConfig.dip2px(AppConfig.bigShelfItems? 120: 90);

                itemView.setLayoutParams(new RecyclerView.LayoutParams(-1, hh));
                ((ViewGroup.MarginLayoutParams) nameView.getLayoutParams()).topMargin = AppConfig.bigShelfItems?AppConfig.dip2px(6) :0;

                ((ViewGroup.MarginLayoutParams) cardView.getLayoutParams()).topMargin = (hh - size * 100 / 70)/2;
                ((ViewGroup.MarginLayoutParams) titleView.getLayoutParams()).topMargin = AppConfig.bigShelfItems?AppConfig.dip2px(26) :AppConfig.dip2px(20);
                ((ViewGroup.MarginLayoutParams) chapterView.getLayoutParams()).topMargin = AppConfig.bigShelfItems?AppConfig.dip2px(16) :AppConfig.dip2px(10);
                ((ViewGroup.MarginLayoutParams) progressView.getLayoutParams()).topMargin = AppConfig.bigShelfItems?AppConfig.dip2px(12) :AppConfig.dip2px(2);
                ((ViewGroup.MarginLayoutParams) refreshView.getLayoutParams()).topMargin = AppConfig.bigShelfItems?AppConfig.dip2px(10) :AppConfig.dip2px(0);
                ((ViewGroup.MarginLayoutParams) menuView.getLayoutParams()).bottomMargin = AppConfig.bigShelfItems?AppConfig.dip2px(10) :AppConfig.dip2px(0);
            }
        }

        @Override
        public void onClick(View v) {
            // In selection mode a tap toggles the book, except within 400 ms of the last drag
            // state change.
            if (position < shelfBooks.size()) {
                if (isShelfVisible()) {
                    long time = SystemClock.elapsedRealtime();
                    if (time - lastClickTime > 400) toggleSelection(shelfBooks.get(position));
                } else if (removeMissingBook(ActivityMain.this, shelfBooks.get(position), deleteCallback)) {
                    // An existing file opens with its cover as transition view; a missing one gets
                    // the removal dialog.
                    transitionView = v.findViewById(R.id.cover);
                    openBook(ActivityMain.this, shelfBooks.get(position).filename);
                }
            } else {
                // The add-book tile opens the file picker.
                openFilePicker();
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (position < shelfBooks.size()) {
                shelfMenuListener.onClick(v);
            }
            return true;
        }
    };

    class TextEntry {
        String text;
        String extra;

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }
    }

    public interface OnDeleteListener {
        void afterDelete(boolean deleted);
    }

    /**
     * 书架拖拽回调
     */
    class ItemDragCallback extends ItemTouchHelper.Callback {

        /**
         * The add-book tile at the end is not draggable; books move in all four directions and
         * never swipe.
         */
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            return viewHolder.getAdapterPosition() == currentBookList().size() ? 0 :
                makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN
                    | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0);
        }

        /**
         * Moves the book in the adapter's list step by step and notifies the move; dropping past
         * the last book clamps to it.
         */
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                              RecyclerView.ViewHolder target) {
            int fromPos = viewHolder.getAdapterPosition();
            int toPos = target.getAdapterPosition();
            if (toPos >= currentBookList().size()) toPos = currentBookList().size() - 1;
            ActivityMain.this.dragToPos = toPos;
            if (fromPos == toPos) {
                //means move at the same position, let it return immediately
                return false;
            }
            // From 1 to 4 swaps 1-2, 2-3, 3-4: the book ends at 4 and the three in between move up
            // one.
            if (fromPos < toPos) {
                for (int i = fromPos; i < toPos; i++) {
                    Collections.swap(currentBookList(), i, i + 1);
                }
            } else {
                for (int i = fromPos; i > toPos; i--) {
                    Collections.swap(currentBookList(), i, i - 1);
                }
            }
            shelfList.getAdapter().notifyItemMoved(fromPos, toPos);
            orderChanged = true;
            return true;
        }

        public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
        }

        /**
         * Drag start selects the book and opens the overlay; a release on an item closes it.
         * lastClickTime is stamped on every state change.
         */
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            super.onSelectedChanged(viewHolder, actionState);

            isDragActive = false;

            ActivityMain.this.lastClickTime = SystemClock.elapsedRealtime();

            if (viewHolder != null) {
                if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {

                    isDragActive = true;
                    ActivityMain.this.dragToPos = ActivityMain.this.dragFromPos = viewHolder.getAdapterPosition();
                    setDragBackground(((ShelfHolder) viewHolder).root, true);
                    selectedBooks.add(currentBookList().get(ActivityMain.this.dragFromPos));
                    setShelfVisible(true);
                    isItemDragged = true;

                } else {
                    setDragBackground(((ShelfHolder) viewHolder).root, false);
                    setShelfVisible(false);
                }
            }

            AppConfig.log("onSelectedChanged: " + dragToPos);
        }

        /**
         * Drag end stores the new order, and redraws if it changed or the overlay is open.
         */
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
            isDragActive = false;
            AppConfig.log("clearView: from " + dragFromPos + " to " + dragToPos + ", size:" + currentBookList().size());
            if (viewHolder == null) return;
            setDragBackground(((ShelfHolder) viewHolder).root, false);
            // No write for an unchanged or out-of-range move.
            if (dragFromPos == dragToPos || dragFromPos < 0 || dragToPos < 0 || dragFromPos >= currentBookList().size() || dragToPos >= currentBookList().size())
                ;
            else {
                int targetPos = dragToPos;
                boolean pinyin = (targetPos == 0);
                BookDatabase.BookRecord dragedBook = currentBookList().get(targetPos);
                // The key is built from the book above; dropped at the top, the book below is used
                // and its key is cut by one character.
                BookDatabase.BookRecord topBook = currentBookList().get(pinyin ? 1 : targetPos - 1);
                BookDatabase.BookRecord bottomBook =
                    (targetPos == currentBookList().size() - 1) ? null : currentBookList().get(targetPos + 1);

                // The new place is kept as the neighbour's key, "#@#", then the book's own file name
                String topFlag = (topBook.orderKey.length() > topBook.filename.length()) ? topBook.orderKey : topBook.filename;
                if (pinyin) {
                    topFlag = (topFlag.length() < 2) ? " " : topFlag.substring(0, topFlag.length() - 1);
                    dragedBook.filename = dragedBook.orderKey = topFlag + "#@#" + dragedBook.filename;
                } else {
                    dragedBook.filename = dragedBook.orderKey = topFlag + "#@#" + dragedBook.filename;
                    // A book below that already carries a built key is re-keyed after the dragged
                    // one.
                    if (bottomBook != null && bottomBook.orderKey.indexOf("#@#") > 0) {
                        bottomBook.filename = bottomBook.orderKey = dragedBook.orderKey + "#@#" + bottomBook.filename;
                        BookDatabase.updateBook(bottomBook);
                        // filename carries the key only while updateBook runs; getRealFilename
                        // then restores the file name.
                        bottomBook.filename = BookDatabase.getRealFilename(bottomBook.filename);
                    }
                }

                BookDatabase.updateBook(dragedBook);
                dragedBook.filename = BookDatabase.getRealFilename(dragedBook.filename);
            }

            if (orderChanged || isShelfVisible()) {
                ActivityMain.this.uiHandler.sendEmptyMessage(1014);
                orderChanged = false;
            }
        }
    }

    /**
     * Item in the dashboard's recent row; the position past the recent files is the add tile.
     */
    class DashBookHolder extends RecyclerView.ViewHolder implements
        View.OnClickListener, View.OnLongClickListener {

        ShelfImageView coverView;
        TextView titleView;
        TextView nameView;
        View itemRoot;
        View overflowButton;
        int position;

        public DashBookHolder(View itemView) {
            super(itemView);
            itemRoot = itemView;
            titleView = itemView.findViewById(R.id.title);
            titleView.setTextColor(AppConfig.getTitleColor());
            if (AppConfig.largeScreen) titleView.setTextSize(12);

            overflowButton = itemRoot.findViewById(R.id.overflow1);
            nameView = (TextView) itemRoot.findViewById(R.id.nameTv);
            coverView = (ShelfImageView) itemRoot.findViewById(R.id.cover);

            int width = AppConfig.dpToPx(AppConfig.largeScreen ? 77 : 56);

            ActivityMain.this.setCoverSize(itemRoot.findViewById(R.id.cardView), width);

            titleView.setTextSize(AppConfig.largeScreen ? 13 : 11);
            nameView.setTextSize((AppConfig.largeScreen ? 11 : 9));
            ((ViewGroup.MarginLayoutParams) nameView.getLayoutParams()).topMargin = AppConfig.largeScreen ? AppConfig.dpToPx(12) : 0;

            itemRoot.setLayoutParams(new RecyclerView.LayoutParams(
                AppConfig.dpToPx(AppConfig.largeScreen ? 136 : 96), -2));

            itemRoot.setOnClickListener(this);
            itemRoot.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (position < AppConfig.getRecentFiles().size()) {
                // A missing file gets the remove dialog instead of opening.
                if (!confirmBookExists(AppConfig.getRecentFiles().get(position))) return;
                ActivityMain.transitionView = v.findViewById(R.id.cover);
                ActivityMain.openBook(ActivityMain.this, AppConfig.getRecentFiles().get(position));
            } else openFilePicker();
        }

        @Override
        public boolean onLongClick(View v) {
            if (position < AppConfig.getRecentFiles().size()) {
                // A long press shows the same menu as the title.
                ActivityMain.this.addClickListener.onClick(titleView);
                return true;
            } else return false;
        }
    }

    class DashBookAdapter extends RecyclerView.Adapter {

        /**
         * Each position is its own view type, so holders are not reused across positions.
         */
        public int getItemViewType(int position) {
            return position;
        }

        public int getItemCount() {
            return AppConfig.getRecentFiles().size() + 1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
            View itemView = LayoutInflater.from(ActivityMain.this).inflate(R.layout.web_dash_book, null);
            DashBookHolder itemHolder = new DashBookHolder(itemView);
            return itemHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder _holder, int position) {
            DashBookHolder holder = (DashBookHolder) _holder;

            holder.position = position;
            if (position < AppConfig.getRecentFiles().size()) {
                RecyclerView.LayoutParams rp = (RecyclerView.LayoutParams) holder.itemRoot.getLayoutParams();
                // Only the first item gets a 14 dp left margin.
                rp.leftMargin = position == 0 ? AppConfig.dpToPx(14) : 0;

                String filename = AppConfig.getRecentFiles().get(position);
                BookDatabase.BookRecord bi = BookDatabase.getBook(filename);
                holder.titleView.setText(AppConfig.displayText(resolveBookName(filename, bi)));
                loadCoverImage(holder.coverView, filename, bi, true, false, holder.nameView);
                holder.titleView.setTag(filename);
                holder.titleView.setOnClickListener(ActivityMain.this.addClickListener);
                holder.overflowButton.setTag(filename);
                holder.overflowButton.setOnClickListener(ActivityMain.this.addClickListener);
                holder.overflowButton.setVisibility(View.VISIBLE);
            } else {
                holder.titleView.setText("");
                holder.nameView.setVisibility(View.GONE);
                holder.coverView.setImageResource(R.drawable.add_book);
                holder.titleView.setOnClickListener(null);
                holder.overflowButton.setVisibility(View.GONE);
            }
        }
    }

    // --- Discovery Tab (发现) ---
    class DiscoveryHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        int position;
        SimpleDraweeView imageView;
        TextView titleView;
        TextView categoryView;
        TextView rankView;
        TextView splitView;
        View iconView;
        View itemRoot;

        public DiscoveryHolder(View itemView, int viewType) {
            super(itemView);
            itemRoot = itemView;
            titleView = itemView.findViewById(R.id.title);
            categoryView = itemRoot.findViewById(R.id.category);
            rankView = itemRoot.findViewById(R.id.rank);
            splitView = itemRoot.findViewById(R.id.split);
            rankView.setTypeface(AppConfig.getTypeface("ziti", 0));
            categoryView.setTypeface(AppConfig.getTypeface("ziti", 0));
            titleView.setTextColor(AppConfig.getTitleColor());

            imageView = itemRoot.findViewById(R.id.image);
            iconView = itemRoot.findViewById(R.id.iv);

            itemRoot.findViewById(R.id.padding).setVisibility(viewType == 0 ? View.VISIBLE : View.GONE);
            itemRoot.findViewById(R.id.padding).setBackgroundColor(DiscussHelper.getToolbarBackColor());
            itemRoot.findViewById(R.id.info).setBackgroundColor(DiscussHelper.getItemBackColor());

            itemRoot.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
            itemRoot.setOnClickListener(this);

            RoundingParams py1 = RoundingParams.fromCornersRadius(90).setRoundingMethod(RoundingParams.RoundingMethod.BITMAP_ONLY);
            imageView.getHierarchy().setRoundingParams(py1);
        }

        /**
         * Rows are laid out as link sites, then discovery sources, then bookmarks: with 10 sites
         * and 3 sources, row 11 is source 1 and row 14 is bookmark 1.
         */
        @Override
        public void onClick(View v) {
            int linkCount = S.getLinkSites().size();
            int discoveryCount = getDiscoveryCount();
            if (discoveryCount > 0 && position >= linkCount && position < linkCount + discoveryCount) {
                DiscoveryBean dBean = ActivityMain.this.discoveryList.get(position - linkCount);
                TS.openDiscoverySource(ActivityMain.this, dBean);
                return;
            }

            S.LinkSite webSite = position < linkCount ? S.getLinkSites().get(position) : null;
            String url = (webSite != null) ? webSite.url : S.getFavLinks()
                .get(position - linkCount - discoveryCount).url;
            if (url == null) return;
            String userAgent = (webSite != null) ? webSite.userAgent : null;
            if (userAgent == null) userAgent = S.getLinkUserAgent(url);

            // A site's special tip shows at most twice per site and 24 times overall.
            if ((webSite != null) && !FileUtils2.isEmpty(webSite.specialTip)
                && webSite.tipShowedTimes < 2 && AppConfig.tipShownCount < 24) {
                AppConfig.tipShownCount++;
                webSite.tipShowedTimes++;
                FileUtils2.showToast(ActivityMain.this, webSite.specialTip, 1);
            }

            // A primary site becomes the current site tag.
            if ((webSite != null) && webSite.primary()) AppConfig.currentSiteTag = webSite.siteTag;
            openWebPage(url, userAgent);
        }
    }

    class DiscoveryAdapter extends RecyclerView.Adapter {

        @Override
        public int getItemViewType(int position) {
            // Only the first row shows the top padding.
            return position == 0 ? 0 : 1;
        }

        @Override
        public int getItemCount() {
            // Without a site list only discovery sources are counted.
            int discoveryCount = getDiscoveryCount();
            return S.getLinkSites() == null ? discoveryCount
                : S.getLinkSites().size() + discoveryCount + S.getFavLinks().size();
        }

        @Override
        public DiscoveryHolder onCreateViewHolder(ViewGroup parent, int i) {
            View itemView = LayoutInflater.from(ActivityMain.this).inflate(R.layout.web_discovery_item, null);
            DiscoveryHolder itemHolder = new DiscoveryHolder(itemView, i);
            return itemHolder;
        }

        View.OnClickListener categoryClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                S.LinkSite site = (S.LinkSite) v.getTag();
                openWebPage(site.categoryUrl, site.userAgent);
            }
        };
        View.OnClickListener rankClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                S.LinkSite site = (S.LinkSite) v.getTag();
                openWebPage(site.rankUrl, site.userAgent);
            }
        };
        View.OnClickListener favDeleteListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final S.FavLink fav = (S.FavLink) v.getTag();
                // The bookmark's index is kept so undo reinserts it in place.
                final int pos = S.favLinkId(fav.url);
                S.deleteFavLink(fav.url);
                notifyDataSetChanged();
                Snackbar snackbar = Snackbar.make(baseView, Html.fromHtml("<font color=\"#ffffff\">"
                    + getString(R.string.yishanchu) + fav.name + "</font>"), Snackbar.LENGTH_LONG)
                    .setAction(R.string.chexiao, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            S.getFavLinks().add(pos, fav);
                            S.saveFavLinks();
                            notifyDataSetChanged();
                        }
                    });
                TextView tv = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                if (tv != null) tv.setLines(1);
                snackbar.setActionTextColor(Color.YELLOW).show();
            }
        };

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder _holder, int position) {
            DiscoveryHolder holder = (DiscoveryHolder) _holder;
            holder.position = position;
            int linkCount = S.getLinkSites().size();
            if (position < linkCount) {
                S.LinkSite webSite = S.getLinkSites().get(position);
                holder.titleView.setText(AppConfig.displayText(webSite.name()));
                holder.titleView.setTextSize(14.5f);

                String icon = webSite.icon;
                if (FileUtils2.isEmpty(icon)) holder.imageView.setImageURI(Uri.parse("asset:///cnweb2/webpage2.png"));
                else holder.imageView.setImageURI(Uri.parse("asset:///cnweb2/" + icon));

                holder.titleView.getLayoutParams().height = AppConfig.dpToPx(64);
                holder.iconView.setVisibility(View.GONE);

                holder.categoryView.setVisibility(FileUtils2.isEmpty(webSite.categoryUrl) ? View.GONE : View.VISIBLE);
                holder.categoryView.setTag(webSite);
                holder.categoryView.setOnClickListener(categoryClickListener);

                holder.rankView.setVisibility(FileUtils2.isEmpty(webSite.rankUrl) ? View.GONE : View.VISIBLE);
                holder.rankView.setTag(webSite);
                holder.rankView.setOnClickListener(rankClickListener);

                holder.splitView.setVisibility(FileUtils2.isEmpty(webSite.categoryUrl) || FileUtils2.isEmpty(webSite.rankUrl)
                    ? View.GONE : View.VISIBLE);
            } else {
                try {
                    int discoveryCount = getDiscoveryCount();
                    // Rows past the sites are sources while within their count, otherwise
                    // bookmarks.
                    if (discoveryCount > 0 && position < linkCount + discoveryCount) {
                        DiscoveryBean item = ActivityMain.this.discoveryList.get(position - linkCount);
                        holder.titleView.setText(item.getName());
                        holder.titleView.setTextSize(14.5f);
                        holder.imageView.setImageURI(Uri.parse("asset:///cnweb2/discovery.png"));
                        holder.titleView.getLayoutParams().height = AppConfig.dpToPx(64);
                        holder.iconView.setVisibility(View.GONE);

                        holder.categoryView.setVisibility(View.GONE);
                        holder.rankView.setVisibility(View.GONE);
                        holder.splitView.setVisibility(View.GONE);
                    } else {
                        int favPos = position - linkCount - discoveryCount;
                        holder.titleView.setText(S.getFavLinks().get(favPos).name);
                        holder.titleView.setTextSize(13f);
                        holder.imageView.setImageURI(Uri.parse("asset:///cnweb2/webpage.png"));
                        holder.titleView.getLayoutParams().height = AppConfig.dpToPx(44);
                        holder.iconView.setVisibility(View.VISIBLE);

                        holder.categoryView.setVisibility(View.GONE);
                        holder.rankView.setVisibility(View.GONE);
                        holder.splitView.setVisibility(View.GONE);

                        holder.iconView.setTag(S.getFavLinks().get(favPos));
                        holder.iconView.setOnClickListener(favDeleteListener);
                    }
                } catch (Exception e) {
                    AppConfig.logError(e);
                }
            }
        }
    }

    /**
     * Page fragments get their views from the live main screen.
     */
    public static class DashMainFragment extends BaseFragment {
        @Override
        public ViewGroup initView() {
            ViewGroup dash = ActivityMain.instance.getDashView(false);
            return dash;
        }
    }

    public static class DiscoveryMainFragment extends BaseFragment {
        @Override
        public ViewGroup initView() {
            ViewGroup discover = ActivityMain.instance.getDiscoveryView(false);
            return discover;
        }
    }

    public static class ShelfMainFragment extends BaseFragment {
        @Override
        public ViewGroup initView() {
            ViewGroup shelf = ActivityMain.instance.getShelfView(false);
            return shelf;
        }
    }

    private void loadShelfData() {
        AppConfig.loadShelves();
        loadFollowCounts();
    }

    private void checkStartupTasks() {
        // With the intro shown, setup waits for its result (request 3042, see onActivityResult).
        if (introPending) return;
        // The permission dialog does not hold back the rest of startup.
        checkPhonePermissions();
        initAfterPrivacy();
    }

    private void showSelectionBar() {
        setShelfVisible(true);
        updateShelfToolbar();
    }

    /** MSG_RESET_STATE: drops the selection and rebuilds the shelf from the database. */
    private void resetState() {
        selectedBooks.clear();
        setShelfVisible(false);
        if (contentLayout != null) setupShelf(false);
    }

    /** Searches every shelf for the key: the shelf manager lists the books found. */
    private void searchShelf(String key) {
        if (!FileUtils2.isEmpty(key)) openShelfManage(key);
    }

    /**
     * Static: asks the live main screen to redraw the account row.
     */
    public static void refreshAccount() {
        if (FileUtils2.isNull(instance)) return;
        instance.uiHandler.sendEmptyMessage(10232);
    }
}
