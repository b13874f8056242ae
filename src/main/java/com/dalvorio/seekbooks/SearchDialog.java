/*
 * Searches the open book's text for the typed key on a background thread and shows each match as a
 * highlighted HTML snippet in a full-screen list dialog. Tapping a row reports its index to the
 * listener and closes the dialog. The worker hands every match to resultHandler on the main
 * thread: message 1 adds a result, 0 refreshes the list and 2 marks the end. A worker counts as
 * live only while searching is set and it is the current searchThread, and that check runs under
 * the dialog's lock. The static results and selectedIndex outlive the dialog, so opening it again
 * without a key shows the last result list and reselects the last tapped row.
 */
package com.dalvorio.seekbooks;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalvorio.components.ClearableEditText;
import com.dalvorio.components.PopupMenuHelper;
import com.dalvorio.staticlayout.HtmlTextUtil;
import com.brirator.aaa.AppConfig;
import com.brirator.aaa.BookBase;
import com.brirator.aaa.FileUtils2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SearchDialog extends Dialog implements View.OnClickListener {
	OnResultClickListener listener;
	/**
	 * Replaced by a new list at each search start. Only message 1, handled on the main thread,
	 * adds to it. Kept after dismissal so the next dialog can show it again.
	 */
	public static ArrayList<SearchResult2> results;
	/**
	 * Index of the last tapped row, or -1 when no row has been tapped.
	 */
	public static int selectedIndex = -1;
	
	View contentView;
	TextView titleView;
	View exitButton;
	ImageButton historyButton, searchButton, optionButton;
	ListView resultList;
	
	ClearableEditText keyEdit;
	String highlightStart, highlightEnd;
	int contextLength;
	ProgressBar progressBar;
	ImageButton cancelButton;
    boolean searching;
    Thread searchThread;
    Handler resultHandler;
    String initialKey;
    /**
     * Message handler used by initViews to set the initial key and then run the same path as a
     * press of the search button.
     */
    Handler setKeyHandler = new Handler(Looper.getMainLooper()) {
    	public void handleMessage(android.os.Message msg) {
    		keyEdit.setText(initialKey);
    		onClick(searchButton);
    	}
    };
    
    /**
     * Runs 100 ms after initViews when it shows old results. The size check guards against an
     * index that no longer fits the current list.
     */
    Handler selectionHandler = new Handler(Looper.getMainLooper()) {
    	public void handleMessage(android.os.Message msg) {
    		if (selectedIndex!=-1 &&
    				selectedIndex<results.size()) {
    			resultList.requestFocusFromTouch();
    			resultList.setSelection(selectedIndex);
    			titleView.setText(getContext().getString (R.string.book_found) + " " + results.size());
    		}
    	}
    };
    
    /**
     * Loops stop once the list holds more than this many results. The final title then shows
     * ">3000" instead of the count.
     */
    private int maxResults=3000;
    /**
     * Any character of this string ends a clause for buildSnippet's trimming.
     */
    String separators = ",.;?\"':(){}[]!\uff0c\u3002\uff1b\uff02\u201d\u201c\uff1a\uff1f\uff08\uff09\u3001\uff01\n";
	
    Context context;
	public SearchDialog(Context context, OnResultClickListener listener, String initialKey) {
		super(context, R.style.dialog_fullscreen);  
		// The dialog's own context is stored here rather than the constructor argument.
		this.context=getContext();
		
		// The length of these tags is added to the match end in buildSnippet so that offsets stay
		// right after insertion.
		highlightStart=AppConfig.highlightInRed? "<b><font color=#FF0000>":"<b>";
		highlightEnd=AppConfig.highlightInRed? "</font></b>":"</b>";
		// Number of characters kept on each side of a match before the snippet is trimmed.
		if (AppConfig.compactLayout) 
			contextLength = AppConfig.isTablet? 60:30;
		else 
			contextLength = AppConfig.isTablet? 100:60;
		
		// Runs on the main thread. Message 0 refreshes the list, 1 appends msg.obj and updates the
		// count, and 2 returns to idle mode and shows the final count as title and toast.
		resultHandler = new Handler(Looper.getMainLooper()) {
			public void handleMessage(android.os.Message msg) {
				if (msg.what==0) ((BaseAdapter)resultList.getAdapter()).notifyDataSetChanged();
				if (msg.what==1) {
					results.add((SearchResult2)msg.obj);
					if (resultList.getAdapter()!=null)
						((BaseAdapter) resultList.getAdapter()).notifyDataSetChanged();
					AppConfig.log("results:"+results.size());
					titleView.setText(AppConfig.getAppContext().getString(R.string.book_found) + " " + results.size());
				}
				if (msg.what==2) {
					setSearchMode(true);
					String t = AppConfig.getAppContext().getString(R.string.book_found) + (results.size()>=maxResults?(">"+maxResults):(" "+results.size()));
					titleView.setText(t);
					FileUtils2.showToast(getContext(), t);
				}
			}
		};
		this.listener = listener;
		this.initialKey = initialKey;
		LayoutInflater factory = LayoutInflater.from(this.context);
		View view = factory.inflate(R.layout.search_result, null);
		
		contentView = view;
		setContentView(view);
	}

	/**
	 * Reads the static results live, so a notify call is enough after each append. Items are
	 * identified by their position.
	 */
	private class ResultAdapter extends BaseAdapter {
		public int getCount() {
			return results!=null? results.size():0;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int pos, View view, ViewGroup parent) {
			if (view==null) {
				LayoutInflater inflater = LayoutInflater.from(getContext());
				view = inflater.inflate(R.layout.chapter_list_item, null);
			}
			
			TextView tv = (TextView)view.findViewById(R.id.chapter_list_tv);
			view.findViewById(R.id.chapter_list_pageno).setVisibility(View.GONE);
			tv.setTextSize(AppConfig.isTablet? 17:14);
			tv.setTextColor(0xFF000000);

			// The text is HTML holding the highlight tags and the blue chapter or percent label.
			tv.setText(AppConfig.fromHtml(results.get(pos).text));
			
			return view;
		}	
	}
	
	/**
	 * Finds every match in one text part t of chapter chapterIndex and split index textIndex and
	 * posts each one. ss holds the chapter's splits, or is empty when the chapter is not split.
	 */
	private void searchText(Pattern pattern, String t, int chapterIndex, int textIndex, ArrayList<String> ss) {
        // A backward search skips parts after the reading position, and a forward search skips
        // parts before it. Parts are ordered by chapter and then split index.
        if (AppConfig.searchBackward && 
        		(chapterIndex>AppConfig.currentChapterIndex2 ||
        		(chapterIndex==AppConfig.currentChapterIndex2 && textIndex>AppConfig.currentSplitIndex))) 
            return;
        if (AppConfig.searchForward && 
        		(chapterIndex<AppConfig.currentChapterIndex2 ||
        		(chapterIndex==AppConfig.currentChapterIndex2 && textIndex<AppConfig.currentSplitIndex))) 
            return;
        
        t = AppConfig.filterText(t);
        boolean getResult = false;
        Matcher m = pattern.matcher(t);
        while (m.find()) {
            // Inside the part being read, individual matches on the wrong side of currentPosition
            // are skipped.
            if ((AppConfig.searchBackward && chapterIndex == AppConfig.currentChapterIndex2 && textIndex == AppConfig.currentSplitIndex && m.start() > AppConfig.currentPosition) || 
                    (AppConfig.searchForward && chapterIndex == AppConfig.currentChapterIndex2 && textIndex == AppConfig.currentSplitIndex && m.start() < AppConfig.currentPosition))
                continue;
            
            // Checked for each match so that a stopped or replaced worker exits quickly.
            if (!isSearching()) return;
            if (results.size()>maxResults) break;
            SearchResult2 result = new SearchResult2();
            getResult=true;
            
            result.start = m.start();
			result.end = m.end();
            // Start is moved back 80 characters if it is beyond 80. For example, 200 becomes 120,
            // while 50 stays 50.
            result.position = result.start>80? (result.start-80) : result.start;
            result.chapter = chapterIndex;
            result.splitIndex = textIndex;
            
            // With contextLength 60, a match at 100..105 in a text of 140 characters gives p1=40.
            // p2 is 140 because 105 > 140-60.
            int p1 = m.start()>contextLength? m.start()-contextLength: 0;
            int p2 = m.end()<=t.length()-contextLength? m.end()+contextLength: t.length();

            result.text = t.substring(p1, m.start()) + highlightStart + m.group() + highlightEnd + t.substring(m.end(), p2);
            
            //calculate the start position
            long startPos;
            long readPos;
            // Estimates the match's offset in the whole book so the label can show a percent of
            // the read position.
            if (AppConfig.getBookType()==1) { //segmented
            	if (ss.size()>0) {
            		// Example: splitSize 10000, textIndex 2, position 500 and a 2000-character
            		// text give 20000 + 2500 = 22500.
            		startPos = AppConfig.splitSize*textIndex + AppConfig.splitSize*result.position/t.length(); 
            		readPos = ActivityTxt.instance.getReadPosition();
            	}
            	else {
            		startPos = result.position;
            		readPos = t.length();
            	}
            }
            else {
            	// When accumulated sizes are known, the text position is scaled to the chapter's
            	// realSize and then shifted by the chapter's accumulated offset.
            	long allLength = BookBase.getAccumulatedSize(-1);
            	if (allLength>0) {
            		int length = AppConfig.currentBook.getChapters().get(chapterIndex).
            			realSize;
        		long offset = 0;
            		if (ss.size()>0) {
            			int size = 0, totalSize = 0;
            			for (int k=0; k< ss.size(); k++) {
            				if (k<textIndex) size += ss.get(k).length();
            				totalSize += ss.get(k).length();
            			}
            			// Example: splits of 100, 200 and 100 characters, textIndex 1, realSize
            			// 800, position 50 and a 200-character text. Size is 100 and totalSize is
            			// 400, so the offset is 100*800/400 = 200 plus 800*200/400*50/200 = 100,
            			// giving 300.
            			offset += size*length/totalSize + length*ss.get(textIndex).length()/totalSize*result.position/t.length(); 
            		}
            		else
            			offset += length*result.position/t.length();
            		
            		// For chapter 0 the shift is zero. Otherwise it is allLength minus the
            		// accumulated size of the previous chapter.
            		long start = chapterIndex==0? 
    					allLength : BookBase.getAccumulatedSize(chapterIndex-1);
            		startPos = offset+(allLength-start); 
            		readPos = allLength;
            	}
            	else {
                	// Without accumulated sizes, split texts count splitSize per index. An unsplit
                	// chapter scales the position to the chapter's size, and then the chapter
                	// start is added.
                	startPos = ss.size()>0? 
                			AppConfig.splitSize*textIndex + result.position
                			: AppConfig.currentBook.getChapters().get(chapterIndex).size*result.position/t.length(); 
                	startPos += AppConfig.currentBook.getChapterStart(chapterIndex) ;
                	readPos = ActivityTxt.instance.getReadPosition();
            	}
            }
            
            // The label shows the chapter title when titles are enabled, otherwise the percent of
            // startPos against readPos.
            String rank = "<font color=#0000FF>(" + (AppConfig.currentBook!=null && AppConfig.showChapterTitles() ?
					((BookBase.Chapter)AppConfig.currentBook.getChapters().get(chapterIndex)).title
					:FileUtils2.formatPercent(startPos, readPos)) + ")</font>"; 		    	
            // key_from is the match start inside result.text. key_to is the match end there, past
            // both inserted tags.
            result.text = buildSnippet(result.text, m.start()-p1, m.end()-p1 + highlightStart.length() + highlightEnd.length()) + rank;
            
    		postResult(resultHandler.obtainMessage(1, result));
        }
        
        // One final list refresh per part with matches, skipped if the search was stopped
        // meanwhile.
        if (getResult && searching) resultHandler.sendEmptyMessage(0); 
	}
    
	/**
	 * Called from onCreate once the layout is set. It wires the buttons and then either starts the
	 * initial search or shows the previous results.
	 */
	private void initViews() {
		titleView = (TextView) contentView.findViewById(R.id.titleB);
		exitButton = contentView.findViewById(R.id.exitB);
		titleView.setText(R.string.search);
		exitButton.setOnClickListener(this);
		
		resultList = (ListView) contentView.findViewById(R.id.resultList);
		
		searchButton = (ImageButton) contentView.findViewById(R.id.searchB);
		historyButton  = (ImageButton) contentView.findViewById(R.id.historyB);
		optionButton = (ImageButton) contentView.findViewById(R.id.optionB);
		cancelButton = (ImageButton) contentView.findViewById(R.id.cancelB);
		progressBar = (ProgressBar) contentView.findViewById(R.id.ProgressBar01);
		keyEdit = (ClearableEditText)contentView.findViewById(R.id.keyEdit);
		
		searchButton.setOnClickListener(this);
		historyButton.setOnClickListener(this);
		optionButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		// The field starts with the last searched key.
		keyEdit.setText(AppConfig.lastSearchKey);
		
		keyEdit.setSingleLine();
	    keyEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH );
		keyEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				if (actionId==EditorInfo.IME_ACTION_SEARCH) {
					onClick(searchButton);
				}
				// Returning false leaves the editor's default handling of the action in place.
				return false;
			}         
		});
		
		// Starts in idle mode, with the options button shown and the progress bar and cancel
		// button hidden.
		setSearchMode(true);
		
		// An initial key starts a new search through the handler. Without one, old results are
		// shown again with the last tapped row selected.
		if (initialKey!=null) {
			setKeyHandler.sendEmptyMessage(0);
		}
		else if (results!=null) {
			  resultList.setAdapter(new ResultAdapter());
			  selectionHandler.sendEmptyMessageDelayed(0, 100);
		}

		resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Stored statically so a later dialog can reselect this row.
				selectedIndex = position;
				listener.onClick(position);
				dismiss();
			}
		});
	}
	
	/**
	 * Returns the index of the first separator character in s, or -1 if there is none.
	 */
	protected int indexOfSeparator(String s) {
		for (int i=0; i<s.length(); i++) {
			if (separators.indexOf(s.charAt(i)) != -1)
				return i;
		}
		return -1;
	}

	/**
	 * Saves the key, clears the results, builds a worker for the current book type and then marks
	 * that worker as the live one.
	 */
	private void startSearch() {
		AppConfig.lastSearchKey = keyEdit.getText().toString();
		// An empty key only restores idle mode, and no worker is started.
		if (AppConfig.lastSearchKey.equals("")) {
			setSearchMode(true);
			return;
		}
		
		  AppConfig.saveSearchKey();		
		  results = new ArrayList<SearchResult2>();
		  resultList.setAdapter(new ResultAdapter());
			  
		  Thread worker = new Thread() {
			  public void run() {
				  try {
		                // The key is used directly as regex syntax, with an optional
		                // case-insensitive flag and \b at both ends for whole words.
		                String caseFlag = AppConfig.caseSensitive? "" : "(?i)";
		                String wordStart = AppConfig.wholeWord? "\\b" : "";
		                String str = caseFlag + wordStart + AppConfig.lastSearchKey + (AppConfig.wholeWord? "\\b" : "");
		                // A key of only "*" or "**" is escaped, since either one alone fails to
		                // compile as a pattern.
		                if (AppConfig.lastSearchKey.equals("*") || AppConfig.lastSearchKey.equals("**")) str = AppConfig.lastSearchKey.equals("*")?"\\*":"\\*\\*";
		                Pattern p = Pattern.compile(str);
		                switch (AppConfig.getBookType()) {
		                case 0:
		                	// Type 0: each text block starts at book offset cIndex, and blocks
		                	// wholly outside the search direction are skipped.
		                	for (int i=0; i<AppConfig.textBlocks.size(); i++) {
		                		int cIndex = AppConfig.getBlockStart(i);
		                        if ((!AppConfig.searchBackward || cIndex <= AppConfig.currentPosition) 
	                                    && (!AppConfig.searchForward || cIndex >= AppConfig.currentPosition)) {
			                		if (!isSearching()) return;
				                    if (results.size()>maxResults) break;
			                		boolean getResult=false;
				                    String t = AppConfig.textBlocks.get(i);
				                    // The block is scanned once, and only on a hit is the text
				                    // from getBlockText searched for each match.
				                    Matcher m = p.matcher(AppConfig.filterText(t));
				                    if (m.find()) {
				                    	t = AppConfig.filterText(AppConfig.getBlockText(i));
					                    m = p.matcher(t);
					                    while (m.find()) {
					                    	if ((AppConfig.searchBackward && m.start()+cIndex > AppConfig.currentPosition) || 
					                                (AppConfig.searchForward && m.start()+cIndex < AppConfig.currentPosition))
					                            continue;
					                    	getResult=true;
					                    	
					                    	SearchResult2 result = new SearchResult2(); 
					                        // Offsets become book-wide by adding the block start.
					                        result.start = m.start()+cIndex;
					            			result.end = m.end()+cIndex;
					            			result.position = result.start>80? (result.start-80) : result.start; 
						                    int p1 = m.start()>contextLength? (m.start()-contextLength):0;
										    int p2 = m.end()<=t.length()-contextLength? (m.end()+contextLength):t.length();
										    result.text = t.substring(p1, m.start()) + highlightStart + m.group() + highlightEnd + t.substring(m.end(), p2);
										    result.text = buildSnippet(result.text, m.start()-p1, m.end()-p1 + highlightStart.length() + highlightEnd.length());
										    
						                    // The percent is of the book's total length.
						                    String rank = "<font color=#0000FF>(" + FileUtils2.formatPercent(result.position, AppConfig.getTotalLength()) + ")</font>";
				
                                            result.text = result.text + rank;
				                    		postResult(resultHandler.obtainMessage(1, result));
					                    }
				                    }
				                    if (getResult && searching) resultHandler.sendEmptyMessage(0); 
		                        }
		                	}
		                	
		                	endSearch();
		                	break;
		                case 1: //segmented
		                	// HTML text is searched as one text, reported as chapter 0, split 0.
		                	if (AppConfig.isHtmlTxt()) {
		                		searchText(p, HtmlTextUtil.htmlToText(ActivityTxt.instance.currentHtml).toString(), 0, 0, AppConfig.txtSegments);
		                	}
		                	else {
			                	// Segments are filtered by split index against currentSplitIndex
			                	// in the chosen direction.
			                	for (int s=0; s<AppConfig.txtSegments.size(); s++) {
			                		if ((!AppConfig.searchBackward || s <= AppConfig.currentSplitIndex) 
			                                && (!AppConfig.searchForward || s >= AppConfig.currentSplitIndex)) {
					                    if (!isSearching() || results.size()>maxResults) break;
					                    searchText(p, HtmlTextUtil.htmlToText(AppConfig.txtSegments.get(s)).toString(), 0, s, AppConfig.txtSegments);
			                		}			                    
			                    }
		                	}
		                    endSearch();
		                	break;
		                case 100:
		                	// Type 100: each chapter is split through splitChapterHtml into ss,
		                	// and each split, or the whole chapter, is passed to searchText.
		                	for (int i=0; i<AppConfig.currentBook.getChapters().size(); i++) {
			                    if (!isSearching()) return;
		                		ArrayList<String> ss = new ArrayList<String>();
		                		String t = AppConfig.splitChapterHtml(AppConfig.currentBook.getChapterText(i), ss);

		                		if (ss.size()>0) {
		                			for (int j=0; j<ss.size(); j++) {
		            			    	if (!isSearching() || results.size()>maxResults) break;
		                				String t2 = AppConfig.useHtmlLayout() ? 
		                						HtmlTextUtil.chapterHtmlToText(ss.get(j), AppConfig.currentBook.getBookPath(), i).toString() :
		                						ss.get(j);
		                				searchText(p, t2, i, j, ss);
		                			}
		                		}
		                		else
		                			searchText(p, AppConfig.useHtmlLayout()? 
		                					HtmlTextUtil.chapterHtmlToText(t, AppConfig.currentBook.getBookPath(), i).toString() : t, 
		                				i, 0, ss);
		                	}
		                	endSearch();
		                	break;
		                }
				  } catch (Throwable t) {AppConfig.error(t); endSearch();};			  
			  }
		  };
		  // Clearing the queue, swapping the worker and setting the flag happen under the same
		  // lock as isSearching and postResult. This way a worker that has been replaced can no
		  // longer post.
		  synchronized (this) {
			  // Posts still queued from an earlier worker are dropped; only this worker posts from now on.
			  resultHandler.removeCallbacksAndMessages(null);
			  searchThread = worker;
			  searching = true;
		  }
		  // Started only after it is published, so its first isSearching check succeeds.
		  worker.start();
	}
	
	private void stopSearch() {
		// Not locked; the worker sees the cleared flag at its next isSearching check.
		searching = false;
	}
	
	/**
	 * True while the calling thread is the worker of the latest search and it was not stopped.
	 */
	private synchronized boolean isSearching() {
		return searching && Thread.currentThread()==searchThread;
	}
	
	/**
	 * Checking and sending under one lock means no message from a replaced worker gets queued
	 * after startSearch clears the queue.
	 */
	private synchronized void postResult(android.os.Message msg) {
		if (isSearching()) resultHandler.sendMessage(msg);
	}
	
	/**
	 * Sends the finish message once, and only for the live worker, then clears the flag.
	 */
	private synchronized void endSearch() {
		if (isSearching()) {
			resultHandler.sendEmptyMessage(2);
			searching = false;
		}
	}
	
	/**
	 * True means idle. The search button stays hidden in both modes, so searches start from the
	 * keyboard action, options, history or the initial key.
	 */
	private void setSearchMode(boolean searchMode) {
		searchButton.setVisibility(View.GONE);
		optionButton.setVisibility(searchMode? View.VISIBLE : View.GONE);
		cancelButton.setVisibility(searchMode? View.GONE : View.VISIBLE);
		progressBar.setVisibility(searchMode? View.GONE : View.VISIBLE);
		
		keyEdit.setEnabled(searchMode);
	}

	@Override
	public void cancel() {
		stopSearch();
		super.cancel();
	}

	@Override
	public void dismiss() {
		stopSearch();
		AppConfig.restoreScreen(true);
		super.dismiss();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window size factor 0.75 is applied before the views are wired.
		AppConfig.setWindowSize(getWindow(), 0.75f, true);
		
		initViews();
	}
	
	/**
	 * Cuts s at a separator or space at least 10 characters before key_from and after key_to.
	 * Failing that, it keeps 15 characters on each side, or the full edge when fewer remain.
	 * Example: key_from 40 with the first separator at 35 fails, since 35 > 30. If there is also
	 * no space at 30 or before, left becomes 25.
	 */
	protected String buildSnippet(String s, int key_from, int key_to) {
    	  int left = indexOfSeparator(s);
          if (left==-1 || left>key_from-10) left = s.indexOf(" ");
          if (left==-1 || left>key_from-10) left = key_from<15? 0 : (key_from-15);
          
    	  int right = lastIndexOfSeparator(s);
    	  if (right==-1 || right-key_to<10) right = s.lastIndexOf(" ");
    	  if (right==-1 || right-key_to<10) right = s.length()-key_to<15? s.length() : (key_to+15);
    	  
    	  // Removes each newline with any run of the escaped character after it, then the
    	  // remaining newlines and tabs, and wraps the result in ellipses.
    	  s = s.substring(left, right).replaceAll("\n\u3000*", "").replaceAll("\n|\t", "").trim();
          s = "..." + s + "...";
          return s;
	}
    /**
     * Returns the index of the last separator character in s, or -1 if there is none.
     */
    protected int lastIndexOfSeparator(String s) {
		for (int i=s.length()-1; i>=0; i--) {
			if (separators.indexOf(s.charAt(i)) != -1)
				return i;
		}
		return -1;
	}	

	@Override
	public void onClick(View v) {
		if (v==exitButton) this.cancel();
		
		if (v==searchButton) {
			try {
			 InputMethodManager imm = (InputMethodManager)getContext().getSystemService(
			Context.INPUT_METHOD_SERVICE);
			// Errors while hiding the keyboard are logged, and the search still starts.
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
			InputMethodManager.HIDE_NOT_ALWAYS);
			}
			catch(Exception e) {AppConfig.error(e);}
			setSearchMode(false);
			startSearch();
		}
		if (v==cancelButton) {
			setSearchMode(true);
			stopSearch();
		}
		if (v==historyButton) {
			// The keys of this private preferences file are the saved search terms. Picking one
			// runs startSearch directly.
			final SharedPreferences history = getContext().getSharedPreferences("search_history",
					Context.MODE_PRIVATE);
			// The array is sized from one getAll call and filled from another.
			final String[] ss = new String[history.getAll().size()];
			Iterator<String> it = history.getAll().keySet().iterator();
        	int index = 0;
        	while (it.hasNext()) {
        		ss[index++] = it.next();
        	}
			
			 new PopupMenuHelper.DialogBuilder(getContext()).setTitle(AppConfig.localize("\u641c\u7d22\u8bb0\u5f55"))
		     .setItems(ss, new DialogInterface.OnClickListener() {

		          public void onClick(DialogInterface dialog, int which) {
		        	  keyEdit.setText(ss[which]);
		        	  startSearch();
		          }
		      })
		     .setPositiveButton(R.string.clear_dict_history, new DialogInterface.OnClickListener() {

		          // Clears every saved term.
		          public void onClick(DialogInterface dialog, int which) {
		        	  getContext().getSharedPreferences("search_history",
		        			  Context.MODE_PRIVATE).edit().clear().commit();
		          }
		      })
		      .setNegativeButton(android.R.string.cancel, null)
		      .show();
		}
		if (v==optionButton) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			final LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.search_options, null);
			// Options are applied to AppConfig only on the positive button, which then starts a
			// search.
			final CheckBox backwardBox	= (CheckBox) layout.findViewById(R.id.backwardcb);
			final CheckBox forwardBox	= (CheckBox) layout.findViewById(R.id.forwardcb);
			final CheckBox caseBox		= (CheckBox) layout.findViewById(R.id.casecb);
			final CheckBox wholeBox		= (CheckBox) layout.findViewById(R.id.wholecb);
			
			backwardBox.setChecked(AppConfig.searchBackward);
			forwardBox.setChecked(AppConfig.searchForward);
			caseBox.setChecked(AppConfig.caseSensitive);
			// The whole-word option is hidden, so AppConfig.wholeWord keeps whatever value it had.
			wholeBox.setVisibility(View.GONE);
			
			backwardBox.setText(AppConfig.localize("\u53ea\u641c\u7d22\u5df2\u8bfb\u5185\u5bb9(\u5411\u540e\u641c\u7d22)"));
			forwardBox.setText(AppConfig.localize("\u53ea\u641c\u7d22\u672a\u8bfb\u5185\u5bb9(\u5411\u524d\u641c\u7d22)"));
			
			// backward and forward are mutually exclusive
			backwardBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) forwardBox.setChecked(false);
				}
			});
			forwardBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) backwardBox.setChecked(false);
				}
			});
			
			 new PopupMenuHelper.DialogBuilder(getContext())
			 .setTitle(R.string.search_options)
			 .setCustomView(layout)
		     .setPositiveButton(R.string.search, new DialogInterface.OnClickListener() {
		 
		          public void onClick(DialogInterface dialog, int which) {
		        		AppConfig.searchBackward = backwardBox.isChecked();
		        		AppConfig.searchForward = forwardBox.isChecked(); 
		        		AppConfig.caseSensitive = caseBox.isChecked(); 
		        		SearchDialog.this.onClick(searchButton);
		          }
		      })
		      .setNegativeButton(R.string.cancel, null)
		      .show();
		}
	}
	
	public static interface OnResultClickListener {
		public void onClick(int index);
	}
	
	/**
	 * One match. start and end are book offsets for type 0 and offsets within the searched text
	 * otherwise. position is the scroll target; chapter and splitIndex locate the text.
	 */
	public static class SearchResult2 {
		String text;
		long position;
		int chapter, splitIndex;
		int start, end;
	}
}
