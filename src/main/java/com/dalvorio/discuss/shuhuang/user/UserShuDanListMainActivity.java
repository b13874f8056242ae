/*
 * Shows the current user's book lists in a paged RecyclerView and reloads them whenever a screen
 * opened from here returns. initView builds the adapter, header, divider and scroll listener, and
 * onCreate then fetches page 1 through getData. Each getData call appends one page of up to 20
 * items to the shared data list and refreshes the adapter. Opening a list's detail screen or the
 * header's option both use request code 1001, so coming back from either clears the list and
 * fetches page 1 again.
 */
package com.dalvorio.discuss.shuhuang.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.alibaba.android.arouter.launcher.ARouter;
import com.dalvorio.baseapplication.been.seekbook.BookList;
import com.dalvorio.baseapplication.event.NightBlackModeEvent;
import com.dalvorio.baseapplication.http.MRManager;
import com.dalvorio.baseapplication.http.body.BaseRequest;
import com.dalvorio.WB.SwipeBaseHeaderActivity;
import com.dalvorio.discuss.R;
import com.dalvorio.discuss.DiscussHelper;
import com.dalvorio.discuss.shuhuang.EndlessRecyclerOnScrollListener;
import com.dalvorio.discuss.shuhuang.shudan.BookListFragmentAdapter;
import com.dalvorio.discuss.tools.JsonTools;
import com.dalvorio.discuss.tools.LogTools;
import com.dalvorio.discuss.weight.DividerItemDecorationStyleOne;
import com.dalvorio.discuss.weight.HeaderModeStyleThree;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

@Route(path = "/discuss/UserShuDanListMainActivity")
public class UserShuDanListMainActivity extends SwipeBaseHeaderActivity {

    private RecyclerView mRecyclerView;
    private BookListFragmentAdapter mAdapter;
    /**
     * The same list instance is handed to the adapter, so addAll and clear here change what it
     * shows once notifyDataSetChanged runs.
     */
    private List<BookList> data;
    private HeaderModeStyleThree headerModeStyleTwo;
    private EndlessRecyclerOnScrollListener listener;
    private View rootLayout;

    /**
     * Index of the last tapped list item, recorded just before its detail screen opens.
     */
    private int currentEditor = -1;

    /**
     * Pages are 1-based and fixed at 20 items: the offset is (page - 1) * 20, so page 1 asks from
     * offset 0 and page 3 from offset 40.
     */
    private void getData(int page){
        MRManager.getInstance(this)
                .queryBookListsOfUser("",(page - 1) * 20,20)
                .subscribe(new Observer<BaseRequest<List<BookList>>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(BaseRequest<List<BookList>> listBaseRequest) {
                        // Only a response with error code 0 and non-null data is appended; any
                        // other response leaves the list untouched, and a failed request is only
                        // logged.
                        if(listBaseRequest.getErrorCode() == 0 && listBaseRequest.getData() != null){
                            data.addAll(listBaseRequest.getData());
                            // A full page of 20 implies more may exist, so the adapter's footer is
                            // shown; a shorter page, including an empty one, hides it.
                            if(listBaseRequest.getData().size() >= 20){
                                mAdapter.setFoot(true);
                            }else {
                                mAdapter.setFoot(false);
                            }
                            mAdapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogTools.H("查询用户的评论列表的队列执行错误" + e.getMessage());
                    }

                    @Override
                    public void onComplete() {
                        LogTools.H("查询用户的评论列表的队列执行成功");
                    }
                });
    }

    /**
     * Re-applies the status bar, background and divider colours after a day/night switch, then
     * redraws the header and every row with the new theme.
     */
    @Override
    public void dayNightChange(NightBlackModeEvent event) {
        super.dayNightChange(event);
        setStatusBar(DiscussHelper.getStatusBarBackColor(),false);

        rootLayout.setBackgroundColor(DiscussHelper.getItemBackColor());

        // The divider drawable is picked from the current night flag, in the same way as in
        // initView.
        if(DiscussHelper.night){
            DividerItemDecorationStyleOne one = new DividerItemDecorationStyleOne(this,1,
                    R.drawable.divider_night,0);
            mRecyclerView.addItemDecoration(one);
        }else {
            DividerItemDecorationStyleOne one = new DividerItemDecorationStyleOne(this,1,
                    R.drawable.divider,0);
            mRecyclerView.addItemDecoration(one);
        }
        headerModeStyleTwo.initTheme();
        mAdapter.notifyDataSetChanged();
    }

    protected void initView() {
        data = new ArrayList<>();
        // The cast holds because data was created as an ArrayList on the line above.
        mAdapter = new BookListFragmentAdapter((ArrayList<BookList>) data);
        mAdapter.setOnItemClickListener(new BookListFragmentAdapter.OnItemClickListener() {

            @Override
            public void onItemClick(int position) {
                currentEditor = position;
                BookList bookList = data.get(position);

                // Request code 1001 makes onActivityResult reload the list when the detail screen
                // closes, so edits made there show up.
                ARouter.getInstance()
                        .build("/discuss/BookListDetailActivity")
                        .withString("data",JsonTools.toJson(bookList))
                        .navigation(UserShuDanListMainActivity.this,1001);
            }

            @Override
            public void onItemCommentClick(int position) {

            }
        });

        headerModeStyleTwo = (HeaderModeStyleThree) findViewById(R.id.header1);
        headerModeStyleTwo.init("书单列表", "创建书单", new HeaderModeStyleThree.HeaderModeStyleThreeListener() {
            @Override
            public void onOption(int option) {
                // Option -1 closes this screen; option 1 opens the login screen with the same
                // request code, so returning from it also triggers a reload.
                if(option == -1){
                    finish();
                }else if(option == 1){
                    ARouter.getInstance()
                            .build("/discuss/LoginActivity")
                            .navigation(UserShuDanListMainActivity.this,1001);
                }
            }
        });
        mRecyclerView = (RecyclerView) findViewById(R.id.my_recycler_view);

        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        if(DiscussHelper.night){
            DividerItemDecorationStyleOne one = new DividerItemDecorationStyleOne(this,1,
                    R.drawable.divider_night,0);
            mRecyclerView.addItemDecoration(one);
        }else {
            DividerItemDecorationStyleOne one = new DividerItemDecorationStyleOne(this,1,
                    R.drawable.divider,0);
            mRecyclerView.addItemDecoration(one);
        }

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(layoutManager);

        // onLoadMore only logs the page it is given; items are added only by the getData calls in
        // onCreate and onActivityResult.
        listener = new EndlessRecyclerOnScrollListener(layoutManager) {

            @Override
            public void onLoadMore(int currentPage) {
                LogTools.H("historyRecyclerView loadMore " + currentPage);
            }
        };

        mRecyclerView.addOnScrollListener(listener);

        rootLayout = findViewById(R.id.root_layout);
        rootLayout.setBackgroundColor(DiscussHelper.getItemBackColor());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result on request 1001 reloads, whatever the result code, including a cancelled one.
        if(requestCode == 1001){
            this.data.clear();
            // Notifying right after clear keeps the RecyclerView from binding positions that no
            // longer exist while the new page loads.
            mAdapter.notifyDataSetChanged();
            // Resets the scroll listener's page count so its paging starts again from page 1 to
            // match the fresh list.
            listener.setPage(1);
            getData(1);
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBar(DiscussHelper.getStatusBarBackColor(),false);
        // The layout must be set before initView looks up its views, and initView must run before
        // getData because the response handler uses data and mAdapter.
        setContentView(R.layout.attention_list_main);
        initView();
        getData(1);
    }
}
