/*
 * Keeps the app's library in one SQLite database, opened on first use through a static handle. The
 * database holds four tables: books keyed by the real file path, bookmarks and notes keyed by
 * book, and daystats with per-book reading totals. Every public method goes through getDatabase(),
 * so AppConfig must already have a Context, or the handle stays null and the call throws. Book
 * rows are read by readBook/readBooks in orderKey order and written through bookValues, which
 * strips any order-key prefix from the filename. Writes that change the book list set
 * booksChanged, and several public methods only forward to another one.
 */
package com.brirator.aaa;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dalvorio.discuss.DiscussHelper;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The book database mrbooks.db: the books of the library with their shelf (column "favorite"),
 * tags (column "category") and order key, the bookmarks and the notes/highlights of each book, and
 * the reading statistics (the days a book was read, reading time and words).
 */
public class BookDatabase {
    public static final String DB_NAME = "mrbooks.db";
    /**
     * The order matters: readBook reads the cursor by index in exactly this column order, so a
     * column added here must be read at the same index there.
     */
    private static final String BOOK_COLUMNS = "filename, name, author, description, favorite, category, coverUrl, cover, "
            + "addTime, extraInfo, orderKey";
    /** Set when books were added or removed outside the shelf screen, which then reloads its lists. */
    public static boolean booksChanged;
    /**
     * One handle shared by the whole process, opened by getDatabase on first use and never closed
     * in this class.
     */
    private static SQLiteDatabase database;

    /** The helper of mrbooks.db; DatabaseHelper is the same helper under its other name. */
    public static class DbHelper extends SQLiteOpenHelper {
        public DbHelper(Context context, String name) {
            // Version 1 with an onUpgrade that does nothing, so the tables in onCreate are only
            // created when the database file is first made.
            super(context, name, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // filename is the primary key: insert of a file already present fails (insertBook
            // returns false), while insertWithOnConflict with CONFLICT_REPLACE replaces the row.
            // Every column is TEXT, addTime and orderKey included.
            db.execSQL("CREATE TABLE books (filename TEXT PRIMARY KEY, name TEXT, author TEXT, description TEXT, "
                    + "favorite TEXT, category TEXT, coverUrl TEXT, cover TEXT, addTime TEXT, extraInfo TEXT, orderKey TEXT)");
            // bookmarks has no key; saveBookmarkEntry treats the pair (book, time) as a bookmark's
            // identity by deleting that pair before inserting.
            db.execSQL("CREATE TABLE bookmarks (book TEXT, chapter INTEGER, split INTEGER, position INTEGER, title TEXT, "
                    + "color INTEGER, time INTEGER, siteTag TEXT)");
            // Notes get an autoincrement id, which saveNote writes back into Bookmark.id; the
            // style flags are stored as 0/1 integers.
            db.execSQL("CREATE TABLE notes (id INTEGER PRIMARY KEY AUTOINCREMENT, book TEXT, chapter INTEGER, split INTEGER, "
                    + "position INTEGER, text TEXT, noteText TEXT, color INTEGER, bgColor INTEGER, underline INTEGER, "
                    + "strikethrough INTEGER, squiggly INTEGER, drawEnabled INTEGER, time INTEGER)");
            // One row per book keyed by filename, so saveDayStat can replace the whole row with
            // new totals.
            db.execSQL("CREATE TABLE daystats (filename TEXT PRIMARY KEY, readDays TEXT, readTime INTEGER, readWords INTEGER, "
                    + "time INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    public static class DatabaseHelper extends DbHelper {
        public DatabaseHelper(Context context, String name) {
            super(context, name);
        }
    }

    /**
     * A book of the library. filename is the book file, or a "#" key (getBookKey) for a book
     * listed without a file; orderKey is the key the shelf sorts by ("neighbour key#@#filename"
     * after a drag). name is the title as shown, fullName the stored title with its prefix (a
     * record is stored with name as its title). The constructor's last two columns are spare.
     */
    public static class BookRecord {
        public String filename, name, fullName, author, description, shelf, category, coverUrl, cover,
                addTime, extraInfo, orderKey;

        public BookRecord() {
        }

        public BookRecord(String name, String filename, String author, String description, String shelf,
                          String category, String coverUrl, String addTime, String cover, String extraInfo,
                          String fullName, String orderKey, String spare1, String spare2) {
            this.name = name;
            this.filename = filename;
            this.author = author;
            this.description = description;
            this.shelf = shelf;
            this.category = category;
            this.coverUrl = coverUrl;
            this.addTime = addTime;
            this.cover = cover;
            this.extraInfo = extraInfo;
            // An empty fullName falls back to name, and an empty orderKey falls back to filename;
            // a null for either throws, because length() is called on it. Example: fullName ""
            // with name "A" gives fullName "A".
            this.fullName = fullName.length() > 0 ? fullName : name;
            this.orderKey = orderKey.length() > 0 ? orderKey : filename;
        }
    }

    /** A note or highlight of a book; text is the marked text, noteText the user's note. */
    public static class Bookmark {
        /**
         * -1 marks a note that is not stored yet: saveNote inserts when it sees -1 and updates by
         * id otherwise.
         */
        public long id = -1;
        public String filename, text = "", noteText = "";
        public int chapterIndex, splitIndex, color, bgColor;
        public long position, time;
        public boolean underline, strikethrough, squiggly, drawEnabled = true;
    }

    public static class BookType {
        public String name;
        public int count;
    }

    public static class ShelfEntry {
        public String name;
        public int count;
    }

    /** The reading statistics of a book: readDays lists the day numbers read, each ending in "\n". */
    public static class DayStat {
        /**
         * readDays starts as "" so saveDayStat can append a day to a new statistic.
         */
        public String filename, readDays = "";
        public long readTime, time;
        public int readWords;
    }

    /**
     * Opens the writable database on the first call and reuses it afterwards; while AppConfig has
     * no Context it returns null, and every caller below would then throw NullPointerException.
     */
    public static SQLiteDatabase getDatabase() {
        if (database == null && AppConfig.getContext() != null)
            database = new DbHelper(AppConfig.getContext(), DB_NAME).getWritableDatabase();
        return database;
    }

    public static void beginTransaction() {
        getDatabase().beginTransaction();
    }

    /**
     * Marks any open transaction successful before ending it, so the work inside is committed even
     * when the caller's try block threw. With no transaction open, it does nothing.
     */
    public static void endTransaction() {
        SQLiteDatabase db = getDatabase();
        if (!db.inTransaction()) return;
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * beginBatch, commitBatch and endBatch are the transaction calls under other names;
     * commitBatch and endBatch both commit.
     */
    public static void beginBatch() {
        beginTransaction();
    }

    public static void commitBatch() {
        endTransaction();
    }

    public static void endBatch() {
        endTransaction();
    }

    /** The key of a book listed without a file. */
    public static String getBookKey(String name, String author) {
        // Example: getBookKey("Title", null) is "#Title#". getInvalidBooks skips such keys, since
        // they name no file.
        return "#" + name + "#" + (author == null ? "" : author);
    }

    /** The file of an order key: the part after the last "#@#". */
    public static String getRealFilename(String key) {
        // Example: "k1#@#/sd/a.txt" gives "/sd/a.txt". A key without the separator comes back
        // unchanged, and lastIndexOf lets the prefix itself contain "#@#".
        int i = key.lastIndexOf("#@#");
        return i == -1 ? key : key.substring(i + 3);
    }

    /** The bracketed prefix of a stored title, e.g. "【完结】" of "【完结】Title"; "" if none. */
    public static String getTitlePrefix(String fullName) {
        if (fullName == null || fullName.length() == 0) return "";
        // Only a leading '[' or '【' can start a prefix, which ends at the first matching close.
        // Example: "[VIP]Book" gives "[VIP]"; "[VIP Book" has no close and gives "".
        char open = fullName.charAt(0);
        int i = open == '[' ? fullName.indexOf(']') : open == '【' ? fullName.indexOf('】') : -1;
        return i == -1 ? "" : fullName.substring(0, i + 1);
    }

    private static BookRecord readBook(Cursor c) {
        BookRecord r = new BookRecord();
        // Columns are read by index in BOOK_COLUMNS order; column 1 is the stored title, kept
        // whole as fullName.
        r.filename = c.getString(0);
        r.fullName = c.getString(1);
        // name is the stored title without its bracketed prefix. A null title would throw here,
        // but bookValues never stores null, since s() turns it into "".
        r.name = r.fullName.substring(getTitlePrefix(r.fullName).length());
        r.author = c.getString(2);
        r.description = c.getString(3);
        r.shelf = c.getString(4);
        r.category = c.getString(5);
        r.coverUrl = c.getString(6);
        r.cover = c.getString(7);
        r.addTime = c.getString(8);
        r.extraInfo = c.getString(9);
        r.orderKey = c.getString(10);
        return r;
    }

    private static ArrayList<BookRecord> readBooks(SQLiteDatabase db, String where, String[] args) {
        ArrayList<BookRecord> list = new ArrayList<BookRecord>();
        // where is pasted into the SQL text, so callers pass only fixed clauses and put values in
        // args. Rows always come sorted by orderKey, which the shelf order relies on.
        Cursor c = db.rawQuery("SELECT " + BOOK_COLUMNS + " FROM books" + (where == null ? "" : " WHERE " + where)
                + " ORDER BY orderKey", args);
        try {
            while (c.moveToNext()) list.add(readBook(c));
        } finally {
            c.close();
        }
        return list;
    }

    /**
     * Builds the row for insert, replace and update. Null fields become "", and the filename
     * column gets the real file even when r.filename is an order key.
     */
    private static ContentValues bookValues(BookRecord r) {
        ContentValues v = new ContentValues();
        v.put("filename", getRealFilename(r.filename));
        v.put("name", s(r.name));
        v.put("author", s(r.author));
        v.put("description", s(r.description));
        v.put("favorite", s(r.shelf));
        v.put("category", s(r.category));
        v.put("coverUrl", s(r.coverUrl));
        v.put("cover", s(r.cover));
        // A missing addTime becomes the current epoch milliseconds as text.
        v.put("addTime", r.addTime == null ? "" + System.currentTimeMillis() : r.addTime);
        v.put("extraInfo", s(r.extraInfo));
        // When filename carries an order key, that whole key becomes orderKey; otherwise an empty
        // or null orderKey falls back to the filename. Example: filename "k#@#/a.txt" stores
        // filename "/a.txt" and orderKey "k#@#/a.txt".
        v.put("orderKey", r.filename.contains("#@#") || r.orderKey == null || r.orderKey.length() == 0
                ? r.filename : r.orderKey);
        return v;
    }

    private static String s(String value) {
        return value == null ? "" : value;
    }

    public static BookRecord getBook(String filename) {
        return getBookRecord(getDatabase(), filename, -1L);
    }

    public static BookRecord getBookRecord(String filename) {
        return getBook(filename);
    }

    /** The record of a file, or with rowId >= 0 the record of that row; null if none. */
    public static BookRecord getBookRecord(SQLiteDatabase db, String filename, long rowId) {
        // A rowId >= 0 takes precedence over filename; getBook passes -1 to select by the real
        // file. Either query matches at most one row, because both columns are unique.
        ArrayList<BookRecord> list = rowId >= 0 ? readBooks(db, "rowid = ?", new String[]{"" + rowId})
                : readBooks(db, "filename = ?", new String[]{getRealFilename(filename)});
        return list.size() == 0 ? null : list.get(0);
    }

    /** The record of a book file, or of a book with this title. */
    public static BookRecord findBook(String filenameOrName) {
        // Matches either the file column or the title column. With several title matches, the
        // first one in orderKey order is returned.
        ArrayList<BookRecord> list = readBooks(getDatabase(), "filename = ? OR name = ?",
                new String[]{filenameOrName, filenameOrName});
        return list.size() == 0 ? null : list.get(0);
    }

    public static ArrayList<BookRecord> findBooks(String name) {
        return readBooks(getDatabase(), "name = ?", new String[]{name});
    }

    public static ArrayList<BookRecord> getBooks() {
        return readBooks(getDatabase(), null, null);
    }

    public static ArrayList<BookRecord> getBooks(String column, String value, String key, boolean multiValue) {
        return getBooks(getDatabase(), column, value, key, multiValue);
    }

    public static ArrayList<BookRecord> query(String column, String value, String key, boolean multiValue) {
        return getBooks(column, value, key, multiValue);
    }

    /**
     * The shelf is stored in the "favorite" column, matched here as a single value.
     */
    public static List<BookRecord> getBooksByFolder(String shelf) {
        return getBooks("favorite", shelf, null, false);
    }

    /**
     * The books whose column ("favorite" or "category") holds value; with multiValue the column
     * holds one value a line. A key keeps only the books whose title or author contains it.
     */
    public static ArrayList<BookRecord> getBooks(SQLiteDatabase db, String column, String value, String key,
                                                 boolean multiValue) {
        // Only "category" or "favorite" can reach the SQL text; any other column name is treated
        // as "favorite".
        column = column.equals("category") ? "category" : "favorite";
        // With multiValue, the stored lines are wrapped in newlines so that LIKE can match one
        // whole line. Example: "SF\nFantasy" becomes "\nSF\nFantasy\n", which matches "%\nSF\n%"
        // but not a value "S".
        String where = multiValue ? "('\n' || " + column + " || '\n') LIKE ? ESCAPE '\\'" : column + " = ?";
        ArrayList<String> args = new ArrayList<String>();
        // likeText escapes the pattern characters, so a value such as "100%" matches literally
        // rather than as a wildcard.
        args.add(multiValue ? "%\n" + likeText(value) + "\n%" : value);
        // A null or empty key adds no filter; otherwise the same escaped text is matched as a
        // substring of both title and author.
        if (key != null && key.length() > 0) {
            where += " AND (name LIKE ? ESCAPE '\\' OR author LIKE ? ESCAPE '\\')";
            args.add("%" + likeText(key) + "%");
            args.add("%" + likeText(key) + "%");
        }
        return readBooks(db, where, args.toArray(new String[0]));
    }

    private static String likeText(String s) {
        // The backslash is doubled first; doing it after the others would also double the
        // backslashes they just added.
        return s.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }

    public static int getBookCount() {
        return (int) android.database.DatabaseUtils.queryNumEntries(getDatabase(), "books");
    }

    public static int getShelfBookCount(String shelf) {
        return (int) android.database.DatabaseUtils.queryNumEntries(getDatabase(), "books", "favorite = ?",
                new String[]{shelf});
    }

    /** The books whose file is gone (books listed by a "#" key have no file). */
    public static ArrayList<BookRecord> getInvalidBooks() {
        ArrayList<BookRecord> list = new ArrayList<BookRecord>();
        // Loads every book and checks each path on disk, so the cost is one file check per stored
        // book.
        for (BookRecord r : getBooks())
            if (!r.filename.startsWith("#") && !new File(r.filename).exists()) list.add(r);
        return list;
    }

    /**
     * The shelf names (or, for "category" with multiValue, the tags) the books use, with their
     * counts.
     */
    public static ArrayList<ShelfEntry> queryShelfEntries(SQLiteDatabase db, String column, boolean multiValue) {
        ArrayList<ShelfEntry> list = new ArrayList<ShelfEntry>();
        // Copies each counted name into a ShelfEntry, keeping the order of getTypeList.
        for (BookType t : getTypeList(db, column, multiValue)) {
            ShelfEntry e = new ShelfEntry();
            e.name = t.name;
            e.count = t.count;
            list.add(e);
        }
        return list;
    }

    public static ArrayList<BookType> getTypeList(String column, boolean multiValue) {
        return getTypeList(getDatabase(), column, multiValue);
    }

    private static ArrayList<BookType> getTypeList(SQLiteDatabase db, String column, boolean multiValue) {
        column = column.equals("category") ? "category" : "favorite";
        ArrayList<BookType> list = new ArrayList<BookType>();
        Cursor c = db.rawQuery("SELECT " + column + " FROM books", null);
        try {
            while (c.moveToNext()) {
                String value = c.getString(0);
                if (value == null) continue;
                // A single-valued column gives one name per row; a multi-valued one is split on
                // newlines, and each tag is counted separately.
                for (String name : multiValue ? value.split("\n") : new String[]{value}) {
                    name = name.trim();
                    // tags also hold the "#position#" marker of the book info dialog
                    if (name.length() == 0 || name.startsWith("#") && name.endsWith("#")) continue;
                    BookType type = null;
                    // Linear search keeps the names in first-seen order; the work grows with the
                    // number of names times the number of rows.
                    for (BookType t : list) if (t.name.equals(name)) type = t;
                    if (type == null) {
                        type = new BookType();
                        type.name = name;
                        list.add(type);
                    }
                    type.count++;
                }
            }
        } finally {
            c.close();
        }
        return list;
    }

    /** A shelf the book may be kept in: one of the shelf names. */
    public static boolean isShelfValid(BookRecord book) {
        // A null or empty shelf, or one not among AppConfig.getShelfNames(), is not valid.
        return book.shelf != null && book.shelf.length() > 0 && AppConfig.getShelfNames().contains(book.shelf);
    }

    /**
     * A new record of a book file on a shelf, titled by the file name; with readInfo a web book's
     * own name and author are read. Nothing is stored.
     */
    public static BookRecord createBook(String shelf, String filename, boolean readInfo) {
        // The default title comes from FileUtils2.getBaseName(filename), and the author stays
        // empty unless a web book supplies one.
        String name = FileUtils2.getBaseName(filename), author = "";
        if (readInfo && AppConfig.isWebBook(filename)) {
            WebBook book = new WebBook(filename, true);
            name = book.getBookName();
            author = book.getAuthor();
        }
        // Argument order: name, filename, author, description, shelf, category, coverUrl, addTime,
        // cover, extraInfo, fullName, orderKey, then the two spares. The empty fullName and
        // orderKey fall back to name and filename in the constructor.
        return new BookRecord(name, filename, author, "", shelf, "", "", "" + System.currentTimeMillis(),
                "", "", "", "", "", "");
    }

    /** Adds a book file to a shelf; null if it could not be stored (e.g. it is there already). */
    public static BookRecord addBook(String shelf, String filename, boolean readInfo) {
        BookRecord r = createBook(shelf, filename, readInfo);
        // insertBook fails when the file already has a row, and then null is returned instead of
        // the unsaved record.
        return insertBook(r) ? r : null;
    }

    public static boolean insertBook(BookRecord r) {
        // SQLiteDatabase.insert returns -1 on failure, for example a primary-key conflict.
        boolean ok = getDatabase().insert("books", null, bookValues(r)) != -1;
        if (ok) booksChanged = true;
        return ok;
    }

    /** Stores the record, replacing the one of the same file. */
    public static void saveBook(BookRecord r) {
        // CONFLICT_REPLACE deletes the file's old row and inserts this one, so the row gets a new
        // rowid.
        getDatabase().insertWithOnConflict("books", null, bookValues(r), SQLiteDatabase.CONFLICT_REPLACE);
        booksChanged = true;
    }

    /**
     * Updates the stored record of the book's file. r.filename may be an order key
     * ("key#@#file"), which is stored as the book's order key.
     */
    public static void updateBook(BookRecord r) {
        // Matches the row by the real file, while bookValues writes the full key into orderKey.
        // booksChanged is not set here; moveBooksToShelf sets it.
        getDatabase().update("books", bookValues(r), "filename = ?", new String[]{getRealFilename(r.filename)});
    }

    public static void moveBooksToShelf(List<BookRecord> books, String shelf) {
        // All updates share one transaction. Because endTransaction commits, the updates made
        // before a failing one are kept.
        beginTransaction();
        try {
            for (BookRecord r : books) {
                // The passed records are changed as well, so callers see the new shelf without
                // reloading.
                r.shelf = shelf;
                updateBook(r);
            }
        } finally {
            endTransaction();
        }
        booksChanged = true;
    }

    public static void moveToShelf(List<BookRecord> books, String shelf) {
        moveBooksToShelf(books, shelf);
    }

    /** Removes a book from the library with its bookmarks, notes and statistics. */
    public static void deleteBook(String filename) {
        // Deletes the rows of all four tables whose key equals the real file. No transaction is
        // opened here, so deleteBooks with inTransaction groups many books into one.
        String[] args = {getRealFilename(filename)};
        SQLiteDatabase db = getDatabase();
        db.delete("books", "filename = ?", args);
        db.delete("bookmarks", "book = ?", args);
        db.delete("notes", "book = ?", args);
        db.delete("daystats", "filename = ?", args);
        booksChanged = true;
    }

    public static void deleteBook(BookRecord r) {
        deleteBook(r.filename);
    }

    public static void removeBook(String filename) {
        deleteBook(filename);
    }

    public static void removeBook(BookRecord r) {
        deleteBook(r.filename);
    }

    public static void deleteBooks(List<BookRecord> books, boolean inTransaction) {
        // With inTransaction false, no transaction is begun here; each book's deletes then run
        // inside whatever transaction the caller holds, or on their own.
        if (inTransaction) beginTransaction();
        try {
            for (BookRecord r : books) deleteBook(r);
        } finally {
            if (inTransaction) endTransaction();
        }
    }

    /**
     * Looks the book up by title (and author, if given): bookFile is its file when that exists,
     * inShelf whether it is on a shelf.
     */
    public static void findLocalBook(DiscussHelper.LOCAL_BOOK book) {
        // Both results are reset first, so a title that matches nothing leaves bookFile null and
        // inShelf false.
        book.bookFile = null;
        book.inShelf = false;
        for (BookRecord r : findBooks(book.bookName)) {
            // A null or empty author accepts any record; otherwise the author must match exactly.
            if (book.author != null && book.author.length() > 0 && !book.author.equals(r.author)) continue;
            // r.shelf is never null for a stored row, because bookValues writes "" in place of
            // null.
            if (r.shelf.length() > 0) book.inShelf = true;
            // The first record whose file exists supplies both bookFile and coverUrl, while
            // inShelf keeps checking all matches.
            if (book.bookFile == null && new File(r.filename).exists()) {
                book.bookFile = r.filename;
                book.coverUrl = r.coverUrl;
            }
        }
    }

    public static void importBook(DiscussHelper.LOCAL_BOOK book) {
        findLocalBook(book);
    }

    // ---- bookmarks ----

    /** Stores a bookmark of a book, replacing the one made at the same time. */
    public static void saveBookmarkEntry(AppConfig.BookmarkEntry e) {
        SQLiteDatabase db = getDatabase();
        // A bookmark is identified by book and time, so deleting that pair first turns the insert
        // into a replace.
        String[] args = {e.bookId, "" + e.time};
        db.delete("bookmarks", "book = ? AND time = ?", args);
        ContentValues v = new ContentValues();
        v.put("book", e.bookId);
        v.put("chapter", e.chapterIndex);
        v.put("split", e.splitIndex);
        v.put("position", e.position);
        v.put("title", e.title);
        v.put("color", e.color);
        v.put("time", e.time);
        v.put("siteTag", e.siteTag);
        db.insert("bookmarks", null, v);
    }

    /** Updates the title and colour of a stored bookmark. */
    public static void updateBookmarkEntry(AppConfig.BookmarkEntry e) {
        ContentValues v = new ContentValues();
        v.put("title", e.title);
        v.put("color", e.color);
        // The row is found by book and time, so e.time must be the stored value; if no row
        // matches, nothing changes.
        getDatabase().update("bookmarks", v, "book = ? AND time = ?", new String[]{e.bookId, "" + e.time});
    }

    public static ArrayList<AppConfig.BookmarkEntry> getBookmarkEntries(String bookId) {
        ArrayList<AppConfig.BookmarkEntry> list = new ArrayList<AppConfig.BookmarkEntry>();
        // Entries come sorted by their stored time value.
        Cursor c = getDatabase().rawQuery("SELECT chapter, split, position, title, color, time, siteTag FROM bookmarks "
                + "WHERE book = ? ORDER BY time", new String[]{bookId});
        try {
            while (c.moveToNext()) {
                AppConfig.BookmarkEntry e = new AppConfig.BookmarkEntry();
                e.bookId = bookId;
                e.chapterIndex = c.getInt(0);
                e.splitIndex = c.getInt(1);
                e.position = c.getLong(2);
                e.title = c.getString(3);
                e.color = c.getInt(4);
                e.time = c.getLong(5);
                e.siteTag = c.getString(6);
                list.add(e);
            }
        } finally {
            c.close();
        }
        return list;
    }

    public static void clearBookmarks(String bookId) {
        getDatabase().delete("bookmarks", "book = ?", new String[]{bookId});
    }

    // ---- notes and highlights ----

    public static ArrayList<Bookmark> getNotes(String filename) {
        ArrayList<Bookmark> list = new ArrayList<Bookmark>();
        // Notes come sorted by reading position (chapter, split, position), not by the time they
        // were made.
        Cursor c = getDatabase().rawQuery("SELECT id, chapter, split, position, text, noteText, color, bgColor, underline, "
                + "strikethrough, squiggly, drawEnabled, time FROM notes WHERE book = ? ORDER BY chapter, split, position",
                new String[]{filename});
        try {
            while (c.moveToNext()) {
                Bookmark n = new Bookmark();
                n.filename = filename;
                n.id = c.getLong(0);
                n.chapterIndex = c.getInt(1);
                n.splitIndex = c.getInt(2);
                n.position = c.getLong(3);
                n.text = c.getString(4);
                n.noteText = c.getString(5);
                n.color = c.getInt(6);
                n.bgColor = c.getInt(7);
                // Integer flags are read back as booleans: any non-zero value is true.
                n.underline = c.getInt(8) != 0;
                n.strikethrough = c.getInt(9) != 0;
                n.squiggly = c.getInt(10) != 0;
                n.drawEnabled = c.getInt(11) != 0;
                n.time = c.getLong(12);
                list.add(n);
            }
        } finally {
            c.close();
        }
        return list;
    }

    /** Stores a note: a new one gets its id, a stored one is updated. */
    public static void saveNote(Bookmark n) {
        ContentValues v = new ContentValues();
        v.put("book", n.filename);
        v.put("chapter", n.chapterIndex);
        v.put("split", n.splitIndex);
        v.put("position", n.position);
        v.put("text", n.text);
        v.put("noteText", n.noteText);
        v.put("color", n.color);
        v.put("bgColor", n.bgColor);
        v.put("underline", n.underline ? 1 : 0);
        v.put("strikethrough", n.strikethrough ? 1 : 0);
        v.put("squiggly", n.squiggly ? 1 : 0);
        v.put("drawEnabled", n.drawEnabled ? 1 : 0);
        v.put("time", n.time);
        // insert returns the new row id, or -1 on failure, which leaves the note marked as not
        // stored.
        if (n.id == -1) n.id = getDatabase().insert("notes", null, v);
        else getDatabase().update("notes", v, "id = ?", new String[]{"" + n.id});
    }

    public static void deleteNote(Bookmark n) {
        // A note whose id is still -1 matches no row, so nothing is deleted.
        getDatabase().delete("notes", "id = ?", new String[]{"" + n.id});
    }

    // ---- reading statistics ----

    public static DayStat getDayStat(String filename) {
        return getDayStat(getDatabase(), filename, true);
    }

    /** The statistics of a book; without any, null, or with create an empty one. */
    public static DayStat getDayStat(SQLiteDatabase db, String filename, boolean create) {
        // The row is keyed by the same filename that saveDayStat writes.
        Cursor c = db.rawQuery("SELECT readDays, readTime, readWords, time FROM daystats WHERE filename = ?",
                new String[]{filename});
        try {
            // With no row and create false, the result is null. With create true, an empty DayStat
            // is returned (readDays "", totals 0) and nothing is stored.
            if (!c.moveToFirst() && !create) return null;
            DayStat s = new DayStat();
            s.filename = filename;
            // moveToFirst has already placed the cursor on the row when one exists.
            if (c.getCount() > 0) {
                s.readDays = c.getString(0);
                s.readTime = c.getLong(1);
                s.readWords = c.getInt(2);
                s.time = c.getLong(3);
            }
            return s;
        } finally {
            c.close();
        }
    }

    /** Adds a reading session of a book: today joins its days, the time and words are summed. */
    public static void saveDayStat(String filename, long readTime, int readWords) {
        // getDayStat with create true never returns null, so s can be used directly.
        DayStat s = getDayStat(filename);
        long now = System.currentTimeMillis();
        // Local day number since the epoch: the time-zone offset is added before dividing by one
        // day. Example: now = 1,000,000,000 ms with offset 0 gives 1,000,000,000 / 86,400,000 =
        // day 11.
        String today = "" + (now + java.util.TimeZone.getDefault().getOffset(now)) / (24 * 60 * 60 * 1000L);
        // The leading "\n" lets the check match when today is the only line. Only the last line is
        // compared: with readDays "11\n", "\n11\n" ends with "\n11\n", so day 11 is not added
        // again.
        if (!("\n" + s.readDays).endsWith("\n" + today + "\n")) s.readDays += today + "\n";
        ContentValues v = new ContentValues();
        v.put("filename", filename);
        v.put("readDays", s.readDays);
        // New time and words are added to the stored totals, and the whole row is replaced by
        // CONFLICT_REPLACE.
        v.put("readTime", s.readTime + readTime);
        v.put("readWords", s.readWords + readWords);
        v.put("time", now);
        getDatabase().insertWithOnConflict("daystats", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** The days a book was read, one date a line (html); null if none. */
    public static String getReadDates(String filename, DayStat s) {
        if (s == null || s.readDays.length() == 0) return null;
        DateFormat format = DateFormat.getDateInstance();
        // Formatting in UTC cancels the offset added in saveDayStat: a day number times one day is
        // midnight UTC, which shows the local day that was stored.
        format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        StringBuilder sb = new StringBuilder();
        for (String day : s.readDays.split("\n")) {
            if (day.length() == 0) continue;
            if (sb.length() > 0) sb.append("<br>");
            // Long.parseLong throws if a stored line is not a number.
            sb.append(format.format(new Date(Long.parseLong(day) * 24 * 60 * 60 * 1000L)));
        }
        return sb.toString();
    }
}
