package com.dalvorio.seekbooks;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.text.Html;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityOptionsCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import com.dalvorio.WB.BrowserAct;
import com.dalvorio.WB.Constants;
import com.dalvorio.WB.S;
import com.dalvorio.WB.ShelfManageAct;
import com.dalvorio.WB.SplashActivity;
import com.dalvorio.baseapplication.refreshlayout.PullRefreshLayout;
import com.dalvorio.components.ClearableEditText;
import com.dalvorio.components.PopupMenuHelper;
import com.dalvorio.discuss.DiscussHelper;
import com.dalvorio.discuss.ForumMainFragment;
import com.dalvorio.seekbooks.wwutil.StoreWebView;
import com.dalvorio.source.bean.DiscoveryBean;
import com.dalvorio.source.service.web.ServiceControll;
import com.dalvorio.wwtools.config.ThirdConfig;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.brirator.aaa.AppConfig;
import com.brirator.aaa.BookDatabase;
import com.brirator.aaa.FileUtils2;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 主页面Activity.
 */
public class ActivityMain extends BaseActivity implements View.OnClickListener, ServiceControll {
    // ==================== 常量 ====================
    public static final int MSG_CHECK_SITES = 1012;
    public static final int MSG_SHOW_DIALOG = 1014;
    public static final int MSG_REFRESH_COVERS = 1015;
    public static final int MSG_UPDATE_DONE = 10171;
    public static final int MSG_LOAD_SITE = 1018;
    public static final int MSG_SCROLL_TOP = 1019;
    public static final int MSG_NOTIFY_ADAPTER = 1020;
    public static final int MSG_SHOW_TIP = 1021;
    public static final int MSG_REFRESH_ITEM = 1022;

    public static final int DEFAULT_SORT_MODE = 3;

    // ==================== 全局静态引用 ====================
    public static ActivityMain instance;
    public static ActivityMain instanceAlt;

    // ==================== 开屏广告相关 ====================
    public static boolean splashShown;
    public static View transitionView;

    /**
     * Returns false and starts nothing when no splash ad is due. A requestCode of -1 means a plain
     * start with no result. The shared-element animation needs Lollipop or later, the setting
     * turned on and a transitionView. It uses the parent of transitionView as the shared element.
     */
    public static boolean startSplashActivity(Activity fromAct,
                                              int requestCode,
                                              boolean directOpenBookshelf,
                                              boolean showBookCover) {
        if (shouldShowSplashAd()) {
            Intent intent = new Intent(fromAct, SplashActivity.class);
            intent.putExtra("directShow", directOpenBookshelf);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                    && showBookCover && AppConfig.coverTransitionEnabled && transitionView != null) {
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

    // ==================== 状态变量 ====================
    boolean isDragActive;
    boolean isItemDragged;
    boolean hotBooksShown;
    private BottomNavigationView bottomNav;
    ViewGroup shelfSubContainer;

    public interface DeleteCallback {
        void afterDelete(boolean deleted);
    }

    /**
     * Returns true when nothing needs asking: below Android 6, with start-up requests turned off,
     * or with both permissions granted. Otherwise it shows a dialog the user cannot cancel and
     * returns false. The request itself uses code 200.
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
                // This inner version check repeats the early return because requestPermissions
                // exists only from API 23.
                if (Build.VERSION.SDK_INT >= 23)
                    requestPermissions(str, 200);
            }
        }).show();
        return false;
    }

    // ==================== 提供给发现界面顶部的视图 ====================
    ViewGroup discoveryTopView;
    private View dashboardView; // 发现页工具栏 (由 discovery_stub 展开)
    private View topBarView;

    private void refreshViews() {
        // The search icon shows only on tab 2. The download banner shows only on tab 0 while a
        // follow-update is running.
        searchIcon.setVisibility(AppConfig.mainTab == 2 ? View.VISIBLE : View.GONE);
        downloadBannerView.setVisibility(AppConfig.mainTab == 0 && hasNewBooks ? View.VISIBLE : View.GONE);
        refreshBadge();
        checkDailyTask();
    }

    // ==================== 资源视图引用 ====================

    ViewPager mainPager;
    View recentIconView;
    ViewGroup bottomContainer; // 底部导航切换内容区容器

    ImageView searchIcon;
    ItemTouchHelper touchHelper; // 书架拖拽辅助
    LayoutInflater layoutInflater;
    AppBarLayout appBarLayout;
    PopupMenuHelper popupMenu;
    private View downloadBannerView;
    public RecyclerView shelfRecycler, shelfRecycler2, shelfList, bottomRecycler;
    public ViewGroup dashView2;
    public ViewGroup contentLayout, discoveryContainer;
    public StoreWebView storeWebView;
    ViewGroup emptyStateLayout, adLayout;

    SparseArray<View> pageViews;
    SparseArray<PullRefreshLayout> refreshLayouts;
    SparseArray<RecyclerView> pageLists;

    int pendingCount;
    String currentUrl; // 当前加载的网页地址
    View loadingOverlay; // 加载进度
    ImageView favIcon;
    TextView titleText;
    public boolean bookshelfReady;

    ForumMainFragment forumFragment;
    // ==================== 书籍管理 ====================
    class BookEntry {
        String filename;
        int columnIndex;
        int chapterCount;
        int index;
    }

    final String dashTag;
    final String appDataDir;
    // 追更状态, 值为 2 时表示有更新
    public HashMap<String, Integer> bookStatusMap;
    HashMap<String, Integer> failedBooks;
    String currentBookPath;
    ArrayList<BookDatabase.BookRecord> selectedBooks = new ArrayList<>();
    ArrayList<String> pendingMoves; // 正在追更的书籍
    boolean hasShelfChanged;
    boolean hasNewBooks; // 是否正在追更
    boolean clearHistoryNext;
    ArrayList<String> selectedFiles;
    ArrayList<String> pendingBooks; // 等待追更的书籍
    View.OnClickListener itemClickListener;
    List<DiscoveryBean> discoveryList;

    /**
     * 一本书追更完成后调用: 继续处理队列中的下一本, 全部完成时提示结果.
     */
    final void onFollowUpdateStep(String lastFile) {
        // Callbacks can arrive after the activity is closing. Touching views or the handler then
        // would act on a dead screen.
        if (isFinishing()) return; //该Activity界面当前已销毁
        pendingMoves.remove(lastFile);
        refreshBookItem(lastFile);
        if (!FileUtils2.isEmptyList(pendingBooks)) {
            String nextKey = pendingBooks.get(0);
            pendingBooks.remove(0);
            // The next book starts 200 ms later through the handler rather than directly. Status 1
            // is set at once so its row redraws as in progress.
            uiHandler.sendMessageDelayed(uiHandler.obtainMessage(MSG_NOTIFY_ADAPTER, nextKey), 200);
            bookStatusMap.put(nextKey, 1);
            refreshBookItem(nextKey);
        } else {
            if (hasNewBooks && !S.sitesWorking() && pendingMoves.size() == 0) {
                //更新结束时刷新相关数据
                hasNewBooks = false;
                refreshViews();

                //提示结果更新
                boolean hasUpdated = false;
                for (String key : AppConfig.followedBooks.keySet()) {
                    // A book counts as a result if it reached status 2 or failed. The "no updates"
                    // toast shows only when no followed book did either.
                    if (bookStatusMap.containsKey(key) && bookStatusMap.get(key) == 2) hasUpdated = true;
                    if (failedBooks.containsKey(key)) hasUpdated = true;
                }
                if (!hasUpdated) {
                    FileUtils2.showToast(this, getString(R.string.zhuishuwugengxin));
                }
                // All queues and temporary sites are cleared only here, after the whole run has
                // ended.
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
        // A ViewStub can be inflated only once, so the null check on dashboardView keeps this to
        // the first call.
        if (dashboardView == null) {
            ViewStub stub = (ViewStub) findViewById(R.id.discovery_stub);
            dashboardView = stub.inflate();
            loadingOverlay = dashboardView.findViewById(R.id.progress2);
            favIcon = (ImageView) dashboardView.findViewById(R.id.favorite);
            titleText = (TextView) dashboardView.findViewById(R.id.read2);
            loadingOverlay.setVisibility(View.GONE);
            bindToolbarActions();
        }

        // The list/WebView swap and the ad load apply only while the discovery tab (1) is
        // selected. The toolbar visibility is still updated on every tab.
        if (AppConfig.mainTab == 1) {
            bottomRecycler.setVisibility(showWebView ? View.INVISIBLE : View.VISIBLE);
            emptyStateLayout.setVisibility(showWebView ? View.VISIBLE : View.INVISIBLE);
            if (showWebView) {
                Constants.createNativeAd(ActivityMain.this, uiHandler, adLayout, "YOUR_NATIVE_AD_ID", false);
            }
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
        if (dashboardView != null) {
            dashboardView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * This runs at most once. It needs emptyStateLayout from getDiscoveryView, and the callbacks
     * use loadingOverlay and titleText, which exist only after showDiscoveryPage has inflated the
     * toolbar.
     */
    private void initStoreWebView() {
        if (storeWebView != null) return;
        storeWebView = new StoreWebView(this, new StoreWebView.StoreWebViewClient() {
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                loadingOverlay.setVisibility(View.GONE);
                updateFavIcon(url);
                updateSiteButton(url);
                // clearHistoryNext is a one-shot flag. History is cleared on start, on redirect
                // and on finish, but the flag resets only when a page finishes, so redirects of
                // that load are dropped from back history too.
                if (clearHistoryNext) {
                    clearHistoryNext = false;
                    view.clearHistory();
                }
                appBarLayout.setExpanded(false, true);
            }

            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                loadingOverlay.setVisibility(View.VISIBLE);
                updateFavIcon(url);
                titleText.setVisibility(View.INVISIBLE);
                if (clearHistoryNext) view.clearHistory();
            }

            // The order matters. App links are handed off first, then .txt links are downloaded
            // instead of shown. URLs that match ThirdConfig.isYueWenUrl go to the default
            // handling, and all others are loaded in this same view.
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
        storeWebView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                        String mimetype, long contentLength) {
                AppConfig.log("*onDownloadStart : " + url);
                // Downloads report progress on the toolbar's R.id.progress view, not on
                // loadingOverlay (progress2).
                View progressView = dashboardView.findViewById(R.id.progress);
                BrowserAct.downloadBook(ActivityMain.this, uiHandler, progressView, url, null, null);
            }
        });

        final WebSettings ws = storeWebView.getSettings();
        ws.setCacheMode(WebSettings.LOAD_DEFAULT); //默认缓存模式
        // -1 is MATCH_PARENT for both width and height.
        emptyStateLayout.addView(storeWebView, -1, -1);
    }

    // ==================== 仪表盘 ====================
    private ViewGroup getDashView(boolean forceRefresh) {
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

    private void initDashAdapter() {
        // Set up once. Later calls keep the existing adapter.
        if (shelfRecycler.getAdapter() != null) return;
        int bgColor = DiscussHelper.getToolbarBackColor();
        shelfRecycler.setBackgroundColor(bgColor);
        shelfRecycler.setAdapter(new DashTopAdapter());
    }

    // 仪表盘只有一项, 复用同一个ViewHolder
    class DashTopAdapter extends RecyclerView.Adapter {
        RecyclerView.ViewHolder cachedHolder;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder;
            if (cachedHolder != null) {
                holder = cachedHolder;
            } else {
                // Inflated with a null parent, so the root layout params of main_dash_top are not
                // applied.
                View itemView = LayoutInflater.from(ActivityMain.this).inflate(R.layout.main_dash_top, null);
                holder = new BookItemHolder(itemView);
            }
            return holder;
        }

        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            holder.setIsRecyclable(false);
            if (cachedHolder == null) {
                cachedHolder = holder;
                BookItemHolder ih = (BookItemHolder) holder;
                ActivityMain.this.initHeaderViews(ih.rootView);
            }
        }

        public int getItemViewType(int position) {
            return 0;
        }

        public int getItemCount() {
            return 1;
        }

    }

    /**
     * Only the first holder whose book filename matches is rebound. shelfList's adapter must be a
     * ShelfAdapter, and null slots in holders are skipped.
     */
    private void refreshBookItem(String filename) {
        ShelfAdapter adapter = (ShelfAdapter) shelfList.getAdapter();
        for (ShelfHolder holder : adapter.holders) {
            if (holder == null) continue;
            BookDatabase.BookRecord book = holder.book;
            if (book != null && book.filename.equals(filename)) {
                adapter.onBindViewHolder(holder, holder.position);
                break;
            }
        }
    }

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

        // The list is built when forced or when the discovery tab is active. It is built only
        // once, see initDiscoveryList.
        if (forceRefresh || AppConfig.mainTab == 1) {
            boolean initOK = initDiscoveryList();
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
     * Removing the pending message first debounces calls: several calls within 50 ms collapse into
     * one. The last fullRefresh value wins.
     */
    private void scheduleRefresh(boolean fullRefresh) {
        uiHandler.removeMessages(MSG_SHOW_TIP);
        uiHandler.sendMessageDelayed(uiHandler.obtainMessage(MSG_SHOW_TIP, fullRefresh), 50);
    }

    private ViewGroup getShelfView(boolean forceRefresh) {
        if (contentLayout == null) {
            contentLayout = (ViewGroup) layoutInflater.inflate(R.layout.main_shelf, bottomContainer, false);
            int bgColor = DiscussHelper.getItemBackColor();
            contentLayout.setBackgroundColor(bgColor);
            View inner = contentLayout.findViewById(R.id.topLay);
            inner.setBackgroundColor(DiscussHelper.getToolbarBackColor());
        }

        if ((forceRefresh || AppConfig.mainTab == 0)) {
            // The shelf is rebuilt when no pager exists yet or a refresh is forced. Otherwise the
            // adapter is refreshed only while a follow-update is running.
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
     * Returns false when the adapter already exists, and the caller uses that to refresh the site
     * button for the page already showing. Returns true when the list was just set up.
     */
    private boolean initDiscoveryList() {
        if (bottomRecycler.getAdapter() != null) return false;

        S.forceInitAllLinkSites();

        // The tag marks that the decoration was already added. This stops a second decoration from
        // doubling the offsets if the adapter is later cleared and this method runs again.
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
                    if (S.storeToDiscovery()) {
                        // Position 0 gets no top gap, group boundaries get an 8 dp gap and every
                        // other row gets a 1 px divider. With the store shown inside discovery,
                        // the boundaries are 1, 5, 9, size1 and size1+size2. With size1 = 12 and
                        // size2 = 3, gaps fall before rows 1, 5, 9, 12 and 15.
                        outRect.top = itemPosition == 0 ? 0
                                : (itemPosition == 1 ? eight : (itemPosition == 5 ? eight
                                : (itemPosition == 9 ? eight : (itemPosition == size1 ? eight : (itemPosition == size1 + size2 ? eight : 1)))));
                    } else {
                        // Without the store row every boundary moves up by one: 4, 8, size1 and
                        // size1+size2. Position 0 still gets no gap.
                        outRect.top = itemPosition == 0 ? 0
                                : (itemPosition == 4 ? eight : (itemPosition == 8 ? eight
                                : ((itemPosition == size1 ? eight : (itemPosition == size1 + size2 ? eight : 1)))));
                    }
                    // Only the last row gets an 8 dp bottom margin, so the list does not end flush
                    // with the screen edge.
                    outRect.bottom = itemPosition >= bottomRecycler.getAdapter().getItemCount() - 1 ? eight : 0;
                }
            });
        }

        int bgColor2 = DiscussHelper.getListBackColor();
        bottomRecycler.setBackgroundColor(bgColor2);
        // If sites are not loaded yet, the adapter is not built now. MSG_REFRESH_COVERS is posted
        // after 50 ms instead.
        if (S.inited) {
            initDiscoveryAdapter();
        } else {
            uiHandler.sendEmptyMessageDelayed(MSG_REFRESH_COVERS, 50);
        }
        showDiscoveryPage(currentUrl != null);
        return true;
    }

    /**
     * Returns null until the shelf container exists. Each shelf index keeps one page view, refresh
     * layout and list in the SparseArrays. New pages are added at child 0, behind the existing
     * ones.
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
        // Only the requested or current shelf becomes shelfList, the list that refreshBookItem and
        // the follow-update rows use.
        if (update || AppConfig.currentShelf == index) {
            boolean create = setupRecyclerView(index, false);
            final RecyclerView rv = pageLists.get(index);
            shelfList = rv;
            if (!create && hasNewBooks) {
                refreshAdapter(rv);
            }
            // Auto-scroll is skipped once the shelf has been changed in this session.
            if (AppConfig.autoScrollShelf && !hasShelfChanged) {
                uiHandler.sendEmptyMessageDelayed(1013, 200);
            }
        }
        return convertView;
    }

    /**
     * The spinner is hidden after 50 ms if an update started, otherwise right away. The views are
     * refreshed 300 ms after that.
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
        Intent intent = new Intent(this, ShelfManageAct.class);
        if (!FileUtils2.isNullOrEmpty(key)) intent.putExtra("key", key);
        startActivityForResult(intent, 102);
    }

    /**
     * Picks the first link site whose book, chapter or content page prefix matches the URL, and
     * whose end marker, when set, is contained in it. No match hides the button.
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

        // The matched site, or null, is kept as the tag for the button's click handling.
        titleText.setTag(site);
        titleText.setVisibility(site == null ? View.INVISIBLE : View.VISIBLE);
        titleText.setText(getString(site != null && site.primary() ? R.string.youhua_yd2 : R.string.search_books2));
    }

    private void finishLastActivity() {
        // Only a second, different instance is finished. The current one is never closed here.
        if (instanceAlt != null && instanceAlt != instance) {
            try {
                instanceAlt.finish();
                instanceAlt = null;
            } catch (Exception e) {
                AppConfig.logError(e);
            }
        }
    }

    private void moveShelfSelected() {
        if (selectedBooks.size() == 0) return;
        // The first shelf is preselected, so the move button always has a checked position.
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
     * The name is trimmed, and a blank name does nothing. Moving to the current shelf only shows
     * an alert. Moved records are removed from the visible list, and the selection is emptied
     * before the shelf is rebuilt.
     */
    private void moveBooksToShelf(String toShelf) {
        String targetShelf = toShelf.trim();
        if (FileUtils2.isNullOrEmpty(targetShelf)) return;

        if (targetShelf.equals(AppConfig.getShelfNames().get(AppConfig.currentShelf))) {
            FileUtils2.showAlert(this, getString(R.string.weiyidong), getString(R.string.yuyuanshujiaxiangtong));
            return;
        }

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

}
