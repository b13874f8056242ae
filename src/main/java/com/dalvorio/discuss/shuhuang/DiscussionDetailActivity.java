/*
 * Shows one discussion post with its paginated comments and lets the user comment, follow,
 * collect, sympathize, report or delete. onCreate takes the post either from a JSON extra or, when
 * only dataId is given, from queryDisInfo. initData then fills the header view, wires the comment
 * adapter and starts getContent and getComm(1). The fields data, commPosition, page and noData are
 * shared by the adapter callbacks, the header menu and the network results, so the position stored
 * by a click is the one that later reports, deletions and onActivityResult act on. countCommt
 * keeps the shown comment total in result, which finish hands back to the caller.
 */
package com.dalvorio.discuss.shuhuang;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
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
import com.dalvorio.baseapplication.tools.ClickUtil;
import com.dalvorio.discuss.tools.JsonTools;
import com.dalvorio.discuss.tools.LogTools;
import com.dalvorio.discuss.weight.DividerItemDecorationStyleOne;
import com.dalvorio.discuss.weight.HeaderModeStyleThree;
import com.dalvorio.discuss.weight.MyRecyclerView;
import com.dalvorio.discuss.weight.SocialBottomLayout;
import com.dalvorio.discuss.DiscussHelper;
import com.dalvorio.source.utils.FileUtils;
import com.google.gson.Gson;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 书荒启示录详情\自由讨论详情
 */
@Route(path = "/discuss/DiscussionDetailActivity")
public class DiscussionDetailActivity extends SwipeBaseHeaderActivity implements CommentDialog.DialogListener {

    /**
     * Filled by the generated injector from the "dataId" extra; when it is non-empty and no JSON
     * post was passed, onCreate loads the post by this id.
     */
    @Autowired(name = "dataId")
    protected String dataId;
    @Autowired(name = "blUid")
    protected String blUid;
    /**
     * dataType and dataCate are sent with dataId to queryDisInfo, and only when the post is
     * fetched by id.
     */
    @Autowired(name = "dataType")
    protected int dataType;
    @Autowired(name = "dataCate")
    protected int dataCate;
    /**
     * Section value: 2 selects the help title in the header. It is also forwarded to the report,
     * follow, collect, sympathy and comment requests and to the screens opened from here.
     */
    @Autowired(name = "action")
    protected int action;

    /**
     * The post being shown; null until it is parsed from the "json" extra or returned by
     * queryDisInfo, and getContent later overwrites its content text with the detail response.
     */
    private Discuss discuss;
    private DiscussContent discussContent;
    private View contentView;
    private TextView comment_count, auther, time, editor, editor_time, title, content;

    private SimpleDraweeView pic;
    private Button attention;
    private MyRecyclerView myRecyclerView;
    private SocialBottomLayout socialBottomLayout;
    private CommentDialog pop;
    private View bottomView, headerView, rootView, userLayout;
    private CommentAdapter adapter;
    /**
     * Loaded comments in display order; pages are appended and the whole list is re-sorted by
     * DiscussHelper.sortComments, and click positions from the adapter are used as indexes into
     * it.
     */
    private List<Comments> data = new ArrayList<>();
    private ImageView lv;
    ImageView top_tag, tag_splendidness, ic_tag_lock;
    private DividerItemDecorationStyleOne night, day;
    /**
     * Value returned under the "result" extra by finish: the comment total from countCommt, or -1
     * after the post itself was deleted.
     */
    private int result;
    private ContentShowView contentShowView;
    private HeaderModeStyleThree headerModeStyleThree;
    private View line1;
    /**
     * Index into data of the comment last acted on, set by each item callback so that the header
     * menu result and onActivityResult know which row to update or remove.
     */
    private int commPosition;
    /**
     * Last page requested by getComm, 1-based with 20 comments per page; it is rolled back on a
     * failed request so the next scroll asks for the same page again.
     */
    private int page = 1;
    /**
     * Set once a page comes back with fewer than 20 comments; it stops further loads on scroll and
     * makes countCommt use data.size(), and it is cleared again after a new comment is posted.
     */
    private boolean noData = false;
    /**
     * One-shot flag from the "jumpComm" extra; getContent clears it after scheduling the scroll
     * past the post body to the comments.
     */
    boolean jumpComm;

    /**
     * Reapplies the same colors that initView sets at its end, plus the themed child views; the
     * adapter is null until initData runs, hence the null check.
     */
    @Override
    public void dayNightChange(NightBlackModeEvent event) {
        super.dayNightChange(event);
        setStatusBar(DiscussHelper.getStatusBarBackColor(), false);
        headerModeStyleThree.initTheme();
        socialBottomLayout.initTheme();
        rootView.setBackgroundColor(DiscussHelper.getItemBackColor());
        line1.setBackgroundColor(DiscussHelper.getLine2Color());
        contentView.setBackgroundColor(DiscussHelper.getToolbarBackColor());
        bottomView.setBackgroundColor(DiscussHelper.getToolbarBackColor());
        contentShowView.initTheme();
        title.setTextColor(DiscussHelper.getItemTextColor());
        content.setTextColor(DiscussHelper.getItemSubTextColor());
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    /**
     * Every call to finish, including the one after deleting the post, returns result with result
     * code 100, so the caller gets the latest comment total or -1.
     */
    @Override
    public void finish() {
        //返回结果
        Intent intent = new Intent();
        intent.putExtra("result", result);
        setResult(100, intent);
        super.finish();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the "bbs_list_out" post in onDestroy, marking entry to and exit from the
        // screen.
        ZKAD.post("bbs_list_into");
        setContentView(R.layout.shuhuang_article_main_new);

        String dis = getIntent().getStringExtra("json");
        // Gson returns null for a missing "json" extra, which sends onCreate down the by-id path
        // or to noData().
        discuss = new Gson().fromJson(dis, Discuss.class);
        jumpComm = getIntent().getBooleanExtra("jumpComm", false);

        // initData and noData both touch views, so initView has to run before either branch.
        initView();

        // Three cases: only an id was passed, so the post is fetched; a post was passed, so it is
        // shown directly; neither, so the not-found state is shown. A passed post wins even when
        // dataId is also set.
        if(StringTools.isNotEmpty(dataId) && discuss == null) {//用id查找
            MRManager.getInstance(this).queryDisInfo(dataId, "", dataType, dataCate).subscribe(new Observer<BaseRequest<DiscussAndBookList>>() {
                @Override
                public void onError(Throwable e) {
                    noData();
                }

                @Override
                public void onComplete() {
                }

                @Override
                public void onSubscribe(Disposable d) {
                }

                @Override
                public void onNext(BaseRequest<DiscussAndBookList> t) {
                    // A response without data or without its post is handled like a failure.
                    if(t.getData() == null || t.getData().getDis() == null)
                        noData();
                    else {
                        // The fetched post then takes the same initData path as one passed in the
                        // extra.
                        discuss = t.getData().getDis();
                        initData();
                    }
                }

            });
        } else if(discuss!=null)
            initData();
        else
            noData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ZKAD.post("bbs_list_out");
    }

    //没有讨论数据
    private void noData() {
        ToastTools.showToastCenter(this, "找不到这个书评！");
        headerModeStyleThree.enable();
        socialBottomLayout.enable();
    }

    /**
     * Fills the header from discuss, builds the comment adapter with its item callbacks, then
     * starts getContent and getComm(1); it does nothing when discuss is null.
     */
    private void initData() {
        if (discuss != null) {
            pic.setImageURI(discuss.getUserIcn());
            // The author's grade is used directly as an index into DataConfig.levelImgs, so it
            // must lie within that array.
            lv.setImageResource(DataConfig.levelImgs[discuss.getUserAchie().getGrade()]);
            auther.setText(DiscussHelper.getDisplayUser(discuss.getUserName()));
            time.setText(discuss.getCreateTime());
            title.setText(discuss.getTitle());
            if (StringTools.isNotEmpty(discuss.getEditTime())) {
                editor_time.setVisibility(View.VISIBLE);
                // Shown only when the post has an edit time; the text wraps the edit time and the
                // edit count in full-width brackets, and nothing in this class hides it again.
                editor_time.setText("（" + discuss.getEditTime() + "    " + "第" + discuss.getEditNum() + "次编辑）");
            }
            tag_splendidness.setVisibility(discuss.getContType() == 2 ? View.VISIBLE : View.GONE); //加精
            ic_tag_lock.setVisibility(discuss.getIsLock() == 2 ? View.VISIBLE : View.GONE);//是否锁定

            //处理内容
            List<EditorContent> editorData = JsonTools.toArray(discuss.getCont());
            // cont may be JSON for the rich editor: a non-empty parsed list goes to
            // contentShowView, otherwise the raw string is shown as plain text in content.
            if (editorData != null && editorData.size() > 0) {
                contentShowView.setList(editorData);
                contentShowView.setVisibility(View.VISIBLE);
                content.setVisibility(View.GONE);
            } else {
                content.setText(discuss.getCont());
                contentShowView.setVisibility(View.GONE);
                content.setVisibility(View.VISIBLE);
            }
            // data is still empty on this first pass, so the post's own commCount is shown and
            // copied into result.
            countCommt(0);
            // Follow state is looked up in AccountData by the author's id and name, and it drives
            // both the button's selected state and its label.
            boolean hasF = AccountData.getInstance().hasFocused(discuss.getUserId(), discuss.getUserName());
            attention.setSelected(hasF);
            attention.setText(hasF ? "取关" : "关注");

            //收藏
            if (AccountData.getInstance().hasColl(discuss.getDiscussId())) {
                // Only the collected case is pushed to the bar; an uncollected post leaves the bar
                // as laid out.
                socialBottomLayout.setColl(true);
            }

            //评论可处理数据
            adapter = new CommentAdapter(DiscussionDetailActivity.this, data);
            // When the current user wrote the post, the follow button is hidden and the header's
            // inform action is set up with code 3, which onOption handles as deleting the post.
            // Editing and comment deletion are turned on only when the server config has disIsEdit
            // equal to 1.
            if (AccountData.isMe(this.discuss.getUserId())) {//这里是书评
                attention.setVisibility(View.GONE);
                headerModeStyleThree.setInform(3, "删除长评将不可恢复，是否删除？");
                //配置允许编辑时显示编辑按钮
                if(DiscussConfigData.discussConfig != null && DiscussConfigData.discussConfig.getDisIsEdit() == 1) {
                    editor.setVisibility(View.VISIBLE);
                    adapter.setCanDel(true);
                }
            }

            //书荒的同情设置
            socialBottomLayout.setDic(AccountData.getInstance().hasDis(discuss.getDiscussId()));
            // The post's sympathy state comes from AccountData and its count from the post itself.
            socialBottomLayout.setDicNumText(discuss.getSameFeelCount());

            adapter.setFoot(true);
            // The inflated header view becomes part of the adapter, which is why row positions
            // passed to notifyItemChanged are shifted by one.
            adapter.setHasHeader(headerView);
            adapter.setUserId(discuss.getUserId());//记录书评者userId
            myRecyclerView.setAdapter(adapter);
            adapter.setOnItemClickListener(new CommentAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(int pos) {
                    // The index is kept so that onActivityResult can update or remove this row
                    // when CommentActivity returns under request code 100.
                    commPosition = pos;
                    // The comment is stamped with the post id before it is serialized to JSON for
                    // CommentActivity.
                    data.get(pos).setDisussId(discuss.getDiscussId());
                    ARouter.getInstance()
                            .build("/discuss/CommentActivity")
                            .withString("comm", JsonTools.toJson(data.get(pos)))
                            .withInt("action", action)
                            .navigation(DiscussionDetailActivity.this, 100);//等同于startActivityForResult
                }

                @Override
                public void onItemDel(int pos) {
                    // Deleting needs confirmation; the cancel button only closes the dialog.
                    DensityUtil.alertDialog(DiscussionDetailActivity.this)
                            .setTitle("删除评论")
                            .setMessage("评论被删除后无法恢复，确认删除？")
                            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Uses pos as it was when the dialog opened; on success that
                                    // index is removed from data.
                                    MRManager.getInstance(DiscussionDetailActivity.this)
                                            .delCommByDisUser(data.get(pos))
                                            .subscribe(new Observer<BaseRequest>() {
                                                @Override
                                                public void onError(@NonNull Throwable e) {
                                                    ToastTools.showToastCenter(DiscussionDetailActivity.this, "删除失败：" + e.getMessage());
                                                }

                                                @Override
                                                public void onComplete() {
                                                }

                                                @Override
                                                public void onSubscribe(@NonNull Disposable d) {

                                                }

                                                @Override
                                                public void onNext(@NonNull BaseRequest baseRequest) {
                                                    // Only error code 0 removes the row; any other code
                                                    // shows the server's message.
                                                    if (baseRequest.getErrorCode() == 0) {
                                                        data.remove(pos);
                                                        adapter.notifyDataSetChanged();
                                                        ToastTools.showToastCenter(DiscussionDetailActivity.this, "删除成功！");
                                                    } else
                                                        ToastTools.showToastCenter(DiscussionDetailActivity.this, "删除失败：" + baseRequest.getErrorMsg());
                                                }
                                            });
                                }
                            }).show();
                }

                @Override
                public boolean onItemDis(int pos) {
                    commPosition = pos;
                    // Type 2 marks sympathy on a comment and sends the comment id, the section and
                    // the parent post id, mirroring the type 1 call for the post itself in
                    // initView.
                    AccountData.getInstance().dis(2, data.get(pos).getCommId(), action, discuss.getDiscussId(), "").subscribe(new Consumer<Integer>() {
                        @Override
                        public void accept(Integer integer) throws Exception {
                            // Result 0 means sympathy was added and 1 that it was removed, so the
                            // local count moves by one either way; -1 only shows a toast and
                            // leaves the row's data as it was.
                            if (integer == 0) {
                                data.get(pos).setSameFeelCount(data.get(pos).getSameFeelCount() + 1);
                                data.get(pos).setHasSameFeel(true);
                            } else if (integer == 1) {
                                data.get(pos).setSameFeelCount(data.get(pos).getSameFeelCount() - 1);
                                data.get(pos).setHasSameFeel(false);
                            } else if (integer == -1) {
                                ToastTools.showToastCenter(DiscussionDetailActivity.this, "网络异常");
                            }
                            // The +1 skips the header row that the adapter holds at position 0.
                            adapter.notifyItemChanged(pos + 1);
                        }
                    });
                    return true;
                }

                @Override
                public void onItemInform(int pos) {
                    commPosition = pos;
                    // Own comments get a delete prompt under code 4 and others the normal report
                    // menu under code 2; both codes come back to onOption, which acts on
                    // data.get(commPosition).
                    if (AccountData.isMe(data.get(pos).getUserId()))
                        headerModeStyleThree.showDelete(4, "这个操作是删除自己的短评, 删除短评将不可恢复，是否删除？");
                    else
                        headerModeStyleThree.showNormerInform(2);
                }

                @Override
                public void onItemInformLimit(int pos) {
                    // The position is stored first because onOption's comment branch reads
                    // data.get(commPosition).
                    commPosition = pos;
                    headerModeStyleThree.showLimitInform(4);
                }

                @Override
                public void onShowAuthor(int pos) {
                    commPosition = pos;
                    // Opens the comment author's profile using only fields already present in the
                    // comment, with the grade passed as the level.
                    Comments comment = data.get(pos);
                    ARouter.getInstance()
                            .build("/discuss/UserInfoMainActivity")
                            .withString("userName", comment.getUserName())
                            .withString("userPic", comment.getUserIcn())
                            .withString("userId", comment.getUserId())
                            .withInt("userLv", comment.getUserAchie().getGrade())
                            .withString("readTime", comment.getuInfo().getAllReaderTime())
                            .withString("readWords", comment.getuInfo().getAllReaderWords())
                            .withString("birthday", comment.getuInfo().getBirthday())
                            .withString("intro", comment.getuInfo().getMotto())
                            .withString("gender", comment.getuInfo().getGender())
                            .navigation();
                }
            });

            //获取整个讨论内容，这个结果优先于书评内容
            getContent();

            //获取评论
            getComm(1);
        }
    }


    /**
     * Looks up the views, attaches the header, bottom bar, dialog, scroll and follow listeners,
     * and applies the initial colors. It reads discuss only inside callbacks, so it can run before
     * the post is known.
     */
    private void initView() {
        setStatusBar(DiscussHelper.getStatusBarBackColor(), false);

        headerModeStyleThree = findViewById(R.id.discuss_item_header);
        // The header title depends only on action: 2 selects the help title and any other value
        // the general discussion title.
        headerModeStyleThree.init(action == 2 ? "书荒求助" : "综合讨论", new HeaderModeStyleThree.HeaderModeStyleThreeListener() {
            @Override
            public void onOption(int option) {
                if (option == -1)//返回
                    finish();
                else if (option == 0)//举报讨论
                    headerModeStyleThree.disRecord(discuss.getDiscussId(), "", "", action, 1);
                else if (option == 5)//回到顶部
                    myRecyclerView.scrollToPosition(0);
                else if (option == 3) {//删除自己的讨论
                    headerModeStyleThree.disRecordCallBack(discuss.getDiscussId(), "", "", action, 1)
                            .subscribe(new Observer<BaseRequest>() {
                                @Override
                                public void onError(Throwable e) {
                                    ToastTools.showToastCenter(DiscussionDetailActivity.this, "网络异常！");
                                }

                                @Override
                                public void onComplete() {
                                }

                                @Override
                                public void onSubscribe(Disposable d) {
                                }

                                @Override
                                public void onNext(BaseRequest u) {
                                    if (u.getErrorCode() == 0) {
                                        // Setting result to -1 before finish makes the caller
                                        // receive -1 instead of a comment total.
                                        result = -1;
                                        ToastTools.showToastCenter(DiscussionDetailActivity.this, "已删除！");
                                        finish();
                                    } else
                                        ToastTools.showToastCenter(DiscussionDetailActivity.this, u.getErrorMsg());
                                }
                            });
                } else if (option == 2 || option == 4)//举报或删除评论
                    headerModeStyleThree.disRecordCallBack(data.get(commPosition).getCommId(), discuss.getDiscussId(), "", action, 2)
                            .subscribe(new Observer<BaseRequest>() {
                                @Override
                                public void onError(Throwable e) {
                                    ToastTools.showToastCenter(DiscussionDetailActivity.this, "网络异常！");
                                }

                                @Override
                                public void onComplete() {
                                }

                                @Override
                                public void onSubscribe(Disposable d) {
                                }

                                @Override
                                public void onNext(BaseRequest u) {
                                    if (u.getErrorCode() == 0) {
                                        countCommt(-1); // while the row is still counted
                                        data.remove(commPosition);
                                        // An emptied list switches the adapter's bottom text to a
                                        // prompt inviting a new comment.
                                        if (data.size() == 0)
                                            adapter.setBottomTitle("重新评论一下");
                                        adapter.notifyDataSetChanged();
                                        // Codes 2 and 4 share one request and success path; only
                                        // the toast differs, with 4 for deletion and 2 for a
                                        // report.
                                        ToastTools.showToastCenter(DiscussionDetailActivity.this, option == 4 ? "已成功删除！" : "举报成功！");
                                    } else
                                        ToastTools.showToastCenter(DiscussionDetailActivity.this, u.getErrorMsg());
                                }
                            });
                else if (option == 6) {//处理用户
                    // The key is "id#" plus the user id, for example "id#123". When the user id is
                    // empty it falls back to "name#" plus the user name.
                    String bl = StringTools.isNotEmpty(discuss.getUserId()) ? ("id#" + discuss.getUserId()) : "name#" + discuss.getUserName();
                    // Type 6 sends the author key as the first argument and the post id as the
                    // second.
                    headerModeStyleThree.disRecordCallBack(bl, discuss.getDiscussId(), "", action, 6)
                            .subscribe(new Observer<BaseRequest>() {
                                @Override
                                public void onError(Throwable e) {
                                    ToastTools.showToastCenter(DiscussionDetailActivity.this, "网络异常:"+ DensityUtil.errorMsg(e));
                                }

                                @Override
                                public void onComplete() {
                                }

                                @Override
                                public void onSubscribe(Disposable d){
                                }

                                @Override
                                public void onNext(BaseRequest u) {
                                    if (u.getErrorCode() == 0) {
                                         ToastTools.showToastCenter(DiscussionDetailActivity.this, "操作成功");
                                    } else if(u.getErrorCode() == 107) {
                                        ToastTools.showToastCenter(DiscussionDetailActivity.this, "已删除用户");
                                    } else
                                        ToastTools.showToastCenter(DiscussionDetailActivity.this, u.getErrorMsg());
                                }
                            });
                }
            }
        });
        // The same layout id is looked up for both socialBottomLayout and bottomView, so the two
        // fields refer to one view.
        final int id = R.id.shuhuang_article_comment_layout;
        socialBottomLayout = findViewById(id);
        socialBottomLayout.setOnSocialAction(new SocialBottomLayout.OnSocialAction() {
            @Override
            public void action(int action) {
                // The callback parameter action shadows the activity field, so these branches
                // compare the bar's own action code, and the sympathy call reaches the field
                // through DiscussionDetailActivity.this.action.
                if (action == 4)//评论，弹出输入框
                {
                    // pop is created further down in initView; this branch runs only on a tap,
                    // after initView has finished.
                    pop.setTitle("写评论");
                    pop.show();
                } else if (action == 1)//收藏
                    coll(true);
                else if (action == -1)//取消收藏
                    coll(false);
                else if (action == 0) {//分享
                    // The shared text joins the title, the formatted content and a fixed
                    // attribution line, with blank lines between them.
                    ShareTools.shareText(DiscussionDetailActivity.this, discuss.getTitle() + "\n\n" + DiscussHelper.formatDiscuss(discuss.getCont()) + "\n\n(分享自书伴APP社区)");
                } else if (action == 2 || action == -2) {//同情
                    // Codes 2 and -2 send the same toggle request; the server's result decides
                    // whether the count goes up or down.
                    AccountData.getInstance().dis(1, discuss.getDiscussId(), DiscussionDetailActivity.this.action, "", "").subscribe(new Consumer<Integer>() {
                        @Override
                        public void accept(Integer integer) throws Exception {
                            // 0 adds sympathy and 1 removes it, updating the post's count and the
                            // bar together; -1 only shows a toast.
                            if (integer == 0) {
                                discuss.setSameFeelCount(discuss.getSameFeelCount() + 1);
                                socialBottomLayout.setDic(true, discuss.getSameFeelCount());
                            } else if (integer == 1) {
                                discuss.setSameFeelCount(discuss.getSameFeelCount() - 1);
                                socialBottomLayout.setDic(false, discuss.getSameFeelCount());
                            } else if (integer == -1) {
                                ToastTools.showToastCenter(DiscussionDetailActivity.this, "网络异常");
                            }
                        }
                    });
                } else if (action == 3) {//回顶部或底部
                    myRecyclerView.scrollTopOrBottom();
                }
            }
        });
        // The dialog reports submitted text back through onSbumit because this activity is
        // registered as its DialogListener.
        pop = new CommentDialog(this);
        pop.setListener(this);
        pop.setMoreListener(new CommentDialog.DialogMoreListener() {
            @Override
            public void onClick() {
                // The long-review link opens the create screen with the same section value; action
                // values other than 1 or 2 do nothing.
                if(action == 1)
                    ARouter.getInstance().build("/discuss/ZongHeCreatActivity").withInt("action", 1).navigation();
                else if(action == 2)
                    ARouter.getInstance().build("/discuss/ZongHeCreatActivity").withInt("action", 2).navigation();
            }
        }, "写长评");

        rootView = findViewById(R.id.zonghe_detail_main_layout);
        bottomView = findViewById(id);//底部操作栏
        line1 = findViewById(R.id.zonghe_detail_main_line1);

        // The header is inflated without a parent and handed to the adapter in initData, so the
        // header's views below are found through headerView rather than the activity.
        headerView = LayoutInflater.from(this).inflate(R.layout.shuhuang_article_main_header, null);
        AD.createNativeAd(this, (FrameLayout) headerView.findViewById(R.id.adLay), rootView, AD.ZhongHeAd);
        contentView = headerView.findViewById(R.id.shuhuang_article_comment_content_layout);
        lv = headerView.findViewById(R.id.comment_main_user_lv);
        pic = headerView.findViewById(R.id.shuhuang_article_auther_pic);
        auther = headerView.findViewById(R.id.shuhuang_article_auther_name);
        time = headerView.findViewById(R.id.shuhuang_article_auther_time);
        title = headerView.findViewById(R.id.shuhuang_article_auther_title);
        content = headerView.findViewById(R.id.shuhuang_article_auther_content);
        contentShowView = headerView.findViewById(R.id.content_show_view);
        comment_count = headerView.findViewById(R.id.shuhuang_article_auther_content_count);
        attention = headerView.findViewById(R.id.shuhuang_article_auther_attention);
        userLayout = headerView.findViewById(R.id.discuss_detail_uiser_layout);
        top_tag = headerView.findViewById(R.id.ic_tag_top);
        tag_splendidness = headerView.findViewById(R.id.ic_tag_splendidness);
        ic_tag_lock = headerView.findViewById(R.id.ic_tag_lock);
        editor = headerView.findViewById(R.id.editor);
        editor_time = headerView.findViewById(R.id.editor_time);

        // Bound through ClickUtil.bindSingleClick with 500 as the interval; opens the post
        // author's profile with fields already present in the post.
        ClickUtil.bindSingleClick(userLayout, 500, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ARouter.getInstance()
                        .build("/discuss/UserInfoMainActivity")
                        .withString("userName", discuss.getUserName())
                        .withString("userPic", discuss.getUserIcn())
                        .withString("userId", discuss.getUserId())
                        .withInt("userLv", discuss.getUserAchie().getGrade())
                        .withString("readTime", discuss.getuInfo().getAllReaderTime())
                        .withString("readWords", discuss.getuInfo().getAllReaderWords())
                        .withString("birthday", discuss.getuInfo().getBirthday())
                        .withString("intro", discuss.getuInfo().getMotto())
                        .withString("gender", discuss.getuInfo().getGender())
                        .navigation();
            }
        });

        // Reopens the create screen in edit mode with the whole post serialized as JSON; the
        // button is made visible only in initData, for the author, when editing is allowed.
        ClickUtil.bindSingleClick(editor, 500, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ARouter.getInstance()
                        .build("/discuss/ZongHeCreatActivity")
                        .withInt("action", action)
                        .withBoolean("editor", true)
                        .withString("data", JsonTools.toJson(discuss))
                        .navigation();
            }
        });

        myRecyclerView = findViewById(R.id.shuhuang_article_auther_content_listview);
        // Reaching the bottom asks for page + 1 unless a short page has already set noData.
        myRecyclerView.registerOnScrollViewScrollToBottom(new MyRecyclerView.OnScrollBottomListener() {
            @Override
            public void srollToBottom() {
                LogTools.H("scrollBottomScrollView loadMore ");
                if (!noData)
                    getComm(page + 1);
            }
        });
        myRecyclerView.setItemAnimator(new DefaultItemAnimator());
        FullyLinearLayoutManager manager = new FullyLinearLayoutManager(this);
        myRecyclerView.setLayoutManager(manager);


        attention.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button stays unclickable until the follow result arrives, which blocks
                // repeat taps while the request runs.
                attention.setClickable(false);
                AccountData.getInstance().focused(discuss.getUserId(), discuss.getUserName(), discuss.getUserIcn(), action).subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        // 1 means unfollowed and 0 means followed; any other value is a failure,
                        // reported as "cannot follow yourself" when the post author's name equals
                        // the current user's nickname.
                        if (integer == 1) {
                            attention.setSelected(false);
                            attention.setText("关注");
                            ToastTools.showToast(DiscussionDetailActivity.this, "已取关！");
                        } else if (integer == 0) {
                            attention.setSelected(true);
                            attention.setText("已关注");
                            ToastTools.showToast(DiscussionDetailActivity.this, "已关注！");
                        } else {
                            if (discuss.getUserName().equals(AccountData.getInstance().getmUserInfo().getPetName())) {
                                ToastTools.showToastCenter(DiscussionDetailActivity.this, "无法关注自己！");
                            } else {
                                ToastTools.showToastCenter(DiscussionDetailActivity.this, "网络异常！");
                            }
                        }
                        attention.setClickable(true);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        throwable.printStackTrace();
                        ToastTools.showToastCenter(DiscussionDetailActivity.this, "网络异常！");
                    }
                });
            }
        });
        attention.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Code 6 comes back to onOption as the user-handling request built from the
                // author's id or name.
                headerModeStyleThree.showLimitInform(6);
                return true;
            }
        });
        // This is the same color set that dayNightChange reapplies, so the two places must change
        // together.
        rootView.setBackgroundColor(DiscussHelper.getItemBackColor());
        line1.setBackgroundColor(DiscussHelper.getLine2Color());
        contentView.setBackgroundColor(DiscussHelper.getToolbarBackColor());
        bottomView.setBackgroundColor(DiscussHelper.getToolbarBackColor());
        title.setTextColor(DiscussHelper.getItemTextColor());
        content.setTextColor(DiscussHelper.getItemSubTextColor());
    }

    /**
     * Computes the comment total shown in the bar and stored in result: it starts from the post's
     * commCount, switches to data.size() when all pages are loaded or more comments are held than
     * counted, then adds the delta and clamps at zero.
     */
    private void countCommt(int add) {
        int count = discuss == null ? 0 : discuss.getCommCount();
        //评论多后，显示获取的size
        count = noData || count < data.size() ? data.size() : count;
        count += add;//有删除的，修改评论数

        // A delta of -1 on a total of 0 gives -1, which is clamped back to 0.
        if (count < 0)
            count = 0;
        // The empty-state label and the gap line appear only when the total is zero.
        comment_count.setVisibility(count == 0 ? View.VISIBLE : View.GONE);
        headerView.findViewById(R.id.gapLine).setVisibility(count == 0 ? View.VISIBLE : View.GONE);

        socialBottomLayout.setCommNumText(count);
        result = count;
    }

    //获取详情，这个书评内容以详情为准
    private void getContent() {
        // Fetches the full post content, which takes priority over the text shown from the list
        // data, then handles the pending jump to the comments and requests speech audio for the
        // title.
        MRManager.getInstance(this)
                .findDisCont(discuss.getDiscussId(), discuss.getUserId())
                .subscribe(new Observer<BaseRequest<DiscussContent>>() {
                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(BaseRequest<DiscussContent> t) {
                        // Only error code 0 is handled; on any other code or an error, the content
                        // from initData stays in place.
                        if (t.getErrorCode() == 0) {
                            discussContent = t.getData();
                            content.setText(discussContent.getCont());
                            // Writing the detail text back into discuss makes sharing and editing
                            // use it.
                            discuss.setCont(discussContent.getCont());

                            List<EditorContent> editorData = JsonTools.toArray(discuss.getCont());
                            if (editorData != null && editorData.size() > 0) {
                                // The rich view is filled only if initData has not already given
                                // it a list; otherwise the first list stays.
                                if (contentShowView.list == null) {
                                    contentShowView.setList(editorData);
                                    contentShowView.setVisibility(View.VISIBLE);
                                    content.setVisibility(View.GONE);
                                }
                            } else {
                                content.setText(discuss.getCont());
                                contentShowView.setVisibility(View.GONE);
                                content.setVisibility(View.VISIBLE);
                            }
                            if (jumpComm) {
                                jumpComm = false;
                                // The delay comes from DiscussHelper based on the parsed content,
                                // and the scroll moves down by the header height minus the gapLay
                                // height, which lands on the comments.
                                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        myRecyclerView.scrollBy(0, headerView.getHeight()-headerView.findViewById(R.id.gapLay).getHeight());
                                    }
                                }, DiscussHelper.getScrollDelay(editorData));
                            }

                            //获取tts
                            MRManager.getInstance(DiscussionDetailActivity.this)
                                    .getTTS(discuss.getTitle(), 5)
                                    .subscribeOn(Schedulers.io()).unsubscribeOn(Schedulers.io()).observeOn(Schedulers.io())
                                    .subscribe(new Observer<byte[]>() {
                                        @Override
                                        public void onSubscribe(@NonNull Disposable d) {
                                        }

                                        @Override
                                        public void onNext(@NonNull byte[] responseBody) {
                                            // Work and delivery are both on the io scheduler, so
                                            // this file write happens off the main thread.
                                            writeResponseBodyToDisk(responseBody);
                                        }

                                        @Override
                                        public void onError(@NonNull Throwable e) {
                                            LogTools.showLog("aaaaa", e.getMessage());
                                        }

                                        @Override
                                        public void onComplete() {

                                        }
                                    });
                        }
                    }
                });
    }
    //将tts，mp3 存储
    private boolean writeResponseBodyToDisk(byte[] s) {
        // Any existing file at this fixed path is deleted before the new bytes are written, and
        // the method returns true whatever the write does.
        String path = "/sdcard/Download" + File.separator + "tts.mp3";
        File file = new File(path);
        if (file.exists()) file.delete();
        FileUtils.writeBytes(path, s);
        return true;
    }

    /**
     * Requests one page of 20 comments at offset (page - 1) * 20, so page 3 asks for offset 40.
     * Results are appended rather than replacing data, which is why onSbumit clears data before
     * asking for page 1 again.
     */
    public void getComm(int page) {
        this.page = page;
        // Nothing is requested while discuss is null.
        if (discuss != null)
            MRManager.getInstance(this).getComments(discuss.getDiscussId(), discuss.getUserId(), (page - 1) * 20, 20,"client")
                    .subscribeOn(Schedulers.io()).unsubscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<BaseRequest<List<Comments>>>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                        }

                        @Override
                        public void onNext(BaseRequest<List<Comments>> u) {
                            //解析”评论”数据
                            if (u.getData() != null) {
                                data.addAll(u.getData());
                                //不足一页，已无更多数据
                                if (u.getData().size() < 20) {
                                    // A short page ends pagination: the footer is removed, noData
                                    // is set, and countCommt now takes data.size() as the total.
                                    adapter.setFoot(false);
                                    noData = true;
                                    countCommt(0);
                                }
                                // Sorting covers the whole list after appending, so a new page can
                                // move rows that were already shown.
                                DiscussHelper.sortComments(data);
                                adapter.notifyDataSetChanged();
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            // Uses the page argument, not the field, so a failed page N leaves
                            // this.page at N - 1 and the next scroll retries N.
                            DiscussionDetailActivity.this.page = page - 1;
                            LogTools.H("获取书荒评论： " + e.getMessage());
                        }

                        @Override
                        public void onComplete() {
                        }
                    });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(UserInfo userInfo) {
    }

    @Override
    public void onSbumit(String s, Comments c) {
        UserInfo mUserInfo = AccountData.getInstance().getmUserInfo();
        if (mUserInfo != null && !mUserInfo.isNeedSignin()) {
            CommentSubmiter submiter = new CommentSubmiter();//书荒求助评论提交
            submiter.setDiscussId(discuss.getDiscussId());
            submiter.setBlUid(discuss.getUserId());
            submiter.setCont(s);
            submiter.setReplyCommId(c == null ? "" : c.getCommId());
            submiter.setUserName(mUserInfo.getPetName());
            submiter.setReplyName(c != null ? c.getUserName() : "");//这个意味着评论回复
            submiter.setCommType(action);//区分中和区的评论
            MRManager.getInstance(this).submitComment(submiter)
                    .subscribeOn(Schedulers.io()).unsubscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<BaseRequest>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                        }

                        @Override
                        public void onNext(BaseRequest u) {
                            // On success the list is cleared and reloaded from page 1; with data
                            // empty and noData false, countCommt(1) gives commCount + 1, so 4
                            // becomes 5.
                            if (u.getErrorCode() == 0) {//后台添加评论
                                ToastTools.showToast(DiscussionDetailActivity.this, "评论成功！");
                                data.clear();
                                noData = false;
                                adapter.setFoot(true);
                                socialBottomLayout.addCommNumText();       //评论总数+1
                                countCommt(1);
                                getComm(1);
                            } else if (u.getErrorCode() == 108)
                                ToastTools.showToast(DiscussionDetailActivity.this, "当前页已被锁定, 不能评论");
                            else
                                ToastTools.showToast(DiscussionDetailActivity.this, u.getErrorMsg());
                        }

                        @Override
                        public void onError(Throwable e) {
                            ToastTools.showToast(DiscussionDetailActivity.this, "网络异常！");
                        }

                        @Override
                        public void onComplete() {
                        }
                    });
        } else
            ARouter.getInstance().build("/base/LoginActivity").greenChannel().navigation();
    }

    /**
     * state is not sent to the server: the same coll request is made for collecting and
     * uncollecting, and state only picks the bar state and message on result 0; -1 shows a network
     * message and other results do nothing.
     */
    private void coll(boolean state) {
        AccountData.getInstance().coll(discuss.getDiscussId(), discuss.getTitle(), discuss.getUserIcn(),action)
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        if (integer == 0) {             //后台添加或删除收藏成功
                            socialBottomLayout.setColl(state);
                            ToastTools.showToastCenter(DiscussionDetailActivity.this, state ? "收藏成功" : "已取消收藏");
                        } else if (integer == -1) {
                            ToastTools.showToastCenter(DiscussionDetailActivity.this, "网络异常");
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        throwable.printStackTrace();
                        ToastTools.showToastCenter(DiscussionDetailActivity.this, "网络异常:"+ DensityUtil.errorMsg(throwable));
                    }
                });
    }

    /**
     * Handles the CommentActivity result started with request code 100 in onItemClick: the reply
     * count is written to the row at commPosition first, then the row is removed when commentCount
     * is 0.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (100 == requestCode) {//评论的操作结果信息
            // A missing commentCount reads as 0, which is handled the same as a deleted comment.
            int commentCount = data.getIntExtra("commentCount", 0);
            int replyCount = data.getIntExtra("replyCount", 0);
            boolean change = data.getBooleanExtra("hasChange", false);
            this.data.get(commPosition).setReplyCount(replyCount);
            if (commentCount == 0)   //0是评论被删除
                this.data.remove(commPosition);
            // The list is refreshed only when the screen reported a change or the row was removed.
            if (change || commentCount == 0)
                adapter.notifyDataSetChanged();
        }
    }
}
