/*
 * Shows a paged, pull-to-refresh list of discussions that can be sorted by time or by popularity.
 * getData fetches a page through MRManager.getDiscuss, and its observer merges the results into
 * the data list shared with DiscussionMainAdapter. The endless scroll listener asks for later
 * pages, while the sort buttons and pull-to-refresh restart from page 1. The first load runs when
 * the fragment first becomes visible, not in initView. Tapping an item opens
 * DiscussionDetailActivity with the item as JSON, and onActivityResult applies the returned
 * comment count, or a removal, to the item remembered in currentClick.
 */
package com.dalvorio.discuss.shuhuang.synthesize;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalvorio.baseapplication.been.Discuss;
import com.dalvorio.baseapplication.been.account.UserInfo;
import com.dalvorio.baseapplication.event.NightBlackModeEvent;
import com.dalvorio.baseapplication.http.MRManager;
import com.dalvorio.baseapplication.http.body.BaseRequest;
import com.dalvorio.baseapplication.login.AccountData;
import com.dalvorio.baseapplication.refreshlayout.PullRefreshLayout;
import com.dalvorio.discuss.BaseFragment;
import com.dalvorio.discuss.DiscussHelper;
import com.dalvorio.discuss.R;
import com.dalvorio.discuss.shuhuang.DiscussionDetailActivity;
import com.dalvorio.discuss.shuhuang.EndlessRecyclerOnScrollListener;
import com.dalvorio.discuss.tools.LogTools;
import com.dalvorio.discuss.weight.DividerItemDecorationStyleOne;
import com.google.gson.Gson;
import com.wang.avi.AVLoadingIndicatorView;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

public class ZongHeFragment extends BaseFragment {
    /**
     * Sort mode sent with each request: 1 is set by onSortByTime, 2 by onSortByHot.
     */
    private int sortType = 1;
    private RecyclerView mRecyclerView;
    /**
     * Backing list handed to the adapter; every change here must be followed by an adapter notify
     * call.
     */
    private List<Discuss> data;
    private PullRefreshLayout layout_2;
    private DiscussionMainAdapter mAdapter;
    private EndlessRecyclerOnScrollListener listener;
    private TextView soutTime;
    private TextView soutHot;
    private AVLoadingIndicatorView loadingIndicator;
    private DividerItemDecorationStyleOne day, night;
    /**
     * Position of the item last opened in the detail screen; -1 means none has been opened yet.
     */
    private int currentClick = -1;
    private View sort1, sort2, linearLayout3;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    // Adds only the discussions whose id is not already in the list
    private void appendData(List<Discuss> data2) {
        // Each incoming item is checked against the list as it grows, so a duplicate id inside the
        // same batch is also dropped. For example, ids [5, 5] arriving into an empty list add only
        // one entry.
        for (Discuss da : data2) {
            boolean is = false;
            for (int x = 0; x < data.size(); x++) {
                Discuss item = data.get(x);
                if (item.getDiscussId().equals(da.getDiscussId())) {
                    is = true;
                    break;
                }
            }
            if (!is) {
                data.add(da);
            }
        }
    }

    private void getData(int page, final boolean refresh) {
        UserInfo user = AccountData.getInstance().getmUserInfo();
        // Captures the sort mode at request time so that onNext can drop a response that arrives
        // after the user switched sorting.
        final int requestSort = sortType;
        // Pages hold 20 items, and the offset is (page - 1) * 20; page 3 asks for items 40 to 59.
        // A missing user falls back to a fixed name string.
        MRManager.getInstance(getActivity()).
                getDiscuss(1, (page - 1) * 20, 20, user == null ? "游客" : user.getPetName(), sortType).
                subscribe(new Observer<BaseRequest<List<Discuss>>>() {
                    @Override
                    public void onError(Throwable e) {
                        LogTools.H("添加书荒： " + e.getMessage());
                        // Hides the spinner shown by the sort buttons and stops the
                        // pull-to-refresh animation, so the UI never stays in a loading state
                        // after a failure.
                        if (loadingIndicator.getVisibility() == View.VISIBLE) {
                            loadingIndicator.hide();
                        }
                        layout_2.setRefreshing(false);
                    }

                    @Override
                    public void onComplete() {
                        if (loadingIndicator.getVisibility() == View.VISIBLE) {
                            loadingIndicator.hide();
                        }
                        layout_2.setRefreshing(false);
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        // Clears the no-more-data flag before each request so that the footer can
                        // allow loading again.
                        mAdapter.setNoData(false);
                    }

                    @Override
                    public void onNext(BaseRequest<List<Discuss>> data2) {
                        // A stale result from the previous sort mode is ignored; otherwise it
                        // would be mixed into the new list.
                        if (requestSort != sortType) return;
                        mAdapter.setFoot(true);
                        // A null payload is treated as a failure, which reuses onError to hide the
                        // loading UI.
                        if (data2.getData() == null) {
                            mAdapter.notifyDataSetChanged();
                            onError(new Throwable("no data"));
                        } else {
                            // A refresh replaces the list and resets the scroll listener to page
                            // 1; load-more pages only append.
                            if (refresh) {
                                listener.setPage(1);
                                data.clear();
                            }
                            appendData(data2.getData());
                        }

                        // A batch smaller than 10 marks the end of data. A batch of 8 sets
                        // no-data, while one of 15 does not.
                        if (data2.getData() == null || data2.getData().size() < 10) {
                            mAdapter.setNoData(true);
                        }
                        mAdapter.notifyDataSetChanged();
                    }
                });
    }

    @Override
    public ViewGroup initView() {
        data = new ArrayList<>();
        mAdapter = new DiscussionMainAdapter(data);
        // Both callbacks send the item as JSON with action 1 under request code 100. The comment
        // variant also sets jumpComm.
        mAdapter.setOnItemClickListener(new DiscussionMainAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                currentClick = position;
                Intent detail = new Intent(getContext(), DiscussionDetailActivity.class);
                detail.putExtra("json", new Gson().toJson(data.get(position)));
                detail.putExtra("action", 1);
                startActivityForResult(detail, 100);
            }

            @Override
            public void onItemCommentClick(int position) {
                currentClick = position;
                Intent detail = new Intent(getContext(), DiscussionDetailActivity.class);
                detail.putExtra("json", new Gson().toJson(data.get(position)));
                detail.putExtra("action", 1);
                detail.putExtra("jumpComm", true);
                startActivityForResult(detail, 100);
            }
        });
        ViewGroup main_view = (ViewGroup) LayoutInflater.from(getActivity()).
                inflate(R.layout.shuhuang_main, null);
        layout_2 = (PullRefreshLayout) main_view.findViewById(R.id.swipeRefreshLayout);
        layout_2.setColor(DiscussHelper.getBaseColor());
        soutTime = (TextView) main_view.findViewById(R.id.main_sort_time_bt);
        soutHot = (TextView) main_view.findViewById(R.id.main_sort_hot_bt);
        loadingIndicator = (AVLoadingIndicatorView) main_view.findViewById(R.id.avi);
        // Time sorting starts selected and unclickable, matching the initial sortType of 1.
        soutTime.setSelected(true);
        soutTime.setClickable(false);
        layout_2.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshPage();
            }
        });

        mRecyclerView = (RecyclerView) main_view.findViewById(R.id.my_recycler_view);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        night = new DividerItemDecorationStyleOne(getContext(), 1, R.drawable.divider_night, 0);
        day = new DividerItemDecorationStyleOne(getContext(), 1, R.drawable.divider, 0);
        // Only one divider decoration is attached, chosen by the current night flag.
        // dayNightChange later swaps it.
        if (DiscussHelper.night) {
            mRecyclerView.addItemDecoration(night);
        } else {
            mRecyclerView.addItemDecoration(day);
        }
        LinearLayoutManager ll = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(ll);
        // Later pages come from scrolling; the page number this listener tracks is reset through
        // setPage when the list restarts.
        listener = new EndlessRecyclerOnScrollListener(ll) {
            @Override
            public void onLoadMore(int currentPage) {
                LogTools.H("historyRecyclerView loadMore " + currentPage);
                getData(currentPage, false);
            }
        };
        mRecyclerView.addOnScrollListener(listener);

        linearLayout3 = main_view.findViewById(R.id.linearLayout3);
        sort1 = main_view.findViewById(R.id.main_sort_time_bt);
        sort2 = main_view.findViewById(R.id.main_sort_hot_bt);
        sort1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSortByTime(v);
            }
        });
        sort2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSortByHot(v);
            }
        });

        initTheme();

        return main_view;
    }

    private void initTheme() {
        linearLayout3.setBackgroundColor(DiscussHelper.getItemBackColor());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data2) {
        super.onActivityResult(requestCode, resultCode, data2);
        // Only results for request code 100 after an item was opened are handled.
        if (requestCode == 100 && currentClick > -1) {
            // A result of -1 removes the item, 0 or more becomes its new comment count, and the
            // default -2 leaves it unchanged.
            int hot = data2.getIntExtra("result", -2);
            if (hot == -1) {//移除
                data.remove(currentClick);
            } else if (hot > -1) {
                data.get(currentClick).setCommCount(hot);
            }
            mAdapter.notifyDataSetChanged();
        }
    }

    private void refreshPage() {
        // Hides the footer while the list reloads from page 1.
        mAdapter.setFoot(false);

        getData(1, true);
    }

    @Override
    public void dayNightChange(NightBlackModeEvent nightBlackMode) {
        super.dayNightChange(nightBlackMode);
        // The other decoration is removed first so that dividers never stack.
        if (DiscussHelper.night) {
            mRecyclerView.removeItemDecoration(day);
            mRecyclerView.addItemDecoration(night);
        } else {
            mRecyclerView.removeItemDecoration(night);
            mRecyclerView.addItemDecoration(day);
        }
        mAdapter.notifyDataSetChanged();
        initTheme();
    }

    @Override
    public void onRefresh() {
        // Scrolls to the top and shows the refresh spinner at once, then starts the reload 200 ms
        // later on the main thread.
        if (mRecyclerView != null) {
            mRecyclerView.scrollToPosition(0);
            layout_2.setRefreshing(true);
        }
        Handler updateHandler = new Handler(Looper.getMainLooper());
        updateHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshPage();
            }
        }, 200);
    }

    @Override
    protected void onVisible(Boolean firstVisble) {
        super.onVisible(firstVisble);
        // The first visibility triggers the initial load of page 1, with the spinner shown.
        if (firstVisble) {
            getData(1, true);
            layout_2.setRefreshing(true);
        }
    }

    public void onSortByTime(View v) {
        // Switching sorts empties the list and notifies the adapter before loading, so old items
        // vanish right away. The pager restarts at page 1, and the spinner shown here is hidden by
        // onComplete or onError.
        sortType = 1;
        soutTime.setSelected(true);
        soutTime.setClickable(false);
        soutHot.setClickable(true);
        soutHot.setSelected(false);
        soutTime.setTextColor(Color.parseColor("#55A772"));
        soutHot.setTextColor(Color.parseColor("#AAAAAA"));

        data.clear();


        mAdapter.notifyDataSetChanged();
        listener.setPage(1);
        mAdapter.setFoot(false);
        loadingIndicator.show();
        getData(1, true);
    }

    public void onSortByHot(View v) {
        soutTime.setSelected(false);
        soutHot.setClickable(false);
        soutTime.setClickable(true);
        soutHot.setSelected(true);
        soutHot.setTextColor(Color.parseColor("#55A772"));
        soutTime.setTextColor(Color.parseColor("#AAAAAA"));
        // sortType must be updated before getData, which captures it to filter stale responses.
        sortType = 2;
        data.clear();


        mAdapter.notifyDataSetChanged();
        listener.setPage(1);
        mAdapter.setFoot(false);
        loadingIndicator.show();
        getData(1, true);
    }

    @Override
    public void onReselected() {
        // Reselecting the tab only scrolls to the top; it does not reload.
        if (mRecyclerView != null) {
            mRecyclerView.smoothScrollToPosition(0);
        }
    }
}
