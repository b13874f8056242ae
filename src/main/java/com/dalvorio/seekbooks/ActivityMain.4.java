package com.dalvorio.seekbooks;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.android.arouter.launcher.ARouter;
import com.dalvorio.WB.Constants;
import com.dalvorio.WB.S;
import com.dalvorio.WB.SelectFileAct;
import com.dalvorio.baseapplication.ad.ZKAD;
import com.dalvorio.baseapplication.login.AccountData;
import com.dalvorio.components.PopupMenuHelper;
import com.dalvorio.discuss.ForumMainFragment;
import com.dalvorio.discuss.tools.AnimalTools;
import com.dalvorio.seekbooks.wwutil.StoreWebView;
import com.dalvorio.source.service.web.ServiceControll;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.brirator.aaa.AppConfig;
import com.brirator.aaa.BookDatabase;
import com.brirator.aaa.FileUtils2;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ActivityMain extends BaseActivity implements View.OnClickListener, ServiceControll {
    public static final int REQUEST_PERMISSIONS = 3044;
    public static final int MSG_REFRESH_COVERS = 1015;
    public static final int MSG_SHOW_DIALOG2 = 1030;
    public static long lastReselectTime;

    private BottomNavigationView bottomNav;
    public ViewPager mainPager2;
    View baseView;
    AppBarLayout appBarLayout;
    private View emptyStateView;
    public RecyclerView shelfList, shelfRecycler2;
    public RecyclerView bottomRecycler;
    public StoreWebView storeWebView;
    public static final int TAB_SHELF = 1;
    public static final int DEFAULT_SORT_MODE = 3;
    public ViewGroup contentLayout, discoveryContainer;
    ViewGroup emptyStateLayout, dashView2, discoveryTopView;
    private View dashView, footerView, downloadBannerView;
    View overlayView;
    ImageView searchIcon;
    LayoutInflater layoutInflater;
    public ViewGroup accountLayout;
    boolean hasNewBooks;
    SparseArray<RecyclerView> pageLists;
    int currentTab;
    boolean initialized, isRefreshing;
    ArrayList<BookDatabase.BookRecord> selectedBooks = new ArrayList<>();
    private Disposable taskDisposable;
    View.OnClickListener addClickListener;
    ForumMainFragment forumFragment;
    PopupMenuHelper progressDialog;
    boolean isDragActive, isItemDragged;
    boolean browserFallbackUsed;
    ArrayList<String> pendingFiles, pendingBooks, pendingMoves;
    public static boolean isDetailShown;
    public static String lastOpenedFile;
    String currentBookPath;
    public static ActivityMain instance;
    boolean delayScheduled;
    final String appDataDir;
    private static boolean debugMode = AppConfig.isDebug;
    public static final int MSG_REFRESH_SHELF = 1005, REQUEST_SCAN = 1007, REQUEST_CODE_LOGIN = 1008,
            REQUEST_IMPORT = 1011, MSG_CHECK_SITES = 1012, MSG_UPDATE_DONE = 10171;

    public interface SiteSelectListener {
        void afterSelect(String siteTag, String url);
    }

    public interface DeleteListener {
        void afterDelete(boolean deleted);
    }

    class BookEntry {
        int index, columnIndex, chapterCount;
        String filename;
    }

    public class MainActivityFragmentAdapter extends FragmentPagerAdapter {
        /**
         * One title per fragment, in the same order as the fragments added below.
         */
        public final String[] titles = {"\u4e66\u67b6", "\u53d1\u73b0", "\u6392\u884c", "\u8d26\u6237"};
        private List<Fragment> fragments = new ArrayList<>();

        public MainActivityFragmentAdapter(FragmentManager fm) {
            super(fm);
            forumFragment = new ForumMainFragment();
            // The forum fragment sits at index 2. It starts ready only when the saved tab is that
            // page.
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

    private void deleteShelfSelected() {
        if (selectedBooks.size() == 0) return;
        final CheckBox cb = new CheckBox(this);
        cb.setTextSize(14);
        cb.setText(R.string.tongshishangchuwenjian);
        String msg = getString(R.string.quanrenyichushuji);
        new PopupMenuHelper.DialogBuilder(this).setTitle(msg).setCustomView(cb).setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface di, int arg1) {
                // Cleared before the loop so a dialog left over from an earlier call does not stop
                // the first deletion.
                SelectFileAct.sd_grant_dlg = null;
                BookDatabase.beginBatch();
                boolean toasted = false;
                try {
                    // Walks the selection backwards because each pass removes the current book
                    // from selectedBooks; walking forwards would skip the entry that slides into
                    // the freed slot.
                    for (int i = selectedBooks.size() - 1; i >= 0; i--) {
                        BookDatabase.BookRecord book = selectedBooks.get(i);
                        boolean delete = cb.isChecked();
                        if (delete) {
                            toasted = SelectFileAct.deleteSingeBook(ActivityMain.this, book.filename, false, null);
                            // A storage-grant dialog stops the loop. Books not yet reached stay
                            // selected and in the database, so the user can retry after granting
                            // access.
                            if (SelectFileAct.sd_grant_dlg != null) break;
                        }
                        BookDatabase.deleteBook(book);
                        currentBookList().remove(book);
                        selectedBooks.remove(book);
                    }
                } catch (Throwable e) {
                    AppConfig.logError(e);
                }
                // Runs after the catch as well, so a failure partway through still closes the
                // batch. Books removed before the failure stay removed.
                BookDatabase.endBatch();
                // Holds only the result of the last file deletion attempted, not an aggregate over
                // all books.
                if (toasted)
                    FileUtils2.showToast(ActivityMain.this, getString(R.string.yishanchutishi));
                updateShelfToolbar();
                refreshAdapter(shelfList);
            }
        }).setNegativeButton(R.string.cancel, null).show();
    }

    public static boolean shouldShowSplashAd() {
        if (AppConfig.isDebug) return false;
        if (!AppConfig.isOnlineMode()) return false;

        // A pause time in the future means the clock was set back. Resetting it to 0 keeps the
        // 3000 ms check below from suppressing ads indefinitely.
        if (AppConfig.lastPauseTime > System.currentTimeMillis())
            AppConfig.lastPauseTime = 0;
        if (System.currentTimeMillis() - AppConfig.lastSplashCheckTime
                < Constants.START_AD_INTERVAL) return false;
        if (System.currentTimeMillis() - AppConfig.lastPauseTime < 3000) return false;
        // Stamped before the member and charge checks. An early false return below still uses up
        // the START_AD_INTERVAL window.
        AppConfig.lastSplashCheckTime = System.currentTimeMillis();
        if (AccountPayManager.isFreeTrialOver()) {
            AppConfig.logEvent("splashTry", "MemberFree", AppConfig.getStatLabel(), 1);
            return false;
        }
        // Only a paid-until time less than 100 days ahead counts. A value further out, or an
        // account not yet loaded, falls through to the ad check.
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

    private void checkRemoteTime() {
        if (!AppConfig.remoteTimeCheckEnabled) return;
        if (AccountPayManager.noAdUpdateFailed) return;
        if (!AccountPayManager.isAccountLoaded()) return;
        if (!FileUtils2.isNetworkAvailable(this)) return;
        if (AccountPayManager.isBeforeCutoff(AccountPayManager.getFarFutureTime())) return;
        // A cached remote time skips the network. It is stored even when it is more than 2 days
        // off the device clock, so later calls take the else branch and never refetch.
        Long remoteT = AccountPayManager.pendingTime;
        if (remoteT == null) {
            new Thread(new Runnable() {
                public void run() {
                    AppConfig.log("local: " + FileUtils2.formatTime(System.currentTimeMillis()));
                    // The hosts are tried in order and the first plausible date within 2 days
                    // stops the chain. If all fail, pendingTime may be left unset or hold an
                    // out-of-range time.
                    if (fetchRemoteDate("http://www.baidu.com")) return;
                    if (fetchRemoteDate("http://www.163.com")) return;
                    if (fetchRemoteDate("http://www.qq.com")) return;
                }

                // Rejects the 0 that URLConnection.getDate returns when there is no Date header,
                // along with any value outside the fixed window.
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
                            AccountPayManager.pendingTime = timeStamp;
                            //服务器时间与系统时间相差不超过2天时才通知
                            if (Math.abs(timeStamp - System.currentTimeMillis()) < FileUtils2.daysToMillis(2)) {
                                // Sent from the worker thread. The handler delivers it on its own
                                // looper.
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

    private void setShelfToolsVisible(boolean b) {
        if (overlayView != null)
            overlayView.setVisibility(!b && isRefreshing ? View.VISIBLE : View.GONE);
    }

    private boolean isAppBarCollapsed() {
        return appBarLayout.getTop() > 0;
    }

    private void initBottomNav() {
        bottomNav.setItemIconTintList(null);
        bottomNav.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                // The menu item's order is used as the page index. Bottom menu order, fragment
                // order and titles order must all match.
                mainPager2.setCurrentItem(item.getOrder());
                return true;
            }
        });
        bottomNav.setOnNavigationItemReselectedListener(new BottomNavigationView.OnNavigationItemReselectedListener() {
            @Override
            public void onNavigationItemReselected(@NonNull MenuItem item) {
                // Static, so the 1000 ms debounce on repeated reselects is shared across activity
                // instances.
                if (System.currentTimeMillis() - lastReselectTime < 1000) return;
                lastReselectTime = System.currentTimeMillis();
                switch (item.getOrder()) {
                    case 0:
                        appBarLayout.setExpanded(true, true);
                        shelfList.scrollToPosition(0);
                        startRefresh();
                        break;
                    case 1:
                        if (bottomRecycler.getVisibility() != View.VISIBLE) {
                            // Toggles the app bar: collapses it if isAppBarCollapsed reports
                            // false, otherwise expands it.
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

    private void showShelfSettings() {
        ScrollView sView = new ScrollView(this);
        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        int p20 = AppConfig.dpToPx(24);
        container.setPadding(p20, p20, p20, p20);
        // Original values are kept so the shelf is rebuilt only when a layout or ordering option
        // actually changed.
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
        gridCb.setText(AppConfig.convertText((AppConfig.perShelfStyle ? "当前" : "") + "书架布局使用列表模式"));
        // The box means list mode, so it is the inverse of grid. Checked gives shelfStyle 0,
        // unchecked gives 1.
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
        // Reuses the first divider's margins, so both lines have the same inset.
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
                // With per-shelf style on, only the current shelf's style changes and the global
                // shelfStyle stays as it was.
                if (AppConfig.perShelfStyle) {
                    saveShelfStyle(isGrid ? 1 : 0);
                } else {
                    AppConfig.shelfStyle = (isGrid ? 1 : 0);
                }
                AppConfig.saveOptions(ActivityMain.this);

                // A change to autoCheckUpdate alone is saved but does not rebuild the shelf.
                if (oriPerBook != AppConfig.perShelfStyle || oriGrid != isGrid || oriReadFirst != AppConfig.recentReadFirst || oriUpdateFirst != AppConfig.recentUpdateFirst)
                    setupShelf(false);
            }
        }).setNegativeButton(R.string.cancel, null).setKeepPadding(true).show();
    }

    private void addBookFromSite(final String filename) {
        showSourceSelectDialog(this, uiHandler, filename, new SiteSelectListener() {
            public void afterSelect(String siteTag, String bsUrl) {
                updateBookChapters(filename, siteTag, bsUrl, true, 0, true, null);
            }
        });
    }


    private void updateShelfToolbar() {
        overlayView.findViewById(R.id.shelf_delete).setVisibility(selectedBooks.size() == 0 ? View.GONE : View.VISIBLE);
        ((TextView) overlayView.findViewById(R.id.shelf_move)).setText(getString(R.string.move) + (selectedBooks.size() == 0 ? "" : " (" + selectedBooks.size() + ")"));
    }

    private boolean checkLoginState() {
        return AccountData.checkLoginStateInBackground(true);
    }

    private void bindShelfButtons() {
        overlayView.findViewById(R.id.shelf_find).setVisibility(View.GONE);
        overlayView.findViewById(R.id.shelf_find).setOnClickListener(this);
        overlayView.findViewById(R.id.shelf_style).setOnClickListener(this);
        overlayView.findViewById(R.id.shelf_move).setOnClickListener(this);
        overlayView.findViewById(R.id.shelf_delete).setOnClickListener(this);
        overlayView.findViewById(R.id.shelf_all).setOnClickListener(this);
        overlayView.findViewById(R.id.shelf_reverse).setOnClickListener(this);
    }

    private void checkDailyTask() {
        // Only one delayed badge check is pending at a time.
        if (delayScheduled) return;
        if (!initialized) {
            // Offline on the first call, initialized stays false, so a later call still gets the
            // delayed check.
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

    private void updateTaskBadge() {
        int action = 1;
        if (AppConfig.mainTab == 2) {
            // Hidden while the account is not loaded during the first 10 starts. After that, the
            // task status is checked even without a loaded account.
            if (!AccountData.isLoaded() && AppConfig.startCount < 10) {
                dashView.setVisibility(View.GONE);
                return;
            }
            boolean finished = AccountData.hasFinishTask(action, 1);
            if (finished)
                dashView.setVisibility(View.GONE);
            else {
                dashView.setVisibility(View.VISIBLE);
                // Disposes the earlier pulse timer so repeated calls never run two animations at
                // once.
                if (taskDisposable != null && !taskDisposable.isDisposed()) {
                    taskDisposable.dispose();
                }
                // One pulse every 3 seconds, 20 times, so the badge animates for about 60 seconds
                // and then stops.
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

    private void initView() {
        layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        baseView = findViewById(R.id.base);
        applyTheme(false);
    }


    private void addWebBook(View webRead, boolean isAddLocal) {
        if (!AppConfig.checkStoragePermission
                (ActivityMain.this, "请注意, 优化阅读需要应用获取本地存储空间的权限以缓存书籍信息, 是否进行权限设置?"))
            return;
        S.BookSite item = (S.LinkSite) webRead.getTag();
        // Without a tagged primary site, this falls back to a web search.
        if (item == null || !item.primary()) {
            searchWeb();
        } else {
            String url = currentBookPath;
            // The page currently loaded in the web view takes precedence over the stored book
            // path.
            if (storeWebView.getUrl() != null) url = storeWebView.getUrl();

            //抽取书籍id
            String id = extractBookId(url, item.bookPageStart, item.bookPageEnd);
            if (id == null)
                id = extractBookId(url, item.chapterPageStart, item.chapterPageEnd);
            if (id == null)
                id = extractBookId(url, item.contentPageStart, item.contentPageEnd);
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
                ZKAD.postMainPage(position);
                // Reselecting the shelf page still rebuilds it when a refresh is pending. Any
                // other same-tab selection only updates the views below.
                if (AppConfig.mainTab != position) {
                    switchTab(position, false);
                } else if (AppConfig.mainTab == 0 && AppConfig.shelfNeedsRefresh()) {
                    switchTab(position, true);
                }
                AppConfig.afterTabChanged(ActivityMain.this);
                setShelfToolsVisible(AppConfig.mainTab != 0);

                setDiscoveryVisibility(AppConfig.mainTab == 1 && emptyStateLayout != null && emptyStateLayout.getVisibility() == View.VISIBLE);
                // Collapses the bar when the discovery page shows its empty-state layout.
                if (position == 1 && emptyStateLayout != null && emptyStateLayout.getVisibility() == View.VISIBLE)
                    appBarLayout.setExpanded(false, true);
                refreshViews();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Applied once without animation so the first frame already has the final bar state.
        appBarLayout.setExpanded(AppConfig.isDebug || AppConfig.expandTopBar, false);
    }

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
                            // Reinserts at the recorded index. This assumes the shelf has not
                            // shrunk below that size in the meantime.
                            favList.add(newIndex <= 0 ? 0 : newIndex, snapPath);
                            AppConfig.saveShelfFiles();
                            refreshAdapter(shelfRecycler2);
                        }
                        if (source == 2) {
                            // Keeps the longer of the two names, in case the name changed during
                            // deletion.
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
}
