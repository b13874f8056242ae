package com.dalvorio.discuss.shuhuang.shudan.creat;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.dalvorio.baseapplication.BaseActivity;
import com.dalvorio.discuss.DiscussHelper;

/**
 * Chooses books for a book list (action 3) through the shelf's book picker. The chosen books go back
 * under "book", each as the picker gives it: name, author and two more fields joined by "#@1#".
 */
@Route(path = "/discuss/BookListChooseBookActivity")
public class BookListChooseBookActivity extends BaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DiscussHelper.selectBooksFromShelf(this, getIntent().getIntExtra("action", 3));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && data != null)
            setResult(RESULT_OK, new Intent().putStringArrayListExtra("book", data.getStringArrayListExtra("selectedBooks")));
        finish();
    }
}
