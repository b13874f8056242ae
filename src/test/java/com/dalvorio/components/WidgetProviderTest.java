package com.dalvorio.components;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.brirator.aaa.AppConfig;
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
        AppConfig.addRecentFile(ShelfTesting.file(app.getFilesDir(), "西游记.txt", "第一回").getPath());
        AppConfig.addRecentFile(ShelfTesting.file(app.getFilesDir(), "红楼梦.txt", "第一回").getPath());

        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(WidgetProvider.class, R.layout.appwidget_history);
        // a row's tap fills in its book, so the list's template must stay mutable at the app's target
        PendingIntent template = PendingIntent.getActivity(app, 0, new Intent(app, ActivityMain.class)
                .setAction(Intent.ACTION_VIEW), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        assertFalse(template.isImmutable());
        RemoteViewsService.RemoteViewsFactory list = Robolectric.setupService(WidgetService.class)
                .onGetViewFactory(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        list.onDataSetChanged();

        assertEquals(2, list.getCount());
        View first = list.getViewAt(0).apply(app, null);
        assertTrue(((TextView) first.findViewById(R.id.name)).getText().toString().startsWith("红楼梦"));
    }
}
