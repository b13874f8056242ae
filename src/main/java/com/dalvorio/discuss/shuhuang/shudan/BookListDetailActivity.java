/*
 * Shows one book list with its header, author, intro and a paged list of its books, and offers
 * follow, collect, like, share, comment, edit, delete and report actions. onCreate wires the views
 * in initView. It then gets the list either from a JSON "data" extra or, when only dataId is set,
 * from queryDisInfo, and calls initData once bookList is known. initData binds the header and
 * starts getBookList, which appends pages of 20 into the data list that BookListItemAdapter shows
 * as the scroll view reaches its bottom. The result field carries the comment count, or -1 after
 * deletion, back to the caller through finish, and edits made in other screens return through
 * onActivityResult.
 */
package com.dalvorio.discuss.shuhuang.shudan;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.alibaba.android.arouter.facade.annotation.Autowired;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.alibaba.android.arouter.launcher.ARouter;
import com.facebook.drawee.view.SimpleDraweeView;
import com.dalvorio.baseapplication.DensityUtil;
import com.dalvorio.baseapplication.ad.ZKAD;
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
import com.dalvorio.discuss.AD;
import com.dalvorio.discuss.R;
import com.dalvorio.discuss.config.DataConfig;
import com.dalvorio.discuss.shuhuang.CommentDialog;
import com.dalvorio.discuss.shuhuang.ScrollBottomScrollView;
import com.dalvorio.discuss.shuhuang.shudan.creat.BookListItemAdapter;
import com.dalvorio.baseapplication.tools.ClickUtil;
import com.dalvorio.discuss.tools.JsonTools;
import com.dalvorio.discuss.tools.LogTools;
import com.dalvorio.discuss.tools.StringTools;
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

@Route(path = "/discuss/BookListDetailActivity")
public class BookListDetailActivity extends SwipeBaseHeaderActivity implements CommentDialog.DialogListener{

    private SimpleDraweeView pic;
    private TextView title, content;
    private TextView author, editer,editer_time;
    private ImageView lv;
    private TextView time;
    private TextView tag;
    private ViewGroup tags;
    private View headerLayout, rootLayout, userLayout, contentLayout;
    private TextView tag1,tag2,tag3;
    /**
     * The list being shown. It is null until onCreate parses the data extra or queryDisInfo
     * returns one, and the handlers below read it as already set.
     */
    private BookList bookList;
    private ScrollBottomScrollView scrollBottomScrollView;
    private ForScrollLayoutRecyclerView recyclerView;
    private BookListItemAdapter mAdapter;
    /**
     * Book entries loaded so far, in the order received. The adapter is built on this same list,
     * and its size is the skip offset for the next page.
     */
    private List<BookListInfo> data;
    private CommentDialog commentDialog ;
    /**
     * Comment chosen by the last CommentFragment inform or delete callback. Header options 2 and 4
     * act on it and do nothing while it is null.
     */
    private Comments comments;
    CommentFragment commentFragment ;
    private HeaderModeStyleThree headerModeStyleThree;
    private SocialBottomLayout socialBottomLayout;
    private Button att;
    private TextView comment_count;
    /**
     * Value sent back as the "result" extra: the shown comment count from countCommt, or -1 once
     * the list has been deleted. setTagVisible also reads it.
     */
    private int result;
    /**
     * Filled from intent extras of the same names by the ARouter injector. A dataId with no data
     * extra makes onCreate fetch the list from the server.
     */
    @Autowired(name = "dataId") protected String dataId;
    @Autowired(name = "dataType") protected int dataType;
    @Autowired(name = "dataCate") protected int dataCate;
    /**
     * Index in data of the entry sent to the edit dialog under request 1001. -1 means none, and
     * onActivityResult then ignores a 1002 result.
     */
    private int currentPosition = -1;
    /**
     * Set from the jumpComm extra. The next getBookList call opens the comment sheet once and
     * clears it.
     */
    boolean jumpComm;

    /**
     * Reapplies the theme colours from DiscussHelper to the views that initTheme and initData
     * coloured. It then redraws the adapter's rows if the adapter exists yet.
     */
    @Override
    public void dayNightChange(NightBlackModeEvent nightBlackMode) {
        super.dayNightChange(nightBlackMode);
        setStatusBar(DiscussHelper.getStatusBarBackColor(), false);
        contentLayout.setBackgroundColor(DiscussHelper.getToolbarBackColor());
        socialBottomLayout.initTheme();
        title.setTextColor(DiscussHelper.getItemTextColor());
        content.setTextColor(DiscussHelper.getItemSubTextColor());
        tag.setTextColor(DiscussHelper.getItemSubTextColor());
        headerLayout.setBackgroundColor(DiscussHelper.getItemBackColor());
        rootLayout.setBackgroundColor(DiscussHelper.getItemBackColor());
        headerModeStyleThree.setBackgroundColor(DiscussHelper.getToolbarBackColor());
        if (mAdapter != null) mAdapter.notifyDataSetChanged();
    }

    /**
     * Every exit reports result code 100, including deletion through header option 3. The intent
     * carries the comment count (or -1) and the current intro, which is empty when no list was
     * loaded.
     */
    @Override
    public void finish() {
        Intent intent = new Intent();
        intent.putExtra("result",result);
        intent.putExtra("content",bookList != null? bookList.getListIntro():"");
        setResult(100, intent);
        super.finish();
    }

    /**
     * Requires bookList to be set. It binds the list to the header, wires the follow and edit
     * controls, starts the first page request and builds the adapter over data.
     */
    protected void initData(){
        commentFragment.setData(bookList);

        pic.setImageURI(bookList.getHeadUrl());
        content.setText(DiscussHelper.toHtml(bookList.getListIntro()));
        title.setText(bookList.getListName());
        DiscussHelper.createTagViews(tags,bookList.getBookinfo());
        author.setText(DiscussHelper.getDisplayUser(bookList.getUserName()));
        // The user's grade is used directly as an index into DataConfig.levelImgs, so it must lie
        // within that array.
        lv.setImageResource(DataConfig.levelImgs[bookList.getUserAchie().getGrade()]);
        time.setText(StringTools.differTimeGMT(bookList.getCreateTime()));
        // contType 2 shows the splendid tag and isLock 2 shows the lock icon. Any other value
        // hides them.
        tag_splendidness.setVisibility(bookList.getContType() == 2? View.VISIBLE : View.GONE);
        ic_tag_lock.setVisibility(bookList.getIsLock() == 2? View.VISIBLE : View.GONE);
        // Without an edit time, the edit-time view keeps whatever visibility the layout gave it.
        if (StringTools.isNotEmpty(bookList.getEditTime())) {
            editer_time.setVisibility(View.VISIBLE);
            editer_time.setText("（"+bookList.getEditTime()+"    第"+bookList.getEditNum()+"次编辑）");
        }
        att.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled while the request runs so repeated taps cannot send overlapping
                // toggles. The result and error consumers enable it again.
                att.setClickable(false);
                // focused toggles the follow state with type 3 and emits a code: 1 means now
                // unfollowed and 0 means now followed. Any other value is read as following
                // oneself when the names match, and otherwise as a network failure.
                AccountData.getInstance().focused(bookList.getUserId(),bookList.getUserName(),bookList.getHeadUrl(), 3)
                        .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        if (integer == 1) {
                            att.setSelected(false);
                            att.setText("关注");
                            ToastTools.showToast(BookListDetailActivity.this, "已取关！");
                        } else if (integer == 0) {
                            att.setSelected(true);
                            att.setText("取关");
                            ToastTools.showToast(BookListDetailActivity.this, "已关注！");
                        } else if (bookList.getUserName().equals(AccountData.getInstance().getmUserInfo().getPetName())) {
                            ToastTools.showToastCenter(BookListDetailActivity.this, "无法关注自己！");
                        } else {
                            ToastTools.showToastCenter(BookListDetailActivity.this, "网络异常！");
                        }
                        att.setClickable(true);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        throwable.printStackTrace();
                        ToastTools.showToastCenter(BookListDetailActivity.this, "网络异常！");
                        att.setClickable(true);
                    }
                });
            }
        });
        // The owner sees an edit entry instead of the follow button. The header is primed with the
        // delete confirmation that option 3 later acts on.
        if (AccountData.isMe(bookList.getUserId())) {
            att.setVisibility(View.GONE);
            editer.setVisibility(View.VISIBLE);
            headerModeStyleThree.setInform(3,"删除书单将不可恢复，是否删除？");
            ClickUtil.bindSingleClick(editer, 500, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Request code 3 lets onActivityResult take the new intro and reload the
                    // books.
                    ARouter.getInstance().build("/discuss/BookListUpdateActivity").withString("data", JsonTools.toJson(bookList)).navigation(BookListDetailActivity.this,3);
                }
            });
        }
        // The initial follow state comes from the follows AccountData already knows, before any
        // toggle.
        boolean hasFocused = AccountData.getInstance().hasFocused(bookList.getUserId(), bookList.getUserName());
        att.setSelected(hasFocused);
        att.setText(hasFocused ? "取关" : "关注");
        // A long press opens the header's limit prompt with option 6, which onOption handles by
        // sending the author's id or name.
        att.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                headerModeStyleThree.showLimitInform(6);
                return true;
            }
        });

        contentLayout.setBackgroundColor(DiscussHelper.getToolbarBackColor());
        title.setTextColor(DiscussHelper.getItemTextColor());
        content.setTextColor(DiscussHelper.getItemSubTextColor());
        tag.setTextColor(DiscussHelper.getItemSubTextColor());
        // Loads the first 20 entries from offset 0. The response appends them into data.
        getBookList(0);

        mAdapter = new BookListItemAdapter(data);
        mAdapter.setOnItemClickListener(new BookListItemAdapter.OnItemRemoveListener() {
            @Override
            public void onItemRemove(int position) {
                LogTools.H("删除："+position);
                // Removes the entry from the local list only; no request is made here.
                data.remove(position);
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFootClick() {
                commentFragment.show(getSupportFragmentManager(), "Dialog");
            }

            @Override
            public void onItemEdit(int position) {
                LogTools.H("编辑："+position);
                // Kept so the 1002 result can write the edited appraisal back into the same entry.
                currentPosition = position;
                ARouter.getInstance().build("/discuss/BookListEditDialogActivityDiscuss")
                        .withString("data", new Gson().toJson(data.get(position))).navigation(BookListDetailActivity.this,1001);
            }

            @Override
            public void onItemClick(int position) {
                // Opens the book page by name, author and cover, with an empty bookId and intro.
                ARouter.getInstance().build("/discuss/BookMainActivity").withString("bookId", "").withString("name", data.get(position).getBookName()).withString("author", data.get(position).getBookAuthor()).withString("pic", data.get(position).getBookIcn()).withString("intro", "").navigation();
            }
        });
        recyclerView.setAdapter(mAdapter);
        socialBottomLayout.setColl(AccountData.getInstance().hasColl(bookList.getListId()));
        socialBottomLayout.setDic(AccountData.getInstance().hasDis(bookList.getListId()),bookList.getLikeCount());
        // Offset 0 just shows the stored comment count and seeds result with it.
        countCommt(0);
        // The tags start hidden, and setTagVisible decides them after each page arrives.
        tag1.setVisibility(View.GONE);
        tag2.setVisibility(View.GONE);
        tag3.setVisibility(View.GONE);
    }

    /**
     * Looks up the views and installs the header, social bar, scroll and comment listeners. It
     * runs before bookList exists, so each listener reads bookList only when fired.
     */
    protected void initView() {
        title = findViewById(R.id.book_list_item_title);
        content =  findViewById(R.id.book_list_item_content);
        author =  findViewById(R.id.book_list_detail_author);
        lv =  findViewById(R.id.comment_main_user_lv);
        editer =  findViewById(R.id.book_list_item_list_update_tag);
        editer_time =  findViewById(R.id.editor_time);
        pic =  findViewById(R.id.book_list_detail_book_author_pic);
        time =  findViewById(R.id.book_list_detail_time);
        tag =  findViewById(R.id.book_list_item_list_tag);
        tags = findViewById(R.id.book_tags);
        tag1 =  findViewById(R.id.book_list_item_tag1);
        tag2 =  findViewById(R.id.book_list_item_tag2);
        tag3 =  findViewById(R.id.book_list_item_tag3);
        att = findViewById(R.id.shudan_article_auther_attention);
        userLayout = findViewById(R.id.shudan_detail_user_layout);
        top_tag = findViewById(R.id.ic_tag_top);
        tag_splendidness = findViewById(R.id.ic_tag_splendidness);
        ic_tag_lock = findViewById(R.id.ic_tag_lock);
        comment_count = findViewById(R.id.shuhuang_article_auther_content_count);
        comment_count.setBackgroundColor(DiscussHelper.getLineColor());

        rootLayout =  findViewById(R.id.book_list_detail_root_layout);
        // Places a native ad into the adLay frame inside the root layout.
        AD.createNativeAd(this,(FrameLayout)rootLayout.findViewById(R.id.adLay), rootLayout, AD.ShuDanAd);
        headerModeStyleThree = (HeaderModeStyleThree)findViewById(R.id.book_list_item_header);
        // Header options: -1 closes, 0 records through disRecord, 5 scrolls to the top and 3
        // deletes the list. Options 2 and 4 send the selected comment, and 6 acts on the author.
        headerModeStyleThree.init("书单详情", new HeaderModeStyleThree.HeaderModeStyleThreeListener() {
            @Override
            public void onOption(final int option) {
                if (option == -1) {
                    finish();
                } else if (option == 0) {
                    headerModeStyleThree.disRecord(bookList.getListId(),
                            "", "", 3, 1);
                } else if (option == 5 ){
                    scrollBottomScrollView.scrollTop();
                } else if (option == 3) {
                    headerModeStyleThree.disRecordCallBack(bookList.getListId(),"","",3,1).subscribe(new Observer<BaseRequest>() {
                        @Override
                        public void onSubscribe(Disposable d) {

                        }

                        @Override
                        public void onNext(BaseRequest baseRequest) {
                            if (baseRequest.getErrorCode() == 0) {
                                // Setting result to -1 before finish tells the caller the list was
                                // deleted.
                                result = -1;
                                ToastTools.showToastCenter(BookListDetailActivity.this,"已删除！");
                                finish();
                            } else {
                                ToastTools.showToastCenter(BookListDetailActivity.this, baseRequest.getErrorMsg());
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            ToastTools.showToastCenter(BookListDetailActivity.this,"网络异常！");
                        }

                        @Override
                        public void onComplete() {

                        }
                    });
                } else if (option == 4 || option == 2) {
                    // With no comment selected there is nothing to send, so the option is ignored.
                    if (comments == null) return;
                    headerModeStyleThree.disRecordCallBack(comments.getCommId(),bookList.getListId(),"",3,2).subscribe(new Observer<BaseRequest>() {
                        @Override
                        public void onSubscribe(Disposable d) {

                        }

                        @Override
                        public void onNext(BaseRequest baseRequest) {
                            if (baseRequest.getErrorCode() == 0) {
                                // commentFragment.inform gets true on error code 0, and false on
                                // any other code or on a failure.
                                commentFragment.inform(true);
                                ToastTools.showToastCenter(BookListDetailActivity.this,option == 4? "已成功删除！" : "举报成功！");
                            } else {
                                commentFragment.inform(false);
                                ToastTools.showToastCenter(BookListDetailActivity.this, baseRequest.getErrorMsg());
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            commentFragment.inform(false);
                            ToastTools.showToastCenter(BookListDetailActivity.this,"网络异常！");
                        }

                        @Override
                        public void onComplete() {

                        }
                    });
                } else if (option == 6) {
                    // The author is sent as "id#" plus the user id when one exists, otherwise as
                    // "name#" plus the user name. For example, an empty id and the name abc give
                    // "name#abc".
                    String id = StringTools.isNotEmpty(bookList.getUserId())? "id#" + bookList.getUserId(): "name#" + bookList.getUserName();
                    headerModeStyleThree.disRecordCallBack(id, bookList.getListId(),"",3,option).subscribe(new Observer<BaseRequest>() {
                        @Override
                        public void onSubscribe(Disposable d) {

                        }

                        @Override
                        public void onNext(BaseRequest baseRequest) {
                            if (baseRequest.getErrorCode() == 0) {
                                ToastTools.showToastCenter(BookListDetailActivity.this,"操作成功");
                            } else if (baseRequest.getErrorCode() == 107) {
                                ToastTools.showToastCenter(BookListDetailActivity.this,"已删除用户");
                            } else {
                                ToastTools.showToastCenter(BookListDetailActivity.this, baseRequest.getErrorMsg());
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            ToastTools.showToastCenter(BookListDetailActivity.this,"网络异常:"+ DensityUtil.errorMsg(e));
                        }

                        @Override
                        public void onComplete() {

                        }
                    });
                }
            }
        });
        socialBottomLayout = findViewById(R.id.social_bottom_layout);
        // Social bar actions: 4 opens the comment dialog, 1 and -1 collect and uncollect, 2 and -2
        // toggle the like, 0 shares and 3 shows the comments.
        socialBottomLayout.setOnSocialAction(new SocialBottomLayout.OnSocialAction() {
            @Override
            public void action(int or) {
                if (or == 4) {
                    commentDialog.setTitle("写评论");
                    commentDialog.show();
                } else if (or == 1) {
                    // 收藏
                    coll(true);
                } else if (or == -1) {
                    // 取消收藏
                    coll(false);
                } else if (or == 2 || or == -2) {
                    // 顶
                    AccountData.getInstance().dis(1,bookList.getListId(), 3, "", "").subscribe(new Consumer<Integer>() {
                        @Override
                        public void accept(Integer integer) throws Exception {
                            // dis toggles the like. A 0 means now liked and adds one to the count,
                            // 1 means unliked and subtracts one, and -1 is a network failure. The
                            // count text is refreshed in every case, so 7 becomes 8 after a like.
                            if (integer == 0) {
                                bookList.setLikeCount(bookList.getLikeCount()+1);
                                socialBottomLayout.setDic(true);
                            } else if (integer == 1) {
                                socialBottomLayout.setDic(false);
                                bookList.setLikeCount(bookList.getLikeCount()-1);
                            }else if (integer == -1) ToastTools.showToastCenter(BookListDetailActivity.this,"网络异常");
                            socialBottomLayout.setDicNumText(bookList.getLikeCount());
                        }
                    });
                } else if (or == 0) {
                    // The shared text counts data.size(), the entries loaded so far, not
                    // bookCount.
                    ShareTools.shareText(BookListDetailActivity.this,bookList.getListName()+"\n\n"+bookList.getListIntro() + "\n\n书单书籍数: "+data.size() + "\n\n(分享自书伴APP社区)");
                } else if (or == 3) {
                    commentFragment.show(getSupportFragmentManager(), "Dialog");
                }
            }
        });
        commentDialog = new CommentDialog(this);
        commentDialog.setListener(this);
        // The dialog's extra button, labelled with the string passed here, opens the login route.
        commentDialog.setMoreListener(new CommentDialog.DialogMoreListener() {
            @Override
            public void onClick() {
                ARouter.getInstance().build("/discuss/LoginActivity").navigation();
            }
        },"创建书单");
        headerLayout = findViewById(R.id.book_list_item_header);
        contentLayout = findViewById(R.id.shudan_content_layout);
        // After every layout pass, the scroll view's top height is set to the content block's
        // current height.
        contentLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                scrollBottomScrollView.setTopHeight(contentLayout.getHeight());
            }
        });
        scrollBottomScrollView = (ScrollBottomScrollView) findViewById(R.id.shudan_article_comment_scrollview);
        scrollBottomScrollView.registerOnScrollViewScrollToBottom(new ScrollBottomScrollView.OnScrollBottomListener() {
            @Override
            public void srollToBottom() {
                // Loads the next page only while fewer entries are held than bookCount. The skip
                // is the number already loaded: holding 40 of 45 requests from offset 40.
                if (bookList.getBookCount() > data.size()) getBookList(data.size());
            }
        });
        ClickUtil.bindSingleClick(userLayout, 500, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the author's profile with the name, avatar, id and grade, plus the profile
                // details from uInfo.
                ARouter.getInstance().build("/discuss/UserInfoMainActivity").withString("userName", bookList.getUserName()).withString("userPic", bookList.getHeadUrl()).withString("userId", bookList.getUserId()).withInt("userLv", bookList.getUserAchie().getGrade()).withString("readTime", bookList.getuInfo().getAllReaderTime()).withString("readWords",bookList.getuInfo().getAllReaderWords()).withString("birthday",bookList.getuInfo().getBirthday()).withString("intro",bookList.getuInfo().getMotto()).withString("gender",bookList.getuInfo().getGender()).navigation();
            }
        });

        recyclerView = (ForScrollLayoutRecyclerView)findViewById(R.id.my_recycler_view);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);

        // CommentFragment reports counts and selections back here. The inform and delete callbacks
        // store the chosen comment before opening the header prompt that later sends it.
        commentFragment = new CommentFragment(this);
        commentFragment.setCommentFragmentListener(new CommentFragment.CommentFragmentListener() {
            @Override
            public void comm(int comms) {
                // Only the social bar count changes here; comment_count and result keep their
                // earlier values.
                socialBottomLayout.setCommNumText(comms);
            }

            @Override
            public void show() {
                commentFragment.show(getSupportFragmentManager(), "Dialog");
            }

            @Override
            public void coll() {
                socialBottomLayout.setColl(AccountData.getInstance().hasColl(bookList.getListId()));
            }

            @Override
            public void dic(boolean hasDis) {
                socialBottomLayout.setDic(hasDis,bookList.getLikeCount());
            }

            @Override
            public void showNormerInform(Comments comments) {
                BookListDetailActivity.this.comments = comments;
                headerModeStyleThree.showNormerInform(2);
            }

            @Override
            public void showLimitInform(Comments comments) {
                BookListDetailActivity.this.comments = comments;
                headerModeStyleThree.showLimitInform(4);
            }

            @Override
            public void showDelete(Comments comments) {
                BookListDetailActivity.this.comments = comments;
                headerModeStyleThree.showDelete(4,"这个操作是删除自己的短评, 删除短评将不可恢复，是否删除？");
            }
        });
    }

    /**
     * Handles two kinds of return. Result code 1002 from the item edit dialog updates the
     * appraisal at currentPosition. Request code 3 from the update screen replaces the intro and
     * reloads all books from offset 0.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A return without an intent changes nothing.
        if (data == null) return;
        if (resultCode == 1002) {
            String content = data.getStringExtra("content");
            LogTools.H(currentPosition + " = " + content);
            if (currentPosition > -1) {
                this.data.get(currentPosition).setBookAppraise(content);
                mAdapter.notifyDataSetChanged();
            }
        } else if (requestCode != 100 && requestCode == 3) {
            bookList.setListIntro(data.getStringExtra("content"));
            content.setText(DiscussHelper.toHtml(data.getStringExtra("content")));
            // The list is cleared first so the reload from offset 0 does not append duplicates.
            this.data.clear();
            mAdapter.notifyDataSetChanged();
            getBookList(0);
        }
    }

    /**
     * Fetches up to 20 entries starting at skip and appends them to data. A null payload switches
     * the adapter to its error state instead.
     */
    private void getBookList(int skip) {
        // The pending jump to the comments is consumed by the first call only.
        if (jumpComm) {
            jumpComm = false;
            commentFragment.show(getSupportFragmentManager(), "Dialog");
        }
        MRManager.getInstance(this).queryBookList(bookList.getListId(), bookList.getUserId(), skip, 20).subscribe(new Observer<BaseRequest<List<BookListInfo>>>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(BaseRequest<List<BookListInfo>> listBaseRequest) {
                if (listBaseRequest.getData() != null) {
                    BookListDetailActivity.this.data.addAll(listBaseRequest.getData());
                    // Paging ends when the total is reached or a page comes back short. With
                    // bookCount 45, pages of 20, 20 and 5 arrive, and after the third 45 >= 45
                    // calls setFinish. With bookCount 50, a page of 12 also ends paging because 12
                    // < 20.
                    if (BookListDetailActivity.this.data.size() >= bookList.getBookCount() ||
                            listBaseRequest.getData().size() < 20)
                        mAdapter.setFinish();
                    mAdapter.notifyDataSetChanged();
                } else {
                    mAdapter.setErr();
                }
                // Tag visibility is recomputed after each response, with data or null, since it
                // depends on data.size().
                setTagVisible();
            }

            @Override
            public void onError(Throwable e) {
                // A failed page shows the throwable's message and leaves data and the adapter
                // unchanged.
                ToastTools.showToast(BookListDetailActivity.this, e.getMessage());
            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * Each tag needs a minimum intro length and entry count, and tag2 and tag3 also need a comment
     * count in result. A 60-character intro with 4 entries and 2 comments shows tag1 and tag2 but
     * not tag3, which needs more than 10 comments.
     */
    private void setTagVisible() {
        tag1.setVisibility(bookList.getListIntro().length() > 50 && data.size() > 3? View.VISIBLE : View.GONE);
        tag2.setVisibility(bookList.getListIntro().length() > 10 && data.size() > 3 && result > 1? View.VISIBLE : View.GONE);
        tag3.setVisibility(bookList.getListIntro().length() > 10 && data.size() > 2 && result > 10? View.VISIBLE : View.GONE);
    }

    /**
     * Badge icons found in initView. initData shows or hides tag_splendidness and ic_tag_lock.
     */
    ImageView top_tag, tag_splendidness, ic_tag_lock;

    /**
     * The same coll call serves both directions, and post only picks the state and message shown
     * when it returns 0. A -1 shows a network error, and any other code changes nothing.
     */
    private void coll(final boolean post) {
        AccountData.getInstance().coll(bookList.getListId(), bookList.getListName(), bookList.getHeadUrl(),3).subscribe(new Consumer<Integer>() {
            @Override
            public void accept(Integer integer) throws Exception {
                if (integer == 0) {
                    socialBottomLayout.setColl(post);
                    ToastTools.showToastCenter(BookListDetailActivity.this, post ? "收藏成功" : "已取消收藏");
                } else if (integer == -1) {
                    ToastTools.showToastCenter(BookListDetailActivity.this, "网络异常");
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                throwable.printStackTrace();
                ToastTools.showToastCenter(BookListDetailActivity.this, "网络异常");
            }
        });
    }

    /**
     * Adds num to the list's stored comment count, floors the sum at 0 and shows it in the label,
     * the social bar and result. A stored 5 with num 1 shows 6. The stored count itself is not
     * changed here.
     */
    private void countCommt(int num) {
        int comments = (bookList == null? 0 :bookList.getCommCount()) + num;
        comment_count.setText((comments >= 0?comments :0)+"条评论");
        socialBottomLayout.setCommNumText(comments >= 0?comments :0);
        result = comments >= 0?comments :0;
    }

    /**
     * Callback from CommentDialog, and only a user who needs no sign-in may post. The comment
     * targets this list with type 3. When comment is given it replies to that comment's id and
     * author; otherwise both reply fields are empty.
     */
    @Override
    public void onSbumit(String content, Comments comment) {
        UserInfo info = AccountData.getInstance().getmUserInfo();
        if (info != null && !info.isNeedSignin()) {
            CommentSubmiter submiter = new CommentSubmiter();
            submiter.setDiscussId(bookList.getListId());
            submiter.setBlUid(bookList.getUserId());
            submiter.setCont(content);
            submiter.setCommType(3);
            submiter.setReplyCommId(comment == null ? "" : comment.getCommId());
            submiter.setUserName(info.getPetName());
            submiter.setReplyName(comment != null ? comment.getUserName() : "");
            // The request runs on the io scheduler, and its outcome is delivered on the main
            // thread, where the views are updated.
            MRManager.getInstance(this).submitComment(submiter).subscribeOn(Schedulers.io()).unsubscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<BaseRequest>() {
                @Override
                public void onSubscribe(Disposable disposable) {

                }

                @Override
                public void onNext(BaseRequest list) {
                    if (list.getErrorCode() == 0) {
                        ToastTools.showToast(BookListDetailActivity.this, "评论成功！");
                        // Shows the stored count plus one, then flags the comment sheet to refresh
                        // and opens it.
                        countCommt(1);
                        commentFragment.refresh = true;
                        commentFragment.show(getSupportFragmentManager(),"Dialog");
                    } else if (list.getErrorCode() == 108) {
                        ToastTools.showToast(BookListDetailActivity.this, "当前页已被锁定, 不能评论");
                     } else {
                        ToastTools.showToast(BookListDetailActivity.this, list.getErrorMsg());
                    }
                }

                @Override
                public void onError(Throwable e) {
                    ToastTools.showToast(BookListDetailActivity.this, "网络异常！");
                }

                @Override
                public void onComplete() {

                }
            });
        } else {
            // greenChannel makes ARouter skip its interceptors for this login route.
            ARouter.getInstance().build("/base/LoginActivity").greenChannel().navigation();
        }
    }

    /**
     * The views are wired before bookList is known, so initData can run either at once or later
     * from the queryDisInfo callback.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBar(DiscussHelper.getStatusBarBackColor(), false);
        ZKAD.post("bbs_list_into");
        setContentView(R.layout.book_list_item_main);
        initView();
        initTheme();
        String data = getIntent().getStringExtra("data");
        jumpComm = getIntent().getBooleanExtra("jumpComm", false);
        // Gson returns null for a missing or empty extra, which leaves bookList null until
        // queryDisInfo supplies one.
        bookList = new Gson().fromJson(data, BookList.class);

        // data must exist before initData, because the adapter and the page callbacks use it.
        this.data = new ArrayList<>();
        // A data extra takes precedence, and dataId is used only when no serialized list was
        // passed.
        if (StringTools.isNotEmpty(dataId) && StringTools.isEmpty(data)) {
            MRManager.getInstance(this).queryDisInfo(dataId, "", dataType, dataCate).subscribe(new Observer<BaseRequest<DiscussAndBookList>>() {
                @Override
                public void onSubscribe(Disposable d) {

                }

                @Override
                public void onNext(BaseRequest<DiscussAndBookList> discussBaseRequest) {
                    // A response without a book list is handled like a missing list.
                    if (discussBaseRequest.getData() != null && discussBaseRequest.getData().getBlist() != null) {
                        bookList = discussBaseRequest.getData().getBlist();
                        initData();
                    } else {
                        noData();
                    }
                }

                @Override
                public void onError(Throwable e) {
                    // A failed lookup only shows a toast; noData is not called here.
                    ToastTools.showToastCenter(BookListDetailActivity.this,"找不到这篇帖子了");
                }

                @Override
                public void onComplete() {

                }
            });
        } else if (StringTools.isNotEmpty(data)) {
            initData();
        } else {
            noData();
        }
    }

    /**
     * Colours the header, root and header bar from the current theme. initData and dayNightChange
     * colour the rest.
     */
    private void initTheme() {
        headerLayout.setBackgroundColor(DiscussHelper.getItemBackColor());
        rootLayout.setBackgroundColor(DiscussHelper.getItemBackColor());
        headerModeStyleThree.setBackgroundColor(DiscussHelper.getToolbarBackColor());
    }

    /**
     * Runs when no list can be shown. After the toast, it calls enable on the header and the
     * social bar.
     */
    private void noData() {
        ToastTools.showToastCenter(this,"帖子已下架");
        headerModeStyleThree.enable();
        socialBottomLayout.enable();
    }
}
