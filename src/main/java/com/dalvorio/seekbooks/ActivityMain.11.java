package com.dalvorio.seekbooks;

import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import com.facebook.drawee.view.SimpleDraweeView;
import com.dalvorio.WB.DownloadTaskBrowser;
import com.dalvorio.WB.S;
import com.dalvorio.baseapplication.BaseFragment;
import com.dalvorio.components.ComponentManager;
import com.dalvorio.components.ShelfImageView;
import com.dalvorio.discuss.DiscussHelper;
import com.dalvorio.discuss.ForumMainFragment;
import com.dalvorio.discuss.TS;
import com.dalvorio.source.bean.DiscoveryBean;
import com.dalvorio.source.service.web.ServiceControll;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.brirator.aaa.AppConfig;
import com.brirator.aaa.AppData;
import com.brirator.aaa.BookDatabase;
import com.brirator.aaa.FileUtils2;
import com.brirator.aaa.py;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ActivityMain extends BaseActivity implements View.OnClickListener, ServiceControll {

    public static int lastTab;
    public static final int EMPTY_FLAG = 0;
    public static boolean pendingRefresh;
    public static final int ITEM_FLAG = 1;
    public static View transitionView;
    public static final int DEFAULT_SORT_MODE = 3;
    public static ActivityMain instance;
    public static ActivityMain lastInstance;
    public static boolean initialized;
    public static final int REFRESH_CODE = 1012;
    public static final int PERMISSION_CODE = 10171;
    public static final int RESULT_CODE = 3040;

    // UI Components
    public RecyclerView bottomRecycler;
    public RecyclerView shelfList;
    public RecyclerView discoveryRecycler;
    View baseView;
    private View menuButton;
    private View toolbarView;
    View dashView;
    TextView titleText;
    ImageView headerImage;
    private BottomNavigationView bottomNav;
    DownloadTaskBrowser.CacheWebView browserWebView;
    ForumMainFragment forumFragment;

    // --- Shelf Drag & Drop ---
    boolean isItemDragged;
    boolean orderChanged;
    /**
     * -1 means no drag position has been recorded yet. clearView skips any negative position.
     */
    int dragFromPos = -1;
    int dragToPos = -1;
    boolean isDragActive;
    ItemTouchHelper touchHelper;
    long lastClickTime;
    ArrayList<BookDatabase.BookRecord> selectedBooks = new ArrayList<>();

    AppData appData;
    public boolean activityVisible;
    ComponentManager.Component componentPart;
    ComponentManager componentManager;
    ArrayList<String> folderList;
    ArrayList<String> fileList;
    ArrayList<String> extraList;
    boolean needRefresh;
    boolean shelfLoaded;
    List<DiscoveryBean> discoveryList;
    String currentFile;
    final String appTag;
    View.OnClickListener menuClickListener;
    View.OnClickListener addClickListener;
    int viewMode;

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

        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // The position one past the last book is the extra trailing item, not a book, so it
            // gets no movement flags and cannot be dragged.
            return viewHolder.getAdapterPosition() == currentBookList().size() ? 0 :
                makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN
                    | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0);
        }

        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                              RecyclerView.ViewHolder target) {
            int fromPos = viewHolder.getAdapterPosition();
            int toPos = target.getAdapterPosition();
            // A drop on the trailing item is clamped to the last book. dragToPos is recorded
            // before the same-position return so clearView always sees the latest target.
            if (toPos >= currentBookList().size()) toPos = currentBookList().size() - 1;
            ActivityMain.this.dragToPos = toPos;
            if (fromPos == toPos) {
                //means move at the same position, let it return immediately
                return false;
            }
            // Adjacent swaps move the book one step at a time and keep the others in order.
            // Example: from 1 to 4 swaps (1,2), (2,3), (3,4), so books 2..4 each shift up one.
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

        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            super.onSelectedChanged(viewHolder, actionState);

            isDragActive = false;

            // Recorded on every selection change, pick up and release alike.
            ActivityMain.this.lastClickTime = SystemClock.elapsedRealtime();

            if (viewHolder != null) {
                if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {

                    isDragActive = true;
                    // Both ends start at the picked position, so a drag released without moving is
                    // treated as no change in clearView.
                    ActivityMain.this.dragToPos = ActivityMain.this.dragFromPos = viewHolder.getAdapterPosition();
                    setDragBackground(((ShelfHolder) viewHolder).rootView, true);
                    // The dragged book is added to the selection on every drag start.
                    selectedBooks.add(currentBookList().get(ActivityMain.this.dragFromPos));
                    setShelfVisible(true);
                    isItemDragged = true;

                } else {
                    setDragBackground(((ShelfHolder) viewHolder).rootView, false);
                    setShelfVisible(false);
                }
            }

            AppConfig.log("onSelectedChanged: " + dragToPos);
        }

        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
            isDragActive = false;
            AppConfig.log("clearView: from " + dragFromPos + " to " + dragToPos + ", size:" + currentBookList().size());
            if (viewHolder == null) return;
            setDragBackground(((ShelfHolder) viewHolder).rootView, false);
            // Nothing is saved when the book ends where it started or either position is unknown
            // (-1) or past the list. When this passes, the positions differ, so the list holds at
            // least two books and index 1 below is always valid.
            if (dragFromPos == dragToPos || dragFromPos < 0 || dragToPos < 0 || dragFromPos >= currentBookList().size() || dragToPos >= currentBookList().size())
                ;
            else {
                int targetPos = dragToPos;
                // At position 0 there is no book above, so the book now below (index 1) is used as
                // the neighbour instead.
                boolean pinyin = (targetPos == 0);
                BookDatabase.BookRecord dragedBook = currentBookList().get(targetPos);
                BookDatabase.BookRecord topBook = currentBookList().get(pinyin ? 1 : targetPos - 1);
                BookDatabase.BookRecord bottomBook =
                    (targetPos == currentBookList().size() - 1) ? null : currentBookList().get(targetPos + 1);

                // The new place is kept as the neighbour's key, "#@#", then the book's own file name
                String topFlag = (topBook.orderKey.length() > topBook.filename.length()) ? topBook.orderKey : topBook.filename;
                if (pinyin) {
                    // Dropping the last character gives a prefix that differs from the next book's
                    // key. Example: next key "abc", own file "x.txt" gives "ab#@#x.txt". A key
                    // shorter than 2 characters becomes a single space.
                    topFlag = (topFlag.length() < 2) ? " " : topFlag.substring(0, topFlag.length() - 1);
                    dragedBook.filename = dragedBook.orderKey = topFlag + "#@#" + dragedBook.filename;
                } else {
                    dragedBook.filename = dragedBook.orderKey = topFlag + "#@#" + dragedBook.filename;
                    // A following book with a composite key is re-keyed after the moved book's new
                    // key, so the two keep their relative order.
                    if (bottomBook != null && bottomBook.orderKey.indexOf("#@#") > 0) {
                        bottomBook.filename = bottomBook.orderKey = dragedBook.orderKey + "#@#" + bottomBook.filename;
                        // filename holds the composite key only for the update call, then gets its
                        // real file name back. Restoring it before updateBook would store the
                        // plain name.
                        BookDatabase.updateBook(bottomBook);
                        bottomBook.filename = BookDatabase.getRealFilename(bottomBook.filename);
                    }
                }

                // Same rule as the following book: save with the composite key, then restore the
                // real file name in memory.
                BookDatabase.updateBook(dragedBook);
                dragedBook.filename = BookDatabase.getRealFilename(dragedBook.filename);
            }

            // Message 1014 is also sent when only the shelf panel was shown, without a reorder.
            // orderChanged is cleared so the next drag starts clean.
            if (orderChanged || isShelfVisible()) {
                ActivityMain.this.uiHandler.sendEmptyMessage(1014);
                orderChanged = false;
            }
        }
    }

    class BookEntry {
        String title;
        int index;
        int offset;
        int length;
    }

    // --- Dash Tab (首页) ---
    class BookItemHolder extends RecyclerView.ViewHolder {
        View itemView;

        public BookItemHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            // -1 and -2 are match-parent width and wrap-content height.
            RecyclerView.LayoutParams rp = new RecyclerView.LayoutParams(-1, -2);
            itemView.setLayoutParams(rp);
        }
    }

    class DashTopAdapter extends RecyclerView.Adapter {
        RecyclerView.ViewHolder cachedHolder;

        public int getItemViewType(int position) {
            return 0;
        }

        public int getItemCount() {
            return 1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
            // Only one header row exists. Returning the cached holder together with
            // setIsRecyclable(false) keeps the same inflated header, so initHeaderViews runs once,
            // on the first bind.
            if (cachedHolder != null) return cachedHolder;
            View itemView = LayoutInflater.from(ActivityMain.this).inflate(R.layout.main_dash_top, null);
            BookItemHolder itemHolder = new BookItemHolder(itemView);
            return itemHolder;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            holder.setIsRecyclable(false);
            if (cachedHolder == null) {
                cachedHolder = holder;
                ActivityMain.this.initHeaderViews(((BookItemHolder) holder).itemView);
            }
        }
    }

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

            // Item width 136 dp on large screens, 96 dp otherwise. The cover card gets 77 or 56
            // dp.
            itemRoot.setLayoutParams(new RecyclerView.LayoutParams(
                AppConfig.dpToPx(AppConfig.largeScreen ? 136 : 96), -2));

            itemRoot.setOnClickListener(this);
            itemRoot.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Positions past the recent files are the add-book tile and open the file picker. A
            // recent file that fails the existence check does nothing.
            if (position < AppConfig.getRecentFiles().size()) {
                if (!confirmBookExists(AppConfig.getRecentFiles().get(position))) return;
                ActivityMain.transitionView = v.findViewById(R.id.cover);
                ActivityMain.openBook(ActivityMain.this, AppConfig.getRecentFiles().get(position));
            } else openFilePicker();
        }

        @Override
        public boolean onLongClick(View v) {
            if (position < AppConfig.getRecentFiles().size()) {
                // Reuses the title's click handler, which reads the file name set as the title's
                // tag during bind.
                ActivityMain.this.addClickListener.onClick(titleView);
                return true;
            } else return false;
        }
    }

    class DashBookAdapter extends RecyclerView.Adapter {

        /**
         * Every position gets its own view type, so holders are never reused between positions and
         * per-position settings (like the first item's left margin) do not leak to others.
         */
        public int getItemViewType(int position) {
            return position;
        }

        public int getItemCount() {
            // One slot past the recent files is the add-book tile.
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
                // Only the first recent book gets a 14 dp left margin.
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
                // The add-book tile has no title handler and no overflow button. The name view is
                // hidden here because these holders are never reused for book rows.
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

            // Only position 0 gets view type 0, so only the first row shows the top padding.
            itemRoot.findViewById(R.id.padding).setVisibility(viewType == 0 ? View.VISIBLE : View.GONE);
            itemRoot.findViewById(R.id.padding).setBackgroundColor(DiscussHelper.getToolbarBackColor());
            itemRoot.findViewById(R.id.info).setBackgroundColor(DiscussHelper.getItemBackColor());

            itemRoot.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
            itemRoot.setOnClickListener(this);

            py py1 = py.d(90).y(py.a.BITMAP_ONLY);
            imageView.getHierarchy().R(py1);
        }

        @Override
        public void onClick(View v) {
            int linkCount = S.getLinkSites().size();
            int discoveryCount = getDiscoveryCount();
            // Rows run as link sites, then discovery entries, then favourites. Example: 5 sites
            // and 3 discovery entries map position 6 to discoveryList[1] and position 9 to
            // favourite 1.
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

            // A site's tip is shown at most twice per site and 24 times in total.
            if ((webSite != null) && !FileUtils2.isEmpty(webSite.specialTip)
                && webSite.tipShowedTimes < 2 && AppConfig.tipShownCount < 24) {
                AppConfig.tipShownCount++;
                webSite.tipShowedTimes++;
                FileUtils2.showToast(ActivityMain.this, webSite.specialTip, 1);
            }

            // Only primary sites change the current site tag.
            if ((webSite != null) && webSite.primary()) AppConfig.currentSiteTag = webSite.siteTag;
            openWebPage(url, userAgent);
        }
    }

    class DiscoveryAdapter extends RecyclerView.Adapter {

        @Override
        public int getItemViewType(int position) {
            return position == 0 ? 0 : 1;
        }

        @Override
        public int getItemCount() {
            int discoveryCount = getDiscoveryCount();
            // Without a link site list, only discovery entries are counted.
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
                // The index is taken before deleting, so undo reinserts the favourite at its old
                // place.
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
                // Keeps the removal notice on a single line. The lookup may return null, which is
                // tolerated.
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
                // A failure in the discovery or favourite branch is logged, and the row keeps
                // whatever it showed from its previous bind.
                try {
                    int discoveryCount = getDiscoveryCount();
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
                        // Favourites follow the link sites and discovery entries, so their index
                        // subtracts both counts.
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

    public static class DashMainFragment extends BaseFragment {
        @Override
        public ViewGroup initView() {
            // Reads the static instance, so the activity must have set it before these fragments
            // build their views.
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

    // --- Main Activity Fragment Adapter (Bottom Tabs) ---
    public class MainActivityFragmentAdapter extends FragmentPagerAdapter {
        private List<Fragment> fragments;
        /**
         * Titles are matched to fragments by index, so this array must follow the order in which
         * fragments are added below.
         */
        public final String[] tabTitles = {"书架", "发现", "排行", "账户"};

        public MainActivityFragmentAdapter(FragmentManager fm) {
            super(fm);
            fragments = new ArrayList<>();

            ActivityMain.this.forumFragment = new ForumMainFragment();
            // Whether the forum fragment is ready is fixed once, when the adapter is built.
            ActivityMain.this.forumFragment.ready = (AppConfig.forumState == 2);
            fragments.add(new ShelfMainFragment());
            fragments.add(new DiscoveryMainFragment());
            fragments.add(ActivityMain.this.forumFragment);
            fragments.add(new DashMainFragment());
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }

}
