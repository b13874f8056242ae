/*
 * Hosts an in-app WebView page and drives book downloads from it. Callers go through
 * loadDownloadPage, which may first show an ad warning for the site, then starts this activity
 * with url, bookName, coverUrl, siteTag and title extras. onCreate either renders local or passed
 * HTML or hands the URL to loadWebUrl. When the page starts a download, downloadBook probes the
 * URL on a worker thread for redirect and filename headers and stores them in static fields, then
 * messages the handler, which calls downloadBook2 to show a name dialog and start the download.
 * Those static fields link the two steps, so downloadBook must always run first.
 */
package com.dalvorio.WB;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dalvorio.components.PopupMenuHelper;
import com.dalvorio.seekbooks.AccountPayManager;
import com.dalvorio.seekbooks.ActivityMain;
import com.dalvorio.seekbooks.wwutil.StoreWebView;
import com.dalvorio.wwtools.config.ThirdConfig;
import com.jude.swipbackhelper.SwipeBackHelper;
import com.brirator.aaa.AppConfig;
import com.brirator.aaa.FileUtils2;
import com.xueyue.shuban.R;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BrowserAct extends SwipeBaseHeaderActivity implements View.OnClickListener {
    /**
     * Set in onCreate, so it points at the most recently created instance only.
     */
    public static BrowserAct selfPref;
    /**
     * Download state written by downloadBook and read later by downloadBook2 and saveThumbnail;
     * being static, a second download started before the first dialog appears overwrites it.
     */
    public static String downloadUrl, downloadFilename, sourceName, coverUrl;
    public static Activity sourceAct;
    public static View progressView;
    ViewGroup base;
    StoreWebView web;
    TextView titleTv, modeTv;

    /**
     * allowCache and noAds come from intent extras; firstZhihuUriDisabled flips once, in
     * shouldOverrideUrlLoading, and never resets for this instance.
     */
    boolean allowCache, firstZhihuUriDisabled, noAds;


    /**
     * Bound to the main looper so the dialog built in downloadBook2 runs on the UI thread even
     * though the message is sent from downloadBook's worker thread.
     */
    public Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            // Drops messages that arrive after finish() so no dialog is shown on a closing
            // activity.
            if (isFinishing()) return;

            if (msg.what == 1012)
                ActivityMain.showDownloadResult(BrowserAct.this, msg.obj);
            // downloadBook's worker sends this code after every probe, whether it succeeded or
            // threw.
            if (msg.what == 10171) {
                if (progressView != null) progressView.setVisibility(View.VISIBLE);
                downloadBook2();
            }
            if (msg.what == 45003) {
                // arg1 and arg2 are forwarded unchanged.
                AccountPayManager.grantAdFreeByPay(BrowserAct.this, msg.arg1, msg.arg2);
            }
        }
    };

    /**
     * Records the request in the static fields, shows the progress view, then probes the URL off
     * the main thread; the result reaches downloadBook2 only through the passed handler, which
     * must handle the same message code.
     */
    public static void downloadBook(Activity act, final Handler handler, View v, final String url,
                                    String bookName, String coverUrl) {
        downloadUrl = url;
        downloadFilename = null;
        sourceName = bookName;
        BrowserAct.coverUrl = coverUrl;
        sourceAct = act;
        progressView = v;
        if (progressView != null) progressView.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    URL remote_url = new URL(url);
                    // openConnection does not send the request; getHeaderFields below does, so the
                    // cookie has to be attached before that call.
                    URLConnection remote_conn = remote_url.openConnection();
                    String cookie = CookieManager.getInstance().getCookie(url);
                    // Only whether a cookie exists is logged, never its value.
                    AppConfig.log("cookie1: " + (FileUtils2.isEmpty(cookie) ? "none" : "present"));
                    if (!FileUtils2.isEmpty(cookie))
                        remote_conn.setRequestProperty("Cookie", cookie);

                    String realUrl = null, disposition = null;
                    // Every header is scanned, not just Content-Disposition; for HTTP the status
                    // line appears with a null key, hence the null check on the Location test.
                    Iterator<Map.Entry<String, List<String>>> itera = remote_conn.getHeaderFields().entrySet().iterator();
                    while (itera.hasNext()) {
                        Map.Entry<String, List<String>> entry = itera.next();
                        AppConfig.log("header:" + entry.getKey() + " "
                                + ("Set-Cookie".equalsIgnoreCase(entry.getKey()) ? "***" : entry.getValue()));
                        // The value is the List's toString, e.g. "[attachment;
                        // filename=\"a.txt\"]", which is why brackets are stripped below.
                        String headerValue = String.valueOf(entry.getValue());
                        // Any header whose text contains "filename" is parsed, and a later match
                        // overwrites an earlier one.
                        if (headerValue.contains("filename")) {
                            String fileName = disposition;
                            if (headerValue.contains("filename=")) {
                                // Trace: "[attachment; filename=\"book.txt\"]" gives
                                // "\"book.txt\"]", the leading quote is removed, then the trailing
                                // "]" and quote, leaving book.txt.
                                fileName = headerValue.substring(headerValue.indexOf("filename=") + "filename=".length()).trim();
                            } else if (headerValue.contains("*=UTF-8''")) {
                                // URLDecoder also turns '+' into a space.
                                String dName = headerValue.substring(headerValue.indexOf("''") + 2);
                                fileName = URLDecoder.decode(dName, "UTF-8");
                            }
                            // Null only when neither form matched and no earlier header set
                            // disposition.
                            if (fileName != null) {
                                if (fileName.startsWith("\""))
                                    fileName = fileName.substring(1, fileName.length());
                                // Cuts trailing parameters after the closing quote, e.g. "a.txt\";
                                // size=1" becomes a.txt.
                                if (fileName.indexOf("\";") > 0)
                                    fileName = fileName.substring(0, fileName.indexOf("\";"));

                                // Loops so stacked endings such as "\"]" are all removed; the
                                // result can become empty, which the isEmpty check after the loop
                                // ignores.
                                while (fileName.endsWith(";") || fileName.endsWith("\"") || fileName.endsWith("]"))
                                    fileName = fileName.substring(0, fileName.length() - 1);
                            }
                            disposition = fileName;
                        }
                        // redirect target
                        if (entry.getKey() != null && entry.getKey().equals("Location")) {
                            headerValue = headerValue.trim();
                            while (headerValue.startsWith("["))
                                headerValue = headerValue.substring(1);
                            while (headerValue.endsWith("]"))
                                headerValue = headerValue.substring(0, headerValue.length() - 1);
                            realUrl = headerValue.trim();
                        }
                    }
                    // Only non-empty findings replace the values set at the start, so on failure
                    // the original URL and a null filename remain.
                    if (!FileUtils2.isEmpty(realUrl)) downloadUrl = realUrl;
                    if (!FileUtils2.isEmpty(disposition)) downloadFilename = disposition;
                } catch (Exception e) {
                    // The error is only logged; control still falls through to the message below,
                    // so the dialog appears with the unprobed URL.
                    AppConfig.error(e);
                }
                handler.sendEmptyMessage(10171);
            }
        }).start();
    }

    /**
     * Second half of the download: picks a default name, offers the header filename as an
     * alternative, and starts the download on confirm, using the static fields set by
     * downloadBook.
     */
    public static void downloadBook2() {
        // The starting activity may have closed while the probe ran.
        if (FileUtils2.isActivityClosed(sourceAct))
            return;

        String filename = downloadUrl.toLowerCase();
        if (filename.indexOf("?") != -1 && !filename.contains("/?"))
            filename = downloadUrl.substring(0, filename.indexOf("?"));
        String fileUrl = downloadUrl;
        String name = Uri.decode(downloadUrl.substring(filename.lastIndexOf("/") + 1, filename.length()));

        // Name priority: caller's bookName, then header filename, then base name of the last URL
        // segment, and finally the whole URL made into a valid filename.
        String bookName = sourceName;
        if (bookName == null && downloadFilename != null) bookName = downloadFilename;
        if (FileUtils2.isEmpty(bookName)) bookName = FileUtils2.getBaseName(name);
        if (FileUtils2.isEmpty(bookName))
            bookName = FileUtils2.toValidFilename(fileUrl);
        else if (AppConfig.isSupportedBook(fileUrl) || fileUrl.endsWith(".apk")) {
            bookName += FileUtils2.getExtension(fileUrl);
        } else if (AppConfig.isSupportedBook(filename) || filename.endsWith(".apk")) {
            bookName += FileUtils2.getExtension(filename);
        }

        // A header filename that is a book name supplies the extension, replacing whatever
        // bookName had.
        if (downloadFilename != null) {
            downloadFilename = Uri.decode(downloadFilename);
            if (AppConfig.isBookFilename(downloadFilename))
                bookName = FileUtils2.getBaseName(bookName) + FileUtils2.getExtension(downloadFilename);
        } else {// try use filename
            // With no header name, the last URL segment becomes the alternative if it is a valid
            // filename.
            if (AppConfig.isValidFilename(name)) downloadFilename = name;
        }
        // Identical alternatives collapse so the dialog shows a single field.
        if (downloadFilename != null && downloadFilename.equals(bookName))
            downloadFilename = null;

        View v = LayoutInflater.from(sourceAct).inflate(R.layout.download_name, null);
        ((TextView) v.findViewById(R.id.url)).setText(downloadUrl);
        final TextView name1 = (TextView) v.findViewById(R.id.name1);
        final EditText name2 = (EditText) v.findViewById(R.id.name2);
        final RadioButton rb1 = (RadioButton) v.findViewById(R.id.rb1);
        final RadioButton rb2 = (RadioButton) v.findViewById(R.id.rb2);
        name2.setText(bookName);
        // With no alternative, the read-only row and its radio button are hidden.
        if (FileUtils2.isEmpty(downloadFilename)) {
            v.findViewById(R.id.name1Lay).setVisibility(View.GONE);
            rb2.setVisibility(View.GONE);
        } else {
            name1.setText(downloadFilename);
            // Each click swaps which of the two buttons is checked, so exactly one stays checked.
            rb1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rb1.setChecked(rb2.isChecked());
                    rb2.setChecked(!rb2.isChecked());
                }

            });
            rb2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rb2.setChecked(rb1.isChecked());
                    rb1.setChecked(!rb1.isChecked());
                }

            });
        }

        new PopupMenuHelper.DialogBuilder(sourceAct)
                .setCustomView(v)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // rb2 selects the editable name in name2; otherwise the header or URL name
                        // in name1 is used.
                        String bookName = rb2.isChecked() ? name2.getText().toString() : name1.getText().toString();
                        // Sanitized once so the thumbnail and the download use the same name.
                        bookName = FileUtils2.toValidFilename(bookName);
                        String thumbFile = saveThumbnail(bookName);
                        AppConfig.startDownload(sourceAct, downloadUrl, bookName, thumbFile);
                        FileUtils2.showToast(sourceAct, AppConfig.convertText("下载中, 请稍等..."), 1);
                        // showAD is dispatched on the source activity's actual type.
                        if (sourceAct instanceof ActivityMain)
                            ((ActivityMain) sourceAct).showAD();
                        if (sourceAct instanceof BrowserAct)
                            ((BrowserAct) sourceAct).showAD();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Display name appends the author when present, e.g. name "A" and author "B" give "A - B".
     */
    static public void loadDownloadPage(Context sourceAct, S.WebBook b, String title) {
        String name = b.name + (FileUtils2.isEmpty(b.author) ? "" : " - " + b.author);
        loadDownloadPage(sourceAct, b.site, b.url, b.coverUrl, name, title);
    }

    /**
     * Builds the header and WebView, then picks a content source from the extras.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_act2);
        // The header progress view also serves as a stop button, wired through onClick.
        selfPref = this;

        SwipeBackHelper.getCurrentPage(this).setSwipeEdge(AppConfig.dip2px(20));

        findViewById(R.id.head_back).setOnClickListener(this);
        findViewById(R.id.head_progress).setOnClickListener(this);
        findViewById(R.id.head_progress).setVisibility(View.GONE);
        findViewById(R.id.head_button1).setVisibility(View.GONE);
        findViewById(R.id.head_menu).setVisibility(View.GONE);
        findViewById(R.id.base).setBackgroundColor(AppConfig.getBackgroundColor());
        titleTv = (TextView) findViewById(R.id.head_title);

        base = (ViewGroup) findViewById(R.id.base);
        web = new StoreWebView(this, new MyViewClient(), null, handler);
        base.addView(web, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        titleTv.setText(AppConfig.getDefaultTitle());

        // Extras are checked in order: local file, then html string, then url; getExtras is used
        // as if always present.
        String filename = getIntent().getExtras().getString("filename");
        if (filename != null) { //load in Browser with html
            // Reads filename plus ".htm" and converts its text before display.
            String html = AppConfig.convertText(AppConfig.readTextFile(filename + ".htm"));
            web.loadDataWithBaseURL("", html, "text/html", "UTF-8", null);
        } else {
            String html = getIntent().getExtras().getString("html");
            if (html != null) {
                web.loadDataWithBaseURL("", html, "text/html", "UTF-8", null);
            } else {
                // These extras also fill the static sourceName and coverUrl that the download path
                // reads.
                sourceName = getIntent().getExtras().getString("bookName");
                coverUrl = getIntent().getExtras().getString("coverUrl");
                allowCache = getIntent().getExtras().getBoolean("allowCache");
                noAds = getIntent().getExtras().getBoolean("noAds");
                String title = getIntent().getExtras().getString("title");
                if (title != null) titleTv.setText(title);
                final String url = getIntent().getExtras().getString("url");
                String siteTag = getIntent().getExtras().getString("siteTag");
                // Nothing loads when the url extra is absent.
                if (url != null) loadWebUrl(url, siteTag, sourceName != null);
            }
        }
    }

    /**
     * Shows a warning only for sites flagged with ads that the user has not silenced; otherwise
     * opens the page at once.
     */
    public static void loadDownloadPage(final Context sourceAct, final S.BookSite site, final String url, final String coverUrl, final String bookName, final String title) {
        boolean showAdAlert = site != null && site.hasAd && !S.ignoreAdTip(site.siteTag);
        if (!showAdAlert) {
            String siteTag = null;
            if (site != null) siteTag = site.siteTag;
            loadDownloadPageFinal(sourceAct, siteTag, url, coverUrl, bookName, title);
        } else {
            ScrollView sv = (ScrollView) LayoutInflater.from(sourceAct).inflate(R.layout.do_event_confirm, null);
            TextView message = (TextView) sv.findViewById(R.id.ofTextView);
            final CheckBox cb = (CheckBox) sv.findViewById(R.id.ofNeverAskAgain);
            message.setText(AppConfig.convertText("该书源网页可能含有不当广告, 广告并非来自书伴, 书伴亦无法预知广告内容, 请谨慎点击.\n\n" +
                    "请确认是否仍要打开该网页?"));
            cb.setChecked(false);
            cb.setText(AppConfig.convertText("不再对这个网站提出警示"));
            new PopupMenuHelper.DialogBuilder(sourceAct)
                    .setTitle("广告提示(" + site.name() + ")")
                    .setCustomView(sv)
                    .setPositiveButton(AppConfig.convertText("用浏览器打开"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // The never-ask checkbox is honoured on both buttons, so cancelling
                            // still silences future warnings.
                            if (cb.isChecked())
                                S.addToIgnoreAdTipSites(site.siteTag);

                            loadDownloadPageFinal(sourceAct, site.siteTag, url, coverUrl, bookName, title);
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            if (cb.isChecked())
                                S.addToIgnoreAdTipSites(site.siteTag);
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
    }

    /**
     * coverUrl and siteTag are added only when present; onCreate then reads missing extras as
     * null.
     */
    private static void loadDownloadPageFinal(Context sourceAct, String siteTag, String finalUrl, String coverUrl, String bookName, String title) {
        Intent intent = new Intent(sourceAct, BrowserAct.class);
        intent.putExtra("url", finalUrl);
        if (!FileUtils2.isEmpty(coverUrl))
            intent.putExtra("coverUrl", coverUrl);
        intent.putExtra("bookName", bookName);
        if (siteTag != null)
            intent.putExtra("siteTag", siteTag);
        intent.putExtra("title", title);
        sourceAct.startActivity(intent);
    }

    /**
     * Configures the WebView for a remote page, wires downloads and the header menu, then loads
     * finalUrl.
     */
    private void loadWebUrl(final String finalUrl, String siteTag, boolean download) {
        if (siteTag != null) {
            S.BookSite site = S.getSite(siteTag, true);
            // The site's user agent applies until a mode switch or menu choice replaces it.
            if (site != null) web.getSettings().setUserAgentString(site.userAgent);
        }

        if (!allowCache)
            web.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        web.setWebChromeClient(new S.NormalChromeClient());

        // Page downloads take the probe-and-dialog path with this activity as source and
        // head_progress as the spinner.
        web.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype, long contentLength) {
                AppConfig.log("*onDownloadStart : " + url);
                BrowserAct.this.downloadBook(BrowserAct.this, handler, findViewById(R.id.head_progress), url, sourceName, coverUrl);
            }
        });

        findViewById(R.id.head_menu).setVisibility(View.VISIBLE);
        findViewById(R.id.head_menu).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // When the mode button exists, the desktop and mobile options are left out of the
                // menu because that button covers them.
                String[] items = modeTv != null ?
                        new String[]{"浏览器打开"} :
                        new String[]{"浏览器打开", "强制电脑模式", "强制手机模式"};

                PopupMenuHelper pm = new PopupMenuHelper(BrowserAct.this, v, items, new PopupMenuHelper.OnItemClickCallback() {
                    @Override
                    public void onClick(int position) {
                        if (position == 0) {
                            FileUtils2.openInBrowser(BrowserAct.this, finalUrl);
                        } else if (position == 1) {
                            web.getSettings().setUserAgentString("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/85.0.4183.83 Safari/537.36");
                            web.loadUrl(finalUrl);
                        } else if (position == 2) {
                            // Null restores the WebView's default user agent.
                            web.getSettings().setUserAgentString(null);
                            web.loadUrl(finalUrl);
                        }
                    }
                });
                pm.showAsDropDown(AppConfig.dip2px(40), -AppConfig.dip2px(40));
            }

        });

        Bundle bundle = getIntent().getExtras();
        boolean shuping = bundle.getBoolean("shuping");
        // The shuping extra enables the desktop/mobile toggle button.
        if (shuping) {
            modeTv = (TextView) findViewById(R.id.head_button1);
            modeTv.setVisibility(View.VISIBLE);
            modeTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // webMode is a global flipped between 0 and 1, so the choice carries over to
                    // other instances.
                    AppConfig.webMode = AppConfig.webMode == 0 ? 1 : 0;
                    setModeTvText(finalUrl);
                    web.loadUrl(finalUrl);
                }
            });
            // Applies the user agent before the first load below.
            setModeTvText(finalUrl);
        }

        web.loadUrl(finalUrl);
    }

    /**
     * Sets the user agent as well as the label, so it must run before loadUrl to take effect.
     */
    private void setModeTvText(String url) {
        if (AppConfig.webMode == 1) {
            web.getSettings().setUserAgentString("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/85.0.4183.83 Safari/537.36");
            modeTv.setText("切换到手机模式");
        } else {
            // In mobile mode, URLs containing that site's host but not "/p/" get the agent
            // "Android"; others get the default.
            String ua = (url.contains("zhihu.com") && !url.contains("/p/")) ? "Android" : null;
            web.getSettings().setUserAgentString(ua);
            modeTv.setText("切换到电脑模式");
        }
    }

    private void showAD() {
        if (!AppConfig.adsEnabled()) return;

        if (AppConfig.adFlag || AppConfig.adCount >= 1) return;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On return, the page gets its login token, the account is reloaded, and when it loads the
        // cached avatar file is deleted and the store refreshed.
        if (requestCode == 45001) {//login
            web.returnLoginToken();
            AccountPayManager.initAccount(false);
            if (AccountPayManager.isAccountLoaded()) {
                FileUtils2.deleteFile(AccountPayManager.getAvatarPath());
                ActivityMain.refreshStoreIfShown();
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.head_back) {
            finish();
        }
        // Tapping the progress view hides it and stops the page load.
        if (v.getId() == R.id.head_progress) {
            v.setVisibility(View.GONE);
            if (web != null) web.stopLoading();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back walks the WebView history first; the activity handles it only when there is none.
        if (keyCode == KeyEvent.KEYCODE_BACK && web.canGoBack()) {
            web.goBack();
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * Returns the thumbnail path at once while the image is saved on a thread, so the file may not
     * exist yet when the download starts. Returns null with no cover, and the cover itself when it
     * is already a local file.
     */
    public static String saveThumbnail(final String bookName) {
        if (FileUtils2.isEmpty(coverUrl)) return null;
        if (FileUtils2.fileExists(coverUrl)) return coverUrl;
        String p = AppConfig.thumbnailPath + "/" + bookName + ".png";
        // An existing file is reused, so another download with the same name keeps the old image.
        if (!FileUtils2.fileExists(p))
            new Thread() {
                @Override
                public void run() {
                    try {
                        Drawable d = FileUtils2.loadDrawable(coverUrl);
                        if (d != null) FileUtils2.saveDrawable(d, p);
                    } catch (Exception e) {
                        AppConfig.error(e);
                    }
                }
            }.start();
        return p;
    }

    /**
     * Shows the progress view while a page loads and decides which navigations stay in this
     * WebView.
     */
    class MyViewClient extends StoreWebView.StoreWebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            AppConfig.log("@onPageFinished : " + url);
            findViewById(R.id.head_progress).setVisibility(View.GONE);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            AppConfig.log("@onPageStarted : " + url);
            findViewById(R.id.head_progress).setVisibility(View.VISIBLE);
        }


        @Override
        public boolean shouldOverrideUrlLoading(WebView view, final String url) {
            AppConfig.log("@url : " + url);

            //zhihu: 第一个zhihu: uri无需认为是跳转, 第二个才当作跳转
            if (url.startsWith("zhihu:") && !firstZhihuUriDisabled) {
                firstZhihuUriDisabled = true;
                return true;
            }

            // URLs that S.openAppInWebView handles are consumed here.
            if (S.openAppInWebView(BrowserAct.this, url, true)) return true;

            // Those URLs are left to the parent client's handling.
            if (ThirdConfig.isYueWenUrl(url))
                return super.shouldOverrideUrlLoading(view, url);

            // Everything else loads in this WebView rather than an external app.
            view.loadUrl(url);
            return true;
        }

    }
}
