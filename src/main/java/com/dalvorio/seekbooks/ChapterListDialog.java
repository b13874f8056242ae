/*
 * Shows chapter titles in a list dialog, reports the tapped row's index to an
 * OnChapterSelectListener and then closes. The row count and the titles come from two static
 * lists, chapterList and chapterTitles. Callers must fill them before the dialog is shown, because
 * onCreate reads chapterList at once. The constructor only inflates the layout; views are looked
 * up and the adapter is attached in onCreate, which Android runs on first show.
 */
package com.dalvorio.seekbooks;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brirator.aaa.AppConfig;

import java.util.ArrayList;

public class ChapterListDialog extends Dialog implements View.OnClickListener {

	Context context;
	ListView chapterListView;
	/**
	 * Static text for each row, shared by every instance, so it has to be set before the dialog is
	 * shown.
	 */
	public static ArrayList<String> chapterTitles;
	/**
	 * Static list of which only the size is used here: it sets the row count, the number in the
	 * title and the bound checked on a tap.
	 */
	public static ArrayList<String> chapterList;
	OnChapterSelectListener listener;
	String title;

	TextView titleText;
	View exitButton;

	View contentView;

	public ChapterListDialog(Context context, String title, OnChapterSelectListener onChangeChapter) {
		super(context, R.style.dialog_fullscreen);

		this.listener = onChangeChapter;
		this.title = title;
		this.context = getContext();

		LayoutInflater factory = LayoutInflater.from(this.context);
		contentView = factory.inflate(R.layout.new_book_list, null);
		this.setContentView(contentView);
	}

	private void initList() {
		chapterListView.setAdapter(new ChapterListAdapter());

		chapterListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A tap past the end of chapterList is not reported, but the dialog still closes.
				if (position < chapterList.size()) {
					listener.onSelect(position);
				}
				dismiss();
			}
		});
	}

	private void initViews() {
		titleText = (TextView) contentView.findViewById(R.id.titleB);
		exitButton = contentView.findViewById(R.id.exitB);

		// The title reads as the given title, a colon and the chapter count, e.g. "Chapters: 12".
		titleText.setText(this.title + ": " + chapterList.size());
		exitButton.setOnClickListener(this);

		chapterListView = (ListView) contentView.findViewById(R.id.chListView01);
		initList();

	}

	@Override
	public void onClick(View v) {
		if (v == exitButton) {
			this.cancel();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AppConfig.setDialogSize(this.getWindow(), 0.75f, true);
		initViews();
	}

	public interface OnChapterSelectListener {
		public void onSelect(int chapterPosition);
	}

	public class ChapterListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return chapterList.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View contentView, ViewGroup parent) {
			if (contentView == null) {
				LayoutInflater flater = LayoutInflater.from(getContext());
				contentView = flater.inflate(R.layout.chapter_list_item, null);
			}

			TextView tv = (TextView) contentView.findViewById(R.id.chapter_list_tv);
			View tv2 = contentView.findViewById(R.id.chapter_list_pageno);
			tv2.setVisibility(View.GONE);
			tv.setTextColor(0xFF000000);
			tv.setTextSize(14);
			tv.setPadding(AppConfig.dpToPx(10), AppConfig.dpToPx(10), AppConfig.dpToPx(10), AppConfig.dpToPx(10));
			// The row count follows chapterList, so a row with no matching entry in chapterTitles
			// gets no text set here.
			if (position < chapterTitles.size()) {
				tv.setText(chapterTitles.get(position));
			}
			return contentView;
		}
	}
}
