/*
 * Static helpers that tie together shelf membership, text replacement and purification rules, web
 * search launching and chapter lookup for the reader. Adding a book goes through addToShelf, which
 * may first ask for a shelf name in a dialog; addToShelfStep2 then writes the record through
 * BookDatabase and signals ActivityMain through the notify methods. Replacement rules ("from->to"
 * lines) and purification rules (regex lines, or literal lines starting with "*") live in files
 * under AppConfig.appDir, are cached in static lists, and are edited in set_replacement and
 * set_purify, which ask ActivityTxt.instance to reload the open book. Clipboard share tokens are
 * spotted, remembered in lastClipboard and in a file, and turned into a site update plus a search.
 */
package com.dalvorio.WB;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.dalvorio.baseapplication.been.BookAndDiscuss;
import com.dalvorio.components.PopupMenuHelper;
import com.dalvorio.components.RoundButton;
import com.dalvorio.discuss.DiscussHelper;
import com.dalvorio.seekbooks.ActivityMain;
import com.dalvorio.seekbooks.ActivityTxt;
import com.dalvorio.seekbooks.BookInfoDialog;
import com.brirator.aaa.AppConfig;
import com.brirator.aaa.BookBase;
import com.brirator.aaa.BookDatabase;
import com.brirator.aaa.FileUtils2;
import com.brirator.aaa.WebBook;
import com.xueyue.shuban.R;

import java.util.ArrayList;

/**
 * Holds shared static state (rule caches, the last shelf used, the last clipboard token, the
 * purify dirty flag), so every caller sees the same values.
 */
public class WB {

    /**
     * Callback run after a book has been placed on a shelf; addToShelfStep2 skips it when
     * BookDatabase.addBook returns null.
     */
    public interface AfterAdd {
        public void OnAdded();
    }
    /**
     * Digits one to ten, each a single char, which goodChapterTitle accepts as numbers alongside
     * ASCII 0-9.
     */
    public final static String CHINESE_NUMBER = "一二三四五六七八九十";
    /**
     * Parallel to replacementsTo: the text at index i here is replaced by the text at the same
     * index there. Null until initReplacements fills both lists.
     */
    public static ArrayList<String> replacementsFrom;
    public static ArrayList<String> replacementsTo;
    /**
     * Lazy cache of the global purification lines; null means getUnwantedTags has to read the file
     * again.
     */
    public static ArrayList<String> unwantedList;
    /**
     * Shelf chosen in the latest add; getLastAddShelf falls back to the default when this shelf no
     * longer exists.
     */
    static String lastAddShelf;
    /**
     * Last clipboard token seen in this process, so the same token does not prompt twice;
     * updateSitesFromSearchToken also sets it.
     */
    static private String lastClipboard;
    /**
     * Set when a rule change is saved while the purify dialog is open; any way of closing that
     * dialog then reloads the book.
     */
    static private boolean purifyChanged;


    /**
     * Adds the record directly with no dialog, no notification and no toast.
     */
    public static void addToShelf(String wbFile, String toShelf) {
        BookDatabase.addBook(toShelf, wbFile, true);
    }

    /**
     * Shared end of every shelf add. br is the existing record for filename, or null when there is
     * none.
     */
    private static void addToShelfStep2(final Context context, final String filename, BookDatabase.BookRecord br,
                                        S.WebBook book, final String shelf, final boolean showTip, final AfterAdd afterAdd) {
        // The web book is saved before the record is written, so the record points at a file that
        // already exists.
        if (book != null)
            WebBook.saveWebBook(book, false);

        if (br == null) {
            // A null result stops here: no list refresh, no tip, no callback and lastAddShelf
            // stays unchanged.
            if (BookDatabase.addBook(shelf, filename, true) == null) return;
        }
        else {
            // An existing record is moved rather than added again, so a book sits on one shelf at
            // a time.
            br.shelf = shelf;
            BookDatabase.saveBook(br);
        }

        WB.notifyShelfListChanged();
        lastAddShelf = shelf;
        if (showTip)
            FileUtils2.showToast(context, "已放入" + shelf);

        if (afterAdd != null)
            afterAdd.OnAdded();
    }



    /**
     * A null filename is derived from book, and an empty toShelf becomes getLastAddShelf(). With
     * editMode false the book is stored straight away; otherwise the user confirms or edits the
     * shelf name in a dialog first.
     */
    public static void addToShelf(final Context context, String filename, final S.WebBook book,
                                  String toShelf, boolean editMode, final boolean showTip, final AfterAdd afterAdd) {
        if (filename == null)
            filename = WebBook.getPublishFilePath(book);
        final String bookFile = filename;

        // Looked up once before the dialog, and the same record is reused when OK is pressed.
        BookDatabase.BookRecord br = BookDatabase.findBook(filename);

        if (FileUtils2.isEmpty(toShelf))
            toShelf = getLastAddShelf();

        if (!editMode) {
            addToShelfStep2(context, filename, br, book, toShelf, showTip, afterAdd);
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.add_to_favorite2, null);
        final EditText edit = (EditText) view.findViewById(R.id.favEt);
        edit.setSingleLine();
        edit.setText(toShelf);

        // A record on "default_fav" or with no shelf counts as not shelved, so the dialog shows
        // the plain add title instead of the move warning.
        boolean inShelf = br != null && !FileUtils2.isEmpty(br.shelf) && !br.shelf.equals("default_fav");

        View ib = view.findViewById(R.id.favIb);
        ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens a picker that fills the shelf name field.
                BookInfoDialog.showBookNamePicker(context, edit, null);
            }
        });

        PopupMenuHelper.DialogBuilder db = new PopupMenuHelper.DialogBuilder(context).setTitle(
                inShelf ? "已保存在\"" + br.shelf + "\", 点击确认将移动到新书架" : context.getString(R.string.add_to_shelf)
        ).setView(view).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // A blank name falls back to AppConfig.defaultShelf; any other name is registered
                // with addShelfName before the book is stored.
                String shelf = edit.getText().toString().trim();
                if (shelf.length() == 0)
                    shelf = AppConfig.defaultShelf;
                else
                    AppConfig.addShelfName(shelf);

                addToShelfStep2(context, bookFile, br, book, shelf, showTip, afterAdd);
            }
        }).setNegativeButton(R.string.cancel, null);
        db.show();
    }

    /**
     * Only posts message 4000 to the main UI handler, and only when the main activity and its
     * pager exist, so the refresh runs on that handler.
     */
    public static void notifyShelfListChanged() {
        ActivityMain main = ActivityMain.instance;
        if (main == null) return;
        if (main.mainPager != null) {
            main.uiHandler.sendEmptyMessage(4000);
        }
    }

    /**
     * Redraws the current shelf list right away on the caller's thread; nothing happens when there
     * is no main activity.
     */
    public static void notifyCurrentShelfChanged() {
        ActivityMain main = ActivityMain.instance;
        if (main == null) return;
        main.refreshAdapter(main.shelfList);
    }

    /**
     * The recent-file entry is updated only when the recent list has an adapter, so with no main
     * screen the file is not recorded here.
     */
    public static void notifyRecentListChanged(String filename) {
        ActivityMain main = ActivityMain.instance;
        if (main == null) return;
        if (WB.getAdapter(main.shelfRecycler2) == null) return;
        AppConfig.updateRecentFile(filename, false);
        main.refreshAdapter(main.shelfRecycler2);
    }

    /**
     * Drops the cached list and reloads it whether or not the main activity exists; only the
     * redraw needs the activity and its adapter.
     */
    public static void updateRecentList() {
        ActivityMain main = ActivityMain.instance;
        AppConfig.cachedRecentList = null;
        AppConfig.loadRecentList();
        if (main == null) return;
        if (WB.getAdapter(main.shelfRecycler2) == null) return;
        main.refreshAdapter(main.shelfRecycler2);
    }

    public static void updateSitesFromSearchToken(String replyString) {
        // Recorded first, so searchClipboardBook will not prompt again for this text even if no
        // site is found.
        lastClipboard = replyString;
        S.BookSite site = null;
        try {
            String name = "";
            String key = "书源\"";
            int i = replyString.indexOf(key);
            if (i != -1) {
                int j = replyString.indexOf("\"", i + key.length());
                name = replyString.substring(i + key.length(), j);
                site = S.getSiteFromName(name);
            }

            if (site == null) {
                key = "http";
                i = replyString.indexOf(key);
                key = ".";
                i = replyString.indexOf(key, i) + 1;
                int j = replyString.indexOf(key, i);
                name = replyString.substring(i, j);
                site = S.getSite(name, true);
            }
        }
        catch (Exception e) {
            AppConfig.logError(e);
        }
        // The site goes to the front of the selected list and the list is saved only if it is
        // non-null, ok() returns true, its searchUrl contains "http", and it is not already in the
        // list.
        if (site != null && site.ok() && site.searchUrl.contains("http"))
            if (!S.getSites().contains(site)) {
                S.getSites().add(0, site);
                S.saveSelectedSites();
            }
    }


    /**
     * 剪贴板里有书伴口令时, 提示是否从中获取书源并搜索其中的书籍
     */
    public static void searchClipboardBook(final Activity act) {
        // Does nothing until the S data has been set up.
        if (!S.inited) return;
        try {
            final String replyString;
            ClipboardManager c = (ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);
            CharSequence text = c.getText();
            if (FileUtils2.isEmptyText(text)) return;

            replyString = text.toString();
            if (!WB.isSearchToken(replyString)) return;
            // Two checks against repeats: lastClipboard covers this process, and the clipboard
            // file keeps the last token across restarts.
            if (replyString.equals(lastClipboard)) return;
            lastClipboard = replyString;

            final String file=AppConfig.appDir+"/clipboard";
            if (replyString.equals(FileUtils2.readFile(file))) return;
            FileUtils2.writeFile(file, replyString);

            // The book name is the text between the first 《 and the first 》. A missing 》 makes
            // substring throw, which the catch below logs.
            int i1 = replyString.indexOf("《");
            int i2 = replyString.indexOf("》");
            final String bookName=replyString.substring(i1+1, i2);
            if (FileUtils2.isEmpty(bookName))
                return;

            String info = AppConfig.localizeText("\n您复制了书伴口令, 是否搜索里面的书籍《" + bookName + "》？\n");

            PopupMenuHelper.DialogBuilder db = new PopupMenuHelper.DialogBuilder(act)
                    .setTitleId(R.string.tip)
                    .setMessage(info)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Reads lastClipboard when the user confirms, not when the dialog is
                            // built; updateSitesFromSearchToken runs before the search so a newly
                            // found site is already in the list.
                            WB.updateSitesFromSearchToken(WB.lastClipboard);
                            WB.doWebSearch(act, bookName);
                        }
                    }).setNegativeButton(R.string.cancel, null).setCancelable(false);
            db.show();
        }
        catch (Exception e) {
            AppConfig.logError(e);
        }
    }

    /**
     * A book whose file exists goes through the normal add dialog. Otherwise a new record is built
     * from the discussion entry and stored on the chosen shelf. lb.onResult is called with true
     * after a successful add in either case.
     */
    public static void bookAndDiscussToShelf(final DiscussHelper.LOCAL_BOOK lb) {
        if (lb == null) return;
        if (FileUtils2.fileExists(lb.bookFile)) {
            addToShelf(lb.context, lb.bookFile, null, null, true, true, new AfterAdd() {
                @Override
                public void OnAdded() {
                    if (lb.onResult != null) lb.onResult.done(true, null);
                }
            });
        }
        else {
            final BookAndDiscuss book = (BookAndDiscuss) lb.obj;
            if (book == null) return;
            // The key comes from name and author, and the creation time is stored as a millisecond
            // string; the remaining fields are left empty.
            final BookDatabase.BookRecord br = new BookDatabase.BookRecord(book.getBookName(),
                    BookDatabase.getBookKey(book.getBookName(), book.getBookAuthor()),
                    book.getBookAuthor(), book.getBookIntro(),
                    "",
                    "",
                    book.getBookIcn(),
                    "" + System.currentTimeMillis(),
                    "","","","","","");

            LayoutInflater inflater = LayoutInflater.from(lb.context);
            View view = inflater.inflate(R.layout.add_to_favorite2, null);
            final EditText edit = (EditText) view.findViewById(R.id.favEt);
            edit.setSingleLine();
            edit.setText(WB.getLastAddShelf());

            View ib = view.findViewById(R.id.favIb);
            ib.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BookInfoDialog.showBookNamePicker(lb.context, edit, null);
                }
            });

            PopupMenuHelper.DialogBuilder db = new PopupMenuHelper.DialogBuilder(lb.context).setTitle(
                    lb.context.getString(R.string.add_to_shelf)
            ).setView(view).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    String shelf = edit.getText().toString().trim();
                    if (shelf.length() == 0)
                        shelf = AppConfig.defaultShelf;
                    else
                        AppConfig.addShelfName(shelf);

                    br.shelf = shelf;
                    // Any record with the same name-and-author key is removed before saving, so
                    // adding the same book twice replaces the entry instead of duplicating it.
                    BookDatabase.removeBook(BookDatabase.getBookKey(br.name,br.author));
                    BookDatabase.saveBook(br);

                    WB.notifyShelfListChanged();
                    WB.lastAddShelf = shelf;
                    FileUtils2.showToast(lb.context, "已放入" + shelf);
                    if (lb.onResult != null) lb.onResult.done(true, null);
                }
            }).setNegativeButton(R.string.cancel, null);
            db.show();
        }
    }

    /**
     * Runs every rule line in deleteString over a sample text. It returns false and shows a
     * message if a regex fails to compile or run, or if WebBook.isPurifyOverDeleted judges that
     * too much text was removed; the second message also shows the purified text and its new
     * length.
     */
    private static boolean verifyDeleteOk(Context context, String text, String deleteString) {
        String s = null;
        try {
            ArrayList<String> list = FileUtils2.textToList(deleteString);
            s = text;
            for (String t : list) {
                s = text_replace(s, t);
            }
        } catch (Exception e) {
            FileUtils2.showMessage(context, Html.fromHtml("净化校验没有通过, 请仔细检查正则表达式的书写(特殊字符请在前面加\\, 如<b>\\?\\?</b>将仅净化字符<b>??</b>)" +
                    "<br><br><small>" + AppConfig.getErrorText(e)+"</small>" ));
            AppConfig.logError(e);
            return false;
        }

        if (WebBook.isPurifyOverDeleted(s, text)) {
            FileUtils2.showMessage(context, Html.fromHtml("<b>净化校验没有通过, 请仔细检查正则表达式的书写(特殊字符请在前面加\\, 如<b>\\?\\?</b>将仅净化字符<b>??</b>).<br>以下是净化后的内容(长度变为" + s.length() + "):" +
                    "<br><br><small>" + s.replace("\n", "<br>") + "</small>" ));
            return false;
        }

        return true;
    }

    /**
     * Accepts full-width comma and colon, plus letters of any case, other letters (such as CJK
     * characters) and decimal digits. Spaces and other punctuation end a name.
     */
    public static boolean isBookNameChar(char c) {
        if (c == '，' || c =='：') return true;
        int t = Character.getType(c);
        return (t == Character.OTHER_LETTER || t == Character.UPPERCASE_LETTER
                || t == Character.LOWERCASE_LETTER || t == Character.DECIMAL_DIGIT_NUMBER);
    }

    /**
     * Loads the global "from->to" rules into the parallel lists when they are not loaded yet, or
     * when originalInfo forces a reload. A missing rules file is first seeded from the bundled
     * replacement.txt asset.
     */
    public static void initReplacements(boolean originalInfo) {
        if (replacementsFrom == null || originalInfo) {
            if (!FileUtils2.fileExists(WB.getReplacementFile()))
                try {
                    FileUtils2.saveStream(AppConfig.getAppContext().getAssets().open("replacement.txt"), WB.getReplacementFile());
                } catch (Exception e) {
                    AppConfig.logError(e);
                }

            replacementsFrom = new ArrayList<String>();
            replacementsTo = new ArrayList<String>();

            ArrayList<String> list = FileUtils2.textToList(getReplacements());
            ArrayList<String> justgood = new ArrayList<String>();
            for (String line : list) {
                int i = line.indexOf("->");
                // i > 0 requires a non-empty "from". For example "abc->xyz" gives "abc" and "xyz",
                // while "->xyz" or a line without an arrow is dropped.
                if (i > 0) {
                    replacementsFrom.add(line.substring(0, i));
                    replacementsTo.add(line.substring(i + 2));
                    justgood.add(line);
                }
            }

            // Rewrites the file without the dropped lines, so bad entries are removed once and not
            // parsed again on the next load.
            if (justgood.size() != list.size()) //少了一些破损记录
                FileUtils2.writeFile(getReplacementFile(), FileUtils2.listToText(justgood));
        }
    }

    /**
     * Global rules are applied first and then the rules for AppConfig.currentFile, each as plain
     * literal replacement in list order, so a later rule sees the output of earlier ones. The
     * per-book rules are read from disk on every call. On OutOfMemoryError the text replaced so
     * far is returned.
     */
    public static String doReplacements(String text) {
        String replaced = text;
        try {
            initReplacements(false);
            for (int i = 0; i < replacementsFrom.size(); i++) {
                replaced = replaced.replace(replacementsFrom.get(i), replacementsTo.get(i));
            }

            //当前书籍的替换
            ArrayList<String> list1 = new ArrayList<String>();
            ArrayList<String> list2 = new ArrayList<String>();
            for (String s : FileUtils2.textToList(getReplacements(AppConfig.currentFile))) {
                int i = s.indexOf("->");
                if (i > 0) {
                    list1.add(s.substring(0, i));
                    list2.add(s.substring(i + 2));
                }
            }
            for (int i = 0; i < list1.size(); i++)
                replaced = replaced.replace(list1.get(i), list2.get(i));
        }
        catch (OutOfMemoryError e) {
            AppConfig.logError(e);
        }
        return replaced;
    }

    /**
     * True when the title holds at least one ASCII digit or one char from CHINESE_NUMBER anywhere;
     * empty or null gives false.
     */
    public static boolean goodChapterTitle(String title) {
        if (FileUtils2.isEmpty(title)) return false;
        for (int i = 0; i < title.length(); i++) {
            char c = title.charAt(i);
            if (c >= '0' && c <= '9')
                return true;
            else if (CHINESE_NUMBER.indexOf(c) != -1)
                return true;
        }

        return false;
    }

    /**
     * A name inside 《》 wins. Otherwise the first run of book-name chars is taken, but only if a
     * non-name char follows it; a run that reaches the end of the text, or text with no name
     * chars, gives "". The run is cut at "最新章节" when that text starts after its first char, e.g.
     * "abc最新章节 x" gives "abc".
     */
    public static String getBookName(String text) {
        if (text == null) return "";
        text = text.trim();
        int a = text.indexOf("《");
        if (a != -1) {
            // Searches from the opening mark, so a 》 before it is ignored.
            int b = text.indexOf("》", a);
            if (b > a)
                return text.substring(a + 1, b);
        }

        int i = 0;
        for (i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (isBookNameChar(c))
                break;
        }

        int j = i + 1;
        for (j = i + 1; j < text.length(); j++) {
            char c = text.charAt(j);
            if (!isBookNameChar(c))
                break;
        }

        if (j < text.length()) {
            String book = text.substring(i, j);
            a = book.indexOf("最新章节");
            if (a > 0)
                return book.substring(0, a);
            else
                return book;
        } else
            return "";
    }

    /**
     * A rule starting with "*" removes the rest of the rule as literal text, e.g. "*??" removes
     * "??". Any other rule is a regex passed to replaceAll and may throw on bad syntax. An empty
     * or null rule leaves the text unchanged.
     */
    private static String text_replace(String text, String match) {
        if (!FileUtils2.isEmpty(match))
            if (match.startsWith("*"))
                text = text.replace(match.substring(1), "");
            else
                text = text.replaceAll(match, "");

        return text;
    }


    /**
     * The spinner index (0 to 4, in the order of sources) becomes the search type. The dialog is
     * returned already shown, and a blank key on OK starts no search.
     */
    public static AlertDialog doWebSearchWithSelect(final Activity act, final String text) {
        String[] sources = {AppConfig.localizeText("自选书源"), AppConfig.localizeText("平台书源"),
                AppConfig.localizeText("下载资源"), AppConfig.localizeText("出版预览"), AppConfig.localizeText("第三方书源")};
        LinearLayout layout = (LinearLayout)LayoutInflater.from(act).inflate(R.layout.search_select, null);
        final EditText et = (EditText)layout.findViewById(R.id.et);
        final Spinner sp = (Spinner)layout.findViewById(R.id.sp);

        et.setText(text);
        sp.setAdapter(new ArrayAdapter<String>(act, R.layout.spinner_item, sources));
        if (AppConfig.shouldApplyTheme()) AppConfig.applyTheme(layout);
        return new PopupMenuHelper.DialogBuilder(act)
                .setTitle(AppConfig.localizeText("搜书"))
                .setView(layout)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String key = et.getText().toString().trim();
                        if (!FileUtils2.isEmpty(key))
                            doWebSearch(act, key, sp.getSelectedItemPosition());
                    }
                })
                .setNegativeButton(R.string.cancel, null).show();
    }

    /**
     * Uses source type 0, the first spinner entry.
     */
    public static void doWebSearch(Activity act, String text) {
        doWebSearch(act, text, 0);
    }

    /**
     * Stops without a message when the cleaned key is empty, and with a message when there is no
     * network. The key is passed through localizeText before the search activity is started for
     * result with request code 100.
     */
    public static void doWebSearch(Activity act, String text, int source) {
        String key = S.clearTxt(text).trim();
        if (key.length() == 0) return;

        if (!AppConfig.isNetworkConnected()) {
            FileUtils2.showMessage(act, "请先连接网络.");
            return;
        }

        key = AppConfig.localizeText(key);
        // Reset before the search activity starts.
        AppConfig.searchInProgress = false;
        Intent it2 = new Intent(act, WebSearchAct.class);
        it2.putExtra("key", key);
        it2.putExtra("type", source);
        act.startActivityForResult(it2, 100);
    }

    public static String getReplacementFile() {
        return getReplacementFile(null);
    }

    /**
     * A named source gets its own ".r" file built from the source's file name. The global file is
     * moved from the storage dir into appDir on first use: it is copied only if appDir has no copy
     * yet, and the old file is deleted either way, so an existing appDir file is kept.
     */
    public static String getReplacementFile(String sourceName) {
        if (sourceName != null)
            return AppConfig.appDir + FileUtils2.getFileName(sourceName) + ".r";
        else {
            String file = AppConfig.getStorageDir() + "/.replacement";
            String filenew = AppConfig.appDir + "/.replacement";
            if (FileUtils2.fileExists(file)) {
                if (!FileUtils2.fileExists(filenew))
                    FileUtils2.copyFile(file, filenew, true);
                FileUtils2.deleteFile(file);
            }
            return filenew;
        }
    }

    public static String getReplacements() {
        return getReplacements(null);
    }

    /**
     * Carriage returns and tabs are removed and the result is trimmed; a missing or empty file
     * gives "".
     */
    public static String getReplacements(String sourceName) {
        String s = FileUtils2.readFile(getReplacementFile(sourceName));
        if (!FileUtils2.isEmpty(s)) s = s.replace("\r", "").replace("\t", "");
        else s = "";
        return s.trim();
    }


    public static void setReplacements(String text) {
        setReplacements(text, null);
    }

    /**
     * Only a global save reloads the cached lists; per-book rules are read from disk by
     * doReplacements, so they need no reload.
     */
    public static void setReplacements(String text, String sourceName) {
        FileUtils2.writeFile(getReplacementFile(sourceName), text);
        if (sourceName == null) initReplacements(true);
    }

    /**
     * Editor for replacement rules with two scopes: the current book (bthis) and all books (ball).
     * The text field always shows one scope; switching saves the shown text to the scope being
     * left if it changed, then loads the other. OK saves the checked scope and reloads the open
     * book if its rules changed.
     */
    public static void set_replacement(final Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.pref_edit_replacement, null);
        final RoundButton bthis = (RoundButton) view.findViewById(R.id.oneSite);
        final RoundButton ball = (RoundButton) view.findViewById(R.id.allSite);
        final EditText et = (EditText) view.findViewById(R.id.cssEt);

        // The saved AppConfig.replaceAllBooks flag picks the starting scope, and each toggle
        // writes it back.
        bthis.setChecked(!AppConfig.replaceAllBooks);
        ball.setChecked(AppConfig.replaceAllBooks);
        bthis.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //切换时先保存当前内容, 再清空
                if (ball.isChecked()) {
                    ball.setChecked(false);
                    String text = et.getText().toString();
                    if (!text.equals(getReplacements()))
                        setReplacements(text);
                    et.setText("");
                }
                // A second tap on the already checked button does not reload the text, so unsaved
                // edits stay.
                if (!bthis.isChecked()) {
                    bthis.setChecked(true);
                    et.setText(getReplacements(AppConfig.currentFile));
                }
                AppConfig.replaceAllBooks = false;
            }
        });
        ball.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bthis.isChecked()) {
                    bthis.setChecked(false);
                    String text = et.getText().toString();
                    if (!text.equals(getReplacements(AppConfig.currentFile)))
                        setReplacements(text, AppConfig.currentFile);
                    et.setText("");
                }
                if (!ball.isChecked()) {
                    ball.setChecked(true);
                    et.setText(getReplacements());
                }
                AppConfig.replaceAllBooks = true;
            }
        });

        // Makes sure the global file exists, seeded from the asset if needed, before it is read
        // for display.
        initReplacements(false);
        et.setText(getReplacements(AppConfig.replaceAllBooks ? null : AppConfig.currentFile));

        //输入回车时自动插入 "->" 模板
        et.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    //新输入了一个回车: 则添加一个模板进去
                    if (before == 0 && count == 1 && start < s.length() && s.charAt(start) == '\n' &&
                            (start == s.length() - 1 || s.charAt(start+1) != '-')) {
                        String s2 = s.subSequence(0, start).toString() + "\n->"
                                + s.subSequence(start + 1, s.length()).toString();
                        // setText fires this listener again, but that change replaces the whole
                        // text (count is not 1), so it does not match again.
                        et.setText(s2);
                        //同时, 修改cursor position
                        et.setSelection(start + 1);
                    }
                }
                catch (Exception e) {
                    AppConfig.logError(e);
                }
            }
            public void afterTextChanged(Editable s) { }
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) { }
        });

        View b = view.findViewById(R.id.selectB);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                et.selectAll();
            }
        });

        //复制与粘贴按钮
        b = view.findViewById(R.id.copyB);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selection ends can be -1 when there is no selection, so they are clamped to 0;
                // nothing is copied unless the range is non-empty.
                int start = Math.max(et.getSelectionStart(), 0);
                int end = Math.max(et.getSelectionEnd(), 0);
                if (start < end) {
                    try {
                        String s = et.getText().subSequence(start, end).toString();
                        ClipboardManager c = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                        c.setText(s);
                        FileUtils2.showTimedToast(context, context.getString(R.string.copy_to_clipboard), Toast.LENGTH_SHORT);
                    } catch (Exception e) {
                        AppConfig.logError(e);
                    }
                }
            }
        });

        b = view.findViewById(R.id.pasteB);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager c = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                CharSequence text = c.getText();
                if (!FileUtils2.isEmptyText(text)) {
                    int start = Math.max(et.getSelectionStart(), 0);
                    int end = Math.max(et.getSelectionEnd(), 0);
                    // Selection start can be after the end, so min and max give a valid range; an
                    // empty selection inserts at the cursor.
                    et.getText().replace(Math.min(start, end), Math.max(start, end),
                            text, 0, text.length());
                }
            }
        });

        new PopupMenuHelper.DialogBuilder(context).setView(view).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String text = et.getText().toString();

                // Saving happens only when the text differs from the stored rules, so an unchanged
                // OK does not reload the book.
                if (ball.isChecked()) { //保存当前
                    if (!text.equals(getReplacements())) {
                        setReplacements(text);
                        ActivityTxt.instance.reloadBookOnResume();
                    }
                }
                else if (bthis.isChecked())
                    if (!text.equals(getReplacements(AppConfig.currentFile))) {
                        setReplacements(text, AppConfig.currentFile);
                        ActivityTxt.instance.reloadBookOnResume();
                    }

            }
        }).setNegativeButton(R.string.cancel, null).show();

    }

    /**
     * Removes the shared cache folder under the storage dir.
     */
    public static void clearCache(){
        FileUtils2.deleteFolder(AppConfig.getStorageDir() + "/.cache");
    }

    /**
     * In the book's folder, deletes ".png" files and paths containing "/##" that end in "##", then
     * deletes the book's cache folder. Returns true only if at least one of those folder files was
     * deleted; the cache folder does not affect the result.
     */
    public static boolean clearBookCache(String wbFile) {
        boolean clean=false;
        String bookPath = FileUtils2.getFolder(wbFile);
        ArrayList<String> images=FileUtils2.listFiles(bookPath, true, true, true, false);
        for(String s:images){
            if(s.endsWith(".png")||(s.contains("/##")&&s.endsWith("##"))) {
                FileUtils2.deleteFile(s);
                clean=true;
            }
        }

        String cachePath = AppConfig.getBookCachePath(wbFile);
        FileUtils2.deleteFolder(cachePath);
        return clean;
    }

    /**
     * With deleteInHtml the rules run on the raw HTML first. Unless contentKeepHtml is set, the
     * HTML is converted to normalized text with each newline turned into "<p>". The rules are then
     * applied once more to the result.
     */
    public static String getSiteChapterContent(S.BookSite site, String html) {
        if (site.deleteInHtml)
            html = WB.deleteUnwanted(site, html);

        String content;
        if (site.contentKeepHtml)
            content = html;
        else
            content = AppConfig.normalizeText(Html.fromHtml(html).toString()).replace("\n", "<p>");
        return WB.deleteUnwanted(site, content);
    }

    /**
     * Both markers must appear; searchClipboardBook depends on the second one to find the opening
     * 《.
     */
    public static boolean isSearchToken(String replyString) {
        return replyString.contains("书伴") && replyString.contains("我正在阅读《");
    }

    /**
     * Finds the chapter matching title, preferring the nearest to position. An exact match at
     * position returns at once. Otherwise the nearest exact match before and from position is
     * compared by distance, with ties going to the earlier one: for position 5 with matches at 3
     * and 7, both are 2 away and 3 is returned. If there is no exact match, the same search is
     * done on the title's tail from its first space, and failing that position itself is returned.
     */
    public static int getLastChapter(int position, String title, ArrayList<S.WebChapter> chapters) {
        if (chapters.size() > position && chapters.get(position).name.equals(title)) return position;

        int i;
        int priorPosition = -1, nextPosition = -1;

        for (i = position-1; i >= 0; i--) {
            // The size check lets position be past the end of the list without an index error.
            if (i < chapters.size() && chapters.get(i).name.equals(title)) {
                priorPosition = i;
                break;
            }
        }

        for (i = position; i < chapters.size(); i++) {
            if (i < chapters.size() && chapters.get(i).name.equals(title)) {
                nextPosition = i;
                break;
            }
        }

        if (priorPosition != -1 && nextPosition == -1)
            return priorPosition;
        else if (nextPosition != -1 && priorPosition == -1)
            return nextPosition;
        else if (priorPosition != -1 && nextPosition != -1)
            return position - priorPosition > nextPosition - position ? nextPosition : priorPosition;

        // The tail keeps its leading space, e.g. "Ch 12 Rise" gives " 12 Rise". Tails shorter than
        // 3 chars are not tried, so very short tails do not match unrelated chapters. Both indexes
        // are still -1 here, because any match above has already returned.
        int k = title.indexOf(" ");
        if (k > 0) {
            String t1 = title.substring(k);
            if (t1.length() >= 3) {
                for (i = position-1; i >= 0; i--) {
                    if (i < chapters.size() && chapters.get(i).name.endsWith(t1)) {
                        priorPosition = i;
                        break;
                    }
                }
                for (i = position; i < chapters.size(); i++) {
                    if (i < chapters.size() && chapters.get(i).name.endsWith(t1)) {
                        nextPosition = i;
                        break;
                    }
                }

                if (priorPosition != -1 && nextPosition == -1)
                    return priorPosition;
                else if (nextPosition != -1 && priorPosition == -1)
                    return nextPosition;
                else if (priorPosition != -1 && nextPosition != -1)
                    return position - priorPosition > nextPosition - position ? nextPosition : priorPosition;
            }
        }

        return position;
    }

    /**
     * Applies the site's rules first, then the global rules. A failing rule is logged and the text
     * processed up to that point is returned, so later rules are skipped.
     */
    public static String deleteUnwanted(S.BookSite site, String content) {
        try {
            if (site != null)
                for (String s : site.getDeleteTags())
                    content = text_replace(content, s);

            for (String s : WB.getUnwantedTags())
                content = text_replace(content, s);
        }
        catch (Exception e) {
            AppConfig.logError(e);
        }
        return content;
    }

    /**
     * Reads the file only once; later calls return the cached list until setUnwantedTags replaces
     * it.
     */
    public static ArrayList<String> getUnwantedTags() {
        if (unwantedList == null)
            unwantedList = FileUtils2.textToList(FileUtils2.readFile(WB.getUnwantedFile()));
        return unwantedList;
    }

    /**
     * Same one-time move from the storage dir to appDir as the global replacement file.
     */
    public static String getUnwantedFile() {
        String file = AppConfig.getStorageDir() + "/.unwanted";
        String filenew = AppConfig.appDir + "/.unwanted";
        if (FileUtils2.fileExists(file)) {
            if (!FileUtils2.fileExists(filenew))
                FileUtils2.copyFile(file, filenew, true);
            FileUtils2.deleteFile(file);
        }
        return filenew;
    }

    /**
     * Cache and file are updated together, and the file is rewritten from the parsed list, so it
     * holds the normalized form.
     */
    public static void setUnwantedTags(String text) {
        unwantedList = FileUtils2.textToList(text);
        FileUtils2.writeFile(WB.getUnwantedFile(), FileUtils2.listToText(unwantedList));
    }

    /**
     * Editor for purification rules, for the current site (one) or for all sites (all). content is
     * the sample that every save is checked against with verifyDeleteOk; a failed check keeps the
     * old rules. Saving from a toggle or from OK sets purifyChanged, and OK, Cancel and back all
     * reload the book when it is set.
     */
    public static void set_purify(final Context context, final String content, final String url) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.pref_edit_purify, null);
        // With no url there is no site, so only the global rules can be edited.
        final S.BookSite site = url == null ? null : S.getMultiSubSite(AppConfig.currentBook.site, url);
        final RoundButton one = (RoundButton) view.findViewById(R.id.oneSite);
        final RoundButton all = (RoundButton) view.findViewById(R.id.allSite);
        final EditText et = (EditText) view.findViewById(R.id.cssEt);
        final View reset = view.findViewById(R.id.resetB);
        // The site's deleteContentTags as text, used by the reset button to restore them. Reset is
        // hidden when there are none or when the field already equals them.
        final String backup = site == null ? null :
                (site.deleteContentTags == null ? null : FileUtils2.listToText(site.deleteContentTags));

        String tip = (site == null ? "" : FileUtils2.listToText(site.getDeleteTags()));
        reset.setVisibility(backup == null || backup.equals(tip) ? View.GONE : View.VISIBLE);

        reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                et.setText(backup);
            }
        });

        et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable editable) {
                reset.setVisibility(backup == null || backup.equals(et.getText().toString()) ? View.GONE : View.VISIBLE);
            }
        });

        one.setText(site != null ? (site.name()+"的净化") : "");
        et.setText(site == null ? "" : FileUtils2.listToText(site.getDeleteTags()));

        // Cleared on each open because the flag is static and shared with earlier dialogs.
        purifyChanged = false;
        one.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //切换时先保存当前内容
                if (all.isChecked()) {
                    all.setChecked(false);
                    String text = et.getText().toString();
                    // Leaving the global scope saves the field to the global rules only if it
                    // changed and passes the check; either way the field is then loaded with the
                    // site's rules.
                    if (!text.equals(FileUtils2.listToText(getUnwantedTags())))
                        if (verifyDeleteOk(context, content, text)) {
                            WB.setUnwantedTags(text);
                            purifyChanged = true;
                        }
                }
                // Without a site the button stays unchecked and the field keeps its text.
                if (site != null && !one.isChecked()) {
                    one.setChecked(true);
                    et.setText(FileUtils2.listToText(site.getDeleteTags()));
                }
            }
        });

        all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (one.isChecked()) {
                    one.setChecked(false);
                    String text = et.getText().toString();
                    // Leaving the site scope saves the field to the site's rules only if it
                    // changed and passes the check.
                    if (site != null && !text.equals(FileUtils2.listToText(site.getDeleteTags())))
                        if (verifyDeleteOk(context, content, text)) {
                            site.setDeleteTags(text);
                            purifyChanged = true;
                        }
                }
                if (!all.isChecked()) {
                    all.setChecked(true);
                    et.setText(FileUtils2.listToText(WB.getUnwantedTags()));
                }
            }
        });

        View b = view.findViewById(R.id.selectB);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                et.selectAll();
            }
        });

        //复制与粘贴按钮
        b = view.findViewById(R.id.copyB);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int start = Math.max(et.getSelectionStart(), 0);
                int end = Math.max(et.getSelectionEnd(), 0);
                if (start < end) {
                    try {
                        String s = et.getText().subSequence(start, end).toString();
                        ClipboardManager c = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                        c.setText(s);
                        FileUtils2.showTimedToast(context, context.getString(R.string.copy_to_clipboard), Toast.LENGTH_SHORT);
                    } catch (Exception e) {
                        AppConfig.logError(e);
                    }
                }
            }
        });

        b = view.findViewById(R.id.pasteB);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager c = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                CharSequence text = c.getText();
                if (!FileUtils2.isEmptyText(text)) {
                    int start = Math.max(et.getSelectionStart(), 0);
                    int end = Math.max(et.getSelectionEnd(), 0);
                    et.getText().replace(Math.min(start, end), Math.max(start, end),
                            text, 0, text.length());
                }
            }
        });

        // With site options hidden there are no toggles, so the field shows the global rules and
        // OK saves to them.
        if (!AppConfig.showSiteOptions()) {
            one.setVisibility(View.GONE);
            all.setVisibility(View.GONE);
            et.setText(FileUtils2.listToText(WB.getUnwantedTags())); //显示公共净化关键字
        }

        new PopupMenuHelper.DialogBuilder(context).setView(view).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String text = et.getText().toString();
                if (site != null && one.isChecked()) {
                    if (site != null && !text.equals(FileUtils2.listToText(site.getDeleteTags())))
                        if (verifyDeleteOk(context, content, text)) {
                            site.setDeleteTags(text);
                            purifyChanged = true;
                        }
                }
                if (!AppConfig.showSiteOptions() || all.isChecked()) {
                    if (!text.equals(FileUtils2.listToText(WB.getUnwantedTags())))
                        if (verifyDeleteOk(context, content, text)) {
                            WB.setUnwantedTags(text);
                            purifyChanged = true;
                        }
                }

                if (purifyChanged) {
                    // deleteInHtml rules are applied to raw HTML in getSiteChapterContent, so the
                    // stored files of the current chapter and the next one (if any) are deleted
                    // rather than kept with text cleaned under the old rules.
                    if (site != null && site.deleteInHtml) {
                        BookBase.Chapter chapter = AppConfig.currentBook.getChapters().get(AppConfig.currentChapter);
                        FileUtils2.deleteFile(chapter.path);
                        if (AppConfig.currentChapter < AppConfig.currentBook.getChapters().size() - 1) {
                            chapter = AppConfig.currentBook.getChapters().get(AppConfig.currentChapter + 1);
                            FileUtils2.deleteFile(chapter.path);
                        }
                    }
                    ActivityTxt.instance.reloadBookOnResume();
                }
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (purifyChanged)
                    ActivityTxt.instance.reloadBookOnResume();
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (purifyChanged)
                    ActivityTxt.instance.reloadBookOnResume();
            }
        }).show();
    }

    /**
     * A remembered shelf that is no longer in the shelf names falls back to the default shelf.
     */
    public static String getLastAddShelf() {
        if (lastAddShelf != null && AppConfig.getShelfNames().contains(lastAddShelf))
            return lastAddShelf;
        else
            return AppConfig.defaultShelf;
    }

    /**
     * An empty curSite is read from wbFile. Lines of the book folder's .sources are matched by
     * "*site#". Type 0 gives the url (also trying "*site2#"), and type 1 the tag. Any other type, no
     * match, or an error gives "".
     */
    public static String getWebBookMeta(String wbFile, String curSite, int webType) {
        try {
            if (FileUtils2.isEmpty(curSite)) curSite = WebBook.readFileText(wbFile);
            ArrayList<String> lines = FileUtils2.textToList(WebBook.readFileText(FileUtils2.getFolder(wbFile) + "/.sources"));
            // The whole exact "*site#" pass runs before the "*site2#" pass, so an exact match wins
            // even when a "2#" line comes first in the file.
            if (webType == 0) {
                //先找对应站点的meta
                for (String line : lines)
                    if (line.contains("*" + curSite + "#"))
                        return WebBook.getSourceUrl(line);

                //再找站点名加2的meta
                for (String line : lines)
                    if (line.contains("*" + curSite + "2#"))
                        return WebBook.getSourceUrl(line);
            }

            if (webType == 1) {
                for (String line : lines)
                    if (line.contains("*" + curSite + "#"))
                        return WebBook.getSourceTag(line);
            }
        } catch (Exception e) {
            AppConfig.logError(e);
        }
        return "";
    }

    /**
     * Returns null for a null view, so callers can test for an adapter in one step.
     */
    public static RecyclerView.Adapter getAdapter(RecyclerView v) {
        return v == null ? null : v.getAdapter();
    }

    /**
     * Gives every item the same fixed top and bottom offset; the left and right offsets are not
     * set.
     */
    public static class SpaceItemDecoration extends RecyclerView.ItemDecoration {
        private int top;
        private int bottom;

        public SpaceItemDecoration(int top, int bottom) {
            super();
            this.top = top;
            this.bottom = bottom;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.top = this.top;
            outRect.bottom = this.bottom;
        }
    }
}
