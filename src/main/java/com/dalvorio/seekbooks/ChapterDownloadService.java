/*
 * Downloads the queued chapters of a web book in a started service, with one job per book file and
 * progress shown in a notification. startDownload parks the book and a copy of the queue in static
 * fields and starts the service. onStartCommand hands them to the book's DownloadJob, or swaps the
 * queue into a job that is already running. A job takes one chapter at a time on the main looper:
 * it fetches the chapter from the web or through TS, saves it, and schedules the next step after a
 * short delay, pushing any follow-up pages to the front of the queue. A cancel-marker file or an
 * error ends the job through finish, and an acquire/release count stops the service once nothing
 * is pending.
 */
package com.dalvorio.seekbooks;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.widget.RemoteViews;

import com.dalvorio.WB.DownloadTask;
import com.dalvorio.WB.DownloadTask.Callback;
import com.dalvorio.WB.DownloadTask.Result;
import com.dalvorio.WB.S;
import com.dalvorio.discuss.TS;
import com.dalvorio.source.service.web.RequestCallback;
import com.dalvorio.source.service.web.utils.ReturnData;
import com.brirator.aaa.AppConfig;
import com.brirator.aaa.BookBase;
import com.brirator.aaa.BookBase.Chapter;
import com.brirator.aaa.FileUtils2;
import com.brirator.aaa.WebBook;
import com.brirator.aaa.WebBook.ChapterRequest;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class ChapterDownloadService extends Service {

	/**
	 * Set on each onStartCommand; job notifications, toasts and messages use it as their context.
	 */
	public ChapterDownloadService serviceInstance;
 	/**
 	 * Holds the notification ids of running jobs. An id's presence means its job is running, and
 	 * the cancel watcher thread exits once the id is gone.
 	 */
 	final Set<Integer> runningIds = new HashSet<Integer>();
 	volatile int activeCount=0;
 	/**
 	 * Every onStartCommand acquires once. The matching release comes at once when nothing was
 	 * pending or the book's job is running already (it takes the new queue), or from finishHandler
 	 * when the job ends; stopSelf runs when the count returns to zero.
 	 */
 	private void acquire() { activeCount++; }
 	private void release() { 
 		if (--activeCount==0) 
 			stopSelf(); 
 	}
 		
	/**
	 * Handoff from startDownload to onStartCommand. onStartCommand clears both fields after taking
	 * them, so a later start with nothing pending only releases.
	 */
	public static WebBook pendingEbook;
	public static ArrayList<ChapterRequest> pendingChapters; 
	
	public static boolean startDownload(Context context, WebBook ebook, ArrayList<ChapterRequest> buildChapterQueue) {
		if (ebook==null || FileUtils2.isEmptyList(buildChapterQueue)) return false;
		pendingEbook = ebook;
		// The queue is cloned, so the job removing items does not empty the caller's list.
		pendingChapters = (ArrayList<ChapterRequest>) buildChapterQueue.clone();
		
		final Intent intent = new Intent(context, ChapterDownloadService.class);
		// The id is the hash of the current uptime as text. It becomes the notification id of a
		// newly started job and the name of its cancel-marker file.
		intent.putExtra("id", (""+SystemClock.elapsedRealtime()).hashCode());
		context.startService(intent);
		return true;
	}
	
    private boolean isCached(int notificationId){
        // A file named after the notification id in the app's data cache directory marks the job
        // as cancelled. Both downloadNext and the watcher thread check for it.
        return FileUtils2.fileExists(getApplicationInfo().dataDir+"/cache/"+notificationId);
    }
    
	static final int MSG_ERROR = 0, MSG_DONE = 1, MSG_CANCELLED=3;

    private HashMap<String, DownloadJob> tasksByFile = new HashMap<String, DownloadJob>();
    
    DownloadJob getOrCreateTask(String downloadFile) {
    	// don't clean up those downloadJob, unless download completed
    	if (tasksByFile.containsKey(downloadFile)) return tasksByFile.get(downloadFile);

		DownloadJob t = new DownloadJob();
		t.bookFile = downloadFile;
		tasksByFile.put(downloadFile, t);
		
    	return t;
     }

    @Override
    public void onRebind(Intent intent) {
    	super.onRebind(intent);
    }

	public int onStartCommand(Intent intent, int flags, int startId) {
	    try {
	    	serviceInstance = this;
	    	
			acquire(); //make sure the service will not be stopped
			if (pendingEbook!=null && !FileUtils2.isEmptyList(pendingChapters)) {
		    	DownloadJob t = getOrCreateTask(pendingEbook.bookFile);
		    	// A new job still has notificationId 0 here, so it counts as not running.
		    	boolean running = runningIds.contains(t.notificationId);
		    	
				if (!running) t.notificationId = intent.getIntExtra("id", 0);
				t.book = pendingEbook;
				t.queue = pendingChapters;

				pendingEbook=null;
				pendingChapters=null;
				
				// For a running job, the new queue replaces the old one and total is reset to its
				// size, so progress counts from the new list. The acquire is released at once
				// because the running job already holds one.
				if (!running) t.start();
				else { t.total = t.queue.size(); release(); }
			} else {
				release();
			}
	    } catch (Exception e) {
	    	AppConfig.logError(e);
	    }

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	/**
	 * Holds the state of one book's download. Its steps run on the main looper through
	 * nextStepHandler, and finish routes each ending through finishHandler.
	 */
	class DownloadJob {
		String bookFile;
		
		Notification notification;
		NotificationManager notificationManager;
		
		WebBook book;
		ArrayList<ChapterRequest> queue;
		ChapterRequest currentItem;
		
		int total, notificationId;


		Handler nextStepHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				downloadNext();
			}
		};

  		/**
  		 * Drops the job from the map and runningIds, replaces the progress notification with the
  		 * outcome, then releases the job's hold on the service.
  		 */
  		Handler finishHandler = new Handler(Looper.getMainLooper()) {
  			@Override
  			public void handleMessage(Message msg) {
				tasksByFile.remove(bookFile);
				
				runningIds.remove(notificationId);
				notificationManager.cancel(notificationId);
				
				if (msg.what==MSG_DONE) {
					notificationManager.notify(notificationId, buildFinishNotification(msg));
				} else if (msg.what==MSG_CANCELLED) {
					FileUtils2.toast(serviceInstance, AppConfig.localize("已取消缓存: ") + FileUtils2.getOnlyFilename(bookFile));
				} else if (msg.what==MSG_ERROR) {
					FileUtils2.showMessage(serviceInstance, serviceInstance.getString(R.string.error)+": "+FileUtils2.getOnlyFilename(bookFile), (String)msg.obj, 1);
				}

				release();
  			}
  		};
  		
		/**
		 * The id is registered first because the watcher thread exits as soon as the id is missing
		 * from runningIds.
		 */
		void start() {
			runningIds.add(notificationId);
			this.total = queue.size();
			notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			notification = buildNotification();
			notificationManager.notify(notificationId, notification);

			// watch for the cancel mark once per second
	       	Thread autoslide = new Thread() {
	    		public void run() {
	    			long last = SystemClock.elapsedRealtime();
	    			while (true) {
	    				if (!runningIds.contains(notificationId)) return;
						// The marker check is skipped until a second has passed since the last
						// one.
						if (SystemClock.elapsedRealtime()-last<1000) continue;
						last = SystemClock.elapsedRealtime();
						
	    				if (isCached(notificationId)) {
	    					// cancelled on the main thread, where the steps run, unless the job ended meanwhile
	    					finishHandler.post(new Runnable() {
	    						public void run() {
	    							// remove returns false when finish already ran for this job,
	    							// so the job is not finished twice.
	    							if (runningIds.remove(notificationId)) finish(MSG_CANCELLED, null);
	    						}
	    					});
	    	    			return;
	    				}
	    			}
	    		}
	    	};
	    	autoslide.setPriority(Thread.MIN_PRIORITY);
	    	autoslide.start();
	    	
			downloadNext();
		}

		private Intent createReaderIntent() { 
			Intent intent = new Intent(getApplicationContext(), ActivityTxt.class);
			// A unique action keeps each intent distinct, so PendingIntent.getActivity does not
			// reuse an earlier one carrying another bookFile.
			intent.setAction(String.valueOf(System.currentTimeMillis()));
			intent.putExtra("bookFile", bookFile);
			return intent;
		}

		protected Notification buildFinishNotification(Message msg) {
			String title = FileUtils2.getOnlyFilename(bookFile);
			// The count shown is total, the size of the last queue given to the job.
			String error = AppConfig.localize("已缓存"+total+"章");
			Intent intent = createReaderIntent();
			
			
			PendingIntent pIntent = PendingIntent.getActivity(serviceInstance, 0, intent, PendingIntent.FLAG_IMMUTABLE);
			Notification n = null;
			// Below API 19 the old constructor is used and setLatestEventInfo is called by
			// reflection; a failure there is only logged.
			if (Build.VERSION.SDK_INT < 19) {
				n = new Notification(android.R.drawable.stat_sys_download_done,
						error, System.currentTimeMillis());
				n.flags |= Notification.FLAG_AUTO_CANCEL;
				try {
					Method m = n.getClass()
							.getMethod("setLatestEventInfo", Context.class,
									CharSequence.class, CharSequence.class,
									PendingIntent.class);
					m.invoke(n, getApplicationContext(), title, error,pIntent);
				} catch (Throwable e) {
					AppConfig.logError(e);
				}
				return n;
			} else {
				Notification.Builder builder = new Notification.Builder(getApplicationContext())
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.setAutoCancel(true).setContentIntent(pIntent)
				.setContentTitle(title).setContentText(error);
				AppConfig.setNotificationChannel(builder);
				n = builder.build();
			}
			return n;
		}
        
		void updateNotificationProgress() {
			try {
				// Counts chapters done so far. For example, total 10 with 7 left in the queue
				// shows "3/10" and fills the bar to 3 of 10.
				int progress = this.total - this.queue.size();

				RemoteViews contentView = notification.contentView;
				contentView.setTextViewText(R.id.download_progress, "");
				contentView.setTextViewText(R.id.download_total, progress + "/" + this.total);
				contentView.setTextViewText(R.id.download_notification_progress_text, this.queue.size() + "");
				contentView.setProgressBar(R.id.download_notification_progress_bar, this.total, progress, false);
				notificationManager.notify(this.notificationId, notification);
			} catch (Exception e) {
				AppConfig.logError(e);
			}
		}

		private void downloadNext() {
			// This check comes first, so an empty queue ends as done even when the cancel marker
			// exists.
			if (queue.size() == 0) {
				finish(MSG_DONE, null);
				return;
			}
	    	
    		if (isCached(this.notificationId)){
    			finish(MSG_CANCELLED, null);
    			return;
    		}
    		
    		updateNotificationProgress();

    		this.currentItem = queue.get(0);
			// The item leaves the queue before its fetch, so progress counts it as done while it
			// loads.
			queue.remove(0);

			final ChapterRequest cacheItem = this.currentItem;
			// Chapters with a TS reference are fetched through TS; the rest are downloaded from
			// their URL with the site's user agent.
			if (cacheItem.tsChapter!=null) {
				loadCachedChapter(cacheItem);
			} else {
				Result result = new Result();
				result.callback = new Callback() {

					@Override
					public void onError(Result result, String err) {
						// Errors that arrive after finish has nulled currentItem are ignored.
						if (currentItem != null) finish(MSG_ERROR, err);
					}

					@Override
					public void onCancel() {
						// A cancelled download ends the job as an error with the default message.
						finish(MSG_ERROR, null);
					}

					@Override
					public void onProgress(Result result, int progress, int max) {
					}

					@Override
					public void onFinish(Result result) {
						onPageDownloaded(result);
					}

				};
				DownloadTask.download(null, result, new String[]{cacheItem.url, null, book.site.userAgent});
			}
		}
		
		private void loadCachedChapter(final ChapterRequest cacheItem) {
			TS.getChapter(cacheItem.tsChapter, new TS.OnChapterResult() {
				@Override
				public void result(String error, TS.Chapter chapter) {
					if (book==null) return;
					// currentItem is null when the job finished or was cancelled meanwhile, and
					// nothing is saved or retried then.
					if (currentItem==null) return;
												
					if (error!=null) {
						// give up after more than 5 failures
						if (++retryCount>5)
							finish(MSG_ERROR, null);
						else {
							// Below six failures, the failed chapter is not saved and the job
							// moves on to the next queued item after the usual delay.
							nextStepHandler.sendEmptyMessageDelayed(0, FileUtils2.randomInt(50)+100);
							currentItem = null;
						}
						return;
					}
					
					// Passes false as the last argument, as loadChapterContent does, while web
					// pages pass their request's appendOnly.
					WebBook.saveChapterContent(book.getBookName(), book.getAuthor(), book.site, currentItem.chapterId, chapter.name, chapter.text, chapter.url, false);
					
					nextStepHandler.sendEmptyMessageDelayed(0, FileUtils2.randomInt(50)+100);
					currentItem = null;						
				}
			});
		}
		/**
		 * Counts TS failures across the whole job and is only ever incremented, so the sixth
		 * failure in any chapter ends the job.
		 */
		private int retryCount;

        private Notification buildNotification() {
            String title = FileUtils2.getOnlyFilename(bookFile);
			Notification notification;
			RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.download_notification);// 新建一个远程视图
			contentView.setTextViewText(R.id.download_notification_title, title);
			contentView .setTextViewText(R.id.download_notification_progress_text, "" + this.total);
			contentView.setTextViewText(R.id.download_progress, "");
			contentView.setTextViewText(R.id.download_total, "");
			// The bar stays indeterminate until the first updateNotificationProgress sets real
			// values.
			contentView.setProgressBar(R.id.download_notification_progress_bar, this.total, 0, true);
			// Tapping the notification body fires an empty intent; only the cancel button acts.
			PendingIntent contentIntent = PendingIntent.getActivity(serviceInstance, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);
			// From API 16 the layout's cancel button opens BookDownloadCancelAct with this job's
			// id; below that, the button is hidden.
			if (Build.VERSION.SDK_INT >= 16) {
				Intent beyondintent = new Intent(serviceInstance, BookDownloadCancelAct.class);
				beyondintent.putExtra("id", this.notificationId);
				beyondintent.setAction(String.valueOf(System.currentTimeMillis()));
				contentView.setOnClickPendingIntent(R.id.serviceCancel, PendingIntent.getActivity(serviceInstance, 0, beyondintent, PendingIntent.FLAG_IMMUTABLE));
				Notification.Builder builder = new Notification.Builder(getApplicationContext());
				AppConfig.setNotificationChannel(builder);
				notification = builder.build();
			} else {
				contentView.setViewVisibility(R.id.serviceCancel, View.GONE);
				notification = new Notification();// 新建状态栏通知
			}
			// 设置通知在状态栏显示的图标
			notification.icon =android.R.drawable.stat_sys_download;
			// 下载期间通知常驻状态栏
			notification.flags |= Notification.FLAG_ONGOING_EVENT;
			notification.contentView = contentView;
			notification.contentIntent = contentIntent;
			return notification;
		}

		private void onPageDownloaded(Result result) {
			S.BookSite rule = book.site;
			// last_url is stored on the site rule shared with the book before the content is
			// extracted.
			rule.last_url = result.final_url;
			String body = S.getChapterContent(result.html, rule);

			// currentItem is null when the job finished or was cancelled while the page loaded, and
			// nothing is saved or reported then.
			if (currentItem != null) {
						
				final ChapterRequest cacheItem = currentItem;
				int chapterId = cacheItem.chapterId;
				Chapter chapter = book.getChapters().get(chapterId);

				// An empty body ends the job as an error, unless the title marks a VIP chapter,
				// whose content is saved even when empty.
				if (!S.isVipChapter(chapter.title) && FileUtils2.isEmpty(body)) {
					finish(MSG_ERROR, null);
					return;
				}
					
				WebBook.saveChapterContent(book.getBookName(), book.getAuthor(), book.site, 
						chapterId, chapter.title, body, chapter.url, cacheItem.appendOnly);

				// add now url to refer header
				if (!cacheItem.headers.contains(result.url))
					cacheItem.headers.add(result.url);
				
				// url of the next chapter, where the paging of this one stops
				String nextChapterUrl = (chapterId<book.getChapters().size()-1) ? 
						book.getChapters().get(chapterId+1).url : null;
						
				String nextUrl = S.getNextContentUrl(result.html, book.site, cacheItem.headers, nextChapterUrl);
				if (!FileUtils2.isEmpty(nextUrl)) {
					// A further page becomes a new request for the same chapterId, flagged true,
					// and goes to the front of the queue so it is fetched next. It shares the
					// headers list, so referers keep building up across pages.
					ChapterRequest request = new ChapterRequest(nextUrl, book.site.userAgent,  
							book.getChapters().get(chapterId).title, chapterId, true, null);
					request.headers = cacheItem.headers;
					queue.add(0, request);
				}

				// delay the next download by a random time
				nextStepHandler.sendEmptyMessageDelayed(0, FileUtils2.randomInt(50)+100);
				
				// Nulling currentItem after the next step is scheduled marks this step complete,
				// so a late callback for it does nothing.
				currentItem = null;
			}
		}
		
 		private void finish(int state, String msg) {
 			// Clearing the queue and currentItem makes any callback still in flight return without
 			// saving. Removing pending step messages stops the chain, and dropping an earlier
 			// queued ending means only this one is shown.
 			queue.clear();
 			currentItem = null;
 			nextStepHandler.removeCallbacksAndMessages(null);
 			finishHandler.removeCallbacksAndMessages(null);
 			if (state==MSG_ERROR) {
	 			Message msg1 = finishHandler.obtainMessage(state, 
	 					msg == null ? AppConfig.localize("未能有效获取全部章节内容") : msg);
	 			finishHandler.sendMessage(msg1);
 			} else {
 				finishHandler.sendEmptyMessage(state);
 			}
 		}
 		
	}
    
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Fetches a single chapter outside any job, saves it, and reports its text or an error through
	 * callback. The web path delivers results on the main looper; the TS path calls back from
	 * within TS's result callback.
	 */
	public static void loadChapterContent(final BookBase book, final int chapterIndex, final RequestCallback callback) {
		Chapter chapter = book.getChapters().get(chapterIndex);
		
		TS.Chapter tsChapter = chapter.tsChapter;
		if (tsChapter != null) {
			TS.getChapter(tsChapter, new TS.OnChapterResult() {
				@Override
				public void result(String error, TS.Chapter chapter) {
					if (book==null) return;
					
					ReturnData data = new ReturnData();
					if (error!=null) {
						data.setErrorMsg(error);
						if (callback!=null) callback.call(data);
						return;
					} else {
						WebBook.saveChapterContent(book.getBookName(), book.getAuthor(), book.site, 
								chapterIndex, chapter.name, chapter.text, chapter.url, false);
					
						if (callback != null) {
							// The chapter's in-memory text is set to the tag value before
							// getChapterText reads it, the same as in the web path below.
							book.getChapters().get(chapterIndex).text="UN_LOAD_TAG";
							data.setData(book.getChapterText(chapterIndex));
							callback.call(data);
						}
					}
				}
			});
			return;
		}
		
		final Handler handler = new Handler(Looper.getMainLooper()){
			@Override
			public void handleMessage(Message msg) {
				if (callback == null || book==null)
					return;
				
				ReturnData data = new ReturnData();
				// A what of 0 means success; 1 means an error, with its message in obj.
				if (msg.what==0) {
					book.getChapters().get(chapterIndex).text="UN_LOAD_TAG";
					data.setData(book.getChapterText(chapterIndex));
					callback.call(data);
				}
				if (msg.what==1) {
					data.setErrorMsg((String)msg.obj);
					callback.call(data);
				}
			}
		};

		Result result = new Result();
		result.callback = new Callback() {
  
			@Override
			public void onFinish(Result result) {
				String body = S.getChapterContent(result.html, book.site);
				Chapter chapter = book.getChapters().get(chapterIndex);

				// An empty body on a non-VIP chapter is an error, as in a job. onCancel calls
				// nothing, as this fetch is not cancelable.
				if (S.isVipChapter(chapter.title) || !FileUtils2.isEmpty(body)) {
					WebBook.saveChapterContent(book.getBookName(), book.getAuthor(), book.site, 
							chapterIndex, chapter.title, body, chapter.url, false);
					handler.sendEmptyMessage(0);
				} else onError(result, null);
			}
			
			@Override
			public void onProgress(Result result, int progress, int max) {
			}

			@Override
			public void onError(Result result, String err) {
				handler.sendMessage(handler.obtainMessage(1, 
						err == null ? AppConfig.localize("未能有效获取全部章节内容") : err));
			}

			@Override
			public void onCancel() {
			}
		};
		// Downloads from the chapter's URL with the site's user agent, as a job does for web
		// chapters.
		DownloadTask.download(null, result, new String[]{chapter.url, null, book.site.userAgent});
	}
}
