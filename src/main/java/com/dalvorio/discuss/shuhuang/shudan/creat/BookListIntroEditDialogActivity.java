/*
 * Dialog-sized screen that edits the intro of one book list. The list arrives as Gson JSON in the
 * "data" extra, and the screen closes at once if the extra is empty. A counter tracks the text
 * length against 500. Confirming checks for at least 20 non-blank-trimmed characters, then sends
 * editBookListIntro with the list id. On success the new text is returned under "content" with
 * result code 1005; on failure the button comes back.
 */
package com.dalvorio.discuss.shuhuang.shudan.creat;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.dalvorio.baseapplication.BaseActivity;
import com.dalvorio.baseapplication.been.seekbook.BookList;
import com.dalvorio.baseapplication.http.MRManager;
import com.dalvorio.baseapplication.http.body.BaseRequest;
import com.dalvorio.baseapplication.tools.ToastTools;
import com.dalvorio.discuss.DiscussHelper;
import com.dalvorio.discuss.R;
import com.dalvorio.discuss.tools.StringTools;
import com.google.gson.Gson;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

@Route(path = "/discuss/BookListIntroEditDialogActivity")
public class BookListIntroEditDialogActivity extends BaseActivity {

    private View rootLayout;
    private EditText content;
    private TextView tag;
    private View ok;
    private ProgressBar progressBar;
    /**
     * Parsed in initData; onClick reads its list id, so it must be set before a submit.
     */
    private BookList bookListInfo;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.book_list_edit_intro_dialog_main);
        Display d = getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams p = getWindow().getAttributes();
        // The window is made 90% of the display width; e.g. a 1080-pixel-wide display gives 972.
        p.width = (int) (d.getWidth() * 0.9);
        getWindow().setAttributes(p);
        // initView must come first, since initData writes into the editor and counter it looks up.
        initView();
        initData();
    }

    private boolean isOk() {
        // Both checks use the trimmed text, so whitespace-only input gets the first message. Input
        // such as "  abc  " trims to 3 characters and gets the 20-character message.
        if (content.getText().toString().trim().length() < 1) {
            ToastTools.showToastCenter(this, "请输入简介");
            return false;
        }
        if (content.getText().toString().trim().length() < 20) {
            ToastTools.showToastCenter(this, "书单简介不能少于20个字");
            return false;
        }
        return true;
    }

    protected void initData() {
        String data = getIntent().getStringExtra("data");
        if (StringTools.isNotEmpty(data)) {
            bookListInfo = new Gson().fromJson(data, BookList.class);
            content.setText(bookListInfo.getListIntro());
            // The counter uses the untrimmed length, and the 500 shown here is not checked by
            // isOk.
            tag.setText(content.getText().toString().length() + "/500");
        } else {
            ToastTools.showToast(this, "无法编辑");
            finish();
        }
    }

    protected void initView() {
        rootLayout = findViewById(R.id.book_list_edit_layout);
        content = (EditText) findViewById(R.id.book_list_edit_book_intro);
        tag = (TextView) findViewById(R.id.book_list_edit_content_tag);
        ok = findViewById(R.id.book_list_creat_ok);
        progressBar = (ProgressBar) findViewById(R.id.book_list_creat_progress);
        content.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Recomputed on every edit, so the counter follows typing and pasting.
                tag.setText(content.getText().toString().length() + "/500");
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        if (DiscussHelper.night) {
            content.setBackground(getDrawable(R.drawable.book_edit_text_back_night));
            rootLayout.setBackground(getDrawable(R.drawable.book_edit_back_night));
        } else {
            content.setBackground(getDrawable(R.drawable.book_edit_back));
            rootLayout.setBackground(getDrawable(R.drawable.book_edit_back));
        }
        content.setTextColor(DiscussHelper.getItemTextColor());
        content.setHintTextColor(DiscussHelper.getItemSubTextColor());
    }


    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.book_list_creat_cancel) {
            finish();
        } else if (id == R.id.book_list_creat_ok) {
            if (!isOk()) {
                return;
            }
            // Hiding the confirm button while the request runs prevents a second submit.
            ok.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);

            // The untrimmed text is what gets saved and returned.
            String intro = content.getText().toString();
            // The local copy is updated before the server answers and is not rolled back on error.
            bookListInfo.setListIntro(intro);
            MRManager.getInstance(this).editBookListIntro(bookListInfo.getListId(), intro)
                    .subscribe(new Observer<BaseRequest>() {
                        @Override
                        public void onSubscribe(Disposable d) {

                        }

                        @Override
                        public void onNext(BaseRequest result) {
                            Intent intent = new Intent();
                            intent.putExtra("content", intro);
                            // The caller receives only "content" with code 1005; no other extras
                            // are set.
                            setResult(1005, intent);
                            finish();
                        }

                        @Override
                        public void onError(Throwable e) {
                            // Restoring the button lets the user retry with the same text.
                            ok.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                            ToastTools.showToastCenter(BookListIntroEditDialogActivity.this, "服务器繁忙，请稍后重试！");
                        }

                        @Override
                        public void onComplete() {

                        }
                    });
        }
    }
}
