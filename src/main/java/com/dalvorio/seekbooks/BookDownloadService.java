/*
 * Downloads book files from URLs passed in start intents, one task per URL, and streams each body
 * into a ".mr" file beside the target path while a custom notification shows progress.
 * onStartCommand fills a DownloadTask2 and calls start, which runs a worker thread that reads
 * through URLConnection when a WebView cookie exists and no username was given, and otherwise
 * through Apache HttpClient with cookies and credentials; a 401 leads to at most one retry with
 * credentials stored in SharedPreferences. Every outcome reaches resultHandler on the main looper,
 * which clears the shared sets, posts a notification, toast or broadcast, and calls release, so
 * the service stops itself once runningCount returns to zero. Cancellation is signalled by a file
 * named after the task id in the app cache directory, polled by a watcher thread and by the read
 * loops.
 */
package com.dalvorio.seekbooks;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.format.Formatter;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.RemoteViews;

import com.dalvorio.components.ArchiveReader;
import com.brirator.aaa.AppConfig;
import com.brirator.aaa.EpubBook;
import com.brirator.aaa.FileUtils2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class BookDownloadService extends Service {
	/**
	 * URLs with a running task; onStartCommand skips an intent whose URL is here, and
	 * resultHandler removes the URL so the same URL can be downloaded again later.
	 */
	final Set<String> activeUrls = Collections.synchronizedSet(new HashSet<String>());
	/**
	 * Ids of running tasks; the watcher thread started in start polls this from its own thread and
	 * exits as soon as its id is gone.
	 */
	final Set<Integer> activeIds = new HashSet<Integer>();
	/**
	 * Start commands not yet balanced by release; every onStartCommand call acquires once and is
	 * matched by exactly one release, either immediately for a skipped intent or when
	 * resultHandler handles the task's result.
	 */
	volatile int runningCount = 0;
	/**
	 * Tasks keyed by URL; getTask reuses an entry for a URL still present, and resultHandler
	 * removes it when the task ends.
	 */
	private HashMap<String, DownloadTask2> tasks = new HashMap<String, DownloadTask2>();
    /**
     * Set to this in onStartCommand; tasks use it as the Context for preferences, toasts and
     * pending intents, so it must be set before any task starts.
     */
    public BookDownloadService service;
	
    /**
     * Values of Message.what for resultHandler; only MSG_ERROR carries data, a String message in
     * obj.
     */
    static final int MSG_ERROR = 0; 
    static final int MSG_DONE = 1; 
    static final int MSG_PASSWORD_REQUIRED = 2; 
    static final int MSG_CANCEL = 3; 
    
    private void acquire() {
        runningCount++;
    }

    private void release() {
        // stopSelf fires only when the count lands exactly on zero, so a missing or extra release
        // would stop the service too early or keep it alive.
        runningCount--;
        if (runningCount == 0) stopSelf ();
    }
    
    // extracts the book from a downloaded archive: an epub entry if there is one, else the largest book entry
    private String resolveArchiveBook(String archive) {
        // Entries come from the archive's image listing and are then filtered down to those
        // AppConfig.isBookFile accepts.
        try {
            ArchiveReader r = ArchiveReader.openArchive(archive);
            ArrayList<String> imgs = r.listImages(true);

            ArrayList<String> entries = new ArrayList<>();
            for (String img : imgs) {
                if (AppConfig.isBookFile(img)) {
                    entries.add(img);
                }
            }
            // With no book entry the archive path itself is returned, so the caller keeps the
            // archive as the downloaded file.
            if (entries.size() == 0) return archive; 

            // The first ".epub" entry wins at once; until one is seen, best tracks the largest
            // entry by size, e.g. a.txt of 500 bytes then b.pdf of 900 bytes gives best = 1, and a
            // later c.epub at index 2 sets best = 2 and ends the loop.
            int best = 0;
            for (int i = 0; i < entries.size(); i++) {
                if (entries.get(i).toLowerCase().endsWith(".epub")) { best = i; break; }

                if (best != i) {
                    if (r.getEntryInfo(entries.get(best)).size < r.getEntryInfo(entries.get(i)).size) best = i;
                }
            }

            // The archive's directory and base name are kept and only the extension comes from the
            // chosen entry, e.g. /sd/Book.zip holding x/inner.epub is extracted to /sd/Book.epub.
            String out = FileUtils2.getParentPath(archive) + "/" + FileUtils2.getBaseName(archive) + FileUtils2.getExtension(entries.get(best));
            boolean ok = r.extractEntry(entries.get(best), out);
            // A failed extraction or any exception falls back to the archive path, so the result
            // is always a path that the rename step produced.
            return ok ? out : archive;
        } catch (Exception e) {
        	AppConfig.logError(e);
            return archive;
        }
    }
    
	/**
	 * State of one URL download; onStartCommand fills the request fields before start, and the
	 * worker thread, watcher thread and main-looper handlers then share this object.
	 */
	class DownloadTask2 {
		String url, bookFile, thumbFile, userAgent, cookie, username, password;
		int id;
		String libraryXml;
		NotificationManager notificationManager;
        Notification notification;
        DefaultHttpClient httpClient;
        BasicHttpParams httpParams;
        /**
         * Byte count written by the worker thread and read by buildResultNotification for the
         * "downloaded" text.
         */
        private int downloadedSize;
        /**
         * Limits authentication to one attempt: set when credentials are sent, and checked by
         * loadCredentialsAndRetry to stop a second 401 retry.
         */
        private boolean authAttempted;
        /**
         * Set by the first message resultHandler handles; the watcher thread and the worker can
         * both post results for one task.
         */
        private boolean finished;
        
		/**
		 * Receives progress from the worker threads: arg1 is bytes written so far and arg2 the
		 * expected total, or -1 when unknown.
		 */
		Handler progressHandler = new Handler(Looper.getMainLooper()) {
			 public void handleMessage(Message msg) {
				 int p=0;
				 // A percentage is shown only when the total is known and not exceeded, e.g.
				 // 2,000,000 of 8,000,000 bytes gives 25; with arg2 = -1 it stays 0.
				 if (msg.arg2>=msg.arg1) p = msg.arg1*100 / msg.arg2;
				 	RemoteViews contentView = notification.contentView;
		            contentView.setTextViewText(R.id.download_progress, Formatter.formatFileSize(getApplicationContext(), msg.arg1));
		            String s = "";
		            // An unknown total leaves the total text blank rather than showing a negative
		            // size.
		            if (msg.arg2>0) s = Formatter.formatFileSize(getApplicationContext(), msg.arg2);
		           	contentView.setTextViewText(R.id.download_total, s);
		           	contentView.setTextViewText(R.id.download_notification_progress_text, p>0? p+"%" : "");
		            contentView.setProgressBar(R.id.download_notification_progress_bar, 100, p, false);
		            // Notifying with the same id replaces the progress notification posted by
		            // start instead of adding a new one.
		            notificationManager.notify(id, notification);       			
			 }
		};
		
    	@SuppressWarnings("deprecation")
        Handler resultHandler = new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message msg) {
            	if (finished) return; //only the first result of a task is handled
            	finished = true;
            	AppConfig.log("-----------------download finished: " + DownloadTask2.this.url);
                // Cleanup happens before the branch for every outcome; removing the id also makes
                // the watcher thread exit on its next check.
                activeUrls.remove(DownloadTask2.this.url);
                tasks.remove(DownloadTask2.this.url); 
                activeIds.remove(id);
                notificationManager.cancel(id);
            	
            	// The request for a password is broadcast to this package only, carrying the book
            	// path so the receiver knows which download needs it.
            	if (msg.what==MSG_PASSWORD_REQUIRED) {
                  	Intent i = new Intent("com.xueyue.shuban.open_broadcast")
                 	.setPackage(BookDownloadService.this.getPackageName())
                 	.putExtra("need_password", bookFile);
            		sendBroadcast(i);
            	} else if (msg.what==MSG_DONE) {
            		// buildResultNotification may rename bookFile, so it must run before
            		// onBookDownloaded receives the final path.
            		notificationManager.notify(id, buildResultNotification(msg));
            		AppConfig.onBookDownloaded(bookFile, id);
            	} else if (msg.what==MSG_CANCEL){
            		FileUtils2.showToast(service,service.getString(R.string.cancel) 
            		+" \"" + FileUtils2.getBaseName(bookFile)+"\"");
            	} else if (msg.what==MSG_ERROR){
            		// The error text is the String that the sender put into msg.obj.
            		FileUtils2.showTimedToast(service,service.getString(R.string.error) 
            		+": " + (String)msg.obj ,1);
            	}
            	
                // Balances the acquire made in onStartCommand for this task.
                release();
            }
        };
        
        /**
         * Runs on a worker thread with an HttpClient response: checks the status, then streams the
         * body into the ".mr" file and posts exactly one result unless it hands off to a retry or
         * the task is already cancelled.
         */
        public void saveResponse(HttpResponse response){
	          if (isCancelled(id)) return;

	        	OutputStream out = null;
        	 	int read = 0, totalSizeLoaded = 0;
    			try {
	                int code = response.getStatusLine().getStatusCode();
	                // A 401 hands off to loadCredentialsAndRetry, which may call
	                // downloadWithCredentials and so saveResponse again; authAttempted keeps this
	                // to one extra pass.
	                if (code==HttpStatus.SC_UNAUTHORIZED) { //maybe password required
	                	this.loadCredentialsAndRetry();   	
	                	return;
	                }
	                if (code != HttpStatus.SC_OK) {
	                	this.resultHandler.sendMessage(this.resultHandler.obtainMessage(MSG_ERROR, response.getStatusLine().toString()));
	                	return;
	                }
	                HttpEntity entity = response.getEntity();
	                // Stays -1 when Content-Length is missing or not a number, and progressHandler
	                // then shows no percentage.
	                int totalBytesExpected = -1;
	                InputStream stream = entity.getContent();
	                byte[] buffer = new byte[1024 * 8];
	                
					try{
	                    Header contentLength = response.getFirstHeader("Content-Length");
	                    totalBytesExpected = Integer.valueOf(contentLength.getValue());
					}catch (Exception e){}
					
	                // Bytes always go to bookFile plus ".mr"; the final name is chosen later in
	                // buildResultNotification from the content and extension.
	                out = FileUtils2.getOutputStream(bookFile+".mr");
	                if (out==null) out = new FileOutputStream(bookFile+".mr");
					
					long lastTime = 0;
	                while ((read = stream.read(buffer))!=-1) {
	                    // Cancellation is checked once per buffer of up to 8 KB, so it takes
	                    // effect between reads.
	                    if (isCancelled(id)){
	                    	AppConfig.log("*****send cancel message from DownloadHandler(2)");
	                        this.resultHandler.sendEmptyMessage(MSG_CANCEL);                 	
	                        return;
	                    }
	                    out.write(buffer, 0, read);
						
	                    totalSizeLoaded += read;
						//update progress notification every 1 second
						if (android.os.SystemClock.elapsedRealtime()-lastTime>1000) {
							lastTime = android.os.SystemClock.elapsedRealtime();			
			                this.progressHandler.sendMessage(this.progressHandler.obtainMessage(0, totalSizeLoaded, totalBytesExpected));	                    
						}
	                }
	                // Stored before MSG_DONE is sent so the main thread sees the final count when
	                // building the result notification.
	                this.downloadedSize=totalSizeLoaded;
	                this.resultHandler.sendEmptyMessage(MSG_DONE);
									         
	    		}catch(Exception e){
	    			// Any exception during the transfer becomes MSG_ERROR with a readable message;
	    			// the finally block still closes the output file.
	    			this.resultHandler.sendMessage(this.resultHandler.obtainMessage(MSG_ERROR, AppConfig.getErrorMessage(e)));
	    		}finally {
	                if (out!=null) {
	                	try {		                		
	                		out.close(); 
	                	} catch (Exception e2){		                
	                		AppConfig.logError(e2);
	                	}	                    
	                }
		        } 
	}
        
        /**
         * Streams the URL through FileUtils2.openUrlConnection with the task's user agent and
         * cookie; used when a WebView cookie exists and no username was given, and as the fallback
         * after an IllegalArgumentException from HttpClient.
         */
        public void downloadWithUrlConnection2(){
        	if (isCancelled(id)) return;
        	
        	OutputStream out = null;
        	int totalSizeLoaded = 0, read = 0;
        	
            try {
                // The output file is opened before connecting, the same ".mr" path that
                // saveResponse uses.
                out = FileUtils2.getOutputStream(bookFile+".mr");
                if (out==null) out = new FileOutputStream(bookFile+".mr");
                
                URLConnection conn = FileUtils2.openUrlConnection(this.url, this.userAgent, this.cookie);

                // getContentLength returns -1 when the length is unknown, which progressHandler
                // treats as no percentage.
                int totalBytesExpected = conn.getContentLength(); 
                InputStream stream = conn.getInputStream();
                byte[] buffer = new byte[1024 * 8];
                
				long lastTime=0;
                while ((read = stream.read(buffer))!=-1) {
                    if (isCancelled(id)){
                    	AppConfig.log("*****send cancel message from DownloadHandler(2)");
                        this.resultHandler.sendEmptyMessage(MSG_CANCEL);                 	
                        return;
                    }
                    out.write(buffer, 0, read);
					
                    totalSizeLoaded += read;
					//update progress notification every 1 second
					if (android.os.SystemClock.elapsedRealtime()-lastTime>1000) {
						lastTime = android.os.SystemClock.elapsedRealtime();			
		                this.progressHandler.sendMessage(this.progressHandler.obtainMessage(0, totalSizeLoaded, totalBytesExpected));	                    
					}
                }
                this.downloadedSize=totalSizeLoaded;
                this.resultHandler.sendEmptyMessage(MSG_DONE);
	    		}catch(Exception e){
	    			this.resultHandler.sendMessage(this.resultHandler.obtainMessage(MSG_ERROR, AppConfig.getErrorMessage(e)));
	    		}finally {
	                if (out!=null) {
	                	try {		                		
	                		out.close(); 
	                	} catch (Exception e2){		                
	                		AppConfig.logError(e2);
	                	}	                    
	                }
		        }                    	
        }
        
        /**
         * Builds the ongoing progress notification with an indeterminate bar; progressHandler
         * later edits its contentView in place.
         */
        private Notification buildNotification() {
            String name = FileUtils2.getBaseName(bookFile);

            RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.download_notification);        
            contentView.setTextViewText(R.id.download_notification_title, name);
	        contentView.setTextViewText(R.id.download_notification_progress_text, "0%");
	        contentView.setTextViewText(R.id.download_progress,"");
	        contentView.setTextViewText(R.id.download_total,"");
            contentView.setProgressBar(R.id.download_notification_progress_bar, 100, 0 , true);
        
            PendingIntent contentIntent = PendingIntent.getActivity(service, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);
            Notification nf;
            // On API 16 and above the cancel button opens BookDownloadCancelAct with this id; the
            // time-based action makes each Intent distinct, so PendingIntents sharing request code
            // 0 are not merged.
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN) { 
                Intent i = new Intent(service, BookDownloadCancelAct.class);
                i.putExtra("id", id);
                i.setAction(String.valueOf(System.currentTimeMillis()));
                PendingIntent p = PendingIntent.getActivity(service, 0, i, PendingIntent.FLAG_IMMUTABLE);
                contentView.setOnClickPendingIntent(R.id.serviceCancel, p);
                Notification.Builder builder = new Notification.Builder(getApplicationContext());
                AppConfig.setupNotificationBuilder(builder);
                nf = builder.build();
            }else{
                nf = new Notification();
                // Older platforms hide the cancel button, so cancelling there relies on the cache
                // marker file alone.
                contentView.setViewVisibility(R.id.serviceCancel,View.GONE);
            }
            nf.icon = android.R.drawable.stat_sys_download;
            // The ongoing flag keeps the progress notification from being swiped away while the
            // download runs.
            nf.flags |= Notification.FLAG_ONGOING_EVENT;
            nf.contentView = contentView;
        	nf.contentIntent = contentIntent;	
            return nf;
	
        }
        
        /**
         * Besides building the tap intent, this sends a "downloaded" broadcast with the final path
         * on every call.
         */
        private Intent createOpenIntent() {
          	Intent i = new Intent("com.xueyue.shuban.open_broadcast").setPackage(getPackageName())
          			.putExtra("downloaded", true).putExtra("bookFile", this.bookFile);
        			sendBroadcast(i); 
        			
              	// The extension decides which screen opens: .cbz and .cbr go to the gallery, other
              	// book files to ActivityTxt, and everything else to ActivityMain.
              	if (bookFile.endsWith(".cbz")||bookFile.endsWith(".cbr")) {
                	i = new Intent(getApplicationContext(), PicGalleryShow.class);
                	i.setAction(String.valueOf(System.currentTimeMillis()));
                    i.putExtra("imageFile", bookFile);
             } else if (AppConfig.isBookFile(bookFile)){
            		i = new Intent(getApplicationContext(), ActivityTxt.class);
                	i.setAction(String.valueOf(System.currentTimeMillis()));
            		i.putExtra("bookFile", bookFile);
         		} else {
                	i = new Intent(getApplicationContext(), ActivityMain.class);
                	i.setAction(String.valueOf(System.currentTimeMillis()));
                    i.putExtra("fromNotification", true);
                    i.putExtra("bookFile", bookFile);
           		}
              	
          	return i;
        }
        
        /**
         * Runs on the main looper for MSG_DONE: gives the ".mr" file its final name, extracts a
         * book from an archive, copies the thumbnail as a cover, and builds the tap-to-open
         * notification.
         */
        protected Notification buildResultNotification(Message msg){
        	boolean ok = true;
        	int icon = android.R.drawable.stat_sys_download_done;
     	    String title, text;
     	    
     	    // A lowercase copy of the original name, taken before any rename, is kept for the .apk
     	    // check below.
     	    String file = bookFile.toLowerCase();
           	//detect the real extension and rename the .mr file
            try {
	        	File mrFile = new File(bookFile+".mr");
	        	// An empty or missing ".mr" file skips naming, extraction and the cover copy
	        	// altogether.
	        	if (mrFile.isFile() && mrFile.length()>0) {        		
	        		String suffix = FileUtils2.getExtension(file);
	        		if (suffix.equals(".pdf") || suffix.equals(".epub") || AppConfig.isBookExtension(suffix) || suffix.equals(".cbz") || suffix.equals(".cbr")|| suffix.equals(".txt") 
	        				|| suffix.equals(".html")|| suffix.equals(".htm")|| suffix.equals(".apk")) {
	        			//known extension, keep the file name
				} else {
				    // An unknown extension is replaced by one sniffed from the content; an empty
				    // result falls back to ".txt".
				    String gen = FileUtils2.detectExtension(FileUtils2.convertCharset(FileUtils2.readFile(bookFile+".mr"), "UTF-8", 2));
			        if (FileUtils2.isEmpty(gen)) gen=".txt";
	        			// Drops the old extension, e.g. /sd/dl/view.php holding a zip that is a
	        			// valid epub becomes /sd/dl/view.epub, one that is an apk becomes
	        			// view.apk, and any other zip becomes view.zip.
	        			bookFile = FileUtils2.getParentPath(bookFile)+"/"+FileUtils2.getBaseName(bookFile);
		        		if (gen.equals(".zip")) { 
				        	if (FileUtils2.isApkFile(mrFile.getAbsolutePath())) 
				        		bookFile+=".apk";
				        	else {
						    	EpubBook ep = new EpubBook(mrFile.getAbsolutePath());
				        		if (ep.valid) bookFile+=".epub";
				        		else bookFile+=".zip";
				        	}	        				
		        		} else {
		        			bookFile+=gen;
		        		}
				}
        			// Archive extraction is tried only after a successful rename, and only for
        			// .zip or .rar names.
        			if (FileUtils2.renameFile(mrFile.getAbsolutePath(), bookFile, true)) { //renamed successfully
                		if (bookFile.endsWith(".zip") || bookFile.endsWith(".rar")) {
                            bookFile = resolveArchiveBook(bookFile);
                        }
        			}
        			
        			//rename thumb file
        			if (FileUtils2.fileExists(this.thumbFile)) {
            			// The thumbnail is copied only when no cover exists yet, so an existing
            			// cover is never replaced.
            			String s = AppConfig.getCoverFile(bookFile);
            			if (FileUtils2.isEmpty(s)) {
            				FileUtils2.copyFile(this.thumbFile, AppConfig.coverDir+"/"+FileUtils2.getFileName(bookFile)+".png", true);
            			}
        			}
        			
	        	}
        	}catch(Exception e){AppConfig.logError(e);}
        	
        	
     	    // Success needs a non-null path and a message that is not MSG_ERROR; otherwise the
     	    // notification shows the error text.
     	    if (bookFile!=null && msg.what!=MSG_ERROR) {
     	    	String name = FileUtils2.getBaseName(bookFile);
     	    	// Either the original or the final name ending in .apk marks the download as an
     	    	// app.
     	    	if (file.endsWith(".apk")||bookFile.endsWith(".apk")) name = "(应用程序)" + name;
     		    title = name;
     	    	text = getResources().getString(R.string.downloaded) + " " + Formatter.formatFileSize(getApplicationContext(), this.downloadedSize);
     	    }else{
        		ok = false;
     		    title = getResources().getString(R.string.error); 
     		    text = getResources().getString(R.string.error) + ": " + (bookFile==null? "无效书籍文件":(String)msg.obj);       		    
     	    }
     	    
     	    Intent intent;
     	   	// Only a successful download gets an intent that opens the file; a failure gets a bare
     	   	// Intent.
     	   	if (ok==false) intent = new Intent();
     	   	else intent = createOpenIntent();	        	    	
        	PendingIntent ctIntent = PendingIntent.getActivity(service, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        	
            // Below KitKat the notification is built with the old constructor and
            // setLatestEventInfo called by reflection; a failed call is only logged and the
            // notification is still returned.
            if (Build.VERSION.SDK_INT<Build.VERSION_CODES.KITKAT) {
            	Notification notify = new Notification(icon, text, System.currentTimeMillis());
            	notify.flags |= Notification.FLAG_AUTO_CANCEL;
                try {
                    notify.getClass().getMethod("setLatestEventInfo", 
    		  		        new Class[] { Context.class , CharSequence.class , CharSequence.class, PendingIntent.class }).invoke(
    		  		        		notify, new Object[] { getApplicationContext() , title, text, ctIntent});
                } catch(Throwable e) {
                	AppConfig.logError(e);
                }
                return notify;
            } else {
                Notification.Builder builder = new Notification.Builder(getApplicationContext())
	                .setSmallIcon(icon)
	                .setAutoCancel(true)  // hide notification when tapped
	                .setContentIntent(ctIntent)
	                .setContentTitle(title)
	                .setContentText(text);
                AppConfig.setupNotificationBuilder(builder);
                return builder.build();
            }
        }
        
        /**
         * Repeats the request on a new HttpClient that uses the httpParams set up in start, with
         * the given credentials for any host, port and realm, and then runs saveResponse on the
         * reply.
         */
        protected void downloadWithCredentials(final String username , final String password){
        	try {
	            httpClient = new DefaultHttpClient(httpParams);       
	            CredentialsProvider credProvider = httpClient.getCredentialsProvider();
	            Credentials credentials = new UsernamePasswordCredentials(username, password); 
	            credProvider.setCredentials(new AuthScope(null, -1, null), credentials);      
	            
	            HttpGet request = new HttpGet(url);
	            HttpResponse response = httpClient.execute(request);
	                        
	            saveResponse(response);
	        } catch(Exception e) {
	        	resultHandler.sendMessage(resultHandler.obtainMessage(MSG_ERROR, AppConfig.getErrorMessage(e)));
	        }	        	
        }
        
        /**
         * Reached only from a 401 in saveResponse; it sends MSG_PASSWORD_REQUIRED when there is no
         * preference file name, no stored user name or password, or an attempt was already made.
         */
        void loadCredentialsAndRetry() {
        	if (FileUtils2.isEmpty(this.libraryXml)) {
        		resultHandler.sendEmptyMessage(MSG_PASSWORD_REQUIRED);
        		return;
        	}
        	
			// The preference file is named by the intent's library_xml extra, and the stored
			// password is decrypted before use.
			SharedPreferences settings = service.getSharedPreferences(this.libraryXml, 0);
			String userName = settings.getString("username", "");
			String password = settings.getString("password", "");
			password = AppConfig.decryptPassword(password);
			if (userName.equals("")||password.equals("")||this.authAttempted) {
            	resultHandler.sendEmptyMessage(MSG_PASSWORD_REQUIRED);				
			}else {
				// Marked before the retry, so a second 401 from that retry ends in
				// MSG_PASSWORD_REQUIRED instead of looping.
				this.authAttempted = true;
	        	this.downloadWithCredentials(userName, password); //load password and retry  	
			}
        }
        
        /**
         * Called on the main thread from onStartCommand after the fields are set; it registers the
         * task, posts the progress notification, and starts the watcher and worker threads.
         */
        void start() {
    		activeUrls.add(this.url);
    		activeIds.add(id);
    		
    		authAttempted = false;
    	
    	    // The WebView's cookie for this URL decides the transfer path below and is sent with
    	    // the request.
    	    cookie = CookieManager.getInstance().getCookie(this.url);
    		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
    		notification = buildNotification();
    		notificationManager.notify(id, notification);
    		
    		// On API 15 and above a watcher thread checks the cancel marker about once per second
    		// and stops when the task leaves activeIds; when it finds the marker it removes the id
    		// itself and posts MSG_CANCEL.
    		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
        		Thread tc = new Thread() {
					@Override
    				public void run() {
        				long timer = SystemClock.elapsedRealtime();	
        				while(true){
        					if (!activeIds.contains(id)) return;
        					if ((SystemClock.elapsedRealtime() - timer) < (1*1000)) continue;
        					timer = SystemClock.elapsedRealtime();
        					if (isCancelled(id)) break;
        				}
        				activeIds.remove(id);
        				AppConfig.log("*****send cancel message from DownloadHandler(1)");
                        resultHandler.sendEmptyMessage(MSG_CANCEL); 					
					} 
        		};
        		tc.setPriority(Thread.MIN_PRIORITY);
        		tc.start();
    		}
    		
        	Thread t = new Thread(new Runnable() {
    			public void run() {
    				// URLConnection is used only when a cookie exists and no username was given;
    				// every other case goes through HttpClient.
    				if (FileUtils2.isEmpty(cookie)==false && FileUtils2.isEmpty(username))
    					downloadWithUrlConnection2();
    				else {
	    				String errorMsg = null;
		    		    try {
			        	    httpParams = new BasicHttpParams();
			        	    // Connections that take more than 10 seconds to open fail into the
			        	    // catch below.
			        	    HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
			        	    HttpProtocolParams.setUserAgent(httpParams, userAgent);

			        	    httpClient = new DefaultHttpClient(httpParams);
				        	
					        if (FileUtils2.isEmpty(cookie)==false) {
					        	// Cookies are parsed into a store scoped to the URL's domain and
					        	// set on the client.
					        	BasicCookieStore store = parseCookies(cookie, FileUtils2.getDomain(url));
					        	HttpContext localContext = new BasicHttpContext();
								localContext.setAttribute(ClientContext.COOKIE_STORE,store);
								httpClient.setCookieStore(store);
					        }
			        	    
				        	// Credentials from the intent count as the one attempt, so a 401
				        	// afterwards goes straight to MSG_PASSWORD_REQUIRED.
				        	if (username!=null && password!=null) {
				        		authAttempted = true;
				        		CredentialsProvider credProvider = httpClient.getCredentialsProvider();
				        		Credentials credentials = new UsernamePasswordCredentials(username, password);
				        		credProvider.setCredentials(new AuthScope(null, -1, null), credentials);				        		
				        	}
						       
			        	    HttpGet request = new HttpGet(url);
			        	    HttpResponse response = httpClient.execute(request);

			        	    saveResponse(response);
			    		} catch(Exception e){
			    			// Without a username an IllegalArgumentException switches to the
			    			// URLConnection path; other exceptions are posted below as MSG_ERROR.
			    			if (username==null && e instanceof IllegalArgumentException) {
			    				AppConfig.logError(e);  
								// fall back to URLConnection
								AppConfig.log("*************use downloadWithUrlConnection() instead************");
								downloadWithUrlConnection2();	
							} else {	
								errorMsg = AppConfig.getErrorMessage(e);		 								
							}	
			    		} 
		    		    if (errorMsg!=null) {
		    		    	resultHandler.sendMessage(resultHandler.obtainMessage(MSG_ERROR, errorMsg));
		    		    }
    				} 	
    			}	
    		});
        	t.setPriority(Thread.MIN_PRIORITY);
        	t.start();
        }
        
	}
	
	/**
	 * Returns the task still stored for this URL or creates one with only its URL set.
	 */
	DownloadTask2 getTask(String url) {
		if (this.tasks.containsKey(url)) {
			return tasks.get(url);
		} else {
			DownloadTask2 t = new DownloadTask2();
			t.url = url;
			tasks.put(url, t);
			return t;
		}
	}

	/**
	 * Splits on ";" and then "=": "a=1; b" gives cookie "a" with value "1" and " b", leading space
	 * kept, with a null value; "t=x=y" splits into three parts and so also gets a null value.
	 */
	private BasicCookieStore parseCookies(String cookie, String Domain) {
		String[] items = cookie.split(";");
		BasicCookieStore store = new BasicCookieStore();
		for(int i=0; i<items.length; i++) {
			String[] ss = items[i].split("=");
			BasicClientCookie c;
			if (ss.length==2) 
				c = new BasicClientCookie(ss[0], ss[1]);
			else 
				c = new BasicClientCookie(ss[0], null);
			c.setDomain(Domain);
			store.addCookie(c);	
		}
		return store;
	}
    
	   /**
	    * A download counts as cancelled while a file named after its id exists in the data
	    * directory's cache folder, e.g. id 7 checks <dataDir>/cache/7.
	    */
	   private boolean isCancelled(int downloadId) {
		   String cachePath = getApplicationInfo().dataDir + "/cache/";
		   return FileUtils2.fileExists(cachePath+downloadId);	
	   }
	   
	@Override
    public void onDestroy() {
		// Logs how many URLs are still marked active when the service is destroyed.
		AppConfig.log("-----------------download service destroy: " + this.activeUrls.size());
        super.onDestroy();
    }
	
    @Override
    public IBinder onBind(Intent intent) {
    	// Binding is not supported; the service is driven only through start intents.
    	return null;
    }
    
    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }
    
    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }
    
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
	        service = this;
	        // Every call acquires once, and each branch below leads to exactly one release, either
	        // immediately or when the task's result is handled.
	        acquire();		
				
	        final String url = intent.getStringExtra("url"); 			        
			// A null URL or one already downloading is released at once without starting a task.
			if (url!=null && this.activeUrls.contains(url)==false){ //skip a url that is already downloading
		        DownloadTask2 t = this.getTask(url);
				// The id doubles as the notification id and the cancel marker file name, and
				// defaults to 0 when the extra is missing.
				t.id = intent.getIntExtra("id", 0);
	            t.bookFile = intent.getStringExtra("saveName");
	            t.thumbFile = intent.getStringExtra("thumbFile");
	            if (t.bookFile==null) {
                    // Without a saveName extra the target path is derived from the URL.
                    t.bookFile = FileUtils2.getFileNameFromUrl(url);
	            }
	            t.libraryXml = intent.getStringExtra("library_xml");
	            t.userAgent = intent.getStringExtra("user_agent");
	            // A missing user agent becomes an empty string before it reaches the HTTP
	            // parameters.
	            if (t.userAgent==null) t.userAgent = "";
	            t.username = intent.getStringExtra("username");
	            t.password = intent.getStringExtra("password");
	            t.start();
			} else {
				this.release();
			}	           	
		}catch(Exception e){
			AppConfig.logError(e);
		}
 
		return super.onStartCommand(intent, flags, startId);
	}          			    
}
