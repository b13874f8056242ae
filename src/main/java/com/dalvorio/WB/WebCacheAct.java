/*
 * Lists the book files found under the web-book folder and the download folder, and lets the user
 * search them, select some, delete them or only their caches, add them to a shelf, or scan their
 * disk use. Each scan and each shelf import runs on its own thread and posts messages to
 * fileHandler, which runs on the main looper; that handler swaps in the new wbList, rebuilds the
 * adapter, updates the progress text and closes the dialog. The adapter, the buttons and the
 * dialogs all share wbList, selectedFiles, wbDates and wbSizes. Cancelling the progress dialog
 * sets stopFileOperation, which the loops check on each pass. A static reference keeps only one
 * instance open at a time.
 */
package com.dalvorio.WB;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.text.TextPaint;
import android.text.format.Formatter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.facebook.drawee.view.SimpleDraweeView;
import com.dalvorio.components.PopupMenuHelper;
import com.dalvorio.components.ArchiveReader;
import com.dalvorio.components.ClearableEditText;
import com.dalvorio.seekbooks.ActivityMain;
import com.dalvorio.seekbooks.BookInfoDialog;
import com.dalvorio.seekbooks.ChapterListDialog;
import com.brirator.aaa.AppConfig;
import com.brirator.aaa.BookDatabase;
import com.brirator.aaa.FileUtils2;
import com.facebook.drawee.drawable.ScalingUtils;
import com.xueyue.shuban.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

public class WebCacheAct extends SwipeBaseHeaderActivity implements OnClickListener {
	TextView titleTv, allB, deleteB, reverseB, addB;
    public ListView fileLv;
    ProgressDialog progressDlg;
	View searchB;
    boolean deletedFile;
    private boolean stopFileOperation;
    private ChapterListDialog prefNewEBookList;
    ArrayList<String> wbList;
    ArrayList<String> unused;
    long totalSize;
    long unusedSize;
    /**
     * Last-modified time for each listed path, filled by getWbList; the comparator and every row
     * read it, and entries from earlier scans are kept.
     */
    ConcurrentHashMap<String, Long> wbDates = new ConcurrentHashMap<String, Long>();
    /**
     * Disk use per path, filled only by the size scan; rows show a size only for paths present
     * here.
     */
    HashMap<String, Long> wbSizes = new HashMap<String, Long>();
    String searchKey;
    boolean isSearchResult;
    
    private static final int FILE_MANAGER_FILENAME = 0;
    private static final int FILE_MANAGER_DELETE_UPDATE = 2;
    private static final int CLOSE_PROGRESS_DIALOG = 3;
    private static final int ADD_EBOOK_FINISH = 4;
    private static final int UPDATE_SHELF_IN_MIDDLE = 5;
    public static final int DETAIL_SCAN_FINISHED = 1007;
    public static final int NORMAL_SCAN_FINISHED = 1008;
    public static final int SHOW_SELECT_COUNT = 1009;
    
    /**
     * Points at the newest instance so that onCreate can finish the older one.
     */
    public static WebCacheAct selfPref = null;
    ArrayList<String> selectedFiles = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A second launch closes the earlier screen before this one registers itself.
		if (!FileUtils2.isNull(selfPref)) selfPref.finish();
		selfPref = this;

		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_files2);
		searchB = findViewById(R.id.searchB);
		searchB.setVisibility(View.VISIBLE);
		searchB.setOnClickListener(this);

		findViewById(R.id.head_back).setOnClickListener(this);
		findViewById(R.id.head_progress).setVisibility(View.GONE);
		findViewById(R.id.head_button1).setOnClickListener(this);
		findViewById(R.id.head_menu).setVisibility(View.GONE);
		((TextView) findViewById(R.id.head_button1)).setText("清理");
		titleTv = ((TextView) findViewById(R.id.head_title));
		 
		findViewById(R.id.addLay).setBackgroundColor(AppConfig.getBarColor());
		
		fileLv = (ListView) findViewById(R.id.mlocalList);
		fileLv.setFastScrollEnabled(false);
		addB = (TextView) findViewById(com.bun.miitmdid.R.id.add);
		allB = (TextView) findViewById(R.id.all);
		reverseB = (TextView) findViewById(R.id.reverse);
		deleteB = (TextView) findViewById(R.id.delete);

		addB.setOnClickListener(this);
		allB.setOnClickListener(this);
		reverseB.setOnClickListener(this);
		deleteB.setOnClickListener(this);
		
		findViewById(R.id.horizontalScrollView1).setVisibility(View.GONE);
		findViewById(R.id.base).setBackgroundColor(AppConfig.getBackgroundColor());
		
		// The first load is a full listing with no search key.
		getWbList(null);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// The shelf is refreshed once, when leaving, rather than after each deleted file.
		if (deletedFile) {
			deletedFile = false;
			WB.notifyShelfListChanged();
		}
	}

    /**
     * Reuses the open dialog and only changes its texts. Because the dismiss listener clears the
     * field, the next call after a dismiss builds a new dialog.
     */
    private void createProgressDlg(String title, String info) {
        if (progressDlg != null) {
            progressDlg.setTitle(title);
            progressDlg.setMessage(info);
        } else {
            progressDlg = AppConfig.createProgressDialog(this, title, info, true, true);
            progressDlg.setOnDismissListener(new OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					progressDlg = null;
				}
			});
        }
    }
    
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// While search results are shown, Back reloads the full list instead of leaving the
		// screen; the handled key is consumed by returning true.
		if (keyCode == KeyEvent.KEYCODE_BACK && isSearchResult){
			isSearchResult = false;
			getWbList(null);
			return true;
		} else return super.onKeyUp(keyCode, event);
	}
	
	/**
	 * Computes disk use for every listed path and collects the paths that have no database record,
	 * that is, books on no shelf.
	 */
	private void scanDetail() {
		String title1 = getString(R.string.zhengzaisaomiaoshuji);
		showCancelableProgressDialog(title1, "......", true);
		Thread thread = new Thread() {
			@Override
			public void run() {
				// These totals are reset on the worker thread and read on the main thread only
				// after DETAIL_SCAN_FINISHED arrives.
				unused = new ArrayList<String>();
				unusedSize = 0;
				totalSize = 0;
				// here need to scan each file
				for (String s : wbList) {
					// The loop stops early when the dialog was cancelled; the finish messages
					// below are still sent, so the partial result is shown.
					if (stopFileOperation) break;
					fileHandler.sendMessage(fileHandler.obtainMessage(
							FILE_MANAGER_FILENAME, s));
					long fsize = 0;
					// A web book's size is the sum of every file under its cache folder. Any other
					// file counts only its own length.
					if (AppConfig.isWebBook(s)){
						ArrayList<String> files = FileUtils2.getFileList(FileUtils2.getCacheFolder(s), true, true, true, false);
						for (String fs2:files){
							fsize += FileUtils2.getFileSize(fs2);
						}
					} else
						fsize = FileUtils2.getFileSize(s);
					wbSizes.put(s, fsize);
					totalSize += fsize;
					
					//check for unused bookshelf files
					boolean find = BookDatabase.getBook(s)!=null;
					if (!find){
						unused.add(s);
						unusedSize += fsize;
					}
				}
				// The handler processes these two messages in the order they were posted, so the
				// result is shown before the dialog closes.
				fileHandler.sendEmptyMessage(DETAIL_SCAN_FINISHED);
				fileHandler.sendEmptyMessage(CLOSE_PROGRESS_DIALOG);
			}
		};
        thread.start();
	}
	
    public ProgressDialog showCancelableProgressDialog(String title, String message, boolean cancelable) {

        try {
            // Both cancel flags are cleared before a new operation starts, so a stop request left
            // over from an earlier operation does not end this one.
            FileUtils2.operationCanceled = false;
            stopFileOperation = false;
        	
            createProgressDlg(title, message);
            
            
            // Back-cancelling and the positive button both only raise stopFileOperation; the
            // worker thread decides when to stop.
            progressDlg.setCancelable(cancelable);
            progressDlg.setOnCancelListener(new OnCancelListener() {

                public void onCancel(DialogInterface dialog) {
                	stopFileOperation = true;
                }
            });
            progressDlg.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                        	stopFileOperation = true;
                        }
                    });
            progressDlg.show();

            return progressDlg;
        } catch (Exception e) {
        	AppConfig.logError(e);
        	return null;
        }
    }

	public void hideProgressDlg() {
        if(progressDlg != null){
            progressDlg.dismiss();
        }
        progressDlg = null;
    }
	
	/**
	 * Bound to the main looper, so every view, adapter and dialog change requested by worker
	 * threads happens on the UI thread.
	 */
	Handler fileHandler=new Handler(Looper.getMainLooper()) {
    	@Override
		public void handleMessage(Message msg) {
    		switch (msg.what) {
    		case FILE_MANAGER_FILENAME :
    			// The dialog may already be dismissed by the time a late filename message arrives.
    			if (progressDlg!=null)
    				progressDlg.setMessage((String) msg.obj);
    			break;
    		case FILE_MANAGER_DELETE_UPDATE :
    			break;
    		case CLOSE_PROGRESS_DIALOG :
    			hideProgressDlg();	
    			break;	    		
    		case ADD_EBOOK_FINISH:
    			hideProgressDlg();

    			// The import thread leaves its results in the static ChapterListDialog lists,
    			// which this case reads.
    			ArrayList<String> newBooks = ChapterListDialog.chapterList;
    			if (newBooks == null || newBooks.size()==0) {
    				FileUtils2.showAlert(WebCacheAct.this, getString(R.string.import_ebooks), getString(R.string.import_ebooks)+": 0");
				} else {
	    			// An earlier result dialog is closed with its listener removed first, so its
	    			// dismiss callback does not clear the field after the new dialog is assigned.
	    			if (prefNewEBookList!=null){
	    				prefNewEBookList.setOnDismissListener(null);
	    				prefNewEBookList.dismiss();
	    			}
	    			// A single imported book only gets a toast; two or more open a pick list, and
	    			// picking one opens that book at its stored index in chapterList.
	    			if (ChapterListDialog.chapterList.size()==1)
	    				FileUtils2.toast(WebCacheAct.this, "已放入"+AppConfig.defaultShelf);
	    			else {
		    			prefNewEBookList = new ChapterListDialog(
		    					WebCacheAct.this, getString(R.string.import_ebooks),
		    					new ChapterListDialog.OnChapterSelectListener() {
		    						public void onSelect(
		    								int chapterNo) {
		    							ActivityMain.openBookText(WebCacheAct.this,
		    									ChapterListDialog.chapterList.get(chapterNo),1);
		    						}
		    					});
		    			prefNewEBookList.setOnDismissListener(new OnDismissListener() {
							
							@Override
							public void onDismiss(DialogInterface dialog) {
								prefNewEBookList = null;								
							}
						});
		    			prefNewEBookList.show();
	    			}
	    			
	    			WB.notifyShelfListChanged();

				}
    			break;   
    		case DETAIL_SCAN_FINISHED:
    			showDetailScanResult();
				break;
    		case NORMAL_SCAN_FINISHED:
    			// wbList is replaced here on the main thread, just before a new adapter is
    			// attached.
    			wbList = (ArrayList<String>) msg.obj;
    			showNormalScanResult();
    			break;
    		case SHOW_SELECT_COUNT:
    			showSelectCount();
    			break;
    		}
    	}
    };

	/**
	 * Lists candidate files on a worker thread. A null key lists everything; otherwise only files
	 * whose name, without extension, contains the key.
	 */
	public void getWbList(String key) {
		searchKey = key;
		String title = getString(R.string.zhengzaisaomiaoshuji);
		showCancelableProgressDialog(title, AppConfig.convertText("请稍等..."), true);

		Thread thread = new Thread() {
			@Override
			public void run() {
				// The selection starts empty on every reload, and the buttons are refreshed to
				// show that.
				selectedFiles = new ArrayList<String>();
				fileHandler.sendEmptyMessage(SHOW_SELECT_COUNT);
				
				// The new list is built here and swapped in on the main thread, where the adapter
				// reads wbList.
				ArrayList<String> list = FileUtils2.getFileList(AppConfig.getWebBookPath(), true, true, true, false);
				list.addAll(FileUtils2.getFileList(AppConfig.downloadPath, false, true, true, false));
				// The loop walks backwards so that remove(i) never shifts an index still to be
				// visited.
				for (int i=list.size()-1;i>=0;i--) {
					boolean add = AppConfig.isBookFile(list.get(i));
					// String.contains matches case-sensitively, so the key "Abc" does not match a
					// file named abc.txt.
					if (add && searchKey != null) add = FileUtils2.getNameNoExt(list.get(i)).contains(searchKey);
					if (add) {
						File f = new File(list.get(i));
						wbDates.put(list.get(i), f.lastModified());
					} else {
						list.remove(i);
					}
				}
				try {
					// Sorting is guarded so that a failure only leaves the list unsorted.
					Collections.sort(list, new LocalFilesComparable());
				} catch (Exception e) {
					AppConfig.logError(e);
				}
				fileHandler.sendMessage(fileHandler.obtainMessage(NORMAL_SCAN_FINISHED, list));
				fileHandler.sendEmptyMessage(CLOSE_PROGRESS_DIALOG);
			}
		};
		thread.start();
	}
	
	/**
	 * Orders paths newest first by their recorded modification time.
	 */
	class LocalFilesComparable implements Comparator<String> {
		public int compare(String file0, String file1) {
			int result=0 ;
			try{
				long l0 = wbDates.get(file0);
				long l1 = wbDates.get(file1);
				// Example: with l0=100 and l1=200, l1-l0 is positive, so the result is 1 and file1
				// sorts before file0. Equal times give 0.
				if (l1!=l0) result = (l1-l0)>0?1:-1;
            }catch(Exception ex){
            	AppConfig.logError(ex);
            }
			return result;
		  }
		 }

	public class MyFileSimpleAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Always reads the current wbList, so a notifyDataSetChanged call reflects removals
			// made in place.
			return wbList.size();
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
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout headerLayout = null;
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater
						.from(WebCacheAct.this);
				headerLayout = (LinearLayout) inflater.inflate( R.layout.file_row2, null);
			} else {
				headerLayout = (LinearLayout) convertView;
			}
			
			// Guards against a stale position after wbList has shrunk; the row is returned without
			// being bound.
			if (position>=wbList.size()) return headerLayout;

			CheckBox check = (CheckBox) headerLayout.findViewById(R.id.overflow1);			
			SimpleDraweeView img = (SimpleDraweeView) headerLayout.findViewById(R.id.fileImage);
			resetImageViewHeight(img, AppConfig.coverSize);
			
			String item = wbList.get(position);
			String fileName = FileUtils2.getFilename(item);
			// Every path in wbList got a time when it was listed, so this unboxing finds a value.
			long fileTime = wbDates.get(item);
			
			TextView fileName2 = (TextView) headerLayout
					.findViewById(R.id.fileName);
			fileName2.setTextColor(AppConfig.getTextColor());
			TextPaint tp = fileName2.getPaint(); 
			tp.setFakeBoldText(AppConfig.boldText); 
			
			TextView fileDate = (TextView) headerLayout.findViewById(R.id.fileDate);
			// The date text is 6 sp below the name size, with a floor of 10: a font size of 20
			// gives 14, and a font size of 16 or less gives 10.
			fileDate.setTextSize(AppConfig.fontSize>16?AppConfig.fontSize-6:10);
			
			TextView fileCount = (TextView) headerLayout.findViewById(R.id.fileCount);
			// Web books show only the date; other files also show their extension after a dash.
			fileDate.setText(FileUtils2.formatDate(fileTime) + (AppConfig.isWebBook(item)?"":" - "+FileUtils2.getExtension(item)));
			fileName2.setText(fileName);
			fileName2.setTextSize(AppConfig.fontSize);
			
			if (wbSizes.containsKey(item)){
				fileCount.setVisibility(View.VISIBLE);
				fileCount.setText("("+Formatter.formatFileSize(WebCacheAct.this, wbSizes.get(item))+")");
				fileCount.setTextSize(AppConfig.fontSize);
			} else fileCount.setVisibility(View.GONE);

			getIconDrawable(img, item, R.drawable.nocover);
					
			check.setVisibility(View.VISIBLE);
			// The path is stored on the checkbox so the shared listener knows which row changed.
			check.setTag(item);
			// The checked state is set from selectedFiles before the listener is attached, so a
			// recycled row does not fire the previous row's listener.
			check.setChecked(selectedFiles.contains(item));
			check.setOnCheckedChangeListener(onChecked);
			
            headerLayout.setTag(item);
            headerLayout.setOnClickListener(onItemClick);
            // Only the first row gets top padding; recycled rows are reset to zero.
            headerLayout.setPadding(0, (position==0?AppConfig.dip2px(8):0) , 0, 0);//toppadding for the first row
            headerLayout.setBackgroundResource(AppConfig.getItemBackground(WebCacheAct.this));

			return headerLayout;
		}

	    OnClickListener onItemClick = new OnClickListener() {
	    	@Override
	        public void onClick(View v) {
	           String f = (String) v.getTag();
					ActivityMain.openBookText(WebCacheAct.this, f, 1);
	        }
	    };

	    
	    OnCheckedChangeListener onChecked = new OnCheckedChangeListener() {			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	           String f = (String) buttonView.getTag();
	           // The contains checks keep the list free of duplicates when the checked state is
	           // set again to the value it already has.
	           if (isChecked && !selectedFiles.contains(f)) selectedFiles.add(f);
	           if (!isChecked && selectedFiles.contains(f)) selectedFiles.remove(f);
	           showSelectCount();
			}
		};
		
	}
	
	/**
	 * Chooses a row image: the image file itself, an app package icon, or a book's saved cover,
	 * when covers are enabled.
	 */
	void getIconDrawable(SimpleDraweeView img, String item, int defaultCover){
		try {
			img.setTag(item);

	        	boolean loadCover = false;
	        	//show book covers
	        	if (AppConfig.showCover){
		        	// The path is first resolved through ArchiveReader, and the extension is taken
		        	// from the result.
		        	item = ArchiveReader.resolveArchivePath(item, true);
		        	String ext = FileUtils2.getExtension(item);


		            //image files are shown as their own cover
		    		if (AppConfig.isImageExt(ext))
		    			img.setImageURI(Uri.fromFile(new File(item)));
		            
	    	        else if (ext.equals(".apk")){
	    	        	img.setImageDrawable(AppConfig.getApkIcon(item));
	    	        	//show icon
	    	        }
	    			else if (AppConfig.isBookFile(item)){
	    				String cover = AppConfig.getCoverFile(item);
	    				// A cover path of one character or less counts as no cover.
	    				if (cover.length()>1){
		    				img.setImageURI(Uri.fromFile(new File(cover)));
		    				loadCover = true;
	    				}
	    			} 
	        	} 

    			//default cover
	        	img.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER); 
        		// loadCover is true only when a book cover was found. Otherwise the resource image
        		// is set with 6 dp padding, and a found cover gets no padding.
        		if (!loadCover){
        			img.setPadding(AppConfig.dip2px(6),AppConfig.dip2px(6),AppConfig.dip2px(6),AppConfig.dip2px(6));
        			img.setImageURI(Uri.parse("res:///"+defaultCover));
        		} else img.setPadding(0,0,0,0);
			
		} catch (Exception e1) {
			AppConfig.logError(e1);
		}		
	}
		
	@Override
	public void onClick(View v) {
        // Each button is tested separately rather than with else-if; the ids and views never match
        // more than one branch.
        if (v.getId() == R.id.head_back)
            finish();
        
        if (v.getId() == R.id.head_button1)
			scanDetail();
        
        if (v == searchB){
        	final EditText et = new  ClearableEditText(WebCacheAct.this);
        	et.setText(AppConfig.lastSearchKey);
        	et.setSingleLine();
			new PopupMenuHelper.DialogBuilder(WebCacheAct.this)
			.setTitle(AppConfig.getAppContext().getString(R.string.search))
			.setCustomView(et)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String key = et.getText().toString().trim();
					AppConfig.lastSearchKey = key;
					// A blank key keeps the current list, and the search-result state only starts
					// when a real search runs.
					if (!FileUtils2.isEmpty(key)){
						getWbList(key);
						isSearchResult = true;
					}					
				}
			})
			.setNegativeButton(R.string.cancel, null)
			.show();			
        }
		
		if (v == allB){
			selectedFiles.clear();
			// Selects every path in the current list, replacing any earlier selection.
			selectedFiles.addAll(wbList);
			showSelectCount();
			myNotifyDataSetChanged(fileLv);
        }
		
        if (v == deleteB){
        	String[] actions = new String[] {getString(R.string.shanchushujiwenjian),getString(R.string.jinqingkonghuanchun)};
			new PopupMenuHelper.DialogBuilder(WebCacheAct.this)
			.setTitle("请选择操作")
			.setSingleChoiceItems(actions, 0, null)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The first choice deletes the book files. The other choice clears only the
					// caches and keeps the files.
					if (((AlertDialog)dialog).getListView().getCheckedItemPosition()==0) deleteSelectedFiles();
					else deleteSelectedCaches();
				}
			})
			.setNegativeButton(R.string.cancel, null)
			.show();
        }
        
		if (v == reverseB){
			// Toggles each listed path. Selected paths that are not in wbList stay selected.
			for (String f:wbList){
				if (selectedFiles.contains(f))
					selectedFiles.remove(f);
				else
					selectedFiles.add(f);
			}
			showSelectCount();
			myNotifyDataSetChanged(fileLv);
		}
		
		if (v == addB){
			// selectedFiles is passed by reference, and addFilesToShelf removes missing files from
			// it in place.
			addFilesToShelf(selectedFiles);
		}
	}
	
	private void deleteSelectedFiles() {
		if (selectedFiles.size()==0) return;
		StringBuilder msg = new StringBuilder();
		// Builds the confirmation text, numbered only when more than one file is selected. Two
		// files give "1. a.txt\n2. b.epub\n", and a single file gives "a.txt\n".
		for (int i=0;i<selectedFiles.size();i++) {
			msg.append((selectedFiles.size()>1?(i+1)+". ":"")  
					+ FileUtils2.getFilename(selectedFiles.get(i))+"\n");
		}
		String title = getString(R.string.querenshanchushujiwenjian);
		new PopupMenuHelper.DialogBuilder(this).setTitle(title).setMessage(msg
				.toString()).setPositiveButton(R.string.delete,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						for (int i=0;i<selectedFiles.size();i++){
							deleteSingeBook(selectedFiles.get(i));
						}
						// After the delete loop, every selected path is dropped from the list and
						// the rows are redrawn.
						for (String f:selectedFiles){
							wbList.remove(f);
						}
						selectedFiles.clear();
						showSelectCount();
						myNotifyDataSetChanged(fileLv);
						WB.updateRecentList();
					}
				}).setNegativeButton(R.string.cancel, null).show();
	}
	
	/**
	 * Clears caches only for web books in the selection; other files are skipped.
	 */
	private void deleteSelectedCaches() {
		if (selectedFiles.size()==0) return;
		long total = 0, toclean = 0;
		for (String f:selectedFiles){
			if (AppConfig.isWebBook(f)){
				// The space freed is the folder size before clearing minus the size after. For
				// example, 5 MB before and 1 MB after reports 4 MB.
				long size0 = FileUtils2.getFolderSize(FileUtils2.getCacheFolder(f));
				total += size0;
				WB.clearBookCache(f);
				toclean += FileUtils2.getFolderSize(FileUtils2.getCacheFolder(f));
			}
		}

		FileUtils2.showMessage(WebCacheAct.this, getString(R.string.yiqingkongbingshifang)+"\n\n "+Formatter.formatFileSize(this, total-toclean));
		selectedFiles.clear();
		showSelectCount();
		myNotifyDataSetChanged(fileLv);
	}

	/**
	 * Returns true only when the book file itself was deleted. Its covers, stored data, database
	 * record and, for web books and .cnpub files, its cache folder are then removed too.
	 */
	private boolean deleteSingeBook(String fullname) {
		try {
			boolean canDelete = FileUtils2.deleteFile(fullname);
			if (!canDelete){
				if (ifRequestGrantSD(fullname, true)) return false;
			}
		      if (canDelete){
		    	//delete cover image
		    	String fname = AppConfig.getCoverBase(fullname);
		        // Covers are stored under a common base name with .png, _1.png and _2.png
		        // variants, and all three are removed.
		        FileUtils2.deleteFile(fname +".png");
	            FileUtils2.deleteFile(fname +"_1.png");
	            FileUtils2.deleteFile(fname +"_2.png");
		        
		        AppConfig.removeBookData(fullname);
		        BookDatabase.deleteBook(fullname);
		        // Marks the shelf for a refresh when the screen pauses.
		        deletedFile = true;
		        if (AppConfig.isWebBook(fullname)||fullname.endsWith(".cnpub"))
		        	FileUtils2.deleteFolder(FileUtils2.getCacheFolder(fullname));
		        return true;
		      }
		} catch (Exception e) {
			AppConfig.logError(e);
		}
		return false;
	}
	
	void showDetailScanResult(){
		// When unused books exist, the unused list becomes the selection, so Delete acts on them
		// directly. Otherwise the current selection is kept.
		if (unused.size()>0) selectedFiles = unused;
		myNotifyDataSetChanged(fileLv);
		
		String msg = "已下载书籍总数: <b><big>"+wbList.size()+"</big></b><br>"
				+ "共占用空间: <b>"+Formatter.formatFileSize(this, totalSize)+"</b>";
		if (unused.size()>0)
			msg += "<br><br>废弃书籍总数: <b><big>"+unused.size()+"</big></b><br>"
			+ "共占用空间: <b>"+Formatter.formatFileSize(this, unusedSize) + "</b>"
			+"<br><br>已选择全部废弃书籍<br><small><i>(<b>注</b>: 废弃书籍指不在任何书架里的书籍)</i></small>";
		// The HTML message goes through convertText before Html.fromHtml renders the bold and size
		// tags.
		msg = AppConfig.convertText(msg);
		FileUtils2.showMessage(this, Html.fromHtml(msg));
		showSelectCount();
	}
	
	public void showNormalScanResult(){
		// A new adapter is attached for each scan result instead of reusing the old one.
		fileLv.setAdapter(new MyFileSimpleAdapter());
		titleTv.setText("搜索: "+searchKey);
		// The search title is set first, then replaced by the plain title when no key was used.
		if (searchKey==null) titleTv.setText(getString(R.string.yixiazaiguanli));
	}
	
	private void showSelectCount() {
		// Delete is hidden while nothing is selected, and the add button shows the count, as in "…
		// (3)".
		deleteB.setVisibility(selectedFiles.size()==0?View.GONE:View.VISIBLE);
		addB.setText(getString(R.string.jiarushujia) + (selectedFiles.size()==0?"":(" ("+selectedFiles.size()+")") ));
		for (String f:selectedFiles){
			if (AppConfig.isWebBook(f)){
				
			}
		}
	}
	
	protected void myNotifyDataSetChanged(ListView lv) {
		// A null list or adapter is ignored, and only BaseAdapter instances are notified.
		if (lv != null)
			myNotifyDataSetChanged(lv.getAdapter());
	}
	
	public void myNotifyDataSetChanged(Adapter adapter) {
		if (adapter==null) return;
		if (adapter instanceof BaseAdapter)
			((BaseAdapter) adapter).notifyDataSetChanged();
	}

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// When a setting requires a restart, the screen reopens itself and closes this copy.
		if (AppConfig.needRestart){
			startActivity(new Intent(this, WebCacheAct.class));
			finish();
		}
    }
    
	public boolean ifRequestGrantSD(String filename, boolean fromThread) {
		return false;
	}
	
	protected void addBatchBooksToShelf(final ArrayList<String> files, final String fav) {		
		// Missing files are removed from the caller's list in place, walking backwards so that the
		// indexes stay valid.
		for (int i=files.size()-1;i>=0;i--) {
			if (!FileUtils2.fileExists(files.get(i))) files.remove(i);
		}
		if (files.size()==0) return;
		String title = getString(R.string.import_ebooks2);
		showCancelableProgressDialog(title, files.get(0), true);

		Thread thread = new Thread() {
			@Override
			public void run() {
				// Non-book files are filtered out on the worker thread; the progress total below
				// counts only book files.
				ArrayList<String> files2 = new ArrayList<String>();
				for (String f:files){
					if (AppConfig.isBookFile(f)) files2.add(f);
				}
				// The result lists are reset before the import; ADD_EBOOK_FINISH reads them once
				// the thread ends.
				ChapterListDialog.chapterTitles = new ArrayList<String>();
				ChapterListDialog.chapterList = new ArrayList<String>();
				BookDatabase.beginTransaction();
				int batch = 0;
				for (int i=0;i<files2.size();i++){
					// If the screen is closing, the transaction is ended and the thread returns
					// without posting a result.
					if (isFinishing()) {
						BookDatabase.endTransaction();
						return;
					}
					// On cancel, the books handled so far are kept and reported, but only when at
					// least one was recorded.
					if (stopFileOperation) {
						BookDatabase.endTransaction();
						if (ChapterListDialog.chapterList.size()>0)
							fileHandler.sendEmptyMessage(ADD_EBOOK_FINISH);
						return;
					}
						
					try{
						String item = files2.get(i);
						// Pending filename messages are dropped so the progress text shows only
						// the latest "[i/n] path".
						fileHandler.removeMessages(FILE_MANAGER_FILENAME);
						fileHandler.sendMessage(fileHandler.obtainMessage(FILE_MANAGER_FILENAME, "["+(i+1)+"/"+files2.size()+"] "+item));
						BookDatabase.BookRecord book = BookDatabase.getBook(item);
						if (book!=null){
							// An existing record is only moved, and counted, when it sits on a
							// different shelf; books already on that shelf are still listed.
							if (!book.shelf.equals(fav)){
								batch++;
								book.shelf = fav;
								BookDatabase.updateBook(book);
							}
						} else {
							book = BookDatabase.addBook(fav, item, true);
							if (book!=null) batch++;
						}
						// Ends and reopens the transaction each time the change count reaches a
						// multiple of 5, so a long import is written in steps.
						if (batch>0 && batch%5==0){
							BookDatabase.endTransaction();
							BookDatabase.beginTransaction();
						}
						if (book!=null){
							ChapterListDialog.chapterTitles.add(book.name);							
							ChapterListDialog.chapterList.add(book.filename);
						}
					}
					catch (OutOfMemoryError e){
						AppConfig.logError(e);
						System.gc();
					}
					catch (Exception e) {
						AppConfig.log("**ERROR BOOK***(2) "+i + " " + files2.get(i));
						AppConfig.logError(e);
					}					
				}
				BookDatabase.endTransaction();
				fileHandler.sendEmptyMessage(ADD_EBOOK_FINISH);
			}
		};
		thread.start();
	}
	
	protected void resetImageViewHeight(ImageView img, int coverWidth) {
		ViewGroup.LayoutParams params = img.getLayoutParams();
		// Width and height are both 1.2 times the cover size in pixels, multiplied before the
		// integer division: 100 px gives 100*60/50 = 120.
		params.width = AppConfig.dip2px(coverWidth)*60/50;
		img.getLayoutParams().height = AppConfig.dip2px(coverWidth)*60/50;
		
		//if need left margin
		if (AppConfig.coverMargin){
	    	MarginLayoutParams marginLayoutParams = (MarginLayoutParams) img
	    			.getLayoutParams();
	    	marginLayoutParams.leftMargin = AppConfig.dip2px(16);
	    	marginLayoutParams.rightMargin = AppConfig.dip2px(14);
	    }		
	}

	/**
	 * Asks for a shelf name, then imports the files that still exist into that shelf.
	 */
	private void addFilesToShelf(final ArrayList<String> files2) {
		for (int i=files2.size()-1;i>=0;i--) {
			if (!FileUtils2.fileExists(files2.get(i))) files2.remove(i);
		}
		if (files2.size()==0) return;
		
        View view = LayoutInflater.from(WebCacheAct.this).inflate(R.layout.add_to_favorite2, null);
        final EditText edit = (EditText) view.findViewById(R.id.favEt);
        edit.setSingleLine();
        edit.setText(AppConfig.defaultShelf);
        view.findViewById(R.id.favIb).setOnClickListener(new View.OnClickListener(){
	           @Override
	           public void onClick (View v) {				
	        	   BookInfoDialog.showBookNamePicker(WebCacheAct.this, edit, null);
	           }
	        });

    		new PopupMenuHelper.DialogBuilder(this).setTitle(R.string.import_ebooks)
    		.setCustomView(view).setPositiveButton(getString(R.string.ok),
    				new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog,
    							int whichButton) {	
    						String fav = edit.getText().toString().trim();
    						try {
    							// A blank name falls back to the default shelf. Any other name is
    							// passed to addShelf before the import starts.
    							if (fav.equals(""))
    								fav = AppConfig.defaultShelf;
    							else
    								AppConfig.addShelf(fav);
    							
    							addBatchBooksToShelf(files2,fav);
    							// The import runs on its own thread, so this shelf refresh happens
    							// before the import finishes; the handler refreshes again when the
    							// import is done.
    							WB.notifyShelfListChanged();
    						} catch (Exception e) {
    							AppConfig.logError(e);
    						}
    					}
    				}).setNegativeButton(R.string.cancel, null).show();
    		}
}
