/*
 * Shows a paged list of short book reviews that can be sorted by time or by popularity, with
 * pull-to-refresh and loading more on scroll. initView builds the list, its adapter and listeners.
 * The first onVisible call, a pull, onRefresh, a scroll near the end and a sort switch all end in
 * getData, which asks MRManager for one page and merges the reply into the data list that the
 * adapter also reads. The sortVersion counter ties each reply to the sort order it was requested
 * under. Tapping a row records its index in currentClick so onActivityResult can later update or
 * drop that row.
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

import com.alibaba.android.arouter.launcher.ARouter;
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
import com.wang.avi.AVLoadingIndicatorView;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

public class DuanPingFragment extends BaseFragment {

    private View sort1;
    private View sort2;
    private DuanPingMainAdapter mAdapter;
    private RecyclerView mRecyclerView;

    /**
     * 1 orders by time and 2 by popularity, as set by onSortByTime and onSortByHot; it is passed
     * unchanged to queryShortComms.
     */
    private int sortType=1;
    /**
     * The same list instance the adapter holds, so clearing or adding here changes what the list
     * shows once notifyDataSetChanged runs.
     */
    private List<Discuss> data;
    /**
     * Bumped on every sort switch; responses to requests made before the switch are dropped.
     */
    private int sortVersion = 0;

    /**
     * Divider decorations for each theme; initView and dayNightChange keep exactly one of them
     * attached at a time.
     */
    private DividerItemDecorationStyleOne night;
    private DividerItemDecorationStyleOne day;
    private TextView soutTime;
    private TextView soutHot;
    /**
     * Index of the row last opened, read by onActivityResult; stays -1 until a row is tapped.
     */
    private int currentClick = -1;

    @Override
    public void dayNightChange(NightBlackModeEvent nightBlackMode) {
        super.dayNightChange(nightBlackMode);
        if (DiscussHelper.night){
            // The other theme's decoration is removed before adding this one, so dividers never
            // stack when the theme changes repeatedly.
            mRecyclerView.removeItemDecoration(day);
            mRecyclerView.addItemDecoration(night);
        }
        else {
            mRecyclerView.removeItemDecoration(night);
            mRecyclerView.addItemDecoration(day);
        }
        // Rows read theme colors while binding, so every row is rebound to pick up the new mode.
        mAdapter.notifyDataSetChanged();
    }


    private EndlessRecyclerOnScrollListener listener;
    private AVLoadingIndicatorView loadingIndicator;


    private PullRefreshLayout layout_2;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onReselected() {
        mRecyclerView.smoothScrollToPosition(0);
    }

    @Override
    public void onRefresh() {

        // Jumps to the top and shows the spinner at once, then loads page 1 after 200 ms on the
        // main thread.
        mRecyclerView.scrollToPosition(0);
        layout_2.setRefreshing(true);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshPage ();
            }
        }, 200);

    }

    @Override
    public ViewGroup initView(){
        data = new ArrayList<Discuss>();
        mAdapter = new DuanPingMainAdapter(data);


        // Both callbacks open the same book page with the tapped review's book name, author and
        // cover; the comment variant also sets jumpComm. position indexes data directly, which
        // works because the footer row can only come after the last review.
        mAdapter.setOnItemClickListener(new DuanPingMainAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                currentClick = position;
                ARouter.getInstance().build ("/discuss/BookMainActivity")
                        .withString ("bookId", "")
                        .withString ("name", data.get(position).getBookName())
                        .withString ("author", data.get(position).getBookAuthor())
                        .withString ("pic",data.get(position).getBookIcn())
                        .withString ("intro","")
                        .navigation();
            }

            @Override
            public void onItemCommentClick(int position) {

                currentClick = position;
                ARouter.getInstance().build ("/discuss/BookMainActivity")
                        .withString ("bookId", "")
                        .withString ("name", data.get(position).getBookName())
                        .withString ("author", data.get(position).getBookAuthor())
                        .withString ("pic",data.get(position).getBookIcn())
                        .withBoolean("jumpComm", true)
                        .withString ("intro","")
                        .navigation();
            }
        });




        ViewGroup container = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.shuhuang_main, null);



        layout_2 = (PullRefreshLayout) container.findViewById(R.id.swipeRefreshLayout);
        layout_2.setColor (DiscussHelper.getBaseColor());

        int main_sort_time_bt = R.id.main_sort_time_bt;
        soutTime = container.findViewById(main_sort_time_bt);
        int main_sort_hot_bt = R.id.main_sort_hot_bt;
        soutHot = container.findViewById(main_sort_hot_bt);
        // Time order is the starting sortType, so its button starts selected and unclickable,
        // matching the state onSortByTime sets.
        soutTime.setSelected(true);
        soutTime.setClickable(false);


        loadingIndicator = container.findViewById(R.id.avi);



        layout_2.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshPage ();
            }



        });



        mRecyclerView = container.findViewById(R.id.my_recycler_view);


        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());


        night = new DividerItemDecorationStyleOne(this.getContext(), 1, R.drawable.divider_night, 0);
        day = new DividerItemDecorationStyleOne(this.getContext(), 1, R.drawable.divider, 0);
        // Attach the divider that matches the current theme; dayNightChange swaps it later.
        if (DiscussHelper.night)
            mRecyclerView.addItemDecoration(night);
        else
            mRecyclerView.addItemDecoration(day);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(layoutManager);


        // The listener hands over the next page number as the user scrolls near the end; newPage
        // false means the reply is appended instead of replacing the list.
        listener = new EndlessRecyclerOnScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int current_page) {
                LogTools.H ("historyRecyclerView loadMore "+current_page);
                getData(current_page,false);
            }
        };

        mRecyclerView.addOnScrollListener(listener);

        // sort1 and sort2 are the same views as soutTime and soutHot, found by the same ids.
        sort1 = container.findViewById(main_sort_time_bt);
        sort2 = container.findViewById(main_sort_hot_bt);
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


        return container;

    }

    /**
     * Lazy loading
     * @param firstVisble The first call
     */
    @Override
    protected void onVisible(Boolean firstVisble) {
        super.onVisible(firstVisble);
        // Loading starts only the first time the fragment becomes visible, so data is fetched
        // lazily and not reloaded on every later return.
        if (firstVisble){
            getData(1,true);
            layout_2.setRefreshing(true);
        }

    }






    private void refreshPage () {

        // The footer is hidden until a reply arrives; onNext turns it back on.
        mAdapter.setFoot(false);
        getData(1,true);
    }


    private void getData(final int page, final boolean newPage){

        // Snapshot of the sort version this request belongs to, compared in onNext.
        final int version = sortVersion;
        UserInfo user = AccountData.getInstance().getmUserInfo();
        // Without a logged-in user, a fixed guest name is sent in place of the nickname.
        String userName = user==null?"游客":user.getPetName();
        // Pages are 20 items long and counted from 1: page 3 asks for offset (3-1)*20 = 40 and 20
        // items.
        final Observable<BaseRequest<List<Discuss>>> mlist = MRManager.getInstance(getActivity()).queryShortComms((page-1)*20,20 ,userName,sortType );

        mlist.subscribe(new Observer<BaseRequest<List<Discuss>>>() {
            @Override
            public void onSubscribe(Disposable d) {

                // Clears the end-of-list flag so the footer shows the loading text while the
                // request runs.
                mAdapter.setNoData(false);
            }

            @Override
            public void onNext(BaseRequest<List<Discuss>> o) {
                // A reply from before a sort switch is ignored so items in the old order never mix
                // into the new list; onComplete and onError still stop the spinners.
                if (version != sortVersion)
                    return;
                mAdapter.setFoot(true);

                // A null payload is routed to onError, which hides the loading indicators; the
                // current rows stay as they are.
                if (o.getData()==null){
                    mAdapter.notifyDataSetChanged();
                    this.onError (new Throwable("no data"));
                }
                else{
                    // For a first page the pager is reset and old rows dropped before merging, so
                    // a refresh replaces the list instead of growing it.
                    if (newPage) {
                        listener.setPage(1);
                        data.clear();
                    }
                    appendData(o.getData());
                }
                // Fewer than 10 items, or none, counts as the end of the list, and the footer then
                // shows bottomTitle instead of the loading text. For example, a reply of 7 items
                // sets noData and one of 20 does not.
                if (o.getData() ==null || o.getData().size()<10){
                    mAdapter.setNoData(true);

                }

                mAdapter.notifyDataSetChanged();



            }

            @Override
            public void onComplete() {

                // The full-screen indicator is only visible after a sort switch showed it, so it
                // is hidden only in that case.
                if (loadingIndicator.getVisibility()==View.VISIBLE)
                    loadingIndicator.hide();
                layout_2.setRefreshing(false);


            }

            @Override
            public void onError(Throwable e) {
                LogTools.H ("添加书荒： "+e.getMessage());

                if (loadingIndicator.getVisibility()==View.VISIBLE)
                    loadingIndicator.hide();
                layout_2.setRefreshing(false);

            }
        });


    }

    /**
     * Adds each incoming review whose discussId is not already in data, keeping their order, so a
     * review returned again on a later page is skipped. Each item is checked against the whole
     * list, so the work grows with list size times page size.
     */
    private void appendData(List<Discuss> mData) {
        for (int i = 0; i < mData.size ();i++){
            boolean have = false;
            for(int k = 0 ;k< this.data.size();k++)
                if (this.data.get(k).getDiscussId().equals(mData.get(i).getDiscussId()))
                    have = true;

            if (!have)
                this.data.add(mData.get(i));
        }

    }



    /**
     * Bumps sortVersion so replies still in flight for the old order are dropped, empties the list
     * at once, hides the footer, resets paging and shows the indicator before loading page 1. The
     * chosen button becomes unclickable, so tapping the current order again does nothing.
     */
    public void onSortByTime(View view){
        sortType = 1;
        sortVersion++;
        soutTime.setSelected(true);
        soutTime.setClickable(false);
        soutHot.setClickable(true);

        soutHot.setSelected(false);
        soutTime.setTextColor(Color.parseColor("#55A772"));
        soutHot.setTextColor(Color.parseColor("#AAAAAA"));

        data.clear();
        mAdapter.notifyDataSetChanged();
        mAdapter.setFoot(false);
        listener.setPage(1);
        loadingIndicator.show();
        getData(1, true);
    }

    /**
     * Same steps as onSortByTime, but for popularity order (sortType 2).
     */
    public void onSortByHot(View view){
        soutTime.setSelected(false);
        soutHot.setClickable(false);
        soutTime.setClickable(true);
        soutHot.setSelected(true);
        soutHot.setTextColor(Color.parseColor("#55A772"));
        soutTime.setTextColor(Color.parseColor("#AAAAAA"));
        sortType = 2;
        sortVersion++;
        data.clear();
        mAdapter.notifyDataSetChanged();
        mAdapter.setFoot(false);
        listener.setPage(1);
        loadingIndicator.show();
        getData(1, true);

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 100 is handled, and only after a row was opened. A returned result of
        // -1 removes that row and 0 or more sets its comment count. When the extra is missing, the
        // default -2 leaves the row as is.
        if (requestCode == 100 && currentClick>-1) {
            int result = data.getIntExtra("result",-2);
            if (result == -1){
                this.data.remove(currentClick);
            }
            else if(result > -1)
                this.data.get(currentClick).setCommCount(result);
            mAdapter.notifyDataSetChanged();
        }
    }
}
