/*
 * Maps BookSource objects to rows of the SQLite table BOOK_SOURCE and back, as a greenDAO
 * AbstractDao keyed by the bookSourceUrl string. One column order, ordinals 0 to 54, runs through
 * everything here: the Properties ordinals, the column list in createTable, the 1-based parameter
 * slots in both bindValues methods and the cursor positions in both readEntity methods. A field at
 * ordinal n is therefore bound at slot n + 1 and read from column offset + n. On write, null
 * object fields are left unbound and stored as SQL NULL, while the four primitive fields are
 * always bound into NOT NULL columns. On read, every nullable column is checked with isNull before
 * conversion, and the key is always taken from the entity, never generated by SQLite.
 */
package com.pellatia.source.gen;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.dalvorio.source.bean.BookSource;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/** 
 * DAO for table "BOOK_SOURCE".
*/
public class BookSourceDao extends AbstractDao<BookSource, String> {

    /**
     * Must match the quoted table name in createTable and dropTable, which write the name out
     * literally instead of reading this constant, so renaming the table means changing all three.
     */
    public static final String TABLENAME = "BOOK_SOURCE";

    /**
     * Properties of entity BookSource.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 and the only property whose primary-key flag is true; its column is declared
         * TEXT PRIMARY KEY NOT NULL, so readKey, getKey, hasKey and updateKeyAfterInsert all work
         * from this single string and no generated row id is involved.
         */
        public final static Property BookSourceUrl = new Property(0, String.class, "bookSourceUrl", true, "BOOK_SOURCE_URL");
        public final static Property BookSourceName = new Property(1, String.class, "bookSourceName", false, "BOOK_SOURCE_NAME");
        public final static Property BookSourceGroup = new Property(2, String.class, "bookSourceGroup", false, "BOOK_SOURCE_GROUP");
        public final static Property BookSourceType = new Property(3, String.class, "bookSourceType", false, "BOOK_SOURCE_TYPE");
        public final static Property LoginUrl = new Property(4, String.class, "loginUrl", false, "LOGIN_URL");
        /**
         * Declared Long rather than long, so this is the one numeric column that may hold NULL;
         * bindValues skips it when the getter returns null, and readEntity turns a NULL back into
         * null instead of 0.
         */
        public final static Property LastUpdateTime = new Property(5, Long.class, "lastUpdateTime", false, "LAST_UPDATE_TIME");
        /**
         * Primitive int, so its column is NOT NULL and the value is bound on every write; an
         * object whose field was never set stores the int's default. The column name FROM is an
         * SQL keyword, which is why every statement in this class quotes its column names.
         */
        public final static Property From = new Property(6, int.class, "from", false, "FROM");
        public final static Property SerialNumber = new Property(7, int.class, "serialNumber", false, "SERIAL_NUMBER");

        /**
         * Another primitive int in a NOT NULL column, bound unconditionally at slot 9 and read
         * back with getInt at offset + 8.
         */
        public final static Property Weight = new Property(8, int.class, "weight", false, "WEIGHT");

        /**
         * Stored as INTEGER rather than a boolean type: true binds 1L at slot 10, and a stored 1
         * reads back through getShort(offset + 9) != 0 as true, while 0 reads as false.
         */
        public final static Property Enable = new Property(9, boolean.class, "enable", false, "ENABLE");

        /**
         * Ordinals 10 to 20 are the first run of eleven nullable TEXT columns. Adding a property
         * anywhere means inserting it at the same position in createTable, both bindValues methods
         * and both readEntity methods, because every later ordinal, bind slot and cursor index
         * shifts by one.
         */
        public final static Property RuleFindUrl = new Property(10, String.class, "ruleFindUrl", false, "RULE_FIND_URL");
        public final static Property RuleFindList = new Property(11, String.class, "ruleFindList", false, "RULE_FIND_LIST");
        public final static Property RuleFindName = new Property(12, String.class, "ruleFindName", false, "RULE_FIND_NAME");
        public final static Property RuleFindAuthor = new Property(13, String.class, "ruleFindAuthor", false, "RULE_FIND_AUTHOR");
        public final static Property RuleFindKind = new Property(14, String.class, "ruleFindKind", false, "RULE_FIND_KIND");
        public final static Property RuleFindIntroduce = new Property(15, String.class, "ruleFindIntroduce", false, "RULE_FIND_INTRODUCE");
        public final static Property RuleFindLastChapter = new Property(16, String.class, "ruleFindLastChapter", false, "RULE_FIND_LAST_CHAPTER");
        public final static Property RuleFindCoverUrl = new Property(17, String.class, "ruleFindCoverUrl", false, "RULE_FIND_COVER_URL");
        public final static Property RuleFindNoteUrl = new Property(18, String.class, "ruleFindNoteUrl", false, "RULE_FIND_NOTE_URL");
        public final static Property RuleFindUpdateTime = new Property(19, String.class, "ruleFindUpdateTime", false, "RULE_FIND_UPDATE_TIME");
        public final static Property RuleFindWordCount = new Property(20, String.class, "ruleFindWordCount", false, "RULE_FIND_WORD_COUNT");

        /**
         * Ordinals 21 to 31 repeat the previous run's eleven fields in the same order, each bound
         * at ordinal plus one, so RuleSearchUrl binds at slot 22 and is read from offset + 21.
         */
        public final static Property RuleSearchUrl = new Property(21, String.class, "ruleSearchUrl", false, "RULE_SEARCH_URL");
        public final static Property RuleSearchList = new Property(22, String.class, "ruleSearchList", false, "RULE_SEARCH_LIST");
        public final static Property RuleSearchName = new Property(23, String.class, "ruleSearchName", false, "RULE_SEARCH_NAME");
        public final static Property RuleSearchAuthor = new Property(24, String.class, "ruleSearchAuthor", false, "RULE_SEARCH_AUTHOR");
        public final static Property RuleSearchKind = new Property(25, String.class, "ruleSearchKind", false, "RULE_SEARCH_KIND");
        public final static Property RuleSearchIntroduce = new Property(26, String.class, "ruleSearchIntroduce", false, "RULE_SEARCH_INTRODUCE");
        public final static Property RuleSearchLastChapter = new Property(27, String.class, "ruleSearchLastChapter", false, "RULE_SEARCH_LAST_CHAPTER");
        public final static Property RuleSearchCoverUrl = new Property(28, String.class, "ruleSearchCoverUrl", false, "RULE_SEARCH_COVER_URL");
        public final static Property RuleSearchNoteUrl = new Property(29, String.class, "ruleSearchNoteUrl", false, "RULE_SEARCH_NOTE_URL");
        public final static Property RuleSearchUpdateTime = new Property(30, String.class, "ruleSearchUpdateTime", false, "RULE_SEARCH_UPDATE_TIME");
        public final static Property RuleSearchWordCount = new Property(31, String.class, "ruleSearchWordCount", false, "RULE_SEARCH_WORD_COUNT");

        /**
         * Ordinals 32 to 41 are ten more nullable TEXT columns, bound at slots 33 to 42.
         */
        public final static Property RuleBookUrlPattern = new Property(32, String.class, "ruleBookUrlPattern", false, "RULE_BOOK_URL_PATTERN");
        public final static Property RuleBookInfoInit = new Property(33, String.class, "ruleBookInfoInit", false, "RULE_BOOK_INFO_INIT");
        public final static Property RuleBookName = new Property(34, String.class, "ruleBookName", false, "RULE_BOOK_NAME");
        public final static Property RuleBookAuthor = new Property(35, String.class, "ruleBookAuthor", false, "RULE_BOOK_AUTHOR");
        public final static Property RuleBookUpdateTime = new Property(36, String.class, "ruleBookUpdateTime", false, "RULE_BOOK_UPDATE_TIME");
        public final static Property RuleBookWordCount = new Property(37, String.class, "ruleBookWordCount", false, "RULE_BOOK_WORD_COUNT");
        public final static Property RuleCoverUrl = new Property(38, String.class, "ruleCoverUrl", false, "RULE_COVER_URL");
        public final static Property RuleIntroduce = new Property(39, String.class, "ruleIntroduce", false, "RULE_INTRODUCE");
        public final static Property RuleBookKind = new Property(40, String.class, "ruleBookKind", false, "RULE_BOOK_KIND");
        public final static Property RuleBookLastChapter = new Property(41, String.class, "ruleBookLastChapter", false, "RULE_BOOK_LAST_CHAPTER");

        /**
         * Ordinals 42 to 47 hold six nullable TEXT columns, bound at slots 43 to 48.
         */
        public final static Property RuleChapterUrl = new Property(42, String.class, "ruleChapterUrl", false, "RULE_CHAPTER_URL");
        public final static Property RuleChapterUrlNext = new Property(43, String.class, "ruleChapterUrlNext", false, "RULE_CHAPTER_URL_NEXT");
        public final static Property RuleChapterList = new Property(44, String.class, "ruleChapterList", false, "RULE_CHAPTER_LIST");
        public final static Property RuleChapterName = new Property(45, String.class, "ruleChapterName", false, "RULE_CHAPTER_NAME");
        public final static Property RuleChapterUpdateTime = new Property(46, String.class, "ruleChapterUpdateTime", false, "RULE_CHAPTER_UPDATE_TIME");
        /**
         * Declared with String.class, so the IS_VIP column is TEXT and is bound with bindString
         * and read with getString like the rules around it, not converted to a boolean as Enable
         * is.
         */
        public final static Property IsVip = new Property(47, String.class, "isVip", false, "IS_VIP");

        /**
         * Ordinals 48 to 54 are the last seven nullable TEXT columns, bound at slots 49 to 55.
         */
        public final static Property RuleContentUrl = new Property(48, String.class, "ruleContentUrl", false, "RULE_CONTENT_URL");
        public final static Property RuleContentUrlNext = new Property(49, String.class, "ruleContentUrlNext", false, "RULE_CONTENT_URL_NEXT");
        public final static Property RuleBookContent = new Property(50, String.class, "ruleBookContent", false, "RULE_BOOK_CONTENT");
        public final static Property RuleBookContentSourceRegex = new Property(51, String.class, "ruleBookContentSourceRegex", false, "RULE_BOOK_CONTENT_SOURCE_REGEX");
        public final static Property RuleBookContentWebJs = new Property(52, String.class, "ruleBookContentWebJs", false, "RULE_BOOK_CONTENT_WEB_JS");
        public final static Property RuleBookContentReplaceRegex = new Property(53, String.class, "ruleBookContentReplaceRegex", false, "RULE_BOOK_CONTENT_REPLACE_REGEX");
        /**
         * Last ordinal, 54; counting from ordinal 0 this gives 55 columns, matching bind slots 1
         * to 55 and cursor columns offset + 0 to offset + 54.
         */
        public final static Property HttpUserAgent = new Property(54, String.class, "httpUserAgent", false, "HTTP_USER_AGENT");
    }


    /**
     * Passes the configuration to AbstractDao, which runs all table access through the statement
     * binding and cursor mapping defined in this class.
     */
    public BookSourceDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * Same as the constructor above, but also hands the session to the base class along with the
     * configuration.
     */
    public BookSourceDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement begins CREATE TABLE IF NOT EXISTS "BOOK_SOURCE" and
        // leaves an existing table untouched; with false, an existing table makes execSQL fail.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Each column name is quoted, which is what lets FROM serve as a name. The column order
        // here is the ordinal order that bindValues and readEntity rely on, and only the key and
        // the four primitive columns carry NOT NULL; every other column accepts NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"BOOK_SOURCE\" (" +
                "\"BOOK_SOURCE_URL\" TEXT PRIMARY KEY NOT NULL ," + // 0: bookSourceUrl
                "\"BOOK_SOURCE_NAME\" TEXT," + // 1: bookSourceName
                "\"BOOK_SOURCE_GROUP\" TEXT," + // 2: bookSourceGroup
                "\"BOOK_SOURCE_TYPE\" TEXT," + // 3: bookSourceType
                "\"LOGIN_URL\" TEXT," + // 4: loginUrl
                "\"LAST_UPDATE_TIME\" INTEGER," + // 5: lastUpdateTime
                "\"FROM\" INTEGER NOT NULL ," + // 6: from
                "\"SERIAL_NUMBER\" INTEGER NOT NULL ," + // 7: serialNumber

                "\"WEIGHT\" INTEGER NOT NULL ," + // 8: weight
                "\"ENABLE\" INTEGER NOT NULL ," + // 9: enable

                "\"RULE_FIND_URL\" TEXT," + // 10: ruleFindUrl
                "\"RULE_FIND_LIST\" TEXT," + // 11: ruleFindList
                "\"RULE_FIND_NAME\" TEXT," + // 12: ruleFindName
                "\"RULE_FIND_AUTHOR\" TEXT," + // 13: ruleFindAuthor
                "\"RULE_FIND_KIND\" TEXT," + // 14: ruleFindKind
                "\"RULE_FIND_INTRODUCE\" TEXT," + // 15: ruleFindIntroduce
                "\"RULE_FIND_LAST_CHAPTER\" TEXT," + // 16: ruleFindLastChapter
                "\"RULE_FIND_COVER_URL\" TEXT," + // 17: ruleFindCoverUrl
                "\"RULE_FIND_NOTE_URL\" TEXT," + // 18: ruleFindNoteUrl
                "\"RULE_FIND_UPDATE_TIME\" TEXT," + // 19: ruleFindUpdateTime
                "\"RULE_FIND_WORD_COUNT\" TEXT," + // 20: ruleFindWordCount

                "\"RULE_SEARCH_URL\" TEXT," + // 21: ruleSearchUrl
                "\"RULE_SEARCH_LIST\" TEXT," + // 22: ruleSearchList
                "\"RULE_SEARCH_NAME\" TEXT," + // 23: ruleSearchName
                "\"RULE_SEARCH_AUTHOR\" TEXT," + // 24: ruleSearchAuthor
                "\"RULE_SEARCH_KIND\" TEXT," + // 25: ruleSearchKind
                "\"RULE_SEARCH_INTRODUCE\" TEXT," + // 26: ruleSearchIntroduce
                "\"RULE_SEARCH_LAST_CHAPTER\" TEXT," + // 27: ruleSearchLastChapter
                "\"RULE_SEARCH_COVER_URL\" TEXT," + // 28: ruleSearchCoverUrl
                "\"RULE_SEARCH_NOTE_URL\" TEXT," + // 29: ruleSearchNoteUrl
                "\"RULE_SEARCH_UPDATE_TIME\" TEXT," + // 30: ruleSearchUpdateTime
                "\"RULE_SEARCH_WORD_COUNT\" TEXT," + // 31: ruleSearchWordCount

                "\"RULE_BOOK_URL_PATTERN\" TEXT," + // 32: ruleBookUrlPattern
                "\"RULE_BOOK_INFO_INIT\" TEXT," + // 33: ruleBookInfoInit
                "\"RULE_BOOK_NAME\" TEXT," + // 34: ruleBookName
                "\"RULE_BOOK_AUTHOR\" TEXT," + // 35: ruleBookAuthor
                "\"RULE_BOOK_UPDATE_TIME\" TEXT," + // 36: ruleBookUpdateTime
                "\"RULE_BOOK_WORD_COUNT\" TEXT," + // 37: ruleBookWordCount
                "\"RULE_COVER_URL\" TEXT," + // 38: ruleCoverUrl
                "\"RULE_INTRODUCE\" TEXT," + // 39: ruleIntroduce
                "\"RULE_BOOK_KIND\" TEXT," + // 40: ruleBookKind
                "\"RULE_BOOK_LAST_CHAPTER\" TEXT," + // 41: ruleBookLastChapter
                "\"RULE_CHAPTER_URL\" TEXT," + // 42: ruleChapterUrl
                "\"RULE_CHAPTER_URL_NEXT\" TEXT," + // 43: ruleChapterUrlNext
                "\"RULE_CHAPTER_LIST\" TEXT," + // 44: ruleChapterList
                "\"RULE_CHAPTER_NAME\" TEXT," + // 45: ruleChapterName
                "\"RULE_CHAPTER_UPDATE_TIME\" TEXT," + // 46: ruleChapterUpdateTime
                "\"IS_VIP\" TEXT," + // 47: isVip
                "\"RULE_CONTENT_URL\" TEXT," + // 48: ruleContentUrl
                "\"RULE_CONTENT_URL_NEXT\" TEXT," + // 49: ruleContentUrlNext
                "\"RULE_BOOK_CONTENT\" TEXT," + // 50: ruleBookContent
                "\"RULE_BOOK_CONTENT_SOURCE_REGEX\" TEXT," + // 51: ruleBookContentSourceRegex
                "\"RULE_BOOK_CONTENT_WEB_JS\" TEXT," + // 52: ruleBookContentWebJs
                "\"RULE_BOOK_CONTENT_REPLACE_REGEX\" TEXT," + // 53: ruleBookContentReplaceRegex
                "\"HTTP_USER_AGENT\" TEXT);"); // 54: httpUserAgent
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // For ifExists true this builds DROP TABLE IF EXISTS "BOOK_SOURCE", which succeeds even
        // when the table is absent; with false, a missing table makes execSQL fail.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"BOOK_SOURCE\"";
        db.execSQL(sql);
    }

    /**
     * Fills a prepared statement whose parameters are the 55 columns in ordinal order, so each
     * field goes to slot ordinal + 1. A statement can be reused for row after row, so the bindings
     * are cleared first: a skipped null field then leaves its slot NULL instead of keeping the
     * previous row's value.
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, BookSource entity) {
        stmt.clearBindings();
 
        // A null url is skipped like any other null string, which leaves slot 1 NULL; the NOT NULL
        // constraint on the primary key column then makes SQLite reject the row.
        String bookSourceUrl = entity.getBookSourceUrl();
        if (bookSourceUrl != null) {
            stmt.bindString(1, bookSourceUrl);
        }
 
        // Every nullable String follows the same pattern: call the getter once, and bind only when
        // the result is non-null so that null is stored as SQL NULL.
        String bookSourceName = entity.getBookSourceName();
        if (bookSourceName != null) {
            stmt.bindString(2, bookSourceName);
        }
 
        String bookSourceGroup = entity.getBookSourceGroup();
        if (bookSourceGroup != null) {
            stmt.bindString(3, bookSourceGroup);
        }
 
        String bookSourceType = entity.getBookSourceType();
        if (bookSourceType != null) {
            stmt.bindString(4, bookSourceType);
        }
 
        String loginUrl = entity.getLoginUrl();
        if (loginUrl != null) {
            stmt.bindString(5, loginUrl);
        }
 
        // The boxed Long is unboxed by bindLong only after the null check, so a missing time
        // becomes NULL in the column rather than failing on unboxing.
        Long lastUpdateTime = entity.getLastUpdateTime();
        if (lastUpdateTime != null) {
            stmt.bindLong(6, lastUpdateTime);
        }
        // The four primitive fields have no null case and are bound unconditionally at slots 7 to
        // 10, matching the NOT NULL columns from createTable.
        stmt.bindLong(7, entity.getFrom());
        stmt.bindLong(8, entity.getSerialNumber());
        stmt.bindLong(9, entity.getWeight());
        // The boolean becomes an integer: true binds 1L and false binds 0L, which readEntity turns
        // back into a boolean by testing for non-zero.
        stmt.bindLong(10, entity.getEnable() ? 1L: 0L);
 
        // Slots 11 to 21 carry ordinals 10 to 20; for example ruleFindUrl at ordinal 10 binds at
        // slot 11.
        String ruleFindUrl = entity.getRuleFindUrl();
        if (ruleFindUrl != null) {
            stmt.bindString(11, ruleFindUrl);
        }
 
        String ruleFindList = entity.getRuleFindList();
        if (ruleFindList != null) {
            stmt.bindString(12, ruleFindList);
        }
 
        String ruleFindName = entity.getRuleFindName();
        if (ruleFindName != null) {
            stmt.bindString(13, ruleFindName);
        }
 
        String ruleFindAuthor = entity.getRuleFindAuthor();
        if (ruleFindAuthor != null) {
            stmt.bindString(14, ruleFindAuthor);
        }
 
        String ruleFindKind = entity.getRuleFindKind();
        if (ruleFindKind != null) {
            stmt.bindString(15, ruleFindKind);
        }
 
        String ruleFindIntroduce = entity.getRuleFindIntroduce();
        if (ruleFindIntroduce != null) {
            stmt.bindString(16, ruleFindIntroduce);
        }
 
        String ruleFindLastChapter = entity.getRuleFindLastChapter();
        if (ruleFindLastChapter != null) {
            stmt.bindString(17, ruleFindLastChapter);
        }
 
        String ruleFindCoverUrl = entity.getRuleFindCoverUrl();
        if (ruleFindCoverUrl != null) {
            stmt.bindString(18, ruleFindCoverUrl);
        }
 
        String ruleFindNoteUrl = entity.getRuleFindNoteUrl();
        if (ruleFindNoteUrl != null) {
            stmt.bindString(19, ruleFindNoteUrl);
        }
 
        String ruleFindUpdateTime = entity.getRuleFindUpdateTime();
        if (ruleFindUpdateTime != null) {
            stmt.bindString(20, ruleFindUpdateTime);
        }
 
        String ruleFindWordCount = entity.getRuleFindWordCount();
        if (ruleFindWordCount != null) {
            stmt.bindString(21, ruleFindWordCount);
        }
 
        // Slots 22 to 32 carry ordinals 21 to 31, in the same field order as the previous run.
        String ruleSearchUrl = entity.getRuleSearchUrl();
        if (ruleSearchUrl != null) {
            stmt.bindString(22, ruleSearchUrl);
        }
 
        String ruleSearchList = entity.getRuleSearchList();
        if (ruleSearchList != null) {
            stmt.bindString(23, ruleSearchList);
        }
 
        String ruleSearchName = entity.getRuleSearchName();
        if (ruleSearchName != null) {
            stmt.bindString(24, ruleSearchName);
        }
 
        String ruleSearchAuthor = entity.getRuleSearchAuthor();
        if (ruleSearchAuthor != null) {
            stmt.bindString(25, ruleSearchAuthor);
        }
 
        String ruleSearchKind = entity.getRuleSearchKind();
        if (ruleSearchKind != null) {
            stmt.bindString(26, ruleSearchKind);
        }
 
        String ruleSearchIntroduce = entity.getRuleSearchIntroduce();
        if (ruleSearchIntroduce != null) {
            stmt.bindString(27, ruleSearchIntroduce);
        }
 
        String ruleSearchLastChapter = entity.getRuleSearchLastChapter();
        if (ruleSearchLastChapter != null) {
            stmt.bindString(28, ruleSearchLastChapter);
        }
 
        String ruleSearchCoverUrl = entity.getRuleSearchCoverUrl();
        if (ruleSearchCoverUrl != null) {
            stmt.bindString(29, ruleSearchCoverUrl);
        }
 
        String ruleSearchNoteUrl = entity.getRuleSearchNoteUrl();
        if (ruleSearchNoteUrl != null) {
            stmt.bindString(30, ruleSearchNoteUrl);
        }
 
        String ruleSearchUpdateTime = entity.getRuleSearchUpdateTime();
        if (ruleSearchUpdateTime != null) {
            stmt.bindString(31, ruleSearchUpdateTime);
        }
 
        String ruleSearchWordCount = entity.getRuleSearchWordCount();
        if (ruleSearchWordCount != null) {
            stmt.bindString(32, ruleSearchWordCount);
        }
 
        // Slots 33 to 42 carry ordinals 32 to 41.
        String ruleBookUrlPattern = entity.getRuleBookUrlPattern();
        if (ruleBookUrlPattern != null) {
            stmt.bindString(33, ruleBookUrlPattern);
        }
 
        String ruleBookInfoInit = entity.getRuleBookInfoInit();
        if (ruleBookInfoInit != null) {
            stmt.bindString(34, ruleBookInfoInit);
        }
 
        String ruleBookName = entity.getRuleBookName();
        if (ruleBookName != null) {
            stmt.bindString(35, ruleBookName);
        }
 
        String ruleBookAuthor = entity.getRuleBookAuthor();
        if (ruleBookAuthor != null) {
            stmt.bindString(36, ruleBookAuthor);
        }
 
        String ruleBookUpdateTime = entity.getRuleBookUpdateTime();
        if (ruleBookUpdateTime != null) {
            stmt.bindString(37, ruleBookUpdateTime);
        }
 
        String ruleBookWordCount = entity.getRuleBookWordCount();
        if (ruleBookWordCount != null) {
            stmt.bindString(38, ruleBookWordCount);
        }
 
        String ruleCoverUrl = entity.getRuleCoverUrl();
        if (ruleCoverUrl != null) {
            stmt.bindString(39, ruleCoverUrl);
        }
 
        String ruleIntroduce = entity.getRuleIntroduce();
        if (ruleIntroduce != null) {
            stmt.bindString(40, ruleIntroduce);
        }
 
        String ruleBookKind = entity.getRuleBookKind();
        if (ruleBookKind != null) {
            stmt.bindString(41, ruleBookKind);
        }
 
        String ruleBookLastChapter = entity.getRuleBookLastChapter();
        if (ruleBookLastChapter != null) {
            stmt.bindString(42, ruleBookLastChapter);
        }
 
        // Slots 43 to 48 carry ordinals 42 to 47.
        String ruleChapterUrl = entity.getRuleChapterUrl();
        if (ruleChapterUrl != null) {
            stmt.bindString(43, ruleChapterUrl);
        }
 
        String ruleChapterUrlNext = entity.getRuleChapterUrlNext();
        if (ruleChapterUrlNext != null) {
            stmt.bindString(44, ruleChapterUrlNext);
        }
 
        String ruleChapterList = entity.getRuleChapterList();
        if (ruleChapterList != null) {
            stmt.bindString(45, ruleChapterList);
        }
 
        String ruleChapterName = entity.getRuleChapterName();
        if (ruleChapterName != null) {
            stmt.bindString(46, ruleChapterName);
        }
 
        String ruleChapterUpdateTime = entity.getRuleChapterUpdateTime();
        if (ruleChapterUpdateTime != null) {
            stmt.bindString(47, ruleChapterUpdateTime);
        }
 
        // isVip is a String here and is bound as text at slot 48, ordinal 47.
        String isVip = entity.getIsVip();
        if (isVip != null) {
            stmt.bindString(48, isVip);
        }
 
        // Slots 49 to 55 carry the last ordinals, 48 to 54.
        String ruleContentUrl = entity.getRuleContentUrl();
        if (ruleContentUrl != null) {
            stmt.bindString(49, ruleContentUrl);
        }
 
        String ruleContentUrlNext = entity.getRuleContentUrlNext();
        if (ruleContentUrlNext != null) {
            stmt.bindString(50, ruleContentUrlNext);
        }
 
        String ruleBookContent = entity.getRuleBookContent();
        if (ruleBookContent != null) {
            stmt.bindString(51, ruleBookContent);
        }
 
        String ruleBookContentSourceRegex = entity.getRuleBookContentSourceRegex();
        if (ruleBookContentSourceRegex != null) {
            stmt.bindString(52, ruleBookContentSourceRegex);
        }
 
        String ruleBookContentWebJs = entity.getRuleBookContentWebJs();
        if (ruleBookContentWebJs != null) {
            stmt.bindString(53, ruleBookContentWebJs);
        }
 
        String ruleBookContentReplaceRegex = entity.getRuleBookContentReplaceRegex();
        if (ruleBookContentReplaceRegex != null) {
            stmt.bindString(54, ruleBookContentReplaceRegex);
        }
 
        // Slot 55 is the last parameter, matching the 55th column in createTable; a statement with
        // fewer parameters would make this bind fail.
        String httpUserAgent = entity.getHttpUserAgent();
        if (httpUserAgent != null) {
            stmt.bindString(55, httpUserAgent);
        }
    }

    /**
     * Same mapping for an Android SQLiteStatement instead of the greenDAO DatabaseStatement
     * wrapper. The two overloads must stay identical slot for slot, or rows written through one
     * path would place values in different columns from rows written through the other.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, BookSource entity) {
        // Clearing first keeps a skipped null field from inheriting the value bound for the
        // previous row, exactly as in the other overload.
        stmt.clearBindings();
 
        // A null url leaves slot 1 NULL here too, which the NOT NULL primary key rejects.
        String bookSourceUrl = entity.getBookSourceUrl();
        if (bookSourceUrl != null) {
            stmt.bindString(1, bookSourceUrl);
        }
 
        String bookSourceName = entity.getBookSourceName();
        if (bookSourceName != null) {
            stmt.bindString(2, bookSourceName);
        }
 
        String bookSourceGroup = entity.getBookSourceGroup();
        if (bookSourceGroup != null) {
            stmt.bindString(3, bookSourceGroup);
        }
 
        String bookSourceType = entity.getBookSourceType();
        if (bookSourceType != null) {
            stmt.bindString(4, bookSourceType);
        }
 
        String loginUrl = entity.getLoginUrl();
        if (loginUrl != null) {
            stmt.bindString(5, loginUrl);
        }
 
        // Null check before unboxing, so a missing time is stored as NULL.
        Long lastUpdateTime = entity.getLastUpdateTime();
        if (lastUpdateTime != null) {
            stmt.bindLong(6, lastUpdateTime);
        }
        // Primitives are bound unconditionally at slots 7 to 10, with enable stored as 1L or 0L.
        stmt.bindLong(7, entity.getFrom());
        stmt.bindLong(8, entity.getSerialNumber());
        stmt.bindLong(9, entity.getWeight());
        stmt.bindLong(10, entity.getEnable() ? 1L: 0L);
 
        // Slots 11 to 21 for ordinals 10 to 20, same as the other overload.
        String ruleFindUrl = entity.getRuleFindUrl();
        if (ruleFindUrl != null) {
            stmt.bindString(11, ruleFindUrl);
        }
 
        String ruleFindList = entity.getRuleFindList();
        if (ruleFindList != null) {
            stmt.bindString(12, ruleFindList);
        }
 
        String ruleFindName = entity.getRuleFindName();
        if (ruleFindName != null) {
            stmt.bindString(13, ruleFindName);
        }
 
        String ruleFindAuthor = entity.getRuleFindAuthor();
        if (ruleFindAuthor != null) {
            stmt.bindString(14, ruleFindAuthor);
        }
 
        String ruleFindKind = entity.getRuleFindKind();
        if (ruleFindKind != null) {
            stmt.bindString(15, ruleFindKind);
        }
 
        String ruleFindIntroduce = entity.getRuleFindIntroduce();
        if (ruleFindIntroduce != null) {
            stmt.bindString(16, ruleFindIntroduce);
        }
 
        String ruleFindLastChapter = entity.getRuleFindLastChapter();
        if (ruleFindLastChapter != null) {
            stmt.bindString(17, ruleFindLastChapter);
        }
 
        String ruleFindCoverUrl = entity.getRuleFindCoverUrl();
        if (ruleFindCoverUrl != null) {
            stmt.bindString(18, ruleFindCoverUrl);
        }
 
        String ruleFindNoteUrl = entity.getRuleFindNoteUrl();
        if (ruleFindNoteUrl != null) {
            stmt.bindString(19, ruleFindNoteUrl);
        }
 
        String ruleFindUpdateTime = entity.getRuleFindUpdateTime();
        if (ruleFindUpdateTime != null) {
            stmt.bindString(20, ruleFindUpdateTime);
        }
 
        String ruleFindWordCount = entity.getRuleFindWordCount();
        if (ruleFindWordCount != null) {
            stmt.bindString(21, ruleFindWordCount);
        }
 
        // Slots 22 to 32 for ordinals 21 to 31.
        String ruleSearchUrl = entity.getRuleSearchUrl();
        if (ruleSearchUrl != null) {
            stmt.bindString(22, ruleSearchUrl);
        }
 
        String ruleSearchList = entity.getRuleSearchList();
        if (ruleSearchList != null) {
            stmt.bindString(23, ruleSearchList);
        }
 
        String ruleSearchName = entity.getRuleSearchName();
        if (ruleSearchName != null) {
            stmt.bindString(24, ruleSearchName);
        }
 
        String ruleSearchAuthor = entity.getRuleSearchAuthor();
        if (ruleSearchAuthor != null) {
            stmt.bindString(25, ruleSearchAuthor);
        }
 
        String ruleSearchKind = entity.getRuleSearchKind();
        if (ruleSearchKind != null) {
            stmt.bindString(26, ruleSearchKind);
        }
 
        String ruleSearchIntroduce = entity.getRuleSearchIntroduce();
        if (ruleSearchIntroduce != null) {
            stmt.bindString(27, ruleSearchIntroduce);
        }
 
        String ruleSearchLastChapter = entity.getRuleSearchLastChapter();
        if (ruleSearchLastChapter != null) {
            stmt.bindString(28, ruleSearchLastChapter);
        }
 
        String ruleSearchCoverUrl = entity.getRuleSearchCoverUrl();
        if (ruleSearchCoverUrl != null) {
            stmt.bindString(29, ruleSearchCoverUrl);
        }
 
        String ruleSearchNoteUrl = entity.getRuleSearchNoteUrl();
        if (ruleSearchNoteUrl != null) {
            stmt.bindString(30, ruleSearchNoteUrl);
        }
 
        String ruleSearchUpdateTime = entity.getRuleSearchUpdateTime();
        if (ruleSearchUpdateTime != null) {
            stmt.bindString(31, ruleSearchUpdateTime);
        }
 
        String ruleSearchWordCount = entity.getRuleSearchWordCount();
        if (ruleSearchWordCount != null) {
            stmt.bindString(32, ruleSearchWordCount);
        }
 
        // Slots 33 to 42 for ordinals 32 to 41.
        String ruleBookUrlPattern = entity.getRuleBookUrlPattern();
        if (ruleBookUrlPattern != null) {
            stmt.bindString(33, ruleBookUrlPattern);
        }
 
        String ruleBookInfoInit = entity.getRuleBookInfoInit();
        if (ruleBookInfoInit != null) {
            stmt.bindString(34, ruleBookInfoInit);
        }
 
        String ruleBookName = entity.getRuleBookName();
        if (ruleBookName != null) {
            stmt.bindString(35, ruleBookName);
        }
 
        String ruleBookAuthor = entity.getRuleBookAuthor();
        if (ruleBookAuthor != null) {
            stmt.bindString(36, ruleBookAuthor);
        }
 
        String ruleBookUpdateTime = entity.getRuleBookUpdateTime();
        if (ruleBookUpdateTime != null) {
            stmt.bindString(37, ruleBookUpdateTime);
        }
 
        String ruleBookWordCount = entity.getRuleBookWordCount();
        if (ruleBookWordCount != null) {
            stmt.bindString(38, ruleBookWordCount);
        }
 
        String ruleCoverUrl = entity.getRuleCoverUrl();
        if (ruleCoverUrl != null) {
            stmt.bindString(39, ruleCoverUrl);
        }
 
        String ruleIntroduce = entity.getRuleIntroduce();
        if (ruleIntroduce != null) {
            stmt.bindString(40, ruleIntroduce);
        }
 
        String ruleBookKind = entity.getRuleBookKind();
        if (ruleBookKind != null) {
            stmt.bindString(41, ruleBookKind);
        }
 
        String ruleBookLastChapter = entity.getRuleBookLastChapter();
        if (ruleBookLastChapter != null) {
            stmt.bindString(42, ruleBookLastChapter);
        }
 
        // Slots 43 to 48 for ordinals 42 to 47.
        String ruleChapterUrl = entity.getRuleChapterUrl();
        if (ruleChapterUrl != null) {
            stmt.bindString(43, ruleChapterUrl);
        }
 
        String ruleChapterUrlNext = entity.getRuleChapterUrlNext();
        if (ruleChapterUrlNext != null) {
            stmt.bindString(44, ruleChapterUrlNext);
        }
 
        String ruleChapterList = entity.getRuleChapterList();
        if (ruleChapterList != null) {
            stmt.bindString(45, ruleChapterList);
        }
 
        String ruleChapterName = entity.getRuleChapterName();
        if (ruleChapterName != null) {
            stmt.bindString(46, ruleChapterName);
        }
 
        String ruleChapterUpdateTime = entity.getRuleChapterUpdateTime();
        if (ruleChapterUpdateTime != null) {
            stmt.bindString(47, ruleChapterUpdateTime);
        }
 
        String isVip = entity.getIsVip();
        if (isVip != null) {
            stmt.bindString(48, isVip);
        }
 
        // Slots 49 to 55 for ordinals 48 to 54.
        String ruleContentUrl = entity.getRuleContentUrl();
        if (ruleContentUrl != null) {
            stmt.bindString(49, ruleContentUrl);
        }
 
        String ruleContentUrlNext = entity.getRuleContentUrlNext();
        if (ruleContentUrlNext != null) {
            stmt.bindString(50, ruleContentUrlNext);
        }
 
        String ruleBookContent = entity.getRuleBookContent();
        if (ruleBookContent != null) {
            stmt.bindString(51, ruleBookContent);
        }
 
        String ruleBookContentSourceRegex = entity.getRuleBookContentSourceRegex();
        if (ruleBookContentSourceRegex != null) {
            stmt.bindString(52, ruleBookContentSourceRegex);
        }
 
        String ruleBookContentWebJs = entity.getRuleBookContentWebJs();
        if (ruleBookContentWebJs != null) {
            stmt.bindString(53, ruleBookContentWebJs);
        }
 
        String ruleBookContentReplaceRegex = entity.getRuleBookContentReplaceRegex();
        if (ruleBookContentReplaceRegex != null) {
            stmt.bindString(54, ruleBookContentReplaceRegex);
        }
 
        // Final slot 55, matching the last column.
        String httpUserAgent = entity.getHttpUserAgent();
        if (httpUserAgent != null) {
            stmt.bindString(55, httpUserAgent);
        }
    }

    /**
     * Reads only the key column at offset + 0 and gives null when that column is NULL. The offset
     * lets the BookSource columns start after other columns in a wider result row, so with offset
     * 5 the key is read from column 5.
     */
    @Override
    public String readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }    

    /**
     * Builds a new BookSource from one cursor row by reading columns offset + 0 to offset + 54 in
     * ordinal order and passing them positionally to the 55-argument constructor, so the argument
     * order here must match that constructor's parameter order. For example, with offset 10 the
     * url comes from column 10 and enable from column 19.
     */
    @Override
    public BookSource readEntity(Cursor cursor, int offset) {
        // Nullable columns are tested with isNull first, so NULL becomes null instead of an empty
        // string or 0; the three int columns and enable are read directly because their columns
        // are NOT NULL.
        BookSource entity = new BookSource(
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // bookSourceUrl
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // bookSourceName
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // bookSourceGroup
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // bookSourceType
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // loginUrl
            cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5), // lastUpdateTime
            cursor.getInt(offset + 6), // from
            cursor.getInt(offset + 7), // serialNumber
            cursor.getInt(offset + 8), // weight
            cursor.getShort(offset + 9) != 0, // enable
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // ruleFindUrl
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // ruleFindList
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // ruleFindName
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // ruleFindAuthor
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // ruleFindKind
            cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15), // ruleFindIntroduce
            cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16), // ruleFindLastChapter
            cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17), // ruleFindCoverUrl
            cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18), // ruleFindNoteUrl
            cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19), // ruleFindUpdateTime
            cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20), // ruleFindWordCount
            cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21), // ruleSearchUrl
            cursor.isNull(offset + 22) ? null : cursor.getString(offset + 22), // ruleSearchList
            cursor.isNull(offset + 23) ? null : cursor.getString(offset + 23), // ruleSearchName
            cursor.isNull(offset + 24) ? null : cursor.getString(offset + 24), // ruleSearchAuthor
            cursor.isNull(offset + 25) ? null : cursor.getString(offset + 25), // ruleSearchKind
            cursor.isNull(offset + 26) ? null : cursor.getString(offset + 26), // ruleSearchIntroduce
            cursor.isNull(offset + 27) ? null : cursor.getString(offset + 27), // ruleSearchLastChapter
            cursor.isNull(offset + 28) ? null : cursor.getString(offset + 28), // ruleSearchCoverUrl
            cursor.isNull(offset + 29) ? null : cursor.getString(offset + 29), // ruleSearchNoteUrl
            cursor.isNull(offset + 30) ? null : cursor.getString(offset + 30), // ruleSearchUpdateTime
            cursor.isNull(offset + 31) ? null : cursor.getString(offset + 31), // ruleSearchWordCount
            cursor.isNull(offset + 32) ? null : cursor.getString(offset + 32), // ruleBookUrlPattern
            cursor.isNull(offset + 33) ? null : cursor.getString(offset + 33), // ruleBookInfoInit
            cursor.isNull(offset + 34) ? null : cursor.getString(offset + 34), // ruleBookName
            cursor.isNull(offset + 35) ? null : cursor.getString(offset + 35), // ruleBookAuthor
            cursor.isNull(offset + 36) ? null : cursor.getString(offset + 36), // ruleBookUpdateTime
            cursor.isNull(offset + 37) ? null : cursor.getString(offset + 37), // ruleBookWordCount
            cursor.isNull(offset + 38) ? null : cursor.getString(offset + 38), // ruleCoverUrl
            cursor.isNull(offset + 39) ? null : cursor.getString(offset + 39), // ruleIntroduce
            cursor.isNull(offset + 40) ? null : cursor.getString(offset + 40), // ruleBookKind
            cursor.isNull(offset + 41) ? null : cursor.getString(offset + 41), // ruleBookLastChapter
            cursor.isNull(offset + 42) ? null : cursor.getString(offset + 42), // ruleChapterUrl
            cursor.isNull(offset + 43) ? null : cursor.getString(offset + 43), // ruleChapterUrlNext
            cursor.isNull(offset + 44) ? null : cursor.getString(offset + 44), // ruleChapterList
            cursor.isNull(offset + 45) ? null : cursor.getString(offset + 45), // ruleChapterName
            cursor.isNull(offset + 46) ? null : cursor.getString(offset + 46), // ruleChapterUpdateTime
            cursor.isNull(offset + 47) ? null : cursor.getString(offset + 47), // isVip
            cursor.isNull(offset + 48) ? null : cursor.getString(offset + 48), // ruleContentUrl
            cursor.isNull(offset + 49) ? null : cursor.getString(offset + 49), // ruleContentUrlNext
            cursor.isNull(offset + 50) ? null : cursor.getString(offset + 50), // ruleBookContent
            cursor.isNull(offset + 51) ? null : cursor.getString(offset + 51), // ruleBookContentSourceRegex
            cursor.isNull(offset + 52) ? null : cursor.getString(offset + 52), // ruleBookContentWebJs
            cursor.isNull(offset + 53) ? null : cursor.getString(offset + 53), // ruleBookContentReplaceRegex
            cursor.isNull(offset + 54) ? null : cursor.getString(offset + 54) // httpUserAgent
        );
        // The object is fully populated by the constructor call, so nothing is set after
        // construction.
        return entity;
    }
     
    /**
     * Overwrites every field of an existing instance from the row, with the same order and null
     * handling as the constructor form above, so no field keeps a value from the object's earlier
     * state.
     */
    @Override
    public void readEntity(Cursor cursor, BookSource entity, int offset) {
        // The key is overwritten too, so the instance takes on the url of whichever row the cursor
        // points at.
        entity.setBookSourceUrl(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setBookSourceName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setBookSourceGroup(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setBookSourceType(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setLoginUrl(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        // getLong is boxed into Long only when the column is non-NULL; a NULL column sets the
        // field to null.
        entity.setLastUpdateTime(cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5));
        // The int columns are NOT NULL, so they are read directly without an isNull test.
        entity.setFrom(cursor.getInt(offset + 6));
        entity.setSerialNumber(cursor.getInt(offset + 7));
        entity.setWeight(cursor.getInt(offset + 8));
        // Any non-zero stored value reads as true; a stored 1 gives true and a stored 0 gives
        // false.
        entity.setEnable(cursor.getShort(offset + 9) != 0);
        // Columns offset + 10 onward are all nullable TEXT and are each read with the same
        // isNull-then-getString pattern.
        entity.setRuleFindUrl(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setRuleFindList(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setRuleFindName(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setRuleFindAuthor(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setRuleFindKind(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setRuleFindIntroduce(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setRuleFindLastChapter(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
        entity.setRuleFindCoverUrl(cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17));
        entity.setRuleFindNoteUrl(cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18));
        entity.setRuleFindUpdateTime(cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19));
        entity.setRuleFindWordCount(cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20));
        entity.setRuleSearchUrl(cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21));
        entity.setRuleSearchList(cursor.isNull(offset + 22) ? null : cursor.getString(offset + 22));
        entity.setRuleSearchName(cursor.isNull(offset + 23) ? null : cursor.getString(offset + 23));
        entity.setRuleSearchAuthor(cursor.isNull(offset + 24) ? null : cursor.getString(offset + 24));
        entity.setRuleSearchKind(cursor.isNull(offset + 25) ? null : cursor.getString(offset + 25));
        entity.setRuleSearchIntroduce(cursor.isNull(offset + 26) ? null : cursor.getString(offset + 26));
        entity.setRuleSearchLastChapter(cursor.isNull(offset + 27) ? null : cursor.getString(offset + 27));
        entity.setRuleSearchCoverUrl(cursor.isNull(offset + 28) ? null : cursor.getString(offset + 28));
        entity.setRuleSearchNoteUrl(cursor.isNull(offset + 29) ? null : cursor.getString(offset + 29));
        entity.setRuleSearchUpdateTime(cursor.isNull(offset + 30) ? null : cursor.getString(offset + 30));
        entity.setRuleSearchWordCount(cursor.isNull(offset + 31) ? null : cursor.getString(offset + 31));
        entity.setRuleBookUrlPattern(cursor.isNull(offset + 32) ? null : cursor.getString(offset + 32));
        entity.setRuleBookInfoInit(cursor.isNull(offset + 33) ? null : cursor.getString(offset + 33));
        entity.setRuleBookName(cursor.isNull(offset + 34) ? null : cursor.getString(offset + 34));
        entity.setRuleBookAuthor(cursor.isNull(offset + 35) ? null : cursor.getString(offset + 35));
        entity.setRuleBookUpdateTime(cursor.isNull(offset + 36) ? null : cursor.getString(offset + 36));
        entity.setRuleBookWordCount(cursor.isNull(offset + 37) ? null : cursor.getString(offset + 37));
        entity.setRuleCoverUrl(cursor.isNull(offset + 38) ? null : cursor.getString(offset + 38));
        entity.setRuleIntroduce(cursor.isNull(offset + 39) ? null : cursor.getString(offset + 39));
        entity.setRuleBookKind(cursor.isNull(offset + 40) ? null : cursor.getString(offset + 40));
        entity.setRuleBookLastChapter(cursor.isNull(offset + 41) ? null : cursor.getString(offset + 41));
        entity.setRuleChapterUrl(cursor.isNull(offset + 42) ? null : cursor.getString(offset + 42));
        entity.setRuleChapterUrlNext(cursor.isNull(offset + 43) ? null : cursor.getString(offset + 43));
        entity.setRuleChapterList(cursor.isNull(offset + 44) ? null : cursor.getString(offset + 44));
        entity.setRuleChapterName(cursor.isNull(offset + 45) ? null : cursor.getString(offset + 45));
        entity.setRuleChapterUpdateTime(cursor.isNull(offset + 46) ? null : cursor.getString(offset + 46));
        // isVip is read as text, matching its TEXT column and its String setter.
        entity.setIsVip(cursor.isNull(offset + 47) ? null : cursor.getString(offset + 47));
        entity.setRuleContentUrl(cursor.isNull(offset + 48) ? null : cursor.getString(offset + 48));
        entity.setRuleContentUrlNext(cursor.isNull(offset + 49) ? null : cursor.getString(offset + 49));
        entity.setRuleBookContent(cursor.isNull(offset + 50) ? null : cursor.getString(offset + 50));
        entity.setRuleBookContentSourceRegex(cursor.isNull(offset + 51) ? null : cursor.getString(offset + 51));
        entity.setRuleBookContentWebJs(cursor.isNull(offset + 52) ? null : cursor.getString(offset + 52));
        entity.setRuleBookContentReplaceRegex(cursor.isNull(offset + 53) ? null : cursor.getString(offset + 53));
        // Last column, offset + 54; the count of setter calls here must equal the 55 columns bound
        // by bindValues.
        entity.setHttpUserAgent(cursor.isNull(offset + 54) ? null : cursor.getString(offset + 54));
     }
    
    /**
     * The key is the url the entity already holds, not a generated row id, so rowId is ignored and
     * the entity's key is unchanged by the insert.
     */
    @Override
    protected final String updateKeyAfterInsert(BookSource entity, long rowId) {
        return entity.getBookSourceUrl();
    }
    
    /**
     * A null entity yields null; otherwise the url is returned, which may itself be null if it has
     * not been set yet.
     */
    @Override
    public String getKey(BookSource entity) {
        if(entity != null) {
            return entity.getBookSourceUrl();
        } else {
            return null;
        }
    }

    /**
     * An entity counts as having a key exactly when its url is non-null, since the url is the
     * whole primary key.
     */
    @Override
    public boolean hasKey(BookSource entity) {
        return entity.getBookSourceUrl() != null;
    }

    /**
     * Returning true tells AbstractDao that BookSource rows may be changed after insert, so update
     * calls are permitted for this table.
     */
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
