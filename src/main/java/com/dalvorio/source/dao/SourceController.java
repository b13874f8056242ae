/*
 * Wraps the BookSourceDao of SourceApplication's session in a lazily made singleton: each read is
 * a query sorted by ascending weight, and each write goes straight to the table, keyed by the
 * source's URL. The URL-list helpers load, change and save one row at a time, skipping URLs with
 * no stored row. The DAO is fetched on each call rather than kept.
 */
package com.dalvorio.source.dao;

import com.dalvorio.source.SourceApplication;
import com.dalvorio.source.bean.BookSource;
import com.pellatia.source.gen.BookSourceDao;

import java.util.List;

/**
 * The stored book sources (BOOK_SOURCE table), in the order of their weight.
 */
public class SourceController {
    private static SourceController instance;

    /**
     * synchronized so two threads calling it first at the same moment cannot each make an
     * instance.
     */
    public static synchronized SourceController getInstance() {
        if (instance == null) instance = new SourceController();
        return instance;
    }

    private BookSourceDao dao() {
        return SourceApplication.getDaoSession().getBookSourceDao();
    }

    public List<BookSource> getAll() {
        return dao().queryBuilder().orderAsc(BookSourceDao.Properties.Weight).list();
    }

    //启用的书源
    public List<BookSource> getAllSelect() {
        return dao().queryBuilder().where(BookSourceDao.Properties.Enable.eq(true))
                .orderAsc(BookSourceDao.Properties.Weight).list();
    }

    //启用的下载书源
    public List<BookSource> getDownloadSelect() {
        return dao().queryBuilder().where(BookSourceDao.Properties.Enable.eq(true),
                BookSourceDao.Properties.BookSourceType.eq(BookSource.TYPE_DOWNLOAD))
                .orderAsc(BookSourceDao.Properties.Weight).list();
    }

    public List<BookSource> getAllByGroup(String group) {
        return dao().queryBuilder().where(BookSourceDao.Properties.BookSourceGroup.eq(group))
                .orderAsc(BookSourceDao.Properties.Weight).list();
    }

    public BookSource getBookSourceByUrl(String url) {
        return dao().load(url);
    }

    public void insertOrReplace(BookSource bookSource) {
        dao().insertOrReplace(bookSource);
    }

    /**
     * The InTx variants of insert and delete run the whole list in one database transaction
     * instead of one per row.
     */
    public void insertOrReplace(List<BookSource> bookSources) {
        dao().insertOrReplaceInTx(bookSources);
    }

    public void deleteSource(BookSource bookSource) {
        dao().delete(bookSource);
    }

    public void deleteSource(List<BookSource> bookSources) {
        dao().deleteInTx(bookSources);
    }

    public void deleteSourceById(String url) {
        dao().deleteByKey(url);
    }

    public void deleteSourceByUrl(List<String> urls) {
        dao().deleteByKeyInTx(urls);
    }

    /**
     * One load and save per URL, with no transaction around the loop, so an exception part-way
     * leaves earlier URLs already changed.
     */
    public void groupSourceByUrl(String group, List<String> urls) {
        for (String url : urls) {
            BookSource bs = getBookSourceByUrl(url);
            if (bs == null) continue;
            bs.setBookSourceGroup(group);
            insertOrReplace(bs);
        }
    }

    public void enableSourceByUrl(boolean enable, List<String> urls) {
        for (String url : urls) {
            BookSource bs = getBookSourceByUrl(url);
            if (bs == null) continue;
            bs.setEnable(enable);
            insertOrReplace(bs);
        }
    }

    //按网址列表的顺序排序
    public void sortSourceByUrl(List<String> urls) {
        // The weight becomes the position in the list, so urls [a, b, c] get weights 0, 1 and 2
        // and the weight-ordered queries return them in that order; sources not listed keep their
        // old weight and can tie with these.
        for (int i = 0; i < urls.size(); i++) {
            BookSource bs = getBookSourceByUrl(urls.get(i));
            if (bs == null) continue;
            bs.setWeight(i);
            insertOrReplace(bs);
        }
    }
}
