/*
 * Loads one book from the JSON "data" extra, shows its name, author and current appraisal, and
 * sends the edited appraisal with MRManager.editBookListInfo. onCreate must have parsed the book
 * before onClick can save it. The ok view is hidden while the request is in flight and shown again
 * on any failure, so a second request only starts after the first one fails. Only an error code of
 * 0 ends the screen with a result; everything else keeps it open with a toast.
 */
package com.dalvorio.discuss.shuhuang.shudan.creat;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.dalvorio.baseapplication.BaseActivity;
import com.dalvorio.baseapplication.been.seekbook.BookListInfo;
import com.dalvorio.baseapplication.http.MRManager;
import com.dalvorio.baseapplication.http.body.BaseRequest;
import com.dalvorio.baseapplication.tools.ToastTools;
import com.dalvorio.discuss.R;
import com.dalvorio.discuss.tools.StringTools;
import com.google.gson.Gson;

import io.reactivex.functions.Consumer;

/**
 * Dialog-style screen for one book of a list: its appraisal is written and saved; a new book (action 300,
 * no infoId yet) is added to the list with it. The book arrives as JSON in "data"; on success the screen
 * returns result code 1002 with the appraisal in "content".
 */
@Route(path = "/discuss/BookListEditDialogActivityDiscuss")
public class BookListEditDialogActivityDiscuss extends BaseActivity {
    private EditText content;
    private View ok;
    private BookListInfo book;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.book_list_edit_intro_dialog_main);
        content = findViewById(R.id.book_list_edit_book_intro);
        ok = findViewById(R.id.book_list_creat_ok);
        String data = getIntent().getStringExtra("data");
        // A missing or empty extra closes the screen at once; the return keeps the Gson parse and
        // view filling below from running, so book stays null.
        if (StringTools.isEmpty(data)) {
            ToastTools.showToast(this, "无法编辑");
            finish();
            return;
        }
        // The whole book object is rebuilt from the extra, so fields the screen never shows are
        // sent back unchanged in the edit request.
        book = new Gson().fromJson(data, BookListInfo.class);
        ((TextView) findViewById(R.id.book_list_edit_content_tag)).setText(book.getBookName() + " - " + book.getBookAuthor());
        content.setText(book.getBookAppraise());
    }

    /**
     * Dispatches on the clicked view's id: cancel closes with no result set, and ok starts the
     * save; any other id does nothing.
     */
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.book_list_creat_cancel) {
            finish();
        } else if (id == R.id.book_list_creat_ok) {
            // Hiding ok stops further taps while the request runs; both failure paths below make
            // it visible again.
            ok.setVisibility(View.GONE);
            // The edited text goes into the book before the call, so the request carries it and
            // the success path can read it back from the same object.
            book.setBookAppraise(content.getText().toString());
            MRManager.getInstance(this).editBookListInfo(book).subscribe(new Consumer<BaseRequest>() {
                @Override
                public void accept(BaseRequest result) throws Exception {
                    // An error code of 0 is the only success; any other code shows the server's
                    // own message.
                    if (result.getErrorCode() == 0) {
                        // The caller gets code 1002 and the saved appraisal text under "content".
                        setResult(1002, new Intent().putExtra("content", book.getBookAppraise()));
                        finish();
                    } else {
                        ok.setVisibility(View.VISIBLE);
                        ToastTools.showToastCenter(BookListEditDialogActivityDiscuss.this, result.getErrorMsg());
                    }
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) throws Exception {
                    // A thrown error, such as a failed connection, gets a fixed busy message
                    // rather than the server's text.
                    ok.setVisibility(View.VISIBLE);
                    ToastTools.showToastCenter(BookListEditDialogActivityDiscuss.this, "服务器繁忙，请稍后重试！");
                }
            });
        }
    }
}
