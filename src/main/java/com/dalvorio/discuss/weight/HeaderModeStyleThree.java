/*
 * Implements a toolbar header whose back, option, second option, "more" and whole-header taps all
 * reach one listener as int codes. The "more" button drops down a popup whose single button opens
 * either a report bottom sheet or a delete confirmation, depending on `clickType`; a long press
 * opens a free-text code dialog instead. Dialog submissions store their text in `content` or
 * `limitCode`, call `onOption` with the current `type`, then clear the text. So a listener must
 * call `disRecord` or `disRecordCallBack` synchronously inside `onOption` to include it. Views are
 * bound in `onFinishInflate`, so every `init` and show method depends on the layout having been
 * inflated.
 */
package com.dalvorio.discuss.weight;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.dalvorio.baseapplication.been.Complaint;
import com.dalvorio.baseapplication.been.account.UserInfo;
import com.dalvorio.baseapplication.been.seekbook.Comments;
import com.dalvorio.baseapplication.http.MRManager;
import com.dalvorio.baseapplication.http.body.BaseRequest;
import com.dalvorio.baseapplication.login.AccountData;
import com.dalvorio.baseapplication.tools.ToastTools;
import com.dalvorio.baseapplication.DensityUtil;
import com.dalvorio.discuss.R;
import com.dalvorio.discuss.inform.InformLayout;
import com.dalvorio.discuss.shuhuang.CommentDialog;
import com.dalvorio.baseapplication.tools.ClickUtil;
import com.dalvorio.discuss.tools.StringTools;
import com.dalvorio.discuss.DiscussHelper;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public class HeaderModeStyleThree extends RelativeLayout {

    private View back, more;
    private TextView title, option;
    private TextView option2;
    private HeaderModeStyleThreeListener mHeaderModeStyleOneListener;
    private boolean enable = false;
    private ProgressBar progressBar;

    /**
     * Codes passed to `onOption`. The `INFORM_*` and `DELETE_*` values also serve as `type` and
     * `clickType`, choosing which action a dialog confirms.
     */
    public final static int INFORM_DISCUSS = 0;
    public final static int OPTION = 1;
    public final static int INFORM_COMMENT = 2;
    public final static int DELETE_DISCUSS = 3;
    public final static int DELETE_COMMENT = 4;
    public final static int BACK = -1;
    public final static int ON_HEADER_CLICK = 5;
    public final static int DELETE_USER = 6;
    public final static int OPTION2 = 7;

    public HeaderModeStyleThree(Context context) {
        super(context);
    }

    public HeaderModeStyleThree(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HeaderModeStyleThree(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public HeaderModeStyleThree(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void showOption() {
        option.setVisibility(VISIBLE);
    }

    public void hidenOption() {
        option.setVisibility(GONE);
    }

    public void hidenOptionMore() {
        more.setVisibility(GONE);
    }


    /**
     * Full mode: shows "more" and builds the popup and all dialogs. `initCustomerInfor` must run
     * after `initLimitInfor` because it dereferences `dialogLimit`. The popup's click handlers
     * only reach the dialogs at tap time, so `initPopWindow` may run first.
     */
    public void init(String aTitle, HeaderModeStyleThreeListener headerModeStyleOneListener) {
        title.setText(aTitle);
        mHeaderModeStyleOneListener = headerModeStyleOneListener;
        more.setVisibility(View.VISIBLE);
        initPopWindow();
        initNormeInfor();
        initLimitInfor();
        initCustomerInfor();
        initDelete();
        initTheme();
    }

    /**
     * Simple mode: hides "more" and creates no popup or dialogs, so the show methods below do
     * nothing. An empty `option` leaves its visibility unchanged rather than hiding it.
     */
    public void init(String title, String option, HeaderModeStyleThreeListener headerModeStyleOneListener) {
        this.title.setText(title);
        more.setVisibility(View.GONE);
        this.option.setText(option);
        if (StringTools.isNotEmpty(option)) {
            this.option.setVisibility(View.VISIBLE);
        }
        mHeaderModeStyleOneListener = headerModeStyleOneListener;
        initTheme();
    }

    /**
     * Colors are read once per call, so call this again after the helper's toolbar colors change.
     */
    public void initTheme() {
        setBackgroundColor(DiscussHelper.getToolbarBackColor());
        title.setTextColor(DiscussHelper.getToolbarTextColor());
        option.setTextColor(DiscussHelper.getToolbarTextColor());
        option2.setTextColor(DiscussHelper.getToolbarTextColor());
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        back = findViewById(R.id.header_moder_left);
        title = findViewById(R.id.header_moder_title_back);
        option = findViewById(R.id.header_moder_right);
        option2 = findViewById(R.id.header_3_option2);
        more = findViewById(R.id.header_moder_right_img);
        progressBar = findViewById(R.id.progressTop);
        // The back button ignores `enable`, so it still reports `BACK` after `enable()`.
        back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mHeaderModeStyleOneListener != null)
                    mHeaderModeStyleOneListener.onOption(BACK);
            }
        });
        ClickUtil.bindSingleClick(option, 500, new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Once `enable()` has run, the option tap is swallowed.
                if (enable)
                    return;
                if (mHeaderModeStyleOneListener != null)
                    mHeaderModeStyleOneListener.onOption(OPTION);
            }
        });

        // Replays a `showOption2` call made before inflation, when `option2` was still null.
        if (option2Show) {
            option2.setText(option2Str);
            option2.setVisibility(View.VISIBLE);
        }

        ClickUtil.bindSingleClick(option2, 500, new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mHeaderModeStyleOneListener != null)
                    mHeaderModeStyleOneListener.onOption(OPTION2);
            }
        });

        more.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                if (enable) return;
                if (null != popupWindow) {
                    // The y offset lifts the popup by the anchor's own height, so it starts level
                    // with the anchor's top instead of below it. It then moves it down by
                    // `DensityUtil.dp(24.0F)`. A null popup (simple mode) makes the tap do
                    // nothing.
                    popupWindow.showAsDropDown(view, 0, -view.getHeight() + DensityUtil.dp(24.0F));
                }
            }
        });

        // Fires only for taps that no child view with its own listener consumes.
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (enable)
                    return;
                if (mHeaderModeStyleOneListener != null) {
                    mHeaderModeStyleOneListener.onOption(ON_HEADER_CLICK);
                }
            }
        });
    }


    private boolean option2Show = false;
    private String option2Str = "";

    /**
     * Stores the label as well as applying it, so calling this before inflation still takes effect
     * in `onFinishInflate`.
     */
    public void showOption2(String str) {
        option2Show = true;
        option2Str = str;
        if (option2 != null) {
            option2.setText(str);
            option2.setVisibility(View.VISIBLE);
        }
    }

    public interface HeaderModeStyleThreeListener {
        void onOption(int option);
    }

    private PopupWindow popupWindow;
    private TextView reportBt;

    /**
     * Builds the "more" dropdown once per full `init`. The width of 350 is in pixels, as
     * `PopupWindow` expects, and the popup is focusable.
     */
    private void initPopWindow() {
        View popipWindow_view = LayoutInflater.from(getContext()).inflate(R.layout.report_button_layout, null, false);
        reportBt = popipWindow_view.findViewById(R.id.report_button);
        popupWindow = new PopupWindow(popipWindow_view, 350, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setAnimationStyle(R.style.popupwindow_anim_style);
        // A touch reaching the popup's root view dismisses it. Returning false leaves the event
        // unconsumed.
        popipWindow_view.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (popipWindow_view != null && popipWindow_view.isShown()) {
                    popupWindow.dismiss();
                }
                return false;
            }
        });

        // The night or day background is picked once here and is not updated if
        // `DiscussHelper.night` changes later.
        if (DiscussHelper.night){
            popupWindow.setBackgroundDrawable(getResources().getDrawable(R.mipmap.dialog_full_holo_dark));
        }else {
            popupWindow.setBackgroundDrawable(getResources().getDrawable(R.mipmap.dialog_full_holo_light));
        }

        Button button = popipWindow_view.findViewById(R.id.report_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
                // With the default `INFORM_DISCUSS`, or with `INFORM_COMMENT`, the report sheet
                // opens and `type` keeps its last value, initially 0. Any other `clickType`, for
                // example `DELETE_COMMENT` after `setInform`, is copied into `type` before the
                // delete dialog opens.
                if (clickType != INFORM_DISCUSS && clickType != INFORM_COMMENT) {
                    type = clickType;
                    deleteDialog.show();
                } else {
                    bottomSheetDialog.show();
                }
            }
        });
        // The long press opens the code dialog, and the text submitted there is sent as
        // `limitCode`.
        button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                popupWindow.dismiss();
                dialogLimit.show();
                return false;
            }
        });

        button.setBackgroundColor(DiscussHelper.getItemBackColor());
    }


    private BottomSheetDialog bottomSheetDialog;
    private InformLayout inflate;
    private CommentDialog dialogLimit;
    private String limitCode = "";
    private DiscussDialog deleteDialog;
    private CommentDialog customerDialog;

    /**
     * Report sheet: `InformLayout` reports -1 to close the sheet and 5 to open the free-text
     * dialog. Other `onClick` values are ignored.
     */
    private void initNormeInfor() {
        bottomSheetDialog = new BottomSheetDialog(getContext());
        bottomSheetDialog.setCancelable(true);
        inflate = (InformLayout) LayoutInflater.from(getContext()).inflate(R.layout.report_dialog_layout, null);
        inflate.setOnInformClickListener(new InformLayout.OnInformClickListener() {

            @Override
            public void onClick(int option) {
                if (-1 == option) {
                    // `hide()` keeps the dialog instance, so the same sheet is shown again by
                    // `showNormerInform`.
                    bottomSheetDialog.hide();
                } else if (5 == option) {
                    customerDialog.show();

                }
            }

            @Override
            public void onInform(String option) {
                content = option;
                if (mHeaderModeStyleOneListener != null) {
                    mHeaderModeStyleOneListener.onOption(type);
                    content = "";
                }
            }
        });
        bottomSheetDialog.setContentView(inflate);
    }

    /**
     * Shared between the dialogs and `disRecord`. `content` holds report text, and `type` holds
     * the code the dialogs report with.
     */
    private String content = "";
    private int type = 0;

    /**
     * The dialog's submitted text becomes `limitCode` for one `onOption(type)` call, is then reset
     * to "", and the dialog closes.
     */
    private void initLimitInfor() {
        dialogLimit = new CommentDialog(getContext());
        dialogLimit.setTitle("");
        dialogLimit.setChaneseFilter(false);
        dialogLimit.setInform(true);
        dialogLimit.setListener(new CommentDialog.DialogListener() {
            @Override
            public void onSbumit(String content, Comments comments) {
                limitCode = content;
                if (mHeaderModeStyleOneListener != null) {
                    mHeaderModeStyleOneListener.onOption(type);
                    limitCode = "";
                }
                dialogLimit.dismiss();
            }
        });
    }

    /**
     * Free-text report dialog. Its submission always reports `INFORM_DISCUSS`, whatever `type`
     * holds.
     */
    private void initCustomerInfor() {
        customerDialog = new CommentDialog(getContext());
        customerDialog.setTitle("输入吐槽内容");
        dialogLimit.setInform(true);
        customerDialog.setListener(new CommentDialog.DialogListener() {
            @Override
            public void onSbumit(String con, Comments comments) {
                content = con;
                if (mHeaderModeStyleOneListener != null) {
                    mHeaderModeStyleOneListener.onOption(INFORM_DISCUSS);
                    content = "";
                }
                customerDialog.dismiss();
            }
        });
    }

    private void initDelete() {
        deleteDialog = new DiscussDialog(getContext());
        deleteDialog.setTitle("确认删除?");
        deleteDialog.setLeftText("取消");
        deleteDialog.setRightText("删除");
        deleteDialog.setDiscussDialogListener(new DiscussDialog.DiscussDialogListener() {
            @Override
            public void onRightClick() {
                // Reports the `type` set by `showDelete`, or the one copied from `clickType` in
                // the popup handler.
                mHeaderModeStyleOneListener.onOption(type);
            }

            @Override
            public void onLeftClick() {

            }
        });
    }

    /**
     * Switches the popup button to delete mode. Before a full `init`, the title and button text
     * are not applied because the dialog and button do not exist yet; only `clickType` is stored.
     */
    public void setInform(int type, String title) {
        clickType = type;
        if (deleteDialog != null) {
            deleteDialog.setTitle(title);
        }
        if (reportBt != null)
            reportBt.setText("删除");
    }

    private int clickType = INFORM_DISCUSS;

    /**
     * Each show method records `type` first, because the dialog's submit handler reports that
     * value. They are no-ops until a full `init` has created the dialogs.
     */
    public void showNormerInform(int type) {
        this.type = type;
        if (bottomSheetDialog != null) {
            bottomSheetDialog.show();
        }
    }

    public void showLimitInform(int type) {
        this.type = type;
        if (dialogLimit != null) {
            dialogLimit.show();
        }
    }

    public void showDelete(int type, String title) {
        this.type = type;
        if (deleteDialog != null) {
            deleteDialog.setTitle(title);
            deleteDialog.show();
        }
    }


    /**
     * Builds a complaint from the arguments plus the `content` and `limitCode` stored at call
     * time, so it must run inside `onOption` before they are cleared. Without a signed-in user, it
     * opens the login route and sends nothing. Error code 0 shows a success toast. Any other code,
     * or a stream error, shows a failure toast.
     */
    public void disRecord(String disId, String parentId, String replyId, int dataType, int type) {
        UserInfo mUserInfo = AccountData.getInstance().getmUserInfo();
        if (mUserInfo != null && !mUserInfo.isNeedSignin()) {
            Complaint mComplaint = new Complaint();
            mComplaint.setContent(content);
            mComplaint.setDataId(disId);
            mComplaint.setLimitCode(limitCode);
            mComplaint.setDataType(dataType);
            mComplaint.setParentId(parentId);
            mComplaint.setType(type);
            mComplaint.setReplyId(replyId);
            MRManager.getInstance(getContext())
                    .complaintData(mComplaint).subscribe(new Observer<BaseRequest>() {
                @Override
                public void onSubscribe(Disposable d) {
                }

                @Override
                public void onNext(BaseRequest disRecordResultBaseRequest) {
                    if (disRecordResultBaseRequest.getErrorCode() == 0) {
                        ToastTools.showToast(getContext(), "举报成功！");
                    } else {
                        ToastTools.showToast(getContext(), "举报失败, ErrorCode=" + disRecordResultBaseRequest.getErrorCode());
                    }
                }

                @Override
                public void onError(Throwable e) {
                    e.printStackTrace();
                    ToastTools.showToast(getContext(), "举报失败:" + DensityUtil.errorMsg(e));
                }

                @Override
                public void onComplete() {
                }
            });
        } else {
            //请求登录
            ARouter.getInstance().build("/base/LoginActivity").navigation();
        }
    }

    /**
     * Same request as `disRecord`, but the caller subscribes and handles the result. When signed
     * out, it still opens login and emits a single `BaseRequest` with error code -1, so callers
     * handle one result shape.
     */
    public Observable<BaseRequest> disRecordCallBack(String disId, String parentId, String replyId, int dataType, int type) {
        UserInfo mUserInfo = AccountData.getInstance().getmUserInfo();
        if (mUserInfo != null && !mUserInfo.isNeedSignin()) {
            Complaint mComplaint = new Complaint();
            mComplaint.setContent(content);
            mComplaint.setDataId(disId);
            mComplaint.setLimitCode(limitCode);
            mComplaint.setDataType(dataType);
            mComplaint.setParentId(parentId);
            mComplaint.setType(type);
            mComplaint.setReplyId(replyId);
            return MRManager.getInstance(getContext())
                    .complaintData(mComplaint);
        } else {
            //请求登录
            ARouter.getInstance().build("/base/LoginActivity").navigation();
            BaseRequest baseRequest = new BaseRequest();
            baseRequest.setErrorCode(-1);
            baseRequest.setErrorMsg("请先登录！");
            return Observable.just(baseRequest);
        }
    }

    /**
     * One-way switch: nothing here sets `enable` back to false. Once set, it blocks the option,
     * "more" and header taps.
     */
    public void enable() {
        enable = true;
    }

    /**
     * `progressBar` is bound in `onFinishInflate`, so this and `hideProgress` require an inflated
     * layout.
     */
    public void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    public void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }
}
