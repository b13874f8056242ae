/*
 * Shows a paged list of book lists, fetching 20 at a time from MRManager.queryBookLists sorted
 * either by time or by popularity. Pull-to-refresh, onRefresh, the first time the fragment becomes
 * visible and both sort buttons reload from offset 0. Scrolling to the end appends the next page.
 * All loads go through getData, which writes into the data list the adapter is built on, dropping
 * duplicates and answers for a sort that is no longer chosen. An opened item's position is kept so
 * the detail screen's result can update or remove that row.
 */
package com.dalvorio.discuss.shuhuang.shudan;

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
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalvorio.baseapplication.been.seekbook.BookList;
import com.dalvorio.baseapplication.event.NightBlackModeEvent;
import com.dalvorio.baseapplication.http.MRManager;
import com.dalvorio.baseapplication.http.body.BaseRequest;
import com.dalvorio.baseapplication.refreshlayout.PullRefreshLayout;
import com.dalvorio.discuss.BaseFragment;
import com.dalvorio.discuss.DiscussHelper;
import com.dalvorio.discuss.R;
import com.dalvorio.discuss.shuhuang.EndlessRecyclerOnScrollListener;
import com.dalvorio.discuss.tools.LogTools;
import com.dalvorio.discuss.weight.DividerItemDecorationStyleOne;
import com.google.gson.Gson;
import com.wang.avi.AVLoadingIndicatorView;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

public class ZhuTiFragment extends BaseFragment {
    private PullRefreshLayout layout_2;

    private RecyclerView mRecyclerView;
    private BookListFragmentAdapter mAdapter;
    private EndlessRecyclerOnScrollListener listener;
    private AVLoadingIndicatorView avi;

    private View sort1;
    private View sort2;
    private TextView soutTime;
    private TextView soutHot;

    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The same list instance is handed to the adapter, so every change here is followed by
     * notifyDataSetChanged to redraw the rows.
     */
    private List<BookList> data;
    // 1 = sort by time, 2 = sort by popularity
    private int sortType = 1;
    /**
     * Position of the row last opened in the detail screen; -1 means none, and onActivityResult
     * ignores results while it is -1.
     */
    private int currentClick = -1;

    /**
     * Both dividers are built once in initView, and only one of them is attached at a time.
     */
    private DividerItemDecorationStyleOne day;
    private DividerItemDecorationStyleOne night;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here so the list already exists when initView builds the adapter on it.
        data = new ArrayList<>();
    }

    @Override
    public void dayNightChange(NightBlackModeEvent nightBlackMode) {
        super.dayNightChange(nightBlackMode);
        // The opposite divider is removed before the new one is added, so repeated mode switches
        // never stack two dividers.
        if (DiscussHelper.night) {
            mRecyclerView.removeItemDecoration(day);
            mRecyclerView.addItemDecoration(night);
        } else {
            mRecyclerView.removeItemDecoration(night);
            mRecyclerView.addItemDecoration(day);
        }
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onVisible(Boolean firstVisble) {
        super.onVisible(firstVisble);
        // Only the first visibility starts a load with the spinner; later visibility keeps the
        // rows already shown.
        if (firstVisble) {
            layout_2.setRefreshing(true);
            getData(0, true);
        }
    }

    // Adds lists that are not already present, skipping private ("自用") lists
    private void appendData(List<BookList> data2) {
        // A book list is skipped when any loaded list has the same list id, so items that reappear
        // when paging by offset are not shown twice; e.g. with ids [a, b] loaded and a page
        // returning [b, c], data becomes [a, b, c].
        for (BookList book : data2) {
            if (book.getListName().contains("自用"))
                continue;
            boolean contains = false;
            for (int i = 0; i < data.size(); ++i) {
                if (data.get(i).getListId().equals(book.getListId())) {
                    contains = true;
                    break;
                }
            }
            if (!contains)
                data.add(book);
        }
    }

    @Override
    public ViewGroup initView() {
        // Inflated without a parent; the returned view becomes the fragment's content.
        ViewGroup view = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.book_list_fragment_publish, null);
        layout_2 = view.findViewById(R.id.book_list_fragment_refreshlayout);
        layout_2.setColor(DiscussHelper.getBaseColor());
        mRecyclerView = view.findViewById(R.id.book_list_fragment_recyclerview);
        layout_2.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshPage();
            }
        });
        mRecyclerView = view.findViewById(R.id.book_list_fragment_recyclerview);
        mAdapter = new BookListFragmentAdapter(data);
        mAdapter.setOnItemClickListener(new BookListFragmentAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // The row is remembered before the detail screen opens; request code 100 is what
                // onActivityResult matches on.
                currentClick = position;
                Intent intent = new Intent(getContext(), BookListDetailActivity.class);
                // The whole BookList is passed as Gson JSON under "data".
                intent.putExtra("data", new Gson().toJson(data.get(position)));
                startActivityForResult(intent, 100);
            }

            @Override
            public void onItemCommentClick(int position) {
                currentClick = position;
                Intent intent = new Intent(getContext(), BookListDetailActivity.class);
                intent.putExtra("data", new Gson().toJson(data.get(position)));
                // The extra "jumpComm" is the only difference from a plain row click.
                intent.putExtra("jumpComm", true);
                startActivityForResult(intent, 100);
            }
        });
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        night = new DividerItemDecorationStyleOne(this.getContext(), DividerItemDecoration.VERTICAL, R.drawable.divider_night, 0);
        day = new DividerItemDecorationStyleOne(this.getContext(), DividerItemDecoration.VERTICAL, R.drawable.divider, 0);
        if (DiscussHelper.night)
            mRecyclerView.addItemDecoration(night);
        else
            mRecyclerView.addItemDecoration(day);
        LinearLayoutManager manager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(manager);
        // getData takes a zero-based page, so the listener's page number is shifted down by one;
        // e.g. currentPage 3 requests page 2, which is offset 40.
        listener = new EndlessRecyclerOnScrollListener(manager) {
            @Override
            public void onLoadMore(int currentPage) {
                LogTools.printLog("historyRecyclerView loadMore " + currentPage);
                getData(currentPage - 1, false);
            }
        };
        mRecyclerView.addOnScrollListener(listener);

        avi = (AVLoadingIndicatorView) view.findViewById(R.id.avi);
        sort1 = view.findViewById(R.id.main_sort_time_bt);
        sort2 = view.findViewById(R.id.main_sort_hot_bt);
        // These are the same views as sort1 and sort2, cast to TextView to change their selection,
        // clickability and text color.
        soutTime = ((TextView) view.findViewById(R.id.main_sort_time_bt));
        soutHot = ((TextView) view.findViewById(R.id.main_sort_hot_bt));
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
        return view;
    }

    /**
     * The chosen button is made unclickable, so tapping it again cannot restart the same load. The
     * list is emptied, the footer is hidden and the scroll listener is reset to page 1 before page
     * 0 of the new order is fetched.
     */
    public void onSortByHot(View view) {
        soutTime.setSelected(false);
        soutHot.setClickable(false);
        soutTime.setClickable(true);
        soutHot.setSelected(true);
        soutHot.setTextColor(Color.parseColor("#55A772"));
        soutTime.setTextColor(Color.parseColor("#AAAAAA"));
        sortType = 2;
        data.clear();
        mAdapter.notifyDataSetChanged();
        listener.setPage(1);
        mAdapter.setFoot(false);
        avi.show();
        getData(0, true);
    }

    /**
     * Mirrors onSortByHot with sortType 1 and the button roles swapped.
     */
    public void onSortByTime(View view) {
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
        avi.show();
        getData(0, true);
    }

    private void getData(int page, final boolean refresh) {
        // The sort is captured per request; if the user switches order while a request is in
        // flight, onNext sees a different sortType and discards the stale page.
        final int requestSort = sortType;
        // The offset is page times 20 with a count of 20; e.g. page 1 asks for items 20 to 39.
        MRManager.getInstance(getContext()).queryBookLists(page * 20, 20, sortType)
                .subscribe(new Observer<BaseRequest<List<BookList>>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(BaseRequest<List<BookList>> result) {
                        if (requestSort != sortType) return;
                        // A null payload leaves the list as it was but still redraws.
                        if (result.getData() != null) {
                            // On a refresh the old rows are cleared only once the answer arrives,
                            // so they stay visible during a pull-to-refresh.
                            if (refresh) {
                                data.clear();
                                listener.setPage(1);
                            }
                            appendData(result.getData());
                            // A full page of 20 suggests more may follow, so the footer is shown;
                            // a shorter page marks the end of the list.
                            if (result.getData().size() == 20)
                                mAdapter.setFoot(true);
                            else
                                mAdapter.setFoot(false);
                        }
                        mAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Both termination paths stop the pull spinner and hide the loading
                        // indicator if a sort change had shown it.
                        layout_2.setRefreshing(false);
                        e.printStackTrace();
                        LogTools.printLog(e.getMessage());
                        if (avi.getVisibility() == View.VISIBLE)
                            avi.hide();
                    }

                    @Override
                    public void onComplete() {
                        layout_2.setRefreshing(false);
                        if (avi.getVisibility() == View.VISIBLE)
                            avi.hide();
                    }
                });
    }

    private void refreshPage() {
        getData(0, true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A "result" of -1 removes the opened row. A value of 0 or more becomes its comment count,
        // and "content" becomes its intro. When the extra is absent the default -2 matches neither
        // branch and the rows only redraw.
        if (requestCode == 100 && currentClick > -1) {
            int update = data.getIntExtra("result", -2);
            String content = data.getStringExtra("content");
            if (update == -1) {
                this.data.remove(currentClick);
            } else if (update > -1) {
                this.data.get(currentClick).setCommCount(update);
                this.data.get(currentClick).setListIntro(content);
            }
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onReselected() {
        // Tapping the already selected tab scrolls back to the top smoothly rather than reloading.
        mRecyclerView.smoothScrollToPosition(0);
    }

    @Override
    public void onRefresh() {
        // The scroll and the spinner are skipped when the view has not been created yet.
        if (mRecyclerView != null) {
            mRecyclerView.scrollToPosition(0);
            layout_2.setRefreshing(true);
        }
        // Posted to the main looper, the reload starts 200 ms after the scroll to top and the
        // spinner. It is skipped when the view is not created.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mRecyclerView != null)
                    refreshPage();
            }
        }, 200);
    }
}
