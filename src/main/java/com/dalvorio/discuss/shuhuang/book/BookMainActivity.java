/*
 * Shows one book's cover, title, author and intro from route extras, then loads up to 20 short
 * reviews matched by the book's name and author. appendComm merges each server answer into the
 * data list that CommentAdapter renders, and the adapter is refreshed after every answer. The
 * write button and the jumpComm flag both open the review editor through
 * DiscussHelper.addSubShuPing with the same name, author and cover.
 */
package com.dalvorio.discuss.shuhuang.book;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.facade.annotation.Autowired;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.dalvorio.WB.SwipeBaseHeaderActivity;
import com.dalvorio.baseapplication.been.seekbook.Comments;
import com.dalvorio.baseapplication.http.MRManager;
import com.dalvorio.baseapplication.http.body.BaseRequest;
import com.dalvorio.discuss.DiscussHelper;
import com.dalvorio.discuss.R;
import com.dalvorio.discuss.shuhuang.CommentAdapter;
import com.dalvorio.discuss.shuhuang.FullyLinearLayoutManager;
import com.dalvorio.discuss.weight.HeaderModeStyleThree;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.functions.Consumer;

/**
 * 书籍页：封面、书名、作者、简介和这本书的短评，可写短评（jumpComm 时直接打开写短评）
 */
@Route(path = "/discuss/BookMainActivity")
public class BookMainActivity extends SwipeBaseHeaderActivity {
    @Autowired(name = "bookId")
    String bookId;
    @Autowired(name = "name")
    String name;
    @Autowired(name = "author")
    String author;
    @Autowired(name = "pic")
    String pic;
    @Autowired(name = "intro")
    String intro;
    @Autowired(name = "jumpComm")
    boolean jumpComm;
    /**
     * Owned by this activity and handed once to CommentAdapter; it is only ever appended to, so
     * the adapter keeps seeing the same list instance.
     */
    private final List<Comments> data = new ArrayList<>();
    private CommentAdapter adapter;

    /**
     * 把新取到的评论接在列表后，已有的（同一 commId）不重复加入
     */
    public static void appendComm(List<Comments> data, List<Comments> more) {
        // Each incoming item is checked against data as data grows, so duplicates inside more are
        // dropped too: more = [A, B, A] onto an empty list gives [A, B].
        for (Comments c : more) {
            boolean has = false;
            for (Comments old : data)
                if (old.getCommId() != null && old.getCommId().equals(c.getCommId())) {
                    has = true;
                    break;
                }
            if (!has) data.add(c);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_main);
        ((HeaderModeStyleThree) findViewById(R.id.header1)).init(name == null ? "" : name, new HeaderModeStyleThree.HeaderModeStyleThreeListener() {
            @Override
            public void onOption(int option) {
                if (option == HeaderModeStyleThree.BACK) finish();
            }
        });
        ((SimpleDraweeView) findViewById(R.id.book_main_pic)).setImageURI(pic);
        ((TextView) findViewById(R.id.book_main_name)).setText(name);
        ((TextView) findViewById(R.id.book_main_author)).setText(author);
        ((TextView) findViewById(R.id.book_main_intro)).setText(intro);
        findViewById(R.id.book_main_comm_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DiscussHelper.addSubShuPing(BookMainActivity.this, name, author, "", pic);
            }
        });
        adapter = new CommentAdapter(this, data);
        RecyclerView list = findViewById(R.id.my_recycler_view);
        list.setLayoutManager(new FullyLinearLayoutManager(this));
        list.setAdapter(adapter);
        // Queries by name and author, not bookId, at offset 0 for 20 items; no later pages are
        // requested here.
        MRManager.getInstance(this).queryCommsByBook(name, author, 0, 20).subscribe(new Consumer<BaseRequest<List<Comments>>>() {
            @Override
            public void accept(BaseRequest<List<Comments>> request) {
                if (request.getData() != null) appendComm(data, request.getData());
                // Runs even when getData() is null, in which case data is unchanged.
                adapter.notifyDataSetChanged();
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                throwable.printStackTrace();
            }
        });
        // Runs after the views, list and query are set up, so the book page is already built
        // beneath the editor it opens.
        if (jumpComm) DiscussHelper.addSubShuPing(this, name, author, "", pic);
    }
}
