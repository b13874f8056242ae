/*
 * Screen that lists the users the current user follows and opens a user's profile when a row is
 * tapped. onCreate sets the status bar and layout, initView builds the shared list, adapter,
 * header and RecyclerView, and then getData requests the followed users once. The activity's data
 * list is the same instance the adapter reads, so getData refills it in place and then notifies
 * the adapter. dayNightChange recolors the status bar, header, root layout and rows when the theme
 * mode changes.
 */
package com.dalvorio.discuss.shuhuang.user;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.alibaba.android.arouter.launcher.ARouter;
import com.dalvorio.baseapplication.been.account.UserInfo;
import com.dalvorio.baseapplication.event.NightBlackModeEvent;
import com.dalvorio.baseapplication.http.MRManager;
import com.dalvorio.baseapplication.http.body.BaseRequest;
import com.dalvorio.WB.SwipeBaseHeaderActivity;
import com.dalvorio.discuss.DiscussHelper;
import com.dalvorio.discuss.R;
import com.dalvorio.discuss.shuhuang.EndlessRecyclerOnScrollListener;
import com.dalvorio.discuss.tools.LogTools;
import com.dalvorio.discuss.weight.DividerItemDecorationStyleOne;
import com.dalvorio.discuss.weight.HeaderModeStyleThree;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

@Route(path = "/discuss/UserAttentionListMainActivityDiscuss")
public class UserAttentionListMainActivityDiscuss extends SwipeBaseHeaderActivity {

    private UserAttentionMainAdapter mAdapter;
    private EndlessRecyclerOnScrollListener listener;
    /**
     * Shared with mAdapter, so it must be changed in place; assigning a new list here would leave
     * the adapter showing the old one.
     */
    private List<UserInfo> data;
    private HeaderModeStyleThree headerModeStyleTwo;//顶部菜单
    private RecyclerView mRecyclerView;

    private void getData() {
        MRManager.getInstance(this).queryAttenByUser().subscribe(new Observer<BaseRequest<List<UserInfo>>>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(BaseRequest<List<UserInfo>> books) {
                // Only error code 0 replaces the contents, clearing first so that a repeated call
                // does not duplicate users; code 6 and any other code only log and keep the
                // current list.
                int value = books.getErrorCode();
                if (value == 0) {
                    data.clear();
                    data.addAll(books.getData());
                } else if (value == 6) {
                    LogTools.H("该用户下无关注数据");
                } else {
                    LogTools.H("服务器出现错误！");
                }
                // Runs for every response, so the rows and footer are redrawn even when the list
                // did not change.
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onError(Throwable e) {
                // A failed request only logs; the list and adapter are left untouched.
                LogTools.H("查询用户的关注列表的队列执行错误");
            }

            @Override
            public void onComplete() {
                LogTools.H("查询用户的关注列表的队列执行成功");
            }
        });
    }

    @Override
    public void dayNightChange(NightBlackModeEvent nightBlackMode) {
        super.dayNightChange(nightBlackMode);
        // Runs after super has applied the new mode, so the status bar color is read from
        // DiscussHelper again.
        setStatusBar(DiscussHelper.getStatusBarBackColor(), false);
        headerModeStyleTwo.initTheme();
        findViewById(R.id.root_layout).setBackgroundColor(DiscussHelper.getItemBackColor());
        // The adapter reapplies item colors on bind, so a full notify repaints every row.
        mAdapter.notifyDataSetChanged();
    }

    protected void initView() {
        // Must exist before the adapter is built, because the adapter keeps this same list
        // reference.
        data = new ArrayList<>();
        mAdapter = new UserAttentionMainAdapter(data);
        mAdapter.setOnItemClickListener(new UserAttentionMainAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // The position is safe to use in data directly, because only data rows get this
                // listener and their positions equal data indexes; birthday plus an empty string
                // turns the value into text, so a null birthday becomes the text null.
                ARouter.getInstance()
                        .build("/discuss/UserInfoMainActivity")
                        .withString("userName", data.get(position).getPetName())
                        .withString("userPic", data.get(position).getHeadPic())
                        .withString("userId", data.get(position).getId())
                        .withInt("userLv", data.get(position).getUserAchie().getGrade())
                        .withString("readTime", data.get(position).getAllReaderTime())
                        .withString("readWords", data.get(position).getAllReaderWords())
                        .withString("birthday", data.get(position).getBirthday() + "")
                        .withString("intro", data.get(position).getMotto())
                        .withString("gender", data.get(position).getGender())
                        .navigation();
            }
        });
        headerModeStyleTwo = findViewById(R.id.header1);
        headerModeStyleTwo.init("关注列表", "", new HeaderModeStyleThree.HeaderModeStyleThreeListener() {
            @Override
            public void onOption(int ss) {
                // -1: return button
                if (ss == -1) {
                    finish();
                }
            }
        });

        mRecyclerView = findViewById(R.id.my_recycler_view);
        mRecyclerView.setAdapter(mAdapter);

        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        // The divider drawable is picked once, when the screen is created, from the current night
        // flag.
        if (DiscussHelper.night) {
            DividerItemDecorationStyleOne dividerItemDecorationStyleOne = new DividerItemDecorationStyleOne(this, 1, R.drawable.divider_night, 0);
            mRecyclerView.addItemDecoration(dividerItemDecorationStyleOne);
        } else {
            DividerItemDecorationStyleOne dividerItemDecorationStyleOne = new DividerItemDecorationStyleOne(this, 1, R.drawable.divider, 0);
            mRecyclerView.addItemDecoration(dividerItemDecorationStyleOne);
        }

        // The same layout manager goes to the RecyclerView and to the endless scroll listener.
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        listener = new EndlessRecyclerOnScrollListener(linearLayoutManager) {
            @Override
            public void onLoadMore(int currentPage) {
                LogTools.H("historyRecyclerView loadMore " + currentPage);
            }
        };
        mRecyclerView.addOnScrollListener(listener);
        findViewById(R.id.root_layout).setBackgroundColor(DiscussHelper.getItemBackColor());
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The layout must be set before initView finds its views, and initView must run before
        // getData, because onNext writes to data and notifies mAdapter.
        super.onCreate(savedInstanceState);
        setStatusBar(DiscussHelper.getStatusBarBackColor(), false);
        setContentView(R.layout.attention_list_main);
        initView();
        getData();
    }
}
