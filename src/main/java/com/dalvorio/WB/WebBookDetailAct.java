/*
 * Shows one web book's detail page: cover, description, an info line, a source picker and a short
 * chapter list. Tapping a chapter or the read button hands the book to the text reader. Chapter
 * lists are fetched through DownloadTask. Its callbacks post messages 2100 or 2101 to the static
 * fromActHandler, which runs doOnFinish or doOnError on the main thread. Those static methods and
 * the source speed test share static state: fromAct, fromActHandler, selfPref, the test lists and
 * each site's tag. A null tag marks a source as untested and 1 marks it as done. fillBookInfo or
 * doTestUrls must set fromAct and fromActHandler before any download starts, because every
 * callback routes through them.
 */
package com.dalvorio.WB;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.dalvorio.WB.collect.AutoCollect;
import com.dalvorio.components.PopupMenuHelper;
import com.dalvorio.discuss.DiscussHelper;
import com.dalvorio.discuss.TS;
import com.dalvorio.seekbooks.ActivityMain;
import com.dalvorio.seekbooks.ActivityTxt;
import com.dalvorio.seekbooks.PrefChapters;
import com.brirator.aaa.AppConfig;
import com.brirator.aaa.BookDatabase;
import com.brirator.aaa.WebBook;
import com.brirator.aaa.FileUtils2;
import com.xueyue.shuban.R;

import java.util.ArrayList;
import java.util.HashMap;

public class WebBookDetailAct extends SwipeBaseHeaderActivity implements View.OnClickListener, View.OnLongClickListener {

    /**
     * The single "no book info" dialog; showErrorBookInfo creates it only while this is null, and
     * its dismiss listener clears it again.
     */
    PopupMenuHelper.DialogBuilder errorDlg;
    /**
     * Site that the shown chapters came from. doOnFinish compares it with a result's site before
     * keeping a longer list it already has.
     */
    public S.BookSite chapterSite; //当前显示的章节列表所对应的网址
    S.WebBook book;

    /**
     * Chapters currently listed. openBook2 and addToShelf copy this reference into book.chapters
     * before reading or shelving.
     */
    public ArrayList<S.WebChapter> chapters = new ArrayList<>();

    SimpleDraweeView coverView;
    Spinner SourceSp;
    TextView titleTv,desTv, lastUpdate,downloadB;
    ProgressBar progresBar;
    View speedTest;
    ProgressDialog progressDlg;
    RecyclerView rv;
    /**
     * Chapter rows shown before the "show all" row: 20 on large screens, otherwise 10.
     */
    int MAX_COUNT = AppConfig.largeScreen ? 20 : 10;

    //receives the download results posted by the task callbacks
    Handler handler = new Handler(Looper.getMainLooper()) {
        // Messages 2100 and 2101 come from the download callbacks in getBookChapters, which attach
        // the Result as msg.obj.
        @Override
        public void handleMessage(Message msg) {
            if (msg.what==2100) doOnFinish((DownloadTask.Result) msg.obj);
            if (msg.what==2101) doOnError((DownloadTask.Result) msg.obj);
        }
    };

    /**
     * Header row plus chapter rows. A non-empty list of at most MAX_COUNT chapters gives size+1;
     * with MAX_COUNT 10, 7 chapters give 8 rows. Any other case, including an empty list, gives
     * MAX_COUNT+2: the header, ten chapter rows and a last "show all" row at index 11, for 12
     * rows.
     */
    private int ChapterAdapterItemCount() {
        return !FileUtils2.isEmptyList(chapters) && chapters.size() <= MAX_COUNT ?
                chapters.size() + 1 : MAX_COUNT + 2;
    }

    /**
     * Shared web view used for sites whose table of contents needs JavaScript; getBookChapters
     * reuses it unless it is null or destroyed.
     */
    static DownloadTaskBrowser.CacheWebView cacheWeb;
    /**
     * Called on back, on the header back button and from the error dialog buttons, so the
     * browser-based download view is released when the page is left.
     */
    private void clearCachedWebViews() {
        DownloadTaskBrowser.destroyWebView(cacheWeb);
    }

    /**
     * Activity that started the current load or speed test; every static callback returns early
     * when it is null or finishing.
     */
    public static Activity fromAct; //哪个activity发送的请求
    /**
     * Handler that receives download results for fromAct; fillBookInfo and doTestUrls point it at
     * this activity's handler.
     */
    public static Handler fromActHandler; //哪个activity发送的请求
    /**
     * Adapter for the speed test dialog list. It reads the static testedList, so position i
     * matches testedBooks.get(i) in the click handler.
     */
    public static class TestListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return testedList.size();
        }
        @Override
        public Object getItem(int i) {
            return i;
        }
        @Override
        public long getItemId(int i) {
            return i;
        }
        @Override
        public View getView(int position, View arg1, ViewGroup arg2) {
            TextView v=null;
            if (arg1==null) v = new TextView(fromAct);
            else v=(TextView) arg1;
            v.setTextColor(AppConfig.getTextColor());
            v.setTextSize(AppConfig.largeScreen?15:13);

            TestInfo info = testedList.get(position);
            String tag;
            // On success it shows the bold site name with the last chapter, or a grey read failure
            // text when no chapters were counted, then the load time and chapter count. On error
            // it shows the name and the error text.
            if (info.err==null) {
                tag = "<b>"+info.site.name()+"</b> "+(info.chapter_count>0?info.lastChapter:
                        "<font color=\"#888888\">"+AppConfig.getAppContext().getString(R.string.duquzhangjiexinxishibai)+"</font>");
                tag += "<br><font color=\"#888888\">连接速度: "+info.load_time+"毫秒, 共"+info.chapter_count+"章";
            } else {
                tag = "<b>"+info.site.name()+"</b>"+"<br><font color=\"#888888\">"+AppConfig.getAppContext().getString(R.string.error)+": "+info.err+"</font>";
            }
            v.setMaxLines(3);
            // The tag is HTML and goes through localizeText before Html.fromHtml renders it.
            v.setText(Html.fromHtml(AppConfig.localizeText(tag)));
            v.setBackgroundResource(AppConfig.getItemBackground(fromAct));

            return v;
        }
    }
    /**
     * testStart is true while test tasks are running. speedTested becomes true once a test
     * completes, and setSourceList then labels sources with their load times.
     */
    public static boolean testStart=false, speedTested=false;
    public static AlertDialog testDlg;
    /**
     * Queue of sources not yet started; startTestUrls and continueTestUrls take from index 0, and
     * a list click or cancel clears it to stop further starts.
     */
    public static ArrayList<S.WebBook> testBooks; //存放要检测的书籍
    /**
     * All sources of the tested book; testTasksFinished checks that every one has a non-null site
     * tag.
     */
    public static ArrayList<S.WebBook> fromBooks; //存放来源的书籍
    /**
     * Kept parallel to testedList by updateTestInfo, so a clicked row index picks the matching
     * book.
     */
    public static ArrayList<S.WebBook> testedBooks; //存放测试好的书籍
    public static ArrayList<WebBookDetailAct.TestInfo> testedList;
    /**
     * One row of speed test output: err is null on success, load_time is in milliseconds and
     * lastChapter may be null when no chapters were read.
     */
    static class TestInfo {
        S.BookSite site;
        String lastChapter;
        String err;
        long load_time;
        int chapter_count;

        public TestInfo(S.BookSite site, String lastChapter, String err, long load_time, int chapter_count) {
            this.site = site;
            this.lastChapter = lastChapter;
            this.err = err;
            this.load_time = load_time;
            this.chapter_count = chapter_count;
        }
    }
    public static ListView testLv;
    /**
     * Builds and shows the test dialog. With finished false it allocates fresh result lists and
     * offers Cancel. With finished true it keeps the collected lists and offers only OK. Either
     * way it replaces testLv, so later updateTestInfo calls refresh the new list.
     */
    public static void createTestInfoDlg(String caption, boolean finished) {
        if (!finished) {
            testedList = new ArrayList<>();
            testedBooks = new ArrayList<>();
        }

        testLv = new ListView(fromAct);
        testLv.setPadding(AppConfig.dp2px(28), AppConfig.dp2px(28), AppConfig.dp2px(28), AppConfig.dp2px(28));
        testLv.setDividerHeight(0);
        testLv.setVerticalScrollBarEnabled(false);
        testLv.setAdapter(new TestListAdapter());
        testLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Picking a source stops all running tasks and clears the queue before switching, so
            // no late result lands after the choice.
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                DownloadTaskAsync.stopAllTasks("WebBookDetail TestInfoDlg");
                testBooks.clear();

                if (testDlg!=null) testDlg.dismiss();
                testDlg = null;
                S.WebBook tag = testedBooks.get(i);
                // The chosen source is applied to whichever screen started the test: this detail
                // page swaps book and reloads, the main screen updates chapters only when the
                // saved site tag differs, and the reader switches source.
                if (fromAct==selfPref) {
                    if (selfPref.book!=tag) {
                        selfPref.book = tag;
                        selfPref.setSourceList();
                        selfPref.fillBookInfo(true);
                    }
                }  else if (fromAct==ActivityMain.instance) {
                    if (!WebBook.getSavedSiteTag(tag.name).equals(tag.site.siteTag)) {
                        ActivityMain.instance.updateBookChapters(tag.name, tag.site.siteTag, tag.url, true, 0, true, null);
                    }
                } else  if (fromAct==ActivityTxt.instance) {
                    ActivityTxt.instance.switchSource(tag.site.siteTag, tag.url, false);
                }
            }
        });

        AlertDialog.Builder dlg = new AlertDialog.Builder(fromAct,
                AppConfig.isNightMode() ? R.style.AlertDialogStyleNight: R.style.AlertDialogStyleDay)
                .setTitle(caption).setView(testLv).setCancelable(false);
        // The Cancel button stops tasks and empties the queue. continueTestUrls then has nothing
        // left to start.
        if (!finished) dlg.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                DownloadTaskAsync.stopAllTasks("WebBookDetail Test cancel");
                testBooks.clear();
                testDlg = null;
            }
        });
        else dlg.setPositiveButton(R.string.ok, null);
        testDlg = dlg.create();
        testDlg.show();
    }

    /**
     * Ignored while no test dialog list exists, as after clearTestResults. Successful rows are
     * inserted before the first row that has an error, has no chapters while the new one has some,
     * or is slower while the new one has chapters. Error rows are appended. Example: rows [A 300ms
     * 50 chapters, B error] and new C 200ms 40 chapters give t=0, so C goes first.
     */
    public static void updateTestInfo(S.WebBook book, TestInfo info) {
        if (testLv!=null) {
            if (info.err==null) { //将最快的, 有结果的, 放在最前头
                int t = testedList.size();
                for (int k=0;k<testedList.size();k++) {
                    if (testedList.get(k).err!=null || (testedList.get(k).chapter_count==0 && info.chapter_count>0) || (testedList.get(k).load_time>info.load_time && info.chapter_count>0)) {
                        t = k;
                        break;
                    }
                }
                // Both lists take the same index so testedBooks stays aligned with what the
                // adapter shows.
                testedList.add(t, info);
                testedBooks.add(t, book);
            }  else {
                testedList.add(info);
                testedBooks.add(book);
            }
            ((BaseAdapter)testLv.getAdapter()).notifyDataSetChanged();
        }
    }
    /**
     * Resets all static speed test state; onCreate calls it before setSourceList so a new page
     * starts untested.
     */
    public static void clearTestResults() {
        testStart=false; speedTested=false; testLv=null; testDlg=null; testedList=null; testedBooks=null; testBooks=null; fromBooks=null;
    }

    /**
     * Called after each test result, error or cancel. It starts the next queued source, so at most
     * the initial batch from startTestUrls runs at once. With the queue empty it finishes the test
     * only when testTasksFinished sees every source tagged.
     */
    public static void continueTestUrls() {
        if (testBooks!=null && testBooks.size()>0) {
            S.WebBook b = testBooks.get(0);
            testBooks.remove(0);
            getBookChapters(b, b.url, true, true, 0);
        } else {
            boolean finished=testStart && testTasksFinished();
            if (finished) {
                testStart=false;
                if (selfPref==fromAct) selfPref.progresBar.setVisibility(View.GONE);
                // Tells the origin activity's handler, with message 2102, that the test has ended.
                if (fromActHandler!=null) fromActHandler.sendEmptyMessage(2102);

                speedTested=true;

                // Reopens the dialog in its finished form over the same lists, and refreshes this
                // page's spinner so the measured load times appear in it.
                if(testDlg!=null) {
                    testDlg.dismiss();
                    createTestInfoDlg(AppConfig.getAppContext().getString(R.string.saomiaowancheng), true);
                    if (selfPref==fromAct) selfPref.setSourceList();
                }
            }
        }
    }

    /**
     * Looks the book up by its publish file path first, then by the name and author key. Null
     * means it is not on any shelf.
     */
    private BookDatabase.BookRecord inShelf() {
        BookDatabase.BookRecord r = BookDatabase.getBook(WebBook.getPublishFilePath(book));
        if (r==null) r = BookDatabase.getBook(BookDatabase.getBookKey(book.name, book.author));
        return r;
    }

    /**
     * Opens the full chapter picker; the chosen chapter index goes to openBook like a tapped row.
     */
    private void showAllChapters() {
        PrefChapters dlg = new PrefChapters(this, 0, new PrefChapters.ChapterListener() {
            @Override
            public void onGetChapter(int chapter, int splitIndex, long position, boolean reverse) {
                openBook(chapter);
            }
        }, true);
        dlg.show();
    }

    /**
     * Runs on the main thread via the handler. For a speed test it marks the site tested, records
     * the error row and moves the queue on. A normal load only shows the error as a toast.
     */
    public static void doOnError(DownloadTask.Result result) {
        if (fromAct==null || fromAct.isFinishing()) return;

        if (selfPref == fromAct) selfPref.progresBar.setVisibility(View.GONE);
        S.WebBook book = result.taskBook;

        if (result.fromSpeedTest) {
            book.site.tag = 1;
            String tag = "<b>"+book.site.name()+"</b>"+"<br><font color=\"#888888\">"+AppConfig.getAppContext().getString(R.string.error)+": "+result.err+"</font>";
            updateTestInfo(book, new TestInfo(book.site, null, result.err, 0, 0));
            continueTestUrls();
        } else {
            FileUtils2.showToast(fromAct, result.err);
        }
    }

    /**
     * Per-URL record handed to DownloadTaskBrowser.reloadCacheWB when a JavaScript table of
     * contents comes back empty; startTestUrls clears it.
     */
    private static HashMap<String, Integer> reload_urls = new HashMap<>();
    /**
     * Runs on the main thread via the handler for every finished chapter page. It parses chapters,
     * may update book info, and may start another download and return when the page points
     * elsewhere or has a next page. It then picks the list to show, may retry an empty JavaScript
     * page, updates this page, and for a speed test records the row and continues the queue.
     */
    public static void doOnFinish(DownloadTask.Result result) {
        if (fromAct==null || fromAct.isFinishing()) return;

        S.WebBook taskBook = result.taskBook;
        boolean fromSpeedTest = result.fromSpeedTest;
        ArrayList<S.WebChapter> rr;
        ArrayList<S.WebChapter> chaps;


        if (selfPref == fromAct) selfPref.progresBar.setVisibility(View.GONE);

        //1 update chapters if multi pages loaded
        taskBook.site.last_url = !FileUtils2.isEmpty(result.final_url) ? result.final_url : result.url;

        // Parses the page with the site's rules; rr holds only this page's chapters.
        rr = S.getChapterList(result.html, taskBook.site);

        //更新书籍信息
        if (!fromSpeedTest && selfPref == fromAct) {
            // Book info is read from the chapter page only for normal loads shown here and only
            // when the site defines bookTags.
            String tags = taskBook.site.bookTags;
            if (tags!=null) {
                S.WebBook b = S.getBookInfo(result.html, taskBook.site, tags, true, true);
                // With no cover and no description found, the page gave only partial info, so it
                // may only fill a missing author. Otherwise each field found replaces the current
                // one and the page is redrawn without a new download.
                if (FileUtils2.isEmpty(b.coverUrl) && FileUtils2.isEmpty(b.description)) {
                    //只填充了部分信息
                    if (FileUtils2.isEmpty(taskBook.author) && !FileUtils2.isEmpty(b.author))
                        taskBook.author=b.author;
                } else {
                    //填充了完整信息
                    if (!FileUtils2.isEmpty(b.coverUrl))
                        S.getCoverUrl(taskBook, taskBook.site, b.coverUrl);
                    if (!FileUtils2.isEmpty(b.description))
                        taskBook.description = b.description;
                    if (!FileUtils2.isEmpty(b.author))
                        taskBook.author = b.author;
                    if (!FileUtils2.isEmpty(b.updateTime))
                        taskBook.updateTime = b.updateTime;
                    if (!FileUtils2.isEmpty(b.category))
                        taskBook.category = b.category;

                    selfPref.fillBookInfo(false);
                }
            }
        }

        // A single parsed entry named "*url*" means the real list lives at that entry's URL. The
        // check against result.url keeps the same page from being fetched again. The follow-up
        // fetch passes firstExecute false and keeps the speed test flag.
        boolean needOtherUrl = rr.size()==1 && rr.get(0).name.equals("*url*") && !rr.get(0).url.equals(result.url);
        if (needOtherUrl) {
            String url = rr.get(0).url;
            getBookChapters(taskBook, url, false, fromSpeedTest, 0);
            return;
        }


        // Adds this page's chapters to those collected from earlier pages of the same book, unless
        // S.sameChapterList reports the lists as the same.
        if (!S.sameChapterList(taskBook.chapters, rr))
            taskBook.chapters.addAll(rr);

        // Sites with a nextChapterTag spread their list over pages. Each loaded URL is recorded so
        // getNextChapterUrl can skip pages already fetched. The chain ends when no next URL is
        // found, and then duplicates are removed from the accumulated list.
        boolean getNextUrl = !FileUtils2.isEmpty(taskBook.site.nextChapterTag);
        if (getNextUrl) {
            chaps= taskBook.chapters;

            taskBook.loadedUrls.add(result.url);
            String nextUrl = S.getNextChapterUrl(result.html, taskBook.site, taskBook.loadedUrls);
            if (!FileUtils2.isEmpty(nextUrl)) {
                AppConfig.log("*hasNextChapterUrl: "+nextUrl, chaps.size());
                getBookChapters(taskBook, nextUrl, false, fromSpeedTest, 0);
                return;
            }
            S.deleteDuplicatedChapters(chaps);
        } else chaps = rr;

        //2 keep the current list if it is longer and from the same site
        if (!fromSpeedTest && selfPref == fromAct) {
            if (taskBook!=selfPref.book) return; //show results only from selected item
            if (!getNextUrl && selfPref.chapters.size()>chaps.size() && selfPref.chapterSite==taskBook.site)
                chaps = selfPref.chapters;
        }

        //3 reload the web view when no chapters were got
        if (chaps.size()==0 && taskBook.site.javascriptTOC && DownloadTaskBrowser.reloadCacheWB(result.cacheWB, result.url, reload_urls, 300))
            return;

        if (!fromSpeedTest && selfPref == fromAct) {
            // New chapters are appended for paged sites and replace the list otherwise.
            // getBookChapters already cleared selfPref.chapters for normal loads. A successful
            // load also dismisses a pending error dialog.
            if (chaps.size()>0 && selfPref.chapters!=chaps) {
                if (getNextUrl) selfPref.chapters.addAll(chaps);
                else  selfPref.chapters = chaps;
                selfPref.chapterSite=taskBook.site;
                selfPref.updateChapterList();

                if (selfPref.errorDlg!=null) selfPref.errorDlg.dismiss();
            } else if (chaps.size()==0 && selfPref.chapters.size()==0){
                selfPref.showErrorBookInfo();
            }
        }

        // Only the first result per site is recorded, so a site already tagged by an error, cancel
        // or earlier result gets no second row.
        if (fromSpeedTest && taskBook.site.tag==null) {
            taskBook.site.tag = 1;
            taskBook.site.load_time = result.load_time;
            // The last chapter's name becomes the row's lastChapter; an empty list gives null and
            // a zero count.
            updateTestInfo(taskBook, new TestInfo(taskBook.site, chaps.size()==0?null:chaps.get(chaps.size()-1).name, null, result.load_time, chaps.size()));
        }

        if (fromSpeedTest) continueTestUrls();
    }

    /**
     * Starts loading a book's chapter list from _url. delay is passed to DownloadTask.download,
     * and startTestUrls uses it to spread out the test starts. Results return through
     * fromActHandler to doOnFinish or doOnError, which may call back here for redirects and next
     * pages.
     */
    public static void getBookChapters(final S.WebBook taskBook, final String _url, final boolean firstExecute, final boolean fromSpeedTest, int delay) {
        if (fromAct==null || fromAct.isFinishing()) return;

        // A normal load on this page clears the shown list at once. A speed test leaves it alone
        // and only shows the progress bar.
        if (selfPref == fromAct) {
            if (!fromSpeedTest) {
                selfPref.chapters.clear();
                selfPref.rv.getAdapter().notifyDataSetChanged();
            }
            selfPref.progresBar.setVisibility(View.VISIBLE);
        }

        // Books that carry a tsBook load their chapters through TS instead of a page download.
        if (taskBook.tsBook!=null) {
            getTsBookChapters(taskBook, fromSpeedTest);
            return;
        }

        taskBook.site.firstExecute = firstExecute;
        DownloadTask.Result result = new DownloadTask.Result();
        // The callback only tags the result with its book and test flag and posts it. All parsing
        // and UI work happens on the main thread in doOnFinish or doOnError.
        result.callback=new DownloadTask.Callback() {

            @Override
            public void onError(DownloadTask.Result result, String err) {
                result.taskBook = taskBook;
                result.fromSpeedTest = fromSpeedTest;
                fromActHandler.sendMessage(fromActHandler.obtainMessage(2101, result));
            }

            @Override
            public void onProgress(DownloadTask.Result result, final int progress, final int totalSize) {
            }

            @Override
            public void onFinish(DownloadTask.Result result) {
                result.taskBook = taskBook;
                result.fromSpeedTest = fromSpeedTest;
                fromActHandler.sendMessage(fromActHandler.obtainMessage(2100, result));
            }

            // A cancelled test task is still marked tested and the queue moves on. Without this,
            // testTasksFinished would never see every tag set and the test would never end.
            @Override
            public void onCancel() {
                if (fromAct==null || fromAct.isFinishing()) return;

                if (selfPref == fromAct) selfPref.progresBar.setVisibility(View.GONE);
                AppConfig.log("*canceled: "+taskBook.site.name()+"/"+taskBook.site.siteTag);
                if (fromSpeedTest) {
                    taskBook.site.tag = 1;
                    continueTestUrls();
                }
            }
        };

        DownloadTaskBrowser.CacheWebView cache=null;
        // Only JavaScript table-of-contents sites get a web view; it waits TOCDelay before
        // reading. Other sites download with a null cache.
        if (taskBook.site.javascriptTOC) {
            cache = cacheWeb;
            if (cache==null || cache.destroyed) cache = DownloadTaskBrowser.createDownloadWebView();
            cache.delayed = taskBook.site.TOCDelay;
        }
        DownloadTask.download(cache, result, true, delay,new String[]{_url,null,taskBook.site.userAgent});
    }

    /**
     * Loads a TS book's info and chapters, timing the call from start_time so a speed test row can
     * report elapsed milliseconds.
     */
    private static void getTsBookChapters(final S.WebBook taskBook, final boolean fromSpeedTest) {
        final long start_time = System.currentTimeMillis();
        TS.getBookInfo(taskBook.tsBook, new TS.OnBookResult() {
            @Override
            public void result(String err, TS.Book book, boolean hasChapters) {
                if (fromAct==null || fromAct.isFinishing()) return;

                // An error marks a test site done and records it, or on a normal load shows a
                // toast and closes the progress dialog.
                if (err!=null) {
                    if (fromSpeedTest) {
                        taskBook.site.tag = 1;
                        updateTestInfo(taskBook, new TestInfo(taskBook.site, null, err, 0, 0));
                        continueTestUrls();
                    } else {
                        FileUtils2.showToast(selfPref, err);
                        selfPref.hideProgressDlg();

                    }
                    return;
                }
                if (fromSpeedTest) {
                    if (hasChapters){
                        taskBook.site.tag = 1;
                        updateTestInfo(taskBook, new TestInfo(taskBook.site, book.chapters.size()==0?null:book.chapters.get(book.chapters.size()-1).name, null, System.currentTimeMillis()-start_time, book.chapters.size()));
                        continueTestUrls();
                    }
                } else {
                    // A normal result without chapters only refreshes the shown book info, with no
                    // new download. One with chapters appends them to the shown list and clears
                    // the progress indicators.
                    if (!hasChapters){
                        S.fillWebBookFromTsBook(selfPref.book, book);
                        selfPref.fillBookInfo(false);
                        return;
                    }

                    //update chapters
                    S.addTsChaptersToWebChapters(selfPref.chapters, book.chapters);
                    selfPref.updateChapterList();

                    selfPref.hideProgressDlg();
                    selfPref.progresBar.setVisibility(View.GONE);
                }

            }
        });
    }

    /**
     * Starts the first batch of test downloads concurrently: AppConfig.maxTestTasks of them, but
     * never fewer than 5. Each start gets a random delay bounded by k*100, so the first start uses
     * a bound of 0 and later ones larger bounds. Each finished task then starts one more through
     * continueTestUrls.
     */
    public static void startTestUrls() {
        reload_urls.clear();
        int MaxCount=AppConfig.maxTestTasks;
        if (MaxCount<5) MaxCount=5;
        int k=0;
        while (testBooks.size()>0 && k<MaxCount) {
            S.WebBook b = testBooks.get(0);
            testBooks.remove(0);
            getBookChapters(b, b.url, true, true, FileUtils2.randomInt(k* 100));
            k++;
            testStart=true;
        }
    }

    /**
     * Does nothing until the list header row has been bound and has set desTv.
     */
    private void fillDescription() {
        if (desTv==null) return;
        String d = AppConfig.formatDescription(book.description);
        // A formatted description longer than 140 characters is cut to its first 130 plus "..."
        // and a green link. The view's tag records whether it is expanded, so each tap toggles
        // between the full and short text. A 200-character text shows 130 characters until tapped.
        if (d.length()>140) {
            desTv.setText(Html.fromHtml(d.substring(0, 130) + "..." +
                    "<font color='#55A772'> 查看全部</font>"));
            desTv.setTag(null);
            desTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String desc = AppConfig.formatDescription(book.description);
                    if (desTv.getTag()==null) {
                        desTv.setText(desc);
                        desTv.setTag(1);
                    } else {
                        desTv.setText(Html.fromHtml(desc.substring(0, 130) + "..." +
                                "<font color='#55A772'> 查看全部</font>"));
                        desTv.setTag(null);
                    }
                }
            });
        } else {
            desTv.setText(d);
            desTv.setOnClickListener(null);
        }
    }

    /**
     * True when there are no source books, or when every source has a non-null site tag, which
     * covers results, errors and cancels.
     */
    public static boolean testTasksFinished() {
        if (fromBooks!=null) {
            for (S.WebBook b : fromBooks) {
                if (b.site.tag==null) return false;
            }
        }
        return true;
    }

    /**
     * The live detail page; static callbacks update its views only when it is also fromAct.
     */
    public static WebBookDetailAct selfPref;
    boolean noad;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any earlier live instance is finished so only one detail page receives results.
        if (FileUtils2.isNullOrFinished(selfPref)) selfPref = null;
        else selfPref.finish();
        selfPref = this;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_book_detail);

        // A book from the discovery extra is converted and the static reference is cleared so it
        // is used once. Otherwise the current book from S.curBook is shown. Without a book the
        // page closes at once.
        if (getIntent().getExtras()!=null && getIntent().getBooleanExtra("fromDiscoveryBook", false) && AutoCollect.discoveryBook!=null) {
            book = S.tsBook2WebBook(AutoCollect.discoveryBook);
            AutoCollect.discoveryBook = null;
        } else {
            book = S.curBook;
        }
        if (book==null) {
            finish();
            return;
        }

        findViewById(R.id.head_back).setOnClickListener(this);
        findViewById(R.id.head_button1).setVisibility(View.GONE);
        findViewById(R.id.head_menu).setVisibility(View.VISIBLE);
        findViewById(R.id.head_menu).setOnClickListener(this);
        findViewById(R.id.read).setOnClickListener(this);
        findViewById(R.id.addshelf).setOnClickListener(this);
        findViewById(R.id.addshelf).setOnLongClickListener(this);
        findViewById(R.id.addseeklist).setOnClickListener(this);
        findViewById(R.id.cover).setOnClickListener(this);
        coverView=(SimpleDraweeView)findViewById(R.id.cover);
        SourceSp=(Spinner)findViewById(R.id.sourceSp);
        progresBar=(ProgressBar)findViewById(R.id.head_progress);
        speedTest=findViewById(R.id.speedCheck);

        initChapterAdapter();
        titleTv=((TextView)findViewById(R.id.head_title));
        titleTv.setText(R.string.book_detail);
        lastUpdate=(TextView)findViewById(R.id.latestUpdate);
        lastUpdate.setOnClickListener(this);

        downloadB=(TextView)findViewById(R.id.download);
        downloadB.setOnClickListener(this);
        downloadB.setVisibility(View.GONE);

        if (AppConfig.darkTheme) {
            ArrayList<View> vs = new ArrayList<>();
            vs.add(findViewById(R.id.addshelf));
            vs.add(findViewById(R.id.read));
            vs.add(findViewById(R.id.addseeklist));
            AppConfig.applyDarkTheme(findViewById(R.id.base),vs);
        }
        findViewById(R.id.base).setBackgroundColor(AppConfig.getBackgroundColor());
        findViewById(R.id.infoLay).setBackgroundColor(AppConfig.getBackgroundColor());
        findViewById(R.id.readLay).setBackgroundColor(AppConfig.getBackgroundColor());

        setAddTitle();

        // Test state is cleared before setSourceList, which reads speedTested for its labels.
        // fillBookInfo(true) then starts the first chapter load.
        clearTestResults();
        setSourceList();
        fillBookInfo(true);

        if (getIntent().getExtras()!=null && getIntent().getExtras().containsKey("fromOuterApp"))
            fromOuterApp = getIntent().getExtras().getBoolean("fromOuterApp");
    }
    boolean fromOuterApp;

    /**
     * Releases the shared JavaScript web view before leaving.
     */
    @Override
    public void onBackPressed() {
        clearCachedWebViews();
        super.onBackPressed();
    }

    /**
     * The shelf button text follows inShelf(): remove when a record exists, add otherwise.
     */
    void setAddTitle() {
        ((TextView)findViewById(R.id.addshelf)).setText(AppConfig.localizeText(inShelf()!=null?"从书架移除":"加入书架"));
        ((TextView)findViewById(R.id.addseeklist)).setText(AppConfig.localizeText("查看书评"));
    }

    /**
     * Checks each button in turn with separate ifs; only the one whose id or view matches acts.
     */
    @Override
    public void onClick(View v) {
        if (v.getId()==R.id.head_back) {
            clearCachedWebViews();
            finish();
        }

        if (v.getId()==R.id.head_menu) {
            // Menu entries by index: 0 in-app browser, 1 external browser, 2 web search for the
            // name and any author, 3 web search for the name with a reviews keyword.
            String[] menuItems = {"内部浏览器打开", "外部浏览器打开", getString(R.string.sousuoxiangguanwangye), getString(R.string.sousuobenshushuping)};
            PopupMenuHelper menu =  new PopupMenuHelper(this, v, menuItems, new PopupMenuHelper.OnItemClickCallback() {
                @Override
                public void onClick(int index) {
                    if (index==0) {
                        DiscussHelper.openWebUrl(WebBookDetailAct.this, book.url, book.name);
                    }
                    if (index==1) FileUtils2.openUrl(WebBookDetailAct.this, book.url);
                    if (index==2) {
                        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("http://www.baidu.com/s?ie=utf-8&wd="+book.name+(FileUtils2.isEmpty(book.author)?"":" "+book.author)));
                        startActivity(intent);
                    }
                    if (index==3) {
                        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("http://www.baidu.com/s?ie=utf-8&wd="+book.name+" 书评"));
                        startActivity(intent);
                    }
                }

            });
            menu.showAt(v, AppConfig.dp2px(40),-AppConfig.dp2px(40));
        }
        if (v.getId()==R.id.read) openBook(-1);
        // Needs storage permission. If the book is on a shelf it is removed, and the shelf list is
        // refreshed when it was on the current shelf. Otherwise it is added without the shelf
        // chooser.
        if (v.getId()==R.id.addshelf) {
            if (!AppConfig.checkStoragePermission(this,"请注意, 加入书架需要应用获取本地存储空间的权限以缓存书籍信息, 是否进行权限设置?")) return;
            BookDatabase.BookRecord r = inShelf();
            if (r!=null) {
                BookDatabase.removeBook(r);
                if (r.shelf.equals(AppConfig.currentShelf)) WB.notifyShelfListChanged();
                setAddTitle();
            } else addToShelf(false);

        }
        if (v.getId()==R.id.addseeklist) DiscussHelper.showShuPing(this,book.name, book.author,"","");
        // The latest-chapter line opens the last chapter of the list.
        if (v==lastUpdate) {
            openBook(chapters.size()-1);
        }
        if (v==coverView) FileUtils2.openUrl(this,book.url);
        if (v==downloadB) BrowserAct.loadDownloadPage(this,book, AppConfig.localizeText("点击书籍下载链接可下载"));
    }

    /**
     * Sets up the vertical chapter list. The decoration gives the first and last rows an 8dp
     * bottom gap and all other rows 1dp.
     */
    private void initChapterAdapter() {
        rv=(RecyclerView) findViewById(R.id.chapterRv);
        LinearLayoutManager manager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        rv.setLayoutManager(manager);
        rv.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View itemView, RecyclerView parent, RecyclerView.State state) {
                final int pos = parent.getChildAdapterPosition(itemView);
                outRect.bottom = AppConfig.dp2px(pos==0 || pos==ChapterAdapterItemCount()-1?8:1);
            }
        });
        ChaptersAdapter adapter = new ChaptersAdapter();
        rv.setAdapter(adapter);
    }

    /**
     * webReadLevel above 1 offers only the web page: the book URL when there are no chapters, else
     * the chosen chapter, with -1 or 0 mapped to the first. Level 1 also offers forced optimized
     * reading through startRead2. Any lower level reads directly.
     */
    public void startRead(final S.WebBook book, final int chapterIndex) {
            if (book.site.webReadLevel>1) {
            new PopupMenuHelper.DialogBuilder(this)
                    .setTitle(R.string.tip).setMessage(getString(R.string.butigongyouhuatishi))
                    .setPositiveButton(R.string.dakaiwangyeban, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    String url;
                    if (book.chapters.size()==0) url = book.url;
                    else {
                        int index = chapterIndex<=0?0:chapterIndex;
                        url = book.chapters.get(index).url;
                    }
                    FileUtils2.openUrl(WebBookDetailAct.this, url);
                }
            }).setNegativeButton(R.string.cancel, null).show();
        } else if (book.site.webReadLevel==1) {
            new PopupMenuHelper.DialogBuilder(this)
                    .setTitle(R.string.tip).setMessage(getString(R.string.butigongyouhuatishi2))
                    .setPositiveButton(R.string.dakaiwangyeban, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    int i = chapterIndex<=0?0:chapterIndex;
                    FileUtils2.openUrl(WebBookDetailAct.this, book.chapters.get(i).url);
                }
            }).setExtraButton(getString(R.string.qiangzhiyouhua), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startRead2(book, chapterIndex);
                }
            }).show();
        } else startRead2(book, chapterIndex);
    }

    /**
     * Opens in the reader at once when it can. A chapter that must first be fetched, or any
     * chapter when openInReader returns false, is downloaded before opening.
     */
    public void startRead2(final S.WebBook book, int chapterIndex) {
        if((!book.site.javascriptContent && chapterIndex!=-1) || !openInReader(book, chapterIndex)) {
            // With no chapter given, the saved chapter index is read from the positions10
            // preferences, keyed by the lower-cased publish file path.
            if (chapterIndex==-1) {
                SharedPreferences sp = getSharedPreferences("positions10", Activity.MODE_PRIVATE);
                String f = WebBook.getPublishFilePath(book).toLowerCase();
                if (sp.contains(f)) {
                    String s = sp.getString(f,"0");
                    chapterIndex = AppConfig.parseInt(s);
                }
            }
            // Out-of-range or non-positive indexes fall back to the first chapter; urlForOpen
            // marks which download the callbacks should act on.
            if (chapterIndex<=0 || chapterIndex>=book.chapters.size()) chapterIndex=0;
            final int id=chapterIndex;
            urlForOpen = book.chapters.get(chapterIndex).url;
            createProgressDlg("", getString(R.string.downloading_content)+"\n"+book.chapters.get(chapterIndex).name);

            if (book.tsBook!=null) {
                getTsChapterContent(book, chapterIndex);
                return;
            }

            DownloadTask.Result result = new DownloadTask.Result();
            result.callback = new DownloadTask.Callback() {
                @Override
                public void onError(DownloadTask.Result result, String err) {
                    // Only the download for the latest urlForOpen may close the dialog and report,
                    // so results from an earlier tap are ignored.
                    if (result.url.equals(urlForOpen)) {
                        hideProgressDlg();
                        FileUtils2.showMessage(WebBookDetailAct.this, err);
                    }
                }

                @Override
                public void onProgress(DownloadTask.Result result, final int progress, final int totalSize) {
                }

                @Override
                public void onFinish(DownloadTask.Result result) {
                    // A null progressDlg means the dialog was dismissed or cancelled, and the
                    // result is then dropped.
                    if (progressDlg!=null && result.url.equals(urlForOpen)) {
                        S.BookSite council = book.site;
                        hideProgressDlg();
                        council.last_url = result.final_url;
                        String bookContent = S.getChapterContent(result.html, council);
                        S.WebChapter chap = book.chapters.get(id);
                        // An empty text is a failure unless the chapter name marks it as VIP. The
                        // fetched text is stored on the chapter only for sites without multi-page
                        // content.
                        if (FileUtils2.isEmpty(bookContent) && !S.isVipChapter(chap.name)) {
                            FileUtils2.showMessage(WebBookDetailAct.this, AppConfig.getAppContext().getString(R.string.get_content_failed));
                        } else {
                            if(FileUtils2.isEmpty(book.site.nextContentTag)) chap.html = bookContent;

                            //保存到txt并打开txt
                            openInReader(book, id);
                        }
                    }
                }

                @Override
                public void onCancel() {
                    hideProgressDlg();
                }
            };
            DownloadTask.download(null, result, new String[]{urlForOpen, null, book.site.userAgent});
        }
    }

    /**
     * Dismiss errors are logged instead of raised, and the reference is cleared either way.
     */
    public void hideProgressDlg() {
        progresBar.setVisibility(View.GONE);
        try {
            if (progressDlg!=null) progressDlg.dismiss();
        } catch (Exception e) {
            AppConfig.logError(e);
        }
        progressDlg =null;
    }

    /**
     * Reuses an open dialog by changing its text. A new dialog clears progressDlg when dismissed,
     * which the startRead2 callback checks.
     */
    private void createProgressDlg(String caption, String msg) {
        if (progressDlg!=null) {
            progressDlg.setTitle(caption);
            progressDlg.setMessage(msg);
        } else {
            progressDlg = AppConfig.showProgressDialog(this, caption, msg, true, true);
            progressDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    progressDlg=null;
                }
            });
        }
    }

    /**
     * URL of the chapter most recently requested by startRead2.
     */
    String urlForOpen;

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Fetches one TS chapter's text. Empty text shows the failure message, an error shows a toast,
     * and otherwise the text is stored on the chapter and the reader opens.
     */
    private void getTsChapterContent(final S.WebBook book, final int chapter_index) {
        TS.getChapter(book.chapters.get(chapter_index).tsChapter, new TS.OnChapterResult() {
            @Override
            public void result(String err, TS.Chapter chapter) {
                if (fromAct==null || fromAct.isFinishing()) return;

                hideProgressDlg();
                AppConfig.log("*getChapter: "+chapter.url);
                if (err==null) {
                    if (FileUtils2.isEmpty(chapter.text))
                        FileUtils2.showMessage(WebBookDetailAct.this, AppConfig.getAppContext().getString(R.string.get_content_failed));
                    else {
                        book.chapters.get(chapter_index).html = chapter.text;

                        //保存到txt并打开txt
                        openInReader(book, chapter_index);
                    }
                } else {
                    FileUtils2.showToast(WebBookDetailAct.this, err);
                }
            }
        });
    }

    /**
     * Needs storage permission. While the reading tip has not been turned off, it is shown first
     * with "never ask" pre-checked. OK saves the choice and continues; Cancel stops. noad is set
     * when the tip is shown and is passed to the reader.
     */
    private void openBook(final int chapter_index) {
        if (!AppConfig.checkStoragePermission(this,"请注意, 优化阅读需要应用获取本地存储空间的权限以缓存书籍信息, 是否进行权限设置?")) return;
        noad = !AppConfig.readTipNeverAsk;
        if (noad) {
            ScrollView view = (ScrollView) LayoutInflater.from(this).inflate(R.layout.do_event_confirm, null);
            final TextView text = (TextView) view.findViewById(R.id.ofTextView);
            final CheckBox neverAsk = (CheckBox) view.findViewById(R.id.ofNeverAskAgain);
            text.setText(Html.fromHtml(AppConfig.readAssetText("关于优化阅读.htm")));
            neverAsk.setChecked(true);
            new PopupMenuHelper.DialogBuilder(this).setView(view).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    AppConfig.readTipNeverAsk = neverAsk.isChecked();
                    openBook2(chapter_index);
                }
            }).setNegativeButton(R.string.cancel, null).show();
        } else openBook2(chapter_index);

    }

    /**
     * For webReadLevel below 2 a chapter list is required. An index past the end becomes 0, and
     * the list is attached to the book before startRead.
     */
    private void openBook2(int chapter_index) {
        if (book.site.webReadLevel<2) {
            if (chapters==null || chapters.size()==0) {
                FileUtils2.showToast(this, getString(R.string.duquzhangjieliebiaozhong));
                return;
            }
        }

        if (chapter_index>=chapters.size()) chapter_index=0;
        book.chapters = chapters;
        startRead(book, chapter_index);
    }

    /**
     * Saves the book and builds a reader Intent. JavaScript-content sites always open, at the
     * chosen chapter when one is given. With no chapter the reader opens only when the local text
     * file and the site directory already exist. Otherwise the reader opens at the chapter,
     * position 0. Returns false only when no Intent was built.
     */
    private boolean openInReader(S.WebBook b, int selChapter) {
        Intent intent=null;
        if (b.site.javascriptContent) {
            AppConfig.lastBookFile = WebBook.getPublishFilePath(b);
            WebBook.saveWebBook(b, false);

            intent = new Intent(this, ActivityTxt.class);
            intent.putExtra("bookFile", AppConfig.lastBookFile);
            if (selChapter!=-1) {
                AppConfig.lastChapter = selChapter;
                AppConfig.lastPosition = 0;
                intent.putExtra("online_book", AppConfig.lastBookFile);
                intent.putExtra("chapter", selChapter);
                intent.putExtra("position", 0L);
            }
        } else if (selChapter==-1) {
            String txtPath = WebBook.getPublishFilePath(b);
            String urlFile = WebBook.getBookDirForBook(b)+"/"+b.site.siteTag;
            if (FileUtils2.fileExists(txtPath) && FileUtils2.pathExists(urlFile)) {
                AppConfig.lastBookFile = txtPath;
                WebBook.saveWebBook(b, false);

                intent = new Intent(this, ActivityTxt.class);
                intent.putExtra("bookFile", AppConfig.lastBookFile);
            }
        } else {
            AppConfig.lastBookFile = WebBook.getPublishFilePath(b);
            AppConfig.lastChapter = selChapter;
            AppConfig.lastPosition = 0;
            WebBook.saveWebBook(b, false);

            intent = new Intent(this, ActivityTxt.class);
            intent.putExtra("online_book", AppConfig.lastBookFile);
            intent.putExtra("bookFile", AppConfig.lastBookFile);
            intent.putExtra("chapter", selChapter);
            intent.putExtra("position", 0L);
        }
        // Before the reader starts, settings are saved, history and the recent list are updated,
        // and all downloads are stopped.
        if (intent!=null) {
            AppConfig.trace("before TXT2:");
            AppConfig.saveSettings(false);
            hideProgressDlg();
            intent.putExtra("fromOuterApp", fromOuterApp);
            if (noad) intent.putExtra("noad", true);
            startActivityForResult(intent, 1);
            WB.notifyRecentListChanged(AppConfig.lastBookFile);
            AppConfig.addToHistory(AppConfig.lastBookFile);
            DownloadTaskAsync.stopAllTasks("book detail before open");

            //还原存储网址
            if (S.store!=null) {
                for (S.WebBook wb : b.sources) {
                    if (wb.site==S.store) {
                        FileUtils2.saveFileText(S.getStoreUrlFile(wb.name, wb.author), wb.url);
                        break;
                    }
                }
            }
            return true;
        }
        else return false;
    }


    /**
     * When AppConfig.reopenDetail is set after the reader returns, this page is restarted as a
     * fresh instance with the same fromOuterApp flag.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (AppConfig.reopenDetail) {
            Intent intent = new Intent(this, WebBookDetailAct.class);
            intent.putExtra("fromOuterApp", fromOuterApp);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Marks every source untested by clearing its load time and tag, queues them all and routes
     * results to this page. The download batch starts before the progress dialog is created.
     */
    private void doTestUrls() {
        //set to untested
        testBooks = new ArrayList<>();
        for (S.WebBook b : book.sources) {
            b.site.load_time = 0;
            b.site.tag = null;
            testBooks.add(b);
        }
        fromBooks = book.sources;
        fromAct = this;
        fromActHandler = handler;

        startTestUrls();
        createTestInfoDlg(getString(R.string.zhengzaisaomiaoshuyuan), false);
    }

    /**
     * The speed test button shows only for books with more than one source; a long press shows its
     * tip and returns false.
     */
    private void setSpeedTestEvents() {
        speedTest.setVisibility(book.sources.size()>1?View.VISIBLE:View.GONE);
        speedTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doTestUrls();
            }
        });
        speedTest.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                FileUtils2.showToast(WebBookDetailAct.this, getString(R.string.saomiaoshuyuan));
                return false;
            }
        });
    }

    /**
     * Fills the source spinner. After a speed test, sources with a measured time show it in
     * milliseconds. Other sources are numbered by runs of the same site: for [X, X, Y] the labels
     * become "X 1", "X 2", "Y". The first entry gets "1" only once a second appears.
     */
    public void setSourceList() {
        if (book==null || book.sources ==null) {
            finish();
            return;
        }

        ((TextView)findViewById(R.id.source)).setText(getString(R.string.web_sources)+" ("+ book.sources.size() +")");

        CharSequence[] ss = new CharSequence[book.sources.size()];
        S.BookSite preSite=null;
        int num=1; //save current num for each source
        for (int k=0;k< book.sources.size();k++) {
            if (speedTested && book.sources.get(k).site.load_time>0) {
                ss[k] = Html.fromHtml(book.sources.get(k).site.name()+" <small><font color=\"#888888\">("+book.sources.get(k).site.load_time+"毫秒)</font></small>");
            }
            else {
                S.BookSite site = book.sources.get(k).site;
                if (preSite==null) preSite = site;
                else if (preSite==site) num++;
                else {
                    num=1;
                    preSite = site;
                }

                ss[k] = site.name()+(num>1?" "+num:"");
                if (num==2) ss[k-1] = site.name()+" "+1;
            }
        }

        ArrayAdapter adapter=new ArrayAdapter(this,android.R.layout.simple_spinner_item,ss);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        SourceSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (AppConfig.darkTheme) {
                    for (int k=0;k<adapterView.getChildCount();k++) {
                        if (adapterView.getChildAt(k) instanceof TextView) {
                            ((TextView)adapterView.getChildAt(k)).setTextColor(AppConfig.getTextColor());
                        }
                    }
                }

                // setSelection below also fires this listener. The identity check makes picking
                // the source already shown do nothing, while another source replaces book and
                // reloads.
                if (i<book.sources.size() && book!=book.sources.get(i)) {
                    book = book.sources.get(i);
                    fillBookInfo(true);
                    progresBar.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        SourceSp.setAdapter(adapter);

        // Selects the current book's entry in the list.
        int sel=0;
        for (sel=0;sel< book.sources.size();sel++)
            if ( book.sources.get(sel)== book) break;
        SourceSp.setSelection(sel);

        setSpeedTestEvents();

    }

    /**
     * Builds the info line from category, character count and update time, hiding it when all are
     * empty. The latest-chapter line stays hidden until updateChapterList shows it. Claims fromAct
     * and fromActHandler for this page, and with getDetailFromWeb starts a chapter load.
     */
    public void fillBookInfo(boolean getDetailFromWeb) {
        String info="";
        if (!FileUtils2.isEmpty(book.category)) info+=book.category+" ";
        if (!FileUtils2.isEmpty(book.charCount)) info+=getString(R.string.zishu)+book.charCount+" ";
        if (!FileUtils2.isEmpty(book.updateTime)) info+="最近更新: "+book.updateTime+" ";
        info = info.trim();
        findViewById(R.id.other).setVisibility(FileUtils2.isEmpty(info)?View.GONE:View.VISIBLE);
        ((TextView)findViewById(R.id.other)).setText(info);
        lastUpdate.setVisibility(View.GONE);

        ((TextView)findViewById(butterknife.R.id.title)).setText(book.name);
        ((TextView)findViewById(R.id.author)).setText(book.author);
        ((TextView)findViewById(R.id.author)).setTextColor(AppConfig.getLinkColor());
        fillDescription();
        AppConfig.log("coverUrl: "+book.coverUrl);
        coverView.setImageURI(book.coverUrl);

        downloadB.setVisibility(book.site.downloadable?View.VISIBLE:View.GONE);

        fromAct=this;
        fromActHandler=handler;

        if (getDetailFromWeb) {
            getBookChapters(book, book.url, true, false, 0);
        }
    }

    /**
     * Refuses while there are no chapters yet. notify is true only from a long press. A plain tap
     * instead shows a toast naming the shelf that was used.
     */
    private void addToShelf(final boolean notify) {
        if (chapters==null || chapters.size()==0) {
            FileUtils2.showToast(this,getString(R.string.downloading_content));
            return;
        }

        book.chapters = chapters;
        WB.addToShelf(WebBookDetailAct.this, null, book, null, notify, notify, new WB.AfterAdd() {
            @Override
            public void OnAdded() {
                setAddTitle();
            }
        });
        if (!notify) FileUtils2.showToast(this,getString(R.string.yifangru)+ WB.getLastAddShelf()+getString(R.string.changanuanzeshujia));

    }

    @Override
    public boolean onLongClick(View v) {
        if (v.getId()==R.id.addshelf) {addToShelf(true);return true;}
        return false;
    }

    /**
     * Redraws from the top. When the book is already on a shelf under its name and author key, its
     * record is removed and re-added to the same shelf with the new chapter list.
     */
    public void updateChapterList() {
        rv.getAdapter().notifyDataSetChanged();
        rv.scrollToPosition(0);

        //update info and re-add to shelf if the book is already there
        lastUpdate.setVisibility(chapters.size()<=0?View.GONE:View.VISIBLE);
        if (chapters.size()>0) {
            BookDatabase.BookRecord r = BookDatabase.getBook(BookDatabase.getBookKey(book.name, book.author));
            if (r!=null) {
                BookDatabase.removeBook(r);
                book.chapters=chapters;
                WB.addToShelf(this,null, book, r.shelf,false, false, null);
            }
            lastUpdate.setText(getString(R.string.latest_chapter)+": "+chapters.get(chapters.size()-1).name);
        }
    }

    /**
     * Offers the web page, cancel or a retry that reloads from the web. With more than one source
     * the message names how many others exist, and the neutral button runs the speed test instead
     * of opening the web page.
     */
    private void showErrorBookInfo() {
        if (errorDlg!=null) return;

        errorDlg = new PopupMenuHelper.DialogBuilder(this);
        errorDlg.setMessage(AppConfig.localizeText("暂未能有效获取书籍信息, 请稍等. 可打开网页版查看, 或五秒后重试."))
                .setNeutralButton(getString(R.string.dakaiwangyeban), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        clearCachedWebViews();
                        FileUtils2.openUrl(WebBookDetailAct.this, book.url);
                    }
                }).setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        clearCachedWebViews();
                    }
                }).setNegativeButton(R.string.chongshi, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        fillBookInfo(true);
                        progresBar.setVisibility(View.VISIBLE);
                    }
                }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        errorDlg = null;
                    }
                });

        //offer the other sources when there are any
        if (book.sources.size()>1) {
            errorDlg.setMessage(AppConfig.localizeText("暂未能有效获取书籍信息, 请稍等, 或五秒后重试, 或查看其它")
                    +(book.sources.size()-1)+getString(R.string.weinenghouqushuji3));
            errorDlg.setNeutralButton(getString(R.string.chakanqitashuyuan), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    doTestUrls();
                }
            });
        }
        errorDlg.setCancelable(false).show();
    }

    /**
     * Starts a web search with selection for the book's author.
     */
    public void onAuthorClick(View v) {
        WB.doWebSearchWithSelect(this,book.author);
    }

    /**
     * Rows hold a TextView inside a LinearLayout. position is set on every bind so clicks know the
     * row.
     */
    class BookRvViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ViewGroup base;
        TextView tv;
        int position;

        public BookRvViewHolder(View itemView, int viewType) {
            super(itemView);
            base = (ViewGroup) itemView;
            base.setBackgroundColor(AppConfig.getBackgroundColor());
            base.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            tv = new TextView(WebBookDetailAct.this);
            base.addView(tv, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            // View type 0 is the description header, which is drawn in a different grey and gets
            // no click listener.
            if (AppConfig.darkTheme) tv.setTextColor(viewType==0?0xFFBBBBBB:0xFF888888);
            else tv.setTextColor(viewType==0?0xFF666666:0xFF888888);
            int pd = AppConfig.dp2px(24);
            tv.setPadding(pd,AppConfig.dp2px(8),pd,AppConfig.dp2px(8));
            tv.setBackgroundResource(AppConfig.getItemBackground(WebBookDetailAct.this));
            if (viewType>0)
                base.setOnClickListener(this);

        }

        @Override
        public void onClick(View v) {
            // The "show all" row, MAX_COUNT+1, exists only when there are more than MAX_COUNT
            // chapters. Any other row opens chapter position-1, since row 0 is the header.
            if (FileUtils2.isEmptyList(chapters)) return;
            if (chapters.size()>MAX_COUNT && position==MAX_COUNT+1) showAllChapters();
            else openBook(position-1);
        }
    }

    class ChaptersAdapter extends RecyclerView.Adapter {
        /**
         * The header holder is created once and returned again for view type 0, so the description
         * view and desTv survive rebinds.
         */
        RecyclerView.ViewHolder topHolder;

        @Override
        public int getItemCount() {
            return ChapterAdapterItemCount();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            BookRvViewHolder h = (BookRvViewHolder) holder;
            h.position = position;
            // The header is never recycled and fills the description only on its first bind.
            if (position==0) {
                h.setIsRecyclable(false);

                if (topHolder==null) {
                    topHolder = h;
                    desTv = h.tv;
                    fillDescription();
                }
            } else if (chapters.size()>MAX_COUNT && position==MAX_COUNT+1) {
                h.tv.getPaint().setFakeBoldText(true);
                // Sites with webReadLevel above 1 label this row as other chapters. Others show
                // the total chapter count.
                h.tv.setText(book.site.webReadLevel>1?getString(R.string.qitazhangjie):(getString(R.string.xianshisuoyhouzhangjie)+chapters.size()+"章)"));
            } else if (chapters!=null && position-1<chapters.size()) {
                h.tv.getPaint().setFakeBoldText(false);
                h.tv.setText(chapters.get(position-1).name);
            } else h.tv.setText("");
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType==0 && topHolder!=null) return topHolder;

            ViewGroup base = new LinearLayout(WebBookDetailAct.this);
            RecyclerView.ViewHolder holder = new BookRvViewHolder(base, viewType);
            return holder;
        }

        /**
         * Each position is its own view type. This is what tells the header (type 0) apart in
         * onCreateViewHolder and the view holder.
         */
        @Override
        public int getItemViewType(int position) {
            return position;
        }
    }

}
