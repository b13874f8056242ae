/*
 * Shows a paged list of Movement entries fetched with queryKeepByUser. A tap opens a detail screen
 * picked by the entry's content type, and a delete removes the entry once AccountData.coll reports
 * success. onCreate sets the layout, then initView builds the shared data list, adapter, header
 * and RecyclerView. Only after that does getData(1) load the first page, because getData appends
 * to data and refreshes mAdapter, and both are created in initView. The adapter is built around
 * the same list that getData and the click callbacks change, so each change is followed by
 * notifyDataSetChanged.
 */
package com.dalvorio.discuss.shuhuang.user;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.alibaba.android.arouter.launcher.ARouter;
import com.dalvorio.baseapplication.been.account.Movement;
import com.dalvorio.baseapplication.event.NightBlackModeEvent;
import com.dalvorio.baseapplication.http.MRManager;
import com.dalvorio.baseapplication.http.body.BaseRequest;
import com.dalvorio.baseapplication.login.AccountData;
import com.dalvorio.baseapplication.tools.ToastTools;
import com.dalvorio.WB.SwipeBaseHeaderActivity;
import com.dalvorio.discuss.R;
import com.dalvorio.discuss.DiscussHelper;
import com.dalvorio.discuss.shuhuang.EndlessRecyclerOnScrollListener;
import com.dalvorio.discuss.tools.LogTools;
import com.dalvorio.discuss.weight.DividerItemDecorationStyleOne;
import com.dalvorio.discuss.weight.HeaderModeStyleThree;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;

@Route(path = "/discuss/UserCollectionListMainActivityDiscuss")
public class UserCollectionListMainActivityDiscuss extends SwipeBaseHeaderActivity {

    private RecyclerView mRecyclerView;
    private CollectionListMainAdapter mAdapter;
    /**
     * Rows shown by mAdapter. getData fills this list and onItemDel shrinks it, and the positions
     * the adapter reports index into it.
     */
    private List<Movement> data;
    private EndlessRecyclerOnScrollListener listener;
    private HeaderModeStyleThree headerModeStyleTwo;

    /**
     * Reapplies theme colours after a day/night switch. initView must already have run, because
     * this uses headerModeStyleTwo and mAdapter.
     */
    @Override
    public void dayNightChange(NightBlackModeEvent nightBlackMode) {
        super.dayNightChange(nightBlackMode);
        setStatusBar(DiscussHelper.getStatusBarBackColor(), false);

        headerModeStyleTwo.initTheme();
        findViewById(R.id.root_layout).setBackgroundColor(DiscussHelper.getItemBackColor());

        // A full refresh makes the adapter rebind every visible row with the new theme colours.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Requests one page of 20 entries at offset (page - 1) * 20. Page 1 asks for offset 0 and page
     * 3 for offset 40.
     */
    private void getData(int page) {

        MRManager.getInstance(this).queryKeepByUser((page - 1) * 20, 20)
                .subscribe(new Observer<BaseRequest<List<Movement>>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(BaseRequest<List<Movement>> listBaseRequest) {

                        // A nonzero error code or a null payload leaves the list and footer
                        // unchanged, and nothing is shown to the user.
                        if (listBaseRequest.getErrorCode() == 0) {
                            if (listBaseRequest.getData() != null) {

                                // Entries are appended in the order received, after those already
                                // loaded, with no id check.
                                data.addAll(listBaseRequest.getData());

                                // A full page of 20 means more may follow, so the footer is shown.
                                // A short page, such as 7 items, means the end was reached and the
                                // footer is hidden.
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
                        // A failed request is only logged; the list keeps whatever it already
                        // holds.
                        LogTools.H("查询用户的关注列表的队列执行错误");
                    }

                    @Override
                    public void onComplete() {
                        LogTools.H("查询用户的关注列表的队列执行成功");
                    }
                });

    }

    /**
     * Must run after setContentView, because it looks up the header, RecyclerView and root layout
     * by id.
     */
    protected void initView() {

        data = new ArrayList<>();
        mAdapter = new CollectionListMainAdapter(data);
        mAdapter.setOnItemClickListener(new CollectionListMainAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {

                // The position indexes data directly, so it must be within the current list size.
                Movement temp = data.get(position);
                int type = temp.getContType();
                // The content type picks the destination route. Types 1 and 2 share the discussion
                // detail screen and pass the type on again as the action extra. Any type not
                // listed only shows a toast.
                switch (type) {
                    case 4://书评
                        ARouter.getInstance().build("/discuss/ShuPingDetailActivity")
                                .withString("dataId", temp.getContId())
                                .withInt("dataType", type)
                                .withInt("dataCate", 1)
                                .navigation();
                        break;
                    case 1:
                        // Saved discussions pass an empty blUid here, while the comment and post
                        // lists pass the current account's id.
                        ARouter.getInstance().build("/discuss/DiscussionDetailActivity")
                                .withString("dataId", temp.getContId())
                                .withString("blUid", "")
                                .withInt("dataType", type)
                                .withInt("dataCate", 1)
                                .withInt("action", 1)
                                .navigation();
                        break;
                    case 2:
                        ARouter.getInstance().build("/discuss/DiscussionDetailActivity")
                                .withString("dataId", temp.getContId())
                                .withString("blUid", "")
                                .withInt("dataType", type)
                                .withInt("dataCate", 1)
                                .withInt("action", 2)
                                .navigation();
                        break;
                    case 3://书单
                        ARouter.getInstance().build("/discuss/BookListDetailActivity")
                                .withString("dataId", temp.getContId())
                                .withInt("dataType", type)
                                .withInt("dataCate", 1)
                                .navigation();
                        break;
                    case 6:
                        ARouter.getInstance().build("/discuss/BookMainActivity")
                                .withString("dataId", temp.getContId())
                                .withInt("dataType", type)
                                .withInt("dataCate", 1)
                                .navigation();
                        break;
                    default:
                        ToastTools.showToastCenter(UserCollectionListMainActivityDiscuss.this, "无发跳转");
                        break;
                }

            }

            @Override
            public void onItemDel(final int position) {

                AccountData.getInstance().coll(data.get(position).getContId(), data.get(position).getCont(), "", data.get(position).getContType())
                        .subscribe(new Consumer<Integer>() {
                            @Override
                            public void accept(Integer integer) throws Exception {
                                // Only a result code of 0 counts as success. The removal uses the
                                // position captured when the delete was tapped.
                                if (integer == 0) {
                                    data.remove(position);
                                    mAdapter.notifyDataSetChanged();
                                } else {
                                    ToastTools.showToastCenter(UserCollectionListMainActivityDiscuss.this, "网络错误！");
                                }
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                LogTools.H("删除失败：" + throwable.getMessage());
                                ToastTools.showToastCenter(UserCollectionListMainActivityDiscuss.this, "网络错误！");
                            }
                        });

            }
        });
        headerModeStyleTwo = (HeaderModeStyleThree) findViewById(R.id.header1);
        headerModeStyleTwo.init("收藏列表", "", new HeaderModeStyleThree.HeaderModeStyleThreeListener() {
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
        mRecyclerView.addItemDecoration(new DividerItemDecorationStyleOne(this, LinearLayoutManager.VERTICAL, R.drawable.divider, 0));

        // The layout manager is created before the scroll listener because the listener's
        // constructor takes it.
        LinearLayoutManager recyclerLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(recyclerLayoutManager);
        listener = new EndlessRecyclerOnScrollListener(recyclerLayoutManager) {

            @Override
            public void onLoadMore(int currentPage) {
                LogTools.H("historyRecyclerView loadMore " + currentPage);
            }
        };

        mRecyclerView.addOnScrollListener(listener);
        // Sets the root background to match the theme at creation; dayNightChange repeats this
        // after later switches.
        findViewById(R.id.root_layout).setBackgroundColor(DiscussHelper.getItemBackColor());

    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBar(DiscussHelper.getStatusBarBackColor(), false);
        setContentView(R.layout.attention_list_main);

        initView();

        // The first page is loaded straight away, once the adapter and list exist.
        getData(1);

    }

}
