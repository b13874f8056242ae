/*
 * A scrolling editor holds a column of items, each able to show text, a picture or a book, and
 * tracks which item has focus. The flags list keeps one key per item in the same order as the
 * children of linearLayout, and map turns a key back into its item. Every insert or removal must
 * therefore change both lists and the layout at the same index. Style calls act on the focused
 * item, new pictures and books go in right after it, and exportContent asks every item in turn for
 * its final content.
 */
package com.dalvorio.discuss.editor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.dalvorio.baseapplication.been.Book;
import com.dalvorio.baseapplication.been.seekbook.EditorContent;
import com.dalvorio.discuss.tools.LogTools;
import com.dalvorio.baseapplication.tools.StringTools;
import com.dalvorio.baseapplication.tools.ToastTools;
import com.dalvorio.discuss.R;
import com.dalvorio.discuss.tools.JsonTools;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContentEditor extends ScrollView implements OnEditorItemFocusListener {
    /**
     * This is the column whose children are the items; a child's index matches its key's index in
     * flags.
     */
    private LinearLayout linearLayout;
    /**
     * Item keys are kept in display order, and currentViewIndex is a position in this list.
     */
    private ArrayList<String> flags = new ArrayList<>();
    /**
     * The key-to-item lookup is kept in step with flags by every insert, removal and reset.
     */
    private HashMap<String, ContentEditorItem> map = new HashMap<>();
    private String hint = "描述求助的书有何特点\n\n-例: 求一本玄幻类的书？";
    /**
     * This is the position in flags of the focused item, or -1 when nothing is focused or the key
     * was unknown. Each action checks that it lies in the range 0 to flags.size()-1 before using
     * it.
     */
    private int currentViewIndex;

    public ContentEditor(Context context) {
        super(context);
    }

    public ContentEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ContentEditor(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ContentEditor(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * This acts on the focused item only; with no valid focus it does nothing, as do the other
     * style calls below.
     */
    public void addBig() {
        if (currentViewIndex > -1 && currentViewIndex <= flags.size() - 1) {
            map.get(flags.get(currentViewIndex)).setBig();
        }
    }

    public void addBold() {
        if (currentViewIndex > -1 && currentViewIndex <= flags.size() - 1) {
            map.get(flags.get(currentViewIndex)).setBold();
        }
    }

    /**
     * Inserts a book item just after the focused one and moves focus to it, handing the new item
     * the focused item's getIndexText result. Example: with two items and focus at 0, the index
     * becomes 1, so the item goes in as layout child 1 and flags entry 1, and the old second item
     * moves to 2. With focus at -1, the item goes in at the top.
     */
    public void addBook(Book book) {
        String text = "";
        if (currentViewIndex > -1 && currentViewIndex <= flags.size() - 1) {
            text = map.get(flags.get(currentViewIndex)).getIndexText();
        } else {
            LogTools.H("当前焦点不对应：" + currentViewIndex);
        }
        ContentEditorItemImage itemView = (ContentEditorItemImage) inflate(getContext(), R.layout.content_editor_item_img, null);
        itemView.addBook(book, text);
        itemView.setOnFocusListener(this);
        linearLayout.addView(itemView, ++currentViewIndex);
        String key = book.getBookName() + System.currentTimeMillis();
        // The same key is set on the item and put into flags and map, which lets focus and delete
        // events be traced back to a position.
        itemView.setFlag(key);
        flags.add(currentViewIndex, key);
        map.put(key, itemView);
        itemView.setFocus();
        LogTools.H("当前焦点：" + currentViewIndex);
    }

    /**
     * Inserts a picture from a local path, placed and focused the same way as addBook.
     */
    public void addImg(String path) {
        // The check counts every item in flags, not only pictures: with six items of any kind, the
        // picture is refused.
        if (flags.size() > 5) {
            ToastTools.showToastCenter(getContext(), "不能超过五张图哦");
            return;
        }
        String text = "";
        if (currentViewIndex > -1 && currentViewIndex <= flags.size() - 1) {
            text = map.get(flags.get(currentViewIndex)).getIndexText();
        } else {
            LogTools.H("当前焦点不对应：" + currentViewIndex);
        }
        ContentEditorItemImage itemView = (ContentEditorItemImage) inflate(getContext(), R.layout.content_editor_item_img, null);
        itemView.addImg(path, text);
        itemView.setOnFocusListener(this);
        linearLayout.addView(itemView, ++currentViewIndex);
        String key = path + System.currentTimeMillis();
        itemView.setFlag(key);
        flags.add(currentViewIndex, key);
        map.put(key, itemView);
        itemView.setFocus();
        LogTools.H("当前焦点：" + currentViewIndex);
    }

    public void addItalic() {
        if (currentViewIndex > -1 && currentViewIndex <= flags.size() - 1) {
            map.get(flags.get(currentViewIndex)).setItalic();
        }
    }

    /**
     * Sets a link on the focused item; the log line runs even when focus is invalid.
     */
    public void addLink(String title, String path) {
        if (currentViewIndex > -1 && currentViewIndex <= flags.size() - 1) {
            map.get(flags.get(currentViewIndex)).setLink(title, path);
        }
        LogTools.H("当前焦点：" + currentViewIndex);
    }

    public void addSmall() {
        if (currentViewIndex > -1 && currentViewIndex <= flags.size() - 1) {
            map.get(flags.get(currentViewIndex)).setSmall();
        }
    }

    public void doPreview() {
        if (currentViewIndex > -1 && currentViewIndex <= flags.size() - 1) {
            map.get(flags.get(currentViewIndex)).doPreview();
        }
    }

    /**
     * Collects the uploaded content of every item, in display order, and reports it through the
     * callback.
     */
    public void exportContent(OnExportContentCallback onExportContentCallback) {
        List<EditorContent> editorContents = new ArrayList<>();
        // Each key becomes its item again. concatMap starts the next item's export only after the
        // previous one completes, so results arrive in flags order.
        Observable.fromIterable(flags).map(new Function<String, View>() {
            @Override
            public View apply(String s) throws Exception {
                return (View) map.get(s);
            }
        }).concatMap(new Function<View, ObservableSource<EditorContent>>() {
            @Override
            public ObservableSource<EditorContent> apply(View view) throws Exception {
                // Both export callbacks emit one value and complete. A failure becomes an
                // EditorContent whose identify result is the message, so it travels on as data and
                // does not end the stream.
                return Observable.create(new ObservableOnSubscribe<EditorContent>() {
                    @Override
                    public void subscribe(ObservableEmitter<EditorContent> e) throws Exception {
                        ((ContentEditorItemImage) view).exportContent(new ContentEditorItem.ExportContentListener() {
                            @Override
                            public void onFail(String msg) {
                                EditorContent editorContent = new EditorContent();
                                editorContent.setIdentifyResult(msg);
                                e.onNext(editorContent);
                                e.onComplete();
                            }

                            @Override
                            public void onSuccess(EditorContent editorContent) {
                                e.onNext(editorContent);
                                e.onComplete();
                            }
                        });
                    }
                });
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(new Observer<EditorContent>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(EditorContent editorContent) {
                // An identify result of "0" marks success; any other value is the failure message.
                if (editorContent.getIdentifyResult().equals("0")) {
                    int type = editorContent.getType();
                    // A fresh EditorContent copies only the fields for its type: type 1 keeps the
                    // picture url and description, type 2 keeps the four book fields, and any
                    // other type keeps only type and content.
                    EditorContent _editorContent = new EditorContent();
                    _editorContent.setType(type);
                    _editorContent.setContent(editorContent.getContent());
                    if (type == 1) {
                        _editorContent.setImgUrl(editorContent.getImgUrl());
                        _editorContent.setImgDes(editorContent.getImgDes());
                    } else if (type == 2) {
                        _editorContent.setBookId(editorContent.getBookId());
                        _editorContent.setBookName(editorContent.getBookName());
                        _editorContent.setBookAuthor(editorContent.getBookAuthor());
                        _editorContent.setBookIc(editorContent.getBookIc());
                    }
                    editorContents.add(_editorContent);
                    // onSuccess fires when the count reaches the number of items; with three
                    // items, it fires on the third success. A failed item is never added, so after
                    // any failure the count cannot reach flags.size(), and onError is called once
                    // per failed item instead.
                    if (editorContents.size() == flags.size()) {
                        onExportContentCallback.onSuccess(editorContents);
                    }
                } else {
                    onExportContentCallback.onError(new Exception(editorContent.getIdentifyResult()));
                }
            }

            @Override
            public void onError(Throwable e) {
                onExportContentCallback.onError(e);
            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * Counts characters after trimming each item's text. Example: items "ab " and " c" give 2 + 1
     * = 3.
     */
    public int getContentSize() {
        int size = 0;
        for (String key : flags) {
            View view = map.get(key);
            if (view instanceof EditText) {
                size += ((EditText) view).getText().toString().trim().length();
            } else {
                size += ((ContentEditorItem) view).getText().trim().length();
            }
        }
        return size;
    }

    /**
     * Counts the items that report an image; map order does not matter for a count.
     */
    public int getImageSize() {
        int imgCount = 0;
        for (Map.Entry<String, ContentEditorItem> itemEntry : map.entrySet()) {
            if (itemEntry.getValue().hasImage()) {
                ++imgCount;
            }
        }
        return imgCount;
    }

    /**
     * Builds a list like exportContent's from each item's local content, in display order, with no
     * callback to wait for, and returns it as JSON.
     */
    public String getLocalContent() {
        List<EditorContent> editorContents = new ArrayList<>();
        for (String key : flags) {
            View view = map.get(key);
            EditorContent editorContent = new EditorContent();
            editorContent = ((ContentEditorItemImage) view).getLocalContent();
            editorContents.add(editorContent);
        }
        return JsonTools.toJson(editorContents);
    }

    public void initTheme() {
        for (String key : flags) {
            ContentEditorItem camerEditorItem = map.get(key);
            camerEditorItem.initTheme();
        }
    }

    /**
     * Called by an item being deleted, with its key and any text it still held. The first item
     * (index 0) and unknown keys (index -1) are never removed.
     */
    @Override
    public void onDel(String flag, String content) {
        int index = flags.indexOf(flag);
        if (index > 0) {
            // Leftover text goes to the previous item's addText, and that item then takes focus.
            if (StringTools.isNotEmpty(content)) {
                String _flag = flags.get(index - 1);
                if (index - 1 > -1) {
                    View _view = map.get(_flag);
                    ((ContentEditorItem) _view).addText(content);
                    ((ContentEditorItem) _view).setFocus();
                } else {
                    LogTools.H("找不到上一个item view");
                    return;
                }
            } else {
                // When no text moves, a focus on or after the removed item shifts back one place
                // so it still points at a live item. For example, removing index 2 while focus is
                // 3 makes focus 2.
                if (currentViewIndex >= index) {
                    --currentViewIndex;
                }
            }
            // The key, the lookup entry and the layout child are removed at the same index, so the
            // three stay aligned.
            flags.remove(flag);
            map.remove(flag);
            linearLayout.removeViewAt(index);
        }
        LogTools.H("当前焦点：" + currentViewIndex);
    }

    /**
     * Registers the layout's own first item under a time-based key. currentViewIndex starts at 0,
     * which already points at this item.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        linearLayout = (LinearLayout) findViewById(R.id.content_editor_content);
        ContentEditorItemImage editorItem = (ContentEditorItemImage) findViewById(R.id.content_editor_item_first);
        editorItem.setOnFocusListener(this);
        editorItem.setHint(hint);
        String flag = System.currentTimeMillis() + "";
        editorItem.setFlag(flag);
        this.flags.add(flag);
        this.map.put(flag, editorItem);
    }

    /**
     * Items report focus by key; an unknown key gives -1, which turns the style actions into
     * no-ops.
     */
    @Override
    public void onFocus(String flag) {
        currentViewIndex = flags.indexOf(flag);
        LogTools.H("当前焦点：" + currentViewIndex);
    }

    /**
     * Moves focus to the last item, or to -1 when there are no items.
     */
    public void resetFocus() {
        currentViewIndex = flags.size() - 1;
        LogTools.H("当前焦点：" + currentViewIndex);
    }

    /**
     * Replaces every item, including the layout's first one. Focus ends on the last item. An empty
     * list leaves no items and no focus (-1).
     */
    public void setContent(List<EditorContent> contents) {
        this.flags.clear();
        this.map.clear();
        this.linearLayout.removeAllViews();
        currentViewIndex = -1;
        for (int i = 0; i < contents.size(); ++i) {
            EditorContent editorContent = contents.get(i);
            ContentEditorItemImage itemView = (ContentEditorItemImage) inflate(getContext(), R.layout.content_editor_item_img, null);
            itemView.addContent(editorContent);
            itemView.setOnFocusListener(this);
            linearLayout.addView(itemView, i);
            // The long time and i are added as numbers before the result becomes a string, so with
            // a time of 1000 the keys are "1000", "1001" and "1002", distinct within one call.
            String key = System.currentTimeMillis() + i + "";
            itemView.setFlag(key);
            flags.add(key);
            map.put(key, itemView);
            currentViewIndex = i;
        }
        LogTools.H("当前焦点：" + currentViewIndex);
    }

    /**
     * The hint is stored and, when at least one item exists, shown on the first one.
     */
    public void setHint(String hint) {
        this.hint = hint;
        if (map.size() > 0) {
            map.get(flags.get(0)).setHint(hint);
        }
    }

    /**
     * Receives the result of exportContent, and is called on the main thread.
     */
    public interface OnExportContentCallback {
        void onError(Throwable throwable);

        void onSuccess(List<EditorContent> editorContents);
    }
}
