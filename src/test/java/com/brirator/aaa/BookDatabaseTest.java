/*
 * Robolectric tests of BookDatabase's books and bookmarks tables. setUp gives AppConfig the
 * context, creates two empty files in the app files dir and empties both tables through
 * getDatabase(). Every test therefore starts with no rows and with real files that getInvalidBooks
 * can check. The tests add, find, move, reorder and delete books by path, and store tags and
 * bookmarks against a book's filename.
 */
package com.brirator.aaa;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class BookDatabaseTest {
    File dir;

    @Before
    public void setUp() throws Exception {
        AppConfig.applicationContext = RuntimeEnvironment.getApplication();
        dir = RuntimeEnvironment.getApplication().getFilesDir();
        new File(dir, "a.txt").createNewFile();
        new File(dir, "b.txt").createNewFile();
        // Rows left by an earlier test would change counts such as getBookCount and the "stored
        // once" check.
        for (String table : new String[]{"books", "bookmarks"}) BookDatabase.getDatabase().delete(table, null, null);
    }

    @Test
    public void storesFindsMovesAndDeletesBooks() {
        String a = dir + "/a.txt", b = dir + "/b.txt";
        assertNotNull(BookDatabase.addBook("小说", a, true));
        assertNotNull(BookDatabase.addBook("小说", b, true));
        // addBook returns null when the path is already stored, even when the shelf differs.
        assertNull("a book is stored once", BookDatabase.addBook("其他", a, true));
        // findBook matches the record whose name is the file's base name, here "a".
        assertEquals("a", BookDatabase.findBook("a").name);
        assertEquals(2, BookDatabase.getShelfBookCount("小说"));

        ArrayList<BookDatabase.BookRecord> move = new ArrayList<>();
        move.add(BookDatabase.getBook(b));
        BookDatabase.moveBooksToShelf(move, "历史");
        // After the move, one book is left on the first shelf; the third argument narrows the
        // result, so "b" finds the moved file and "x" finds nothing.
        assertEquals(1, BookDatabase.getBooks("favorite", "小说", null, false).size());
        assertEquals(b, BookDatabase.getBooks("favorite", "历史", "b", false).get(0).filename);
        assertEquals(0, BookDatabase.getBooks("favorite", "历史", "x", false).size());

        // a drag stores the neighbour's key as the order key, the record keeps its file
        BookDatabase.BookRecord rb = BookDatabase.getBook(b);
        // A filename of the form key + "#@#" + path is split when the book is read back. filename
        // becomes the path after "#@#", orderKey keeps the whole text, and the book sorts after
        // "a" at index 1.
        rb.filename = "a#@#" + b;
        rb.shelf = "小说";
        BookDatabase.updateBook(rb);
        ArrayList<BookDatabase.BookRecord> shelf = BookDatabase.getBooks("favorite", "小说", null, false);
        assertEquals(b, shelf.get(1).filename);
        assertEquals("a#@#" + b, shelf.get(1).orderKey);

        // Deleting a's file makes its record invalid; getInvalidBooks returns it and deleteBooks
        // removes the row.
        new File(a).delete();
        BookDatabase.deleteBooks(BookDatabase.getInvalidBooks(), true);
        assertNull(BookDatabase.getBook(a));
        BookDatabase.deleteBook(b);
        assertEquals(0, BookDatabase.getBookCount());
    }

    @Test
    public void aDraggedBookKeepsItsPlaceWhenMovedToAnotherShelf() {
        String b = dir + "/b.txt";
        BookDatabase.addBook("小说", b, true);
        BookDatabase.BookRecord rb = BookDatabase.getBook(b);
        // The order key here starts with a space; the test requires moveBooksToShelf to keep
        // orderKey unchanged on the new shelf.
        rb.filename = " #@#" + b;
        BookDatabase.updateBook(rb);
        ArrayList<BookDatabase.BookRecord> move = new ArrayList<>();
        move.add(BookDatabase.getBook(b));
        BookDatabase.moveBooksToShelf(move, "历史");
        assertEquals(" #@#" + b, BookDatabase.getBook(b).orderKey);
    }

    @Test
    public void tagsAndBookmarks() {
        BookDatabase.BookRecord r = BookDatabase.createBook("小说", dir + "/a.txt", false);
        // Tags are stored one per line. getTypeList returns 2 for the three lines, so the "#12.5#"
        // line is not counted as a tag, while "经典" finds the book.
        r.category = "武侠\n#12.5#\n经典\n";
        BookDatabase.saveBook(r);
        assertEquals(1, BookDatabase.getBooks("category", "经典", null, true).size());
        assertEquals(2, BookDatabase.getTypeList("category", true).size());

        AppConfig.BookmarkEntry e = new AppConfig.BookmarkEntry();
        // Bookmarks are keyed by the book's filename; after updateBookmarkEntry the same entry,
        // not a second one, holds the new title at index 0.
        e.bookId = r.filename;
        e.title = "第一章";
        e.time = 5;
        e.color = 3;
        BookDatabase.saveBookmarkEntry(e);
        e.title = "第二章";
        BookDatabase.updateBookmarkEntry(e);
        assertEquals("第二章", BookDatabase.getBookmarkEntries(r.filename).get(0).title);
        BookDatabase.clearBookmarks(r.filename);
        assertEquals(0, BookDatabase.getBookmarkEntries(r.filename).size());
    }
}
