/*
 * Manages the book-site list in two pager tabs: the first lists built-in sites with per-row
 * select, pin and verify controls, and the second hosts SourceManagerLayout for imported sources.
 * A site is verified by a chain of up to three downloads: search with DensityUtil.verifyKey, read
 * the first hit's table of contents, then read its first chapter. Each download callback posts a
 * coded message to the main-looper handler, which parses the page and either starts the next step
 * or records msg/err on the BookSite. A batch run keeps two queues (plain and JavaScript-search
 * sites) and starts up to AppConfig.verifyThreads from each. Whenever a chain ends, the next site
 * is pulled from a queue, and a delayed watchdog message restarts stalled queues. Selection edits
 * are written through S, and beforeFinish rebuilds the site list and returns RESULT_OK when the
 * selection or the TS source selection changed.
 */
package com.dalvorio.WB;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.Html;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager.OnPageChangeListener;

import com.dalvorio.WB.DownloadTask.Result;
import com.dalvorio.WB.DownloadTaskBrowser.CacheWebView;
import com.dalvorio.WB.S.BookSite;
import com.dalvorio.WB.S.WebBook;
import com.dalvorio.WB.S.WebChapter;
import com.dalvorio.baseapplication.CrashHandler2;
import com.dalvorio.baseapplication.DensityUtil;
import com.dalvorio.baseapplication.tablayout.TabLayout;
import com.dalvorio.components.ClearableEditText;
import com.dalvorio.components.MyViewPager;
import com.dalvorio.components.PopupMenuHelper;
import com.dalvorio.discuss.DiscussHelper;
import com.dalvorio.discuss.TS;
import com.dalvorio.discuss.source.source.SourceManagerLayout;
import com.dalvorio.seekbooks.ActivityMain;
import com.dalvorio.source.bean.BookSource;
import com.jude.swipbackhelper.SwipeBackHelper;
import com.jude.swipbackhelper.SwipeListener;
import com.brirator.aaa.AppConfig;
import com.brirator.aaa.FileUtils2;
import com.xueyue.shuban.R;

import java.util.ArrayList;
import java.util.List;

public class WebSitesAct extends SwipeBaseHeaderActivity implements OnClickListener{
	/**
	 * Set in onCreate; a new instance finishes the one recorded here, so only the latest stays
	 * open.
	 */
	public static WebSitesAct selfPref = null;

	ProgressDialog progressDlg;
	ViewGroup sitesLay;
	TextView titleTv;
	RecyclerView rv;
	/**
	 * searchSites holds the active filter result and replaces the full list in getDisplaySites
	 * while non-null. allSites caches getAllSites when disabled sites are hidden, and is reset to
	 * null whenever the underlying list must be rebuilt.
	 */
	ArrayList<BookSite> searchSites, allSites;
	/**
	 * Set by any selection edit. beforeFinish also sets it when the TS selection differs from
	 * tsSelected, and then reinitialises sites and returns RESULT_OK.
	 */
	boolean selectedChanged;
	/**
	 * When true, showSiteToast shows nothing; doVerifyAll2 clears it and showVerifyAllResult sets
	 * it from its argument.
	 */
	boolean isInterrupt; //中断扫描
	
	ProgressBar progresBar;
	TabLayout tabLayout;
    MyViewPager mainPager;
	LayoutInflater mainPagerInflater;  	
	ViewGroup mainPagerContainer;	
	
	SourceManagerLayout thirdLay;
	/**
	 * Taken from the "src" query parameter of the launching Intent's data URI; initThirdSites
	 * imports it on every instantiation of the second page while it is non-empty.
	 */
	String thirdImportUrl;
	/**
	 * True while SourceManagerLayout shows a search result, so the back key restores its list
	 * instead of leaving.
	 */
	boolean inThirdSearch;
	
	/**
	 * True while a batch verification runs. It gates recordVerifyProgress, continueVerifyAll and
	 * the toast header, and only showVerifyAllResult clears it.
	 */
	boolean verifyAllStart;
	/**
	 * Pending batch queues, split by javascriptSearch; sites are taken from index 0 and removed as
	 * their chain starts.
	 */
	ArrayList<BookSite> verifySitesNormal = new ArrayList<BookSite>();
	ArrayList<BookSite> verifySitesWb = new ArrayList<BookSite>();
	/**
	 * Snapshot of the TS selection at creation, compared source name by source name in
	 * beforeFinish.
	 */
	List<BookSource> tsSelected = TS.getSelectSources();

	/**
	 * Tears down verification (queues, site states, async tasks, pooled WebViews) and decides
	 * whether the caller must reload. The TS comparison is order-sensitive, so the same sources in
	 * a different order count as a change. The back key, the back button and the swipe-close all
	 * call this before finishing.
	 */
	private void beforeFinish() {
		verifySitesNormal.clear();
		verifySitesWb.clear();
		
		S.resetSiteStates();
		DownloadTaskAsync.stopAllTasks("WebSites beforeFinishe");
		DownloadTaskBrowser.destroyWebViews(cacheWebs);
		if (!selectedChanged) {
			List<BookSource> tsSelected2 = TS.getSelectSources();
			if (tsSelected2.size() == tsSelected.size()) {
				for (int i = 0; i < tsSelected.size(); i++) {
					if (!tsSelected.get(i).getBookSourceName().equals(tsSelected2.get(i).getBookSourceName())) {
						selectedChanged = true;
						break;
					}
				}
			} else
				selectedChanged = true;
		}
		
		if (selectedChanged) {
			S.initSites(true);
			setResult(Activity.RESULT_OK);
		}
		// The main screen reloads its discovery sources whether or not anything changed.
		if (ActivityMain.instance != null)
			ActivityMain.instance.loadDiscoverySources();
	}
	
	@Override
	public void onBackPressed() {
		beforeFinish();
		super.onBackPressed();
	}

	/**
	 * Clears each site's verify state and installs a fresh adapter. The spacing decoration is
	 * added only while no adapter exists yet, so repeated calls don't stack spacing.
	 */
	private void createAdapter() {
		S.resetSiteStates();
		if (rv.getAdapter() == null)
			rv.addItemDecoration(new WB.SpaceItemDecoration(AppConfig.dpToPx(4), 0));
		rv.setAdapter(new SitesAdapter());
	}

	/**
	 * Pool of WebViews for JavaScript-rendered pages; getCacheWeb reuses them and beforeFinish
	 * destroys them.
	 */
	ArrayList<CacheWebView> cacheWebs = new ArrayList<CacheWebView>();
	/**
	 * Asks for the keyword used by every verification, prefilled with the last one. A blank entry
	 * does nothing; otherwise the key is stored in DensityUtil.verifyKey and the batch starts.
	 */
	private void doVerifyAll() {
		final ClearableEditText et = new ClearableEditText(this);
		et.setText(DensityUtil.verifyKey);
		et.setSingleLine();
		new PopupMenuHelper.DialogBuilder(this).setTitle(R.string.qingshurushuming).setCancelable(false).setCustomView(et).
		setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String newKey = et.getText().toString().trim();
				if (newKey.length()>0) {
					DensityUtil.verifyKey = newKey;
					doVerifyAll2();
				}
			}
		}).setNegativeButton(R.string.cancel,null).show();
	}	
	
	/**
	 * Queues only displayed sites that are also selected, so under a search filter only matching
	 * selected sites are checked. Example: with verifyThreads 3, 10 plain and 2 JavaScript sites,
	 * it starts 3 plain and both JavaScript sites at once, leaving 7 plain sites queued for
	 * continueVerifyAll.
	 */
	private void doVerifyAll2() {
		isInterrupt = false;
		
		verifySitesNormal.clear();
		verifySitesWb.clear();
		for (final BookSite site : getDisplaySites()) {
			if (S.getSites().contains(site)) {
				if (!site.javascriptSearch)
					verifySitesNormal.add(site);
				else
					verifySitesWb.add(site);
			}
		}
		
		//线程启动
		for (int i=0;verifySitesNormal.size() > 0 && i < AppConfig.verifyThreads; i++) {
			// Concurrent starts are staggered by a delay derived from i*50 ms. verifyAllStart is
			// set only when at least one site actually starts.
			int delay = FileUtils2.randomDelay(i * 50);
			verifyAllStart = true;
			BookSite site = verifySitesNormal.get(0);
			doVerifyStep1(site, delay);
			verifySitesNormal.remove(0);
		}

		for (int i=0;verifySitesWb.size() > 0 && i < AppConfig.verifyThreads; i++) {
			int delay = FileUtils2.randomDelay(i * 50);
			verifyAllStart = true;
			BookSite site = verifySitesWb.get(0);
			doVerifyStep1(site, delay);
			verifySitesWb.remove(0);
		}
		
		// The header progress bar also serves as the stop control (see onClick).
		if (verifyAllStart)
			progresBar.setVisibility(View.VISIBLE);
	}

	/**
	 * Step 1 searches the site for the key. The delay argument is both handed to
	 * DownloadTask.download and added to load_time, so the time computed in message 301 excludes
	 * it. Example: started at 1000 ms with delay 50, load_time is 1050, and a chapter finishing at
	 * 4050 reports 3000 ms.
	 */
	private void doVerifyStep1(final BookSite site, int timeout) {
		S.restSiteState(site);
		site.currentKey = S.encode(DensityUtil.verifyKey, site.keyEncode);
		site.working = true;
		site.load_time = SystemClock.elapsedRealtime()  + timeout;
		site.msg = getString(R.string.zhengzaisousuoguanjianzi)+DensityUtil.verifyKey;
		rv.getAdapter().notifyDataSetChanged();
		
		// %s in the search URL and in any POST body is replaced by the key encoded with the site's
		// keyEncode.
		String url = site.searchUrl.replace("%s", S.encode(DensityUtil.verifyKey, site.keyEncode));
		String postParams = !FileUtils2.isNullOrEmpty(site.postParams)? site.postParams.replace("%s", S.encode(DensityUtil.verifyKey, site.keyEncode)) : null;		
		DownloadTask.Result result = new DownloadTask.Result();
		// Finish and error results go to handler as 101 and 102, so parsing and UI updates run on
		// the main looper. A cancel ends this site's chain right here and pulls the next site from
		// the plain queue.
		result.callback = new DownloadTask.Callback() {
			@Override
			public void onProgress(Result result, int now, int all) {
			}
			
			@Override
			public void onFinish(final Result result) {				
				result.site = site;
				handler.sendMessage(handler.obtainMessage(101, result));
			}
			
			@Override
			public void onError(final Result result, String errInfo) {
				site.err = getString(R.string.sousuochuxiancuowu)+errInfo;
				result.site = site;
				handler.sendMessage(handler.obtainMessage(102, result));
			}

			@Override
			public void onCancel() {
				site.working = false;
				site.err = getString(R.string.sousuobeiyichangzhongduan);
				rv.getAdapter().notifyDataSetChanged();
				continueVerifyAll(false);
			}
		};		
		// Only javascriptSearch sites get a pooled WebView, delayed by searchDelay. It stays
		// marked working until resetWorkState frees it.
		CacheWebView cacheWB = site.javascriptSearch? getCacheWeb() : null;
		if (cacheWB != null) {
			cacheWB.delayed = site.searchDelay;
			cacheWB.working = true;
		}
		
		DownloadTask.download(cacheWB, result, true, timeout, new String[]{url, postParams, site.searchAgent});
		
		// Re-arms the stall watchdog each time a step starts.
		recordVerifyProgress();
	}
	
	/**
	 * Step 2 loads the table of contents of the first search hit; firstExecute is true for the
	 * initial fetch and false for a redirect fetch. Results return as 201 and 202 and carry the
	 * requested url, so message 201 can tell whether a "*url*" redirect points to the page just
	 * read.
	 */
	private void doVerifyStep2(final WebBook book, final String url1, boolean firstExecute) {
		//url1为null时读取书籍目录; 不为null时为目录仅有一个"*url*"条目时转向的目录地址
		book.site.firstExecute = firstExecute;
		book.site.working = true;				
		DownloadTask.Result result = new DownloadTask.Result();
		final String url = url1;
		result.callback = new DownloadTask.Callback() {
			@Override
			public void onProgress(Result result, int now, int all) {
			}
			
			@Override
			public void onFinish(final Result result) {
				result.site = book.site;
				result.url = url;
				result.taskBook = book;
				handler.sendMessage(handler.obtainMessage(201, result));
			}
			
			@Override
			public void onError(final Result result, String errInfo) {
				book.site.err = getString(R.string.duchushujicuowu)+errInfo;
				result.site = book.site;
				result.url = url;
				result.taskBook = book;
				handler.sendMessage(handler.obtainMessage(202, result));
			}

			@Override
			public void onCancel() {
				book.site.working = false;
				book.site.err = getString(R.string.duqushujizhongduan);
				rv.getAdapter().notifyDataSetChanged();
				continueVerifyAll(false);
			}
		};

		// JavaScript rendering is chosen by javascriptTOC here, independent of the search step's
		// flag.
		CacheWebView cacheWB = !book.site.javascriptTOC? null : getCacheWeb();
		if (cacheWB != null) {
			cacheWB.delayed = book.site.TOCDelay;
			cacheWB.working = true;
		}
		// A null url1 means the book's own address. This step sends the site's userAgent rather
		// than searchAgent.
		DownloadTask.download(cacheWB, result, true, FileUtils2.randomDelay(50), new String[]{url1==null? book.url : url1, null, book.site.userAgent});		
		
		recordVerifyProgress();		
	}	

	/**
	 * Step 3 downloads the first chapter's page; message 301 parses and times it, and 302 records
	 * the error.
	 */
	private void doVerifyStep3(final BookSite site, String url) {//读取章节并验证
		site.working = true;
		DownloadTask.Result result = new DownloadTask.Result();
		result.callback = new DownloadTask.Callback() {
			@Override
			public void onProgress(Result result, int now, int all) {				
			}
			
			@Override
			public void onError(final DownloadTask.Result result, String errInfo) {
				site.err = getString(R.string.duquzhangjiecuowu)+errInfo;
				result.site = site;
				handler.sendMessage(handler.obtainMessage(302, result));
			}
			
			@Override
			public void onFinish(final DownloadTask.Result result) {
				result.site = site;
				handler.sendMessage(handler.obtainMessage(301, result));
			}

			@Override
			public void onCancel() {
				site.working = false;
				site.err = getString(R.string.duquzhangjiezhongduan);
				rv.getAdapter().notifyDataSetChanged();
				continueVerifyAll(false);
			}
		};

		// Rendering mode comes from javascriptContent, and contentDelay is used as the WebView
		// delay.
		CacheWebView cacheWB = !site.javascriptContent? null : getCacheWeb();
		if (cacheWB != null) {
			cacheWB.delayed = site.contentDelay;
			cacheWB.working = true;
		}
		DownloadTask.download(cacheWB, result, true, FileUtils2.randomDelay(50), new String[]{url, null, site.userAgent});	
		recordVerifyProgress();
	}	

	/**
	 * Returns the first idle, undestroyed pooled WebView, or creates and pools a new one. The pool
	 * therefore grows to the peak number of concurrent JavaScript steps, and nothing here shrinks
	 * it.
	 */
	private CacheWebView getCacheWeb() {
		CacheWebView cacheWeb = null;
		for (CacheWebView cacheWb:cacheWebs) {
			if (!cacheWb.working && !cacheWb.destroyed) {
				cacheWeb = cacheWb;
				break;
			}
		}
		if (cacheWeb == null || cacheWeb.destroyed) {
			cacheWeb = DownloadTaskBrowser.createDownloadWebView();
			cacheWebs.add(cacheWeb);
			AppConfig.log("===========cacheWebs count: "+cacheWebs.size());
		}
		return cacheWeb;
	}
	
	/**
	 * With hideDisabledSites off, the list is fetched from S on every call. With it on, the
	 * filtered list is built once and reused until allSites is set to null. At storeLevel 4 or
	 * higher the store site is removed, so it is neither listed nor batch-verified.
	 */
	private ArrayList<BookSite> getAllSites() {
		if (!AppConfig.hideDisabledSites)
			allSites = S.getAllSites();
		else {
			if (allSites == null) {
				allSites = new ArrayList<BookSite>();
				for (BookSite site : S.getAllSites()) {
					if (!S.siteDisabled(site)) 
						allSites.add(site);
				}
			}
		}
		if (DensityUtil.storeLevel>=4 && S.store!=null && allSites.contains(S.store) )
			allSites.remove(S.store);
		return allSites;
	}
	
	/**
	 * The filter result takes precedence over the full list; row count, binding, batch queues and
	 * resets all read through here.
	 */
	private ArrayList<BookSite> getDisplaySites() {
		return searchSites != null? searchSites : getAllSites();
	}
	
	/**
	 * Each call replaces the pending watchdog with one due in 10 s that carries the current
	 * unverified count in arg1. The watchdog therefore fires only after 10 s in which no new step
	 * started.
	 */
	private void recordVerifyProgress() {
		if (verifyAllStart) {
			handler.removeMessages(1000);
			handler.sendMessageDelayed(handler.obtainMessage(1000, getUnVerifiedCount(), 0), 10*1000);
		}
	}
	
	/**
	 * Counts working sites among the displayed rows.
	 */
	private int getVerifingCount() {
		int count=0;
		for (BookSite site : getDisplaySites()) {
			if (site.working)
				count++;
		}
		return count;
	}
	
	/**
	 * Counts selected sites that have not begun. Step 1 sets msg, so a site stops counting as soon
	 * as its chain starts.
	 */
	private int getUnVerifiedCount() {
		int count=0;
		for (BookSite site : S.getSites()) {
			if (!site.working && FileUtils2.isNullOrEmpty(site.err) && FileUtils2.isNullOrEmpty(site.msg))
				count++;
		}
		return count;
	}	
	
	/**
	 * During a batch, toasts are prefixed with the number of working and not-yet-started sites.
	 */
	private String headInfo() {
		if (verifyAllStart) 
			return getString(R.string.saomiaozhong1)+getVerifingCount()+getString(R.string.saomiaozhong2)+getUnVerifiedCount() +")<br>";
		else 
			return "";		
	}
	
	/**
	 * On an outdated app version the user is offered an upgrade instead of a report. Otherwise an
	 * email report carries the site's name, tag, url, version and last error.
	 */
	private void reportSiteError(BookSite site) {
		if (DensityUtil.isOldAppVersion()) {
			String msg = "\n应用市场上有书伴的新版本, 新版可能已经更新了该书源资料, 请先升级到最新版本.";
			new PopupMenuHelper.DialogBuilder(this).setMessage(msg).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					AppConfig.upgradeApp(WebSitesAct.this, true);
				}
			}).setNegativeButton(R.string.cancel, null).show();
			
		}else {
			CrashHandler2.reportEmail(this, "#失效书源: "+ site.name() + "/" + site.siteTag + "#",
					site.name()+": "+site.url + "\n版本: " + site.version() + "\n错误信息: " + site.err, false);
		}
	}	

	/**
	 * Called whenever a chain ends. It does nothing once the batch is finished or stopped, or
	 * while the activity is finishing. The flag selects the queue: false draws from the plain
	 * queue, true from the JavaScript queue.
	 */
	void continueVerifyAll(boolean javascriptSearch) {
		if (!verifyAllStart) return;
		if (isFinishing()) return;
		
		if (!javascriptSearch) 
			continueVerifyAllNormal();
		else 
			continueVerifyAllWb();
	}

	/**
	 * Starts at most one queued site, with no delay, so each ended chain frees one slot. When this
	 * queue is empty, the summary appears only after stillWorking reports nothing pending, which
	 * covers the other queue too.
	 */
	void continueVerifyAllNormal() {
		if (verifySitesNormal.size() >0) {
			doVerifyStep1(verifySitesNormal.get(0), 0);
			verifySitesNormal.remove(0);				
		}else if (!stillWorking()) {
			showVerifyAllResult(false);
		}
	}
	
	void continueVerifyAllWb() {
		if (verifySitesWb.size() >0) {
			doVerifyStep1(verifySitesWb.get(0), 0);
			verifySitesWb.remove(0);				
		}else if (!stillWorking()) {
			showVerifyAllResult(false);
		}
	}
	
	/**
	 * A batch counts as running while any selected site has not started, any displayed site is
	 * working, or any pooled WebView is busy.
	 */
	private boolean stillWorking() {
		if (getUnVerifiedCount() > 0 || getVerifingCount() > 0)
			return true;
		
		boolean b=false;
		for (CacheWebView cacheWb:cacheWebs) {
			if (cacheWb.working) {
				b=true;
				break;
			}
		}		
		return b;
	}
	
	/**
	 * Frees the step's WebView and the site's working flag before the handler may start the next
	 * step for the same site.
	 */
	private void resetWorkState(Result result) {
		if (result.cacheWB!=null)
			result.cacheWB.working = false;
		if (result.site!=null)
			result.site.working = false;
	}
	
	/**
	 * Holds a row's views. Every clickable child is tagged with this holder, so the adapter's
	 * shared listeners can find the row's current site.
	 */
	class BookRvViewHolder extends RecyclerView.ViewHolder {		
		int position, type;
		View base;
		CheckBox title;
		TextView info;
		View infoLay;
		View nameLay;
		TextView verify;
		TextView toTop;
		View removeTop;
		View tip;
		TextView stop;
		ProgressBar progress;
		BookSite site;
		
		public BookRvViewHolder(View v, int type) {
			super(v);				
			this.base = v;
			this.type = type;
			v.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			infoLay = v.findViewById(R.id.infoLay);
			nameLay = v.findViewById(R.id.nameLay);
			title = (CheckBox)v.findViewById(butterknife.R.id.title);
			verify = (TextView)v.findViewById(R.id.verify);
			toTop = (TextView)v.findViewById(R.id.toTop);
			removeTop = v.findViewById(R.id.removeTop);
			tip = v.findViewById(R.id.tip);			
			stop = (TextView)v.findViewById(R.id.stop);
			info = (TextView)v.findViewById(butterknife.R.id.info);
			progress = (ProgressBar)v.findViewById(R.id.progress);
		}
	}

	/**
	 * Binds rows by index into getDisplaySites, so notifyDataSetChanged after changing searchSites
	 * or allSites re-reads the list.
	 */
	class SitesAdapter extends RecyclerView.Adapter {

		@Override
		public int getItemCount() {
			return getDisplaySites().size();
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			// Only view type 0 rows are bound.
			if (getItemViewType(position) > 0) return;

			BookRvViewHolder h = (BookRvViewHolder)holder;
			h.position = position;
			BookSite site = getDisplaySites().get(position);
			
			h.site = site;
			// Plain sites show only the name. Others get a label: online plus download when
			// downloadable, otherwise one chosen by siteType 1 or 2.
			String title = site.siteType == 0 && !site.downloadable ? "<font color=\"#888888\">"+site.name()+"</font>" : "<font color=\"#888888\">"+site.name()+"</font><small>"+"<font color=\"#888888\"> ("+(site.downloadable? "在线+下载" :
				site.siteType==1?"下载":"预览") +")</font></small>";
			h.title.setText(Html.fromHtml(title));
			// setChecked runs before the listener is reassigned, so on a recycled holder the old
			// listener fires. By then h.site already refers to this row's site, and for ordinary
			// sites its contains checks find nothing to change.
			h.title.setChecked(S.getSites().contains(site));
			h.title.setOnCheckedChangeListener(onCheckedChange);
			
			// While working, a spinner replaces the verify button. The info line appears once
			// there is progress, an error or a message.
			h.verify.setVisibility(site.working? View.GONE:View.VISIBLE);
			h.progress.setVisibility(site.working? View.VISIBLE:View.GONE);
			h.infoLay.setVisibility(site.working || !FileUtils2.isNullOrEmpty(site.err) || !FileUtils2.isNullOrEmpty(site.msg)? View.VISIBLE:View.GONE);
			
			h.verify.setTag(h);
			h.toTop.setTag(h);
			h.removeTop.setTag(h);
			h.tip.setTag(h);
			h.stop.setTag(h);
			h.title.setTag(h);
			h.info.setTag(h);
			h.nameLay.setTag(h);

			h.verify.setOnClickListener(onVerify);
			h.toTop.setOnClickListener(onToTop);
			h.removeTop.setOnClickListener(onRemoveTop);
			h.tip.setOnClickListener(onTip);
			h.stop.setOnClickListener(onStop);
			h.nameLay.setOnLongClickListener(onNameLayLongTap);
			h.info.setOnClickListener(onInfo);
			
			h.verify.setTextColor(Color.GRAY);
			h.stop.setTextColor(Color.GRAY);
			h.stop.setText(R.string.stop);
			h.verify.setText(R.string.verify);
			// An error turns the stop button into an error-report button and the verify label into
			// a retry.
			if (site.err != null) {
				h.info.setText(site.err);
				h.stop.setTextColor(Color.RED);				
				h.stop.setText(R.string.huibaocuowu);
				h.verify.setText(R.string.chongxinjiaoyan);
			}else {
				if (site.msg!=null) 
					h.info.setText(site.msg);
			}
			
			// tag is set when a chain reaches a final answer (a chapter read, or an empty table of
			// contents); it keeps verify available and hides stop.
			if (site.err != null || h.site.tag != null) {
				h.verify.setVisibility(View.VISIBLE);
				h.progress.setVisibility(View.GONE);				
			}
			h.stop.setVisibility( h.site.tag != null? View.GONE : View.VISIBLE);

			// Pinned sites get a darker bold pin label and a visible unpin control. INVISIBLE
			// rather than GONE keeps the row layout stable.
			boolean top = S.getTopSites().contains(site);
			h.toTop.setTextColor(top? 0xFF555555 : Color.GRAY);
			h.toTop.getPaint().setFakeBoldText(top);
			h.removeTop.setVisibility(top? View.VISIBLE : View.INVISIBLE);
			
			h.tip.setVisibility( FileUtils2.isNullOrEmpty(site.specialTip) ? View.INVISIBLE : View.VISIBLE );
		}
		
		/**
		 * Verifies one row with a freshly entered key. Removing the site from both queues stops a
		 * running batch from checking it again, and its chain still calls continueVerifyAll when
		 * it ends.
		 */
		OnClickListener onVerify = new OnClickListener() {
			@Override
			public void onClick(View v) {
				final BookRvViewHolder h = (BookRvViewHolder)v.getTag();
				
				final ClearableEditText et = new ClearableEditText(WebSitesAct.this);
				et.setSingleLine();
				et.setText(DensityUtil.verifyKey);
				new PopupMenuHelper.DialogBuilder(WebSitesAct.this).setTitle(getString(R.string.qingshurushuming)).setCancelable(false).setCustomView(et).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						String newKey = et.getText().toString().trim();
						if (newKey.length()>0) {
							DensityUtil.verifyKey = newKey;
							doVerifyStep1(h.site, 0);	
							verifySitesNormal.remove(h.site); verifySitesWb.remove(h.site);
						}
					}
				}).setNegativeButton(R.string.cancel, null).show();
			}					
		};
		
		/**
		 * Moves the site to the head of the pinned list, saves it and rebuilds S's lists. The
		 * filter result is reordered the same way and the cached full list is dropped, so the new
		 * order shows.
		 */
		OnClickListener onToTop = new OnClickListener() {
			@Override
			public void onClick(View v) {
				BookRvViewHolder h = (BookRvViewHolder)v.getTag();
				BookSite site = h.site;
				S.getTopSites().remove(site);
				S.getTopSites().add(0, site);
				S.saveTopSites();
				S.initSites(true);
				if (searchSites!=null) {
					searchSites.remove(site);
					searchSites.add(0, site);
				}
				getOuter().allSites = null;
				notifyDataSetChanged();				
			}
		};
		
		/**
		 * Unpins, saves and rebuilds; the filter result keeps its current order.
		 */
		OnClickListener onRemoveTop = new OnClickListener() {
			@Override
			public void onClick(View v) {
				BookRvViewHolder h = (BookRvViewHolder)v.getTag();
				BookSite site = h.site;
				S.getTopSites().remove(site);
				S.saveTopSites();
				S.initSites(true);
				getOuter().allSites = null;
				notifyDataSetChanged();
			}
		};
		
		/**
		 * A tip ending in an ASCII or full-width question mark is treated as a login prompt and
		 * offers to open the site in BrowserAct. Any other tip is shown as a plain alert.
		 */
		OnClickListener onTip = new OnClickListener() {
			@Override
			public void onClick(View v) {
				BookRvViewHolder h = (BookRvViewHolder)v.getTag();
				final BookSite site = h.site;
				if (site.specialTip.endsWith("?") || site.specialTip.endsWith("？") ) {
					new PopupMenuHelper.DialogBuilder(WebSitesAct.this).setTitle(site.name()).setMessage(site.specialTip).setCancelable(false).
					setNegativeButton(R.string.cancel,null).setPositiveButton("登录", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							Intent intent = new Intent(WebSitesAct.this, BrowserAct.class);
							intent.putExtra("url", site.url);
							intent.putExtra("siteTag", site.siteTag);
							intent.putExtra("title", "登录"+site.name());
							startActivity(intent);
						}
					}).show();						
				}else {
					FileUtils2.showAlert(WebSitesAct.this, site.name(), "\n" + site.specialTip);
				}
			}
		};
		
		/**
		 * Shows the last verification's extracted chapter text above the cleaned raw page; message
		 * 301 stores both.
		 */
		OnClickListener onInfo = new OnClickListener() {
			@Override
			public void onClick(View v) {
				BookRvViewHolder h = (BookRvViewHolder)v.getTag();
				BookSite site = h.site;
				String html = "<html><small>"+site.text1+"</small><hr>"+site.text2+"</html>";
				Intent intent = new Intent(WebSitesAct.this, BrowserAct.class);
				intent.putExtra("html", html);
				startActivity(intent);
			}
		};		
		
		/**
		 * A long press on the name opens the site's home page in BrowserAct.
		 */
		OnLongClickListener onNameLayLongTap = new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				BookRvViewHolder h = (BookRvViewHolder)v.getTag();
				BookSite site = h.site;
				
				Intent intent = new Intent(WebSitesAct.this, BrowserAct.class);
				intent.putExtra("url", site.url);
				intent.putExtra("title", site.name());
				intent.putExtra("siteTag", site.siteTag);
				startActivity(intent);
				return true;
			}
		};		
		
		/**
		 * With an error, the button reports it. Otherwise it only marks the site idle and pulls
		 * the next site from the queue chosen by javascriptContent; the download keeps running, so
		 * its result can still reach the handler.
		 */
		OnClickListener onStop = new OnClickListener() {
			@Override
			public void onClick(View v) {
				BookRvViewHolder h = (BookRvViewHolder)v.getTag();
				BookSite site = h.site;

				if (site.err!=null) {
					reportSiteError(site);
				}else {//手工停止
					site.working = false;
					h.verify.setVisibility(View.VISIBLE);
					h.progress.setVisibility(View.GONE);				
					h.infoLay.setVisibility(View.GONE);
					continueVerifyAll(h.site.javascriptContent);
				}
			}
		};		
		
		/**
		 * Keeps S.getSites in step with the checkboxes and saves on each real change. The default
		 * store cannot be unticked while storeLevel is 0.
		 */
		OnCheckedChangeListener onCheckedChange = new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				BookRvViewHolder h = (BookRvViewHolder)buttonView.getTag();
				BookSite site = h.site;
				if (S.store!=null && site==S.store && DensityUtil.storeLevel==0 && !isChecked) {
					buttonView.setChecked(true);
					FileUtils2.showAlert(WebSitesAct.this, "提示", "\n这是书伴使用的缺省书城, 不能取消");
					return;
				}
				
				if (isChecked) {
					if (!S.getSites().contains(site)) {
						selectedChanged = true;
						// Inside a filter, a newly ticked site goes to the front of the selection.
						// Unless it is pinned, it is also moved in the full list to the index
						// equal to the pinned count; with 3 pinned sites it lands at position 3.
						if (searchSites!=null) {
							S.getSites().add(0, site);
							if (!S.getTopSites().contains(site)) {
								getAllSites().remove(site);
								getAllSites().add(S.getTopSites().size(), site);
							}
						}
						else 
							S.getSites().add(site);
						S.saveSelectedSites();
					}
				}else {
					if (S.getSites().contains(site)) {
						selectedChanged = true;
						S.getSites().remove(site);
						S.saveSelectedSites();
					}
				}
			}
		};
		
		//加载自定义布局并注册ViewHolder
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup arg0, int type) {
			View v = LayoutInflater.from(WebSitesAct.this).inflate(R.layout.web_site_item, null);
			return new BookRvViewHolder(v, type);
		}

		/**
		 * Gives the listeners access to the activity's allSites field.
		 */
		final WebSitesAct getOuter() {
			return WebSitesAct.this;
		}						
	}	
	
	/**
	 * Only the night theme overrides the tab text colours.
	 */
	private void setNightTheme() {
		if (AppConfig.nightTheme) {
			//改变tab字体颜色
			tabLayout.setTabTextColors(0xFFAAAAAA,DiscussHelper.getToolbarTextColor());//选中前和选中后
		}
	}	   
	
	/**
	 * Two fixed pages: 0 is the built-in list and 1 the imported sources. Each page view is
	 * inflated once and kept; destroyItem does nothing, so a later instantiateItem only re-lays
	 * the view out.
	 */
	public class MainPagerAdapter extends PagerAdapter {
		SparseArray<View> views = new SparseArray<View>();

		@Override
		public CharSequence getPageTitle(int position) {
			String s = position==0? "参考书源" : "导入书源";
			return AppConfig.localize(s);
		}		
		
		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0.equals(arg1);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The inflater and container are kept for initSites and initThirdSites, which inflate
			// lazily.
			mainPagerInflater = (LayoutInflater) container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mainPagerContainer = container;
			View view = position != 1 ? initSites() : initThirdSites();
			if (views.get(position) == null) {
				container.addView(view, 0);
				views.put(position, view);
			} else {
				view.requestLayout();
			}
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
		}
	}		
	
	/**
	 * Inflates the list page and installs its adapter on first use; later calls return the same
	 * view.
	 */
	private View initSites() {
		if (sitesLay == null) {
			sitesLay = (ViewGroup)mainPagerInflater.inflate(R.layout.web_sites_original, mainPagerContainer, false);
			rv = (RecyclerView)sitesLay.findViewById(R.id.resultRecyclerview);
			rv.setBackgroundColor(DiscussHelper.getItemBackColor());
			rv.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
			createAdapter();
		}
		return sitesLay;
	}
	
	/**
	 * The import URL is passed again each time page 1 is instantiated while it is non-empty.
	 */
	private View initThirdSites() {
		if (thirdLay == null) {
			thirdLay = (SourceManagerLayout) mainPagerInflater.inflate(R.layout.sourcr_manager, mainPagerContainer, false);
		}
		if (!FileUtils2.isNullOrEmpty(thirdImportUrl)) {
			thirdLay.importUrl(thirdImportUrl);
		}
		return thirdLay;
	}
    
    /**
     * Edits the thread count, accurate search and no-cache settings. A count from 1 to 20 sets
     * verifyThreads and sets TS.MAX_THREADS to count plus 2 (5 gives 7). Above 20 only a warning
     * is shown, and zero or less is ignored. The two checkboxes are saved in every case.
     */
    private void showOptionsDlg() {
		ScrollView sl = (ScrollView)LayoutInflater.from(this).inflate(R.layout.web_sites_options, null);
		final EditText threadEt = (EditText)sl.findViewById(R.id.thread);
		final CheckBox cb = (CheckBox)sl.findViewById(R.id.cb);
		final CheckBox cb2 = (CheckBox)sl.findViewById(R.id.cb2);

		String t = ""+AppConfig.verifyThreads;
		threadEt.setText(t);
		cb.setChecked(AppConfig.accurateSearch);
		cb2.setChecked(AppConfig.noCache);
		
		new PopupMenuHelper.DialogBuilder(this).setCustomView(sl).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
		    	try {
		    		AppConfig.accurateSearch = cb.isChecked();
		    		AppConfig.noCache = cb2.isChecked();

		    		int i = FileUtils2.parseInt(threadEt.getText().toString());
		    		if (i > 0 && i <= 20) {
		    			AppConfig.verifyThreads = i;
		    			TS.MAX_THREADS = i+2;
		    		}else if (i > 20){
		    			FileUtils2.showMessage(WebSitesAct.this, AppConfig.localize("\n建议最大线程基数为10(实际最高线程数可能会x3), 如果你确认你的手机性能和网速非常优异, 可以设置最大线程数到20(容易引起网络堵塞及其它问题)"));
		    		}
		    		
				}catch (Exception e) {
					AppConfig.error(e);
				}
			}
		}).show();
	}
    	
	/**
	 * Ends the batch and shows the summary; clearing verifyAllStart makes later completions skip
	 * continueVerifyAll. Errors are counted over all selected sites. Example: 40 selected with 3
	 * errors reports 37 usable after a full run, while an interrupted run reports the 3 uncertain
	 * ones. The neutral button re-verifies only failed sites.
	 */
	private void showVerifyAllResult(boolean interrupt) {
		isInterrupt = interrupt;
		verifyAllStart = false;
		progresBar.setVisibility(View.GONE);
		int err = 0;
		for (BookSite site : S.getSites()) {
			if (site.err!=null) {
				err++;
			}
		}
		if (err==0) {
			FileUtils2.showAlert(this, interrupt? AppConfig.localize("已中断扫描") : getString(R.string.xiaoyanwanbi), "\n"+getString(R.string.wushixiaoshuyuan));			
		}else {
			PopupMenuHelper.DialogBuilder b = new PopupMenuHelper.DialogBuilder(this);
			String title = interrupt? AppConfig.localize("已中断扫描") : getString(R.string.xiaoyanwanbi);
			String msg = "";
			msg += interrupt? AppConfig.localize("\n有未确定问题书源共")+err+getString(R.string.xiaoyanwanbi3) : "\n"+getString(R.string.xiaoyanwanbi2)+(S.getSites().size()-err)+getString(R.string.xiaoyanwanbi3);
			b.setTitle(title).setMessage(msg).setPositiveButton(R.string.ok, null);
			b.setNeutralButton("重新校验问题书源", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					verifyBadSites();
				}
			});
			b.setCancelable(false).show();
		}
	}
	
	public void hideProgressDlg() {
		if (progressDlg != null)
			progressDlg.dismiss();
		progressDlg = null;
	}
	
	/**
	 * Recomputes the default selection on a background thread under a progress dialog. Cancelling
	 * sets progressDlg to null, and message 1 then leaves the list untouched.
	 */
	private void updateDefaultSelected() {
		if (!AppConfig.isDarkTheme())
			progressDlg = new ProgressDialog(this);
		else
			progressDlg = new ProgressDialog(this, R.style.MyProgressDialogDark);
		progressDlg.setMessage(getString(R.string.qingshaodeng));
		progressDlg.setCancelable(false);
		progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				progressDlg = null;				
			}
		});
		progressDlg.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				progressDlg = null;				
			}});
		
		progressDlg.show();
		
		new Thread() {
			@Override
			public void run() {
				S.updateDefaultSelectedSites(true);
				// Dropping allSites makes the next getAllSites rebuild from the new data.
				allSites = null;
				handler.sendEmptyMessage(1);
			}			
		}.start();
		
	}
	
	/**
	 * Narrows the list to selected sites with errors, resets their state and asks for a key before
	 * re-verifying them.
	 */
	private void verifyBadSites() {
		searchSites = new ArrayList<BookSite>();
		for (BookSite site : S.getSites()) {
			if (!FileUtils2.isNullOrEmpty(site.err))
				searchSites.add(site);
		}
		rv.getAdapter().notifyDataSetChanged();		
		resetDisplaySiteStates();
		doVerifyAll();		
	}	
	
	/**
	 * Every download result is processed here on the main looper, and nothing is processed once
	 * the activity is finishing. Codes: 0 and 1 rebuild the list; 101/102 search; 201/202 table of
	 * contents; 301/302 chapter; 1000 stall watchdog.
	 */
	public Handler handler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			if (isFinishing()) return;
			
			if (msg.what==0) {
				createAdapter();
				FileUtils2.toast(WebSitesAct.this, getString(R.string.shuyuanyigengxin));
			}
			
			if (msg.what==1 && progressDlg != null) {
				searchSites = null; 
				createAdapter();
				rv.scrollToPosition(0);
				selectedChanged = true;
				hideProgressDlg();
			}
			
			// A search that returns no books fails the site. Sites with siteType above 0 are done
			// after a successful search, while siteType 0 continues with the first book's table of
			// contents.
			if (msg.what==101) {//resultProcess
				DownloadTask.Result result = (DownloadTask.Result)msg.obj;
				resetWorkState(result);
				
				BookSite site = result.site;
				site.last_url = result.final_url;
				ArrayList<WebBook> books = S.getBookList(result.html, site);
				
				if (books.size()==0) {
					String msg2 = "搜索\""+DensityUtil.verifyKey+getString(R.string.wushujifanhui);
					site.err = msg2;
					continueVerifyAll(site.javascriptSearch);
				}else {
					if (site.siteType > 0) {
						site.msg = "返回"+books.size()+getString(R.string.fanhui2);
						continueVerifyAll(site.javascriptSearch);
					}else {
						site.msg = "返回"+books.size()+getString(R.string.fanhui2)+(site.nextPageUrl!=null? getString(R.string.fanhui3) : "") + getString(R.string.fanhui4);
						doVerifyStep2(books.get(0), null, true);
					}
				}
				showSiteToast(result.site);
				rv.getAdapter().notifyDataSetChanged();				
			}
			
			// The callback has already stored the error text; this frees resources and advances
			// the queue.
			if (msg.what==102) {//resultProcess error
				DownloadTask.Result result = (DownloadTask.Result)msg.obj;
				resetWorkState(result);				
				rv.getAdapter().notifyDataSetChanged();
				continueVerifyAll(result.site.javascriptSearch);
				showSiteToast(result.site);
			}
			
			if (msg.what==201) {//resultProcess (TOC)
				DownloadTask.Result result = (DownloadTask.Result)msg.obj;
				resetWorkState(result);	
				
				BookSite site = result.site;
				WebBook book = result.taskBook;
				book.site.last_url = result.final_url;
				ArrayList<WebChapter> chapters = S.getChapterList(result.html, book.site);
				// A single "*url*" entry means the page points to the real contents page. It is
				// followed unless it names the page just read, which prevents a loop. The early
				// return skips the toast and refresh for the intermediate page.
				if (chapters.size()==1 && chapters.get(0).name.equals("*url*") && !chapters.get(0).url.equals(result.url)) {
					doVerifyStep2(book, chapters.get(0).url, false);
					return;
				}
				// An empty table of contents is a final failure, with tag set so the row offers a
				// retry; otherwise the first chapter is read.
				if (chapters.size()==0) {
					String msg2 = getString(R.string.wufaduqushujixinxi)+book.name;
					book.site.err = msg2;
					book.site.tag = 1;
					continueVerifyAll(site.javascriptTOC);
				}else {
					book.site.msg = getString(R.string.jixuduquzhangjie);
					doVerifyStep3(book.site, chapters.get(0).url);
				}
				showSiteToast(result.site);
				rv.getAdapter().notifyDataSetChanged();					
			}
			
			if (msg.what==202) {//resultProcess error(TOC)
				DownloadTask.Result result = (DownloadTask.Result)msg.obj;
				resetWorkState(result);					
				rv.getAdapter().notifyDataSetChanged();
				continueVerifyAll(result.site.javascriptTOC);
				showSiteToast(result.site);
			}			
			
			// Empty chapter text fails the site. On success, load_time becomes the milliseconds
			// elapsed since step 1's start plus its delay; text of 200 characters or fewer appends
			// a short-content note, and tag marks the chain finished.
			if (msg.what==301) {//resultProcess (content)
				DownloadTask.Result result = (DownloadTask.Result)msg.obj;
				resetWorkState(result);					

				BookSite site = result.site;
				site.last_url = result.final_url;
				String content = S.getChapterContent(result.html, site);
				if (FileUtils2.isNullOrEmpty(content)) {
					site.err = getString(R.string.wufaduquzhangjie);
				}else {
					site.load_time = SystemClock.elapsedRealtime() - site.load_time;
					site.msg = getString(R.string.xiaoyanwancheng1)+site.load_time+"毫秒"+ (content.length()<=200?getString(R.string.xiaoyangwancheng2):"");
					site.tag = 1;  
				}
				
				// Stored for the info view even when the chapter failed.
				site.text1 = WB.getSiteChapterContent(site, content);
				site.text2 = FileUtils2.formatHtml(FileUtils2.cleanHtml(result.html));
								
				showSiteToast(result.site);
				
				rv.getAdapter().notifyDataSetChanged();
				continueVerifyAll(site.javascriptContent);
			}
			
			if (msg.what==302) {//resultProcess (content) - error
				DownloadTask.Result result = (DownloadTask.Result)msg.obj;
				resetWorkState(result);					
				rv.getAdapter().notifyDataSetChanged();
				continueVerifyAll(result.site.javascriptContent);
				showSiteToast(result.site);
			}						
			
			// Fires after 10 s with no new step. If the unstarted count has not fallen since it
			// was armed, up to two more sites are started from each queue. i counts 2 then 1, so
			// each loop breaks after its second start, and each forced start re-arms the watchdog
			// while the batch runs.
			if (msg.what==1000) {//FORCE continueVerifyAll
				int oldUnVerifiedCount = msg.arg1;
				int count = getUnVerifiedCount();
				if (count>0 && count>=oldUnVerifiedCount) {
					for (int i=2; verifySitesNormal.size()>0; i--) {
						BookSite site = verifySitesNormal.get(0);
						doVerifyStep1(site, 0);
						AppConfig.log("=========================FORCE continue verify: "+site.name());
						verifySitesNormal.remove(0);
						if (i==1) break;
					}
					for (int i=2; verifySitesWb.size()>0; i--) {
						BookSite site = verifySitesWb.get(0);
						doVerifyStep1(site, 0);
						AppConfig.log("-------------------------FORCE continue verify: "+site.name());
						verifySitesWb.remove(0);
						if (i==1) break;
					}					
				}					
			}
		}
	};
	
	
	/**
	 * Clears the verification state of every displayed row.
	 */
	private void resetDisplaySiteStates() {
		for (BookSite site : getDisplaySites()) 
			S.restSiteState(site);		
	}	

	/**
	 * Saves the key even when it is empty, and an empty key returns without touching the current
	 * filter. On tab 0, matching is case-insensitive on name, tag, URL or tip, and the download
	 * and preview label words also match by site type; no match leaves the filter unchanged. Tab 1
	 * hands the search to SourceManagerLayout.
	 */
	private void updateSearchFilter(String oldKey) {
		AppConfig.siteSearchKey = oldKey;
		if (FileUtils2.isNullOrEmpty(oldKey)) return;
		
		if (AppConfig.sitesTabIndex==0) {
			oldKey = oldKey.toLowerCase();
			ArrayList<BookSite> sites = new ArrayList<BookSite>();
			for (BookSite site : getAllSites()) {
				if (site.name().toLowerCase().contains(oldKey) || site.siteTag.toLowerCase().contains(oldKey)
						|| site.url.toLowerCase().contains(oldKey) 
						|| (site.specialTip!=null && site.specialTip.toLowerCase().contains(oldKey)) 
						|| (( (site.siteType==1 || site.downloadable) && oldKey.equals("下载")) || (site.siteType==2 &&  oldKey.equals("预览")) )	) 
					sites.add(site);
			}
			if (sites.size()==0)
				FileUtils2.toast(this, getString(R.string.wushuyuan));
			else {
				searchSites = sites;
				rv.getAdapter().notifyDataSetChanged();
			}
		}else {
			inThirdSearch = thirdLay.onSearch(oldKey);
			if (!inThirdSearch)
				FileUtils2.toast(this, getString(R.string.wushuyuan));
		}		
	}
	
	/**
	 * Suppressed after an interrupt. The text joins the batch header, the site name and either its
	 * error or its message.
	 */
	private void showSiteToast(BookSite site) {
		if (isInterrupt) return;//中断扫描
		
		FileUtils2.toast(this, Html.fromHtml("<small>"+headInfo()+site.name()+": "+(site.err!=null? site.err : site.msg)+"</small>"));
		AppConfig.setLastToastText("");
	}
	
    
	/**
	 * Runs only while AppConfig.tsTipShown is false, and the flag is set before the tab check, so
	 * opening on tab 1 also uses it up. On tab 0 the pager moves to the import tab after 1 s and
	 * returns 1 s later.
	 */
	private void showTsTipped() {
		if (AppConfig.tsTipShown) return;
		
		AppConfig.tsTipShown = true;
		if (AppConfig.sitesTabIndex > 0) return;		
		mainPager.postDelayed(new Runnable() {
			@Override
			public void run() {
				mainPager.setCurrentItem(1, true);
				mainPager.postDelayed(new Runnable() {					
					@Override
					public void run() {
						mainPager.setCurrentItem(0, true);
					}
				}, 1000);
			}
		}, 1000);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Back first clears the tab 0 filter or the tab 1 search result. Only when neither applies
	 * does the key reach the default handling.
	 */
	@Override 
	public boolean onKeyUp(int keyCode, KeyEvent event) { 
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (AppConfig.sitesTabIndex == 0) {
				if (searchSites != null) {
					searchSites = null;
					rv.getAdapter().notifyDataSetChanged();
					return true;
	   		 	}
			}else if (inThirdSearch) {
				thirdLay.initSource();
				return true;
			}
		}
		return super.onKeyUp(keyCode, event); 
	}
	
	/**
	 * Finishes any previous instance first. A data URI whose "src" query parameter starts with
	 * http opens the import tab, and sites are loaded before the pager binds to them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		//关闭之前打开的实例
		if (!FileUtils2.isNull(selfPref)) 
			selfPref.finish();
		selfPref = this;
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.web_sites);
				
		//显示导入选择状态, 如果第三方应用传过来参数
		String action = getIntent().getScheme();
		Uri uri = getIntent().getData();
		// getScheme is non-null only when the Intent carries a data URI with a scheme.
		if (action!=null && uri != null) {
			thirdImportUrl = uri.getQueryParameter("src");
			AppConfig.log("thirdImportUrl:"+thirdImportUrl);
			if (!FileUtils2.isNullOrEmpty(thirdImportUrl) && thirdImportUrl.startsWith("http")) 
				AppConfig.sitesTabIndex = 1;
		}
		
		progresBar = (ProgressBar)findViewById(R.id.head_progress);
		titleTv = (TextView)findViewById(R.id.head_title);
		findViewById(R.id.searchB).setVisibility(View.VISIBLE);
		findViewById(R.id.searchB).setOnClickListener(this);
		findViewById(R.id.head_back).setOnClickListener(this);
		findViewById(R.id.head_button1).setOnClickListener(this);
		findViewById(R.id.head_menu).setOnClickListener(this);
		findViewById(R.id.head_title).setOnClickListener(this);
		
		progresBar.setOnClickListener(this);
		
		progresBar.setVisibility(View.GONE);
		findViewById(R.id.head_button1).setVisibility(View.GONE);
		findViewById(R.id.head_menu).setVisibility(View.VISIBLE);
		titleTv.setText(R.string.site_manage);

		//强制初始化所有源
		S.forceInitAllSites();
		// S's lists must be ready before the pager instantiates page 0, whose adapter reads them.
		S.initSites(true);
		S.getSites();

		tabLayout = (TabLayout) findViewById(R.id.tab_layout_main);
        tabLayout.setSelectedTabIndicatorWidth(AppConfig.dpToPx(10));
        tabLayout.setSelectedTabIndicatorHeight(AppConfig.dpToPx(2));
        tabLayout.setNeedSwitchAnimation(true);

        setNightTheme();
		mainPager = (MyViewPager) findViewById(R.id.view_pager_main);
		mainPager.setAdapter(new MainPagerAdapter());
		tabLayout.setupWithViewPager(mainPager);
		
		// An out-of-range stored tab index is reset to 0.
		int n = AppConfig.sitesTabIndex;
		if (n>=0 && n<2) mainPager.setCurrentItem(n);		
		else AppConfig.sitesTabIndex = 0 ;
		
		mainPager.addOnPageChangeListener(new OnPageChangeListener() {
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
			public void onPageSelected(int pos) {
				// The selected tab is stored in AppConfig and read by the menu, search and back
				// handlers.
				AppConfig.sitesTabIndex = pos;
			}
			public void onPageScrollStateChanged(int arg0) {
			}});

		showTsTipped();
		
        findViewById(R.id.head_title).setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				FileUtils2.toast(WebSitesAct.this, "欢迎");
				return false;
			}
		});   
        
        //activity左滑支持
        SwipeBackHelper.getCurrentPage(this).addListener(new SwipeListener() {
            @Override
            public void onScroll(float percent, int px) {
            }
            @Override
            public void onEdgeTouch() {
            }
            @Override
            public void onScrollToClose() {
            	// Swiping the page away bypasses onBackPressed, so beforeFinish is called here.
            	beforeFinish();
            }
        }).setSwipeEdge(AppConfig.dpToPx(20));
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId()==R.id.head_back) {
			beforeFinish();
			finish();
		}
		
		if (v.getId()==R.id.head_title) {
			rv.scrollToPosition(0);
		}
		
		if (v.getId()==R.id.searchB) {
			final EditText et = new ClearableEditText(this);
			et.setText(AppConfig.siteSearchKey);
			et.setSingleLine();
			new PopupMenuHelper.DialogBuilder(this).setTitle("检索").setCustomView(et).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					String newKey = et.getText().toString().trim();
					updateSearchFilter(newKey);
				}
			}).setNegativeButton(R.string.cancel, null).show();
		}		
		if (v.getId()==R.id.head_menu) {
			boolean isSources = AppConfig.sitesTabIndex == 0;
			// The tab 0 menu has 8 entries, with index 3 as a "-" separator. Tab 1 offers only the
			// options entry, so which is always 0 there.
			String[] items = new String[isSources ? 8 : 1];
			if (isSources) {
				items[0] = AppConfig.localize("选择快速源");
				items[1] =  AppConfig.localize("选择下载源");
				items[2] =  AppConfig.localize("选择出版预览");
				items[3] = "-";
				items[4] = getString(R.string.select_all);
				items[5] = getString(R.string.select_none);
				items[6] = getString(R.string.verify_selected);
				items[7] = getString(R.string.menu_options);
			}else {
				items[0] = getString(R.string.menu_options);
			}
			new PopupMenuHelper(this, v, items, new PopupMenuHelper.OnItemClickCallback() {
				@Override
				public void onClick(int which) {
					
					// Entry 0 depends on the tab: default selection on tab 0, options on tab 1.
					if (which == 0) {
						if (AppConfig.sitesTabIndex==0) 
							updateDefaultSelected();
						else
							showOptionsDlg();
					}
					
					// Entries 1 and 2 replace the whole selection with every site of siteType 1 or
					// 2 from the full list. They then rebuild S and clear both the filter and the
					// cache.
					if (which == 1) {
						S.sites = new ArrayList<BookSite>();
						for (BookSite site : getAllSites()) {
							if (site.siteType == 1)
								S.sites.add(site);
						}
						S.saveSelectedSites();
						S.initSites(true);
						allSites = null;
						searchSites = null;
						rv.getAdapter().notifyDataSetChanged();
						rv.scrollToPosition(0);
						selectedChanged = true;
					}
					if (which == 2) {
						S.sites = new ArrayList<BookSite>();
						for (BookSite site : getAllSites()) {
							if (site.siteType == 2)
								S.sites.add(site);
						}
						S.saveSelectedSites();
						S.initSites(true);
						allSites = null;
						searchSites = null;
						rv.getAdapter().notifyDataSetChanged();
						rv.scrollToPosition(0);
						selectedChanged = true;
					}
					// Select all copies the full list, including sites hidden by a filter, and
					// select none empties it. selectedChanged makes beforeFinish rebuild
					// afterwards.
					if (which == 4) {
						S.sites = new ArrayList<BookSite>();
						for (BookSite site : getAllSites())
							S.sites.add(site);
						S.saveSelectedSites();
						searchSites = null;
						rv.getAdapter().notifyDataSetChanged();
						selectedChanged = true;
					}
					if (which == 5) {
						S.sites.clear();
						S.saveSelectedSites();
						searchSites = null;
						rv.getAdapter().notifyDataSetChanged();
						selectedChanged = true;
					}
					// Verifies the displayed sites that are selected.
					if (which == 6) {
						resetDisplaySiteStates();
						doVerifyAll();
					}
					if (which == 7) 
						showOptionsDlg();
				}			
			}).showAsDropDown(AppConfig.dpToPx(40), -AppConfig.dpToPx(40));
		}
		
		// Tapping the progress bar stops a batch. showVerifyAllResult runs first so in-flight
		// completions stop pulling new sites. Then the queues are emptied and unstarted selected
		// sites are marked interrupted, so they no longer count as unverified.
		if (v==progresBar) {//中断扫描
			showVerifyAllResult(true);
			
			verifySitesNormal.clear();
			verifySitesWb.clear();			
			for (BookSite site : S.getSites()) {
				site.working = false;
				if (FileUtils2.isNullOrEmpty(site.err) && FileUtils2.isNullOrEmpty(site.msg))
					site.msg = "中断";
			}
		}
	}
}
