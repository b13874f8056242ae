/*
 * Holds one app-wide DaoSession over the writable book_source.db, created by init, which must run
 * before getDaoSession returns anything but null.
 */
package com.dalvorio.source;

import android.content.Context;

import com.pellatia.source.gen.DaoMaster;
import com.pellatia.source.gen.DaoSession;

/**
 * Sets up the third-party book source part: opens its database (the BOOK_SOURCE table).
 */
public class SourceApplication {
    public static final String DB_NAME = "book_source.db";
    private static DaoSession daoSession;

    public static void init(Context context) {
        daoSession = new DaoMaster(new DaoMaster.OpenHelper(context, DB_NAME).getWritableDb()).newSession();
    }

    public static DaoSession getDaoSession() {
        return daoSession;
    }
}
