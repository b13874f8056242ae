package com.dalvorio.seekbooks;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityOptionsCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import com.dalvorio.WB.DownloadTask;
import com.dalvorio.WB.DownloadTaskBrowser;
import com.dalvorio.WB.IntroActivity;
import com.dalvorio.WB.S;
import com.dalvorio.WB.SelectFileAct;
import com.dalvorio.WB.WB;
import com.dalvorio.baseapplication.tablayout.TabLayout;
import com.dalvorio.components.ArchiveFile;
import com.dalvorio.components.ArchiveReader;
import com.dalvorio.components.ClearableEditText;
import com.dalvorio.components.PopupMenuHelper;
import com.dalvorio.discuss.DiscussHelper;
import com.dalvorio.seekbooks.wwutil.StoreWebView;
import com.dalvorio.source.service.web.ServiceControll;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.brirator.aaa.AppConfig;
import com.brirator.aaa.BookDatabase;
import com.brirator.aaa.FileUtils2;
import com.brirator.aaa.WebBook;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class ActivityMain extends BaseActivity implements View.OnClickListener, ServiceControll {

    public static final int REQUEST_CODE_ADD_BOOK = 3041;
    public static final int REQUEST_BOOK_OPEN = 3046;
    public static final int EXIT_DELAY = 4000;
    public static long exitTime;
    public static boolean isOpeningBook;
    public static final int TAB_SHELF = 1;
    // ---- File viewer / transition ----
    public static View transitionView;
    public static final int DEFAULT_SORT_MODE = 3;
    public static String lastOpenedFile;
    // ---- App startup / lifecycle ----
    public static ActivityMain instance;
    public static boolean isSplashShown;
    public static ActivityMain instanceAlt;
    public static final int MSG_SHOW_SHELF = 1010;
    public static final int MSG_CHECK_SITES = 1012;
    public static final int REQUEST_CODE_LOGIN = 1013;
    public static final int MSG_UPDATE_DONE = 10171;
    public static final int MSG_REFRESH_ITEM = 1022;
    public static final int REQUEST_CODE_BROWSE = 1023;
    public static final int REQUEST_CODE_TRANSFER = 10232;
    public static final int MSG_SHOW_DIALOG2 = 1030;
    public static final int MSG_UPDATE_DIALOG = 3030;
    private static boolean debugMode = AppConfig.debugMode;
    S.WebBook currentWebBook;
    TabLayout shelfTabs;
    View loadingOverlay;
    ImageView logoImage;
    public ViewPager mainPager2;
    // ---- Toolbar + bottom nav ----
    private Toolbar toolbar;
    ViewGroup accountInfoLayout;
    private View searchBar;
    public boolean dragging;
    public boolean pendingDataLoad;
    ImageView searchIcon;
    public boolean dataLoaded;
    ImageView themeIcon;
    boolean pendingRefresh;
    private BottomNavigationView bottomNav;
    int columnCount;
    int itemWidth;
    int shelfMode;
    long lastClickTime;
    ItemTouchHelper touchHelper;
    View emptyView;
    boolean isDragActive;
    PopupMenuHelper popupMenu;
    public ViewGroup headerLayout;
    boolean isItemDragged;
    public ViewGroup dashboardView;
    public ViewGroup contentLayout;
    public RecyclerView shelfRecycler;
    public RecyclerView shelfRecycler2;
    public RecyclerView shelfList;
    public RecyclerView bottomRecycler;
    public StoreWebView storeWebView;
    View headerView;
    boolean hasNewBooks;
    TextView titleText;
    boolean pendingTip;
    ImageView favIcon;
    // 0 = up to date, 1 = waiting for update, 2 = has new chapters
    public HashMap<String, Integer> updateStatusMap;
    String currentBookPath;
    HashMap<String, Integer> failedBooks;
    boolean listChanged;
    DownloadTaskBrowser.CacheWebView cacheWebView;
    DownloadTaskBrowser.CacheWebView backupWebView;
    boolean introShown;
    ArrayList<BookDatabase.BookRecord> selectedBooks = new ArrayList<>();
    final String dashTag;
    View.OnClickListener addClickListener;
    // ---- Book status tracking (used for update progress toasts) ----
    ArrayList<String> pendingBooks;
    ArrayList<String> pendingMoves;
    View.OnClickListener itemClickListener;
    SparseArray<RecyclerView> pageLists;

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

    public interface DeleteCallback {
        void afterDelete(boolean ok);
    }

    class BookFileInfo {
        String filename;
        int count;
        int start;
        int end;
    }

    // Single-item adapter holding the dashboard header; the holder is created once and reused
    class DashHeaderAdapter extends RecyclerView.Adapter {
        RecyclerView.ViewHolder headerHolder;

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            holder.setIsRecyclable(false);
            if (headerHolder == null) {
                headerHolder = holder;
                ActivityMain.this.initHeaderViews(((DashHeaderHolder) holder).baseView);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = headerHolder;
            if (holder != null) {
                return holder;
            }
            View view = LayoutInflater.from(ActivityMain.this).inflate(R.layout.main_dash_top, null);
            return new DashHeaderHolder(view);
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

    private boolean setupRecyclerView(int page, boolean force) {
        RecyclerView rv = pageLists.get(page);
        if (rv == null) return false;
        boolean isFirstTime = rv.getAdapter() == null;
        if (!isFirstTime && !force) return false;

        setShelfVisible(false);

        rv.setBackgroundColor(DiscussHelper.getItemBackColor());

        int screenWidth = AppConfig.getScreenWidth();
        int maxColumns;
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

        rv.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View child, RecyclerView parent, RecyclerView.State state) {
                int p = parent.getChildAdapterPosition(child);

                if (isGridStyle()) {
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
                    AppConfig.shelfScrollPosition = isGridStyle() ? ((GridLayoutManager)rv.getLayoutManager()).findFirstVisibleItemPosition() : ((LinearLayoutManager)rv.getLayoutManager()).findFirstVisibleItemPosition();
                }catch (Exception e) { AppConfig.logException(e); }
            }
        });

        // add drag callback
        touchHelper = new ItemTouchHelper(new ItemDragCallback());
        touchHelper.attachToRecyclerView(rv);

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
        if (AppConfig.shelfScrollPosition > 0 && AppConfig.shelfScrollPosition < bookAdapter.books.size())
            rv.getLayoutManager().scrollToPosition(AppConfig.shelfScrollPosition);

        return true;
    }

    private void initAfterPrivacy() {
        loadShelfData();
        initView();
        if (shouldShowIntro()) {
            AppConfig.firstRunTime = AppConfig.lastRunTime = System.currentTimeMillis();
            introShown = true;
            IntroActivity.start(this, 3042);
        }
        checkStartupTasks();
    }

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

    private void onChaptersLoaded(String backupFile, ArrayList<S.WebChapter> chapters, S.WebBook wb0, boolean showProgressDialog) {
        if (showProgressDialog) hideProgressDlg();
        wb0.site.working = false;
        int newChapters = 0;
        boolean changed = false;
        if (!FileUtils2.isEmptyList(chapters)) {
            String siteFpr = WebBook.readFileText(backupFile);
            if (!FileUtils2.isEmpty(siteFpr)) {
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
            updateStatusMap.put(backupFile, 2);
            addFollowUpdate(backupFile, newChapters);
            S.WebChapter chapter = chapters.get(chapters.size() - 1);
            int updated = newChapters > 0? newChapters: chapters.size();
            String str = (newChapters>0? "本次新增": "共") + updated + "章, 最新: ";
            msg = AppConfig.localize(str + chapter.name);
            showUpdateDialog(showProgressDialog, wb0, backupFile, msg);

        } else {
            updateStatusMap.put(backupFile, 0);
            if (pendingTip) {
                showUpdateDialog(showProgressDialog, wb0, backupFile, msg);
            }
        }
        onFollowUpdateStep(backupFile);
    }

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
                        AppConfig.localize((String) AppConfig.getUpdateRangeNames().get(AppConfig.updateRange) + "没有需要现在更新的书籍"));
            }
            return false;
        }

        shelfList.setTag(TAB_SHELF);

        S.resetSiteStates();
        pendingBooks.addAll(bookNames);

        int delaySeconds = 0;
        while (bookNames.size() > 0 && delaySeconds < AppConfig.maxUpdateTasks) {
            String b0 = bookNames.get(0);
            AppConfig.addUpdatingBook(b0);
            bookNames.remove(0);
            pendingBooks.remove(b0);

            uiHandler.sendMessageDelayed(uiHandler.obtainMessage(1020, b0), 200+delaySeconds*200);
            delaySeconds ++;

            hasNewBooks = true; pendingTip = false;
            updateStatusMap.put(b0, 1);
            refreshBookItem(b0);
        }
        return true;
    }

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
        dlg.setNeutralButton(filename.endsWith(".apk") ? "" : act.getString(R.string.add_to_shelf), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                WB.addToShelf(act, filename, null, null, true, true, null);
            }
        });
        dlg.setCancelable(false).show();
    }

    public static void openBook(Activity act, String bookFile) {
        openBookFile(act, bookFile, 0, true);
    }

    private void updateFavIcon(String uri) {
        currentBookPath = uri;
        favIcon.setImageResource(S.favLinkId(uri) != -1? R.drawable.ic_menu_star2:R.drawable.ic_menu_star);
    }

    private void exitActivity() {
        uiHandler.removeMessages(1005);
        finish();
        instance = instanceAlt;
    }

    public static void openBookFile(final Activity act, final String fileUrl, final int requestCode, boolean mode0) {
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

    private void applyTheme(boolean updateList) {
        AppConfig.setNightTheme(this, AppConfig.nightMode);
        // draw system bar backgrounds
        getWindow().addFlags(Integer.MIN_VALUE);
        getWindow().setStatusBarColor(DiscussHelper.getStatusBarBackColor());
        getWindow().setNavigationBarColor(-16777216);
        toolbar.setBackgroundColor(DiscussHelper.getToolbarBackColor());
        bottomNav.setBackgroundColor(DiscussHelper.getToolbarBackColor());
        searchBar.setBackgroundResource(AppConfig.nightMode ? R.drawable.background_home_tallbar_search_night
                : R.drawable.background_home_tallbar_search);
        searchIcon.setBackgroundResource(!AppConfig.nightMode ? R.drawable.background_home_tallbar_search
                : R.drawable.background_home_tallbar_search_night);
        themeIcon.setImageResource(AppConfig.nightMode ? R.drawable.toolbar_day : R.drawable.toolbar_night);
        if (updateList) {
            if (mainPager2 == null) {
                selectTab(AppConfig.currentTab);
            } else {
                if (dashboardView != null) {
                    dashboardView.setBackgroundColor(DiscussHelper.getItemBackColor());
                    dashboardView.findViewById(R.id.topLay).setBackgroundColor(DiscussHelper.getToolbarBackColor());
                    updateDashboard(false);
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

    public static void openBookText(Activity act, String bookFile, int requestCode) {
        if (!AppConfig.checkStoragePermission(instance, "请注意, 阅读书籍需要应用获取本地存储空间的权限以读取书籍信息, 是否进行权限设置?")) return;

        AppConfig.logTime("before open book:");
        AppConfig.saveOptions(false);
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
        if (AppConfig.useTransitions && transitionView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(act, transitionView, act.getString(R.string.transitions_name));
            intent.putExtra("hasActTrans", true);
            act.startActivityForResult(intent, requestCode, options.toBundle());

        } else {
            act.startActivityForResult(intent, requestCode);
        }
        if (!FileUtils2.isActivityClosed(ActivityMain.instance)) ActivityMain.instance.removeFollow(AppConfig.lastFile);
        AppConfig.addRecentFile(bookFile);
        isSplashShown = false;
    }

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

    private void openFilePicker() {
        Intent intent1 = new Intent(this, SelectFileAct.class);
        startActivityForResult(intent1, 101);
    }

    public void onTaskFinished(DownloadTask.Result r) {

        S.WebBook wb0 = r.taskBook;
        String siteFpr = r.siteTag;
        String backupFile = r.filename;

        wb0.site.last_url = r.final_url;
        if (FileUtils2.isEmpty(wb0.description) && !FileUtils2.isEmpty(r.description))
            wb0.description = r.description;

        ArrayList<S.WebChapter> chapters = (ArrayList<S.WebChapter>) S.getChapterList(r.html, wb0.site);

        AppConfig.log("doOnTaskFinish: " + wb0.name + " " + chapters.size());

        if (chapters.size() == 1 && chapters.get(0).name.equals("*url*") && !chapters.get(0).url.equals(r.url)) {
            updateBookChapters(backupFile, siteFpr, chapters.get(0).url, false, 0, r.showProgressDialog, wb0);
        } else {
            if (!S.sameChapterList(wb0.chapters, chapters)) {
                wb0.chapters.addAll(chapters);
            }
            chapters = wb0.chapters;

            // have next url?
            if (!FileUtils2.isEmpty(wb0.site.nextChapterTag)) {
                String url0 = r.url;
                wb0.loadedUrls.add(url0);
                String url = S.getNextChapterUrl(r.html, wb0.site, wb0.loadedUrls);

                if (!FileUtils2.isEmpty(url)) { //具有下一页，则追加更新
                    AppConfig.logCount("*hasNextChapterUrl: " + url, chapters.size());
                    updateBookChapters(backupFile, siteFpr, url, false, 0, r.showProgressDialog, wb0);
                    return;
                }

                S.deleteDuplicatedChapters(chapters);
            }

            onChaptersLoaded(backupFile, chapters, wb0, r.showProgressDialog);
        }
    }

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

    public void downloadHotBooks() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    AppConfig.log("start download hot books");
                    S.suggestFreeBooks = null;
                    FileUtils2.saveStreamToFile(FileUtils2.openUrlStream("http://downloads.example/downloader/freebooks.zip"), AppConfig.downloadFolder + "/freebooks.zip");
                    AppConfig.log("finish download hot books");
                    ArchiveFile archive = ArchiveFile.open(AppConfig.downloadFolder + "/freebooks.zip");
                    Iterator<ArchiveFile.Entry> iterator = archive.getEntries().iterator();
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
}
