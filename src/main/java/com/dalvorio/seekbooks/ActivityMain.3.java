package com.dalvorio.seekbooks;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.text.Html;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import com.dalvorio.WB.DownloadTaskBrowser;
import com.dalvorio.WB.S;
import com.dalvorio.WB.WB;
import com.dalvorio.baseapplication.DensityUtil;
import com.dalvorio.baseapplication.refreshlayout.PullRefreshLayout;
import com.dalvorio.components.PopupMenuHelper;
import com.dalvorio.discuss.DiscussHelper;
import com.dalvorio.discuss.ForumMainFragment;
import com.dalvorio.discuss.TS;
import com.dalvorio.seekbooks.wwutil.StoreWebView;
import com.dalvorio.source.bean.DiscoveryBean;
import com.dalvorio.source.service.web.ServiceControll;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.brirator.aaa.AppConfig;
import com.brirator.aaa.BookDatabase;
import com.brirator.common.BookFileHelper;
import com.brirator.aaa.FileUtils2;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ActivityMain extends BaseActivity implements View.OnClickListener, ServiceControll {

    public static final int REQUEST_BOOK_OPEN = 3046;
    public static final int DEFAULT_SORT_MODE = 3;
    public static String lastOpenedFile;
    public static final int MSG_REFRESH_SHELF = 1005;
    public static final int REQUEST_SCAN = 1007;
    public static final int REQUEST_IMPORT = 1011;
    public static final int MSG_REFRESH_COVERS = 1015;
    public static final int MSG_UPDATE_DONE = 10171;

    static private boolean debugMode = AppConfig.firstLaunch;

    boolean browserFallbackUsed;
    View recentTitleView;
    View recentIconView;
    ImageView coverImage;
    private Toolbar toolbar;
    private View emptyStateView;
    ViewGroup dashView2;
    private View downloadBannerView;
    SwitchCompat modeSwitch;
    private View menuButton;
    TextView statusText;
    public boolean bookshelfReady;
    ImageView logoImage;
    public boolean dataLoaded;
    public boolean hasBook;
    TextView badgeText;
    PopupMenuHelper.DialogBuilder dialogBuilder;
    TextView badgeTextSecondary;
    boolean isRefreshing;
    private BottomNavigationView bottomNav;
    int columnCount;
    ForumMainFragment forumFragment;
    int itemWidth;
    int pendingCount;
    String currentSite;
    String currentUrl;
    View info;
    long lastBackPressTime;
    View overlayView;
    ItemTouchHelper touchHelper;
    View dashboardView;
    boolean dragging;
    AppBarLayout appBarLayout;
    boolean isDragActive;
    PopupMenuHelper popupMenu;
    public ViewGroup dashView;
    ArrayList<String> bookCats;
    public RecyclerView shelfRecycler;
    ProgressDialog progressDialog2;
    public RecyclerView shelfList;
    public RecyclerView bottomRecycler;
    boolean orderChanged;
    List<DiscoveryBean> discoveryList;
    public StoreWebView storeWebView;
    View loadingOverlay;
    ViewGroup discoveryTopView;
    boolean hasNewBooks;
    TextView titleText;
    ImageView favIcon;
    public HashMap<String, Integer> bookStatusMap;
    String currentBookPath;
    boolean clearHistoryNext;
    DownloadTaskBrowser.CacheWebView cacheWebView;
    DownloadTaskBrowser.CacheWebView browserWebView;
    boolean hotBooksShown;
    int savedPosition = -1;
    int savedOffset = -1;
    ArrayList<BookDatabase.BookRecord> selectedBooks = new ArrayList<>();
    final String dashTag;
    final String shelfTag;
    View.OnClickListener addClickListener;
    SparseArray<PullRefreshLayout> refreshLayouts;
    SparseArray<RecyclerView> pageLists;
    int currentTab;

    class BookTitle {
        String text, subtitle;

        public String getText() {
            return text;
        }

        public void setText2(String text) {
            this.text = text;
        }
    }

    class BookEntry {
        String filename;
        int index;
        int chapterCount;
        int columnIndex;
    }

    class BookItemHolder extends RecyclerView.ViewHolder {
        View itemView;
        public BookItemHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            // The view is inflated with a null parent, so its root layout attributes are dropped.
            // These params make it span the full width of the list.
            ViewGroup.LayoutParams params = new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            itemView.setLayoutParams(params);
        }
    }

    class DashTopAdapter extends RecyclerView.Adapter {
        RecyclerView.ViewHolder cachedHolder;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The header is a single item, so the holder is built once and handed back on every
            // later request.
            if (cachedHolder != null) return cachedHolder;

            View view = LayoutInflater.from(ActivityMain.this).inflate(R.layout.main_dash_top, null);
            BookItemHolder vh = new BookItemHolder(view);
            return vh;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Kept out of the recycle pool so the cached holder is never rebound to another
            // position. initHeaderViews then runs only once.
            holder.setIsRecyclable(false);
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

    /**
     * Favorite state is read when the dialog opens. Adding to the shelf is offered only for a
     * primary link site whose title is visible; otherwise the negative button just closes the
     * dialog.
     */
    private void showFavoriteDialog() {
        //favorite a web page
        S.LinkSite curSited = (S.LinkSite)titleText.getTag();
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
     * Returns the part of the URL after urlPrefix, cut at the suffix and then at the first "/" and
     * "&". For example, a remainder of "123.html&a=1" with suffix ".html" gives "123". Returns
     * null when url or prefix is null or the URL does not start with the prefix, and "" when
     * nothing follows the prefix.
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

    private void setNavIconPadding(int n, int padding) {
        // Expects the first child of the bottom navigation to be its menu view. n is the menu
        // position.
        ImageView iconView = ((ImageView)((BottomNavigationItemView)((BottomNavigationMenuView)bottomNav.getChildAt(0)).getChildAt(n)).findViewById(R.id.icon));
        iconView.setPadding(padding, padding, padding, padding);
    }

    private String resolveBookName(String filename, BookDatabase.BookRecord book) {
        if (book != null && !FileUtils2.isEmpty(book.name)) return book.name;
        return AppConfig.getBookNameFromPath(filename);
    }

    /**
     * Keeps a 70:100 width-to-height ratio with integer division. For example, width 70 gives 100,
     * and width 100 gives 142.
     */
    private void setCoverSize(View view, int width) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = width * 100 / 70;
        params.width = width;
    }

    private void setDragBackground(View view, boolean dragging) {
        if (dragging) view.setBackgroundColor(getAppCode());
        else view.setBackgroundColor(DiscussHelper.getItemBackColor());
    }

    /**
     * Builds the progress line for a downloaded book. For example, a saved index of 4, a chapter
     * count of 20 and the title "Ch 5" give "5/20 | Ch 5" and columnIndex 15, the chapters after
     * the current one. On any exception the text becomes "", and fields set before the failure
     * keep their values.
     */
    private BookEntry loadReadProgress(String filename) {
        BookEntry entry = new BookEntry();
        String bookName = BookFileHelper.readFileText(filename);
        String bookDir = FileUtils2.getParentPath(filename) + "/" + bookName;
        String latestPath = bookDir + "/.latestc";
        try {
            String latestJson = readChapterList(latestPath, bookDir);
            // Keys are lower-cased file paths, and "-1#" stands for no saved position.
            String posData = getSharedPreferences("positions10", 0).getString(filename.toLowerCase(), "-1#");
            entry.index = AppConfig.parsePosition(posData);
            entry.chapterCount = FileUtils2.parseLeadingInt(latestJson);

            // With no "*" in the text, indexOf gives -1 and the whole string is used as the title.
            String chapterTitle = latestJson.substring(latestJson.indexOf("*") + 1);
            entry.filename = (entry.index + 1) + "/" + entry.chapterCount + " | " + chapterTitle;
            entry.columnIndex = entry.chapterCount - entry.index - 1;
            // Clamps to 0 when the saved index is at or past the last known chapter.
            if (entry.columnIndex < 0) entry.columnIndex = 0;
        } catch (Exception e) {
            AppConfig.error(e);
            entry.filename = "";
        }
        return entry;
    }

    private void disableLongClick() {
        recentTitleView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes the long press, so no default long-click handling
                // follows.
                return true;
            }
        });
    }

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
                        // With no history, going back resets the page instead.
                        if (storeWebView.canGoBack())
                            storeWebView.goBack();
                        else
                            resetWebView();
                        break;

                    case R.id.forward2:
                        // With no forward history, the button reloads the page.
                        if (storeWebView.canGoForward())
                            storeWebView.goForward();
                        else
                            storeWebView.reload();
                        break;

                    case R.id.home2:
                        // Set before the reset so that the next load clears the history.
                        clearHistoryNext = true;
                        resetWebView();
                        break;
                    case R.id.read2:
                        // Until the tip is turned off, a confirmation dialog appears first. Cancel
                        // adds nothing. The box starts checked, so OK turns the tip off unless it
                        // is unchecked.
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

        dashboardView.findViewById(R.id.back2).setOnClickListener(listener);
        dashboardView.findViewById(R.id.forward2).setOnClickListener(listener);
        dashboardView.findViewById(R.id.home2).setOnClickListener(listener);
        dashboardView.findViewById(R.id.progress2).setOnClickListener(listener);
        dashboardView.findViewById(R.id.favorite).setOnClickListener(listener);
        dashboardView.findViewById(R.id.read2).setOnClickListener(listener);
        dashboardView.findViewById(R.id.outer).setOnClickListener(listener);

        View.OnLongClickListener longListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                searchWeb();
                return true;
            }
        };
        // A long press on the star searches for the page's book instead of opening the favorite
        // dialog.
        dashboardView.findViewById(R.id.favorite).setOnLongClickListener(longListener);
    }

    private boolean isShelfVisible() {
        return overlayView != null && overlayView.getVisibility() == View.VISIBLE;
    }

    /**
     * Shows the hot books at most once per activity instance. Returns false if they were already
     * shown or there are no suggestions.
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
     * Expects the list for the current shelfIndex to exist and to use a ShelfAdapter.
     */
    private ArrayList<BookDatabase.BookRecord> currentBookList() {
        RecyclerView visibleShelf = pageLists.get(AppConfig.shelfIndex);
        return ((ShelfAdapter)visibleShelf.getAdapter()).books;
    }

    /**
     * Checks run in order: first launch, privacy consent, and then the download folder only when
     * checkDownloadFolder is set.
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

    private void clearMessageBadge() {
        // The message list receives the count before it is reset to 0.
        DiscussHelper.showMessageList(currentTab);
        currentTab = 0;
        refreshBadge();
    }

    private void refreshBadge() {
        // Caps the count at 99 for display. The badge is visible only for counts above 0.
        if (currentTab > 99) currentTab = 99;
        badgeText.setVisibility(currentTab > 0 ? View.VISIBLE : View.GONE);
        badgeText.setText("" + currentTab);

        if (badgeTextSecondary != null) {
            badgeTextSecondary.setVisibility(currentTab > 0 ? View.VISIBLE : View.GONE);
            badgeTextSecondary.setText("" + currentTab);
        }
    }

    /**
     * If the site cannot be resolved, the book is marked with status 0 and the update moves on to
     * the next book without a request. The toast is suppressed while hasNewBooks is set.
     */
    private void fetchBookInfo(final String bookId, String domain, final S.WebBook wb, final boolean showDialog) {
        TS.Book remote = BookFileHelper.loadTsBook(bookId, domain);
        wb.site = S.tsBook2Site(remote, false);
        if (!wb.site.ok()) {
            if (!hasNewBooks) FileUtils2.toast(this, BookFileHelper.siteMissingMessage(domain));
            bookStatusMap.put(bookId, 0);
            onFollowUpdateStep(bookId);
            return;
        }

        // The site is registered as working before the request, so it is already listed when the
        // callback runs.
        wb.site.working = true;
        S.tempTsSites.add(wb.site);

        if (showDialog) {
            // Drops the first two characters of domain, so domain must have at least two.
            String dlgTitle = domain.substring(2) + "·" + FileUtils2.getFileBaseName(bookId);
            createProgressDlg(dlgTitle,getString(R.string.zhengzaigengxinzhangjieliebiao));
        }
        TS.getBookInfo(remote, new TS.OnBookResult() {
            @Override
            public void result(String errMsg, TS.Book book, boolean hasInfo) {
                // Ignores results that arrive after the activity has started finishing.
                if (isFinishing()) return;
                if (null != errMsg) { //fail
                    FileUtils2.toast(ActivityMain.this, errMsg);
                    // A failure still goes through onChaptersLoaded, with null chapters.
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
     * Always hides the progress dialog. The toast appears only on the first failure, because the
     * flag is set afterwards and later failures stay silent.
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
     * Prefers the cached .latestc file. Without it, the cache is built from the .chapters list in
     * the textPath directory and written out. An empty list returns "" and writes nothing.
     */
    private String readChapterList(String latestPath, String textPath) {
        //read latest json
        String latestJson; ArrayList<String> chapters;
        if (FileUtils2.fileExists(latestPath))
            latestJson = BookFileHelper.readFileText(latestPath);
        else {
            chapters = FileUtils2.splitLines(BookFileHelper.readFileText(textPath + "/.chapters"));
            if (chapters.size() > 0)
                latestJson = BookFileHelper.writeLatestChapter(latestPath, chapters);
            else latestJson = "";
        }
        return latestJson;
    }

    /**
     * The book adapter is created the first time the panel opens and kept after that.
     */
    private void setTocVisible(boolean animate) {
        if (animate)
            DensityUtil.animateInfoPanel(ActivityMain.this, shelfRecycler, AppConfig.tocOpen);
        else
            shelfRecycler.setVisibility(AppConfig.tocOpen ? View.VISIBLE : View.GONE);

        recentIconView.setVisibility(AppConfig.tocOpen ? View.VISIBLE : View.GONE);
        coverImage.setImageResource(AppConfig.tocOpen ? R.drawable.toc_up : R.drawable.toc_open);
        // The icon gets a grey tint in either state.
        coverImage.setColorFilter(0x66888888, PorterDuff.Mode.SRC_IN);

        if (AppConfig.tocOpen) {
            if (adapterOf(shelfRecycler) == null) {
                DashBookAdapter bookAdapter = new DashBookAdapter();
                shelfRecycler.setAdapter(bookAdapter);
            }
        }
    }

    /**
     * Clears the web view and returns to the discovery page with the app bar expanded.
     */
    private void resetWebView() {
        S.clearWebView(storeWebView);
        showDiscoveryPage(false);
        refreshAdapter(bottomRecycler);
        appBarLayout.setExpanded(true, true);
    }

    /**
     * A null updatedChapters means the book has no update. showDetails chooses between a dialog
     * and a toast.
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
     * Backs off the retry delay of a cache web view and caps it at 5000 ms. Adding gives 0, 1000,
     * 2000 … 5000, and doubling gives 1000, 2000, 4000, 5000. Doubling from 0 stays at 0, and once
     * the cap is reached the value is left untouched.
     */
    private void backoffDelay(DownloadTaskBrowser.CacheWebView cacheView, boolean add1) {
        if (cacheView == null) return;

        if (cacheView.delayed >= 5000) return;
        cacheView.delayed = add1 ? cacheView.delayed + 1000 : cacheView.delayed * 2;
        if (cacheView.delayed > 5000) cacheView.delayed = 5000;
    }

    /**
     * The shelf is inflated from its ViewStub the first time it is shown. Hiding it before then
     * does nothing, and bindShelfButtons runs only once.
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

        isRefreshing = visible;
        int newVisibility = visible ? View.VISIBLE : View.GONE;
        // Side effects run only when the visibility actually changes. Closing drops any selection,
        // and opening refreshes the toolbar.
        if (overlayView.getVisibility() != newVisibility) {
            overlayView.setVisibility(newVisibility);
            if (!visible) {
                //closing shelf
                if (selectedBooks.size() > 0) {
                    selectedBooks.clear();
                    // The list is not refreshed while a drag is in progress.
                    if (!isDragActive) refreshAdapter(shelfList);
                }
            } else {
                //opening shelf
                updateShelfToolbar();
            }
        }
    }

    private void clearCachedWebViews() {
        DownloadTaskBrowser.destroyAllWebViews();
    }

    /**
     * Reuses an open dialog by changing its texts. Dismissing clears the reference, so the next
     * call creates a new dialog, and it also stops both loading web views.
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
     * Prefills the category with the last one used. A category that is blank after trimming closes
     * the dialog without adding anything.
     */
    private void addLocalBookDialog(final S.BookSite site, final String bookId, final String suggestedTitle) {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.add_to_favorite2, null);
        final EditText favEdit = (EditText) dialogView.findViewById(R.id.favEt);
        favEdit.setSingleLine();
        favEdit.setText(AppConfig.lastCategory);
        dialogView.findViewById(R.id.favIb).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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

    private void showBookshelfMenu(View anchor) {
        String[] labels = {AppConfig.localize("检查更新"), AppConfig.localize("书架搜索"),
                getString(R.string.shujiaguanli), AppConfig.localize("书架选项")};
        new PopupMenuHelper(this, anchor, labels, new PopupMenuHelper.OnItemClickCallback() {
            @Override
            public void onClick(int position) {
                // The positions follow the order of the labels array.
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

}
