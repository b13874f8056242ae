/*
 * A text-view trigger for reporting and deleting discussion content, built from four dialogs: a
 * bottom sheet of report reasons, a free-text dialog, a code-entry dialog and a delete
 * confirmation. init() must run first, since it creates every dialog and wires the click and
 * long-click handlers. Each entry point records the action in type before it shows a dialog, and
 * the dialog callbacks read type to pick which OnInformListener method to call. The listener is
 * expected to call disRecord or disRecordCallBack during that callback, because those read the
 * shared content and limitCode fields to build the Complaint sent through MRManager.
 */
package com.dalvorio.discuss.weight;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.dalvorio.baseapplication.been.Complaint;
import com.dalvorio.baseapplication.been.account.UserInfo;
import com.dalvorio.baseapplication.been.seekbook.Comments;
import com.dalvorio.baseapplication.http.MRManager;
import com.dalvorio.baseapplication.http.body.BaseRequest;
import com.dalvorio.baseapplication.login.AccountData;
import com.dalvorio.baseapplication.tools.ToastTools;
import com.dalvorio.discuss.R;
import com.dalvorio.discuss.inform.InformLayout;
import com.dalvorio.discuss.shuhuang.CommentDialog;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public class InformView extends AppCompatTextView {

    /**
     * Text from the code-entry dialog, copied into every Complaint built afterwards; only the
     * DELETE_REPLY branch of that dialog resets it to empty.
     */
    private String limitCode = "";
    /**
     * Report text from the reason sheet or the free-text dialog; it is set just before a listener
     * call and reset to empty as soon as that call returns, when a listener is set.
     */
    private String content = "";
    /**
     * The action the next dialog callback dispatches on; each show method and click handler
     * overwrites it before showing a dialog.
     */
    private int type = 2;
    private OnInformListener onInformListener;
    private BottomSheetDialog bottomSheetDialog;
    private DiscussDialog deleteDialog;
    private CommentDialog customerDialog;
    private CommentDialog dialogLimit;
    /**
     * Decides what a plain click does: the three INFORM_ values open the reason sheet, and any
     * other value opens the delete confirmation. It is set through setInform.
     */
    private int clickType = 2;
    private TextView reportBt;

    /**
     * Values 0 to 2 are report actions and 3 to 6 are delete actions; the click handler relies on
     * this split.
     */
    public final static int INFORM_DISCUSS = 0;
    public final static int INFORM_REPLY = 1;
    public final static int INFORM_COMMENT = 2;

    public final static int DELETE_DISCUSS = 3;
    public final static int DELETE_COMMENT = 4;
    public final static int DELETE_REPLY = 5;
    public final static int DELETE_USER = 6;

    public InformView(Context context) {
        super(context);
    }

    public InformView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InformView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    /**
     * Must be called before any click or show method, because every dialog field stays null until
     * here. Calling it again builds new dialogs and replaces both handlers.
     */
    public void init() {

        initNormeInfor();

        initLimitInfor();

        initCustomerInfor();

        initDelete();

        initTheme();
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both branches copy clickType into type so the dialog callbacks see the action
                // this view was configured for.
                if (clickType == INFORM_COMMENT || clickType == INFORM_DISCUSS || clickType == INFORM_REPLY) {
                    type = clickType;
                    bottomSheetDialog.show();
                } else {
                    type = clickType;
                    deleteDialog.show();
                }
            }
        });

        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long click always opens the code-entry dialog as a comment action, whatever
                // clickType holds.
                type = DELETE_COMMENT;
                dialogLimit.show();
                return true;
            }
        });

    }

    /**
     * Free-text report dialog, opened from the reason sheet. On submit, the typed text becomes
     * content and inform() is called.
     */
    private void initCustomerInfor() {
        customerDialog = new CommentDialog(getContext());
        customerDialog.setTitle("输入吐槽内容");
        customerDialog.setInform(true);
        customerDialog.setListener(new CommentDialog.DialogListener() {
            @Override
            public void onSbumit(String content, Comments comments) {
                InformView.this.content = content;
                if (onInformListener != null) {
                    onInformListener.inform();
                    InformView.this.content = "";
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
                // Only DELETE_COMMENT and DELETE_REPLY act here; for any other type the confirm
                // button does nothing.
                if (type == DELETE_COMMENT) {
                    onInformListener.deleteComment();
                } else if (type == DELETE_REPLY) {
                    onInformListener.deleteReply();
                }
            }

            @Override
            public void onLeftClick() {

            }
        });
    }

    /**
     * Code-entry dialog. Its submitted text goes into limitCode rather than content, so it travels
     * in the Complaint's limit code field.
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
                if (onInformListener != null) {
                    // Dispatches by type. DELETE_REPLY calls informReply and then clears
                    // limitCode, DELETE_COMMENT calls inform, and DELETE_USER calls deleteUser;
                    // other types only close the dialog.
                    if (type == DELETE_REPLY) {
                        onInformListener.informReply();
                        limitCode = "";
                    } else if (type == DELETE_COMMENT) {
                        onInformListener.inform();
                    } else if (type == DELETE_USER) {
                        onInformListener.deleteUser();
                    }
                }
                dialogLimit.dismiss();
            }
        });
    }

    /**
     * Report-reason bottom sheet. Picking a reason stores it in content and calls the listener
     * method that matches type.
     */
    private void initNormeInfor() {
        bottomSheetDialog = new BottomSheetDialog(getContext());
        bottomSheetDialog.setCancelable(true);
        InformLayout v = (InformLayout) LayoutInflater.from(getContext()).inflate(R.layout.report_dialog_layout, null);
        ((TextView) v.findViewById(R.id.title)).setText("举报问题");
        v.setOnInformClickListener(new InformLayout.OnInformClickListener() {
            @Override
            public void onInform(String content) {
                InformView.this.content = content;
                if (onInformListener != null) {
                    if (type == INFORM_REPLY) {
                        onInformListener.informReply();
                    } else if (type == DELETE_REPLY) {
                        onInformListener.deleteReply();
                    } else if (type == INFORM_COMMENT) {
                        onInformListener.inform();
                    } else if (type == DELETE_COMMENT) {
                        onInformListener.deleteComment();
                    }
                    // Runs after the listener returns, so the chosen reason is only visible to
                    // disRecord while the listener call is still running.
                    InformView.this.content = "";
                }
            }

            @Override
            public void onClick(int id) {
                // Id -1 hides the sheet and id 5 opens the free-text dialog; other ids are ignored
                // here.
                if (-1 == id) {
                    bottomSheetDialog.hide();
                } else if (5 == id) {
                    customerDialog.show();
                }
            }
        });

        bottomSheetDialog.setContentView(v);
    }


    public void setOnInformListener(OnInformListener onInformListener) {
        this.onInformListener = onInformListener;
    }

    public interface OnInformListener {
        void informReply();

        void inform();

        void deleteComment();

        void deleteReply();

        void deleteUser();
    }


    private void initTheme() {
    }

    /**
     * Requires init(), because the sheet is shown without a null check.
     */
    public void showNormerInform(int type) {
        this.type = type;
        bottomSheetDialog.show();
    }

    public void showLimitInform(int type) {
        this.type = type;
        if (null != dialogLimit) {
            dialogLimit.show();
        }
    }

    /**
     * The title passed here replaces the one set in initDelete or setInform.
     */
    public void showDelete(int type, String title) {
        this.type = type;
        if (deleteDialog != null) {
            deleteDialog.setTitle(title);
            deleteDialog.show();
        }
    }

    /**
     * Sends a complaint and reports the result as a toast. It hides the free-text dialog first.
     * When no user is stored, or the user still needs to sign in, it opens the login route and
     * sends nothing. Otherwise the Complaint takes content and limitCode as they are at this call,
     * plus the ids and types passed in. Error code 0 shows the success toast, any other code
     * appears in the failure toast, and a stream error is only printed.
     */
    public void disRecord(String discussId, String parentId, String replyId, int remarkType, int type) {
        customerDialog.hide();

        UserInfo info = AccountData.getInstance().getmUserInfo();
        if (info == null || info.isNeedSignin()) {
            ARouter.getInstance().build("/base/LoginActivity").navigation();
            return;
        }

        Complaint discussRecord = new Complaint();
        discussRecord.setContent(content);
        discussRecord.setDataId(discussId);
        discussRecord.setLimitCode(limitCode);
        discussRecord.setDataType(remarkType);
        discussRecord.setParentId(parentId);
        discussRecord.setType(type);
        discussRecord.setReplyId(replyId);

        MRManager.getInstance(getContext())
                .complaintData(discussRecord)
                .subscribe(new Observer<BaseRequest>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(BaseRequest discussResult) {
                        if (discussResult.getErrorCode() == 0) {
                            ToastTools.showToastCenter(getContext(), "举报成功！");
                        } else {
                            ToastTools.showToastCenter(getContext(), "举报失败....ErrorCode=" + discussResult.getErrorCode());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Builds the same request as disRecord, but the caller subscribes and handles the result.
     * Without a signed-in user it opens the login route and returns a single BaseRequest with
     * error code -1 and a login prompt, so callers can handle both cases through getErrorCode.
     */
    public Observable<BaseRequest> disRecordCallBack(String discussId, String parentId, String replyId, int remarkType, int type) {
        customerDialog.hide();

        UserInfo info = AccountData.getInstance().getmUserInfo();
        if (info != null && !info.isNeedSignin()) {
            Complaint discussRecord = new Complaint();
            discussRecord.setContent(content);
            discussRecord.setDataId(discussId);
            discussRecord.setLimitCode(limitCode);
            discussRecord.setDataType(remarkType);
            discussRecord.setParentId(parentId);
            discussRecord.setType(type);
            discussRecord.setReplyId(replyId);
            return MRManager.getInstance(getContext())
                    .complaintData(discussRecord);
        }
        ARouter.getInstance().build("/base/LoginActivity").navigation();
        BaseRequest result = new BaseRequest();
        result.setErrorCode(-1);
        result.setErrorMsg("请先登录！");
        return Observable.just(result);
    }


    /**
     * Turns this view into a delete button. The value decides which dialog a click opens, the text
     * becomes the confirmation title once init() has run, and the label is set to the delete
     * caption.
     */
    public void setInform(int informDiscuss, String text) {
        clickType = informDiscuss;
        if (null != deleteDialog) {
            deleteDialog.setTitle(text);
        }
        setText("删除");
    }
}
