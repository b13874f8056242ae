package com.dalvorio.seekbooks;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import com.dalvorio.WB.S;
import com.dalvorio.WB.SelectFileAct;
import com.dalvorio.WB.WB;
import com.dalvorio.baseapplication.refreshlayout.PullRefreshLayout;
import com.dalvorio.baseapplication.tablayout.TabLayout;
import com.dalvorio.components.dialog.ConfirmDialog;
import com.dalvorio.discuss.DiscussHelper;
import com.dalvorio.discuss.main.BoardControler;
import com.dalvorio.discuss.tools.StringTools;
import com.dalvorio.seekbooks.wwutil.StoreWebView;
import com.dalvorio.source.bean.BookSource;
import com.dalvorio.source.bean.DiscoveryBean;
import com.dalvorio.source.dao.SourceController;
import com.dalvorio.source.service.web.RequestCallback;
import com.dalvorio.source.service.web.ServiceControll;
import com.dalvorio.source.service.web.WebService;
import com.dalvorio.source.service.web.response.BookSourceAll;
import com.dalvorio.source.service.web.response.ChapterResponse;
import com.dalvorio.source.service.web.response.DevicesInfo;
import com.dalvorio.source.service.web.utils.ReturnData;
import com.dalvorio.source.utils.JsonUtils;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.brirator.aaa.AppConfig;
import com.brirator.aaa.BookBase;
import com.brirator.aaa.BookDatabase;
import com.brirator.aaa.EpubBook;
import com.brirator.aaa.ExposedApi;
import com.brirator.aaa.FileUtils2;
import com.brirator.aaa.WebBook;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ActivityMain extends BaseActivity implements View.OnClickListener, ServiceControll {
    public static final int TAB_SHELF = 1, MSG_UPDATE_DIALOG = 3030;
    public static final int MSG_SHOW_DIALOG2 = 1030;
    public static final int DEFAULT_SORT_MODE = 3;
    public static final int MSG_SHOW_SHELF = 1010;
    public static final int MSG_REFRESH_COVERS = 1015;
    public static final int MSG_CHECK_SITES = 1012;
    public static ActivityMain instance;
    public static long lastCheckTime;
    public static long lastReselectTime;

    S.WebBook currentWebBook;
    ArrayList<S.WebChapter> chapterList;

    private View emptyStateView;
    private View emptyView2;
    private View footerView;
    private View dashView;
    private BottomNavigationView bottomNav;

    int currentTab;
    int pendingCount;
    String currentFilename;
    public Context connectContext;
    BookBase currentBookSource;

    public ViewPager mainPager;
    public ViewPager mainPager2;
    ImageView coverImage;
    TextView titleText;
    ViewGroup headerContainer;
    ViewGroup footerContainer;
    public boolean pendingDataLoad;
    public boolean dataLoaded;
    public boolean bookshelfReady;
    ImageView iconView;
    ConfirmDialog confirmDialog;
    TextView countText;
    boolean bookLoaded;
    ItemTouchHelper touchHelper;
    View dashHeader;
    ViewGroup shelfContainer;
    public ViewGroup contentLayout;
    public ViewGroup mainLayout;
    ProgressDialog progressDialog2;
    List<DiscoveryBean> discoveryList;
    public StoreWebView storeWebView;
    ArrayList<BookDatabase.BookRecord> selectedBooks = new ArrayList<>();
    SparseArray<View> pageViews;
    SparseArray<PullRefreshLayout> refreshLayouts;
    SparseArray<RecyclerView> pageLists;

    class DashTopAdapter extends RecyclerView.Adapter {
        RecyclerView.ViewHolder currentHolder;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (currentHolder != null) return currentHolder;
            View view = LayoutInflater.from(ActivityMain.this).inflate(R.layout.main_dash_top, null);
            return new BookItemHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            holder.setIsRecyclable(false);
            if (currentHolder == null) {
                currentHolder = holder;
                initHeaderViews(((BookItemHolder) holder).rootView);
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

    protected void showCoverDialog(String url, BookDatabase.BookRecord bookRecord) {
        if (bookRecord == null && !FileUtils2.isUrl(url) && AppConfig.isBookFile(url)) {
            bookRecord = BookDatabase.findBook(url);
            if (bookRecord == null) bookRecord = BookDatabase.createBook("", url, false);
        }
        String title = bookRecord != null ? bookRecord.name + " " + bookRecord.author : FileUtils2.getFileTitle(url);
        title = title.replace('_', ' ').replace('-', ' ').replace("(TXT)", "").replace("(HTM)", "").replace("(HTML)", "").replace("(PDF)", "").trim();
        String bookPath = AppConfig.getCoverPath(url);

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

    public void toggleWebService(Context context) {
        this.connectContext = context;
        if (WebService.Companion.isRun()) {
            WebService.Companion.stop(this);
        } else {
            WebService.Companion.start(this, this);
        }
    }

    void addFollowUpdate(String name, int count) {
        int old = 0;
        if (failedBooks.containsKey(name)) old = failedBooks.get(name);
        old += count;
        failedBooks.put(name, old);

        SharedPreferences sp = getSharedPreferences("newfollows", 0);
        sp.edit().putInt(name, old).apply();
    }

    public void scheduleRefresh() {
        uiHandler.sendEmptyMessageDelayed(3046, 100);
    }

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
            return getShelfSubView(position, false);
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {

        }
    }

    void saveShelfStyle(int style) {
        SharedPreferences sp = getSharedPreferences("shelf_style", 0);
        sp.edit().putInt((String) AppConfig.getShelfNames().get(AppConfig.currentShelf), style).apply();
    }

    protected RecyclerView.Adapter adapterOf(RecyclerView rv) {
        if (rv == null) return null;
        return rv.getAdapter();
    }

    int getDiscoveryCount() {
        return discoveryList == null ? 0 : discoveryList.size();
    }

    public String getIntentFilePath() {
        Intent intent = getIntent();
        String uri = intent.getDataString();
        if (uri == null) return null;
        if (uri.startsWith("http")) return uri;

        String p = null;
        if (uri.startsWith("files://")) {
            p = uri.substring(8);
        } else if (uri.startsWith("file://")) {
            p = uri.substring(7);
        } else if (uri.startsWith("content://")) {
            p = uri.substring(10);
        } else {
            int i = uri.indexOf("/sdcard/");
            if (i > 0) {
                p = uri.substring(i);
            }
        }
        if (p == null) {
            return null;
        } else {
            if (p.startsWith("//")) p = p.substring(1);
            String fn = Uri.decode(p);
            if (!FileUtils2.fileExists(fn)) {
                Uri uri2 = intent.getData();
                try {
                    InputStream is = getContentResolver().openInputStream(uri2);
                    String fileName = FileUtils2.getContentFileName(getContentResolver(), uri2);
                    if (fileName != null) fileName = new File(fileName).getName();
                    if (fileName != null && fileName.contains(".") && !fileName.equals("..")) {
                        fn = AppConfig.appFolder + "/attachments/" + fileName;
                        boolean done = FileUtils2.saveStream(is, fn);
                        if (!done) fn = null;
                    } else {
                        // no usable name: guess the extension from the content itself
                        byte[] buff = FileUtils2.readBytes(is);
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

    public void selectTab(int tab) {
        if (mainPager2 == null) initMainPager();
         lastReselectTime = System.currentTimeMillis();
         mainPager2.setCurrentItem(tab);
         bottomNav.setSelectedItemId(bottomNav.getMenu().getItem(tab).getItemId());
    }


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




    public void initAfterPrivacy() {
        if (bookLoaded) return;
        if (!DiscussHelper.privacyOk) return;
        bookLoaded = true;

        if (!handleLaunchIntent() || AppConfig.openLastBook)
            openPendingBook();

        S.initAllSitesInThread();
        uiHandler.sendEmptyMessageDelayed(1022, 500);
        bookshelfReady = true;
        if (pendingDataLoad && !dataLoaded) onStartupSetup();
        BoardControler.init(this);
        refreshViews();
    }

    @Override
    @ExposedApi
    public ReturnData delFile(String json) {
        ReturnData returnData = new ReturnData();
        BookDatabase.BookRecord bookRecord = JsonUtils.gsonToObject(json, BookDatabase.BookRecord.class);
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
                        response.add(bean.title, bean.url);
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

        int cc = AppConfig.getLastChapter(path);
        if (index != cc) AppConfig.saveReadPosition(path, index, -1);
    }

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


    public void hideProgressDlg() {
        if (progressDialog2 != null) progressDialog2.dismiss();
        progressDialog2 = null;

    }

    public void requestProgressDialog() {
        if (confirmDialog == null)
            uiHandler.sendEmptyMessageDelayed(3043, 50);
    }

    boolean hasNewBooks;
    public RecyclerView shelfRecycler, shelfRecycler2;
    public RecyclerView shelfList;

    public HashMap<String, Integer> bookStatusMap;
    View shelfBarView;
    HashMap<String,Integer> failedBooks;
    TabLayout shelfTabs;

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

        pageViews.clear();
        refreshLayouts.clear();
        pageLists.clear();
        mainPager.setAdapter(new ShelfPagerAdapter());

        mainPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int i) {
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
                if (System.currentTimeMillis() - ActivityMain.lastReselectTime < 1000) return;
                ActivityMain.lastReselectTime = System.currentTimeMillis();
                shelfList.smoothScrollToPosition(0);
            }
        });

        shelfTabs.setupWithViewPager(mainPager);
        DiscussHelper.setTabColor(shelfTabs);

        if (AppConfig.currentShelf > AppConfig.getShelfNames().size() - 1)
            AppConfig.currentShelf = 0;

        mainPager.setCurrentItem(AppConfig.currentShelf);
    }


    protected void clearListAdapter(ListView v) {
        if (v != null) v.setAdapter(null);
    }

}
