/*
 * Runs testSource for each given source on io threads through flatMap, at most threads at once;
 * onStart is called at once, then on the main thread onItemStart as each source begins, onNext and
 * onItemFinish with a running count as each ends, and onFinish after the last. Results are written
 * into each BookSource as its test state and message, so the listener reads them from the object
 * it receives; testSource runs search, info, chapter list and content in order and stops at the
 * first failure.
 */
package com.dalvorio.source.manager.engine;

import com.dalvorio.source.MoonEngine;
import com.dalvorio.source.bean.BookChapter;
import com.dalvorio.source.bean.BookShelf;
import com.dalvorio.source.bean.BookSource;
import com.dalvorio.source.bean.SearchBook;
import com.dalvorio.source.utils.BookUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Tests sources, up to threads at once: a source passes (test state 2) when searching the key finds
 * a book whose info, chapter list and first chapter's text come back. Otherwise its state is -1 and
 * its message names the step that failed (无法连接, 搜索, 详情, 章节, 内容). While a source is tested
 * its state is 1 and its d is not disposed. The listener is called on the main thread.
 */
public class TestEngine {
    private final int threads;
    private Disposable disposable;
    /**
     * Changed only in the main-thread onNext handler, so it needs no lock.
     */
    private int finished;

    public TestEngine(int threads) {
        this.threads = threads;
    }

    public void test(final String key, final List<BookSource> sources, final TestEngineListener listener) {
        listener.onStart(this);
        // An empty list ends with onStart and onError, both on the calling thread.
        if (sources.isEmpty()) {
            listener.onError("没有选中的书源");
            return;
        }
        disposable = Observable.fromIterable(sources).flatMap(new Function<BookSource, ObservableSource<BookSource>>() {
            @Override
            public ObservableSource<BookSource> apply(final BookSource source) {
                return Observable.fromCallable(new Callable<BookSource>() {
                    @Override
                    public BookSource call() {
                        source.setTestState(1);
                        source.setTestMsg("校验中...");
                        // Posted to the main thread without waiting, so onItemStart may run after
                        // testSource has already changed the state.
                        onMain(new Runnable() {
                            @Override
                            public void run() {
                                listener.onItemStart(source);
                            }
                        });
                        testSource(source, key);
                        return source;
                    }
                }).subscribeOn(Schedulers.io()).doOnSubscribe(new Consumer<Disposable>() {
                    @Override
                    public void accept(Disposable d) {
                        source.d = d;
                    }
                }).doFinally(new Action() {
                    // doFinally runs on success, failure or disposal; testSource sets 2 or -1
                    // whenever it returns normally, so a state still 1 here means the job was cut
                    // off.
                    @Override
                    public void run() {
                        source.d.dispose();
                        //停止校验时, 未完成的算未校验
                        if (source.getTestState() == 1) {
                            source.setTestState(0);
                            source.setTestMsg(null);
                        }
                    }
                });
            }
        }, threads).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<BookSource>() {
            @Override
            public void accept(BookSource source) {
                listener.onNext(source);
                // e.g. with 5 sources the third to end gives onItemFinish(3, 5), whatever its
                // place in the list.
                listener.onItemFinish(++finished, sources.size());
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable e) {
                listener.onError(e.getMessage());
            }
        }, new Action() {
            @Override
            public void run() {
                listener.onFinish();
            }
        });
    }

    private void testSource(BookSource source, String key) {
        long start = System.currentTimeMillis();
        // step moves on only after each stage succeeds, so an exception from the search call
        // itself reports the connect step, while an empty result reports the search step.
        String step = "无法连接";
        try {
            List<SearchBook> books = MoonEngine.getInstance().search(source, key, 1);
            step = "搜索失败";
            if (books.isEmpty()) throw new IOException("没有结果");
            step = "详情失败";
            // Only the first hit is tested; blockingFirst waits on this io thread and rethrows the
            // stream's error for the catch below.
            BookShelf book = MoonEngine.getInstance().getBookInfo(BookUtils.getBookFromSearchBook(books.get(0))).blockingFirst();
            step = "章节失败";
            List<BookChapter> chapters = MoonEngine.getInstance().getBookChapter(book).blockingFirst();
            if (chapters.isEmpty()) throw new IOException("目录为空");
            step = "内容失败";
            // Only the first chapter's content is fetched, and empty text counts as a failure.
            String text = MoonEngine.getInstance().getContent(book, chapters.get(0), null, false).blockingFirst().getDurChapterContent();
            if (text.isEmpty()) throw new IOException("正文为空");
            source.setTestState(2);
            source.setTestMsg("校验成功 (" + (System.currentTimeMillis() - start) + "ms)");
        } catch (Exception e) {
            source.setTestState(-1);
            source.setTestMsg("校验失败：" + step + " " + e.getMessage());
        }
    }

    private static void onMain(Runnable r) {
        AndroidSchedulers.mainThread().scheduleDirect(r);
    }

    public void onDestory() {
        // Disposing cuts off running sources, whose doFinally resets them to untested, and leaves
        // those not yet started untouched.
        if (disposable != null) disposable.dispose();
    }

    public interface TestEngineListener {
        void onStart(TestEngine engine);

        void onNext(BookSource source);

        void onError(String error);

        void onFinish();

        void onItemStart(BookSource source);

        void onItemFinish(int count, int all);
    }
}
