/*
 * Hosts the editor for writing a new discussion post, or for changing an existing one when editor
 * is set, with a title field and a rich content editor that can hold books and images. onCreate
 * builds a fresh DiscussUpload, wires the views in initView, and in edit mode then fills both
 * fields from the data JSON. Publishing checks the title and content, then asks the content editor
 * to export. The editor's exportContent callback calls uploadContent, which sends either an edit
 * request or a new post and closes the page when the error code is 0. Outside edit mode, drafts
 * are kept as JSON in local storage under a key chosen by action; a stored draft is offered for
 * reload on open, and unsaved changes prompt a save on leaving.
 */
package com.dalvorio.discuss.shuhuang.synthesize;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.Nullable;

import com.alibaba.android.arouter.facade.annotation.Autowired;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.alibaba.android.arouter.launcher.ARouter;
import com.dalvorio.baseapplication.been.Discuss;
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

import io.reactivex.Observer;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 这个页面也分类为多种功能，如ta的标题标识一样，综合讨论，书荒求助
 */
@Route(path = "/discuss/ZongHeCreatActivity")
public class ZongHeCreatActivity extends SwipeBaseHeaderActivity {

    /**
     * Upload progress dialog, shown before export starts and closed by the upload callbacks or by
     * a failed export.
     */
    private ProgressDialog tipDlg;
    /**
     * Header title; initView replaces it when action is 1 or 2.
     */
    private String title = "综合讨论";
    /**
     * Draft and payload for new posts: its title follows every title edit, and its content is set
     * on save, on leaving and on upload.
     */
    private DiscussUpload discuss;// 上传数据
    public static boolean changed = false;
    /**
     * Shared by the draft-reload question, the image warning and the save-draft question; each use
     * replaces its texts and listener before showing.
     */
    private DiscussDialog discussDialog;// 提示对话框
    /**
     * Local storage key for the draft, set from action in initView.
     */
    private String tag;// 本地缓存tag
    private View rootLayout;
    private EditText title_edit;// 标题
    private ContentEditorView contentEditorView;// 文本编辑框
    private HeaderModeStyleThree headerModeStyleOne;

    /**
     * Launch extra: 1 and 2 choose the topic mode and the book-shortage mode, and the value is
     * sent as the post type or as the edit action.
     */
    @Autowired(name = "action")
    int action;// 操作类型

    /**
     * True when changing an existing post: this locks the title, hides the save option and skips
     * all draft handling.
     */
    @Autowired(name = "editor")
    boolean editor;

    /**
     * JSON of the post being changed, parsed into discussData in onCreate.
     */
    @Autowired(name = "data")
    String data;
    /**
     * Set only in edit mode when data is non-empty; uploadContent updates it and sends it.
     */
    Discuss discussData;

    /**
     * Finds the views, hooks the content editor and header callbacks, builds the progress dialog
     * and prompt dialog, offers a stored draft, and applies the theme colors. discuss must already
     * exist, because the title watcher writes into it whenever the field's text changes.
     */
    private void initView() {
        rootLayout = findViewById(R.id.shuhuanghelp_main_title_edit_layout);
        title_edit = (EditText) findViewById(R.id.shuhuanghelp_main_title_edit);
        title_edit.requestFocus();
        contentEditorView = (ContentEditorView) findViewById(R.id.text_activity_contenteditorview);
        // The content editor calls back here to add a book, to add an image and to deliver the
        // exported content.
        contentEditorView.setContentEditorListener(new ContentEditorView.ContentEditorListener() {

            @Override
            public void addBook() {
                // 选择书籍
                ARouter.getInstance().build("/discuss/BookListChooseBookActivity").withInt("action", 8).navigation();
            }

            @Override
            public void addImg() {

                // Each pick gets its own PNG path in the cache folder, named by the current time
                // in milliseconds, e.g. cache_folder/123456789.png.
                String cache_file = DiscussHelper.cache_folder + "/" + System.currentTimeMillis() + ".png";

                SelectImageAct.selectImage(ZongHeCreatActivity.this, cache_file, new DensityUtil.FileResultOK() {
                    @Override
                    public boolean isResultOk(String path) {

                        // An empty path adds no image.
                        if (StringTools.isNotEmpty(path)) {
                            contentEditorView.addImg(path);
                        }
                        return false;
                    }
                });
            }

            @Override
            public void exportContent(boolean imgIsOk, final String content) {
                // When imgIsOk is true, content is the exported text to upload. Otherwise content
                // is a message to show, and the progress dialog is closed because no upload
                // follows.
                if (imgIsOk) {
                    uploadContent(content);
                } else {
                    ToastTools.showToastCenter(ZongHeCreatActivity.this, content);
                    if (tipDlg.isShowing()) tipDlg.dismiss();
                }
            }
        });


        //title 标题
        if (action == 2) {
            // Action 2 and action 1 each get their own draft key, so their drafts never overwrite
            // each other; any other value keeps the default title and leaves tag unset.
            tag = "shuhan_history";
            title = "书荒求助";
        } else if (action == 1) {
            tag = "zonghe_history";
            title = "讨论话题";
            title_edit.setHint("输入讨论标题，限30字内。");
            contentEditorView.setHint("输入你的话题内容,内容要与网文有关\n\n· 书评与书荒请发布在相应的板块\n· 吐槽一时爽，但要适度哦");
        }

        // 标题获得焦点
        title_edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    contentEditorView.resetFocus();
                }
            }
        });

        // 标题变化
        title_edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Keeps discuss's title in step with the field on every change, including setText
                // calls made when a draft or edit data loads.
                discuss.setTitle(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        tipDlg = new ProgressDialog(this);
        tipDlg.setMessage("正在上传，请稍候...");
        // Cancel only closes the dialog; an export or request that has already started keeps
        // running.
        tipDlg.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new
                DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        tipDlg.dismiss();
                    }
                });

        // Back presses and outside taps do not close it, so only the button or the upload
        // callbacks do.
        tipDlg.setCancelable(false);

        headerModeStyleOne = (HeaderModeStyleThree) findViewById(R.id.header1);
        // Edit mode locks the title and offers no local save.
        if (!editor) {
            headerModeStyleOne.showOption2("保存");
        } else {
            title_edit.setEnabled(false);
        }
        headerModeStyleOne.init(title, "发布", new HeaderModeStyleThree.HeaderModeStyleThreeListener() {
            @Override
            public void onOption(int option) {
                // Option -1 is back, 7 is save and 1 is publish. Back goes through the overridden
                // finish, which may ask about saving a draft.
                if (option == -1) {
                    //返回键
                    finish();
                } else if (option == 7) {
                    //保存
                    saveToLocal();
                } else if (option == 1) {
                    //发布

                    String titleSrc = title_edit.getText().toString();
                    // The checks run in order: empty title, trimmed title shorter than 5
                    // characters, then content length. Each check stops at the first failure.
                    if (StringTools.isEmpty(titleSrc)) {
                        ToastTools.showToastCenter(ZongHeCreatActivity.this, "标题或内容不能为空！");
                        return;
                    }

                    if (titleSrc.trim().length() < 5) {
                        ToastTools.showToastCenter(ZongHeCreatActivity.this, "标题不能少于5个字！");
                        return;
                    }

                    // Content under 20 characters passes only if it has at least one image and at
                    // least 5 characters. E.g. 12 characters with one image passes, 12 with no
                    // image fails, and 3 with an image fails.
                    if (contentEditorView.getContentSize() < 20) {
                        if (contentEditorView.getImageSize() <= 0) {
                            ToastTools.showToastCenter(ZongHeCreatActivity.this, "内容不能少于20个字！");
                            return;
                        } else if (contentEditorView.getContentSize() < 5) {
                            ToastTools.showToastCenter(ZongHeCreatActivity.this, "内容不能少于5个字！");
                            return;
                        }
                    }

                    // Login is checked only after the form is valid, so the login page opens only
                    // for a complete post.
                    if (!AccountData.isLoaded()) {
                        ARouter.getInstance().build("/base/LoginActivity").navigation();
                        return;
                    }
                    // With images, a warning must be confirmed before export starts; without
                    // images, export starts at once.
                    if (contentEditorView.getImageSize() > 0) {
                        discussDialog.setTitle("温馨提示\n\n上传色情\ufe51政治隐喻等违规图片将被永久封号");
                        discussDialog.setLeftText("重新编辑");
                        discussDialog.setRightText("继续发布");
                        discussDialog.setCancelable(false);
                        discussDialog.setDiscussDialogListener(new DiscussDialog.DiscussDialogListener() {
                            @Override
                            public void onLeftClick() {
                                discussDialog.dismiss();
                            }

                            @Override
                            public void onRightClick() {
                                tipDlg.show();
                                // Export reports back through exportContent in the editor
                                // listener.
                                contentEditorView.exportContent();
                            }
                        });
                        discussDialog.show();
                    }else{
                        tipDlg.show();
                        contentEditorView.exportContent();
                    }
                }
            }
        });

        // The header listener reads discussDialog only when publish is tapped, after this line has
        // run.
        discussDialog = new DiscussDialog(this);
        if (!editor) {
            // A stored draft for this key is offered for reload; an empty stored string means
            // there is no draft.
            final String json = Tools.getInformain(tag, "", this);
            if (StringTools.isNotEmpty(json)) {
                discussDialog.setTitle("是否加载本地草稿?");
                discussDialog.setLeftText("不加载");
                discussDialog.setRightText("加载");
                discussDialog.setDiscussDialogListener(new DiscussDialog.DiscussDialogListener() {
                    @Override
                    public void onLeftClick() {

                    }

                    @Override
                    public void onRightClick() {
                        // Loading replaces discuss with the stored object, and setText then
                        // re-syncs its title through the watcher.
                        discuss = JsonTools.toObject(json, DiscussUpload.class);
                        title_edit.setText(discuss.getTitle());
                        contentEditorView.setContent(discuss.getCont());
                    }
                });
                discussDialog.show();
            }
        }

        // Same coloring that dayNightChange applies, here set once at start.
        rootLayout.setBackgroundColor(DiscussHelper.getItemBackColor());
        title_edit.setHintTextColor(DiscussHelper.getItemSubTextHidenColor());
        title_edit.setTextColor(DiscussHelper.getItemTextColor());
    }

    /**
     * Called only from exportContent, with the exported text. In edit mode it updates discussData,
     * sends it through editDisCont and returns. Otherwise it fills discuss with the content,
     * action as the type, child type 1 and the account's getPetName value, then sends it through
     * addDiscuss.
     */
    private void uploadContent(String content) {
        if (editor) {
            discussData.setCont(content);
            discussData.action = action;
            MRManager.getInstance(this).editDisCont(discussData).subscribe(new
                                                                                   Observer<BaseRequest>() {

                                                                                       @Override
                                                                                       public void onSubscribe(@NonNull Disposable d) {

                                                                                       }

                                                                                       @Override
                                                                                       public void onNext(@NonNull BaseRequest
                                                                                                                  baseRequest) {
                                                                                           // Other error codes show the server message and keep
                                                                                           // the page open for another try.
                                                                                           if (baseRequest.getErrorCode() == 0) {
                                                                                               ToastTools.showToast(ZongHeCreatActivity.this, "修改成功！");
                                                                                               // super.finish bypasses this class's finish, so no
                                                                                               // draft prompt appears after success.
                                                                                               ZongHeCreatActivity.super.finish();
                                                                                           } else {
                                                                                               ToastTools.showToast(ZongHeCreatActivity.this, baseRequest.getErrorMsg());
                                                                                           }
                                                                                           if (tipDlg.isShowing()) {
                                                                                               tipDlg.dismiss();
                                                                                           }
                                                                                       }

                                                                                       @Override
                                                                                       public void onError(@NonNull Throwable e) {
                                                                                           if (tipDlg.isShowing()) {
                                                                                               tipDlg.dismiss();
                                                                                           }
                                                                                           ToastTools.showToast(ZongHeCreatActivity.this, "修改失败，请重试....");
                                                                                       }

                                                                                       @Override
                                                                                       public void onComplete() {

                                                                                       }
                                                                                   });


            return;
        }
        discuss.setCont(content);
        discuss.setType(action);
        discuss.setChiType(1);
        // AccountData was checked as loaded before export began.
        discuss.setUserName(AccountData.getInstance().getmUserInfo().getPetName());
        MRManager.getInstance(this).addDiscuss(discuss).subscribe(new
                                                                          Observer<BaseRequest>() {
                                                                              @Override
                                                                              public void onSubscribe(Disposable d) {
                                                                              }

                                                                              @Override
                                                                              public void onNext(BaseRequest request) {
                                                                                  LogTools.H("添加讨论： " + request.getErrorMsg());
                                                                                  if (request.getErrorCode() == 0) {
                                                                                      ToastTools.showToast(ZongHeCreatActivity.this, "添加成功！");
                                                                                      ZongHeCreatActivity.super.finish();
                                                                                  } else if (request.getErrorCode() == 0) {
                                                                                      ToastTools.showToast(ZongHeCreatActivity.this, "请先登陆！");
                                                                                  } else {
                                                                                      ToastTools.showToast(ZongHeCreatActivity.this, request.getErrorMsg());
                                                                                  }
                                                                                  // The progress dialog is closed for every response,
                                                                                  // whatever its code.
                                                                                  if (tipDlg.isShowing()) {
                                                                                      tipDlg.dismiss();
                                                                                  }
                                                                              }

                                                                              @Override
                                                                              public void onError(Throwable e) {
                                                                                  LogTools.H("添加讨论： " + e.getMessage());
                                                                                  if (tipDlg.isShowing()) {
                                                                                      tipDlg.dismiss();
                                                                                  }
                                                                                  ToastTools.showToast(ZongHeCreatActivity.this, "添加失败，请重试....");
                                                                              }

                                                                              @Override
                                                                              public void onComplete() {
                                                                              }
                                                                          });
    }


    /**
     * Runs on the main thread for each CommentAddBookEvent it receives and inserts the event's
     * book into the content.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void addBookEvent(CommentAddBookEvent event) {
        contentEditorView.addBook(event.getBook());
    }

    /**
     * After a day/night switch, reapplies the status bar, header, editor and field colors.
     */
    @Override
    public void dayNightChange(NightBlackModeEvent event) {
        super.dayNightChange(event);
        setStatusBar(DiscussHelper.getStatusBarBackColor(), false);
        headerModeStyleOne.initTheme();
        contentEditorView.initTheme();

        rootLayout.setBackgroundColor(DiscussHelper.getItemBackColor());
        title_edit.setHintTextColor(DiscussHelper.getItemSubTextHidenColor());
        title_edit.setTextColor(DiscussHelper.getItemTextColor());
    }

    /**
     * In edit mode it closes directly. Otherwise, if there is a title or content, it serializes
     * the current draft and closes directly when that matches the stored one. If they differ it
     * asks whether to save. With neither a title nor content, it closes without touching storage.
     */
    @Override
    public void finish() {
        boolean cont = contentEditorView.hasContent();
        if (editor) {
            super.finish();
            return;
        }
        // discuss's title comes from the watcher, so it matches the field.
        if (!StringTools.isEmpty(discuss.getTitle()) || cont) {
            String con = contentEditorView.getLocalContent();
            discuss.setCont(con);
            String jsonNew = JsonTools.toJson(discuss);
            String jsonOld = Tools.getInformain(tag, "", this);
            // E.g. after saveToLocal with no later edits, the two JSON strings match and no prompt
            // appears.
            if (jsonNew.equals(jsonOld)) {
                super.finish();
            } else {
                discussDialog.setTitle("是否保存草稿?");
                discussDialog.setLeftText("不保存");
                discussDialog.setRightText("保存");
                discussDialog.setDiscussDialogListener(new DiscussDialog.DiscussDialogListener() {
                    @Override
                    public void onLeftClick() {
                        // Declining stores an empty string, which also drops the earlier draft, so
                        // no reload prompt appears next time.
                        Tools.setInformain(tag, "", ZongHeCreatActivity.this);
                        ZongHeCreatActivity.super.finish();
                    }

                    @Override
                    public void onRightClick() {
                        Tools.setInformain(tag, JsonTools.toJson(discuss), ZongHeCreatActivity.this);
                        ZongHeCreatActivity.super.finish();
                    }
                });
                discussDialog.show();
            }
        } else {
            super.finish();
        }
    }

    /**
     * Order matters: discuss must exist before initView, and edit data is applied after initView
     * so the fields exist and the title watcher has a target.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBar(DiscussHelper.getStatusBarBackColor(), false);
        setContentView(R.layout.activity_zonghe_creat_main);
        // 初始化图片上传工具
        TencentImgUploadTools.getInstance(this).initImg(this);
        discuss = new DiscussUpload();
        initView();
        // Edit mode fills the editor and title from the data JSON; no draft is offered in this
        // mode.
        if (editor) {
            if (StringTools.isNotEmpty(data)) {
                discussData = JsonTools.toObject(data, Discuss.class);
                contentEditorView.setContent(discussData.getCont());
                title_edit.setText(discussData.getTitle());
            }
        }
    }

    /**
     * Stores the current title and local content under tag, overwriting any earlier draft. It is
     * reached from the header save option, which is shown only outside edit mode.
     */
    public void saveToLocal() {
        discuss.setCont(contentEditorView.getLocalContent());
        Tools.setInformain(tag, JsonTools.toJson(discuss), this);
        ToastTools.showToastCenter(this, "已保存");
    }
}
