/*
 * Shows a list of images one page at a time in a swipeable pager, with a thumbnail strip and a top
 * bar that fade in and out. The images come from one of three places: entries of an archive opened
 * through ArchiveReader (each entry is pulled into a cache file before it is decoded), image files
 * in a folder, or names supplied by a BookBase loader. onCreate builds imageFiles through
 * loadImageList, then initView wires the views and setupPager picks the start page. Pages are
 * filled by loadPageImage and thumbnails by GalleryAdapter and loadThumbnail; archive entries not
 * yet on disk go to queueImageLoad, whose single loader thread posts decoded drawables back
 * through imageHandler. drawableCache, loadingFile, currentIndex and currentImage are shared
 * between the main thread and the worker threads, and onPause saves the reading position that
 * loadImageList restores.
 */
package com.dalvorio.seekbooks;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dalvorio.components.ArchiveReader;
import com.dalvorio.components.BatteryTextView;
import com.dalvorio.components.MyViewPager;
import com.dalvorio.components.PopupMenuHelper;
import com.dalvorio.components.RarArchive;
import com.dalvorio.components.comicview.ComicView;
import com.dalvorio.components.comicview.gesture.TapListener;
import com.brirator.aaa.AppConfig;
import com.github.junrar.rarfile.FileHeader;
import com.brirator.aaa.BookBase;
import com.brirator.aaa.FileUtils2;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Activity that owns every view and all image loading for one viewing session; it is also the lock
 * that guards loadQueue and loaderThread.
 */
public class PicGalleryShow extends BaseActivity implements View.OnClickListener{
	FrameLayout rootLayout;
	View shareButton, optionButton, dayNightButton, playButton, backButton;
	
	private TextView statusLeftView, statusLeft2View, statusRightView, statusMiddleView;
	View topLayout, statusLayout;
	TextView titleView;
	MyViewPager pager;
	Gallery gallery;
	ProgressBar loadingBar;
	/**
	 * loadingFile holds the entry the loader thread is working on, or null when it is idle; the
	 * page and thumbnail paths skip decoding that file while it is set. bookPath is set only when
	 * a whole archive was opened, and a non-null bookPath is what isBookMode tests.
	 */
	private String loadingFile, bookPath;
	/**
	 * Null when currentImage is not an archive, and also in loader mode, where loadImageList never
	 * opens one.
	 */
	private ArchiveReader archive;
	/**
	 * When set, loadImageList takes its list from this loader and decoding goes through its
	 * getImageDrawable.
	 */
	BookBase imageLoader;
	/**
	 * Ordered list of entry paths inside the archive, file paths in the folder, or names from the
	 * loader; every position index in this class refers to it.
	 */
	ArrayList<String> imageFiles;
	String currentImage;
	/**
	 * singleImageMode limits the list to currentImage. galleryVisible becomes true the first time
	 * showGallery runs and is never cleared, so the gallery adapter is built only once.
	 */
	boolean singleImageMode,galleryVisible;
	private ProgressDialog progressDialog;
	long lastInteractionTime;
	/**
	 * Once set by clearGallery it is never reset: the adapter then reports zero items and
	 * thumbnail results are dropped.
	 */
	private boolean galleryCleared;
	Timer slideshowTimer;
	/**
	 * Pending loads, guarded by the activity lock. The head is processed next, and a request stays
	 * in the list until it has been processed.
	 */
	private ArrayList<LoadRequest> loadQueue;
	private Thread loaderThread;
	/**
	 * Runs on the main thread so worker threads and the slideshow timer can post UI work. 0 fades
	 * the controls out (over 5 s in book mode, 3 s otherwise), 1 advances the slideshow with
	 * wrap-around, 3 and 2 show and hide the spinner, 4 drops the gallery, and 10 and 11 show
	 * (with msg.obj as text) and dismiss the progress dialog.
	 */
	Handler uiHandler= new Handler(Looper.getMainLooper()){ 
    	@Override 
    	public void handleMessage(Message msg) { 
    		if (msg.what == 0){
    			hideControls(isBookMode() ? 5000: 3000);
    		}  	   
    		if (msg.what == 1)  showNextImage(true);
    		if (msg.what == 2) setLoading(false);
    		if (msg.what == 3) setLoading(true);
    		if (msg.what == 4) {
    			// Only the first low-memory request rebuilds the gallery; later ones would only
    			// repeat the garbage collection.
    			if (!galleryCleared) {
    				clearGallery();
    				System.gc();
    			}
   		}
    		
    		if (msg.what == 10) showProgress(true, (String)msg.obj);
    		if (msg.what == 11) showProgress(false, null);
    		
    	} 
    };
    
    private boolean backKeyPressed = false;
    
    /**
     * Set in onCreate and cleared in onDestroy; the option dialog's listeners call back through
     * it.
     */
    public static PicGalleryShow instance; 
    // thumbnails are cached under the file name with an "s" suffix
    public HashMap<String, Drawable> drawableCache = new HashMap<String, Drawable>() {
    	// Every access method locks the map, so the loader threads and the main thread can share
    	// it. A containsKey followed by a get is still two separate locked calls.
    	@Override public synchronized Drawable get(Object key) { return super.get(key); }
    	@Override public synchronized Drawable put(String key, Drawable value) { return super.put(key, value); }
    	@Override public synchronized Drawable remove(Object key) { return super.remove(key); }
    	@Override public synchronized boolean containsKey(Object key) { return super.containsKey(key); }
    	@Override public synchronized void clear() { super.clear(); }
    };
	/**
	 * Delivers decoded images on the main thread: what 0 goes to a page view, what 1 to a
	 * thumbnail. The tag check stops a view that has since been rebound to another file from
	 * getting a stale image.
	 */
	Handler imageHandler = new Handler(Looper.getMainLooper()){ 
    	@Override 
    	public void handleMessage(Message msg) {
    		LoadRequest r = (LoadRequest)msg.obj;
    		if (msg.what == 0) 
    			if (r.pageView != null && r.fileName.equals(r.pageView.getTag())) {
    				r.pageView.setImageDrawable(r.image);
    				r.pageView.postInvalidate();
    			}
    		if (msg.what == 1) 
    			if (r.thumbView != null && 
    					r.fileName.equals(r.thumbView.getTag()) && 
    					!isGalleryUnavailable()) {
    				r.thumbView.setImageDrawable(r.image);
    				r.thumbView.postInvalidate();
    			}
    		AppConfig.trace(r.toString());
    	} 
    };	
	
    /**
     * A load job. Either view may be null, and when both are null the job only prefetches the
     * entry to disk; image is filled in by the loader before the job is posted.
     */
    class LoadRequest{
    	ImageView thumbView;
    	ComicView pageView;
    	Drawable image;
    	String fileName;
    	public LoadRequest(ImageView thumbView, ComicView pageView, Drawable image,
				String fileName) {
			super();
			this.thumbView = thumbView;
			this.pageView = pageView;
			this.image = image;
			this.fileName = fileName;
		}    	
    }
    
	/**
	 * Supplies the thumbnail strip. It reuses ImageViews and decodes thumbnails that are missing
	 * from drawableCache.
	 */
	public class GalleryAdapter extends BaseAdapter {
	    private Context context;
	    int backgroundRes;
	    
	    public GalleryAdapter(Context c) {
	    	super();
	    	context = c;

	    	// Uses the first attribute of the Gallery styleable as each thumbnail's background and
	    	// recycles the TypedArray at once.
	    	TypedArray a = obtainStyledAttributes(R.styleable.Gallery);
	    	backgroundRes = a.getResourceId(0, 0);
	    	a.recycle();
	    }
		
	    public int getCount() {
	    	// Reporting zero after clearGallery empties the strip without touching imageFiles.
	    	return galleryCleared ? 0 : imageFiles.size();  
	    }
	    
	    public Object getItem(int position) {
	        return position;
	    }
	    
	    public long getItemId(int position) {
	        return position;
	    }
	    
	    public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView = null;
			try {
	    	if (convertView == null)  {
	            imageView = new ImageView(context);
	    	}else imageView = (ImageView)convertView;
	    	
	    	imageView.setScaleType(isBookMode() ? ImageView.ScaleType.FIT_XY:ImageView.ScaleType.CENTER_INSIDE);
	    	
	    	// In book mode the thumbnail width follows the page's aspect ratio plus 16. With
	    	// thumbHeight 240 and a 1000x1500 page the integer math gives 240*1000/1500 = 160,
	    	// plus 16 = 176 dip. Other modes use a fixed 80.
	    	float width = isBookMode() ? thumbHeight * getDisplayWidth() / getDisplayHeight() + 16:80;
	    	imageView.setLayoutParams(new Gallery.LayoutParams(AppConfig.dip2px(width), ViewGroup.LayoutParams.MATCH_PARENT));
		    imageView.setBackgroundResource(backgroundRes);
	    	
	    	String fileName = imageFiles.get(position);
	    	// The tag is what imageHandler compares against before it sets an image that arrives
	    	// later.
	    	imageView.setTag(fileName);
	    	Drawable myImage = null;
	    	// Prefers the small thumbnail ("s" key) and falls back to the full page image if only
	    	// that is cached.
	    	if (drawableCache.containsKey(fileName + "s")) myImage = drawableCache.get(fileName + "s");
	    	else
	    		if (drawableCache.containsKey(fileName)) myImage = drawableCache.get(fileName);
	    	
	    	// A drawable with no intrinsic width counts as missing and is decoded again.
	    	if (myImage != null && myImage.getIntrinsicWidth() > 0) {
		    	imageView.setImageDrawable(myImage);
	    	}else{	    		
		    	loadThumbnail(imageView, position);
	    	}

			} catch (OutOfMemoryError e) {
				// Out of memory empties the cache so the next views can decode; the view is still
				// returned, without an image.
				clearImageCache();
				AppConfig.error(e);
			} catch (Exception e){
				AppConfig.error(e);
			}
	    	
	    	if (imageView == null)
				return  new ImageView(context);
			else
				return imageView;
		}
    }
	
	/**
	 * Fills imageFiles from one of three sources: the loader, an archive (whole or one folder of
	 * it), or the image files in currentImage's folder.
	 */
	private void loadImageList () {
        if (imageLoader == null) {
        	// If no reader is returned, currentImage is treated as a plain image file.
        	archive = ArchiveReader.openArchive(currentImage);
        	imageFiles = new ArrayList<String>();
        	String folder = null;
        	ArrayList<String> zipImgs = null;
        	int pos = -1;
        	if (archive != null) {
            	// A "?" separates the archive path from an inner path; pos stays -1 only when the
            	// whole archive was opened, which later switches on book mode.
            	pos = currentImage.indexOf("?");
            	folder = pos == -1? "" : currentImage.substring(pos + 1);
        		folder = FileUtils2.getFolder(folder);
            	if (pos==-1) zipImgs = archive.listEntries();
            	else 
            		zipImgs = archive.listDirectory(folder);
        	}else {
        		// In a plain folder the neighbouring image files are listed, unless single image
        		// mode is on; pos 0 skips the resume step.
        		if (!singleImageMode) zipImgs = FileUtils2.listFiles(FileUtils2.getFolder(currentImage), false, true, true, false);
        		pos = 0;
        	}
        
	        if (zipImgs != null) sortFiles(zipImgs);
	        if (singleImageMode) imageFiles.add(currentImage);
	        else if (zipImgs != null&&zipImgs.size() > 0)
	        	for (String s:zipImgs) {
	        		if (AppConfig.isImageExtension(FileUtils2.getExtension(s)))
	        			if (archive == null || !FileUtils2.getBaseName(s).startsWith(".")) {
	        				imageFiles.add(s);
	        			}
	        	}
	        
	        // the whole archive was opened, so resume from the saved page
	        if (pos == -1) {
		        bookPath = currentImage;
		        // Resumes at the page saved by onPause, or at the first entry. An archive with no
		        // images throws here, and onCreate's catch then finishes the activity.
		        currentImage = getSharedPreferences("cbz_progress", Context.MODE_PRIVATE).getString(bookPath, imageFiles.get(0));
		        // If the resume page is not on disk yet, a progress dialog stays up until the
		        // loader posts message 11.
		        if (!FileUtils2.fileExists(archive.readEntry(currentImage, true, false))) 
		            showProgress(true, getString(R.string.loading) + "..." + "      ");
	     
		        AppConfig.updateRecentBook(bookPath, true);
		        AppConfig.lastBookFile = bookPath;
	        }
        }else{
        	// For this book type every "-0" is collapsed repeatedly, e.g. "p-007" becomes "p-07"
        	// and then "p-7".
        	if (AppConfig.getBookType() == 8) {
        		while (currentImage.contains("-0"))
        			currentImage = currentImage.replace("-0", "-");
        	}
            imageFiles = imageLoader.getImageList();        
        }
	}
	
	/**
	 * Zone 0 toggles the controls; zones 1 to 4 run the action configured for that zone.
	 */
	private void onTouchTap(MotionEvent e) {
        int tap = AppConfig.getTapZone(e, false);
        
        switch (tap) {
        case 0 :
            toggleControls();
            break;
        case 1:
            handleTapAction(1);
            break;
        case 2:
            handleTapAction(2);
            break;
        case 3:
            handleTapAction(3);
            break;
        case 4:
            handleTapAction(4);
            break;
        }
    }
    
	void handleTapAction(int id) {
        switch (id) {
        case 1:
        	handleTapZone(AppConfig.tapAction1);
            break;
        case 2:
        	handleTapZone(AppConfig.tapAction2);
            break;
        case 3:
        	handleTapZone(AppConfig.tapAction3);
            break;
        case 4:
        	handleTapZone(AppConfig.tapAction4);
            break;
        }
    }

    /**
     * Action 0 pages back and 1 pages forward, both without wrapping; other values do nothing.
     */
    void handleTapZone(int zone) {
        switch (zone) {
        case 0:
        	showPreviousImage(false);
            break;
        case 1:
        	showNextImage(false);
            break;
        }
    }
    
    /**
     * Called from the main thread and the thumbnail threads, so it holds the activity lock. The
     * requested entry is moved to or added at the head of the queue, the next entry is queued at
     * the tail as a prefetch if it is not on disk, and a loader thread is started only when none
     * is alive.
     */
    private synchronized void queueImageLoad(ImageView thumbView, ComicView pageView, int pos) {
    	String imgPath = imageFiles.get(pos);
    	
    	if (loadQueue == null) loadQueue = new ArrayList<LoadRequest>();
    	
    	if (!bumpQueuedRequest(thumbView, pageView, imgPath))
    		loadQueue.add(0, new LoadRequest(thumbView, pageView, null, imgPath));
    
    	if (pos + 1 < imageFiles.size()) {
    		String entryPath = imageFiles.get(pos + 1);
    		if (!FileUtils2.fileExists(archive.readEntry(entryPath, true, false)))
    			loadQueue.add(new LoadRequest(null, null, null, entryPath));
    	}
    	
    	// Keeps at most one loader thread; a running one will reach the new head on its next pass.
    	if (loaderThread != null && loaderThread.isAlive()) return;
    	if (loadQueue.size() == 0) return;
    	
    	loaderThread = new Thread() {
			@Override
			public void run() {				
				processLoadQueue();
			}
    	};
    	loaderThread.start();
    	// The spinner is hidden again by message 2 once the queue drains.
    	uiHandler.sendEmptyMessage(3);
    }
    
    /**
     * Loader thread loop. It takes the head without removing it, makes sure the entry is on disk
     * (extracting the whole RAR if needed), decodes a thumbnail and/or page image, caches it,
     * posts it, and only then removes the request.
     */
    private void processLoadQueue() {
    	while (true) {
    		// Leaves when another file is already marked as loading, or when the activity is
    		// closing.
    		if (loadingFile != null) return;
    		if (isFinishing()) return;
    		
    		LoadRequest request;
    		synchronized (this) {
    			// loaderThread is cleared under the same lock that queueImageLoad holds, so a
    			// request added after this check starts a new thread.
    			if (loadQueue.size() == 0) {
    				loaderThread = null;
    				break;
    			}
    			request = loadQueue.get(0);
    		}
    		String entryPath = request.fileName;
    		loadingFile = entryPath;
    		
    		try {
    			String imgFile = archive.readEntry(entryPath, true, false);
    			// The first lookup gives a path that exists only if the entry was already cached.
    			// needFullExtract is reset before the second readEntry call so that a true value
    			// afterwards comes from that call, in which case everything is extracted and the
    			// path looked up again.
    			if (!FileUtils2.fileExists(imgFile)) {
    				AppConfig.needFullExtract = false;
    				imgFile = archive.readEntry(request.fileName, false, false);
    				if (AppConfig.needFullExtract) {
    					extractArchive(archive);
    					imgFile = archive.readEntry(request.fileName, true, false);
    				}
    			}
    			
    			if (FileUtils2.fileExists(imgFile)) {
    				if (request.thumbView != null) {
    					Drawable image = AppConfig.decodeImageFile(new File(imgFile), 1, 1);
    					// A failed decode deletes the bad file and clears its cache keys, so a
    					// later request extracts it again.
    					if (discardInvalid(image, imgFile, request.fileName)) {
		                    drawableCache.put(request.fileName + "s", image);
		                    request.image = image;
		                    imageHandler.sendMessage(imageHandler.obtainMessage(1, request));
		                }
    				}
    				
    				if (request.pageView != null) {
    					Drawable image = loadScaledDrawable(imgFile);
    	                if (discardInvalid(image, imgFile, request.fileName)) {
    	                    drawableCache.put(request.fileName, image);
    	                    request.image = image;
    	                    imageHandler.sendMessage(imageHandler.obtainMessage(0, request));
    	                }
    				}
    			}
    		}catch(OutOfMemoryError e) {
    			clearImageCache();
    			AppConfig.error(e);
    		}catch(Exception e) {
    			AppConfig.error(e);
    		}
    		
    		AppConfig.trace("zipImageList.size():" + loadQueue.size());
    		synchronized (this) {
    			// The request may have been moved by bumpQueuedRequest in the meantime, so it is
    			// removed by reference rather than by position.
    			if (loadQueue.contains(request)) loadQueue.remove(request);
    		}
    		loadingFile = null;
    		
    		// Any low-memory flag empties the cache and is reset, so each report triggers one
    		// clear.
    		if (AppConfig.lowMemory || FileUtils2.outOfMemory || AppConfig.isMemoryLow(20)) {
    			AppConfig.lowMemory = false;
    			FileUtils2.outOfMemory = false;
        		clearImageCache();
        	}
    	}
    	
    	// Reached only after the queue is empty: hides the spinner and dismisses any progress
    	// dialog.
    	uiHandler.sendEmptyMessage(2);
    	uiHandler.sendEmptyMessage(11);
    }
    
    /**
     * Runs under queueImageLoad's lock. It returns right after changing the list, so the for-each
     * iterator is never advanced after the remove and cannot throw.
     */
    private boolean bumpQueuedRequest(ImageView thumbView, ComicView pageView, String imgPath) {
    	for (LoadRequest request : loadQueue) {
    		if (request.fileName.equals(imgPath)) {
    			if (thumbView != null) request.thumbView = thumbView;
    			if (pageView != null) request.pageView = pageView;
    			// move the request to the head of the queue
    			loadQueue.remove(request);
    			loadQueue.add(0, request);
    			return true;
    		}
    	}
    	return false;
    }
    
    /**
     * Pager adapter whose pageViews array, sized once to the list, holds the live view for each
     * instantiated position.
     */
    public class ViewTouchPagerAdapter extends PagerAdapter {
        ComicView[] pageViews;
        TapListener tapListener = new TapListener() {        	
            @Override
            public void onTap(MotionEvent e) {
                onTouchTap(e);
            }
        };
        
        ViewTouchPagerAdapter() {
        	super();
        	  pageViews = new ComicView[imageFiles.size()];
          }

        @Override
        public int getCount() {
            return imageFiles.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are their own keys, so identity equality is enough.
            return view.equals(object);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
            // Clearing the slot makes the next instantiateItem build a fresh view.
            pageViews[position] = null;
            AppConfig.log("destroyItem:"+position);
        }
        
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
        	ComicView v;
            if (pageViews[position] == null) {
                v = new ComicView(container.getContext());
                container.addView(v, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                pageViews[position] = v;
                bindTapListener(v);
            } else {
                v = pageViews[position];
            }

        	// Called for reused views too; loadPageImage returns early when the view already shows
        	// this file.
        	loadPageImage(v, position);

            AppConfig.log("instantiateItem:"+position);
            return v;
        }

        private void bindTapListener(ComicView v) {
            v.attacher.tapListeners.add(tapListener);
        }
    }
    
    /**
     * Returns the cached index once it has been set. Otherwise it resolves currentImage: with "?"
     * only the inner file name is kept, then an exact match is tried, then a match on "/name".
     * "/sd/b.cbz?ch1/p3.jpg" becomes "p3.jpg", which matches "ch1/p3.jpg"; with no match the
     * result is 0.
     */
    private int getCurrentIndex() {
    	if (currentIndex > -1) return currentIndex;
    	
    	// A single image needs no lookup.
    	if (imageFiles.size() == 1) return 0;
    	if (currentImage.indexOf("?") != -1) 
    		currentImage = FileUtils2.getFileName(currentImage.substring(currentImage.indexOf("?") + 1));

    	for (int i = 0; i < imageFiles.size(); i ++)
    		if (imageFiles.get(i).equals(currentImage)) return i;
    	
    	currentImage = FileUtils2.getFileName(currentImage);
    	for (int i = 0; i < imageFiles.size(); i ++)
    		if (imageFiles.get(i).endsWith("/" + currentImage)) return i;
    	
    	return 0;
    }    

    /**
     * Clears the page's tag and cached drawable so loadPageImage has to decode it again.
     */
    private void reloadCurrentImage() {
		ViewTouchPagerAdapter adapter = (ViewTouchPagerAdapter)pager.getAdapter();
		int i = pager.getCurrentItem();
		ComicView view = adapter.pageViews[i];
		if (view != null) {
			view.setTag(null);
			if (drawableCache.containsKey(imageFiles.get(i)))
				drawableCache.remove(imageFiles.get(i));
			
			loadPageImage(view, i);
			pager.getAdapter().notifyDataSetChanged();
		}    	
    }
    
    /**
     * Halves the decode when the image is at least three screen widths wide: on a 1080-pixel
     * screen a 3240-pixel image loads at sample size 2. If the bounds can't be read, full size is
     * used.
     */
    private Drawable loadScaledDrawable(String imgFile) {
        int sampleSize = 1;
        try {
            BitmapFactory.Options opt = decodeBounds(imgFile);
            if (opt.outWidth >= FileUtils2.getScreenWidth(this) * 3)
            	sampleSize = 2;
        } catch (Exception e) {
        	AppConfig.error(e);
        }
        return FileUtils2.loadDrawable(this, imgFile, sampleSize);
	}
	
	/**
	 * inJustDecodeBounds fills outWidth and outHeight without allocating pixels. The descriptor is
	 * closed in finally, and a file that can't be opened throws FileNotFoundException.
	 */
	private BitmapFactory.Options decodeBounds(String imgFile) throws FileNotFoundException {
        ParcelFileDescriptor descriptor = getContentResolver().openFileDescriptor(Uri.fromFile(new File(imgFile)), "r");
        try {
            FileDescriptor fileDescriptor = descriptor.getFileDescriptor();
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inJustDecodeBounds = true;
            BitmapFactory.decodeFileDescriptor(fileDescriptor, null, opt);
            return opt;
        } finally {
            try {
                descriptor.close();
            } catch (Exception e) {
                AppConfig.error(e);
            }
        }
    }
	
	/**
	 * With fast false (tap zones) it stops at the last image; with fast true (keys and slideshow)
	 * it wraps to the first.
	 */
	private void showNextImage(boolean fast) {
		int index = getCurrentIndex();
    	if (!fast && index == imageFiles.size() - 1) return;
    	hideControls(0);
    	gallery.clearAnimation();
    	if (index < imageFiles.size() - 1) currentIndex = index + 1;
    	else currentIndex = 0;
    	currentImage = imageFiles.get(currentIndex);
    	pager.setCurrentItem(currentIndex, true);
	}
	
	/**
	 * Mirror of showNextImage: it stops at the first image unless fast is true, in which case it
	 * wraps to the last.
	 */
	private void showPreviousImage(boolean fast){
		int index = getCurrentIndex();
    	if (!fast && index == 0) return;
    	hideControls(0);
    	gallery.clearAnimation();
    	
    	if (index > 0) currentIndex = index - 1;
    	else currentIndex = imageFiles.size() - 1;
    	currentImage = imageFiles.get(currentIndex);
    	pager.setCurrentItem(currentIndex, true);
	}	
	
	/**
	 * A positive anim fades the controls out and goes fullscreen; either way they are made
	 * invisible at once. Under low memory the gallery is dropped instead of hidden.
	 */
	private void hideControls(long anim){
		if (anim > 0){
			Animation fadeOut = new AlphaAnimation(1,0);
			fadeOut.setDuration(anim);
			if (galleryVisible && !AppConfig.lowMemory && !galleryCleared)
				gallery.startAnimation(fadeOut);			
			topLayout.startAnimation(fadeOut);
			AppConfig.setFullscreen(this, true);
		}
		
		if (AppConfig.lowMemory) clearGallery();
		else if (galleryVisible && !galleryCleared) gallery.setVisibility(View.INVISIBLE);
		topLayout.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Returning false ends the repeating refresh in scheduleMessage. The status text views exist
	 * only in book mode, and statusLayout is only left un-GONE there.
	 */
	private boolean updateStatusInfo() {
		if (!AppConfig.showStatusBar) return false;
		if (statusLayout.getVisibility() == View.GONE) return false;
		
        statusRightView.setText(titleView.getText());
        if (isBookMode()) 
        	statusMiddleView.setText(FileUtils2.getFileName(bookPath));
        
        try {
	        statusLeft2View.setText(FileUtils2.getTimeText(false, AppConfig.clockStyle, AppConfig.getClockFormat()));
	        String s = FileUtils2.getBatteryText();
	        // With no battery text the battery view is hidden.
	        if (s != null)
	        	statusLeftView.setText(s.trim());
	        else statusLeftView.setVisibility(View.GONE);
        }catch(Exception e) {
        	AppConfig.error(e);
        }
        
        return true;
	}
	
	private void updatePositionText(int position) {
		// One-based, e.g. position 0 of 12 shows "1/12".
		String text = (position + 1) + "/" + imageFiles.size();
		titleView.setText(text);
		if (statusRightView != null) statusRightView.setText(text);
		refreshStatus();
	}
	
	private void refreshStatus() {
    }

	private Handler h;
    /**
     * A single lazily created handler whose message re-posts itself while updateStatusInfo returns
     * true; removeMessages first stops two refresh chains from running at once.
     */
    private void scheduleMessage(final int type, final int mills) {
    	if (h == null)
    		h = new Handler(Looper.getMainLooper()){ 
    	    	@Override 
    	    	public void handleMessage(Message msg) { 
    	    		if (updateStatusInfo()) h.sendEmptyMessageDelayed(type, mills);
    	    	}
    	    };
    	h.removeMessages(type);
	    h.sendEmptyMessageDelayed(type, mills);
    }
    
	/**
	 * Button and status bar visibility is set in every mode; everything after the bookPath check
	 * is book mode only, including the first lookup of the status text views.
	 */
	private void initStatusViews() {
		boolean show = isBookMode() && AppConfig.showStatusBar;
		statusLayout.setVisibility(show ? View.VISIBLE: View.GONE);
		
		optionButton.setVisibility(isBookMode() ? View.VISIBLE: View.GONE);
		playButton.setVisibility(isBookMode() ? View.VISIBLE: View.GONE);
		
		if (bookPath == null) return;
		
		// thumbHeight is in dip and is converted to pixels for the strip's height.
		int h = AppConfig.dip2px(thumbHeight);
		((FrameLayout.LayoutParams)gallery.getLayoutParams()).height = h;
		
		statusLayout = findViewById(R.id.txtStatusLay);
		statusLeftView = (TextView)findViewById(R.id.statusLeft);
		statusLeft2View = (TextView)findViewById(R.id.statusLeft2);
		statusRightView = (TextView)findViewById(R.id.statusRight);
        statusMiddleView = (TextView)findViewById(R.id.statusMiddle);
        statusLeftView.setTextSize(AppConfig.statusFontSize);
        statusLeft2View.setTextSize(AppConfig.statusFontSize);
        statusMiddleView.setTextSize(AppConfig.statusFontSize);
        statusRightView.setTextSize(AppConfig.statusFontSize);
        
        statusLayout.setPadding(AppConfig.statusMargin, AppConfig.statusMargin, AppConfig.statusMargin, AppConfig.statusMargin);
        
        // With a display cutout in immersive mode, 10 dip of extra margin keeps the status text
        // clear on both sides.
        if (AppConfig.hasCutout() && AppConfig.fitCutout && AppConfig.immersiveMode) {
        	View v1 = findViewById(R.id.statusLeftPanel);
        	LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)v1.getLayoutParams();
        	lp.leftMargin = AppConfig.dip2px(10);
    		lp = (LinearLayout.LayoutParams)statusRightView.getLayoutParams();
    		lp.rightMargin = AppConfig.dip2px(10);
    		
        }
        
        gallery.setBackgroundResource(R.drawable.galley_bottom);
        
		cleanCacheFiles();
		
        updateBatteryIcon();
	}
	
	private boolean isBookMode() {
		return bookPath != null;
	}
	
	/**
	 * The strip can't take images before showGallery sets an adapter, or after clearGallery.
	 */
	private boolean isGalleryUnavailable() {
		return gallery.getAdapter() == null || galleryCleared;
	}
	
	private void updateBatteryIcon() {
		if (statusLeftView != null)
			((BatteryTextView)statusLeftView).setBatteryIcon(AppConfig.nightMode);
	}
	
    /**
     * Under low memory, or once the gallery was cleared, only the top bar comes back. Otherwise
     * both fade in over 500 ms, and the strip is built on first use through showGallery.
     */
    private void showControls() {
    	if (AppConfig.lowMemory || galleryCleared) {
    		topLayout.setVisibility(View.VISIBLE);
    		AppConfig.setFullscreen(this, false);
    		clearGallery();
    		return;
    	}
    	
    	Animation fadeIn = new AlphaAnimation(0,1);
		fadeIn.setDuration(500);

		topLayout.setVisibility(View.VISIBLE);
		topLayout.startAnimation(fadeIn);
		
		if (galleryVisible && !isGalleryUnavailable()) {
			gallery.setSelection(getCurrentIndex());
			gallery.setVisibility(View.VISIBLE);
			gallery.startAnimation(fadeIn);
		}else showGallery(false);
		
		AppConfig.setFullscreen(this, false);
		
		// In book mode the page is decoded again 200 ms later when the config asks for a redraw on
		// show.
		if (isBookMode() && AppConfig.redrawOnShow()) {
			Handler h = new Handler(Looper.getMainLooper()){ 
		    	@Override 
		    	public void handleMessage(Message msg) { 
		    		reloadCurrentImage();
		    	} 
		    };
			h.sendEmptyMessageDelayed(0, 200);
		}		
	}
    
	private void toggleControls(){
	    // If either control is visible, both are hidden; otherwise both are shown.
	    if(gallery.getVisibility() == View.VISIBLE || topLayout.getVisibility() == View.VISIBLE)
	    	hideControls(500);
	    else showControls();
	}
    
    private void showGallery(boolean timer) {
    	// Runs once; galleryVisible is never reset, so later calls only return.
    	if (galleryVisible) return;
    	
    	galleryVisible = true;
		gallery.setVisibility(View.VISIBLE);
		
		// Caps the thumbnail height at the screen height divided by dip2px(3), e.g. 1920 / 9 = 213
		// when dip2px(3) is 9.
		if (thumbHeight > FileUtils2.getScreenHeight(this) / AppConfig.dip2px(3)){
			thumbHeight = FileUtils2.getScreenHeight(this) / AppConfig.dip2px(3);
		}
		
		lastInteractionTime = SystemClock.elapsedRealtime();
        gallery.setAdapter(new GalleryAdapter(this));
        gallery.setSelection(getCurrentIndex());
        gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				if (isBookMode()) {
					currentImage = imageFiles.get(position);
					if (pager.getCurrentItem() != position)
						pager.setCurrentItem(position, false);
					else reloadCurrentImage();
				}
			}
		});
        
        gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
				// Scrolling the strip while it is still fading out, more than a second after the
				// last key press, stops the fade and shows the controls again.
				if (gallery.getAnimation() != null) {
					long timePassed = SystemClock.elapsedRealtime() - lastInteractionTime;
					if (timePassed > 1000) {
						gallery.setVisibility(View.VISIBLE);
						gallery.setAnimation(null);
			    		topLayout.setVisibility(View.VISIBLE);
			    		topLayout.setAnimation(null);
						AppConfig.setFullscreen(PicGalleryShow.this, false);
					}
				}
	        	titleView.setText((position + 1)+"/"+imageFiles.size());
	        	// Outside book mode selecting a thumbnail turns the page; in book mode only a
	        	// click does.
	        	if (!isBookMode() && pager.getCurrentItem() != position)
	        		pager.setCurrentItem(position, false);
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
        
        if (!singleImageMode && timer) uiHandler.sendEmptyMessage(0);
	}
	
	/**
	 * Installs the adapter and a listener that keeps currentIndex, currentImage, the title and the
	 * strip selection in step with the pager, then moves to the resolved start page.
	 */
	private void setupPager() {
		pager.setAdapter(new ViewTouchPagerAdapter());
		ViewPager.OnPageChangeListener listener = new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int index) {	
				updatePositionText(index);
				currentIndex = index;
				currentImage = imageFiles.get(index);
				if (gallery.getVisibility() == View.VISIBLE && 
						gallery.getSelectedItemPosition() != index)
					gallery.setSelection(index);
				
				// Each page change checks memory and empties the cache when it runs low.
				if (AppConfig.isMemoryLow(25)) clearImageCache();
				AppConfig.log("onPageSelected:"+index);
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}			
		};
		
		pager.addOnPageChangeListener(listener);		
		currentIndex = getCurrentIndex();
		pager.setCurrentItem(currentIndex);
		updatePositionText(currentIndex);
	}
	
    private void showProgress(boolean show, String fileName) {
    	if (show) {
    		// Any earlier dialog is dismissed first, so at most one is referenced.
    		if (progressDialog != null)  progressDialog.dismiss();
    		progressDialog = AppConfig.showProgressDialog(this, null, fileName, true, true);
    	}else {
    		if (progressDialog != null) progressDialog.dismiss();
    	}
    }
    
	/**
	 * True when every base name is made only of digits; an empty list also gives true.
	 */
	private boolean allNumericNames(ArrayList<String> files) {
        for (String s : files) {
            String f = FileUtils2.getBaseName(s);
            for (int i = 0; i < f.length(); i++) {
                if (!FileUtils2.isDigit(f.charAt(i))) return false;
            }
        }
        return true;
    }
    
    /**
     * All-numeric names are sorted by value, so "2.jpg" comes before "10.jpg" where text order
     * would give "10.jpg" first. Otherwise full paths are compared ignoring case.
     */
    private void sortFiles(ArrayList<String> files) {
        if (allNumericNames(files)) {
            Collections.sort(files, new Comparator<String>() {
                public int compare(final String object1, final String object2) {
                    final int i1 = FileUtils2.parseInt(FileUtils2.getBaseName(object1));
                    final int i2 = FileUtils2.parseInt(FileUtils2.getBaseName(object2));
                    if (i1 == i2) return 0;
                    else if (i1 > i2) return 1;
                    else return -1;
                }
            });
        } else {
            Collections.sort(files, new Comparator<String>() {
                public int compare(final String object1, final String object2) {
                    return object1.compareToIgnoreCase(object2);
                }
            });
        }
    }
    
    /**
     * Returns false for a null or zero-width drawable; the file behind it is then deleted (unless
     * it is a folder) and both cache keys for the entry are removed, so the next load starts
     * fresh.
     */
    private boolean discardInvalid(Drawable drawable, String imgFile, String entryKey) {
        boolean ok = drawable != null && drawable.getIntrinsicWidth() > 0;
        if (!ok) {
        	if (!FileUtils2.isFolder(imgFile)) FileUtils2.deleteFile(imgFile);
        	
        	if (drawableCache.containsKey(entryKey)) drawableCache.remove(entryKey);
           	if (drawableCache.containsKey(entryKey + "s")) drawableCache.remove(entryKey + "s");
        }
        
        return ok;
    }
	
	/**
	 * Book mode only. A minimum-priority thread adds up the sizes in the cache folder and, above
	 * 120,000,000 bytes, deletes every file whose path does not contain the current book's base
	 * name.
	 */
	private void cleanCacheFiles() {
		if (!isBookMode()) return;
		
		Thread t = new Thread() { 
        	public void run() { 
        		try {       	
                	ArrayList<String> array = FileUtils2.listFiles(AppConfig.cacheFolder, false, true, false, false);
                	long total = 0;
                	for (String m : array) total += new File(m).length();
                	AppConfig.logInfo("***cache files:" + array.size() + " sizes:"+total+ " empty automatically when > 100MB", true);
                	if (total > 120000000L) {
                		AppConfig.log("************ delete cache files ***************");
                		String lastFile = FileUtils2.getBaseName(bookPath);
                		for (String image:array) {
                			if (!image.contains(lastFile)) FileUtils2.deleteFile(image);
                		}
                	}

           		}catch(OutOfMemoryError e) {
           			AppConfig.error(e);
           		}catch(Exception e) {
           			AppConfig.error(e);
           		}
        	}};          
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();		
	}
	
	/**
	 * Always hides the strip. On the first call with an adapter it swaps in a fresh adapter that
	 * reports zero items and empties the image cache.
	 */
	private void clearGallery() {
		gallery.setVisibility(View.GONE);

		if (gallery.getAdapter() != null && !galleryCleared) {
			galleryCleared = true;
			gallery.setAdapter(new GalleryAdapter(this));
			clearImageCache();
			System.gc();
			AppConfig.trace("clearGallery: ");
		}
	}

	/**
	 * Under heavier memory pressure it also posts message 4, so the gallery is dropped on the main
	 * thread.
	 */
	private void clearImageCache() {
		drawableCache.clear();
		if (AppConfig.isMemoryLow(15)) uiHandler.sendEmptyMessage(4);
		System.gc();
		AppConfig.trace("clearImageCache:");
	}
	
	// extracts all entries of the archive into the cache
	private void extractArchive(ArchiveReader archive) {
		// The reader is cast to RarArchive, and its headers are read one after another, each
		// written to the cache path readEntry gives for that entry.
		RarArchive rar = (RarArchive)archive;
		int i = 0;
		while (true) {
			FileHeader en = rar.rarArchive.nextFileHeader();   	
	    	if (en == null || isFinishing()) break;
	        	
	    	// Progress text such as "[3/40] name": the running header count over the number of
	    	// images in the list.
	    	uiHandler.sendMessage(uiHandler.obtainMessage(10, "["+ ++i + "/" + imageFiles.size() +"] "+rar.entryName(en)));
	        OutputStream outputStream = null;
	        try {
	            String destFile = archive.readEntry(rar.entryName(en), true, false);
	            AppConfig.log("extract:" + destFile);
	            outputStream = FileUtils2.openOutputStream(destFile); 
	            rar.rarArchive.extractFile(en, outputStream);
	        }
	        catch(Throwable t) {
	        	AppConfig.error(t);
	        }finally{
	        	 try {
	                 if (outputStream != null)  outputStream.close(); 
	             }catch(Exception e2) {
	            	 AppConfig.error(e2);
	             }
	        }
		}
		uiHandler.sendEmptyMessage(11);
	}	
	
    /**
     * Null when the current page has not been instantiated or has been destroyed.
     */
    ComicView currentComicView() {
	    ViewTouchPagerAdapter adapter = (ViewTouchPagerAdapter)pager.getAdapter();
	    return adapter.pageViews[getCurrentIndex()];
    }
    
    /**
     * Archive entries not on disk are handed to the loader queue. Everything else is decoded on a
     * minimum-priority thread, cached under the "s" key, and posted to the strip.
     */
    void loadThumbnail(final ImageView thumbView, final int position) {
    	if (thumbView == null) return;
    	
    	if (archive != null) {
    		String entryPath = imageFiles.get(position);
    		if (!FileUtils2.fileExists(archive.readEntry(entryPath, true, false))) {
            	queueImageLoad(thumbView, null, position);
            	return;
            }
    	}
    			
        Thread t = new Thread() {
        	public void run() {
        		try {
        			String entryPath = imageFiles.get(position);
	        		Drawable thumb = null;
	        		
	        		if (imageLoader != null) {
	        			thumb = imageLoader.getImageDrawable(entryPath, 1);
	        		}else if (archive == null) {
	        			thumb = AppConfig.decodeImageFile(new File(entryPath), 1, 0);
	        		}else{
	        			String imgFile = archive.readEntry(entryPath, true, false);
	        			
	        			// The file the loader is writing is not read here.
	        			if (FileUtils2.fileExists(imgFile) && !imgFile.equals(loadingFile))
	        				thumb =  AppConfig.decodeImageFile(new File(imgFile), 1, 1);
	        			
	        			// An unreadable or missing cache file is handed to the loader so it can be
	        			// extracted again.
	        			if (!imgFile.equals(loadingFile) && !discardInvalid(thumb, imgFile, entryPath)) {
	        				queueImageLoad(thumbView, null, position);
	        			}
			    	}
	        		
	        		// The result is dropped if the strip was cleared while decoding.
	        		if (thumb != null && 
	        				thumb.getIntrinsicWidth() > 0 && 
	        				!isGalleryUnavailable() && 
	        				thumbView != null) {
	        			
		                drawableCache.put(entryPath + "s", thumb);
		                
		                LoadRequest r = new LoadRequest(thumbView, null, thumb, entryPath);
		                imageHandler.sendMessage(imageHandler.obtainMessage(1, r));	                
		            }
	        	}catch(OutOfMemoryError e) {
	        		clearImageCache();
	        		AppConfig.error(e);
        		}catch(Exception e) {
        			AppConfig.error(e);
        		}	        		
        		
	        	// Memory is checked after each thumbnail, whether or not it loaded.
	        	if (AppConfig.isMemoryLow(25)) clearImageCache();
        	}
        };
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();		
	}
    
    /**
     * Fills one page, returning early when the view already shows this file. Otherwise it uses the
     * cache, or decodes on the calling thread from the loader, a plain file, or an extracted
     * entry, and queues entries that are not ready.
     */
    void loadPageImage(ComicView pageView, int position) {
		if (pageView == null) return;
		String pathName = imageFiles.get(position);
		
		Object tag = pageView.getTag();
		if (tag != null && tag.equals(pathName) && pageView.getDrawable() != null) return;
		
		pageView.setTag(pathName);

		if (drawableCache.containsKey(pathName)) {
			Drawable image = drawableCache.get(pathName);
		    if (image != null && image.getIntrinsicWidth() > 0) {
		    	pageView.setImageDrawable(image);
		    	return;
		    }
		}

        try {
        	Drawable image = null;
        	if (imageLoader != null) {
        		image = imageLoader.getImageDrawable(pathName, -1);
        	}else if (archive == null)
        		image = loadScaledDrawable(pathName);
        	else{
        		// The spinner stays up until an image is set here or the loader posts message 2.
        		setLoading(true);
        		String imgFile = archive.readEntry(pathName, true, false);
	        	if (FileUtils2.fileExists(imgFile) && !pathName.equals(loadingFile))
	        		image = loadScaledDrawable(imgFile);

	        	// The file the loader is writing is not decoded here; the request is handed to the
	        	// loader so the page is filled once the entry is ready.
	        	if (pathName.equals(loadingFile) || !discardInvalid(image, imgFile, pathName))
	        		queueImageLoad(null, pageView, position);
        	}
        	
    		// Only a drawable with a real width is shown and cached; anything else leaves the page
    		// for the loader.
    		if (image != null && image.getIntrinsicWidth() > 0) {
	            pageView.setImageDrawable(image);
	            pageView.postInvalidate();
	            drawableCache.put(pathName, image);
	            setLoading(false);
    		}

        }catch(OutOfMemoryError e) {
        	clearImageCache();
        	AppConfig.error(e);
        }catch(Exception e) {
        	AppConfig.error(e);
        }
        
        // Memory is checked after every page load, successful or not.
        if (AppConfig.isMemoryLow(25)) clearImageCache();
	}
    
    // -100 means follow the system brightness
    public void setScreenBrightness(int b, boolean toast) {
    	// Values are clamped to 1..100 and applied as a fraction: 37 becomes 0.37, and 150 becomes
    	// 1.0.
    	WindowManager.LayoutParams lp = getWindow().getAttributes();
        
        if (b == -100) 
        	lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        else{
        	if (b > 100) b = 100;
            if (b < 1) b = 1;
            
            if (toast) FileUtils2.showToast(this, b + "%");
            AppConfig.brightness = b;
            lp.screenBrightness = b / (float)100;
        }
        
        getWindow().setAttributes(lp);      
    }    
    
    /**
     * Creates the centred 30 dip spinner on first use and brings it above the pager each time it
     * is shown.
     */
    void setLoading(boolean visible) {
    	if (visible) {
    		try {
    			if (loadingBar == null) {
    				loadingBar = new ProgressBar(this);
    				rootLayout.addView(loadingBar);
    				FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)loadingBar.getLayoutParams();
    				lp.width = AppConfig.dip2px(30);
    				lp.height = AppConfig.dip2px(30);
    				lp.gravity = Gravity.CENTER;
    				lp.bottomMargin = AppConfig.dip2px(10);
    				lp.rightMargin = AppConfig.dip2px(10);
    			}
    			loadingBar.bringToFront();
    			loadingBar.setVisibility(View.VISIBLE);
    		}catch(Exception e) {
    			AppConfig.error(e);
    		}
    	}else {
    		if (loadingBar != null) loadingBar.setVisibility(View.GONE);
    	}
    }
    
    /**
     * -1 until setupPager stores the resolved index; getCurrentIndex returns it as is from then
     * on.
     */
    int currentIndex = -1;
    /**
     * Page size in pixels used for the thumbnail aspect ratio; -1 means not yet measured, so a
     * failed measurement is tried again on the next call.
     */
    int cachedWidth = -1, cachedHeight = -1;
	public int getDisplayHeight() {
		if (cachedHeight == -1) {
			ImageView currentPage = currentComicView();
			if (currentPage != null && currentPage.getDrawable() != null) {
				cachedHeight = currentPage.getDrawable().getIntrinsicHeight();
			}else{
				try {
					// Without a shown page the bounds are read from the current entry's file; any
					// failure, including a null archive, is logged and the screen size is used.
					BitmapFactory.Options bounds = decodeBounds(archive.readEntry(currentImage, false, false));
					cachedHeight = bounds.outHeight;
				}catch(Throwable e) {AppConfig.error(e);}
			}
		}
		
		// A zero or unknown height falls back to the screen's portrait height, taken as its width
		// when in landscape.
		int h = cachedHeight > 0 ? cachedHeight : (AppConfig.isLandscape() ? FileUtils2.getScreenWidth(this):FileUtils2.getScreenHeight(this));
		return h;
	}
	
	public int getDisplayWidth() {
		if (cachedWidth == -1) {
			ImageView currentPage = currentComicView();
			if (currentPage != null && currentPage.getDrawable() != null) {
				cachedWidth = currentPage.getDrawable().getIntrinsicWidth();
			}else{
				try {
					cachedWidth = decodeBounds(archive.readEntry(currentImage, false, false)).outWidth;
				}catch(Throwable e) {AppConfig.error(e);}
			}
		}				
		// Mirror of getDisplayHeight: it falls back to the screen's portrait width, taken as its
		// height when in landscape.
		int h = cachedWidth > 0 ? cachedWidth : (AppConfig.isLandscape() ? FileUtils2.getScreenHeight(this):FileUtils2.getScreenWidth(this));
		return h;		
	}
	
	@Override
	public void onClick(View v) {
		if (v == shareButton) {
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("image/png");
			try {
				Uri uri;
				// Without a loader the image file itself is shared. With a loader the shown bitmap
				// is inserted into MediaStore and its content Uri is shared.
				if (imageLoader == null) {
					uri = Uri.fromFile(new File(archive != null ? archive.readEntry(currentImage, false, false) : currentImage));
				}else{
					Bitmap bitmap = ((BitmapDrawable)currentComicView().getDrawable()).getBitmap();
					
				    String path = archive != null ? archive.readEntry(currentImage, false, false) : currentImage;				    
					path = MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, FileUtils2.getFileName(path), null);
					uri = Uri.parse(path);
				}
				
				share.putExtra(android.content.Intent.EXTRA_SUBJECT, FileUtils2.getFileName(currentImage));	
				share.putExtra(Intent.EXTRA_STREAM, uri);
				startActivity(Intent.createChooser(share, ""));
			}catch (Exception e) {
				AppConfig.error(e);
			}
		}
		
		// Night mode is global; redrawing every live page applies it at once.
		if (v == dayNightButton) {
			AppConfig.nightMode = !AppConfig.nightMode;
			updateBatteryIcon();
			
			ComicView[] array = ((ViewTouchPagerAdapter)pager.getAdapter()).pageViews;
			for (ComicView pageView : array)
				if (pageView != null) pageView.postInvalidate();
		}
		
		// Toggles the slideshow. The Timer's thread posts message 1 every interval seconds (5
		// gives 5000 ms), and showNextImage(true) wraps at the end.
		if (v == playButton) {
			if (slideshowTimer == null) {
				slideshowTimer = new Timer();
				TimerTask task = new TimerTask() {
					public void run() {
						uiHandler.sendEmptyMessage(1);					
					}
				};		
				slideshowTimer.schedule(task, AppConfig.slideshowInterval * 1000, AppConfig.slideshowInterval * 1000);
				((ImageView) playButton).setImageResource(R.drawable.stop);
			}else {
				slideshowTimer.cancel();
				slideshowTimer = null;
				((ImageView) playButton).setImageResource(R.drawable.play);
			}
			
			hideControls(500);
		}
		
		if (v == backButton) {
		    this.finish();
		}
		
		// Builds the options dialog. Check boxes and the brightness bar apply at once, while the
		// slideshow interval is applied only on OK.
		if(v == optionButton) {
			LinearLayout layout = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.gallery_options, null);
			final SeekBar brightnessBar = (SeekBar)layout.findViewById(R.id.screenBrightness);
			final CheckBox statusSwitch = (CheckBox)layout.findViewById(R.id.statusBar);
			final CheckBox autoSwitch = (CheckBox)layout.findViewById(R.id.autoCheck);
			final CheckBox keepAwake = (CheckBox)layout.findViewById(R.id.keepAwake);
			final EditText editInterval = (EditText)layout.findViewById(R.id.interval);
			
            keepAwake.setChecked(AppConfig.keepScreenOn);
            keepAwake.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
				public void onCheckedChanged(CompoundButton cb, boolean checked) {
					AppConfig.keepScreenOn=checked;
					rootLayout.setKeepScreenOn(checked);
				}                                
            }); 
            
            editInterval.setText(""+AppConfig.slideshowInterval);
            
            statusSwitch.setChecked(AppConfig.showStatusBar);
            statusSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
				public void onCheckedChanged(CompoundButton cb, boolean checked) {
					AppConfig.showStatusBar=checked;
					statusLayout.setVisibility(checked ? View.VISIBLE:View.GONE);
					updateStatusInfo();
				}                                
            }); 
            
            autoSwitch.setChecked(AppConfig.brightness == -100);
            autoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
				public void onCheckedChanged(CompoundButton cb, boolean checked) {
					if (checked) {
						AppConfig.brightness = -100;
						instance.setScreenBrightness(-100, false);
					}else{
						// Turning auto off applies the bar's value; progress 49 becomes 50%.
						instance.setScreenBrightness(brightnessBar.getProgress() + 1, true);
					}
				}                                
            });  
            
            // Stored brightness 1..100 maps to progress 0..99; auto (-100) or unset shows 50.
            int b = AppConfig.brightness > 0 ? (AppConfig.brightness-1) :50;
            brightnessBar.setProgress(b);
            brightnessBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onProgressChanged(SeekBar bar, int b, boolean auto) {
					// Only changes made by the user apply brightness and turn auto off.
					if (auto) {
						setScreenBrightness(b + 1, true);
						autoSwitch.setChecked(false);
					}
				}

				public void onStartTrackingTouch(SeekBar bar) {}
				public void onStopTrackingTouch(SeekBar bar) {}            	
            });

			new PopupMenuHelper.DialogBuilder(this)
            .setTitle(R.string.menu_options)
            .setCustomView(layout)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					
					// Only a positive interval that differs from the current one is kept. A
					// running slideshow is cancelled and restarted through onClick(playButton) so
					// the new period takes effect.
					int interval = FileUtils2.parseInt(editInterval.getText().toString());
			    	if (interval > 0 && interval != AppConfig.slideshowInterval) {
			    		AppConfig.slideshowInterval = interval;
			    		if (slideshowTimer != null) {
			    			slideshowTimer.cancel();
			    			slideshowTimer = null;
			    			instance.onClick(playButton);
			    		}
			    	}
				}
			})
			.show();
    	}	
		
	}
	
	/**
	 * Thumbnail strip height in dip; showGallery may lower it to fit the screen.
	 */
	int thumbHeight = 240;

	/**
	 * Needs a cache folder, or it finishes at once. An "ebookImage" extra means loader mode
	 * showing that single image; otherwise "imageFile" names an image or archive. Any exception
	 * during setup finishes the activity.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (AppConfig.cacheFolder == null) {
			finish();
			return;
		}
		
		instance = this;
		
		AppConfig.lowMemory = false;
		FileUtils2.outOfMemory = false;
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Hardware acceleration is requested only on API 11 and later.
		if (Build.VERSION.SDK_INT >= 11) {
			getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);		
		}
		
		try {
			Bundle extras = getIntent().getExtras();
			if (extras.containsKey("ebookImage")) {
				currentImage = extras.getString("ebookImage");
				currentImage = Uri.decode(currentImage);
				imageLoader = AppConfig.currentBook;
				singleImageMode = true;
			}else{
				currentImage = extras.getString("imageFile");			
			}
			if (extras.containsKey("singPicOnly")) singleImageMode = extras.getBoolean("singPicOnly");
			loadImageList();
			
			setContentView(R.layout.gallery);
			initView();
			
			
			// An empty list leaves nothing to show.
			if (imageFiles.size() == 0) finish();
		}catch(Exception e) {
			AppConfig.error(e);
			finish();
		}
	}
	
	@Override
	protected void onDestroy() {
		// Stops the timer and drops pending messages so no callbacks reach the views after
		// destroy.
		if (slideshowTimer != null) {
			slideshowTimer.cancel();
			slideshowTimer = null;
		}
		uiHandler.removeCallbacksAndMessages(null);
		if (h != null) h.removeCallbacksAndMessages(null);
		super.onDestroy();
		instance = null;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {  
		// Key presses count as interaction for the fade check in onItemSelected.
		lastInteractionTime = SystemClock.elapsedRealtime();
		if((keyCode == KeyEvent.KEYCODE_VOLUME_UP) ||
			keyCode == KeyEvent.KEYCODE_PAGE_UP || keyCode == 105){
			 showPreviousImage(true);
			 return true;
		}else if((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) ||
					keyCode == KeyEvent.KEYCODE_PAGE_DOWN || keyCode == 106){
			showNextImage(true);
			return true;
		}else if(keyCode == KeyEvent.KEYCODE_MENU) {
			toggleControls();
			return true;
		}else if(keyCode == KeyEvent.KEYCODE_BACK && !AppConfig.immersiveMode) {
			// Back hides the controls while the gallery is visible; backKeyPressed makes onKeyUp
			// consume the matching release.
			if (gallery.getVisibility() == View.VISIBLE) {
				toggleControls();
				backKeyPressed = true;
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onKeyUp (int keyCode, KeyEvent event) {
		// Releases of the paging keys are consumed to match their handled presses.
		if  ((keyCode == KeyEvent.KEYCODE_VOLUME_UP) ||
			(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) ||
			(keyCode == KeyEvent.KEYCODE_PAGE_UP)||(keyCode == KeyEvent.KEYCODE_PAGE_DOWN) ||
			(keyCode == 105)||(keyCode == 106)	) {
			return true;
		}else if(keyCode == KeyEvent.KEYCODE_BACK)
			if (backKeyPressed) {
				backKeyPressed = false;
				return true;
			}
		return super.onKeyUp(keyCode, event); 
	}
	
	@Override
	protected void onPause() {
		// Saves the page under bookPath (read back by loadImageList) and, under the lower-cased
		// path, "image:percent"; it also extracts a cover from the first image.
		if (isBookMode()) {
			getSharedPreferences("cbz_progress", Context.MODE_PRIVATE).edit().putString(bookPath, currentImage).commit();
			getSharedPreferences("positions10", Context.MODE_PRIVATE).edit().
				putString(bookPath.toLowerCase(), currentImage + ":" + FileUtils2.getPercentText(getCurrentIndex() + 1, imageFiles.size())).commit();
			
			ArchiveReader.extractCover(bookPath, archive, imageFiles.get(0));
		}
		// Cached drawables are dropped on every pause.
		clearImageCache();
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		AppConfig.setFullscreen(this, true);	
		if (isBookMode()) setScreenBrightness(AppConfig.brightness, false);
		// The status bar is refreshed once a minute while it is shown.
		if (updateStatusInfo()) scheduleMessage(0, 60000);
	}
	
    /**
     * Finds and wires the views with the controls hidden. initStatusViews must run before
     * setupPager, whose first page change writes to the status views; the screen is kept on only
     * in book mode.
     */
    private void initView() {
    	rootLayout = (FrameLayout)findViewById(R.id.base);
		statusLayout = findViewById(R.id.txtStatusLay);

    	pager = (MyViewPager)findViewById(R.id.mainPager);
    	gallery = (Gallery)findViewById(R.id.gallery1);
    	titleView = (TextView)findViewById(R.id.titleTv);
    	shareButton = findViewById(R.id.shareIv);
	    optionButton = findViewById(R.id.optionIv);
	    dayNightButton = findViewById(R.id.daynightIv);
	    playButton = findViewById(R.id.playIv);
	    backButton = findViewById(R.id.backIv);
	    topLayout = findViewById(R.id.topLay);
	    
	    shareButton.setOnClickListener(this);
	    optionButton.setOnClickListener(this);
	    dayNightButton.setOnClickListener(this);
	    playButton.setOnClickListener(this);
	    backButton.setOnClickListener(this);
	    
	    topLayout.setVisibility(View.INVISIBLE);
    	gallery.setVisibility(View.INVISIBLE);
    	
    	initStatusViews();
		setupPager();
		

		rootLayout.setKeepScreenOn(isBookMode() && AppConfig.keepScreenOn);
	}
}
