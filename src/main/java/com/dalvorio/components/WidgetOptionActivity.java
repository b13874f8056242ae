/*
 * Shows a dialog that configures one shelf widget. The widget id comes from the launch intent, and
 * the saved choice comes from the widget preferences. The options are the recent list plus one
 * entry per favourite shelf, or a single generic favourites entry when there are none. On OK the
 * choice is saved as "#0", "#1" or a shelf name, the widgets are refreshed, and the activity
 * finishes.
 */
package com.dalvorio.components;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.brirator.aaa.AppConfig;
import com.brirator.aaa.BookDatabase;
import com.brirator.aaa.FileUtils2;
import com.xueyue.shuban.R;

import java.util.ArrayList;

public class WidgetOptionActivity extends Activity {
	/**
	 * -1 means no id was supplied.
	 */
	int widgetId = -1;
	int selectedIndex = 0;
	String selectedOption;
	boolean checkboxChecked;
	String[] optionNames;
	/**
	 * Set only when the launch intent carries the widget manager id; only then are activity
	 * results set.
	 */
	boolean isFromWidget = false;

	private BookDatabase.DbHelper dbHelper;
	private SQLiteDatabase database;

	/**
	 * Reuses the app database while the main activity exists. Otherwise this activity opens its
	 * own readable database once. Returns null if opening fails.
	 */
	public SQLiteDatabase getDatabase() {
		if (AppConfig.mainActivity != null && BookDatabase.getDatabase() != null)
			return BookDatabase.getDatabase();
		if (database == null) {
			try {
			    dbHelper = new BookDatabase.DbHelper(this, "mrbooks.db");
			    database = dbHelper.getReadableDatabase();
			} catch (Exception e) {
				AppConfig.logError(e);
				return null;
			}
		}
		return database;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Below API 11 the activity shows a toast, cancels and exits.
		if (Build.VERSION.SDK_INT < 11) {
			FileUtils2.showToast(this, "Failed to add widget, the shelf widget supports Android 3.0+ ROMs only.",
					Toast.LENGTH_LONG);
			this.setResult(RESULT_CANCELED);
			finish();
			return;
		}

		// Registered as fallbackActivity when the main activity is not running.
		if (AppConfig.mainActivity == null)
			AppConfig.fallbackActivity = this;

		Intent intent = getIntent();
		widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
		isFromWidget = widgetId != -1;
		// Falls back to an "id" extra when the widget manager extra is absent.
		if (widgetId == -1)
			widgetId = intent.getIntExtra("id", -1);
		selectedIndex = 0;
		// Preferences map the widget id to the option string, defaulting to "#0", and the widget
		// id plus "_" to the checkbox state.
		selectedOption = this.getSharedPreferences("widget", 0).getString("" + widgetId, "#0");
		checkboxChecked = this.getSharedPreferences("widget", 0).getBoolean("" + widgetId + "_", false);
		// "#1" selects the second entry; a shelf name is matched in the loops below.
		if (selectedOption.equals("#1"))
			selectedIndex = 1;

		ArrayList<BookDatabase.ShelfEntry> books = null;
		// Two options when there are no favourites, otherwise one per favourite plus one. Three
		// shelves give 4 options.
		int optionCount = 2;
		if (getDatabase() != null) {
			books = BookDatabase.queryShelfEntries(getDatabase(), "favorite", false);
			if (books.size() > 0)
				optionCount = books.size() + 1;
		}
		String instantsQuestions = this.getString(R.string.shelf_favorites);
		boolean isQuestion = books != null && books.size() > 0;
		optionNames = new String[optionCount];
		if (isQuestion) {
			optionNames[0] = this.getString(R.string.recent_list);
			// Names starting with "(" are appended as they are; others are wrapped in parentheses,
			// so "Sci" becomes the favourites label followed by "(Sci)".
			for (int i = 1; i < optionCount; i++) {
				String book = books.get(i - 1).name;
				if (book.equals(selectedOption))
					selectedIndex = i;
				if (book.startsWith("("))
					optionNames[i] = instantsQuestions + " " + book;
				else
					optionNames[i] = instantsQuestions + " (" + book + ")";
			}
		} else {
			optionNames[0] = this.getString(R.string.recent_list);
			optionNames[1] = instantsQuestions;
		}

		final View view = LayoutInflater.from(WidgetOptionActivity.this).inflate(R.layout.appwidget_options, null);
		final CheckBox checkBox = view.findViewById(R.id.checkBox1);
		checkBox.setChecked(checkboxChecked);
		final RadioGroup radioGroup = view.findViewById(R.id.radioGroup);
		radioGroup.setPadding(4, 24, 6, 6);
		// Radio buttons repeat the labels of optionNames, and each tag holds its index so the OK
		// handler can map the choice back.
		for (int i = 0; i < optionCount; i++) {
			RadioButton radioButton = new RadioButton(this);
			radioButton.setTag(i);
			String favorite = instantsQuestions;
			if (isQuestion && i > 0) {
				String book = books.get(i - 1).name;
				if (book.equals(selectedOption))
					selectedIndex = i;
				if (book.startsWith("("))
					favorite = instantsQuestions + " " + book;
				else
					favorite = instantsQuestions + " (" + book + ")";
			}
			radioButton.setTextColor(0xff333333);
			radioButton.setTextSize(18);
			radioButton.setText(i == 0 ? this.getString(R.string.recent_list) : favorite);
			radioButton.setPadding(0, 30, 0, 30);
			radioGroup.addView(radioButton);
		}

		((RadioButton) radioGroup.getChildAt(selectedIndex)).setChecked(true);
		new PopupMenuHelper.DialogBuilder(WidgetOptionActivity.this).setCustomView(view)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						// Reads the index back from the tag of the checked button.
						selectedIndex = (Integer) radioGroup.findViewById(radioGroup.getCheckedRadioButtonId()).getTag();
						checkboxChecked = checkBox.isChecked();
						String bookName = optionNames[selectedIndex];
						String saveOption = "#0";
						// Index 0 saves "#0". Index 1 saves "#1" if its label has no "(" or
						// contains the default favourite name. Otherwise the text from after the
						// first "(" up to the final character is saved, so a label ending in
						// "(Sci)" saves "Sci".
						if (selectedIndex != 0) {
							if (selectedIndex == 1 && (bookName.indexOf("(") == -1
									|| bookName.indexOf(WidgetOptionActivity.this.getString(R.string.default_favorite_name)) != -1))
								saveOption = "#1";
							else
								saveOption = bookName.substring(bookName.indexOf("(") + 1, bookName.length() - 1);
						}
						// commit writes synchronously, so the values are stored before
						// updateWidgets is called.
						WidgetOptionActivity.this.getSharedPreferences("widget", 0).edit()
								.putString("" + widgetId, saveOption)
								.putBoolean("" + widgetId + "_", checkboxChecked).commit();

						// Both branches refresh the widgets; only a widget launch returns
						// RESULT_OK with the id.
						if (isFromWidget) {
							//set widget content
							AppConfig.updateWidgets(WidgetOptionActivity.this, false);

							//set activity return value
							Intent resultValue = new Intent();
							resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
							WidgetOptionActivity.this.setResult(RESULT_OK, resultValue);
						} else {
							AppConfig.updateWidgets(WidgetOptionActivity.this, false);
						}

						finish();
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						// The dialog is not cancelable, so this button and OK are the only ways
						// out.
						if (isFromWidget)
							WidgetOptionActivity.this.setResult(RESULT_CANCELED);
						finish();
					}
				})
				.setCancelable(false).show();
	}
}
