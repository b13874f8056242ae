/*
 * Lists books that carry one tag, 10 per page, and appends each page to the data list that
 * PaiHangMainAdapter shows. Pages are 0-based: onCreate asks for page 0,
 * EndlessRecyclerOnScrollListener asks for later ones as the list scrolls, and getData turns each
 * page into a server offset. A tapped book opens BookMainActivity, with its id, name, author,
 * cover and intro passed as route extras.
 */
package com.dalvorio.discuss.shuhuang.paihang;

import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.facade.annotation.Autowired;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.alibaba.android.arouter.launcher.ARouter;
import com.dalvorio.WB.SwipeBaseHeaderActivity;
import com.dalvorio.baseapplication.been.BookAndDiscuss;
import com.dalvorio.baseapplication.http.MRManager;
import com.dalvorio.baseapplication.http.body.BaseRequest;
import com.dalvorio.discuss.DiscussHelper;
import com.dalvorio.discuss.R;
import com.dalvorio.discuss.shuhuang.EndlessRecyclerOnScrollListener;
import com.dalvorio.discuss.weight.HeaderModeStyleThree;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.functions.Consumer;

/**
 * 标签页（DiscussHelper.openTagPage）：带这个标签的书，按热度每页 10 本，滚动时翻页；点书打开书籍页，同排行榜
 */
@Route(path = "/discuss/PaiHangActivity")
public class PaiHangActivity extends SwipeBaseHeaderActivity {
    @Autowired(name = "tag")
    String tag;
    /**
     * Shared with the adapter and grown only through DiscussHelper.addBooksToList.
     */
    private final List<BookAndDiscuss> data = new ArrayList<>();
    private PaiHangMainAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paihang);
        ((HeaderModeStyleThree) findViewById(R.id.header1)).init(tag == null ? "" : tag, new HeaderModeStyleThree.HeaderModeStyleThreeListener() {
            @Override
            public void onOption(int option) {
                if (option == HeaderModeStyleThree.BACK) finish();
            }
        });
        adapter = new PaiHangMainAdapter(this, data);
        adapter.setOnItemClickListener(new PaiHangMainAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                BookAndDiscuss b = data.get(position);
                ARouter.getInstance().build("/discuss/BookMainActivity").withString("bookId", b.getBookId()).withString("name", b.getBookName())
                        .withString("author", b.getBookAuthor()).withString("pic", b.getBookIcn()).withString("intro", b.getBookIntro()).navigation();
            }
        });
        RecyclerView list = findViewById(R.id.my_recycler_view);
        // The same manager instance is set on the list and passed to the scroll listener.
        LinearLayoutManager manager = new LinearLayoutManager(this);
        list.setLayoutManager(manager);
        list.setAdapter(adapter);
        list.addOnScrollListener(new EndlessRecyclerOnScrollListener(manager) {
            @Override
            public void onLoadMore(int currentPage) {
                getData(currentPage);
            }
        });
        getData(0);
    }

    private void getData(int page) {
        // The offset is page * 10: page 0 asks for items 0–9, page 2 for 20–29.
        MRManager.getInstance(this).queryBooksByTags(tag, page * 10, 10).subscribe(new Consumer<BaseRequest<List<BookAndDiscuss>>>() {
            @Override
            public void accept(BaseRequest<List<BookAndDiscuss>> request) {
                // Books are merged only on error code 0, but the refresh below runs in every case.
                if (request.getErrorCode() == 0) DiscussHelper.addBooksToList(data, request.getData());
                adapter.notifyDataSetChanged();
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                throwable.printStackTrace();
            }
        });
    }
}
