/*
 * Supplies the rows of a home-screen collection widget that lists books. onDataSetChanged reads
 * this widget's settings from the "widget" preferences, using its id as the key. If the source is
 * "#0", it loads up to 15 paths from a history.txt file. Otherwise it loads favourite book records
 * for a shelf from the database. getCount and getViewAt then read whichever list is set. Each row
 * shows a cover, a name, the reading percentage, a reading date and a click intent that carries
 * the book path. getDatabase reuses the app's shared database when one exists, and otherwise opens
 * and caches its own.
 */
package com.dalvorio.components;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.brirator.aaa.AppConfig;
import com.brirator.aaa.BookDatabase;
import com.brirator.aaa.FileUtils2;
import com.xueyue.shuban.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

class HistoryWidgetFactory implements RemoteViewsService.RemoteViewsFactory {
  private Context          context = null;
  private int              widgetId;
  SharedPreferences positionPrefs;
  String source;
  boolean nightMode;
  ArrayList<String> historyList;
  ArrayList<BookDatabase.BookRecord> favoriteList;
  
  private BookDatabase.DatabaseHelper dbHelper;
  private SQLiteDatabase database;

  public SQLiteDatabase getDatabase() {
	  // With no app instance running, this context is handed to AppConfig so its helpers have one
	  // to use.
	  if (AppConfig.appInstance == null) AppConfig.appContext = context;
	  // The default folder and initPaths must be set before any path lookup, such as getCoverPath
	  // in getViewAt.
	  if (AppConfig.defaultBookFolder == null) { //这里会多次实例化，所以要保证其有值
	      SharedPreferences settingAPP = context.getSharedPreferences("options1002",0); 
	      AppConfig.defaultBookFolder = settingAPP.getString("default_book_folder", "/sdcard/XYSB");
	      AppConfig.initPaths(false);
	  }
 		// The shared database is used only while the app instance is alive.
 		if (AppConfig.appInstance != null && BookDatabase.getDatabase()!=null){
 			return BookDatabase.getDatabase();
 		}
 		
	  	// The private database opens once and is cached. If opening fails, the error is logged and
	  	// null is returned, and because the field stays null the next call tries again.
	  	if (database == null) {
        try {
      	  dbHelper = new BookDatabase.DatabaseHelper(context, "mrbooks.db");
          database = dbHelper.getReadableDatabase();
        } catch (Exception e) {
      	  AppConfig.logError(e);
      	  return null;
        }
	  	}
	  	
	  	return database;
   }

  public HistoryWidgetFactory(Context ctxt, Intent intent) {
    context = ctxt;
    // If the extra is missing, the id is INVALID_APPWIDGET_ID, and that value still serves as the
    // preferences key.
    widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
  }

  @Override
  public void onCreate() {
	  AppConfig.log("RemoteViewsService:onCreate");
  }

  @Override
  public void onDataSetChanged() {
		// Below API 11 both lists stay null, so getCount reports 0.
		if (Build.VERSION.SDK_INT<11 ) return;
		
  	SharedPreferences settingAPP = context.getSharedPreferences("widget", 0);
  	source = settingAPP.getString(widgetId+"", "#0");
  	nightMode = settingAPP.getBoolean(widgetId+"_", false);
  	
	// Both lists are cleared so that after a reload exactly one of them is set.
	historyList = null;
	favoriteList = null;
	if (source.equals("#0")) {
		String sp_path = context.getApplicationInfo().dataDir+"/shared_prefs";
	    String historyStr = FileUtils2.readFileText(sp_path+"/history.txt");
	    // A missing file gives an empty list.
	    if (historyStr==null) historyStr = "";
	    historyList = FileUtils2.splitLines(historyStr);
	    
	    // Entries are removed from the end, so the first 15 lines are kept.
	    while (historyList.size()>15)
	    	historyList.remove(historyList.size()-1);
	} else {
		String shelfPath = source;
    	// "#1" stands for the "default_fav" shelf, and any other source value is used as the shelf
    	// path directly.
    	if (source.equals("#1")) shelfPath = "default_fav";
    	favoriteList =BookDatabase.getBooks(getDatabase(), "favorite", shelfPath, null, false);
	}
	
	AppConfig.log("RemoteViewsService: onDataSetChanged:"+widgetId+" - "+source);
  }

  @Override
  public void onDestroy() {
    // no-op
  }

  @Override
  public int getCount() {
	  if (Build.VERSION.SDK_INT<11 ) return 0;
	  if (favoriteList==null && historyList==null) return 0;
	    
    // When favoriteList is set it takes priority over historyList, the same order getViewAt uses.
    return(favoriteList!=null?favoriteList.size():historyList.size());
  }

  @Override
  public RemoteViews getViewAt(int position) {
    
    RemoteViews row = new RemoteViews(context.getPackageName(),
    		nightMode? R.layout.appwidget_history_item_night:R.layout.appwidget_history_item);
    

  	try {
    
		BookDatabase.BookRecord br = null;
		String bookFile;
		// Favourite rows already have their record. History rows look theirs up by path, and if
		// that gives null the name falls back to the file name.
		if (favoriteList!=null) {
			br = favoriteList.get(position);
			bookFile = br.filename;
		} else {
			bookFile = historyList.get(position);
			br = BookDatabase.getBookRecord(getDatabase(), bookFile, -1L);
		}
    
  		String coverURL = AppConfig.getCoverPath(bookFile);
  		String bookname = br==null?FileUtils2.getFileName(bookFile):br.name;
  		
	    String percent = "0%";
	    if (positionPrefs==null)
	    	positionPrefs = context.getSharedPreferences("positions10",0); 
	   // Positions are stored under the lower-cased path, and the text after the first colon is
	   // shown, so a stored "x:42%" shows "42%".
	   if (positionPrefs.contains(bookFile.toLowerCase())) {
			  String str = positionPrefs.getString(bookFile.toLowerCase(), "");
			  if (str.indexOf(":")!=-1)
				  percent = str.substring(str.indexOf(":")+1);
	   }
		
	  	
		String detail = null;
		BookDatabase.DayStat bs = BookDatabase.getDayStat(getDatabase(),bookFile, false);
		if (bs!=null && bs.readDays.length()>0) {
			try {
				String ss = bs.readDays;
				// The last character of readDays is dropped, then the first and last lines are
				// parsed as day numbers.
				ss = ss.substring(0, ss.length()-1);
				long index1 = ss.indexOf("\n");
				long index2 = ss.lastIndexOf("\n");
				// first and last entries are day numbers
				long first = index1==-1? FileUtils2.toLong(ss): FileUtils2.toLong(ss.substring(0, (int)index1));
				long last = first==-1? -1: FileUtils2.toLong(ss.substring((int)index2+1));
				Locale dloc = context.getResources().getConfiguration().locale;
				// day numbers count local days, so their midnight is formatted as UTC
				java.text.DateFormat format = java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM, dloc);
				format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
				// The last day is shown if it differs from the first, otherwise the first. For
				// "100\n105\n", day 105 is shown.
				if (last!=-1 && last*24*60*60*1000!=first*24*60*60*1000) 
						detail = format.format(new java.util.Date(last*24*60*60*1000));
				
				if (detail==null) detail = format.format(new java.util.Date(first*24*60*60*1000));
			} catch (Exception e) {
				AppConfig.logError(e);
			}
		}
  		
  		// The percentage is wrapped in bold tags and rendered through Html.fromHtml.
  		String s2 ="<b>"+percent+"</b>";
  		if (detail!=null) s2+=" "+detail;
  		
    // A path beginning with "/" is loaded as a bitmap file. Any other value is parsed as a
    // drawable resource id.
    if (coverURL.startsWith("/")) {
  	  File cover_file = new File(coverURL);
  	  Bitmap bmp = AppConfig.loadCoverBitmap(context, cover_file,2,1);
      row.setImageViewBitmap(R.id.widgetCover, bmp);
    } else row.setImageViewResource(R.id.widgetCover, Integer.valueOf(coverURL));

    row.setTextViewText(R.id.name, bookname);
    row.setTextViewText(R.id.detail, Html.fromHtml(s2));
    
    Intent i = new Intent();
    Bundle extras = new Bundle();

    // The book path becomes the intent's data and is also sent as an extra, with the fromWidget
    // flag, for the click template.
    i.setData(Uri.parse("content://"+bookFile));

    extras.putString("bookFile", bookFile);
    extras.putBoolean("fromWidget", true);
    i.putExtras(extras);
    row.setOnClickFillInIntent(R.id.row, i);
    
	  	} catch (Exception e) {
	  		// If anything fails, the row is still returned with whatever was already set on it.
	  		AppConfig.logError(e);
	  	}

    return(row);
  }

  @Override
  public RemoteViews getLoadingView() {
    // Returning null makes the widget host use its default loading view.
    return(null);
  }

  @Override
  public int getViewTypeCount() {
    return(1);
  }

  @Override
  public long getItemId(int position) {
    return(position);
  }

  @Override
  public boolean hasStableIds() {
    return(true);
  }
}
