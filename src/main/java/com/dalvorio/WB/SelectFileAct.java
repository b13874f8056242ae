/*
 * Shows an Android screen that browses the local file system, listing only folders and recognised
 * book files, and lets the user tick files, delete them, search or scan a folder tree for books,
 * and import the ticked files into a named shelf in BookDatabase. showFileList is the entry point
 * for navigation: createFileList reads the folder, rebuilds bookFiles and the breadcrumb bar
 * through setPathText, and sorts the rows that MyFileSimpleAdapter renders from fileList.
 * Deletion, search and import run on plain threads. These threads change the shared lists or
 * static fields, then post codes to fileHandler, which updates the views on the main looper. Most
 * lasting state, such as the current folder, sort order and saved scroll position, lives in static
 * AppConfig fields, so it survives the activity.
 */
package com.dalvorio.WB;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StatFs;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.documentfile.provider.DocumentFile;

import com.facebook.drawee.view.SimpleDraweeView;
import com.dalvorio.components.ClearableEditText;
import com.dalvorio.components.ArchiveReader;
import com.dalvorio.components.PopupMenuHelper;
import com.dalvorio.components.SdCardAccess;
import com.dalvorio.seekbooks.ActivityMain;
import com.dalvorio.seekbooks.BookInfoDialog;
import com.dalvorio.seekbooks.MediaFolderDialog;
import com.dalvorio.seekbooks.ChapterListDialog;
import com.brirator.aaa.AppConfig;
import com.brirator.aaa.BookDatabase;
import com.facebook.drawee.drawable.ScalingUtils;
import com.brirator.aaa.FileUtils2;
import com.xueyue.shuban.R;

import java.io.File;
import java.text.CollationKey;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class SelectFileAct extends SwipeBaseHeaderActivity implements View.OnClickListener {
	
    /**
     * Full paths of the ticked rows. Delete and import read this list, and the delete thread reads
     * it while it runs; showFileList replaces it with a new empty list on every navigation.
     */
    ArrayList<String> selectedFiles= new ArrayList<String>();
    /**
     * Full paths of every book file in the current listing or scan result, never folders;
     * select-all and invert work only over this list.
     */
    ArrayList<String> bookFiles= new ArrayList<String>();
	/**
	 * First visible row index saved per folder path, so returning to a folder restores its scroll
	 * position in showFileList.
	 */
	public HashMap<String, Integer> folderSelections = new HashMap<String, Integer>();
	
	/**
	 * True while the list holds search or scan results instead of one folder; rows then show their
	 * parent path, and Back reloads the folder.
	 */
	boolean isScanResult;
    
	/**
	 * These values are indexes into R.array.sort_by, because do_local_sort stores the clicked menu
	 * position directly; the "2" variants sort in reverse.
	 */
	protected static final int SORT_BY_NAME = 0;
    protected static final int SORT_BY_SIZE = 1;
    protected static final int SORT_BY_DATE = 2;
    protected static final int SORT_BY_NAME2 = 3;
    protected static final int SORT_BY_SIZE2 = 4;
    protected static final int SORT_BY_DATE2 = 5;

	/**
	 * Set by either cancel path of the progress dialog and polled by the delete and import
	 * threads; showCancelableProgressDialog resets it to false.
	 */
	private boolean stopFileOperation;
	/**
	 * Read by LocalFilesComparable; sortFileLv updates it unless it is given -1.
	 */
	private int current_sort_by = SORT_BY_NAME;
	/**
	 * Each row is a map with the keys name, image (icon resource id), date, size (Long) and
	 * fullname; the comparator and the adapter cast these values directly.
	 */
	public ArrayList<Map<String, Object>> fileList;
	public ListView fileLv;
	private static final int FILE_MANAGER_FILENAME = 0;
    private static final int FILE_MANAGER_DELETE_UPDATE = 2;
    private static final int CLOSE_PROGRESS_DIALOG = 3;
    public static final int SHOW_SCAN_RESULT = 1007;
    public static final int SHOW_SCAN_DIALOG = 1008;

	/**
	 * Holds the latest instance so that onCreate can finish an older one still alive, keeping at
	 * most one of these screens open.
	 */
	public static SelectFileAct selfPref;

	/**
	 * Bound to the main looper so worker threads can hand UI work to it; each branch matches one
	 * message code sent from this file.
	 */
	Handler fileHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == FILE_MANAGER_FILENAME) {
				// The message object carries a file name or an "[i/n] name" progress line.
				if (progressDlg!=null) progressDlg.setMessage((String) msg.obj);
			} else if (msg.what == FILE_MANAGER_DELETE_UPDATE) {
				// Removes each deleted path from fileList and bookFiles; the break is required
				// because removing from fileList inside its own for-each would throw
				// ConcurrentModificationException on the next step.
				for (String s: selectedFiles) {
					for (Map<String, Object> m: fileList) {
						if (s.equals(m.get("fullname"))) {
							fileList.remove(m);
							break;
						}
					}
					bookFiles.remove(s);
				}
				selectedFiles.clear();
				showSelectCount();
				myNotifyDataSetChanged(fileLv);
			} else if (msg.what == CLOSE_PROGRESS_DIALOG) {
				hideProgressDlg();
			} else if (msg.what == ADD_EBOOK_FINISH) {
			    hideProgressDlg();
			    ArrayList<String> chapters = ChapterListDialog.chapterList;
			    if (chapters != null && chapters.size() != 0) {
			    	if (prefNewEBookList != null) {
			    		// The old listener is removed before dismissing, because Dialog delivers
			    		// onDismiss later through a message and would otherwise set the field to
			    		// null after the new dialog has been stored in it.
			    		prefNewEBookList.setOnDismissListener(null);
			    		prefNewEBookList.dismiss();
					}

			    	if (ChapterListDialog.chapterList.size() == 1) {
			    		FileUtils2.showToast(SelectFileAct.this, "已放入" + AppConfig.defaultShelf);
					}
			    	else {
			    		prefNewEBookList = new ChapterListDialog(SelectFileAct.this, getString(R.string.import_ebooks), new ChapterListDialog.OnChapterSelectListener() {
							@Override
							public void onSelect(int id) {
								// The id is a row index into the same static chapterList that
								// filled the dialog.
								ActivityMain.openBookText(SelectFileAct.this, ChapterListDialog.chapterList.get(id), 1);	
							}
			    		});
			    		prefNewEBookList.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface p1) {
								prefNewEBookList = null;
							}
			    		});
					    prefNewEBookList.show();
				    }
					WB.notifyShelfListChanged();
			    } else {
					FileUtils2.showMessage(SelectFileAct.this, getString(R.string.import_ebooks), getString(R.string.import_ebooks)+": 0");
				}			
			} else if (msg.what == SHOW_SCAN_RESULT) {
				myNotifyDataSetChanged(fileLv);
				showSelectCount();
				String s = "共"+bookFiles.size()+"个文件";
				FileUtils2.showToast(SelectFileAct.this, AppConfig.convertText(s));					
			} else if (msg.what == SHOW_SCAN_DIALOG) {
				// Posted once from onCreate so that the scan prompt opens after the screen is laid
				// out.
				scanForBooks();					
			} else if (msg.what == GRAND_SD_PERMISSION) {
				// Sent by ifRequestGrantSD in batch mode, because the delete thread cannot open a
				// dialog itself.
				requestGrantSD(SelectFileAct.this);				
			}
		}
	};
	
	private boolean isRootPath(String s) {
		return s.equals("/");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Finishes any earlier instance before this one takes its place in selfPref.
		if (!FileUtils2.isNull(selfPref)) selfPref.finish();
		selfPref = this;
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_files2);

		// The search button is shown and handled in onClick by identity, not by id.
		searchB = findViewById(R.id.searchB);
		searchB.setVisibility(View.VISIBLE);
		searchB.setOnClickListener(this);

		View head_back = findViewById(R.id.head_back);
		head_back.setVisibility(View.VISIBLE);
		findViewById(R.id.head_progress).setVisibility(View.GONE);
		// The two header buttons stay hidden but keep their listeners; the same sort and scan
		// actions are also offered from head_menu.
		findViewById(R.id.head_button1).setVisibility(View.GONE);
		findViewById(R.id.head_button2).setVisibility(View.GONE);
		findViewById(R.id.head_menu).setVisibility(View.VISIBLE);

		findViewById(R.id.head_menu).setOnClickListener(this);
		findViewById(R.id.head_back).setOnClickListener(this);
		findViewById(R.id.head_button1).setOnClickListener(this);
		findViewById(R.id.head_button2).setOnClickListener(this);
		((TextView) findViewById(R.id.head_button1)).setText(R.string.sort);
		((TextView) findViewById(R.id.head_button2)).setText(getString(R.string.saomiao));
		titleTv = (TextView) findViewById(R.id.head_title);
		titleTv.setText(R.string.wenjianjia) ;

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

		// Tapping the title opens the favourite-folder dropdown, and the arrow drawable hints at
		// that.
		titleTv.setOnClickListener(this);
		titleTv.setBackgroundResource(AppConfig.getItemBackground(this));
		Drawable drawable = getResources().getDrawable(R.drawable.w_dropdown_arrow);
        // setCompoundDrawables uses the drawable's own bounds, so they must be set first or the
        // arrow would have zero size.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        titleTv.setCompoundDrawables(null, null, drawable, null);	  
		      
		//set colors
		findViewById(R.id.base).setBackgroundColor(AppConfig.getBackgroundColor());

		// Restores the row saved by saveLastFileItem in onPause for the folder that showFileList
		// is about to open.
		if (AppConfig.lastFileListPosition>0) folderSelections.put(AppConfig.currentFolder, AppConfig.lastFileListPosition);
		showFileList(AppConfig.currentFolder);
		// The scan prompt appears only while scanPromptCount is below 1, so only once per count
		// kept in AppConfig; the 100 ms delay lets onCreate finish first.
		if (AppConfig.scanPromptCount < 1) {
			AppConfig.scanPromptCount++;
			fileHandler.sendEmptyMessageDelayed(SHOW_SCAN_DIALOG, 100);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		// When a setting requires it, the screen relaunches itself on return from any started
		// activity.
		if (AppConfig.restartNeeded) {
			startActivity(new Intent(this, SelectFileAct.class)); finish();
		}
		// Here -1 is Activity.RESULT_OK. The picked tree is accepted only if it looks like a
		// volume root containing Android or LOST.DIR; otherwise the grant prompt is shown again.
		if (requestCode == EXT_SD_REQUEST && resultCode == -1) {
			Uri uri = resultData.getData();
			DocumentFile df = DocumentFile.fromTreeUri(this, uri);
			DocumentFile df1 = df.findFile("Android");
			DocumentFile df2 = df.findFile("LOST.DIR");
			if (df1 == null && df2 == null) requestGrantSD(this);
			else {
				SdCardAccess.saveTreeUri(uri);
				// A persistable grant keeps read and write access to the saved tree after the
				// process restarts.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
					getContentResolver().takePersistableUriPermission(uri,
							Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			}
		}
	}
	
	TextView titleTv;
	View searchB;
	View folderSV;
	ProgressDialog progressDlg;

	TextView deleteB, allB, reverseB, addB;

	/**
	 * Replaces any open progress dialog and clears both stop flags, so a new operation never
	 * starts already cancelled. The third argument sets whether the dialog can be cancelled.
	 * Cancelling and the Cancel button both raise the flags that the worker loops poll. Returns
	 * null if building or showing fails.
	 */
	public ProgressDialog showCancelableProgressDialog(String title,
			String message, boolean horizontal) {
		try {
			if (progressDlg != null) progressDlg.dismiss();
			FileUtils2.stopOperation = false;
			stopFileOperation = false;    	
			
			if (!AppConfig.isDarkTheme()) {
				progressDlg = new ProgressDialog(this);						
			} else {
				progressDlg = new ProgressDialog(this, R.style.MyProgressDialogDark);
			}					
			
			progressDlg.setTitle(title);
			progressDlg.setMessage(message);
			progressDlg.setCancelable(horizontal);
			progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface p1) {
					FileUtils2.stopOperation = true;
					stopFileOperation = true;
				}
			});
			progressDlg.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface p1, int p2) {
							FileUtils2.stopOperation = true; stopFileOperation = true;
						}
					});
			progressDlg.show();
			return progressDlg;
		} catch (Exception e) {
			AppConfig.logError(e);			
		}
		return null;
	}

	/**
	 * Reuses an open dialog by changing its texts, or else creates one whose dismissal clears the
	 * field, so the next call makes a fresh one.
	 */
	private void createProgressDlg(String title, String info) {
		if (progressDlg != null) {
			progressDlg.setTitle(title);
			progressDlg.setMessage(info);
		} else {
			progressDlg = AppConfig.createProgressDialog(this, title, info, true, true);
			progressDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface p1) {
					progressDlg = null;
				}
			});
		}
	}

	public void hideProgressDlg() {
		if (progressDlg != null) {
			progressDlg.dismiss();
		} 
		// The field is cleared even when it was already null, so later checks of progressDlg stay
		// consistent.
		progressDlg = null;
	}

	/**
	 * Entry point for every folder change: clears the selection, falls back to "/" when the path
	 * is not a directory, and strips one trailing slash except at root ("/sdcard/Books/" becomes
	 * "/sdcard/Books"). createFileList may still move AppConfig.currentFolder elsewhere if the
	 * folder cannot be listed.
	 */
	public void showFileList(String fullPath) {			
		selectedFiles = new ArrayList<String>();
		showSelectCount();
		if (!new File(fullPath).isDirectory()) fullPath = "/";
		try {
			if (!fullPath.equals("/") && fullPath.endsWith("/")) {
		    	fullPath = fullPath.substring(0, fullPath.length()-1);
		    }
			AppConfig.currentFolder = fullPath;
			fileList = createFileList(fullPath);			
			// A new adapter is set for each folder, which also scrolls the list to the top before
			// any saved position is applied.
			fileLv.setAdapter(new MyFileSimpleAdapter());
			AppConfig.fileListTop = 0; AppConfig.fileListOffset = 0;
			
			if (folderSelections.containsKey(fullPath)) {
				fileLv.setSelection(folderSelections.get(fullPath));
			}
		} catch (Exception e) {
			AppConfig.logError(e);
		}
	}
	
	/**
	 * Prefixes the active option with a bullet, e.g. with localSortBy 2 the third entry reads "●
	 * …". A choice is stored in AppConfig and re-sorts the current rows in place.
	 */
	private void do_local_sort(View v) {
		String[] sorts = getResources().getStringArray(R.array.sort_by);
		for (int i=0; i<sorts.length; i++) {
			sorts[i] = (AppConfig.localSortBy == i? "● " : "") + sorts[i];
		}
		new PopupMenuHelper(this, v, sorts, new PopupMenuHelper.OnItemClickCallback() {
			@Override
			public void onClick(int which) {
				AppConfig.localSortBy = which;
				sortFileLv(fileList, true, AppConfig.localSortBy);
				myNotifyDataSetChanged(fileLv);
			}}).showAsDropDown(AppConfig.dip2px(40), -AppConfig.dip2px(40));	
	}
	
	Drawable dFolderArrow;
    /**
     * Builds the breadcrumb bar with one fixed-width label per path segment. It returns early when
     * the path is unchanged, so repeated refreshes of the same folder keep the existing views.
     */
    private void setPathFolderList(String fullPath) {
		if (fullPath.equals(lastPathFolder)) return;
		lastPathFolder = fullPath;
		folderSV = findViewById(R.id.horizontalScrollView1);
		folderSV.setVisibility(View.VISIBLE);
		
		LinearLayout lay = (LinearLayout)findViewById(R.id.foldersLay);	
		lay.removeAllViews();
		
		String[] ss;
		// "/".split("/") gives an empty array, so root becomes a single empty segment that is
		// shown as "/".
		if (fullPath.length()<=1) ss = new String[]{""};
		else ss = fullPath.split("/");
		
		// The tag of the last crumb starts with "#"; tapping it drops that folder's saved scroll
		// position, so it reopens at the top. The "?" handling reverses setPathText: a tag
		// "/a/b.zip?/x" becomes "/a/b.zip?x/", and "/a/b.zip?" becomes "/a/b.zip".
		View.OnClickListener o = new View.OnClickListener() {
	  	  	public void onClick(View v) {	  	  		
	  	  		String s = (String)v.getTag();
	  	  		if (s.startsWith("#")) {
	  	  			s = s.substring(1);
	  	  			folderSelections.remove(s);
	  	  		}
	  	  		s = s.replace("?/", "?");
	  	  		if (s.indexOf("?")!=-1) {
	  	  			if (s.endsWith("?")) s = s.substring(0, s.length()-1);
	  	  			else s += "/";
	  	  		}
	  	  		
	  	  		// On Android N and later, tapping the root crumb goes to /storage, or to /sdcard
	  	  		// when /storage is already open, instead of to "/".
	  	  		boolean adndk= Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
	  	  		if (s.equals("/") & adndk) {
	  	  			if (AppConfig.currentFolder.equals("/storage")) s = "/sdcard";
	  	  			else s = "/storage";
	  	  		}
	  	  		showFileList(s);    	  		
	  	  	}
    	};	 
    	
    	int menuItemWidth = pathFolderWidth();
    	if (dFolderArrow==null) {
	    	dFolderArrow = getResources().getDrawable(R.drawable.arrow3);
	    	// The arrow is sized once, at one sixth of the crumb width, and shared by all crumbs.
	    	dFolderArrow.setBounds(0, 0, menuItemWidth/6, AppConfig.dip2px(24));
    	}
    	// Rebuilds each crumb's path: for ["", "sdcard", "Books"] it gives "/", then "/sdcard" (no
    	// slash added at i == 1), then "#/sdcard/Books" for the last crumb.
    	String curPath ="";
    	for (int i=0; i<ss.length; i++) {
    		curPath += (i==1?"":"/") + ss[i];
    		if (i==(ss.length-1)) curPath = "#"+curPath;
    		TextView tv = new TextView(this);
			tv.setTag(curPath);
			tv.setText(ss[i].length() == 0 ? "/" : ss[i]);
			tv.setGravity(Gravity.CENTER);
			tv.setTextSize(AppConfig.isTablet ? 13 : 12);
			tv.setTextColor(AppConfig.getTextColor());
			tv.setMaxLines(1);
			tv.setEllipsize(TextUtils.TruncateAt.END);
			tv.setBackgroundResource(AppConfig.getItemBackground(this));
			tv.setOnClickListener(o);
			tv.setCompoundDrawables(null, null, dFolderArrow, null);

			ViewGroup.LayoutParams vlp = new ViewGroup.LayoutParams(menuItemWidth, ViewGroup.LayoutParams.FILL_PARENT);
    		lay.addView(tv, vlp);
    	}
		
		//ensure go to the end of list
    	Handler h = new Handler(Looper.getMainLooper()) {
    		public void handleMessage(Message msg) {
    			HorizontalScrollView hsv = (HorizontalScrollView)findViewById(R.id.horizontalScrollView1);
    			hsv.scrollTo(msg.what * pathFolderWidth(), 0);    	
    		}
    	};
    	
    	h.sendEmptyMessage(ss.length);	
	}
    
    private int pathFolderWidth() {
    	// Crumb width in dp: 140 on large tablets, 120 on tablets, 100 otherwise.
    	return AppConfig.dip2px(AppConfig.isLargeTablet ? 140 : (AppConfig.isTablet ? 120 : 100));
    }
    
    String lastPathFolder;

	String getCurrentPath() {
    	return AppConfig.currentFolder;
	}
	
	protected void myNotifyDataSetChanged(ListView lv) {
		if (lv!=null) myNotifyDataSetChanged(lv.getAdapter());	
	}
	
	/**
	 * Only BaseAdapter instances are notified; a null or other adapter is ignored.
	 */
	public void myNotifyDataSetChanged(Adapter a) {
		if (a==null) return;
		if (a instanceof BaseAdapter) ((BaseAdapter)a).notifyDataSetChanged();	
	}

	void getIconDrawable(SimpleDraweeView iv, String fullname, int aiIcon) {
		try {
			iv.setTag(fullname);
			boolean setIcon = false;
			if (AppConfig.showThumbnails) {
				fullname = ArchiveReader.resolveArchivePath(fullname, true);
				String ext = FileUtils2.getExtension(fullname);
				if (AppConfig.isImageExt(ext)) { //image, load it directly
					File f = new File(fullname);
					iv.setImageURI(Uri.fromFile(f));
					setIcon = true;
				} else if (ext.equals(".apk")) {
					iv.setImageDrawable(AppConfig.getApkIcon(fullname));
					setIcon = true;
				} else if (AppConfig.isBookFile(fullname)) {
					String cover = AppConfig.getCoverFile(fullname);
					if (cover.length()>1) {
						File f = new File(cover);
						iv.setImageURI(Uri.fromFile(f));
						setIcon = true;
					}
				}
			}
			
			iv.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
					
			if (setIcon) iv.setPadding(0, 0, 0, 0);
			else {
				int p = AppConfig.dip2px(7);
				iv.setPadding(p, p, p, p);
				iv.setImageURI(Uri.parse("res:///"+aiIcon));
			}	
		} catch (Exception e) {
			AppConfig.logError(e);
		}
	}
	
	/**
	 * Lists one folder into row maps: directories first in build order, then book files. Other
	 * files go into myHideFiles and are never shown. Dot-folders appear only when showHiddenFiles
	 * is set. An unreadable folder falls back to /sdcard and then to "/", resetting browseRoot,
	 * and returns an empty list if even root cannot be listed.
	 */
	private ArrayList<Map<String, Object>> createFileList(String folder) {
	    Map<String, Object> listItem;
   	    File home = new File(folder);
   	    File[] subFiles = home.listFiles();
   	    ArrayList<Map<String, Object>> myFileList = new ArrayList<Map<String, Object>>();   	   
   	    String pathStr = folder;
   	    if (subFiles == null) {   	    	
   	    	AppConfig.browseRoot = AppConfig.defaultBrowseRoot;
   	    	AppConfig.currentFolder = "/sdcard";
   	    	
   			subFiles = new File(AppConfig.currentFolder).listFiles();   			
   			if (subFiles==null) {AppConfig.currentFolder = "/";
   				subFiles = new File(AppConfig.currentFolder).listFiles();
   			}
   			if (subFiles==null) return myFileList;
   		
   			// After a fallback, row paths must be built from the folder that was actually listed.
   			pathStr = AppConfig.currentFolder;
   	    }
   	    
   	    // Called after any fallback, so the breadcrumb reflects the resolved current folder.
   	    setPathText();
   	    
   	    // A new list replaces the old one, so select-all and invert cover only this folder.
   	    bookFiles = new ArrayList<String>();
   	    ArrayList<String> myFiles = new ArrayList<String>();
	    ArrayList<String> myHideFiles = new ArrayList<String>();
	    ArrayList<String> myPathes = new ArrayList<String>();
   	    for (File f: subFiles) {
   	    	String fname = f.getName();
   	    	if (f.isFile()) {
   	    		if (AppConfig.isBookFile(fname)) {
   	    			myFiles.add(fname);
   	    			bookFiles.add(pathStr+"/"+fname);
   	    		}
   	    		else myHideFiles.add(fname);
   	    	}
   	    	
   	    	if (f.isDirectory()) {
				if (AppConfig.showHiddenFiles || !fname.startsWith(".")) {
					myPathes.add(fname);
				}
   	    	}
    	}
	 
    	for (String s: myPathes) {    //1. folder
    		// Root needs no extra separator: "/" plus "x" gives "/x", while "/sdcard" gives
    		// "/sdcard/x".
    		String fullname = pathStr.equals("/") ? pathStr+s : pathStr+"/"+s;
    		File f = new File(fullname);
    		listItem = new HashMap<String, Object>();
    		listItem.put("name", s);
    		listItem.put("image", R.drawable.iconfolder);
    		listItem.put("date", f.lastModified());
    		// Folder rows use size 0, which the comparator's size rules rely on.
    		listItem.put("size", 0L);
    		listItem.put("fullname", fullname);
    		myFileList.add(listItem);
    	}

    	for (String s: myFiles) {     //2. ebook files
    		String fullname = pathStr+"/"+s;    				 
    		File f = new File(fullname);
    		int iconId = AppConfig.getFileIcon(fullname);

    		listItem = new HashMap<String, Object>();
    		listItem.put("name", s);
    		listItem.put("image", iconId);
    		listItem.put("date", f.lastModified());
    		listItem.put("size", f.length());
    		listItem.put("fullname", fullname);
    		myFileList.add(listItem);
    	}
	   
   	   sortFileLv(myFileList, true, AppConfig.localSortBy);

	 	return myFileList;
	 }

	private Boolean isAsianLanguage;
	/**
	 * The language flag is read from AppConfig once per activity; the Collator is created only
	 * when locale-aware comparison is needed.
	 */
	private boolean isAsianLanguage() {
		if (isAsianLanguage==null) {
			isAsianLanguage = AppConfig.asianLanguage;
		}
		if (isAsianLanguage && collator==null)
			collator = Collator.getInstance();
		return isAsianLanguage;
	}
	Collator collator;
	
	
	/**
	 * Uses locale collation keys for Asian-language settings, otherwise a plain case-insensitive
	 * compare.
	 */
	private int myStringCompare(String s1, String s2) {
		if (isAsianLanguage()) {
			CollationKey k1 = collator.getCollationKey(s1);
			CollationKey k2 = collator.getCollationKey(s2);
			return k1.compareTo(k2);
		} else {
			return s1.compareToIgnoreCase(s2);
		}
	} 
    
    /**
     * A sort value of -1 keeps the previous order. With ext false and name order (0) nothing is
     * sorted. Exceptions from the comparator are logged, and the list keeps whatever order it has.
     */
    public void sortFileLv(ArrayList<Map<String, Object>> myFileList, boolean ext, int by) {
	   	 try {
		   	 if (by!=-1) current_sort_by = by;
			 if (ext || current_sort_by != 0) Collections.sort(myFileList, new LocalFilesComparable());		
	   	 } catch (Throwable e) {
	   		 AppConfig.logError(e);
	   	 }
    }
    
   /**
    * Orders rows by a fixed chain before the user's choice. The name "#*#1" always comes first,
    * and "#*#2" goes after folders but before files. Then folders precede files, zero-date rows
    * come first, rows with the unknown icon go last, and zero-size rows come first. Only ties
    * after all of that use current_sort_by.
    */
   class LocalFilesComparable implements Comparator<Map<String, Object>> {
		@Override
		public int compare(Map<String, Object> file1, Map<String, Object> file2) {
			try {
				String name1 = (String) file1.get("name");
				String name2 = (String) file2.get("name");
				int img1 = (Integer)file1.get("image");
				int img2 = (Integer)file2.get("image");

				if (name1.equals("#*#1")) return -1;
				if (name1.equals("#*#2")) return img2 == R.drawable.iconfolder?1:-1;
				if (name2.equals("#*#1")) return 1;
				if (name2.equals("#*#2")) return img1 != R.drawable.iconfolder?1:-1;
				long size1 = (Long) file1.get("size");
				long size2 = (Long) file2.get("size");
				long date1 = (Long)file1.get("date");
				long date2 = (Long)file2.get("date");

				if (img2 == R.drawable.iconfolder && img1!=R.drawable.iconfolder)
					return 1;
				else if (img2 != R.drawable.iconfolder && img1==R.drawable.iconfolder)
					return -1;
				else if (date2 == 0 && date1 != 0)
					return 1;
				else if (date2 != 0 && date1 == 0)
					return -1;
				else if (img2 != R.drawable.aiunknow && img1 == R.drawable.aiunknow)
					return 1;
				else if (img2 == R.drawable.aiunknow && img1 != R.drawable.aiunknow)
					return -1;
				else if (size2 == 0 && size1 != 0)
					return 1;
				else if (size2 != 0 && size1 == 0)
					return -1;
				else {
					// Size and date orders compare the numbers only to get a sign and fall back to
					// the name on ties. For example, sizes 10 and 20 return -1 for SIZE and 1 for
					// SIZE2.
					switch (current_sort_by) {
						case SORT_BY_NAME:
							return myStringCompare(name1, name2);

						case SORT_BY_SIZE:
							if (size1 == size2) return myStringCompare(name1, name2);
							else return (size1 != size2) ? (size1 - size2 > 0 ? 1 : -1) : 0;

						case SORT_BY_SIZE2:
							if (size2 == size1) return myStringCompare(name1, name2);
							else return (size2 != size1) ? (size2 - size1 > 0 ? 1 : -1) : 0;

						case SORT_BY_DATE:
							if (date1 == date2) return myStringCompare(name1, name2);
							else return (date1 != date2) ? (date1 - date2 > 0 ? 1 : -1) : 0;

						case SORT_BY_DATE2:
							if (date2 == date1) return myStringCompare(name1, name2);
							else return (date2 != date1) ? (date2 - date1 > 0 ? 1 : -1) : 0;

						case SORT_BY_NAME2:
							return -myStringCompare(name1, name2);

						// Returning 0 keeps the incoming order, since Collections.sort is stable.
						default:
							return 0;
					}
				}

			} catch (Exception e) {
				AppConfig.logError(e);
				return 0;
			}
		}
	}

    /**
     * Reads fileList live on each call, so it reflects changes made by the worker threads once
     * notified.
     */
    public class MyFileSimpleAdapter extends BaseAdapter {
    	public int getCount() {
			return fileList.size();
		}

		public Object getItem(int position) {
			// The position itself serves as the item; callers use fileList for the data.
			return position;
		}

		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * A directory row first stores the current folder's first visible row, so Back or a crumb
		 * can restore it, then navigates. A file, or any path containing "?", is opened with
		 * ActivityMain.openBookText.
		 */
		View.OnClickListener onItemClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String path = (String)v.getTag();
	   	  		File f = new File(path);    		
		   		if (f.isDirectory()) {
		   	  		//keep the last selection
		   	  		folderSelections.put(AppConfig.currentFolder, fileLv.getFirstVisiblePosition());  	  		

		   	  		showFileList(path);
		   		} else if (path.indexOf("?")!=-1 || f.isFile()) {	   			
		   			ActivityMain.openBookText(SelectFileAct.this, path, 1);
		   		}
			}
		};
		
		/**
		 * Keeps selectedFiles free of duplicates and mirrors the box state, then refreshes the
		 * delete button and add count.
		 */
		CompoundButton.OnCheckedChangeListener onChecked = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton p1, boolean checked) {
				String path = (String)p1.getTag();
				if (checked) {
					if (!selectedFiles.contains(path)) selectedFiles.add(path);
				}
				if (!checked && selectedFiles.contains(path)) {
                    selectedFiles.remove(path);
				}
				showSelectCount();
			}
		};

		/**
		 * Recycled rows keep their old listeners, so every per-row value, including the tag and
		 * visibility, is set again on each call.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
   			LinearLayout v;
   			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(SelectFileAct.this);
   				v = (LinearLayout) inflater.inflate(R.layout.file_row2, null);   				   				
   			}
   			else v = (LinearLayout) convertView;
   			
   		    // Guards against a position beyond the list after a worker thread has shrunk it.
   		    if (position>=fileList.size()) return v;
		   		    
   		    String fname = (String)fileList.get(position).get("name");		   		            		                        
   		 
   		    CheckBox overflow1 = (CheckBox)v.findViewById(R.id.overflow1);
   			SimpleDraweeView iv = (SimpleDraweeView)v.findViewById(R.id.fileImage);
			resetImageViewHeight(iv, AppConfig.fileIconSize);
   		    boolean fileShowDate = AppConfig.showFileDetails;
   		                        

			String fullname= (String)fileList.get(position).get("fullname");
			boolean apisService = AppConfig.isKnownFormat(fullname);
   		    long file_date =  (Long)fileList.get(position).get("date");
   		    long file_size =  (Long)fileList.get(position).get("size");

			TextView fileFullName =  (TextView)v.findViewById(R.id.fileName);
			fileFullName.setTextColor(AppConfig.getTextColor());
			fileFullName.getPaint().setFakeBoldText(AppConfig.boldFileName);
			TextView dateView =  (TextView)v.findViewById(R.id.fileDate);
			// The detail font is 10 up to a file font size of 16, then size minus 6; for example,
			// 20 gives 14.
			float dateSize = AppConfig.fileFontSize <= 16? 10 : AppConfig.fileFontSize-6;
			dateView.setTextSize(dateSize);
			final TextView fileCount =  (TextView)v.findViewById(R.id.fileCount);
			
			int iconId = (Integer)fileList.get(position).get("image");
			boolean isScanId = FileUtils2.isFolderPath(fullname);

			int count = 0;
			// Folders show their entry count; an unreadable folder makes listFiles return null,
			// the resulting exception is swallowed, and the count stays 0, so no "(n)" is shown.
			if (fullname.endsWith("/") || (new File(fullname)).isDirectory()) {
				try {
					count = (new File(fullname)).listFiles().length;
				} catch (Exception e){}
				if (fileShowDate) dateView.setText(file_date==0? "" : FileUtils2.formatDate(file_date));
				fileFullName.setText(fname);
			} else {
				if (fileShowDate) {
					// Scan and search results come from many folders, so their parent path is put
					// on a first detail line.
					String status = isScanResult ? 
							FileUtils2.getParentPath(fullname) +"\n" : "";
					// Builds "date - size - extension". Size is left out for folder books or zero
					// size, and the extension is left out for folder paths or formats that
					// isKnownFormat rejects.
					dateView.setText(status+(file_date==0? "" : FileUtils2.formatDate(file_date))
							+ (AppConfig.isFolderBook(fullname)||file_size==0? "" : " - "+Formatter.formatFileSize(SelectFileAct.this,file_size))
							+ (fullname.endsWith("/") || isScanId || !apisService? "" : " - "+FileUtils2.getExtension(fullname))
					);
				}
				// Known formats drop the extension from the title only when details are shown,
				// because the detail line then carries it.
				fileFullName.setText(apisService && fileShowDate? FileUtils2.getFileNameNoExt(fullname) : FileUtils2.getFileName(fullname));
			}
			fileCount.setText(count==0? "" : "("+count+")");

			fileCount.setTextSize((int)AppConfig.fileFontSize);

			if ((fullname.endsWith("/") || (new File(fullname)).isDirectory()) || apisService)
				fileFullName.setTextSize((int)AppConfig.fileFontSize);
			else fileFullName.setTextSize((int)(AppConfig.fileFontSize-2));

			getIconDrawable(iv, fullname, iconId);

						        
			// Without details, the name's vertical margins are zeroed so the row stays compact.
			if (!fileShowDate) {
				v.findViewById(R.id.detailLay).setVisibility(View.GONE);
				v.findViewById(R.id.detailLay).setVisibility(View.GONE);
				LinearLayout.LayoutParams lp =
						(LinearLayout.LayoutParams)
								v  .findViewById(R.id.filenameLay)
								.getLayoutParams();
				lp.topMargin=0;
				lp.bottomMargin=0;				
			} else {
				v.findViewById(R.id.detailLay).setVisibility(View.VISIBLE);
			}

			// Rows that isFolderPath accepts get no checkbox, so they cannot be selected one by
			// one.
			if (isScanId ) {
				overflow1.setVisibility(View.INVISIBLE);
			} else {
				overflow1.setVisibility(View.VISIBLE);
   				// The tag must be set before setChecked: the recycled box still has the listener,
   				// which fires with this row's path and the state already in selectedFiles, so the
   				// selection does not change.
   				overflow1.setTag(fullname);
   				overflow1.setChecked(selectedFiles.contains(fullname)); 
   				
   	   	        overflow1.setOnCheckedChangeListener(onChecked);
			}
			

   			v.setTag(fullname);
			   												   				   				
			v.setOnClickListener(onItemClick);
			
			// Only the first row gets an 8 dp top gap.
			v.setPadding(0, (position==0 ? AppConfig.dip2px(8) : 0), 0, 0);
			v.setBackgroundResource(AppConfig.getItemBackground(SelectFileAct.this));
   			return v;

   		}  
	}
   
    /**
     * A "?" in the current path is turned into "?/" so the breadcrumb splits at it, then one
     * trailing slash is removed. "/a/b.zip?c" becomes "/a/b.zip?/c", and "/a/b.zip?" ends as
     * "/a/b.zip?".
     */
    public void setPathText() {
    	String path = getCurrentPath();
    	if (path==null) return;
    	if (path.indexOf("?")!=-1) {
    		path = path.replace("?", "?/");
    		if (path.endsWith("/")) {
    			path = path.substring(0, path.length()-1);
    		}
    	}   		
    	setPathFolderList(path);
    }
    
	@Override
	public void onClick(final View v) {  
		if (v.getId() == R.id.head_back) finish();
		if (v.getId() == R.id.head_menu) {
			String[] m = new String[]{"排序", getString(R.string.saomiao)};
			new PopupMenuHelper(this, v, m, new PopupMenuHelper.OnItemClickCallback() {
				public void onClick(int which) {
					if (which==0) do_local_sort(v);
					if (which==1) scanForBooks();
				}}).showAsDropDown(AppConfig.dip2px(40), -AppConfig.dip2px(40)); 	

		}
		if (v.getId() == R.id.head_button1) {			
			do_local_sort(v);
		}
		if (v.getId() == R.id.head_button2) {			
			scanForBooks();
		}
	    // The dialog is pre-filled with the last key. A non-empty trimmed key starts a search of
	    // the current folder tree with no size limit.
	    if (v==searchB) {        		
    		final EditText et = new ClearableEditText(this);
        	et.setText(AppConfig.lastSearchKey);
	    	et.setSingleLine();
			new PopupMenuHelper.DialogBuilder(SelectFileAct.this)
			    	.setTitle(AppConfig.getAppContext().getString(R.string.search))
			    	.setCustomView(et)
			    	.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface p1, int p2) {
					   		String value = et.getText().toString().trim();
					   		AppConfig.lastSearchKey = value;
			    			if (!FileUtils2.isEmpty(value)) {
			    				showCancelableProgressDialog(getString(R.string.search)+value,
			    						AppConfig.currentFolder, true);
			    				doSearchTask(value, 0);
			    			}
				    	}})			    
			        .setNegativeButton(R.string.cancel, null)   
			       .show();
        }
        if (v==titleTv) showQuickFolderList(v); 
        // Select-all copies bookFiles, so folder rows are never included.
        if (v == allB) {
        	selectedFiles.clear();
        	selectedFiles.addAll(bookFiles);
        	showSelectCount();
        	myNotifyDataSetChanged(fileLv);
		}
		if (v == deleteB) {
			deleteSelectedFiles();
		}
		// Inverts only book files; paths ticked outside bookFiles stay selected.
		if (v == reverseB) {
			for (String s: bookFiles) {
				if (selectedFiles.contains(s)) selectedFiles.remove(s);
				else selectedFiles.add(s);
			}
			showSelectCount();
			myNotifyDataSetChanged(fileLv);
		}
		if (v == addB) {
			// The live selection list is passed, so paths that no longer exist are removed from
			// selectedFiles itself.
			addFilesToShelf(selectedFiles);
		}
	}

	/**
	 * Confirms with the file names, numbered only when there are several, then deletes on a worker
	 * thread. Each path is first posted to the progress dialog as its message.
	 */
	private void deleteSelectedFiles() {
		if (selectedFiles.size()==0) return;
		
		StringBuilder sb= new StringBuilder();
		for (int i=0; i<selectedFiles.size(); i++) {
			sb.append((selectedFiles.size()>1? (i+1)+". " : "" ) + FileUtils2.getFileName(selectedFiles.get(i))+"\n");
		}

		new PopupMenuHelper.DialogBuilder(SelectFileAct.this)
		    	.setTitle("确认删除书籍文件")
				.setMessage(sb.toString())
			    .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface p1, int p2) {
			    		showCancelableProgressDialog(getString(R.string.delete), "......", true);
			    		new Thread() {
		                  public void run() {
		                	  boolean okDel = false;
		                	  for (int i=0; i<selectedFiles.size(); i++) {
		                		  // Cancelling the progress dialog stops before the next file.
		                		  if (stopFileOperation) break;
					    		   fileHandler.sendMessage(fileHandler.obtainMessage(
					    				   FILE_MANAGER_FILENAME, selectedFiles.get(i)));
					    		   
					    		   okDel = deleteSingeBook(SelectFileAct.this, selectedFiles.get(i), true, fileHandler);
					    		   // A pending SD grant prompt ends the loop, because later files
					    		   // on that card would fail the same way.
					    		   if (sd_grant_dlg!=null) break;  //wait for SD grant 
		                	  }
		                	  // okDel holds the result of the latest attempt; the list update is
		                	  // posted only when it is true.
		                	  if (okDel) fileHandler.sendEmptyMessage(FILE_MANAGER_DELETE_UPDATE);
		                	  // The progress dialog is closed in every case, including cancel and
		                	  // break.
		                	  fileHandler.sendEmptyMessage(CLOSE_PROGRESS_DIALOG); 
		                  }               
		              }.start();
					}})	    		
		        .setNegativeButton(R.string.cancel, null)   
		       .show();	
	}
	

	/**
	 * Stores the first visible row in AppConfig; onCreate uses it for the folder that is current
	 * then.
	 */
	private void saveLastFileItem() {
		//save last file view position
		if (fileLv!=null) {
			AppConfig.lastFileListPosition = fileLv.getFirstVisiblePosition();
		}
	}	
		
	@Override
    public boolean onKeyUp(int keyCode, android.view.KeyEvent event) {
		// Back leaves scan results first, then walks up folders. It stops climbing at "/", /sdcard
		// or /mnt/sdcard (compared in lower case) and then lets the default handling close the
		// screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (isScanResult) {
				isScanResult = false;
				showFileList(AppConfig.currentFolder);
				return true;
			}
		    String path = AppConfig.currentFolder.toLowerCase();
	 		if (!isRootPath(path) && ! (path.equals("/sdcard") || path.equals("/mnt/sdcard")) ) {
	 			goUpFolder();
	 			return true;
	 		}	 		
	 	}
	 	return super.onKeyUp(keyCode, event);
 	 } 
	 
	private void goUpFolder() {
 		showFileList(getUpFolder(AppConfig.currentFolder));
	}
	
	/**
	 * When getParentPath returns an empty string, root "/" is used instead.
	 */
	private String getUpFolder(String current) {
		String ups=FileUtils2.getParentPath(current);
 		if (ups.length()==0) ups="/";
 		return ups;
	}
	
	/**
	 * Sizes the icon square at 6/5 of the configured size; for example, 40 dp becomes dip2px(40) *
	 * 60 / 50, the pixels of 48 dp. Tablets also get 16 dp and 14 dp side margins.
	 */
	protected void resetImageViewHeight(ImageView iv, int coverSize) {
	    ViewGroup.LayoutParams layoutParams = iv.getLayoutParams();
	    layoutParams.width = AppConfig.dip2px(coverSize) * 60 / 50;
	    iv.getLayoutParams().height = AppConfig.dip2px(coverSize) * 60 / 50;
	    if (AppConfig.isTablet) {
	    	ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)iv.getLayoutParams();
	    	lp.leftMargin = AppConfig.dip2px(16);
	    	lp.rightMargin = AppConfig.dip2px(14);
	    }
    }
	
	 @Override
  	 protected void onPause() {
		// Saved on every pause so the scroll position survives leaving the screen.
		saveLastFileItem();	
		super.onPause();
	 }
	
	//---------------------- search or scan ebooks
	private void doSearchTask(final String searchKey, final int minFilesSize) {
		new Thread() {
			public void run() {
				ArrayList<String> list = FileUtils2.getFileList(AppConfig.currentFolder, true, true, 
                    true, false, fileHandler, 0);
                 //filter files
                 for (int i=list.size()-1; i>=0; i--) {
                	 if (!AppConfig.isBookFile(list.get(i)) 
                	   || (minFilesSize>0 && FileUtils2.getFileSize(list.get(i))<minFilesSize*1024)
					   || (searchKey!=null && !FileUtils2.getFileName(list.get(i)).contains(searchKey))
					) list.remove(i);
				 }
                 
                fileList.clear();
                bookFiles.clear();
                selectedFiles.clear();
                for (String s: list) {
	               	File f = new File(s);
	           	    int iconId= AppConfig.getFileIcon(s);
	           	    Map<String, Object> listItem = new HashMap<String, Object>();
	           		listItem.put("name", FileUtils2.getFileName(s));
	           		listItem.put("image", iconId);
	           		listItem.put("date", f.lastModified());
	           		listItem.put("size", f.length());
	           		listItem.put("fullname", s);
	           		fileList.add(listItem);
	           		bookFiles.add(s);
				}
                
                sortFileLv(fileList, true, AppConfig.localSortBy);
                // Set before the message is posted, so the refreshed rows show parent paths and
                // Back knows to return to the folder.
                isScanResult = true;
                fileHandler.sendEmptyMessage(SHOW_SCAN_RESULT);
				fileHandler.sendEmptyMessage(CLOSE_PROGRESS_DIALOG);
		}}.start();			
	}

    private static final int ADD_EBOOK_FINISH = 4;
    private static final int UPDATE_SHELF_IN_MIDDLE = 5;
    private ChapterListDialog prefNewEBookList;

	//----------------------------------- scan or manual scan ebooks ------------------------------
	public static final int GRAND_SD_PERMISSION = 12006;
	
	/**
	 * Asks for a minimum size in KB, pre-filled from AppConfig. Input that is not a number makes
	 * Integer.valueOf throw; the error is logged and no scan starts. A null key means only the
	 * size filter applies.
	 */
	private void scanForBooks() {
		LayoutInflater inflater = LayoutInflater.from(SelectFileAct.this);
		LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.shelf_scan, null);
		final EditText et = (EditText)layout.findViewById(R.id.sizeEt);
		et.setText(AppConfig.scanMinSizeKb+"");
		 new PopupMenuHelper.DialogBuilder(SelectFileAct.this)
			    .setCustomView(layout)
			    .setPositiveButton(getString(R.string.saomiao), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface p1, int p2) {
						try {
							AppConfig.scanMinSizeKb = Integer.valueOf(et.getText().toString());
							showCancelableProgressDialog(getString(R.string.scan_ebooks), AppConfig.currentFolder, true);	
							doSearchTask(null, AppConfig.scanMinSizeKb);
						} catch (Exception e) {
							AppConfig.logError(e);
						}
				}})
				.setNegativeButton(R.string.cancel, null)   
				.show();	
	}

	
	/**
	 * Deletes one folder or file. After a file is deleted, its cover images (base, _1 and _2 .png)
	 * are removed. For folder books or .cnpub files the whole parent folder is removed too.
	 * Returns true only on success; a failure on an external SD card without a saved grant
	 * triggers the grant request. Exceptions give false.
	 */
	public static boolean deleteSingeBook(Activity window, String fullname, boolean batch, Handler handler) {
		File f = new File(fullname);
		boolean okDel = false;
		try {
    		if (f.isDirectory()) {
	   			okDel = FileUtils2.deleteFolder(fullname);
	   			if (!okDel) {
					if (ifRequestGrantSD(window, fullname, batch, handler)) return okDel;					
				}
				return okDel;
   			
    		} else if (f.isFile()) {
    			okDel = FileUtils2.deleteFile(fullname);
    			if (!okDel) {
					if (ifRequestGrantSD(window, fullname, batch, handler)) return okDel;						
				}
    			if (okDel) {
    				String path = AppConfig.getCoverBasePath(fullname);
    				FileUtils2.deleteFile(path+".png");
    				FileUtils2.deleteFile(path+"_1.png");    				
    				FileUtils2.deleteFile(path+"_2.png");   
    				if (AppConfig.isFolderBook(fullname) || fullname.endsWith(".cnpub"))
    					FileUtils2.deleteFolder(FileUtils2.getParentPath(fullname));
    				return true;
    			}
    		}
    	} catch (Exception e) {
			AppConfig.logError(e);			
		}
		
		return false;
    	
	}

	/**
	 * Returns true when the path is on the external SD card on Lollipop or later and no tree URI
	 * is stored yet. Batch callers running off the main thread get a posted message instead of a
	 * dialog, and a null handler means no prompt at all.
	 */
	public static boolean ifRequestGrantSD(Activity act, String fullname, boolean batch, Handler handler) {
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP && SdCardAccess.isOnExtSdCard(fullname)
				&& SdCardAccess.getTreeUri() == null) {
			if (batch) {
				if (handler!=null) handler.sendEmptyMessage(GRAND_SD_PERMISSION);
			} else {
				requestGrantSD(act);
			}
			return true;
		}
		return false;
	}

	/**
	 * Non-null while the grant prompt is open, which prevents a second prompt and stops the delete
	 * loop. The dialog cannot be cancelled, so one of its two buttons always clears this field.
	 */
	public static PopupMenuHelper.DialogBuilder sd_grant_dlg;

	/**
	 * Request code that onActivityResult matches to handle the picked tree.
	 */
	public static final int EXT_SD_REQUEST = 20209;

	public static void requestGrantSD(final Activity act) {
		if (sd_grant_dlg!=null) return;
		ImageView banner = new ImageView(act);
		banner.setImageResource(R.drawable.sd_grant);

		sd_grant_dlg = new PopupMenuHelper.DialogBuilder(act);
		sd_grant_dlg
				.setTitle(R.string.sd_grant)
				.setCustomView(banner)
				.setCancelable(false)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface p1, int p2) {
						// Opens the system tree picker; the result returns to act.onActivityResult
						// with EXT_SD_REQUEST.
						Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
						act.startActivityForResult(intent, EXT_SD_REQUEST);
						sd_grant_dlg = null;
					}})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface p1, int p2) {
						sd_grant_dlg = null;
					}})
				.show();
	}
	 
    /**
     * Works on a clone so that adding "/" (when there are no favourites) and the trailing "..."
     * entry never changes the saved list. Entries for /sdcard and external SD paths get an HTML
     * label with free and total space. Clicks look up the plain path in list by index, so the
     * labels never affect navigation.
     */
    private void showQuickFolderList(View v) {
    	final ArrayList<String> list = (ArrayList<String>) AppConfig.getFavoriteFolders().clone();
    	if (list.size()==0) list.add("/");
    	list.add("...");
    			
    	String[] ss = list.toArray(new String[list.size()]);
    	try {
			for (int i = 0; i < ss.length; i++) {
				String s = ss[i];
				if (s.equals("/sdcard") || SdCardAccess.isExtSdCardPath(s)) {
					StatFs statFs = new StatFs(s);
					ss[i] = "#html#"+ s + 
							"<br><font color=\"#9e9e9e\"><small> (" + getString(R.string.free_storage) +": "+
							FileUtils2.formatSize(FileUtils2.getFreeSpace(statFs)) + " "+getString(R.string.total_storage) + ": " +
							FileUtils2.formatSize(FileUtils2.getTotalSpace(statFs))+")</small></font>";
				}
			}
		} catch (Exception e) {
			AppConfig.logError(e);
		}

    	new PopupMenuHelper(this, v, ss, new PopupMenuHelper.OnItemClickCallback() {
    		public void onClick(int which) {
				String s = list.get(which);
				// A "-" entry is ignored, and "..." opens the favourites editor instead of a
				// folder.
				if (s.equals("-")) return;
				if (s.startsWith("...")) {
					showFavFolderSelector();
					return;
				}

    			showFileList(s);
	    	}})
    			.showAsDropDown(-AppConfig.dip2px(30), AppConfig.dip2px(0));	    	    	 	    	   
    }
	 
	/**
	 * Lists every favourite ticked. OK removes the unticked ones from the end backwards, so the
	 * remaining indexes stay valid, and then saves. "+" picks a folder, adds it only if it is not
	 * there yet, and reopens this dialog.
	 */
	private void showFavFolderSelector() {
		boolean[] checked = new boolean[AppConfig.getFavoriteFolders().size()];
		CharSequence[] items = new CharSequence[checked.length];

		for (int i=0; i<AppConfig.getFavoriteFolders().size(); i++) {
			String s = AppConfig.getFavoriteFolders().get(i);
			items[i] = s;
			try {
				if (SdCardAccess.isExtSdCardPath(s))
					items[i] = Html.fromHtml("Ext-SdCard<font color=\"#9e9e9e\"><small> ("+s+")</small></font>");
			} catch (Exception e) {
				AppConfig.logError(e);
			}
		}

		for (int i=0; i<checked.length; i++) checked[i] = true;
		    	   
	  	String ts = getString(R.string.my_files_favorites_list);
	    // Prefixes the folders label unless the title already contains it.
	    if (!ts.contains(getString(R.string.Folders))) ts = "("+getString(R.string.Folders)+") "+ts;
		new PopupMenuHelper.DialogBuilder(SelectFileAct.this)
	        .setTitle(ts)
	        .setMultiChoiceItems(items, checked, new DialogInterface.OnMultiChoiceClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton, boolean isChecked) {
	                 	checked[whichButton] = isChecked;
	             }})    		    
	        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface p1, int p2) {
					for (int i=checked.length-1; i>=0; i--) {
						if (!checked[i]) AppConfig.getFavoriteFolders().remove(i);
					}					
					AppConfig.saveFavoriteFolders();
		    	}})    			   
	        .setNeutralButton("+  ", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface p1, int p2) {					 
					new MediaFolderDialog(SelectFileAct.this,
							"+ "+getString(R.string.my_files_favorites_list), AppConfig.currentFolder, new MediaFolderDialog.FolderSelectListener() {
						public void onGetFolder(String fullname) {
			    		   	 if (!AppConfig.getFavoriteFolders().contains(fullname)) {
					    		   	AppConfig.getFavoriteFolders().add(fullname);
					    		   	AppConfig.saveFavoriteFolders();
			    		   	 }	    		
			    		   	 showFavFolderSelector();		    		   	 
			    	   }}).show();
		   	}})  
	   .show();	 
	}

	/**
	 * The delete button shows only with a selection, and the add label carries the count, e.g. "
	 * (3)".
	 */
	private void showSelectCount() {
		deleteB.setVisibility(selectedFiles.size()==0? View.GONE : View.VISIBLE);
		addB.setText(getString(R.string.jiarushujia)+ (selectedFiles.size()==0? "" : " ("+selectedFiles.size()+")"));
	}

	/**
	 * Drops paths that no longer exist, then asks for a shelf name. It is pre-filled with the
	 * default shelf, and the side button opens a picker that writes into the field. A blank name
	 * uses the default shelf; any other name is registered as a shelf first.
	 */
	private void addFilesToShelf(final ArrayList<String> files) {
		for (int i=files.size()-1; i>=0; i--) {
			if (!FileUtils2.fileExists(files.get(i))) files.remove(i);
		}
		if (files.size()==0) return;

		View favV1 = LayoutInflater.from(this).inflate(R.layout.add_to_favorite2, null);
		final EditText edit = (EditText)(favV1.findViewById(R.id.favEt));
		edit.setSingleLine();
		edit.setText(AppConfig.defaultShelf);
		View fav_ImageView1 = favV1.findViewById(R.id.favIb);
		fav_ImageView1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				BookInfoDialog.showBookNamePicker(SelectFileAct.this, edit, null);
			}});

		new PopupMenuHelper.DialogBuilder(this)
				.setTitle(R.string.import_ebooks)
				.setCustomView(favV1)
				.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String title = edit.getText().toString().trim();
						try {
							if (title.equals("")) title = AppConfig.defaultShelf;
							else AppConfig.addShelfName(title);
							addBatchBooksToShelf(files, title);
							WB.notifyShelfListChanged();
						} catch (Exception e) {
							AppConfig.logError(e);
						}
					}

				})
				.setNegativeButton(R.string.cancel, null)
				.show();
	}

    /**
     * Runs the import on a worker thread. Non-book files are skipped, and the static chapter lists
     * are reset so ADD_EBOOK_FINISH sees only this run. Existing records move to the target shelf
     * only when their shelf differs, and missing ones are added. Every record found or created is
     * listed, even if unchanged.
     */
    protected void addBatchBooksToShelf(final ArrayList<String> files, final String favTitle) {
		for (int i=files.size()-1; i>=0; i--) {
			if (!FileUtils2.fileExists(files.get(i))) files.remove(i);
		}
		if (files.size()==0) return;

		// The progress dialog first shows the first path, and per-file messages then replace that
		// text.
		showCancelableProgressDialog(getString(R.string.import_ebooks2), files.get(0), true);
		new Thread() {
    		public void run() {   
    			ArrayList<String> books = new ArrayList<String>();
    			for (String fname: files) {
    				if (AppConfig.isBookFile(fname)) books.add(fname);
    			}
   			   
    		   	ChapterListDialog.chapterTitles = new ArrayList<String>();
    		  	ChapterListDialog.chapterList = new ArrayList<String>();
   			   	
    	    	int count = 0;
    	   		BookDatabase.beginBatch();
  	   		
		    	for (int i = 0; i < books.size(); i++) {
		    		// When the activity is finishing, the loop returns at once: no finish message
		    		// is sent and the open batch is committed.
		    		if (isFinishing()) {
		    			BookDatabase.commitBatch();
		    			return;
		    		}
		    		// On cancel the open batch is committed, and the finish message is posted only
		    		// if at least one book was collected.
		    		if (stopFileOperation) {
		    			BookDatabase.commitBatch();
		    			if (ChapterListDialog.chapterList.size() > 0) fileHandler.sendEmptyMessage(ADD_EBOOK_FINISH);
		       			return;
		       		}
		    		
		    		try {
		    			String filename = books.get(i);
		    			// Pending progress texts are dropped so the handler shows only the latest
		    			// one.
		    			fileHandler.removeMessages(FILE_MANAGER_FILENAME);
						fileHandler.sendMessage(fileHandler.obtainMessage(
								FILE_MANAGER_FILENAME, "["+(i+1)+"/"+books.size()+"] "+filename));	    			
		    			
		    			BookDatabase.BookRecord rec = BookDatabase.getBook(filename);		    			
		    			if (rec!=null) {
		    				//update exist record
		    				if (!rec.shelf.equals(favTitle)) {
		    					count++;
		    					rec.shelf = favTitle;
		    					BookDatabase.updateBook(rec);
		    				}
		    			} else {
		    				rec = BookDatabase.addBook(favTitle, filename, true);    
		    				if (rec!=null) count++;
		    			}
		    			// The batch is committed and reopened whenever count is a non-zero
		    			// multiple of 5, e.g. after the 5th and 10th changed books, so a crash
		    			// loses at most the open part.
		    			if (count>0 && (count % 5 == 0)) {
		    				BookDatabase.commitBatch();
		    				BookDatabase.beginBatch();
		    			}
		    			
		    			if (rec!=null) {
		    				ChapterListDialog.chapterTitles.add(rec.name);
		    				ChapterListDialog.chapterList.add(rec.filename);
		    			}
		    			
					} catch (OutOfMemoryError e) {
						AppConfig.logError(e);
						// Out-of-memory on one book is logged and the loop continues with the next
						// file.
						System.gc();    					
		    		} catch (Exception e) {
		    			AppConfig.log("**ERROR BOOK***(2) "+i+" "+books.get(i));
		    			AppConfig.logError(e);		    			
	    			} 
		    	} 
		    	// The final commit closes the batch left open by the loop.
		    	BookDatabase.commitBatch();
		    	  
		   	    fileHandler.sendEmptyMessage(ADD_EBOOK_FINISH);
    	}}.start();		
    }
}
