/*
 * Handles incoming broadcasts by kind. Media-button releases and headset plug changes go as
 * messages to the open reader's key handler, and a download notice goes to whichever browser,
 * search or main screen is still alive. Any other intent that carries an existing book path opens
 * that book. Opening goes through the running main activity when there is one; otherwise the path
 * is saved to preferences and the main activity is launched to pick it up.
 */
package com.dalvorio.components;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;

import com.dalvorio.WB.BrowserAct;
import com.dalvorio.WB.WebSearchAct;
import com.dalvorio.seekbooks.ActivityMain;
import com.dalvorio.seekbooks.ActivityTxt;
import com.brirator.aaa.AppConfig;
import com.brirator.aaa.BookDatabase;
import com.brirator.aaa.FileUtils2;

public class OpenFile_Receiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		AppConfig.log("OpenFile_Receiver:"+intent.toString());
		String action = intent.getAction();
		if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
            try {
				KeyEvent keyEvent = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
				// Only key releases are forwarded, as what 1 with the key code, so each press
				// reaches the reader once; a missing key event ends in the catch and is logged.
				if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
					if (!FileUtils2.isActivityClosed(ActivityTxt.instance)) {
						android.os.Message msg = ActivityTxt.instance.getUiKeyHandler().obtainMessage(1, Integer.valueOf(keyEvent.getKeyCode()));
						ActivityTxt.instance.getUiKeyHandler().sendMessage(msg);
					}
				}
			} catch (Exception e) {
				AppConfig.logError(e);
			}
            return;
        }
        
        if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
        	try {
	            if (intent.hasExtra("state")) {
	            	if (!FileUtils2.isActivityClosed(ActivityTxt.instance)) {
		            	// Plug state is sent as what 2; the -1 default would stand for an absent
		            	// value, but hasExtra already requires the extra.
		            	android.os.Message msg = ActivityTxt.instance.getUiKeyHandler().obtainMessage(2, Integer.valueOf(intent.getIntExtra("state", -1)));
		            	ActivityTxt.instance.getUiKeyHandler().sendMessage(msg);
	            	}
	            }
        	} catch (Exception e) {
        		AppConfig.logError(e);
        	}
	            return ;
        }
	
	Bundle bundle = intent.getExtras();
	  if(bundle != null){
		  if (bundle.containsKey("downloaded")) {
			  BookDatabase.booksChanged = true;
			  // Handlers are tried in a fixed order: browser, then search, then main. The first
			  // screen not finishing gets message 1012 with the book path, and nothing is sent if
			  // all of them are finishing.
			  Handler selfPrefHandler = null;
			  if (BrowserAct.selfPref != null &&!BrowserAct.selfPref.isFinishing())
				  selfPrefHandler = BrowserAct.selfPref.handler;
			  if (selfPrefHandler == null && WebSearchAct.selfPref!=null &&!WebSearchAct.selfPref.isFinishing())
				  selfPrefHandler = WebSearchAct.selfPref.handler;
			  if (selfPrefHandler == null && ActivityMain.instance != null &&!ActivityMain.instance.isFinishing())
				  selfPrefHandler = ActivityMain.instance.uiHandler;
			  if (selfPrefHandler != null) {
				  android.os.Message message = selfPrefHandler.obtainMessage(1012,bundle.getString("bookFile"));
				  selfPrefHandler.sendMessage(message);
			  }
			  return;
		  }
		  
		  if (!bundle.containsKey("bookFile")) return;
		  String bookFile = bundle.getString("bookFile");
		  if (!FileUtils2.fileExists(bookFile)) return;
		  
		  if (!FileUtils2.isActivityClosed(ActivityMain.instance)) {
				  if (!FileUtils2.isActivityClosed(ActivityTxt.instance)) {
					  // Saving before finishing keeps the current book's position; book state is
					  // then reset and the reader restarts on the new file.
					  ActivityTxt.instance.saveProgress(true);
					  ActivityTxt.instance.finish();
				  }
				  AppConfig.resetBookState();
				  AppConfig.lastFile=bookFile;
				  ActivityMain.instance.startActivityForResult(new Intent(ActivityMain.instance, ActivityTxt.class), 0);
		  } else {
			  SharedPreferences options = context.getSharedPreferences("options1002",0);
			  // commit writes synchronously, so the path and flag are stored before ActivityMain
			  // starts; FLAG_ACTIVITY_NEW_TASK is required because a receiver's context is not an
			  // activity.
			  options.edit().putString("lastFile", bookFile).putBoolean("forceRebootToTxt", true).commit();
			  Intent intent2 = new Intent(context,ActivityMain.class);
			  intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	          context.startActivity(intent2);
		  }
	  }
	}
	
}
