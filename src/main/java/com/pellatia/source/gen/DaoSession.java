/*
 * Holds the BookSourceDao for one session. The constructor clones the master's config, gives the
 * copy the chosen identity scope and registers the DAO for BookSource, so each session keeps its
 * own identity cache.
 */
package com.pellatia.source.gen;

import android.content.Context;

import com.dalvorio.source.SourceApplication;
import com.dalvorio.source.bean.BookSource;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

import java.util.Map;

/**
 * The DAOs of one session on the book source database. With IdentityScopeType.Session a source is
 * one object for the whole session, so fields that are not stored (test state, d) stay with it.
 */
public class DaoSession extends AbstractDaoSession {
    private final BookSourceDao bookSourceDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);
        // The clone is needed: setting up the identity scope on the shared config would make every
        // session share one cache.
        DaoConfig bookSourceDaoConfig = daoConfigMap.get(BookSourceDao.class).clone();
        bookSourceDaoConfig.initIdentityScope(type);
        bookSourceDao = new BookSourceDao(bookSourceDaoConfig, this);
        registerDao(BookSource.class, bookSourceDao);
    }

    /**
     * The app's start names the book source session here as well: SourceApplication.init has opened it
     * by then, and this keeps that session; only a start that skipped it opens it here.
     */
    public static void init(Context context) {
        // Skipped when a session already exists, so calling init again keeps the same session.
        if (SourceApplication.getDaoSession() == null) SourceApplication.init(context);
    }

    public BookSourceDao getBookSourceDao() {
        return bookSourceDao;
    }
}
