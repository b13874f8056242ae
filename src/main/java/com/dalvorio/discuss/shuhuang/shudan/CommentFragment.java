/*
 * Shows one book list's comments in a bottom sheet, together with a social bar for writing a
 * comment, collecting, liking, sharing and closing. The host must call the constructor, setData
 * and setCommentFragmentListener before the view is built, because onCreateView reads bookList and
 * the callbacks use the listener. onStart loads the first page of 20 through initData, and
 * reaching the bottom of the list loads the next page using the shared offset from. Submissions
 * from CommentDialog come back through onSbumit, which posts the comment, updates the count and
 * reloads. Report and delete requests lock commPosition until the host calls inform, and outcomes
 * go to the host through CommentFragmentListener.
 */
package com.dalvorio.discuss.shuhuang.shudan;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;

import com.alibaba.android.arouter.launcher.ARouter;
import com.dalvorio.baseapplication.been.account.UserInfo;
import com.dalvorio.baseapplication.been.seekbook.BookList;
import com.dalvorio.baseapplication.been.seekbook.CommentSubmiter;
import com.dalvorio.baseapplication.been.seekbook.Comments;
import com.dalvorio.baseapplication.http.MRManager;
import com.dalvorio.baseapplication.http.body.BaseRequest;
import com.dalvorio.baseapplication.login.AccountData;
import com.dalvorio.baseapplication.share.ShareTools;
import com.dalvorio.baseapplication.tools.ToastTools;
import com.dalvorio.baseapplication.DensityUtil;
import com.dalvorio.discuss.R;
import com.dalvorio.discuss.DiscussHelper;
import com.dalvorio.discuss.main.DiscussConfigData;
import com.dalvorio.discuss.shuhuang.CommentAdapter;
import com.dalvorio.discuss.shuhuang.CommentDialog;
import com.dalvorio.discuss.shuhuang.FullyLinearLayoutManager;
import com.dalvorio.discuss.tools.JsonTools;
import com.dalvorio.discuss.tools.LogTools;
import com.dalvorio.discuss.weight.MyRecyclerView;
import com.dalvorio.discuss.weight.SocialBottomLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.wang.avi.AVLoadingIndicatorView;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ValidFragment")
public class CommentFragment extends BottomSheetDialogFragment implements CommentDialog.DialogListener {

    /**
     * Activity passed in by the host; the comment adapter is built with it.
     */
    Activity context;
    BookList bookList;
    CommentFragmentListener commentFragmentListener;
    /**
     * Backing list shared with commAdapter; every change to it is followed by a notify call on the
     * adapter.
     */
    List<Comments> comments = new ArrayList<>();
    MyRecyclerView myRecyclerView;
    CommentAdapter commAdapter;
    SocialBottomLayout socialBottomLayout;
    CommentDialog commentDialog;
    /**
     * Server offset of the next page to fetch; reset to 0 before each full reload and advanced
     * only after a full page of 20.
     */
    int from = 0;
    /**
     * When true, onStart reloads from the first page; onComplete sets it false once items are
     * shown and true when the list is empty.
     */
    boolean refresh = true;
    /**
     * Set when a page came back with fewer than 20 items, which stops the scroll-to-bottom load;
     * countCommt also then trusts the loaded list size.
     */
    boolean noData;
    BottomSheetBehavior behavior;
    AVLoadingIndicatorView avi;
    TextView tvNoData;
    /**
     * Index of the comment with a report in progress, or -1 when none; while it is set, new
     * reports are refused with a toast.
     */
    int commPosition = -1;

    public CommentFragment(Activity context) {
        this.context = context;
    }

    public void setCommentFragmentListener(CommentFragmentListener commentFragmentListener) {
        this.commentFragmentListener = commentFragmentListener;
    }

    public void setData(BookList book) {
        this.bookList = book;
    }

    /**
     * The host calls this when a report or delete flow ends. With refresh true and the index still
     * in range, the comment is removed; for example commPosition 3 with 5 comments removes index
     * 3, but with 3 comments nothing is removed. The lock is always released.
     */
    public void inform(boolean refresh) {
        this.refresh = refresh;
        if (refresh && commPosition >= 0 && commPosition < comments.size()) {
            comments.remove(commPosition);
            commAdapter.notifyDataSetChanged();
        }
        commPosition = -1;
    }


    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Sizing waits for the show callback, because setupRatio needs the dialog's
        // design_bottom_sheet container.
        Dialog bottomSheetDialog = super.onCreateDialog(savedInstanceState);
        bottomSheetDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                BottomSheetDialog d = (BottomSheetDialog) dialogInterface;
                setupRatio(d);

            }
        });
        return bottomSheetDialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_comment, container);
        avi = view.findViewById(R.id.avi);
        tvNoData = view.findViewById(R.id.tv_nodata);
        // Writing a comment dismisses this sheet first (flag 4), so dismissing the comment dialog
        // asks the host to show the sheet again.
        commentDialog = new CommentDialog(getContext());
        commentDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                commentFragmentListener.show();
            }
        });
        // Submitted text comes back to onSbumit.
        commentDialog.setListener(this);
        // The comment dialog's extra button only routes to /discuss/LoginActivity; the second
        // argument is its label.
        commentDialog.setMoreListener(new CommentDialog.DialogMoreListener() {
            @Override
            public void onClick() {
                ARouter.getInstance().build("/discuss/LoginActivity").navigation();

            }
        }, "创建书单");
        socialBottomLayout = view.findViewById(R.id.social_bottom_layout);
        socialBottomLayout.setOnSocialAction(new SocialBottomLayout.OnSocialAction() {
            @Override
            public void action(int flag) {
                // Flags from the bar: 4 writes a comment, 1 and -1 collect and uncollect, 2 and -2
                // both toggle the like, 0 shares the list text, and 3 closes.
                if (flag == 4) {
                    //写书评
                    dismiss();
                    commentDialog.setTitle("写评论");
                    commentDialog.show();
                } else if (flag == 1) {
                    //收藏
                    coll(true);
                } else if (flag == -1) {
                    //取消收藏
                    coll(false);
                } else if (flag == 2 || flag == -2) {
                    //点赞
                    AccountData.getInstance().dis(1, bookList.getListId(), 3, "", "").subscribe(new Consumer<Integer>() {
                        @Override
                        public void accept(Integer integer) throws Exception {
                            if (integer == 0) {
                                bookList.setLikeCount(bookList.getLikeCount() + 1);
                                socialBottomLayout.setDic(true);
                                commentFragmentListener.dic(true);
                            } else if (integer == 1) {
                                socialBottomLayout.setDic(false);
                                commentFragmentListener.dic(false);
                                bookList.setLikeCount(bookList.getLikeCount() - 1);
                            } else if (integer == -1) {
                                ToastTools.showToastCenter(getContext(), "网络异常");
                            }
                            socialBottomLayout.setDicNumText(bookList.getLikeCount());
                        }
                    });
                } else if (flag == 0) {
                    //转发
                    ShareTools.shareText(getContext(), bookList.getListName() + "\n\n" + bookList.getListIntro()
                            + "\n\n书单书籍数: " + bookList.getBookCount() + "\n\n(分享自书伴APP社区)");
                } else if (flag == 3) {
                    //关闭
                    dismiss();
                }
            }
        });
        // Initial collect and like states come from AccountData's records for this list id, so
        // bookList must already be set.
        socialBottomLayout.setColl(AccountData.getInstance().hasColl(bookList.getListId()));
        socialBottomLayout.setDic(AccountData.getInstance().hasDis(bookList.getListId()), bookList.getLikeCount());
        socialBottomLayout.setCommNumText(bookList.getCommCount());

        // The footer stays on until initData gets a short page.
        commAdapter = new CommentAdapter(context, comments);
        commAdapter.setFoot(true); //添加足部
        commAdapter.setBottomTitle("");
        commAdapter.setOnItemClickListener(new CommentAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // The list id is set on the comment before it is serialised to JSON for
                // CommentActivity, which is started with action 3 and request code 100 on the host
                // activity.
                comments.get(position).setDisussId(bookList.getListId());
                ARouter.getInstance().build("/discuss/CommentActivity")
                        .withString("comm", JsonTools.toJson(comments.get(position)))
                        .withInt("action", 3)
                        .navigation(getActivity(), 100);
            }

            @Override
            public void onItemDel(final int position) {
                // Deletion is confirmed first; the cancel button only closes the dialog.
                DensityUtil.alertDialog(getContext())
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
                                // The position is captured when the dialog opens, and the comment
                                // at that position is removed only when the server answers with
                                // error code 0.
                                MRManager.getInstance(getContext()).delCommByDisUser(comments.get(position))
                                        .subscribe(new Observer<BaseRequest>() {
                                            @Override
                                            public void onSubscribe(@io.reactivex.annotations.NonNull Disposable d) {

                                            }

                                            @Override
                                            public void onNext(@io.reactivex.annotations.NonNull BaseRequest baseRequest) {
                                                if (baseRequest.getErrorCode() == 0) {
                                                    comments.remove(position);
                                                    commAdapter.notifyDataSetChanged();

                                                    ToastTools.showToastCenter(getContext(), "删除成功！");

                                                } else {
                                                    ToastTools.showToastCenter(getContext(), "删除失败：" + baseRequest.getErrorMsg());
                                                }
                                            }

                                            @Override
                                            public void onError(@io.reactivex.annotations.NonNull Throwable e) {
                                                ToastTools.showToastCenter(getContext(), "删除失败：" + e.getMessage());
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
                // Toggles the same-feel mark on a comment, and the server result sets the
                // direction: 0 adds one and marks it, 1 takes one away and clears it. The row is
                // redrawn either way, and false is returned before the result arrives.
                AccountData.getInstance().dis(2, comments.get(position).getCommId(), 3, bookList.getListId(), "")
                        .subscribe(new Consumer<Integer>() {
                            @Override
                            public void accept(Integer integer) throws Exception {
                                if (integer == 0) {
                                    comments.get(position).setSameFeelCount(comments.get(position).getSameFeelCount() + 1);
                                    comments.get(position).setHasSameFeel(true);
                                } else if (integer == 1) {
                                    comments.get(position).setSameFeelCount(comments.get(position).getSameFeelCount() - 1);
                                    comments.get(position).setHasSameFeel(false);
                                } else if (integer == -1) {
                                    ToastTools.showToastCenter(getContext(), "网络异常");
                                }
                                commAdapter.notifyItemChanged(position);
                            }
                        });
                return false;
            }

            @Override
            public void onItemInform(int position) {
                // Only one report can run at a time. The user's own comments go to showDelete and
                // other comments go to showNormerInform, and the lock stays set until inform is
                // called.
                if (commPosition == -1) {
                    commPosition = position;
                    if(AccountData.isMe(comments.get(position).getUserId())) {
                        commentFragmentListener.showDelete(comments.get(position));
                    } else {
                        commentFragmentListener.showNormerInform(comments.get(position));
                    }

                } else {
                    ToastTools.showToastCenter(getContext(), "操作太频繁，请稍后再试！");
                }
            }

            @Override
            public void onItemInformLimit(int position) {
                // Uses the same one-at-a-time lock as onItemInform, but always routes to
                // showLimitInform.
                if (commPosition == -1) {
                    commPosition = position;
                    commentFragmentListener.showLimitInform(comments.get(position));
                } else {
                    ToastTools.showToastCenter(getContext(), "操作太频繁，请稍后再试！");
                }
            }

            @Override
            public void onShowAuthor(int position) {
                // Passes the author's profile fields to the profile screen; getUserAchie and
                // getuInfo are used without null checks.
                Comments c = comments.get(position);
                ARouter.getInstance().build("/discuss/UserInfoMainActivity")
                        .withString("userName", c.getUserName())
                        .withString("userPic", c.getUserIcn())
                        .withString("userId", c.getUserId())
                        .withInt("userLv", c.getUserAchie().getGrade())
                        .withString("readTime", c.getuInfo().getAllReaderTime())
                        .withString("readWords", c.getuInfo().getAllReaderWords())
                        .withString("birthday", c.getuInfo().getBirthday())
                        .withString("intro", c.getuInfo().getMotto())
                        .withString("gender", c.getuInfo().getGender())
                        .navigation();
            }
        });
        // Nested scrolling is turned off and FullyLinearLayoutManager lays out the rows, while
        // paging comes from MyRecyclerView's bottom callback.
        myRecyclerView = view.findViewById(R.id.shudan_comments);
        myRecyclerView.setAdapter(commAdapter);
        myRecyclerView.setNestedScrollingEnabled(false);
        myRecyclerView.setItemAnimator(new DefaultItemAnimator());
        FullyLinearLayoutManager fullyLinearLayoutManager = new FullyLinearLayoutManager(getContext());
        myRecyclerView.setLayoutManager(fullyLinearLayoutManager);

        // Delete buttons appear only when the current user owns this book list and the remote
        // config has disIsEdit equal to 1.
        if (AccountData.isMe(bookList.getUserId()) && DiscussConfigData.discussConfig.getDisIsEdit() == 1) {
            commAdapter.setCanDel(true);
        }

        // Each time the bottom is reached, the next page is loaded with isRefresh false unless the
        // last page was short.
        myRecyclerView.registerOnScrollViewScrollToBottom(new MyRecyclerView.OnScrollBottomListener() {
            @Override
            public void srollToBottom() {
                if (!noData)
                    initData(false);
            }
        });

        view.setBackgroundColor(DiscussHelper.getItemBackColor());
        return view;
    }

    /**
     * Sets the sheet to 85% of the screen height and uses the same value as the peek height, so
     * the sheet opens fully expanded. For example, heightPixels 2000 gives 2000 * 85 / 100 = 1700;
     * multiplying before dividing keeps the integer result exact.
     */
    private void setupRatio(BottomSheetDialog bottomSheetDialog) {
        FrameLayout bottomSheet = bottomSheetDialog
                .findViewById(R.id.design_bottom_sheet);


        //返回一个实例
        behavior = BottomSheetBehavior
                .from(bottomSheet);
        //获取当前BottomSheet的布局参数
        ViewGroup.LayoutParams
                layoutParams = bottomSheet.getLayoutParams();
        behavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                LogTools.H(newState + "");

                // While the list is scrolled away from its top, canScrollVertically(-1) is true,
                // so a drag snaps the sheet back to expanded instead of collapsing it.
                if (newState == BottomSheetBehavior.STATE_DRAGGING) {
                    if (myRecyclerView.canScrollVertically(-1)) {
                        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    }
                }

                // Dragging the sheet fully down closes the fragment.
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    //关闭
                    dismiss();
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {

            }
        });

        // getContext() is cast to Activity to read the display metrics.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) getContext()).getWindowManager().getDefaultDisplay()
                .getMetrics(displayMetrics);
        int screenHeight = displayMetrics.heightPixels;
        layoutParams.height = screenHeight * 85 / 100;
        bottomSheet.setLayoutParams(layoutParams);
        //这样，就可以动态的去设定BottomSheetBehavior的高度了
        behavior.setPeekHeight(layoutParams.height);
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);

    }

    /**
     * Posts a new comment, or a reply when replyComm is set, with commType 3. If no user is
     * loaded, or the user must sign in, it opens /base/LoginActivity and sends nothing. A
     * top-level comment sends empty reply id and reply name.
     */
    @Override
    public void onSbumit(String content, Comments replyComm) {

        UserInfo mUserInfo = AccountData.getInstance().getmUserInfo();
        if (mUserInfo == null || mUserInfo.isNeedSignin()) {
            ARouter.getInstance()
                    .build("/base/LoginActivity").greenChannel().navigation();
            return;
        }

        CommentSubmiter commentSubmiter = new CommentSubmiter();
        commentSubmiter.setDiscussId(bookList.getListId());
        commentSubmiter.setBlUid(bookList.getUserId());
        commentSubmiter.setCont(content);
        commentSubmiter.setCommType(3);
        commentSubmiter.setReplyCommId(replyComm == null ? "" : replyComm.getCommId());
        commentSubmiter.setUserName(mUserInfo.getPetName());
        commentSubmiter.setReplyName(replyComm == null ? "" : replyComm.getUserName());
        MRManager.getInstance(getContext()).submitComment(commentSubmiter)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<BaseRequest>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(BaseRequest commBaseRequest) {
                        // On success the count goes up by one, and the list reloads from offset 0
                        // so the new comment appears. Error code 108 gets its own toast, and any
                        // other code shows the server message.
                        if (commBaseRequest.getErrorCode() == 0) {
                            ToastTools.showToast(getContext(), "评论成功！");
                            countCommt(1);
                            from = 0;
                            initData(true);
                        } else if (commBaseRequest.getErrorCode() == 108) {
                            ToastTools.showToast(getContext(), "当前页已被锁定, 不能评论");
                        } else {
                            ToastTools.showToast(getContext(), commBaseRequest.getErrorMsg());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed post clears refresh, so the next onStart does not reload.
                        refresh = false;
                        ToastTools.showToast(getContext(), "网络异常！");
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }


    /**
     * Computes the comment count shown in the bar and sent to the host. It takes the larger of the
     * stored count and the loaded list size, or the list size once all pages are loaded, adds
     * offst and clamps at 0. For example, stored 5 with 7 loaded gives 8; noData with 3 loaded and
     * stored 10 gives 4.
     */
    private void countCommt(int offst) {
        int currentCount = bookList == null ? 0 : bookList.getCommCount();
        if (noData || currentCount < comments.size())
            currentCount = comments.size();

        currentCount += offst;
        if (currentCount < 0) currentCount = 0;
        socialBottomLayout.setCommNumText(currentCount);
        commentFragmentListener.comm(currentCount);
    }

    /**
     * Fetches 20 comments starting at from, on the io scheduler, and handles the result on the
     * main thread. With isRefresh the list is cleared and scrolled to the top before new items are
     * added.
     */
    private void initData(final boolean isRefresh) {
        MRManager.getInstance(getContext()).getComments(bookList.getListId(), bookList.getUserId(), from, 20, "client")
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<BaseRequest<List<Comments>>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(BaseRequest<List<Comments>> discussCommBaseRequest) {
                        if (discussCommBaseRequest.getErrorCode() == 0 && discussCommBaseRequest.getData() != null) {

                            if (isRefresh) {
                                comments.clear();
                                myRecyclerView.scrollToPosition(0);
                            }
                            comments.addAll(discussCommBaseRequest.getData());

                            // A full page advances from by 20 and keeps the footer. A shorter page
                            // marks the end: for example, from 0 returning 20 moves from to 20,
                            // and a next page of 7 sets noData and hides the footer.
                            if (discussCommBaseRequest.getData().size() >= 20) {
                                noData = false;
                                commAdapter.setFoot(true);
                                from += discussCommBaseRequest.getData().size();
                            } else {
                                noData = true;
                                commAdapter.setFoot(false);
                            }

                            // The whole merged list is sorted again after each page, not just the
                            // new items.
                            DiscussHelper.sortComments(comments);

                        } else if (discussCommBaseRequest.getErrorCode() == 0 || discussCommBaseRequest.getErrorCode() == 6) {
                            refresh = true;
                            noData = true;
                        } else {
                            ToastTools.showToastCenter(getContext(), "网络异常");

                        }
                        commAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On failure the spinner is hidden. An empty list sets refresh and noData,
                        // so scrolling stops and the next onStart retries.
                        if (avi.getVisibility() == View.VISIBLE) {
                            avi.hide();
                        }

                        if (comments.size() <= 0) {
                            refresh = true;
                            noData = true;
                        }

                        ToastTools.showToastCenter(getContext(), "网络异常");
                    }

                    @Override
                    public void onComplete() {
                        if (avi.getVisibility() == View.VISIBLE) {
                            avi.hide();
                        }
                        // The empty-state text shows only when nothing is loaded. Refresh stays
                        // true in that case, so a later onStart loads again.
                        if (comments.size() <= 0) {
                            refresh = true;
                            tvNoData.setVisibility(View.VISIBLE);
                        } else {
                            refresh = false;
                            tvNoData.setVisibility(View.GONE);
                        }
                    }
                });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Loads only when a book list is set and refresh allows it. After a non-empty load refresh
        // is false, so restarting the fragment keeps the current list.
        if (bookList != null && refresh) {
            avi.show();
            from = 0;
            initData(true);
        }
    }

    /**
     * The same AccountData call handles collect and uncollect; isColl, taken from the bar's flag,
     * only decides the UI state and toast text. Result 0 is success and -1 shows a network toast.
     */
    private void coll(final boolean isColl) {
        AccountData.getInstance().coll(bookList.getListId(), bookList.getListName(),bookList.getHeadUrl(), 3).subscribe(new Consumer<Integer>() {
            @Override
            public void accept(Integer integer) throws Exception {
                if (integer == 0) {
                    socialBottomLayout.setColl(isColl);
                    commentFragmentListener.coll();
                    ToastTools.showToastCenter(getContext(), isColl ? "收藏成功" : "已取消收藏");
                } else if (integer == -1) {
                    ToastTools.showToastCenter(getContext(), "网络异常");
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                throwable.printStackTrace();
                ToastTools.showToastCenter(getContext(), "网络异常");
            }
        });
    }

    /**
     * Callbacks to the host: show after the comment dialog closes, coll after a collect change,
     * dic with the new like state, comm with the recomputed count, and three entry points for
     * reporting or deleting a comment.
     */
    public interface CommentFragmentListener {
        void show();

        void coll();

        void dic(boolean dic);

        void comm(int countCommt);

        void showNormerInform(Comments comments);

        void showLimitInform(Comments comments);

        void showDelete(Comments comments);
    }

}
