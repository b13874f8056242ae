/*
 * A single block in a post editor that holds one EditorContent piece: body text plus, depending on
 * its type, an image with a caption or a book card. onFinishInflate binds the child views and
 * wires focus and text listeners that mirror edits back into contentPiece. It then calls initView
 * to render whichever layout the type selects, and addImg, addBook and addContent change the piece
 * and re-render. On export, an image is uploaded when it has no URL yet and is checked through
 * identify before a copy goes to the listener; other types succeed at once. The formatting methods
 * wrap the current selection of the body text in HTML tags.
 */
package com.dalvorio.discuss.editor;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.dalvorio.baseapplication.been.Book;
import com.dalvorio.baseapplication.been.BookAndDiscuss;
import com.dalvorio.baseapplication.been.seekbook.EditorContent;
import com.dalvorio.baseapplication.http.MRManager;
import com.dalvorio.baseapplication.http.body.BaseRequest;
import com.dalvorio.baseapplication.tools.ClickUtil;
import com.dalvorio.baseapplication.tools.FileTools;
import com.dalvorio.baseapplication.tools.KeyboardTool;
import com.dalvorio.discuss.tools.LogTools;
import com.dalvorio.baseapplication.DensityUtil;
import com.dalvorio.discuss.R;
import com.dalvorio.discuss.tools.JsonTools;
import com.dalvorio.discuss.tools.StringTools;
import com.dalvorio.discuss.tools.TencentImgUploadTools;
import com.dalvorio.discuss.tools.UploadListener;
import com.dalvorio.discuss.weight.FrescoImageController;
import com.dalvorio.discuss.DiscussHelper;
import com.facebook.drawee.interfaces.DraweeController;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

/**
 * 图文内容编辑器
 */
public class ContentEditorItemImage extends ContentEditorItem {

    /**
     * Values of contentPiece.getType(); initView, exportContent and hasImage branch on them, and
     * any other value renders only the body text.
     */
    public static final int CONTENT = 0;
    public static final int IMG = 1;
    public static final int BOOK = 2;

    /**
     * Wrapper shown only for IMG pieces; the image delete button hides it again.
     */
    private View imageLayout;
    private SimpleDraweeView imageView;
    private ImageView imageViewDel;//删除图片
    private EditText imgDes;//图注
    private EditText content;//正文

    /**
     * 书籍
     */
    private View bookLayout;
    private SimpleDraweeView bookIc;
    private TextView bookName, bookAuthor;
    private View bookDel;

    /**
     * 鉴黄标记
     */
    private TextView indentifyDes;
    private View indentifyTag;

    /**
     * Receives focus and delete events tagged with the inherited flag so the owner knows which
     * item raised them; it may be null, and every call site checks for that.
     */
    private OnEditorItemFocusListener onFocusListener;//编辑事件


    /**
     * Finishes export of an image piece. An identifyResult of "0" marks an image that already
     * passed, so the network check is skipped. Otherwise the server checks getImgUrl() and results
     * are delivered on the main thread because the callbacks touch views.
     */
    private void identify(final ExportContentListener exportContentListener){
        if(contentPiece.getIdentifyResult().equals(0 + "")){
            exportContentListener.onSuccess(JsonTools.copyObject(contentPiece, EditorContent.class));
        }else {
            // The request runs on the io scheduler; observeOn(mainThread) is what makes the
            // setVisibility and setText calls below legal.
            MRManager.getInstance(getContext()).identify(contentPiece.getImgUrl()).subscribeOn(Schedulers.io()).unsubscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<BaseRequest>() {
                @Override
                public void onSubscribe(Disposable d) {

                }

                @Override
                public void onNext(BaseRequest baseRequest) {
                    if (baseRequest.getErrorCode() == 0) {
                        // Recording "0" makes a later export of the same piece take the short path
                        // above without another request.
                        contentPiece.setIdentifyResult(0 + "");
                        // Once the remote copy has passed, the local file at getPath() is deleted.
                        FileTools.delete(contentPiece.getPath());
                        exportContentListener.onSuccess(JsonTools.copyObject(contentPiece, EditorContent.class));
                    } else {
                        String msg;
                        // Three specific error codes get their own message, and any other nonzero
                        // code falls back to a generic one. Storing the message in identifyResult
                        // keeps it unequal to "0", so the next export checks again.
                        if (baseRequest.getErrorCode() == 1000) {
                            msg = "请先登陆！";
                        } else if (baseRequest.getErrorCode() == 111) {
                            msg = "表示图片解码失败";
                        } else if (baseRequest.getErrorCode() == 112) {
                            msg = "表示图片不符合规范";
                        } else {
                            msg = "图片不符合规范!";
                        }
                        contentPiece.setIdentifyResult(msg);
                        exportContentListener.onFail(msg);
                        indentifyTag.setVisibility(VISIBLE);
                        indentifyDes.setText("不符合规范");
                    }
                }

                @Override
                public void onError(Throwable e) {
                    // A network or parse error is handled like a rejection: identifyResult is left
                    // unequal to "0" and the failure marker is shown.
                    contentPiece.setIdentifyResult("图片鉴黄出错");
                    exportContentListener.onFail("图片鉴黄出错");
                    indentifyTag.setVisibility(VISIBLE);
                    indentifyDes.setText("鉴黄失败");
                }

                @Override
                public void onComplete() {
                    LogTools.H("hhh");
                }
            });
        }
    }

    /**
     * Renders contentPiece into the views. Null checks guard the case where the piece is set
     * before inflation has bound the views; onFinishInflate calls this again afterwards.
     */
    private void initView() {
        if (StringTools.isNotEmpty(contentPiece.getContent())) {
            if(content != null){
                content.setText(contentPiece.getContent());
            }
        }
        if(contentPiece.getType() == IMG){
            if (imageLayout != null) {
                imageLayout.setVisibility(VISIBLE);
                // The image width is unknown until layout has run, so loading waits for the first
                // global layout.
                imageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Removing itself makes this run once per initView call, not on every
                        // later layout pass.
                        imageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        final int width = imageView.getWidth();
                        final String localUri = "file://" + contentPiece.getPath();
                        // A remote URL wins over the local file, so after upload the image reloads
                        // from the server copy.
                        String uri = StringTools.isNotEmpty(contentPiece.getImgUrl()) ? contentPiece.getImgUrl() : localUri;
                        DraweeController imageController = Fresco.newDraweeControllerBuilder().setControllerListener(new FrescoImageController(new FrescoImageController.OnControllerListener() {
                            @Override
                            public void onFinish(int w, int h) {
                                ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
                                layoutParams.width = width;
                                // Keeps the image's aspect ratio at the measured width. For
                                // example, a view 1080 wide showing an 800×600 image gets height
                                // 1080*600/800 = 810.
                                int newHeight = (int) ((float) (width * h) / w);
                                layoutParams.height = newHeight;
                                imageView.setLayoutParams(layoutParams);
                            }
                        })).setUri(uri).build();
                        imageView.setController(imageController);

                    }
                });
                if (StringTools.isNotEmpty(contentPiece.getImgDes())) {
                    imgDes.setText(contentPiece.getImgDes());
                }
                if (StringTools.isNotEmpty(contentPiece.getContent())) {
                    content.setText(contentPiece.getContent());
                }
            }
        }else if(contentPiece.getType() == BOOK){
            if(bookLayout != null){
                bookLayout.setVisibility(VISIBLE);
                // Book cards are filled straight from the piece; no width measuring is needed,
                // unlike the image.
                bookIc.setImageURI(contentPiece.getBookIc());
                bookName.setText(contentPiece.getBookName());
                bookAuthor.setText(contentPiece.getBookAuthor());
            }
        }
    }

    /**
     * 如果没有书的图片则更新
     */
    private void updateBookImg() {
        // Only a book icon that StringTools.isHttp rejects triggers the lookup; the query uses
        // name and author, and the first result's icon replaces it.
        if(!StringTools.isHttp(contentPiece.getBookIc())){
            MRManager.getInstance(getContext()).querySBook("", contentPiece.getBookName(), contentPiece.getBookAuthor(), "1").subscribe(new Observer<BaseRequest<List<BookAndDiscuss>>>() {
                @Override
                public void onSubscribe(Disposable d) {

                }

                @Override
                public void onNext(BaseRequest<List<BookAndDiscuss>> listBaseRequest) {
                    if(listBaseRequest.getData() != null && listBaseRequest.getData().size() > 0){
                        BookAndDiscuss b = listBaseRequest.getData().get(0);
                        contentPiece.setBookIc(b.getBookIcn());
                        // Re-rendering loads the new icon into bookIc. Errors are only printed,
                        // leaving the old value in place.
                        initView();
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
    }

    /**
     * The single model object for this item. It is created empty in onFinishInflate if nothing set
     * it earlier and is replaced wholesale by addContent. The TextWatchers write into whichever
     * instance is current.
     */
    private EditorContent contentPiece;

    public ContentEditorItemImage(Context context) {
        super(context);
    }

    public ContentEditorItemImage(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ContentEditorItemImage(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ContentEditorItemImage(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Every view lookup must finish before the listeners and initView below use these fields.
        imageLayout = findViewById(R.id.content_editor_item_img_layout);
        imageView = findViewById(R.id.content_editor_item_img);
        indentifyTag = findViewById(R.id.content_editor_item_failes_layout);
        indentifyDes = findViewById(R.id.content_editor_item_failes_des);
        imageViewDel = findViewById(R.id.content_editor_item_img_del);
        imgDes = findViewById(R.id.content_editor_item_img_des);
        content = findViewById(R.id.content_editor_item_text);
        bookLayout = findViewById(R.id.content_editor_item_book_layout);
        bookIc = findViewById(R.id.content_editor_item_bookic);
        bookName = findViewById(R.id.content_editor_item_bookname);
        bookAuthor = findViewById(R.id.content_editor_item_bookauthor);
        bookDel = findViewById(R.id.content_editor_item_book_del);


        if (contentPiece == null) {
            contentPiece = new EditorContent();
        }
        // Image delete hides the layout and clears the local path, makes the body text
        // unfocusable, and reports the remaining text to the owner through onDel.
        ClickUtil.bindSingleClick(imageViewDel, 200, new OnClickListener() {
            @Override
            public void onClick(View v) {
                imageLayout.setVisibility(GONE);
                contentPiece.setPath("");
                content.setFocusable(false);
                if (null != onFocusListener) {
                    onFocusListener.onDel(flag, content.getText().toString());
                }
            }
        });
        // Book delete clears the stored URL, id, name and author, then reports like image delete.
        ClickUtil.bindSingleClick(bookDel, 200, new OnClickListener() {
            @Override
            public void onClick(View v) {
                bookLayout.setVisibility(GONE);
                contentPiece.setImgUrl(null);
                contentPiece.setBookId(null);
                contentPiece.setBookName(null);
                contentPiece.setBookAuthor(null);
                content.setFocusable(false);
                if (null != onFocusListener) {
                    onFocusListener.onDel(flag, content.getText().toString());
                }
            }
        });

        // Focus on either text field reports this item's flag, so the owner can track which item
        // is active.
        content.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (onFocusListener != null && hasFocus) {
                    onFocusListener.onFocus(flag);
                }
            }
        });
        imgDes.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (onFocusListener != null && hasFocus) {
                    onFocusListener.onFocus(flag);
                }
            }
        });

        content.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke copies the full text into contentPiece, so exportContent and
                // getLocalContent see current text without reading the view.
                contentPiece.setContent(content.getText().toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        imgDes.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                contentPiece.setImgDes(imgDes.getText().toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // initView runs here because the views are only bound now; initTheme comes last for the
        // same reason.
        initView();
        initTheme();
    }

    public void setOnFocusListener(OnEditorItemFocusListener onFocusListener) {
        this.onFocusListener = onFocusListener;
    }

    @Override
    protected void exportContent(final ExportContentListener exportContentListener) {
        if (contentPiece.getType() == IMG) {
            if (StringTools.isNotEmpty(contentPiece.getImgUrl())) {
                identify(exportContentListener);
            } else if (StringTools.isNotEmpty(contentPiece.getPath())) {
                TencentImgUploadTools.getInstance(getContext()).uploadImg(getContext(), contentPiece.getPath(), new UploadListener() {
                    @Override
                    public void onSuccess(String url, String fileName) {
                        // Storing the URL before identify means a later export after a failed
                        // check skips the upload.
                        contentPiece.setImgUrl(url);
                        identify(exportContentListener);
                    }

                    @Override
                    public void onFailed() {
                        exportContentListener.onFail("上传失败");
                        indentifyTag.setVisibility(VISIBLE);
                        indentifyDes.setText("上传失败");
                    }

                    @Override
                    public void onProgress(int progress) {
                    }

                });
            } else {
                exportContentListener.onFail("路径异常");
                indentifyTag.setVisibility(VISIBLE);
                indentifyDes.setText("路径异常");
            }
        } else {
            // Non-image pieces are marked as passed and exported with no network call.
            contentPiece.setIdentifyResult(0 + "");
            exportContentListener.onSuccess(JsonTools.copyObject(contentPiece, EditorContent.class));
        }
    }

    @Override
    public String getIndexText() {
        String text = "";
        if (content.hasFocus()) {
            int index = content.getSelectionStart();
            Editable editable = content.getText();
            text = editable.toString().substring(index, editable.toString().length());
            editable.delete(index, editable.length());
        }
        return text;
    }

    @Override
    public boolean hasImage() {
        // A book card counts as an image for the owner's purposes.
        return contentPiece.getType() == IMG || contentPiece.getType() == BOOK;
    }

    @Override
    public void setFocus() {
        content.requestFocus();
        KeyboardTool.show(content);
        // Puts the cursor at the end of the text after focus and keyboard are shown.
        content.setSelection(content.getText().toString().length());
    }

    @Override
    public EditorContent getLocalContent() {
        return JsonTools.copyObject(contentPiece, EditorContent.class);
    }

    /**
     * Switches the piece to IMG with the given local file and body text. The new image loads
     * through initView's layout listener.
     */
    public void addImg(String path, String content) {
        contentPiece.setPath(path);
        contentPiece.setType(IMG);
        contentPiece.setContent(content);
        initView();
    }

    /**
     * Switches to BOOK and copies the book's fields. updateBookImg may fetch an icon
     * asynchronously and re-render later, while initView shows what is known now.
     */
    public void addBook(Book book, String content) {
        contentPiece.setType(BOOK);
        contentPiece.setBookAuthor(book.getAuthor());
        contentPiece.setBookId(book.getId());
        contentPiece.setBookIc(book.getImgUrl());
        contentPiece.setBookName(book.getBookName());
        contentPiece.setContent(content);
        updateBookImg();
        initView();
    }

    public void addContent(EditorContent content){
        // The piece is the result of JsonTools.copyObject, not the caller's object, and it
        // replaces every earlier field.
        contentPiece = JsonTools.copyObject(content, EditorContent.class);
        initView();
    }

    @Override
    public void setBold() {
        int selection = content.getSelectionStart();
        int selectionEnd = content.getSelectionEnd();
        Editable editable = content.getEditableText();
        if(selection >= 0 && selection < editable.length()){
            if(selectionEnd > selection){
                editable.insert(selection, "<b>");
                editable.insert(selectionEnd + 3, "</b>");
                content.setSelection(selectionEnd + 7);
            }else {
                // With no range selected, an empty tag pair is inserted and the cursor is placed
                // between the tags, 3 characters in.
                editable.insert(selection, "<b></b>");
                content.setSelection(selection + 3);
            }
        }else {
            // A cursor at the very end, or none (-1), falls here: the pair is appended and the
            // cursor is put 4 characters back, before "</b>".
            editable.append("<b></b>");
            content.setSelection(editable.length() - 4);
        }
    }

    @Override
    public void setItalic() {
        int selection = content.getSelectionStart();
        int selectionEnd = content.getSelectionEnd();
        Editable editable = content.getEditableText();
        if(selection >= 0 && selection < editable.length()){
            if(selectionEnd > selection){
                editable.insert(selection, "<i>");
                editable.insert(selectionEnd + 3, "</i>");
                content.setSelection(selectionEnd + 7);
            }else {
                editable.insert(selection, "<i></i>");
                content.setSelection(selection + 3);
            }
        }else {
            editable.append("<i></i>");
            content.setSelection(editable.length() - 4);
        }
    }

    @Override
    public void setSmall() {
        int selection = content.getSelectionStart();
        int selectionEnd = content.getSelectionEnd();
        Editable editable = content.getEditableText();
        if(selection >= 0 && selection < editable.length()){
            if(selectionEnd > selection){
                editable.insert(selection, "<small>");
                editable.insert(selectionEnd + 7, "</small>");
                content.setSelection(selectionEnd + 15);
            }else {
                editable.insert(selection, "<small></small>");
                content.setSelection(selection + 7);
            }
        }else {
            editable.append("<small></small>");
            content.setSelection(editable.length() - 8);
        }
    }

    @Override
    public void setBig() {
        int selection = content.getSelectionStart();
        int selectionEnd = content.getSelectionEnd();
        Editable editable = content.getEditableText();
        if(selection >= 0 && selection < editable.length()){
            if(selectionEnd > selection){
                editable.insert(selection, "<big>");
                editable.insert(selectionEnd + 5, "</big>");
                content.setSelection(selectionEnd + 11);
            }else {
                editable.insert(selection, "<big></big>");
                content.setSelection(selection + 5);
            }
        }else {
            editable.append("<big></big>");
            content.setSelection(editable.length() - 6);
        }
    }

    @Override
    public void setHint(String hint) {
        content.setHint(hint);
    }

    @Override
    public void doPreview() {
        // Shows the raw tagged text after DiscussHelper.toHtml converts it, in a dialog from
        // DensityUtil.
        DensityUtil.alertDialog(getContext()).setMessage(DiscussHelper.toHtml(content.getText().toString())).show();
    }

    @Override
    public String getText() {
        return content.getText().toString();
    }

    @Override
    public void setLink(String name, String link) {
        int selectionCursor = content.getSelectionStart();
        Editable editable = content.getEditableText();
        String html = " <a href='" + link + "'>" + link + "</a> ";
        if(selectionCursor >= 0 && selectionCursor < editable.length()){
            editable.insert(selectionCursor, html);
        }else {
            editable.append(html);
        }
    }

    @Override
    public void addText(String text) {
        // Replaces the text with the old text, a newline and the new text. The TextWatcher then
        // syncs contentPiece, and the cursor moves to the end.
        content.setText(content.getText().toString() + "\n" + text);
        content.setSelection(content.getText().length());
    }

    /**
     * 初始化应用主题色
     */
    @Override
    public void initTheme(){
        // Colors come from DiscussHelper, and only the two text fields and the background are
        // recolored.
        setBackgroundColor(DiscussHelper.getItemBackColor());
        content.setHintTextColor(DiscussHelper.getItemSubTextColor());
        content.setTextColor(DiscussHelper.getItemTextColor());
        imgDes.setHintTextColor(DiscussHelper.getItemSubTextColor());
        imgDes.setTextColor(DiscussHelper.getItemTextColor());
    }
}
