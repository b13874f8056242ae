/*
 * Lets the user view and edit one field of a BookSource in an inflated row that holds a label
 * TextView and an EditText. addData selects the field by index, from 0 for the source URL through
 * 28 for the discovery URL. initData then shows that field's label and either its current value or
 * a hint. The row registers itself as the EditText's TextWatcher, and each non-blank edit to a
 * known index is copied back into the same BookSource object, so the caller sees the change
 * without a separate save. The index numbers in initData and onTextChanged must stay in step,
 * since both switch on them.
 */
package com.dalvorio.discuss.source.source;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.dalvorio.discuss.R;
import com.dalvorio.source.bean.BookSource;

public class SourceEditorItemLayout extends LinearLayout implements TextWatcher {
    TextView textView;
    EditText editText;
    /**
     * Selects which BookSource field this row shows and writes; it is read again on every text
     * change, not only when data is bound.
     */
    int index;
    /**
     * Shared with the caller; edits change this object directly.
     */
    BookSource bookSource;

    /**
     * Each constructor only delegates to LinearLayout. The child views are looked up later in
     * onFinishInflate, so the row works only when inflated from a layout that contains tv_name and
     * et_input.
     */
    public SourceEditorItemLayout(Context context) {
        super(context);

    }

    public SourceEditorItemLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

    }

    public SourceEditorItemLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

    }

    public SourceEditorItemLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

    }

    /**
     * Needs textView, editText and bookSource to be set, so it runs only from addData after
     * inflation. name and tv_why start as the label and hint used for the source name, and each
     * case overrides them. Cases 1 and 2 keep the default hint.
     */
    private void initData() {
        String value = null;
        String name = "书源名称";
        String tv_why = "必填（中文/英文）";
        switch (index) {
            // Cases 0 and 3 share one hint for URL fields, and cases 4 through 28 all share
            // another common hint.
            case 0:
                value = bookSource.getBookSourceUrl();
                name = "书源URL";
                tv_why = "必填（http://）";
                break;
            case 1:
                value = bookSource.getBookSourceName();
                name = "书源名称";
                break;
            case 2:
                value = bookSource.getBookSourceGroup();
                name = "书源分组";
                break;
            case 3:
                value = bookSource.getRuleSearchUrl();
                name = "搜索地址URL";
                tv_why = "必填（http://）";
                break;
            case 4:
                value = bookSource.getRuleSearchList();
                name = "搜索列表规则";
                tv_why = "参考规则说明";
                break;
            case 5:
                value = bookSource.getRuleSearchName();
                name = "搜索书名规则";
                tv_why = "参考规则说明";
                break;
            case 6:
                value = bookSource.getRuleSearchAuthor();
                name = "搜索作者规则";
                tv_why = "参考规则说明";
                break;
            case 7:
                value = bookSource.getRuleSearchKind();
                name = "搜索分类规则";
                tv_why = "参考规则说明";
                break;
            case 8:
                value = bookSource.getRuleSearchLastChapter();
                name = "搜索最新章节规则";
                tv_why = "参考规则说明";
                break;
            case 9:
                value = bookSource.getRuleSearchIntroduce();
                name = "搜索简介规则";
                tv_why = "参考规则说明";
                break;
            case 10:
                value = bookSource.getRuleSearchCoverUrl();
                name = "搜索封面规则";
                tv_why = "参考规则说明";
                break;
            case 11:
                value = bookSource.getRuleSearchNoteUrl();
                name = "搜索书籍URL规则";
                tv_why = "参考规则说明";
                break;
            case 12:
                value = bookSource.getRuleBookUrlPattern();
                name = "书籍详情URL正则";
                tv_why = "参考规则说明";
                break;
                case 13:
                    value = bookSource.getRuleBookInfoInit();
                    name = "书籍详情预处理规则";
                    tv_why = "参考规则说明";
                    break;
            case 14:
                value = bookSource.getRuleBookName();
                name = "书名规则";
                tv_why = "参考规则说明";
                break;
            case 15:
                value = bookSource.getRuleBookAuthor();
                name = "作者规则";
                tv_why = "参考规则说明";
                break;
            case 16:
                value = bookSource.getRuleCoverUrl();
                name = "封面规则";
                tv_why = "参考规则说明";
                break;
            case 17:
                value = bookSource.getRuleIntroduce();
                name = "简介规则";
                tv_why = "参考规则说明";
                break;
            case 18:
                value = bookSource.getRuleBookKind();
                name = "分类规则";
                tv_why = "参考规则说明";
                break;
            case 19:
                value = bookSource.getRuleBookLastChapter();
                name = "最新章节规则";
                tv_why = "参考规则说明";
                break;
            case 20:
                value = bookSource.getRuleChapterUrl();
                name = "目录URL规则";
                tv_why = "参考规则说明";
                break;
            case 21:
                value = bookSource.getRuleChapterUrlNext();
                name = "目录下一页规则";
                tv_why = "参考规则说明";
                break;
            case 22:
                value = bookSource.getRuleChapterList();
                name = "目录列表规则";
                tv_why = "参考规则说明";
                break;
            case 23:
                value = bookSource.getRuleChapterName();
                name = "目录名称规则";
                tv_why = "参考规则说明";
                break;
            case 24:
                value = bookSource.getRuleContentUrl();
                name = "章节URL规则";
                tv_why = "参考规则说明";
                break;
            case 25:
                value = bookSource.getRuleContentUrlNext();
                name = "正文下一页URL规则";
                tv_why = "参考规则说明";
                break;
            case 26:
                value = bookSource.getRuleBookContent();
                name = "正文规则";
                tv_why = "参考规则说明";
                break;
            case 27:
                value = bookSource.getHttpUserAgent();
                name = "HttpUserAgent";
                tv_why = "参考规则说明";
                break;
            case 28:
                value = bookSource.getRuleFindUrl();
                name = "发现地址";
                tv_why = "参考规则说明";
                break;
            // An index outside 0 to 28 keeps the default label and shows an empty field with the
            // common hint. Edits to that field are never stored, because onTextChanged has no
            // default case.
            default:
                value = "";
                tv_why = "参考规则说明";
                break;
        }

        textView.setText(name);
        // A null or empty value shows only the hint. A non-empty value goes through setText, which
        // fires onTextChanged and writes the same string back to the field, so index and
        // bookSource must already be set, as addData does.
        if (isEmpty(value))
            editText.setHint(tv_why);
        else editText.setText(value);
    }

    /**
     * Both null and "" count as empty; whitespace is not trimmed here.
     */
    private boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /**
     * Both assignments must come before initData, because initData and the text watcher both read
     * them.
     */
    public void addData(int i, BookSource bookSource) {
        this.bookSource = bookSource;
        this.index = i;
        initData();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        textView = findViewById(R.id.tv_name);
        editText = findViewById(R.id.et_input);
        editText.addTextChangedListener(this);
    }


    /**
     * Only onTextChanged does work; this callback and afterTextChanged are required by TextWatcher
     * and are left empty.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Blank or whitespace-only text is ignored, so clearing a field leaves its previous value
        // on the BookSource. Non-blank text is stored untrimmed, so " a " is stored as " a ".
        if (isEmpty(s.toString().trim()))
            return;
        // Each case writes the same field that initData reads for that index; for example, 12
        // reads and writes the book URL pattern rule.
        switch (index) {
            case 0:
                bookSource.setBookSourceUrl(s.toString());
                break;
            case 1:
                bookSource.setBookSourceName(s.toString());
                break;
            case 2:
                bookSource.setBookSourceGroup(s.toString());
                break;
            case 3:
                bookSource.setRuleSearchUrl(s.toString());
                break;
            case 4:
                bookSource.setRuleSearchList(s.toString());
                break;
            case 5:
                bookSource.setRuleSearchName(s.toString());
                break;
            case 6:
                bookSource.setRuleSearchAuthor(s.toString());
                break;
            case 7:
                bookSource.setRuleSearchKind(s.toString());
                break;
            case 8:
                bookSource.setRuleSearchLastChapter(s.toString());
                break;
            case 9:
                bookSource.setRuleSearchIntroduce(s.toString());
                break;
            case 10:
                bookSource.setRuleSearchCoverUrl(s.toString());
                break;
            case 11:
                bookSource.setRuleSearchNoteUrl(s.toString());
                break;
            case 12:
                bookSource.setRuleBookUrlPattern(s.toString());
                break;
            case 13:
                bookSource.setRuleBookInfoInit(s.toString());
                break;
            case 14:
                bookSource.setRuleBookName(s.toString());
                break;
            case 15:
                bookSource.setRuleBookAuthor(s.toString());
                break;
            case 16:
                bookSource.setRuleCoverUrl(s.toString());
                break;
            case 17:
                bookSource.setRuleIntroduce(s.toString());
                break;
            case 18:
                bookSource.setRuleBookKind(s.toString());
                break;
            case 19:
                bookSource.setRuleBookLastChapter(s.toString());
                break;
            case 20:
                bookSource.setRuleChapterUrl(s.toString());
                break;
            case 21:
                bookSource.setRuleChapterUrlNext(s.toString());
                break;
            case 22:
                bookSource.setRuleChapterList(s.toString());
                break;
            case 23:
                bookSource.setRuleChapterName(s.toString());
                break;
            case 24:
                bookSource.setRuleContentUrl(s.toString());
                break;
            case 25:
                bookSource.setRuleContentUrlNext(s.toString());
                break;
            case 26:
                bookSource.setRuleBookContent(s.toString());
                break;
            case 27:
                bookSource.setHttpUserAgent(s.toString());
                break;
            case 28:
                bookSource.setRuleFindUrl(s.toString());
                break;
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

}
