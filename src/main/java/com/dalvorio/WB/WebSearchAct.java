/*
 * Runs one keyword search across many book sites and a third-party source search, then shows the
 * merged results in a two-page pager: page 0 is a book list and page 1 is a WebView search page
 * that loads the first time it is shown. startSearch splits the chosen sites into a plain HTTP
 * queue (searchSites) and a WebView queue (wbSites), and starts up to maxThread tasks from each.
 * Every task result comes back through the main-thread handler to doOnFinish or doOnError. Those
 * parse the page, merge the books through addBook and then pull the next site from the same queue.
 * books, original, resultSites and the two queues are shared by the list adapter, the filter menu,
 * the site picker and the no-result dialogs. beforeFinish must run on every way out so that tasks,
 * WebViews and the third-party search stop.
 */
package com.dalvorio.WB;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.facebook.drawee.view.SimpleDraweeView;
import com.dalvorio.WB.DownloadTask.Callback;
import com.dalvorio.WB.DownloadTask.Result;
import com.dalvorio.WB.DownloadTaskBrowser.CacheWebView;
import com.dalvorio.WB.S.BookSite;
import com.dalvorio.WB.S.WebBook;
import com.dalvorio.baseapplication.tablayout.TabLayout;
import com.dalvorio.baseapplication.DensityUtil;
import com.dalvorio.components.MyViewPager;
import com.dalvorio.components.WebView2;
import com.dalvorio.components.PopupMenuHelper;
import com.dalvorio.discuss.DiscussHelper;
import com.dalvorio.discuss.TS;
import com.dalvorio.discuss.TS.Book;
import com.dalvorio.seekbooks.ActivityMain;
import com.jude.swipbackhelper.SwipeBackHelper;
import com.jude.swipbackhelper.SwipeListener;
import com.brirator.aaa.AppConfig;
import com.brirator.aaa.FileUtils2;
import com.xueyue.shuban.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

// the main screen's search bar opens it by its route
@com.alibaba.android.arouter.facade.annotation.Route(path = "/app/search_activity")
public class WebSearchAct extends SwipeBaseHeaderActivity implements
		View.OnClickListener {
	TextView titleTv, button2, filterB;
	ImageView stopB;
	String key, searchToken;
	ProgressBar progresBar;
	ViewGroup booksLay;
	RecyclerView rv;
	/**
	 * Set in onCreate and cleared to null in beforeFinish, so it holds this screen only while it
	 * is open.
	 */
	public static WebSearchAct selfPref;
	int firstVisibleItem, tabIndex;
	TextView resultTv;
	/**
	 * hasFoot adds a loading footer row when some result site still has a next-page URL; forceStop
	 * marks a user stop until the queues drain or the 5 s fallback runs.
	 */
	boolean hasFoot, moreSitesSearched, forceStop, scrolled;
	boolean tsSearchWorking;
	/**
	 * books is the list the adapter shows; original holds the full unfiltered results, but only
	 * while a type filter is active, and is empty otherwise.
	 */
	ArrayList<WebBook> books = new ArrayList<S.WebBook>();
	ArrayList<WebBook> original = new ArrayList<S.WebBook>();
	boolean accurateSearch;
	WebView2 web;
	boolean fromOuterApp; // started from a share or a text selection of another app
	/**
	 * Pool of hidden WebViews for sites that need JavaScript; getCacheWeb reuses idle ones, and
	 * clearCachedWebViews destroys them all once the queues are empty.
	 */
	ArrayList<CacheWebView> cacheWebs = new ArrayList<DownloadTaskBrowser.CacheWebView>();
	LayoutInflater mainPagerInflater;
	ViewGroup mainPagerContainer;
	MyViewPager mainPager;
	TabLayout tabLayout;
	HashMap<String, Integer> reload_urls = new HashMap<String, Integer>();
	/**
	 * Bound to the main looper, so download callbacks from worker threads reach the UI through
	 * what codes 0 (finish) and 1 (error), and message 100 starts the first search.
	 */
	public Handler handler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(android.os.Message msg) {
			if (isFinishing())
				return;
			if (msg.what == 1012) {
				ActivityMain.showDownloadResult(WebSearchAct.this, msg.obj);
			}else if(msg.what == 10171){
                BrowserAct.downloadBook2();
            }
			// Search start waits until S is initialised, polling every 50 ms; a search token from
			// a share is applied to the site settings before the first search.
			if (msg.what == 100) {
				if (S.inited) {
					if (!FileUtils2.isEmpty(searchToken)) WB.updateSitesFromSearchToken(searchToken);
					startSearch(false, getInitSource());
				} else {
					AppConfig.log("s.inited = false, delay");
					handler.sendEmptyMessageDelayed(100, 50);
				}
			}
			if (msg.what == 0)
				doOnFinish((Result) msg.obj);

			if (msg.what == 1)
				doOnError((Result) msg.obj);

		}
	};

	/**
	 * A failed site counts as finished: its working flag is cleared and the matching queue moves
	 * on, so one error never stalls the remaining sites.
	 */
	private void doOnError(Result result) {
        result.site.working = false;
        AppConfig.log(result.site.name()+": "+result.err);

        // Only reports the error to the user when nothing has been found yet and fewer than 3
        // sites are selected; otherwise the error is only logged.
        if (books.size()==0&&S.getSites().size()<3) {
            FileUtils2.showToast(this, result.site.name()+": "+result.err);
        }

		// JavaScript sites also free their borrowed WebView and continue the WebView queue, while
		// plain sites continue the HTTP queue.
		if (result.site.javascriptSearch) {
			result.cacheWB.working = false;
			continueWbSearch(result.loadMore);
		} else {
			continueSearch(result.loadMore);
		}
	}

	/**
	 * Parses the fetched HTML into books for that site and merges them, then starts the next
	 * queued site, keeping the number of tasks in flight steady.
	 */
	private void doOnFinish(Result result) {
		if (isFinishing())
			return;
		result.site.working = false;

		// The final URL and load time are stored on the site object, so later code can read them
		// after this task ends.
		result.site.last_url = result.final_url;
		result.site.load_time = result.load_time;
		ArrayList<WebBook> bb = S.getBookList(result.html,
				result.site);

		// A site enters resultSites only if it yielded books; the footer check and the per-site
		// counts in the site picker read this list.
		if (bb.size() > 0) {
			if (!resultSites.contains(result.site))
				resultSites.add(result.site);
		}
		onFinishSearch(bb);

		if (result.site.javascriptSearch) {
			result.cacheWB.working = false;
			continueWbSearch(result.loadMore);
		} else {
			continueSearch(result.loadMore);
		}
	}

	/**
	 * Two fixed pages whose views are built lazily and kept; destroyItem does nothing, so a page
	 * is never removed from the container once added.
	 */
	public class MainPagerAdapter extends PagerAdapter {

		SparseArray<View> views = new SparseArray<View>();

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0.equals(arg1);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			mainPagerInflater = (LayoutInflater) container.getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mainPagerContainer = container;

			View view = null;
			switch (position) {
			case 1:
				view = initWebLay();
				break;
			default:
				view = initBooksResultLay();
				break;
			}
			// The SparseArray ensures each page view is added to the container only once; a later
			// instantiate for the same position just relayouts it.
			if (views.get(position) == null) {
				container.addView(view, 0);
				views.put(position, view);
			} else {
				view.requestLayout();
			}
			return view;

		}

		@Override
		public CharSequence getPageTitle(int position) {
			if (position == 0)
				return "相关书源";
			return "相关结果";
		}
	}

	/**
	 * Inflates the result page once; building it for the first time also reads the accuracy
	 * default and the thread count, and posts message 100, which starts the search.
	 */
	private View initBooksResultLay() {
		if (booksLay == null) {
			booksLay = (ViewGroup) mainPagerInflater.inflate(
					R.layout.web_search_books, mainPagerContainer, false);
			booksLay.setBackgroundColor(AppConfig.getBackgroundColor());

			resultTv = booksLay.findViewById(R.id.no_result_tv);

			filterB = booksLay.findViewById(R.id.filter);
			filterB.setVisibility(View.GONE);
			filterB.setOnClickListener(this);

			rv = booksLay.findViewById(R.id.resultRecyclerview); // search
																	// result
			rv.setBackgroundColor(AppConfig.getBackgroundColor());
			rv.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
			accurateSearch = AppConfig.defaultAccurateSearch;
			initThreadCount();
			// Posted rather than called directly so the search starts after the pager has finished
			// laying out this page.
			handler.sendEmptyMessageDelayed(100, 10);
		}
		return booksLay;
	}

	int maxThread;

	@SuppressLint("SetJavaScriptEnabled")
	private View initWebLay() {
		// The WebView is created once; links and downloads inside it stay in this screen through
		// AdViewClient and the download listener.
		if (web == null) {
			web = new WebView2(this);
			S.setWebViewSettings(web);
			web.setWebViewClient(new AdViewClient());
			web.setWebChromeClient(new S.NoPopupChromeClient());
			web.setDownloadListener(new DownloadListener() {

				@Override
				public void onDownloadStart(String url, String userAgent,
						String contentDisposition, String mimetype,
						long contentLength) {
					AppConfig.log("*onDownloadStart : " + url);
					progresBar.setVisibility(View.GONE);
					BrowserAct.downloadBook(WebSearchAct.this, handler,
							progresBar, url, null, null);

				}
			});
		}
		return web;
	}

	class AdViewClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			progresBar.setVisibility(View.GONE);
			AppConfig.log("url Finished : " + url);
		}

		/**
		 * Every link is loaded in the same WebView and returning true stops the system from
		 * handing it to another app; the progress bar shows until onPageFinished.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView wv, final String url) {
            AppConfig.log("url : " + url);
            progresBar.setVisibility(View.VISIBLE);
            recordAdClick(url);
            wv.loadUrl(url);
            return true;
		}
	}

	/**
	 * Lower-cases the URL first so the substring checks ignore case, then logs an event for
	 * matching links.
	 */
	private void recordAdClick(String url) {
		url = url.toLowerCase();
		if (url.contains("adclick") || url.contains("ucbrowser")) {
			AppConfig.logEvent( "ad_search_click", key, "", 1);
		}
	}

    class SpaceItemDecoration extends RecyclerView.ItemDecoration {

        private int space;

        public SpaceItemDecoration(int space) {
            this.space = space;
        }

        /**
         * The first row gets no top gap; book rows and the footer (view type 0 or 1) get `space`
         * pixels above them, and no top offset is set for ad rows.
         */
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            //竖向列表
            if ( parent.getChildAdapterPosition(view) ==0) {
                outRect.top = 0;
            }else if (getViewType(parent.getChildAdapterPosition(view)) <= 1){
                outRect.top = space;
            }

        }
    }

	class BooksAdapter extends RecyclerView.Adapter {

		/**
		 * Number of ad rows before adapter position n, one per full ten rows plus one more once n
		 * passes the ad slot at offset 2; e.g. n = 25 gives 2 + 1 = 3, so row 25 shows book 22.
		 */
		public int priorAdCount(int n) {
			return n / 10 + (n % 10 > 2 ? 1 : 0);
		}

		HashMap<Integer, RecyclerView.ViewHolder> adHolders = new HashMap<Integer, RecyclerView.ViewHolder>();
		@Override
		public int getItemCount() {
			// Fewer than two books show no ads and no footer; e.g. 5 books give 5 +
			// totalAdCount(5) = 1 ad + 1 footer = 7 rows when hasFoot is set.
			int n = books.size();
			if (n >= 2)
				n += totalAdCount(n) + (hasFoot ? 1 : 0);
			return n;
		}

		@Override
		public int getItemViewType(int position) {
			return getViewType(position);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder myHolder, int position) {
			int vt = getItemViewType(position);
			// Ad rows (type 10 and up, one type per ten-row block) are pinned and cached by type,
			// so scrolling back shows the same ad view instead of a new one.
			if (vt > 1) {
				myHolder.setIsRecyclable(false);
				adHolders.put(vt, myHolder);
				return;
			}
			BookRvViewHolder holder = (BookRvViewHolder) myHolder;
			if (vt == 1) {
				((TextView) holder.base.findViewById(R.id.tv))
						.setTextColor(AppConfig.getTextColor());
				return;
			}

			// Maps the adapter position to an index in books by removing the ad rows above it,
			// e.g. position 3 minus priorAdCount(3) = 1 gives book 2.
			position -= priorAdCount(position);
			holder.position = position;
			holder.base.setBackgroundColor(AppConfig.getItemBackgroundColor());
			holder.title.setTextColor(AppConfig.getTextColor());
			WebBook item = books.get(position);
			String title = item.name;

			// Non-zero site types get a grey suffix marking download or preview, and only then is
			// the title parsed as HTML.
			if (item.site.siteType != 0) {
				title += "<font color=\"#888888\"> ("
						+ (item.site.siteType == 1 ? "下载" : "预览") + ")</font>";
			}
			holder.title.setText(FileUtils2.highlightKey(item.site.siteType == 0 ? (CharSequence) title : Html.fromHtml(title), key, AppConfig.getHighlightColor()));

			title = item.author;
			// Adds each merged source's author that is not already in the text, so one row can
			// list several author spellings.
			for (WebBook si : item.sources) {
				if (!title.contains(si.author))
					title += " " + si.author;
			}

			holder.author.setText(FileUtils2.highlightKey(title.trim(), key, AppConfig.getHighlightColor()));
			holder.doc.setText(FileUtils2.highlightKey(AppConfig.formatDescription(item.description), key, AppConfig.getHighlightColor()));

			// Counts sources per site in the site's tag field, so a site that gave the same book
			// twice shows as "name(2)".
			ArrayList<BookSite> ss = new ArrayList<S.BookSite>();
			for (WebBook si : item.sources) {
				if (ss.contains(si.site)) {
					si.site.tag = ((int) si.site.tag) + 1;
					continue;
				}
				si.site.tag = 1;
				ss.add(si.site);
			}

			title = "";
			for (BookSite s : ss) {
				title += s.name() + (((int) s.tag) > 1 ? "(" + s.tag + ") " : " ");
			}

			holder.sources.setText(getString(R.string.web_sources) + (!(item.sources.size() > 1) ? ": ": "("+ item.sources.size() + "): ") + title.trim());

			holder.img.setImageURI(item.coverUrl);
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// Returns the cached holder for an ad type so that type's ad is never built twice; new
			// ad rows get an empty FrameLayout that the holder fills.
			if (viewType > 1) {
				if (adHolders.containsKey(viewType))
					return adHolders.get(viewType);
			}
			View view = viewType > 1 ? new FrameLayout(WebSearchAct.this)
					: LayoutInflater.from(WebSearchAct.this).inflate(
							viewType == 0 ? R.layout.web_search_item
									: R.layout.category_foot_progress, null);
			return new BookRvViewHolder(view, viewType);
		}

	}

	class BookRvViewHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener {
		private SimpleDraweeView img;
		private TextView title, doc, author, sources;
		int position, type;
		View base;
		/**
		 * Guarded by the list size because position can outlive a filter or reset that shrank
		 * books.
		 */
		View.OnClickListener coverClick = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (position > books.size() - 1)
					return;
				FileUtils2.openUrl(getOuter(), books.get(position).url);
			}
		};

		public BookRvViewHolder(View base, int type) {
			super(base);
			this.base = base;
			this.type = type;
			base.setLayoutParams(new RecyclerView.LayoutParams(-1,  -2));
			// Ad holders only load the native ad into their frame; footer holders (type 1) have no
			// fields bound.
			if (type > 1) {
				Constants.createNativeAd(WebSearchAct.this, handler,
						(FrameLayout) base, "YOUR_AD_UNIT_ID",false);
				return;
			}
			if (type == 0) {
				img = (SimpleDraweeView) base.findViewById(R.id.cover);
				title = (TextView) base.findViewById(butterknife.R.id.title);
				doc = (TextView) base.findViewById(R.id.description);
				author = (TextView) base.findViewById(R.id.author);
				sources = (TextView) base.findViewById(R.id.sources);
				base.setOnClickListener(this);
				title.setTextSize(AppConfig.largeFont ? 16 : 15);
				author.setTextSize(AppConfig.largeFont ? 13 : 12);
				doc.setTextSize(AppConfig.largeFont ? 13 : 12);
				sources.setTextSize(AppConfig.largeFont ? 12 : 11);

				ViewGroup.LayoutParams params = img.getLayoutParams();
				params.width = AppConfig.dip2px(AppConfig.largeFont ? 84 : 70);
				params.height = AppConfig.dip2px(AppConfig.largeFont ? 120 : 100);
			}
		}

		@Override
		public void onClick(View view) {
			// Download and preview books with several sources first let the user pick one site;
			// readable books open the chapter screen.
			if (position > books.size()-1) return;
			final WebBook book = books.get(position);

			if (book.site.siteType > 0) {
				if (book.sources.size() > 1) {
					int n = book.sources.size();
					String [] ss = new String[n];
					for (int i=0; i<n;i++){
						ss[i]=book.sources.get(i).site.name();
					}
					PopupMenuHelper.DialogBuilder builder = new PopupMenuHelper.DialogBuilder(WebSearchAct.this);
					builder.setTitle(book.name+(!FileUtils2.isEmpty(book.author)?" - "+book.author:""))
							.setItems(ss, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									showDownloadPage(book.sources.get(which));
								}
							}).show();
				}else showDownloadPage(book);
			} else showBookChapters(book);

		}

		final WebSearchAct getOuter() {
            return WebSearchAct.this;
		}

	}

	/**
	 * Thread budget per queue, cut by 2 when more than 4 third-party sources also search, e.g. 8
	 * threads with 6 sources gives 6.
	 */
	private void initThreadCount() {
		tsSelectCount = getTsSourceCount();
		maxThread = AppConfig.searchThreads;
		if (tsSelectCount > 4 && maxThread > 5)
			maxThread -= 2;
	}

	/**
	 * Records which selectType the count was taken for, so searchTsSites can recount after the
	 * type changes; type 2 counts only the download-only sources.
	 */
	private int getTsSourceCount() {
		tsSelectType = selectType;
		List<?> ss;
		
		if (selectType==2) ss=TS.getDownloadOnlySources();
		else ss=TS.getSelectSources();
		
		int tsSelectCount=ss.size();
		return tsSelectCount;
	}

	int selectType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		AppConfig.log("-WebSearch:onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_search_result);
		selfPref = this;
		// A shared URL is forwarded to the main screen and this activity finishes here; shared
		// text just fills key.
		if (handleOutsideLoading())
			return;
		
		if (key == null)
			key = getIntent().getStringExtra("key");
		if (key == null) { // the main screen's search bar gives no word: the search dialog asks for it and starts the search
			WB.doWebSearchWithSelect(this, "").setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					finish();
				}
			});
			return;
		}
		// An empty key closes the screen at once, with no search started.
		if (FileUtils2.isEmpty(key)) {
			finish();
			return;
		}

		selectType = getIntent().getIntExtra("type", 0);

		findViewById(R.id.head_button1).setVisibility(View.GONE);
		button2 = (TextView) findViewById(R.id.head_button2);
		progresBar = (ProgressBar) findViewById(R.id.head_progress);
		titleTv = (TextView) findViewById(R.id.head_title);
		stopB = (ImageView) findViewById(R.id.searchB);
		stopB.setImageResource(R.drawable.tts_stop);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) stopB
				.getLayoutParams();
		lp.rightMargin = 0;
		button2.setText(R.string.web_sources);
		button2.setPadding(AppConfig.dip2px(8), 0, AppConfig.dip2px(8), 0);
		button2.setVisibility(View.VISIBLE);
		findViewById(R.id.head_menu).setVisibility(View.VISIBLE);
		progresBar.setOnClickListener(this);
		titleTv.setOnClickListener(this);
		stopB.setOnClickListener(this);
		button2.setOnClickListener(this);
		findViewById(R.id.head_menu).setOnClickListener(this);
		findViewById(R.id.head_back).setOnClickListener(this);
		findViewById(R.id.include1).setOnClickListener(this);
		titleTv.setText(key);
		// A long press opens site management with request 100; a result of OK restarts the search
		// in onActivityResult.
		button2.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				startActivityForResult(
						new Intent(WebSearchAct.this, WebSitesAct.class), 100);
				return true;
			}
		});

		tabLayout = (TabLayout) findViewById(R.id.tab_layout_main);
		tabLayout.setSelectedTabIndicatorWidth(AppConfig.dip2px(10));
		tabLayout.setSelectedTabIndicatorHeight(AppConfig.dip2px(2));
		tabLayout.setNeedSwitchAnimation(true);
		setNightTheme();

		mainPager = (MyViewPager) findViewById(R.id.view_pager_main);
		mainPager.setAdapter(new MainPagerAdapter());
		tabLayout.setupWithViewPager(mainPager);

		mainPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			// The search page in the second tab loads only on the first visit; the view's tag
			// marks that it was loaded.
			@Override
			public void onPageSelected(int arg0) {
				tabIndex = arg0;
				button2.setText(arg0 == 0 ? "书源" : "用浏览器打开");
				if (arg0 == 1 && web != null && web.getTag() == null) {
					web.setTag(1);
					String url = Constants.getFinalUrl(Constants.SEARCH_RESULT, key);
					web.loadUrl(url);
					Constants.updateUrlThread(1);
					AppConfig.logEvent( "ad_search", key, "", 1);
				}
			}

		});

		// Swiping the page away must run the same cleanup as the back key and the back button.
		SwipeBackHelper.getCurrentPage(this).addListener(new SwipeListener() {
			@Override
			public void onScroll(float percent, int px) {

			}

			@Override
			public void onEdgeTouch() {

			}

			@Override
			public void onScrollToClose() {
				beforeFinish();
			}
		}).setSwipeEdge(AppConfig.dip2px(20));
		
	}

	private void setNightTheme() {
		if (AppConfig.nightMode) {
			tabLayout.setTabTextColors(0xFFAAAAAA, DiscussHelper.getToolbarTextColor());
		} 
	}

	ArrayList<BookSite> initSites;

	/**
	 * Stops the third-party search, all download tasks and all WebViews, and clears the active
	 * flag and selfPref; onClick, onBackPressed and the swipe listener call it.
	 */
	private void beforeFinish() {
		stopTsSearch();
		DownloadTaskAsync.stopAllTasks("WebSearch beforeFinish");
        DownloadTaskBrowser.destroyAllWebViews();
		AppConfig.setWebSearchActive(false);
		selfPref = null;
	}

	/**
	 * Caches the list in initSites; types 1 to 3 filter all sites by primary flag or site type 1
	 * or 2, and type 4 returns null, which startSearch treats as a third-party-only search.
	 */
	private ArrayList<BookSite> getInitSource() {
		if (initSites != null && initSites.size() > 0)
			return initSites;
		initSites = selectType == 0 ? S.getSites()
				: new ArrayList<BookSite>();
		if (selectType == 1) {
			for (BookSite site : S.getAllSites())
				if (site.primary() && !S.siteDisabled(site))
					initSites.add(site);
		}
		if (selectType == 2) {
			for (BookSite site : S.getAllSites())
				if (site.ok() && site.siteType == 1 && !S.siteDisabled(site))
					initSites.add(site);
		}
		if (selectType == 3) {
			for (BookSite site : S.getAllSites())
				if (site.ok() && site.siteType == 2 && !S.siteDisabled(site))
					initSites.add(site);
		}
		if (selectType == 4)
			return null; // 第三方书源搜索
		return initSites;
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * The back key first walks back through the WebView history on the second tab before leaving
	 * the screen.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (tabIndex == 1 && web != null && web.canGoBack()) {
				web.goBack();
				return true;
			}
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		beforeFinish();
	}

	/**
	 * Shows every usable site with the current search's sites checked and moved to the top;
	 * confirming replaces initSites and restarts the search.
	 */
	private void selectSites() {
		final ArrayList<BookSite> allSites = new ArrayList<BookSite>();
		for (BookSite site : S.getAllSites()) {
			if (site.ok() && !S.siteDisabled(site))
				allSites.add(site);
		}
		ArrayList<BookSite> initSource = getInitSource();
		if (initSource == null)
			initSource = new ArrayList<BookSite>();
		// the sites of the current search go to the top
		for (int i = initSource.size() - 1; i >= 0; i--) {
			BookSite site = initSource.get(i);
			allSites.remove(site);
			allSites.add(0, site);
		}
		// number of found books per result site
		int[] counts = new int[resultSites.size()];
		// For each result site, counts how many merged book sources came from it; these counts
		// appear in grey after the site names.
		for (int i = resultSites.size() - 1; i >= 0; i--) {
			int n = 0;
			for (WebBook book : books) {
				for (WebBook wb : book.sources) {
					if (wb.site == resultSites.get(i))
						n++;
				}
			}
			counts[i] = n;
		}
		CharSequence[] ss=new CharSequence[allSites.size()];
		for (int i=0; i<allSites.size(); i++){
			BookSite site = allSites.get(i);
			int index = resultSites.indexOf(site);
			// Only the first entries, as many as S.getSites() holds, show a count; the rest show
			// the bare name.
			if (i < S.getSites().size())
				ss[i]=Html.fromHtml(site.name() + " <font color=\"#888888\">(" + (index != -1 ? counts[index] : 0) + ")</font>");
			else
				ss[i]=site.name();
		}
		// Pre-checks exactly the first initSource.size() entries, which are the moved current
		// sites.
		final boolean[] bb=new boolean[allSites.size()];
		for (int i=0; i<bb.length; i++){
			bb[i]=i < initSource.size();
		}
		
		DialogInterface.OnMultiChoiceClickListener siteClick=new DialogInterface.OnMultiChoiceClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				bb[which]=isChecked;
			}
		};
		
		PopupMenuHelper.DialogBuilder builder=new PopupMenuHelper.DialogBuilder(this);
		builder.setTitle(getString(R.string.select_site)).setMultiChoiceItems(ss, bb, siteClick)
		.setPositiveButton(R.string.ok , new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// An empty selection is ignored, so the previous sites and results stay.
				searchSites=new ArrayList<BookSite>();
				for (int i=0; i<allSites.size(); i++){
					if(bb[i]){
						searchSites.add(allSites.get(i));
					}
				}
				if (searchSites.size()>0) {
					initSites=searchSites;
					resetSearch();
				}
			}
		})
		.setNeutralButton(R.string.site_manage , new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				startActivityForResult(new Intent(WebSearchAct.this, WebSitesAct.class), 100);
			}
		})
		.setNegativeButton(R.string.cancel , null).show();
	}
	

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.head_back) {
			beforeFinish();
			finish();
		}
		// Stop empties both queues so the next finishing task starts nothing, then cancels the
		// running work; the delayed handler hides the progress bar after 5 s if no queue end has
		// done so.
		if (v == stopB || v == progresBar) {
			forceStop = true;
			if (searchSites != null)
				searchSites.clear();
			if (wbSites != null)
				wbSites.clear();
			DownloadTaskAsync.stopAllTasks("WebSearch ForceStop");

			for (CacheWebView w : cacheWebs) {
				w.stopLoading();
				w.working = false;
			}
			
			stopTsSearch();
			stopB.setVisibility(View.GONE);
			FileUtils2.showToast(this, getString(R.string.zhengzaizhongzhisousuo));
			Handler h = new Handler(Looper.getMainLooper()) {
				public void handleMessage(android.os.Message msg) {
					if (forceStop && progresBar.getVisibility() == View.VISIBLE) {
						showProgressBar(false);
						forceStop = false;
					}
				}
			};
			h.sendEmptyMessageDelayed(0, 5000);
		}
		if (v == button2) {
			if (tabIndex == 0)
				selectSites();
			else if (web != null) {
				FileUtils2.openUrl(this, web.getUrl());
			}
		}
		if (v.getId() == R.id.include1 || v == titleTv) {
			rv.scrollToPosition(0);
		}
		if (v == filterB) {
			// Counts by type come from the full list while a filter is active, so the menu numbers
			// do not shrink after filtering.
			final ArrayList<WebBook> ss = original.size() > books.size() ? original
					: books;
			int n = 0, n1 = 0, n2 = 0;
			for (WebBook b : ss) {
				if (b.site.siteType == 0)
					n++;
				else if (b.site.siteType == 1)
					n1++;
				else if (b.site.siteType == 2)
					n2++;
			}
			String[] menu = { "全部搜索结果 (" + ss.size() + ")", "打开即看书籍 (" + n + ")",
					"下载再看书籍 (" + n1 + ")",
					"仅供预览书籍 (" + n2 + ")" };
			PopupMenuHelper m = new PopupMenuHelper(WebSearchAct.this, v, menu,
					new PopupMenuHelper.OnItemClickCallback() {

						@Override
						public void onClick(int index) {
							// The first filter saves the full list into original; every later
							// choice rebuilds books from it.
							if (original.size() == 0) {
								original.addAll(books);
							}
							books.clear();
							if (index == 0) {
								books.addAll(original);
							}
							if (index == 1) {
								for (WebBook b : original) {
									if (b.site.siteType == 0)
										books.add(b);
								}
							}
							if (index == 2) {
								for (WebBook b : original) {
									if (b.site.siteType == 1)
										books.add(b);
								}
							}
							if (index == 3) {
								for (WebBook b : original) {
									if (b.site.siteType == 2)
										books.add(b);
								}
							}
							updateSearchResult();
						}
					});
			m.show(v);
		}

		if (v.getId() == R.id.head_menu) {
			CharSequence[] menu = { AppConfig.convertText("书源管理"), AppConfig.convertText("-"), AppConfig.convertText("自选书源"),
					AppConfig.convertText("平台书源"), AppConfig.convertText("下载资源"), AppConfig.convertText("出版预览"), AppConfig.convertText("第三方书源"), };
			PopupMenuHelper m = new PopupMenuHelper(WebSearchAct.this, v, menu,
					new PopupMenuHelper.OnItemClickCallback() {

						@Override
						public void onClick(int index) {
							if (index == 0) {
								startActivityForResult(
										new Intent(WebSearchAct.this,
												WebSitesAct.class), 100);
							}
							// Entry 1 is a separator; entries 2 to 6 map to selectType 0 to 4
							// (index minus 2), and the sites are recomputed for the new type.
							if (index > 1) {
								mainPager.setCurrentItem(0);
								selectType = index != 1 ? index - 2 : 0;
								initSites = null;
								resetSearch();
							}
						}
					});
			m.showAsDropDown(AppConfig.dip2px(40), -AppConfig.dip2px(40));
		}

	}

	/**
	 * Clears results, the filter copy and the footer before starting over with the current site
	 * selection.
	 */
	private void resetSearch() {
		showProgressBar(true);
		books.clear();
		original.clear();
		hasFoot = false;
		if (rv.getAdapter() != null)
			rv.getAdapter().notifyDataSetChanged();
		startSearch(false, getInitSource());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 100 && resultCode == RESULT_OK) {
			initThreadCount();
			selectType = 0;
			initSites = null;
			resetSearch();
		}
		// Back from the book detail screen, colours are re-applied only if the theme changed
		// there.
		if (requestCode == 101) {
			if (AppConfig.themeChanged) {
				super.onStart();
				if (rv != null) {
					rv.setBackgroundColor(AppConfig.getBackgroundColor());
					if (rv.getAdapter() != null)
						rv.getAdapter().notifyDataSetChanged();
				}
				setNightTheme();
			}
		}
	}

	/**
	 * True only on API 23 and later when the app config asks for storage access and either read or
	 * write storage is not granted.
	 */
	private boolean shouldAskPermission() {
		if (AppConfig.needStoragePermission && Build.VERSION.SDK_INT >= 23) {
			int permissionCheck = ContextCompat.checkSelfPermission(this,
					Manifest.permission.READ_EXTERNAL_STORAGE);
			int permissionCheck2 = ContextCompat.checkSelfPermission(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE);

			return permissionCheck != PackageManager.PERMISSION_GRANTED
					|| permissionCheck2 != PackageManager.PERMISSION_GRANTED;
		}
		return false;
	}

	/**
	 * With several sources, opens the one whose site has the lowest index in S.getTopSites(); if
	 * none is a top site, the merged book itself is opened.
	 */
	private void showBookChapters(WebBook book) {
		Integer minSite = null;
		if (book.sources.size() > 1)
			for (WebBook wb : book.sources) {

				int i = S.getTopSites().indexOf(wb.site);
				if (i != -1 && (minSite == null || minSite > i)) {
					minSite = i;
					S.curBook = wb;
				}
			}
		if (minSite == null)
			S.curBook = book;

		if (S.curBook != null) {
			Intent intent=new Intent(this, WebBookDetailAct.class);
			intent.putExtra("fromOuterApp", fromOuterApp);
			startActivityForResult(intent, 101);
		}
	}

	// returns true when the request was passed on and this activity finished
	private boolean handleOutsideLoading() {//处理外部请求
		String action = getIntent().getAction();
		String type = getIntent().getType();
	
		// Handles text shared from another app: a search token, a URL or free text.
		if ("android.intent.action.SEND".equals(action) && type != null) {
			if ("text/plain".equals(type)) {// 文本
				String fullText = getIntent().getStringExtra(Intent.EXTRA_TEXT);
				if (!FileUtils2.isEmpty(fullText)) {
					if (WB.isSearchToken(fullText)){//相关查询词分享
						fromOuterApp = true;
						searchToken=fullText;
						// A search token's keyword is the text between 《 and 》.
						int i1=fullText.indexOf("《")+1;
						int i2=fullText.indexOf("》");
						key=fullText.substring(i1, i2);
					}
					else if (AppConfig.isUrl(fullText)){//直接分享网址
						Intent intent = new Intent(this, ActivityMain.class);
						intent.setAction(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(fullText));
						
						startActivity(intent);
						finish();
						return true;
					}
					else {//说明：分享的文字直接当作查询词，有可能过长
						fromOuterApp = true;
						key = fullText.trim();
						// Free text is cut before the first "(" when there is text before it, e.g.
						// "Title (author)" becomes "Title"; keys shorter than 12 characters are
						// saved and longer ones truncated to 12.
						int i = key.indexOf("(");
						if (i > 0)key=key.substring(0, i).trim();
						
						if (key.length()<12)  DiscussHelper.saveBookKey(key);
						else key=key.substring(0, 12);
						
						AppConfig.log("from share key:" + key);
					}
				}
			}
		}
		// Text-selection requests (API 23 and later) are read only when no shared text has already
		// set the key.
		if (key==null && Build.VERSION.SDK_INT >= 23 && getIntent().getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT) != null) {
			CharSequence obj = getIntent().getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT);
			String txt=obj.toString();
			if (WB.isSearchToken(txt)){
				searchToken=txt;
				int i1=txt.indexOf("《")+1;
				int i2=txt.indexOf("》");
				key=txt.substring(i1, i2);
			}else key = txt.trim();
			fromOuterApp = true;
			DiscussHelper.saveBookKey(key);
		}
		return false;
	}

	private void showDownloadPage(WebBook book) {
		String title = book.site.siteType == 1 ? getString(R.string.xiazaishuji)
				: AppConfig.convertText("图书预览");
		BrowserAct.loadDownloadPage(this, book, title);

	}

	private void showProgressBar(boolean show) {
		progresBar.setVisibility(show ? View.VISIBLE : View.GONE);
		stopB.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/**
	 * Total ad rows for n books, one per nine books plus one for a remainder above 2; e.g. 20
	 * books gives 2 + 0 = 2.
	 */
	public int totalAdCount(int n) {
		return n / 9 + (n % 9 > 2 ? 1 : 0);
	}

	public int getViewType(int position) {
		int n = books.size();
		// Positions ending in 2 are ads whose type is 10 plus the block, e.g. 12 gives type 11;
		// positions at or past books plus ads are the footer (1); all others are books (0).
		return position % 10 == 2 ? position / 10 + 10 : position >= n + totalAdCount(n) ? 1 : 0;
	}

	private void updateSearchResult() {
		titleTv.setText(key + " (" + books.size() + ")");
		if (books.size() > 0) {
			hasFoot = false;
			// The footer shows while any site that produced results still has a next-page URL.
			for (BookSite site : resultSites)
				if (site.nextPageUrl != null)
					hasFoot = true; // 是否有下一页

			if (rv.getAdapter() == null)
				createAdapter();
			else
				rv.getAdapter().notifyDataSetChanged();
			showNoResultInfo(false);

		} else if (!stillWorking()) {
			showNoResultInfo(true);
		}
	}

	/**
	 * The adapter is made on the first non-empty result; the scroll listener loads the next pages
	 * when the footer becomes fully visible.
	 */
	private void createAdapter() {
        rv.addItemDecoration(new SpaceItemDecoration(AppConfig.dip2px(8)));

		rv.setAdapter(new BooksAdapter());
		rv.addOnScrollListener(new RecyclerView.OnScrollListener() {

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				firstVisibleItem = ((LinearLayoutManager) rv.getLayoutManager())
						.findFirstCompletelyVisibleItemPosition();
				if (!scrolled && firstVisibleItem > 0)
					scrolled = true;

				int lastVisibleItem = ((LinearLayoutManager) rv
						.getLayoutManager())
						.findLastCompletelyVisibleItemPosition();
				// Reaching the footer starts a load-more search, which only queues sites that
				// still have a next-page URL.
				if (hasFoot
						&& lastVisibleItem == rv.getAdapter().getItemCount() - 1) {
					if (S.sitesHaveNextPageUrl()) {
						showProgressBar(true);
						startSearch(true, getInitSource());
					}
				}

			}
		});
	}

	/**
	 * True while any HTTP task, any pooled WebView or the third-party search is still running; the
	 * UI uses it to choose between "searching" and "no result".
	 */
	private boolean stillWorking() {
		if (S.sitesWorking())
			return true;
		for (CacheWebView wb : cacheWebs) {
			if (wb.working)
				return true;

		}
		if (tsSearchWorking)
			return true;

		return false;
	}

	public ArrayList<BookSite> resultSites = new ArrayList<S.BookSite>();

	private void onFinishSearch(ArrayList<WebBook> bb) {
		// Accurate mode drops books whose name and author both lack the key.
		if (accurateSearch) {
			for (int i = bb.size() - 1; i >= 0; i--) {
				WebBook book = bb.get(i);
				if (!book.name.contains(key) && !book.author.contains(key))
					bb.remove(i);
			}
		}

		for (WebBook book : bb) {
			addBook(book);
		}
		// The UI is refreshed when books were added, or when this was the last source to finish,
		// so the no-result state can appear.
		if (bb.size() > 0 || !stillWorking())
			updateSearchResult();
	}

	/**
	 * Starts the next HTTP site; the end of the search is reached only when both queues are empty
	 * and nothing is still working.
	 */
	void continueSearch(boolean loadMore) {
		if (searchSites.size() > 0) {
			BookSite site = searchSites.get(0);
			searchSites.remove(0);
			doSearchTask(site, 0, loadMore);
		} else if (wbSites.size() == 0 && !stillWorking()) {
			clearCachedWebViews();
			if (books.size() == 0)
				showNoResultAlert();
			else if (AppConfig.searchTipCount < 1) {
				// The success dialog with the site ratio is shown only while searchTipCount is
				// below 1, so it appears once.
				AppConfig.searchTipCount++;
				String ss = FileUtils2.formatRatio(S.getSites().size(), S.getAllSites().size());
				new PopupMenuHelper.DialogBuilder(WebSearchAct.this).setTitle("恭喜！")
				.setMessage(Html.fromHtml(getString(R.string.soushugongli1)+ss+getString(R.string.soushugongli2)))
				.setPositiveButton("知道了", null)
				.setNeutralButton(getString(R.string.site_manage), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						startActivityForResult(
								new Intent(WebSearchAct.this, WebSitesAct.class), 100);
					}
				})
				.setCancelable(false)
				.show();
			}
		}

	}

	/**
	 * Same as continueSearch but for the WebView queue, with no success dialog.
	 */
	void continueWbSearch(boolean loadMore) {
		if (wbSites.size() > 0) {
			doSearchTask(wbSites.get(0), 0, loadMore);
			wbSites.remove(0);
		} else if (searchSites.size() == 0 && !stillWorking()) {
			clearCachedWebViews();
			if (books.size() == 0)
				showNoResultAlert();
		}
	}

	public ArrayList<BookSite> searchSites, wbSites;

	/**
	 * Builds the request for one site and runs it; the callbacks hand the result to the handler so
	 * parsing and merging happen on the main thread.
	 */
	private boolean doSearchTask(final BookSite site, long delay, final boolean loadMore) {
		String inputKey = encodeKey(site);
		// Load-more uses the stored next-page URL; a first search puts the site-encoded key into
		// every "%s" of the search URL.
		String url = loadMore ? site.nextPageUrl : site.searchUrl.replace("%s",inputKey) ;
		// A site with no URL is skipped and the HTTP queue moves on, so it uses no thread slot.
		if (FileUtils2.isEmpty(url)) {
			continueSearch(loadMore);
			return false;
		}

		String postParams = FileUtils2.isEmpty(site.postParams)?null:site.postParams.replace("%s", inputKey);
		site.currentKey = inputKey;
		site.working = true;
		// Cleared before loading, so only a next-page URL found during this load makes the footer
		// show again.
		site.nextPageUrl = null;
		Result result = new Result();
		result.callback = new Callback() {

			@Override
			public void onProgress(Result result, int percent, int max) {
			}

			@Override
			public void onFinish(Result result) {
				if (isFinishing())
					return;
				result.site = site;
				result.loadMore = loadMore;
				handler.sendMessage(handler.obtainMessage(0, result));
			}

			@Override
			public void onError(Result result, String msg) {
				if (isFinishing())
					return;
				result.site = site;
				result.loadMore = loadMore;
				handler.sendMessage(handler.obtainMessage(1, result));
			}

			@Override
			public void onCancel() {
				if (isFinishing())
					return;
				site.working = false;
				AppConfig.log("*canceled: " + site.name()+"/"+site.siteTag);
				continueSearch(loadMore);
			}
		};
		// Only JavaScript sites borrow a pooled WebView, marked working until their result
		// returns.
		CacheWebView cacheWB = site.javascriptSearch ? getCacheWeb() : null;
		if (cacheWB != null) {
			cacheWB.delayed=site.searchDelay;
			cacheWB.working=true;
		}
		DownloadTask.download(cacheWB,result, true, delay, url,postParams,site.searchAgent);

		return true;
	}

	private String encodeKey(final BookSite site) {
		return S.encode(key,site.keyEncode);
	}

	/**
	 * Reuses the first idle, live WebView in the pool, or creates one and adds it to the pool.
	 */
	private CacheWebView getCacheWeb() {
		CacheWebView cacheWB = null;
		for (CacheWebView w : cacheWebs) {
			if (w != null && !w.working && !w.destroyed) {
				cacheWB = w;
				break;
			}
		}
		if (cacheWB == null || cacheWB.destroyed) {
			cacheWB = DownloadTaskBrowser.createDownloadWebView();
			cacheWebs.add(cacheWB);
		}
		return cacheWB;
	}

	/**
	 * Runs when the search has ended; a pending forceStop is cleared and confirmed with a toast.
	 */
	private void clearCachedWebViews() {
		DownloadTaskBrowser.destroyWebViews(cacheWebs);
		cacheWebs.clear();
		showProgressBar(false);
		if (forceStop) {
			forceStop = false;
			FileUtils2.showToast(this, getString(R.string.yiguanbisousuo));
		}
	}

	private void showNoResultAlert() {
		showNoResultInfo(true);
		// n is the number of sites outside the selected set, offered as a reason to retry with
		// more sites.
		int n=S.getAllSites().size()-S.getSites().size();
		if (accurateSearch) {
			PopupMenuHelper.DialogBuilder builder=new PopupMenuHelper.DialogBuilder(this);
			builder.setMessage(getString(R.string.jingqueshibai1)
					+(n==0||moreSitesSearched?"?"
							:getString(R.string.jingqueshibai3)+n+getString(R.string.jingqueshibai4)+"?")+"\n")
			.setPositiveButton(R.string.chongshi , new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					resetSearch();
				}
			})
			.setNegativeButton(getString(R.string.mohusousuo), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					accurateSearch=false;
					resetSearch();
					
				}
			});
			
			builder.show();
			return;
		}
		
		// Without accurate mode a retry dialog appears only if there are unselected sites and
		// moreSitesSearched is false.
		if (n > 0 && !moreSitesSearched) {
			PopupMenuHelper.DialogBuilder builder=new PopupMenuHelper.DialogBuilder(this);
			builder.setMessage(getString(R.string.jingqueshibai2)+n+getString(R.string.jingqueshibai4)+"\n")
			.setPositiveButton(R.string.chongshi , new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					resetSearch();
				}
			})
			.setNegativeButton(R.string.cancel, null).show();
		}
	}

	/**
	 * Merges a book into books: a match on name, author and site type joins the existing entry's
	 * shared sources list; otherwise the book is inserted by how well it matches the key.
	 */
	private void addBook(final WebBook book) {
		boolean found = false;
		for (int i = 0; i < books.size(); i++) {
			WebBook book1 = books.get(i);
			// Books with the same name and author but different site types stay separate rows.
			if (!book.name.equals(book1.name)
					|| !book.author.equals(book1.author))
				continue;
			if (book.site.siteType != book1.site.siteType)
				continue;
			found = true;
			// A second hit from the same site is dropped, so a repeat page cannot count a site
			// twice.
			if (book.site == book1.site)
				break;
			
			// After this both entries share one sources list object, so later merges show up in
			// either.
			book1.sources.add(book);
			book.sources = book1.sources;
			// If the detail screen is showing this same sources list, it is refreshed (for
			// readable books) and the row keeps its current entry.
			if (S.curBook != null
					&& book.sources == S.curBook.sources
					&& WebBookDetailAct.selfPref != null&&!WebBookDetailAct.selfPref.isFinishing()) {
				if (book1.site.siteType==0) WebBookDetailAct.selfPref.setSourceList();
				break;
			}
			
			// An entry from a top site keeps its row.
			if (S.getTopSites().contains(book1.site))
				break; // take the detail from the book site
			boolean b1=!FileUtils2.isEmpty(book1.coverUrl) && !FileUtils2.isEmpty(book1.description);
			boolean b2=!FileUtils2.isEmpty(book.coverUrl) && !FileUtils2.isEmpty(book.description);
			// The new book takes over the row only if it has both a cover and a description and
			// the old one lacks one, or if both have them and the new site's important value is
			// higher.
			if (b1 || !b2)
				if (!b2
						|| (b2 && book.site.important <= book1.site.important))
					break;

			// add the more detailed
			int j = books.indexOf(book1);
			// Replaced in place, so the row keeps its rank in the list.
			books.remove(book1);
			books.add(j, book);
			break;
		}

		// A new book starts its own sources list with itself.
		if (!found) {
			book.sources.add(book);
			// Exact-name matches go after the leading run of exact matches, and partial matches
			// after the leading run of name or author matches; e.g. with [exact, partial, other],
			// a new partial match is inserted at index 2.
			if (book.name.contains(key) || book.author.contains(key)) {
				int n = 0;
				if (book.name.equals(key)) {
					for (int i = 0; i < books.size(); i++) {
						if (books.get(i).name.equals(key))
							n = i + 1;
						else
							break;
					}
				} else
					for (int i = 0; i < books.size(); i++) {
						if (books.get(i).name.contains(key)
								|| books.get(i).author.contains(key))
							n = i + 1;
						else
							break;
					}
				books.add(n, book);
				// original is extended only while a filter is active, so the full list stays
				// complete; the new book still appears in books even if it does not fit the
				// filter.
				if (original.size() > 0)
					original.add(book);
			} else {
				books.add(book);
				if (original.size() > 0)
					original.add(book);
			}
		}

	}

	/**
	 * Shows either the list or the status text: "no book" when show is true, "searching" while
	 * empty and still working; the progress bar hides when searching has ended.
	 */
	private void showNoResultInfo(boolean show) {
		rv.setVisibility(show || books.size() == 0 ? View.GONE : View.VISIBLE);
		if (booksLay != null) {
			resultTv.setVisibility(show || (books.size() == 0 && stillWorking()) ? View.VISIBLE
					: View.GONE);
			resultTv.setText(show ? R.string.no_book_found
					: R.string.in_book_searching);
			booksLay.findViewById(R.id.animate_lay).setVisibility(
					(show || books.size() != 0) ? View.GONE : View.VISIBLE);
		}
		if (show || !stillWorking())
			showProgressBar(false);
		// The type filter button appears only when results span at least two of the three site
		// types.
		boolean hasNovel = false,hasDownload=false,hasPreview=false;
		for (WebBook book : original.size() > books.size() ? original : books) {
			if (book.site.siteType==0)hasNovel=true;
			else if (book.site.siteType==1)hasDownload=true;
			else if (book.site.siteType==2)hasPreview=true;
		}
		int n=hasNovel?1:0;
		n=n+(hasDownload?1:0);
		n=n+(hasPreview?1:0);
		filterB.setVisibility(n>1?View.VISIBLE:View.GONE);
	}
	
	private void stopTsSearch() {
		tsSearchWorking = false;
		TS.stopSearch();
	}

	int tsSelectType,tsSelectCount;
	/**
	 * Recounts the sources when the count is zero or was taken for another selectType; with no
	 * sources it returns false and the caller falls back to site queues.
	 */
	private boolean searchTsSites() {
		if (tsSelectCount==0||tsSelectType!=selectType) {
			tsSelectCount = getTsSourceCount();// 重新计数
		}
		
		if (tsSelectCount==0) return false;
		showProgressBar(true);
		tsSearchWorking = true;
		// selectType 2 asks the third-party search for download sources only.
		boolean filter = selectType == 2;
		TS.searchBook(key, filter, new TS.OnSearchResult() {
			public void result(String errorMessage, ArrayList<Book> result, boolean finished) {
				if (isFinishing())return;
				AppConfig.log("*searchBookEnd", errorMessage, result.size(), finished);
				if (errorMessage != null) {
					FileUtils2.showToast(WebSearchAct.this, errorMessage);
					return;
				}
				ArrayList<WebBook> wbs = new ArrayList<>();
				for (Book b : result) {
					WebBook wb = new WebBook();
					wb.name = b.name;
					wb.author = b.author;
					wb.description = b.description;
					wb.url = b.url;
					wb.coverUrl = b.cover;
					wb.site = S.tsBook2Site(b,true);
					wb.tsBook = b;
					wb.tag = b.tag;
					if (!S.bookInBlockList(b.name)) wbs.add(wb);
				}
				// The callback can fire several times, and tsSearchWorking stays true until a
				// batch arrives with finished set.
				tsSearchWorking = !finished;
				onFinishSearch(wbs);
			}
		});
		return true;
	}

	/**
	 * With loadMore false, starts a new search; with loadMore true, queues only sites that still
	 * have a next page and keeps resultSites.
	 */
	private void startSearch(boolean loadMore, ArrayList<BookSite> sites) {
		if (tsSearchWorking)
			stopTsSearch();
		// When the signature check is enabled and has failed, no search starts and only a toast is
		// shown.
		if (AppConfig.isSignatureCheckEnabled() && DensityUtil.signatureFailed) {
			FileUtils2.showToastDuration(this, AppConfig.convertText("书源加载失败, 请到官网或各大应用市场重新下载最新版本."),1);
			return;
		}

		boolean searchTs = false;
		// A new search, or a third-party-only search (sites null), resets site states and stops
		// old tasks; the third-party search runs for types 0, 2 and 4.
		if (!loadMore || sites == null) {
			S.resetSiteStates();
			DownloadTaskAsync.stopAllTasks("WebSearch start search");
			rv.setVisibility(View.GONE);
			if (selectType == 0 || selectType == 2 || sites == null)
				searchTs = searchTsSites();
		}
		if (resultSites == null || !loadMore)
			resultSites = new ArrayList<BookSite>();
		if (searchSites == null || !loadMore)
			searchSites = new ArrayList<BookSite>();
		if (wbSites == null || !loadMore)
			wbSites = new ArrayList<BookSite>();
		// Sites are skipped when not ok, when their search URL lacks "http", or, for load-more,
		// when they have no next page.
		if (sites!=null){
			for (BookSite site : sites) {
				if (!site.ok() || !site.searchUrl.contains("http")
						|| (loadMore && site.nextPageUrl == null))
					continue;
				if (!site.javascriptSearch)
					searchSites.add(site);
				else
					wbSites.add(site);
			}
		}

		// Nothing at all to search means no sites are selected, so the dialog points to site
		// management.
		if (!searchTs && searchSites.size() == 0 && wbSites.size() == 0) {
			showNoResultInfo(true);
			new PopupMenuHelper.DialogBuilder(this)
			.setTitle("已选书源为空")
			.setMessage("请先在书源管理里选择需要的书源")
			.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
							startActivityForResult(new Intent(WebSearchAct.this,
									WebSitesAct.class), 100);
						}
					})
					.setNegativeButton(android.R.string.cancel, null)
					.setCancelable(false).show();
			return;
		}
		if (searchSites.size()>0||wbSites.size()>0){
			S.sortSites(searchSites);
			S.sortSites(wbSites);
			showNoResultInfo(false);
			showProgressBar(true);
			forceStop = false;
		}

		// Starts up to maxThread HTTP tasks with start delays growing in steps of about 100 ms;
		// e.g. maxThread 6 and 10 sites start 6 tasks and leave 4 queued for continueSearch.
		for (int i = 0; i < maxThread; i++) {
			if (searchSites.size() > 0) {
				BookSite site = searchSites.get(0);
				searchSites.remove(0);
				doSearchTask(site, FileUtils2.adjustDelay(i * 100), loadMore);
			}
		}
		// WebView tasks start with no delay and are also capped at maxThread; each one that
		// finishes starts the next site in wbSites.
		for (int i = 0; i < maxThread; i++) {
			if (wbSites.size() > 0) {
				BookSite site = wbSites.get(0);
				wbSites.remove(0);
				doSearchTask(site, 0, loadMore);
			}
		}
	}

	long headClickTime;

}
