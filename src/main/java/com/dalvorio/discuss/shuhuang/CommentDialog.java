/*
 * Shows a bottom-anchored dialog where the user writes a comment or reply in a ContentEditorComm
 * and can attach an image, a link or a book. On submit, the text is checked, login and a 15-second
 * posting gap are enforced, and the content is exported asynchronously. The exported text then
 * goes to the comment listener and/or the reply listener, and the editor is cleared and the dialog
 * dismissed. Between onStart and onStop the dialog is registered on the default EventBus, so books
 * announced by CommentAddBookEvent land in the editor. The more-button listener and the title must
 * be set before the first show, because onCreate reads them once.
 */
package com.dalvorio.discuss.shuhuang;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.alibaba.android.arouter.launcher.ARouter;
import com.dalvorio.baseapplication.been.Book;
import com.dalvorio.baseapplication.been.seekbook.Comments;
import com.dalvorio.baseapplication.been.seekbook.Replys;
import com.dalvorio.baseapplication.event.CommentAddBookEvent;
import com.dalvorio.baseapplication.login.AccountData;
import com.dalvorio.baseapplication.tools.ToastTools;
import com.dalvorio.baseapplication.DensityUtil;
import com.dalvorio.discuss.R;
import com.dalvorio.discuss.editor.ContentEditorComm;
import com.dalvorio.baseapplication.tools.ClickUtil;
import com.dalvorio.discuss.tools.SelectImageAct;
import com.dalvorio.discuss.tools.StringTools;
import com.dalvorio.discuss.weight.DiscussEditorDialog;
import com.dalvorio.discuss.DiscussHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CommentDialog extends Dialog {
    private TextView submit,cancel,more;
    private View addImg,addLink,addBook,rootLayout;
    public ContentEditorComm contentEditorComm;
    /**
     * titleStr becomes the editor hint when the view is built. hintStr is the label of the
     * optional "more" button and is replaced by setMoreListener.
     */
    private String titleStr = "写短评", hintStr="写长评";
    /**
     * Passed to hasContent on every normal submit.
     */
    private boolean chaneseFilter = true;
    private DialogListener listener;
    private DialogReplyListener replyListener;
    private DialogMoreListener moreListener;
    private Context context;
    /**
     * The comment being answered, handed back to DialogListener. It is reset to null after a
     * successful export, so each new reply needs setReplay again.
     */
    private Comments comment;
    private Replys replys;
    private DiscussEditorDialog discussEditorDialog;
    /**
     * When true, submit skips all checks and export (see the branch in the submit handler).
     */
    private boolean isInform=false;

    public CommentDialog(@NonNull Context context) {
        super(context, R.style.Theme_Light_NoTitle_Dialog);
        this.context = context;
    }

    /**
     * Uses the editor built in onCreate, so calling this before the dialog was first shown fails
     * on a null field.
     */
    public void addBook(Book book) {
        contentEditorComm.addBook(book);
    }

    /**
     * Delivered on the main thread, and only while registered, which is from onStart until onStop.
     * Events posted while the dialog is stopped are not received here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void addBookEvent(CommentAddBookEvent event) {
        contentEditorComm.addBook(event.getBook());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.comment_dialog_main);
        rootLayout = findViewById(R.id.comment_dialog_layout);
        contentEditorComm = findViewById(R.id.content_editor_item_first);
        cancel = findViewById(R.id.comment_dialog_cancel);
        submit = findViewById(R.id.comment_dialog_submit);
        more = findViewById(R.id.comment_dialog_more);
        addImg = findViewById(R.id.content_editor_add_img);
        addLink = findViewById(R.id.content_editor_add_link);
        addBook = findViewById(R.id.content_editor_add_book);

        // Checked only at creation; a listener set after the first show never reveals the button.
        if(moreListener!=null) {
            more.setVisibility(View.VISIBLE);
            more.setText(hintStr);
        }

        ClickUtil.bindSingleClick(addImg, 500, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DensityUtil.alertDialog(context).setTitle("温馨提示").setMessage("上传色情﹑政治隐喻等违规图片将被永久封号").setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The current time in milliseconds names the file, so each pick writes a
                        // new file in the cache folder.
                        String newFile = DiscussHelper.cache_folder + "/" + System.currentTimeMillis() + ".png";
                        SelectImageAct.selectImage(context, newFile, new DensityUtil.FileResultOK() {
                            @Override
                            public boolean isResultOk(String fn) {
                                // Empty or missing paths are ignored, so cancelling the picker
                                // adds nothing.
                                if(StringTools.isNotEmpty(fn)) contentEditorComm.addImg(fn);
                                return false;
                            }
                        });
                    }
                }).show();
            }
        });

        ClickUtil.bindSingleClick(addLink, 500, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                discussEditorDialog.show();
            }
        });

        ClickUtil.bindSingleClick(addBook, 500, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the book chooser by route; the book reaches the editor only through
                // addBook or addBookEvent.
                ARouter.getInstance().build("/discuss/BookListChooseBookActivity").withInt("action", 8).navigation();
            }
        });

        // Built after the link button was bound, which works because that listener only runs on a
        // later click, after onCreate has finished.
        discussEditorDialog = new DiscussEditorDialog(getContext());
        discussEditorDialog.setTitle("输入链接地址");
        discussEditorDialog.setHiten("按照正确的格式输入...");
        discussEditorDialog.setDiscussDialogListener(new DiscussEditorDialog.DiscussDialogListener() {
            @Override
            public void onRightClick(String text) {
                // Only text that DensityUtil.isHttp accepts becomes a link; anything else just
                // shows a toast and the editor is unchanged.
                if(DensityUtil.isHttp(text)) contentEditorComm.addLink(text);
                else ToastTools.showToastCenter(getContext(),"格式不正确！");
            }

            @Override
            public void onLeftClick() {

            }
        });

        // Applies any title given through setTitle before the view existed.
        contentEditorComm.setHint(titleStr);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Inform mode passes the raw editor content straight to listener and leaves the
                // dialog open. There is no content check, login, throttle or export, and listener
                // must have been set.
                if(isInform){
                    listener.onSbumit(contentEditorComm.getContent(),comment);
                    return;
                }
                // A null result means the editor rejected the text, and submission stops there.
                String content = contentEditorComm.hasContent(chaneseFilter,CommentDialog.this);
                if(content==null) return;
                if(!AccountData.isLoaded()){
                    ARouter.getInstance().build("/base/LoginActivity").navigation();
                    return;
                }
                // at most one post every 15 seconds
                if((System.currentTimeMillis()-DiscussHelper.lastCommentTime)<1000*15){
                    ToastTools.showToast(getContext(),"15秒内只能发一次帖");
                    return;
                }


                // This is only a warning; submission continues.
                if(contentEditorComm.imgAdded) {
                    ToastTools.showToastCenter(context,"正在提交，请耐心等候，不要重复点提交！");
                }

                // Disabled for the whole asynchronous export to stop duplicate submits. Both
                // callbacks below restore it.
                submit.setEnabled(false);
                submit.setTextColor(DiscussHelper.getItemSubTextHidenColor());
                contentEditorComm.exportContent(new ContentEditorComm.ExportContentListener() {
                    @Override
                    public void onSuccess(String newContent) {
                        // Records the checked text, not the exported one, in ContentEditorComm's
                        // static fields, which are shared by every editor instance.
                        if(!DensityUtil.isNull(content)) {
                            ContentEditorComm.lastPublishContent = content;
                            ContentEditorComm.lastPublishTime = System.currentTimeMillis();
                        }
                        // Both listeners fire if both are set, each receiving the same exported
                        // text.
                        if(listener !=null) {
                            listener.onSbumit(newContent,comment);
                            comment = null;
                        }

                        if(replyListener!=null) {
                            replyListener.onSbumit(newContent,replys);
                            replys = null;
                        }
                        // Starts the next 15-second window only once a post actually went out.
                        DiscussHelper.lastCommentTime = System.currentTimeMillis();
                        contentEditorComm.clear();
                        submit.setEnabled(true);
                        submit.setTextColor(DiscussHelper.getItemSubTextColor());
                        dismiss();
                    }

                    // On failure the text, comment and reply targets stay in place, so pressing
                    // submit again retries with the same content.
                    @Override
                    public void onFaild(String err) {
                        submit.setEnabled(true);
                        submit.setTextColor(DiscussHelper.getItemSubTextColor());
                        ToastTools.showToast(getContext(),err);
                    }
                });
            }
        });

        more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes even if no more-listener was set.
                if(moreListener!=null) moreListener.onClick();
                dismiss();
            }
        });

        // Makes the window full width and content height, with no dimming behind it, pinned to the
        // bottom with a slide animation.
        Window window = getWindow();
        if (window != null) {
            window.getDecorView().setPadding(0, 0, 0, 0);
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            lp.dimAmount = 0;
            window.setAttributes(lp);
            window.setGravity(Gravity.BOTTOM);
            window.setWindowAnimations(R.style.Animation_Bottom);
        }

        rootLayout.setBackgroundColor(DiscussHelper.getItemBackColor());
        cancel.setTextColor(DiscussHelper.getItemSubTextColor());
        submit.setTextColor(DiscussHelper.getItemSubTextColor());
        more.setTextColor(DiscussHelper.getItemSubTextColor());

        // In night mode this view takes the toolbar colour instead of its layout default.
        if(DiscussHelper.night) findViewById(R.id.elay).setBackgroundColor(DiscussHelper.getToolbarBackColor());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration is paired with the unregister in onStop, so events are only taken while the
        // dialog is visible.
        EventBus.getDefault().register(this);
        // Runs on every start, including re-showing a dismissed dialog.
        contentEditorComm.show();
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    public void setChaneseFilter(boolean chaneseFilter) {
        this.chaneseFilter = chaneseFilter;
    }

    public void setInform(boolean inform) {
        isInform = inform;
    }

    public void setListener(DialogListener listener) {
        this.listener = listener;
    }

    /**
     * Must be called before the first show, because onCreate decides the button's visibility and
     * label.
     */
    public void setMoreListener(DialogMoreListener moreListener, String title) {
        this.moreListener = moreListener;
        hintStr = title;
    }

    public void setReplay(Comments comment) {
        this.comment = comment;
    }

    public void setReplyListener(DialogReplyListener replyListener) {
        this.replyListener = replyListener;
    }

    public void setReplys(Replys replays) {
        this.replys = replays;
    }

    /**
     * Once the editor exists, the hint is changed directly; before that it is stored for onCreate
     * to apply.
     */
    public void setTitle(String title) {
        if(contentEditorComm!=null) {
            contentEditorComm.setHint(title);
        }else{
            titleStr = title;
        }
    }

    @Override
    public void show() {
        super.show();

    }

    /**
     * Receives the exported content together with the comment set by setReplay, which may be null.
     */
    public interface DialogListener {
        void onSbumit(String content, Comments comment);
    }

    /**
     * Receives the exported content together with the reply set by setReplys, which may be null.
     */
    public interface DialogReplyListener {
        void onSbumit(String content, Replys replays);
    }

    public interface DialogMoreListener {
        void onClick();
    }
}
