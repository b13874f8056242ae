package com.dalvorio.seekbooks;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.text.Html;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import com.dalvorio.WB.DownloadTaskBrowser;
import com.dalvorio.components.PopupMenuHelper;
import com.dalvorio.components.ShelfImageView;
import com.dalvorio.discuss.DiscussHelper;
import com.dalvorio.source.service.web.ServiceControll;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.brirator.aaa.AppConfig;
import com.brirator.aaa.BookBase;
import com.brirator.aaa.BookDatabase;
import com.brirator.aaa.BookDatabase.BookRecord;
import com.brirator.aaa.FileUtils2;
import io.reactivex.disposables.Disposable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class ActivityMain extends BaseActivity implements View.OnClickListener, ServiceControll {
    long lastClickTime;
    private BottomNavigationView bottomNav;

    private View menuButton;
    DownloadTaskBrowser.CacheWebView browserWebView;
    public static final int TAB_SHELF = 1;

    public static boolean isRunning;
    public static ActivityMain instance;
    public static ActivityMain instanceAlt;

    boolean pendingTip;

    private static boolean debugMode = AppConfig.isDebug;
    private Disposable taskDisposable;

    public RecyclerView shelfList;
    TextView heroTitleView;
    ImageView searchIcon;
    public HashMap<String, Integer> bookStatusMap;
    View.OnClickListener itemClickListener;

    boolean isItemDragged;
    boolean hasShelfChanged;
    boolean hasNewBooks;
    HashMap<String, Integer> failedBooks;

    int columnCount, itemWidth, pendingCount;
    PopupMenuHelper.DialogBuilder confirmDialog;
    PopupMenuHelper progressDialog;

    public ViewPager mainPager;
    SparseArray<View> pageViews;
    ViewGroup shelfSubContainer;
    BookBase currentBookSource;
    public static final int MSG_CHECK_SITES = 1012;
    public static boolean isOpeningBook;
    String currentBookPath;
    public static View transitionView;
    ArrayList<BookRecord> selectedBooks = new ArrayList<>();

    public static final int DEFAULT_SORT_MODE = 3;
    public static String lastOpenedFile;
    public static int pendingCode;

    class BookTitle {
        String text;
        String subtitle;

        public String getText() {
            return text;
        }

        public void setText2(String t) {
            text = t;
        }
    }

    class BookEntry {
        String filename;
        int index, chapterCount;
        int columnIndex;
    }

    public class ShelfPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return AppConfig.getShelfNames().size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return (CharSequence) AppConfig.getShelfNames().get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Stored before getShelfSubView runs, so the field holds this pager's container during
            // that call.
            shelfSubContainer = container;
            View view = getShelfSubView(position, false);
            // The page view itself is the key object, which is why isViewFromObject compares the
            // view with it directly.
            return view;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0.equals(arg1);
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        }
    }

    class ShelfAdapter extends RecyclerView.Adapter {
        ArrayList<BookRecord> books;
        public ArrayList<ShelfHolder> holders = new ArrayList<>();
        String shelfName;
        int shelfPosition;
        SharedPreferences positionPrefs;
        public ShelfAdapter(int groupIndex) {
            this.shelfPosition = groupIndex;
            shelfName = (String) AppConfig.getShelfNames().get(groupIndex);
            reloadBooks(false);
            // Percentage of itemWidth given to the cover in grid cells. Both branches give 60, and
            // flat style adds 14 for 74.
            pendingCount = AppConfig.bigShelfItems ? 60 : 60;
            if (AppConfig.flatShelfStyle) pendingCount += 14;
            positionPrefs = getSharedPreferences("positions10", 0);
        }

        /**
         * Puts books whose status in bookStatusMap is 2 first, then books with an entry in
         * failedBooks, and leaves everything else equal. Collections.sort is stable, so equal
         * books keep the order BookDatabase returned. Two status-2 books compare equal without
         * looking at failedBooks. Nothing is sorted unless highlightUpdates is on, both maps exist
         * and at least one has entries.
         */
        private void sortBooks(boolean notifyChanged) {
            if (AppConfig.highlightUpdates && bookStatusMap != null && failedBooks != null && (!bookStatusMap.isEmpty() || !failedBooks.isEmpty())) {
                try {
                    Collections.sort(books, new Comparator<BookRecord>() {
                        public int compare(BookRecord r1, BookRecord r2) {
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
                // cw is the cover width, pendingCount percent of itemWidth. With itemWidth 300 and
                // pendingCount 60, cw = 180, ww = 120 * 3 / 4 - dip2px(2) = 90 - dip2px(2) and mm
                // = 18. The first column takes the wide margin on its left and the last column on
                // its right, which pulls the outer covers toward the middle.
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
            books = BookDatabase.getBooks("favorite", (String) AppConfig.getShelfNames().get(shelfPosition), null, false);
            sortBooks(false);
            if (notifyChanged)notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            // An empty shelf in grid style still reports one item, so a placeholder cell is bound.
            // onBindViewHolder draws it as the add-book tile and ShelfHolder.onClick opens the
            // file picker for it.
            if (books.size() == 0 && isGridStyle()) return 1;
            return books.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            ShelfHolder holder = (ShelfHolder)viewHolder;
            holder.position = position;
            // Each holder is recorded once. The shown code never removes entries, so the list
            // grows with every holder created.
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
                holder.menuView.setOnClickListener(selectListener);
                holder.refreshView.setTag(filename);
                holder.refreshView.setOnClickListener(itemClickListener);

                //wait status
                int status = 0;
                String count = null;
                boolean bold = false;
                if (isWeb) {
                    // Status 1 shows the progress spinner in place of the refresh icon. Status 2
                    // uses refresh_has. A book in failedBooks with no status is promoted to 3,
                    // which uses refresh_has2 and also makes the title bold when highlightUpdates
                    // is on.
                    if (bookStatusMap.containsKey(filename)) status = bookStatusMap.get(filename);
                    if (failedBooks.containsKey(filename)) {
                        count = "新增" + String.valueOf(failedBooks.get(filename)) + "章";
                        if (status == 0) status = 3;
                    }

                    holder.progressView.setVisibility(status == 1?View.VISIBLE : View.GONE);
                    holder.refreshView.setVisibility(status != 1?View.VISIBLE: View.GONE);
                    holder.refreshView.setImageResource(status == 3? R.drawable.refresh_has2 :(status == 2? R.drawable.refresh_has: R.drawable.refresh));
                    // With no status, the refresh icon is hidden in grid style or while
                    // hasNewBooks is set.
                    if (status == 0 && (hasNewBooks || isGridStyle()))holder.refreshView.setVisibility(View.GONE);

                    bold = AppConfig.highlightUpdates && status>1;
                } else {
                    holder.progressView.setVisibility(View.GONE);
                    holder.refreshView.setVisibility(View.GONE);
                }

                // Holders whose layout has no title view stop here, after the cover and status
                // icons are set.
                if (holder.titleView == null) return;

                holder.titleView.getPaint().setFakeBoldText(bold);
                if (isGridStyle()) {
                    holder.titleView.setVisibility(View.VISIBLE);
                    holder.menuView.setVisibility(View.VISIBLE);
                    holder.titleView.setText(title);
                    holder.titleView.setTag(bi);
                    holder.titleView.setOnClickListener(selectListener);
                    updateGridMargins(position, holder);
                } else {
                    // List rows need chapterView. It is only looked up in the list-style branch of
                    // the ShelfHolder constructor.
                    if (holder.chapterView == null) return;
                    holder.chapterView.getPaint().setFakeBoldText(bold);
                    String text = "";

                    if (isWeb) {
                        BookEntry entry = loadReadProgress(filename);
                        // The progress entry's filename field is shown as the chapter subtitle
                        // line.
                        String subTitle = entry.filename;
                        holder.chapterView.setText(AppConfig.convertText(subTitle));
                        if (status == 0 && AppConfig.getFinishedBooks().contains(filename)) {
                            text = "<small><font color=\"#888888\"> (已完本)</font></small>";
                        } else if (status > 0 || entry.index >= 0) {
                            String t1 = null, t2 = null;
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
                        // Saved positions are keyed by the lower-cased filename. The number after
                        // the first ':' is the percentage, so "120:45" shows "45%". A value
                        // without ':' or with a negative number leaves "0%".
                        if (positionPrefs.contains(filename.toLowerCase())){
                            String s = positionPrefs.getString(filename.toLowerCase(), "");
                            int i = 0;
                            if (s.indexOf(":")!=-1) i = FileUtils2.toInt(s.substring(s.indexOf(":") + 1));
                            if (i >= 0) percent = i + "%";
                        }

                        // Filenames starting with '#' show the record summary instead of reading
                        // progress, and they get no local-book tag.
                        holder.chapterView.setText(filename.startsWith("#")? bi.summary : AppConfig.convertText("阅读进度: " + percent));

                        if (!filename.startsWith("#")) text = "<small><font color=\"#888888\"> (本地书籍)</font></small>";
                        holder.titleView.setText(Html.fromHtml(title + text));
                    }
                }
            } else {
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
            // The layout is fixed when the holder is created. Switching grid or list style needs
            // fresh holders, because ShelfHolder looks up different views for each style.
            View view = LayoutInflater.from(ActivityMain.this).inflate(isGridStyle() ? R.layout.shelf_grid_item : R.layout.web_follow_item, null);
            return new ShelfHolder(view, viewType, books);
        }

        @Override
        public int getItemViewType(int position) {
            // One view type only, so holders are reused across books and the placeholder cell.
            return 0;
        }
    }

    class ShelfHolder extends RecyclerView.ViewHolder implements android.view.View.OnClickListener, android.view.View.OnLongClickListener {
        int position;
        BookRecord record;
        ShelfImageView coverView;
        ArrayList<BookRecord> shelfBooks;
        TextView nameView, titleView, chapterView;
        View menuView, progressView, root;
        ImageView refreshView;

        /**
         * Once a book is deleted, the list is reloaded from the database and every row is rebound.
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
            // In grid style every lookup is scoped to infoLay, and root refers to that inner
            // layout rather than the whole cell.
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
                    // View.setElevation exists only from API 21, so it is guarded.
                    // setCardElevation covers the card on all levels.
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
            // Positions past the end of shelfBooks belong to the placeholder cell.
            if (position < shelfBooks.size()) {
                if (isShelfVisible()) {
                    long time = SystemClock.elapsedRealtime();
                    // A click within 400 ms of lastClickTime is ignored in selection mode.
                    if (time - lastClickTime > 400) toggleSelection(shelfBooks.get(position));
                } else if (removeMissingBook(ActivityMain.this, shelfBooks.get(position), deleteCallback)) {
                    transitionView = v.findViewById(R.id.cover);
                    openBook(ActivityMain.this, shelfBooks.get(position).filename);
                }
            } else {
                openFilePicker();
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (position < shelfBooks.size()) {
                selectListener.onClick(v);
            }
            // Returning true consumes the long press, so the normal click does not fire as well.
            // On the placeholder a long press does nothing.
            return true;
        }
    };

    public interface DeleteCallback {
        public void afterDelete(boolean removeFile);
    }

    public interface SiteSelectListener {
        void afterSelect(String name, String url);
    }

}
