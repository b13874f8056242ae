/*
 * Shows a paged list of Discuss entries fetched with queryDisListByUser and, on a tap, opens a
 * detail screen chosen by each entry's discussType. onCreate sets the layout and runs initView to
 * create the shared data list, adapter, header and RecyclerView. getData(1) then loads the first
 * page into that list. getData appends each successful page and turns the adapter footer on only
 * when a full page of 20 arrived. dayNightChange reapplies status bar, header and background
 * colours and redraws the rows.
 */
package com.dalvorio.discuss.shuhuang.user;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.alibaba.android.arouter.launcher.ARouter;
import com.dalvorio.baseapplication.been.Discuss;
import com.dalvorio.baseapplication.event.NightBlackModeEvent;
import com.dalvorio.baseapplication.http.MRManager;
import com.dalvorio.baseapplication.http.body.BaseRequest;
import com.dalvorio.baseapplication.login.AccountData;
import com.dalvorio.WB.SwipeBaseHeaderActivity;
import com.dalvorio.discuss.R;
import com.dalvorio.discuss.DiscussHelper;
import com.dalvorio.discuss.shuhuang.EndlessRecyclerOnScrollListener;
import com.dalvorio.discuss.tools.LogTools;
import com.dalvorio.discuss.weight.DividerItemDecorationStyleOne;
import com.dalvorio.discuss.weight.HeaderModeStyleThree;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

@Route(path = "/discuss/UserDiscussListMainActivityDiscuss")
public class UserDiscussListMainActivityDiscuss extends SwipeBaseHeaderActivity {

    private RecyclerView mRecyclerView;
    private DiscussListMainAdapter mAdapter;
    /**
     * Rows shown by mAdapter. getData appends to this list and the click handler reads from it by
     * position.
     */
    private List<Discuss> data;
    private EndlessRecyclerOnScrollListener listener;
    private HeaderModeStyleThree headerModeStyleTwo;

    /**
     * Reapplies theme colours after a day/night switch. It needs initView to have set
     * headerModeStyleTwo and mAdapter.
     */
    @Override
    public void dayNightChange(NightBlackModeEvent nightBlackMode) {
        super.dayNightChange(nightBlackMode);
        setStatusBar(DiscussHelper.getStatusBarBackColor(), false);

        headerModeStyleTwo.initTheme();
        findViewById(R.id.root_layout).setBackgroundColor(DiscussHelper.getItemBackColor());

        mAdapter.notifyDataSetChanged();
    }

    /**
     * Requests 20 posts at offset (page - 1) * 20; page 1 starts at offset 0.
     */
    private void getData(int page) {

        // The first query argument is passed as an empty string.
        MRManager.getInstance(this).queryDisListByUser("", (page - 1) * 20, 20)
                .subscribe(new Observer<BaseRequest<List<Discuss>>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(BaseRequest<List<Discuss>> listBaseRequest) {

                        // A nonzero error code or a null payload leaves the list and footer as
                        // they were, and nothing is shown to the user.
                        if (listBaseRequest.getErrorCode() == 0) {
                            if (listBaseRequest.getData() != null) {

                                // Posts are appended in the order received, with no id check.
                                data.addAll(listBaseRequest.getData());

                                // A page of exactly 20 turns the footer on, since more may follow.
                                // Any shorter page, including an empty one, hides it.
                                if (listBaseRequest.getData().size() >= 20) {
                                    mAdapter.setFoot(true);
                                } else {
                                    mAdapter.setFoot(false);
                                }

                                mAdapter.notifyDataSetChanged();

                            }
                        }

                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed request is only logged with its message; existing rows stay.
                        LogTools.H("查询用户的评论列表的队列执行错误" + e.getMessage());
                    }

                    @Override
                    public void onComplete() {
                        LogTools.H("查询用户的评论列表的队列执行成功");
                    }
                });


    }

    /**
     * Must run after setContentView, because the header, RecyclerView and root layout are looked
     * up by id.
     */
    protected void initView() {

        data = new ArrayList<>();
        mAdapter = new DiscussListMainAdapter(data);
        mAdapter.setOnItemClickListener(new DiscussListMainAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {

                Discuss temp = data.get(position);

                // The post type picks the destination. Types 1 and 2 go to the discussion detail
                // screen with action equal to the type and blUid set to the current account's id.
                // Types 3, 4 and 6 have their own screens, and any other type is ignored.
                int type = temp.getDiscussType();

                switch (type) {
                    case 1:
                        ARouter.getInstance().build("/discuss/DiscussionDetailActivity")
                                .withString("dataId", temp.getDiscussId())
                                .withString("blUid", AccountData.getInstance().getmUserInfo().getId())
                                .withInt("dataType", type)
                                .withInt("dataCate", 1)
                                .withInt("action", 1)
                                .navigation();
                        break;
                    case 2:
                        ARouter.getInstance().build("/discuss/DiscussionDetailActivity")
                                .withString("dataId", temp.getDiscussId())
                                .withString("blUid", AccountData.getInstance().getmUserInfo().getId())
                                .withInt("dataType", type)
                                .withInt("dataCate", 1)
                                .withInt("action", 2)
                                .navigation();
                        break;
                    case 3:
                        //01.书单
                        ARouter.getInstance().build("/discuss/BookListDetailActivity")
                                .withString("dataId", temp.getDiscussId())
                                .withInt("dataType", type)
                                .withInt("dataCate", 1)
                                .navigation();
                        break;
                    case 4:
                        //02.书评
                        ARouter.getInstance().build("/discuss/ShuPingDetailActivity")
                                .withString("dataId", temp.getDiscussId())
                                .withInt("dataType", type)
                                .withInt("dataCate", 1)
                                .navigation();
                        break;
                    case 6:
                        ARouter.getInstance().build("/discuss/BookMainActivity")
                                .withString("dataId", temp.getDiscussId())
                                .withInt("dataType", type)
                                .withInt("dataCate", 1)
                                .navigation();
                        break;
                    default:
                        break;
                }

            }
        });
        headerModeStyleTwo = (HeaderModeStyleThree) findViewById(R.id.header1);
        headerModeStyleTwo.init("帖子列表", "", new HeaderModeStyleThree.HeaderModeStyleThreeListener() {
            @Override
            public void onOption(int position) {
                // Only option index -1 closes the screen; other indices do nothing here.
                if (position == -1) {
                    finish();
                }
            }
        });
        mRecyclerView = (RecyclerView) findViewById(R.id.my_recycler_view);

        // 使用sdk自带的刷新动画
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        // The divider drawable is chosen once from DiscussHelper.night, when the list is built.
        if (DiscussHelper.night) {
            DividerItemDecorationStyleOne mDivider = new DividerItemDecorationStyleOne(this, DividerItemDecoration.VERTICAL, R.drawable.divider_night, 0);
            mRecyclerView.addItemDecoration(mDivider);
        } else {
            DividerItemDecorationStyleOne mDivider = new DividerItemDecorationStyleOne(this, DividerItemDecoration.VERTICAL, R.drawable.divider, 0);
            mRecyclerView.addItemDecoration(mDivider);

        }

        // The layout manager is created first because the scroll listener's constructor takes it.
        LinearLayoutManager recyclerLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(recyclerLayoutManager);
        listener = new EndlessRecyclerOnScrollListener(recyclerLayoutManager) {

            @Override
            public void onLoadMore(int currentPage) {
                LogTools.H("historyRecyclerView loadMore " + currentPage);
            }
        };

        mRecyclerView.addOnScrollListener(listener);

        // Sets the root background for the theme at creation; dayNightChange repeats this after
        // later switches.
        findViewById(R.id.root_layout).setBackgroundColor(DiscussHelper.getItemBackColor());


    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStatusBar(DiscussHelper.getStatusBarBackColor(), false);
        setContentView(R.layout.attention_list_main);

        initView();

        // The first page is requested only after initView, because getData writes to data and
        // mAdapter.
        getData(1);

    }

}
