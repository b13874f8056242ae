/*
 * Requires a signed-in account, then shows a form for a name and an intro. onClick handles both
 * buttons: cancel closes the screen, and anything else validates the name, disables the pressed
 * view and posts the new list through MRManager. On success it opens BookListUpdateActivity with
 * the server's returned list as JSON and closes; any failure re-enables the view and shows a
 * toast.
 */
package com.dalvorio.discuss.shuhuang.shudan.creat;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import androidx.annotation.Nullable;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.alibaba.android.arouter.launcher.ARouter;
import com.dalvorio.baseapplication.BaseActivity;
import com.dalvorio.baseapplication.been.account.UserInfo;
import com.dalvorio.baseapplication.been.seekbook.BookList;
import com.dalvorio.baseapplication.http.MRManager;
import com.dalvorio.baseapplication.http.body.BaseRequest;
import com.dalvorio.baseapplication.login.AccountData;
import com.dalvorio.baseapplication.tools.ToastTools;
import com.dalvorio.discuss.R;
import com.dalvorio.discuss.tools.JsonTools;
import com.dalvorio.discuss.tools.StringTools;

import io.reactivex.functions.Consumer;

/**
 * Creates a book list (the route the callers name "/discuss/LoginActivity"): its name and intro are sent
 * as BookList.toMap gives them, then the new list opens for editing, where its books are added.
 */
@Route(path = "/discuss/LoginActivity")
public class BookListCreatActivity extends BaseActivity {
    private EditText name;
    private EditText intro;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a loaded account it routes to the login screen and returns before the layout is
        // set, so name and intro stay null.
        if (!AccountData.isLoaded()) {
            ARouter.getInstance().build("/base/LoginActivity").navigation();
            finish();
            return;
        }
        // requestWindowFeature has to run before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.book_list_creat_main);
        name = findViewById(R.id.book_list_creat_name);
        intro = findViewById(R.id.book_list_edit_book_intro);
    }

    /**
     * Any view whose id is not the cancel button is treated as the submit button.
     */
    public void onClick(View view) {
        if (view.getId() == R.id.book_list_creat_cancel) {
            finish();
            return;
        }
        // The name must be non-empty after trimming, so "  " is rejected; the intro may be empty
        // and is sent untrimmed.
        if (StringTools.isEmpty(name.getText().toString().trim())) {
            ToastTools.showToastCenter(this, "请输入书单名称");
            return;
        }
        // Stays disabled until the request answers, so a second tap cannot send the same list
        // twice.
        view.setEnabled(false);
        UserInfo me = AccountData.getInstance().getmUserInfo();
        BookList bookList = new BookList();
        bookList.setListName(name.getText().toString().trim());
        bookList.setListIntro(intro.getText().toString());
        bookList.setUserId(me.getId());
        bookList.setUserName(me.getPetName());
        MRManager.getInstance(this).addBookList(bookList).subscribe(new Consumer<BaseRequest<BookList>>() {
            @Override
            public void accept(BaseRequest<BookList> result) throws Exception {
                if (result.getErrorCode() == 0) {
                    // Passes the BookList the server returned rather than the local one, so the
                    // editor works on the server's copy.
                    ARouter.getInstance().build("/discuss/BookListUpdateActivity").withString("data", JsonTools.toJson(result.getData())).navigation();
                    finish();
                } else {
                    view.setEnabled(true);
                    ToastTools.showToastCenter(BookListCreatActivity.this, result.getErrorMsg());
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                // A network or parse error shows a generic busy message rather than any server
                // error text.
                view.setEnabled(true);
                ToastTools.showToastCenter(BookListCreatActivity.this, "服务器繁忙，请稍后重试！");
            }
        });
    }
}
