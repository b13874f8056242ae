package com.dalvorio.seekbooks;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.ClipboardManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.android.arouter.launcher.ARouter;
import com.dalvorio.WB.DownloadTask;
import com.dalvorio.WB.DownloadTaskBrowser;
import com.dalvorio.WB.S;
import com.dalvorio.WB.WB;
import com.dalvorio.WB.WebSitesAct;
import com.dalvorio.baseapplication.DensityUtil;
import com.dalvorio.baseapplication.zhou.ZhouBase;
import com.dalvorio.components.ShelfImageView;
import com.dalvorio.components.DialogBuilder;
import com.dalvorio.discuss.ForumMainFragment;
import com.dalvorio.discuss.TS;
import com.dalvorio.discuss.config.DataConfig;
import com.dalvorio.discuss.tools.StringTools;
import com.dalvorio.seekbooks.wwutil.StoreWebView;
import com.dalvorio.source.bean.DiscoveryBean;
import com.dalvorio.source.manager.DiscoveryModel;
import com.dalvorio.source.service.web.ServiceControll;
import com.dalvorio.source.service.web.WebService;
import com.dalvorio.source.service.web.event.WebServicerBookEvent;
import com.dalvorio.source.service.web.event.WebServicerEvent;
import com.dalvorio.source.service.web.response.BooksAndBookShelfs;
import com.dalvorio.source.service.web.utils.ReturnData;
import com.dalvorio.source.yuedu3.FileUtils;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.brirator.aaa.gy;
import com.brirator.aaa.h43;
import com.brirator.aaa.ly;
import com.brirator.aaa.my;
import com.brirator.aaa.py;
import com.brirator.aaa.AppConfig;
import com.brirator.aaa.BookDatabase;
import com.brirator.core.BookFileInfo;
import com.brirator.aaa.FileUtils2;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import stub.app.loader.AppInit;

public class ActivityMain extends BaseActivity
        implements View.OnClickListener, ServiceControll {

    public static ActivityMain instance, instanceAlt;
    public Context connectContext;
    public static final int EXIT_DELAY=4*1000;
    public static long exitTime = 0;
    private BottomNavigationView bottomNav;

    public static final int MSG_UPDATE_DONE = 10171;
    public static final int REQUEST_CODE_B = 10222;
    public static final int REQUEST_CODE_BROWSE = 1023;
    public static final int MSG_SHOW_DIALOG2 = 1030;
    public static final int MSG_UPDATE_DIALOG = 3030;
    public static final int MSG_REFRESH_SHELF = 1005;

    public static boolean isOpeningBook;
    SwitchCompat webServiceSwitch;
    public ViewPager mainPager2;
    public ShelfImageView accountPicView;
    ImageView accountLevelView, searchIcon, logoImage;
    TextView accountNameView, hintText;
    TextView badgeText;
    TextView titleText;
    private View emptyStateView, emptyView2, downloadBannerView;
    ViewGroup adLayout;

    int currentTab;

    private Toolbar toolbar;
    private View dashView;
    private View footerView;
    public RecyclerView shelfRecycler2, bottomRecycler;
    View.OnClickListener addClickListener, itemClickListener;
    public static final int REQUEST_CODE_F = 3040;
    AppBarLayout appBarLayout;
    boolean hotBooksShown;
    LayoutInflater layoutInflater;
    public boolean bookshelfReady,dragging;
    public static long lastActiveTime;
    ForumMainFragment forumFragment;
    public StoreWebView storeWebView;
    ItemTouchHelper touchHelper;
    View baseView;
    private View menuButton;
    long lastClickTime;
    boolean isRefreshing;
    boolean hasNewBooks;
    ArrayList<String> pendingBooks, pendingMoves;
    HashMap<String, Integer> bookOrderMap;
    List<DiscoveryBean> discoveryList;
    DialogBuilder activeDialog;

    S.WebBook currentWebBook;
    public HashMap<String, Integer> bookStatusMap;
    String currentUrl;

    final String appDataDir;
    public boolean pendingDataLoad;

    class DashTopAdapter extends RecyclerView.Adapter {

        RecyclerView.ViewHolder cachedHolder;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int layoutType) {
            // Every call returns the same holder once one exists, so this one-item header is
            // inflated once and then reused.
            if (cachedHolder != null) return cachedHolder;
            else {
                View layout = LayoutInflater.from(ActivityMain.this).inflate(R.layout.main_dash_top, null);
                return new BookItemHolder(layout);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
            // The header holder is kept out of the recycle pool, and initHeaderViews runs only on
            // its first bind. Later binds leave the views alone.
            holder.setIsRecyclable(false);
            if (cachedHolder == null) {
                cachedHolder = holder;
                initHeaderViews(((BookItemHolder)holder).rootView);
            }
        }

        @Override
        public int getItemCount() { return 1; }
        @Override
        public int getItemViewType(int pos) { return 0; }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate; keep this order.
        AppInit.init(this);
        super.onCreate(savedInstanceState);
        // Registration lets webServicerEventChange receive web service events on the main thread.
        EventBus.getDefault().register(this);
        setContentView(R.layout.activity_main);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        dashView = findViewById(R.id.signLay);
        dashView.setVisibility(View.GONE);
        footerView = findViewById(R.id.iv_main_sing);
        // The search tip text is set only while the launch count is 0, 1 or 2.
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
                // True only at offset 0, meaning the app bar is fully expanded.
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
        // Nav items 0 and 1 get 2 dp padding and item 3 gets 1 dp. Item 2 is left unchanged.
        setNavIconPadding(0,AppConfig.dpToPx(2.0F));
        setNavIconPadding(1,AppConfig.dpToPx(2.0F));
        setNavIconPadding(3,AppConfig.dpToPx(1.0F));

        initWindow();

    }

    @Override
    protected void onDestroy() {
        // Main-screen state is cleared before super.onDestroy.
        WB.clearCache();
        AppConfig.log("-main:onDestroy");
        AppConfig.mainCache = null;
        AppConfig.mainState = null;
        AppConfig.mainRunning = false;

        super.onDestroy();

    }

    @Override
    public boolean onKeyUp(int keyCode, android.view.KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {

            try {
                // Back first closes the shelf view on tab 0, or steps back through web history on
                // tab 1. Only when neither applies does it reach the exit check.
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
        // The collapsed state is saved before saveOptions runs, so it is stored with the other
        // options.
        if (appBarLayout != null)
            AppConfig.appBarCollapsed = isAppBarCollapsed();

        AppConfig.mainActive = false;
        AppConfig.mainVisible = false;
        AppConfig.saveOptions(this);

        isOpeningBook = true;
        super.onPause();

        // Runs after super.onPause.
        AppConfig.setRunning(false);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        AppConfig.log("-main:onPostCreate");
        super.onPostCreate(savedInstanceState);

    }



    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 200 is handled. After saving the current time, if hot books cannot be
        // shown yet, message 1019 retries after 500 ms.
        if (requestCode == 200) {
            FileUtils2.saveText(AppConfig.getPermissionStampFile(), System.currentTimeMillis() + "");
            if (!tryShowHotBooks()) uiHandler.sendEmptyMessageDelayed(1019, 500L);
        }
    }


    @Override
    public void onResume() {
        AppConfig.log("-main:onResume");
        super.onResume();

        // The load is flagged on every resume, but the setup runs here only once the bookshelf is
        // ready.
        pendingDataLoad = true;
        if (bookshelfReady) onStartupSetup();

    }


    @Override
    protected void onStart() {
        AppConfig.log("-main:onStart");
        super.onStart();
        setRequestedOrientation(13);

    }



    public void refreshAdapter(RecyclerView rv) {
        // A missing view or adapter is a no-op, and refresh errors are only logged.
        if (rv == null || rv.getAdapter() == null) return;
        try {
            rv.getAdapter().notifyDataSetChanged();
        } catch (Exception e) {
            AppConfig.error(e);
        }
    }

    protected void initWindow() {
        AppConfig.logEvent("-main:onCreate");
        // The previous instance is kept in instanceAlt before this activity replaces it.
        instanceAlt = instance;
        instance = this;
        AppConfig.setMainActivity(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        if (Build.VERSION.SDK_INT >= 21) {
            AppConfig.initStatusBar(this);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }

        dragging = true;

        initAndCheckIntro();

        // The window-attach callback is registered only on API 28 and above.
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


    @Override
    @h43
    public ReturnData saveFile(WebServicerBookEvent msg) {
        ReturnData result = new ReturnData();
        // An empty shelf name is rejected before any file is copied.
        if (!StringTools.isNotEmpty(msg.getFavorite())) {
            result.setErrorMsg("书架名称无效");
            return result;
        }
        //判断是否存在书架
        AppConfig.ensureShelf(msg.getFavorite());
        //转移文件
        File fcaChe = new File(msg.getCachePath());
        // Only the last path segment of the supplied name is used, so the copy always lands
        // directly in bookFolder.
        File fTo = new File(AppConfig.bookFolder + File.separator + new File(msg.getFileName()).getName());
        FileUtils.INSTANCE.createFileIfNotExist(fTo);
        // The copy happens before the type and duplicate checks, so those error results still
        // leave the copied file in place.
        FileUtils.INSTANCE.copy(fcaChe, fTo);
        //判断图书数据库是否存在该书
        int dot = msg.getFileName().lastIndexOf(".");
        String bookName = dot >= 0 ? msg.getFileName().substring(0, dot) : msg.getFileName();
        if (AppConfig.isSupportedFile(msg.getFileName())) {
            BookDatabase.BookRecord book = BookDatabase.findBook(bookName);
            if (book != null) {
                // If the same book is in another shelf, it is moved, and this is reported as data
                // rather than as an error.
                if (!book.favorite.equals(msg.getFavorite())) {
                    book.favorite = msg.getFavorite();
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

    @Override
    @h43
    public ReturnData shelfBook() {
        ReturnData returnData = new ReturnData();
        List<BooksAndBookShelfs> data = new ArrayList<>();
        // Returns one entry per shelf in getShelfNames order, with each record's cover path filled
        // in.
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


    public void showUserInfo() {
        if (accountPicView == null) return;


        py mGenericPlaceholderBuilder = py.a();


        // The border is 1 dp when an account is loaded and 3 dp otherwise.
        mGenericPlaceholderBuilder.o( 0xAAAAAAAA,AppConfig.dpToPx(AccountPayManager.isAccountLoaded() ? 1.0F : 3.0F));
        ly hierarchy = my.u(getResources())
                .Z(mGenericPlaceholderBuilder)
                .B(500)
                .a();

        accountPicView.setHierarchy(hierarchy);



        if (AccountPayManager.isAccountLoaded()) {
            accountPicView.setTag(1);
            accountNameView.setText(AccountPayManager.getUserInfo2().getPetName());
            accountLevelView.setVisibility(View.VISIBLE);
            // The user's grade is used as an index into levelImgs, so it must stay within that
            // array.
            accountLevelView.setImageResource(DataConfig.levelImgs[AccountPayManager.getUserInfo2().getUserAchie().getGrade()]);

            if (AccountPayManager.getUserInfo2().getHeadPic() != null) {
                accountPicView.setImageURI(AccountPayManager.getUserInfo2().getHeadPic());
                // A cached avatar file is drawn when present. Otherwise it is downloaded in the
                // background and only appears on a later call.
                if (FileUtils2.exists(AccountPayManager.getAvatarPath())) {
                    try {

                        if (accountPicView.getHierarchy() != null)
                            accountPicView.getHierarchy().A(AppConfig.loadDrawable(new File(AccountPayManager.getAvatarPath()), 1, 0), gy.c.FIT_XY);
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



    @Subscribe(threadMode = ThreadMode.MAIN)
    public void webServicerEventChange(WebServicerEvent event) {
        if(connectContext==null){
            // Falls back to this activity when no context has been set.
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
            // The switch is unchecked only if it is currently checked, so it matches the stopped
            // service.
            if (webServiceSwitch.isChecked()) webServiceSwitch.setChecked(false);
            DensityUtil.showToastText(connectContext,"服务已经关闭");
        }
    }


    public void updateBookChapters(final String filename, final String flag,
                                   String url, boolean onlineSearchDepth, int followDepth,
                                   final boolean showProgressDialog, S.WebBook refBook) {

        BookFileInfo book = new BookFileInfo(filename, true);
        S.WebBook web = (refBook == null) ? new S.WebBook() : refBook;
        web.name = book.getName();
        web.author = book.getAuthor();
        web.description = book.description;
        web.url = url;

        String siteTag = (flag != null) ? flag : BookFileInfo.getSiteTag(filename);


        // Tags starting with "$$" go to fetchBookInfo before the S.inited check, so they are
        // handled even when the site list is not ready.
        if (siteTag.startsWith("$$")) {
            fetchBookInfo(filename, siteTag, web, showProgressDialog);
            return;
        }

        // Returning here leaves bookStatusMap and the follow sequence untouched for this file.
        if (!S.inited) return;


        // An explicit url takes precedence. Otherwise the url is read from the book's stored
        // metadata for this site tag.
        String bookUrl = (url == null) ? WB.getWebBookMeta(filename, siteTag, 0) : url;

        final S.BookSite site = S.getSite(siteTag, true);

        if (site != null && !FileUtils2.isEmpty(bookUrl)) {
            AppConfig.log("doFollowTask: " + FileUtils2.getOnlyFilename(filename));

            // Status 1 marks this file as updating. Both failure paths below reset it to 0.
            bookStatusMap.put(filename, 1);

            if (site != null)
                site.working = true;

            site.firstExecute = onlineSearchDepth;

            // The filename is added at most once.
            if (!pendingMoves.contains(filename)) pendingMoves.add(filename);


            web.site = site;
            // Download arguments: [0] is the book url, [1] is always null here, and [2] is the
            // site's user agent.
            final String[] newArg = new String[3];
            newArg[0] = bookUrl;
            newArg[1] = null;
            newArg[2] = site.userAgent;

            final S.WebBook fweb = web;



            if (showProgressDialog) createProgressDlg(site.name() + "·" + FileUtils2.getOnlyFilename(filename), getString(R.string.zhengzaigengxinzhangjieliebiao));

            final DownloadTask.Result arg = new DownloadTask.Result();
            arg.callback = new DownloadTaskCallback(ActivityMain.this, fweb, filename, flag, book, showProgressDialog);

            // A browser view is created only for sites whose contents need JavaScript. Its timeout
            // is 10000 ms, and its delay comes from the site's TOCDelay.
            DownloadTaskBrowser.CacheWebView cwv = (site.javascriptTOC) ? DownloadTaskBrowser.createDownloadWebView() : null;
            if (cwv != null) {
                cwv.delayed = site.TOCDelay;
                cwv.timeout = 10000;
            }
            DownloadTask.download(cwv, arg, false, followDepth, newArg);
        } else {
            // The invalid-source toast appears only when no site was found and hasNewBooks is
            // false. An empty url with a valid site fails silently.
            if (site == null && !hasNewBooks)
                FileUtils2.showToast(ActivityMain.this, getString(R.string.wuxiaoshuyuan) + ": " + BookFileInfo.getSiteName(siteTag));

            bookStatusMap.put(filename, 0);
            // Even on failure the next follow step runs, so one bad book does not halt the
            // sequence.
            onFollowUpdateStep(filename);
        }
    }


    /**
     * mainTab is stored before the inflater check, so a tab chosen before views exist is still
     * remembered. Values outside 0 to 3 build nothing.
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


    public void loadDiscoverySources() {


        TS.getSelectDiscoverySources(new DiscoveryModel.DiscoveryListener() {
            @Override
            public void onError(String errorMessage) {
                // Setting the list to null makes the next successful load count as changed.
                discoveryList =null;
            }

            @Override
            public void onSuccess(List<DiscoveryBean> discoveryBeanList) {
                // The list counts as changed if there was no previous list, the size differs, or
                // any name differs at the same position. So [A,B] followed by [B,A] counts as
                // changed.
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
                // The new list is always stored, but the adapter is refreshed only when something
                // changed.
                discoveryList = discoveryBeanList;
                if (changed){
                    refreshAdapter(bottomRecycler);
                }
            }
        });


    }

    /**
     * Mirrors the failure branch of updateBookChapters. It clears the site's working flag, closes
     * the dialog only if one was shown, sets status 0, and advances the follow sequence.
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
                            // Iterating backwards keeps the indices still to be visited valid
                            // while entries are removed. The list is saved once, after the loop.
                            for (int i = AppConfig.getRecentFiles().size() - 1; i >= 0; i--) {
                                if (!FileUtils2.exists(AppConfig.getRecentFiles().get(i))) AppConfig.getRecentFiles().remove(i);
                            }
                            AppConfig.saveRecent();
                            refreshAdapter(shelfRecycler2);
                        }
                    })
                    .show();
            // Returns false as soon as the dialog is shown. The user's choice is handled later in
            // the button callbacks.
            return false;
        } else return true;
    }

    private int getAppCode() {
        return 860183140;
    }

    private void doNothing() {
    }

    class BookTitle {
        String text, subtitle;

        public String getText() {
            return text;
        }

        public void setText(String t) {
            text = t;
        }
    }



}
