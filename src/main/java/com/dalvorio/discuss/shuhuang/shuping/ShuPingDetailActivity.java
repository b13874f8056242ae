/*
 * Shows one book review (a Discuss) with its author, its book, its body and a paged comment list,
 * and runs the actions on it. onCreate takes the review from the "json" extra, or fetches it by
 * dataId; both paths end in initData. initData fills the views, builds the comment adapter, then
 * calls getContent for the full body and getComm(1) for the first 20 comments. Reaching the bottom
 * of the scroll view loads the next page. The header menu, the bottom social bar and the comment
 * dialog send delete, report, like, collect and comment requests, then update the list and counts.
 * countCommt keeps the shown comment count, which finish hands back to the caller as "result".
 */
package com.dalvorio.discuss.shuhuang.shuping;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;

import com.alibaba.android.arouter.facade.annotation.Autowired;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.alibaba.android.arouter.launcher.ARouter;
import com.facebook.drawee.view.SimpleDraweeView;
import com.dalvorio.baseapplication.ad.ZKAD;
import com.dalvorio.baseapplication.been.Discuss;
import com.dalvorio.baseapplication.been.DiscussAndBookList;
import com.dalvorio.baseapplication.been.DiscussContent;
import com.dalvorio.baseapplication.been.account.UserInfo;
import com.dalvorio.baseapplication.been.seekbook.CommentSubmiter;
import com.dalvorio.baseapplication.been.seekbook.Comments;
import com.dalvorio.baseapplication.been.seekbook.EditorContent;
import com.dalvorio.baseapplication.event.NightBlackModeEvent;
import com.dalvorio.baseapplication.http.MRManager;
import com.dalvorio.baseapplication.http.body.BaseRequest;
import com.dalvorio.baseapplication.login.AccountData;
import com.dalvorio.baseapplication.share.ShareTools;
import com.dalvorio.baseapplication.tools.StringTools;
import com.dalvorio.baseapplication.tools.ToastTools;
import com.dalvorio.baseapplication.DensityUtil;
import com.dalvorio.WB.SwipeBaseHeaderActivity;
import com.dalvorio.discuss.AD;
import com.dalvorio.discuss.R;
import com.dalvorio.discuss.config.DataConfig;
import com.dalvorio.discuss.editor.ContentShowView;
import com.dalvorio.discuss.main.DiscussConfigData;
import com.dalvorio.discuss.shuhuang.CommentAdapter;
import com.dalvorio.discuss.shuhuang.CommentDialog;
import com.dalvorio.discuss.shuhuang.FullyLinearLayoutManager;
import com.dalvorio.discuss.shuhuang.ScrollBottomScrollView;
import com.dalvorio.discuss.shuhuang.book.BookMainActivity;
import com.dalvorio.baseapplication.tools.ClickUtil;
import com.dalvorio.discuss.tools.JsonTools;
import com.dalvorio.discuss.tools.LogTools;
import com.dalvorio.discuss.weight.DividerItemDecorationStyleOne;
import com.dalvorio.discuss.weight.ForScrollLayoutRecyclerView;
import com.dalvorio.discuss.weight.HeaderModeStyleThree;
import com.dalvorio.discuss.weight.SocialBottomLayout;
import com.dalvorio.discuss.DiscussHelper;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@Route(path = "/discuss/ShuPingDetailActivity")
public class ShuPingDetailActivity extends SwipeBaseHeaderActivity implements CommentDialog.DialogListener {
    private View contentView , userLayout;
    private TextView auther, time, title, content, comment_count;
    private ContentShowView contentShowView;
    private SimpleDraweeView pic;
    private View line1;
    private DividerItemDecorationStyleOne night, day;
    private TextView book_title;
    private SocialBottomLayout socialBottomLayout;
    private ForScrollLayoutRecyclerView comments;
    private CommentAdapter adapter;
    /**
     * Comment rows backing the adapter. getComm appends to it, the delete callbacks remove from
     * it, and a successful submit clears it before reloading page 1.
     */
    private List<Comments> data = new ArrayList<>();
    /**
     * The review on screen. It stays null until onCreate parses it or the fetch returns, and most
     * listeners dereference it, so they assume initData has run.
     */
    private Discuss discuss;
    private DiscussContent discussContent;
    /**
     * Returned to the caller by finish: the comment count last computed by countCommt, or -1 once
     * the review itself has been deleted.
     */
    private int result;
    private CommentDialog pop;
    private ScrollBottomScrollView scrollBottomScrollView;
    private View rootView;
    private HeaderModeStyleThree headerModeStyleThree;
    /**
     * When true, getContent scrolls past the review block to the comments once, then clears the
     * flag so later refreshes do not jump.
     */
    boolean jumpComm;
    private View submit, book;
    private SimpleDraweeView bookImg;
    private TextView bookName, bookAuther;
    private Button attention;
    private ImageView lv;
    /**
     * Last page requested by getComm, counted from 1. The bottom-scroll listener asks for page +
     * 1, and a failed request rolls it back by one.
     */
    private int page = 1;
    /**
     * Index in data of the comment that the header menu or the CommentActivity result acts on.
     * Item callbacks set it before opening those, and it is -1 until one does.
     */
    private int commPosition = -1;
    ImageView tag_splendidness, ic_tag_lock, top_tag;
    private TextView editor , editor_time;

    /**
     * This field and the four below are filled by the generated ARouter injector from extras of
     * the same names. A from value of -1 swaps the book card for a plain title.
     */
    @Autowired(name = "dataId")
    protected String dataId;
    @Autowired(name = "blUid")
    protected String blUid;
    @Autowired(name = "dataType")
    protected int dataType = 0;
    @Autowired(name = "dataCate")
    protected int dataCate;
    @Autowired(name = "from")
    protected int from;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initView must run before any view is styled, because it is what assigns content,
        // bookName and the other view fields.
        setStatusBar(DiscussHelper.getStatusBarBackColor(), false);
        setContentView(R.layout.shuping_detail_main);
        initView();
        jumpComm = getIntent().getBooleanExtra("jumpComm", false);
        content.setTextColor(DiscussHelper.getItemTextColor());
        bookName.setTextColor(DiscussHelper.getItemTextColor());
        bookAuther.setTextColor(DiscussHelper.getItemSubTextColor());
        // If parsing the "json" extra gives null, the branches below decide between fetching the
        // review by dataId and showing nothing.
        discuss = JsonTools.toObject(getIntent().getStringExtra("json"), Discuss.class);

        // Three cases: an id with no parsed review triggers a fetch, a parsed review goes straight
        // to initData, and neither shows the not-found toast.
        if (StringTools.isNotEmpty(dataId) && discuss == null) {
            MRManager.getInstance(this).queryDisInfo(dataId, "", dataType, dataCate)
                    .subscribe(new Observer<BaseRequest<DiscussAndBookList>>() {
                        @Override
                        public void onSubscribe(Disposable d) {

                        }

                        @Override
                        public void onNext(BaseRequest<DiscussAndBookList> discussBaseRequest) {
                            // A reply without data or without the review inside it is handled the
                            // same way as a failed request.
                            if (discussBaseRequest.getData() == null || discussBaseRequest.getData().getDis() == null) {
                                noData();
                                return;
                            }
                            discuss = discussBaseRequest.getData().getDis();
                            initData();
                        }

                        @Override
                        public void onError(Throwable e) {
                            noData();
                        }

                        @Override
                        public void onComplete() {

                        }
                    });

        } else if (discuss != null) {
            initData();
        } else {
            noData();
        }


    }

    /**
     * Used when no review can be shown. It toasts and calls enable on the header and the bottom
     * bar, but initData never runs, so the content views stay empty.
     */
    private void noData() {
        ToastTools.showToastCenter(ShuPingDetailActivity.this, "找不到这个书评！");
        headerModeStyleThree.enable();
        socialBottomLayout.enable();
    }


    @Override
    public void dayNightChange(NightBlackModeEvent change) {
        super.dayNightChange(change);
        content.setTextColor(DiscussHelper.getItemTextColor());
        bookName.setTextColor(DiscussHelper.getItemTextColor());
        bookAuther.setTextColor(DiscussHelper.getItemSubTextColor());
        setStatusBar(DiscussHelper.getStatusBarBackColor(), false);
        headerModeStyleThree.initTheme();
        socialBottomLayout.initTheme();
        rootView.setBackgroundColor(DiscussHelper.getItemBackColor());
        comment_count.setBackgroundColor(DiscussHelper.getLineColor());
        line1.setBackgroundColor(DiscussHelper.getLine2Color());
        contentView.setBackgroundColor(DiscussHelper.getToolbarBackColor());
        contentShowView.initTheme();

        title.setTextColor(DiscussHelper.getItemTextColor());
        if (DiscussHelper.night) {
            submit.setBackground(getDrawable(R.drawable.comm_back_night));
            book.setBackground(getDrawable(R.drawable.shuhuang_main_book_back_night));
        } else {
            submit.setBackground(getDrawable(R.drawable.comm_back));
            book.setBackground(getDrawable(R.drawable.shuhuang_main_book_back));
        }
        // setBackground can take on padding from the new drawable, so padding is reset to zero
        // after each background swap.
        submit.setPadding(0, 0, 0, 0);
        // The adapter is null until initData runs, for example when the review never loaded.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void finish() {
        Intent intent = new Intent();
        intent.putExtra("result", result);
        setResult(100, intent);
        super.finish();
    }

    private void initView() {
        //添加广告
        AD.createNativeAd(this, findViewById(R.id.adLay), findViewById(R.id.shuping_detail_main_layout), AD.ShuPingAd);


        headerModeStyleThree = findViewById(R.id.shuping_detail_item_header);
        // The header reports a numeric code. -1 closes, 5 scrolls to the top, 0 and 3 act on the
        // review, 4 and 2 act on the comment at commPosition, and 6 acts on the review's author.
        headerModeStyleThree.init("精彩书评", new HeaderModeStyleThree.HeaderModeStyleThreeListener() {
            @Override
            public void onOption(int code) {
                if (code == -1) {
                    finish();
                } else if (code == 5) {
                    scrollBottomScrollView.smoothScrollTo(0, 0);
                } else if (code == 0) {
                    headerModeStyleThree.disRecord(discuss.getDiscussId(), "", "", 4, 1);
                } else if (code == 3) {
                    // Code 3 deletes the review. On success, result is set to -1 so the caller can
                    // drop the review from its own list.
                    headerModeStyleThree.disRecordCallBack(discuss.getDiscussId(), "", "", 4, 1)
                            .subscribe(new Observer<BaseRequest>() {
                                @Override
                                public void onSubscribe(Disposable d) {

                                }

                                @Override
                                public void onNext(BaseRequest baseRequest) {
                                    if (baseRequest.getErrorCode() == 0) {
                                        ToastTools.showToastCenter(ShuPingDetailActivity.this, "已删除！");
                                        result = -1;
                                        finish();
                                    } else {
                                        ToastTools.showToastCenter(ShuPingDetailActivity.this, baseRequest.getErrorMsg());
                                    }
                                }

                                @Override
                                public void onError(Throwable e) {
                                    ToastTools.showToastCenter(ShuPingDetailActivity.this, "网络异常！");
                                }

                                @Override
                                public void onComplete() {

                                }
                            });
                } else if (code == 4 || code == 2) {
                    // Codes 4 and 2 (delete own comment, report a comment, as the toasts show)
                    // target data.get(commPosition), so they depend on an item callback having set
                    // commPosition first.
                    headerModeStyleThree.disRecordCallBack(data.get(commPosition).getCommId(), discuss.getDiscussId(), "", 4, 2)
                            .subscribe(new Observer<BaseRequest>() {
                                @Override
                                public void onSubscribe(Disposable d) {

                                }

                                @Override
                                public void onNext(BaseRequest baseRequest) {
                                    if (baseRequest.getErrorCode() == 0) {
                                        // Example: commCount 5, five rows loaded and noData true.
                                        // Decrementing first gives 5 - 1 = 4. Removing the row
                                        // first would make data.size() 4, and countCommt would
                                        // then subtract again, giving 3.
                                        countCommt(-1); // while the row is still counted
                                        data.remove(commPosition);
                                        // Once the last comment is gone, the footer switches to a
                                        // prompt to comment again.
                                        if (data.size() == 0) {
                                            adapter.setBottomTitle("重新评论一下");
                                        }
                                        adapter.notifyDataSetChanged();
                                        ToastTools.showToastCenter(ShuPingDetailActivity.this, code == 4 ? "已成功删除！" : "举报成功！");
                                    } else {
                                        ToastTools.showToastCenter(ShuPingDetailActivity.this, baseRequest.getErrorMsg());
                                    }
                                }

                                @Override
                                public void onError(Throwable e) {
                                    ToastTools.showToastCenter(ShuPingDetailActivity.this, "网络异常！");
                                }

                                @Override
                                public void onComplete() {

                                }
                            });
                } else if (code == 6) {
                    // The author is identified by "id#" plus the user id when there is one, and
                    // otherwise by "name#" plus the user name.
                    String relationIdentify = StringTools.isNotEmpty(discuss.getUserId()) ? "id#" + discuss.getUserId() : "name#" + discuss.getUserName();
                    headerModeStyleThree.disRecordCallBack(relationIdentify, discuss.getDiscussId(), "", 4, 6)
                            .subscribe(new Observer<BaseRequest>() {
                                @Override
                                public void onSubscribe(Disposable d) {

                                }

                                @Override
                                public void onNext(BaseRequest baseRequest) {
                                    if (baseRequest.getErrorCode() == 0) {
                                        ToastTools.showToastCenter(ShuPingDetailActivity.this, "操作成功");
                                    } else if (baseRequest.getErrorCode() == 107) {
                                        ToastTools.showToastCenter(ShuPingDetailActivity.this, "已删除用户");
                                    } else {
                                        ToastTools.showToastCenter(ShuPingDetailActivity.this, baseRequest.getErrorMsg());
                                    }
                                }

                                @Override
                                public void onError(Throwable e) {
                                    ToastTools.showToastCenter(ShuPingDetailActivity.this, "网络异常:" + DensityUtil.errorMsg(e));
                                }

                                @Override
                                public void onComplete() {

                                }
                            });
                }
            }
        });
        socialBottomLayout = findViewById(R.id.social_bottom_layout);
        socialBottomLayout.setOnSocialAction(new SocialBottomLayout.OnSocialAction() {
            @Override
            public void action(int action) {
                // Bottom bar actions: 1 collects and -1 uncollects, 0 shares the text, 2 and -2
                // toggle agreement, 4 opens the comment dialog, 3 jumps between top and bottom.
                if (action == 1) {
                    coll(true);

                } else if (action == 0) {
                    ShareTools.shareText(ShuPingDetailActivity.this, discuss.getTitle() + "\n\n" +
                            DiscussHelper.formatDiscuss(discuss.getCont()) + "\n\n" +
                            "所评论书籍: " + discuss.getBookName() + "\n\n(分享自书伴APP社区)");
                } else if (action == 2 || action == -2) {
                    // The result code gives the new state: 0 means the agreement was added and 1
                    // means it was removed. The local count is adjusted by one instead of being
                    // fetched again.
                    AccountData.getInstance().dis(1, discuss.getDiscussId(), 4
                            , "", "").subscribe(new Consumer<Integer>() {
                        @Override
                        public void accept(Integer code) throws Exception {
                            if (code == 0) {
                                discuss.setSameFeelCount(discuss.getSameFeelCount() + 1);
                                socialBottomLayout.setDic(true, discuss.getSameFeelCount());
                            } else if (code == 1) {
                                discuss.setSameFeelCount(discuss.getSameFeelCount() - 1);
                                socialBottomLayout.setDic(false, discuss.getSameFeelCount());
                            } else if (code == -1) {
                                ToastTools.showToastCenter(ShuPingDetailActivity.this, "网络异常");
                            }
                        }
                    });
                } else if (action == 4) {
                    pop.setTitle("写评论");
                    pop.show();
                } else if (action == -1) {
                    coll(false);
                } else if (action == 3) {
                    scrollBottomScrollView.scrollTopOrBottom();
                }
            }
        });
        contentView = findViewById(R.id.shuping_detail_comment_content_layout);
        // On every layout change this passes the review block's current height to the scroll view,
        // so the value follows the block as the body loads asynchronously.
        contentView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                scrollBottomScrollView.setTopHeight(contentView.getHeight());
            }
        });
        pop = new CommentDialog(this);
        pop.setListener(this);
        // The dialog's extra button opens the book chooser with action 4, a separate way to start
        // writing a review.
        pop.setMoreListener(new CommentDialog.DialogMoreListener() {
            @Override
            public void onClick() {
                ARouter.getInstance().build("/discuss/BookListChooseBookActivity")
                        .withInt("action", 4).navigation();
            }

        }, "写书评");
        pic = findViewById(R.id.shuhuang_article_auther_pic);
        lv = findViewById(R.id.shuhuang_main_user_lv);
        auther = findViewById(R.id.shuhuang_article_auther_name);
        time = findViewById(R.id.shuhuang_article_auther_time);
        title = findViewById(R.id.shuhuang_article_auther_title);
        content = findViewById(R.id.shuhuang_article_auther_content);
        contentShowView = findViewById(R.id.content_show_view);
        book_title = findViewById(R.id.shuping_detail_main_content_book_title);
        comment_count = findViewById(R.id.shuhuang_article_auther_content_count);
        submit = findViewById(R.id.discuss_article_comm_bt);
        book = findViewById(R.id.shuhuang_article_auther_book_layout);
        bookImg = findViewById(R.id.shuhuang_article_auther_book_img);
        bookName = findViewById(R.id.shuhuang_article_auther_book_name);
        bookAuther = findViewById(R.id.shuhuang_article_auther_book_auther);
        attention = findViewById(R.id.shuhuang_article_auther_attention);
        userLayout = findViewById(R.id.shuping_detail_user_layout);

        top_tag = findViewById(R.id.ic_tag_top);
        tag_splendidness = findViewById(R.id.ic_tag_splendidness);
        ic_tag_lock = findViewById(R.id.ic_tag_lock);
        editor = findViewById(R.id.editor);
        editor_time = findViewById(R.id.editor_time);


        // Opens the author's profile using fields read from discuss, which dereferences
        // getUserAchie() and getuInfo() on the review.
        ClickUtil.bindSingleClick(userLayout, 500, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ARouter.getInstance().build("/discuss/UserInfoMainActivity")
                        .withString("userName", discuss.getUserName()).withString("userPic", discuss.getUserIcn())
                        .withString("userId", discuss.getUserId()).withInt("userLv", discuss.getUserAchie().getGrade())
                        .withString("readTime", discuss.getuInfo().getAllReaderTime()).withString("readWords", discuss.getuInfo().getAllReaderWords())
                        .withString("birthday", discuss.getuInfo().getBirthday()).withString("intro", discuss.getuInfo().getMotto())
                        .withString("gender", discuss.getuInfo().getGender())
                        .navigation();

            }
        });

        ClickUtil.bindSingleClick(editor, 500, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the review editor in edit mode and passes the whole review as JSON.
                ARouter.getInstance().build("/discuss/ShuPinCreatActivity").withBoolean("editor",true).withString("data",JsonTools.toJson(discuss)).navigation();

            }
        });




        scrollBottomScrollView = findViewById(R.id.shuhuang_article_comment_scrollview);
        // Reaching the bottom loads the next page of 20 comments.
        scrollBottomScrollView.registerOnScrollViewScrollToBottom(new ScrollBottomScrollView.OnScrollBottomListener() {
            @Override
            public void srollToBottom() {
                getComm(page + 1);
            }
        });
        comments = findViewById(R.id.shuhuang_article_auther_content_listview);
        comments.setNestedScrollingEnabled(false);
        // The adapter is still null at this point; initData creates the real one and sets it on
        // the list.
        comments.setAdapter(adapter);
        comments.setItemAnimator(new DefaultItemAnimator());
        night = new DividerItemDecorationStyleOne(this,
                1, R.drawable.divider_night, 0);
        day = new DividerItemDecorationStyleOne(this,
                1, R.drawable.divider, 0);

        FullyLinearLayoutManager linearLayoutManager = new FullyLinearLayoutManager(this);
        comments.setLayoutManager(linearLayoutManager);
        ClickUtil.bindSingleClick(book, 500, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ARouter.getInstance().build("/discuss/BookMainActivity")
                        .withString("bookId", discuss.getDiscussId()).withString("name", discuss.getBookName())
                        .withString("author", discuss.getBookAuthor()).withString("pic", discuss.getBookIcn())
                        .withString("intro", "")
                        .navigation();
            }
        });
        // from == -1 shows only the book title line instead of the tappable book card.
        if (from == -1) {
            book.setVisibility(View.GONE);
            book_title.setVisibility(View.VISIBLE);
        } else {
            book.setVisibility(View.VISIBLE);
            book_title.setVisibility(View.GONE);
        }
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pop.setTitle("写评论");
                pop.show();
            }
        });
        attention.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button stays unclickable until the follow request answers. Code 1 means
                // unfollowed, 0 means followed, and any other code is checked against the user's
                // own name to tell following oneself apart from a network error.
                attention.setClickable(false);
                AccountData.getInstance().focused(discuss.getUserId(), discuss.getUserName(), discuss.getUserIcn(), 4)
                        .subscribe(new Consumer<Integer>() {
                            @Override
                            public void accept(Integer code) throws Exception {
                                if (code == 1) {
                                    attention.setSelected(false);
                                    attention.setText("关注");
                                    ToastTools.showToastCenter(ShuPingDetailActivity.this, "已取关！");
                                } else if (code == 0) {
                                    attention.setSelected(true);
                                    attention.setText("已关注");
                                    ToastTools.showToastCenter(ShuPingDetailActivity.this, "已关注！");
                                } else {
                                    if (discuss.getUserName().equals(AccountData.getInstance().getmUserInfo().getPetName())) {
                                        ToastTools.showToastCenter(ShuPingDetailActivity.this, "无法关注自己！");
                                    } else {
                                        ToastTools.showToastCenter(ShuPingDetailActivity.this, "网络异常！");
                                    }
                                }
                                attention.setClickable(true);
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                throwable.printStackTrace();
                                ToastTools.showToast(ShuPingDetailActivity.this, "该用户有异常，无法关注！");

                            }
                        });
            }
        });
        attention.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press opens the limited menu with 6, the same code onOption handles for
                // the author action.
                headerModeStyleThree.showLimitInform(6);
                return true;
            }
        });

        rootView = findViewById(R.id.shuping_detail_main_layout);
        line1 = findViewById(R.id.shuping_detail_main_line1);
        // The initial theme here mirrors what dayNightChange reapplies later.
        rootView.setBackgroundColor(DiscussHelper.getItemBackColor());
        comment_count.setBackgroundColor(DiscussHelper.getLineColor());
        line1.setBackgroundColor(DiscussHelper.getLine2Color());
        contentView.setBackgroundColor(DiscussHelper.getToolbarBackColor());
        title.setTextColor(DiscussHelper.getItemTextColor());
        if (DiscussHelper.night) {
            submit.setBackground(getDrawable(R.drawable.comm_back_night));
            book.setBackground(getDrawable(R.drawable.shuhuang_main_book_back_night));
        } else {
            submit.setBackground(getDrawable(R.drawable.comm_back));
            book.setBackground(getDrawable(R.drawable.shuhuang_main_book_back));
        }
        submit.setPadding(0, 0, 0, 0);

    }

    private void initData() {
        pic.setImageURI(discuss.getUserIcn());
        // The user's grade is used directly as an index into DataConfig.levelImgs.
        lv.setImageResource(DataConfig.levelImgs[discuss.getUserAchie().getGrade()]);
        auther.setText(DiscussHelper.getDisplayUser(discuss.getUserName()));
        time.setText(discuss.getCreateTime());
        title.setText(discuss.getTitle());
        // The edit label appears only when the review has an edit time, and shows that time with
        // the edit count.
        if (StringTools.isNotEmpty(discuss.getEditTime())){
            editor_time.setVisibility(View.VISIBLE);
            editor_time.setText("（"+discuss.getEditTime()+"    "+"第"+discuss.getEditNum()+"次编辑）");
        }

        // A contType of 2 shows the featured tag, and an isLock of 2 shows the lock icon.
        tag_splendidness.setVisibility(discuss.getContType() == 2 ? View.VISIBLE : View.GONE);
        ic_tag_lock.setVisibility(discuss.getIsLock() == 2 ? View.VISIBLE : View.GONE);

        // The body may be rich editor JSON. If it parses to a non-empty EditorContent list,
        // ContentShowView renders it; otherwise the raw string goes into the plain TextView.
        List<EditorContent> list = JsonTools.toArray(discuss.getCont());

        if (list != null && list.size() > 0) {
                contentShowView.setList(list);
                contentShowView.setVisibility(View.VISIBLE);
                content.setVisibility(View.GONE);
        } else {
            content.setText(discuss.getCont());
            contentShowView.setVisibility(View.GONE);
            content.setVisibility(View.VISIBLE);
        }
        book_title.setText("《" + discuss.getBookName() + "》");
        bookImg.setImageURI(discuss.getBookIcn());
        bookName.setText(discuss.getBookName());
        bookAuther.setText(discuss.getBookAuthor());
        // data is still empty here, so this shows the count the server stored on the review.
        countCommt(0);
        boolean hasAtt = AccountData.getInstance().hasFocused(discuss.getUserId(), discuss.getUserName());
        attention.setSelected(hasAtt);
        attention.setText(hasAtt ? "取关" : "关注");
        socialBottomLayout.setColl(AccountData.getInstance().hasColl(discuss.getDiscussId()));
        socialBottomLayout.setDic(AccountData.getInstance().hasDis(discuss.getDiscussId()));
        socialBottomLayout.setDicNumText(discuss.getSameFeelCount());
        // The adapter wraps the shared data list, so later appends and removals only need a notify
        // call.
        adapter = new CommentAdapter(this, data);
        adapter.setFoot(true);
        comments.setAdapter(adapter);
        adapter.setOnItemClickListener(new CommentAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Records the position and stamps the review id on the comment, then opens
                // CommentActivity with request code 100, which onActivityResult handles.
                commPosition = position;
                data.get(position).setDisussId(discuss.getDiscussId());
                //点击评论
                ARouter.getInstance().build("/discuss/CommentActivity")
                        .withString("comm", JsonTools.toJson(data.get(position)))
                        .withInt("action", 4).navigation(ShuPingDetailActivity.this, 100);
            }

            @Override
            public void onItemDel(final int position) {
                DensityUtil.alertDialog(ShuPingDetailActivity.this).setTitle("删除评论")
                        .setMessage("评论被删除后无法恢复，确认删除？")
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).setPositiveButton("删除", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //删除
                        MRManager.getInstance(ShuPingDetailActivity.this).delCommByDisUser(data.get(position))
                                .subscribe(new Observer<BaseRequest>() {
                                    @Override
                                    public void onSubscribe(@NonNull Disposable d) {

                                    }

                                    @Override
                                    public void onNext(@NonNull BaseRequest baseRequest) {
                                        if (baseRequest.getErrorCode() == 0) {
                                            data.remove(position);
                                            adapter.notifyDataSetChanged();
                                            ToastTools.showToastCenter(ShuPingDetailActivity.this, "删除成功！");
                                        } else {
                                            ToastTools.showToastCenter(ShuPingDetailActivity.this, "删除失败：" + baseRequest.getErrorMsg());
                                        }
                                    }

                                    @Override
                                    public void onError(@NonNull Throwable e) {
                                        ToastTools.showToastCenter(ShuPingDetailActivity.this, "删除失败：" + e.getMessage());
                                    }

                                    @Override
                                    public void onComplete() {

                                    }
                                });


                    }
                }).show();
            }

            @Override
            public boolean onItemDis(final int position) {
                commPosition = position;
                // Agreement on a comment uses type 2, where the review uses type 1. The row is
                // redrawn for every code, including the -1 error.
                AccountData.getInstance().dis(2, data.get(position).getCommId(), 4
                        , discuss.getDiscussId(), "").subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer code) throws Exception {
                        if (code == 0) {
                            data.get(position).setSameFeelCount(data.get(position).getSameFeelCount() + 1);
                            data.get(position).setHasSameFeel(true);
                        } else if (code == 1) {
                            data.get(position).setSameFeelCount(data.get(position).getSameFeelCount() - 1);
                            data.get(position).setHasSameFeel(false);
                        } else if (code == -1) {
                            ToastTools.showToastCenter(ShuPingDetailActivity.this, "网络异常");
                        }
                        adapter.notifyItemChanged(position);
                    }
                });
                return true;
            }

            @Override
            public void onItemInform(int position) {
                commPosition = position;
                // Your own comment gets the delete menu (4), and anyone else's gets the report
                // menu (2). These are the same codes onOption handles for comment delete and
                // report.
                if (AccountData.isMe(data.get(position).getUserId())) {
                    headerModeStyleThree.showDelete(4,"这个操作是删除自己的短评, 删除短评将不可恢复，是否删除？");
                } else {
                    headerModeStyleThree.showNormerInform(2);
                }
            }

            @Override
            public void onItemInformLimit(int position) {
                commPosition = position;
                headerModeStyleThree.showLimitInform(4);
            }

            @Override
            public void onShowAuthor(int position) {
                commPosition = position;
                Comments comments = data.get(position);
                ARouter.getInstance().build("/discuss/UserInfoMainActivity")
                        .withString("userName", comments.getUserName()).withString("userPic", comments.getUserIcn())
                        .withString("userId", comments.getUserId()).withInt("userLv", comments.getUserAchie().getGrade())
                        .withString("readTime", comments.getuInfo().getAllReaderTime()).withString("readWords", comments.getuInfo().getAllReaderWords())
                        .withString("birthday", comments.getuInfo().getBirthday()).withString("intro", comments.getuInfo().getMotto())
                        .withString("gender", comments.getuInfo().getGender())
                        .navigation();
            }
        });

        // For the review's own author: the follow button is hidden, the header gets the
        // review-delete entry (code 3), and editing and comment deletion are enabled only when the
        // config value DisIsEdit is 1.
        if (AccountData.isMe(discuss.getUserId())) {
            attention.setVisibility(View.GONE);
            headerModeStyleThree.setInform(3,"删除长评将不可恢复，是否删除？");
            if (DiscussConfigData.discussConfig.getDisIsEdit() == 1) {
                editor.setVisibility(View.VISIBLE);
                adapter.setCanDel(true);
            }
        }

        // The full-body fetch and the first comment page are started together and do not wait on
        // each other.
        getContent();
        getComm(1);
    }

    /**
     * The same request is sent for both collect and uncollect. isColl only picks the new icon
     * state and the toast shown when the code is 0.
     */
    private void coll(final boolean isColl) {
        AccountData.getInstance().coll(discuss.getDiscussId(), discuss.getTitle(), discuss.getUserIcn(), 4)
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer code) throws Exception {
                        if (code == 0) {
                            socialBottomLayout.setColl(isColl);
                            ToastTools.showToastCenter(ShuPingDetailActivity.this, isColl ? "收藏成功" : "已取消收藏");
                        } else if (code == -1) {
                            ToastTools.showToastCenter(ShuPingDetailActivity.this, "网络异常");
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        throwable.printStackTrace();
                        ToastTools.showToastCenter(ShuPingDetailActivity.this, "网络异常");
                    }
                });
    }


    /**
     * Replaces discuss.cont with the full body from the server and redraws it. A failed request is
     * ignored, which leaves the body initData showed.
     */
    private void getContent() {
        MRManager.getInstance(this).findDisCont(discuss.getDiscussId(), discuss.getUserId())
                .subscribe(new Observer<BaseRequest<DiscussContent>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(BaseRequest<DiscussContent> discussContentBaseRequest) {
                        if (discussContentBaseRequest.getErrorCode() == 0) {
                            discussContent = discussContentBaseRequest.getData();
                            discuss.setCont(discussContent.getCont());
                            List<EditorContent> list = JsonTools.toArray(discuss.getCont());
                            if (list == null || list.size()<=0){
                                content.setText(discuss.getCont());
                                contentShowView.setVisibility(View.GONE);
                                content.setVisibility(View.VISIBLE);

                            } else {
                                // A rich list that initData already set is kept; only a view that
                                // has no list yet gets the parsed one.
                                if (contentShowView.list == null) {
                                    contentShowView.setList(list);
                                    contentShowView.setVisibility(View.VISIBLE);
                                    content.setVisibility(View.GONE);
                                }
                            }
                            if (jumpComm) {
                                jumpComm = false;
                                // The scroll is delayed by an amount from
                                // DiscussHelper.getScrollDelay(list), so the rich body can lay out
                                // before contentView's height is read.
                                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollBottomScrollView.scrollTo(0, contentView.getHeight());
                                    }
                                }, DiscussHelper.getScrollDelay(list));
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Becomes true once a page with fewer than 20 comments arrives, meaning every comment is
     * loaded, so countCommt trusts data.size() from then on.
     */
    boolean noData;

    /**
     * Takes the larger of the server count and the loaded rows (or just the rows once noData is
     * set), adds plus, and clamps at zero. Example: commCount 3 with 5 rows gives 5, and plus 1
     * gives 6. A count of 0 with plus -1 gives 0. The result goes to the label, the bottom bar and
     * result.
     */
    private void countCommt(int plus) {
        int discussCount = discuss == null ? 0 : discuss.getCommCount();
        if (noData || discussCount < data.size()) {
            discussCount = data.size();
        }
        if (discussCount + plus >= 0) {
            discussCount += plus;
        } else {
            discussCount = 0;
        }
        comment_count.setText(discussCount + "条评论");
        socialBottomLayout.setCommNumText(discussCount);
        result = discussCount;
    }

    public void getComm(int page) {
        this.page = page;
        // Pages are 20 rows each, so the offset is (page - 1) * 20; page 3, for example, asks for
        // rows starting at 40.
        MRManager.getInstance(this).getComments(discuss.getDiscussId(), discuss.getUserId(), (page - 1) * 20, 20, "client")
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<BaseRequest<List<Comments>>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(BaseRequest<List<Comments>> listBaseRequest) {
                        // A reply with no data list changes nothing, and page keeps the value just
                        // requested.
                        if (listBaseRequest.getData()==null)return;
                        BookMainActivity.appendComm(data, listBaseRequest.getData());
                        // A short page marks the end of the list. The footer is blanked and noData
                        // makes later counts come from the rows.
                        if (listBaseRequest.getData().size() < 20) {
                            adapter.setBottomTitle("");
                            noData = true;
                        }
                        if (data.size() == 0) {
                            adapter.setBottomTitle("");
                        }
                        countCommt(0);
                        // Rows are sorted only after they are counted, then the whole list is
                        // redrawn.
                        DiscussHelper.sortComments(data);
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Rolls page back so that the next bottom scroll asks for the same page
                        // again.
                        ShuPingDetailActivity.this.page = page - 1;
                        e.printStackTrace();
                        LogTools.H("获取书荒评论： " + e.getMessage());
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(UserInfo userInfo) {
        if (pop != null) {
            pop.show();
        }
    }

    @Override
    public void onSbumit(String content, Comments comments) {
        // With no user, or one that needs to sign in, the login screen opens and nothing is sent.
        UserInfo userInfo = AccountData.getInstance().getmUserInfo();
        if (userInfo == null || userInfo.isNeedSignin()) {
            ARouter.getInstance().build("/base/LoginActivity").greenChannel().navigation();
            return;
        }
        CommentSubmiter submiter = new CommentSubmiter();
        submiter.setDiscussId(discuss.getDiscussId());
        submiter.setBlUid(discuss.getUserId());
        submiter.setCont(content);
        submiter.setCommType(4);
        // When replying to a comment, its id and author name are sent; a top-level comment sends
        // empty strings for both.
        submiter.setReplyCommId(comments == null ? "" : comments.getCommId());
        submiter.setUserName(userInfo.getPetName());
        submiter.setReplyName(comments != null ? comments.getUserName() : "");
        MRManager.getInstance(this).submitComment(submiter)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<BaseRequest>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(BaseRequest baseRequest) {
                        if (baseRequest.getErrorCode() == 0) {
                            ToastTools.showToast(ShuPingDetailActivity.this, "评论成功！");
                            // The count is raised before data is cleared. With 5 rows and noData
                            // set this shows 6, and the reload of page 1 then recounts from the
                            // rows it gets back.
                            countCommt(1);
                            data.clear();
                            getComm(1);
                        } else {
                            ToastTools.showToast(ShuPingDetailActivity.this, baseRequest.getErrorMsg());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        ToastTools.showToast(ShuPingDetailActivity.this, "评论失败，请重试。。。。");
                    }

                    @Override
                    public void onComplete() {

                    }
                });


    }
    /**
     * 接收结果
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // ZKAD.post runs for every returned result, whatever the request code.
        super.onActivityResult(requestCode, resultCode, data);
        ZKAD.post("bbs_list_into");
        if (requestCode == 100) {//recycleView 回复的点击回调
            // The Intent parameter hides the data field, so the list is reached as this.data. Both
            // counts default to 0 when the extra is absent.
            int commentCount = data.getIntExtra("commentCount", 0);//当前条目评论数
            int replyCount = data.getIntExtra("replyCount", 0);//回复数量
            this.data.get(commPosition).setReplyCount(replyCount);
            // A commentCount of 0 means the opened comment is gone, so its row at commPosition is
            // dropped after its reply count is written.
            if (commentCount == 0) this.data.remove(commPosition);
            boolean hasChange = data.getBooleanExtra("hasChange", false);
            if (hasChange || commentCount == 0) {//数据有变化或条目被删除时刷新列表
                adapter.notifyDataSetChanged();
            }
        }
    }
}
