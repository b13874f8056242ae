/*
 * Tests the shelf manager screen: moving a book between shelves, adding, refusing, renaming and
 * reordering shelves, and deleting books. Before each test, setUp gives a fresh app with two added
 * shelves and one book filed on the first of them. It then builds the activity and keeps its
 * RecyclerView. Rows are reached through ShelfTesting.row, which measures and lays out the list
 * before looking a row up.
 */
package com.dalvorio.WB;

import static org.junit.Assert.*;

import android.app.Application;
import android.view.KeyEvent;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.brirator.aaa.AppConfig;
import com.brirator.aaa.BookDatabase;
import com.xueyue.shuban.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShelfManageActTest {
    /**
     * The path of the single book filed in setUp; the assertions look the book up by this path.
     */
    String book;
    ShelfManageAct act;
    RecyclerView rv;

    @Before
    public void setUp() throws Exception {
        Application app = ShelfTesting.setUp();
        book = ShelfTesting.file(app.getFilesDir(), "三体.txt", "第一章").getPath();
        AppConfig.addShelf("科幻");
        AppConfig.addShelf("历史");
        BookDatabase.addBook("科幻", book, false);
        act = Robolectric.buildActivity(ShelfManageAct.class).setup().get();
        rv = act.findViewById(R.id.resultRecyclerview);
    }

    @Test
    public void aBookMovesToAnotherShelfAndIsDeleted() {
        // Row 1 is the first added shelf, as the rename test's index check shows. Clicking it
        // lists that shelf's books, so row 0 is then the book.
        ShelfTesting.row(rv, 1).performClick();
        ((CheckBox) ShelfTesting.row(rv, 0).findViewById(R.id.overflow1)).performClick();
        act.moveB.performClick();
        AlertDialog move = ShelfTesting.dialog();
        // Item 2 of the move list is the second added shelf, which the assertion below expects.
        move.getListView().performItemClick(null, 2, 2);
        ShelfTesting.ok(move);
        assertEquals("历史", BookDatabase.getBook(book).shelf);
        // a shelf is added after the move
        act.findViewById(R.id.head_button1).performClick();
        AlertDialog add = ShelfTesting.dialog();
        ShelfTesting.editText(add.getWindow().getDecorView()).setText("武侠");
        ShelfTesting.ok(add);
        // Three shelves exist before the add, as the size check in anEmptyShelfNameIsRefused
        // shows, so the new shelf goes to the end at index 3.
        assertEquals("武侠", AppConfig.getShelves().get(3));

        // Back leaves the book list for the shelf list, so row 2 below is a shelf again.
        act.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ShelfTesting.row(rv, 2).performClick();
        ((CheckBox) ShelfTesting.row(rv, 0).findViewById(R.id.overflow1)).performClick();
        act.deleteB.performClick();
        ShelfTesting.ok(ShelfTesting.dialog());
        assertNull(BookDatabase.getBook(book));
    }

    @Test
    public void aShelfIsRenamedWithItsBooks() {
        ShelfTesting.row(rv, 1).findViewById(R.id.rename).performClick();
        AlertDialog rename = ShelfTesting.dialog();
        ShelfTesting.editText(rename.getWindow().getDecorView()).setText("幻想");
        ShelfTesting.ok(rename);
        assertEquals(1, AppConfig.getShelves().indexOf("幻想"));
        assertFalse(AppConfig.getShelves().contains("科幻"));
        assertEquals("幻想", BookDatabase.getBook(book).shelf);
    }

    @Test
    public void anEmptyShelfNameIsRefused() {
        // The blank name comes first; had it been accepted, the list would hold five shelves and
        // the new name would sit at index 4.
        for (String name : new String[]{"  ", "武侠"}) {
            act.findViewById(R.id.head_button1).performClick();
            AlertDialog add = ShelfTesting.dialog();
            ShelfTesting.editText(add.getWindow().getDecorView()).setText(name);
            ShelfTesting.ok(add);
        }
        assertEquals(4, AppConfig.getShelves().size());
        assertEquals("武侠", AppConfig.getShelves().get(3));
    }

    @Test
    public void aShelfDraggedDownKeepsItsNewPlace() {
        // Laying out the list creates the view holders that findViewHolderForAdapterPosition needs
        // for positions 1 and 2.
        ShelfTesting.row(rv, 2);
        act.new ShelfDragItem().onMove(rv, rv.findViewHolderForAdapterPosition(1), rv.findViewHolderForAdapterPosition(2));
        // Reloading the shelves from storage checks that the new order was saved, not only changed
        // in memory.
        AppConfig.loadShelves();
        assertEquals(2, AppConfig.getShelves().indexOf("科幻"));
        assertEquals(1, AppConfig.getShelves().indexOf("历史"));
    }
}
