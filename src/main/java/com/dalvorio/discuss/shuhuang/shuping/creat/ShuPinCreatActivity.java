/*
 * Screen for writing a new long book review or editing an existing post, with a title field and a
 * rich content editor. onCreate builds the views in initView, then initData fills the shared draft
 * object discuss from the "json" extra; when editing, it also fills the editor from the "data"
 * extra. Publishing first runs isOk and the content-length checks, then asks the editor to export
 * its content. The export callback passes the result to uploadContent, which sends either an edit
 * or a new post. Drafts are kept as JSON under the tag key: saved on demand, offered when the
 * screen opens, compared and optionally saved in finish, and removed after a successful new post.
 */
package com.dalvorio.discuss.shuhuang.shuping.creat;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.Nullable;

import com.alibaba.android.arouter.facade.annotation.Autowired;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.alibaba.android.arouter.launcher.ARouter;
import com.dalvorio.baseapplication.been.BookAndDiscuss;
import com.dalvorio.baseapplication.been.Discuss;
import com.dalvorio.baseapplication.been.account.UserInfo;
import com.dalvorio.baseapplication.been.seekbook.DiscussUpload;
import com.dalvorio.baseapplication.event.CommentAddBookEvent;
import com.dalvorio.baseapplication.event.NightBlackModeEvent;
import com.dalvorio.baseapplication.http.MRManager;
import com.dalvorio.baseapplication.http.body.BaseRequest;
import com.dalvorio.baseapplication.login.AccountData;
import com.dalvorio.baseapplication.tools.ToastTools;
import com.dalvorio.baseapplication.DensityUtil;
import com.dalvorio.WB.SwipeBaseHeaderActivity;
import com.dalvorio.discuss.R;
import com.dalvorio.discuss.editor.ContentEditorView;
import com.dalvorio.discuss.tools.JsonTools;
import com.dalvorio.discuss.tools.LogTools;
import com.dalvorio.discuss.tools.SelectImageAct;
import com.dalvorio.discuss.tools.StringTools;
import com.dalvorio.discuss.tools.TencentImgUploadTools;
import com.dalvorio.discuss.tools.Tools;
import com.dalvorio.discuss.weight.DiscussDialog;
import com.dalvorio.discuss.weight.HeaderModeStyleThree;
import com.dalvorio.discuss.DiscussHelper;
import com.google.gson.Gson;

import io.reactivex.Observer;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 这是发表书评的页面
 */
@Route(path = "/discuss/ShuPinCreatActivity")
public class ShuPinCreatActivity extends SwipeBaseHeaderActivity {
    /**
     * Preference key under which the draft is stored as JSON; saveToLocal and finish write it,
     * initView reads it, and a successful new post removes it.
     */
    public static final String tag = "shupin_history";
    private View rootLayout;
    private EditText title_edit;
    private ContentEditorView contentEditorView;
    private HeaderModeStyleThree headerModeStyleOne;
    private ProgressDialog tipDlg;
    // 当前正在编辑的草稿
    private DiscussUpload discuss;
    //草稿提示弹窗
    private DiscussDialog discussDialog;
    //列表页面传过来的json
    @Autowired(name = "json")
    String json;
    /**
     * When true, an existing post is being changed: the title is locked, no draft is offered or
     * saved, and uploadContent sends an edit instead of a new post.
     */
    @Autowired(name = "editor")
    boolean editor;
    /**
     * 帖子数据
     */
    Discuss discussData;
    /**
     * JSON of the post being edited, parsed into discussData by initData only when editor is true.
     */
    @Autowired(name = "data")
    String data;

    /**
     * Must run after initView, because it writes into title_edit and contentEditorView. It starts
     * from an empty DiscussUpload and replaces it with the parsed "json" extra when one is
     * present.
     */
    private void initData() {
        discuss = new DiscussUpload();
        if (StringTools.isNotEmpty(json))
            discuss = new Gson().fromJson(json, DiscussUpload.class);

        // 封面还不是网络链接时，查询书籍补全封面
        if (!StringTools.isHttp(discuss.getBookicn())) {
            // Looks the book up by name and author. The reply arrives asynchronously, and only the
            // first match's cover, if non-empty, replaces bookicn; errors are ignored and leave
            // the cover as it was.
            MRManager.getInstance(this).querySBook("", discuss.getBookNme(), discuss.getBookAuthor(), "1").subscribe(new Observer<BaseRequest<List<BookAndDiscuss>>>() {
                @Override
                public void onSubscribe(Disposable d) {

                }

                @Override
                public void onNext(BaseRequest<List<BookAndDiscuss>> bookAndDiscussBaseRequest) {
                    if (bookAndDiscussBaseRequest.getData() != null) {
                        if (bookAndDiscussBaseRequest.getData().size() > 0) {
                            BookAndDiscuss bookAndDiscuss = bookAndDiscussBaseRequest.getData().get(0);
                            if (StringTools.isNotEmpty(bookAndDiscuss.getBookIcn()))
                                discuss.setBookicn(bookAndDiscuss.getBookIcn());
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

        // discuss is already assigned at this point, so the title watcher that copies text into it
        // during setText has an object to write to.
        if (editor && StringTools.isNotEmpty(data)) {
            discussData = JsonTools.toObject(data, Discuss.class);
            contentEditorView.setContent(discussData.getCont());
            title_edit.setText(discussData.getTitle());
        }
    }

    /**
     * Finds the views, wires the header actions and editor callbacks, builds the upload progress
     * dialog and title watcher, and offers a saved draft when creating a new review.
     */
    private void initView() {
        rootLayout = findViewById(R.id.shuhuanghelp_main_title_edit_layout);
        title_edit = findViewById(R.id.shuhuanghelp_main_title_edit);
        contentEditorView = findViewById(R.id.shuhuanghelp_main_content_edit);
        headerModeStyleOne = findViewById(R.id.header1);

        String title = editor ? "编辑长评" : "发表长评";
        // Only new reviews get the save option; in edit mode the title field is disabled instead.
        if (!editor)
            headerModeStyleOne.showOption2("保存");
        else {
            //编辑状态，标题不可编辑
            title_edit.setEnabled(false);

        }
        headerModeStyleOne.init(title, "发布", new HeaderModeStyleThree.HeaderModeStyleThreeListener() {
            @Override
            public void onOption(int which) {
                // Option -1 goes through the overridden finish, so leaving may prompt about the
                // draft; 7 saves the draft; 1 publishes.
                if (which == -1)               // 返回
                    finish();
                else if (which == 7)           //保存草稿
                {
                    saveToLocal();
                } else if (which == 1)         // 发布文章
                {
                    if (!isOk())
                        return;
                    // 请求上传内容
                    /**
                     * 图片判断逻辑
                     * 1.有图无字可以上传
                     * 2.有图有字不能小于5个字符
                     * 3.无图不能小于20个字符
                     */
                    //内容不能低于20个字
                    if (contentEditorView.getContentSize() < 20) {
                        // Below 20 characters, only an image can make up the shortfall. For
                        // example, 0 characters plus an image passes, 3 plus an image fails the
                        // next check, 10 plus an image passes, and 19 with no image fails here.
                        if (contentEditorView.getImageSize() <= 0){
                            ToastTools.showToastCenter(ShuPinCreatActivity.this,"内容不能少于20个字！");
                            return;
                        }

                        if (contentEditorView.getContentSize() > 0 && contentEditorView.getContentSize() < 5){
                            ToastTools.showToastCenter(ShuPinCreatActivity.this,"内容不能少于5个字！");
                            return;
                        }

                    }

                    // Login is checked only after the content passes validation; a logged-out user
                    // is sent to the login route and nothing is uploaded.
                    if (!AccountData.isLoaded()) {
                        ARouter.getInstance().build("/base/LoginActivity").navigation();
                        return;
                    }

                    // With images, a non-cancelable warning must be accepted before export; the
                    // left button only closes it and keeps the content for further editing.
                    if (contentEditorView.getImageSize() > 0) {
                        discussDialog.setTitle("温馨提示\n\n上传色情﹑政治隐喻等违规图片将被永久封号");
                        discussDialog.setLeftText("重新编辑");
                        discussDialog.setRightText("继续发布");
                        discussDialog.setCancelable(false);
                        discussDialog.setDiscussDialogListener(new DiscussDialog.DiscussDialogListener() {
                            @Override
                            public void onLeftClick() {
                                //取消发布
                                discussDialog.dismiss();
                            }

                            @Override
                            public void onRightClick() {
                                //继续发布
                                tipDlg.show();
                                // Export is asynchronous; its result comes back through the
                                // listener's exportContent, which either uploads it or shows the
                                // error text.
                                contentEditorView.exportContent();
                            }
                        });
                        discussDialog.show();
                    } else {
                        tipDlg.show();
                        contentEditorView.exportContent();
                    }
                }
            }
        });

        // Callbacks from the editor: inserting a book, picking an image, and receiving the
        // exported content after a publish request.
        contentEditorView.setContentEditorListener(new ContentEditorView.ContentEditorListener() {
            @Override
            public void addBook() {
                // 打开书名选择页面
                ARouter.getInstance().build("/discuss/BookListChooseBookActivity").withInt("action", 8).navigation();
            }

            @Override
            public void addImg() {
                // Each picked image gets a new file in the cache folder, named by the current time
                // in milliseconds with a .png suffix.
                String cache = DiscussHelper.cache_folder + "/" + System.currentTimeMillis() + ".png";
                SelectImageAct.selectImage(ShuPinCreatActivity.this, cache, new DensityUtil.FileResultOK() {
                    @Override
                    public boolean isResultOk(String filename) {
                        if (StringTools.isNotEmpty(filename))
                            contentEditorView.addImg(filename);
                        return false;
                    }
                });
            }

            @Override
            public void exportContent(boolean isOk, final String content) {
                // On failure, content holds the message to show instead of exported text, and the
                // progress dialog is closed so the screen can be used again.
                if (isOk) {
                    uploadContent(content);
                } else {
                    ToastTools.showToastCenter(ShuPinCreatActivity.this, content);
                    if (tipDlg.isShowing())
                        tipDlg.dismiss();
                }
            }
        });

        //创建提示对话框
        tipDlg = new ProgressDialog(this);
        tipDlg.setMessage("正在上传，请稍候...");
        // The cancel button only hides the dialog; the export or request already started is not
        // stopped here.
        tipDlg.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                tipDlg.dismiss();
            }
        });
        // Back and outside touches cannot close it, so only the cancel button or the upload
        // callbacks dismiss it.
        tipDlg.setCancelable(false);

        title_edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    contentEditorView.resetFocus();
            }
        });

        title_edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Keeps discuss.title in step with the field; finish relies on it when deciding
                // whether there is anything to keep as a draft.
                discuss.setTitle(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        //editor 为true的状态是编辑状态
        discussDialog = new DiscussDialog(this);
        // Drafts are offered only for new reviews, and only when no "json" extra was passed, since
        // that data already fills discuss.
        if (!editor) {
            //有历史草稿吗？
            final String discussJson = Tools.getInformain(tag, "", this);
            //json 不为空，是列表页传过来的，没必要加载草稿了
            if (StringTools.isNotEmpty(discussJson) && StringTools.isEmpty(json)) {
                discussDialog.setTitle("是否加载本地草稿?");
                discussDialog.setLeftText("不加载");
                discussDialog.setRightText("加载");
                discussDialog.setDiscussDialogListener(new DiscussDialog.DiscussDialogListener() {
                    @Override
                    public void onRightClick() {
                        // Loading replaces discuss entirely with the stored draft, dropping what
                        // initData built; choosing not to load keeps both the current state and
                        // the stored draft.
                        discuss = JsonTools.toObject(discussJson, DiscussUpload.class);
                        //得到这里的标题
                        title_edit.setText(discuss.getTitle());
                        contentEditorView.setContent(discuss.getCont());
                    }

                    @Override
                    public void onLeftClick() {

                    }
                });
                discussDialog.show();
            }
        }

        // Applies the current theme colors; dayNightChange repeats the same calls when the mode
        // switches.
        rootLayout.setBackgroundColor(DiscussHelper.getItemBackColor());
        title_edit.setHintTextColor(DiscussHelper.getItemSubTextColor());
        title_edit.setTextColor(DiscussHelper.getItemTextColor());
        contentEditorView.setHint("输入书评内容\n\n-发帖内容须与书评主题相关\n-友好讨论，请勿发灌水贴");

    }

    /**
     * 当前页面的各种判断是否符合发布要求
     *
     * @return 是否符合要求
     */
    private boolean isOk() {
        // Checks the trimmed title: empty, shorter than 4 characters, or containing no Chinese
        // character each stop publishing with a toast. For example, "abcd" passes the length check
        // but fails the Chinese check.
        String title = title_edit.getText().toString().trim();
        if (title.length() < 1) {
            ToastTools.showToastCenter(this, "请输入标题");
            return false;
        } else if (title.length() < 4) {
            ToastTools.showToastCenter(this, "标题太短");
            return false;
        } else if (!DiscussHelper.hasChineseChar(title)) {
            ToastTools.showToastCenter(this, "请使用中文标题");
            return false;
        }

        // Allows one long review per minute. If the last new post was 30000 ms ago, 30000 < 60000
        // and this fails; once 60000 ms have passed it succeeds.
        if (System.currentTimeMillis() - DiscussHelper.lastLCommentTime < 1 * 60 * 1000) {
            ToastTools.showToast(this, "一分钟内只能发一次长评");
            return false;
        }
        return true;
    }

    // 发表书评
    private void uploadContent(String content) {
        // The edit path changes only the content of discussData and sends it with action 4; the
        // title stays as loaded from "data".
        if (editor) {
            //帖子修改
            discussData.setCont(content);
            discussData.action = 4;
            MRManager.getInstance(this).editDisCont(discussData).subscribe(new Observer<BaseRequest>() {
                @Override
                public void onSubscribe(@NonNull Disposable d) {

                }

                @Override
                public void onNext(@NonNull BaseRequest baseRequest) {
                    if (baseRequest.getErrorCode() == 0) {
                        ToastTools.showToast(ShuPinCreatActivity.this, "修改成功！");

                        // Calls super.finish so the draft prompt in the overridden finish is
                        // skipped.
                        ShuPinCreatActivity.super.finish();
                    } else
                        ToastTools.showToast(ShuPinCreatActivity.this, baseRequest.getErrorMsg());
                    if (tipDlg.isShowing())
                        tipDlg.dismiss();
                }

                @Override
                public void onError(@NonNull Throwable e) {
                    if (tipDlg.isShowing())
                        tipDlg.dismiss();
                    ToastTools.showToast(ShuPinCreatActivity.this, "修改失败，请重试....");

                }

                @Override
                public void onComplete() {

                }
            });
        } else {
            // A new post takes the trimmed title, the exported content, type 4 (marked as a long
            // review), chiType 1, and the account's getPetName value as the user name.
            UserInfo info = AccountData.getInstance().getmUserInfo();
            discuss.setTitle(title_edit.getText().toString().trim());
            discuss.setCont(content);
            discuss.setType(4);         // 长评
            discuss.setChiType(1);
            discuss.setUserName(info.getPetName());
            MRManager.getInstance(this).addDiscuss(discuss).subscribe(new Observer<BaseRequest>() {
                @Override
                public void onError(Throwable e) {
                    if (tipDlg.isShowing())
                        tipDlg.dismiss();
                    LogTools.H("添加书评失败： " + e.getMessage());
                    ToastTools.showToastCenter(ShuPinCreatActivity.this, "发布失败，稍后再试!");
                }

                @Override
                public void onNext(BaseRequest baseRequest) {
                    if (baseRequest.getErrorCode() == 0) {
                        LogTools.H("添加书评成功： " + baseRequest.getErrorMsg());
                        ToastTools.showToastCenter(ShuPinCreatActivity.this, "发布成功");
                        // On success, the stored draft is removed and RESULT_OK is set for the
                        // caller before closing without the draft prompt.
                        Tools.remove(tag, ShuPinCreatActivity.this);
                        setResult(Activity.RESULT_OK,new Intent());
                        ShuPinCreatActivity.super.finish();
                    } else {
                        ToastTools.showToastCenter(ShuPinCreatActivity.this, baseRequest.getErrorMsg());
                    }

                    if (tipDlg.isShowing())
                        tipDlg.dismiss();
                }

                @Override
                public void onSubscribe(Disposable d) {

                }

                @Override
                public void onComplete() {

                }
            });

            // The one-minute window starts as soon as the request is sent, not when it succeeds,
            // and edits never set it.
            DiscussHelper.lastLCommentTime = System.currentTimeMillis();
        }
    }

    /**
     * Receives a CommentAddBookEvent on the main thread and inserts the book it carries into the
     * editor.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void addBookEvent(CommentAddBookEvent commentAddBookEvent) {
        contentEditorView.addBook(commentAddBookEvent.getBook());
    }

    /**
     * Re-applies the status bar, header, background, text colors and editor theme after a
     * day/night switch, mirroring the end of initView.
     */
    @Override
    public void dayNightChange(NightBlackModeEvent nightBlackMode) {
        super.dayNightChange(nightBlackMode);

        setStatusBar(DiscussHelper.getStatusBarBackColor(), false);
        headerModeStyleOne.initTheme();

        rootLayout.setBackgroundColor(DiscussHelper.getItemBackColor());
        title_edit.setHintTextColor(DiscussHelper.getItemSubTextColor());
        title_edit.setTextColor(DiscussHelper.getItemTextColor());
        contentEditorView.initTheme();
    }

    @Override
    public void finish() {
        // Closing prompts about a draft only when creating and the title or editor has content; in
        // edit mode, or with an empty form, the screen closes at once.
        boolean hasContent = contentEditorView.hasContent();
        //只有标题，没有内容
        //只有内容，没有标题
        //既没有标题也没有内容
        //标题和内容都有
        //如果不是编辑状态，一旦返回就询问
        if (!editor && (!StringTools.isEmpty(discuss.getTitle()) || hasContent)) {
            //内部编辑缓存拿到
            String content = contentEditorView.getLocalContent();
            //本次编辑内容
            discuss.setCont(content);
            // 与当前草稿不同内容，弹框询问是否保存
            //通过判断编辑的缓存和本地的序列化缓存
            //之前编辑的是不是一样来过滤是否有更改过
            //如果没有更改过直接返回
            if (JsonTools.toJson(discuss).equals(Tools.getInformain(tag, "", this))) {
                // The current state matches the stored draft when both are compared as serialized
                // JSON, so the screen closes without asking.
                super.finish();
                return;
            }
            // Saving overwrites the stored draft; declining writes an empty string, which initView
            // treats as no draft because it checks isNotEmpty.
            discussDialog.setTitle("是否保存草稿?\n(保存会覆盖历史草稿)");
            discussDialog.setLeftText("不保存");
            discussDialog.setRightText("保存");
            discussDialog.setDiscussDialogListener(new DiscussDialog.DiscussDialogListener() {
                @Override
                public void onRightClick() {
                    //将内容保存
                    Tools.setInformain(tag, JsonTools.toJson(discuss), ShuPinCreatActivity.this);
                    ShuPinCreatActivity.super.finish();
                }

                @Override
                public void onLeftClick() {
                    Tools.setInformain(tag, "", ShuPinCreatActivity.this);
                    ShuPinCreatActivity.super.finish();
                }
            });
            discussDialog.show();
        } else
            super.finish();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBar(DiscussHelper.getStatusBarBackColor(), false);

        setContentView(R.layout.synthesize_creat_main);
        TencentImgUploadTools.getInstance(this).initImg(this);
        // initView must come first, because initData writes into views that initView looks up.
        initView();
        initData();
    }

    /**
     * 保存草稿
     */
    public void saveToLocal() {
        // Uses the editor's local content rather than exported content; the title is already in
        // discuss, kept there by the title watcher.
        discuss.setCont(contentEditorView.getLocalContent());
        Tools.setInformain(tag, JsonTools.toJson(discuss), this);
        ToastTools.showToastCenter(this, "已保存");
    }
}
