package com.dalvorio.seekbooks;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import com.facebook.drawee.view.SimpleDraweeView;
import com.dalvorio.WB.AboutAct;
import com.dalvorio.WB.DownloadTask;
import com.dalvorio.WB.DownloadTaskAsync;
import com.dalvorio.WB.DownloadTaskBrowser;
import com.dalvorio.WB.S;
import com.dalvorio.WB.WB;
import com.dalvorio.WB.WebSearchAct;
import com.dalvorio.baseapplication.refreshlayout.PullRefreshLayout;
import com.dalvorio.components.PopupMenuHelper;
import com.dalvorio.components.ShelfImageView;
import com.dalvorio.discuss.TS;
import com.dalvorio.seekbooks.wwutil.StoreWebView;
import com.dalvorio.source.bean.DiscoveryBean;
import com.dalvorio.source.service.web.ServiceControll;
import com.brirator.aaa.AppConfig;
import com.brirator.aaa.BookDatabase;
import com.brirator.aaa.FileUtils2;
import com.brirator.aaa.WebBook;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ActivityMain extends BaseActivity  implements View.OnClickListener, ServiceControll {
    public static final int REQUEST_SELECT_BOOK = 3042;
    public static final int REQUEST_SELECT_FOLDER = 3043;
    public static final int REQUEST_CODE_PICK = 3044;
    public static final int EXIT_DELAY = 4000;
    public static long lastActiveTime;
    public static int pendingCode;
    public static final int DEFAULT_INDEX = 0;
    public static String lastOpenedFile;
    public static ActivityMain instance;
    public static ActivityMain instanceAlt;
    public static boolean isRunning;
    public static final int MSG_SHOW_DIALOG = 1014;
    public static final int MSG_REFRESH_COVERS = 1015;
    public static final int REQUEST_CODE_TRANSFER = 10232;
    S.WebBook currentWebBook;
    ArrayList<S.WebChapter> chapterList;
    boolean browserFallbackUsed;
    View overlayView;
    View emptyView, shelfBarView, recentTitleView, recentIconView;
    public ShelfImageView accountPicView;
    public ViewPager mainPager2;
    ImageView logoImage;
    private View baseView, contentBarView, footerView;
    public boolean dragging;
    public boolean editMode;
    ImageView accountLevelView, menuIcon;
    String currentBookPath;
    String currentSite;
    View emptyStateView, menuButton;
    public RecyclerView shelfRecycler2, shelfList, bottomRecycler;
    ProgressDialog progressDialog2;
    List<DiscoveryBean> discoveryList;
    public StoreWebView storeWebView;
    ViewGroup emptyStateLayout, adLayout;
    boolean webLoaded;
    public HashMap<String, Integer> shelfPositions;
    String pendingUrl;
    DownloadTaskBrowser.CacheWebView cacheWebView, browserWebView;
    HashMap<String, Integer> bookOrderMap;
    /**
     * -1 means no selection.
     */
    int selectedIndex = -1;
    int scrollPosition = -1;
    final String pageTag;
    ArrayList<String> historyList;
    SparseArray<PullRefreshLayout> refreshLayouts;

    public interface SiteSelectListener {
        void afterSelect(String sourceName, String url);
    }

    /**
     * Both fetchBookInfo and fetchChapterList call this when they finish, and they can finish in
     * either order. The guard lets only the second caller proceed, once both the book info and the
     * chapter list are present and the progress dialog still exists.
     */
    private void openLoadedBook(final S.BookSite site, final String bookId, final String chapterUrl, final String toShelf) {
        if (currentWebBook == null || chapterList == null || progressDialog2 == null) return;
        currentWebBook.chapters = chapterList;
        // Clearing the list makes any later call return at the guard, so the book is opened only
        // once per load.
        chapterList = null;
        // This replaces the final URL set by fetchBookInfo with the chapter page URL for this id.
        currentWebBook.url = site.chapterPageUrl.replace("%id", bookId);
        currentWebBook.sources.add(currentWebBook);
        hideProgressDlg();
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
                                    for (int i = 0; i < currentWebBook.chapters.size(); i++) {
                                        if (isSameChapterUrl(currentWebBook.chapters.get(i).url, chapterUrl)) {
                                            // The first matching chapter index is saved as the
                                            // starting position under the lower-cased path, for
                                            // example index 5 gives "5@0#0:0%". If no chapter
                                            // matches, nothing is written.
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
     * Another main instance that is showing the store web page on tab 1 is reused, but only while
     * no reader or search screen is open. Otherwise this instance switches to tab 1 with the path
     * remembered.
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

    private void handleActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        instance = this;
        AppConfig.saveState();
        System.gc();

        AppConfig.forceRebootToMain = false;
        // The flag is persisted with commit() so that a restart right after this sees it already
        // cleared.
        getSharedPreferences("options1002", 0).edit().putBoolean("forceRebootToMain", AppConfig.forceRebootToMain).commit();
        dragging = true;
        if (AppConfig.needRefreshShelf) {
            AppConfig.needRefreshShelf = false;
            applyTheme(true);
        } else if (mainPager2 == null) {
            selectTab(AppConfig.currentTab);
        } else if (requestCode != 101 && requestCode != 102) {
            if (AppConfig.showDiscovery && (AppConfig.currentTab == 3) && (shelfRecycler2 != null) && (adapterOf(shelfRecycler2) == null)) {
                setTocVisible(false);
            } else if (!AppConfig.lastOpenedPath.equals(lastOpenedFile)) {
                refreshAdapter(shelfRecycler2);
            }
            refreshAdapter(shelfList);
        }

        if (!AccountPayManager.isFreeTrialOver()) {
            AboutAct.showRateTip(this, false, S.promoPicRate);
        }

        if (AccountPayManager.isAccountLoaded()) {
            fetchNewMessage();
        }
    }

    /**
     * Resets all per-load state before two parallel downloads start: book info now and the chapter
     * page 100 ms later. When both pages are the same URL, only the book info is fetched, and its
     * HTML also supplies the chapter list.
     */
    private void loadBookFromSite(final S.BookSite site, String bookId, final String chapterUrl, final String toShelf) {
        currentWebBook = null;
        chapterList = null;
        browserFallbackUsed = false;
        bookOrderMap = new HashMap<>();
        // Sites that build their table of contents with JavaScript get two separate WebViews, so
        // the two pages can load at the same time. A TOCDelay of zero or less falls back to 200.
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
        // The query suffix is removed before the id is put into the "%id" URL templates.
        bookId = bookId.replace("?ADTAG=xysb", "");
        final String b = bookId;
        fetchBookInfo(site, b, chapterUrl, toShelf);
        if (!site.chapterPageUrl.equals(site.bookPageUrl)) {
            uiHandler.postDelayed(new Runnable() {
                public void run() {
                    fetchChapterList(site, b, chapterUrl, toShelf);
                }
            }, 100);
        }
    }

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
                // Results are dropped once the dialog is gone, because openLoadedBook needs the
                // dialog too.
                if (progressDialog2 == null) return;
                site.last_url = result.final_url;
                if (site.firstExecute) {
                    site.firstExecute = false;
                }
                chapterList = S.getChapterList(result.html, site);
                if (chapterList.size() != 0) {
                    openLoadedBook(site, bookId, chapterUrl, toShelf);
                } else if (!browserFallbackUsed) {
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
        DownloadTask.download(cacheB, result, new String[]{url, null, site.userAgent});
    }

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
                currentWebBook = S.getBookInfo(result.html, site, site.bookTags, false, true);
                // The URL after redirects is kept; openLoadedBook later overwrites it with the
                // chapter page URL.
                currentWebBook.url = result.final_url;
                if (S.isBookOk(site, currentWebBook, false)) {
                    // When one page holds both the info and the chapters, an empty list fails
                    // right away instead of waiting for a second download.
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
     * When startUpdate reports work, this waits 50 ms before stopping every pull-to-refresh
     * spinner, then redraws the views 300 ms later.
     */
    private void refreshPullLayouts() {
        boolean anyUpdating = startUpdate(true);
        int delay = anyUpdating ? 50 : 0;

        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                int i = 0;
                while (i < refreshLayouts.size()) {
                    // SparseArray keys can have gaps, so entries are reached through keyAt rather
                    // than by index.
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
     * Returns false when this activity is leaving or has handed the launch to another screen, and
     * true when normal startup should go on. Any exception is logged and counts as true.
     */
    private boolean handleLaunchIntent() {
        try {
            Bundle bundle = getIntent().getExtras();
            currentSite = null;
            if (bundle != null) {
                String s = bundle.getString("bookSearch");
                if (s != null) WB.doWebSearch(this, s);
            }

            isRunning = false;
            if (AppConfig.forceRebootToMain || FileUtils2.isNull(ActivityTxt.instance) || getIntent().getDataString() != null ||
                    (bundle != null && bundle.containsKey("bookFile"))) {
                // Widget and notification launches only record the book in currentSite and exit.
                if (!AppConfig.forceRebootToMain && bundle != null && bundle.containsKey("bookFile") && (bundle.getBoolean("fromWidget") || bundle.getBoolean("fromNotification"))) {
                    String file = bundle.getString("bookFile");
                    AppConfig.debugLog("------------>extras bookFile:" + file);
                    currentSite = file;
                    exitActivity();
                    return false;
                }

                // The checks on a VIEW intent run in this order: a supported file is opened or
                // imported, a "://" address opens in a web view, and any other non-empty value is
                // recorded in currentSite.
                if (!AppConfig.forceRebootToMain && "android.intent.action.VIEW".equals(getIntent().getAction())) {
                    String dataFile = getIntentFilePath();
                    AppConfig.debugLog("===============>datafile: " + dataFile);
                    if (dataFile != null && AppConfig.isSupportedFile(dataFile)) {
                        if (AppConfig.isDataFile(dataFile)) {
                            openDataFile(dataFile);
                        } else {
                            AppConfig.importFile(this, dataFile, null, null);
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
                    if (dataFile != null && (!FileUtils2.isNull(instanceAlt) || !FileUtils2.isNull(ActivityTxt.instance))) {
                        exitActivity();
                        return false;
                    }
                }

                if (AppConfig.forceRebootToMain) {
                    AppConfig.forceRebootToMain = false;
                    // commit() writes synchronously, so the cleared flag is on disk before the tab
                    // is shown.
                    getSharedPreferences("options1002", MODE_PRIVATE).edit().putBoolean("forceRebootToMain", AppConfig.forceRebootToMain).commit();
                    selectTab(AppConfig.currentTab);
                } else {
                    isRunning = FileUtils2.isNotEmpty(AppConfig.lastTxtPath) && (ActivityTxt.instance == null);
                    // The last book is reopened only when a restore is pending and skipRestore is
                    // off. Otherwise the saved tab is shown.
                    if ((AppConfig.skipRestore) || (!isRunning && !AppConfig.pendingLaunch && !AppConfig.recoveryPending) ||
                            (AppConfig.lastOpenedPath.indexOf("?") == -1 && !FileUtils2.isNotEmpty(AppConfig.lastOpenedPath))) {
                        selectTab(AppConfig.currentTab);
                    } else {
                        AppConfig.pendingLaunch = false;
                        currentSite = AppConfig.lastOpenedPath;
                        if (isRunning) {
                            // the text activity was killed while paused without being destroyed
                            AppConfig.logWarning("===============ActTxt killed by system when paused, no destroyed executed, should restore it==============", true);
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
            AppConfig.logError(e);
        }
        return true;
    }

    public static void refreshStoreIfShown() {
        if (FileUtils2.isNull(instance)) return;
        if (instance.storeWebView != null && instance.emptyStateLayout != null && instance.emptyStateLayout.getVisibility() == View.VISIBLE) {
            instance.resetWebView();
            return;
        }
    }

    /**
     * getHeight() still returns the height from the last layout right after GONE. The web view
     * slides up from that offset while the bar slides out upward, both over 200 ms.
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
     * Books starting with "#" use their record's cover only when it is an http URL, otherwise a
     * bundled resource. Other books try the stored cover and then the default. Any failure is
     * logged and leaves the image as it was.
     */
    private void loadCoverImage(SimpleDraweeView img, String book, BookDatabase.BookRecord bi, boolean ad, boolean coverUrl, TextView textView) {
        try {
            String url;
            if (book.startsWith("#")) {
                textView.setVisibility(View.GONE);
                if (bi != null && bi.coverUrl != null && bi.coverUrl.toLowerCase().startsWith("http"))
                    img.setImageURI(bi.coverUrl);
                else img.setImageURI(Uri.parse("res:///2131623942"));
            } else {
                url = coverUrl ? AppConfig.getCoverPath(book) : null;
                if (FileUtils2.isEmpty(url)) url = AppConfig.getDefaultCoverPath(book);

                if (textView != null) {
                    // A resource-name cover, which is neither a file path nor http, is a generic
                    // one, so the book name is shown over it.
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
     * The book file holds the current source, and ".sources" in the book folder lists all of them.
     * An entry that contains "*" + current + "#" is the one in use.
     */
    public static void showSourceSelectDialog(final Activity act, final Handler actHandler, final String bookPath, final SiteSelectListener selectSource) {
        String f = WebBook.readFileText(bookPath);
        final String B = f;
        String bookFolder = FileUtils2.getBookFolder(bookPath);
        String f2 = WebBook.readFileText(bookFolder + "/.sources");
        final ArrayList<String> sourceList = FileUtils2.listNames(f2);

        // Walking backwards lets entries be removed without skipping the next one. "$$" entries
        // are checked by tag, and the others by site name.
        for (int i = sourceList.size() - 1; i >= 0; i--) {
            boolean isOK = false;
            try {
                String s = WebBook.getSourceName(sourceList.get(i));
                if (s.startsWith("$$")) isOK = TS.getSource(WebBook.getSourceTag(sourceList.get(i))) != null;
                else isOK = S.getSite(s) != null;
            } catch (Exception e) {
                AppConfig.logError(e);
            }
            if (!isOK) sourceList.remove(i);
        }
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
                // Every entry must contain "*", otherwise substring throws.
                String n = s.substring(0, s.indexOf("*"));
                names[i] = n;
                File dir = new File(bookFolder + "/" + (s.contains("$$") ? "$$" : "") + n);
                int errPageCount = 0;
                if (dir.isDirectory()) {
                    File[] fs = dir.listFiles();
                    if (fs != null) {
                        // Files starting with "##" in a source's folder are counted and shown next
                        // to its name.
                        for (File f3 : fs)
                            if (f3.getName().startsWith("##")) errPageCount++;
                    }
                }
                if (errPageCount > 0) names[i] = Html.fromHtml(n + FileUtils2.appendSuffix(" (" + errPageCount + ")", false));

                if (s.contains("*" + B + "#")) {
                    selectedId = i;
                }
            }

            // The preselected row does not set pendingCode, so pressing OK without touching the
            // list does nothing. Picking the source already in use shows the invalid-source toast.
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
     * The static instances are cleared so static helpers such as refreshStoreIfShown stop reaching
     * this activity after exit.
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

    private boolean isSameChapterUrl(String url, String url2) {
        if (url.equals(url2)) return true;
        if (url2.startsWith(url) && url2.length() > url.length()) {
            // a following digit means a different chapter number
            char b = url2.charAt(url.length());
            return !((b >= '0') && (b <= '9'));
        }
        if (url.endsWith("/")) url = url.substring(0, url.length() - 1);
        if (url2.endsWith("/")) url2 = url2.substring(0, url2.length() - 1);
        // compare the last two path segments
        int i = url.lastIndexOf("/");
        // Step back to the second-to-last slash. A URL with fewer than two slashes past index 0
        // leaves its segment null, and then it never matches.
        if (i > 0) i = url.lastIndexOf("/", i - 1);
        String a = null, b = null;
        if (i > 0) a = url.substring(i);
        i = url2.lastIndexOf("/");
        if (i > 0) i = url2.lastIndexOf("/", i - 1);
        if (i > 0) b = url2.substring(i);
        return a != null && a.equals(b);
    }
}
