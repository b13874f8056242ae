/*
 * Loads book-site definitions from app assets, the data directory, the download folder and an
 * online archive, and keeps them in shared static lists: allSites, subSites, linkSites, sites and
 * topSites. Using the tag scripts in each definition, it scrapes search results, book details,
 * chapter lists and chapter text out of raw HTML. A BookSite parses its definition text lazily on
 * the first ok() call, so the lists fill cheaply and each entry is read only when used.
 * initAllSites builds the lists, and initSites then derives the selected, ordered list from the
 * .selected file. checkOnlineSitesUpdate runs on the background thread started by
 * initAllSitesInThread; it reads a remote tag file to set flags and may download newer definitions
 * and rebuild both lists. Lazy getters reload several cached lists from disk whenever those lists
 * are reset to null.
 */
package com.dalvorio.WB;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.dalvorio.WB.collect.AutoCollect;
import com.dalvorio.baseapplication.DensityUtil;
import com.dalvorio.components.ArchiveFile;
import com.dalvorio.components.PopupMenuHelper;
import com.dalvorio.discuss.AD;
import com.dalvorio.discuss.DiscussHelper;
import com.dalvorio.discuss.TS;
import com.dalvorio.seekbooks.ActivityMain;
import com.dalvorio.seekbooks.HotBookAct;
import com.dalvorio.wwtools.tools.L;
import com.brirator.aaa.AppConfig;
import com.brirator.aaa.FileUtils2;
import com.xueyue.shuban.R;

import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.List;

public class S {
	//site files
	//the site files and the book sites they define are on the host that the setting shuban.booksite.url names (the shipped definitions write it {{host}})
	public final static String SITE_HOST = "{{host}}";
	/**
	 * Null when the system property is unset; getDefines only substitutes SITE_HOST when this is
	 * non-null.
	 */
	public final static String SITE_HOST_URL = System.getProperty("shuban.booksite.url");
	/**
	 * Every download address below is built on this one base, which falls back to a fixed default
	 * when the property is missing.
	 */
	public final static String SELECTED_URL = (SITE_HOST_URL==null? "http://www.sitefiles.example" : SITE_HOST_URL) + "/downloader/";
	public final static String SITES_URL = SELECTED_URL+"sites.zip";
	/**
	 * Used both as a prefix test in isFreeBookUrl and as the key handed to TS.getSource and
	 * TS.deleteSource; it is not final, so later reads see any reassignment.
	 */
	public static String FREEBOOK_URL = System.getProperty("shuban.freebook.url", "http://www.baidu.com");
	public final static String HOT_BOOKS_URL = SELECTED_URL+"freebooks.zip";
	public final static String STORE_URL ="https://mcp.yuewen.com/moon/index.html";
	public final static String POST_NOAD_URL =SELECTED_URL+"post_noad.html";	
	public final static String SITES_VER_URL =SELECTED_URL+"ver.txt";
	/**
	 * Fallback for the version text, fetched only when the first download returns null.
	 */
	public final static String SITES_VER_URL2 ="http://www.baidu.com";
	
	
	/**
	 * Prefixes put in front of chapter names; isVipChapter treats both prefixes as VIP, and
	 * generateExtendedChapters labels generated chapters with one of them.
	 */
	public final static String UNKNOWN_CHAPTER = "()";
	public final static String VIP_CHAPTER = "(VIP)";
	public final static String BLANK_PAGE = "about:blank";
	/**
	 * Name of the single placeholder chapter getChapterList returns when a page only yields the
	 * address of the real chapter list.
	 */
	public final static String CHAPTER_URL_TAG = "*url*";
	
	/**
	 * Default put into a BookSite's userAgent and searchAgent when its definition names none.
	 */
	public final static String  USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/85.0.4183.83 Safari/537.36";	
	
	/**
	 * Mostly written by checkOnlineSitesUpdate from the remote tag text; inited becomes true at
	 * the end of initAllSites even when loading threw.
	 */
	public static boolean inited, forceInitedAllSite, newUserDisableNormalSites, disableStatistics, disableFreeSource;
	public static boolean foreReImportFreeSource, pauseImportThirdSources, forceDeleteFreeSource;
	public static int forceUpdateApp;
	public static int promoPicRate = 50;
	
	/**
	 * A null value means "reload on the next getter call": the getters combine an asset file with
	 * a data-directory file, and the online update nulls these after writing new files.
	 */
	static ArrayList<String> blockList, blockFullList;
	private static ArrayList<String> deletedSites;
	private static ArrayList<String> forceWebSites, ignoreAdTipSites;
	/**
	 * Only tempTsSites starts non-null; the other lists are built by initAllSites, initSites and
	 * initTopSites, and initAllSites replaces them with new objects rather than clearing them.
	 */
	public static ArrayList<BookSite> allSites, sites, topSites, subSites, tempTsSites = new ArrayList<BookSite>();
	public static ArrayList<LinkSite> linkSites;
	public static ArrayList<FavLink> favLinks;
	
	/**
	 * Set only by isStoreSite when a main.store definition parses; it also lives in allSites and,
	 * depending on DensityUtil.storeLevel, at the front of linkSites or in sites.
	 */
	public static StoreSite store;
	public static WebBook curBook; //the book WebBookDetailAct opens
	
	
	public static List<JsonBook> suggestFreeBooks;
	public static PopupMenuHelper.DialogBuilder uriDlg;
	/**
	 * initAllSitesTime throttles initAllSitesInThread to one run per five minutes; uriApplyTime
	 * throttles openAppInWebView prompts to one per 2.5 seconds.
	 */
	public static long initAllSitesTime, uriApplyTime;
	
	public static class FavLink{
		public String url, name;
	}
	
	public static class WebBook{
		public BookSite site;
		/**
		 * tsBook2WebBook puts the book itself in here as its first source.
		 */
		public ArrayList<WebBook> sources = new ArrayList<WebBook>();
		public ArrayList<WebChapter> chapters = new ArrayList<WebChapter>();
		public ArrayList<String> loadedUrls = new ArrayList<String>();
		
		public String author = "", name = "", coverUrl, url, updateTime, bookId;
		public String category = "", description = "", charCount, tag;
		
		public TS.Book tsBook;
	}
	
	/**
	 * tsChapter is filled by both tsChapter2WebChapter and webChapter2TsChapter, so a converted
	 * chapter keeps a link to its counterpart.
	 */
	public static class WebChapter{
		public String html,url,name,tag;
		public boolean vip;
		public BookSite bookSite;
		public String formatUrl; //chapter items format url in bookSite
		
		public TS.Chapter tsChapter; //from other source
	}
	
	/**
	 * Removing any entry with the same url first keeps one link per url and moves a re-added link
	 * to the end. deleteFavLink also loads favLinks through getFavLinks, so the direct add below
	 * never sees a null list.
	 */
	public static void addFavLink(String name, String url) {
		deleteFavLink(url);
		FavLink fl = new FavLink();
		fl.name = name;
		fl.url = url;
		favLinks.add(fl);
		saveFavLinks();
	}
	
	/**
	 * Adds the site only once, then rewrites the whole file with one site per line.
	 */
	public static void addForceWebSite(String site) {
		if (getForceWebSites().contains(site)==false) {
			getForceWebSites().add(site);
			FileUtils2.writeText(AppConfig.dataDir+"/forceWebSites", FileUtils2.joinLines(getForceWebSites()));
		}
	}
	
	public static void addToIgnoreAdTipSites(String site) {
		if (getIgnoreAdTipSites().contains(site)==false) {
			getIgnoreAdTipSites().add(site);
			FileUtils2.writeText(AppConfig.dataDir+"/ignoreAdTip", FileUtils2.joinLines(getIgnoreAdTipSites()));
		}
	}
	
	/**
	 * Chapters are appended after the existing ones and then de-duplicated by url, which keeps the
	 * last copy of each url (see deleteDuplicatedChapters).
	 */
	public static void addTsChaptersToWebChapters(ArrayList<WebChapter> wcs, ArrayList<TS.Chapter> tcs) {
		for (TS.Chapter c:tcs) {
			WebChapter wc = tsChapter2WebChapter(c);
			wcs.add(wc);
		}
		deleteDuplicatedChapters(wcs);
	}
	
	/**
	 * A definition file from the data directory or the download folder replaces the loaded entry
	 * with the same siteTag only when no such entry exists or the file's version() is higher. A
	 * winning entry goes to index 0 of its list. Files written by the online update carry a "."
	 * prefix, which the BookSite constructor strips, so they map to the same tag.
	 */
	private static void appendSitesInSdCard() {
		ArrayList<String> fs = FileUtils2.listFiles(AppConfig.dataDir, false, true, true, false);
		fs.addAll(FileUtils2.listFiles("/sdcard/download", false, true, true, true));
		for (String f:fs) {
			if (f.endsWith(".wj") || f.endsWith(".wj2") || f.endsWith(".sub") || f.endsWith(".wlink") || f.endsWith(".store")) {
				String txt = FileUtils2.readText(f);
				BookSite s = new BookSite(f, txt, true);
				AppConfig.logInfo("outer site: " + f +  ":" + s.ok() + ", ver: " + s.version()); 
				if (s.ok()) {
					if (f.endsWith(".sub")) {
						BookSite s2 = getSubSite(s.siteTag);
						if (s2==null || s.version()>s2.version()) {
							AppConfig.logInfo("*outer sub newer: " + s.name());
							subSites.add(0, s);
							subSites.remove(s2);
						}
					}else if (f.endsWith(".wlink")) {
						BookSite s2 = getLinkSite(s.siteTag);
						if (s2==null || s.version()>s2.version()) {
							AppConfig.logInfo("*outer wlink newer: " + s.name());
							// A fresh LinkSite is built from the same text here; s was parsed as a
							// plain BookSite only to compare versions.
							linkSites.add(0, new LinkSite(f, txt, true));
							linkSites.remove(s2);
						}
					}else { //.wj, .wj2 or .store
						BookSite s2 = getSite(s.siteTag, true);
						if (s2==null || s.version()>s2.version()) {
							AppConfig.logInfo("*outer site newer: " + s.name());
							// For a main.store file, isStoreSite itself registers the store in
							// allSites and returns true, so it is not added a second time here.
							if (isStoreSite(f)==false) {
								allSites.add(0, s);
								allSites.remove(s2);
							}							
						}
					}
				}				
			}
		}
	}
	
	public static boolean bookInBlockList(String bn) {
		return DensityUtil.bookInBlockList(bn);
	}
	
	/**
	 * Runs on the background thread from initAllSitesInThread. When online it downloads the
	 * version text, applies every "key*value" flag, and, if the site version grew, imports the
	 * site archive and rebuilds the site lists. It then refreshes the selected list and the
	 * auto-collect engine. The free-source steps and saveConfig at the end run whether or not the
	 * network is available.
	 */
	private static void checkOnlineSitesUpdate() {
		DensityUtil.SELECTED_URL = S.SELECTED_URL;
		if (FileUtils2.isNetworkAvailable(AppConfig.getContext())==false) {
			// When offline only new users are switched to disabled normal sites; every other flag
			// keeps its previous value.
			if (AppConfig.isNewUser) setDisableNormalSites(true);
		} else {
			try {
				String s = FileUtils2.downloadText(SITES_VER_URL);
				if (s==null) s = FileUtils2.downloadText(SITES_VER_URL2);
				s = clearTxt(s);
				AppConfig.logInfo("*ver tag: " + s);
				// Each updateTagValue keeps the current value when the tag is missing; for example
				// a line "adLevel*3" yields 3, and no such line leaves AppConfig.adLevel as it
				// was.
				AppConfig.adLevel = updateTagValue(s, "adLevel*", AppConfig.adLevel);
				AD.ShuDanAd = updateTagValue(s, "ShuDanAd*", AD.ShuDanAd);
				AD.ZhongHeAd = updateTagValue(s, "ZhongHeAd*", AD.ZhongHeAd);
				AD.ShuPingAd = updateTagValue(s, "ShuPingAd*", AD.ShuPingAd);
				AppConfig.disableLevel = updateTagValue(s, "disableLevel*", AppConfig.disableLevel);
				DensityUtil.qqNumber = updateTagValue(s, "#QQ#", (int) DensityUtil.qqNumber);
				AppConfig.downloadEnabled = updateTagValue(s, "download*", AppConfig.downloadEnabled);
				AppConfig.shuPingTip = updateTagValue(s, "shuPingTip*", AppConfig.shuPingTip);
				AppConfig.storeUrl = updateTagValue(s, "storeUrl*", AppConfig.storeUrl);
				AppConfig.shareToHide = updateTagValue(s, "shareToHide2*", AppConfig.shareToHide);					
				AppConfig.monthFee = updateTagValue(s, "monthFee*", AppConfig.monthFee);
				L.minPay = updateTagValue(s, "minPay*", L.minPay);
				L.maxPay = updateTagValue(s, "maxPay*", L.maxPay);
				DensityUtil.onlineAppVersion = updateTagValue(s, "latest*", DensityUtil.onlineAppVersion);
				AppConfig.storeVersion = updateTagValue(s, "storeVer*", AppConfig.storeVersion);
				DensityUtil.storeLevel = updateTagValue(s, "storeLevel*", DensityUtil.storeLevel);
				promoPicRate = updateTagValue(s, "promoPicRate*", promoPicRate);
				// Unlike the lines around it, this defaults to 0, so a missing tag clears a
				// previous force-update value.
				forceUpdateApp = updateTagValue(s, "forceUpdate*", 0);		
				// Boolean flags are true only when the exact text "key*true" appears, so a missing
				// line resets them to false on every check.
				AppConfig.bothAd2 = s.contains("bothAd2*true");
				AppConfig.showAds = s.contains("showAds*true");
				disableStatistics = s.contains("disableStatitics*true");
				newUserDisableNormalSites = s.contains("newUserDisableNormalSites*true");
				disableFreeSource = s.contains("disableFreeSource*true");
				forceDeleteFreeSource = s.contains("forceDeleteFreeSource*true");
				foreReImportFreeSource = s.contains("foreReImportFreeSource*true");
				pauseImportThirdSources = s.contains("pauseImportThirdSources*true");				
				DiscussHelper.showCommSource = s.contains("showCommSource*true");	
				DensityUtil.useOtherAd = updateTagValue(s, "otherAd*", DensityUtil.useOtherAd);	
				DensityUtil.replaceGdtWithTT = updateTagValue(s, "replaceGdtWithTT*", DensityUtil.replaceGdtWithTT);
				DensityUtil.enableZk = s.contains("enableZk*true");
				DensityUtil.splashDownloadAsk = s.contains("splashDownloadAsk*true");
				DensityUtil.splashTapBar = s.contains("splashTapBar*true");
				// The forum redirect acts only when the value changed. A positive value with
				// forumState not already 2 either sets state 2 directly, when the main activity or
				// its pager does not exist yet, or asks the main activity to refresh.
				int frt = updateTagValue(s, "forceToForum*", AppConfig.forumRedirect);
				if (frt!=AppConfig.forumRedirect) {
					AppConfig.forumRedirect = frt;					
					if (frt>0 && AppConfig.forumState!=2) {//do not do redirect again
						if (ActivityMain.instance==null || ActivityMain.instance.mainPager2==null) {
							AppConfig.forumState = 2;
						}else {
							ActivityMain.instance.scheduleRefresh();
						}
					}
				}
				int rr = updateTagValue(s, "rateDialogReset*", AppConfig.rateResetCount);
				// The rate-dialog counter is zeroed whenever the online value differs from
				// AppConfig.rateResetCount.
				if (rr!=AppConfig.rateResetCount) AppConfig.rateDialogCounter = 0;
				
				// The store is put back at the front of linkSites when storeToDiscovery allows it.
				// The normal-sites switch that follows takes its first match: a locked setting is
				// left alone, an online disable wins next, then the absence of
				// newUserDisableNormalSites re-enables, and otherwise only new users are disabled.
				if (storeToDiscovery() && linkSites.contains(store)==false) linkSites.add(0, store);
				//force set normal sites.
				if (AppConfig.normalSitesLocked) {
					//skip
				}else if (s.contains("disableNormalSites*true")) setDisableNormalSites(true);
				else if (!newUserDisableNormalSites) setDisableNormalSites(false);
				else if (AppConfig.isNewUser) setDisableNormalSites(true);
				
				// sv is the site-definition version read from the downloaded text with
				// parseIntSafe, and is compared with AppConfig.siteVersion below.
				int sv = FileUtils2.parseIntSafe(s);
				// With the clean-cache flag set and the local version already at or past the
				// online one, cached definition files in the cache and data directories are
				// deleted.
				if (AppConfig.cleanCacheFlag && sv>0 && AppConfig.siteVersion>=sv) clearOldCachedSiteFiles();
				
				// Only a higher online version triggers the archive import. The archive is saved
				// to a hidden zip in the data directory and read entry by entry. Definition
				// entries are written beside the others with a "." prefix when newer than the
				// loaded entry. deleted.txt, block and block_full replace their local files and
				// reset their caches.
				if (sv> AppConfig.siteVersion) {
					AppConfig.logInfo("===================sites update, new ver: " + sv + ", current: " + AppConfig.siteVersion);
					ArrayList<String> importedSites = new ArrayList<String>();
					boolean deletedOk = false;
					try {
						InputStream is = FileUtils2.openUrlStream(SITES_URL);
						String zipFile = AppConfig.dataDir+"/.sites.zip";
						FileUtils2.copyStreamToFile(is, zipFile);
						ArchiveFile archive = ArchiveFile.open(zipFile);
						for(ArchiveFile.Entry e:archive.getEntries()) {
							if (e.name.endsWith(".wj") || e.name.endsWith(".wj2") || e.name.endsWith(".sub") || e.name.endsWith(".wlink")
									|| e.name.endsWith(".store")) {
								String txt = FileUtils2.readStreamText(archive.openEntryHandle(e.handle));
								BookSite s2 = new BookSite(e.name, txt, true);
								if (s2.ok()) {
									boolean update = false;
									if (e.name.endsWith(".sub")) {
										BookSite s0 = getSubSite(s2.siteTag);
										if (s0==null || s2.version() > s0.version()) update = true;
									}else if (e.name.endsWith(".wlink")) {
										BookSite s0 = getLinkSite(s2.siteTag);
										if (s0==null || s2.version() > s0.version()) update = true;
									}else {
										BookSite s0 = getSite(s2.siteTag, true);
										if (s0==null || s2.version() > s0.version()) update = true;
									}
									if (update) {
										AppConfig.logInfo("online site update: " + s2.name());
										// The file is only written here; it takes effect when
										// initAllSites rereads the data directory through
										// appendSitesInSdCard.
										FileUtils2.writeText(AppConfig.dataDir + "/." + FileUtils2.getFileName(e.name), txt);//with "." prefix
										importedSites.add(s2.name());
									}
								}
							}else if (e.name.equals("deleted.txt")) {
								String txt = clearTxt(FileUtils2.readStreamText(archive.openEntryHandle(e.handle)));
								ArrayList<String> tags = FileUtils2.splitLines(txt);
								// Deleting the file and nulling the cache makes getDeletedSites
								// start empty, so the deleted-sites file ends up holding exactly
								// the tags listed in the archive; deleteSite returns true for each
								// tag it adds.
								FileUtils2.deleteFile(getDeletedSitesFile());
								deletedSites = null;
								for (String t:tags) {
									t = t.replace("\r", "");
									if (deleteSite(t)) deletedOk = true;
								}
							}else if (e.name.equals("block")) {
								FileUtils2.copyStreamToFile(archive.openEntryHandle(e.handle), AppConfig.dataDir+"/block");
								blockList = null;
							}else if (e.name.equals("block_full")) {
								FileUtils2.copyStreamToFile(archive.openEntryHandle(e.handle), AppConfig.dataDir+"/block_full");
								blockFullList = null;
							}
						}
					} catch (Exception e) {
						AppConfig.logException(e);
						// Keeping the old version means AppConfig.siteVersion does not advance, so
						// the next check downloads the archive again.
						sv = AppConfig.siteVersion; //keep the old version so the update is tried again
					}
					// The lists are rebuilt whenever something was imported or deleted, even if a
					// later archive entry failed. WebSitesAct, when present, gets message 0
					// carrying the imported names.
					if (deletedOk || importedSites.size()>0) {
						AppConfig.logInfo("update sites count: " + importedSites.size());
						// allSites must be rebuilt before initSites, because initSites resolves
						// the .selected tags against allSites.
						initAllSites(true);
						initSites(true);
						if (WebSitesAct.selfPref!=null) {
							WebSitesAct wa = WebSitesAct.selfPref;
							wa.handler.sendMessage(wa.handler.obtainMessage(0, importedSites));
						}
					}
					AppConfig.siteVersion = sv;				
				}
				
				// New users, or installs with no .selected file yet, get the default selection;
				// passing false means the asset copy is used only when the file is still missing
				// afterwards.
				if (AppConfig.isNewUser || !FileUtils2.exists(AppConfig.dataDir + "/.selected")) {
					updateDefaultSelectedSites(false);
				}
				
				//update auto collect engine
				AppConfig.disableAutoCollect = s.contains("disableAutoCollect*true");
				int currentVer = AppConfig.autoCollectVer;
				int onlineVer = updateTagValue(s, "autoCollectVer*", AppConfig.autoCollectVer);
				// A newer auto_collect.json is tried only when the online version is higher. The
				// old file is backed up first; if AutoCollect.initOk is false after loading, the
				// backup is restored and loaded again. The version is stored only on success, so a
				// failed load is retried on the next check.
				if (onlineVer>currentVer) {
					String json = FileUtils2.downloadText(SELECTED_URL+"auto_collect.json");
					if (!FileUtils2.isEmpty(json)) {
						String f = AppConfig.dataDir + "/auto_collect.json";
						FileUtils2.copyFile(f, f+".backup", true);
						FileUtils2.writeText(f, json);
						AutoCollect.initCollectEngine();
						if (AutoCollect.initOk==false) {
							FileUtils2.copyFile(f+".backup", f, true);
							AutoCollect.initCollectEngine();
						}else {
							AppConfig.autoCollectVer = onlineVer;	
						}
					}
				}
				if (!FileUtils2.isNull(ActivityMain.instance)) ActivityMain.instance.requestProgressDialog();
				
			} catch (Exception e) {
				AppConfig.logError(e,false);
			}
		}	
		
		//runs even when the network is not available
		if (forceDeleteFreeSource) {
			// The free-source flags keep their last known values when offline, so these steps also
			// run without a network.
			if (TS.getSource(S.FREEBOOK_URL)!=null) {				
				TS.deleteSource(S.FREEBOOK_URL);
			}
		}
		if (foreReImportFreeSource) {
			if (TS.getSource(S.FREEBOOK_URL)==null) {
				S.validateFreeBookSource();
			}
		}

		AppConfig.saveConfig();
	}
	
	/**
	 * Collects the matching definition files from the cache and data directories first and deletes
	 * them afterwards, so the listing is never used while files are being removed.
	 */
	public static void clearOldCachedSiteFiles() {
		ArrayList<String> fs = FileUtils2.listFiles(AppConfig.getCacheDir(), false, true, true, false);
		fs.addAll(FileUtils2.listFiles(AppConfig.dataDir, false, true, true, false));
		ArrayList<String> dels = new ArrayList<String>();
		for (String f:fs) {//hidden files
			if (f.endsWith(".wj") || f.endsWith(".wj2") || f.endsWith(".sub") || f.endsWith(".wlink") || f.endsWith(".store")) {			
				dels.add(f);
			}
		}
		for (String f:dels) {
			FileUtils2.deleteFile(f);
		}
	}
	
	/**
	 * Strips carriage returns and byte-order marks; a null argument throws NullPointerException,
	 * as with any String call.
	 */
	public static String clearTxt(String s) {
		return s.replace("\r", "").replace("\ufeff", "");
	}
	
	public static void clearWebView(WebView w) {
		if (w==null) return;
		w.loadUrl(BLANK_PAGE);
		w.clearHistory();
	}
	
	/**
	 * Walks the children backwards because removeView shifts later indexes. Each WebView is
	 * blanked and its history cleared before destroy.
	 */
	public static void clearWebViews(ViewGroup webLay) {
		if (webLay==null) return;
		for (int i=webLay.getChildCount()-1;i>=0;i--) {
			View v = webLay.getChildAt(i);
			if (v instanceof WebView) {
				AppConfig.logInfo("remove web: " + v);
				WebView wv = (WebView)v;
				clearWebView(wv);
				webLay.removeView(wv);
				wv.destroy();
			}
		}
	}
	
	/**
	 * Reads the selected-sites asset chosen by getSelectedFile. When DensityUtil.storeLevel is
	 * below 3, the text has no "main" substring and cnweb holds main.wj2, it prepends "main". The
	 * lines are then shuffled with randomList and written to .selected. Any exception returns
	 * false and leaves the file unchanged.
	 */
	public static boolean copyDefaultSelectedSites() {
		try {
			String txt = clearTxt(FileUtils2.readStreamText(AppConfig.getContext().getAssets().open(getSelectedFile())));
			if (DensityUtil.storeLevel<3 && txt.contains("main")==false) {
				String[] fs = AppConfig.getContext().getAssets().list("cnweb");
				for(String f:fs) {
					if (f.equals("main.wj2")) {txt = "main\n"+txt;break;}
				}				
			}
			txt = randomList(txt);
			String fn = AppConfig.dataDir+"/.selected";
			FileUtils2.writeText(fn, txt);
			AppConfig.logInfo("=========get assets selected sites: " + "\n"+FileUtils2.readText(fn));
			return true;
		}catch(Exception e) {
			AppConfig.logException(e);
		}
		return false;
	}
	
	/**
	 * For every chapter that has a later chapter with the same url, the earlier object is queued
	 * and then removed. With three copies at indexes 0, 1 and 2, index 0 is queued twice and index
	 * 1 once, so only index 2 survives. Order of the survivors is kept.
	 */
	public static void deleteDuplicatedChapters(ArrayList<WebChapter> cs) {
		ArrayList<WebChapter> removed = new ArrayList<WebChapter>();
		for (int i=0;i<cs.size()-1;i++) {
			for (int j=i+1;j<cs.size();j++) {
				if (cs.get(i).url.equals(cs.get(j).url)) removed.add(cs.get(i));
			}
		}
		for (WebChapter c:removed) cs.remove(c);
	}

	/**
	 * Returns right after the first removal, so the for-each iterator is never advanced past a
	 * modification, which would otherwise throw ConcurrentModificationException.
	 */
	public static boolean deleteFavLink(String url) {
		for (FavLink fl:getFavLinks()) {
			if (fl.url.equals(url)) {
				getFavLinks().remove(fl);
				saveFavLinks();
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Only records the tag in the deleted-sites file; initAllSites drops sites with listed tags.
	 * Returns false for an empty tag or one already listed, true when it was added.
	 */
	public static boolean deleteSite(String siteTag) {
		if (FileUtils2.isEmpty(siteTag)) return false;
		if (getDeletedSites().contains(siteTag)) return false;
		else {
			AppConfig.logInfo("*********************delete site:"+ siteTag + "*****************");
			getDeletedSites().add(siteTag);
			FileUtils2.writeText(getDeletedSitesFile(), FileUtils2.joinLines(getDeletedSites()));
			return true;
		}
	}
	
	public static void enableWebViewCookie(WebView w) {
		 CookieManager cookieManager = CookieManager.getInstance();
		 cookieManager.setAcceptCookie(true);
		 // setAcceptThirdPartyCookies exists only from API 21 (Lollipop), hence the version check.
		 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			 cookieManager.setAcceptThirdPartyCookies(w, true);
		 }
	}
	
	/**
	 * An encoding name that is null or shorter than 2 characters becomes "gbk". "none" returns the
	 * key as is, and "unicode2" uses getUnicode. If URLEncoder rejects the name, one more try uses
	 * "gbk", and the raw key is the last resort. For example encode("ab", null) encodes with gbk
	 * and gives "ab".
	 */
	public static String encode(String key, String encode) {
		if (encode==null || encode.length()<2) encode = "gbk";
		try {
			if (encode.equals("none")) return key;
			else if (encode.equals("unicode2")) return getUnicode(key);
			else return URLEncoder.encode(key, encode);
		}catch(Exception e) {AppConfig.logException(e);
		}
		if (encode.equals("gbk")==false) {
			try {
				return URLEncoder.encode(key, "gbk");
			}catch(Exception e){}
		}		
		return key;
	}
	
	/**
	 * contentTags is a newline-separated script run against a lowercased copy of the page. A plain
	 * line is a marker to skip past. A "marker*1" line puts the content start right after that
	 * marker, and a "marker*2" line puts the content end where that marker begins. Example: script
	 * "<div id=c>*1\n</div>*2\n" on "..<div id=c>text</div>" returns "text". Indexes from the
	 * lowercased copy are applied to the original, so both must line up.
	 */
	private static String extractContent(String HTML, String contentTags) {
		int pos1=0,pos2=0,serialNumber=0;
		try {
			String lHtml = HTML.toLowerCase();
			int p2,p3,i;
			p2=0;p3=0;i=0;	
			
			while (true) {				
				int p0 = contentTags.indexOf("\n",i);
				// A missing newline or a line of zero or one character ends the script.
				if (p0==-1 || p0-i<=1) break;
				String s = contentTags.substring(i,p0);
				p2 = s.indexOf("*");
				if (p2!=-1) {
					String flag = "" + s.charAt(p2+1);
					// Only the single character after '*' is read, so serial numbers run 0 to 9; a
					// non-digit throws and the positions found so far are used.
					serialNumber = Integer.valueOf(flag);
					String tag = s.substring(0,p2);
					if (serialNumber==1) {
						p2 = lHtml.indexOf(tag, p3);
						if (p2==-1) break;						
						p2+=tag.length();
						p3=p2;
						pos1=p2;
					}else if (serialNumber==2) {
						pos2 = lHtml.indexOf(tag, p3);
						// The loop stops once the end marker is found; if it is missing, the
						// script goes on and a later "*2" line may still supply it.
						if (pos2!=-1) break;
					}
				}else {
					p2 = lHtml.indexOf(s, p3);
					if (p2==-1) break;						
					p2+=s.length();
					p3=p2;
				}
				i=p0+1;
			}
		}catch(Exception e) {
			AppConfig.logException(e);
		}
		// With a non-empty script the result is empty unless a start was found and the end lies
		// after it; an empty script returns the whole page, trimmed.
		if (!FileUtils2.isEmpty(contentTags)) {
			if (pos1!=0 && pos2>pos1) HTML = HTML.substring(pos1, pos2);
			else HTML = "";
		}
		return HTML.trim();
	}
	
	/**
	 * Runs the chapter tag script over one list item. A "marker*N" line opens field N and moves p1
	 * past the marker. The next line containing '*' closes the field: text up to the closing
	 * marker is the value, except for field 2, which closes on the quote that opened it. Field 1
	 * is the name, 2 the url, and 3 to 6 fill "%s3".."%s6" in formatUrl. Plain lines just skip
	 * forward.
	 */
	private static WebChapter extractWebChapter(String HTML, String lHTML, BookSite site, String chapterTags, String chapterBookId) {
		WebChapter c = new WebChapter();
		c.bookSite = site;
		c.formatUrl = site.chapterUrlFormat;
		// "%id" in the format url is filled with the book id read once per page by getChapterList.
		if (chapterBookId!=null && !FileUtils2.isEmpty(c.formatUrl)) {
			c.formatUrl = c.formatUrl.replace("%id", chapterBookId);
		}
		int p1,p2,i,serialNumber;
		serialNumber=0;
		p1=0;p2=0;i=0;	
		char inChar = '"';
		boolean findSpace=false;
		while (true) {				
			int p0 = chapterTags.indexOf("\n",i);
			if (p0==-1 || p0-i<=1) break;
			String s = chapterTags.substring(i,p0);
			p2 = s.indexOf("*");
			if (p2!=-1 ) {
				if (serialNumber==0) {
					findSpace = false;
					String flag = "" + s.charAt(p2+1);
					serialNumber = Integer.valueOf(flag);
					String ss = s.substring(0,p2);
					p2 = lHTML.indexOf(ss, p1);
					// When a url opener such as href=" is missing, the same opener with the other
					// quote kind is tried. If that also fails and the opener starts with "href",
					// it is tried without its quote, and findSpace records that the value is
					// unquoted.
					if (p2==-1 && serialNumber==2) {
						String lastC = ss.charAt(ss.length()-1)=='"'? "'" : "\"";
						ss = ss.substring(0,ss.length()-1) + lastC;
						p2 = lHTML.indexOf(ss, p1);
						if (p2==-1 && ss.startsWith("href")) {
							p2 = lHTML.indexOf(ss.substring(0,ss.length()-1), p1);
							if (p2!=-1) findSpace = true;
						}
					}
					if (p2==-1) break;
					// The quote that actually matched is remembered so the value is closed with
					// the same quote.
					if (serialNumber==2) inChar = ss.charAt(ss.length()-1);
					p2+=ss.length();	
					// In the unquoted case the matched text was one character shorter than ss, so
					// the start is pulled back by one.
					if (findSpace) p2--;
					p1=p2;
				}else {
					String ptag = serialNumber==2? String.valueOf(inChar) : s.substring(0, p2);
					p2 = -1;
					if (findSpace) {
						// An unquoted value ends at the first space or '>' after it, whichever
						// comes first.
						int spaceP = lHTML.indexOf(" ", p1);
						int cutP = lHTML.indexOf(">", p1);
						if (spaceP!=-1 || cutP!=-1) {
							if (spaceP!=-1 && (cutP==-1 || spaceP<cutP)) p2 = spaceP;//from p1, find space first, then find ">"
							else p2 = cutP;
						}
					}else {
						p2 = lHTML.indexOf(ptag, p1);
					}
					// A value is taken only when the closing marker lies after p1; otherwise p1
					// just moves past the closing marker's length.
					if (p2>p1) {
						String tag = HTML.substring(p1,p2);
						// For fields 3 and above the literal value "-1" is ignored and the
						// placeholder stays unfilled.
						if (serialNumber<3 || tag.equals("-1")==false) {
							switch(serialNumber) {
							case 1:
								c.name = trim(Html.fromHtml(tag).toString());
								break;
							case 2:
								// Values starting with '#' point inside the page and are not used
								// as the chapter url.
								if (tag.startsWith("#")==false) {
									c.url = FileUtils2.resolveUrl(site.last_url, tag);
								}
								break;
								
							case 3:
								if (c.formatUrl!=null) {
									c.formatUrl = c.formatUrl.replace("%"+"s3", tag);
								}
								break;
							case 4:
								if (c.formatUrl!=null) {
									c.formatUrl = c.formatUrl.replace("%"+"s4", tag);
								}
								break;
								
							case 5:
								if (c.formatUrl!=null) {
									c.formatUrl = c.formatUrl.replace("%"+"s5", tag);
								}
								break;
								
							case 6:
								if (c.formatUrl!=null) {
									c.formatUrl = c.formatUrl.replace("%"+"s6", tag);
								}
								break;								
							}
						}						
					}else p2=p1+ptag.length();
					p1=p2;
					serialNumber = 0;
				}
			}else {
				p2 = lHTML.indexOf(s, p1);
				if (p2!=-1) p1=p2;
				p1+=s.length();					
			}
			i=p0+1;
		}
		// Without an extracted url the filled format url is resolved against the page url instead,
		// even if some placeholders were never filled.
		if (c.url==null && !FileUtils2.isEmpty(c.formatUrl)) {
			c.url = FileUtils2.resolveUrl(site.last_url, c.formatUrl);
		}
		return c;
	}
	
	public static int favLinkId(String url) {
		for (int i=0;i<getFavLinks().size();i++) {
			if (getFavLinks().get(i).url.equals(url)) return i;
		}
		return -1;
	}
	
	/**
	 * Name, author, description, cover and category are taken from tb only when shorter() finds
	 * b's value null or shorter than tb's. url and tag are always overwritten. The site is a new
	 * BookSite built from tb with exist set to true.
	 */
	public static void fillWebBookFromTsBook(WebBook b, TS.Book tb) {
		//pick longer values
		if (shorter(b.name, tb.name)) b.name = tb.name;
		if (shorter(b.author, tb.author)) b.author = tb.author;			
		if (shorter(b.description, tb.description)) b.description = tb.description;
		if (shorter(b.coverUrl, tb.cover)) b.coverUrl = tb.cover;
		if (shorter(b.category, tb.category)) b.category = tb.category;
		b.url = tb.url;
		b.tag = tb.tag;
		b.site = tsBook2Site(tb,true);
		b.tsBook = tb;
	}

	/**
	 * Calling ok() on each link site parses every definition; entries that fail are dropped before
	 * the one-time sort.
	 */
	public static void forceInitAllLinkSites() {
		if (linkSites==null) initAllSites(false);
		for (int i = linkSites.size() - 1; i >= 0; i--) {
			if (linkSites.get(i).ok()==false) linkSites.remove(i);
		}
		sortLinksSites();
	}
	
	/**
	 * Same as forceInitAllLinkSites for allSites, but always re-sorts, then records that every
	 * site has been parsed.
	 */
	public static void forceInitAllSites() {
		long st = SystemClock.elapsedRealtime();
		for (int i = getAllSites().size() - 1; i >= 0; i--) {
			if (getAllSites().get(i).ok()==false) getAllSites().remove(i);
		}
		AppConfig.logInfo("*forceInitAllSites time:" + (SystemClock.elapsedRealtime()-st));
		sortAllSites(true);
		forceInitedAllSite = true;
	}

	/**
	 * Reads the number after '-' in the first and the last <option> of the first <select>. When
	 * the last number is larger and the first is above 10, chapters first+1 through last are
	 * appended. Each url is the last chapter's url up to its final '=' plus the number. Example:
	 * options "p-12" and "p-15" with last url "..read?id=12" add "..?id=13", 14 and 15. Names
	 * carry VIP_CHAPTER when the last chapter was VIP, else UNKNOWN_CHAPTER.
	 */
	private static void generateExtendedChapters(BookSite site, String HTML, ArrayList<WebChapter> cs) {
		try {
			String chapterBookId = VIP_CHAPTER;
			
			int p = HTML.indexOf("<select");
			if (p==-1) return;
			p = HTML.indexOf("<option", p);
			if (p==-1) return;
			p = HTML.indexOf(">", p)+1;	
			int p2 = HTML.indexOf("<", p);
			String tag1 = HTML.substring(p, p2);
			int start = FileUtils2.parseIntSafe(tag1.substring(tag1.indexOf("-")+1));
			p = HTML.indexOf("</select",p);
			p = HTML.lastIndexOf("</option",p);
			p2 = HTML.lastIndexOf(">",p)+1;
			tag1 = HTML.substring(p2, p);
			int end = FileUtils2.parseIntSafe(tag1.substring(tag1.indexOf("-")+1));
			
			if (end > start && start>10) {
				String url = cs.get(cs.size()-1).url;
				if (cs.get(cs.size()-1).name.startsWith(VIP_CHAPTER)==false) chapterBookId = UNKNOWN_CHAPTER;
				url = url.substring(0, url.lastIndexOf("=")+1);
				while (true) {
					start++;
					if (start>end) break;
					WebChapter c = new WebChapter();
					c.name = chapterBookId + "第"+start+"章";
					c.url = url + start;
					cs.add(c);
				}
			}
		} catch (Exception e) {
			AppConfig.logException(e);
		}		
	}
	
	public static ArrayList<BookSite> getAllSites() {
		if (allSites==null) initAllSites(false);
		return allSites;
	}
	
	/**
	 * Asset lines first, then the data-directory file's lines appended; the result is cached until
	 * the field is set back to null.
	 */
	public static ArrayList<String> getBlockFullList(){
		if (blockFullList==null) {
			blockFullList = FileUtils2.splitLines(AppConfig.readAssetText("block_full"));
			String fn = AppConfig.dataDir+"/block_full";
			if (FileUtils2.exists(fn)) {
				ArrayList<String> fl = FileUtils2.splitLines(FileUtils2.readText(fn));
				blockFullList.addAll(fl);
			}
		}
		return blockFullList;
	}
	
	public static ArrayList<String> getBlockList(){
		if (blockList==null) {
			blockList = FileUtils2.splitLines(AppConfig.readAssetText("block"));
			String fn = AppConfig.dataDir+"/block";
			if (FileUtils2.exists(fn)) {
				ArrayList<String> fl = FileUtils2.splitLines(FileUtils2.readText(fn));
				blockList.addAll(fl);
			}
		}
		return blockList;
	}
	
	/**
	 * Runs a book tag script over a page or an item. For the main book of a multi-domain site, the
	 * matching sub site and its corresponding tag set are used; the tag set is picked by comparing
	 * object identity with the original site's fields. Fields 1 to 9 are name, author,
	 * description, category, url, cover, char count, update time and book id. When a required
	 * plain marker is missing, the method returns an empty WebBook unless the site allows partial
	 * info or the book is already usable.
	 */
	public static WebBook getBookInfo(String HTML, BookSite site, String bookTags, boolean mainBook, boolean noNeedUrl) {
		if (mainBook) {
			BookSite bs = getMultiSubSite(site, site.last_url);
			if (bs!=site) {
				String bt2 = bookTags==site.bookTags? bs.bookTags 
						: (bookTags==site.searchTags? bs.searchTags : bs.mainTags);
				site = bs;
				if (bt2!=null) bookTags = bt2;
			}
		}
		
		String lHTML = HTML.toLowerCase();
		WebBook b = new WebBook();
		b.site = site;
		if (bookTags!=null) {
			int p1,p2,i,serialNumber;
			p1=0;p2=0;i=0;	
			serialNumber = 0;
			boolean foundTag = true;
			
			while (true) {				
				int p0 = bookTags.indexOf("\n",i);
				// Unlike the chapter and content scripts, only an empty line ends this script.
				if (p0==-1 || p0-i<=0) break;				
				String s = bookTags.substring(i,p0);
				p2 = s.indexOf("*");
				if (p2!=-1) {
					if (serialNumber==0) {
						foundTag = true;
						String flag = "" + s.charAt(p2+1);
						serialNumber = Integer.valueOf(flag);
						String tag = s.substring(0,p2);
						p2 = lHTML.indexOf(tag, p1);
						// A missing opener does not stop the script; its closing line is then
						// skipped and p1 moves past the closer's length.
						if (p2==-1) foundTag = false;	
						if (foundTag) p1=p2;
						p1+=tag.length();						
					}else { //serialNumber>0
						String tag = s.substring(0, p2); 
						p2 = -1;
						if (foundTag) {
							p2 = lHTML.indexOf(tag, p1);
							if (p2!=-1) {
								String v = HTML.substring(p1, p2);
								switch(serialNumber) {
								case 1:
									b.name = trim(Html.fromHtml(v).toString());
									break;
								case 2:
									b.author = trim(Html.fromHtml(v).toString());
									// A leading ASCII or full-width colon left over from a label
									// is dropped from the author.
									if (b.author.startsWith(":") || b.author.startsWith("："))
										b.author = b.author.substring(1);
									break;
								case 3:
									b.description = trim(Html.fromHtml(v).toString());
									break;
								case 4:
									b.category = trim(Html.fromHtml(v).toString());
									break;
								case 5:
									b.url = FileUtils2.resolveUrl(site.last_url, v);
									break;
								case 6:
									getCoverUrl(b, site, v);
									break;
								case 7:
									b.charCount = trim(v);						
									break;
								case 8:
									b.updateTime = trim(Html.fromHtml(v).toString());						
									break;
								case 9:
									b.bookId = v.trim();					
									break;	
								}									
							}
						}
						serialNumber = 0;	
						p1 = p2==-1 ? p1+tag.length() : p2;
					}					
				}else {
					p2 = lHTML.indexOf(s, p1);
					if (p2==-1 && site.allowParkBookInfo==false && isBookOk(site, b, noNeedUrl)==false) {
						return new WebBook();
					}
					p1=p2;
					p1+=s.length();									
				}
				i=p0+1;
			}
		}
		// A missing url is built from bookUrlFormat by replacing "%id" with the book id.
		if (FileUtils2.isEmpty(b.url) && !FileUtils2.isEmpty(b.bookId) && !FileUtils2.isEmpty(site.bookUrlFormat)) {
			b.url = site.bookUrlFormat.replace("%id", b.bookId);
		}

		AppConfig.logInfo("book: "+b.name + " - " + b.author);
		return b;
	}
	
	/**
	 * Cuts the search section between searchStart and searchEnd, then splits it into items that
	 * start at bookStart and end at bookEnd or at the next bookStart, whichever comes first. Each
	 * item goes through getBookInfo with the search tags. A main-book section, when defined, is
	 * put first. If the section markers were not found or nothing usable came out, the whole page
	 * is read as a single book page instead.
	 */
	public static ArrayList<WebBook> getBookList(String src, BookSite site){		
		ArrayList<WebBook> books = new ArrayList<WebBook>();
		if(src!=null){			
			try {	
				String lHTML = src.toLowerCase();
				
				int bookStartPos = FileUtils2.isEmpty(site.searchStart) ? 0 : lHTML.indexOf(site.searchStart);
				int bookEndPos = FileUtils2.isEmpty(site.searchEnd)? -1 : lHTML.indexOf(site.searchEnd,bookStartPos+1);
				String HTML = bookStartPos==-1 ? "" : src.substring(bookStartPos, bookEndPos != -1 ? bookEndPos+1 : src.length());								
				String lPart = HTML.toLowerCase();
				
				
				// Section parsing counts as found only when no markers are defined, or when both
				// were found at positive offsets.
				boolean findBookList = (FileUtils2.isEmpty(site.searchStart) && FileUtils2.isEmpty(site.searchEnd))
						|| ( bookStartPos>0 && bookEndPos>0);
				int p1,p2,p3;		
				
				p1=0;p2=0;p3=0;
				
				refreshLastUrl(site, lHTML);
				
				while ( (p2=lPart.indexOf(site.bookStart, p1))!=-1 ) {
					if (FileUtils2.isEmpty(site.bookEnd)) p1 = HTML.length()-1;
					else p1=lPart.indexOf(site.bookEnd, p2+site.bookStart.length());
					if (p1==-1) p1=HTML.length()-1;
					p3 = lPart.indexOf(site.bookStart, p2+site.bookStart.length());						
					if (p3!=-1 && p1 > p3) p1 = p3;
					// The slice runs to p1 inclusive, so it keeps the first character of the end
					// marker.
					String bookHTML = HTML.substring(p2,p1+1);
					WebBook b = getBookInfo(bookHTML, site, site.searchTags, false, false);
					if (isBookOk(site, b, false)) books.add(b);
				}
				
				if (FileUtils2.isEmpty(site.mainStart) == false) {
					bookStartPos = lHTML.indexOf(site.mainStart);
					bookEndPos = lHTML.indexOf(site.mainEnd, bookStartPos+1);
					HTML = bookStartPos==-1 ? "" : src.substring(bookStartPos, bookEndPos != -1 ? bookEndPos+1 : src.length());
					lPart = HTML.toLowerCase();
					WebBook b = getBookInfo(HTML, site, site.mainTags, false, false);
					if (isBookOk(site, b, false)) {
						books.add(0, b);
					}
				}		
				
				//check next page url
				site.nextPageUrl = null;
				// A next-page url is built only when there are at least two books, a current key
				// and the next-page tag present in the page. The last character of nextPageStyle
				// is replaced by the page number: pageNo+1 normally, or pageNo when the style ends
				// in '1'. Example: style "p=2", pageNo 0 becomes 1, giving "p=2"; the next call
				// gives "p=3".
				if (books.size()>1 && FileUtils2.isEmpty(site.currentKey)==false
						&& FileUtils2.isEmpty(site.nextPageTag)==false && lHTML.contains(site.nextPageTag)) {
					site.pageNo++;
					String afterP = site.pageNo+1 + "";
					if (site.nextPageStyle.endsWith("1")) afterP = site.pageNo + "";
					String nextPageStyle = site.nextPageStyle.substring(0, site.nextPageStyle.length()-1) + afterP;
					if (FileUtils2.isEmpty(site.nextPageOriginal))
						site.nextPageUrl = site.searchUrl.replace("%s", site.currentKey) + "&" + nextPageStyle;
					else site.nextPageUrl = site.nextPageOriginal.replace(site.nextPageStyle, nextPageStyle).replace("%s", site.currentKey);
					AppConfig.logInfo("nextPageUrl:" + site.nextPageUrl);	
				}
				
				if (!findBookList || books.size()==0) {	
					if (site.bookTags!=null) {
						WebBook b = getBookInfo(src, site, site.bookTags, false, true);
						if (FileUtils2.isEmpty(b.url)) b.url = site.last_url;
						if (isBookOk(site, b, false)) {
							books.clear();
							books.add(b);
						}					
					}			
				}
			} catch (Exception e){
				AppConfig.logInfo("before error, books: " + books.size());
				AppConfig.logException(e);
			}
		}
		AppConfig.logInfo("books: "+site.name() +"/"+site.siteTag + ", books: "+ books.size() + " (source:" + (src==null ? "null" : src.length()) + ")");
		return books;			
	}
	
	/**
	 * Uses the sub site for multi-domain sites, tries contentTags and then contentTags2. Content
	 * containing brokenContentTag is discarded, and non-empty content is passed through
	 * FileUtils2.cleanContent. Null input or site returns "".
	 */
	public static String getChapterContent(String HTML, BookSite site){
		String contentHTML = "";
		if (site==null || HTML==null) {
			AppConfig.logInfo("source len: " + (HTML==null?"null":HTML.length())
					+ ", site:"+site);
			return contentHTML;
		}
		BookSite bs = getMultiSubSite(site, site.last_url);
		
		contentHTML = extractContent(HTML, bs.contentTags);
		if (FileUtils2.isEmpty(contentHTML) && !FileUtils2.isEmpty(bs.contentTags2)) {
			contentHTML = extractContent(HTML, bs.contentTags2);
		}
		
		if (!FileUtils2.isEmpty(bs.brokenContentTag) && contentHTML.contains(bs.brokenContentTag)) {
			AppConfig.logInfo("content has brokenContentTag: " + bs.brokenContentTag);
			contentHTML = "";
		}
		
		if (!FileUtils2.isEmpty(contentHTML)) contentHTML = FileUtils2.cleanContent(contentHTML);

		AppConfig.logInfo("content: "+bs.name() +"/"+bs.siteTag + ", len: "+ contentHTML.length() + ", source len: " + HTML.length());
		return contentHTML;			
	}
	
	public static ArrayList<WebChapter> getChapterList(String src, BookSite site){	
		BookSite bs = getMultiSubSite(site, site.last_url);
		ArrayList<WebChapter> chapters = new ArrayList<WebChapter>();
		if(src!=null){			
			try {	
				String lHTML = src.toLowerCase();
				refreshLastUrl(bs, lHTML);
				
				// On a site's first run, chapterUrlTags form a chain of markers searched in order,
				// forward or backward with lastIndexOf. When every marker is found, the text up to
				// the next quote is the real chapter-list url, returned alone as a CHAPTER_URL_TAG
				// chapter. The closing quote is ' when the last marker ends with ', otherwise ".
				if (bs.chapterUrlTags!=null && bs.firstExecute) {
					int p = 0;
					if (bs.chapterUrlBackword) p = src.length();
					String tag = "";
					for (int ut=0;ut<bs.chapterUrlTags.size();ut++) {
						tag = bs.chapterUrlTags.get(ut);
						int fp = -1;
						if (bs.chapterUrlBackword) fp = lHTML.lastIndexOf(tag, p);
						else fp = lHTML.indexOf(tag, p);
						if (fp==-1) {
							p = 0;
							break;
						}else {
							p=fp+tag.length();
						}
					}
					if (p>0) {
						WebChapter c = new WebChapter();
						int endp = lHTML.indexOf(tag.endsWith("'") ? "'" : "\"", p);
						c.url = FileUtils2.resolveUrl(bs.last_url, src.substring(p, endp));
						c.name = CHAPTER_URL_TAG;
						chapters.add(c);
						AppConfig.logInfo("chapter*: "+bs.name() +"/"+bs.siteTag + ", only has chapter url: "+ c.url);
						return chapters;
					}
				}
				
				int chapterStartPos = FileUtils2.isEmpty(bs.chapterStart) == true ? 0
						: lHTML.indexOf(bs.chapterStart);
				int chapterEndPos = FileUtils2.isEmpty(bs.chapterEnd) == true ? -1
						: lHTML.indexOf(bs.chapterEnd, chapterStartPos + 1);

				String HTML = "";
				if (chapterStartPos != -1) {
					HTML = src.substring(chapterStartPos,
							chapterEndPos != -1 ? chapterEndPos + 1 : src.length());
				}
				int vipStartPos = -1;
				// The VIP start is searched in the section after the chapterStart marker; items
				// beginning past it are treated as VIP on primary sites.
				if (FileUtils2.isEmpty(bs.vipStartTag)==false) vipStartPos = HTML.indexOf(bs.vipStartTag, bs.chapterStart.length());
				
				//get chapterBookId
				String chapterBookId = null;
				// The book id between the two markers is looked up case-sensitively in the whole
				// original page, not in the chapter section.
				if (!FileUtils2.isEmpty(bs.chapterBookIdStart) && !FileUtils2.isEmpty(bs.chapterBookIdEnd)) {
					int id1 = src.indexOf(bs.chapterBookIdStart);
					if (id1!=-1) {
						id1+=bs.chapterBookIdStart.length();
						int id2 = src.indexOf(bs.chapterBookIdEnd, id1);
						if (id2>id1) chapterBookId = src.substring(id1, id2);
					}
				}
				
				String lPart = HTML.toLowerCase();
				
				int p1,p2,p3;		
				p1=0;p2=0;p3=0;
				
				// Each item runs from chapterItemStart through the whole chapterItemEnd marker,
				// clamped to the section end; the next search starts at the end marker. An item
				// failing isChapterOk with the first script is retried with chapterTags2.
				while ( (p2=lPart.indexOf(bs.chapterItemStart, p1))!=-1 ) {
					String ce = bs.chapterItemEnd;
					if (FileUtils2.isEmpty(ce)) p1 = HTML.length()-1;
					else p1=lPart.indexOf(ce, p2+bs.chapterItemStart.length());
					if (p1==-1) p1=HTML.length()-1;
					p3=p1+(FileUtils2.isEmpty(ce)?1:ce.length());
					if (p3>HTML.length()) p3 = HTML.length();		
					String itemHTML = HTML.substring(p2,p3);
					String litemHTML = itemHTML.toLowerCase();
					WebChapter c = extractWebChapter(itemHTML, litemHTML, bs, bs.chapterTags, chapterBookId);
					boolean chapterOk = isChapterOk(bs, c);
					if (!chapterOk && !FileUtils2.isEmpty(bs.chapterTags2)) {
						c = extractWebChapter(itemHTML, litemHTML, bs, bs.chapterTags2, chapterBookId);
						chapterOk = isChapterOk(bs, c);
					}
					if (chapterOk) {
						// VIP marking is done only for primary sites: the item contains
						// vipChapterTag, lacks notVipChapterTag, or starts after the VIP start
						// position.
						if (bs.primary()) {
							if ((FileUtils2.isEmpty(bs.vipChapterTag)==false && itemHTML.contains(bs.vipChapterTag))
									|| (FileUtils2.isEmpty(bs.notVipChapterTag)==false && itemHTML.contains(bs.notVipChapterTag)==false)
									|| (vipStartPos>0 && p2>vipStartPos)) {
								c.vip = true;
								c.name = VIP_CHAPTER + c.name;
							}	
						}		
						chapters.add(c);
					}							
				}
				
			} catch (Exception e){
				AppConfig.logInfo("before error, chapters: " + chapters.size());
				AppConfig.logException(e);
			}
		}
		// The post-processing order matters. Reversal comes first so extension continues from the
		// real last chapter, and extension needs at least 10 chapters. Sorting compares url
		// strings, so "?id=10" sorts before "?id=9". De-duplication runs last.
		if (bs.chapterReversed) {
			ArrayList<WebChapter> cs = new ArrayList<WebChapter>();
			for (int j=chapters.size()-1;j>=0;j--) {
				cs.add(chapters.get(j));
			}
			chapters = cs;
		}
		if (bs.extendChapters && chapters.size()>=10) {
			generateExtendedChapters(bs, src, chapters);
		}
		if (bs.resortChapters) {
			resortChapters(chapters);
		}
		if (bs.deleteDuplicatedChapters) {
			deleteDuplicatedChapters(chapters);
		}
		
		AppConfig.logInfo("chapter: "+bs.name() +"/"+bs.siteTag + ", chapters: "+ chapters.size() + " (source:" + (src==null ? "null" : src.length()) + ")");
		return chapters;			
	}
	
	public static WebChromeClient getChromeClient(BookSite site) {
		// Sites that allow popups, and primary sites unless VIP popups are disabled, get the
		// client that shows JavaScript dialogs; all others, including a null site, get one that
		// cancels them.
		if (site!=null && (site.allowPopup || (site.primary()&&!site.disableVipPopup))) {
			return new NormalChromeClient();
		}else return new NoPopupChromeClient();
	}
	
	/**
	 * Builds one javascript: url that removes the element whose id is each line of the ad_filters
	 * asset. Each line gets its own variable adDiv0, adDiv1 and so on, so the statements do not
	 * interfere.
	 */
	public static String getClearAdDivJs() {
		ArrayList<String> ads = FileUtils2.splitLines(AppConfig.readAssetText("ad_filters"));
		String js = "javascript:";
		for (int i=0;i<ads.size();i++) {
			String ad = ads.get(i);
			js+= "var adDiv"+i+"= document.getElementById('"+ad+"');"
					+ "if(adDiv"+i+" != null)adDiv"+i+".parentNode.removeChild(adDiv"+i+");";
		}
		return js;
	}
	
	/**
	 * An existing cover already containing bestCoverTag is kept, and values ending in ".js" are
	 * ignored; anything else is resolved against the page url.
	 */
	public static void getCoverUrl(WebBook b, BookSite site, String url) {
		if (FileUtils2.isEmpty(b.coverUrl)==false && !FileUtils2.isEmpty(site.bestCoverTag)
				&& b.coverUrl.contains(site.bestCoverTag)) {
			//do nothing
		}else if (url.endsWith(".js")) {
			//do nothing
		}else b.coverUrl = FileUtils2.resolveUrl(site.last_url, url);
	}
	
	private static ArrayList<String> getDeletedSites(){
		// The old cache-directory file is copied only when the data-directory file does not exist
		// yet, then deleted either way, so the move happens once.
		if (deletedSites==null) {//move the old file out of the cache dir
			String f = AppConfig.getCacheDir()+"/.deleted";
			String f2 = getDeletedSitesFile();
			if (FileUtils2.exists(f)) {
				if (FileUtils2.exists(f2)==false) FileUtils2.copyFile(f, f2, true);
				FileUtils2.deleteFile(f);
			}
			String txt = FileUtils2.readText(f2);
			deletedSites = FileUtils2.splitLines(txt);
		}
		return deletedSites;
	}
	
	public static String getDeletedSitesFile() {
		return AppConfig.dataDir+"/.deletedSites";
	}

	public static String getDomain(String url) {
		String domain = url;
		int p = domain.indexOf("//");
		if (p!=-1) domain = domain.substring(p+2);
		p = domain.indexOf("/");
		if (p!=-1) domain = domain.substring(0, p);	
		return domain;
	}
	
	/**
	 * Each stored line is "name*#*url"; lines without the separator are skipped, so a name
	 * containing "*#*" would be split at that point on reload.
	 */
	public static ArrayList<FavLink> getFavLinks() {
		if (favLinks==null) {
			favLinks = new ArrayList<FavLink>();
			ArrayList<String> ss = FileUtils2.splitLines(FileUtils2.readText(AppConfig.dataDir+"/fav_links"));
			for (String s:ss) {
				int p = s.indexOf("*#*");
				if (p!=-1) {
					FavLink fl = new FavLink();
					fl.name = s.substring(0, p);
					fl.url = s.substring(p+3);
					favLinks.add(fl);
				}
			}
		}
		return favLinks;
	}
	
	public static ArrayList<String> getForceWebSites(){
		if (forceWebSites==null) {
			forceWebSites = FileUtils2.splitLines(FileUtils2.readText(AppConfig.dataDir+"/forceWebSites"));
		}
		return forceWebSites;
	}
	
	public static ArrayList<String> getIgnoreAdTipSites(){
		if (ignoreAdTipSites==null) {
			ignoreAdTipSites = FileUtils2.splitLines(FileUtils2.readText(AppConfig.dataDir+"/ignoreAdTip"));
		}
		return ignoreAdTipSites;
	}
	
	public static LinkSite getLastDiscoverySite() {
		return getLinkSites().size()==0? null : getLinkSites().get(0);
	}
	
	/**
	 * Trims the tag and scans linkSites. If another thread changes the list mid-scan, it sleeps
	 * 200 ms and scans again, as often as needed.
	 */
	public static LinkSite getLinkSite(String siteTag) {
		try {
			siteTag = siteTag.trim();
			if (siteTag.length()==0) return null;
			for (BookSite site:getLinkSites()) {
				if (site.siteTag.equals(siteTag)) {
					return (LinkSite)site;
				}
			}
		}catch(ConcurrentModificationException e) {
			AppConfig.logException(e);
			FileUtils2.sleepQuietly(200);
			return getLinkSite(siteTag);
		}
		return null;
	}
	
	public static ArrayList<LinkSite> getLinkSites() {
		if (linkSites==null) initAllSites(false);
		return linkSites;
	}
	
	/**
	 * Matches the url's host exactly against each link site's domain. domain is set only once a
	 * site's definition has been parsed, so unparsed sites never match.
	 */
	public static String getLinkUserAgent(String url) {
		String domain = getDomain(url);
		for (LinkSite ls:getLinkSites()) {
			if (domain.equals(ls.domain)) return ls.userAgent;
		}
		return null;
	}
	
	public static BookSite getMultiSubSite(BookSite bs, String last_url) {//先从 multiDomains 提取 subsite 域名
		// Returns the sub site whose siteTag equals the host of last_url. The shared sub-site
		// object is parsed and then given this page's last_url and the parent's firstExecute, so
		// later callers see those values. Otherwise, or when the site is not multi-domain or the
		// url is empty, the site itself comes back.
		if (bs.multiDomains==false) return bs;		
		if (FileUtils2.isEmpty(last_url))return bs;
		String domain = getDomain(last_url);
		BookSite site = getSubSite(domain);
		if (site!=null) {
			site.ok();
			site.last_url = last_url;
			site.firstExecute = bs.firstExecute;
			return site;
		}
		return bs;
	}
	
	/**
	 * Takes the text from nextChapterTag through the end of nextChapterEnd and extracts links from
	 * it, falling back to loose extraction when none are found. The links are resolved against the
	 * page url, ignored urls are dropped, and the first remaining one is returned, or null.
	 */
	public static String getNextChapterUrl(String html, BookSite site, ArrayList<String> urls_to_ignore) {		
		if (site==null || FileUtils2.isEmpty(site.nextChapterTag) || FileUtils2.isEmpty(site.nextChapterEnd) || FileUtils2.isEmpty(html)) return null;
		int p2,p3;
		p2=p3=0;
		p2 = html.indexOf(site.nextChapterTag);
		if (p2!=-1) {
			p3 = html.indexOf(site.nextChapterEnd, p2);
			if (p3!=-1) {
				ArrayList<FileUtils2.UrlItem> urls = FileUtils2.extractUrls(html.substring(p2, p3+site.nextChapterEnd.length()), true);
				if (FileUtils2.isEmptyList(urls)) {
					urls = FileUtils2.extractUrlsLoose(html.substring(p2, p3+site.nextChapterEnd.length()), true);
				}
				for (FileUtils2.UrlItem u:urls) u.url = FileUtils2.resolveUrl(site.last_url, u.url);
				
				if (!FileUtils2.isEmptyList(urls_to_ignore)) {
					for (String s:urls_to_ignore) {
						for (int i=urls.size()-1;i>=0;i--) {
							if (urls.get(i).url.equals(s)) urls.remove(i);
						}
					}
				}
				if (urls.size() > 0) return urls.get(0).url;
			}
		}
		return null;
	}
	
	//urls_to_ignore : url will not be included in
	public static String getNextContentUrl(String html, BookSite site, ArrayList<String> urls_to_ignore, String current_url) {		
		// Like getNextChapterUrl, but the current page's url and every link after it are also
		// dropped; with links [a, current, b] only a remains.
		if (site==null || FileUtils2.isEmpty(site.nextContentTag) || FileUtils2.isEmpty(site.nextContentEnd) || FileUtils2.isEmpty(html)) return null;
		int p2,p3;
		p2=p3=0;
		p2 = html.indexOf(site.nextContentTag);
		if (p2!=-1) {
			p3 = html.indexOf(site.nextContentEnd, p2);
			if (p3!=-1) {
				ArrayList<FileUtils2.UrlItem> urls = FileUtils2.extractUrls(html.substring(p2, p3+site.nextContentEnd.length()), true);
				if (FileUtils2.isEmptyList(urls)) {
					urls = FileUtils2.extractUrlsLoose(html.substring(p2, p3+site.nextContentEnd.length()), true);
				}
				for (FileUtils2.UrlItem u:urls) u.url = FileUtils2.resolveUrl(site.last_url, u.url); 
				
				if (current_url!=null) {
					for (int j=0;j<urls.size();j++) {
						if (urls.get(j).url.equals(current_url)) {
							for (int k=urls.size()-1;k>=j;k--) urls.remove(k);
							break;
						}
					}							
				}
				
				if (!FileUtils2.isEmptyList(urls_to_ignore)) {
					for (String s:urls_to_ignore) {
						for (int i=urls.size()-1;i>=0;i--) {
							if (urls.get(i).url.equals(s)) urls.remove(i);
						}
					}
				}
				if (urls.size() > 0) return urls.get(0).url;
			}
		}
		return null;
	}

	/**
	 * Drops everything up to and including the first "//", leaving host and path.
	 */
	public static String getPureUrl(String u) {
		String a = u;
		int p = a.indexOf("//");
		if (p!=-1) {a = a.substring(p+2);}
		return a;
	}
	
	public static String getSelectedFile() {
		return AppConfig.normalSitesDisabled? "selected2.txt" : "selected.txt";
	}
	
	/**
	 * With forceInit the definition is parsed now, so the caller gets a site whose fields are
	 * filled.
	 */
	public static BookSite getSite(String siteTag, boolean forceInit) {
		BookSite site = getSite(siteTag); //search in linkSites as well
		if (site!=null && forceInit) site.ok();//open this site;
		return site;
	}
	
	/**
	 * A leading '/' means a file path, anything else an asset path. A null result makes getDefines
	 * throw, and the site is then marked not ok.
	 */
	public static String getSiteDefine(String s) {
		try {
			return clearTxt(s.startsWith("/")? FileUtils2.readText(s) : FileUtils2.readStreamText(AppConfig.getContext().getAssets().open(s)));
		} catch (Exception e) {
			AppConfig.logException(e);
		}
		return null;		
	}
	
	/**
	 * Comparing name() parses every definition it passes, so a miss parses all sites.
	 */
	public static BookSite getSiteFromName(String name) {
		if (FileUtils2.isEmpty(name)==false) try {
			name = name.trim();
			if (name.length()==0) return null;
			for (BookSite site:getAllSites()) {
				if (site.name().equals(name)) {
					return site;
				}
			}
		}catch(Exception e) {
			AppConfig.logException(e);
		}
		return null;
	}
	
	public static ArrayList<BookSite> getSites() {
		if (sites==null) initSites(true);
		return sites;
	}
	
	public static String getStoreUrlFile(String bookName, String author) {
		return AppConfig.storeDir+"/store/"+bookName+"("+author+").surl";
	}
	
	/**
	 * Sub sites are keyed by siteTag, which is the definition file name without extension and is
	 * compared with a host name by getMultiSubSite. Retries after 200 ms on concurrent
	 * modification, like getLinkSite.
	 */
	public static BookSite getSubSite(String domainOrName) {
		try {
			domainOrName = domainOrName.trim();
			if (domainOrName.length()==0) return null;
			if (subSites==null) initAllSites(false);
			for (BookSite site:subSites) {
				if (site.siteTag.equals(domainOrName)) {
					return site;
				}
			}
		}catch(ConcurrentModificationException e) {
			AppConfig.logException(e);
			FileUtils2.sleepQuietly(200);
			return getSubSite(domainOrName);
		}
		return null;
	}
	
	/**
	 * The value runs from the first occurrence of tag to the line end, trimmed; "latest*12\n" with
	 * tag "latest*" gives "12". The first occurrence counts even inside a longer key, and a
	 * missing tag or empty value gives null.
	 */
	public static String getTagValue(String source, String tag) {
		int p = source.indexOf(tag);
		if (p!=-1) {
			int p2 = source.indexOf("\n", p);
			String s = source.substring(p+tag.length(), p2==-1? source.length() : p2).trim();
			if (!FileUtils2.isEmpty(s)) return s;
		}
		return null;
	}
	
	public static ArrayList<BookSite> getTopSites() {
		if (topSites==null) initTopSites(true);
		return topSites;
	}
	
	/**
	 * Each char becomes "%25u" plus its hex code, padded with "00" only when the hex has at most
	 * two digits. For example 'A' gives "%25u0041" and U+4E2D gives "%25u4e2d".
	 */
	public static String getUnicode(String gbString) {
		char[] utfBytes = gbString.toCharArray();
		String unicodeBytes = "";
		for (int i = 0; i < utfBytes.length; i++) {
			String hexB = Integer.toHexString(utfBytes[i]);
			if (hexB.length() <= 2) {
				hexB = "00" + hexB;
			}
			unicodeBytes = unicodeBytes + "%" + "25u" + hexB;
		}
		return unicodeBytes;
	}
	
	public static boolean ignoreAdTip(String v) {
		return getIgnoreAdTipSites().contains(v);
	}
	
	public static void importDefaultThirdSources() {
		String s = AppConfig.readAssetText("third_sources.json");
		if (FileUtils2.isEmpty(s)==false) {	
			TS.importSources(s, null);
			TS.resetSourcesCache();
		}
	}
	
	/**
	 * Synchronized so only one thread rebuilds at a time. New lists are assigned before filling,
	 * so getSite calls made during the build see them and do not re-enter. Asset sites are created
	 * unparsed (reg false), disk definitions then override them by version, and deleted or blocked
	 * tags are removed. The sort flags are reset so the next sort call re-sorts.
	 */
	public static synchronized void initAllSites(boolean force) {
		if (allSites!=null && !force) return;
		long s = SystemClock.elapsedRealtime();
		allSites = new ArrayList<BookSite>();
		subSites = new ArrayList<BookSite>();
		linkSites = new ArrayList<LinkSite>();
		try {
			AssetManager am = AppConfig.getContext().getAssets();
			String[] fs = am.list("cnweb");
			for(String f:fs) {
				if (f.endsWith(".wj") || f.endsWith(".wj2") || f.endsWith(".sub") || f.endsWith(".store")) {
					// main.store assets are taken over by isStoreSite, which registers the store
					// itself.
					if (isStoreSite(f)) continue;
					BookSite site = new BookSite("cnweb/"+f, null, false);
					if (f.endsWith(".sub")) subSites.add(site);
					else allSites.add(site);
				}
			}
			fs= am.list("cnweb2");			
			for(String f:fs) {
				if (f.endsWith(".wlink")) {
					LinkSite site = new LinkSite("cnweb2/"+f, null, false);
					linkSites.add(site);
				}
			}

			appendSitesInSdCard();
			
			ArrayList<String> deletedSites = getDeletedSites();
			for (String delSite:deletedSites) {
				// getSite also searches linkSites, so a deleted tag is removed from whichever list
				// holds it.
				BookSite bs = getSite(delSite);//delete from allSites
				if (bs!=null) {
					linkSites.remove(bs);
					allSites.remove(bs);
				}
			}
			
			for (int i=allSites.size()-1;i>=0;i--) {
				if (TS.isSiteBlocked(allSites.get(i).siteTag)) {
					allSites.remove(i);
				}
			}
			for (int i=linkSites.size()-1;i>=0;i--) {
				if (TS.isSiteBlocked(linkSites.get(i).siteTag)) {
					linkSites.remove(i);
				}
			}
			
			if (storeToDiscovery() && linkSites.contains(store)==false) linkSites.add(0, store);
			
			linkSitesSorted = allSitesSorted = false;				
		} catch (Exception e) {
			AppConfig.logException(e);
		}
		AppConfig.logInfo("init all sites time: " + (SystemClock.elapsedRealtime()-s));
		inited = true;
	}
	
	/**
	 * At most one run per five minutes. TS.getBlockSiteList is called on the caller's thread
	 * before the worker starts. The worker loads sites, checks for online updates, and then
	 * publishes the block lists to DensityUtil, at minimum priority.
	 */
	public static void initAllSitesInThread() {
		if (SystemClock.elapsedRealtime()-initAllSitesTime < 1000*60*5) return;//at most once every 5 minutes
		initAllSitesTime = SystemClock.elapsedRealtime();
		AppConfig.logInfo("*initAllSitesInThread");
		TS.getBlockSiteList();
		Thread t = new Thread() {
			@Override
			public void run() {				
				initAllSites(false);
				checkOnlineSitesUpdate();
				DensityUtil.blockBookList = getBlockList();
				DensityUtil.blockFullList = getBlockFullList();
			}			
		};
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
	}
	
	/**
	 * Runs once per process; later link sites are not covered unless initLinkSiteParams2 is called
	 * for them.
	 */
	public static void initLinkSiteParams() {
		if (linkSiteParamsInited) return;
		linkSiteParamsInited = true;
		for (LinkSite ls:getLinkSites()) {
			initLinkSiteParams2(ls);
		}
	}
	
	public static void initLinkSiteParams2(LinkSite ls) {
		if (!FileUtils2.isEmpty(ls.bookPageFormat)) {
			if (FileUtils2.isEmpty(ls.bookPageUrl)) ls.bookPageUrl = ls.bookPageFormat;	
			String z = getPureUrl(ls.bookPageFormat);
			ls.bookPageFormat = z;
			int p0 = z.indexOf("%id");
			if (p0!=-1) {
				ls.bookPageStart = z.substring(0, p0);
				ls.bookPageEnd = z.substring(p0+3, z.length());
			}
		}
		if (!FileUtils2.isEmpty(ls.chapterPageForamt)) {
			if (FileUtils2.isEmpty(ls.chapterPageUrl)) ls.chapterPageUrl = ls.chapterPageForamt;
			String z = getPureUrl(ls.chapterPageForamt);
			ls.chapterPageForamt = z;
			int p0 = z.indexOf("%id");
			if (p0!=-1) {
				ls.chapterPageStart = z.substring(0, p0);
				ls.chapterPageEnd = z.substring(p0+3, z.length());
			}
		}
		if (!FileUtils2.isEmpty(ls.contentPageFormat)) {
			if (FileUtils2.isEmpty(ls.contentPageUrl)) ls.contentPageUrl = ls.contentPageFormat;
			String z = getPureUrl(ls.contentPageFormat);
			ls.contentPageFormat = z;
			int p0 = z.indexOf("%id");
			if (p0!=-1) {
				ls.contentPageStart = z.substring(0, p0);
				int p = z.indexOf("%cid", p0);
				if (p!=-1) {
					ls.contentPageEnd = z.substring(p+4, z.length());
				}else ls.contentPageEnd = z.substring(p0+3, z.length());
			}
		}
	}
	
	/**
	 * Builds sites from the tags in .selected, skipping unknown and disabled sites. The store is
	 * added or removed according to DensityUtil.storeLevel, and top sites move to the front.
	 * allSites is then reordered so selected sites come first and top sites before them.
	 */
	public static void initSites(boolean force) {
		if (sites!=null && !force) return;
		sites = new ArrayList<BookSite>();
		String txt = FileUtils2.readText(AppConfig.dataDir+"/.selected");
		ArrayList<String> ns = FileUtils2.splitLines(txt);
		for (String n:ns) {			
			BookSite site = getSite(n);
			if (site!=null && siteDisabled(site)==false) 
				sites.add(site);
		}
		
		if (store!=null && DensityUtil.storeLevel==0 && sites.indexOf(store)==-1) sites.add(store);
		else if (store!=null && DensityUtil.storeLevel>=4 && sites.contains(store)) sites.remove(store);
		//keep at top. sort top at last
		for (int i=getTopSites().size()-1;i>=0;i--) {
			BookSite site = getTopSites().get(i);
			if (sites.contains(site)) {
				sites.remove(site);
				sites.add(0, site);						
			}
		}	
		
		// When every site is selected, reordering allSites is skipped; the top-site move below
		// runs in every case and also lifts top sites that are not selected.
		if (sites.size() < getAllSites().size()) {
			//keep in the same order, sites is in the front of allSites
			for (int i=sites.size()-1;i>=0;i--) {
				getAllSites().remove(sites.get(i));
				getAllSites().add(0, sites.get(i));						
			}
		}
		for (int i=getTopSites().size()-1;i>=0;i--) {
			getAllSites().remove(getTopSites().get(i));
			getAllSites().add(0, getTopSites().get(i));						
		}
			
	}
	
	/**
	 * Moves the file from the old cache location once, then resolves each listed tag; a missing
	 * file leaves topSites empty.
	 */
	public static void initTopSites(boolean force) {
		if (topSites!=null && !force) return;
		topSites = new ArrayList<BookSite>();
		String f = AppConfig.dataDir+"/.top";
		String f1 = AppConfig.getCacheDir()+"/.top";//old location in the cache dir
		if (FileUtils2.exists(f1)) {
			if (FileUtils2.exists(f)==false) FileUtils2.copyFile(f1, f, true);
			FileUtils2.deleteFile(f1);
		}
		if (FileUtils2.exists(f)==false) return;
		String txt = FileUtils2.readText(f);
		ArrayList<String> ns = FileUtils2.splitLines(txt);
		for (String n:ns) {
			BookSite site = getSite(n);
			if (site!=null) topSites.add(site);
		}		
	}
	
	/**
	 * Rejects books that have no name, are blocked, lack a url when one is needed, have a name
	 * over 120 characters, contain brokenBookTag, or have a javascript: url. An accepted book is
	 * changed in place: the name is cleaned and cut to the text inside 《》, and the description is
	 * cut to 600 characters plus "...". For example "x《Title》y" becomes "Title".
	 */
	public static boolean isBookOk(BookSite site, WebBook b, boolean noNeedUrl) {
		if (FileUtils2.isEmpty(b.name)) return false;
		if (bookInBlockList(b.name)) return false;
		if (noNeedUrl==false && FileUtils2.isEmpty(b.url)) return false;
		if (b.name.length()>120) return false;
		
		if (!FileUtils2.isEmpty(site.brokenBookTag)) {
			if (b.name.contains(site.brokenBookTag)) return false;
			if (b.url!=null && b.url.contains(site.brokenBookTag)) return false;
		}
		if (b.url!=null && b.url.contains("javascript:")) return false;	
		
		b.name = FileUtils2.cleanName(b.name);
		//revise book name
		int p0 = b.name.indexOf("《");
		int p1 = b.name.indexOf("》");
		if (p0!=-1 && p1>(p0+1)) {
			b.name = b.name.substring(p0+1, p1);
		}
		//shorten description
		if (b.description!=null && b.description.length()>600) {
			b.description = b.description.substring(0, 600) + "...";
		}
		return true;
	}
	
	/**
	 * A chapter needs a name and a url, must not contain brokenChapterTag in either, and its url
	 * must not contain "javascript:" or an unfilled "{id}".
	 */
	public static boolean isChapterOk(BookSite site, WebChapter c) {
		if (FileUtils2.isEmpty(c.name)) return false;
		if (FileUtils2.isEmpty(c.url)) return false;
		if (!FileUtils2.isEmpty(site.brokenChapterTag) && 
				(c.name.contains(site.brokenChapterTag) || c.url.contains(site.brokenChapterTag))) 
			return false;
		if (c.url.contains("javascript:")) return false;
		if (c.url.contains("{id}")) return false;
		return true;
	}
	
	public static boolean isFreeBookUrl(String url) {
		return url!=null && url.startsWith(FREEBOOK_URL);
	}
	
	/**
	 * Any file name ending in main.store returns true so callers skip it as a normal site. Only
	 * when the StoreSite parses does it replace the previous store in allSites.
	 */
	private static boolean isStoreSite(String filename) {
		if (filename.endsWith("main.store")) {
			String f = filename.startsWith("/")?  filename : "cnweb/" + filename;
			StoreSite s2 = new StoreSite(f);
			if (s2.ok()) {
				if (store!=null && allSites.contains(store)) {
					allSites.remove(store);
				}
				store = s2;
				allSites.add(s2);
			}
			return true;
		}
		return false;
	}
	
	public static boolean isVipChapter(String cName) {
		return cName.startsWith(VIP_CHAPTER) || cName.startsWith(UNKNOWN_CHAPTER);
	}
	
	/**
	 * Returns false for urls AppConfig.isAppUrl accepts. A call within 2.5 s of the last one
	 * returns true without a dialog and restarts the window. Otherwise any open dialog is closed
	 * and the user is asked to open the HTML-escaped uri; confirming sends ACTION_VIEW, and a
	 * failure is logged with an optional toast.
	 */
	public static boolean openAppInWebView(final Activity act, final String uri, final boolean showErrToast) {
		String url = uri;
		if (AppConfig.isAppUrl(url)) return false;
		
		if (System.currentTimeMillis()-uriApplyTime<2500) {
			uriApplyTime = System.currentTimeMillis();
			return true;
		}
		uriApplyTime = System.currentTimeMillis();
		if (uriDlg!=null) uriDlg.dismiss();
		uriDlg = new PopupMenuHelper.DialogBuilder(act);
		uriDlg.setMessage(Html.fromHtml("该网页请求打开你的应用, 是否继续?<br><br>" +
				"<small><font color=\"#888888\">Uri: "+ TextUtils.htmlEncode(url) + "</font></small>"));
		uriDlg.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {	
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					Uri u = Uri.parse(uri);
					Intent intent = new Intent(Intent.ACTION_VIEW, u); 
		            act.startActivity(intent);
		            AppConfig.logInfo("open app url:"+uri);
				}catch(Exception e) {
					AppConfig.logException(e);
					if (showErrToast) FileUtils2.showToast(act, AppConfig.getString("没有找到指定应用"));
				}								
			}
		}).setNegativeButton(R.string.cancel, null).show();
		return true;
	}
	
	/**
	 * Text containing a fixed marker string is returned unchanged. Otherwise carriage returns and
	 * tabs are stripped, and lines are drawn out at random with FileUtils2.randomIndex until none
	 * remain, giving a shuffled list.
	 */
	private static String randomList(String ls) {
		if (ls.contains("qidian")) return ls;
		ls = ls.replace("\r", "").replace("\t", "");
		ArrayList<String> all = FileUtils2.splitLines(ls);
		ArrayList<String> svd = new ArrayList<String>();
		
		while(all.size()>0) {
			int i = FileUtils2.randomIndex(all.size());
			svd.add(all.remove(i));
		}
		return FileUtils2.joinLines(svd);
	}
	
	/**
	 * A <base href="..."> tag found past position 0 replaces the site's last_url, so later
	 * resolveUrl calls use the page's declared base.
	 */
	private static void refreshLastUrl(BookSite site, String lSource) {
		int p = lSource.indexOf("<base href=\"");
		if (p>0) {
			String lastUrl = lSource.substring(p+12, lSource.indexOf("\"", p+13));
			site.last_url = lastUrl;
		}
	}
	
	public static void resetSiteStates() {
		try {
			for (BookSite site:getAllSites()) {
				restSiteState(site);
			}
		}catch(Exception e) {
			AppConfig.logException(e);
		}
	}
	
	private static void resortChapters(ArrayList<WebChapter> cs) {
		Collections.sort(cs, new Comparator<WebChapter>(){
			@Override
			public int compare(WebChapter lhs, WebChapter rhs) {	
				return lhs.url.compareTo(rhs.url);
			}				
		});
	}

	/**
	 * Clears the per-run state and sets firstExecute back to true, so the next chapter-list load
	 * tries the chapterUrlTags path again.
	 */
	public static void restSiteState(BookSite site) {
		site.working = false;
		site.load_time = 0;
		site.pageNo = 0;
		site.last_url = null;
		site.nextPageUrl = null;
		site.currentKey = null;
		
		site.err = null;
		site.msg = null;
		site.text1 = null;
		site.text2 = null;
		
		site.tag = null;		
		site.firstExecute = true;
	}
	
	/**
	 * Only the first chapter's url and name are compared; an empty list never matches.
	 */
	public static boolean sameChapterList(ArrayList<WebChapter> cs1, ArrayList<WebChapter> cs2) {
		return cs1.size()>0 && cs2.size()>0 && cs1.get(0).url.equals(cs2.get(0).url)
				&& cs1.get(0).name.equals(cs2.get(0).name);
	}
	
	public static void saveFavLinks() {
		ArrayList<String> data = new ArrayList<String>();
		for (FavLink fl:getFavLinks()) {
			String s = fl.name+"*#*"+fl.url;
			data.add(s);
		}
		FileUtils2.writeText(AppConfig.dataDir+"/fav_links", FileUtils2.joinLines(data));
	}
	
	/**
	 * Writes the tags of getSites(), building that list first if needed; the format is one tag per
	 * line, as initSites reads it.
	 */
	public static void saveSelectedSites() {
		ArrayList<String> data = new ArrayList<String>();
		for (BookSite site:S.getSites()) {
			data.add(site.siteTag);
		}
		FileUtils2.writeText(AppConfig.dataDir+"/.selected", FileUtils2.joinLines(data));
	}
	
	public static void saveTopSites() {
		ArrayList<String> data = new ArrayList<String>();
		for (BookSite site:S.getTopSites()) {
			data.add(site.siteTag);
		}
		FileUtils2.writeText(AppConfig.dataDir+"/.top", FileUtils2.joinLines(data));
	}
	
	/**
	 * Selects every primary site, which parses all definitions, orders them with sortSites and
	 * saves the selection.
	 */
	public static void selectPrimarySites() {
		sites = new ArrayList<BookSite>();
		for (BookSite site:getAllSites()) {
			if (site.primary()) sites.add(site);
		}
		sortSites(sites);
		saveSelectedSites();
	}
	
	/**
	 * Rebuilds sites only on a real change, since getSelectedFile and siteDisabled both read this
	 * flag.
	 */
	private static void setDisableNormalSites(boolean disable) {
		if (AppConfig.normalSitesDisabled!=disable) {
			AppConfig.normalSitesDisabled = disable;
			initSites(true);
		}
	}
	
	public static void setNightMode(WebView web, boolean mode) {
		//not supported
	}

	public static void setWebViewSettings(WebView w) {
		w.getSettings().setJavaScriptEnabled(true); 
		w.getSettings().setDomStorageEnabled(true);
		w.getSettings().setDatabaseEnabled(true);	
		
		w.getSettings().setBuiltInZoomControls(true);
		w.getSettings().setDisplayZoomControls(false);
		
		// setMixedContentMode exists only from API 21 (Lollipop), hence the version check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			w.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
		}
		enableWebViewCookie(w);
	}
	
	/**
	 * A null first value counts as shorter even when the second is null too; a null second value
	 * never wins over a non-null first.
	 */
	private static boolean shorter(String v1, String v2) {
		if (v1==null) return true;
		if (v2==null) return false;
		return v1.length()<v2.length();
	}
	
	/**
	 * Nothing is disabled unless normal sites are disabled, and primary sites never are. A
	 * siteType 2 site stays enabled at disableLevel 2 or more, a siteType 1 site at 3 or more;
	 * with siteType 2 and disableLevel 2 the site is enabled.
	 */
	public static boolean siteDisabled(BookSite site) {
		if (AppConfig.normalSitesDisabled==false) return false;
		if (site.primary()) return false;
		int st = site.siteType;
		if (st==2 && AppConfig.disableLevel>=2) return false;
		else if (st==1 && AppConfig.disableLevel>=3) return false;
		return true;
	}
	
	public static boolean sitesHaveNextPageUrl() {
		for (S.BookSite site:getAllSites()) {
			if (site.nextPageUrl!=null) return true;
		}
		return false;
	}
	
	/**
	 * Any exception during the scan, such as a list changed by another thread, is logged and
	 * reported as not working.
	 */
	public static boolean sitesWorking() {
		try {
			for (S.BookSite site:getAllSites()) {
				if (site.working) return true;
			}
			for (BookSite site:tempTsSites) {
				if (site.working) return true;
			}
		}catch(Exception e) {
			AppConfig.logException(e);
		}
		return false;
	}

	private static boolean allSitesSorted;
	/**
	 * Orders primary sites first, then siteType 0 before higher types, then types up to 1 before
	 * higher ones, and last by higher important. It reads the primary field directly, so unparsed
	 * sites count as not primary. Collections.sort is stable, so equal sites keep their order.
	 */
	public static void sortAllSites(boolean force) {
		if (allSitesSorted==false || force) {
			allSitesSorted = true;
			Collections.sort(allSites, new Comparator<S.BookSite>(){
				@Override
				public int compare(BookSite lhs, BookSite rhs) {
					if (lhs.primary && !rhs.primary) return -1;
					else if (rhs.primary && !lhs.primary) return 1;
					else if (lhs.siteType>0 && rhs.siteType==0) return 1;
					else if (rhs.siteType>0 && lhs.siteType==0) return -1;
					else if (lhs.siteType>1 && rhs.siteType<=1) return 1;
					else if (rhs.siteType>1 && lhs.siteType<=1) return -1;
					return lhs.important == rhs.important ? 0 : (lhs.important > rhs.important ? -1 : 1);
				}				
			});
		}
	}
	
	private static boolean linkSitesSorted, linkSiteParamsInited;
	/**
	 * Sorts only once until initAllSites resets linkSitesSorted; sites added later are not
	 * re-sorted.
	 */
	public static void sortLinksSites() {
		if (linkSitesSorted==false) {
			linkSitesSorted = true;
			Collections.sort(linkSites, new Comparator<S.LinkSite>(){
				@Override
				public int compare(LinkSite lhs, LinkSite rhs) {
					return lhs.important == rhs.important ? 0 : (lhs.important > rhs.important ? -1 : 1);
				}				
			});
		}
	}
	
	/**
	 * Top sites come first, then higher important; the top list is loaded on first comparison if
	 * needed.
	 */
	public static void sortSites(ArrayList<BookSite> sites) {
		Collections.sort(sites, new Comparator<S.BookSite>(){
			@Override
			public int compare(BookSite lhs, BookSite rhs) {
				if (getTopSites().contains(lhs) && !getTopSites().contains(rhs)) return -1;
				else if (getTopSites().contains(rhs) && !getTopSites().contains(lhs)) return 1;
				return lhs.important == rhs.important ? 0 : (lhs.important > rhs.important ? -1 : 1);
			}				
		});
	}
	
	/**
	 * Does nothing when there are no suggested free books to show.
	 */
	public static void startHotBookAct(Activity a, int requestCode) {
		if (FileUtils2.isEmptyList(suggestFreeBooks))return;
		a.startActivityForResult(new Intent(a, HotBookAct.class), requestCode);
	}
	
	/**
	 * The store is offered in discovery only while DensityUtil.storeLevel is below 4.
	 */
	public static boolean storeToDiscovery() {
		return store!=null && DensityUtil.storeLevel<4;
	}
	
	/**
	 * Removes U+FFFC, turns no-break spaces, ideographic spaces (U+3000) and tabs into plain
	 * spaces, then collapses space runs and trims.
	 */
	public static String trim(String html) {
		return html.replace("\uFFFC", "").replace((char) 160, ' ').replace((char) 0x3000, ' ').replace((char) 0x09, ' ').replaceAll(" +", " ").trim();
	}
	
	/**
	 * A site built from a file parses its definition text only when reg is true or on the first
	 * ok() call. The (name, siteTag, url) constructor instead marks the site usable at once
	 * without any definition. The fields from working through firstExecute include run state that
	 * restSiteState clears.
	 */
	public static class BookSite{
		public boolean working, multiDomains, javascriptSearch, javascriptTOC, javascriptContent;
		boolean allowParkBookInfo;
		public String err, msg, text1, text2, contentJs, specialTip, userAgent, searchAgent;
		String nextPageTag, nextPageStyle, nextPageOriginal;
		public String siteTag, site_define, filename, last_url, url, currentKey, postParams;
		private String name;
		public String contentTags, contentTags2, bookTags, searchUrl, keyEncode, nextChapterTag, nextChapterEnd, nextContentTag, nextContentEnd; 
		String chapterTags, searchTags;
		public String vipChapterTag, notVipChapterTag, vipStartTag;
		/**
		 * Delay and timeout values are read only when the matching javascriptSearch, javascriptTOC
		 * or javascriptContent flag is set.
		 */
		public int searchDelay, TOCDelay, contentDelay, contentTimeout;
		public int pageNo, siteType, important, webReadLevel; 
		public long load_time;
		public boolean deleteInHtml, isTsSite, hasAd, contentPureText, contentKeepHtml;
		public String nextPageUrl, authorSearchUrl, rankUrl, categoryUrl, brokenContentTag;
		public String bookPageUrl, chapterPageUrl, contentPageUrl;
		public String bookPageStart, bookPageEnd, bookPageFormat; //bookPageFormat is used to get bookPageStart/End
		public String chapterPageStart, chapterPageEnd,	chapterPageForamt;
		public String contentPageStart, contentPageEnd, contentPageFormat;
		public boolean firstExecute, allowPopup;
		public boolean disableVipPopup;
		public boolean downloadable;
		boolean deleteDuplicatedChapters, chapterUrlBackword;
		boolean chapterReversed, extendChapters;//chapters are listed in the desc order
		boolean resortChapters;
		public Object tag;
		public ArrayList<String> deleteContentTags, deleteContentTags2;
		ArrayList<String> chapterUrlTags;
		
		/**
		 * Used for sites built from TS books: no definition is parsed, content is kept as HTML,
		 * and the site counts as ok immediately.
		 */
		public BookSite(String name, String siteTag, String url){
			isTsSite = true;
			contentPureText = false;
			contentKeepHtml = true;
			this.name = name;
			this.siteTag = siteTag;
			this.url = url;
			ok=true;
		}
		
		/**
		 * Null means "not parsed yet"; ok() calls getDefines once and the result is then fixed.
		 */
		private Boolean ok;
		
		String bookUrlFormat, bestCoverTag, chapterUrlFormat;
		String chapterStart, chapterEnd, chapterItemStart, chapterItemEnd, chapterTags2, bookStart, bookEnd, mainStart, mainEnd, mainTags;
		String searchStart, searchEnd;
		String brokenBookTag, brokenChapterTag, chapterBookIdStart, chapterBookIdEnd;
		
		private int version;
		
		/**
		 * Reads each "key*value" line, value up to the line end, from the definition text. Blocks
		 * between "//x_start" and "//x_end" lines are lowercased tag scripts. ok is set false
		 * first so any exception leaves the site unusable, and becomes true only when siteTag,
		 * name, url and search are all non-empty. site_define is emptied at the end, so calling
		 * this twice on one object would parse an empty text and fail.
		 */
		public void getDefines() {
			ok = false;
			try {
				if (site_define==null) {
					site_define = getSiteDefine(filename);				
				}			
				// The host placeholder is replaced only when the host property is set.
				if (SITE_HOST_URL!=null) site_define = site_define.replace(SITE_HOST, SITE_HOST_URL);
				String txt = site_define;
				int p = txt.indexOf("name*");
				int p2 = txt.indexOf("\n",p);
				name = txt.substring(p+5,p2);
				
				p = txt.indexOf("version*");
				if (p!=-1) {
					p2 = txt.indexOf("\n",p);
					version = FileUtils2.parseIntSafe(txt.substring(p+8,p2));
				}
				
				p = txt.indexOf("important*");
				if (p!=-1) {
					p2 = txt.indexOf("\n",p);
					important = FileUtils2.parseIntSafe(txt.substring(p+10, p2));
				}
				
				p = txt.indexOf("siteType*");
				if (p!=-1) {
					p2 = txt.indexOf("\n",p);
					siteType = FileUtils2.parseIntSafe(txt.substring(p+9, p2));
				}
				
				p = txt.indexOf("specialTip*");
				if (p!=-1) {
					p2 = txt.indexOf("\n",p);
					specialTip = txt.substring(p+11, p2).trim();
				}
				
				p = txt.indexOf("userAgent*");
				if (p!=-1) {
					p2 = txt.indexOf("\n",p);
					userAgent = txt.substring(p+10, p2).trim();
				}
				
				p = txt.indexOf("searchAgent*");
				if (p!=-1) {
					p2 = txt.indexOf("\n",p);
					searchAgent = txt.substring(p+12, p2).trim();
				}
				
				// A definition giving only userAgent uses it for searches too; either missing
				// value falls back to USER_AGENT.
				if (searchAgent==null && userAgent!=null) searchAgent = userAgent;
				if (FileUtils2.isEmpty(userAgent)) userAgent = USER_AGENT;
				if (FileUtils2.isEmpty(searchAgent)) searchAgent = USER_AGENT;
				
				multiDomains = txt.contains("multiDomains*true");
				downloadable = txt.contains("downloadable*true");
				
				hasAd = txt.contains("hasAd*true");
				allowPopup = txt.contains("allowPopup*true");				
								
				p = txt.indexOf("url*");
				p2 = txt.indexOf("\n",p);
				url = txt.substring(p+4,p2);
												
				p = txt.indexOf("search*");
				p2 = txt.indexOf("\n",p);
				searchUrl = txt.substring(p+7,p2);
				
				p = txt.indexOf("postParams*");
				if (p!=-1) {
					p2 = txt.indexOf("\n",p);
					postParams = txt.substring(p+11,p2).trim();
				}
				
				p = txt.indexOf("searchAuthor*");
				if (p!=-1) {
					p2 = txt.indexOf("\n",p);
					authorSearchUrl = txt.substring(p+13,p2).trim();
				}
				
				p = txt.indexOf("keyEncode*");
				if (p!=-1) {
					p2 = txt.indexOf("\n",p);
					keyEncode = txt.substring(p+10,p2).trim();
				}
				
				// mainEnd and the //main_start block are looked for only when mainStart is
				// non-empty, and mainEnd is searched after the mainStart line.
				p = txt.indexOf("mainStart*");
				if (p!=-1) {
					p2 = txt.indexOf("\n",p);
					mainStart = txt.substring(p+10,p2).toLowerCase();
					if (FileUtils2.isEmpty(mainStart)==false) {
						p = txt.indexOf("mainEnd*",p2);
						p2 = txt.indexOf("\n",p);
						mainEnd = txt.substring(p+8,p2).toLowerCase();
						
						p = txt.indexOf("//main_start");
						p2 = txt.indexOf("\n", p);
						p = txt.indexOf("//main_end", p2+1);
						mainTags = txt.substring(p2+1, p).toLowerCase();
					}
				}

				// searchEnd, bookStart, bookEnd and the //search_start block are each searched
				// after the previous key, so they must appear in this order.
				p = txt.indexOf("searchStart*");
				if (p!=-1){
					p2 = txt.indexOf("\n",p);
					searchStart = txt.substring(p+12,p2).toLowerCase();
					
					p = txt.indexOf("searchEnd*",p2);
					p2 = txt.indexOf("\n",p);
					searchEnd = txt.substring(p+10,p2).toLowerCase();

					p = txt.indexOf("bookStart*",p2);
					p2 = txt.indexOf("\n",p);
					bookStart = txt.substring(p+10,p2).toLowerCase();

					p = txt.indexOf("bookEnd*",p2);
					p2 = txt.indexOf("\n",p);
					bookEnd = txt.substring(p+8,p2).toLowerCase();
					
					p = txt.indexOf("//search_start", p2);
					p2 = txt.indexOf("\n", p);
					p = txt.indexOf("//search_end", p2+1);
					searchTags = txt.substring(p2+1, p).toLowerCase();
				}
				
				p = txt.indexOf("//book_start");
				if (p!=-1){
					p2 = txt.indexOf("\n", p);
					p = txt.indexOf("//book_end", p2+1);
					bookTags = txt.substring(p2+1, p).toLowerCase();
				}
				
				// The chapter keys and //chapter_start block must also appear in order; the
				// optional second script is searched after //chapter_end.
				p = txt.indexOf("chapterStart*");
				if (p!=-1){
					p2 = txt.indexOf("\n",p);
					chapterStart = txt.substring(p+13,p2).toLowerCase();
					
					p = txt.indexOf("chapterEnd*",p2);
					p2 = txt.indexOf("\n",p);
					chapterEnd = txt.substring(p+11,p2).toLowerCase();
										
					p = txt.indexOf("chapterItemStart*",p2);
					p2 = txt.indexOf("\n",p);
					chapterItemStart = txt.substring(p+17,p2).toLowerCase();
					
					p = txt.indexOf("chapterItemEnd*",p2);
					p2 = txt.indexOf("\n",p);
					chapterItemEnd = txt.substring(p+15,p2).toLowerCase();
					
					p = txt.indexOf("//chapter_start", p2);
					p2 = txt.indexOf("\n", p);
					p = txt.indexOf("//chapter_end", p2+1);
					chapterTags = txt.substring(p2+1, p).toLowerCase();
					
					p = txt.indexOf("//chapter_start2", p);
					if (p!=-1) {
						p2 = txt.indexOf("\n", p);
						p = txt.indexOf("//chapter_end2", p2+1);
						chapterTags2 = txt.substring(p2+1, p).toLowerCase();
					}
					
					chapterReversed = txt.contains("chapterReverse*true");
				}
				
				p = txt.indexOf("brokenBookTag*");
				if (p!=-1) {
					p2 = txt.indexOf("\n",p);
					brokenBookTag = txt.substring(p+14,p2).trim();
				}
				
				p = txt.indexOf("brokenChapterTag*");
				if (p!=-1) {
					p2 = txt.indexOf("\n",p);
					brokenChapterTag = txt.substring(p+17,p2).trim();
				}
				
				p = txt.indexOf("brokenContentTag*");
				if (p!=-1) {
					p2 = txt.indexOf("\n",p);
					brokenContentTag = txt.substring(p+17,p2).trim();
				}
				
				p = txt.indexOf("nextContentTag*");
				if (p!=-1) {
					p2 = txt.indexOf("\n",p);
					nextContentTag = txt.substring(p+15,p2).trim();
				}
				
				p = txt.indexOf("nextContentEnd*");
				if (p!=-1) {
					p2 = txt.indexOf("\n",p);
					nextContentEnd = txt.substring(p+15,p2).trim();
				}
				
				p = txt.indexOf("nextChapterTag*");
				if (p!=-1) {
					p2 = txt.indexOf("\n",p);
					nextChapterTag = txt.substring(p+15,p2).trim();
				}
				
				p = txt.indexOf("nextChapterEnd*");
				if (p!=-1) {
					p2 = txt.indexOf("\n",p);
					nextChapterEnd = txt.substring(p+15,p2).trim();
				}
				
				p = txt.indexOf("contentJs*");
				if (p!=-1) {
					p2 = txt.indexOf("\n",p);
					contentJs = txt.substring(p+10,p2).trim();
				}
				
				// The book-id markers are read only when a chapter url format exists, since they
				// only fill its "%id".
				p = txt.indexOf("chapterUrlFormat*");
				if (p!=-1) {
					p2 = txt.indexOf("\n",p);
					chapterUrlFormat = txt.substring(p+17,p2).trim();
					p = txt.indexOf("chapterBookIdStart*");
					if (p!=-1) {
						p2 = txt.indexOf("\n",p);
						chapterBookIdStart = txt.substring(p+19,p2).trim();	
					}
					p = txt.indexOf("chapterBookIdEnd*");
					if (p!=-1) {
						p2 = txt.indexOf("\n",p);
						chapterBookIdEnd = txt.substring(p+17,p2).trim();
					}
				}
				
				p = txt.indexOf("bookUrlFormat*");
				if (p!=-1) {
					p2 = txt.indexOf("\n",p);
					bookUrlFormat = txt.substring(p+14,p2).trim();
				}
				
				p = txt.indexOf("bestCoverTag*");
				if (p!=-1) {
					p2 = txt.indexOf("\n",p);
					bestCoverTag = txt.substring(p+13,p2).trim();
				}
				
				// Collects every "chapterUrl*" line in order as the marker chain used by
				// getChapterList; empty values are skipped.
				p = 0;
				while ( (p=txt.indexOf("chapterUrl*", p)) != -1) {
					p2 = txt.indexOf("\n",p);
					String ut = txt.substring(p+11,p2);
					p = p2;
					if (ut.length()>0) {
						if (chapterUrlTags==null) chapterUrlTags = new ArrayList<String>();
						chapterUrlTags.add(ut.toLowerCase());
					}
				}
				
				chapterUrlBackword = txt.contains("chapterUrlBackword*true");
				extendChapters = txt.contains("extendChapters*true");
				resortChapters = txt.contains("resortChapters*true");
				// De-duplication of chapters is on unless the definition turns it off with
				// "deleteDuplicatedChapters*false".
				deleteDuplicatedChapters = !txt.contains("deleteDuplicatedChapters*false");
				allowParkBookInfo = txt.contains("allowParkBookInfo*true");
				
				javascriptSearch = txt.contains("javascriptSearch*true");
				if (javascriptSearch) {
					p = txt.indexOf("searchDelay*");
					if (p!=-1) {
						p2 = txt.indexOf("\n",p);
						searchDelay = FileUtils2.parseIntSafe(txt.substring(p+12,p2).trim());
					}
				}
				
				javascriptTOC = txt.contains("javascriptTOC*true");
				if (javascriptTOC) {
					p = txt.indexOf("TOCDelay*");
					if (p!=-1) {
						p2 = txt.indexOf("\n",p);
						TOCDelay = FileUtils2.parseIntSafe(txt.substring(p+9,p2).trim());
					}
				}
				
				javascriptContent = txt.contains("javascriptContent*true");
				if (javascriptContent) {
					p = txt.indexOf("contentDelay*");
					if (p!=-1) {
						p2 = txt.indexOf("\n",p);
						contentDelay = FileUtils2.parseIntSafe(txt.substring(p+13,p2).trim());
					}
					
					p = txt.indexOf("contentTimeout*");
					if (p!=-1) {
						p2 = txt.indexOf("\n",p);
						contentTimeout = FileUtils2.parseIntSafe(txt.substring(p+15,p2).trim());
					}
				}
				
				p = txt.indexOf("webReadLevel*");
				if (p!=-1) {
					p2 = txt.indexOf("\n",p);
					webReadLevel = FileUtils2.parseIntSafe(txt.substring(p+13,p2).trim());
				}
				
				contentPureText = txt.contains("contentPureText*true");
				
				contentKeepHtml = txt.contains("contentKeepHtml*true");
				
				p = txt.indexOf("//content_start");
				if (p!=-1){
					p2 = txt.indexOf("\n", p);
					p = txt.indexOf("//content_end");
					contentTags = txt.substring(p2+1, p).toLowerCase();
					
					p = txt.indexOf("//content_start2", p);
					if (p!=-1) {
						p2 = txt.indexOf("\n", p);
						p = txt.indexOf("//content_end2", p2+1);
						contentTags2 = txt.substring(p2+1, p).toLowerCase();
					}
				}
				
				// Delete tags are kept only when the block holds more than two characters;
				// deleteInHtml is read only when the block exists.
				p = txt.indexOf("//delete_start");
				if (p!=-1){
					p2 = txt.indexOf("\n", p);
					p = txt.indexOf("//delete_end");
					if (p>p2+2) deleteContentTags = FileUtils2.splitLines(txt.substring(p2+1, p));
					deleteInHtml = txt.contains("deleteInHtml*true");
				}
								
				// nextPageTag is required once nextPageStyle exists; nextPageUrl is optional and,
				// when given, is the template getBookList edits.
				p = txt.indexOf("nextPageStyle*");
				if (p!=-1){
					p2 = txt.indexOf("\n",p);
					nextPageStyle = txt.substring(p+14,p2);
					
					p = txt.indexOf("nextPageTag*");
					p2 = txt.indexOf("\n",p);
					nextPageTag = txt.substring(p+12,p2).toLowerCase();
					
					p = txt.indexOf("nextPageUrl*");
					if (p!=-1) {
						p2 = txt.indexOf("\n",p);
						nextPageOriginal = txt.substring(p+12,p2);
					}
				}
				
				primary = txt.contains("primary*true");
				if (!FileUtils2.isEmpty(siteTag) && !FileUtils2.isEmpty(name) && !FileUtils2.isEmpty(url) && !FileUtils2.isEmpty(searchUrl)) {
					ok = true;
				}
			
				// VIP markers and disableVipPopup are read only for primary sites, matching
				// getChapterList, which marks VIP chapters only for those.
				if (primary) {
					p = txt.indexOf("vip*");
					if (p!=-1) {
						p2 = txt.indexOf("\n",p);
						vipChapterTag = txt.substring(p+4,p2).trim();	
					}
					
					p = txt.indexOf("vipNot*");
					if (p!=-1) {
						p2 = txt.indexOf("\n",p);
						notVipChapterTag = txt.substring(p+7,p2).trim();
					}
					
					p = txt.indexOf("vipStart*");
					if (p!=-1) {
						p2 = txt.indexOf("\n",p);
						vipStartTag = txt.substring(p+9, p2).trim();
					}
					
					if (txt.contains("disableVipPopup*true")) disableVipPopup = true;
				}

				// Runs before site_define is emptied, because getDefines2 reads the text again.
				if (this instanceof LinkSite) {
					((LinkSite)this).getDefines2();
				}
				
				site_define = ""; //release memory
				
			}catch(Exception e) {
				AppConfig.logInfo("error: " + name + "/" + siteTag);
				AppConfig.logException(e);
				ok = false;
			}
		}
		
		/**
		 * Moves the per-site delete-tag file from the old cache location once, then returns the
		 * data-directory path.
		 */
		public String getDeleteTagFile() {
			String f = AppConfig.getCacheDir()+"/."+siteTag+".delete";//old location in the cache dir
			String f2 = AppConfig.dataDir+"/."+siteTag+".delete";
			if (FileUtils2.exists(f)) {
				if (FileUtils2.exists(f2)==false) FileUtils2.copyFile(f, f2, true);
				FileUtils2.deleteFile(f);
			}
			return f2;
		}
		
		/**
		 * User-saved tags take precedence. If that file is empty, the definition's list object is
		 * used as is. Otherwise blank lines are removed, and the file is rewritten only when some
		 * were removed.
		 */
		public ArrayList<String> getDeleteTags(){
			if (deleteContentTags2==null) {
				deleteContentTags2 = FileUtils2.splitLines(FileUtils2.readText(getDeleteTagFile()));
				if (deleteContentTags2.size()==0 && !FileUtils2.isEmptyList(deleteContentTags)) {
					deleteContentTags2 = deleteContentTags;
				}else {
					int a = deleteContentTags2.size();
					for (int i=deleteContentTags2.size()-1;i>=0;i--) {
						if (FileUtils2.isEmpty(deleteContentTags2.get(i))) 
							deleteContentTags2.remove(i);
					}
					if (a != deleteContentTags2.size()) {
						FileUtils2.writeText(getDeleteTagFile(), FileUtils2.joinLines(deleteContentTags2));
					}
				}
			}
			return deleteContentTags2;			
		}
		
		/**
		 * Parses the definition on first use; an unusable site reports an empty name.
		 */
		public String name() {
			return ok() ? name : "";
		}

		public boolean ok() {
			if (ok==null) getDefines(); 
			return ok;
		}

		private boolean primary;
		public boolean primary() {
			return ok()? primary : false;
		}
		
		public void setDeleteTags(String tags) {
			deleteContentTags2 = FileUtils2.splitLines(tags);
			for (int i=deleteContentTags2.size()-1;i>=0;i--) {
				if (FileUtils2.isEmpty(deleteContentTags2.get(i))) 
					deleteContentTags2.remove(i);
			}
			FileUtils2.writeText(getDeleteTagFile(), FileUtils2.joinLines(deleteContentTags2));
		}

		public void setName(String name) {
			this.name = name;
		}
		
		public void setOk(boolean ok) {
			this.ok = ok;
		}
		
		/**
		 * An unusable site reports -1, so any parsed definition counts as newer than it in the
		 * version comparisons.
		 */
		public int version() {
			return ok()? version : -1;
		}

		/**
		 * The tag is the file name without extension and without a leading dot, so ".abc.wj" and
		 * "abc.wj" both give "abc"; that is how downloaded files override asset ones.
		 */
		public BookSite(String filename, String site_define, boolean reg){
			this.siteTag = FileUtils2.getFileNameNoExt(filename);
			if (this.siteTag.startsWith(".")) this.siteTag = this.siteTag.substring(1);
			if (site_define!=null) site_define = clearTxt(site_define);
			this.filename = filename;
			this.site_define = site_define;
			if (reg) {
				getDefines();
			}
		}
	}
	
	public static class LinkSite extends BookSite{
		public String domain, icon;
		public int tipShowedTimes;
		
		public LinkSite(String filename, String site_define,	boolean reg) {
			super(filename, site_define, reg);		
		}
		
		/**
		 * Sets domain from url, which getLinkUserAgent matches against, and reads the page format
		 * and url keys that initLinkSiteParams2 later splits.
		 */
		public void getDefines2(){
			domain = getDomain(url);
			String a= site_define.replace("\r", "");
			int p = a.indexOf("icon*");
			if (p!=-1) {
				int p2 = a.indexOf("\n",p);
				icon = a.substring(p+5,p2).trim();
			}
			
			p = a.indexOf("bookPageFormat*");
			if (p!=-1) {
				int p2 = a.indexOf("\n",p);
				bookPageFormat = a.substring(p+15,p2).trim();
			}
			
			p = a.indexOf("chapterPageForamt*");
			if (p!=-1) {
				int p2 = a.indexOf("\n",p);
				chapterPageForamt = a.substring(p+18,p2).trim();
			}
			
			p = a.indexOf("contentPageFormat*");
			if (p!=-1) {
				int p2 = a.indexOf("\n",p);
				contentPageFormat = a.substring(p+18,p2).trim();
			}
			
			p = a.indexOf("bookPageUrl*");
			if (p!=-1) {
				int p2 = a.indexOf("\n",p);
				bookPageUrl = a.substring(p+12,p2).trim();
			}
			
			p = a.indexOf("chapterPageUrl*");
			if (p!=-1) {
				int p2 = a.indexOf("\n",p);
				chapterPageUrl = a.substring(p+15,p2).trim();
			}
			
			p = a.indexOf("contentPageUrl*");
			if (p!=-1) {
				int p2 = a.indexOf("\n",p);
				contentPageUrl = a.substring(p+15,p2).trim();
			}
			
			p = a.indexOf("category*");
			if (p!=-1) {
				int p2 = a.indexOf("\n",p);
				categoryUrl = a.substring(p+9,p2).trim();
			}
			
			p = a.indexOf("rank*");
			if (p!=-1) {
				int p2 = a.indexOf("\n",p);
				rankUrl = a.substring(p+5,p2).trim();
			}
		}
	}	
	
	/**
	 * Unlike other sites, the store reads and parses its definition in the constructor and splits
	 * its page formats right away.
	 */
	public static class StoreSite extends LinkSite{
		public StoreSite(String f) {
			super(f, null, false);
			site_define = getSiteDefine(filename);
			initStore(site_define);
			getDefines();
			initLinkSiteParams2(this);
		}

		public void initStore(String define) {
		}
	}
	
	/**
	 * Cancels alert, confirm and prompt and returns true, so the WebView shows no dialog and the
	 * page sees each one as cancelled.
	 */
	public static class NoPopupChromeClient extends WebChromeClient{
		@Override
		public boolean onJsAlert(WebView view, String url, String message, android.webkit.JsResult result) {
			AppConfig.logInfo("#onJsAlert : " + url);
			result.cancel();
			return true;
		}
		
		@Override
        public boolean onJsConfirm(WebView view, String url, String message, android.webkit.JsResult result) {
			AppConfig.logInfo("#onJsConfirm : " + url);
			result.cancel();
			return true;
		}
		
		@Override
		public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, android.webkit.JsPromptResult result) {
			AppConfig.logInfo("#onJsPrompt : " + url);
			result.cancel();
			return true;
		}	
	}
	
	/**
	 * Only logs the dialog and then leaves it to WebChromeClient's default handling.
	 */
	public static class NormalChromeClient extends WebChromeClient{
		@Override
		public boolean onJsAlert(WebView view, String url, String message, android.webkit.JsResult result) {	
			AppConfig.logInfo("#onJsAlert : " + url);
			return super.onJsAlert(view, url, message, result);			
		}
		
		@Override
        public boolean onJsConfirm(WebView view, String url, String message, android.webkit.JsResult result) {
			AppConfig.logInfo("#onJsConfirm : " + url);
			return super.onJsConfirm(view, url, message, result);
		}
		
		@Override
		public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, android.webkit.JsPromptResult result) {
			AppConfig.logInfo("#onJsPrompt : " + url);
			return super.onJsPrompt(view, url, message, defaultValue, result);
		}	
	}
	
	/**
	 * The "$$" prefix keeps these tags apart from file-based site tags. The site is usable when
	 * exist is true or TS.getSource(b.tag) is non-null. downloadOnly books get siteType 1, which
	 * siteDisabled and sortAllSites take into account.
	 */
	public static BookSite tsBook2Site(TS.Book b, boolean exist) {
		BookSite site = new BookSite(b.sourceName, "$$"+ b.sourceName, b.url);
		site.setOk(exist || TS.getSource(b.tag)!=null);
		if (b.downloadOnly) site.siteType = 1; 
		return site;
	}
	
	public static WebBook tsBook2WebBook(TS.Book b) {
		WebBook wb = new WebBook();
		fillWebBookFromTsBook(wb, b);
		addTsChaptersToWebChapters(wb.chapters, b.chapters);
		wb.sources.add(wb);
		return wb;
	}
	
	public static WebChapter tsChapter2WebChapter(TS.Chapter c) {
		WebChapter wc = new WebChapter();
		wc.name = c.name;
		wc.url = c.url;
		wc.html = c.text;
		wc.tag = c.tag;
		wc.tsChapter = c;
		return wc;
	}
	
	/**
	 * A downloaded list is used only when it has at least five lines. It gets "main" prepended
	 * under the same store conditions as copyDefaultSelectedSites, is shuffled and written. The
	 * asset copy is used when fromNet is set and the download was unusable, or when no .selected
	 * exists. Sites are rebuilt only after a successful write.
	 */
	public static void updateDefaultSelectedSites(boolean fromNet) {
		try {
			String fn = AppConfig.dataDir+"/.selected";
			boolean ok = false;
			String selDefine = FileUtils2.downloadText(S.SELECTED_URL+getSelectedFile());
			if (selDefine==null) selDefine = "";
			else {
				selDefine = clearTxt(selDefine);
			}
			if (FileUtils2.splitLines(selDefine).size()>=5) {
				AppConfig.logInfo("---------get online selected sites: " + "\n"+selDefine);						
				if (DensityUtil.storeLevel<3 && selDefine.contains("main")==false && store!=null) selDefine = "main\n" + selDefine;
				FileUtils2.writeText(fn, randomList(selDefine));
				ok = true;
			}
			
			if ((fromNet&&!ok) || !FileUtils2.exists(fn)) ok = copyDefaultSelectedSites();
			if (ok) initSites(true);
		}catch (Exception e) {
		      AppConfig.logException(e);
		}	
	}
	
	private static String updateTagValue(String text, String tag, String old) {
		String val = getTagValue(text, tag);
		if (val==null) val = old;
		return val;
	}
	
	/**
	 * Imports the bundled free_source.json only when TS.getSource(FREEBOOK_URL) finds nothing, so
	 * repeated calls do not import it twice.
	 */
	public static void validateFreeBookSource() {	
		if (TS.getSource(S.FREEBOOK_URL)==null) {
			String bs = AppConfig.readAssetText("free_source.json");
			TS.importSources(bs, null);
			TS.resetSourcesCache();
		}
	}
	
	/**
	 * Also stores the new object in c.tsChapter, so the WebChapter keeps a link to its TS.Chapter.
	 */
	public static TS.Chapter webChapter2TsChapter(WebChapter c) {
		TS.Chapter tc = new TS.Chapter();
		tc.name = c.name;
		tc.url = c.url;
		tc.text = c.html;
		tc.tag = c.tag;
		c.tsChapter = tc;
		return tc;
	}
	
	/**
	 * Keeps old when the tag is missing; otherwise the value goes through FileUtils2.parseIntSafe.
	 */
	private static int updateTagValue(String text, String tag, int old) {
		String val = getTagValue(text, tag);
		return val==null? old : FileUtils2.parseIntSafe(val);
	}
	
	/**
	 * allSites is searched before linkSites, so a tag present in both returns the allSites entry.
	 * Retries after 200 ms if another thread changes a list mid-scan.
	 */
	public static BookSite getSite(String siteTag) {
		if (FileUtils2.isEmpty(siteTag)) return null;
		else try {
			siteTag = siteTag.trim();
			if (siteTag.length()==0) return null;
			for (BookSite site:getAllSites()) {
				if (site.siteTag.equals(siteTag)) {
					return site;
				}
			}
			for (LinkSite site:getLinkSites()) {
				if (site.siteTag.equals(siteTag)) {
					return site;
				}
			}
		}catch(ConcurrentModificationException e) {
			AppConfig.logException(e);
			FileUtils2.sleepQuietly(200);
			return getSite(siteTag);
		}
		return null;	
	}

    public static String fillAffilicateUrl(String u) {
        return u;
	}

}
