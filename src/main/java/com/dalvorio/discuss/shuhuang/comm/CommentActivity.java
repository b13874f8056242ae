/*
 * Shows one comment with its paged replies and lets the user reply, like, follow, share, report or
 * delete. initData parses the comment from the intent's "comm" JSON, fills the header, builds a
 * ReplysAdapter over the shared data list and loads page 1. Each scroll to the bottom fetches a
 * further 20-row page until a short or failed page sets noData. countCommt merges the server reply
 * total with local adds and deletions into replyCount and the on-screen labels. finish hands
 * commentCount, replyCount and hasChange back to the caller, and onCreate must bind every view
 * before it calls initData, which writes to them.
 */
package com.dalvorio.discuss.shuhuang.comm;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;

import com.alibaba.android.arouter.facade.annotation.Autowired;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.alibaba.android.arouter.launcher.ARouter;
import com.facebook.drawee.view.SimpleDraweeView;
import com.dalvorio.baseapplication.been.seekbook.CommentReply;
import com.dalvorio.baseapplication.been.seekbook.Comments;
import com.dalvorio.baseapplication.been.seekbook.Replys;
import com.dalvorio.baseapplication.event.NightBlackModeEvent;
import com.dalvorio.baseapplication.http.MRManager;
import com.dalvorio.baseapplication.http.body.BaseRequest;
import com.dalvorio.baseapplication.login.AccountData;
import com.dalvorio.baseapplication.share.ShareTools;
import com.dalvorio.baseapplication.tools.ToastTools;
import com.dalvorio.WB.SwipeBaseHeaderActivity;
import com.dalvorio.discuss.R;
import com.dalvorio.discuss.config.DataConfig;
import com.dalvorio.discuss.editor.ContentShowComm;
import com.dalvorio.discuss.shuhuang.CommentDialog;
import com.dalvorio.discuss.shuhuang.FullyLinearLayoutManager;
import com.dalvorio.discuss.shuhuang.ReplysAdapter;
import com.dalvorio.discuss.shuhuang.ScrollBottomScrollView;
import com.dalvorio.baseapplication.tools.ClickUtil;
import com.dalvorio.discuss.tools.JsonTools;
import com.dalvorio.discuss.tools.LogTools;
import com.dalvorio.discuss.tools.StringTools;
import com.dalvorio.discuss.weight.ForScrollLayoutRecyclerView;
import com.dalvorio.discuss.weight.InformView;
import com.dalvorio.discuss.weight.SocialBottomLayout;
import com.dalvorio.discuss.DiscussHelper;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

/**
 * 评论页面
 */
@Route(path = "/discuss/CommentActivity")
public class CommentActivity extends SwipeBaseHeaderActivity implements CommentDialog.DialogReplyListener {

    private View backView;
    private View dic;
    private TextView att;
    private ForScrollLayoutRecyclerView recyclerView;
    private TextView auther;//作者
    private TextView time;//时间
    ContentShowComm content;//主要内容
    private TextView title;//回复数目
    private SimpleDraweeView pic;//作者头像
    private ImageView lv;
    private InformView informView;
    private CommentDialog commentDialog;
    private SocialBottomLayout socialBottomLayout;
    private ScrollBottomScrollView scrollBottomScrollView;
    /**
     * Reported to the caller by finish; it stays 1 unless deleteComment succeeds, which sets it to
     * 0 just before finishing.
     */
    private int commentCount = 1;//计数变化
    /**
     * Last count shown by countCommt; finish returns it as the "replyCount" extra.
     */
    private int replyCount;//计数变化
    /**
     * Replies added (+) or deleted (-) on this screen, applied on top of the server total.
     */
    private int replyDelta;
    View contentLayout;
    boolean contClicked;
    /**
     * Index into data of the last row the user touched; it stays -1 until a row callback sets it,
     * and deleteReply and informReply read data at this index.
     */
    private int commPosition = -1;

    /**
     * Passed as the type argument to every server call on this screen: reply queries, likes,
     * follows, reports and new replies.
     */
    @Autowired(name = "action")
    protected int action;

    private Comments comments;
    private ReplysAdapter adapter;
    /**
     * The same list object is given to ReplysAdapter, so pages are appended here and the adapter
     * is then notified rather than given a new list.
     */
    private List<Replys> data = new ArrayList<>();
    /**
     * Set by countCommt as soon as any nonzero change is applied; finish returns it so the caller
     * knows whether to refresh.
     */
    private boolean hasChange;//是否有变动
    /**
     * Positive variable records a new reply, negative a deletion, and 0 only refreshes the labels.
     */
    private void countCommt(int variable) {
        if (variable != 0) hasChange = true;//有变动

        // Example: the server reports 10 replies and 2 were added here, so count starts at 12;
        // with no parsed comment it starts at 0.
        int count = comments == null ? 0 : comments.getReplyCount() + replyDelta;
        // Once every page has been loaded, or more rows are on screen than the total claims, the
        // loaded size wins. For example, a server total of 10 with 3 rows loaded and noData set
        // shows 3.
        if (noData || count < data.size()) count = data.size();
        count += variable;
        replyDelta += variable;
        // Clamped so a deletion applied to an already low total cannot show a negative count.
        if (count < 0) count = 0;

        title.setText(count + "\u6761\u56de\u590d");
        socialBottomLayout.setCommNumText(count);
        replyCount = count;
    }

    /**
     * Renders the comment body into the ContentShowComm view, keyed by the comment id.
     */
    private void formatContent() {
        CharSequence sequence = comments.getCont();
        content.setAdapter(false);
        content.setText(this, comments.getCommId(),sequence.toString(),true,null);
        // Makes the rendered body selectable, so the user can copy from the comment text.
        content.content.setTextIsSelectable(true);
    }


    /**
     * Last page requested; the scroll listener asks for page + 1 next.
     */
    private int page;//分页
    /**
     * True once a page came back null, came back with fewer than 20 rows, or failed. It stops
     * further loads and makes countCommt trust data.size().
     */
    private boolean noData;
    /**
     * Pages are 1-based and 20 rows long: page 1 asks for 0 to 20 and page 3 for 40 to 60. Results
     * are appended to data, so a reload from page 1 must clear data first, as onSbumit does.
     */
    private void getComm(final int page) {
        this.page = page;
        MRManager.getInstance(this)
                .queryReplyComms(comments.getCommId(), comments.getDisussId(), comments.getUserId(), action, (page - 1) * 20, page * 20)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<BaseRequest<List<Replys>>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(BaseRequest<List<Replys>> requet) {
                        // Appends rather than replaces, so rows from earlier pages stay in place.
                        if (requet.getData() != null) {
                            data.addAll(requet.getData());
                        }

                        // A null or short page means the server has nothing more; the bottom title
                        // is reset either way.
                        if (requet.getData() == null) {
                            noData = true;
                            adapter.setBottomTitle("");
                        } else if (requet.getData().size() < 20) {
                            noData = true;
                            adapter.setBottomTitle("");
                        }

                        // Covers a full page arriving while the list is still empty, so the footer
                        // is still reset.
                        if (data.size() == 0) {
                            adapter.setBottomTitle("");
                        }

                        // Re-derives the count now that data.size() or noData may have changed.
                        countCommt(0);
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        // A failed request is treated like the last page, so scrolling stops
                        // triggering loads until noData is cleared again by onSbumit.
                        noData = true;
                        adapter.setBottomTitle("");
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onComplete() {

                    }
                });

    }

    /**
     * Every step depends on the parsed comment; if the "comm" extra does not parse, the header
     * stays empty and no adapter, scroll listener or first load is set up.
     */
    private void initData() {
        comments = JsonTools.toObject(getIntent().getStringExtra("comm"), Comments.class);
        if (comments != null) {
            auther.setText(DiscussHelper.getDisplayUser(comments.getUserName()));
            formatContent();
            time.setText(comments.getCreateTime());//设置时间
            pic.setImageURI(comments.getUserIcn());
            // The grade is used directly as an index into DataConfig.levelImgs, so it must lie
            // within that array.
            lv.setImageResource(DataConfig.levelImgs[comments.getUserAchie().getGrade()]);

            // Hides the follow button when the author's name matches the signed-in user's pet
            // name.
            if (comments.getUserName().equals(AccountData.getInstance().getmUserInfo().getPetName()))
                att.setVisibility(View.GONE);

            // Shows the already-followed state up front, so attention starts from the right label.
            if (AccountData.getInstance().hasFocused(comments.getUserId(), comments.getUserName())) {
                att.setText("已关注");
                att.setTextColor(DiscussHelper.getItemSubTextHidenColor());
            }

            // For the user's own comment, informView gets mode 4 with the delete prompt text.
            if (AccountData.isMe(comments.getUserId()))
                informView.setInform(4, "\u8fd9\u4e2a\u64cd\u4f5c\u662f\u5220\u9664\u81ea\u5df1\u7684\u77ed\u8bc4, \u5220\u9664\u77ed\u8bc4\u5c06\u4e0d\u53ef\u6062\u590d\uff0c\u662f\u5426\u5220\u9664\uff1f");

            // The adapter is built only here, after the comment is known, because it marks the
            // original poster by name and id.
            adapter = new ReplysAdapter(this, data);
            adapter.setBottomTitle("");
            adapter.setLouzhu(comments.getUserName()); //设置楼主
            adapter.setUserId(comments.getUserId());
            adapter.setOnItemClickListener(new ReplysAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(int position) {
                    // Stored so the dialog callback and later informView actions know which row
                    // was chosen.
                    commPosition = position;

                    // The dialog is created lazily and shared with social action 4; this activity
                    // is its reply listener, so submissions arrive in onSbumit.
                    if (commentDialog == null) {
                        commentDialog = new CommentDialog(CommentActivity.this);
                        commentDialog.setReplyListener(CommentActivity.this);
                    }
                    commentDialog.setTitle("\u56de\u590d\uff1a" + data.get(position).getCommUname());
                    // Passing the row makes onSbumit send a nested reply aimed at that row's
                    // author.
                    commentDialog.setReplys(data.get(position));
                    commentDialog.show();
                }

                @Override
                public boolean onItemDis(final int position) {
                    commPosition = position;
                    // Like toggle of type 3 on a single reply, keyed by its reply id. The result 0
                    // means a like was added, 1 means it was removed and -1 means the request
                    // failed.
                    AccountData.getInstance().dis(3, comments.getCommId(), action, comments.getDisussId(), data.get(position).getReplyId())
                            .subscribe(new Consumer<Integer>() {
                                @Override
                                public void accept(Integer integer) throws Exception {
                                    if (integer == 0) {
                                        data.get(position).setLikeCount(data.get(position).getLikeCount() + 1);
                                    } else if (integer == 1) {
                                        data.get(position).setLikeCount(data.get(position).getLikeCount() - 1);
                                    } else if (integer == -1) {
                                        ToastTools.showToastCenter(CommentActivity.this, "\u7f51\u7edc\u5f02\u5e38");
                                    }
                                    // The row is redrawn for every result, including the failure
                                    // case where the count is unchanged.
                                    adapter.notifyItemChanged(position);
                                }
                            });
                    return true;
                }

                @Override
                public void onItemInform(int position) {
                    commPosition = position;
                    // Own replies offer deletion, which leads to deleteReply; anyone else's reply
                    // offers the normal inform dialog.
                    if (AccountData.isMe(data.get(position).getCommUid(), data.get(position).getCommUname())) {//自己发的评论删除
                        informView.showDelete(5, "\u8fd9\u4e2a\u64cd\u4f5c\u662f\u5220\u9664\u81ea\u5df1\u7684\u77ed\u8bc4, \u5220\u9664\u77ed\u8bc4\u5c06\u4e0d\u53ef\u6062\u590d\uff0c\u662f\u5426\u5220\u9664\uff1f");
                    } else {
                        informView.showNormerInform(1);
                    }
                }

                @Override
                public void onItemInformLimit(int position) {
                    commPosition = position;
                    informView.showLimitInform(5);
                }

                @Override//显示作者
                public void onShowAuthor(int position) {
                    commPosition = position;
                    // Opens the reply author's profile with the same extras the header avatar
                    // sends for the comment author.
                    Replys replys = data.get(position);
                    ARouter.getInstance().build("/discuss/UserInfoMainActivity").
                            withString("userName", replys.getCommUname()).withString("userPic", replys.getCommUicn()).withString("userId", replys.getCommUid())
                            .withInt("userLv", replys.getUserAchie().getGrade())
                            .withString("readTime", replys.getuInfo().getAllReaderTime())
                            .withString("readWords", replys.getuInfo().getAllReaderWords())
                            .withString("birthday", replys.getuInfo().getBirthday())
                            .withString("intro", replys.getuInfo().getMotto())
                            .withString("gender", replys.getuInfo().getGender())
                            .navigation();
                }
            });
            // The list sits inside ScrollBottomScrollView, so nested scrolling is turned off and
            // the outer view does the scrolling and bottom detection.
            recyclerView.setNestedScrollingEnabled(false);
            recyclerView.setAdapter(adapter);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            FullyLinearLayoutManager layoutManager = new FullyLinearLayoutManager(this);
            recyclerView.setLayoutManager(layoutManager);

            // Infinite scroll: each time the outer view reaches the bottom, the next page is
            // requested.
            scrollBottomScrollView.registerOnScrollViewScrollToBottom(new ScrollBottomScrollView.OnScrollBottomListener() {
                @Override
                public void srollToBottom() {
                    LogTools.H("scrollBottomScrollView loadMore ");
                    // Once noData is set, reaching the bottom requests nothing more.
                    if (!noData) {
                        getComm(page + 1);
                    }
                }
            });

            // Starts the same-feel button from the comment's count and the locally recorded like
            // state.
            socialBottomLayout.setDicNumText(comments.getSameFeelCount());
            socialBottomLayout.setDic(AccountData.getInstance().hasDis(comments.getCommId()));

            // Shows the server total at once, before page 1 arrives and countCommt runs again with
            // loaded rows.
            countCommt(0);
            getComm(1);
        }
    }

    /**
     * Views and listeners are bound first and initData runs last, since initData writes into these
     * views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawable(getDrawable(R.drawable.background_comm_window));

        // In night mode the status bar uses the toolbar color; otherwise it uses a fixed
        // translucent color.
        setStatusBar(DiscussHelper.night ? DiscussHelper.getToolbarBackColor() : 0x44444444, false);
        setContentView(R.layout.activity_comment);

        backView = findViewById(R.id.comment_main_finish);
        att = findViewById(R.id.comment_main_att);
        dic = findViewById(R.id.comment_main_dic);
        lv = findViewById(R.id.comment_main_user_lv);
        title = findViewById(R.id.comment_main_title);
        pic = findViewById(R.id.comment_main_pic);
        auther = findViewById(R.id.comment_main_auther);
        content = findViewById(R.id.shuhuang_main_item_comm_content);
        time = findViewById(R.id.comment_main_time);
        informView = findViewById(R.id.comment_main_count);

        scrollBottomScrollView = findViewById(R.id.shuhuang_article_comment_scrollview);
        recyclerView = findViewById(R.id.comment_main_recyclerview);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The avatar and the author name open the comment author's profile with the same set of
        // extras.
        ClickUtil.bindSingleClick(pic, 500, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ARouter.getInstance().build("/discuss/UserInfoMainActivity").
                        withString("userName", comments.getUserName()).withString("userPic", comments.getUserIcn()).withString("userId", comments.getUserId())
                        .withInt("userLv", comments.getUserAchie().getGrade())
                        .withString("readTime", comments.getuInfo().getAllReaderTime())
                        .withString("readWords", comments.getuInfo().getAllReaderWords())
                        .withString("birthday", comments.getuInfo().getBirthday())
                        .withString("intro", comments.getuInfo().getMotto())
                        .withString("gender", comments.getuInfo().getGender())
                        .navigation();
            }
        });

        ClickUtil.bindSingleClick(auther, 500, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ARouter.getInstance().build("/discuss/UserInfoMainActivity").
                        withString("userName", comments.getUserName()).withString("userPic", comments.getUserIcn()).withString("userId", comments.getUserId())
                        .withInt("userLv", comments.getUserAchie().getGrade())
                        .withString("readTime", comments.getuInfo().getAllReaderTime())
                        .withString("readWords", comments.getuInfo().getAllReaderWords())
                        .withString("birthday", comments.getuInfo().getBirthday())
                        .withString("intro", comments.getuInfo().getMotto())
                        .withString("gender", comments.getuInfo().getGender())
                        .navigation();
            }
        });
        // informView raises these callbacks; each one sends the matching type code: 2 for the
        // comment, 3 for a reply, 6 for the user.
        informView.setOnInformListener(new InformView.OnInformListener() {

            @Override
            public void deleteComment() {
                // Deletes the whole comment by id, with an empty reply id and type 2.
                informView.disRecordCallBack(comments.getCommId(), comments.getDisussId(), "", action, 2).subscribe(new Observer<BaseRequest>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(BaseRequest baseRequest) {
                        if (baseRequest.getErrorCode() == 0) {
                            // The caller learns of the deletion through commentCount 0 in the
                            // result that finish builds.
                            commentCount = 0;
                            ToastTools.showToastCenter(CommentActivity.this, "\u5df2\u5220\u9664\uff01");
                            finish();
                        } else {
                            ToastTools.showToastCenter(CommentActivity.this, baseRequest.getErrorMsg());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        ToastTools.showToastCenter(CommentActivity.this, "\u7f51\u7edc\u5f02\u5e38\uff01");
                    }

                    @Override
                    public void onComplete() {

                    }
                });
            }

            @Override
            public void deleteReply() {
                // Uses commPosition, set by onItemInform, to pick the reply to delete.
                informView.disRecordCallBack(comments.getCommId(), comments.getDisussId(), data.get(commPosition).getReplyId(), action, 3).subscribe(new Observer<BaseRequest>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(BaseRequest baseRequest) {
                        if (baseRequest.getErrorCode() == 0) {
                            // Removed only after the server confirms. countCommt(-1) runs first,
                            // while the row is still counted, and marks hasChange.
                            countCommt(-1);
                            // Removal happens after the count update, so countCommt above saw the
                            // row in data.size().
                            data.remove(commPosition);
                            // Once the last reply is gone, the footer shows a prompt instead of
                            // the empty title.
                            if (data.size() == 0) {//数据清除了
                                adapter.setBottomTitle("\u91cd\u65b0\u8bc4\u8bba\u4e00\u4e0b");
                            }
                            ToastTools.showToastCenter(CommentActivity.this, "\u5df2\u5220\u9664\uff01");
                            adapter.notifyDataSetChanged();
                        } else {
                            ToastTools.showToastCenter(CommentActivity.this, baseRequest.getErrorMsg());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        ToastTools.showToastCenter(CommentActivity.this, "\u7f51\u7edc\u5f02\u5e38\uff01");
                    }

                    @Override
                    public void onComplete() {

                    }
                });

            }

            @Override
            public void inform() {
                // Reports the comment itself; unlike the delete actions, no result is handled
                // here.
                informView.disRecord(comments.getCommId(), comments.getDisussId(), "", action, 2);
            }

            @Override
            public void informReply() {
                // Reports the reply at commPosition with type 3.
                informView.disRecord(comments.getCommId(), comments.getDisussId(), data.get(commPosition).getReplyId(), action, 3);
            }

            @Override
            public void deleteUser() {
                // The target is encoded as "name#" plus the user name, replaced by "id#" plus the
                // user id whenever an id is present.
                String userIds = "name#" + comments.getUserName();//使用名称
                if (StringTools.isNotEmpty(comments.getUserId())) {
                    userIds = "id#" + comments.getUserId();//优先使用id
                }
                // Type 6 report against the comment's author; only a toast reflects the result.
                informView.disRecordCallBack(userIds, comments.getDisussId(), "", action, 6).subscribe(new Observer<BaseRequest>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(BaseRequest baseRequest) {
                        if (baseRequest.getErrorCode() == 0) {
                            ToastTools.showToastCenter(CommentActivity.this, "\u4e3e\u62a5\u6210\u529f\uff01");
                        } else {
                            ToastTools.showToastCenter(CommentActivity.this, baseRequest.getErrorMsg());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        ToastTools.showToastCenter(CommentActivity.this, "\u7f51\u7edc\u5f02\u5e38\uff01");
                    }

                    @Override
                    public void onComplete() {

                    }
                });
            }
        });

        informView.init();
        // Must be bound before initData, because countCommt and the same-feel setup there write to
        // it.
        socialBottomLayout = findViewById(R.id.sendLayout);
        socialBottomLayout.showColl(false);
        socialBottomLayout.setOnSocialAction(new SocialBottomLayout.OnSocialAction() {
            @Override
            public void action(int index) {
                // Index picks the bottom-bar action: 0 shares, 2 and -2 toggle same-feel, 1 does
                // nothing, 4 opens the reply dialog and 3 scrolls.
                switch (index) {
                    case 0:
                        // Shares the formatted comment text with a fixed suffix line appended.
                        ShareTools.shareText(CommentActivity.this, DiscussHelper.formatComment(comments.getCont()) + "\n\n(\u5206\u4eab\u81ea\u4e66\u4f34APP\u793e\u533a)");
                        break;
                    case 2:
                    case -2:
                        // Same-feel toggle of type 2 on the comment with an empty reply id; 0 adds
                        // one, 1 removes one, -1 means failure.
                        AccountData.getInstance().dis(2, comments.getCommId(), action, comments.getDisussId(), "").subscribe(new Consumer<Integer>() {
                            @Override
                            public void accept(Integer integer) throws Exception {
                                // The local count is adjusted and pushed into the button, so the
                                // bar stays in step without refetching.
                                if (integer == 0) {
                                    comments.setSameFeelCount(comments.getSameFeelCount() + 1);
                                    socialBottomLayout.setDic(true, comments.getSameFeelCount());
                                } else if (integer == 1) {
                                    comments.setSameFeelCount(comments.getSameFeelCount() - 1);
                                    socialBottomLayout.setDic(false, comments.getSameFeelCount());
                                } else if (integer == -1) {
                                    ToastTools.showToastCenter(CommentActivity.this, "\u7f51\u7edc\u5f02\u5e38");
                                }
                            }
                        });
                        break;
                    case 1:
                        break;
                    case 4:
                        if (commentDialog == null) {
                            commentDialog = new CommentDialog(CommentActivity.this);
                            commentDialog.setReplyListener(CommentActivity.this);
                        }
                        // A null reply makes onSbumit treat the text as a direct reply to the
                        // comment.
                        commentDialog.setReplys(null);
                        commentDialog.setTitle("\u5199\u8bc4\u8bba");
                        commentDialog.show();
                        break;
                    case 3:
                        // The scroll view chooses whether to jump to the top or the bottom.
                        scrollBottomScrollView.scrollTopOrBottom();
                        break;
                }
            }
        });

        contentLayout = findViewById(R.id.comment_main_content_layout);
        // Keeps the scroll view's top height equal to the header content's height after every
        // layout pass, for example when the body text wraps differently.
        contentLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                scrollBottomScrollView.setTopHeight(contentLayout.getHeight());//设置顶部大小
            }
        });

        // Long-pressing the follow button opens informView's limited inform with 6.
        att.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                informView.showLimitInform(6);
                return true;
            }
        });

        // Applies the current theme colors; dayNightChange repeats the same calls after a mode
        // switch.
        title.setTextColor(DiscussHelper.getItemTextColor());
        findViewById(R.id.comment_main_layout).setBackgroundColor(DiscussHelper.getItemBackColor());
        findViewById(R.id.comment_main_header_layout).setBackgroundColor(DiscussHelper.getToolbarBackColor());
        contentLayout.setBackgroundColor(DiscussHelper.getToolbarBackColor());
        findViewById(R.id.comment_main_content_layout).setBackgroundColor(DiscussHelper.getToolbarBackColor());

        initData();
    }

    /**
     * Reapplies every themed color and status bar after a day/night switch.
     */
    @Override
    public void dayNightChange(NightBlackModeEvent nightBlackMode) {
        super.dayNightChange(nightBlackMode);
        setStatusBar(DiscussHelper.night ? DiscussHelper.getToolbarBackColor() : 0x44444444, false);
        socialBottomLayout.initTheme();
        content.initTheme();
        title.setTextColor(DiscussHelper.getItemTextColor());
        findViewById(R.id.comment_main_layout).setBackgroundColor(DiscussHelper.getItemBackColor());
        findViewById(R.id.comment_main_header_layout).setBackgroundColor(DiscussHelper.getToolbarBackColor());
        contentLayout.setBackgroundColor(DiscussHelper.getToolbarBackColor());
        findViewById(R.id.comment_main_content_layout).setBackgroundColor(DiscussHelper.getToolbarBackColor());
        // Forces every reply row to rebind with the new theme colors.
        adapter.notifyDataSetChanged();
    }


    /**
     * Called by CommentDialog on submit; comment is the reply being answered, or null for a direct
     * reply to the comment.
     */
    @Override
    public void onSbumit(String sendText, Replys comment) {
        CommentReply reply = new CommentReply();
        reply.setCommId(comments.getCommId());
        reply.setParentId(comments.getDisussId());
        // A nested reply notifies that reply's author; a direct reply notifies the comment's
        // author.
        if (comment != null) {//回复的谁
            reply.setBlUid(comment.getCommUid());
        } else {
            reply.setBlUid(comments.getUserId());
        }
        reply.setCont(sendText);
        reply.setCommType(action);
        // The reply id stays empty for a direct reply and identifies the parent for a nested one.
        reply.setReplyId(comment == null ? "" : comment.getReplyId());//谁的id
        // The action type is 1 for a direct reply and 2 for a reply to a reply.
        reply.setActionType(comment == null ? 1 : 2);
        MRManager.getInstance(this)
                .replyAdd(reply)
                .subscribe(new Observer<BaseRequest>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(BaseRequest baseRequest) {
                        if (baseRequest.getErrorCode() == 0) {
                            ToastTools.showToastCenter(CommentActivity.this, "\u8bc4\u8bba\u6210\u529f\uff01");
                            // The count is bumped before the reload. Example: total 10 with 10
                            // rows loaded becomes 11; after page 1 returns 11 rows and noData is
                            // set, countCommt(0) shows 11 again.
                            countCommt(1);//评论成功
                            // Clearing data and resetting noData lets getComm(1) rebuild the list
                            // from the top, including the new reply.
                            data.clear();//重新获取
                            noData = false;
                            getComm(1);
                        } else {
                            ToastTools.showToastCenter(CommentActivity.this, baseRequest.getErrorMsg());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed send is only logged; the dialog's text and the count are left
                        // as they were.
                        e.printStackTrace();
                    }

                    @Override
                    public void onComplete() {

                    }
                });

    }

    /**
     * Toggles following the comment author; 1 means unfollowed, 0 means followed, anything else is
     * a failure.
     */
    public void attention(View view) {
        // Disabled until a result arrives, so repeated taps cannot send overlapping follow
        // requests.
        att.setEnabled(false);
        AccountData.getInstance().focused(comments.getUserId(), comments.getUserName(), comments.getUserIcn(), action)
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        if (integer == 1) {//取消关注
                            att.setText("\u5173\u6ce8");
                            att.setTextColor(0xff55a772);
                            ToastTools.showToastCenter(CommentActivity.this, "\u5df2\u53d6\u5173\uff01");
                        } else if (integer == 0) {//添加关注
                            att.setText("\u5df2\u5173\u6ce8");
                            att.setTextColor(DiscussHelper.getItemSubTextHidenColor());
                            ToastTools.showToastCenter(CommentActivity.this, "\u5df2\u5173\u6ce8\uff01");
                        } else {
                            // A failure for the user's own name gets a separate toast, since users
                            // cannot follow themselves.
                            if (comments.getUserName().equals(AccountData.getInstance().getmUserInfo().getPetName())) {
                                ToastTools.showToastCenter(CommentActivity.this, "\u65e0\u6cd5\u5173\u6ce8\u81ea\u5df1\uff01");
                            } else {
                                ToastTools.showToastCenter(CommentActivity.this, "\u7f51\u7edc\u5f02\u5e38\uff01");
                            }
                        }
                        // Re-enabled after every result, whatever the outcome.
                        att.setEnabled(true);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // The error path also re-enables the button, so a failed request cannot
                        // leave it stuck off.
                        att.setEnabled(true);
                        throwable.printStackTrace();
                        ToastTools.showToastCenter(CommentActivity.this, "\u7f51\u7edc\u5f02\u5e38\uff01");
                    }
                });
    }

    /**
     * Every exit, the back view or a deleted comment, goes through here, so the caller always gets
     * RESULT_OK with the latest counts.
     */
    @Override
    public void finish() {
        Intent intent = new Intent();
        // The value is 1 normally, or 0 after the comment was deleted.
        intent.putExtra("commentCount", commentCount);
        intent.putExtra("replyCount", replyCount);
        intent.putExtra("hasChange", hasChange);

        setResult(RESULT_OK, intent);
        super.finish();
    }


}
