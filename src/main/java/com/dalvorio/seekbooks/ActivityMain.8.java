package com.dalvorio.seekbooks;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.dalvorio.WB.AboutAct;
import com.dalvorio.WB.DownloadTaskAsync;
import com.dalvorio.WB.DownloadTaskBrowser;
import com.dalvorio.WB.S;
import com.dalvorio.WB.SelectFileAct;
import com.dalvorio.WB.UserInfoAct;
import com.dalvorio.WB.WebCacheAct;
import com.dalvorio.components.PopupMenuHelper;
import com.dalvorio.components.SdCardAccess;
import com.dalvorio.components.ShelfImageView;
import com.dalvorio.discuss.DiscussHelper;
import com.dalvorio.discuss.source.source.SourceManagerLayout;
import com.dalvorio.seekbooks.wwutil.StoreWebView;
import com.dalvorio.source.MoonEngine;
import com.dalvorio.source.bean.BookSource;
import com.dalvorio.source.dao.SourceController;
import com.dalvorio.source.service.web.RequestCallback;
import com.dalvorio.source.service.web.ServiceControll;
import com.dalvorio.source.service.web.WebService;
import com.dalvorio.source.service.web.utils.ReturnData;
import com.dalvorio.source.utils.JsonUtils;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.brirator.aaa.AppConfig;
import com.brirator.aaa.BookBase;
import com.brirator.aaa.BookDatabase;
import com.brirator.aaa.ExposedApi;
import com.brirator.aaa.FileUtils2;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ActivityMain extends BaseActivity implements View.OnClickListener, ServiceControll {
    View baseView, dashboardView, webPanelView;
    AppBarLayout appBarLayout;
    public ViewGroup contentLayout;
    ViewGroup accountInfoLayout, accountLayout, discoveryTopView;
    TextView accountNameView, hintText, titleText, badgeTextSecondary;
    ImageView accountLevelView, logoImage, searchIcon, coverImage;
    public ShelfImageView accountPicView;
    public RecyclerView shelfList, shelfRecycler, shelfRecycler2, bottomRecycler;
    View contentBarView, loadingOverlay, recentIconView, recentTitleView;
    SwitchCompat webServiceSwitch;
    private BottomNavigationView bottomNav;
    private View menuButton;
    View shelfBarView;
    public StoreWebView storeWebView;
    ViewGroup emptyStateLayout;
    private View downloadBannerView, emptyStateView;
    DownloadTaskBrowser.CacheWebView browserWebView;
    int pendingCount, unreadCount;
    BookBase currentBookSource;
    S.WebBook currentWebBook;
    String currentBookPath;
    String currentUrl;
    PopupMenuHelper progressDialog;
    public boolean dragging, orderChanged;
    boolean bookLoaded, clearHistoryNext, introPending, shelfChanged, menuShown;
    HashMap<String, Integer> failedBooks, bookOrderMap;
    ArrayList<BookDatabase.BookRecord> selectedBooks = new ArrayList<BookDatabase.BookRecord>();
    ArrayList<String> pendingFiles, pendingBooks, pendingMoves;
    int itemWidth;
    int lastPosition = -1;
    final String primaryLabel;
    final String secondaryLabel;

    public Context connectContext;

    public static ActivityMain instance;

    public static final int REQUEST_SELECT_FOLDER = 3043, REQUEST_BOOK_OPEN = 3046, DEFAULT_SORT_MODE = 3;
    public static final int MSG_CHECK_SITES = 1012, REQUEST_CODE_LOGIN = 1013, MSG_LOAD_SITE = 1018, MSG_REFRESH_ITEM = 1022;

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
        setupShelf(false);
        returnData.setData("书籍移动成功");
        return returnData;
    }

    protected void openWebPage(String url, String userAgent) {
        if (!AppConfig.isNetworkAvailable()) {
            FileUtils2.showToast(this, AppConfig.localize("请先连接网络."));
            return;
        }
        initStoreWebView();
        webPanelView.setBackgroundColor(AppConfig.getPanelColor());
        appBarLayout.setExpanded(true, false);

        if (currentUrl == null) showDiscoveryPage(true);
        else currentUrl = null;

        loadingOverlay.setVisibility(View.VISIBLE);
        titleText.setVisibility(View.INVISIBLE);
        storeWebView.getSettings().setUserAgentString(userAgent);
        storeWebView.clearHistory();
        clearHistoryNext = true;
        storeWebView.loadUrl(url);
        updateFavIcon(url);
    }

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

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        AppConfig.logEvent("-main:onActivityResult");
        try {
            if (request == 3042) {
                AppConfig.logEvent("intro act result");
                introPending = false;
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
                Uri treeUri = data.getData();
                DocumentFile folder = DocumentFile.fromTreeUri(this, treeUri);
                if (folder.findFile("Android") != null || folder.findFile("LOST.DIR") != null) {
                    SdCardAccess.rememberSdUri(treeUri);
                    if (Build.VERSION.SDK_INT >= 19) {
                        getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    }
                } else {
                    // the picked folder is not a storage root, ask again
                    SelectFileAct.requestGrantSD(this);
                }
            }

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

        if (v == logoImage) {
            AppConfig.setNightMode(!AppConfig.isNightMode);
            AppConfig.themeChanged = true;
            applyTheme(true);
            DiscussHelper.notifyThemeChanged();
        }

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
                    new PopupMenuHelper.DialogBuilder(ActivityMain.this).m(getString(R.string.qingkongzujijinyd)).w("是", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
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
                    }).p("否", null).C();
                }
            }).showAsDropDown(-AppConfig.dpToPx(30), AppConfig.dpToPx(0));
        }

        if (v == coverImage) {
            AppConfig.recentShown = !AppConfig.recentShown;
            setTocVisible(true);
        }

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


    class BookItemHolder extends RecyclerView.ViewHolder {
        View itemView;

        public BookItemHolder(View view) {
            super(view);
            itemView = view;
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    class BookEntry {
        String filename;
        int columnIndex;
        int index;
        int chapterCount;
    }
}
