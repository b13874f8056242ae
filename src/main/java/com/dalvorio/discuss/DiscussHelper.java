/*
 * Holds the app-wide static helpers behind the book-discussion screens: night-mode colours,
 * routing to screens by path, comment and tag text formatting, local search history, and the
 * upload of collected book data. The static state (night flag, collectHandler, cached search keys,
 * the last comment dialog) is shared by every caller and lives for the whole process. Shelf and
 * local-book work is not done here: it is posted as numbered messages to collectHandler, so all
 * those calls do nothing until a handler is assigned. Network work goes through MRManager
 * observables. updateBookMetaAndComments chains two comment queries, a need-to-upload check and
 * the upload, then reports back through an EventBus event and the book's callback.
 */
package com.dalvorio.discuss;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.dalvorio.baseapplication.DensityUtil;
import com.dalvorio.baseapplication.applocation.BaseMainApplication;
import com.dalvorio.baseapplication.been.BookAndDiscuss;
import com.dalvorio.baseapplication.been.BookUpload;
import com.dalvorio.baseapplication.been.account.UserInfo;
import com.dalvorio.baseapplication.been.discuss.CommentContent;
import com.dalvorio.baseapplication.been.seekbook.BookThirdShuPing;
import com.dalvorio.baseapplication.been.seekbook.CommentSubmiter;
import com.dalvorio.baseapplication.been.seekbook.Comments;
import com.dalvorio.baseapplication.been.seekbook.DiscussUpload;
import com.dalvorio.baseapplication.been.seekbook.EditorContent;
import com.dalvorio.baseapplication.event.BookUpdateSuccessEvent;
import com.dalvorio.baseapplication.event.NightBlackModeEvent;
import com.dalvorio.baseapplication.http.MRManager;
import com.dalvorio.baseapplication.http.body.BaseRequest;
import com.dalvorio.baseapplication.login.AccountData;
import com.dalvorio.baseapplication.tablayout.TabLayout;
import com.dalvorio.baseapplication.tools.SPTools;
import com.dalvorio.baseapplication.tools.StringTools;
import com.dalvorio.baseapplication.tools.ToastTools;
import com.dalvorio.baseapplication.zhou.ZhouBase;
import com.dalvorio.discuss.shuhuang.CommentDialog;
import com.dalvorio.discuss.tools.JsonTools;
import com.dalvorio.discuss.tools.LogTools;
import com.dalvorio.discuss.tools.TencentHeaderImgUploadTools;
import com.dalvorio.discuss.tools.TencentUploadTools;
import com.dalvorio.discuss.tools.Tools;
import com.dalvorio.discuss.tools.UploadListener;
import com.google.gson.Gson;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

public class DiscussHelper {
    /**
     * Global night-mode flag read by every colour getter below; change it through setNightMode so
     * the other modules' copies and listeners stay in step.
     */
    public static boolean night = false;
    public static long lastCommentTime = 0;
    public static long lastLCommentTime = 0;
    public static Handler collectHandler = null;
    public static String cache_folder;
    public static String pic_folder;
    public static String curChapterText;
    private static long firstReleaseDay = 0;
    public static boolean historyItemShow = false;
    public static ForumMainFragment forumInstance = null;
    /**
     * IGNORE_COMMENT_COUNT is the server comment count above which updateBookMetaAndComments drops
     * all locally collected short comments instead of de-duplicating them one by one.
     */
    public static int IGNORE_COMMENT_COUNT = 25, MIN_COMMENT_CHARS = 3, LESS_COMMENT_COUNT = 5;
    /**
     * showCommSource switches getCommentTimeStr from a relative time to a source label for
     * imported comments.
     */
    public static boolean debug = false, privacyOk = false, showCommSource = false;
    /**
     * Phrases that make isBadComment(String) return true before the positive and negative word
     * lists are checked.
     */
    public static String[] ignoreComms = new String[]{"追书神器", "龙空", "优书", "yousuu", "lkong"};

    public static int getBaseColor() {
        return getContext().getResources().getColor(R.color.base_color);
    }

    /**
     * Prefers a fixed subfolder of the shared Pictures directory when that directory exists;
     * otherwise falls back to pic_folder, which stays null until something assigns it.
     */
    public static String getPicFolder() {
        if (DensityUtil.isFolder("/sdcard/Pictures"))
            return "/sdcard/Pictures/书伴";
        return pic_folder;
    }

    public static Context getContext() {
        return BaseMainApplication.application.getApplicationContext();
    }

    /**
     * Each colour getter picks one of two values from the night flag, so callers must re-read them
     * after a night-mode change rather than caching the result.
     */
    public static int getHeaderBarColor() {
        int c = night ? 0xFF303135 : 0xFF37474F;
        return c;
    }

    public static int getLineColor() {
        return night ? 0xff666666 : 0xfff4f4f4;
    }

    public static int getLine2Color() {
        return night ? 0xff444445 : 0xffe2e2e2;
    }

    public static int getLine3Color() {
        return night ? 0xff505050 : 0xfff0f0f0;
    }

    /**
     * On API level 23 or lower in day mode the status bar takes the list background colour; in
     * every other case it matches the toolbar background.
     */
    public static int getStatusBarBackColor() {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M && !night)
            return DiscussHelper.getListBackColor();

        return DiscussHelper.getToolbarBackColor();
    }

    public static int getToolbarBackColor() {
        return night ? getContext().getResources().getColor(R.color.material_grey_850) : Color.WHITE;
    }

    public static int getToolbarTextColor() {
        return night ? getContext().getResources().getColor(R.color.material_grey_350) : getContext().getResources().getColor(R.color.material_grey_800);
    }

    public static int getListBackColor() {
        return night ? getContext().getResources().getColor(R.color.material_grey_720) : 0xfff1f1f1;
    }

    public static int getItemBackColor() {
        return night ? getContext().getResources().getColor(R.color.material_grey_800) : Color.WHITE;
    }

    public static int getItemTextColor() {
        return getContext().getResources().getColor(night ? R.color.material_grey_350 : R.color.material_grey_750);
    }

    public static int getItemSubTextColor() {
        return night ? 0xffaaaaaa : 0xff888888;
    }

    /**
     * Same grey as the day sub-text but with partial alpha, and unaffected by night mode.
     */
    public static int getItemSubTextHidenColor() {
        return 0xaa888888;
    }

    /**
     * Acts only when the value actually changes, so repeated calls with the same value post no
     * event. It updates the flag here, in DensityUtil and in ZhouBase, then posts
     * NightBlackModeEvent for subscribers to recolour.
     */
    public static void setNightMode(final boolean b){
        if (night != b) {
            night = b;
            DensityUtil.night = b;
            ZhouBase.updateNightMode();
            EventBus.getDefault().post(new NightBlackModeEvent(b));
        }
    }

    /**
     * Asks the handler to refresh the user picture and level after 100 ms; the what code 42 must
     * match the handler's own dispatch, and the call is dropped when no handler is set.
     */
    public static void updateUserPicAndLevel() {
        if (collectHandler != null)
            collectHandler.sendEmptyMessageDelayed(42, 100);
    }

    /**
     * Opens the reader through an explicit component in a fixed host package; if that activity is
     * not installed, startActivity throws ActivityNotFoundException.
     */
    public static void openBook(Context con, String bookFile) {
        Intent intent = new Intent();
        intent.setClassName("com.xueyue.shuban", "com.xueyue.shuban.ActivityTxt");
        intent.putExtra("bookFile", bookFile);
        intent.putExtra("fromShuku", true);
        con.startActivity(intent);
    }

    /**
     * Hands the book to the handler as message 0 after 100 ms; the handler decides what collecting
     * means.
     */
    public static void autoCollect(final WWBookMeta book) {
        if (collectHandler != null)
            collectHandler.sendMessageDelayed(collectHandler.obtainMessage(0, book), 100);
    }

    /**
     * Broadcasts the upload outcome; the book may be null on failure paths, so subscribers must
     * tolerate that.
     */
    public static void updateCurrentActivity(boolean success, BookAndDiscuss book) {
        BookUpdateSuccessEvent event = new BookUpdateSuccessEvent(success, book);
        EventBus.getDefault().post(event);
    }

    /**
     * Lazily loaded search-history cache shared by all callers; it is null until the first
     * getBookKeys call.
     */
    private static ArrayList<String> bookKeys;

    /**
     * Loads the history once from a text file under the app's shared_prefs directory. If the file
     * is missing it seeds a default set via initBookKeys, which also writes the file. Later calls
     * return the same cached list, so changes made by callers to the returned list are seen
     * everywhere.
     */
    public static ArrayList<String> getBookKeys() {
        if (bookKeys == null) {
            String name = getContext().getApplicationInfo().dataDir + "/shared_prefs/web_book_search";
            if (!DensityUtil.isFile(name))
                bookKeys = initBookKeys();
            else
                bookKeys = DensityUtil.text2StringList(DensityUtil.getFileText(name));
        }
        return bookKeys;
    }

    public static void saveBookKeys(ArrayList<String> keys) {
        String name = getContext().getApplicationInfo().dataDir + "/shared_prefs/web_book_search";
        DensityUtil.saveFileText(name, DensityUtil.stringList2Text(keys));
    }

    /**
     * Normalises the key, then moves it to the front with no duplicates and persists the list.
     * Example: history [A, B, C] and saving " B " gives [B, A, C]; a 40-character key is cut to
     * its first 30 characters first; a blank key changes nothing.
     */
    public static void saveBookKey(String key) {
        key = key.trim();
        if (DensityUtil.isNull(key)) return;
        if (key.length() > 30)
            key = key.substring(0, 30);
        // Removing before re-adding keeps each key once and makes the newest search come first.
        if (getBookKeys().contains(key))
            getBookKeys().remove(key);
        getBookKeys().add(0, key);
        saveBookKeys(getBookKeys());
    }

    /**
     * Replaces the cached list and writes the empty list, so the defaults from initBookKeys are
     * not reseeded while the file exists.
     */
    public static void clearBookKeys() {
        bookKeys = new ArrayList<>();
        saveBookKeys(bookKeys);
    }

    /**
     * Builds six default keys and removes random entries until exactly three remain, so a fresh
     * install shows a random three of the six. It persists them at once so the next cold start
     * reads the file instead of picking again.
     */
    private static ArrayList<String> initBookKeys() {
        ArrayList<String> mBookKeys = new ArrayList<>();
        mBookKeys.add("择天记");
        mBookKeys.add("鬼吹灯");
        mBookKeys.add("全职高手");
        mBookKeys.add("我欲封天");
        mBookKeys.add("搜神记");
        mBookKeys.add("将夜");

        while (mBookKeys.size() > 3)
            mBookKeys.remove(DensityUtil.myRandom(mBookKeys.size()));

        saveBookKeys(mBookKeys);
        return mBookKeys;
    }

    /**
     * LOCAL_BOOK is reused as a plain carrier here: the name goes in bookName and the URL in the
     * author slot, and the handler (message 3) must read them in that order. The context is
     * attached because the handler needs one to open the page.
     */
    public static void openWebUrl(Context con, String inputUrl, String inputName) {
        if (collectHandler != null) {
            LOCAL_BOOK param = new LOCAL_BOOK(inputName, inputUrl, null);
            param.context = con;
            collectHandler.sendMessageDelayed(collectHandler.obtainMessage(3, param), 0);
        }
    }


    public static void searchBook(Context con, String bookName) {
        Intent intent = new Intent();
        intent.setClassName("com.xueyue.shuban", "com.dalvorio.WB.WebSearchAct");
        intent.putExtra("key", bookName);
        con.startActivity(intent);
    }

    /**
     * Message 5 carries the caller's LOCAL_BOOK unchanged; the handler reads the cover fields from
     * it.
     */
    public static void saveShelfBookCover(LOCAL_BOOK book) {
        if (collectHandler != null)
            collectHandler.sendMessageDelayed(collectHandler.obtainMessage(5, book), 0);
    }

    /**
     * Message 6; author is an empty string and onLoad receives the handler's answer through
     * done().
     */
    public static void searchShelf(String bookName, ResultInterface onLoad) {
        if (collectHandler != null) {
            LOCAL_BOOK param = new LOCAL_BOOK(bookName, "", onLoad);
            collectHandler.sendMessageDelayed(collectHandler.obtainMessage(6, param), 0);
        }
    }

    /**
     * Message 1 asks the handler whether this name and author pair exists locally; the answer
     * arrives through onLoad.
     */
    public static void checkLocalBook(String bookName, String author, ResultInterface onLoad) {
        if (collectHandler != null) {
            LOCAL_BOOK param = new LOCAL_BOOK(bookName, author, onLoad);
            collectHandler.sendMessageDelayed(collectHandler.obtainMessage(1, param), 0);
        }
    }

    /**
     * Message 7; the cover URL rides in the bookName slot and the bitmap in obj, since LOCAL_BOOK
     * has no dedicated fields for them.
     */
    public static void saveAsReadBackground(String coverUrl, Bitmap bmp) {
        if (collectHandler != null) {
            LOCAL_BOOK param = new LOCAL_BOOK(coverUrl, null, null);
            param.obj = bmp;
            collectHandler.sendMessageDelayed(collectHandler.obtainMessage(7, param), 0);
        }
    }

    /**
     * Mutates the caller's LOCAL_BOOK (obj and onResult are overwritten) before posting message 2,
     * so the same instance should not be reused for another pending request.
     */
    public static void bookAndDiscussToShelf(LOCAL_BOOK book, BookAndDiscuss bd, ResultInterface onResult) {
        if (collectHandler != null) {
            book.obj = bd;
            book.onResult = onResult;
            collectHandler.sendMessageDelayed(collectHandler.obtainMessage(2, book), 0);
        }
    }

    /**
     * Prefers the server id cached by saveBookId. It falls back to the name-and-author endpoint
     * only when both are non-empty, and does nothing otherwise. Results are only logged.
     */
    public static void uploadHot(String bookName, String author) {
        String bookId = getBookId(bookName, author);
        if (com.dalvorio.discuss.tools.StringTools.isNotEmpty(bookId)) {
            MRManager.getInstance(getContext()).addHeatDegreeByBookId(bookId).subscribe(new Observer<BaseRequest>() {
                @Override
                public void onSubscribe(Disposable d) {

                }

                @Override
                public void onNext(BaseRequest baseRequest) {
                    LogTools.H("上传书籍热度id " + baseRequest.getErrorCode());
                }

                @Override
                public void onError(Throwable e) {
                    e.printStackTrace();
                }

                @Override
                public void onComplete() {

                }
            });
        } else if (com.dalvorio.discuss.tools.StringTools.isNotEmpty(bookName) && com.dalvorio.discuss.tools.StringTools.isNotEmpty(author)) {
            MRManager.getInstance(getContext()).addHeatDegreeByBook(bookName, author).subscribe(new Observer<BaseRequest>() {
                @Override
                public void onSubscribe(Disposable d) {

                }

                @Override
                public void onNext(BaseRequest baseRequest) {
                    LogTools.H("上传书籍热度 " + baseRequest.getErrorCode());
                }

                @Override
                public void onError(Throwable e) {
                    e.printStackTrace();
                }

                @Override
                public void onComplete() {

                }
            });
        }
    }

    public static void saveTagsCollectedTime(String bookName, String bookAuth) {
        String key = bookName + "@" + bookAuth;
        getContext().getSharedPreferences("auto_collect_time", 0).edit().putLong(key, System.currentTimeMillis()).apply();
    }

    /**
     * Returns 0 when the pair was never collected, which shouldUpdateCollectTags always treats as
     * overdue.
     */
    public static long getTagsCollectedTime(String bookName, String bookAuth) {
        String key = bookName + "@" + bookAuth;
        return getContext().getSharedPreferences("auto_collect_time", 0).getLong(key, 0);
    }

    /**
     * Two gates decide collection. First, the device must not have collected this book within the
     * window. Then a book with no last-update time always qualifies; a book that already has
     * server tags qualifies only if the server's collect time is also outside the window; a book
     * with an update time but no tags qualifies.
     */
    public static boolean shouldCollectBookTags(BookAndDiscuss original) {
        if (!shouldUpdateCollectTags(getTagsCollectedTime(original.getBookName(), original.getBookAuthor())))
            return false;
        if (DensityUtil.isNull(original.getLastTime())) return true;
        if (!DensityUtil.isNull(original.getTags()))
            return shouldUpdateCollectTags(com.dalvorio.discuss.tools.StringTools.timeValue(original.getCollectTime()));
        return true;
    }

    /**
     * True when more than the span DensityUtil.day(15L) has passed since the given millisecond
     * timestamp; a timestamp of 0 always passes.
     */
    public static boolean shouldUpdateCollectTags(long lastCollectTime) {
        return System.currentTimeMillis() - lastCollectTime > DensityUtil.day(15L);
    }

    public static void saveBookId(String bookName, String bookAuth, String id) {
        String key = bookName + "@" + bookAuth;
        getContext().getSharedPreferences("book_id_cache", 0).edit().putString(key, id).apply();
    }

    /**
     * Returns an empty string, not null, on a cache miss, which uploadHot relies on to fall back
     * to name and author.
     */
    public static String getBookId(String bookName, String bookAuth) {
        String key = bookName + "@" + bookAuth;
        return getContext().getSharedPreferences("book_id_cache", 0).getString(key, "");
    }

    /**
     * Joins up to three parts. Example: words "50", state "S" and last time "2小时前" give "字数 50  S
     * (不久前)", and with showHot and heat 7 a line break and "热度 7" are appended. Separators are
     * added only when something came before.
     */
    public static String createBookMetaText(BookAndDiscuss book, boolean showHot) {
        StringBuffer sb = new StringBuffer();

        String bookWords = book.getBookWords();
        if (StringTools.isNotEmpty(bookWords))
            sb.append("字数 " + bookWords);

        String lastTime = book.getLastTime();
        if (!DensityUtil.isNull(lastTime)) {
            if (sb.length() > 0) sb.append("  ");
            lastTime = getDisplayBookUpdateTime(lastTime);
            String status = book.getState();
            if (!DensityUtil.isNull(status))
                sb.append(status + " (" + lastTime + ")");
            else
                sb.append(lastTime);
        }

        if (showHot && book.getHeatDegree() > 0) {
            if (sb.length() > 0) sb.append("\n");
            sb.append("热度 " + book.getHeatDegree());
        }

        return sb.toString();
    }

    /**
     * Splits on commas and skips tags containing '-'; each kept tag is followed by a space.
     * Example: "a,b-c,d" gives "a d ".
     */
    public static String getTagsDisplay(String tagsStr) {
        if (tagsStr == null) return "";
        String[] tags = tagsStr.split(",");
        String display = "";
        for (String tag : tags) {
            if (!isBrokenTag(tag))
                display += tag + " ";
        }
        return display;
    }

    /**
     * Cuts the tag at its first ASCII '(' so a display form like "fantasy(12)" opens the page for
     * "fantasy".
     */
    public static void openTagPage(String tag) {
        String shortTag = tag;
        if (tag.contains("(")) shortTag = tag.substring(0, tag.indexOf("("));
        DensityUtil.log("open tag: " + shortTag);
        ARouter.getInstance().build("/discuss/PaiHangActivity").withString("tag", shortTag).navigation();
    }

    /**
     * Only the most recently opened dialog and its listener are kept; each addSubShuPing call
     * replaces both.
     */
    private static CommentDialog commentDialog;
    private static CommentDialog.DialogListener dialogListener;

    /**
     * Shows the short-comment dialog for a book. Submitting posts a CommentSubmiter with discussId
     * "0" and comment type 6 and toasts the server result, with code 108 shown as a locked page.
     * The extra button instead opens the long-review editor, passing a DiscussUpload serialised to
     * JSON with Gson.
     */
    public static void addSubShuPing(final Context context, final String bookName, final String author, final String chapter, final String img) {
        commentDialog = new CommentDialog(context);
            dialogListener = new CommentDialog.DialogListener() {
                @Override
                public void onSbumit(String cont, Comments comments) {
                    LogTools.H(cont);
                    CommentSubmiter commitClass = new CommentSubmiter();
                    commitClass.setDiscussId("0");
                    commitClass.setCont(cont);
                    commitClass.setBookAuth(author);
                    commitClass.setBookName(bookName);
                    commitClass.setCommType(6);
                    MRManager.getInstance(context).submitComment(commitClass).subscribe(new Observer<BaseRequest>() {
                        @Override
                        public void onSubscribe(Disposable d) {

                        }

                        @Override
                        public void onNext(BaseRequest request) {
                            if (request.getErrorCode() == 0) {
                                ToastTools.showToast(context, "评论成功！");
                            } else if (request.getErrorCode() == 108) {
                                ToastTools.showToast(context, "当前页已被锁定, 不能评论");
                            } else {
                                ToastTools.showToast(context, request.getErrorMsg());
                            }
                        }

                        @Override
                        public void onError(Throwable throwable) {
                            throwable.printStackTrace();
                        }

                        @Override
                        public void onComplete() {

                        }
                    });
                }
            };
        commentDialog.setListener(dialogListener);

        commentDialog.setMoreListener(new CommentDialog.DialogMoreListener() {
            @Override
            public void onClick() {
                DiscussUpload discussUpload = new DiscussUpload();
                discussUpload.setBookNme(bookName);
                discussUpload.setBookAuthor(author);

                discussUpload.setBookicn(img);
                discussUpload.setChiType(1);
                discussUpload.setType(4);
                // Reads the nickname from the logged-in account info; this assumes AccountData
                // already holds a user.
                discussUpload.setUserName(AccountData.getInstance().getmUserInfo().getPetName());
                discussUpload.setBookType("");

                ARouter.getInstance().build("/discuss/ShuPinCreatActivity").withString("json", new Gson().toJson(discussUpload)).navigation();
            }
        }, "写长评");
        commentDialog.setTitle("写短评");
        commentDialog.show();
    }

    /**
     * Generic request carrier for collectHandler messages; different callers put different values
     * in bookName, author and obj, so the handler must know which message code filled it.
     */
    public static class LOCAL_BOOK {
        public String bookName, author;
        public ResultInterface onResult;
        public boolean inShelf;

        public LOCAL_BOOK(String bookName, String author, ResultInterface onResult) {
            this.bookName = bookName;
            this.author = author;
            this.onResult = onResult;
        }

        public Object obj;
        public String bookFile, coverUrl, coverFile;
        public Context context;
    }

    /**
     * Single callback used by the handler requests and the queries below; the meaning of obj
     * depends on the call.
     */
    public interface ResultInterface {
        public void done(boolean success, Object obj);
    }

    /**
     * Reports reading time to the account service as field 9; the result and any error are
     * ignored.
     */
    public static void taskReadeTime(String readeTime){
        AccountData.editUserInfo(9,"" + readeTime).subscribe(new Observer<BaseRequest<UserInfo>>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(BaseRequest<UserInfo> userInfoBaseRequest) {

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

            }
        });
    }


    /**
     * Marks task 3 done with the given book id; responses and errors are ignored.
     */
    public static void taskReade(String bookId){
        AccountData.finishTask(3,"" + bookId).subscribe(new Observer<BaseRequest<UserInfo>>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(BaseRequest<UserInfo> userInfoBaseRequest) {

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

            }
        });
    }


    /**
     * Reports words read as account field 10, fire-and-forget like the other task calls.
     */
    public static void taskReadeWords(String words){
        AccountData.editUserInfo(10,"" + words).subscribe(new Observer<BaseRequest<UserInfo>>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(BaseRequest<UserInfo> userInfoBaseRequest) {

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

            }
        });
    }



    /**
     * Marks task 9 done with an empty argument; nothing is reported back to the caller.
     */
    public static void clickAdTask(){
        AccountData.finishTask(9,"").subscribe(new Observer<BaseRequest<UserInfo>>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(BaseRequest<UserInfo> userInfoBaseRequest) {

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * Passes the server count on success and -1 on a network error, so callers can tell a real
     * zero from a failure.
     */
    public static void getBookCommentCount(String bookName, String author, final ResultInterface onResult) {
        MRManager.getInstance(getContext()).queryCommCountByBook(bookName, author).subscribe(new Observer<BaseRequest<Integer>>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(BaseRequest<Integer> request) {
                onResult.done(true, request.getData());
            }

            @Override
            public void onError(Throwable e) {
                onResult.done(false, -1);
            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * Returns without calling onResult when the name or author is empty, so callers get no
     * callback at all in that case. Otherwise it keeps only the first search hit as book.original
     * and always passes the same WWBookMeta back, with success false if nothing came back.
     */
    public static void getBookMeta(final String bookName, final String author, final ResultInterface onResult) {
        if (DensityUtil.isNull(bookName) || DensityUtil.isNull(author)) return;
        final WWBookMeta book = new WWBookMeta();

        MRManager.getInstance(getContext()).querySBook("", bookName, author, "1").subscribe(new Observer<BaseRequest<List<BookAndDiscuss>>>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(BaseRequest<List<BookAndDiscuss>> request) {
                if (request.getData() != null && request.getData().size() > 0) {
                    book.original = request.getData().get(0);
                    onResult.done(true, book);
                } else
                    onResult.done(false, book);
            }

            @Override
            public void onError(Throwable e) {
                onResult.done(false, book);
            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * Collapses relative times containing the minute, hour or days-ago markers into one fixed
     * label; absolute dates pass through unchanged. The input must not be null.
     */
    public static String getDisplayBookUpdateTime(String oudate) {
        if (oudate.contains("分钟") || oudate.contains("小时") || oudate.contains("天前"))
            return "不久前";
        else return oudate;
    }

    /**
     * Masks phone-like user names down to their first and last three digits. Example:
     * "12345678901" gives "123***901". Other names only lose newlines, and null gives an empty
     * string.
     */
    public static String getDisplayUser(String user) {
        if (isPhoneUser(user)) {
            int len = user.length();
            return user.substring(0, 3) + "***" + user.substring(len - 3, len);
        }
        return user != null ? user.replace("\n", "") : "";
    }

    /**
     * Phone-like means 11 to 14 characters, all ASCII digits; 10 or fewer and 15 or more are
     * rejected by the length check.
     */
    public static boolean isPhoneUser(String user) {
        if (user == null || user.length() <= 10 || user.length() >= 15) return false;
        for (int i = 0; i < user.length(); i++) {
            char c = user.charAt(i);
            if (c < '0' || c > '9') return false;
        }
        return true;
    }

    /**
     * With showCommSource on, imported comments get a bracketed source label chosen by the prefix
     * of their source code; anything else, including unmatched prefixes, falls back to a relative
     * time from the creation time.
     */
    public static String getCommentTimeStr(Comments c) {
        if (showCommSource && !DensityUtil.isNull(c.getCommSource())) {
            if (c.getCommSource().startsWith("yousu"))
                return "[优书网书评]";
            if (c.getCommSource().startsWith("uc"))
                return "[UC书评]";
            if (c.getCommSource().startsWith("douban"))
                return "[豆瓣书评]";
        }
        return com.dalvorio.discuss.tools.StringTools.differTimeGMT(c.getCreateTime());
    }

    public static boolean hasChineseChar(String s) {
        for (int i = 0; i < s.length(); i++)
            if (isChineseChar(s.charAt(i)))
                return true;
        return false;
    }

    /**
     * Filtering applies only to comments whose source code is exactly one of four values; native
     * comments are never judged bad here.
     */
    public static boolean isBadComment(Comments c) {
        if (!c.getCommSource().equals("yousuu2") && !c.getCommSource().equals("lkong")
                && !c.getCommSource().equals("uc2") && !c.getCommSource().equals("douban2"))
            return false;
        return isBadComment(c.getCont());
    }

    /**
     * Order decides the result. An ignore phrase rejects at once, then any positive word keeps the
     * comment even if negative words follow, then any negative word rejects it. A comment matching
     * none of the lists is kept.
     */
    public static boolean isBadComment(String s) {
        for (String word : DiscussHelper.ignoreComms)
            if (s.contains(word))
                return true;

        for (String word : DiscussHelper.goodComms)
            if (s.contains(word))
                return false;

        for (String word : DiscussHelper.badComms)
            if (s.contains(word))
                return true;

        return false;
    }

    /**
     * Positive words that protect a comment in isBadComment(String) even when it also contains a
     * word from badComms.
     */
    public static String[] goodComms = new String[]{"仙草", "干粮", "粮草", "大神", "精品", "强力推荐", "神作", "很喜欢", "生动有趣",
            "轻松幽默", "写的很好", "会心一笑", "大亮点", "惊艳", "很不错", "高水准", "详细严谨"};
    public static String[] badComms = new String[]{"\u5410\u4e86", "\u5455\u4e86", "\u4e00\u661f", "\u5783\u573e", "\u6bd2\u8349",
            "\u5267\u6bd2", "\u50bb\u903c", "\u6076\u5fc3", "\u8dea\u8214", "\u4e09\u89c2\u4e0d\u6b63", "\u5f31\u667a",
            "\u667a\u969c", "\u8bf7\u767b\u5f55", "\u8111\u6b8b", "\u7eff\u8336\u5a4a", "\u7eff\u5e3d", "\u72d7\u5c41",
            "\u53ef\u7b11", "\u77eb\u60c5", "\u88c5\u903c", "\u69fd\u70b9", "\u6709\u75c5", "\u72d7\u8840",
            "\u8111\u6b8b", "\u5c4e", "\u8188\u5e94", "\u8822\u8d27", "\u7cdf\u5fc3", "\u6bd2\u70b9",
            "\u795e\u7ecf\u75c5", "\u78a7\u6c60", "\u70c2\u4e66", "\u4e0d\u597d\u770b", "\u65e0\u803b", "\u5e7c\u7a1a",
            "\u65e0\u8111", "\u88c5b", "\u88c5B", "\u610f\u6deb", "\u9b3c\u4e1c\u897f", "\u626f\u86cb", "\u5c4c\u7528",
            "\u8d25\u9000", "\u83ab\u540d\u5176\u5999", "\u6709\u6bd2", "\u592a\u5dee", "\u5df2\u5f03", "\u6bd2\u8349",
            "\u5267\u6bd2", "\u5c3c\u739b", "\u9a6c\u6876", "\u4e0d\u723d", "\u5dee\u8bc4", "\u592a\u6d45\u8584",
            "\u80e1\u7f16\u4e71\u9020", "\u4e09\u89c2\u4e0d\u6b63", "\u6c5f\u90ce\u624d\u5c3d", "\u53d8\u6001",
            "\u4f5c\u5455", "\u96f6\u5206", "\u9017\u6bd4"};

    /**
     * Substrings that mark a book title as filtered in isBadBook.
     */
    public static String[] badBooks = new String[]{"\u6deb", "\u4e1d\u889c", "\u808f", "\u719f\u5973", "\u4eba\u59bb",
            "\u4e71\u4f26", "\u7f8e\u817f", "\u857e\u4e1d", "\u809b", "\u5c11\u5987", "\u767d\u6d01", "\u5f3a\u5978",
            "\u5c0f\u59e8", "\u6027\u6b32"};

    /**
     * Empty name or author counts as bad, as does one fixed author literal. Otherwise the name is
     * checked for any badBooks substring; the author is never scanned for those words.
     */
    public static boolean isBadBook(String bookName, String bookAuth) {
        if (DensityUtil.isNull(bookName) || DensityUtil.isNull(bookAuth)) return true;

        if (bookAuth.equals("未知")) return true;

        for (String s : badBooks)
            if (bookName.contains(s))
                return true;

        return false;
    }

    /**
     * Turns a JSON comment body into plain text. Types 1 to 3 add an image, book or link marker,
     * and the marker alone is used when the text is empty. Example: type 2 with empty content and
     * book "X" gives "[图书: X]". If parsing throws, the raw input is returned.
     */
    public static String formatComment(String s) {
        try {
            CommentContent discussContent = JsonTools.toObject(s, CommentContent.class);
            if (discussContent != null) {
                s = discussContent.getContent().trim();
                String type = null;
                switch (discussContent.getType()) {
                    case 1:
                        type = "[图片: PNG]";
                        break;
                    case 2:
                        type = "[图书: " + discussContent.getBookName() + "]";
                        break;
                    case 3:
                        type = "[链接: " + discussContent.getLink() + "]";
                        break;
                }

                if (type != null) {
                    if (DensityUtil.isNull(s)) s = type;
                    else s += " " + type;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return s;
    }

    /**
     * Flattens an editor JSON array into one string: each text block ends in a newline, then an
     * image marker and a book marker if the block has them. An empty or unparsable array returns
     * the input as-is.
     */
    public static String formatDiscuss(String s) {
        try {
            List<EditorContent> list = JsonTools.toArray(s);
            if (list != null && list.size() > 0) {
                StringBuilder sb = new StringBuilder();
                for (EditorContent c : list) {
                    if (com.dalvorio.discuss.tools.StringTools.isNotEmpty(c.getContent()))
                        sb.append(c.getContent() + "\n");

                    if (com.dalvorio.discuss.tools.StringTools.isNotEmpty(c.getImgUrl()))
                        sb.append("[图片: PNG]");

                    if (c.getType() == 2) {
                        sb.append("[图书: " + c.getBookName() + "]\n");
                    }
                }
                return sb.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return s;
    }

    /**
     * Starts at 100 ms and adds 250 ms per type-1 item, capped at 1000. Example: three such items
     * give 850; four would give 1100, so 1000 is returned; a null or empty list gives 50.
     */
    public static long getScrollDelay(List<EditorContent> list) {
        if (list == null || list.size() == 0) return 50;
        int delay = 100;
        // image items need more time to lay out
        for (EditorContent c : list)
            if (c.getType() == 1)
                delay += 250;
        return delay > 1000 ? 1000 : delay;
    }

    /**
     * A tag containing '-' is treated as broken and hidden by getTagsDisplay and createTagViews.
     */
    private static boolean isBrokenTag(String tag) {
        return tag.contains("-");
    }

    /**
     * Type 5 is Character.OTHER_LETTER. That covers CJK ideographs but also uncased letters of
     * other scripts, so "Chinese" here is an approximation.
     */
    public static boolean isChineseChar(char c) {
        return Character.getType(c) == 5;
    }

    public static boolean allAreChineseChar(String s) {
        if (DensityUtil.isNull(s)) return false;
        for (int i = 0; i < s.length(); i++) {
            if (!isChineseChar(s.charAt(i))) return false;
        }
        return true;
    }

    /**
     * Accepts OTHER_LETTER, LOWERCASE_LETTER, UPPERCASE_LETTER and DECIMAL_DIGIT_NUMBER (types 5,
     * 2, 1 and 9 in Character).
     */
    public static boolean isTitleBegin(char c) {
        return Character.getType(c) == 5 || Character.getType(c) == 2 || Character.getType(c) == 1 || Character.getType(c) == 9;
    }

    /**
     * Working state for one collected book. comments and lcomments hold short and long comments
     * gathered from outside, and for long comments content is matched against the server's post
     * URLs. original is the server copy used for comparisons, and addedComments collects what
     * survives de-duplication.
     */
    public static class WWBookMeta {
        public String author, bookName, tags, chars, description, coverUrl, commentUrl, state, latestDate;
        public boolean forTest, success, finished, collectMetaOnly, collectTagsOnly;
        public BookAndDiscuss original;
        public ArrayList<Object> sourceBeans = new ArrayList<>();
        public ArrayList<WWComment> comments = new ArrayList<>();
        public ArrayList<WWComment> lcomments = new ArrayList<>();
        public ArrayList<WWComment> addedComments = new ArrayList<>();

        public ViewGroup parentLay;
        public ResultInterface onUpdateBookResult;
    }

    public static class WWComment {
        public String author, content, title, fromSource;
        public int randomSort;
    }

    /**
     * Requires at least one OTHER_LETTER character and for them to make up at least half the
     * length, using integer division. Example: "ab中" has length 3, 3/2 is 1, and one match is
     * enough.
     */
    public static boolean acceptBookAuthorTitle(String authTitle) {
        if (DensityUtil.isNull(authTitle)) return false;
        int n = 0;
        for (int i = 0; i < authTitle.length(); i++)
            if (isChineseChar(authTitle.charAt(i)))
                n++;

        return n > 0 && n >= authTitle.length() / 2;
    }

    /**
     * A missing count is reported as failure with 0, the same as a network error.
     */
    public static void getNewMessage(final ResultInterface onResult) {
        MRManager.getInstance(getContext()).queryMsgCount().subscribe(new Observer<BaseRequest<Integer>>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(BaseRequest<Integer> request) {
                if (request.getData() != null) onResult.done(true, request.getData());
                else onResult.done(false, 0);
            }

            @Override
            public void onError(Throwable e) {
                onResult.done(false, 0);
            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * Merges collected comments and metadata into the server copy. It first exits on a failed
     * collection, or on a tags-only run with nothing new. It then queries existing long and short
     * comments in parallel and drops local duplicates. It skips the upload when nothing new
     * remains, otherwise uploads, and reports through updateCurrentActivity and
     * onUpdateBookResult.
     */
    public static void updateBookMetaAndComments(final WWBookMeta book) {
        DensityUtil.log("-----updateBookMetaAndComments(1)-----" + book.success + " 短评:" + book.comments.size() + " 长评:" + book.lcomments.size());
        if (!book.success) {
            updateCurrentActivity(false, null);
            if (book.onUpdateBookResult != null) book.onUpdateBookResult.done(false, book);
            return;
        }

        // This early exit posts the failure event but does not invoke onUpdateBookResult.
        if (book.collectTagsOnly && !hasNewBookTags(book)) {
            updateCurrentActivity(false, null);
            DensityUtil.log("没有采集到新的书籍标签更新等信息");
            return;
        }

        // zip waits for both comment streams; each ends in onErrorReturn, so a failed query
        // contributes an empty list instead of aborting the upload. The BiFunction receives the
        // long list first because that stream is listed first.
        Observable.zip(
                Observable.just(book.collectTagsOnly).flatMap(new Function<Boolean, ObservableSource<BaseRequest<List<BookThirdShuPing>>>>() {
                    @Override
                    public ObservableSource<BaseRequest<List<BookThirdShuPing>>> apply(Boolean tagsOnly) throws Exception {
                        // In tags-only mode the network query is replaced by an empty request, so
                        // the comment step does no lookup.
                        if (tagsOnly)
                            return Observable.just(new BaseRequest<List<BookThirdShuPing>>());
                        else
                            return MRManager.getInstance(getContext()).queryPostUrls(book.original.getBookId(), book.original.getBookName(), book.original.getBookAuthor());
                    }
                }).subscribeOn(Schedulers.io()).unsubscribeOn(Schedulers.io()).observeOn(Schedulers.io()).map(new Function<BaseRequest<List<BookThirdShuPing>>, ArrayList<WWComment>>() {
                    @Override
                    public ArrayList<WWComment> apply(BaseRequest<List<BookThirdShuPing>> listBaseRequest) throws Exception {
                        List<BookThirdShuPing> list = listBaseRequest.getData();
                        // Removes the first local long comment whose content equals each server
                        // post URL. The break right after each removal keeps the for-each loop
                        // valid while the list shrinks.
                        if (list != null) {//获取到长评列表
                            for (BookThirdShuPing postUrl : list) {
                                for (WWComment lc : book.lcomments) {
                                    if (postUrl.getPostUrl().equals(lc.content)) {
                                        book.lcomments.remove(lc);
                                        break;
                                    }
                                }
                            }
                            book.addedComments.addAll(book.lcomments);
                        } else if (listBaseRequest.getErrorCode() != 6) {
                            book.lcomments.clear();
                        }
                        return book.lcomments;
                    }
                }).onErrorReturn(new Function<Throwable, ArrayList<WWComment>>() {
                    @Override
                    public ArrayList<WWComment> apply(Throwable throwable) throws Exception {
                        return new ArrayList<WWComment>();
                    }
                }),

                Observable.just(book.collectTagsOnly).flatMap(new Function<Boolean, ObservableSource<BaseRequest<List<Comments>>>>() {
                    @Override
                    public ObservableSource<BaseRequest<List<Comments>>> apply(Boolean tagsOnly) throws Exception {
                        if (tagsOnly)
                            return Observable.just(new BaseRequest<List<Comments>>());
                        else
                            return MRManager.getInstance(getContext()).queryCommsByBook(book.bookName, book.author, 0, 30);
                    }
                }).subscribeOn(Schedulers.io()).unsubscribeOn(Schedulers.io()).observeOn(Schedulers.io()).map(new Function<BaseRequest<List<Comments>>, ArrayList<WWComment>>() {
                    @Override
                    public ArrayList<WWComment> apply(BaseRequest<List<Comments>> listBaseRequest) throws Exception {
                        List<Comments> comments = listBaseRequest.getData();
                        if (comments != null) {
                            // When the server already has more than IGNORE_COMMENT_COUNT (25)
                            // short comments, all local ones are dropped and nothing new is
                            // uploaded.
                            if (comments.size() > IGNORE_COMMENT_COUNT) book.comments.clear();

                            // Iterates backwards so removing an entry does not shift the items
                            // still to be checked; a local comment is removed if its text equals
                            // any server comment.
                            for (int i = book.comments.size() - 1; i >= 0; i--) {
                                WWComment wwc = book.comments.get(i);
                                for (Comments comm : comments)
                                    if (wwc.content.equals(comm.getCont())) {
                                        book.comments.remove(wwc);
                                        LogTools.H("删除重复评论：" + wwc.author + "|" + DensityUtil.getShortText(wwc.content));
                                        break;
                                    }
                            }
                            DensityUtil.log("-----updateBookMetaAndComments(2)-----删除重复后剩余: " + book.comments.size());
                            book.addedComments.addAll(book.comments);
                        } else if (listBaseRequest.getErrorCode() != 6) {
                            book.comments.clear();
                        }
                        return book.comments;
                    }
                }).onErrorReturn(new Function<Throwable, ArrayList<WWComment>>() {
                    @Override
                    public ArrayList<WWComment> apply(Throwable throwable) throws Exception {
                        return new ArrayList<WWComment>();
                    }
                }),

                new BiFunction<ArrayList<WWComment>, ArrayList<WWComment>, BookUpload>() {

                    @Override
                    public BookUpload apply(ArrayList<WWComment> wwLongComments, ArrayList<WWComment> wwShortComments) throws Exception {
                        BookUpload upload = new BookUpload();
                        upload.setBookName(book.bookName);
                        upload.setAuthor(book.author);
                        upload.setBrief(book.description);
                        upload.setImage(book.coverUrl);

                        upload.setTags(book.tags);
                        upload.setChars(book.chars);
                        upload.setState(book.state);
                        upload.setLatestDate(book.latestDate);

                        List<BookUpload.CommentUpload> cList = new ArrayList<>();
                        for (WWComment wwc : wwShortComments) {
                            BookUpload.CommentUpload c = new BookUpload.CommentUpload();
                            c.setAuthor(wwc.author);
                            c.setContent(wwc.content);
                            c.setFrom(wwc.fromSource);
                            cList.add(c);
                        }
                        DensityUtil.log("组装上传评论数据：" + cList.size());
                        upload.setComments(cList);

                        List<BookUpload.LCommentUpload> lList = new ArrayList<>();
                        for (WWComment wwc : wwLongComments) {
                            BookUpload.LCommentUpload c = new BookUpload.LCommentUpload();
                            c.setAuthor(wwc.author);
                            c.setContent(wwc.content);
                            c.setTitle(wwc.title);
                            lList.add(c);
                        }
                        DensityUtil.log("组装上传长评数据：" + lList.size());
                        upload.setLcomments(lList);

                        return upload;
                    }
                }).flatMap(new Function<BookUpload, ObservableSource<BookUpload>>() {
            @Override
            public ObservableSource<BookUpload> apply(final BookUpload bookUpload) throws Exception {
                // Decides whether anything is worth sending. Empty comment lists alone mean no
                // upload unless the server lacks a cover or intro that was collected, a tags-only
                // run found new tags, or the word count or update date changed. A needless upload
                // is signalled as an error, which ends in the observer's onError path.
                return Observable.create(new ObservableOnSubscribe<BookUpload>() {
                    @Override
                    public void subscribe(ObservableEmitter<BookUpload> emitter) throws Exception {
                        boolean unNeed = bookUpload.getComments().size() == 0 && bookUpload.getLcomments().size() == 0; //评论为空
                        if (unNeed && DensityUtil.isNull(book.original.getBookIcn()) && !DensityUtil.isNull(book.coverUrl)) //封面有更新
                            unNeed = false;
                        if (unNeed && DensityUtil.isNull(book.original.getBookIntro()) && !DensityUtil.isNull(book.description)) //简介有更新
                            unNeed = false;
                        if (unNeed && book.collectTagsOnly && hasNewBookTags(book)) //标签，字数，日期有更新
                            unNeed = false;
                        if (unNeed && hasBookUpdateInfo(book)) //字数或更新日期有变化
                            unNeed = false;

                        if (unNeed)
                            emitter.onError(new Exception("采集的数据为空，不需要上传."));
                        else {
                            emitter.onNext(bookUpload);
                            emitter.onComplete();
                        }
                    }
                });
            }
        }).subscribeOn(Schedulers.io()).unsubscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).flatMap(new Function<BookUpload, ObservableSource<BaseRequest<BookAndDiscuss>>>() {
            @Override
            public ObservableSource<BaseRequest<BookAndDiscuss>> apply(BookUpload bookUpload) throws Exception {
                // The upload body is the whole BookUpload serialised to JSON by JsonTools.
                return MRManager.getInstance(getContext()).uploadBookData(JsonTools.toJson(bookUpload))
                        .subscribeOn(Schedulers.io()).unsubscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
            }
        }).subscribe(new Observer<BaseRequest<BookAndDiscuss>>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(BaseRequest<BookAndDiscuss> request) {
                DensityUtil.log("上传完成：" + request.getErrorCode());
                if (request.getErrorCode() == 0 && request.getData() != null)
                    updateCurrentActivity(true, request.getData());
                else updateCurrentActivity(false, request.getData());
                if (book.onUpdateBookResult != null) book.onUpdateBookResult.done(true, book);
            }

            @Override
            public void onError(Throwable e) {
                DensityUtil.log("上传取消：" + e.getMessage());
                updateCurrentActivity(false, null);
                if (book.onUpdateBookResult != null) book.onUpdateBookResult.done(false, book);
            }

            @Override
            public void onComplete() {
            }
        });

    }

    /**
     * True when any collected field (tags, word count, state, latest date) is non-empty and
     * differs from the server copy; empty collected fields never count as changes.
     */
    private static boolean hasNewBookTags(final WWBookMeta book) {
        if (!DensityUtil.isNull(book.tags) && !book.tags.equals(book.original.getTags())) return true;
        if (!DensityUtil.isNull(book.chars) && !book.chars.equals(book.original.getBookWords())) return true;
        if (!DensityUtil.isNull(book.state) && !book.state.equals(book.original.getState())) return true;
        if (!DensityUtil.isNull(book.latestDate) && !book.latestDate.equals(book.original.getLastTime(true))) return true;
        return false;
    }


    /**
     * Checks only that at least one of the four collected fields is non-empty, without comparing
     * to the server copy.
     */
    private static boolean hasBookTags(WWBookMeta book) {
        if (!DensityUtil.isNull(book.tags)) return true;
        if (!DensityUtil.isNull(book.chars)) return true;
        if (!DensityUtil.isNull(book.state)) return true;
        if (!DensityUtil.isNull(book.latestDate)) return true;
        return false;
    }

    /**
     * A narrower form of hasNewBookTags that looks only at word count and latest date; it is the
     * last reason updateBookMetaAndComments uses to allow an upload.
     */
    private static boolean hasBookUpdateInfo(final WWBookMeta book) {
        if (!DensityUtil.isNull(book.chars) && !book.chars.equals(book.original.getBookWords())) return true;
        if (!DensityUtil.isNull(book.latestDate) && !book.latestDate.equals(book.original.getLastTime(true))) return true;
        return false;
    }

    public static void showMessageList(int unreadCunt) {
        ARouter.getInstance().build("/discuss/UserMessagesActivity").withInt("count", unreadCunt).navigation();
    }

    /**
     * Appends shotList entries to libs in order, skipping names DensityUtil reports as blocked;
     * either list being null makes it a no-op.
     */
    public static void addBooksToList(List<BookAndDiscuss> libs, List<BookAndDiscuss> shotList) {
        if (libs == null) return;
        if (shotList == null) return;
        for (BookAndDiscuss sbook : shotList) {
            if (!DensityUtil.bookInBlockList(sbook.getBookName()))
                libs.add(sbook);
        }
    }

    /**
     * The app's own TabLayout uses a fixed grey for unselected text and the base colour for the
     * selected text and indicator.
     */
    public static void setTabColor(TabLayout tab) {
        if (tab != null) {
            tab.setBackgroundColor(DiscussHelper.getToolbarBackColor());
            tab.setTabTextColors(0xffaaaaaa, DiscussHelper.getBaseColor());
            tab.setSelectedTabIndicatorColor(DiscussHelper.getBaseColor());
        }
    }

    /**
     * The Material TabLayout variant switches the unselected colour with night mode and uses the
     * toolbar text colour for the selected tab.
     */
    public static void setTabColor(com.google.android.material.tabs.TabLayout tab) {
        if (tab != null) {
            tab.setBackgroundColor(DiscussHelper.getToolbarBackColor());
            tab.setTabTextColors(night ? 0xffaaaaaa : 0xff777777, DiscussHelper.getToolbarTextColor());
            tab.setSelectedTabIndicatorColor(DiscussHelper.getBaseColor());
        }
    }

    /**
     * Posts the current mode without a change check, so subscribers recolour even when night has
     * not changed.
     */
    public static void notifyThemeChanged() {
        EventBus.getDefault().post(new NightBlackModeEvent(night));
    }

    /**
     * Prepares the same upload helper singleton that uploadFile goes through.
     */
    public static void initTencentConfig() {
        TencentUploadTools.getInstance(getContext()).init(getContext());
    }

    /**
     * 上传单个文件，上传成功后把文件信息提交到后台
     */
    public static void uploadFile(String filePath, final ResultProgressInterface onResult) {
        // Progress is forwarded as a value out of 100. After the file upload succeeds, the file is
        // registered with the backend as type 4. Those results arrive on an io thread, so a
        // callback touching views must switch to the main thread itself.
        TencentUploadTools.getInstance(getContext()).upload(getContext(), filePath, new UploadListener() {
            @Override
            public void onProgress(int progress) {
                LogTools.H("进度：" + progress);
                if (onResult != null) onResult.progress(progress, 100);
            }

            @Override
            public void onSuccess(String path, String name) {
                MRManager.getInstance(DiscussHelper.getContext()).editIcnAdnDataFile(path, name, 4)
                        .subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
                        .subscribe(new Observer<BaseRequest>() {
                            @Override
                            public void onSubscribe(Disposable d) {

                            }

                            @Override
                            public void onNext(BaseRequest request) {
                                if (request.getErrorCode() == 0) {
                                    if (onResult != null) onResult.done(true, request);
                                } else {
                                    if (onResult != null) onResult.done(false, request);
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                LogTools.H("失败");
                                e.printStackTrace();
                                if (onResult != null) onResult.done(false, e);
                            }

                            @Override
                            public void onComplete() {

                            }
                        });
            }

            @Override
            public void onFailed() {
                LogTools.H("失败");
                if (onResult != null) onResult.done(false, "上传失败");
            }
        });
    }

    /**
     * 上传头像
     */
    public static void uploadHeaderImg(String filePath, final ResultProgressInterface onResult) {
        // After upload, the image goes to the identify check first; only code 0 continues to
        // register it as the avatar (type 1), otherwise the check's response is passed on. Results
        // arrive on the main thread, and success carries the uploaded path.
        TencentHeaderImgUploadTools.getInstance(getContext()).upload(getContext(), filePath, new UploadListener() {
            @Override
            public void onProgress(int progress) {
                LogTools.H("进度：" + progress);
                if (onResult != null) onResult.progress(progress, 100);
            }

            @Override
            public void onSuccess(final String path, String name) {
                MRManager.getInstance(DiscussHelper.getContext()).identify(path)
                        .flatMap(new Function<BaseRequest, ObservableSource<BaseRequest>>() {
                            @Override
                            public ObservableSource<BaseRequest> apply(BaseRequest request) throws Exception {
                        if (request.getErrorCode() == 0) {
                            return MRManager.getInstance(DiscussHelper.getContext()).editIcnAdnDataFile(path, path, 1);
                        } else
                            return Observable.just(request);
                    }
                        })
                        .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<BaseRequest>() {
                            @Override
                            public void onSubscribe(Disposable d) {

                            }

                            @Override
                            public void onNext(BaseRequest request) {
                                if (request.getErrorCode() == 0) {
                                    if (onResult != null) onResult.done(true, path);
                                } else {
                                    if (onResult != null) onResult.done(false, request.getErrorMsg());
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                LogTools.H("失败");
                                e.printStackTrace();
                                if (onResult != null) onResult.done(false, e.getMessage());
                            }

                            @Override
                            public void onComplete() {

                            }
                        });
            }

            @Override
            public void onFailed() {
                if (onResult != null) onResult.done(false, "上传失败");
                LogTools.H("失败");
            }
        });
    }

    /**
     * Parses a fixed yyyy-MM-dd date once and caches it in milliseconds using the device's default
     * time zone. On a parse failure it stores 1 so the parse is not retried, since 0 means not yet
     * computed.
     */
    public static long getFirstReleaseDay() {
        if (firstReleaseDay == 0) {
            try {
                firstReleaseDay = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse("2019-12-10").getTime();
            } catch (Exception e) {
                e.printStackTrace();
                firstReleaseDay = 1;
            }
        }
        return firstReleaseDay;
    }

    /**
     * A comment is accepted only if it has at least 10 characters and at least one OTHER_LETTER
     * character.
     */
    public static boolean commnentOk(String content) {
        if (content == null) return false;
        if (content.length() < 10) return false;
        if (DiscussHelper.hasChineseChar(content)) return true;
        return false;
    }

    /**
     * The result comes back to the caller's onActivityResult under requestCode.
     */
    public static void selectBooksFromShelf(Activity act, int requestCode) {
        Intent intent = new Intent();
        intent.setClassName("com.xueyue.shuban", "com.dalvorio.WB.ShelfManageAct");
        intent.putExtra("selectBooks", true);
        act.startActivityForResult(intent, requestCode);
    }

    /**
     * Extends ResultInterface with progress; uploads here report progress as curr out of a total
     * of 100.
     */
    public interface ResultProgressInterface {
        public void done(boolean success, Object obj);

        public void progress(int curr, int total);
    }

    public static void showMyTask(){
        ARouter.getInstance().build("/discuss/UserTaskMainActivity").navigation();
    }

    public static void showMyMessage(){
        ARouter.getInstance().build("/discuss/UserMessageMainActivity").navigation();
    }

    public static void showGuanZhuList(){
        ARouter.getInstance().build("/discuss/UserAttentionListMainActivityDiscuss").navigation();
    }

    public static void showPingLunList(){
        ARouter.getInstance().build("/discuss/UserCommentsListMainActivityDiscuss").navigation();
    }

    public static void showShuDanList(){
        ARouter.getInstance().build("/discuss/UserShuDanListMainActivity").navigation();
    }

    public static void showTieZiList(){
        ARouter.getInstance().build("/discuss/UserDiscussListMainActivityDiscuss").navigation();
    }

    public static void showShouCangList(){
        ARouter.getInstance().build("/discuss/UserCollectionListMainActivityDiscuss").navigation();
    }

    /**
     * Cleans display titles before opening the book page. Example: "《Name（v2）》" first becomes
     * "Name（v2）" and then "Name". Only the cleaned name, author and picture are passed, with
     * bookId and intro left empty.
     */
    public static void showShuPing(Context context, String bookName, String author,
                                   String bookIntro, String pictureUrl){

        int begin = bookName.indexOf("《");
        int end = bookName.indexOf("》");
        if (begin != -1 && end > begin) {
            bookName = bookName.substring(begin + 1, end).trim();
        }
        int cIndex = bookName.indexOf("（");
        if (cIndex == -1)
            cIndex = bookName.indexOf("(");
        // A bracket at index 0 or 1 does not trigger the cut, so a name that starts with a
        // parenthesis is not emptied.
        if (cIndex > 1) {
            bookName = bookName.substring(0, cIndex).trim();
        }

        // Each bracketed suffix is removed only when the name ends with the closing mark and the
        // opening mark is not the first character.
        if (bookName.endsWith("]") && bookName.indexOf("[") > 0)
            bookName = bookName.substring(0, bookName.indexOf("["));
        if (bookName.endsWith("】") && bookName.indexOf("【") > 0)
            bookName = bookName.substring(0, bookName.indexOf("【"));
        if (bookName.endsWith("〗") && bookName.indexOf("〖") > 0)
            bookName = bookName.substring(0, bookName.indexOf("〖"));
        if (bookName.endsWith("_")) {
            bookName = bookName.substring(0, bookName.length() - 1);
        }

        // Drops everything up to and including a 3-character author label in either colon form.
        // Example: "作者：X" gives "X".
        int ccIndex = author.indexOf("作者：");
        if (ccIndex == -1)
            ccIndex = author.indexOf("作者:");
        if (ccIndex != -1) {
            author = author.substring(ccIndex + 3).trim();
        }

        ARouter.getInstance().build("/discuss/BookMainActivity")
                .withString("bookId", "")
                .withString("name", bookName)
                .withString("author", author)
                .withString("pic", pictureUrl)
                .withString("intro", "")
                .navigation();


    }


    public static void createHuaTi(){
        ARouter.getInstance().build("/discuss/ZongHeCreatActivity")
                .withInt("action",1)
                .navigation();
    }

    /**
     * If a saved review draft exists, the editor opens directly; otherwise the user picks a book
     * first. Both routes pass action 4.
     */
    public static void createShuPing(){
        String json = Tools.getInformain("shupin_history","", getContext());
        if(com.dalvorio.discuss.tools.StringTools.isNotEmpty(json)){
            ARouter.getInstance().build("/discuss/ShuPinCreatActivity")
                    .withInt("action",4)
                    .navigation();
        }else {
            ARouter.getInstance().build("/discuss/BookListChooseBookActivity")
                    .withInt("action", 4)
                    .navigation();
        }
    }

    public static void createShudan(){
        ARouter.getInstance().build("/discuss/LoginActivity").navigation();
    }

    public static void createShuHuang(){
        ARouter.getInstance().build("/discuss/ZongHeCreatActivity")
                .withInt("action",2)
                .navigation();
    }

    /**
     * Clears the two stored session values by writing empty strings rather than removing the keys.
     */
    public static void exitLogin() {
        SPTools.setInformain("nxck", "", DiscussHelper.getContext());
        SPTools.setInformain("cuid", "", DiscussHelper.getContext());
    }

    /**
     * Fills the layout only when it has no children, so calling it again on a rebind does not
     * duplicate tags. Each non-broken tag becomes a 12sp clickable TextView with an 8dp right
     * margin that opens its tag page.
     */
    public static void createTagViews(ViewGroup lay, String tagsStr) {
        if(lay.getChildCount()>0)
            return;
        if (com.dalvorio.discuss.tools.StringTools.isEmpty(tagsStr)) return;
        String[] tags = tagsStr.split(",");
        for (String t : tags) {
            if(DiscussHelper.isBrokenTag(t)) continue;

            TextView tt = new TextView(lay.getContext());
            tt.setText(t);
            tt.setTextSize(12);
            tt.setTextColor(DensityUtil.getBaseColor());
            tt.setBackgroundResource(DensityUtil.getSelectedRes(lay.getContext()));
            tt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openTagPage(((TextView) v).getText().toString());
                }
            });
            ViewGroup.MarginLayoutParams mlp = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            mlp.rightMargin = DensityUtil.d(8.0F);
            lay.addView(tt, mlp);
        }
    }

    /**
     * Only lists of 3 to 20 comments are reordered, and only when none of the first three is older
     * than the fourth (or than the third when there are exactly three). In that case up to three
     * hot comments are moved to the top.
     */
    public static void sortComments(List<Comments> comments) {
        if(comments.size()>20) return;

        if(comments.size()<3) return;
        try {
            long minTime = com.dalvorio.discuss.tools.StringTools.timeValue(comments.get(0).getCreateTime());
            long minTime2 = com.dalvorio.discuss.tools.StringTools.timeValue(comments.get(1).getCreateTime());
            long minTime3 = com.dalvorio.discuss.tools.StringTools.timeValue(comments.get(2).getCreateTime());
            long mTime = comments.size() == 3 ? minTime3 : com.dalvorio.discuss.tools.StringTools.timeValue(comments.get(3).getCreateTime());

            if (minTime < mTime || minTime2 < mTime || minTime3 < mTime) return;
            int hotComm = 3;

            for (Comments c : comments) {
                // Heat counts only when replies plus same-feel votes reach 3, and then replies
                // weigh 10 and votes 5. Example: 2 replies and 1 vote give 25; 1 and 1 give 0.
                c.tmpHot = c.getReplyCount() + c.getSameFeelCount();
                if (c.tmpHot < hotComm)  c.tmpHot = 0;
                else
                    c.tmpHot = c.getReplyCount() * 10 + c.getSameFeelCount() * 5;
            }

            // Sorts a copy by descending heat so the original order of cold comments is kept apart
            // from the ones moved.
            List<Comments> list = new ArrayList<>();
            for (Comments c : comments) list.add(c);
            Collections.sort(list, new Comparator<Comments>() {
                @Override
                public int compare(Comments o1, Comments o2) {
                    return o1.tmpHot == o2.tmpHot?0:o1.tmpHot > o2.tmpHot?-1:1;
                }
            });

            // move the hottest comments to the top
            for (int i = hotComm-1; i >= 0; i--) {
                Comments c = list.get(i);
                if (c.tmpHot > 0) {
                    comments.remove(c);
                    comments.add(0, c);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same threshold as the local hotComm in sortComments.
     */
    public static final int HOT_COMM_CON = 3;

    /**
     * Newlines become <br> because Html.fromHtml would otherwise collapse them into spaces.
     */
    public static CharSequence toHtml(String mYouSuuComment) {
        String s = mYouSuuComment.replace("\n","<br>");
        return Html.fromHtml(s);
    }
}
