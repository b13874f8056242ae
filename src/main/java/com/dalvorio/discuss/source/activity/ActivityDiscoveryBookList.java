/*
 * Shows a paged list of books for one discovery category, fetched through MoonEngine with the tag
 * and url from the intent. getData asks for the page held in page off the main thread and appends
 * each batch to AdapterDiscoveryChoice, chaining further requests while the list holds fewer than
 * 20 items. Later pages load when MyRecyclerView reports a scroll to the bottom, and tapping a
 * book opens it through TS.
 */
package com.dalvorio.discuss.source.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;

import com.dalvorio.WB.SwipeBaseHeaderActivity;
import com.dalvorio.discuss.R;
import com.dalvorio.discuss.TS;
import com.dalvorio.discuss.shuhuang.FullyLinearLayoutManager;
import com.dalvorio.discuss.source.adapter.AdapterDiscoveryChoice;
import com.dalvorio.discuss.weight.MyRecyclerView;
import com.dalvorio.discuss.DiscussHelper;
import com.dalvorio.source.MoonEngine;
import com.dalvorio.source.bean.SearchBook;
import com.dalvorio.discuss.tools.LogTools;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

public class ActivityDiscoveryBookList extends SwipeBaseHeaderActivity {
    View back, titleLayout;
    TextView tvTitle;
    ProgressBar progressBar;
    MyRecyclerView myRecyclerView;
    AdapterDiscoveryChoice adapterChoice;
    /**
     * Next page to request, starting at 1; getData passes the current value and advances it, and
     * empty or failed replies step it back so that page is asked for again.
     */
    int page = 1;

    String url, title, tag, name;
    /**
     * Each getData subscription is added here in onSubscribe so onDestroy can cancel them all.
     */
    private CompositeDisposable compositeDisposable;
    /**
     * Set while a request awaits its first batch or error; the bottom-scroll handler starts no new
     * request while it is true.
     */
    private boolean isLoading = false;
    View layout_2;

    private void getData() {
        isLoading = true;
        LogTools.H("getData = " + page);
        // Post-increment: with page 1 the engine is asked for page 1 and page becomes 2.
        MoonEngine.getInstance().getDiscoveryBookList(tag, url, page++)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<List<SearchBook>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        compositeDisposable.add(d);
                        progressBar.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onNext(List<SearchBook> searchBookBeans) {
                        isLoading = false;
                        adapterChoice.addData(searchBookBeans);
                        // Tops the list up while it holds fewer than 20 items: batches of 8 and 8
                        // trigger a third request, and at 24 items the chain stops. An empty batch
                        // also stops it, or an exhausted category would be requested forever.
                        if (adapterChoice.getItemCount() < 20 && searchBookBeans.size() > 0) getData();
                        if (searchBookBeans.size() == 0) {
                            // Undoes the increment, so after an empty page 3 the next bottom
                            // scroll asks for page 3 again.
                            page--;
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        isLoading = false;
                        // Same rollback on failure, so the failed page is retried on the next
                        // bottom scroll.
                        page--;
                        LogTools.H(e.getMessage());
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onComplete() {
                        progressBar.setVisibility(View.GONE);
                    }
                });
    }

    private void initData() {
        // Must exist before getData, whose onSubscribe adds to it at once.
        compositeDisposable = new CompositeDisposable();
        url = getIntent().getStringExtra("url");
        title = getIntent().getStringExtra("title");
        tag = getIntent().getStringExtra("tag");
        name = getIntent().getStringExtra("name");

        tvTitle.setText(name + "-" + title);
        getData();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setStatusBar(DiscussHelper.getStatusBarBackColor(), false);
        setContentView(R.layout.activity_find_book_list);
        layout_2 = findViewById(R.id.layout);
        back = findViewById(R.id.back);
        tvTitle = findViewById(R.id.title);
        progressBar = findViewById(R.id.ProgressBar);
        myRecyclerView = findViewById(R.id.MyRecyclerView);
        titleLayout = findViewById(R.id.title_layout);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        myRecyclerView.setNestedScrollingEnabled(false);
        myRecyclerView.setItemAnimator(new DefaultItemAnimator());
        final FullyLinearLayoutManager manager = new FullyLinearLayoutManager(this);
        myRecyclerView.setLayoutManager(manager);
        adapterChoice = new AdapterDiscoveryChoice(this);
        myRecyclerView.setAdapter(adapterChoice);
        myRecyclerView.registerOnScrollViewScrollToBottom(new MyRecyclerView.OnScrollBottomListener() {
            @Override
            public void srollToBottom() {
                if (!isLoading) getData();
            }
        });
        adapterChoice.setOnItemClickListener(new AdapterDiscoveryChoice.OnItemClickListener() {
            @Override
            public void onClick(SearchBook sBook) {
                TS.openBookInfo(ActivityDiscoveryBookList.this, sBook);
            }
        });

        titleLayout.setBackgroundColor(DiscussHelper.getStatusBarBackColor());
        layout_2.setBackgroundColor(DiscussHelper.getItemBackColor());

        // Runs last because it writes tvTitle and its request uses progressBar and adapterChoice,
        // all bound above.
        initData();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels pending requests so their callbacks no longer touch this screen's views or
        // adapter.
        compositeDisposable.dispose();
    }
}
