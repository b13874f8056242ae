/*
 * Shows a paged list of Comments fetched with queryCommListByUser and, on a tap, opens the item
 * each comment points to. onCreate sets the layout and runs initView to build the shared data
 * list, adapter, header and RecyclerView. It then calls getData(1), and later pages come from the
 * endless scroll listener calling getData with its page number. Each response passes through
 * appendData, which skips comments whose commId is already in data, so an overlapping or repeated
 * page adds no duplicate rows. dayNightChange reapplies theme colours and redraws.
 */
package com.dalvorio.discuss.shuhuang.user;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.alibaba.android.arouter.launcher.ARouter;
import com.dalvorio.baseapplication.been.seekbook.Comments;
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

@Route(path = "/discuss/UserCommentsListMainActivityDiscuss")
public class UserCommentsListMainActivityDiscuss extends SwipeBaseHeaderActivity {

    private RecyclerView mRecyclerView;
    private CommentsListMainAdapter mAdapter;
    /**
     * List shared with mAdapter. Only appendData adds to it, and getData refreshes the adapter
     * afterwards.
     */
    private List<Comments> data;
    private EndlessRecyclerOnScrollListener listener;
    private HeaderModeStyleThree headerModeStyleTwo;

    /**
     * Reapplies theme colours after a day/night switch. It depends on headerModeStyleTwo and
     * mAdapter, which are set in initView.
     */
    @Override
    public void dayNightChange(NightBlackModeEvent nightBlackMode) {
        super.dayNightChange(nightBlackMode);
        setStatusBar(DiscussHelper.getStatusBarBackColor(), false);

        headerModeStyleTwo.initTheme();
        findViewById(R.id.root_layout).setBackgroundColor(DiscussHelper.getItemBackColor());

        mAdapter.notifyDataSetChanged();
    }

    // Adds only the comments whose id is not already in the list
    private void appendData(List<Comments> data, List<Comments> appendData) {

        // Each incoming comment is checked against every held id, so the cost grows with the size
        // of both lists, and incoming order is kept. If ids A and B are held and B and C arrive,
        // only C is added, giving A, B, C.
        for (Comments assemble : appendData) {
            boolean in = false;

            for (int i = 0; i < data.size(); i++) {
                if (data.get(i).getCommId().equals(assemble.getCommId())) {
                    in = true;
                    break;
                }
            }
            if (!in) {
                // Accepted items go straight into data, so a repeated id later in the same batch
                // is also dropped.
                data.add(assemble);
            }

        }

    }

    /**
     * Requests 20 comments at offset (page - 1) * 20; page 2 asks for offset 20.
     */
    private void getData(int page) {

        // The first query argument is passed as an empty string.
        MRManager.getInstance(this).queryCommListByUser("", (page - 1) * 20, 20)
                .subscribe(new Observer<BaseRequest<List<Comments>>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(BaseRequest<List<Comments>> listBaseRequest) {

                        // A nonzero error code or a null payload leaves the list untouched, and
                        // nothing is shown to the user.
                        if (listBaseRequest.getErrorCode() == 0) {
                            if (listBaseRequest.getData() != null) {

                                // Filtering by commId keeps rows unique even when a page is
                                // fetched again by the scroll listener.
                                appendData(data, listBaseRequest.getData());
                                // The footer is hidden after every page, whatever its size.
                                mAdapter.setFoot(false);

                                mAdapter.notifyDataSetChanged();

                            }
                        }

                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed request is logged with its message, and the list keeps what it
                        // already holds.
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
        mAdapter = new CommentsListMainAdapter(data);
        mAdapter.setOnItemClickListener(new CommentsListMainAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {

                // The comment's getDisussId value is passed to every destination as dataId.
                Comments temp = data.get(position);
                int type = temp.getCommType();

                // The comment type picks the route. Types 1 and 2 open the discussion detail
                // screen with action equal to the type and blUid set to the current account's id.
                // Types 3, 4 and 6 open their own screens, and any other type does nothing.
                switch (type) {
                    case 1:
                        ARouter.getInstance().build("/discuss/DiscussionDetailActivity")
                                .withString("dataId", temp.getDisussId())
                                .withString("blUid", AccountData.getInstance().getmUserInfo().getId())
                                .withInt("dataType", type)
                                .withInt("dataCate", 1)
                                .withInt("action", 1)
                                .navigation();
                        break;
                    case 2:
                        ARouter.getInstance().build("/discuss/DiscussionDetailActivity")
                                .withString("dataId", temp.getDisussId())
                                .withString("blUid", AccountData.getInstance().getmUserInfo().getId())
                                .withInt("dataType", type)
                                .withInt("dataCate", 1)
                                .withInt("action", 2)
                                .navigation();
                        break;
                    case 3:
                        //01.书单
                        ARouter.getInstance().build("/discuss/BookListDetailActivity")
                                .withString("dataId", temp.getDisussId())
                                .withInt("dataType", type)
                                .withInt("dataCate", 1)
                                .navigation();
                        break;
                    case 4:
                        //02.书评
                        ARouter.getInstance().build("/discuss/ShuPingDetailActivity")
                                .withString("dataId", temp.getDisussId())
                                .withInt("dataType", type)
                                .withInt("dataCate", 1)
                                .navigation();
                        break;
                    case 6:
                        ARouter.getInstance().build("/discuss/BookMainActivity")
                                .withString("dataId", temp.getDisussId())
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
        headerModeStyleTwo.init("评论列表", "", new HeaderModeStyleThree.HeaderModeStyleThreeListener() {
            @Override
            public void onOption(int position) {
                if (position == -1) {
                    finish();
                }
            }
        });

        mRecyclerView = (RecyclerView) findViewById(R.id.my_recycler_view);

        // 使用sdk自带的刷新动画
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        mRecyclerView.addItemDecoration(new DividerItemDecorationStyleOne(this, LinearLayoutManager.VERTICAL, R.drawable.divider, 0));

        LinearLayoutManager recyclerLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(recyclerLayoutManager);
        // The listener is built with the same layout manager the RecyclerView uses.
        listener = new EndlessRecyclerOnScrollListener(recyclerLayoutManager) {

            @Override
            public void onLoadMore(int currentPage) {
                LogTools.H("historyRecyclerView loadMore " + currentPage);
                // Each load-more event fetches the page number the listener reports. appendData
                // absorbs any rows already present.
                getData(currentPage);
            }
        };

        mRecyclerView.addOnScrollListener(listener);

        findViewById(R.id.root_layout).setBackgroundColor(DiscussHelper.getItemBackColor());


    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStatusBar(DiscussHelper.getStatusBarBackColor(), false);

        setContentView(R.layout.attention_list_main);

        initView();

        // Loads the first page once initView has created the list and adapter.
        getData(1);

    }

}
