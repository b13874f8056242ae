/*
 * Abstract base for one block of a content editor, a RelativeLayout whose subclasses supply the
 * content model, formatting actions, preview and export. It stores only a flag string; everything
 * else, including when exportContent reports through its listener, is left to subclasses.
 */
package com.dalvorio.discuss.editor;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;

import com.dalvorio.baseapplication.been.seekbook.EditorContent;

public abstract class ContentEditorItem extends RelativeLayout{
    /**
     * Set through setFlag; the base class only stores it for subclasses.
     */
    protected String flag;

    public abstract EditorContent getLocalContent();
    /**
     * Protected, so export is triggered from within the package or by subclasses.
     */
    protected abstract void exportContent(ExportContentListener exportContentListener);
    public abstract String getIndexText();
    public abstract String getText();

    /**
     * Reports the exported EditorContent on success or a message on failure.
     */
    public interface ExportContentListener{
        void onFail(String msg);

        void onSuccess(EditorContent localEditorContent);
    }

    public ContentEditorItem(Context context) {
        super(context);
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    public abstract void initTheme();

    public ContentEditorItem(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ContentEditorItem(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ContentEditorItem(Context context, AttributeSet attrs, int defStyle, int defaultThemeId) {
        super(context, attrs, defStyle, defaultThemeId);
    }

    public abstract void setBig();

    public abstract void setFocus();

    public abstract void addText(String content);

    public abstract void setHint(String hint);

    public abstract void setBold();

    public abstract void setItalic();

    public abstract void setSmall();

    public abstract void setLink(String link, String hint);

    public abstract boolean hasImage();

    public abstract void doPreview();
}
