/*
 * Shows a paged list of Discuss posts fetched from MRManager.getDiscuss, 20 per page, sorted by
 * time (sortType 1) or by popularity (2). The first time the fragment becomes visible, a pull
 * refresh, onRefresh and either sort button all reload page 1 with clean set. The endless scroll
 * listener fetches later pages, which are appended and de-duplicated by discuss id. Tapping a post
 * opens DiscussionDetailActivity with the post as JSON. Its result updates the comment count or
 * removes the post. A day/night event swaps the divider decoration.
 */
package com.dalvorio.discuss.shuhuang.shuhuan;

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
import com.dalvorio.discuss.shuhuang.synthesize.DiscussionMainAdapter;
import com.dalvorio.discuss.tools.LogTools;
import com.dalvorio.discuss.weight.DividerItemDecorationStyleOne;
import com.google.gson.Gson;
import com.wang.avi.AVLoadingIndicatorView;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

public class ShuHuanFragment extends BaseFragment {
    private DiscussionMainAdapter mAdapter;
    private AVLoadingIndicatorView avi;
    private List<Discuss> data;
    private PullRefreshLayout layout_2;
    private View sort1;
    private View sort2;
    private RecyclerView mRecyclerView;
    private EndlessRecyclerOnScrollListener listener;
    /**
     * Passed to getDiscuss and captured for each request so that responses for a previous sort are
     * dropped.
     */
    private int sortType=1;
    private TextView soutHot;
    private TextView soutTime;
    /**
     * Both decorations are built once so the same instance can be removed when the theme changes.
     */
    private DividerItemDecorationStyleOne day, night;
    /**
     * Index in data of the post opened in the detail screen; it stays -1 until the first tap.
     */
    private int currentClick = -1;

    /**
     * Adds each incoming post unless one with the same id is already in data, keeping the existing
     * order. Duplicates within the incoming list are also dropped, because earlier ones have
     * already been added.
     */
    private void appendData(List<Discuss> list) {
        for (Discuss b1:list) {
            boolean has=false;
            for (int i1=0; i1<data.size();i1++) {
                Discuss b0=data.get(i1);
                if (b0.getDiscussId().equals(b1.getDiscussId())) {
                    has = true;
                    break;
                }
            }
            if (!has) {
                data.add(b1);
            }
        }

    }

    /**
     * page is 1-based: page 3 requests offset 40, count 20. A fixed guest name is sent when no
     * user is logged in.
     */
    private void getData(int page, boolean clean) {
        UserInfo info = AccountData.getInstance().getmUserInfo();
        final int requestSort = sortType;
        MRManager.getInstance(getActivity()).getDiscuss(2, (page - 1) * 20, 20, info==null?"游客":info.getPetName(), sortType)
                .subscribe(new Observer<BaseRequest<List<Discuss>>>() {
                    @Override
                    public void onComplete() {
                        if (avi.getVisibility() == View.VISIBLE)
                            avi.hide();
                        layout_2.setRefreshing(false);
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogTools.log("添加书荒： " + e.getMessage());
                        if (avi.getVisibility() == View.VISIBLE)
                            avi.hide();
                        layout_2.setRefreshing(false);
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        // The no-data flag is cleared before each response arrives.
                        mAdapter.setNoData(false);
                    }

                    @Override
                    public void onNext(BaseRequest<List<Discuss>> discussions) {
                        // If the user switched sort while this request was in flight, the response
                        // is ignored. onComplete still stops the spinner and refresh indicator.
                        if (requestSort != sortType) return;
                        mAdapter.setFoot(true);
                        // A null payload is sent through onError so that the spinner and refresh
                        // indicator stop.
                        if (discussions.getData() == null) {
                            mAdapter.notifyDataSetChanged();
                            onError(new Throwable("no data"));
                        } else {
                            // Clearing happens only when the response arrives, so the old list
                            // stays visible during a pull refresh. The scroll listener's page
                            // count also goes back to 1.
                            if (clean) {
                                data.clear();
                                listener.setPage(1);
                            }
                            appendData (discussions.getData());
                        }
                        // The threshold is 10 while the page size is 20: 12 returned items leave
                        // more pages possible, while 8 mark the end.
                        if (discussions.getData() == null || discussions.getData().size() < 10) {
                            mAdapter.setNoData(true);
                        }
                        mAdapter.notifyDataSetChanged();
                    }
                });
    }

    @Override
    protected void onVisible(Boolean firstToVisble) {
        super.onVisible(firstToVisble);
        if (firstToVisble) {
            layout_2.setRefreshing(true);
            getData(1, true);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public ViewGroup initView() {
        // data is shared with the adapter by reference, so every change here must be followed by a
        // notify.
        data = new ArrayList<>();
        mAdapter = new DiscussionMainAdapter(data);
        mAdapter.setOnItemClickListener(new DiscussionMainAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                currentClick=position;
                Intent intent = new Intent(getContext(), DiscussionDetailActivity.class);
                // The post is serialized with Gson. Request code 100 is matched in
                // onActivityResult.
                intent.putExtra("json", new Gson().toJson(data.get(position)));
                intent.putExtra("action", 2);
                startActivityForResult(intent,100);
            }

            @Override
            public void onItemCommentClick(int position) {
                currentClick=position;
                Intent intent = new Intent(getContext(), DiscussionDetailActivity.class);
                intent.putExtra("json", new Gson().toJson(data.get(position)));
                intent.putExtra("action", 2);
                // Same as an item tap, plus the jumpComm flag.
                intent.putExtra("jumpComm",true);
                startActivityForResult(intent,100);
            }
        });
        ViewGroup inflate = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.shuhuang_main, null);
        layout_2 = (PullRefreshLayout) inflate.findViewById(R.id.swipeRefreshLayout);
        layout_2.setColor(DiscussHelper.getBaseColor());
        soutTime=(TextView) inflate.findViewById(R.id.main_sort_time_bt);
        soutHot=(TextView) inflate.findViewById(R.id.main_sort_hot_bt);
        // Time sort starts selected to match sortType=1. The selected button is made unclickable
        // so tapping it again does not refetch.
        soutTime.setSelected(true);
        soutTime.setClickable(false);
        avi = (AVLoadingIndicatorView) inflate.findViewById(R.id.avi);
        layout_2.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshPage();
            }
        });
        mRecyclerView = inflate.findViewById(R.id.my_recycler_view);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        night = new DividerItemDecorationStyleOne(getContext(), DividerItemDecoration.VERTICAL, R.drawable.divider_night, 0);
        day=new DividerItemDecorationStyleOne(getContext(), DividerItemDecoration.VERTICAL, R.drawable.divider, 0);
        if (DiscussHelper.night) {
            mRecyclerView.addItemDecoration(night);
        } else {
            mRecyclerView.addItemDecoration(day);
        }
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        // The listener supplies the next page number. clean is false so results append.
        listener = new EndlessRecyclerOnScrollListener(mLayoutManager) {
            @Override
            public void onLoadMore(int current_page) {
                LogTools.log("historyRecyclerView loadMore " + current_page);
                getData(current_page, false);
            }
        };
        mRecyclerView.addOnScrollListener(listener);
        sort1 = inflate.findViewById(R.id.main_sort_time_bt);
        sort2 = inflate.findViewById(R.id.main_sort_hot_bt);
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
        return inflate;
    }

    @Override
    public void onReselected() {
        mRecyclerView.smoothScrollToPosition(0);
    }

    /**
     * Hides the footer, then reloads page 1.
     */
    private void refreshPage() {
        mAdapter.setFoot(false);
        getData(1, true);
    }
    /**
     * Unlike a pull refresh, the list is emptied at once and the spinner shows. The spinner is
     * hidden in onComplete or onError.
     */
    public void onSortByHot(View view) {
        soutTime.setSelected(false);
        soutHot.setClickable(false);
        soutTime.setClickable(true);
        soutHot.setSelected(true);
        soutHot.setTextColor(Color.parseColor("#55A772"));
        soutTime.setTextColor(Color.parseColor("#AAAAAA"));
        sortType=2;
        data.clear();
        mAdapter.notifyDataSetChanged();
        listener.setPage(1);
        mAdapter.setFoot(false);
        getData(1, true);
        avi.show();
    }
    public void onSortByTime(View view) {
        sortType=1;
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
        getData(1, true);
        avi.show();
    }

    /**
     * Scrolls to the top and shows the refresh indicator, then reloads 200 ms later on the main
     * thread.
     */
    @Override
    public void onRefresh() {
        if (mRecyclerView!=null) mRecyclerView.scrollToPosition(0);
        if (layout_2!=null) layout_2.setRefreshing(true);
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshPage();
            }
        }, 200);
    }

    @Override
    public void dayNightChange(NightBlackModeEvent nightBlackMode) {
        // The old decoration is removed before the new one is added so dividers are never drawn
        // twice.
        super.dayNightChange(nightBlackMode);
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
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result of -1 removes the post and 0 or more sets its comment count. The default -2,
        // used when the extra is absent, leaves the post unchanged. The parameter shadows the
        // field, hence this.data.
        if (requestCode==100 && currentClick>-1) {
            int cmnt=data.getIntExtra("result",-2);
            if (cmnt==-1) this.data.remove(currentClick);
            else if (cmnt>-1) this.data.get(currentClick).setCommCount(cmnt);
            mAdapter.notifyDataSetChanged();
        }

    }
}
