/*
 * Shows a full-screen dialog whose WebView opens a search page for a keyword, so the user can pick
 * a cover or background image by long-pressing it, or download a font file, either direct or
 * packed in a zip or rar archive. The constructor inflates the layout; onCreate sizes the window
 * and calls initViews, which wires the buttons and WebView callbacks and loads the first search
 * page. A font download runs on a worker thread and reports to a main-looper Handler with message
 * 0 (error), 1 (progress) or 2 (done); on done the handler installs the font and sets fontPath.
 * The OK button passes fontPath, or the shown image (optionally shrunk), to the ImageFileListener
 * and closes the dialog.
 */
package com.dalvorio.seekbooks;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.format.Formatter;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvorio.WB.S;
import com.dalvorio.components.ArchiveReader;
import com.dalvorio.components.ImageCodec;
import com.brirator.aaa.AppConfig;
import com.brirator.aaa.FileUtils2;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CoverDownloadDialog extends Dialog implements View.OnClickListener{
    ImageFileListener listener;
    String outputName;//输出
    /**
     * A value of 3 only changes the title; every value other than 2 takes the image path, and only
     * 0 gets the cover suffix added to short keywords.
     */
    int downloadType;//0是cover, 1是bg, 2是字体
    String searchKeyword;
    String title;
    View dialogView;
    Context context;
    TextView titleView;
    View exitButton, okButton, cancelButton;
    TextView tipView;
    ImageView imageView, googleView, bingView, yahooView,baiduView;
    WebView webView;
    boolean resizeImage; //是否把图片缩小成结实大小
    /**
     * fileName is written by the download worker and read by the progress handler; fontPath holds
     * the last font that installed without error and is what OK returns in font mode.
     */
    String fileName, fontPath;
    String pageUrl, userAgent;
    String bingImageUrl="http://www.bing.com/images/search?q=";
    String sogouImageUrl="http://pic.sogou.com/pics?ie=utf8&query=";
    String soImageUrl="https://m.image.so.com/i?src=imageonebox&q=";
    String baiduImageUrl="https://image.baidu.com/search/wiseindex?tn=";
    String bingSearchUrl="http://www.bing.com/search?q=";
    String sogouSearchUrl="http://www.sogou.com/web?ie=utf8&query=";
    String mseSearchUrl="http://h5.mse.360.cn";
    String baiduSearchUrl="https://m.baidu.com/sf/vsearch?pd=";
    /**
     * downloading rejects a second startDownload while a transfer runs. cancelled starts true, so
     * a completion message is ignored unless a worker has reset it; the progress dialog's Cancel
     * button sets it again to stop the worker loop.
     */
    boolean downloading, cancelled=true;
    CoverDownloadDialog self = this;

    public CoverDownloadDialog(Context context, ImageFileListener listener, String outputName, String searchKeyword, int downloadType, boolean resizeImage) {
        super(context, R.style.dialog_fullscreen);
        this.listener = listener;
        this.outputName = outputName;//search result image will be saved to this file name, only for image
        this.downloadType = downloadType;
        this.searchKeyword= searchKeyword;
        this.resizeImage = resizeImage;

        // Type 1 uses the background string, 2 a fixed font title, 3 the add-to-desktop string,
        // and any other value the default cover title.
        title= downloadType==1? getContext().getString(R.string.background_image): downloadType==2? "下载字体": downloadType==3?getContext().getString(R.string.add_to_desktop):getDefaultTitle();

        // For font downloads the query gets a ttf suffix, e.g. "Roboto" becomes "Roboto ttf".
        if (downloadType==2) {
            this.searchKeyword = this.searchKeyword+" ttf";
        }

        // The content view is set here, so initViews, called later from onCreate, can find every
        // view inside dialogView.
        LayoutInflater inflater = LayoutInflater.from(this.context = getContext());
        dialogView = inflater.inflate(R.layout.download_cover, null);
        this.setContentView(dialogView);
    }

    /**
     * Copies the downloaded file to a fixed path on external storage. It is called after an
     * archive is extracted, on cancellation and when an install fails.
     */
    private void backupFailedFont(){
        FileUtils2.copyFile(fileName, "/sdcard/errttf", true);
    }

    private void startDownload(final String url){
        // A second font link clicked during a transfer is dropped.
        if (downloading) return;

        // WebView state is read here on the UI thread. The worker replays it as Referer and
        // User-Agent, and sends only the cookies that belong to the host being requested.
        pageUrl = webView.getUrl();
        userAgent = webView.getSettings().getUserAgentString();

        // The dialog can't be dismissed with Back; only its Cancel button stops the transfer, and
        // it does so by setting the cancelled flag that the worker checks between chunks.
        final ProgressDialog progress = new ProgressDialog(getContext());
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setButton(getContext().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancelled =true;
            }
        });
        progress.setTitle(context.getString(R.string.download));
        progress.setCancelable(false);
        progress.show();

        // Runs on the main thread. Message 0 carries an error string in obj, 1 carries bytes read
        // in arg1 and the content length or -1 in arg2, and 2 reports that the whole stream was
        // written.
        final Handler progressHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what==0) {
                    downloading=false;
                    if (progress!=null) progress.cancel();
                    FileUtils2.showAlert(getContext(), context.getString(R.string.error), (String)msg.obj);
                }
                if (msg.what==1) {
                    if (progress!=null) {
                        // When the length is unknown, the bar's maximum is taken from the bytes
                        // read so far; e.g. arg1=16384 gives a max of 16383.
                        int maxSize = msg.arg2==-1? msg.arg1-1: msg.arg2; //content length unknown
                        progress.setTitle(context.getString(R.string.download)+" "+FileUtils2.getFileName(fileName)+" "+ Formatter.formatFileSize(context,maxSize));
                        progress.setMax(maxSize);
                        progress.setProgress(msg.arg1);
                    }
                }
                if (msg.what==2) {
                    // A finished download that arrives after Cancel was pressed is ignored.
                    if (!cancelled) {
                        downloading=false;
                        // The previous font is kept so that a failed install can restore it at the
                        // end.
                        String oldFontPath = fontPath, err=null;
                        fontPath = null;

                        // Archives are unpacked by extractFont, which sets fontPath itself; a
                        // plain font file is copied instead.
                        if (fileName.endsWith(".zip") || fileName.endsWith(".rar")) {
                            err = extractFont();
                            backupFailedFont();
                        } else {
                            String fn = FileUtils2.getFileName(fileName);
                            if (isFontFile(fn)) {
                                // The fonts folder is tried first and the fallback folder only
                                // when that copy fails; fontPath stays null if both fail.
                                if (FileUtils2.copyFile(fileName,AppConfig.fontsFolder+"/"+fn,true))
                                    fontPath = AppConfig.fontsFolder+"/"+fn;
                                else if (FileUtils2.copyFile(fileName,AppConfig.getFallbackFontsFolder()+"/"+fn,true))
                                    fontPath = AppConfig.getFallbackFontsFolder()+"/"+fn;
                            }
                        }

                        // Each candidate is checked: a missing file clears fontPath, and an empty
                        // file is deleted and cleared. A non-empty file is loaded as a Typeface
                        // and previewed on tipView; if loading throws, the exception text becomes
                        // the error.
                        if (fontPath!=null) {
                            File file = new File(fontPath);
                            if (!file.isFile()) fontPath = null;
                            else if (file.length()>0) {
                                try {
                                    tipView.getPaint().setTypeface(Typeface.createFromFile(fontPath));
                                    tipView.setText(context.getString(R.string.ttf_downloaded)+": "+FileUtils2.getFileName(fontPath));
                                } catch (Exception e) {
                                    err = AppConfig.getErrorMessage(e).replace("Font not found","Invalid font: ");
                                    fontPath = null;
                                }
                            } else {
                                FileUtils2.deleteFile(fontPath);
                                fontPath = null;
                            }
                        }

                        if (progress!=null) progress.cancel();

                        // On any failure the old font is restored and an alert shows either the
                        // specific error or a generic invalid-file message.
                        if (fontPath==null) {
                            fontPath = oldFontPath;
                            backupFailedFont();
                            if (err==null) err = context.getString(R.string.invalid_file);
                            FileUtils2.showAlert(getContext(), context.getString(R.string.error), err);
                        } else FileUtils2.showToast(getContext(), context.getString(R.string.ttf_downloaded)+": "+FileUtils2.getFileName(fontPath));
                    }
                }
            }
        };

        // start downloading in another Thread.
        Thread thread = new Thread(new Runnable() {
            // Applied to each connection, the redirected one included, so the Cookie header is
            // looked up for that connection's own URL.
            private void setConnectionHeaders(URLConnection con) {
                con.setConnectTimeout(10000);
                con.setRequestProperty("Referer", pageUrl);
                String cookie = CookieManager.getInstance().getCookie(con.getURL().toString());
                if (cookie!=null) {
                    // Redirects are then handled in run(), so these cookies stay with their host.
                    if (con instanceof HttpURLConnection) ((HttpURLConnection) con).setInstanceFollowRedirects(false);
                    con.setRequestProperty("Cookie", cookie);
                }
                con.setRequestProperty("User-Agent", userAgent);
            }

            @Override
            public void run() {
                cancelled =false;
                downloading=true;
                // The first guess at the name is the decoded last path segment; e.g.
                // ".../My%20Font.ttf" gives "My Font.ttf".
                int i = url.lastIndexOf("/");
                fileName = Uri.decode(url.substring(i+1));
                OutputStream os=null;

                try {
                    URLConnection urlConnection = new URL(url).openConnection();
                    setConnectionHeaders(urlConnection);
                    String redirectUrl=null;
                    String cd=null;
                    // Reading the header fields sends the request. Every header value is scanned
                    // for a filename and a Location target.
                    for (Map.Entry<String, List<String>> entry : urlConnection.getHeaderFields().entrySet()) {
                        AppConfig.log("header:" + entry.getKey() + " " + entry.getValue());

                        // The list is turned into text such as [attachment; filename="Foo.ttf"];
                        // the cut after "filename=" and the stripping of quote, semicolon and
                        // bracket leave Foo.ttf.
                        String s = String.valueOf(entry.getValue());
                        if (s.indexOf("filename=")!=-1) {
                            cd = s.substring(s.indexOf("filename=")+9).trim();
                            if (cd.startsWith("\"")) cd = cd.substring(1, cd.length());
                            while (cd.endsWith(";") || cd.endsWith("\"") || cd.endsWith("]"))
                                cd = cd.substring(0, cd.length()-1);
                        }

                        // A Location value like [/dl/x.ttf] is stripped of its brackets and spaces
                        // to /dl/x.ttf.
                        if (entry.getKey()!=null && entry.getKey().equals("Location")) {
                            redirectUrl = s.trim();
                            while (redirectUrl.startsWith("[")) redirectUrl = redirectUrl.substring(1);
                            while (redirectUrl.endsWith("]")) redirectUrl = redirectUrl.substring(0, redirectUrl.length()-1);
                            redirectUrl = redirectUrl.trim();
                        }
                    }

                    // Only one hop is followed: the target is resolved against the current URL,
                    // and the second response's headers are not scanned.
                    if (redirectUrl!=null) {
                        AppConfig.log("----------redirection to: "+redirectUrl);
                        urlConnection = new URL(urlConnection.getURL(), redirectUrl).openConnection();
                        setConnectionHeaders(urlConnection);
                    }
                    // The server-supplied name wins only if it looks like a font or archive;
                    // otherwise the URL name stays and must pass the same test.
                    if (cd!=null && isFontFile(cd)) fileName = cd;
                    if (!isFontFile(fileName)) {
                        progressHandler.sendMessage(progressHandler.obtainMessage(0, getContext().getString(R.string.no_ttf_found)+": "+fileName));
                        return;
                    }

                    // The file is saved at the top of /sdcard under a sanitized form of that name.
                    fileName = "/sdcard/" + FileUtils2.getValidFileName(fileName);
                    AppConfig.log("*save to:"+fileName);

                    // getContentLength gives -1 when the length is unknown; that value goes to the
                    // handler as arg2.
                    int maxSize = urlConnection.getContentLength();

                    InputStream istream = urlConnection.getInputStream();
                    byte[] bytes = new byte[8192];

                    os = FileUtils2.openFileOutputStream(fileName);

                    int count=0, numRead;
                    // Cancellation is checked once per chunk of up to 8192 bytes; the worker then
                    // returns without sending message 2, leaving the partial file on disk.
                    while ((numRead = istream.read(bytes)) != -1) {
                        if (cancelled) {
                            AppConfig.log("--------download cancelled-------");
                            downloading=false;
                            backupFailedFont();
                            return;
                        }
                        os.write(bytes, 0, numRead);
                        count+=numRead;
                        AppConfig.log(count+"/"+maxSize);
                        progressHandler.sendMessage(progressHandler.obtainMessage(1, count, maxSize));
                    }
                    // Sent only after the stream reaches its end.
                    progressHandler.sendEmptyMessage(2);
                } catch (Exception e) {
                    AppConfig.logError(e);
                    progressHandler.sendMessage(progressHandler.obtainMessage(0, AppConfig.getErrorMessage(e)));
                } finally {
                    if (os!=null) try{os.close();}catch (Exception e){AppConfig.logError(e);}
                }
            }
        });

        thread.start();
    }

    /**
     * Russian locales get a fixed literal; every other locale joins the localized download and
     * book-cover strings.
     */
    public static String getDefaultTitle() {
        if (AppConfig.getLocale().getLanguage().equals("ru")) return "Загрузить обложку книги";
        return FileUtils2.joinWords(AppConfig.getAppContext().getString(R.string.download), AppConfig.getAppContext().getString(R.string.book_cover));
    }

    /**
     * Returns null on success, with fontPath set to the extracted main font; otherwise it returns
     * an error message and fontPath is left as it was.
     */
    private String extractFont() {
        try {
            String err=null, sdcardPath = AppConfig.fontsFolder;
            ArchiveReader ar = ArchiveReader.openArchive(fileName);
            ArrayList<String> files = ar.listEntries();
            ArrayList<String> list = new ArrayList<String>();

            // Entries at any depth whose names look like fonts are collected.
            for (String fileFullName : files) {
                if (AppConfig.isFontFileName(fileFullName)) {
                    //扫描所有子目录
                    list.add(fileFullName);
                }
            }

            if (list.size()==0)
                return getContext().getString(R.string.no_ttf_found);

            //如果有多种字体，选择最大的，最好的
            int selectedIndex = 0, biggestIdx = 0;
            // The first name containing "-regular" wins outright; otherwise the largest entry is
            // chosen. E.g. a.ttf (100), b.ttf (300), c.ttf (200) select index 1, while a
            // c-Regular.ttf anywhere in the list is chosen instead.
            for (int n=0;n<list.size();n++) {
                String file = list.get(n).toLowerCase();
                if (file.indexOf("-regular")!=-1) {
                    selectedIndex = n; //有Regular优先
                    break;
                } else {
                    if (biggestIdx!=n && ar.getEntryInfo(list.get(biggestIdx)).size< ar.getEntryInfo(list.get(n)).size) {
                        biggestIdx = n;
                    }
                    selectedIndex = biggestIdx;
                }
            }

            String entryName = list.get(selectedIndex);
            // Directory parts of the entry are dropped, so the font lands directly in the target
            // folder.
            String dstFileName = FileUtils2.getValidFileName(FileUtils2.getFileName(entryName));

            // The main fonts folder is tried first and the fallback folder only if extraction
            // there fails.
            if (ar.extractEntry(entryName,sdcardPath+"/"+dstFileName)) {
                fontPath = sdcardPath+"/"+dstFileName;
            }
            else if (ar.extractEntry(entryName,AppConfig.getFallbackFontsFolder()+"/"+dstFileName)) {
                fontPath = AppConfig.getFallbackFontsFolder()+"/"+dstFileName;
            } else err = getContext().getString(R.string.invalid_file);

            //解压其他字体
            if (err==null && list.size()>1) {
                for (int i=0;i<list.size();i++) {
                    if (i==selectedIndex) continue;
                    String fn = list.get(i);
                    String dfn = FileUtils2.getValidFileName(FileUtils2.getFileName(fn));
                    ar.extractEntry(fn, FileUtils2.getParentPath(fontPath)+"/"+dfn);
                }
            }

            return err;
        } catch (Exception e) {
            AppConfig.logError(e);
            return AppConfig.getErrorMessage(e);
        }
    }

    /**
     * Must run after setContentView, since every lookup goes through dialogView or the dialog's
     * own content.
     */
    private void initViews(){
        titleView =  (TextView) dialogView.findViewById(R.id.titleB);
        exitButton =  dialogView.findViewById(R.id.exitB);
        okButton = dialogView.findViewById(R.id.okB);
        cancelButton = dialogView.findViewById(R.id.cancelB);

        titleView.setText(title);
        exitButton.setVisibility(View.GONE);
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        tipView =  (TextView) dialogView.findViewById(R.id.tipTv);

        imageView =  (ImageView) dialogView.findViewById(R.id.imageView1);
        googleView =  (ImageView) dialogView.findViewById(R.id.google);
        bingView =  (ImageView) dialogView.findViewById(R.id.bing);
        yahooView =  (ImageView) dialogView.findViewById(R.id.yahoo);
        baiduView =  (ImageView) dialogView.findViewById(R.id.baidu);
        // INVISIBLE rather than GONE keeps the row's layout unchanged for non-Chinese locales.
        baiduView.setVisibility(AppConfig.isChinese? View.VISIBLE : View.INVISIBLE);
        googleView.setOnClickListener(this);
        bingView.setOnClickListener(this);
        yahooView.setOnClickListener(this);
        baiduView.setOnClickListener(this);

        if (downloadType==2) tipView.setText(R.string.click_ttf_in_browser);

        webView = (WebView) this.findViewById(R.id.webView);
        // Long-pressing the page routes to onCreateContextMenu, which acts as the pick gesture.
        registerForContextMenu(webView);
        S.setWebViewSettings(webView);
        webView.setWebViewClient(new CoverDownloadDialog.CoverWebViewClient());
        webView.setWebChromeClient(new S.NormalChromeClient());
        // Responses the WebView won't display arrive here; they trigger a download only in font
        // mode.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                AppConfig.log("*onDownloadStart : "+url);
                if (downloadType==2) startDownload(url);
            }
        });

        loadSearchPage();
    }

    /**
     * Case-insensitive; zip and rar count too, since extractFont can pull fonts out of them.
     */
    private boolean isFontFile(String fileName){
        String low = fileName.toLowerCase();
        return AppConfig.isFontFileName(low) || low.endsWith(".zip") || low.endsWith(".rar");
    }

    private void loadSearchPage() {
        // Engines 0 to 3 map to fixed web and image search URLs, and any other value falls back
        // according to preferSogou. Font mode uses the web search URL, image modes the image
        // search URL.
        int engine = AppConfig.searchEngine;
        String url;
        if (engine==0) url = downloadType==2? bingSearchUrl: bingImageUrl;
        else if (engine==1) url = downloadType==2? sogouSearchUrl: sogouImageUrl;
        else if (engine==2) url = downloadType==2? mseSearchUrl: soImageUrl;
        else if (engine==3) url = downloadType==2? baiduSearchUrl: baiduImageUrl;
        else if (AppConfig.preferSogou) url = downloadType==2? sogouSearchUrl: sogouImageUrl;
        else url = downloadType==2? bingSearchUrl: bingImageUrl;

        String keyword = searchKeyword;
        // Short cover keywords get a suffix, e.g. "Dune" (4 chars) becomes "Dune book cover" in
        // non-Chinese locales; engine 1 adds nothing there, and Chinese locales add a localized
        // suffix.
        if (downloadType==0 && searchKeyword.length()<8) {
            String awd = AppConfig.isChinese?" 封面":AppConfig.searchEngine==1?"":" book cover";
            keyword += awd;
        }

        // Cookies are accepted in font mode so that the download worker can read them from
        // CookieManager and send them.
        if (downloadType==2) {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true); //必备
        }

        // The image search engines are reached through the setting shuban.imagesearch.url where it is set.
        if (downloadType!=2) url = System.getProperty("shuban.imagesearch.url", url);
        // The encoded keyword is appended directly, so every base URL here must end where the
        // query value begins.
        url+= Uri.encode(keyword);
        webView.loadUrl(url);
    }

    @Override
    public void onClick(View v) {
        // Font mode returns fontPath with no drawable; image modes return outputName with the
        // shown drawable. Nothing is sent when there is no font or image, yet the dialog still
        // closes.
        if (v==okButton) {
            if (downloadType==2) {
                if (listener!=null && fontPath!=null)
                    listener.onGetImageFile(fontPath, null);
            } else {
                if (listener!=null && imageView.getDrawable()!=null) {
                    Drawable db = imageView.getDrawable();
                    // Only images wider than 540 are scaled, keeping aspect ratio; e.g. 1080x1600
                    // becomes 540x800.
                    if (resizeImage) {
                        int w = db.getIntrinsicWidth();
                        int h = db.getIntrinsicHeight();
                        int resizeW = 540;
                        if ( w>resizeW && h>0) {
                            db = FileUtils2.resizeDrawable(getContext().getResources(), db, resizeW, h*resizeW/w);
                        }
                    }
                    listener.onGetImageFile(outputName, db);
                }
            }
            cancel();
        }
        if (v==cancelButton) {
            cancel();
        }
        // Each icon stores its engine index in the shared AppConfig.searchEngine, so later dialogs
        // start with the same choice, then reloads the search.
        if (v==googleView) {
            AppConfig.searchEngine = 0;
            loadSearchPage();
        }
        if (v==bingView) {
            AppConfig.searchEngine = 1;
            loadSearchPage();
        }
        if (v==yahooView) {
            AppConfig.searchEngine = 2;
            loadSearchPage();
        }
        if (v==baiduView) {
            AppConfig.searchEngine = 3;
            loadSearchPage();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fullscreen and the dialog window styling are applied first; the layout params then force
        // the window to fill the screen both ways.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        AppConfig.applyDialogWindow(getWindow(), 0.75f, true);
        WindowManager.LayoutParams wmlp = this.getWindow().getAttributes();
        wmlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        wmlp.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(wmlp);
        // Views are wired before applyViewTheme so the theme reaches them as set up.
        initViews();
        AppConfig.applyViewTheme(dialogView);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (v instanceof WebView) {
            WebView.HitTestResult result = ((WebView) v).getHitTestResult();
            if (null == result) {
                return;
            }
            if (downloadType==2) {
                // getExtra holds the pressed link or image URL; a null value means there is
                // nothing to download.
                String imageData = result.getExtra();
                if (imageData==null) return;
                AppConfig.log("*********" + imageData);
                if (isFontFile(imageData))
                    startDownload(imageData);
                else {
                    FileUtils2.showToast(context, context.getString(R.string.no_ttf_found));
                }
            } else {
                int type = result.getType();
                if (type == WebView.HitTestResult.IMAGE_TYPE || type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                    final String imageData = result.getExtra();
                    AppConfig.log("*********" + imageData);

                    // For a data URI the image is decoded in place and no network request is made.
                    int dp = imageData.indexOf("data:image");
                    if (dp != -1) {
                        //the image link is a base64 encoded data string
                        int p = imageData.indexOf(",", dp);

                        // Everything after the first comma following "data:image" is treated as
                        // base64 image bytes.
                        byte[] imageBytes = ImageCodec.decodeBase64(imageData.substring(p + 1));
                        Bitmap bm = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);

                        BitmapDrawable dbitmap = new BitmapDrawable(context.getResources(), bm);
                        imageView.setImageDrawable(dbitmap);
                        tipView.setVisibility(View.GONE);
                    } else {
                        // A remote image is fetched on a background thread; the spinner is hidden
                        // when the reply arrives, and a null drawable leaves the current image
                        // shown.
                        dialogView.findViewById(R.id.progressBar2).setVisibility(View.VISIBLE);
                        final Handler imageHandler = new Handler(Looper.getMainLooper()) {
                            @Override
                            public void handleMessage(Message msg) {
                                dialogView.findViewById(R.id.progressBar2).setVisibility(View.GONE);
                                Drawable d = (Drawable) msg.obj;
                                if (d!=null) {
                                    imageView.setImageDrawable(d);
                                    tipView.setVisibility(View.GONE);
                                }
                            }
                        };

                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Drawable d = FileUtils2.getDrawableFromUrl(imageData);
                                Message msg = imageHandler.obtainMessage(0, d);
                                imageHandler.sendMessage(msg);
                            }
                        });
                        thread.start();
                    }
                } else {
                    FileUtils2.showToast(context, context.getString(R.string.not_image_anchor_in_browser));
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the WebView has history, keys are used to step back through it; only then does the
        // dialog handle them itself, e.g. Back closing it.
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Called once, from OK: font mode passes (fontPath, null), image modes pass (outputName,
     * drawable).
     */
    public interface ImageFileListener{
        public void onGetImageFile(String fileName, Drawable drawable);
    }

    /**
     * Shows progressBar2 from page start until the page finishes.
     */
    class CoverWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            AppConfig.log("#onPageFinished : "+url);
            super.onPageFinished(view, url);
            dialogView.findViewById(R.id.progressBar2).setVisibility(View.GONE);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            AppConfig.log("#onPageStarted : "+url);
            super.onPageStarted(view, url, favicon);
            dialogView.findViewById(R.id.progressBar2).setVisibility(View.VISIBLE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            AppConfig.log("#url : "+url);
            if (downloadType==2 && isFontFile(url)) {
                startDownload(url);
                return true;
            } else
            view.loadUrl(url);
            return true;
        }
    }
}
