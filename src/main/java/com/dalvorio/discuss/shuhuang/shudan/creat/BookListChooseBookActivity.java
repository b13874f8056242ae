/*
 * Has no layout of its own: onCreate only starts the shelf picker, and onActivityResult turns the
 * picker's answer into a result, events or a new editor screen. It then finishes whether or not
 * anything was picked.
 */
package com.dalvorio.discuss.shuhuang.shudan.creat;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.alibaba.android.arouter.launcher.ARouter;
import com.dalvorio.baseapplication.BaseActivity;
import com.dalvorio.baseapplication.been.Book;
import com.dalvorio.baseapplication.been.seekbook.DiscussUpload;
import com.dalvorio.baseapplication.config.Const;
import com.dalvorio.baseapplication.event.CommentAddBookEvent;
import com.dalvorio.discuss.DiscussHelper;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;

/**
 * Chooses books through the shelf's book picker, each given as name, author and two more fields joined
 * by "#@1#". Action 3 (a book list) gets them back under "book"; action 8 (an editor) gets each as a
 * CommentAddBookEvent; action 4 opens the review editor for the first.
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
        // A cancelled or empty answer leaves books null, so no result, event or navigation happens
        // and the screen just finishes.
        ArrayList<String> books = resultCode == RESULT_OK && data != null ? data.getStringArrayListExtra("selectedBooks") : null;
        // Read again from the launching intent, with the same default of 3 as in onCreate.
        int action = getIntent().getIntExtra("action", 3);
        // Set before finish(), so the caller receives the picked entries unchanged under "book".
        if (books != null && action == 3)
            setResult(RESULT_OK, new Intent().putStringArrayListExtra("book", books));
        for (int i = 0; books != null && i < books.size(); i++) {
            // book[0] is used as the name and book[1] as the author.
            String[] book = books.get(i).split(Const.SPLIT_TAG);
            if (action == 8) {
                JsonObject chosen = new JsonObject();
                chosen.addProperty("bookName", book[0]);
                chosen.addProperty("author", book[1]);
                // The Book is built through Gson from a two-property object, so only the name and
                // author come from the choice; one event is posted for each chosen book.
                EventBus.getDefault().post(new CommentAddBookEvent(new Gson().fromJson(chosen, Book.class)));
            } else if (action == 4 && i == 0) {
                DiscussUpload review = new DiscussUpload();
                review.setBookNme(book[0]);
                review.setBookAuthor(book[1]);
                ARouter.getInstance().build("/discuss/ShuPinCreatActivity").withString("json", new Gson().toJson(review)).withInt("action", 4).navigation();
            }
        }
        finish();
    }
}
