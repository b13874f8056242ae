/*
 * Keeps the app's process-wide state in public static fields and copies the listed subset to and
 * from the options1002 preference file by reflection. initApplication loads those options before
 * initPaths derives every folder from dataDir and the book folder, so saved folder choices survive
 * a restart. Shelves, finished books and favourite folders are newline-joined preference strings
 * that are loaded lazily and dropped again by loadOptions. The recent list is a text file under
 * shared_prefs, and reading positions are a second preference file keyed by lower-cased path.
 * Bookmarks and notes are read through BookDatabase and cached for currentBookId.
 */
package com.brirator.aaa;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PictureDrawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.caverock.androidsvg.SVG;
import com.dalvorio.baseapplication.BaseApplication;
import com.brirator.reader.Fb2Book;
import com.dalvorio.components.PageOverlay;
import com.dalvorio.discuss.DiscussHelper;
import com.dalvorio.seekbooks.ActivityTxt;
import com.dalvorio.staticlayout.MRTextView;
import com.dalvorio.staticlayout.MyTextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The app's global settings and state: paths, display and reader options, shelves, the recent-books
 * list, and the small helpers (logging, units, text, theme colours, images) that every part calls.
 * Options are kept in the preference file "options1002", reading positions in "positions10" and the
 * recent list in shared_prefs/history.txt.
 */
public class AppConfig {

    /**
     * Preference file names. Renaming either one leaves the values stored under the old name
     * unread, so every saved option or reading position falls back to its default.
     */
    public static final String OPTIONS = "options1002";
    public static final String POSITIONS = "positions10";
    /** The recent list keeps this many books, as many as the history widget shows. */
    public static final int MAX_RECENT = 15;
    /**
     * Folders are derived from this through resolveStorage, which replaces the /sdcard prefix with
     * the root that getStorageRoot finds writable.
     */
    public static final String DEFAULT_BOOK_FOLDER = "/sdcard/XYSB";
    /**
     * Tag of every logcat line that the logging helpers below write.
     */
    private static final String TAG = "XYSB";

    // ---------------------------------------------------------------- nested types

    /** Called by the page-flip animation when it ends. */
    public interface AfterFlipListener {
        void Finished(boolean done);
    }

    /** A picture offered by the image browser: type 0 is a file of a folder, others are the app's own. */
    public static class ImageItem {
        /**
         * path is the file that getImageDrawable loads. name is what the list is matched on when a
         * caller passes a name instead of a path.
         */
        public int type;
        public String name;
        public String path;

        public ImageItem(int type, String name, String path) {
            this.type = type;
            this.name = name;
            this.path = path;
        }
    }

    /** A bookmark of the open book. */
    public static class BookmarkEntry {
        public String bookId;
        public String title;
        public String siteTag;
        public int chapterIndex;
        public int splitIndex;
        public long position;
        /**
         * Acts as the bookmark's key within its book: BookmarkSet.removeEntry deletes rows by book
         * and time, so two bookmarks of one book must not share a time.
         */
        public long time;
        public Integer color;
    }

    /** The bookmarks of one book. */
    public static class BookmarkSet {
        public String bookId;
        /**
         * prepareBookmarks puts the list in reading order when it is loaded. Nothing in this class
         * re-sorts entries that are added to it afterwards.
         */
        public ArrayList<BookmarkEntry> items = new ArrayList<BookmarkEntry>();

        /** Drops a bookmark from the list and from the database. */
        public void removeEntry(BookmarkEntry entry) {
            // The list drops this very object, because BookmarkEntry keeps Object's equals. The
            // database delete matches book and time, so every stored row of this book that has
            // that time goes with it.
            items.remove(entry);
            BookDatabase.getDatabase().delete("bookmarks", "book = ? AND time = ?", new String[]{bookId, "" + entry.time});
        }
    }

    /** A chapter found in a plain text book: its title and where it starts. */
    public static class TextChapter {
        public String name;
        /**
         * Character offset of the title in the whole text, counted across all textBlocks the same
         * way getBlockStart counts.
         */
        public long position;

        public TextChapter(String name, long position) {
            this.name = name;
            this.position = position;
        }
    }

    // ---------------------------------------------------------------- application and context

    public static BaseApplication application, appInstance;
    public static Context applicationContext, appContext;
    public static Activity mainActivity, fallbackActivity;

    // ---------------------------------------------------------------- paths

    /** The book folder as the user names it; a leading /sdcard stands for the device's storage. */
    public static String bookFolder = DEFAULT_BOOK_FOLDER, defaultBookFolder;
    /**
     * dataDir is the app's private data folder. The other paths on these lines are filled by
     * initPaths and stay null until it has run.
     */
    public static String dataDir, xmlFilesFolder, prefsDir, appDir, appFolder, dataPath, configPath;
    /**
     * Several names here hold the same folder. initPaths assigns each group in one statement, so
     * setting only one alias later leaves the others pointing at the old folder.
     */
    public static String cacheDir, cachePath, cacheFolder, tempFolder, tempFile, extractDir, extractCacheDir;
    public static String coverDir, coverCacheDir, thumbnailPath, imagePath, imageFolder, imageDir;
    public static String downloadFolder, downloadPath, backupDir, storeDir, fontDirPath, fontFolder;
    public static String currentFontFolder, soundFilePath, bgImageFile, defaultCover;
    public static String tempDir, coverFolder, extractFolder, fontsFolder, defaultImagePath;
    /**
     * initDefaults fills browseRoot, defaultBrowseRoot and currentFolder only while they are null,
     * so a currentFolder loaded from options wins.
     */
    public static String browseRoot, defaultBrowseRoot, currentFolder, lastPath, lastImagePath;

    // ---------------------------------------------------------------- state

    public static String lastFile = "", lastBookFile, lastTxtPath, lastOpenedPath = "", bookKey, currentFile;
    public static String currentImage, currentBookId, currentEncoding, textEncoding, currentSiteTag;
    public static String lastSearchKey = "", lastShelfSearchKey, siteSearchKey, lastCategory = "";
    /**
     * splitSize is the character length at which splitChapterHtml cuts a chapter. Zero or less
     * turns splitting off.
     */
    public static int chapterIndex, currentChapter, currentChapterIndex2, currentSplitIndex, splitSize = 10000;
    public static long currentPosition;
    public static int lastChapter, lastPosition, lastFileListPosition, fileListTop, fileListOffset;
    /**
     * textBlocks holds the current text book in pieces whose lengths add up to getTotalLength. A
     * non-empty txtSegments is what marks segmented reading in getBookType() and isSplitMode.
     */
    public static ArrayList<String> textBlocks = new ArrayList<String>(), txtSegments = new ArrayList<String>();
    /**
     * Filled by scanFonts. Its first three entries are always the system families.
     */
    public static ArrayList<String> fontNames = new ArrayList<String>();
    public static HashMap<String, Integer> followedBooks = new HashMap<String, Integer>();
    public static String currentFontName = "", currentTheme = "", themeName = "";
    public static int mainTab, currentTab, sitesTabIndex, webMode, shelfScrollPosition;
    /**
     * saveNote and deleteNote set dataChanged. needRefreshShelf is read and cleared in one step by
     * shelfNeedsRefresh.
     */
    public static boolean mainActive, mainRunning, mainVisible, dataChanged, themeChanged, needRefreshShelf;
    public static boolean needRestart, restartNeeded, searchInProgress, pendingLaunch, recoveryPending, skipRestore;
    public static boolean isExtended, appBarCollapsed, curlModeSaved, lowMemory, needFullExtract, extractError;
    public static boolean previewingImage, imageOnScreen, recentShown, tocOpen, firstTimeInstall, firstLaunch;
    public static boolean needsSetup, isNewUser, forceRebootToMain, replaceAllBooks, ttsMode, autoScrollMode, scrollMode;
    public static Object mainCache, mainState, primaryTextState, secondaryTextState;
    /**
     * Built by updateTypography and reused by applyFonts. Changing a font option without calling
     * updateTypography keeps the old typeface.
     */
    public static Typeface cachedFont;
    public static Integer cachedSpeed;
    /**
     * drawBackground draws this bitmap stretched over the page when useBgImage is set. A null
     * bitmap falls back to the colour.
     */
    public static Bitmap backgroundImage;
    public static View contentLayout, backgroundLayout, mainLayout, pageView, primaryScrollView, secondaryScrollView, txtCache;
    public static TextView textView;
    public static long lastActiveTime, lastActivityTime, lastConfigChange, lastPauseTime, lastRunTime, firstRunTime;
    public static long lastSplashCheckTime, lastSplashShowTime, lastAdTime, lastShareTime, loginTime;
    public static long gdtFailDay, otherAdFailDay, totalReadTime, totalReadWords;
    public static int autoScrolling, lastWebFontSize;

    // ---------------------------------------------------------------- shelves

    public static String defaultShelf = "书架", chapterPrefs = defaultShelf, shelfName = defaultShelf, currentShelf = "";
    /**
     * setCurrentShelf and loadShelves always set both indexes to the same value.
     */
    public static int currentShelfIndex, shelfIndex, shelfStyle, defaultShelfStyle, localSortBy;

    // ---------------------------------------------------------------- display and reader options

    public static float fontSize = 16, fileFontSize = 16, statusFontSize = 12, baseTextSize = 18, lineSpace;
    public static int shelfFontSize = 12, shelfCoverSize = 80, fileCoverSize = 60, coverSize = 80, fileIconSize = 40;
    public static int paragraphSpace = 5, statusMargin = 4, brightness = -100, slideshowInterval = 5;
    /**
     * Colours are ARGB ints. isColorSet treats alpha 0 as unset, so a fully transparent
     * highlightColor turns highlighting off through isHighlightEnabled.
     */
    public static int fontColor = 0xFF333333, textColor = 0xFF333333, backgroundColor = 0xFFF5F5F5, themeColor = 0xFF009689;
    public static int highlightColor = 0x66FFD700, underlineColor = 0xFF2196F3, strikethroughColor = 0xFFE53935;
    public static int squigglyColor = 0xFF43A047, pdfHighlightColor = 0x66FFD700, bookmarkColor = 0xFFE53935;
    /** The mark a new note gets: 0 highlight, 1 underline, 2 strikethrough, 3 squiggly. */
    public static int defaultNoteMode;
    public static int flipMode = 2, lastFlipMode = 2, flipModeBackup = 2, secondaryFlipMode, edgeFlipMode = 2, flipSpeed = 30;
    public static int tapAction1 = 0, tapAction2 = 1, tapAction3 = 0, tapAction4 = 1, shakeAction;
    public static int tiltUpAction = 0, tiltDownAction = 1;
    public static float tiltUpSensitivity = 5, tiltDownSensitivity = 5;
    public static int volumeKeyPaging, volumeKeyPagingBackup = 1, keepAwakeMinutes = 5, remindTime = 60;
    /**
     * toActivityOrientation maps screenOrientation (0 sensor, 1 portrait, 2 landscape).
     * getDateFormat picks the short pattern for dateFormat 1, and soundIndex 3 means the user's
     * sound file.
     */
    public static int screenOrientation, clockStyle, dateFormat, updateRange, cutoutMode, soundIndex;
    public static int statusBarBackColor = 0xFFEEEEEE, statusBarFontColor = 0xFF666666, statusBarFontSize = 12, statusBarMargin = 2;
    public static int statusBarClickLeft, statusBarClickMiddle, statusBarClickRight;
    public static int statusBarClickLeft2, statusBarClickMiddle2, statusBarClickRight2;
    public static String statusBarFontName = "";
    public static boolean statusBarUse12Hour, statusBarUseThemeFont = true, statusBarPadding = true, statusBarVisible = true;
    /**
     * fullscreenMode is what updateFullScreen applies and what isStatusBarHidden reports.
     */
    public static boolean showStatusBar = true, showRemainingTime, remainingTimeInStatusbar, fullscreenMode, transparentStatusBar;
    public static boolean immersiveMode, fitCutout, keepAwake = true, keepScreenOn = true, pageTurnEnabled = true;
    public static boolean soundEnabled, remindEnabled, indentEnabled = true, openCoverAnimation = true, dualPageMode;
    public static boolean dualPageEnabled, dualPageBookStyle, autoDualPage, flip1Disabled, flipOption3Enabled;
    public static boolean verticalSlideDisabled, aaBarVisible = true, opBarVisible = true, autoFollow = true, followNotify = true;
    /**
     * setNightMode writes all five night flags together and also updates DiscussHelper and the
     * theme name. A direct assignment to nightMode skips those.
     */
    public static boolean nightMode, isNightMode, darkMode, darkTheme, nightTheme, darkenImages, themeEnabled = true;
    public static boolean useBgImage, hasBackgroundImage, antiAliasEnabled = true, boldEnabled, italicEnabled;
    public static boolean shadowEnabled, underlineEnabled, virtualUnderline, fontEnabled = true, previewEnabled = true;
    public static boolean txtSplitEnabled = true, showMissingFontTip = true, textConversionEnabled;
    public static boolean disableCss, disableCssStyle1, disableCssStyle2, disableCssStyle3, disableCssStyle4;
    public static boolean disableCssStyle5, disableCssStyle6, disableCssStyle7, disableCssOthers;
    /**
     * cjkLineBreak also selects justified alignment in getTextAlign.
     */
    public static boolean cjkLineBreak = true, cjkNoBacktrack, cjkStrict, breakEveryChar, keepBlankLines, reserveRightEdge;
    public static boolean showNextChapterLink = true, showNextChapterTitle = true, hideNextChapterTitle, verticalMode;
    public static boolean imageFilterEnabled, filterBookImages, halfSizeHighlight, forceDrawNotes, forceChildRedraw;
    public static boolean forceRightScroll, layoutWhilePaused, fallbackMode, slowDevice, fixedEditWidth;
    public static boolean caseSensitive, wholeWord, searchBackward, searchForward, highlightInRed = true;
    public static boolean compactLayout, compactTitles, largeFonts, largeText, reversedOrder, useNoteDialog;
    public static boolean bookmarkNoColor, bookmarkSound = true, wideGrid, noWordSpacing;

    // ---------------------------------------------------------------- shelf, file list and app options

    public static boolean bigShelfItems, flatShelfStyle, perShelfStyle, useCustomShelfStyle, recentReadFirst = true;
    public static boolean recentUpdateFirst, highlightUpdates = true, autoScrollShelf, shelfAutoRefresh = true, shelfFullReload;
    public static boolean showDiscovery = true, expandTopBar;
    public static boolean openLastBook, alwaysOpenMain, autoCheckUpdate = true, checkDownloadFolder, requestPermissionsOnStart;
    public static boolean showThumbnails = true, showFileDetails = true, showFileIcons = true, showHiddenFiles, boldFileName;
    public static boolean showCover = true, coverMargin, boldText, asianLanguage, accurateSearch, defaultAccurateSearch;
    public static boolean noCache, cacheEnabled, disableHttpCache, fallbackToGbk = true, hideDisabledSites, reopenDetail;
    public static boolean readTipNeverAsk, skipReadTip, customTitleTipShown, tsTipShown, autoRenew, savedAutoRenew;
    public static boolean needStoragePermission = true, forceCollect, collectDisabled, disableAutoCollect, cleanCacheFlag;
    public static boolean normalSitesDisabled, normalSitesLocked, skipSplashAd, adFallbackEnabled = true;
    public static boolean tabletMode, isTablet, isLargeTablet, isLargeScreen, largeScreen, isLargeDisplay, largeFont;
    public static boolean isChinaBuild = true, isDebug, debugMode, isShareDisabled;
    public static String language = "zh", languageCode = "zh", countryCode = "CN";
    public static boolean isChinese = true, preferSogou;
    /** The image search the cover dialog uses first. */
    public static int searchEngine = -1;
    /**
     * Counts loaded from options1002 replace these defaults as they are. loadOptions does no range
     * check on them.
     */
    public static int scanMinSizeKb = 10, maxTestTasks = 5, maxUpdateTasks = 5, searchThreads = 5, verifyThreads = 5;
    public static int usageCount, rateTipCount, launchCount, startCount, scanPromptCount, searchTipCount;
    public static int splashTipCount, bannerTipCount, tipShownCount, rateDialogCounter, rateResetCount;
    public static int siteVersion, autoCollectVer, forumRedirect, forumState;

    // ---------------------------------------------------------------- server values, ads and account

    /** Values the site list server sends; until it answers nothing is granted. */
    public static int adLevel = 4, disableLevel, downloadEnabled, shuPingTip, shareToHide, monthFee, storeVersion;
    public static String storeUrl = "";
    public static boolean showAds = true, showAllAds, bothAd2, zkDisabled, adFlag;
    public static int adCount;
    /** Ad-free and paid states come from the account; none is granted by a default or a setting. */
    public static boolean adFree;
    public static long storeChargedUntil, cacheNoAdTime;
    public static int freeTrialDays, shareAdFreeDays;
    public static boolean remoteTimeCheckEnabled = true;

    // ---------------------------------------------------------------- options1002

    /**
     * The options kept in options1002: "key=field" where the stored key differs from the field name.
     * Account, ad and licence states are not among them.
     */
    private static final String[] SAVED_OPTIONS = {
            "default_book_folder=bookFolder", "statusFontSize", "statusMargin", "shelfFontSize5=shelfFontSize",
            "shelfCoverSize6=shelfCoverSize", "fileCoverSize5=fileCoverSize", "cutoutScreen3=cutoutMode",
            "fitCutout3=fitCutout", "searchEngine", "autoCollectVer", "cacheNoAdTime", "forceRebootToMain", "lastFile",
            "lastBookFile", "lastTxtPath", "lastOpenedPath", "lastPath", "lastImagePath", "lastSearchKey",
            "lastShelfSearchKey", "siteSearchKey", "lastCategory", "currentFolder", "currentShelf", "currentShelfIndex",
            "currentTab", "mainTab", "sitesTabIndex", "webMode", "shelfStyle", "defaultShelfStyle", "localSortBy",
            "defaultShelf", "shelfName", "currentFontName", "currentFontFolder", "fontFolder", "imageFolder",
            "soundFilePath", "bgImageFile", "currentTheme", "themeName", "fontSize", "fileFontSize", "baseTextSize",
            "lineSpace", "coverSize", "fileIconSize", "paragraphSpace", "brightness", "slideshowInterval", "fontColor",
            "textColor", "backgroundColor", "themeColor", "highlightColor", "underlineColor", "strikethroughColor",
            "squigglyColor", "pdfHighlightColor", "bookmarkColor", "defaultNoteMode", "flipMode", "lastFlipMode",
            "flipModeBackup", "secondaryFlipMode", "edgeFlipMode", "flipSpeed", "tapAction1", "tapAction2", "tapAction3",
            "tapAction4", "shakeAction", "tiltUpAction", "tiltDownAction", "tiltUpSensitivity", "tiltDownSensitivity",
            "volumeKeyPaging", "volumeKeyPagingBackup", "keepAwakeMinutes", "remindTime", "screenOrientation",
            "clockStyle", "dateFormat", "updateRange", "soundIndex", "statusBarBackColor", "statusBarFontColor",
            "statusBarFontSize", "statusBarMargin", "statusBarClickLeft", "statusBarClickMiddle", "statusBarClickRight",
            "statusBarClickLeft2", "statusBarClickMiddle2", "statusBarClickRight2", "statusBarFontName",
            "statusBarUse12Hour", "statusBarUseThemeFont", "statusBarPadding", "statusBarVisible", "showStatusBar",
            "showRemainingTime", "remainingTimeInStatusbar", "fullscreenMode", "transparentStatusBar", "immersiveMode",
            "keepAwake", "keepScreenOn", "pageTurnEnabled", "soundEnabled", "remindEnabled", "indentEnabled",
            "openCoverAnimation", "dualPageMode", "dualPageEnabled", "dualPageBookStyle", "autoDualPage", "flip1Disabled",
            "flipOption3Enabled", "verticalSlideDisabled", "aaBarVisible", "opBarVisible", "autoFollow", "followNotify",
            "nightMode", "darkenImages", "themeEnabled", "useBgImage", "antiAliasEnabled", "boldEnabled",
            "italicEnabled", "shadowEnabled", "underlineEnabled", "virtualUnderline", "fontEnabled", "previewEnabled",
            "txtSplitEnabled", "showMissingFontTip", "textConversionEnabled", "disableCss", "disableCssStyle1",
            "disableCssStyle2", "disableCssStyle3", "disableCssStyle4", "disableCssStyle5", "disableCssStyle6",
            "disableCssStyle7", "disableCssOthers", "cjkLineBreak", "cjkNoBacktrack", "cjkStrict", "breakEveryChar",
            "keepBlankLines", "reserveRightEdge", "showNextChapterLink", "showNextChapterTitle", "hideNextChapterTitle",
            "verticalMode", "imageFilterEnabled", "filterBookImages", "halfSizeHighlight", "caseSensitive", "wholeWord",
            "searchBackward", "searchForward", "highlightInRed", "compactLayout", "compactTitles", "largeFonts",
            "largeText", "reversedOrder", "useNoteDialog", "bookmarkNoColor", "bookmarkSound", "wideGrid",
            "bigShelfItems", "flatShelfStyle", "perShelfStyle", "useCustomShelfStyle", "recentReadFirst",
            "recentUpdateFirst", "highlightUpdates", "autoScrollShelf", "shelfAutoRefresh", "shelfFullReload",
            "showDiscovery", "expandTopBar", "openLastBook", "alwaysOpenMain",
            "autoCheckUpdate", "checkDownloadFolder", "showThumbnails", "showFileDetails", "showFileIcons",
            "showHiddenFiles", "boldFileName", "showCover", "coverMargin", "boldText", "accurateSearch",
            "defaultAccurateSearch", "noCache", "cacheEnabled", "disableHttpCache", "fallbackToGbk", "hideDisabledSites",
            "reopenDetail", "readTipNeverAsk", "skipReadTip", "customTitleTipShown", "tsTipShown", "autoRenew",
            "savedAutoRenew", "forceCollect", "collectDisabled", "normalSitesDisabled", "normalSitesLocked",
            "tabletMode", "scanMinSizeKb", "maxTestTasks", "maxUpdateTasks", "searchThreads", "verifyThreads",
            "usageCount", "rateTipCount", "launchCount", "startCount", "scanPromptCount", "searchTipCount",
            "splashTipCount", "bannerTipCount", "tipShownCount", "rateDialogCounter", "rateResetCount", "siteVersion",
            "forumRedirect", "forumState", "lastShareTime", "loginTime", "gdtFailDay", "otherAdFailDay", "lastAdTime",
            "firstRunTime", "lastRunTime", "totalReadTime", "totalReadWords"};

    /**
     * Every preference access here goes through this method with MODE_PRIVATE. It dereferences
     * getContext(), so callers check for a null context first, as saveOptions and loadList do.
     */
    private static SharedPreferences prefs(String name) {
        return getContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** Writes every option to options1002; commit() when the caller needs them on disk at once. */
    public static void saveOptions(boolean commit) {
        Context context = getContext();
        // Without a context there is no preference file to write. Nothing is saved, and the values
        // in memory stay as they are.
        if (context == null) return;
        SharedPreferences.Editor editor = prefs(OPTIONS).edit();
        // The single try covers the whole loop. An exception on one entry ends it, so the options
        // after that entry are not written in this call, while the extra keys after the catch
        // still are.
        try {
            // An entry is either a field name that is also its stored key, or key=field. For
            // example, "shelfFontSize5=shelfFontSize" stores the shelfFontSize field under the key
            // shelfFontSize5.
            for (String entry : SAVED_OPTIONS) {
                int eq = entry.indexOf('=');
                String key = eq == -1 ? entry : entry.substring(0, eq);
                // getField finds only public fields, so every name in SAVED_OPTIONS must be a
                // public static field of this class.
                Field f = AppConfig.class.getField(eq == -1 ? entry : entry.substring(eq + 1));
                // The put method follows the field's declared type. Anything that is not boolean,
                // int, long or float is cast to String, so a field of another type would throw
                // here.
                Class<?> t = f.getType();
                if (t == boolean.class) editor.putBoolean(key, f.getBoolean(null));
                else if (t == int.class) editor.putInt(key, f.getInt(null));
                else if (t == long.class) editor.putLong(key, f.getLong(null));
                else if (t == float.class) editor.putFloat(key, f.getFloat(null));
                else editor.putString(key, (String) f.get(null));
            }
        } catch (Exception e) {
            logError(e);
        }
        // The cast applies before the multiplication, so the product is computed in long. For
        // example, 1080 x 2340 stores 2527200.
        editor.putLong("screensize", (long) getScreenWidth() * getScreenHeight());
        // Written as newline-joined text that loadList splits again. getShelves supplies the
        // default shelf when none is stored.
        editor.putString("shelves", joinLines(getShelves()));
        editor.putString("finishedBooks", joinLines(getFinishedBooks()));
        editor.putString("favoriteFolders", joinLines(getFavoriteFolders()));
        // The consent flag lives in DiscussHelper but is saved with the options, and loadOptions
        // restores it at the end.
        editor.putBoolean("privacyOk", DiscussHelper.privacyOk);
        // commit returns after the file is written. apply only queues the write, so pass true when
        // the process may end right after, as setExiting does.
        if (commit) editor.commit();
        else editor.apply();
    }

    public static void saveOptions(Context context) {
        saveOptions(true);
    }

    /** Reads the options back; an option that was never saved keeps its default. */
    public static void loadOptions() {
        // Without a context the fields keep their initialiser values.
        if (getContext() == null) return;
        SharedPreferences sp = prefs(OPTIONS);
        for (String entry : SAVED_OPTIONS) {
            int eq = entry.indexOf('=');
            String key = eq == -1 ? entry : entry.substring(0, eq);
            // Keys that were never written are skipped, so an option newly added to SAVED_OPTIONS
            // keeps its initialiser default until a save writes it.
            if (!sp.contains(key)) continue;
            // Unlike saveOptions, each entry has its own try, so one unreadable key skips only
            // that field.
            try {
                Field f = AppConfig.class.getField(eq == -1 ? entry : entry.substring(eq + 1));
                Class<?> t = f.getType();
                if (t == boolean.class) f.setBoolean(null, sp.getBoolean(key, false));
                else if (t == int.class) f.setInt(null, sp.getInt(key, 0));
                else if (t == long.class) f.setLong(null, sp.getLong(key, 0));
                else if (t == float.class) f.setFloat(null, sp.getFloat(key, 0));
                else f.set(null, sp.getString(key, null));
            } catch (Exception e) {
                // a value stored with another type (an old or restored file) keeps the default
                logError(e);
            }
        }
        // The loaded book folder becomes the default that initPaths(false) puts back later.
        defaultBookFolder = bookFolder;
        // The reflective load sets only nightMode. This call spreads it to the alias flags, the
        // theme name and DiscussHelper.
        setNightMode(nightMode);
        // The cached lists are dropped so that the next getter reloads them from the file just
        // read.
        shelves = null;
        finishedBooks = null;
        favoriteFolders = null;
        // Keeps the current value when the key is missing.
        DiscussHelper.privacyOk = sp.getBoolean("privacyOk", DiscussHelper.privacyOk);
    }

    public static void saveSettings(boolean commit) {
        saveOptions(commit);
    }

    public static void saveSettings(Context context) {
        saveOptions(true);
    }

    /**
     * Queues the write with apply and does not wait for it.
     */
    public static void saveConfig() {
        saveOptions(false);
    }

    public static void saveState() {
        saveOptions(true);
    }

    // ---------------------------------------------------------------- start-up

    /** Called by the Application once dataDir is known: paths, then the saved options. */
    public static void initApplication(BaseApplication app) {
        // Both application aliases point to the same object. The context is taken from it only
        // when none was set before.
        application = appInstance = app;
        if (applicationContext == null) applicationContext = app.getApplicationContext();
        if (dataDir == null) dataDir = applicationContext.getApplicationInfo().dataDir;
        // Options are loaded before initPaths so that folders are derived from the saved
        // bookFolder, fontFolder and imageFolder rather than the defaults.
        loadOptions();
        initPaths(true);
        // The counters go up from their loaded values and reach disk only with a later
        // saveOptions.
        launchCount++;
        usageCount++;
        startCount++;
        // Set only once: a loaded non-zero firstRunTime is kept.
        if (firstRunTime == 0) firstRunTime = System.currentTimeMillis();
    }

    /** Screen class flags and the values that depend on the device. */
    public static void initDefaults() {
        Context context = getContext();
        if (context == null) return;
        Configuration c = context.getResources().getConfiguration();
        // smallestScreenWidthDp does not change with rotation, so these flags are the same in
        // portrait and landscape. For example, 600 dp makes isTablet and isLargeScreen true, but
        // isLargeTablet needs 720.
        int sw = c.smallestScreenWidthDp;
        // tabletMode forces isTablet even on a narrow screen.
        isTablet = tabletMode || sw >= 600;
        isLargeTablet = sw >= 720;
        largeScreen = isLargeScreen = isLargeDisplay = sw >= 600;
        // Only a scale above 1.1 counts, so 1.15 sets largeFont and 1.1 does not.
        largeFont = c.fontScale > 1.1f;
        Locale locale = Locale.getDefault();
        language = languageCode = locale.getLanguage();
        countryCode = locale.getCountry();
        // Chinese, Japanese and Korean all count as Asian languages. isChinese is set for Chinese
        // alone.
        asianLanguage = "zh".equals(language) || "ja".equals(language) || "ko".equals(language);
        isChinese = preferSogou = "zh".equals(language);
        // Fewer than four processors marks a slow device, and useSimpleImageCheck and redrawOnShow
        // follow this flag.
        slowDevice = Runtime.getRuntime().availableProcessors() < 4;
        // Each root is filled only while it is null, so values set earlier or loaded from options
        // are kept.
        if (defaultBrowseRoot == null) defaultBrowseRoot = getStorageRoot();
        if (browseRoot == null) browseRoot = defaultBrowseRoot;
        if (currentFolder == null) currentFolder = browseRoot;
        // These flags copy firstTimeInstall as it stands when this method runs.
        isNewUser = firstLaunch = needsSetup = firstTimeInstall;
    }

    /** Library set-up that waits for the privacy consent: the folders the app writes to. */
    public static void initCore() {
        // Creates the app's writable folders. Null entries, which occur before initPaths has run,
        // are skipped, and mkdirs just returns false for folders that exist or cannot be made.
        for (String dir : new String[]{appDir, configPath, cacheDir, coverDir, getBooksPath(), downloadFolder, fontFolder, imageFolder}) {
            if (dir != null) new File(dir).mkdirs();
        }
    }

    /**
     * Derives every folder from dataDir and the book folder. With all=false only the paths are reset
     * (a widget may run this before the application has loaded its options).
     */
    public static void initPaths(boolean all) {
        Context context = getContext();
        if (dataDir == null && context != null) dataDir = context.getApplicationInfo().dataDir;
        // With all=false, bookFolder goes back to defaultBookFolder, the value loadOptions read.
        // With all=true, the current bookFolder is used and becomes the new default.
        if (defaultBookFolder != null && !all) bookFolder = defaultBookFolder;
        if (bookFolder == null) bookFolder = DEFAULT_BOOK_FOLDER;
        defaultBookFolder = bookFolder;
        // Both names point to the preference folder, where historyFile also keeps the recent list.
        xmlFilesFolder = prefsDir = dataDir + "/shared_prefs";
        appDir = appFolder = dataPath = dataDir + "/files";
        // the app's own files (title template, reader bar, collect sites) are in the data folder, where their writers put them
        configPath = dataDir;
        // Uses the system cache folder when a context exists, and otherwise a cache folder under
        // dataDir.
        cacheDir = context != null ? context.getCacheDir().getPath() : dataDir + "/cache";
        cachePath = cacheDir + "/chm";
        cacheFolder = cacheDir + "/images";
        tempFolder = thumbnailPath = cacheDir + "/tmp";
        tempFile = tempFolder + "/tmp.html";
        extractDir = extractCacheDir = cacheDir + "/extract";
        // Trace with root R and bookFolder "/sdcard/XYSB": storage is R/XYSB/xueyue, coverDir is
        // R/XYSB/xueyue/.covers, downloadFolder is R/XYSB/download and fontDirPath is
        // R/XYSB/fonts.
        String storage = getStorageDir();
        coverDir = coverCacheDir = storage + "/.covers";
        backupDir = storeDir = storage;
        downloadFolder = downloadPath = resolveStorage(bookFolder) + "/download";
        fontDirPath = resolveStorage(bookFolder) + "/fonts";
        // Filled only when null, so a font or image folder that the user picked and loadOptions
        // restored survives a later run of initPaths.
        if (fontFolder == null) fontFolder = fontDirPath;
        if (currentFontFolder == null) currentFontFolder = fontFolder;
        imagePath = storage + "/images";
        if (imageFolder == null) imageFolder = imagePath;
        if (defaultCover == null) defaultCover = "";
        // These second names are copies taken at this moment. They do not follow the first names
        // if those change later.
        tempDir = tempFolder;
        coverFolder = coverDir;
        extractFolder = extractDir;
        fontsFolder = fontFolder;
        defaultImagePath = tempFolder + "/.image.png";
    }

    /** A path the code names under /sdcard is taken to the device's storage, or to the app's own. */
    static String resolveStorage(String path) {
        // Only "/sdcard" itself or a path below it is rewritten; "/sdcard2/x" or null comes back
        // unchanged. For example, "/sdcard/XYSB" with root R gives R + "/XYSB".
        if (path == null || !(path.equals("/sdcard") || path.startsWith("/sdcard/"))) return path;
        return getStorageRoot() + path.substring("/sdcard".length());
    }

    static String getStorageRoot() {
        File sd = Environment.getExternalStorageDirectory();
        // The shared storage root is used when it is writable or mkdirs can create it. Otherwise
        // the app's external files folder is used, then its internal files folder, then dataDir.
        if (sd != null && (sd.canWrite() || sd.mkdirs())) return sd.getPath();
        Context context = getContext();
        File own = context == null ? null : context.getExternalFilesDir(null);
        if (own == null && context != null) own = context.getFilesDir();
        return own != null ? own.getPath() : dataDir;
    }

    /** The app's folder inside the book folder: web books, backups and covers. */
    public static String getStorageDir() {
        // Covers, backups and web books all hang below this folder, so a new bookFolder moves them
        // once initPaths runs again.
        return resolveStorage(bookFolder) + "/xueyue";
    }

    public static String getBooksPath() {
        return getStorageDir() + "/.Books";
    }

    public static String getWebBookRoot() {
        return getBooksPath();
    }

    public static String getWebBookPath() {
        return getBooksPath();
    }

    public static String getCacheDir() {
        return cacheDir;
    }

    public static String getDownloadFolder() {
        return downloadFolder;
    }

    /**
     * Kept in configPath, which initPaths sets to dataDir.
     */
    public static String getPermissionStampFile() {
        return configPath + "/.permission";
    }

    /** The key under which the first set-up time is stored. */
    public static String getSettingKey() {
        return "setup_time";
    }

    // ---------------------------------------------------------------- shelves

    private static ArrayList<String> shelves, finishedBooks, favoriteFolders, updatingBooks = new ArrayList<String>();

    /**
     * Reads a newline-joined list from options1002, dropping empty pieces and repeats: "a\n\na\nb"
     * gives [a, b]. A missing key or a missing context gives an empty list.
     */
    private static ArrayList<String> loadList(String key) {
        ArrayList<String> list = new ArrayList<String>();
        if (getContext() == null) return list;
        for (String s : prefs(OPTIONS).getString(key, "").split("\n")) {
            if (s.length() > 0 && !list.contains(s)) list.add(s);
        }
        return list;
    }

    /**
     * The list is joined with newlines, so an item must not contain a newline or it splits in two
     * on reload. The write is queued with apply.
     */
    private static void saveList(String key, ArrayList<String> list) {
        if (getContext() == null) return;
        prefs(OPTIONS).edit().putString(key, joinLines(list)).apply();
    }

    /** The shelf names in the user's order; there is always at least the default shelf. */
    public static ArrayList<String> getShelves() {
        // Loaded once and cached. The default shelf added to an empty list is not written until
        // saveShelves runs.
        if (shelves == null) {
            shelves = loadList("shelves");
            if (shelves.isEmpty()) shelves.add(defaultShelf);
        }
        return shelves;
    }

    public static ArrayList<String> getShelfNames() {
        return getShelves();
    }

    public static ArrayList<String> getShelfMap() {
        return getShelves();
    }

    public static void loadShelves() {
        // The cache is dropped first so the list is read from the file again.
        shelves = null;
        getShelves();
        // Trace with shelves [书架, A, B], currentShelf "C" and index 5: the index is clamped to 0,
        // "C" is missing, so currentShelf becomes 书架 and both indexes become 0.
        if (currentShelfIndex >= shelves.size()) currentShelfIndex = 0;
        if (!shelves.contains(currentShelf)) currentShelf = shelves.get(currentShelfIndex);
        // The index is recomputed from the name, so a saved index that disagrees with the saved
        // shelf name gives way to the name.
        shelfIndex = currentShelfIndex = shelves.indexOf(currentShelf);
    }

    public static void saveShelves() {
        saveList("shelves", getShelves());
    }

    /** Adds a shelf name that is not there yet, and keeps it. */
    public static void addShelf(String name) {
        // Blank or null names are ignored. The name is trimmed before the duplicate check, so " A
        // " and "A" are the same shelf.
        if (name == null || name.trim().length() == 0) return;
        name = name.trim();
        if (getShelves().contains(name)) return;
        // The getShelves call above has filled the cache, so shelves is not null here.
        shelves.add(name);
        saveShelves();
    }

    public static void addShelfName(String name) {
        addShelf(name);
    }

    public static void ensureShelf(String name) {
        addShelf(name);
    }

    public static void updateShelf(String name) {
        addShelf(name);
    }

    /** Removes a shelf name; the last shelf stays. */
    public static void deleteShelf(String name) {
        // Refused when only one shelf is left or the name is not on the list, and nothing is saved
        // then.
        if (getShelves().size() <= 1 || !shelves.remove(name)) return;
        // Deleting the current shelf moves the selection to the first shelf.
        if (name.equals(currentShelf)) setCurrentShelf(0);
        saveShelves();
    }

    public static void setCurrentShelf(int index) {
        ArrayList<String> list = getShelves();
        // An index out of range falls back to 0, which also covers the -1 that indexOf gives.
        if (index < 0 || index >= list.size()) index = 0;
        shelfIndex = currentShelfIndex = index;
        currentShelf = list.get(index);
    }

    public static void setCurrentShelf(String name) {
        // The shelf is created first so that indexOf finds it. A blank name is not added, so
        // indexOf gives -1, which setCurrentShelf(int) turns into shelf 0.
        addShelf(name);
        setCurrentShelf(getShelves().indexOf(name));
    }

    /** The shelf that books are added to next. */
    public static void setLastShelf(String name) {
        addShelf(name);
        shelfName = name;
    }

    /** Books were moved to this shelf: it becomes the current one and the shelf view reloads. */
    public static void onShelfChanged(String name) {
        setCurrentShelf(name);
        needRefreshShelf = true;
    }

    public static boolean shelfNeedsRefresh() {
        // Read-and-clear: the first caller after a change gets true, and every later caller gets
        // false until needRefreshShelf is set again.
        boolean b = needRefreshShelf;
        needRefreshShelf = false;
        return b;
    }

    // ---------------------------------------------------------------- recent books (shared_prefs/history.txt)

    public static ArrayList<String> cachedRecentList;

    private static String historyFile() {
        // Falls back to the context's data folder while initPaths has not run. Both give
        // dataDir/shared_prefs/history.txt.
        return (xmlFilesFolder != null ? xmlFilesFolder : getContext().getApplicationInfo().dataDir + "/shared_prefs") + "/history.txt";
    }

    public static void loadRecentList() {
        ArrayList<String> list = new ArrayList<String>();
        // A missing or unreadable file gives null, and so an empty list.
        String text = readTextFile(historyFile());
        if (text != null) {
            for (String s : text.split("\n")) {
                s = s.trim();
                // Lines are trimmed, blank ones skipped and exact repeats dropped. Once MAX_RECENT
                // entries are in, later lines are not added, so only the first 15 distinct lines
                // are kept.
                if (s.length() > 0 && !list.contains(s) && list.size() < MAX_RECENT) list.add(s);
            }
        }
        cachedRecentList = list;
    }

    /** The recently read books, newest first; callers may change the list and then save it. */
    public static ArrayList<String> getRecentFiles() {
        // Every caller gets the same cached object, so a change made by one caller is seen by all
        // of them.
        if (cachedRecentList == null) loadRecentList();
        return cachedRecentList;
    }

    public static ArrayList<String> getRecentList() {
        return getRecentFiles();
    }

    public static ArrayList<String> getShelfFiles() {
        return getRecentFiles();
    }

    public static void saveRecentList() {
        // The list is trimmed to MAX_RECENT before writing, for callers that added to it directly.
        ArrayList<String> list = getRecentFiles();
        while (list.size() > MAX_RECENT) list.remove(list.size() - 1);
        // The whole file is overwritten with one path per line, which loadRecentList reads back.
        writeTextFile(historyFile(), joinLines(list));
    }

    public static void saveRecent() {
        saveRecentList();
    }

    public static void saveShelfFiles() {
        saveRecentList();
    }

    /** Puts a book at the top of the recent list, dropping the oldest past MAX_RECENT. */
    public static void updateRecentFile(String file, boolean save) {
        // Null or empty paths are ignored.
        if (file == null || file.length() == 0) return;
        ArrayList<String> list = getRecentFiles();
        // Removal ignores case, so "/a/Book.txt" replaces "/a/book.txt". Walking backwards keeps
        // the indexes valid while entries are removed.
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).equalsIgnoreCase(file)) list.remove(i);
        }
        // Trace with a full list of 15: the file goes to index 0, the list grows to 16, and the
        // last, oldest entry is dropped.
        list.add(0, file);
        while (list.size() > MAX_RECENT) list.remove(list.size() - 1);
        // With save=false the change stays in memory until the next saveRecentList.
        if (save) saveRecentList();
    }

    public static void updateRecentBook(String file, boolean save) {
        updateRecentFile(file, save);
    }

    public static void addRecentFile(String file) {
        updateRecentFile(file, true);
    }

    public static void addToHistory(String file) {
        updateRecentFile(file, true);
    }

    public static void removeRecent(String file) {
        // Uses the same case-insensitive match as updateRecentFile. The file is written even when
        // nothing was removed.
        ArrayList<String> list = getRecentFiles();
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).equalsIgnoreCase(file)) list.remove(i);
        }
        saveRecentList();
    }

    public static void removeBookRecord(String file) {
        removeRecent(file);
    }

    /** The books the reading statistics go by: the recently read ones. */
    public static ArrayList<String> getShelfBookKeys() {
        // Returns a copy, so sorting or editing the result leaves the recent list alone.
        return new ArrayList<String>(getRecentFiles());
    }

    // ---------------------------------------------------------------- favourite folders, finished and updating books

    public static ArrayList<String> getFavoriteFolders() {
        // Cached like the shelves and dropped again by loadOptions.
        if (favoriteFolders == null) favoriteFolders = loadList("favoriteFolders");
        return favoriteFolders;
    }

    public static void saveFavoriteFolders() {
        saveList("favoriteFolders", getFavoriteFolders());
    }

    public static ArrayList<String> getFinishedBooks() {
        if (finishedBooks == null) finishedBooks = loadList("finishedBooks");
        return finishedBooks;
    }

    public static void addFinishedBook(String file) {
        if (!getFinishedBooks().contains(file)) finishedBooks.add(file);
        // The list is saved even when the file was already marked.
        saveList("finishedBooks", finishedBooks);
    }

    public static void removeFinishedBook(String file) {
        // Saved only when something was actually removed.
        if (getFinishedBooks().remove(file)) saveList("finishedBooks", finishedBooks);
    }

    public static ArrayList<String> getUpdatingBooks() {
        // updatingBooks is never persisted, so it starts empty in every process.
        return updatingBooks;
    }

    public static void addUpdatingBook(String file) {
        if (!updatingBooks.contains(file)) updatingBooks.add(file);
    }

    /** Web books get chapter updates. */
    public static boolean isUpdatableBook(String file) {
        return isWebBook(file);
    }

    /** A book marked finished gets no more updates. */
    public static boolean isUpdateDisabled(String file) {
        return getFinishedBooks().contains(file);
    }

    /** The names of the update ranges, indexed by updateRange. */
    public static ArrayList<String> getUpdateRangeNames() {
        // Position i holds the label for updateRange value i, so the order must match those
        // values.
        return new ArrayList<String>(Arrays.asList("当前书架", "全部书架", "最近阅读"));
    }

    public static void onBookDownloaded(String file, int id) {
        // Only logs the download and asks the shelf view to reload through needRefreshShelf.
        log("downloaded: " + file + " #" + id);
        needRefreshShelf = true;
    }

    // ---------------------------------------------------------------- reading positions (positions10)

    /** The chapter saved for a book: positions are "chapter@split#position:percent" under the lower-cased path. */
    public static int getLastChapter(String file) {
        if (file == null || getContext() == null) return 0;
        // Keys are lower-cased paths, so "/A/Book.txt" and "/a/book.txt" share one position.
        // parseInt reads only the chapter before '@': "12@0#300:5%" gives 12, and a missing entry
        // gives 0.
        return parseInt(prefs(POSITIONS).getString(file.toLowerCase(), "0"));
    }

    /** Stores a chapter and offset, keeping the percentage already saved for the book. */
    public static void saveReadPosition(String file, int chapter, int position) {
        // Nothing is stored without a path or a context.
        if (file == null || getContext() == null) return;
        SharedPreferences sp = prefs(POSITIONS);
        String old = sp.getString(file.toLowerCase(), "");
        // The percent part after the first ':' is kept as it is. An old value with no ':' gets
        // "0%".
        String percent = old.indexOf(':') != -1 ? old.substring(old.indexOf(':') + 1) : "0%";
        // Trace: old "3@0#10:42%", chapter 5 and position 700 give "5@0#700:42%". The split index
        // is always written as 0, and a negative position is written as 0.
        sp.edit().putString(file.toLowerCase(), chapter + "@0#" + Math.max(position, 0) + ":" + percent).apply();
    }

    /** The leading (signed) number of a text such as "12@0#300:5%"; 0 when there is none. */
    public static int parseInt(String s) {
        // Null gives 0, and the text is trimmed first.
        if (s == null) return 0;
        s = s.trim();
        int i = 0, sign = 1;
        // A leading '-' sets the sign. "-" alone has no digits and gives 0.
        if (s.startsWith("-")) {
            sign = -1;
            i = 1;
        }
        long n = 0;
        // Digits are read up to the first non-digit, so "12@0#300" stops at '@'. The loop also
        // stops once n reaches Integer.MAX_VALUE, and the min below caps a positive result there.
        int start = i;
        while (i < s.length() && Character.isDigit(s.charAt(i)) && n < Integer.MAX_VALUE) n = n * 10 + (s.charAt(i++) - '0');
        // i == start means no digit was read, so "abc" gives 0.
        return i == start ? 0 : (int) Math.min(n * sign, Integer.MAX_VALUE);
    }

    public static int parsePosition(String s) {
        return parseInt(s);
    }

    // ---------------------------------------------------------------- file types

    public static final int TYPE_TXT = 0, TYPE_TXT_SEGMENTED = 1, TYPE_PDF = 7, TYPE_COMIC = 10, TYPE_IMAGE = 11,
            TYPE_BOOK = 100, TYPE_OTHER = -1;
    /**
     * Extensions are held in lower case without the dot, as extensionOf returns them.
     */
    private static final List<String> IMAGE_EXTS = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp");
    private static final List<String> COMIC_EXTS = Arrays.asList("cbz", "cbr", "cb7", "cbt");
    /** Formats opened as chapters through a BookBase. */
    private static final List<String> CHAPTER_EXTS = Arrays.asList("epub", "chm", "md", "markdown", "docx", "odt",
            "umd", "fb2", "fb2.zip", "wbpub");

    /** The extension in lower case without the dot; "fb2.zip" counts as one. Takes a path or an extension. */
    static String extensionOf(String s) {
        // Null gives an empty text.
        if (s == null) return "";
        s = s.trim().toLowerCase();
        // Checked first because the general rule below would give "zip".
        if (s.endsWith(".fb2.zip")) return "fb2.zip";
        int slash = s.lastIndexOf('/');
        int dot = s.lastIndexOf('.');
        // Trace: "/a/B.EPUB" gives "epub". "/a.b/c" has its dot before the last slash and gives
        // "". A bare "epub", with no slash or dot, is taken as the extension itself.
        return dot > slash ? s.substring(dot + 1) : (slash == -1 && s.indexOf('.') == -1 ? s : "");
    }

    /**
     * The reader type of a file: 0 text, 7 PDF, 10 comic archive, 11 image, 100 a book read by chapters
     * (EPUB, CHM, Markdown, Word/ODT, UMD, FB2, web book), -1 anything else.
     */
    public static int getBookType(String file) {
        String ext = extensionOf(file);
        // txt and pdf are checked before the lists. An html file, or any extension in none of the
        // lists, gives TYPE_OTHER.
        if (ext.equals("txt")) return TYPE_TXT;
        if (ext.equals("pdf")) return TYPE_PDF;
        if (COMIC_EXTS.contains(ext)) return TYPE_COMIC;
        if (IMAGE_EXTS.contains(ext)) return TYPE_IMAGE;
        if (CHAPTER_EXTS.contains(ext)) return TYPE_BOOK;
        return TYPE_OTHER;
    }

    /** The type of the book being read; a text book read in segments is type 1. */
    public static int getBookType() {
        int type = getBookType(lastFile);
        // A text book counts as segmented (1) while txtSegments has entries. Every other type is
        // returned unchanged.
        return type == TYPE_TXT && txtSegments.size() > 0 ? TYPE_TXT_SEGMENTED : type;
    }

    public static boolean isBookExtension(String ext) {
        // Works with a bare extension because extensionOf takes "epub" as its own extension.
        return getBookType(ext) == TYPE_BOOK;
    }

    public static boolean isBookFile(String file) {
        // Images are not counted as books here; isSupportedFile adds them.
        int type = getBookType(file);
        return type == TYPE_TXT || type == TYPE_PDF || type == TYPE_COMIC || type == TYPE_BOOK;
    }

    public static boolean isBookFilename(String file) {
        return isBookFile(file);
    }

    public static boolean isSupportedBook(String file) {
        return isBookFile(file);
    }

    public static boolean isKnownFormat(String file) {
        return isBookFile(file);
    }

    /** Files the app opens: books, images, and its own backup/data files. */
    public static boolean isSupportedFile(String file) {
        return isBookFile(file) || getBookType(file) == TYPE_IMAGE || isDataFile(file);
    }

    /** The app's own data files: backups and site source files. */
    public static boolean isDataFile(String file) {
        String ext = extensionOf(file);
        return ext.equals("backup") || ext.equals("sub") || ext.equals("wlink") || ext.equals("wj") || ext.equals("wj2");
    }

    public static boolean isWebBook(String file) {
        // Web books are recognised by the .wbpub extension alone; the file is not opened.
        return extensionOf(file).equals("wbpub");
    }

    public static boolean isWebBookFile(String file) {
        return isWebBook(file);
    }

    /** A book kept as a folder of files: web books. */
    public static boolean isFolderBook(String file) {
        return isWebBook(file);
    }

    public static boolean isImageExt(String ext) {
        // Accepts a path or a bare extension, e.g. "png" or "/x/a.PNG".
        return IMAGE_EXTS.contains(extensionOf(ext));
    }

    public static boolean isImageExtension(String ext) {
        return isImageExt(ext);
    }

    public static boolean isImageFile(String file) {
        return isImageExt(file);
    }

    /** Pictures that come first in an archive listing: its cover. */
    public static boolean isPriorityFile(String name) {
        // Only the file name counts, in lower case, so "/x/Cover.JPG" is a priority file and
        // "/cover/a.jpg" is not.
        String n = new File(name).getName().toLowerCase();
        return isImageFile(n) && (n.startsWith("cover") || n.startsWith("folder") || n.startsWith("front"));
    }

    public static boolean isFontFileName(String name) {
        String ext = extensionOf(name);
        return ext.equals("ttf") || ext.equals("otf") || ext.equals("ttc");
    }

    /** A byte count as "12.3 KB", "1.5 MB" and so on. */
    public static String formatSize(long size) {
        // Counts under 1024 are shown whole with B, negative counts included.
        if (size < 1024) return size + " B";
        String[] units = {"KB", "MB", "GB", "TB"};
        double v = size;
        int u = -1;
        // Divides by 1024 until the value drops under 1024 or the largest unit is reached. Trace:
        // 1536 gives 1.5 KB, and 1048576 gives 1.0 MB.
        while (v >= 1024 && u < units.length - 1) {
            v /= 1024;
            u++;
        }
        // Locale.US keeps the decimal separator a dot whatever the device language.
        return String.format(Locale.US, "%.1f %s", v, units[u]);
    }

    public static boolean isTxtFile(String file) {
        return getBookType(file) == TYPE_TXT;
    }

    /** Map archives, read through MLoader. */
    public static boolean isMapArchiveExt(String ext) {
        return extensionOf(ext).equals("map");
    }

    public static boolean isDocumentMime(String mime) {
        return mime != null && (mime.startsWith("text/") || mime.equals("application/pdf") || mime.equals("application/epub+zip")
                || mime.contains("word") || mime.contains("opendocument"));
    }

    /** As its callers read it: the book being read is a web book (the reading options then hide the local-book rows). */
    public static boolean isLocalBook() {
        return isWebBook(lastFile);
    }

    public static boolean isTxtReading() {
        return getBookType(lastFile) == TYPE_TXT;
    }

    public static boolean isHtmlTxt() {
        String ext = extensionOf(lastFile);
        return ext.equals("html") || ext.equals("htm");
    }

    /** Chapter HTML is laid out as styled text unless CSS is turned off. */
    public static boolean useHtmlLayout() {
        return !disableCss;
    }

    public static int getFileIcon(String file) {
        // Checks the disk, so a path that does not exist gets the file icon.
        return new File(file).isDirectory() ? com.xueyue.shuban.R.drawable.iconfolder : com.xueyue.shuban.R.drawable.file;
    }

    public static int getFileIconRes(String file) {
        return getFileIcon(file);
    }

    /** The book's name: its file name without the extension. */
    public static String getBookNameFromPath(String file) {
        String name = new File(file).getName();
        String ext = extensionOf(name);
        // Only the last extension is cut, except for fb2.zip: "Book.fb2.zip" gives "Book" and
        // "a.tar.gz" gives "a.tar". A name without a dot is returned whole.
        return ext.length() > 0 && name.length() > ext.length() ? name.substring(0, name.length() - ext.length() - 1) : name;
    }

    public static boolean isUrl(String s) {
        return s != null && (s.startsWith("http://") || s.startsWith("https://"));
    }

    /** Links the page itself opens (web pages, the app's own pages and market entry), not another app. */
    public static boolean isAppUrl(String url) {
        // Also true for any text that contains the package name, once application is set.
        return url != null && (isUrl(url) || url.startsWith("market://") || url.startsWith("shuban://")
                || (application != null && url.contains(application.getPackageName())));
    }

    public static boolean isValidFilename(String name) {
        // Rejects blank names and names containing any of \ / : * ? " < > |.
        return name != null && name.trim().length() > 0 && !name.matches(".*[\\\\/:*?\"<>|].*");
    }

    // ---------------------------------------------------------------- covers

    /**
     * Where a book's cover files start: coverDir/name, followed by ".png" (downloaded), "_1.png"
     * (thumbnail), "_2.png" (full size) or "_3.png" (chosen by the user).
     */
    public static String getBookCachePath(String file) {
        // Covers are keyed by the file name only, without its folder.
        return coverDir + "/" + new File(file).getName();
    }

    public static String getCoverBase(String file) {
        return getBookCachePath(file);
    }

    public static String getCoverBasePath(String file) {
        return getBookCachePath(file);
    }

    public static String coverFileBase(String file) {
        return getBookCachePath(file);
    }

    public static String coverFileOf(String file) {
        return getBookCachePath(file) + ".png";
    }

    /** The book's cover file, the user's choice first; "" when it has none. */
    public static String getCoverFile(String file) {
        if (file == null) return "";
        String base = getBookCachePath(file);
        // The user's _3 choice wins, then a downloaded .png, then the full-size and thumbnail
        // files made from the book.
        for (String suffix : new String[]{"_3.png", ".png", "_2.png", "_1.png"}) {
            if (new File(base + suffix).isFile()) return base + suffix;
        }
        return "";
    }

    public static String getBookCoverFile(String file) {
        return getCoverFile(file);
    }

    public static boolean hasBookCover(String file) {
        // Any existing cover path is longer than one character, so this is true exactly when
        // getCoverFile found a file.
        return getCoverFile(file).length() > 1;
    }

    /** The cover file to show or to write: the existing one, else where a downloaded cover goes. */
    public static String getCoverPath(String file) {
        String cover = getCoverFile(file);
        return cover.length() > 0 ? cover : coverFileOf(file);
    }

    /** The generic cover, as a drawable resource id. */
    public static String getDefaultCoverPath(String file) {
        return String.valueOf(com.xueyue.shuban.R.drawable.nocover);
    }

    /** Stores a cover decoded from the book: the full-size or the thumbnail file. */
    public static void saveCover(Bitmap bmp, String file, boolean fullSize) {
        if (bmp == null) return;
        // fullSize picks _2.png, otherwise the thumbnail name _1.png. The quality value has no
        // effect for PNG, which is lossless.
        String out = getBookCachePath(file) + (fullSize ? "_2.png" : "_1.png");
        // The covers folder is created on demand.
        new File(out).getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
        } catch (IOException e) {
            logError(e);
        }
    }

    public static void saveBookCover(Bitmap bmp, String file, boolean fullSize) {
        saveCover(bmp, file, fullSize);
    }

    /** A new cover was written to this file: the sizes made from the old one are dropped. */
    public static void updateCover(String coverFile) {
        if (coverFile == null) return;
        // Strips one _digit and the .png ending: "/c/b.epub_3.png" and "/c/b.epub.png" both give
        // "/c/b.epub". Its _1 and _2 files are deleted so that they are made again from the new
        // cover.
        String base = coverFile.replaceAll("(_\\d)?\\.png$", "");
        new File(base + "_1.png").delete();
        new File(base + "_2.png").delete();
    }

    public static void updateCoverCache(String coverFile) {
        updateCover(coverFile);
    }

    // ---------------------------------------------------------------- images

    /**
     * Decodes a bitmap. maxSize: 0 or 1 keeps the size, up to 8 divides it by that factor, larger
     * values cap the longer side in pixels. fullColor 0 decodes with 16-bit colour to save memory.
     */
    public static Bitmap decodeBitmap(InputStream is, int maxSize, int fullColor) {
        if (is == null) return null;
        try {
            // The whole stream is read into memory because it is decoded twice, once for the size
            // and once for the pixels. The stream is left open for the caller to close.
            byte[] data = readBytes(is);
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, opts);
            opts.inJustDecodeBounds = false;
            // Trace with maxSize 1000 and a 4000 x 3000 image: sampleSize gives 4, so the bitmap
            // comes out at about 1000 x 750.
            opts.inSampleSize = sampleSize(opts.outWidth, opts.outHeight, maxSize);
            // RGB_565 takes two bytes a pixel instead of four and has no alpha channel.
            if (fullColor == 0) opts.inPreferredConfig = Bitmap.Config.RGB_565;
            // BitmapFactory returns null for data it cannot decode, so callers get null on that
            // path as well as on an IOException.
            return BitmapFactory.decodeByteArray(data, 0, data.length, opts);
        } catch (IOException e) {
            logError(e);
            return null;
        }
    }

    private static int sampleSize(int w, int h, int maxSize) {
        // 0 and 1 both mean no scaling.
        if (maxSize <= 1) return 1;
        // Values from 2 to 8 are used directly as the sample factor.
        if (maxSize <= 8) return maxSize;
        // Doubles the factor while the longer side divided by twice the factor is still at least
        // maxSize, so the decoded longer side stays at or above maxSize. A 900-pixel image with
        // maxSize 1000 gets 1.
        int sample = 1;
        while (Math.max(w, h) / (sample * 2) >= maxSize) sample *= 2;
        return sample;
    }

    public static Bitmap decodeBitmap(byte[] data, int maxSize, int fullColor) {
        return data == null ? null : decodeBitmap(new java.io.ByteArrayInputStream(data), maxSize, fullColor);
    }

    public static Bitmap decodeImage(InputStream is, int maxSize, int fullColor) {
        return decodeBitmap(is, maxSize, fullColor);
    }

    public static Rect getBitmapBounds(byte[] data) {
        // Reads only the size. Null data gives an empty Rect.
        return data == null ? new Rect() : getImageBounds(new java.io.ByteArrayInputStream(data), true, false);
    }

    public static Bitmap decodeBitmapFile(Context context, File file, int maxSize, int fullColor) {
        try (InputStream is = new FileInputStream(file)) {
            return decodeBitmap(is, maxSize, fullColor);
        } catch (IOException e) {
            return null;
        }
    }

    public static Bitmap loadCoverBitmap(Context context, File file, int maxSize, int fullColor) {
        return decodeBitmapFile(context, file, maxSize, fullColor);
    }

    /** A drawable of an image file (SVG included); null when it cannot be read. */
    public static Drawable loadDrawable(File file, int maxSize, int fullColor) {
        if (file == null || !file.isFile()) return null;
        // SVG is recognised by the file name's extension, in any letter case.
        if (file.getName().toLowerCase().endsWith(".svg")) {
            try (InputStream is = new FileInputStream(file)) {
                return loadSvg(is);
            } catch (IOException e) {
                return null;
            }
        }
        Bitmap bmp = decodeBitmapFile(getContext(), file, maxSize, fullColor);
        return bmp == null ? null : new BitmapDrawable(getContext().getResources(), bmp);
    }

    public static Drawable loadDrawableFile(File file, int maxSize, int fullColor) {
        return loadDrawable(file, maxSize, fullColor);
    }

    public static Drawable loadImageDrawable(File file, int maxSize, int fullColor) {
        return loadDrawable(file, maxSize, fullColor);
    }

    public static Drawable decodeImageFile(File file, int maxSize, int fullColor) {
        return loadDrawable(file, maxSize, fullColor);
    }

    public static Drawable getFileDrawable(File file, int maxSize, int fullColor) {
        return loadDrawable(file, maxSize, fullColor);
    }

    public static Drawable loadSvg(InputStream is) {
        try {
            // The SVG is rendered once into a Picture, and its bounds are set to the intrinsic
            // size so it draws without further setup. Any parse error is logged and gives null.
            SVG svg = SVG.getFromInputStream(is);
            PictureDrawable d = new PictureDrawable(svg.renderToPicture());
            d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            return d;
        } catch (Exception e) {
            logError(e);
            return null;
        }
    }

    /** The size of an image without decoding its pixels. */
    public static Rect getImageBounds(InputStream is, boolean closeStream, boolean scaled) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Only the header is read, so no pixel memory is allocated.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(is, null, opts);
        // The stream is closed only when asked, so a caller can keep using it.
        if (closeStream) {
            try {
                is.close();
            } catch (IOException ignored) {
            }
        }
        // outWidth and outHeight are -1 when the data cannot be read, and clamping to 0 then gives
        // an empty Rect.
        Rect r = new Rect(0, 0, Math.max(opts.outWidth, 0), Math.max(opts.outHeight, 0));
        return scaled ? fitBounds(r) : r;
    }

    /** Book image bounds on the page: density-scaled, then narrowed to the screen width. */
    public static Rect fitBounds(Rect r) {
        if (r == null) return null;
        float density = getDensity();
        // Trace on a 1080-wide screen at density 3: 100 x 50 becomes 300 x 150 and stays. 500 x
        // 250 becomes 1500 x 750, then 1080 x 540, which keeps the aspect ratio.
        int w = Math.round(r.width() * density), h = Math.round(r.height() * density);
        int max = getScreenWidth();
        // A screen width of zero skips the narrowing.
        if (max > 0 && w > max) {
            h = h * max / w;
            w = max;
        }
        return new Rect(0, 0, w, h);
    }

    public static Rect scaleBounds(Rect r) {
        return fitBounds(r);
    }

    public static Rect adjustBounds(Rect r) {
        return fitBounds(r);
    }

    public static Drawable fitDrawable(Drawable d) {
        // The drawable itself gets the new bounds and is returned; no copy is made.
        if (d != null) d.setBounds(fitBounds(new Rect(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight())));
        return d;
    }

    public static Drawable scaleDrawable(Drawable d) {
        return fitDrawable(d);
    }

    public static Drawable adjustDrawable(Drawable d) {
        return fitDrawable(d);
    }

    /** 0 darkens book images (night reading), 1 leaves them as they are. */
    public static int getImageFilterMode() {
        // Either night mode or the darkenImages option is enough to darken book images.
        return nightMode || darkenImages ? 0 : 1;
    }

    public static Drawable applyImageFilter(Drawable d) {
        if (d == null) return null;
        ColorMatrix m = new ColorMatrix();
        // Each colour channel is scaled to 60% and alpha is kept, so a channel of 200 becomes 120.
        // The filter is set on the passed drawable itself.
        m.setScale(0.6f, 0.6f, 0.6f, 1f);
        d.setColorFilter(new ColorMatrixColorFilter(m));
        return d;
    }

    /** An image as the page shows it: darkened for night reading. */
    public static Drawable toDisplayDrawable(Drawable d) {
        return getImageFilterMode() == 0 ? applyImageFilter(d) : d;
    }

    public static Drawable getApkIcon(String file) {
        try {
            PackageManager pm = getContext().getPackageManager();
            PackageInfo info = pm.getPackageArchiveInfo(file, 0);
            if (info != null && info.applicationInfo != null) {
                // An archive's package info has no source path, so both paths are pointed at the
                // file for loadIcon to read the icon from it.
                info.applicationInfo.sourceDir = info.applicationInfo.publicSourceDir = file;
                return info.applicationInfo.loadIcon(pm);
            }
        } catch (Exception e) {
            logError(e);
        }
        // Any failure, or a file that is not a package, gets the generic file icon.
        return getContext().getResources().getDrawable(com.xueyue.shuban.R.drawable.file);
    }

    /** The images of a folder are added to the list as type 0 items. */
    public static void loadFolderImages(ArrayList<ImageItem> images, String folder) {
        File[] files = folder == null ? null : new File(folder).listFiles();
        // A missing folder, a plain file or an unreadable folder makes listFiles return null, and
        // nothing is added.
        if (files == null) return;
        // Files are sorted by path before filtering, so the items come in name order.
        Arrays.sort(files);
        for (File f : files) {
            if (f.isFile() && isImageFile(f.getName())) images.add(new ImageItem(0, f.getName(), f.getPath()));
        }
    }

    /** The pictures to choose from: with folder=true, also those of imageFolder. */
    public static ArrayList<ImageItem> getImageFolder(boolean folder) {
        ArrayList<ImageItem> images = new ArrayList<ImageItem>();
        if (folder) loadFolderImages(images, imageFolder);
        return images;
    }

    /** The drawable of an image picked from the list, by path or by name. */
    public static Drawable getImageDrawable(ArrayList<ImageItem> images, String name, int maxSize, int fullColor) {
        if (name == null) return null;
        // A name that is an existing file path is loaded directly. Otherwise the first item with
        // that name is used.
        if (new File(name).isFile()) return loadDrawable(new File(name), maxSize, fullColor);
        for (ImageItem item : images) {
            if (name.equals(item.name)) return getImageDrawable(item, maxSize, fullColor);
        }
        return null;
    }

    public static Drawable getImageDrawable(ImageItem item, int maxSize, int fullColor) {
        return item.path == null ? null : loadDrawable(new File(item.path), maxSize, fullColor);
    }

    /** Shows a picture repeated across the view, as a tiled background. */
    public static void setTiledBackground(View view, Drawable d) {
        if (d instanceof BitmapDrawable) {
            // A new drawable is made from the same bitmap so that the repeat mode does not change
            // the drawable passed in.
            BitmapDrawable tiled = new BitmapDrawable(view.getResources(), ((BitmapDrawable) d).getBitmap());
            tiled.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            view.setBackgroundDrawable(tiled);
        } else view.setBackgroundDrawable(d);
    }

    public static boolean isLowMemory() {
        // Uses 10% as the default threshold.
        return isMemoryLow(10);
    }

    public static boolean isLowMemory(int percent) {
        return isMemoryLow(percent);
    }

    /** True when less than this percentage of the heap is left. */
    public static boolean isMemoryLow(int percent) {
        Runtime rt = Runtime.getRuntime();
        // Free memory is the heap limit minus what is in use. Trace with a 256 MB limit and 240 MB
        // in use: 16 MB is 6%, which is below 10, so memory is low.
        long free = rt.maxMemory() - (rt.totalMemory() - rt.freeMemory());
        return free * 100 / rt.maxMemory() < percent;
    }

    // ---------------------------------------------------------------- context and resources

    public static Context getContext() {
        // applicationContext comes first, then appContext, then the application. Before start-up,
        // when all three are null, the result is null.
        if (applicationContext != null) return applicationContext;
        if (appContext != null) return appContext;
        return application;
    }

    public static Context getAppContext() {
        return getContext();
    }

    public static String getString(int resId) {
        // Needs a context, so call it only after initApplication or once one of the context fields
        // is set.
        return getContext().getString(resId);
    }

    /** A text the code writes in Chinese, as the user sees it. */
    public static String getString(String text) {
        return localize(text);
    }

    public static String getResString(int resId) {
        return getString(resId);
    }

    public static String getArrayItem(int arrayId, int index) {
        String[] items = getContext().getResources().getStringArray(arrayId);
        // An index outside the array gives "" instead of throwing.
        return index >= 0 && index < items.length ? items[index] : "";
    }

    public static String getStringArrayItem(int arrayId, int index) {
        return getArrayItem(arrayId, index);
    }

    /** An asset as text; null when the app has no such asset. */
    public static String readAssetText(String name) {
        try (InputStream is = getContext().getAssets().open(name)) {
            // The asset is read fully and decoded as UTF-8. A missing asset is logged as an info
            // line, not as an error.
            return new String(readBytes(is), "UTF-8");
        } catch (IOException e) {
            log("no asset: " + name);
            return null;
        }
    }

    public static String readAsset(String name) {
        return readAssetText(name);
    }

    private static final String[] NATIVE_ASSETS = {"libmloader.so", "libmobi2.so"};

    /** The asset names of the native libraries: 0 the map archive loader, 1 the MOBI decoder. */
    public static String getAssetName(int index) {
        // Only 0 and 1 exist; any other index throws ArrayIndexOutOfBoundsException.
        return NATIVE_ASSETS[index];
    }

    public static String getVersionName() {
        try {
            // Any failure, including having no context, gives "".
            return getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    public static int getVersionCode() {
        try {
            // Any failure gives 0.
            return getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    public static String getVersionInfo() {
        // For example, name v and code 7 give "v(7)".
        return getVersionName() + "(" + getVersionCode() + ")";
    }

    public static String getAboutTitle() {
        return getContext().getString(com.xueyue.shuban.R.string.app_name) + " " + getVersionName();
    }

    public static String getDefaultTitle() {
        return getContext().getString(com.xueyue.shuban.R.string.app_name);
    }

    /** The label that goes with local usage events: version and channel. */
    public static String getStatLabel() {
        // The channel comes from DensityUtil. Without one the label is the version name alone,
        // e.g. "v_ch" or "v".
        String channel = com.dalvorio.baseapplication.DensityUtil.channel;
        return getVersionName() + (channel != null ? "_" + channel : "");
    }

    public static String getShareLink() {
        return getDownloadPageUrl();
    }

    public static String getDownloadPageUrl() {
        // A market: link to the app's own package. openMarket and openNewVersion handle the case
        // where no app takes it.
        return "market://details?id=" + getContext().getPackageName();
    }

    /** The app's page in the market; with fallback a failure is shown as a toast. */
    public static void openMarket(Activity act, boolean fallback) {
        try {
            // ActivityNotFoundException means no installed app handles market links. Without
            // fallback the failure is silent.
            act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getDownloadPageUrl())));
        } catch (ActivityNotFoundException e) {
            if (fallback) Toast.makeText(act, localize("没有找到应用市场"), Toast.LENGTH_SHORT).show();
        }
    }

    public static void upgradeApp(Activity act, boolean fallback) {
        openMarket(act, fallback);
    }

    public static void openNewVersion(Context context, boolean fallback) {
        try {
            // NEW_TASK is needed because a context that is not an activity may be the one starting
            // this.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getDownloadPageUrl())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            if (fallback) Toast.makeText(context, localize("没有找到应用市场"), Toast.LENGTH_SHORT).show();
        }
    }

    public static Locale getLocale() {
        return Locale.getDefault();
    }

    // ---------------------------------------------------------------- logging (local only)

    private static long startTime = System.currentTimeMillis();
    private static String lastToastText;

    private static String logFile() {
        // Uses appDir once initPaths has run, and otherwise the context's files folder.
        return (appDir != null ? appDir : getContext().getFilesDir().getPath()) + "/log.txt";
    }

    /** Logs the items joined by ", ". */
    public static void log(Object... items) {
        // Items are joined with ", " and printed through StringBuilder.append, so null prints as
        // "null"; log("a", 1) logs "a, 1".
        StringBuilder sb = new StringBuilder();
        for (Object o : items) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(o);
        }
        Log.i(TAG, sb.toString());
    }

    /** Logs a line and, with save, appends it to the log file. */
    public static void logAndSave(String msg, boolean save) {
        Log.i(TAG, msg);
        // Without save, or without a context, only logcat gets the line.
        if (!save || getContext() == null) return;
        // Opened in append mode, and each line starts with the time as MM-dd HH:mm:ss.
        try (OutputStream os = new FileOutputStream(logFile(), true)) {
            os.write((new SimpleDateFormat("MM-dd HH:mm:ss", Locale.US).format(new Date()) + " " + msg + "\n").getBytes("UTF-8"));
        } catch (IOException e) {
            // A write failure is only reported as a warning in logcat.
            Log.w(TAG, e);
        }
    }

    public static void saveLog(String msg, boolean save) {
        logAndSave(msg, save);
    }

    /** The lines a crash report starts with: app version and device. */
    public static String getReportHeader() {
        // One line: version info, maker and model, and the Android release, ending in a newline.
        return getVersionInfo() + " | " + Build.MANUFACTURER + " " + Build.MODEL + " | Android " + Build.VERSION.RELEASE + "\n";
    }

    public static void logInfo(String msg) {
        logAndSave(msg, false);
    }

    public static void logInfo(String msg, boolean save) {
        logAndSave(msg, save);
    }

    public static void logMessage(String msg, boolean save) {
        logAndSave(msg, save);
    }

    public static void logWarning(String msg, boolean save) {
        logAndSave(msg, save);
    }

    public static void logDebug(String msg) {
        logAndSave(msg, false);
    }

    public static void debugLog(String msg) {
        logAndSave(msg, false);
    }

    public static void trace(String msg) {
        logAndSave(msg, false);
    }

    public static void logCount(String msg, int count) {
        // For example, ("scan", 3) logs "scan (3)".
        logAndSave(msg + " (" + count + ")", false);
    }

    public static void logDelayed(String msg, int delay) {
        logAndSave(msg + " (delay " + delay + ")", false);
    }

    /** Logs a message with the milliseconds since the app started. */
    public static void logTime(String msg) {
        // startTime is set when the class is loaded, so the figure counts from the first use of
        // AppConfig.
        logAndSave(msg + " " + (System.currentTimeMillis() - startTime) + "ms", false);
    }

    /** Logs an error with its stack trace; with save it goes to the log file too. */
    public static void logError(Throwable t, boolean save) {
        if (t == null) return;
        // Null is ignored. The full trace goes to logcat every time and, with save, is built a
        // second time for the file.
        Log.e(TAG, getStackTraceString(t));
        if (save) logAndSave(getStackTraceString(t), true);
    }

    public static void logError(Throwable t) {
        logError(t, false);
    }

    public static void error(Throwable t) {
        logError(t, false);
    }

    public static void logException(Throwable t) {
        logError(t, false);
    }

    public static void logException(Throwable t, boolean save) {
        logError(t, save);
    }

    public static void logThrowable(Throwable t, boolean save) {
        logError(t, save);
    }

    public static void reportError(Throwable t, boolean save) {
        logError(t, save);
    }

    public static String getStackTraceString(Throwable t) {
        StringWriter sw = new StringWriter();
        // printStackTrace includes the chain of causes, so the text covers all of them.
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    /** A short text of an error: its message, or its class when it has none. */
    public static String getErrorMessage(Throwable t) {
        if (t == null) return "";
        String msg = t.getMessage();
        // A null or empty message falls back to the simple class name, e.g.
        // "NullPointerException".
        return msg == null || msg.length() == 0 ? t.getClass().getSimpleName() : msg;
    }

    public static String errorMessage(Throwable t) {
        return getErrorMessage(t);
    }

    public static String errorToString(Throwable t) {
        return getErrorMessage(t);
    }

    public static String getErrorText(Throwable t) {
        return getErrorMessage(t);
    }

    public static String getErrorInfo(Throwable t) {
        return getErrorMessage(t);
    }

    /** Usage events are only logged on the device; nothing is sent anywhere. */
    public static void logEvent(String event, String key, String label, int count) {
        Log.d(TAG, "event " + event + ": " + key + " " + label + " x" + count);
    }

    public static void logEvent(String event) {
        logEvent(event, "", "", 1);
    }

    public static void trackEvent(String event, String key, int count, boolean once) {
        logEvent(event, key, "", count);
    }

    public static void reportEvent(String event, String key, String label, int count) {
        logEvent(event, key, label, count);
    }

    public static void setLastToastText(String text) {
        lastToastText = text;
    }

    // ---------------------------------------------------------------- units and screen

    private static DisplayMetrics metrics() {
        Context context = getContext();
        // Without a context the system resources' metrics are used, which still give the screen
        // size and density.
        return context != null ? context.getResources().getDisplayMetrics() : android.content.res.Resources.getSystem().getDisplayMetrics();
    }

    public static float getDensity() {
        return metrics().density;
    }

    /** Density-independent pixels to pixels, rounded. */
    public static int dip2px(float dp) {
        // Adds 0.5 before the int cast to round. For example, 10 dp at density 2.625 gives 26, and
        // 3 dp at 1.5 gives 5.
        return (int) (dp * getDensity() + 0.5f);
    }

    public static int dpToPx(float dp) {
        return dip2px(dp);
    }

    public static int dp(float dp) {
        return dip2px(dp);
    }

    public static int dp2px(float dp) {
        return dip2px(dp);
    }

    public static int dipToPx(float dp) {
        return dip2px(dp);
    }

    public static int toPx(float dp) {
        return dip2px(dp);
    }

    public static float dpToPxF(float dp) {
        return dp * getDensity();
    }

    public static float dpToPxFloat(float dp) {
        return dpToPxF(dp);
    }

    /** A text size in scaled pixels to pixels. */
    public static int sizeToPx(float sp) {
        // SP units scale by the user's font size setting as well as the density. The result is
        // rounded like dip2px.
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, metrics()) + 0.5f);
    }

    public static int getScreenWidth() {
        // The width in the current orientation; it swaps with the height when the screen rotates.
        return metrics().widthPixels;
    }

    public static int getScreenHeight() {
        return metrics().heightPixels;
    }

    public static int screenWidth() {
        return getScreenWidth();
    }

    public static int screenHeight() {
        return getScreenHeight();
    }

    /** Images wider than this get the large zoom steps. */
    public static int getScreenWidthThreshold() {
        // The shorter side, so the threshold is the same in both orientations.
        return Math.min(getScreenWidth(), getScreenHeight());
    }

    public static boolean isLandscape() {
        // A square screen counts as portrait.
        return getScreenWidth() > getScreenHeight();
    }

    public static boolean isLargeScreen() {
        return isLargeScreen || tabletMode;
    }

    public static boolean hasCutout() {
        // Cutouts exist from API 28, and the insets are only known once the main window is
        // attached. Earlier calls return false.
        if (Build.VERSION.SDK_INT < 28 || mainActivity == null) return false;
        android.view.WindowInsets insets = mainActivity.getWindow().getDecorView().getRootWindowInsets();
        return insets != null && insets.getDisplayCutout() != null;
    }

    public static int getHeaderHeight() {
        Context context = getContext();
        // Looks up the platform's status_bar_height dimension by name, and uses 24 dp when it is
        // missing.
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : dip2px(24);
    }

    public static int getPageHeight() {
        return getScreenHeight();
    }

    public static int getDividerWidth() {
        // At least one pixel, even at densities below 1.
        return Math.max(1, dip2px(1));
    }

    public static int getDialogWidth() {
        return getDialogWidth(false);
    }

    /** A dialog's width: most of a phone's width, less on wide screens (wide=true allows more). */
    public static int getDialogWidth(boolean wide) {
        int w = getScreenWidth();
        // Trace: a 1080-wide phone held upright gets 993 pixels. A 1920-wide landscape screen gets
        // 1152, or 1440 with wide.
        if (isLandscape() || isTablet) return w * (wide ? 75 : 60) / 100;
        return w * 92 / 100;
    }

    /** Activity orientation of the reader's screenOrientation option: 0 sensor, 1 portrait, 2 landscape. */
    public static int toActivityOrientation(int option) {
        switch (option) {
            case 1:
                return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            case 2:
                return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            default:
                return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        }
    }

    /**
     * Which part of the screen a tap hit: 0 the middle, 1 left, 2 right, 3 top, 4 bottom.
     * With vertical the top and bottom bands are tested before the sides.
     */
    public static int getTapZone(MotionEvent e, boolean vertical) {
        int w = getScreenWidth(), h = getScreenHeight();
        float x = e.getRawX(), y = e.getRawY();
        // The screen is cut into thirds each way, and a tap in the centre cell counts as 0.
        boolean left = x < w / 3f, right = x > w * 2 / 3f, top = y < h / 3f, bottom = y > h * 2 / 3f;
        if (!left && !right && !top && !bottom) return 0;
        // A corner tap is both side and band. Trace on 1080 x 1920: a tap at (100, 1500) is left
        // and bottom, giving 1, or 4 when vertical.
        if (vertical && (top || bottom)) return top ? 3 : 4;
        if (left) return 1;
        if (right) return 2;
        // Reached only for the middle column, so the tap is in the top or bottom band.
        return top ? 3 : 4;
    }

    // ---------------------------------------------------------------- text

    /**
     * The app's texts as the user reads them. The code writes them in Chinese and there is no
     * conversion table in the app, so they are kept as they are.
     */
    public static String localize(String text) {
        return text;
    }

    public static String convertText(String text) {
        return localize(text);
    }

    public static String translate(String text) {
        return localize(text);
    }

    public static String localizeText(String text) {
        return localize(text);
    }

    public static String displayText(String text) {
        return localize(text);
    }

    public static String toDisplayText(String text) {
        return localize(text);
    }

    public static String formatText(String text) {
        return localize(text);
    }

    public static String formatHtml(String html) {
        return localize(html);
    }

    /** A title on one line with single spaces; with html, tags are removed first. */
    public static String formatTitle(String title, boolean html) {
        if (title == null) return "";
        // fromHtml also turns entities such as &amp; into characters.
        if (html) title = Html.fromHtml(title).toString();
        // Runs of whitespace, newlines included, become one space, so "Part\n  1" gives "Part 1".
        return localize(title.replaceAll("\\s+", " ").trim());
    }

    /** A book's description as plain text: tags dropped, lines trimmed, no empty lines. */
    public static String formatDescription(String text) {
        if (text == null) return "";
        // Only text holding '<' goes through the HTML parser, so plain text keeps entities such as
        // &amp; literally.
        if (text.indexOf('<') != -1) text = Html.fromHtml(text).toString();
        return localize(cleanText(text));
    }

    /** Lines trimmed (full-width spaces too) and empty lines dropped. */
    public static String cleanText(String text) {
        if (text == null) return "";
        StringBuilder sb = new StringBuilder();
        // Splits on \r\n, \n or \r, so text from any platform gives the same lines.
        for (String line : text.split("\r?\n|\r")) {
            line = line.replaceAll("^[\\s\u3000\u00a0]+|[\\s\u3000\u00a0]+$", "");
            if (line.length() == 0) continue;
            if (sb.length() > 0) sb.append('\n');
            sb.append(line);
        }
        return sb.toString();
    }

    public static String normalizeText(String text) {
        return cleanText(text);
    }

    /** Text as searched: soft hyphens, zero-width characters and carriage returns removed. */
    public static String filterText(String text) {
        return text == null ? "" : text.replaceAll("[\u00ad\u200b\u200c\u200d\ufeff\r]", "");
    }

    public static String escapeHtml(String text) {
        if (text == null) return "";
        // & is replaced first, so the & in the entities added afterwards is not escaped again.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    public static Spanned fromHtml(String html) {
        // Null becomes an empty Spanned instead of an exception.
        return Html.fromHtml(html == null ? "" : html);
    }

    /** The first bytes of a file in hex, for error messages about unknown formats. */
    public static String formatHeader(byte[] header) {
        if (header == null) return "";
        StringBuilder sb = new StringBuilder();
        // Each byte becomes two upper-case hex digits and a space, so {0x01, 0x2F} gives "01 2F"
        // after the trim.
        for (byte b : header) sb.append(String.format("%02X ", b));
        return sb.toString().trim();
    }

    /** The charset of a text file: a byte order mark, valid UTF-8, or else the given default. */
    public static String detectEncoding(String file, String defaultEncoding) {
        byte[] head = new byte[4096];
        int n;
        try (InputStream is = new FileInputStream(file)) {
            // Only the bytes of the first read call, at most 4096, are examined. An unreadable
            // file gives the default.
            n = is.read(head);
        } catch (IOException e) {
            return defaultEncoding;
        }
        // A byte order mark decides at once, before any content is examined.
        if (n >= 3 && (head[0] & 0xff) == 0xEF && (head[1] & 0xff) == 0xBB && (head[2] & 0xff) == 0xBF) return "UTF-8";
        if (n >= 2 && (head[0] & 0xff) == 0xFF && (head[1] & 0xff) == 0xFE) return "UTF-16LE";
        if (n >= 2 && (head[0] & 0xff) == 0xFE && (head[1] & 0xff) == 0xFF) return "UTF-16BE";
        // An empty file, where read returns -1, gives the default.
        if (n <= 0) return defaultEncoding;
        boolean ascii = true;
        for (int i = 0; i < n; ) {
            // The lead byte gives the number of continuation bytes: none below 0x80, one for
            // 110xxxxx, two for 1110xxxx and three for 11110xxx. Any other lead byte is not UTF-8,
            // and the text is taken as GBK.
            int b = head[i] & 0xff, more = b < 0x80 ? 0 : (b >> 5) == 6 ? 1 : (b >> 4) == 14 ? 2 : (b >> 3) == 30 ? 3 : -1;
            if (more < 0) return "GBK";
            if (more > 0) ascii = false;
            for (int k = 1; k <= more; k++) {
                // Each continuation byte must be 10xxxxxx, and a sequence cut off by the end of
                // the buffer is accepted. Trace: C3 41 fails here and gives GBK, while C3 A9
                // passes.
                if (i + k < n && (head[i + k] & 0xc0) != 0x80) return "GBK";
            }
            i += more + 1;
        }
        // Pure ASCII cannot tell UTF-8 from GBK, so the caller's default is kept.
        return ascii ? defaultEncoding : "UTF-8";
    }

    /** A charset name as Java knows it; GB2312 is read as its superset GBK. */
    public static String normalizeEncoding(String encoding) {
        // Null or blank gives UTF-8.
        if (encoding == null || encoding.trim().length() == 0) return "UTF-8";
        String e = encoding.trim().toUpperCase(Locale.US);
        // For example, "gb2312" and "cp936" give GBK, and "utf8" gives UTF-8.
        if (e.equals("GB2312") || e.equals("GB-2312") || e.equals("CP936")) return "GBK";
        if (e.equals("UTF8")) return "UTF-8";
        try {
            // Other names go through Charset to their canonical spelling. An unknown or illegal
            // name throws and falls back to UTF-8.
            return Charset.forName(e).name();
        } catch (Exception ex) {
            return "UTF-8";
        }
    }

    public static boolean isPunctuation(char c) {
        return ",.;:!?)]}>\"'".indexOf(c) != -1 || isFullWidthPunct(c);
    }

    /** CJK and full-width punctuation. */
    public static boolean isCjkPunct(char c) {
        // Covers CJK symbols and punctuation (U+3000 to U+303F), the full-width forms apart from
        // their digits and letters, and general punctuation from U+2010 to U+2027.
        return (c >= '\u3000' && c <= '\u303f') || (c >= '\uff00' && c <= '\uff0f') || (c >= '\uff1a' && c <= '\uff20')
                || (c >= '\uff3b' && c <= '\uff40') || (c >= '\uff5b' && c <= '\uff65') || (c >= '\u2010' && c <= '\u2027');
    }

    public static boolean isFullWidthPunct(char c) {
        return isCjkPunct(c);
    }

    /** Characters that may not begin a line: closing marks and sentence ends. */
    public static boolean isLineStartForbidden(char c) {
        return "，。、；：？！）」』】〕〉》”’…—～·,.;:?!)]}%".indexOf(c) != -1;
    }

    public static boolean isBlankChar(char c) {
        return Character.isWhitespace(c) || c == '\u3000' || c == '\u00a0';
    }

    public static boolean isBreakSpace(char c) {
        return c == ' ' || c == '\u3000';
    }

    public static boolean isLatinChar(char c) {
        // Basic Latin letters and digits, plus U+00C0 to U+024F, which holds the accented Latin
        // letters.
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || (c >= '\u00c0' && c <= '\u024f');
    }

    public static boolean isBlankLine(CharSequence text, int start, int end) {
        // The range is clamped to the text length, and an empty range counts as blank.
        for (int i = start; i < end && i < text.length(); i++) {
            if (!isBlankChar(text.charAt(i))) return false;
        }
        return true;
    }

    // ---------------------------------------------------------------- theme

    public static void setNightMode(boolean night) {
        // Every night alias gets the same value in one assignment chain.
        nightMode = isNightMode = darkMode = darkTheme = nightTheme = night;
        DiscussHelper.setNightMode(night);
        // The theme name follows the mode and is saved with the options as currentTheme and
        // themeName.
        currentTheme = themeName = night ? "Night Theme" : "Day Theme";
    }

    public static boolean isNightMode() {
        return nightMode;
    }

    public static boolean isDarkTheme() {
        return nightMode;
    }

    public static boolean shouldApplyTheme() {
        return themeEnabled && nightMode;
    }

    public static int getThemeId() {
        return nightMode ? 1 : 0;
    }

    public static int getBackgroundColor() {
        // The day value is fixed; it does not follow the backgroundColor option.
        return nightMode ? 0xFF1E1E1E : 0xFFF5F5F5;
    }

    public static int getListBackgroundColor() {
        return getBackgroundColor();
    }

    public static int getListBackColor() {
        return getBackgroundColor();
    }

    public static int getShelfBackColor() {
        return getBackgroundColor();
    }

    public static int getDialogBackColor() {
        return getBackgroundColor();
    }

    public static int getItemBackgroundColor() {
        return nightMode ? 0xFF2B2B2B : 0xFFFFFFFF;
    }

    public static int getItemColor() {
        return getItemBackgroundColor();
    }

    public static int getChildBackgroundColor() {
        return getItemBackgroundColor();
    }

    public static int getDialogItemColor() {
        return getItemBackgroundColor();
    }

    public static int getPanelColor() {
        return getItemBackgroundColor();
    }

    public static int getBarColor() {
        return nightMode ? 0xFF333333 : 0xFFEEEEEE;
    }

    public static int getTintColor() {
        return getItemBackgroundColor();
    }

    public static int getTextColor() {
        return nightMode ? 0xFFAAAAAA : 0xFF333333;
    }

    public static int getItemTextColor() {
        return getTextColor();
    }

    public static int getTitleColor() {
        return getTextColor();
    }

    public static int getLinkColor() {
        return nightMode ? 0xFF64B5F6 : 0xFF1565C0;
    }

    public static int getHighlightColor() {
        // By day this is the user's themeColor; at night it is a fixed colour.
        return nightMode ? 0xFF4DB6AC : themeColor;
    }

    public static int getTabIndicatorColor() {
        return getHighlightColor();
    }

    public static int colorWithAlpha(int color, int alpha) {
        // Keeps the RGB part and replaces alpha with the low 8 bits of alpha: (0xFF112233, 0x80)
        // gives 0x80112233.
        return (color & 0x00FFFFFF) | ((alpha & 0xFF) << 24);
    }

    /** The colour made lighter (positive delta) or darker, each channel clamped. */
    public static int adjustColor(int color, int delta) {
        // Trace: delta 40 on 0xFFF5F5F5 gives 285 per channel, which is clamped to 255, so the
        // result is white. Alpha is kept.
        int r = Math.max(0, Math.min(255, Color.red(color) + delta));
        int g = Math.max(0, Math.min(255, Color.green(color) + delta));
        int b = Math.max(0, Math.min(255, Color.blue(color) + delta));
        return Color.argb(Color.alpha(color), r, g, b);
    }

    public static boolean isDarkColor(int color) {
        // The weights 299, 587 and 114 add up to 1000, so the threshold is a luma of 128. Grey
        // 0x80 (128000) counts as light and 0x7F (127000) as dark.
        return Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114 < 128000;
    }

    public static boolean isLightColor(int color) {
        return !isDarkColor(color);
    }

    /** Fully transparent means no colour was chosen. */
    public static boolean isColorSet(int color) {
        return Color.alpha(color) != 0;
    }

    /** The resource of the theme's touch feedback for list items. */
    public static int getItemBackground(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.selectableItemBackground});
        int id = a.getResourceId(0, 0);
        // The attribute array must be recycled after reading, which is why the id is copied out
        // first.
        a.recycle();
        return id;
    }

    /** Gives a view tree the current theme's colours: texts, and the plain colour backgrounds. */
    public static void applyTheme(Activity act, View view, boolean recursive) {
        if (view == null) return;
        // With an activity, the window's decor background is set too, so gaps between views match
        // the theme.
        if (act != null) act.getWindow().getDecorView().setBackgroundColor(getBackgroundColor());
        // recursive=false gives depth 0, which themes the root view only.
        themeTree(view, recursive ? Integer.MAX_VALUE : 0, null, 0);
    }

    private static void themeTree(View view, int depth, List<View> keep, int level) {
        // A view in keep is skipped together with everything below it.
        if (keep != null && keep.contains(view)) return;
        // TextViews only get the text colour and keep their background. Other views change only a
        // plain colour background: the root gets the page colour and every deeper level the item
        // colour. Images and state lists are untouched.
        if (view instanceof TextView) ((TextView) view).setTextColor(getTextColor());
        else if (view.getBackground() instanceof ColorDrawable)
            view.setBackgroundColor(level == 0 ? getBackgroundColor() : getItemBackgroundColor());
        // depth drops by one per level, so Integer.MAX_VALUE reaches any real tree.
        if (depth > 0 && view instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) themeTree(g.getChildAt(i), depth - 1, keep, level + 1);
        }
    }

    public static void applyTheme(View view) {
        applyTheme(null, view, true);
    }

    public static void applyNightTheme(View view) {
        applyTheme(null, view, true);
    }

    public static void applyNightMode(View view) {
        applyTheme(null, view, true);
    }

    public static void applyDarkMode(View view) {
        applyTheme(null, view, true);
    }

    public static void applyDarkTheme(View view) {
        applyTheme(null, view, true);
    }

    /** The dark theme for a view tree, leaving out the given views (which keep their own style). */
    public static void applyDarkTheme(View view, List<View> keep) {
        // Unlike applyTheme, this touches no window background.
        if (view != null) themeTree(view, Integer.MAX_VALUE, keep, 0);
    }

    public static void applyLayoutTheme(View view) {
        applyTheme(null, view, true);
    }

    public static void applyDialogTheme(View view) {
        // Only at night; by day the dialog keeps its layout's colours.
        if (nightMode) applyTheme(null, view, true);
    }

    public static void applyViewStyle(View view) {
        if (nightMode) applyTheme(null, view, true);
    }

    public static void applyViewTheme(View view) {
        applyViewStyle(view);
    }

    public static void styleView(View view) {
        if (nightMode) applyTheme(null, view, true);
    }

    /** Every text under the view gets this colour. */
    public static void setTextColors(View view, int color) {
        if (view instanceof TextView) ((TextView) view).setTextColor(color);
        else if (view instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) setTextColors(g.getChildAt(i), color);
        }
    }

    /** Spacing between the rows of a layout: each child gets the margin at top and bottom. */
    public static void applyLayoutSpacing(ViewGroup group, int margin) {
        for (int i = 0; i < group.getChildCount(); i++) {
            ViewGroup.LayoutParams lp = group.getChildAt(i).getLayoutParams();
            // Only children whose params carry margins are changed, and left and right margins
            // stay as they are.
            if (lp instanceof ViewGroup.MarginLayoutParams) {
                ((ViewGroup.MarginLayoutParams) lp).topMargin = margin;
                ((ViewGroup.MarginLayoutParams) lp).bottomMargin = margin;
            }
        }
        // Editing the params objects does not re-measure by itself, so requestLayout is needed for
        // the new margins to take effect.
        group.requestLayout();
    }

    /** The activity's window in the theme's colours (day or night). */
    public static void setNightTheme(Activity act, boolean night) {
        setNightMode(night);
        act.getWindow().getDecorView().setBackgroundColor(getBackgroundColor());
        // The status bar colour needs API 21, so older devices only get the background.
        if (Build.VERSION.SDK_INT >= 21) act.getWindow().setStatusBarColor(getBarColor());
    }

    public static void applyWindowStyle(Activity act, boolean themed) {
        if (themed) setNightTheme(act, nightMode);
    }

    public static void applyLocale(Activity act) {
        Configuration c = act.getResources().getConfiguration();
        // Reads the activity's configuration locale into the same fields that initDefaults fills
        // from Locale.getDefault.
        language = languageCode = c.locale.getLanguage();
        countryCode = c.locale.getCountry();
    }

    // ---------------------------------------------------------------- windows and dialogs

    /**
     * Sizes a dialog window to a fraction of the screen width. With phoneFull a phone held upright
     * gets nearly the full width instead.
     */
    public static void setDialogSize(Window window, float fraction, boolean phoneFull) {
        if (window == null) return;
        WindowManager.LayoutParams lp = window.getAttributes();
        boolean wide = isLandscape() || isTablet;
        // Trace on a 1080-wide phone held upright: fraction 0.8 with phoneFull becomes 0.95, which
        // gives 1026 pixels. Landscape and tablets ignore phoneFull.
        lp.width = (int) (getScreenWidth() * (phoneFull && !wide ? Math.max(fraction, 0.95f) : fraction));
        // The window picks up the changed width only through setAttributes.
        window.setAttributes(lp);
    }

    public static void setDialogWidth(Window window, float fraction, boolean phoneFull) {
        setDialogSize(window, fraction, phoneFull);
    }

    public static void setDialogWindow(Window window, float fraction, boolean phoneFull) {
        setDialogSize(window, fraction, phoneFull);
    }

    public static void setWindowSize(Window window, float fraction, boolean phoneFull) {
        setDialogSize(window, fraction, phoneFull);
    }

    public static void initDialogWindow(Window window, float fraction, boolean phoneFull) {
        setDialogSize(window, fraction, phoneFull);
    }

    public static void applyWindowStyle(Window window, float fraction, boolean phoneFull) {
        setDialogSize(window, fraction, phoneFull);
    }

    public static void applyDialogWindow(Window window, float fraction, boolean phoneFull) {
        setDialogSize(window, fraction, phoneFull);
    }

    public static ProgressDialog createProgressDialog(Activity act, String title, String msg, boolean indeterminate, boolean cancelable) {
        ProgressDialog dlg = new ProgressDialog(act);
        if (title != null) dlg.setTitle(title);
        dlg.setMessage(msg);
        dlg.setIndeterminate(indeterminate);
        dlg.setCancelable(cancelable);
        // The dialog is shown before it is returned, and the caller dismisses it.
        dlg.show();
        return dlg;
    }

    public static ProgressDialog showProgressDialog(Activity act, String title, String msg, boolean indeterminate, boolean cancelable) {
        return createProgressDialog(act, title, msg, indeterminate, cancelable);
    }

    public static void setFullscreen(Activity act, boolean full) {
        if (act == null) return;
        if (full) act.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        else act.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /** Puts the main screen back in the full-screen state the options ask for. */
    public static void updateFullScreen(boolean apply) {
        if (apply) setFullscreen(mainActivity, fullscreenMode);
    }

    public static void restoreScreen(boolean apply) {
        updateFullScreen(apply);
    }

    public static void initStatusBar(Activity act) {
        if (Build.VERSION.SDK_INT < 21) return;
        // Only on API 21 and up, and transparentStatusBar wins over the bar colour.
        act.getWindow().setStatusBarColor(transparentStatusBar ? Color.TRANSPARENT : getBarColor());
    }

    public static void setupListView(ListView lv) {
        // The divider colour follows night mode, and its height comes from getDividerWidth, at
        // least one pixel.
        lv.setCacheColorHint(0);
        lv.setDivider(new ColorDrawable(nightMode ? 0xFF444444 : 0xFFDDDDDD));
        lv.setDividerHeight(getDividerWidth());
    }

    public static void setViewHeight(View view, int height) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        // A view that has no layout params yet is left unchanged.
        if (lp == null) return;
        lp.height = height;
        view.setLayoutParams(lp);
    }

    // ---------------------------------------------------------------- activity state

    private static boolean viewerOpen, dialogClosed, popupDismissed, webSearchActive, exiting;

    public static void setMainActivity(Activity act) {
        mainActivity = act;
        mainRunning = true;
    }

    public static void attachActivity(Activity act) {
        mainActivity = act;
        mainActive = mainVisible = true;
    }

    public static void onWindowAttached(Activity act) {
        mainActivity = act;
        // cutoutMode moves from 0 to 1 only while it is still 0, so a choice the user saved is
        // kept.
        if (hasCutout() && cutoutMode == 0) cutoutMode = 1;
    }

    /** The chosen tab is kept with the options. */
    public static void afterTabChanged(Activity act) {
        currentTab = mainTab;
        // The tab is queued for saving with apply, together with all the other options.
        saveOptions(false);
    }

    public static void setRunning(boolean running) {
        mainRunning = running;
    }

    public static void setExiting(boolean exit) {
        exiting = exit;
        if (exit) {
            mainRunning = mainActive = mainVisible = false;
            // The flags are cleared and the options committed synchronously, so they reach disk
            // before the process ends.
            saveOptions(true);
        }
    }

    public static void setViewerOpen(boolean open) {
        viewerOpen = open;
    }

    public static void onDialogClosed(boolean closed) {
        dialogClosed = closed;
    }

    public static void onPopupDismissed(boolean dismissed) {
        popupDismissed = dismissed;
    }

    public static void setWebSearchActive(boolean active) {
        webSearchActive = active;
    }

    /** Clears what belongs to the book that was open. */
    public static void resetBookState() {
        // Also clears the chapter list, so getTextChapters scans the next book afresh. bookmarks
        // is not cleared here; getBookmarkList reloads it when the book id changes.
        chapterIndex = currentChapter = currentChapterIndex2 = currentSplitIndex = 0;
        currentPosition = 0;
        currentBookId = null;
        currentBook = null;
        notes = null;
        textBlocks.clear();
        txtSegments.clear();
        textChapters.clear();
    }

    public static void resetStatusBarSettings() {
        // The same values as the field initialisers; a change to either must be made in both
        // places.
        statusBarBackColor = 0xFFEEEEEE;
        statusBarFontColor = 0xFF666666;
        statusBarFontSize = 12;
        statusBarMargin = 2;
        statusBarClickLeft = statusBarClickMiddle = statusBarClickRight = 0;
        statusBarClickLeft2 = statusBarClickMiddle2 = statusBarClickRight2 = 0;
        statusBarFontName = "";
        statusBarUse12Hour = false;
        statusBarUseThemeFont = true;
    }

    /** The full-screen option hides the system status bar. */
    public static boolean isStatusBarHidden() {
        return fullscreenMode;
    }

    /** Keeps the reader's last search key, and lists it in the search history (a key each, with its time). */
    public static void saveSearchKey() {
        if (getContext() != null) prefs(OPTIONS).edit().putString("lastSearchKey", lastSearchKey).apply();
        // The history file holds one entry per search key, whose value is the last time it was
        // searched, so repeating a key updates its time instead of adding an entry.
        if (getContext() != null) prefs("search_history").edit().putLong(lastSearchKey, System.currentTimeMillis()).apply();
    }

    /** Asks the history widgets to redraw; with dataOnly just their lists are reloaded. */
    public static void updateWidgets(Context context, boolean dataOnly) {
        android.appwidget.AppWidgetManager wm = android.appwidget.AppWidgetManager.getInstance(context);
        // The provider class is named by string, so renaming that class breaks this lookup.
        android.content.ComponentName provider = new android.content.ComponentName(context, "com.dalvorio.components.WidgetProvider");
        int[] ids = wm.getAppWidgetIds(provider);
        // With no widgets placed there is nothing to do.
        if (ids == null || ids.length == 0) return;
        // The list view id is looked up by resource name; a missing id gives 0 and skips the data
        // notice.
        int list = context.getResources().getIdentifier("listView1", "id", context.getPackageName());
        if (list != 0) wm.notifyAppWidgetViewDataChanged(ids, list);
        if (dataOnly) return;
        // The broadcast asks the provider to rebuild every placed widget.
        Intent i = new Intent(android.appwidget.AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider);
        i.putExtra(android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        context.sendBroadcast(i);
    }

    public static String getClockFormat() {
        // The 12-hour pattern has no AM/PM mark.
        return statusBarUse12Hour ? "h:mm" : "HH:mm";
    }

    public static String getDateFormat() {
        return dateFormat == 1 ? "MM-dd" : "yyyy-MM-dd";
    }

    // ---------------------------------------------------------------- network, ads and account

    public static boolean isNetworkAvailable() {
        Context context = getContext();
        if (context == null) return false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Goes by the active network's connected state; no manager or no network counts as
        // offline.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isNetworkConnected() {
        return isNetworkAvailable();
    }

    public static boolean isOnlineMode() {
        return isNetworkAvailable();
    }

    /** Online actions need a network and a plausible clock; a toast says which is missing. */
    public static boolean isOnlineBlocked(Activity act) {
        String why = null;
        // The network is checked first, so without one only that message is shown.
        if (!isNetworkAvailable()) why = "请先连接网络.";
        else if (System.currentTimeMillis() < 1525104000000L) why = "手机时间不正确, 请先调整系统时间.";
        // The toast needs an activity; with null the result is returned without a message.
        if (why != null && act != null) Toast.makeText(act, localize(why), Toast.LENGTH_SHORT).show();
        return why != null;
    }

    public static boolean isOperationBlocked(Activity act) {
        return isOnlineBlocked(act);
    }

    private static final HashMap<String, Integer> failedUrls = new HashMap<String, Integer>();

    /** Counts a failed download of a url. */
    public static void markUrlFailed(String url, boolean failed) {
        if (url == null) return;
        Integer n = failedUrls.get(url);
        // Each failure adds one to the url's count, starting at 1, and a success removes the url.
        if (failed) failedUrls.put(url, n == null ? 1 : n + 1);
        else failedUrls.remove(url);
    }

    public static boolean collectAllowed() {
        return !disableAutoCollect && isNetworkAvailable();
    }

    /** Purify rules can be kept per site when the book is a web book. */
    public static boolean showSiteOptions() {
        return isWebBook(lastFile);
    }

    public static boolean hasShuPing(String file, String name, String author) {
        return shuPingTip > 0 && name != null && name.length() > 0;
    }

    /** Ads are shown unless the account is ad-free or a share gave some ad-free days. */
    public static boolean isAdEnabled() {
        return !adFree && !isShareFree();
    }

    public static boolean adsEnabled() {
        return isAdEnabled();
    }

    public static boolean showAds() {
        return isAdEnabled();
    }

    public static boolean isShareFree() {
        // Trace with 3 days: the window is 3 x 24 x 3600 x 1000 = 259200000 ms after
        // lastShareTime. The 24L makes the product long, and a share time in the future gives
        // false.
        return shareAdFreeDays > 0 && lastShareTime <= System.currentTimeMillis()
                && System.currentTimeMillis() - lastShareTime < shareAdFreeDays * 24L * 3600 * 1000;
    }

    /** The site list server asks for the other ad network ("otherAd*"). */
    public static boolean shouldUseOtherAd() {
        return com.dalvorio.baseapplication.DensityUtil.useOtherAd > 0;
    }

    /** The site list server asks for GDT's splash to be replaced ("replaceGdtWithTT*"). */
    public static boolean shouldReplaceGdtWithTT() {
        return com.dalvorio.baseapplication.DensityUtil.replaceGdtWithTT > 0;
    }

    /** Until the privacy tip is agreed to (the intro shows it at each start), nothing that signs in goes on. */
    public static boolean needsPrivacyGate(Activity act) {
        if (DiscussHelper.privacyOk) return false;
        // Once consent is recorded the check passes quietly. Otherwise a toast asks for it, and
        // true tells the caller to stop.
        FileUtils2.showToast(act, "请先同意隐私政策");
        return true;
    }

    /** An account has been signed in on this device. */
    public static boolean isRegistered() {
        // loginTime is saved with the options, so this stays true across restarts.
        return loginTime > 0;
    }

    /** The signature check always runs. */
    public static boolean isSignatureCheckEnabled() {
        return true;
    }

    public static boolean isOfficialBuild() {
        return true;
    }

    public static boolean isIntroSkipped() {
        return !needsSetup;
    }

    /** Library passwords are stored as the user typed them; nothing in the app encrypts them. */
    public static String decryptPassword(String password) {
        return password == null ? "" : password;
    }

    /** Storage permission is asked for on Android 6 to 10; later the app's own folders need none. */
    public static boolean checkStoragePermission(final Activity act, String msg) {
        // Below API 23 permissions are granted at install, and from API 30 the check is skipped,
        // so true comes back at once.
        if (Build.VERSION.SDK_INT < 23 || Build.VERSION.SDK_INT >= 30) return true;
        if (act.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) return true;
        // When the permission is missing, a dialog explains why and false is returned right away.
        // The user's answer reaches the activity's permission callback later, and Cancel requests
        // nothing.
        new android.app.AlertDialog.Builder(act).setMessage(localize(msg))
                .setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        act.requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3044);
                    }
                }).setNegativeButton(android.R.string.cancel, null).show();
        return false;
    }

    public static boolean ensureStoragePermission(Activity act, String msg) {
        return checkStoragePermission(act, msg);
    }

    // ---------------------------------------------------------------- files and downloads

    /** Starts the download service for a book; it is saved in the download folder. */
    public static void startDownload(Activity act, String url, String bookName, String thumbFile) {
        String name = bookName;
        String ext = extensionOf(Uri.parse(url).getPath());
        // The url path's extension is added when the name lacks it, so "Book" from ".../x.epub"
        // becomes "Book.epub". A url with no path or no extension keeps the name.
        if (ext.length() > 0 && !name.toLowerCase().endsWith("." + ext)) name = name + "." + ext;
        new File(downloadFolder).mkdirs();
        Intent i = new Intent().setClassName(act, "com.dalvorio.seekbooks.BookDownloadService");
        i.putExtra("url", url).putExtra("saveName", downloadFolder + "/" + name).putExtra("thumbFile", thumbFile);
        // The low 24 bits of the current time always fit in a positive int.
        i.putExtra("id", (int) (System.currentTimeMillis() & 0xFFFFFF));
        act.startService(i);
    }

    /** Copies a book opened from outside into the download folder and lists it as recent. */
    public static String importFile(Activity act, String file, String toFolder, String newName) {
        File src = new File(file);
        // Only existing files are imported; anything else gives null.
        if (!src.isFile()) return null;
        File dest = new File(toFolder != null ? toFolder : downloadFolder, newName != null ? newName : src.getName());
        // A file already at its destination is not copied onto itself, only added to the recent
        // list.
        if (!dest.getPath().equals(src.getPath())) {
            dest.getParentFile().mkdirs();
            try (InputStream is = new FileInputStream(src); OutputStream os = new FileOutputStream(dest)) {
                byte[] buf = new byte[8192];
                // Copied in 8 KB chunks; a failure is logged and gives null.
                for (int n; (n = is.read(buf)) > 0; ) os.write(buf, 0, n);
            } catch (IOException e) {
                logError(e);
                return null;
            }
        }
        // The recent list records the destination, not the source.
        addRecentFile(dest.getPath());
        return dest.getPath();
    }

    /** Forgets what the app stored about a deleted book: position, recent entry, finished mark. */
    public static void removeBookData(String file) {
        if (file == null) return;
        // Uses the lower-cased path, the same key as getLastChapter and saveReadPosition.
        if (getContext() != null) prefs(POSITIONS).edit().remove(file.toLowerCase()).apply();
        removeRecent(file);
        removeFinishedBook(file);
    }

    public static Uri getFileUri(Activity act, File file) {
        try {
            // The authority is the package name plus ".fileprovider". A file outside the
            // provider's configured paths makes the call throw, and a file: Uri is used instead.
            return androidx.core.content.FileProvider.getUriForFile(act, act.getPackageName() + ".fileprovider", file);
        } catch (Exception e) {
            return Uri.fromFile(file);
        }
    }

    public static void sendFile(Activity act, String file) {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("application/octet-stream");
        i.putExtra(Intent.EXTRA_STREAM, getFileUri(act, new File(file)));
        // A generic type lets any app offer to take the file, and the read grant lets that app
        // open the content Uri.
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            act.startActivity(Intent.createChooser(i, new File(file).getName()));
        } catch (ActivityNotFoundException e) {
            logError(e);
        }
    }

    /** A file's text; a name without a folder (BrowserAct's legal pages, "xuke.htm") is one of the app's assets. */
    public static String readTextFile(String file) {
        File f = new File(file);
        // A relative name is read from the assets, and a missing asset gives null without a log
        // line.
        if (!f.isAbsolute() && getContext() != null) {
            try (InputStream is = getContext().getAssets().open(file)) {
                return new String(readBytes(is), "UTF-8");
            } catch (IOException e) {
                return null;
            }
        }
        // An absolute path that is not a file gives null too.
        if (!f.isFile()) return null;
        try (InputStream is = new FileInputStream(f)) {
            return new String(readBytes(is), "UTF-8");
        } catch (IOException e) {
            logError(e);
            return null;
        }
    }

    static boolean writeTextFile(String file, String text) {
        File f = new File(file);
        // Parent folders are made first, and the file is overwritten rather than appended to.
        if (f.getParentFile() != null) f.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(f)) {
            // Always UTF-8, matching readTextFile.
            os.write(text.getBytes("UTF-8"));
            return true;
        } catch (IOException e) {
            logError(e);
            return false;
        }
    }

    static byte[] readBytes(InputStream is) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // Reads until read returns -1 and holds the whole content in memory.
        for (int n; (n = is.read(buf)) > 0; ) bos.write(buf, 0, n);
        return bos.toByteArray();
    }

    static String joinLines(List<String> list) {
        StringBuilder sb = new StringBuilder();
        // No trailing newline is added, and an empty list gives "", which loadList turns back into
        // an empty list.
        for (String s : list) {
            if (sb.length() > 0) sb.append('\n');
            sb.append(s);
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- notifications and sound

    public static void setNotificationChannel(Notification.Builder builder) {
        // Notification channels exist from API 26; below that the builder is left as it is.
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Creates the channel on every call with the same id, "download", and low importance, so
        // these notifications make no sound.
        nm.createNotificationChannel(new NotificationChannel("download", localize("下载"), NotificationManager.IMPORTANCE_LOW));
        builder.setChannelId("download");
    }

    public static void setupNotificationBuilder(Notification.Builder builder) {
        setNotificationChannel(builder);
        builder.setSmallIcon(android.R.drawable.stat_sys_download);
    }

    private static MediaPlayer player;

    /** Plays a sound file once. */
    public static void previewSound(Context context, String file) {
        try {
            // A previous preview is released first, so only one preview plays at a time.
            if (player != null) player.release();
            player = new MediaPlayer();
            player.setDataSource(file);
            // prepare blocks until the local file is ready. Any failure, including a missing file,
            // is logged.
            player.prepare();
            player.start();
        } catch (Exception e) {
            logError(e);
        }
    }

    /** Plays the chosen page sound: 0-2 the built-in tones, 3 the user's file. */
    public static void applySoundSettings(Context context) {
        // Index 3 plays the user's file only if it still exists; otherwise nothing plays.
        if (soundIndex == 3) {
            if (soundFilePath != null && new File(soundFilePath).isFile()) previewSound(context, soundFilePath);
            return;
        }
        int[] tones = {android.media.ToneGenerator.TONE_PROP_BEEP, android.media.ToneGenerator.TONE_PROP_ACK,
                android.media.ToneGenerator.TONE_PROP_BEEP2};
        try {
            // The index is clamped to 0..2, so an out-of-range value plays the nearest built-in
            // tone. The tone plays at volume 60 of 100 for 150 ms.
            new android.media.ToneGenerator(android.media.AudioManager.STREAM_MUSIC, 60).startTone(tones[Math.max(0, Math.min(2, soundIndex))], 150);
        } catch (RuntimeException e) {
            logError(e);
        }
    }

    /** Keeps the sound choice: a new file when one is given. */
    public static void commitSoundSettings(Context context, String file) {
        // A null file keeps the previous path, and the options are queued for saving either way.
        if (file != null) soundFilePath = file;
        saveOptions(false);
    }

    // ---------------------------------------------------------------- fonts

    /** The app's own font folder, used when the chosen one has no fonts. */
    public static String getFallbackFontsFolder() {
        return fontDirPath;
    }

    /** Lists the system's three font families, then the font files of a folder sorted by name, into fontNames. */
    public static void scanFonts(String folder) {
        // Cleared first so that repeated scans do not pile up.
        fontNames.clear();
        File[] files = folder == null ? null : new File(folder).listFiles();
        if (files != null) {
            for (File f : files) {
                // Only files with a font extension are kept, by name without their folder.
                if (f.isFile() && isFontFileName(f.getName())) fontNames.add(f.getName());
            }
        }
        // Plain String order puts upper case first, so ["b.ttf", "A.otf"] sorts to ["A.otf",
        // "b.ttf"], and then the three families go in front.
        Collections.sort(fontNames);
        // the font picker keeps its first three entries, the system's fonts, from rename and delete
        fontNames.addAll(0, Arrays.asList("sans-serif", "serif", "monospace"));
    }

    /** A typeface by font file name (in the font folders) or by family name. */
    public static Typeface loadTypeface(String name, int style) {
        // A blank name gives the default typeface in the requested style.
        if (name == null || name.length() == 0) return Typeface.defaultFromStyle(style);
        // Each folder is tried in turn, the chosen font folder first. In each one the name is
        // tried as given, then with .ttf and .otf, so "Kai" tries Kai, Kai.ttf and Kai.otf.
        for (String folder : new String[]{currentFontFolder, fontFolder, fontDirPath}) {
            if (folder == null) continue;
            for (String n : new String[]{name, name + ".ttf", name + ".otf"}) {
                File f = new File(folder, n);
                if (f.isFile()) {
                    try {
                        return Typeface.create(Typeface.createFromFile(f), style);
                    } catch (RuntimeException e) {
                        // A file that fails to load is logged, and the search goes on with the
                        // next candidate.
                        logError(e);
                    }
                }
            }
        }
        // When no file is found, the name is taken as a family; an unknown family gives the system
        // default.
        return Typeface.create(name, style);
    }

    public static Typeface getTypeface(String name, int style) {
        return loadTypeface(name, style);
    }

    /** The reading font after a change of font or style. */
    public static void updateTypography() {
        // Trace: bold and italic both on give BOLD | ITALIC = 3, the bold-italic style.
        int style = (boldEnabled ? Typeface.BOLD : 0) | (italicEnabled ? Typeface.ITALIC : 0);
        cachedFont = fontEnabled ? loadTypeface(currentFontName, style) : Typeface.defaultFromStyle(style);
    }

    /** The reading font for the texts of a view tree. */
    public static void applyFonts(View view) {
        // Does nothing while fonts are off or no font is chosen, so views keep their own typeface.
        if (!fontEnabled || currentFontName.length() == 0) return;
        // The typeface is built on first use; later option changes need updateTypography before
        // they show here.
        if (cachedFont == null) updateTypography();
        if (view instanceof TextView) ((TextView) view).setTypeface(cachedFont);
        else if (view instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) applyFonts(g.getChildAt(i));
        }
    }

    // ---------------------------------------------------------------- the text being read

    private static ArrayList<TextChapter> textChapters = new ArrayList<TextChapter>();

    public static String getBookTitle() {
        return lastFile == null || lastFile.length() == 0 ? "" : getBookNameFromPath(lastFile);
    }

    public static String getNextChapterLabel() {
        return localize("下一章");
    }

    /** Where text block i starts in the whole text. */
    public static int getBlockStart(int index) {
        // Sums the block lengths before the index, clamped to the list size, on every call. Trace
        // with lengths [100, 50, 30]: index 2 gives 150, and getTotalLength gives 180.
        int pos = 0;
        for (int i = 0; i < index && i < textBlocks.size(); i++) pos += textBlocks.get(i).length();
        return pos;
    }

    public static String getBlockText(int index) {
        return index >= 0 && index < textBlocks.size() ? textBlocks.get(index) : "";
    }

    public static long getTotalLength() {
        return getBlockStart(textBlocks.size());
    }

    /** The chapters of a plain text book: lines such as "第十二章 …" or "Chapter 3", found once per text. */
    public static ArrayList<TextChapter> getTextChapters() {
        // Scanned only while the cache is empty and text is loaded; resetBookState clears the
        // cache for the next book.
        if (textChapters.isEmpty() && !textBlocks.isEmpty()) {
            // A heading is a whole line, leading spaces allowed, that starts with 第, a number and
            // a unit (章节回卷集部篇), or with "Chapter" and digits. At most 40 more characters may
            // follow, so longer lines are not headings.
            java.util.regex.Pattern p = java.util.regex.Pattern.compile(
                    "(?m)^[ \\t\u3000]*((第[0-9零一二三四五六七八九十百千万]+[章节回卷集部篇]|Chapter\\s+\\d+)[^\\n]{0,40})$");
            for (int i = 0; i < textBlocks.size(); i++) {
                // Positions are global: the block's start plus the title's offset in the block. A
                // title 10 characters into the second block, after a 100-character first block, is
                // at 110.
                java.util.regex.Matcher m = p.matcher(textBlocks.get(i));
                while (m.find()) textChapters.add(new TextChapter(m.group(1).trim(), getBlockStart(i) + m.start(1)));
            }
        }
        return textChapters;
    }

    /** The chapter a text position lies in (the list and text default to the current book's). */
    public static int findChapterIndex(long position, ArrayList<TextChapter> chapters, String text) {
        // A null list means the current book's chapters.
        if (chapters == null) chapters = getTextChapters();
        int index = 0;
        // Keeps the last chapter that starts at or before position and stops at the first later
        // one, so the list must be in ascending order. Trace with starts [0, 500, 1200]: 800 gives
        // 1, and a position before the first start, or an empty list, gives 0.
        for (int i = 0; i < chapters.size(); i++) {
            if (chapters.get(i).position <= position) index = i;
            else break;
        }
        return index;
    }

    /**
     * A chapter longer than splitSize is cut at paragraph ends into parts, which go to parts;
     * the chapter is returned as it is.
     */
    public static String splitChapterHtml(String html, ArrayList<String> parts) {
        if (html == null) return "";
        // Splitting is skipped when it is turned off, when splitSize is not positive, or when the
        // chapter already fits.
        if (!txtSplitEnabled || splitSize <= 0 || html.length() <= splitSize) return html;
        int start = 0;
        while (start < html.length()) {
            // Each part is at most splitSize characters long. When more text follows, the cut
            // moves back to just after the last "</p>" in range.
            int end = Math.min(start + splitSize, html.length());
            if (end < html.length()) {
                int p = html.lastIndexOf("</p>", end);
                // p > start keeps every part non-empty; with no "</p>" after start, the cut stays
                // at splitSize.
                if (p > start) end = p + 4;
            }
            // Trace with splitSize 10000, 25000 characters and "</p>" at 9800: the first part ends
            // at 9804, and the next one starts there.
            parts.add(html.substring(start, end));
            start = end;
        }
        // parts is appended to and never cleared here.
        return html;
    }

    public static boolean isSplitMode() {
        return txtSegments.size() > 0;
    }

    public static boolean isDualPage() {
        // With autoDualPage only landscape gets two pages; without it, two pages are used whenever
        // the option is enabled.
        return dualPageEnabled && (isLandscape() || !autoDualPage);
    }

    public static boolean useSecondaryFlipMode() {
        return isDualPage();
    }

    public static int getPageTurnMode() {
        return flipMode;
    }

    /** 5 justifies both edges; otherwise lines start at the left. */
    public static int getTextAlign() {
        return cjkLineBreak ? 5 : 0;
    }

    public static boolean isHighlightEnabled() {
        return isColorSet(highlightColor);
    }

    /** Images are not drawn while the page scrolls by itself or is read aloud. */
    public static boolean isImageDrawingPaused() {
        return autoScrollMode || ttsMode;
    }

    public static boolean useSimpleImageCheck() {
        return slowDevice;
    }

    public static boolean redrawOnShow() {
        return !slowDevice;
    }

    public static boolean shouldClearBackground() {
        return nightMode;
    }

    public static boolean showChapterTitles() {
        return !compactTitles;
    }

    /** The last line with an image of a text view's state; -1 when it is not known. */
    public static int getLastImageLine(Object state) {
        return state instanceof Integer ? (Integer) state : -1;
    }

    public static void drawBackground(Canvas canvas) {
        // When the image is off or missing, night mode uses a fixed dark colour and day mode the
        // user's backgroundColor.
        if (useBgImage && backgroundImage != null) {
            // The image is stretched over the whole canvas without keeping its aspect ratio.
            Rect dst = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
            canvas.drawBitmap(backgroundImage, null, dst, null);
        } else canvas.drawColor(nightMode ? 0xFF1E1E1E : backgroundColor);
    }

    /** Night reading dims whatever the page shows. */
    public static void drawPageOverlay(Canvas canvas) {
        // Lays a quarter-alpha black over everything already drawn, so it must be called after the
        // page content.
        if (nightMode && darkenImages) canvas.drawColor(0x40000000);
    }

    /** A solid underline, or a dashed one (dashes of the given length) when virtualUnderline is set. */
    public static void drawUnderline(Canvas canvas, float x1, float y1, float x2, float y2, Paint paint, float dash) {
        // Drawn solid when dashes are off or the dash length is not positive.
        if (!virtualUnderline || dash <= 0) {
            canvas.drawLine(x1, y1, x2, y2, paint);
            return;
        }
        // Dashes and gaps have the same length: x1 0, x2 25 and dash 5 draw 0–5, 10–15 and 20–25.
        // The last dash is cut off at x2.
        for (float x = x1; x < x2; x += dash * 2) canvas.drawLine(x, y1, Math.min(x + dash, x2), y2, paint);
    }

    // ---------------------------------------------------------------- the open book and the reader's views

    public static BookBase currentBook;
    public static ActivityTxt reader;
    public static MyTextView mainTextView;
    public static MRTextView primaryTextView, primaryView, secondaryView;
    public static PageOverlay overlayView;
    public static int pageMargin = 12;
    public static Snapshot snapshot = new Snapshot();

    /** A picture of the page taken before a dialog covers it; null when none is kept. */
    public static class Snapshot {
        public Bitmap bitmap;
    }

    /** Opens a book file with the class of its format; null when no class reads the format. */
    public static BookBase openBook(String file) {
        // Web books are tested first. Every other class is chosen by extensionOf, so
        // "Book.FB2.ZIP" opens as an Fb2Book.
        if (isWebBook(file)) return new WebBook(file);
        String ext = extensionOf(file);
        if (ext.equals("epub")) return new EpubBook(file);
        if (ext.equals("chm")) return new ChmBook(file);
        if (ext.equals("umd")) return new UmdBook(file);
        if (ext.equals("fb2") || ext.equals("fb2.zip")) return new Fb2Book(file);
        if (ext.equals("md") || ext.equals("markdown")) return new HtmlBook(file);
        if (ext.equals("docx") || ext.equals("odt")) return new OfficeBook(file);
        // TXT, PDF, comics and images have no BookBase here and give null.
        return null;
    }

    // ---------------------------------------------------------------- bookmarks and notes of the open book

    private static ArrayList<BookDatabase.Bookmark> notes;
    private static String notesBookId;
    private static BookmarkSet bookmarks;

    /** The bookmarks of a book as stored in the database, in reading order. */
    public static BookmarkSet loadBookmarks(String bookId) {
        BookmarkSet set = new BookmarkSet();
        set.bookId = bookId;
        // A null id gives an empty set that is not cached.
        if (bookId == null) return set;
        // Rows come back in whatever order the database gives, and prepareBookmarks sorts them
        // afterwards.
        android.database.Cursor c = BookDatabase.getDatabase().rawQuery("SELECT chapter, split, position, title, color, time, siteTag "
                + "FROM bookmarks WHERE book = ?", new String[]{bookId});
        try {
            while (c.moveToNext()) {
                BookmarkEntry e = new BookmarkEntry();
                e.bookId = bookId;
                e.chapterIndex = c.getInt(0);
                e.splitIndex = c.getInt(1);
                e.position = c.getLong(2);
                e.title = c.getString(3);
                // A NULL colour column stays null, meaning no colour, instead of becoming 0.
                e.color = c.isNull(4) ? null : c.getInt(4);
                e.time = c.getLong(5);
                e.siteTag = c.getString(6);
                set.items.add(e);
            }
        } finally {
            // The cursor is closed even when reading a row throws.
            c.close();
        }
        prepareBookmarks(set);
        // Only the current book's set is cached for getBookmarkList.
        if (bookId.equals(currentBookId)) bookmarks = set;
        return set;
    }

    /** Puts the bookmarks in reading order. */
    public static void prepareBookmarks(BookmarkSet set) {
        // Sorted by chapter, then split, then position. Collections.sort is stable, so ties keep
        // the database order.
        Collections.sort(set.items, new Comparator<BookmarkEntry>() {
            public int compare(BookmarkEntry a, BookmarkEntry b) {
                if (a.chapterIndex != b.chapterIndex) return a.chapterIndex < b.chapterIndex ? -1 : 1;
                if (a.splitIndex != b.splitIndex) return a.splitIndex < b.splitIndex ? -1 : 1;
                return a.position < b.position ? -1 : a.position > b.position ? 1 : 0;
            }
        });
    }

    public static ArrayList<BookmarkEntry> getBookmarkList() {
        // Reloads when the cache is empty or belongs to another book.
        if (bookmarks == null || currentBookId == null || !currentBookId.equals(bookmarks.bookId)) loadBookmarks(currentBookId);
        // With no current book, a new empty list comes back on each call, so changes made to it
        // are not kept.
        return bookmarks != null && currentBookId != null && currentBookId.equals(bookmarks.bookId) ? bookmarks.items : new ArrayList<BookmarkEntry>();
    }

    /** The bookmark takes the text the reader shows at it as its title. */
    public static void saveBookmarkText(BookmarkEntry entry, String text) {
        if (entry == null || text == null) return;
        // Whitespace runs become single spaces, and the title is cut to its first 100 characters.
        text = text.replaceAll("\\s+", " ").trim();
        entry.title = text.length() > 100 ? text.substring(0, 100) : text;
        BookDatabase.updateBookmarkEntry(entry);
    }

    /** The notes and highlights of the open book, in reading order. */
    public static ArrayList<BookDatabase.Bookmark> getNotes() {
        // The cache is keyed by notesBookId, so switching books reloads from the database once.
        if (notes == null || currentBookId == null || !currentBookId.equals(notesBookId)) {
            notesBookId = currentBookId;
            notes = currentBookId == null ? new ArrayList<BookDatabase.Bookmark>() : BookDatabase.getNotes(currentBookId);
        }
        return notes;
    }

    /** The marks without a note text. */
    public static ArrayList<BookDatabase.Bookmark> getHighlights() {
        ArrayList<BookDatabase.Bookmark> list = new ArrayList<BookDatabase.Bookmark>();
        for (BookDatabase.Bookmark n : getNotes()) {
            // A null or empty noteText counts as a plain highlight.
            if (n.noteText == null || n.noteText.length() == 0) list.add(n);
        }
        return list;
    }

    public static void sortAnnotations(List<BookDatabase.Bookmark> list) {
        Collections.sort(list, new Comparator<BookDatabase.Bookmark>() {
            public int compare(BookDatabase.Bookmark a, BookDatabase.Bookmark b) {
                if (a.chapterIndex != b.chapterIndex) return a.chapterIndex < b.chapterIndex ? -1 : 1;
                if (a.splitIndex != b.splitIndex) return a.splitIndex < b.splitIndex ? -1 : 1;
                return a.position < b.position ? -1 : a.position > b.position ? 1 : 0;
            }
        });
    }

    /** Stores a note of the open book and lists it. */
    public static void saveNote(BookDatabase.Bookmark note) {
        // The note gets the current book and the present time when it has neither.
        if (note.filename == null) note.filename = currentBookId;
        if (note.time == 0) note.time = System.currentTimeMillis();
        // the list is read before the note is stored, else it would hold the note twice
        ArrayList<BookDatabase.Bookmark> list = getNotes();
        BookDatabase.saveNote(note);
        if (!list.contains(note)) {
            list.add(note);
            // The list is re-sorted after each new note so that it stays in reading order.
            sortAnnotations(notes);
        }
        // Set on every save, whether the note is new or not.
        dataChanged = true;
    }

    public static void updateNote(BookDatabase.Bookmark note) {
        saveNote(note);
    }

    public static void deleteNote(BookDatabase.Bookmark note) {
        if (note == null) return;
        // Removed from the database first, then from the cached list.
        BookDatabase.deleteNote(note);
        getNotes().remove(note);
        dataChanged = true;
    }
}
