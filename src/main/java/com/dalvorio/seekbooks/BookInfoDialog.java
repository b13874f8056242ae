/*
 * Shows a full-screen editor for one book record. The constructor inflates the layout, and
 * onCreate sizes the window, then binds and fills the views from the record, the cover cache, the
 * reading stats and the per-book reading-state filter. Tags, shelf and cover are edited by typing
 * or through the static pickers and the cover dialogs, with coverChanged and the static
 * savedPosition carrying state between those steps. Pressing OK writes the fields back, renders
 * the cover frame to a PNG if it changed, saves the record, stores the filter choice and tells the
 * listener whether the shelf changed.
 */
package com.dalvorio.seekbooks;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalvorio.WB.WB;
import com.dalvorio.components.PopupMenuHelper.DialogBuilder;
import com.brirator.aaa.AppConfig;
import com.brirator.aaa.BookDatabase;
import com.brirator.aaa.FileUtils2;

import java.io.File;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class BookInfoDialog extends Dialog implements android.view.View.OnClickListener {
    /**
     * Called once OK has saved; the flag it receives is true for a new book or for a shelf
     * different from the one shown on open.
     */
    BookInfoSaveListener listener;
    /**
     * False means the dialog adds a book to favorites: the title says so, and the window-focus
     * handler scrolls to the shelf field.
     */
    boolean isEdit;
    BookDatabase.BookRecord bookInfo;
    Context context;
    View contentView;
    Button okButton,cancelButton, coverButton,deleteCoverButton,downloadCoverButton;
    EditText titleEditText,authorEditText,tagsEditText,descriptionEditText,coverEditText,favEditText;
    CheckBox favCheckBox;
    TextView titleView,coverTextView,filterTextView;
    /**
     * Shelf shown on open, falling back to AppConfig.chapterPrefs when the record's shelf is not
     * valid; compared on save to decide shelfChanged.
     */
    String originalShelf;
    View exitView;
    ImageView coverImage;
    ImageView tagsButton,favButton;
    FrameLayout coverLayout;
    ScrollView scrollView;
    Spinner filterSpinner;
    /**
     * Index into the filter spinner; 0 is the automatic entry and is kept only as the absence of a
     * preference key.
     */
    int filterIndex=0;
    /**
     * Per-file store of the filter index, keyed by the book's filename.
     */
    SharedPreferences filterPrefs;

    public interface BookInfoSaveListener {
        public void onSaveBookInfo(boolean shelfChanged);
    }

    public BookInfoDialog(Context context, BookInfoSaveListener onChangeChapter, boolean isEdit, BookDatabase.BookRecord b) {
        super(context, R.style.dialog_fullscreen);
        this.listener = onChangeChapter;
        this.isEdit = isEdit;
        this.bookInfo=b;

        this.context = getContext();
        LayoutInflater inflater = LayoutInflater.from(this.context);
        contentView = inflater.inflate(R.layout.shelf_book_info, null);
        setContentView(contentView);
    }
    
    /**
     * Walks the view tree and stretches every plain Button to its parent's height; CompoundButton
     * subclasses Button, so the second test leaves check boxes alone.
     */
    private void fillButtonHeights(View v) {
        if (v instanceof Button && !(v instanceof CompoundButton)) {
            v.getLayoutParams().height=ViewGroup.LayoutParams.MATCH_PARENT;
        } else if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++) {
                fillButtonHeights(group.getChildAt(i));
            }
        }
    }
    

    /**
     * Handles the delayed message queued by onWindowFocusChanged on the main thread: scrolls to
     * the bottom, bolds the favorites check box and moves focus into the shelf field.
     */
    Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            scrollView.pageScroll(View.FOCUS_DOWN);
            favCheckBox.getPaint().setFakeBoldText(true);
            favEditText.requestFocus();
        }
    };

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // The message is queued on every focus change, gained or lost, but only when adding; the
        // handler acts 50 ms later.
        if (!this.isEdit) {
            handler.sendEmptyMessageDelayed(0, 50);
        }
        super.onWindowFocusChanged(hasFocus);
    }
    
    /**
     * Rebuilds the category string for saving: shortens runs of newlines, ensures a trailing
     * newline and re-appends the position marker that setupTagsText removed. Example: text
     * "Fantasy" with savedPosition 12.5 gives "Fantasy\n#12.5#\n"; empty text gets no marker.
     */
    private String buildTagsText() {
    	String s=tagsEditText.getText().toString().replace("\n\n", "\n").replace("\n\n", "\n");
    	if (s.length()!=0 && !s.endsWith("\n")) s+="\n";
    	if (savedPosition!=-1 && s.length()>0) {
    		s+="#"+savedPosition+"#\n";
    	}
    	
    	return s;
    }

    /**
     * Extracts a reading position stored as a #number# line inside the tags; the marker must have
     * a newline before and after it, so one on the very first line is not found. Example:
     * "Fantasy\n#12.5#\n" matches "\n#12.5#\n", and dropping two characters from each end gives
     * 12.5. Returns -1 when nothing matches or the text between the hashes is not a number.
     */
    public static float parseBookmarkPosition(String tags) {
    	String pos=FileUtils2.getRegexMatch("\n#.*?#\n", tags);
    	if (pos.length()>0) {
    		try {
    			return Float.valueOf(pos.substring(2, pos.length()-2));
    		} catch (Exception e) {
			}
    	}
    	
    	return -1;
    }
    
    /**
     * Fills the reading-state spinner with the automatic entry followed by items 2 to 4 of the
     * shelf filter options, then restores this book's saved index; a stored value above 3 has no
     * matching item and falls back to 0.
     */
    private void setupFilter() {
    	filterTextView.setText(getContext().getString(R.string.shelf_reading_state_filter)+": ");
    	String[] items=new String[] {
    			getContext().getString(R.string.auto),
    			AppConfig.getStringArrayItem(R.array.shelf_filter_options, 2),
    			AppConfig.getStringArrayItem(R.array.shelf_filter_options, 3),
    			AppConfig.getStringArrayItem(R.array.shelf_filter_options, 4)
    	};
    	
    	ArrayAdapter<String> adapter=new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, items);
    	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	filterSpinner.setAdapter(adapter);
    	
    	filterPrefs=getContext().getSharedPreferences("state_filter", Context.MODE_PRIVATE);
    	if (filterPrefs.contains(bookInfo.filename)) filterIndex=filterPrefs.getInt(bookInfo.filename, 0);
    	if (filterIndex>3) filterIndex=0;
    	filterSpinner.setSelection(filterIndex);
    }
    
    /**
     * Looks up and wires every view, then fills them from bookInfo; it needs the content view set
     * by the constructor and is called from onCreate.
     */
    private void bindViews() {
    	okButton = (Button) contentView.findViewById(R.id.okB);
    	cancelButton = (Button) contentView.findViewById(R.id.cancelB);
    	okButton.setOnClickListener(this);
    	cancelButton.setOnClickListener(this);
    	titleView = (TextView) contentView.findViewById(R.id.titleB);
    	exitView = contentView.findViewById(R.id.exitB);
    	titleView.setText(isEdit ? context.getString(R.string.book_edit) : context.getString(R.string.add_to_favorites));
    	exitView.setVisibility(View.GONE);

    	scrollView=(ScrollView) contentView.findViewById(R.id.sv);
    	

    	coverButton= (Button) contentView.findViewById(R.id.coverButton);
    	downloadCoverButton= (Button) contentView.findViewById(R.id.downloadcover);
    	downloadCoverButton.setText("下载封面");
    	deleteCoverButton= (Button) contentView.findViewById(R.id.deleteButton);
    	coverTextView=(TextView) contentView.findViewById(R.id.coverTv);
    	filterTextView=(TextView) contentView.findViewById(R.id.filterTv);
    	coverLayout= (FrameLayout) contentView.findViewById(R.id.FrameLayout01);
    	coverImage=(ImageView) contentView.findViewById(R.id.coverImage);
    	
    	favCheckBox= (CheckBox) contentView.findViewById(R.id.favCb);
    	coverEditText=(EditText) contentView.findViewById(R.id.coverEt);
    	titleEditText=(EditText) contentView.findViewById(R.id.titleEt);
    	authorEditText=(EditText) contentView.findViewById(R.id.authorEt);
    	tagsEditText=(EditText) contentView.findViewById(R.id.tagsEt);
    	favEditText=(EditText) contentView.findViewById(R.id.favEt);
    	descriptionEditText=(EditText) contentView.findViewById(R.id.descriptionEt);
		tagsButton=(ImageView) contentView.findViewById(R.id.tagsIb);
		favButton=(ImageView) contentView.findViewById(R.id.favIb);
    	filterSpinner=(Spinner) contentView.findViewById(R.id.filterSp);
		
		coverButton.setOnClickListener(this);
		downloadCoverButton.setOnClickListener(this);
		deleteCoverButton.setOnClickListener(this);
		tagsButton.setOnClickListener(this);
		favButton.setOnClickListener(this);
    	
		// The delete button is offered only when the cached cover PNG written by saveCover exists.
		if (!FileUtils2.fileExists(AppConfig.getBookCachePath(bookInfo.filename)+"_3.png")) {
			deleteCoverButton.setVisibility(View.GONE);
		}
		
		//finish shelf checkbox
		boolean isTxt=AppConfig.isTxtFile(bookInfo.filename);
		final CheckBox finishCB=(CheckBox) contentView.findViewById(R.id.finishCb);
		if (isTxt) {
			finishCB.setChecked(AppConfig.getFinishedBooks().contains(bookInfo.filename));
			finishCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					WB.notifyCurrentShelfChanged();
					if (isChecked) {
						AppConfig.addFinishedBook(bookInfo.filename);
						FileUtils2.showToast(getContext(), AppConfig.translate("已标记为完本书籍"));
					} else {
						AppConfig.removeFinishedBook(bookInfo.filename);
					}
				}
			});
		} else {
			finishCB.setVisibility(View.GONE);
		}
		
    	// The file label starts as the raw path and is replaced only when the file exists: name
    	// and date for TXT, otherwise path, date and size.
    	CharSequence fileText=bookInfo.filename;
    	File file=new File(bookInfo.filename);
		if (file.exists()) {
			if (isTxt) {
				fileText=FileUtils2.getFileName(bookInfo.filename)+" ("+FileUtils2.formatDate(file.lastModified())+")";
			} else {
				fileText=context.getString(R.string.filename)+": "+fileText+" ("+FileUtils2.formatDate(file.lastModified())+"  "+ Formatter.formatFileSize(getContext(), file.length())+")";
			}
				
			BookDatabase.DayStat s=BookDatabase.getDayStat(bookInfo.filename);
			String readHistory=BookDatabase.getReadDates(bookInfo.filename, s);
			if (readHistory!=null) readHistory="<b>阅读日期: </b><br>"+readHistory;
			else readHistory="";
			
			// Reading stats are prepended as HTML only when both time and word count are positive.
			// Speed is in words per minute, and readTime is in milliseconds: 600000 ms and 5000
			// words give 10 minutes and a speed of 500.
			if (s.readTime>0 && s.readWords>0) {
				try {
					String time=FileUtils2.formatDuration(s.readTime);
					float minutes=s.readTime/60.00f/1000;
					String speed=minutes>0 ? "" + new DecimalFormat("0").format(s.readWords/minutes) : "0";
					String bookSpeed="<b>" + getContext().getString(R.string.read_hour)+":</b> "+time+"<br>"+
							"<b>" + getContext().getString(R.string.read_speed)+": </b>"+speed +
							getContext().getString(R.string.read_speed2)+"<br>"+readHistory;
						fileText=Html.fromHtml(bookSpeed+fileText.toString());
				} catch (Exception e) {
					AppConfig.logError(e);
				}
			}
		}
		((TextView) contentView.findViewById(R.id.filenameTv)).setText(fileText);

		loadCover();
		titleEditText.setText(bookInfo.name);
		authorEditText.setText(bookInfo.author);
		descriptionEditText.setText(bookInfo.description);
		setupTagsText();
		// The shelf check box always starts checked, so pressing OK without touching it keeps the
		// book on the shelf named in favEditText.
		favCheckBox.setChecked(true);
		favEditText.setEnabled(true);
		
		originalShelf=BookDatabase.isShelfValid(bookInfo) ? bookInfo.shelf : AppConfig.chapterPrefs;
		favEditText.setText(originalShelf);
		
		// Added after loadCover has filled coverEditText, so the initial text does not count as a
		// change; later typing is mirrored onto the cover overlay and makes OK render the frame to
		// PNG.
		coverEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				coverTextView.setText(coverEditText.getText());
				coverChanged=true;
				coverTextView.setClickable(false);
			}
		});
		
		// Tapping the overlay opens the cover in the gallery only when a cover file exists; cover
		// edits turn this off by making the view non-clickable.
		if (FileUtils2.fileExists(AppConfig.getBookCoverFile(bookInfo.filename))) {
			coverTextView.setOnClickListener(this);
		}
		
		setupFilter();
		
		AppConfig.applyLayoutSpacing((ViewGroup) contentView.findViewById(R.id.base),AppConfig.dip2px(AppConfig.largeScreen ? 3 : 2));
    }

    /**
     * Set by cover typing, a download or an image pick, and cleared by deleting the cached cover;
     * OK calls saveCover only when it is true.
     */
    boolean coverChanged=false;
    /**
     * Snapshots the cover frame, meaning the image plus the overlaid title, into a PNG in the
     * book's cache path and points bookInfo.cover at it. A failure is logged and leaves
     * bookInfo.cover unchanged; the stream is closed either way.
     */
    private void saveCover() {
    	OutputStream os = null;
    	try {
    		View cover=coverLayout;
    		cover.setDrawingCacheEnabled(true);
    		// The cache is copied before it is disabled, because disabling releases the cached
    		// bitmap.
    		Bitmap bitmap=Bitmap.createBitmap(cover.getDrawingCache());
    		cover.setDrawingCacheEnabled(false);

			String coverFile=AppConfig.getBookCachePath(bookInfo.filename)+"_3.png";
			os = FileUtils2.openOutputStream(coverFile);  
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);  
			os.flush(); 	
			
			bookInfo.cover=coverFile;
			AppConfig.updateCoverCache(coverFile);
		} catch (Exception e) {
			AppConfig.logError(e);
		} finally {
			try {
				if (os!=null) os.close();
			} catch (Exception e) {
				AppConfig.logError(e);
			} 
		}
    }
    
    
	/**
	 * Shared by all picker calls; reset on each show and set by the list click, so OK with no row
	 * chosen changes nothing.
	 */
	private static int selectedIndex=-1;
	/**
	 * Offers the saved shelf names; on OK with a choice it writes the name into e and checks c,
	 * and either may be null.
	 */
	public static void showBookNamePicker  (Context context, final EditText e, final CheckBox c) {
		final String[] names=AppConfig.getShelfNames().toArray(new String[AppConfig.getShelfNames().size()]);
		selectedIndex=-1;
		new DialogBuilder(context).setTitle("书架名").setSingleChoiceItems(names, -1, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				selectedIndex=which;
			}
		}).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				if (selectedIndex!=-1) {
					if (e!=null) {
						e.setText(names[selectedIndex]);
						e.setEnabled(true);
					}
					if (c!=null) {
						c.setChecked(true);
					}
				}
			}
		}).setNegativeButton(R.string.cancel, null).show();
	}
	
	
	public interface TagsSaveListener {
		public void save(String tags);
	}
	/**
	 * Lists category types sorted by name, ignoring case, and pre-ticks those that appear as whole
	 * lines of editorTags; returns the ticked names one per line. Example: editorTags
	 * "Fantasy\nSci-Fi\n" ticks Sci-Fi through "\nSci-Fi\n" but does not tick a type named Fi.
	 * Other lines, such as a position marker, are not carried into the result.
	 */
	public static void showTagsPicker(Context context, final String editorTags, final TagsSaveListener listener) {		
		ArrayList<BookDatabase.BookType> types = BookDatabase.getTypeList("category", true);
		Collections.sort(types, new Comparator<Object>() {
			public int compare(Object arg0, Object arg1) {
				BookDatabase.BookType o1=(BookDatabase.BookType) arg0;
				BookDatabase.BookType o2=(BookDatabase.BookType)arg1;
				return (o1.name.compareToIgnoreCase(o2.name));
			}
		});

		if (types.size()>0) {
			final String[] names=new String[types.size()];
			final boolean[] checked=new boolean[types.size()];
			for (int i=0; i<types.size(); i++) {
				String type=types.get(i).name;
				names[i]=type;
				checked[i]=editorTags.startsWith(type+"\n") || editorTags.indexOf("\n"+type+"\n")!=-1;
			}
			
			new DialogBuilder(context).setTitle(context.getString(R.string.book_tags)).setMultiChoiceItems(names, checked, new DialogInterface.OnMultiChoiceClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which, boolean isChecked) {
					checked[which]=isChecked;
				}
			}).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	String s="";
	            	for (int i = 0; i < checked.length; i++) {
	            		if (checked[i]) s+=names[i]+"\n";
	            	}
	            	if (listener!=null) listener.save(s);
	            }
	        }).setNegativeButton(R.string.cancel, null).show();
		} else {
			// With no types defined, an alert is shown instead of an empty list.
			FileUtils2.showAlert(context, context.getString(R.string.error), context.getString(R.string.no_tags_type));			
		}
	}
    

	/**
	 * Position marker taken out of the tags while the dialog is open and appended again by
	 * buildTagsText; -1 means there is none.
	 */
	private static float savedPosition=-1;
	/**
	 * Shows the tags without the position marker. Example: for "Fantasy\n#12.5#\n", pos is
	 * "\n#12.5#\n" at index 7 and i2 is 15; keeping the text before 7 plus the text from 14 leaves
	 * "Fantasy\n", so the marker's last newline stays as the line end.
	 */
	private void setupTagsText() {
		String tags=bookInfo.category;
		savedPosition=parseBookmarkPosition(tags);
		if (savedPosition!=-1) {
			String pos=FileUtils2.getRegexMatch("\n#.*?#\n", tags);
			int i1=tags.indexOf(pos);
			int i2=pos.length()+i1;
			tags=tags.substring(0, i1)+tags.substring(i2-1);
		}
		
		tagsEditText.setText(tags);
	}
	
	/**
	 * A cover path starting with "/" is loaded as a file, and any other non-empty value is parsed
	 * as a drawable resource id. Only a file with a positive intrinsic height counts as a real
	 * cover; otherwise the title is shown in bold over whatever drawable was found.
	 */
	private void loadCover() {
		String cover=AppConfig.getCoverPath(bookInfo.filename);
		boolean hasCover=false;
		Drawable d=null;
		try {
			if (cover.startsWith("/")) {
				d=AppConfig.getFileDrawable(new File(cover), 1, 0);
			} else if (cover.length()>0) {
				d=getContext().getResources().getDrawable(Integer.valueOf(cover));
			}
		} catch (Exception e) {
			AppConfig.logError(e);
		}
		
		if (cover.startsWith("/") && d!=null && d.getIntrinsicHeight()>0) {
			hasCover=true;
		}
		if (!hasCover) {
			coverTextView.getPaint().setFakeBoldText(true);
			coverEditText.setText(bookInfo.name);
			coverTextView.setText(bookInfo.name);
		} else {
			coverEditText.setText("");
			coverTextView.setText("");
		}
		if (d!=null) {
			coverImage.setBackgroundDrawable(d);
		}
	}

	@Override
	public void onClick(View v) {
		// OK: the book is new when the database has no record for this filename, and saving a new
		// book always counts as a shelf change.
		if (v==okButton) {
			boolean addBook=false;
			if (BookDatabase.getBook(bookInfo.filename)==null) addBook=true;

			bookInfo.author=authorEditText.getText().toString();
			bookInfo.description=descriptionEditText.getText().toString();
			bookInfo.category=buildTagsText();
			String fav=favEditText.getText().toString();
			// Unchecked means no shelf, and checked with an empty field uses default_fav; an
			// invalid result is replaced by AppConfig.chapterPrefs below.
			bookInfo.shelf=favCheckBox.isChecked() ? (fav.equals("") ? "default_fav" : fav): "";
			
			// Runs before saveBook, so a new cover path in bookInfo.cover is stored with the
			// record.
			if (coverChanged) {
				saveCover();
			}

			if (!BookDatabase.isShelfValid(bookInfo)) {
				bookInfo.shelf=AppConfig.chapterPrefs;
			}
			// The stored name keeps the prefix taken from the old full name; after saving, name in
			// memory holds the bare typed title again.
			bookInfo.name=BookDatabase.getTitlePrefix(bookInfo.fullName)+titleEditText.getText().toString();
			bookInfo.fullName=bookInfo.name;
			
			BookDatabase.saveBook(bookInfo);
			bookInfo.name=titleEditText.getText().toString();
			
			// Index 0 removes the stored filter instead of storing 0.
			filterIndex=filterSpinner.getSelectedItemPosition();
			if (filterIndex==0) {
				if (filterPrefs.contains(bookInfo.filename)) filterPrefs.edit().remove(bookInfo.filename).commit();
			} else {
				filterPrefs.edit().putInt(bookInfo.filename, filterIndex).commit();
			}
			//change shelf
			boolean shelfChanged=addBook || !bookInfo.shelf.equals(originalShelf);

			if (shelfChanged) {
				AppConfig.updateShelf(bookInfo.shelf);
				WB.notifyShelfListChanged();
			}

			listener.onSaveBookInfo(shelfChanged);
			cancel();
		}

		if (v==cancelButton) {
			cancel();
		}

		// Deleting the cached PNG and reloading shows the cover from AppConfig.getCoverPath again;
		// clearing coverChanged drops any unsaved cover edit.
		if (v == deleteCoverButton) {
			deleteCoverButton.setVisibility(View.GONE);
			String coverFile=AppConfig.getBookCachePath(bookInfo.filename)+"_3.png";
			if (FileUtils2.fileExists(coverFile)) {
				FileUtils2.deleteFile(coverFile);
			}
			loadCover();
			coverChanged=false;
		}
		
		// The search text is the name and author, with underscores and hyphens turned into spaces
		// and format tags removed: "My_Book(TXT)" by "Jane-Doe" becomes "My Book Jane Doe". The
		// dialog is given the cached PNG path as its target.
		if (v == downloadCoverButton) {
			String title=bookInfo.name+" "+bookInfo.author;
			title=title.replace('_', ' ');
			title=title.replace('-', ' ');
			title=title.replace("(TXT)", "");
			title=title.replace("(HTM)", "");
			title=title.replace("(HTML)", "");
			title=title.replace("(PDF)", "");
			title=title.trim();
			new CoverDownloadDialog(getContext(), new CoverDownloadDialog.ImageFileListener() {
				@Override
				public void onGetImageFile(String filePath, Drawable d) {
					if (d==null) return;
					
					coverImage.setBackgroundDrawable(d);
					coverTextView.setClickable(false);
					coverChanged=true;
					deleteCoverButton.setVisibility(View.VISIBLE);
				}
			}, AppConfig.getBookCachePath(bookInfo.filename)+"_3.png",title,0,true).show();
		}
		
		// The browsed folder is remembered even when the user picks nothing.
		if (v == coverButton) {
			new ImageBrowserDialog(context, new ImageBrowserDialog.OnImageFileListener() {
				public void onGetImageFile(String fileName, String path) {
					AppConfig.lastImagePath=path;
					if (fileName==null) return;
					coverTextView.setClickable(false);
					Drawable d=AppConfig.getImageDrawable(AppConfig.getImageFolder(false), fileName, 0, 0);
					if (d!=null) {
						coverImage.setBackgroundDrawable(d);
						coverChanged=true;
						deleteCoverButton.setVisibility(View.VISIBLE);
					}
				}
			}, AppConfig.getImageFolder(true), false, AppConfig.lastImagePath, 1, AppConfig.dip2px(45), AppConfig.dip2px(55), AppConfig.getAppContext().getString(R.string.book_cover), null).show();	
		}

		if (v==tagsButton) {
			showTagsPicker(context, buildTagsText(), new TagsSaveListener() {
				@Override
				public void save(String tags) {
					tagsEditText.setText(tags);
				}
			});
		}
		
		if (v==favButton) {
			showBookNamePicker(getContext(), favEditText, favCheckBox);
		}
		
		// Opens the stored cover full-screen, started from the reader activity if one exists and
		// otherwise from the main one; nothing happens when neither exists.
		if (v==coverTextView) {
			Intent intent=new Intent(context, PicGalleryShow.class);
			intent.putExtra("imageFile", AppConfig.getBookCoverFile(bookInfo.filename));
			intent.putExtra("singPicOnly", true);
			Activity activity=ActivityTxt.instance!=null ? ActivityTxt.instance : ActivityMain.instance;
			if (activity!=null) activity.startActivity(intent);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppConfig.setWindowSize(getWindow(), 0.75f,true);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		bindViews();
		AppConfig.applyViewStyle(contentView);
		if (AppConfig.isDarkTheme()) {
			contentView.findViewById(R.id.topLay).setBackgroundColor(0xFF616161);
			fillButtonHeights(contentView);
		}
		
    	coverTextView.setTextColor(Color.BLACK);
    	coverTextView.setShadowLayer(5, 0, 0, Color.WHITE);
	}
}
