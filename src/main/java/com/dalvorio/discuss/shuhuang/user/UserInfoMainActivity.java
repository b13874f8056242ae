/*
 * Shows another user's profile from values passed in the launch Intent, with a list of that user's
 * activity below it. initView builds the list and fills the header views from the injected fields,
 * and getData then fills the list. getData requests discussions and book lists side by side; once
 * book lists arrive it chains to comments and then to replies. Each response is turned into
 * Discuss rows and appended to the one shared list, which is re-sorted and pushed to the adapter,
 * so rows from all four sources mix. The follow and block buttons go through AccountData and
 * update their label and selected state from its answer.
 */
package com.dalvorio.discuss.shuhuang.user;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.facade.annotation.Autowired;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.alibaba.android.arouter.launcher.ARouter;
import com.facebook.drawee.view.SimpleDraweeView;
import com.dalvorio.baseapplication.been.Discuss;
import com.dalvorio.baseapplication.been.seekbook.BookList;
import com.dalvorio.baseapplication.been.seekbook.Comments;
import com.dalvorio.baseapplication.been.seekbook.Replys;
import com.dalvorio.baseapplication.event.NightBlackModeEvent;
import com.dalvorio.baseapplication.http.MRManager;
import com.dalvorio.baseapplication.http.body.BaseRequest;
import com.dalvorio.baseapplication.login.AccountData;
import com.dalvorio.baseapplication.tools.DateTools;
import com.dalvorio.baseapplication.tools.ToastTools;
import com.dalvorio.baseapplication.DensityUtil;
import com.dalvorio.WB.SwipeBaseHeaderActivity;
import com.dalvorio.discuss.R;
import com.dalvorio.discuss.config.DataConfig;
import com.dalvorio.discuss.shuhuang.EndlessRecyclerOnScrollListener;
import com.dalvorio.baseapplication.tools.ClickUtil;
import com.dalvorio.discuss.tools.LogTools;
import com.dalvorio.discuss.tools.StringTools;
import com.dalvorio.discuss.weight.DividerItemDecorationStyleOne;
import com.dalvorio.discuss.weight.HeaderModeStyleThree;
import com.dalvorio.discuss.DiscussHelper;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 用户信息页面
 */

@Route(path = "/discuss/UserInfoMainActivity")
public class UserInfoMainActivity extends SwipeBaseHeaderActivity {

    private RecyclerView mRecyclerView;
    private DiscussListMainAdapter mAdapter;
    /**
     * Backs mAdapter and is shared by every fetch callback, each of which appends to it and
     * re-sorts it in place. Item clicks read it by adapter position, so the list and the adapter
     * must never diverge.
     */
    private List<Discuss> data;
    private SimpleDraweeView simpleDraweeView;
    private TextView name;
    private TextView birthdayTv;
    private ImageView lv;
    private TextView att;
    private TextView black;
    /**
     * Its onLoadMore only logs, so no rows are fetched beyond the first requests made in getData.
     */
    private EndlessRecyclerOnScrollListener listener;
    private View rootLayout;
    /**
     * Kept as a field so dayNightChange can re-theme the header; rootLayout is kept for the same
     * reason.
     */
    private HeaderModeStyleThree headerModeStyleTwo;
    private ImageView genderImg;
    private TextView readerTimeTv;
    private TextView readerWordsTv;
    private TextView introTv;
    private View genderLayout;

    /**
     * The Autowired fields are filled from Intent extras under the key given in name and are read
     * once in initView. userLv falls back to 0 for a fresh field.
     */
    @Autowired(name = "userName")
    protected String userName;

    @Autowired(name = "userPic")
    protected String userPic;

    @Autowired(name = "userId")
    protected String userId;

    @Autowired(name = "userLv")
    protected int userLv;

    @Autowired(name = "readTime")
    protected String readTime;

    @Autowired(name = "readWords")
    protected String readWords;

    @Autowired(name = "birthday")
    protected String birthday;

    @Autowired(name = "intro")
    protected String intro;

    @Autowired(name = "gender")
    protected String gender;

    private TextView genderTv;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBar(DiscussHelper.getStatusBarBackColor(), false);
        setContentView(R.layout.activity_user_info_main);
        // initView has to run first: it creates data and mAdapter, which every getData callback
        // writes to.
        initView();
        getData();
    }

    private void getData() {
        // Without a login the page shows a prompt, opens the login route and makes no requests, so
        // the list stays empty.
        if (!AccountData.isLoaded()) {
            DensityUtil.showToastText(this, "查看用户动态前请先登录", 1);
            ARouter.getInstance().build("/base/LoginActivity").greenChannel().navigation();
            return;
        }
        if (StringTools.isEmpty(userId)) return;

        // The discussion query and the book-list query below are both started here, so their
        // replies can arrive in either order.
        MRManager.getInstance(this).queryDisListByUser(userId, 0, 20).subscribe(new Observer<BaseRequest<List<Discuss>>>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(BaseRequest<List<Discuss>> response) {
                if (response.getErrorCode() == 0 && response.getData() != null) {
                    for (Discuss d : response.getData()) {
                        // Type 0 marks the user's own posts; sortData places them ahead of
                        // comments and replies, which are type 1.
                        d.type = 0;
                        d.time = StringTools.timeValue(d.getUpdateTime());
                        d.setTag(getTag(d.getDiscussType()));
                    }
                    // Rows are appended rather than replacing the list, because the other
                    // callbacks add into the same list. Sorting after each append keeps the
                    // combined order right whatever order the responses come in.
                    data.addAll(response.getData());
                    sortData();
                    mAdapter.notifyDataSetChanged();
                } else {
                    ToastTools.showToastCenter(UserInfoMainActivity.this, response.getErrorMsg());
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
        // Only this chain leads on to comments and replies: getCommData is called from its onNext.
        MRManager.getInstance(this).queryBookListsOfUser(userId, 0, 20).subscribe(new Observer<BaseRequest<List<BookList>>>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(BaseRequest<List<BookList>> response) {
                if (response.getErrorCode() == 0 && response.getData() != null) {
                    for (BookList d : response.getData()) {
                        // Each book list becomes a Discuss with discussType 3, so a click opens
                        // the book-list detail route. getUserName fills both the author and the
                        // user name.
                        Discuss discuss = new Discuss();
                        discuss.setUserId(d.getUserId());
                        discuss.setDiscussType(3);
                        discuss.setDiscussId(d.getListId());
                        discuss.setBookAuthor(d.getUserName());
                        discuss.setTitle(d.getListName());
                        discuss.setUserIcn(d.getHeadUrl());
                        discuss.setUserName(d.getUserName());
                        discuss.setUpdateTime(d.getUpdateTime());
                        discuss.setTag("书单");
                        discuss.type = 0;
                        discuss.time = StringTools.timeValue(discuss.getUpdateTime());
                        data.add(discuss);
                    }
                    sortData();
                    mAdapter.notifyDataSetChanged();
                }
                // Called whenever onNext runs, even with a nonzero error code or null data. If the
                // request fails through onError instead, no comments or replies are loaded.
                getCommData();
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
     * Last link of the chain, started from getCommData. Each reply becomes a type 1 row whose id
     * is the reply's parent and whose discussType is the replyType, so a click opens the parent
     * item. The tag names the user who was replied to.
     */
    private void getReplyData() {
        MRManager.getInstance(this).queryReplyListByUser(userId, 0, 20).subscribe(new Observer<BaseRequest<List<Replys>>>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(BaseRequest<List<Replys>> replysList) {
                if (replysList.getErrorCode() == 0 && replysList.getData() != null) {
                    for (Replys r : replysList.getData()) {
                        Discuss discuss = new Discuss();
                        discuss.setUserId(r.getCommUid());
                        discuss.setDiscussType(r.getReplyType());
                        discuss.setDiscussId(r.getParentId());
                        discuss.setBookAuthor("");
                        discuss.setTitle(DiscussHelper.formatComment(r.getCommCont()));
                        discuss.setUserIcn(r.getCommUicn());
                        discuss.setUserName(r.getCommUname());
                        discuss.setUpdateTime(r.getCommTime());
                        discuss.setTag("[回复: " + r.getReplyUname() + "]");
                        discuss.type = 1;
                        discuss.time = StringTools.timeValue(r.getCommTime());
                        data.add(discuss);
                    }
                    sortData();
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
     * Runs after the book-list response. Each comment becomes a type 1 row tagged "[评论]"
     * (comment), using commType as its discussType so a click routes to the kind of item that was
     * commented on.
     */
    private void getCommData() {
        MRManager.getInstance(this).queryCommListByUser(userId, 0, 20).subscribe(new Observer<BaseRequest<List<Comments>>>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(BaseRequest<List<Comments>> response) {
                if (response.getErrorCode() == 0 && response.getData() != null) {
                    for (Comments d : response.getData()) {
                        Discuss discuss = new Discuss();
                        discuss.setUserId(d.getUserId());
                        discuss.setDiscussType(d.getCommType());
                        discuss.setDiscussId(d.getDisussId());
                        discuss.setBookAuthor("");
                        discuss.setTitle(DiscussHelper.formatComment(d.getCont()));
                        discuss.setUserIcn(d.getUserIcn());
                        discuss.setUserName(d.getUserName());
                        discuss.setUpdateTime(d.getCreateTime());
                        discuss.setTag("[评论]");
                        discuss.type = 1;
                        discuss.time = StringTools.timeValue(d.getCreateTime());
                        data.add(discuss);
                    }
                    sortData();
                    mAdapter.notifyDataSetChanged();
                }
                // Starts the reply query whatever the comment response held. As with the book
                // lists, an onError here stops the chain.
                getReplyData();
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

    private void sortData() {
        // Orders all type 0 rows before type 1 rows, and the larger time value first within one
        // type. For example (type 1, time 50), (type 0, time 10), (type 0, time 30) sorts to (0,
        // 30), (0, 10), (1, 50).
        Collections.sort(data, new Comparator<Discuss>() {
            @Override
            public int compare(Discuss o1, Discuss o2) {
                if (o1.type == o2.type) {
                    return o1.time > o2.time ? -1 : (o1.time == o2.time ? 0 : 1);
                } else {
                    // The types differ on this branch, so >= acts as >, giving 1 when o1 is type 1
                    // and -1 when it is type 0.
                    return o1.type >= o2.type ? 1 : -1;
                }
            }
        });
    }

    /**
     * Maps a discussType to its label for discussion rows: 1 general discussion, 2 "书荒", 3 book
     * list, 4 long review, 6 book. Any other value, 5 included, gives "未知" (unknown).
     */
    private String getTag(int type) {
        switch (type) {
            case 1:
                return "综合讨论";
            case 2:
                return "书荒";
            case 3:
                return "书单";
            case 4:
                return "长评";
            case 6:
                return "书籍";
        }
        return "未知";
    }

    protected void initView() {
        data = new ArrayList<>();
        mAdapter = new DiscussListMainAdapter(data);
        mAdapter.setOnItemClickListener(new DiscussListMainAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                Discuss discuss = data.get(position);
                int dataType = discuss.getDiscussType();
                // Types 1 and 2 open the same discussion detail route, differing only in action.
                // Types 3, 4 and 6 each open their own route. A click on any other type does
                // nothing.
                switch (dataType) {
                    case 1:
                        ARouter.getInstance().build("/discuss/DiscussionDetailActivity")
                                .withString("dataId", discuss.getDiscussId())
                                .withString("blUid", discuss.getUserId())
                                .withInt("dataType", dataType)
                                .withInt("dataCate", 1)
                                .withInt("action", 1)
                                .navigation();
                        break;
                    case 2:
                        ARouter.getInstance().build("/discuss/DiscussionDetailActivity")
                                .withString("dataId", discuss.getDiscussId())
                                .withString("blUid", discuss.getUserId())
                                .withInt("dataType", dataType)
                                .withInt("dataCate", 1)
                                .withInt("action", 2)
                                .navigation();
                        break;
                    case 3:
                        ARouter.getInstance().build("/discuss/BookListDetailActivity")
                                .withString("dataId", discuss.getDiscussId())
                                .withInt("dataType", dataType)
                                .withInt("dataCate", 1)
                                .navigation();
                        break;
                    case 4:
                        ARouter.getInstance().build("/discuss/ShuPingDetailActivity")
                                .withString("dataId", discuss.getDiscussId())
                                .withInt("dataType", dataType)
                                .withInt("dataCate", 1)
                                .navigation();
                        break;
                    case 6:
                        ARouter.getInstance().build("/discuss/BookMainActivity")
                                .withString("dataId", discuss.getDiscussId())
                                .withInt("dataType", dataType)
                                .withInt("dataCate", 1)
                                .navigation();
                        break;
                }
            }
        });

        headerModeStyleTwo = (HeaderModeStyleThree) findViewById(R.id.header1);
        headerModeStyleTwo.init("用户信息", "", new HeaderModeStyleThree.HeaderModeStyleThreeListener() {
            @Override
            public void onOption(int id) {
                // The header reports its back control as id -1; other ids are ignored.
                if (id == -1) finish();
            }
        });
        mRecyclerView = (RecyclerView) findViewById(R.id.my_recycler_view);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        // The divider drawable is chosen once, here, from the night flag; dayNightChange does not
        // replace the decoration.
        if (DiscussHelper.night) {
            DividerItemDecorationStyleOne itemDecoration = new DividerItemDecorationStyleOne(this, DividerItemDecoration.VERTICAL, R.drawable.divider_night, 0);
            mRecyclerView.addItemDecoration(itemDecoration);
        } else {
            DividerItemDecorationStyleOne itemDecoration = new DividerItemDecorationStyleOne(this, DividerItemDecoration.VERTICAL, R.drawable.divider, 0);
            mRecyclerView.addItemDecoration(itemDecoration);
        }
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        /**
         * 监听滑动状态, 看是否到达底部
         */
        listener = new EndlessRecyclerOnScrollListener(mLayoutManager) {
            @Override
            public void onLoadMore(int currentPage) {
                LogTools.H("historyRecyclerView loadMore " + currentPage);
            }
        };
        mRecyclerView.addOnScrollListener(listener);
        simpleDraweeView = (SimpleDraweeView) findViewById(R.id.user_info_main_img);
        simpleDraweeView.setImageURI(userPic);
        name = (TextView) findViewById(R.id.user_info_main_name);
        String displayUserName = DiscussHelper.getDisplayUser(userName);
        name.setText(displayUserName);
        //等级
        lv = (ImageView) findViewById(R.id.comment_main_user_lv);
        genderLayout = findViewById(R.id.layout_gender);
        genderTv = findViewById(R.id.tv_user_info_main_gender);
        genderImg = (ImageView) findViewById(R.id.comment_main_user_gender);
        birthdayTv = (TextView) findViewById(R.id.user_info_main_age);
        readerTimeTv = (TextView) findViewById(R.id.user_info_main_read_time);
        readerWordsTv = (TextView) findViewById(R.id.user_info_main_read_words);
        introTv = (TextView) findViewById(R.id.user_info_main_intro);

        att = (TextView) findViewById(R.id.attention);
        black = (TextView) findViewById(R.id.black);
        // Without a userId the follow and block buttons and the name row are hidden, and the intro
        // shows " (用户不存在)" (user does not exist). A non-empty intro extra later replaces that
        // text.
        if (DensityUtil.isNull(userId)) {
            //当前用户不存在
            att.setVisibility(View.GONE);
            black.setVisibility(View.GONE);
            introTv.setText(" (用户不存在)");
            findViewById(R.id.user_info_main_name_layout).setVisibility(View.GONE);
        }
        ClickUtil.bindSingleClick(black, 500, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                black();
            }
        });
        // The long press is consumed and nothing is done with it.
        att.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });

        // On the viewer's own profile both buttons are hidden; this runs after the userId check,
        // so either check can hide them.
        if (AccountData.isMe(userId)) {
            att.setVisibility(View.GONE);
            black.setVisibility(View.GONE);
        }
        // Starting states come from AccountData's stored follow and block lists, so the labels
        // match before any tap.
        if (AccountData.getInstance().hasFocused(userId, userName)) {
            att.setText("取关");
            att.setSelected(true);
        }
        if (AccountData.getInstance().hasBlack(userId)) {
            black.setText("取消拉黑");
            black.setSelected(true);
        }
        // userLv is used directly as an index into the level image array.
        lv.setImageResource(DataConfig.levelImgs[userLv]);
        // Only the values "男" and "女" show the gender row with its boy or girl icon; an empty or
        // any other value hides it.
        if (StringTools.isNotEmpty(gender)) {
            if ("男".equals(gender)) {
                genderImg.setImageResource(R.mipmap.ic_community_boy);
                genderTv.setText(gender);
                genderLayout.setVisibility(View.VISIBLE);
            } else if ("女".equals(gender)) {
                genderImg.setImageResource(R.mipmap.ic_community_girl);
                genderTv.setText(gender);
                genderLayout.setVisibility(View.VISIBLE);
            } else {
                genderLayout.setVisibility(View.GONE);
            }
        } else {
            genderLayout.setVisibility(View.GONE);
        }
        if (StringTools.isNotEmpty(birthday)) {
            String yearStr = DateTools.getYearStr(birthday);
            birthdayTv.setText(yearStr);
        } else {
            // With no birthday a fixed guess, "90后?", is shown instead of a year.
            birthdayTv.setText("90后?");
        }

        if (StringTools.isNotEmpty(readTime)) {
            // readTime holds milliseconds, and the long division already truncates to whole
            // minutes. For example, 5,400,000 gives 90 minutes and then "1小时30分". Because the test
            // is > 60, exactly 60 minutes shows as "60分".
            long l = Long.parseLong(readTime);
            int minute = Math.round(l / 60 / 1000);
            String timeStr = "";
            if (minute > 60) {
                timeStr = (int) Math.floor(minute / 60) + "小时";
                minute = minute % 60;
            }
            timeStr += minute + "分";
            readerTimeTv.setText("时长： " + timeStr);

        }
        if (StringTools.isNotEmpty(readWords)) {
            long l = Long.parseLong(readWords);

            // The count is narrowed to int before being formatted by exchange.
            String words = exchange((int) l);
            readerWordsTv.setText("字数： " + words);
        }
        if (StringTools.isNotEmpty(intro)) {
            introTv.setText(intro);
        }
        rootLayout = (View) findViewById(R.id.root_layout);
        rootLayout.setBackgroundColor(DiscussHelper.getItemBackColor());
        findViewById(R.id.line_tag).setBackgroundColor(DiscussHelper.getLine3Color());
    }

    /**
     * Formats a word count: zero or negative gives an empty string, and below 10,000 gives "N字".
     * Larger counts are shown in units of 10,000 with at most two decimals, so 123456 becomes
     * 12.3456 and then "12.35万字". Dividing by a power of ten always terminates, so
     * BigDecimal.divide without a scale cannot throw here.
     */
    private String exchange(int in) {
        String unit = "";
        if (in > 0) {
            BigDecimal b = new BigDecimal(in);
            if (in >= 10000) {
                BigDecimal res = b.divide(new BigDecimal(10000));
                DecimalFormat df = new DecimalFormat("###.##");
                String d = df.format(res);
                unit = d + "万字";
            } else {
                unit = in + "字";
            }
        }
        return unit;
    }

    public void attention(View v) {
        // With no network or no login the tap is ignored silently.
        if (!DensityUtil.isNetworkConnecting()) return;
        if (!AccountData.isLoaded()) return;
        // The button stays disabled until a result or error arrives, so repeated taps cannot send
        // overlapping follow requests.
        att.setEnabled(false);
        AccountData.getInstance().focused(userId, userName, userPic, 0).subscribe(new Consumer<Integer>() {
            @Override
            public void accept(Integer result) throws Exception {
                // focused reports the new state: 1 means now unfollowed and 0 means now followed.
                // Any other code is reported as a self-follow if userName matches the viewer's own
                // pet name, and as a network problem otherwise.
                if (result == 1) {
                    att.setText("关注");
                    att.setSelected(false);
                    ToastTools.showToastCenter(UserInfoMainActivity.this, "已取关！");
                } else if (result == 0) {
                    att.setText("已关注");
                    att.setSelected(true);
                    ToastTools.showToastCenter(UserInfoMainActivity.this, "已关注！");
                } else {
                    if (userName.equals(AccountData.getInstance().getmUserInfo().getPetName())) {
                        ToastTools.showToastCenter(UserInfoMainActivity.this, "无法关注自己！");
                    } else {
                        ToastTools.showToastCenter(UserInfoMainActivity.this, "网络异常！");
                    }
                }
                att.setEnabled(true);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                // The error path re-enables the button as well, so a failed request never leaves
                // it stuck disabled.
                att.setEnabled(true);
                throwable.printStackTrace();
                ToastTools.showToastCenter(UserInfoMainActivity.this, "网络异常！");
            }
        });
    }

    private void blackFinal() {
        // black toggles the stored state. The label is then set from hasBlack read back
        // afterwards, so the button shows the stored result.
        AccountData.getInstance().black(userId);
        if (AccountData.getInstance().hasBlack(userId)) {
            black.setSelected(true);
            black.setText("取消拉黑");
        } else {
            black.setSelected(false);
            black.setText("拉黑");
        }
    }

    public void black() {
        if (!DensityUtil.isNetworkConnecting()) return;
        if (!AccountData.isLoaded()) return;
        // Blocking first asks for confirmation in a dialog and proceeds only on OK; unblocking
        // happens at once.
        if (!AccountData.getInstance().hasBlack(userId)) {
            //拉黑前弹窗提示
            DensityUtil.alertDialog(this).setTitle("拉黑用户")
                    .setMessage("拉黑后将看不到该用户的发帖和回复内容, 对方也将看不到你的发帖和回复内容, 是否拉黑该用户?")
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    blackFinal();
                                }
                            })
                    .setNegativeButton(android.R.string.cancel, null).show();
        } else {
            blackFinal();
        }
    }

    @Override
    public void dayNightChange(NightBlackModeEvent nightBlackMode) {
        // Re-applies every color set at creation except the divider: status bar, header theme,
        // root background and the tag line. It then rebinds all list rows.
        super.dayNightChange(nightBlackMode);
        //更新状态栏颜色
        setStatusBar(DiscussHelper.getStatusBarBackColor(), false);
        headerModeStyleTwo.initTheme();
        rootLayout.setBackgroundColor(DiscussHelper.getItemBackColor());
        findViewById(R.id.line_tag).setBackgroundColor(DiscussHelper.getLine3Color());
        mAdapter.notifyDataSetChanged();
    }
}
