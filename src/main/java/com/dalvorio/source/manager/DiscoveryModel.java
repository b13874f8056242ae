/*
 * Builds the discovery lists on an io thread: the stored sources, all or only the enabled ones,
 * are read in weight order, each goes to MoonEngine, and the results are passed together in one
 * onSuccess call on the main thread. An exception while reading or building ends the work and
 * reaches the listener once, through onError.
 */
package com.dalvorio.source.manager;

import com.dalvorio.source.MoonEngine;
import com.dalvorio.source.bean.BookSource;
import com.dalvorio.source.bean.DiscoveryBean;
import com.dalvorio.source.dao.SourceController;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The discovery lists of the sources that have one (of the enabled sources only, when asked);
 * the listener is called on the main thread.
 */
public class DiscoveryModel {

    public void getData(final DiscoveryListener listener, final boolean onlySelected) {
        Observable.fromCallable(new Callable<List<DiscoveryBean>>() {
            @Override
            public List<DiscoveryBean> call() {
                List<BookSource> sources = onlySelected ? SourceController.getInstance().getAllSelect()
                        : SourceController.getInstance().getAll();
                List<DiscoveryBean> list = new ArrayList<>();
                for (BookSource source : sources) {
                    DiscoveryBean bean = MoonEngine.getInstance().getDiscoveryListByBookSource(source);
                    // A source for which the engine returns null is left out, so the list can be
                    // shorter than the sources, or empty.
                    if (bean != null) list.add(bean);
                }
                return list;
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<List<DiscoveryBean>>() {
            @Override
            public void accept(List<DiscoveryBean> list) {
                listener.onSuccess(list);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable e) {
                // Only the message is passed, and getMessage can be null for exceptions made
                // without one.
                listener.onError(e.getMessage());
            }
        });
    }

    public interface DiscoveryListener {
        void onError(String errorMessage);

        void onSuccess(List<DiscoveryBean> discoveryBeanList);
    }
}
