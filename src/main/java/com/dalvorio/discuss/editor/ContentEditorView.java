/*
 * Wraps a ContentEditor in a rich-text composing panel with a formatting toolbar. Calls from the
 * host go through to the editor, and toolbar actions go back to the host through
 * ContentEditorListener. onFinishInflate builds the child layout, wires each toolbar button with a
 * 300 ms single-click guard and creates the link dialog, so every public method that touches the
 * editor needs the view to have been inflated from XML first. Picking images and books is left to
 * the listener, and the host passes the results back through addImg(String) and addBook(Book).
 * exportContent turns the editor's items into JSON, and setContent parses JSON of the same shape
 * back into the editor.
 */
package com.dalvorio.discuss.editor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.dalvorio.baseapplication.been.Book;
import com.dalvorio.baseapplication.been.seekbook.EditorContent;
import com.dalvorio.baseapplication.tools.ClickUtil;
import com.dalvorio.baseapplication.tools.ToastTools;
import com.dalvorio.baseapplication.DensityUtil;
import com.dalvorio.discuss.R;
import com.dalvorio.discuss.main.DiscussConfigData;
import com.dalvorio.discuss.tools.JsonTools;
import com.dalvorio.discuss.tools.LogTools;
import com.dalvorio.discuss.tools.StringTools;
import com.dalvorio.discuss.weight.DiscussEditorDialog;
import com.dalvorio.discuss.DiscussHelper;

import java.util.List;

public class ContentEditorView extends RelativeLayout {
    /**
     * Children of the inflated content_editor layout; preview stays hidden until a formatting or
     * link action makes it visible.
     */
    private View inflate, bottomLayout, preview, addImg, addLink, addBook;
    private ContentEditor contentEditor;
    private DiscussEditorDialog discussEditorDialog;

    public void addBook(Book book) {
        contentEditor.addBook(book);
    }

    /**
     * An empty URL is rejected with a centered toast instead of being handed to the editor.
     */
    public void addImg(String url) {
        if (StringTools.isEmpty(url)) {
            ToastTools.showToastCenter(getContext(), "文件有错误，无法加载。");
        } else {
            contentEditor.addImg(url);
        }
    }

    /**
     * The result arrives asynchronously and reaches the host only through
     * contentEditorListener.exportContent: true and the JSON of the item list on success, or false
     * and the throwable's message on failure. Nothing is delivered if no listener is set.
     */
    public void exportContent() {
        contentEditor.exportContent(new ContentEditor.OnExportContentCallback() {
            @Override
            public void onSuccess(List<EditorContent> list) {
                String content = JsonTools.toJson(list);
                LogTools.H(content);
                if (contentEditorListener != null)
                    contentEditorListener.exportContent(true, content);
            }

            @Override
            public void onError(Throwable throwable) {
                LogTools.H(throwable.getMessage());
                throwable.printStackTrace();
                if (contentEditorListener != null)
                    contentEditorListener.exportContent(false, throwable.getMessage());
            }
        });
    }

    public int getContentSize() {
        return contentEditor.getContentSize();
    }

    public int getImageSize() {
        return contentEditor.getImageSize();
    }

    public String getLocalContent() {
        return contentEditor.getLocalContent();
    }

    /**
     * True when the editor holds at least one image or has a non-zero content size, so a post with
     * only images counts as having content.
     */
    public boolean hasContent() {
        int s = contentEditor.getImageSize();
        int size = contentEditor.getContentSize();
        return s > 0 || size > 0;
    }

    /**
     * Re-applies the theme colors; unlike onFinishInflate, it sets the toolbar color whether or
     * not night mode is on.
     */
    public void initTheme() {
        bottomLayout.setBackgroundColor(DiscussHelper.getToolbarBackColor());
        inflate.setBackgroundColor(DiscussHelper.getItemBackColor());
        contentEditor.initTheme();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Inflated without a parent and attached by addView at the end of this method, so the
        // child views only appear in the hierarchy once this method completes.
        inflate = inflate(getContext(), R.layout.content_editor, null);
        contentEditor = inflate.findViewById(R.id.content_editor_content_layout);
        bottomLayout = inflate.findViewById(R.id.content_editor_tools_layout);
        addImg = inflate.findViewById(R.id.content_editor_add_img);
        addLink = inflate.findViewById(R.id.content_editor_add_link);
        addBook = inflate.findViewById(R.id.content_editor_add_book);
        preview = inflate.findViewById(R.id.previewTv);
        preview.setVisibility(GONE);

        // The add-image button acts only when a listener is set. Below five images it asks the
        // host for another one, with a warning toast at exactly three. For example, with 3 images
        // the toast shows and then the request goes out; with 5 images the request is refused with
        // a limit toast.
        ClickUtil.bindSingleClick(addImg, 300, new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (contentEditorListener != null) {
                    if (contentEditor.getImageSize() < 5) {
                        if (contentEditor.getImageSize() == 3) {
                            ToastTools.showToastCenter(getContext(), "图片太多会增加上传等待时间！");
                        }
                        contentEditorListener.addImg();
                    } else {
                        ToastTools.showToastCenter(getContext(), "不能超过五张图片");
                    }
                }
            }
        });
        // The link dialog is created further down in this same method, so it exists before any
        // click can reach this handler.
        ClickUtil.bindSingleClick(addLink, 300, new OnClickListener() {
            @Override
            public void onClick(View v) {
                discussEditorDialog.show();
            }
        });
        // Each formatting action also reveals the preview button so the user can check the
        // rendered result.
        ClickUtil.bindSingleClick(inflate.findViewById(R.id.boldTv), 300, new OnClickListener() {
            @Override
            public void onClick(View v) {
                contentEditor.addBold();
                preview.setVisibility(VISIBLE);
            }
        });
        ClickUtil.bindSingleClick(inflate.findViewById(R.id.italicTv), 300, new OnClickListener() {
            @Override
            public void onClick(View v) {
                contentEditor.addItalic();
                preview.setVisibility(VISIBLE);
            }
        });
        ClickUtil.bindSingleClick(inflate.findViewById(R.id.bigTv), 300, new OnClickListener() {
            @Override
            public void onClick(View v) {
                contentEditor.addBig();
                preview.setVisibility(VISIBLE);
            }
        });
        ClickUtil.bindSingleClick(inflate.findViewById(R.id.smallTv), 300, new OnClickListener() {
            @Override
            public void onClick(View v) {
                contentEditor.addSmall();
                preview.setVisibility(VISIBLE);
            }
        });
        ClickUtil.bindSingleClick(inflate.findViewById(R.id.previewTv), 300, new OnClickListener() {
            @Override
            public void onClick(View v) {
                contentEditor.doPreview();
            }
        });
        ClickUtil.bindSingleClick(addBook, 300, new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (contentEditorListener != null)
                    contentEditorListener.addBook();
            }
        });

        // The whole bottom toolbar is hidden unless the config's closeImg value equals 1.
        if (DiscussConfigData.discussConfig.getCloseImg() != 1) {
            bottomLayout.setVisibility(GONE);
        }

        discussEditorDialog = new DiscussEditorDialog(getContext());
        discussEditorDialog.setTitle("输入链接地址");
        discussEditorDialog.setHiten("按照正确的格式输入...");
        discussEditorDialog.setDiscussDialogListener(new DiscussEditorDialog.DiscussDialogListener() {
            @Override
            public void onLeftClick() {

            }

            // Only input that DensityUtil.isHttp accepts is inserted, with an empty title;
            // otherwise a format-error toast shows. The preview button is revealed in both cases.
            @Override
            public void onRightClick(String addr) {
                if (DensityUtil.isHttp(addr)) {
                    contentEditor.addLink("", addr);
                } else {
                    ToastTools.showToastCenter(getContext(), "格式不正确！");
                }
                preview.setVisibility(VISIBLE);
            }
        });

        inflate.setBackgroundColor(DiscussHelper.getItemBackColor());
        // Here the toolbar color is set only in night mode, whereas initTheme sets it in both
        // modes.
        if (DiscussHelper.night)
            bottomLayout.setBackgroundColor(DiscussHelper.getToolbarBackColor());
        addView(inflate);
    }

    public void resetFocus() {
        contentEditor.resetFocus();
    }

    /**
     * Accepts JSON in the shape exportContent produces; null or an empty list leaves the editor
     * unchanged.
     */
    public void setContent(String content) {
        List<EditorContent> contents = JsonTools.toArray(content);
        if (contents != null && contents.size() > 0) {
            contentEditor.setContent(contents);
        }
    }

    private ContentEditorListener contentEditorListener;

    public void setContentEditorListener(ContentEditorListener contentEditorListener) {
        this.contentEditorListener = contentEditorListener;
    }

    public void setHint(String hint) {
        contentEditor.setHint(hint);
    }


    /**
     * Host callbacks: addImg and addBook ask the host to open a picker, and exportContent carries
     * the success flag with either the JSON or an error message.
     */
    public interface ContentEditorListener {
        void addImg();

        void addBook();

        void exportContent(boolean success, String content);
    }


    /**
     * The constructors only call super, and the editor is built in onFinishInflate, so a view
     * created in code without inflation has no editor and its editor methods would fail.
     */
    public ContentEditorView(Context context) {
        super(context);
    }

    public ContentEditorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ContentEditorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ContentEditorView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
}
