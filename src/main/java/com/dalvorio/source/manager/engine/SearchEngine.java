/*
 * Fans a search out over the enabled sources: flatMap runs one io-thread job per source, at most
 * threads at a time, and a job that fails is counted in failed, recorded in lastError and turned
 * into an empty list. Lists reach the listener on the main thread in the order the sources answer.
 * On completion onError is called only when every source failed, with the last recorded error, and
 * onFinish follows.
 */
package com.dalvorio.source.manager.engine;

import com.dalvorio.source.MoonEngine;
import com.dalvorio.source.bean.BookSource;
import com.dalvorio.source.bean.SearchBook;
import com.dalvorio.source.dao.SourceController;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Searches the enabled sources (only the download ones when asked), up to threads at once. Each
 * source's books come to onSuccess on the main thread, then onFinish; onError tells when there is
 * no source or every source failed.
 */
public class SearchEngine {
    /**
     * Given to flatMap as maxConcurrency, which RxJava requires to be positive.
     */
    private final int threads;
    /**
     * Holds only the latest search's subscription; onDestory disposes that one.
     */
    private Disposable disposable;
    private String lastError;

    public SearchEngine(int threads) {
        this.threads = threads;
    }

    public void search(final String key, boolean onlyDownload, final int page, final SearchEngineListener listener) {
        List<BookSource> sources = onlyDownload ? SourceController.getInstance().getDownloadSelect()
                : SourceController.getInstance().getAllSelect();
        // With no source, onError and onFinish are called at once on the calling thread, not the
        // main thread.
        if (sources.isEmpty()) {
            listener.onError("没有可用的书源");
            listener.onFinish();
            return;
        }
        final int all = sources.size();
        // An array so the anonymous classes can change it, locked because jobs fail on different
        // io threads.
        final int[] failed = {0};
        disposable = Observable.fromIterable(sources).flatMap(new Function<BookSource, ObservableSource<List<SearchBook>>>() {
            @Override
            public ObservableSource<List<SearchBook>> apply(final BookSource source) {
                return Observable.fromCallable(new Callable<List<SearchBook>>() {
                    @Override
                    public List<SearchBook> call() throws Exception {
                        return MoonEngine.getInstance().search(source, key, page);
                    }
                }).subscribeOn(Schedulers.io()).onErrorReturn(new Function<Throwable, List<SearchBook>>() {
                    @Override
                    public List<SearchBook> apply(Throwable e) {
                        synchronized (failed) {
                            failed[0]++;
                            lastError = source.getBookSourceName() + ": " + e.getMessage();
                        }
                        return new ArrayList<>();
                    }
                });
            }
        }, threads).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<List<SearchBook>>() {
            @Override
            public void accept(List<SearchBook> books) {
                // Empty lists, from a source that found nothing or one that failed, are not passed
                // on.
                if (!books.isEmpty()) listener.onSuccess(books);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable e) {
                // Reached only by errors outside the per-source jobs, since those are turned into
                // empty lists above.
                listener.onError(e.getMessage());
                listener.onFinish();
            }
        }, new Action() {
            @Override
            public void run() {
                if (failed[0] == all) listener.onError(lastError);
                listener.onFinish();
            }
        });
    }

    public void onDestory() {
        if (disposable != null) disposable.dispose();
    }

    public interface SearchEngineListener {
        void onSuccess(List<SearchBook> books);

        void onError(String error);

        void onFinish();
    }
}
