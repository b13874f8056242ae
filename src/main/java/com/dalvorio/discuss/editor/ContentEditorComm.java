/*
 * A comment editor view that holds one text body plus at most one attachment: an image, a book or
 * a link. The attachment is chosen by the type field of a shared CommentContent model. Each add or
 * delete method changes that model and then re-renders through initData, which shows only the
 * layout that matches the type. exportContent turns the model into JSON, routing a local image
 * through uploadImg and then identify, so its listener may fire later on the main thread.
 * hasContent checks plain-text input before publishing. onFinishInflate must run before the other
 * methods, because it binds every view they touch.
 */
package com.dalvorio.discuss.editor;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.dalvorio.baseapplication.been.Book;
import com.dalvorio.baseapplication.been.BookAndDiscuss;
import com.dalvorio.baseapplication.been.discuss.CommentContent;
import com.dalvorio.baseapplication.http.MRManager;
import com.dalvorio.baseapplication.http.body.BaseRequest;
import com.dalvorio.baseapplication.tools.ClickUtil;
import com.dalvorio.baseapplication.tools.KeyboardTool;
import com.dalvorio.discuss.tools.LogTools;
import com.dalvorio.baseapplication.tools.ToastTools;
import com.dalvorio.baseapplication.DensityUtil;
import com.dalvorio.discuss.R;
import com.dalvorio.discuss.shuhuang.CommentDialog;
import com.dalvorio.discuss.tools.JsonTools;
import com.dalvorio.discuss.tools.StringTools;
import com.dalvorio.discuss.tools.TencentImgUploadTools;
import com.dalvorio.discuss.tools.UploadListener;
import com.dalvorio.discuss.DiscussHelper;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

public class ContentEditorComm extends RelativeLayout {

    /**
     * Values stored in the model's type; initData branches on exactly these four, so any other
     * value leaves the layouts as they were.
     */
    public static final int CONTENT = 0;
    public static final int IMG = 1;
    public static final int BOOK = 2;
    public static final int LINK = 3;


    private EditText content;
    /**
     * Single source of truth for export; the text watcher writes into whatever instance this field
     * holds, so after setData it updates the newly supplied object.
     */
    private CommentContent commentContent = new CommentContent();

    private View imgLayout;
    private SimpleDraweeView img;
    private View imgDel;
    /**
     * Local file path of a picked image; a non-empty value makes exportContent upload it, and the
     * delete handler empties it to stop that.
     */
    private String path;

    private View linkLayout;
    private TextView link;
    private View linkDel;

    private View bookLayout;
    private SimpleDraweeView bookIc;
    private TextView bookName;
    private TextView bookAuthor;
    private View bookDel;
    /**
     * Set by addImg and not reset by clear; hasContent reads it only to decide whether to show the
     * duplicate-submit toast.
     */
    public boolean imgAdded;
    private boolean isUploading;
    /**
     * Subscription of the pending identify request, kept so clear can cancel it.
     */
    private Disposable disposable;


    public ContentEditorComm(Context context) {
        super(context);
    }

    public ContentEditorComm(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ContentEditorComm(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ContentEditorComm(Context context, AttributeSet attrs, int defStyle, int defaultThemeId) {
        super(context, attrs, defStyle, defaultThemeId);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        content = findViewById(R.id.content_editor_item_comm_text);

        imgLayout = findViewById(R.id.content_editor_item_comm_img_layout);
        img = findViewById(R.id.content_editor_item_comm_img);

        linkLayout = findViewById(R.id.content_editor_comm_link_layout);
        link = findViewById(R.id.content_editor_comm_link);
        linkDel = findViewById(R.id.content_editor_item_link_del);


        imgDel = findViewById(R.id.content_editor_item_img_del);

        bookLayout = findViewById(R.id.content_editor_item_comm_book_layout);
        bookIc = findViewById(R.id.content_editor_item_comm_bookic);
        bookName = findViewById(R.id.content_editor_item_comm_bookname);
        bookAuthor = findViewById(R.id.content_editor_item_comm_bookauthor);
        bookDel = findViewById(R.id.content_editor_item_book_del);
        content.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Mirrors every edit into the model so export never reads the EditText; initData's
                // setText in the CONTENT branch fires this again with the same text.
                commentContent.setContent(s.toString());

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        // Each delete button reverts to CONTENT and blanks only its own attachment fields, keeping
        // the typed text; the 300 ms single-click binding ignores rapid repeat taps.
        ClickUtil.bindSingleClick(imgDel, 300, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commentContent.setType(CONTENT);
                commentContent.setUrl("");
                path = "";
                initData();
            }
        });
        ClickUtil.bindSingleClick(bookDel, 300, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commentContent.setType(CONTENT);
                commentContent.setBookIc("");
                commentContent.setBookName("");
                commentContent.setBookId("");
                commentContent.setBookAuthor("");
                initData();
            }
        });
        ClickUtil.bindSingleClick(linkDel, 300, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commentContent.setType(CONTENT);
                commentContent.setLink("");
                initData();
            }
        });

        content.setTextColor(DiscussHelper.getItemTextColor());
        content.setHintTextColor(DiscussHelper.getItemSubTextHidenColor());

        setBackgroundColor(DiscussHelper.getLineColor());
        initData();
    }

    public void setHint(String text) {
        content.setHint(text);
    }

    /**
     * onSuccess receives the serialized JSON of the comment, not the raw text.
     */
    public interface ExportContentListener {
        void onFaild(String reason);

        void onSuccess(String content);
    }

    /**
     * 讲数据导出，如果里面有图片要上传图片
     *
     * @param exportContentListener
     */
    public void exportContent(ExportContentListener exportContentListener) {
        // An image comment with a local file needs it uploaded and identified first, so the listener
        // fires only after both succeed; any failure reason is passed straight through.
        if (commentContent.getType() == IMG && (StringTools.isNotEmpty(path) || StringTools.isEmpty(commentContent.getUrl()))) {
            // Holds the instance current at call time; if clear or setData swaps the field during
            // the upload, this object still gets the url while the text is read from the new
            // field.
            final CommentContent exported = commentContent;
            uploadImg(path, new ImageUploadListener() {
                @Override
                public void onSuccess(String url) {

                    exported.setType(IMG);
                    exported.setUrl(url);

                    // A fresh object carries only type, url and text, so leftover book or link
                    // values never reach the JSON.
                    CommentContent commentContent = new CommentContent();
                    commentContent.setType(IMG);
                    commentContent.setUrl(url);
                    commentContent.setContent(ContentEditorComm.this.commentContent.getContent());

                    String resJson = JsonTools.toJson(commentContent);
                    exportContentListener.onSuccess(resJson);
                }

                @Override
                public void onFaild(String reason) {
                    exportContentListener.onFaild(reason);
                }

                @Override
                public void onPress() {

                }
            });
        } else {
            // Everything else, including an image that already has a url, exports synchronously,
            // copying only the fields that belong to the current type.
            int type = commentContent.getType();
            // Example: type LINK with text "hi" yields JSON with type, content and link only; for
            // CONTENT just type and content are set.
            CommentContent commentsContent = new CommentContent();
            commentsContent.setType(type);
            commentsContent.setContent(commentContent.getContent());
            if (type == BOOK) {
                commentsContent.setBookIc(commentContent.getBookIc());
                commentsContent.setBookId(commentContent.getBookId());
                commentsContent.setBookName(commentContent.getBookName());
                commentsContent.setBookAuthor(commentContent.getBookAuthor());
            } else if (type == LINK) {
                commentsContent.setLink(commentContent.getLink());
            } else if (type == IMG) {
                commentsContent.setUrl(commentContent.getUrl());
            }
            String resJson = JsonTools.toJson(commentsContent);
            exportContentListener.onSuccess(resJson);
        }
    }

    public interface ImageUploadListener {
        void onFaild(String reason);

        void onPress();

        void onSuccess(String url);
    }

    /**
     * Submits the uploaded image url for checking; runs on the io scheduler and delivers to the
     * main thread, so the toast and the listener calls happen on the UI thread.
     */
    private void identify(String path, ImageUploadListener exportContentListener) {


        MRManager.getInstance(getContext()).identify(path)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<BaseRequest>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposable = d;
                    }

                    @Override
                    public void onNext(BaseRequest baseRequest) {
                        isUploading = false;


                        // Zero passes the url on as success; codes 1000, 111 and 112 each pick
                        // their own message, and any other nonzero code falls back to a generic
                        // one that is shown as a toast and sent to onFaild.
                        if (baseRequest.getErrorCode() == 0) {
                            exportContentListener.onSuccess(path);
                        } else {
                            String message;
                            if (baseRequest.getErrorCode() == 1000) {
                                message = "请先登陆！";
                            } else if (baseRequest.getErrorCode() == 111) {
                                message = "图片解码失败";
                            } else if (baseRequest.getErrorCode() == 112) {
                                message = "图片不符合规范";
                            } else {
                                message = "图片不符合规范!";
                            }
                            ToastTools.showToastCenter(getContext(), message);
                            exportContentListener.onFaild(message);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Transport errors get a fixed failure reason with no toast, unlike
                        // rejected results.
                        isUploading = false;
                        exportContentListener.onFaild("图片无法鉴定");
                    }

                    @Override
                    public void onComplete() {
                        LogTools.H("hhh");
                    }
                });
    }

    /**
     * An empty path fails at once without network access; otherwise the file is uploaded, and the
     * returned url s goes to identify, whose result reaches the caller.
     */
    protected void uploadImg(String imgPath, ImageUploadListener imageUploadListener) {
        if (StringTools.isNotEmpty(imgPath)) {
            isUploading = true;
            TencentImgUploadTools.getInstance(getContext()).uploadImg(getContext(), imgPath, new UploadListener() {

                @Override
                public void onProgress(int progress) {
                }

                @Override
                public void onSuccess(String s, String fileName) {
                    //在此处开始鉴定
                    identify(s, imageUploadListener);
                }

                @Override
                public void onFailed() {
                    // Upload failure is reported directly; identify is not reached.
                    imageUploadListener.onFaild("上传失败");
                }
            });
        } else {
            imageUploadListener.onFaild("图片路径有误");
        }

    }


    /**
     * Renders by type; only the CONTENT branch writes the model text into the EditText, so for
     * attachment types the typed text stays as it is.
     */
    private void initData() {
        if (commentContent.getType() == CONTENT) {
            content.setText(commentContent.getContent());

            imgLayout.setVisibility(GONE);
            bookLayout.setVisibility(GONE);
            linkLayout.setVisibility(GONE);


        } else if (commentContent.getType() == IMG) {

            imgLayout.setVisibility(VISIBLE);
            bookLayout.setVisibility(GONE);
            linkLayout.setVisibility(GONE);

            // Shows the stored remote url; a freshly added local image is drawn by addImg instead,
            // since its url is still empty.
            img.setImageURI(commentContent.getUrl());

        } else if (commentContent.getType() == BOOK) {


            bookLayout.setVisibility(VISIBLE);
            imgLayout.setVisibility(GONE);
            linkLayout.setVisibility(GONE);

            bookIc.setImageURI(commentContent.getBookIc());
            bookAuthor.setText(commentContent.getBookAuthor());
            bookName.setText(commentContent.getBookName());
        } else if (commentContent.getType() == LINK) {
            linkLayout.setVisibility(VISIBLE);
            bookLayout.setVisibility(GONE);
            imgLayout.setVisibility(GONE);
            link.setText(commentContent.getLink());
        }
    }

    /**
     * Copies the book's fields into the model; updateBookImg may replace the cover later and
     * re-render.
     */
    public void addBook(Book book) {
        commentContent.setType(BOOK);
        commentContent.setBookAuthor(book.getAuthor());
        commentContent.setBookId(book.getId());
        commentContent.setBookIc(book.getImgUrl());
        commentContent.setBookName(book.getBookName());
        updateBookImg();
        initData();
    }


    public void setData(CommentContent commentsContent) {
        commentContent = commentsContent;
        initData();
    }

    /**
     * When the cover is not an http url, searches by name and author and adopts the first hit's
     * icon; empty results are ignored and errors are only printed.
     */
    private void updateBookImg() {
        if (!StringTools.isHttp(commentContent.getBookIc())) {
            MRManager.getInstance(getContext()).querySBook("",
                    commentContent.getBookName(),
                    commentContent.getBookAuthor(),
                    "1")
                    .subscribe(new Observer<BaseRequest<List<BookAndDiscuss>>>() {
                        @Override
                        public void onSubscribe(Disposable d) {

                        }

                        @Override
                        public void onNext(BaseRequest<List<BookAndDiscuss>> listBaseRequest) {
                            if (listBaseRequest.getData() == null || listBaseRequest.getData().size() <= 0) {
                                return;
                            }
                            BookAndDiscuss book = listBaseRequest.getData().get(0);
                            commentContent.setBookIc(book.getBookIcn());
                            initData();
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
    }

    public void addLink(String link) {
        commentContent.setType(LINK);
        commentContent.setLink(link);
        initData();
    }

    public void addImg(String path) {
        this.path = path;
        commentContent.setType(IMG);
        imgLayout.setVisibility(VISIBLE);
        bookLayout.setVisibility(GONE);
        linkLayout.setVisibility(GONE);
        img.setImageURI("file://" + path);
        imgAdded = true;
    }

    /**
     * Replaces the model rather than blanking it, and cancels a pending identify so its callback
     * no longer runs for this editor.
     */
    public void clear() {

        commentContent = new CommentContent();
        path = "";
        isUploading = false;
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
        initData();
    }

    public String getContent() {
        return content.getText().toString();
    }

    /**
     * Returns null after a toast when rejected, the trimmed text when a plain comment passes, and
     * "" for any attachment type without checks; noChapterOnly adds the minimum length,
     * Chinese-character and not-quoted-from-chapter rules.
     */
    public String hasContent(boolean noChapterOnly, CommentDialog commentDialog) {
        if (commentContent.getType() == ContentEditorComm.CONTENT) {
            String msg = content.getText().toString().trim();
            if (StringTools.isEmpty(msg)) {
                ToastTools.showToast(getContext(), "内容不能为空");
                return null;
            }
            if (noChapterOnly) {
                if (msg.length() < DiscussHelper.MIN_COMMENT_CHARS) {
                    ToastTools.showToast(getContext(), "内容不能少于" + DiscussHelper.MIN_COMMENT_CHARS + "个字");
                    return null;
                }
                if (!DiscussHelper.hasChineseChar(msg)) {
                    ToastTools.showToast(getContext(), "请使用中文");
                    return null;
                }
                if (DiscussHelper.curChapterText != null && DiscussHelper.curChapterText.contains(msg)) {
                    ToastTools.showToast(getContext(), "请您对摘录的章节内容作出评述再发布");
                    return null;
                }
            }
            /* 防连点 */
            if (msg.equals(lastPublishContent) && System.currentTimeMillis() - lastPublishTime < DensityUtil.minute(3L)) {

                if (imgAdded && commentDialog != null) {
                    ToastTools.showToastCenter(commentDialog.getContext(), "正在提交，请耐心等候，不要重复点提交！");
                }
                if (commentDialog != null) {
                    commentDialog.contentEditorComm.clear();
                    commentDialog.dismiss();
                }
                return null;
            }
            return msg;
        }
        return "";
    }

    /**
     * Static, so the repeat check spans every editor instance in the process.
     */
    public static long lastPublishTime;
    public static String lastPublishContent;

    /**
     * Focuses the text field and raises the soft keyboard.
     */
    public void show() {
        KeyboardTool.show(content);
    }
}
