/*
 * Pages through the signed-in user's messages 20 at a time in MessagesMainAdapter. The 1-based
 * page field becomes a server offset in getData, and each page is appended to data. The adapter's
 * footer row stays while the last page came back full. Tapping the footer advances page and
 * fetches the next one, and a failed request steps page back so the next tap asks for the same
 * page again. A tapped message routes by its dataType, and a tap on its sender opens a profile
 * built from the message's own fields.
 */
package com.dalvorio.discuss.shuhuang.message;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.alibaba.android.arouter.launcher.ARouter;
import com.dalvorio.baseapplication.been.account.UserMessage;
import com.dalvorio.baseapplication.event.NightBlackModeEvent;
import com.dalvorio.baseapplication.http.MRManager;
import com.dalvorio.baseapplication.http.body.BaseRequest;
import com.dalvorio.baseapplication.login.AccountData;
import com.dalvorio.WB.SwipeBaseHeaderActivity;
import com.dalvorio.discuss.DiscussHelper;
import com.dalvorio.discuss.R;
import com.dalvorio.discuss.tools.LogTools;
import com.dalvorio.discuss.weight.HeaderModeStyleThree;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's messages, 20 a page; the footer loads the next page. A message opens what it is
 * about, its picture and name the profile of whom it is from.
 */
@Route(path = "/discuss/UserMessagesActivity")
public class UserMessagesActivity extends SwipeBaseHeaderActivity {

    private MessagesMainAdapter mAdapter;
    private List<UserMessage> data;
    private HeaderModeStyleThree headerModeStyleTwo;
    /**
     * Number of the last page requested, starting at 1; only the footer click and getData's error
     * path change it.
     */
    private int page = 1;

    private void getData(int page) {
        // The offset is (page - 1) * 20: page 1 asks for items 0–19, page 3 for 40–59.
        MRManager.getInstance(this).queryMsgs((page - 1) * 20, 20).subscribe(new Observer<BaseRequest<List<UserMessage>>>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(BaseRequest<List<UserMessage>> request) {
                // A nonzero error code or null data leaves the list and footer as they were, while
                // page stays advanced.
                if (request.getErrorCode() == 0 && request.getData() != null) {
                    data.addAll(request.getData());
                    // A full page of 20 keeps the footer because more may follow; a page of 7
                    // means the end was reached and the footer is removed.
                    mAdapter.setFoot(request.getData().size() >= 20);
                    mAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onError(Throwable e) {
                // The page here is the parameter, the page that failed, so the field drops to one
                // before it: a failed page 4 leaves the field at 3 and the next footer tap asks
                // for 4 again.
                UserMessagesActivity.this.page = page - 1;
                LogTools.H("查询用户的消息列表的队列执行错误" + e.getMessage());
            }

            @Override
            public void onComplete() {
            }
        });
    }

    @Override
    public void dayNightChange(NightBlackModeEvent nightBlackMode) {
        // Reapplies the status bar, header and background colours, then redraws the rows so they
        // pick up the new theme.
        super.dayNightChange(nightBlackMode);
        setStatusBar(DiscussHelper.getStatusBarBackColor(), false);
        headerModeStyleTwo.initTheme();
        findViewById(R.id.root_layout).setBackgroundColor(DiscussHelper.getItemBackColor());
        mAdapter.notifyDataSetChanged();
    }

    protected void initView() {
        // data and mAdapter must exist before getData runs, because its callback writes to both;
        // onCreate calls initView first.
        data = new ArrayList<>();
        mAdapter = new MessagesMainAdapter(data);
        mAdapter.setOnItemClickListener(new MessagesMainAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                UserMessage msg = data.get(position);
                // Types 1 and 2 open a discussion detail, 3 a book list detail and 4 a review
                // detail, and every route passes dataCate 1.
                int type = msg.getDataType();
                // as the user's own post list opens them; other types open nothing
                switch (type) {
                    case 1:
                    case 2:
                        // blUid is the signed-in user's id, not the sender's, and action repeats
                        // the type (1 or 2).
                        ARouter.getInstance().build("/discuss/DiscussionDetailActivity")
                                .withString("dataId", msg.getDataId())
                                .withString("blUid", AccountData.getInstance().getmUserInfo().getId())
                                .withInt("dataType", type)
                                .withInt("dataCate", 1)
                                .withInt("action", type)
                                .navigation();
                        break;
                    case 3:
                        ARouter.getInstance().build("/discuss/BookListDetailActivity")
                                .withString("dataId", msg.getDataId())
                                .withInt("dataType", type)
                                .withInt("dataCate", 1)
                                .navigation();
                        break;
                    case 4:
                        ARouter.getInstance().build("/discuss/ShuPingDetailActivity")
                                .withString("dataId", msg.getDataId())
                                .withInt("dataType", type)
                                .withInt("dataCate", 1)
                                .navigation();
                        break;
                }
            }

            @Override
            public void onShowAuthor(int position) {
                UserMessage msg = data.get(position);
                // Every profile extra comes from the message's sender fields; nothing is looked up
                // before navigating.
                ARouter.getInstance()
                        .build("/discuss/UserInfoMainActivity")
                        .withString("userName", msg.getActionUserName())
                        .withString("userPic", msg.getActionUserIcn())
                        .withString("userId", msg.getActionUserId())
                        .withString("readTime", msg.getAllReaderTime())
                        .withString("readWords", msg.getAllReaderWords())
                        .withString("birthday", msg.getBirthday())
                        .withString("intro", msg.getMotto())
                        .withString("gender", msg.getGender())
                        .navigation();
            }

            @Override
            public void onButtomClick() {
                // Pre-increment moves the field to the next page before the request, so onError's
                // page - 1 points back at the last page that loaded.
                getData(++page);
            }
        });
        headerModeStyleTwo = findViewById(R.id.header1);
        headerModeStyleTwo.init("我的消息", "", new HeaderModeStyleThree.HeaderModeStyleThreeListener() {
            @Override
            public void onOption(int option) {
                // In this header, -1 is the back option; other options are ignored.
                if (option == -1) {
                    finish();
                }
            }
        });
        RecyclerView mRecyclerView = findViewById(R.id.my_recycler_view);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        findViewById(R.id.root_layout).setBackgroundColor(DiscussHelper.getItemBackColor());
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the layout is inflated; dayNightChange makes the same call again when the
        // theme switches.
        setStatusBar(DiscussHelper.getStatusBarBackColor(), false);
        setContentView(R.layout.attention_list_main);
        initView();
        getData(page);
    }
}
