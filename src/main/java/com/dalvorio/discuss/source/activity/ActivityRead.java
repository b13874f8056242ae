/*
 * Shows the text of one chapter of a book at a time and lets the reader step to the next or
 * previous chapter. The book and its chapter list come from BigDataHolder, looked up with keys and
 * long extras carried in the intent, and the starting chapter comes from the index extra. Each
 * step moves currentIndex within the list and calls getContent, which fetches the chapter through
 * MoonEngine off the main thread and writes the result into content.
 */
package com.dalvorio.discuss.source.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.dalvorio.baseapplication.tools.BigDataHolder;
import com.dalvorio.WB.SwipeBaseHeaderActivity;
import com.dalvorio.discuss.R;
import com.dalvorio.discuss.DiscussHelper;
import com.dalvorio.source.MoonEngine;
import com.dalvorio.source.bean.BookChapter;
import com.dalvorio.source.bean.BookContentBean;
import com.dalvorio.source.bean.BookShelf;
import com.dalvorio.discuss.tools.LogTools;
import com.dalvorio.baseapplication.tools.ToastTools;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

@Route(path = "/source/ACTIVITY_READER")
public class ActivityRead extends SwipeBaseHeaderActivity {
    ProgressBar progressBar;
    Button refresh, next, previous;
    TextView name, content;

    BookShelf bookShelfBean;
    List<BookChapter> list;
    /**
     * Position in list of the chapter on screen; the button handlers keep it between 0 and
     * list.size() - 1, and getContent's callbacks read it to spot replies for other chapters.
     */
    int currentIndex;

    /**
     * Loads and shows one chapter's text. Success and failure both hide the progress bar, and a
     * failure puts its message in the content area instead of the text. A reply for a chapter
     * other than the current one, left behind by quick taps on next or previous, is dropped.
     */
    private void getContent(BookChapter bookChapterBean) {
        progressBar.setVisibility(View.VISIBLE);
        MoonEngine.getInstance().getContent(bookShelfBean, bookChapterBean, null, false)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<BookContentBean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        LogTools.showLog("content", "开始获取内容");
                    }

                    @Override
                    public void onNext(BookContentBean bookContentBean) {
                        // Compares by reference with the list element, which works because
                        // initData and both buttons request chapters taken from list itself.
                        if (bookChapterBean != list.get(currentIndex)) return;
                        content.setText(bookContentBean.getDurChapterContent());
                        progressBar.setVisibility(View.GONE);
                        LogTools.showLog("content", "获取内容:" + bookContentBean.getDurChapterContent().length());
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (bookChapterBean != list.get(currentIndex)) return;
                        content.setText(e.getMessage());
                        progressBar.setVisibility(View.GONE);
                        LogTools.showLog("content", "获取内容失败: " + e.getMessage());
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    private void initData() {
        long max = getIntent().getLongExtra("bookShelfBean", 0);
        // The intent carries only a long, default 0, which is passed with the key to
        // BigDataHolder; the cast assumes the stored object is a BookShelf.
        bookShelfBean = (BookShelf) BigDataHolder.getIntent().get("bookShelfBean", max);
        currentIndex = getIntent().getIntExtra("index", 0);

        long max1 = getIntent().getLongExtra("bookChapterList", 0);
        // Unchecked cast: the stored object is taken to be a List of BookChapter.
        list = (List<BookChapter>) BigDataHolder.getIntent().get("bookChapterList", max1);

        // Throws if the list is empty or the index extra is past its end, since nothing checks the
        // bounds here.
        BookChapter bookChapter = list.get(currentIndex);
        getContent(bookChapter);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setStatusBar(DiscussHelper.getStatusBarBackColor(), false);
        setContentView(R.layout.activity_reader);
        progressBar = findViewById(R.id.ProgressBar);
        refresh = findViewById(R.id.refresh);
        next = findViewById(R.id.next);
        previous = findViewById(R.id.previous);

        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Advance first, then roll back if that ran past the end: with 10 chapters, index
                // 9 becomes 10, fails the size check, returns to 9 and a toast says this is the
                // last chapter.
                currentIndex = currentIndex + 1;
                if (currentIndex < list.size()) {
                    BookChapter bookChapter = list.get(currentIndex);
                    getContent(bookChapter);
                } else {
                    currentIndex--;
                    ToastTools.showToastCenter(ActivityRead.this, "已经是最后一章了");
                }
            }
        });

        previous.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pattern going back: index 0 becomes -1, is reset to 0 and a toast says
                // there is no previous chapter.
                currentIndex = currentIndex - 1;
                if (currentIndex >= 0) {
                    BookChapter bookChapter = list.get(currentIndex);
                    getContent(bookChapter);
                } else {
                    currentIndex = 0;
                    ToastTools.showToastCenter(ActivityRead.this, "没有上一章");
                }
            }
        });

        name = findViewById(R.id.name);
        content = findViewById(R.id.content);
        // Called after content and progressBar are looked up, since getContent and its callbacks
        // write to both.
        initData();
    }
}
