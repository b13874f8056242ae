/*
 * Builds the home-screen list widgets. For each widget id, onUpdate reads a title and night flag
 * from the "widget" preferences, picks a layout, binds the list to WidgetService, and wires clicks
 * for list rows, the options icon and the title. The other overrides only log or defer to the base
 * class. Below API 11, no widget is updated.
 */
package com.dalvorio.components;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.dalvorio.seekbooks.ActivityMain;
import com.brirator.aaa.AppConfig;
import com.brirator.aaa.FileUtils2;
import com.xueyue.shuban.R;

@SuppressLint("NewApi")
public class WidgetProvider extends AppWidgetProvider {
  @Override
  public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
    AppConfig.log("onAppWidgetOptionsChanged:"+FileUtils2.getDebugInfo());
    super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
  }

  @Override
  public void onDeleted(Context context, int[] appWidgetIds) {
    super.onDeleted(context, appWidgetIds);
  }

  @Override
  public void onDisabled(Context context) {
    super.onDisabled(context);
  }

  @Override
  public void onEnabled(Context context) {
    super.onEnabled(context);
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    super.onReceive(context, intent);
  }

  @Override
  public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    AppConfig.log("onUpdate:"+FileUtils2.getDebugInfo());
    if (Build.VERSION.SDK_INT < 11)
        return;

    SharedPreferences prefs= context.getSharedPreferences("widget", 0);
     for (int i=0; i<appWidgetIds.length; i++) {
       // The title is stored under the widget id as a string and defaults to "#0". The night flag
       // is stored under the id followed by "_".
       String title= prefs.getString(""+appWidgetIds[i], "#0");
       int layoutId= R.layout.appwidget_history;
       boolean useNight= prefs.getBoolean(appWidgetIds[i]+"_", false);
       if (useNight)
         layoutId= R.layout.appwidget_history_night;

       Intent intent= new Intent(context, WidgetService.class);
       intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
       // Extras do not count when intents are compared, so putting the intent's own URI into its
       // data makes each widget's adapter intent distinct. Without this, widgets could share one
       // factory.
       intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

       RemoteViews row= new RemoteViews(context.getPackageName(), layoutId);
       // "#0" shows the recent-list label when this update covers more than one widget, and the
       // app name otherwise. "#1" shows the favorites label, plus the default favorite name when
       // more than one widget is updated. Any other title is shown as is.
       if (title.equals("#0")) row.setTextViewText(R.id.textView1, context.getString(appWidgetIds.length>1?R.string.recent_list:com.qq.e.R.string.app_name));
       else if (title.equals("#1")) row.setTextViewText(R.id.textView1, context.getString(R.string.shelf_favorites)+ (appWidgetIds.length==1?"":(" "+context.getString(R.string.default_favorite_name))));
       else row.setTextViewText(R.id.textView1, title);
       
       row.setRemoteAdapter(appWidgetIds[i], R.id.listView1, intent);
       
       Intent piintent = new Intent(context, ActivityMain.class);
       piintent.setAction(Intent.ACTION_VIEW);
       // Mutable: each row fills in its own book (setOnClickFillInIntent).
       PendingIntent pi= PendingIntent.getActivity(context, 0, piintent, PendingIntent.FLAG_MUTABLE);
       row.setPendingIntentTemplate(R.id.listView1, pi);

       //设置选项按钮
       intent = new Intent(context, WidgetOptionActivity.class);
       intent.putExtra("id", appWidgetIds[i]);
       // All options PendingIntents use request code 0. The per-widget action keeps them distinct,
       // so FLAG_UPDATE_CURRENT does not overwrite one shared "id" extra.
       intent.setAction(String.valueOf(appWidgetIds[i]));
       PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
       row.setOnClickPendingIntent(R.id.imageView1, pendingIntent);
       
       //设置打开应用
       intent = new Intent(context, ActivityMain.class);
       intent.setAction(Intent.ACTION_VIEW);
       // This title intent is identical for every widget, so all widgets share one PendingIntent
       // that opens the main activity.
       pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
       row.setOnClickPendingIntent(R.id.textView1, pendingIntent);

       appWidgetManager.updateAppWidget(appWidgetIds[i], row);
     }
    
    super.onUpdate(context, appWidgetManager, appWidgetIds);
  }

}
