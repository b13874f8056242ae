/*
 * Shows a book's details and its chapter list for a book passed in as JSON under the extra "json".
 * initData turns the JSON into a bookshelf entry, fetches full book info on an IO thread and shows
 * it, then fetches the chapters and fills the adapter. The two fetches run one after the other in
 * a single RxJava chain, and bookShelfBean is replaced by the richer parsed entry between them.
 * Tapping a chapter opens the reader with the book, the chapter list and the chosen index.
 */
package com.dalvorio.discuss.source.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.alibaba.android.arouter.launcher.ARouter;
import com.dalvorio.baseapplication.tools.BigDataHolder;
import com.dalvorio.WB.SwipeBaseHeaderActivity;
import com.dalvorio.discuss.R;
import com.dalvorio.discuss.source.adapter.AdapterDetailChapter;
import com.dalvorio.discuss.DiscussHelper;
import com.dalvorio.source.MoonEngine;
import com.dalvorio.source.bean.BookChapter;
import com.dalvorio.source.bean.BookShelf;
import com.dalvorio.source.bean.SearchBook;
import com.dalvorio.source.utils.BookUtils;
import com.dalvorio.source.utils.JsonUtils;
import com.dalvorio.discuss.tools.LogTools;
import com.bumptech.glide.Glide;

import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

@Route(path = "/source/ActivityDetail")
public class ActivityDetail extends SwipeBaseHeaderActivity {
    ImageView pic;
    TextView name,author,source,intro;
    RecyclerView recyclerView;
    Button button;
    ProgressBar progressBar;
    AdapterDetailChapter chapterAdapter;

    /**
     * Starts as the entry converted from the intent JSON and is replaced by the fully parsed one
     * once book info arrives.
     */
    BookShelf bookShelfBean;
    /**
     * Null until the chapter request succeeds, and the reader screen receives it as is.
     */
    List<BookChapter> bookChapters;

    /**
     * Expects bookShelfBean to hold book info and must run on the main thread because it writes to
     * views.
     */
    private void initBookInfo(){

        name.setText(bookShelfBean.getBookInfoBean().getName());
        author.setText(bookShelfBean.getBookInfoBean().getAuthor());
        intro.setText(bookShelfBean.getBookInfoBean().getIntroduce());
        source.setText(bookShelfBean.getBookInfoBean().getBookSourceType());
        Glide.with(this).load(bookShelfBean.getBookInfoBean().getCoverUrl()).into(pic);
    }

    private void initChapter(){
        // An empty chapter result leaves the adapter unchanged.
        if (bookChapters.size()>0){
            chapterAdapter.addData(bookChapters);
        }
    }

    private void initData(){
        // A missing or empty extra, or JSON that does not parse, leaves bookShelfBean null, so
        // nothing loads and the progress bar is not shown.
        String json = getIntent().getStringExtra("json");

        if(json!=null&&!json.isEmpty()){
            SearchBook bookBean = JsonUtils.gsonToObject(json,SearchBook.class);
            if(bookBean!=null){
                bookShelfBean=BookUtils.getBookFromSearchBook(bookBean);
            }

        }
        if(bookShelfBean!=null) {
            progressBar.setVisibility(View.VISIBLE);
                //rx解析书的信息
                MoonEngine.getInstance().getBookInfo(bookShelfBean)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        //解析目录
                        .flatMap(new Function<BookShelf, ObservableSource<List<BookChapter>>>() {
                            @Override
                            public ObservableSource<List<BookChapter>> apply(BookShelf bookShelf) throws Exception {
                                // This runs on the main thread because of the observeOn before
                                // flatMap, which is why initBookInfo may update views here.
                                bookShelfBean = bookShelf;
                                initBookInfo();
                                // The chapter request uses the parsed book, not the one built from
                                // the JSON, and its result is delivered back on the main thread.
                                return MoonEngine.getInstance().getBookChapter(bookShelfBean)
                                        .subscribeOn(Schedulers.io())
                                        .observeOn(AndroidSchedulers.mainThread());
                            }
                        })
                        .subscribe(new Observer<List<BookChapter>>() {
                            @Override
                            public void onSubscribe(Disposable d) {

                            }

                            @Override
                            public void onNext(List<BookChapter> value) {
                                // Chapters arrive as one list, and the spinner hides only after
                                // they are in the adapter.
                                bookChapters = value;
                                initChapter();
                                progressBar.setVisibility(View.GONE);
                                LogTools.showLog("detail", "解析完成");
                            }

                            @Override
                            public void onError(Throwable e) {
                                // A failure in either fetch ends up here and is shown in the
                                // introduction text, in place of the book's description.
                                intro.setText(e.getMessage());
                                progressBar.setVisibility(View.GONE);
                                LogTools.showLog("detail", "解析出错：" + e.getMessage());
                            }

                            @Override
                            public void onComplete() {

                            }
                        });

        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBar(DiscussHelper.getStatusBarBackColor(),false);
        setContentView(R.layout.activity_detail_demo);
        progressBar = (ProgressBar) findViewById(R.id.ProgressBar);
        button = (Button) findViewById(R.id.refresh);

        button.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
        });
        pic= (ImageView) findViewById(R.id.iv_book_ic);
        name=(TextView)findViewById(R.id.tv_book_name);
        author=findViewById(R.id.tv_book_author);
        source=findViewById(R.id.tv_book_source);
        intro=findViewById(R.id.tv_book_intro);


        recyclerView= (RecyclerView) findViewById(R.id.RecyclerView);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        chapterAdapter = new AdapterDetailChapter(this);
        recyclerView.setAdapter(chapterAdapter);
        chapterAdapter.setOnItemClickListener(new AdapterDetailChapter.OnItemClickListener() {
            @Override
            public void onClick(int position) {
                // BigDataHolder.save returns a long key, and those keys are passed in place of the
                // book and chapter list, together with the tapped index.
                ARouter.getInstance()
                        .build("/source/ACTIVITY_READER")
                        .withLong("bookShelfBean", BigDataHolder.getIntent().save("bookShelfBean",bookShelfBean))
                        .withInt("index",position)
                        .withLong("bookChapterList",BigDataHolder.getIntent().save("bookChapterList",bookChapters))
                        .navigation();
            }
        });


        // Runs after all views and the adapter exist, because the request callbacks write to them.
        initData();
    }


}
