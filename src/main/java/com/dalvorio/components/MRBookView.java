/*
 * Hosts a book page in a WebView: loading callbacks show and hide the reader activity's progress
 * dialog, restore a saved reading position once the page has rendered, turn pinch zooms into
 * font-size steps, and send link clicks back into the same view. Position restore runs as a chain
 * of delayed messages on a main-looper handler. Each step clears the queue, posts the next one,
 * and checks the time elapsed since the last page finished. The chain reads scrollOffset and
 * scrollMode, so callers must set them before a load finishes. Touches are shared with the reader
 * activity, which may claim touches at the screen edge.
 */
package com.dalvorio.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalvorio.WB.S;
import com.dalvorio.seekbooks.ActivityTxt;
import com.brirator.aaa.AppConfig;
import com.brirator.aaa.FileUtils2;

public class MRBookView extends WebView {
		public String lastUrl;
		/**
		 * A positive scrollOffset is a vertical pixel position to restore after load; -1 jumps to
		 * the bottom and 0 to the top. scrollMode is used only under AppConfig.forceRightScroll: 0
		 * means the right edge, -1 the left edge, and any other value an x pixel position.
		 */
		public int scrollOffset, scrollMode;
		/**
		 * The %BACKGROUND token is followed directly by "color:", so whatever replaces it has to
		 * end with its own semicolon.
		 */
		public static String styleTemplate = "<style type=\"text/css\">\n" +
				"body{%BACKGROUND"+"color:%COLOR;margin-left:%LEFT;margin-right:%RIGHT;margin-top:%TOP;margin-bottom:%BOTTOM;}\n" +
				"</style>";
		public boolean showSourceEnabled;
		public static String cachedHtml, cachedBaseUrl;
		/**
		 * Link clicks that arrive within 1500 ms after this elapsed-realtime value are ignored by
		 * shouldOverrideUrlLoading.
		 */
		public long lastUrlTime=-1;
		
		public static class HtmlLogger {  
	        public void logHtml( String html)  {  
	        	AppConfig.log("=========================="+html);
	        } 
		}
		
		class PageLoadClient extends WebViewClient {
			
			public long lastLoadTime=-1;
			private long rightScrollTime=-1;
	        @Override
	        public void onPageFinished(final WebView view, String url) {
	        	// lastLoadTime anchors every timeout in the scroll chain below, and once it is
	        	// positive it enables font-size tracking in onScaleChanged.
	        	lastLoadTime = SystemClock.elapsedRealtime();
	        	hideProgress();
	        	
	        	if (showSourceEnabled) {
                    view.loadUrl("javascript:window.local_obj.showSource('<head>'+"
                    + "document.getElementsByTagName('html')[0].innerHTML+'</head>');");
                }

	        	// Drops any restore steps still pending from an earlier load so only one chain
	        	// runs. A forced right scroll starts after 500 ms; a saved offset starts after 50
	        	// ms and then polls until the content has height.
	        	scrollHandler.removeCallbacksAndMessages(null);
	        	if (AppConfig.forceRightScroll) {
	        		//scroll horizontally to the right end
	        		scrollHandler.sendMessageDelayed(scrollHandler.obtainMessage(4, view), 500);
	        	} else 
	        	if (scrollOffset > 0) {
    	        	scrollHandler.sendMessageDelayed(scrollHandler.obtainMessage(0, view), 50);
	        	} else {
	        		// -1 and 0 are one-shot jump requests consumed here; resetting to 0 means the
	        		// next load starts at the top unless a caller sets a new offset.
	        		if (scrollOffset == -1) view.pageDown(true);
	        		if (scrollOffset == 0) view.pageUp(true);
	        		scrollOffset = 0;
	        	}
	        	
	            super.onPageFinished(view, url);
	            AppConfig.log("-------onPageFinished: "+url+" scale:"+view.getScale());
	        }
	        
	        @Override
	        public void onPageStarted(WebView view, String url,
	                Bitmap favicon) {
	        	showProgress();
	            super.onPageStarted(view, url, favicon);
	            AppConfig.log("-------onPageStarted, lastWebFontSize: "+AppConfig.lastWebFontSize+" getScale:"+view.getScale()+", url:"+url);
	        }
	        
	        @Override
			public void onScaleChanged(WebView view, float oldScale,
					float newScale) {
	            // Pinch zoom becomes a one-step change of the default font size, kept within
	            // 1..71; the lastLoadTime check ignores scale events before any page has finished.
	            // Example: size 16 zoomed out gives 15, which is then stored in
	            // AppConfig.lastWebFontSize.
	            if (lastLoadTime > 0) {
	            	WebSettings ws = view.getSettings();
	                int fsize = ws.getDefaultFontSize();
	                if (newScale < oldScale && fsize > 1) 
		                	ws.setDefaultFontSize(fsize - 1);
	                else if (newScale > oldScale && fsize < 71) 
		                	ws.setDefaultFontSize(fsize + 1);
	                
	                AppConfig.lastWebFontSize = ws.getDefaultFontSize();
	                AppConfig.log("======new defaultFontSize:"+AppConfig.lastWebFontSize);
	            }
	        }

			@Override
		    public boolean shouldOverrideUrlLoading(WebView view, String overrideUrl) {
		        long time = SystemClock.elapsedRealtime();
		        // Returning true tells WebView this client handled the navigation, so a click
		        // inside the 1500 ms window is simply dropped.
		        if (time - lastUrlTime < 1500) return true;
		        lastUrl = overrideUrl;
		        
		        // Compiled-help links are made absolute by keeping the current URL up to and
		        // including ".chm/" (indexOf + 5) and putting it in front of the link. For
		        // example, a current URL ending "book.chm/a.htm" gives a prefix ending
		        // "book.chm/". This path does not show the progress dialog.
		        if (overrideUrl.startsWith("MS-ITS:")) {
		        	String currentUrl = view.getUrl();
		        	String substring = currentUrl.substring(0, currentUrl.toLowerCase().indexOf(".chm/")+5);
		        	overrideUrl = substring + overrideUrl;
		        	view.loadUrl(overrideUrl);
		        	lastUrl=overrideUrl;
		        	return true;
		        }
		        showProgress();
		        view.loadUrl(overrideUrl);
		        return true;
		    }
			
			/**
			 * Position-restore state machine. Step 0 waits for content (up to 10 s after load) and
			 * then scrolls. Steps 1 and 2 re-apply the offset while scrollY is still 0, until 10 s
			 * and 15 s. Step 3 runs every 500 ms, pulls the view back if it drifts more than 100
			 * px above the offset, and clears scrollOffset after 20 s. Steps 4 and 5 handle the
			 * forced right scroll.
			 */
			Handler scrollHandler = new Handler(Looper.getMainLooper()) {
		        @Override
		        public void handleMessage(Message msg) {
		        	WebView view = (WebView) msg.obj;
		        	// Clearing first keeps a single pending step, since each branch posts its own
		        	// successor.
		        	scrollHandler.removeCallbacksAndMessages(null);
    	        	
    	        	if (msg.what == 0) {
    	        		// Zero content height means the page has not been laid out yet; after 10 s
    	        		// the scroll is attempted anyway.
    	        		if (view.getContentHeight()==0) {
    	        			long now = SystemClock.elapsedRealtime();
    	        			if (now - lastLoadTime < 10000) {//10 seconds
        	        			scrollHandler.sendMessageDelayed(scrollHandler.obtainMessage(0, view), 50);
        	        			return;
    	        			}
    	        		}
    	        		
        	        	view.scrollTo(0, scrollOffset);
	        			scrollHandler.sendMessageDelayed(scrollHandler.obtainMessage(1, view), 50);
    	        	}
    	        	if (msg.what == 1) {
    	        		if (scrollOffset > 0 && view.getScrollY() == 0) {
    	        			long now = SystemClock.elapsedRealtime();
    	        			if (now - lastLoadTime < 10000) {//10 seconds
    	        				view.scrollTo(0, scrollOffset);
    	        				scrollHandler.sendMessageDelayed(scrollHandler.obtainMessage(1, view), 50);
    	        			} else 
    	        				scrollHandler.sendMessageDelayed(scrollHandler.obtainMessage(2, view), 100);
    	        		} else
    	        			scrollHandler.sendMessageDelayed(scrollHandler.obtainMessage(2, view), 100);
        	        	
    	        	}
    	        	if (msg.what == 2) {
    	        		if (scrollOffset > 0 && view.getScrollY() == 0) {
    	        			long now = SystemClock.elapsedRealtime();
    	        			if (now - lastLoadTime < 15000) {//15 seconds
    	        				view.scrollTo(0, scrollOffset);
    	        				scrollHandler.sendMessageDelayed(scrollHandler.obtainMessage(2, view), 100);
    	        			} else 
    	        				scrollHandler.sendMessageDelayed(scrollHandler.obtainMessage(3, view), 500);
    	        		} else
    	        			scrollHandler.sendMessageDelayed(scrollHandler.obtainMessage(3, view), 500);
        	        	
    	        	}
    	        	if (msg.what == 3) {
    	        		if (scrollOffset > 0) {
    	        			// The 100 px tolerance lets the reader scroll back a little without
    	        			// being snapped; any larger drift above the target is undone until the
    	        			// 20 s limit.
    	        			if (view.getScrollY() < scrollOffset - 100) view.scrollTo(0, scrollOffset);
    	        			long now = SystemClock.elapsedRealtime();
    	        			if (now - lastLoadTime < 20000) {//20 seconds
    	        				scrollHandler.sendMessageDelayed(scrollHandler.obtainMessage(3, view), 500);
    	        			} else 
    	        				scrollOffset = 0;//cancel scrollOffset
    	        		}
        	        	
    	        	}
    	        	
    	        	if (msg.what == 4) {
    	        		if (view.getContentHeight()==0) {
    	        			long now = SystemClock.elapsedRealtime();
    	        			if (now - lastLoadTime < 10000) {//10 seconds
        	        			scrollHandler.sendMessageDelayed(scrollHandler.obtainMessage(4, view), 50);
        	        			return;
    	        			}
    	        		}
    	        		if (scrollMode == 0) {
    	        			rightScrollTime = SystemClock.elapsedRealtime();
    	        			// The right end is the horizontal scroll range minus the view width;
    	        			// e.g. a range of 3000 px and a width of 1080 px give x = 1920.
    	        			// rightScrollTime limits the retries in step 5.
    	        			view.scrollTo(getContentWidth2()-getWidth(), 0);
    	        			scrollHandler.sendMessageDelayed(scrollHandler.obtainMessage(5, view), 500);
    	        		} else if (scrollMode == -1) {
    	        			view.scrollTo(0, 0);
    	        		} else view.scrollTo(scrollMode,0);
    	        	}
    	        	if (msg.what == 5) {
    	        		if (scrollMode == 0) {
    	        			int scrollX = view.getScrollX();
    	        			// Re-issues the scroll every 500 ms while x has not reached the right
    	        			// end, but only within 1 s of the first attempt.
    	        			if (scrollX != getContentWidth2()-getWidth()) {
    	        				long now = SystemClock.elapsedRealtime();
        	    	        	if (now - rightScrollTime < 1000) {//retry for 1 second
        	    	        		view.scrollTo(getContentWidth2()-getWidth(), 0);
        	        				scrollHandler.sendMessageDelayed(scrollHandler.obtainMessage(5, view), 500);
        	    	        	}
    	        			}
    	        		}
    	        	}
    	        	
		        }
			};

		}
		
		/**
		 * Both dialog helpers do nothing when the reader activity is closed, so loads in this view
		 * never touch a finished activity.
		 */
		private void hideProgress() {
    		if (!FileUtils2.isActivityClosed(ActivityTxt.instance)) ActivityTxt.instance.hideProgressDlg();
    	}
    	
    	private void showProgress() {
    		if (!FileUtils2.isActivityClosed(ActivityTxt.instance)) ActivityTxt.instance.showProgressDlg();
    	}
    	
		public MRBookView(Context context) {
			super(context);
			initWebView();
		}
		
		private void initWebView() {
			setWebViewClient(new PageLoadClient());
			setWebChromeClient(new S.NoPopupChromeClient());
		}

		public void reset() {
		}
		
		/**
		 * Builds a content-provider URL by joining path and href with "/", and records it in
		 * lastUrl before loading.
		 */
		public void loadPage(final String path, final String href) {
			 String url = "content://com.xueyue.shuban.provider" + path + "/"
						+ href;
			 loadUrl(lastUrl=url);
		}
		
		private ActivityTxt getAct() {
			return FileUtils2.isActivityClosed(ActivityTxt.instance) ? null:ActivityTxt.instance;
		}
		
		@Override
		public boolean onTouchEvent(final MotionEvent ev) {
			ActivityTxt act = getAct();
			boolean eventConsumed = false;
			if (act != null) {
				// On a press, the activity records the start x and may claim an edge touch. A
				// claimed touch is kept from WebView scrolling, but the activity's onTouch still
				// receives every event.
				if (ev.getAction() == MotionEvent.ACTION_DOWN) {
					getAct().touchStartX = ev.getX();
					if (getAct().isEdgeTouch(ev)) eventConsumed = true;
				} 
			}
			if (getAct() != null) getAct().onTouch(this, ev);
			// A release is always passed on to WebView so that its own gesture tracking ends.
			if (ev.getAction() == MotionEvent.ACTION_UP) eventConsumed = false;
			if (eventConsumed) return true;

			return super.onTouchEvent(ev);
		}
		
		public void sendEnterKey() {
			try {
			    // Dispatches only a key-down Enter to this view; any failure is logged, not
			    // thrown.
			    new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER, 0, 0).dispatch(this);
			} catch (Exception e) {AppConfig.logError(e);}
		}
		
		/**
		 * Scroll range in view pixels, unlike WebView.getContentHeight, which reports unzoomed CSS
		 * pixels.
		 */
		public int getContentHeight2() {
			return computeVerticalScrollRange();
		}
		
		public int getContentWidth2() {
			return computeHorizontalScrollRange();
		}
	}
