/*
 * Checks the home-screen widget's list of books in two modes. ShelfTesting.setUp gives the
 * application, and books are added as recent files through AppConfig or to a shelf through
 * BookDatabase. A widget is created with the shadow AppWidgetManager. WidgetService's factory for
 * that widget id is then asked for its rows after onDataSetChanged. In the second test a shelf is
 * first picked in WidgetOptionActivity for that id, and the factory then lists that shelf's books
 * instead of the recent ones.
 */
package com.dalvorio.components;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.brirator.aaa.AppConfig;
import com.brirator.aaa.BookDatabase;
import com.dalvorio.WB.ShelfTesting;
import com.dalvorio.seekbooks.ActivityMain;
import com.xueyue.shuban.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WidgetProviderTest {
    @Test
    public void theWidgetListsTheRecentBooks() throws Exception {
        Application app = ShelfTesting.setUp();
        // Each book is a real file written under the app's files folder, and its path is recorded
        // as a recent file.
        AppConfig.addRecentFile(ShelfTesting.file(app.getFilesDir(), "西游记.txt", "第一回").getPath());
        AppConfig.addRecentFile(ShelfTesting.file(app.getFilesDir(), "红楼梦.txt", "第一回").getPath());

        // createWidget sets the provider up for a new widget with this layout and returns its id.
        // That id addresses the factory below.
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(WidgetProvider.class, R.layout.appwidget_history);
        // a row's tap fills in its book, so the list's template must stay mutable at the app's target
        PendingIntent template = PendingIntent.getActivity(app, 0, new Intent(app, ActivityMain.class)
                .setAction(Intent.ACTION_VIEW), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        // FLAG_NO_CREATE makes getActivity return the PendingIntent already registered for this
        // intent, or null when there is none. So this passes only once the provider has created
        // the template, mutable, for the rows' fill-in intents.
        assertFalse(template.isImmutable());
        RemoteViewsService.RemoteViewsFactory list = Robolectric.setupService(WidgetService.class)
                .onGetViewFactory(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        // The factory loads its rows in onDataSetChanged, so it is called before getCount as a
        // widget host would.
        list.onDataSetChanged();

        assertEquals(2, list.getCount());
        View first = list.getViewAt(0).apply(app, null);
        // The newer recent file comes first: of the two books added, the second one is at index 0.
        assertTrue(((TextView) first.findViewById(R.id.name)).getText().toString().startsWith("红楼梦"));
    }

    @Test
    public void theWidgetSetToAShelfListsItsBooks() throws Exception {
        Application app = ShelfTesting.setUp();
        AppConfig.addShelf("科幻");
        BookDatabase.addBook("科幻", ShelfTesting.file(app.getFilesDir(), "三体.txt", "第一章").getPath(), false);
        AppConfig.addRecentFile(ShelfTesting.file(app.getFilesDir(), "西游记.txt", "第一回").getPath());
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(WidgetProvider.class, R.layout.appwidget_history);

        // the launcher opens the options when the widget is placed
        Activity act = Robolectric.buildActivity(WidgetOptionActivity.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
        // ShelfTesting.dialog returns the options dialog the activity showed. Child 1 of its radio
        // group is the shelf added above.
        androidx.appcompat.app.AlertDialog options = ShelfTesting.dialog();
        RadioGroup group = options.findViewById(R.id.radioGroup);
        RadioButton shelf = (RadioButton) group.getChildAt(1);
        assertTrue(shelf.getText().toString().contains("科幻"));
        shelf.setChecked(true);
        ShelfTesting.ok(options);
        // RESULT_OK tells the launcher the configuration was accepted and the widget is kept.
        assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());

        RemoteViewsService.RemoteViewsFactory list = Robolectric.setupService(WidgetService.class)
                .onGetViewFactory(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        list.onDataSetChanged();
        // Only the shelf's single book is listed, not the recent file that was also added.
        assertEquals(1, list.getCount());
        View first = list.getViewAt(0).apply(app, null);
        assertTrue(((TextView) first.findViewById(R.id.name)).getText().toString().startsWith("三体"));
    }
}
