/*
 * Shows a paged list of ranked books, filtered by a two-level set of catalog tabs built from an
 * asset JSON file. The first time the fragment becomes visible, the top tabs are filled, and
 * TabLayout selects the first tab added, which starts the first load. Choosing a top tab rebuilds
 * the sub tabs. Choosing a tab at either level makes its text the shared `tag`, clears the list
 * and reloads from page 0. Scrolling to the end asks for the next page of the same tag, and each
 * page's books are appended to the `data` list that the adapter also holds.
 */
package com.dalvorio.discuss.shuhuang.paihang;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.dalvorio.baseapplication.been.BookAndDiscuss;
import com.dalvorio.baseapplication.been.discuss.PaiHnagCatalogs;
import com.dalvorio.baseapplication.event.NightBlackModeEvent;
import com.dalvorio.baseapplication.http.MRManager;
import com.dalvorio.baseapplication.http.body.BaseRequest;
import com.dalvorio.baseapplication.tools.FileTools;
import com.dalvorio.discuss.BaseFragment;
import com.dalvorio.discuss.DiscussHelper;
import com.dalvorio.discuss.R;
import com.dalvorio.discuss.shuhuang.EndlessRecyclerOnScrollListener;
import com.dalvorio.discuss.tools.JsonTools;
import com.dalvorio.discuss.tools.LogTools;
import com.dalvorio.discuss.tools.StringTools;
import com.google.android.material.tabs.TabLayout;
import com.wang.avi.AVLoadingIndicatorView;

import io.reactivex.Observer;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

public class PaiHangFragment extends BaseFragment {

    private PaiHangMainAdapter mAdapter;
    /**
     * The same list object is passed to the adapter, so clearing or appending here changes what
     * the adapter shows once it is notified.
     */
    private List<BookAndDiscuss> data;
    private EndlessRecyclerOnScrollListener listener;
    private RecyclerView mRecyclerView;
    AVLoadingIndicatorView avi;
    TabLayout catalog1, catalog2;

    /**
     * Starts empty, so the first tab selected never matches it and always starts a load.
     */
    private String tag = "";
    private PaiHnagCatalogs paiHnagCatalogs;
    /**
     * Holds the in-flight request subscriptions, so that a new tag can cancel the ones from the
     * previous tag.
     */
    private final CompositeDisposable mRequests = new CompositeDisposable();

    @Override
    public void dayNightChange(NightBlackModeEvent nightBlackMode) {
        super.dayNightChange(nightBlackMode);
        // Rows read their colours from `DiscussHelper` each time they are bound, so rebinding them
        // all applies the new mode.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onVisible(Boolean firstVisble) {
        super.onVisible(firstVisble);
        // The catalog tabs are added only once, or each later visit would add a duplicate set of
        // tabs.
        if(firstVisble){
            initCatalogs();
        }
    }

    @Override
    public void onRefresh() {

    }

    @Override
    public ViewGroup initView() {
        data = new ArrayList<>();
        mAdapter = new PaiHangMainAdapter(getContext(), data);
        // The position is used to index `data` directly, so it must still match the list when the
        // row is tapped.
        mAdapter.setOnItemClickListener(new PaiHangMainAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                ARouter.getInstance().build("/discuss/BookMainActivity")
                        .withString("bookId", data.get(position).getBookId())
                        .withString("name", data.get(position).getBookName())
                        .withString("author", data.get(position).getBookAuthor())
                        .withString("pic", data.get(position).getBookIcn())
                        .withString("intro", data.get(position).getBookIntro())
                        .navigation();
            }
        });
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_paihang, null);
        avi = view.findViewById(R.id.avi);
        catalog1 = view.findViewById(R.id.tab_paihang_catalog1);
        catalog2 = view.findViewById(R.id.tab_paihang_catalog2);
        catalog1.setTabMode(TabLayout.MODE_SCROLLABLE);
        catalog2.setTabMode(TabLayout.MODE_SCROLLABLE);
        catalog1.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // a top-level catalog refills the sub-catalog tabs before loading its books
                initCatalogs2(tab.getPosition());
                // Skips the reload when the tab's text equals the current tag, for example a sub
                // tab named the same as the tag already loaded.
                if (tag.equals(tab.getText().toString())) return;
                avi.show();
                tag = tab.getText().toString();
                // Resets the scroll listener's page count so that later load-more calls start
                // again after page 0.
                listener.setPage(0);
                data.clear();
                mAdapter.notifyDataSetChanged();
                getData(0);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        catalog2.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Sub tabs are added unselected, so this runs only when the user taps one,
                // replacing the top-level tag with the sub-catalog's text.
                if (tag.equals(tab.getText().toString())) return;
                avi.show();
                tag = tab.getText().toString();
                listener.setPage(0);
                data.clear();
                mAdapter.notifyDataSetChanged();
                getData(0);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        mRecyclerView = view.findViewById(R.id.my_recycler_view);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        final LinearLayoutManager manager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(manager);
        // The tab listeners above use this field, which is safe because no tabs exist until
        // `initCatalogs` runs after `initView` returns.
        listener = new EndlessRecyclerOnScrollListener(manager) {
            @Override
            public void onLoadMore(int currentPage) {
                LogTools.H("historyRecyclerView loadMore " + currentPage);
                getData(currentPage);
            }
        };
        mRecyclerView.addOnScrollListener(listener);
        return (ViewGroup) view;
    }

    // loads one page of 10 books for the current tag
    private void getData(int page) {
        // Disposing the earlier requests on a fresh load stops a late reply for the old tag from
        // being appended to the list that was just cleared.
        if (page == 0) mRequests.clear();
        // Asks for 10 books starting at offset page times 10; for example, page 2 asks for items
        // 20 to 29.
        MRManager.getInstance(getContext()).queryBooksByTags(tag, page * 10, 10).subscribe(new Observer< BaseRequest<List<BookAndDiscuss>>>() {
            @Override
            public void onSubscribe(Disposable d) {
                mRequests.add(d);
            }

            @Override
            public void onNext(BaseRequest<List<BookAndDiscuss>> baseRequest) {
                // A reply with a non-zero error code or no data adds nothing, but the adapter is
                // still notified.
                if (baseRequest.getErrorCode() == 0 && baseRequest.getData() != null) {
                    DiscussHelper.addBooksToList(data, baseRequest.getData());
                }
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                // The loading indicator is hidden on both failure and completion, so it never
                // stays on after a request ends.
                if (avi.getVisibility() == View.VISIBLE) avi.hide();
            }

            @Override
            public void onComplete() {
                if (avi.getVisibility() == View.VISIBLE) avi.hide();
            }
        });
    }

    private void initCatalogs() {
        // If the asset is missing or empty, `paiHnagCatalogs` stays null and no tabs are created,
        // so no load is ever started.
        String s = FileTools.getAssetsJson(getContext(), "catalogs.json");
        if (StringTools.isNotEmpty(s)) {
            paiHnagCatalogs = JsonTools.toObject(s, PaiHnagCatalogs.class);
        }

        if (paiHnagCatalogs != null && paiHnagCatalogs.getData().size() > 0) {
            for (PaiHnagCatalogs.Catalogs catalogs : paiHnagCatalogs.getData()) {
                // Adding the first tab to an empty TabLayout selects it, so the listener fires
                // here and loads that catalog's books.
                catalog1.addTab(catalog1.newTab().setText(catalogs.getCatalog()));
            }
            initCatalogs2(0);
        }
    }

    /**
     * Expects `paiHnagCatalogs` to be loaded and `position` to be a valid index in its data.
     */
    private void initCatalogs2(int position) {
        PaiHnagCatalogs.Catalogs temp = paiHnagCatalogs.getData().get(position);
        catalog2.removeAllTabs();
        for (String s: temp.getList()) {
            // The `false` argument adds each sub tab without selecting it, so rebuilding the tabs
            // does not start another load.
            catalog2.addTab(catalog2.newTab().setText(s),false);
        }
        catalog2.setTabTextColors(0x55888888,0xff55a772);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onReselected() {
        // Scrolls back to the top when the user reselects this fragment.
        mRecyclerView.smoothScrollToPosition(0);
    }
}
