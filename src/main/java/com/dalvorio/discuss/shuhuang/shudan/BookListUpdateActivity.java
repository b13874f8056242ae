/*
 * Shows one book list in edit mode, with its entries, intro, likes and a paged comment thread.
 * onCreate parses the list from a JSON "data" extra, or queries it by dataId, and initData then
 * fills the header, loads the entries (getData) and the first comment page (getComments). initView
 * must run first, because initData and every callback use the views, adapters and dialogs it
 * creates. Entries are added through the chooser (request 3) and the entry editor (request 1002),
 * which ends in a full reload, and are removed through a confirmation dialog. countCommt keeps the
 * shown comment total in result, and finish hands that total back to the caller together with the
 * current intro.
 */
package com.dalvorio.discuss.shuhuang.shudan;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.alibaba.android.arouter.facade.annotation.Autowired;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.alibaba.android.arouter.launcher.ARouter;
import com.facebook.drawee.view.SimpleDraweeView;
import com.dalvorio.baseapplication.been.DiscussAndBookList;
import com.dalvorio.baseapplication.been.account.UserInfo;
import com.dalvorio.baseapplication.been.seekbook.BookList;
import com.dalvorio.baseapplication.been.seekbook.BookListInfo;
import com.dalvorio.baseapplication.been.seekbook.CommentSubmiter;
import com.dalvorio.baseapplication.been.seekbook.Comments;
import com.dalvorio.baseapplication.event.NightBlackModeEvent;
import com.dalvorio.baseapplication.http.MRManager;
import com.dalvorio.baseapplication.http.body.BaseRequest;
import com.dalvorio.baseapplication.login.AccountData;
import com.dalvorio.baseapplication.share.ShareTools;
import com.dalvorio.baseapplication.tools.ToastTools;
import com.dalvorio.WB.SwipeBaseHeaderActivity;
import com.dalvorio.discuss.R;
import com.dalvorio.discuss.shuhuang.CommentAdapter;
import com.dalvorio.discuss.shuhuang.CommentDialog;
import com.dalvorio.discuss.shuhuang.FullyLinearLayoutManager;
import com.dalvorio.discuss.shuhuang.ScrollBottomScrollView;
import com.dalvorio.discuss.shuhuang.shudan.creat.BookListItemAdapter;
import com.dalvorio.baseapplication.tools.ClickUtil;
import com.dalvorio.discuss.tools.JsonTools;
import com.dalvorio.discuss.tools.LogTools;
import com.dalvorio.discuss.tools.StringTools;
import com.dalvorio.discuss.weight.DiscussDialog;
import com.dalvorio.discuss.weight.DividerItemDecorationStyleOne;
import com.dalvorio.discuss.weight.ForScrollLayoutRecyclerView;
import com.dalvorio.discuss.weight.HeaderModeStyleThree;
import com.dalvorio.discuss.weight.SocialBottomLayout;
import com.dalvorio.discuss.DiscussHelper;
import com.google.gson.Gson;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

/**
 * Reached through its ARouter path. It also listens to the comment dialog, which delivers
 * submitted text to onSbumit.
 */
@Route(path = "/discuss/BookListUpdateActivity")
public class BookListUpdateActivity extends SwipeBaseHeaderActivity implements CommentDialog.DialogListener {
    private TextView title;
    private TextView content;
    private SimpleDraweeView pic;
    private TextView author;
    private TextView time;
    private View addBook;
    private TextView listTag;
    private TextView comment_count;
    private ForScrollLayoutRecyclerView recyclerView, commentsRecuclerView;
    private List<BookListInfo> data;
    private BookListItemAdapter mAdapter;
    private HeaderModeStyleThree headerModeStyleThree;
    private ScrollBottomScrollView scrollBottomScrollView;
    private SocialBottomLayout socialBottomLayout;
    private CommentAdapter commAdapter;
    private CommentDialog commentDialog;
    private View headerLayout;
    private View rootLayout;
    /**
     * Backing list of commAdapter. Each loaded page is appended to it, and it is cleared after a
     * successful submit so the thread reloads from page 1.
     */
    private List<Comments> comments = new ArrayList<>();
    /**
     * Last comment page that loaded successfully, counted from 1. It changes only in a successful
     * response, so a failed load is retried with the same number on the next scroll to the bottom.
     */
    private int page = 1;
    /**
     * Set once a page returns fewer than 20 comments or reports an error. It stops
     * scroll-triggered loads, and countCommt then takes the loaded size as the true total. Posting
     * a comment clears it again.
     */
    private boolean noData;
    private View contentLayout;

    /**
     * The three injected fields are used only when no JSON list was passed: they key the
     * queryDisInfo lookup in onCreate.
     */
    @Autowired(name = "dataType")
    protected int dataType;

    @Autowired(name = "dataCate")
    protected int dataCate;

    @Autowired(name = "dataId")
    protected String dataId;

    /**
     * List being edited. It stays null until the JSON is parsed or the query returns, and most
     * handlers dereference it, so they assume data has loaded.
     */
    private BookList bookList;

    /**
     * Reapplies theme colours to the header, text, bottom bar and both adapters. mAdapter is
     * checked for null because it is only created in initData, which may not have run yet while
     * the id query is pending.
     */
    @Override
    public void dayNightChange(NightBlackModeEvent nightBlackMode) {
        super.dayNightChange(nightBlackMode);
        setStatusBar(DiscussHelper.getStatusBarBackColor(),false);
        recyclerView.removeItemDecoration(night);
        contentLayout.setBackgroundColor(DiscussHelper.getToolbarBackColor());
        title.setTextColor(DiscussHelper.getItemTextColor());
        content.setTextColor(DiscussHelper.getItemSubTextColor());
        listTag.setTextColor(DiscussHelper.getItemSubTextColor());
        commAdapter.notifyDataSetChanged();
        if (mAdapter != null) mAdapter.notifyDataSetChanged();
        headerModeStyleThree.initTheme();
        socialBottomLayout.initTheme();
        headerLayout.setBackgroundColor(DiscussHelper.getItemBackColor());
        rootLayout.setBackgroundColor(DiscussHelper.getItemBackColor());
        headerModeStyleThree.setBackgroundColor(DiscussHelper.getToolbarBackColor());
    }

    private void initTheme() {
        headerLayout.setBackgroundColor(DiscussHelper.getItemBackColor());
        rootLayout.setBackgroundColor(DiscussHelper.getItemBackColor());
        headerModeStyleThree.initTheme();
    }

    private DividerItemDecorationStyleOne night;

    /**
     * Returns result (the comment total from countCommt, or -1 after the list was deleted) and the
     * current intro under result code 100. The intro is null when bookList never loaded.
     */
    @Override
    public void finish() {
        Intent intent = new Intent();
        intent.putExtra("result", result);
        intent.putExtra("content", bookList == null ? null : bookList.getListIntro());
        setResult(100, intent);
        super.finish();
    }

    /**
     * Reports a missing post and enables the header and bottom bar. Called when neither an id nor
     * JSON was passed, or when the query returns no list.
     */
    private void noData() {
        ToastTools.showToastCenter(BookListUpdateActivity.this, "找不到这篇帖子了");
        headerModeStyleThree.enable();
        socialBottomLayout.enable();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBar(DiscussHelper.getStatusBarBackColor(),false);
        setContentView(R.layout.book_update_main);
        initView();
        initTheme();
        // Gson returns null for a null string, so bookList stays null when only an id was passed.
        String json = getIntent().getStringExtra("data");
        Gson gson = new Gson();
        bookList = gson.fromJson(json, BookList.class);
        data = new ArrayList<>();

        // Three cases. With an id and no JSON, the list is queried first. With JSON, it is already
        // complete. With neither, the missing-post path runs. For example, dataId set and no
        // "data" extra takes the query branch, and initData runs only once the response carries a
        // list.
        if (StringTools.isNotEmpty(dataId) && StringTools.isEmpty(json)) {
            //传递来的只有Id, 需要先查
            MRManager.getInstance(this).queryDisInfo(dataId, "", dataType, dataCate)
                    .subscribe(new Observer<BaseRequest<DiscussAndBookList>>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                        }

                        @Override
                        public void onNext(BaseRequest<DiscussAndBookList> discussBaseRequest) {
                            // A response without data, or without its blist part, is treated the
                            // same as a missing post.
                            if (discussBaseRequest.getData() == null || discussBaseRequest.getData().getBlist() == null) {
                                BookListUpdateActivity.this.noData();
                            } else {
                                bookList = discussBaseRequest.getData().getBlist();
                                initData();
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            ToastTools.showToastCenter(BookListUpdateActivity.this, "找不到这篇帖子了");
                        }

                        @Override
                        public void onComplete() {
                        }
                    });
        } else if (StringTools.isNotEmpty(json)) {
            //传递过来了完整的对象
            initData();
        } else {
            noData();
        }
    }

    /**
     * Requests 20 comments starting at offset (p - 1) * 20, so page 3 asks for offset 40. Results
     * are appended to comments rather than replacing them.
     */
    private void getComments(int p) {
        MRManager.getInstance(this).getComments(bookList.getListId(), bookList.getUserId(), (p - 1) * 20, 20, "client")
                .subscribeOn(Schedulers.io()).unsubscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<BaseRequest<List<Comments>>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(BaseRequest<List<Comments>> listBaseRequest) {
                        // Only errorCode 0 with data counts as success. Any other response marks
                        // the thread as finished, without advancing page.
                        if (listBaseRequest.getErrorCode() == 0 && listBaseRequest.getData() != null) {
                            page = p;
                            comments.addAll(listBaseRequest.getData());
                            // A full page of 20 means more may follow, so the footer stays. A
                            // shorter page is the end: for example, 7 results set noData and hide
                            // the footer.
                            if (listBaseRequest.getData().size() >= 20) {
                                commAdapter.setFoot(true);
                            } else {
                                noData = true;
                                commAdapter.setFoot(false);
                            }
                            // Recomputed here because noData may just have changed, and countCommt
                            // then switches to the loaded size.
                            countCommt(0);
                        } else {
                            noData = true;
                        }
                        commAdapter.notifyDataSetChanged();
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
     * Fetches up to 50 entries from offset 0 and replaces the current entries with them when the
     * response arrives.
     */
    private void getData() {
        MRManager.getInstance(BookListUpdateActivity.this).queryBookList(bookList.getListId(), bookList.getUserId(), 0, 50).subscribe(new Observer<BaseRequest<List<BookListInfo>>>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(BaseRequest<List<BookListInfo>> listBaseRequest) {
                // A null payload keeps the current entries and puts the adapter into its error
                // state.
                if (listBaseRequest.getData() != null) {
                    data.clear();
                    data.addAll(listBaseRequest.getData());
                    mAdapter.notifyDataSetChanged();
                } else {
                    mAdapter.setErr();
                }
            }

            @Override
            public void onError(Throwable throwable) {
                ToastTools.showToast(BookListUpdateActivity.this, throwable.getMessage());
            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * Requires a non-null bookList and the views from initView. It fills the header fields, starts
     * the entry and comment loads, wires both adapters' callbacks, and sets the bottom bar state.
     */
    protected void initData() {
        pic.setImageURI(bookList.getHeadUrl());
        content.setText(bookList.getListIntro());
        title.setText(bookList.getListName());
        author.setText(DiscussHelper.getDisplayUser(bookList.getUserName()));
        time.setText(StringTools.differTimeGMT(bookList.getCreateTime()));


        // Only the list's owner gets option 3 in the header. onOption treats that option as
        // deleting the whole list.
        if (AccountData.isMe(bookList.getUserId())) {

            headerModeStyleThree.setInform(3, "删除书单将不可恢复，是否删除？");
        }

        contentLayout.setBackgroundColor(DiscussHelper.getToolbarBackColor());

        title.setTextColor(DiscussHelper.getItemTextColor());
        content.setTextColor(DiscussHelper.getItemSubTextColor());
        listTag.setTextColor(DiscussHelper.getItemSubTextColor());
        getData();

        // Footer shown up front. The first getComments response then keeps or hides it depending
        // on page size.
        commAdapter.setFoot(true);
        commAdapter.setBottomTitle("");
        commAdapter.setOnItemClickListener(new CommentAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // commPosition records the opened comment so the request-100 branch of
                // onActivityResult knows which comment to update or remove.
                commPosition = position;
                comments.get(position).setDisussId(bookList.getListId());
                ARouter.getInstance().build("/discuss/CommentActivity").withString("comm", JsonTools.toJson(comments.get(position)))
                        .withInt("action", 3)
                        .navigation(BookListUpdateActivity.this, 100);
            }

            @Override
            public boolean onItemDis(int position) {
                commPosition = position;
                // The outcome code sets the local state: 0 adds a like and marks it, 1 removes it,
                // -1 is a network error. Other codes only refresh the list.
                AccountData.getInstance().dis(2, comments.get(position).getCommId(), 3, bookList.getListId(), "").
                        subscribe(new Consumer<Integer>() {
                            @Override
                            public void accept(Integer integer) throws Exception {
                                if (integer == 0) {
                                    comments.get(position).setSameFeelCount(comments.get(position).getSameFeelCount() + 1);
                                    comments.get(position).setHasSameFeel(true);
                                } else if (integer == 1) {
                                    comments.get(position).setSameFeelCount(comments.get(position).getSameFeelCount() - 1);
                                    comments.get(position).setHasSameFeel(false);
                                } else if (integer == -1) {
                                    ToastTools.showToastCenter(BookListUpdateActivity.this, "网络异常");
                                }
                                commAdapter.notifyDataSetChanged();
                            }
                        });
                return false;
            }

            @Override
            public void onItemInform(int p) {
                commPosition = p;
                // A comment by the signed-in user offers deletion (option 4); any other offers a
                // report (option 2). onOption handles both through commPosition.
                if (AccountData.isMe(comments.get(p).getUserId())) {
                    headerModeStyleThree.showDelete(4, "这个操作是删除自己的短评, 删除短评将不可恢复，是否删除？");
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
            public void onShowAuthor(int p) {
                commPosition = p;
                Comments comments1 = comments.get(p);
                // Opens the author's profile screen, built entirely from fields carried on the
                // comment, without a fresh lookup.
                ARouter.getInstance().build("/discuss/UserInfoMainActivity").withString("userName", comments1.getUserName()).withString("userPic", comments1.getUserIcn())
                        .withString("userId", comments1.getUserId()).withInt("userLv", comments1.getUserAchie().getGrade())
                        .withString("readTime", comments1.getuInfo().getAllReaderTime()).withString("readWords", comments1.getuInfo().getAllReaderWords())
                        .withString("birthday", comments1.getuInfo().getBirthday()).withString("intro", comments1.getuInfo().getMotto())
                        .withString("gender", comments1.getuInfo().getGender())
                        .navigation();
            }

            @Override
            public void onItemDel(int position) {

            }
        });

        // Loads page 1. Later pages come from scrolling to the bottom.
        getComments(1);

        mAdapter = new BookListItemAdapter(data);
        // Edit mode: a footer tap only asks the user to leave editing, and removing an entry goes
        // through the confirmation dialog.
        mAdapter.setEdite(true);
        mAdapter.setOnItemClickListener(new BookListItemAdapter.OnItemRemoveListener() {
            @Override
            public void onFootClick() {
                ToastTools.showToast(BookListUpdateActivity.this, "先退出编辑状态");
            }

            @Override
            public void onItemClick(int position) {
                // The book screen is opened by name, author and cover, with an empty bookId and
                // intro.
                ARouter.getInstance().build("/discuss/BookMainActivity").withString("bookId", "")
                        .withString("name", data.get(position).getBookName()).withString("author", data.get(position).getBookAuthor())
                        .withString("pic", data.get(position).getBookIcn()).withString("intro", "")
                        .navigation();
            }

            @Override
            public void onItemEdit(int position) {

            }

            @Override
            public void onItemRemove(int position) {
                LogTools.H("删除：" + position);
                // Remembered for discussDialog's confirm handler, which deletes the entry at this
                // index.
                currentPosition = position;
                discussDialog.setTitle("确认要删除：" + data.get(position).getBookName() + " 吗？");
                discussDialog.show();
            }

        });
        recyclerView.setAdapter(mAdapter);
        // Collected and liked states come from AccountData's local record for this list id, not
        // from the server response.
        socialBottomLayout.setColl(AccountData.getInstance().hasColl(bookList.getListId()));
        socialBottomLayout.setDic(AccountData.getInstance().hasDis(bookList.getListId()));

        // Shows the stored count right away. Later calls correct it as comment pages arrive.
        countCommt(0);
        socialBottomLayout.setDicNumText(bookList.getLikeCount());
    }

    /**
     * Binds every view and attaches the header, bottom bar, dialog, scroll and click listeners. It
     * also creates commAdapter, which initData later configures.
     */
    protected void initView() {
        title = (TextView) findViewById(R.id.book_list_item_title);
        content = (TextView) findViewById(R.id.book_list_item_content);
        author = (TextView) findViewById(R.id.book_list_detail_author);
        pic = (SimpleDraweeView) findViewById(R.id.book_list_detail_book_author_pic);
        time = (TextView) findViewById(R.id.book_list_detail_time);
        addBook = (View) findViewById(R.id.shudan_bottom_add_bt);
        listTag = (TextView) findViewById(R.id.book_list_item_list_tag);
        comment_count = (TextView) findViewById(R.id.shuhuang_article_auther_content_count);
        comment_count.setBackgroundColor(DiscussHelper.getLineColor());
        rootLayout = (View) findViewById(R.id.book_list_detail_root_layout);

        // A tap on the intro opens the intro editor with the whole list as JSON. The edited text
        // comes back under request 1005.
        ClickUtil.bindSingleClick(content, 500, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ARouter.getInstance().build("/discuss/BookListIntroEditDialogActivity").withString("data", new Gson().toJson(bookList)).navigation(BookListUpdateActivity.this, 1005);
            }
        });

        headerModeStyleThree = (HeaderModeStyleThree) findViewById(R.id.book_list_item_header);
        headerModeStyleThree.init("书单编辑", new HeaderModeStyleThree.HeaderModeStyleThreeListener() {
            @Override
            public void onOption(final int option) {
                // Header options: -1 leaves the screen, 5 scrolls to the top, 3 deletes the list,
                // 4 and 2 delete or report the comment at commPosition.
                if (option == -1) {
                    BookListUpdateActivity.this.finish();
                } else if (option == 5) {
                    scrollBottomScrollView.scrollTop();
                } else if (option == 3) {
                    headerModeStyleThree.disRecordCallBack(bookList.getListId(), "", "", 3, 1).subscribe(new Observer<BaseRequest>() {
                        @Override
                        public void onSubscribe(Disposable d) {

                        }

                        @Override
                        public void onNext(BaseRequest baseRequest) {
                            if (baseRequest.getErrorCode() == 0) {
                                // -1 tells the caller through finish that the list no longer
                                // exists.
                                result = -1;
                                ToastTools.showToastCenter(BookListUpdateActivity.this, "已删除！");
                                BookListUpdateActivity.this.finish();
                            } else {
                                ToastTools.showToastCenter(BookListUpdateActivity.this, baseRequest.getErrorMsg());
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            ToastTools.showToastCenter(BookListUpdateActivity.this, "网络异常！");
                        }

                        @Override
                        public void onComplete() {

                        }
                    });
                } else if (option == 4 || option == 2) {
                    // Acts on the comment selected by the last item callback, through
                    // commPosition.
                    headerModeStyleThree.disRecordCallBack(comments.get(commPosition).getCommId(), bookList.getListId(), "", 3, 2).subscribe(new Observer<BaseRequest>() {
                        @Override
                        public void onSubscribe(Disposable d) {

                        }

                        @Override
                        public void onNext(BaseRequest baseRequest) {
                            if (baseRequest.getErrorCode() == 0) {
                                // Runs before the removal, while comments still holds the deleted
                                // item. For example, a stored count of 5 with all 5 loaded and
                                // noData set gives 5 - 1 = 4.
                                countCommt(-1);
                                comments.remove(commPosition);
                                // With the last comment gone, the footer shows a prompt to comment
                                // again.
                                if (comments.size() == 0)
                                    commAdapter.setBottomTitle("重新评论一下");
                                commAdapter.notifyDataSetChanged();
                                ToastTools.showToastCenter(BookListUpdateActivity.this, (option == 4 ? "已成功删除！" : "举报成功！"));
                            } else {
                                ToastTools.showToastCenter(BookListUpdateActivity.this, baseRequest.getErrorMsg());
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            ToastTools.showToastCenter(BookListUpdateActivity.this, "网络异常！");
                        }

                        @Override
                        public void onComplete() {

                        }
                    });
                }
            }
        });
        socialBottomLayout = (SocialBottomLayout) findViewById(R.id.social_bottom_layout);
        socialBottomLayout.setOnSocialAction(new SocialBottomLayout.OnSocialAction() {
            @Override
            public void action(int action) {
                // Bottom bar actions: 4 writes a comment, 1 and -1 collect and uncollect, 2 and -2
                // toggle the like, 0 shares, 3 scrolls to the top or bottom.
                if (action == 4) {
                    commentDialog.setTitle("写评论");
                    commentDialog.show();
                } else if (action == 1) {
                    coll(true);
                } else if (action == -1) {
                    coll(false);
                } else if (action == 2 || action == -2) {
                    // Uses the same toggle codes as comment likes. The list's like count is
                    // adjusted locally and shown again, whatever the outcome.
                    AccountData.getInstance().dis(1, bookList.getListId(), 3, "", "").subscribe(new Consumer<Integer>() {
                        @Override
                        public void accept(Integer integer) throws Exception {
                            if (integer == 0) {
                                bookList.setLikeCount(bookList.getLikeCount() + 1);
                                socialBottomLayout.setDic(true);
                            } else if (integer == 1) {
                                socialBottomLayout.setDic(false);
                                bookList.setLikeCount(bookList.getLikeCount() - 1);
                            } else if (integer == -1) {
                                ToastTools.showToastCenter(BookListUpdateActivity.this, "网络异常");
                            }
                            socialBottomLayout.setDicNumText(bookList.getLikeCount());
                        }
                    });
                } else if (action == 0) {
                    // Shared text is the list name, intro, current entry count and a trailing
                    // source line, separated by blank lines.
                    String message = bookList.getListName() + "\n\n"
                            + bookList.getListIntro() + "\n\n" + "书单书籍数: " + data.size()
                            + "\n\n(分享自书伴APP社区)";
                    ShareTools.shareText(BookListUpdateActivity.this, message);
                } else if (action == 3) {
                    scrollBottomScrollView.scrollTopOrBottom();
                }
            }
        });
        commentDialog = new CommentDialog(this);
        commentDialog.setListener(this);
        // The extra button in the comment dialog opens the login route, labelled with the given
        // text.
        commentDialog.setMoreListener(new CommentDialog.DialogMoreListener() {
            @Override
            public void onClick() {
                ARouter.getInstance().build("/discuss/LoginActivity").navigation();
            }
        }, "创建书单");

        headerLayout = (View) findViewById(R.id.book_list_item_header);

        contentLayout = (View) findViewById(R.id.shudan_content_layout);
        // Passes the content block's current height to the scroll view after every layout change,
        // so its value follows the intro and entry list as they resize.
        contentLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                scrollBottomScrollView.setTopHeight(contentLayout.getHeight());
            }
        });
        scrollBottomScrollView = (ScrollBottomScrollView) findViewById(R.id.shudan_article_comment_scrollview);
        // Requests page + 1 unless noData is set. Because page advances only on success, repeated
        // bottom hits can ask for the same page again.
        scrollBottomScrollView.registerOnScrollViewScrollToBottom(new ScrollBottomScrollView.OnScrollBottomListener() {
            @Override
            public void srollToBottom() {
                if (!noData) {
                    getComments(page + 1);
                }
            }
        });

        discussDialog = new DiscussDialog(this);
        discussDialog.setTitle("确认要删除这本书吗？");
        discussDialog.setDiscussDialogListener(new DiscussDialog.DiscussDialogListener() {
            @Override
            public void onRightClick() {
                // Deletes the entry at currentPosition by its list and info ids. The entry leaves
                // the local list only when the server returns errorCode 0.
                MRManager.getInstance(BookListUpdateActivity.this).delBookListInfo(data.get(currentPosition).getListId(), data.get(currentPosition).getInfoId()).subscribe(new Observer<BaseRequest>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(BaseRequest baseRequest) {
                        if (baseRequest.getErrorCode() == 0) {
                            data.remove(currentPosition);
                            mAdapter.notifyDataSetChanged();
                        } else {
                            ToastTools.showToastCenter(BookListUpdateActivity.this, "服务器繁忙，稍后再试！");
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        ToastTools.showToastCenter(BookListUpdateActivity.this, "服务器繁忙，稍后再试！");
                    }

                    @Override
                    public void onComplete() {
                    }
                });
            }

            @Override
            public void onLeftClick() {

            }
        });
        ClickUtil.bindSingleClick(addBook, 500, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The book chooser returns under request 3, where each chosen book is turned into
                // a new entry.
                ARouter.getInstance().build("/discuss/BookListChooseBookActivity").withInt("action", 3).navigation(BookListUpdateActivity.this, 3);
            }
        });

        recyclerView = (ForScrollLayoutRecyclerView) findViewById(R.id.my_recycler_view);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        LinearLayoutManager manager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(manager);

        // Built over the shared comments list, so appends and removals only need a
        // notifyDataSetChanged.
        commAdapter = new CommentAdapter(this, comments);
        commentsRecuclerView = (ForScrollLayoutRecyclerView) findViewById(R.id.shudan_comments);
        commentsRecuclerView.setAdapter(commAdapter);
        // Nested scrolling is off and a fully expanding layout manager is used, so the comment
        // list scrolls with the outer ScrollBottomScrollView instead of by itself.
        commentsRecuclerView.setNestedScrollingEnabled(false);
        commentsRecuclerView.setItemAnimator(new DefaultItemAnimator());
        FullyLinearLayoutManager fullManager = new FullyLinearLayoutManager(this);
        commentsRecuclerView.setLayoutManager(fullManager);

    }

    /**
     * Sends the same collect request for both directions. coll only picks the displayed state and
     * message on code 0; -1 or an error shows a network toast, and other codes change nothing.
     */
    private void coll(final boolean coll) {
        AccountData.getInstance().coll(bookList.getListId(), bookList.getListName(), bookList.getHeadUrl(), 3)
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        if (integer == 0) {
                            socialBottomLayout.setColl(coll);
                            ToastTools.showToastCenter(BookListUpdateActivity.this, coll ? "收藏成功" : "已取消收藏");
                        } else if (integer == -1) {
                            ToastTools.showToastCenter(BookListUpdateActivity.this, "网络异常");
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        throwable.printStackTrace();
                        ToastTools.showToastCenter(BookListUpdateActivity.this, "网络异常");
                    }
                });

    }

    private DiscussDialog discussDialog;
    /**
     * result is what finish returns, commDelta counts comments posted on this screen, and
     * currentPosition is the entry waiting for delete confirmation.
     */
    private int result;
    private int commDelta;
    private int currentPosition = -1;

    /**
     * Displayed total is the stored count plus comments posted here, or the loaded size if larger or if all pages are
     * loaded. For example, stored 12 and loaded 15 gives 15; stored 12, loaded 8 with noData gives
     * 8. The delta is then added and the result clamped at 0, and the value also becomes the
     * result returned in finish.
     */
    private void countCommt(int addPosotive) {
        int size = 0;
        // Without a list the base is 0, so only the loaded size and the delta decide the total.
        if (bookList == null)
            size = 0;
        else
            size = bookList.getCommCount() + commDelta;
        if (noData || size < comments.size()) {
            size = comments.size();
        }
        size = size + addPosotive;
        if (size < 0)
            size = 0;
        int countResult = size;
        comment_count.setText(size + "条评论");
        socialBottomLayout.setCommNumText(size);
        result = countResult;
    }

    /**
     * currentBook is the entry last built from the chooser. commPosition is the comment last acted
     * on and stays -1 until an item callback sets it.
     */
    private BookListInfo currentBook;
    private int commPosition = -1;

    /**
     * Requires a signed-in user; otherwise it opens the login route and sends nothing. The comment
     * is sent as type 3 for this list, and the reply id and name are empty when commRe is null.
     */
    @Override
    public void onSbumit(String comm, Comments commRe) {
        UserInfo userInfo = AccountData.getInstance().getmUserInfo();
        if (userInfo == null || userInfo.isNeedSignin()) {
            ARouter.getInstance().build("/base/LoginActivity").greenChannel().navigation();
            return;
        }
        CommentSubmiter commentSubmiter = new CommentSubmiter();
        commentSubmiter.setDiscussId(bookList.getListId());
        commentSubmiter.setBlUid(bookList.getUserId());
        commentSubmiter.setCont(comm);
        commentSubmiter.setCommType(3);
        commentSubmiter.setReplyCommId(commRe == null ? "" : commRe.getCommId());
        commentSubmiter.setUserName(userInfo.getPetName());
        commentSubmiter.setReplyName(commRe == null ? "" : commRe.getUserName());

        MRManager.getInstance(BookListUpdateActivity.this).submitComment(commentSubmiter).subscribeOn(Schedulers.io()).unsubscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<BaseRequest>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(BaseRequest list) {
                        if (list.getErrorCode() == 0) {
                            ToastTools.showToast(BookListUpdateActivity.this, "评论成功！");
                            // countCommt(1) runs before commDelta++, so the new comment is counted
                            // once. For example, stored 5, delta 0 and 5 loaded show 6. After the
                            // reload, 5 + 1 = 6 and 6 loaded still show 6.
                            countCommt(1);
                            commDelta++;
                            comments.clear();
                            noData = false;
                            getComments(1);
                        } else if (list.getErrorCode() == 108) {
                            ToastTools.showToast(BookListUpdateActivity.this, "当前页已被锁定, 不能评论");
                        } else {
                            ToastTools.showToast(BookListUpdateActivity.this, list.getErrorMsg());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        ToastTools.showToast(BookListUpdateActivity.this, "网络异常！");
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * True when any current entry has exactly the same name and author; every entry is scanned.
     */
    private boolean hasSame(String name, String author) {
        boolean same = false;
        for (BookListInfo book : data) {
            if (book.getBookName().equals(name) && book.getBookAuthor().equals(author)) {
                same = true;
            }
        }
        return same;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {


        if (requestCode == 1002) {
            // Coming back from the entry editor, the whole list is reloaded. It is cleared first,
            // and getData replaces the entries when its response arrives.
            this.data.clear();
            mAdapter.notifyDataSetChanged();
            getData();
        } else if (requestCode == 100) {
            // Request 100 returns from the comment screen. The reply count is written to the
            // comment at commPosition, and a commentCount of 0 (also the default when absent)
            // removes that comment.
            int countResult = data.getIntExtra("commentCount", 0);
            int replyResult = data.getIntExtra("replyCount", 0);
            comments.get(commPosition).setReplyCount(replyResult);
            if (countResult == 0)
                comments.remove(commPosition);
            commAdapter.notifyDataSetChanged();
        } else if (requestCode == 3) {
            // Request 3: each chosen book arrives as one string split on "#@1#" into name, author,
            // appraisal and cover. Strings with fewer than four parts are skipped.
            if (data == null) return;
            ArrayList<String> books = data.getStringArrayListExtra("book");
            if (books == null)
                return;
            for (String book : books) {
                String[] book2 = book.split("#@1#");
                if (book2.length < 4)
                    continue;
                // Duplicates of existing entries are rejected with a toast. Each accepted book
                // opens the entry editor (action 300), whose result under 1002 reloads the list.
                if (hasSame(book2[0], book2[1])) {
                    ToastTools.showToastCenter(this, "不能添加相同书籍！");
                } else {
                    currentBook = new BookListInfo();
                    currentBook.setBookName(book2[0]);
                    currentBook.setBookAuthor(book2[1]);
                    currentBook.setBookAppraise(book2[2]);
                    currentBook.setBookIcn(book2[3]);
                    currentBook.setListId(bookList.getListId());
                    ARouter.getInstance().build("/discuss/BookListEditDialogActivityDiscuss").withString("data", new Gson().toJson(currentBook)).withInt("action", 300).navigation(BookListUpdateActivity.this, 1002);
                }
            }
        } else if (requestCode == 1005 && data != null) {
            String text = data.getStringExtra("content");
            bookList.setListIntro(text);
            content.setText(text);


        }
    }

}
