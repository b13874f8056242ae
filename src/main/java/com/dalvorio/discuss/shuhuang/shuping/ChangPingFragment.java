/*
 * Shows a paged, pull-to-refresh list of discussion posts loaded from a remote service, sorted
 * either by time or by popularity. initView builds the adapter over the shared list `data` and
 * wires up the refresh layout, the endless-scroll listener and the two sort buttons, and onVisible
 * starts the first load. getData asks for 20 posts per page. On success it either clears and
 * reloads, or appends while skipping duplicates, and it updates the adapter's footer and
 * no-more-data flags. Tapping a row opens the detail screen with request code 100, and
 * onActivityResult uses the remembered position to remove that row or update its comment count.
 */
package com.dalvorio.discuss.shuhuang.shuping;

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
import com.dalvorio.discuss.R;
import com.dalvorio.discuss.shuhuang.EndlessRecyclerOnScrollListener;
import com.dalvorio.discuss.tools.LogTools;
import com.dalvorio.discuss.weight.DividerItemDecorationStyleOne;
import com.dalvorio.discuss.DiscussHelper;
import com.google.gson.Gson;
import com.wang.avi.AVLoadingIndicatorView;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

public class ChangPingFragment extends BaseFragment {
    private RecyclerView mRecyclerView;
    private PullRefreshLayout layout_2;
    private ChangPingMainAdapter mAdapter;
    /**
     * Both decorations are built once in initView, and only one of them is attached at a time,
     * swapped by the day/night mode.
     */
    private DividerItemDecorationStyleOne day;
    private DividerItemDecorationStyleOne night;
    private EndlessRecyclerOnScrollListener listener;
    private AVLoadingIndicatorView avi;
    private List<Discuss> data;
    /**
     * 1 means sort by time and 2 means sort by hot; it is sent as the last argument of getDiscuss
     * and checked again when a reply arrives.
     */
    private int sortType = 1;
    private View sort1, sort2;
    private TextView soutTime, soutHot;
    private int currentClick = -1; //-1表示无要带回处理的 item

    @Override

    public void dayNightChange(NightBlackModeEvent nightBlackMode) {
        super.dayNightChange(nightBlackMode);
        // The opposite decoration is removed before the new one is added, so rows never get both
        // divider styles.
        if (DiscussHelper.night) {
            mRecyclerView.removeItemDecoration(day);
            mRecyclerView.addItemDecoration(night);
        } else {
            mRecyclerView.removeItemDecoration(night);
            mRecyclerView.addItemDecoration(day);
        }
        // Rebinds every row, because the adapter reads its colors from DiscussHelper at bind time.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public ViewGroup initView() {
        data = new ArrayList<>();
        mAdapter = new ChangPingMainAdapter(data);
        mAdapter.setOnItemClickListener(new ChangPingMainAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Remembers the tapped position so onActivityResult knows which row the returned
                // result applies to.
                currentClick = position;
                Intent intent = new Intent(getContext(), ShuPingDetailActivity.class);
                // The post goes over as JSON text under "json"; request code 100 is the code
                // onActivityResult checks for.
                intent.putExtra("json", new Gson().toJson(data.get(position)));
                startActivityForResult(intent, 100);
            }

            @Override
            public void onItemCommentClick(int position) {
                currentClick = position;
                Intent intent = new Intent(getContext(), ShuPingDetailActivity.class);
                intent.putExtra("json", new Gson().toJson(data.get(position)));
                // Same as a row tap, plus the "jumpComm" flag set to true.
                intent.putExtra("jumpComm",true);
                startActivityForResult(intent, 100);
            }
        });
        ViewGroup view = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.shuhuang_main, null);
        layout_2 = view.findViewById(R.id.swipeRefreshLayout);
        layout_2.setColor(DiscussHelper.getBaseColor());
        soutTime = view.findViewById(R.id.main_sort_time_bt);
        soutHot = view.findViewById(R.id.main_sort_hot_bt);
        // sortType starts at 1 (time), so the time button starts selected and not clickable, the
        // same state onSortByTime sets.
        soutTime.setSelected(true);
        soutTime.setClickable(false);
        avi = view.findViewById(R.id.avi);
        layout_2.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshPage();
            }
        });

        mRecyclerView = view.findViewById(R.id.my_recycler_view);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        night = new DividerItemDecorationStyleOne(getContext(),
                1, R.drawable.divider_night, 0);
        day = new DividerItemDecorationStyleOne(getContext(),
                1, R.drawable.divider, 0);

        // Attaches the divider that matches the current mode; dayNightChange swaps it later.
        if (DiscussHelper.night)
            mRecyclerView.addItemDecoration(night);
        else
            mRecyclerView.addItemDecoration(day);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(layoutManager);
        // The listener passes a page number to onLoadMore, and getData with isOnRefresh false
        // appends that page to the list.
        listener = new EndlessRecyclerOnScrollListener(layoutManager) {

            @Override
            public void onLoadMore(int current_page) {
                String log = "historyRecyclerView loadMore " + current_page;
                LogTools.H(log);
                getData(current_page, false);
            }
        };
        mRecyclerView.addOnScrollListener(listener);

        sort1 = view.findViewById(R.id.main_sort_time_bt);
        sort2 = view.findViewById(R.id.main_sort_hot_bt);
        sort1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSortByTime(view);
            }
        });
        sort2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSortByHot(view);
            }
        });
        return view;
    }

    @Override
    protected void onVisible(Boolean firstVisble) {
        super.onVisible(firstVisble);
        // Only on the first visibility: loads page 1 as a refresh and shows the pull-to-refresh
        // spinner until the reply ends.
        if (firstVisble) {
            getData(1, true);
            layout_2.setRefreshing(true);
        }
    }

    private void refreshPage() {
        // onNext sets the footer back to true once a reply arrives.
        mAdapter.setFoot(false);//防止不完整 reset
        getData(1, true);
    }

    /**
     * cpage counts from 1, and the offset is (cpage - 1) * 20; for example page 3 asks for 20
     * posts starting at 40. The user name sent is the account's pet name, or "游客" when no user
     * info exists. requestSort captures the sort order at call time.
     */
    private void getData(int cpage, final boolean isOnRefresh) {
        UserInfo mUserInfo = AccountData.getInstance().getmUserInfo();
        String userName = "游客";
        if (mUserInfo != null) {
            userName = mUserInfo.getPetName();
        }
        int start = (cpage - 1) * 20;
        final int requestSort = sortType;
        MRManager.getInstance(getActivity()).getDiscuss(4, start, 20, userName, sortType)
                .subscribe(new Observer<BaseRequest<List<Discuss>>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Clears the all-loaded flag when a request starts, so the footer shows
                        // the loading text again.
                        mAdapter.setNoData(false);
                    }

                    @Override
                    public void onNext(BaseRequest<List<Discuss>> listBaseRequest) {
                        // Drops replies for a sort order the user has since switched away from, so
                        // an old time-sorted page cannot fill the hot-sorted list.
                        if (requestSort != sortType) return;
                        mAdapter.setFoot(true);
                        if (listBaseRequest.getData() == null) {
                            mAdapter.notifyDataSetChanged();
                            // A reply without data goes through onError, which hides the spinners.
                            onError(new Throwable("no data"));
                        } else {
                            // A refresh resets the scroll listener to page 1 and empties the list,
                            // so the page-1 reply replaces what was shown.
                            if (isOnRefresh) {
                                listener.setPage(1);
                                data.clear();
                            }
                            appendData(listBaseRequest.getData());
                        }
                        // Fewer than 10 posts marks the end of the list. For example, a page of 7
                        // sets noData, but a page of 15 does not, even though 20 were asked for.
                        if (listBaseRequest.getData() == null || listBaseRequest.getData().size() < 10)
                            mAdapter.setNoData(true); //数据显示已全部加载完毕
                        mAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Both failure and completion hide the center spinner only if it is
                        // showing, and stop the pull-to-refresh animation.
                        LogTools.H("添加书荒： " + e.getMessage());
                        if (avi.getVisibility() == View.VISIBLE)
                            avi.hide();
                        layout_2.setRefreshing(false);
                    }

                    @Override
                    public void onComplete() {
                        if (avi.getVisibility() == View.VISIBLE)
                            avi.hide();
                        layout_2.setRefreshing(false);
                    }
                });
    }

    //接收详情页返回的评论数或删除结果
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        int result = -2;
        // Acts only on request code 100 after a row tap. A result of -1 removes the row, 0 or more
        // is the new comment count, and the default -2 leaves the row unchanged.
        if (requestCode == 100 && currentClick > -1) {
            result = data.getIntExtra("result", -2);
            if (result == -1) {
                this.data.remove(currentClick);
            } else if (result > -1) {
                this.data.get(currentClick).setCommCount(result);
            }
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Adds each incoming post whose discussId is not already in the list, keeping server order.
     * Because added posts are checked too, a repeated id within one batch is also dropped, as is a
     * page-2 post that moved there from page 1.
     */
    private void appendData(List<Discuss> listBaseRequest) {
        for (Discuss discuss : listBaseRequest) {
            boolean exist = false;
            for (int i=0;i<data.size();i++){
                if (data.get(i).getDiscussId().equals(discuss.getDiscussId())){
                    exist = true;
                    break;
                }};
            if (!exist){
                data.add(discuss);
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onRefresh() {// 重复点击刷新
        // Jumps to the top, shows the refresh spinner, then reloads page 1 after 200 ms on the
        // main thread.
        mRecyclerView.scrollToPosition(0);
        layout_2.setRefreshing(true);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshPage();
            }
        }, 200);
    }

    @Override
    public void onReselected() {// 重复点击回至顶部
        mRecyclerView.smoothScrollToPosition(0);
    }

    /**
     * sortType changes before the request, so replies still in flight for the time order are
     * ignored by onNext. The list is emptied, the footer hidden and the scroll page reset to 1
     * before page 1 is loaded with the center spinner showing.
     */
    public void onSortByHot(View v) {
        soutTime.setSelected(false);
        soutHot.setClickable(false);
        soutTime.setClickable(true);
        soutHot.setSelected(true);
        soutHot.setTextColor(Color.parseColor("#55A772"));
        soutTime.setTextColor(Color.parseColor("#AAAAAA"));
        sortType = 2;
        data.clear();
        mAdapter.notifyDataSetChanged();
        mAdapter.setFoot(false);//防止不完整 reset
        listener.setPage(1);
        avi.show();
        getData(1, true);
    }

    /**
     * Mirror of onSortByHot for sortType 1, with the button states and colors swapped.
     */
    public void onSortByTime(View v) {
        sortType = 1;
        soutTime.setSelected(true);
        soutTime.setClickable(false);
        soutHot.setClickable(true);
        soutHot.setSelected(false);
        soutTime.setTextColor(Color.parseColor("#55A772"));
        soutHot.setTextColor(Color.parseColor("#AAAAAA"));
        data.clear();
        mAdapter.notifyDataSetChanged();
        mAdapter.setFoot(false);//防止不完整 reset
        listener.setPage(1);
        avi.show();
        getData(1, true);
    }
}
