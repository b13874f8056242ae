/*
 * Holds app-wide static state and thin helpers. Other code fills the static fields. Loading the
 * class runs readSignature once, which needs the application context to exist already; otherwise
 * the signature fields stay unread and signatureFailed stays true. Most helpers hand off to
 * FileUtils2 or Android APIs, and several read night to pick colours or themes.
 */
package com.dalvorio.baseapplication;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.brirator.aaa.AppConfig;
import com.brirator.aaa.FileUtils2;
import com.xueyue.shuban.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * App-wide helper of the base, community and source parts: units, logs, text files, toasts,
 * dialogs, and the values the app reads from its online settings (store level, ad switches, the
 * latest version) and from its own signature.
 */
public class DensityUtil {
    private static final String TAG = "shuban";

    public static String channel;
    public static boolean firstTimeInstall;
    /** The base address of the online site lists and about pages. */
    public static String SELECTED_URL;
    public static String xml_files_folder;
    /** Night colours for the community and source pages. */
    public static boolean night;
    /** The book name used to test book sources. */
    public static String verifyKey = "斗罗大陆";
    public static long qqNumber;
    public static int storeLevel;
    public static int onlineAppVersion;
    public static int useOtherAd;
    public static int replaceGdtWithTT;
    public static boolean enableZk, splashDownloadAsk, splashTapBar;
    /** Book names blocked when they contain an entry of blockBookList or equal one of blockFullList. */
    public static ArrayList<String> blockBookList, blockFullList;
    /** Serial number and subject of the certificate the app is signed with; null when unread. */
    public static String signatureSerial, signatureSubject;
    /** Stays true unless the app is signed with its own certificate. */
    public static boolean signatureFailed = true;
    /** Device and app details put at the top of crash reports. */
    public static String appDetailInfo = "Android " + Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + "), "
            + Build.MANUFACTURER + " " + Build.MODEL + "\n";

    /**
     * Callback that accepts or rejects a file path.
     */
    public interface FileResultOK {
        boolean isResultOk(String file);
    }

    static {
        // Static initializers run in textual order, so appDetailInfo and signatureFailed are set
        // before this runs; moving the block above them would let their initializers overwrite
        // what readSignature writes.
        readSignature();
    }

    /**
     * Reads the version and the signing certificate once the application is there (the app sets
     * AppConfig.application before it first touches this class). Only the app's own certificate,
     * whose serial number ends in "991", clears signatureFailed.
     */
    private static void readSignature() {
        Context c = getContext();
        // Without a context nothing is read and signatureFailed stays true.
        if (c == null) return;
        try {
            PackageInfo pi = c.getPackageManager().getPackageInfo(c.getPackageName(), PackageManager.GET_SIGNATURES);
            // Prepended before the certificate is parsed, so the prefix stays even if parsing
            // fails below.
            appDetailInfo = c.getPackageName() + " " + pi.versionName + " (" + pi.versionCode + "), " + appDetailInfo;
            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(pi.signatures[0].toByteArray()));
            signatureSerial = cert.getSerialNumber().toString();
            signatureSubject = cert.getSubjectDN().getName();
            signatureFailed = !signatureSerial.endsWith("991");
        } catch (Exception e) {
            // signatureFailed is set last, so any failure leaves it true and is only logged.
            error(e);
        }
    }

    public static Context getContext() {
        return AppConfig.getAppContext();
    }

    /** Whether the online settings name a newer version than the one installed. */
    public static boolean isOldAppVersion() {
        Context c = getContext();
        try {
            // A null context or an unknown package throws and gives false, and with
            // onlineAppVersion still 0 the answer is false too.
            return onlineAppVersion > c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isNetworkConnecting() {
        Context c = getContext();
        // Gives false without a context instead of failing.
        return c != null && FileUtils2.isNetworkAvailable(c);
    }

    // ------------------------------------------------------------------ logs and checks

    public static void log(String s) {
        // String.valueOf logs a null message as the text null.
        Log.i(TAG, String.valueOf(s));
    }

    public static void error(Throwable e) {
        // Passing e also puts its stack trace in the log.
        Log.e(TAG, errorMsg(e), e);
    }

    public static String errorMsg(Throwable e) {
        if (e == null) return "";
        // Exceptions without a message show their class name through toString.
        return e.getMessage() == null ? e.toString() : e.getMessage();
    }

    public static boolean isNull(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNull(List<?> list) {
        return list == null || list.size() == 0;
    }

    /**
     * The overload is chosen by the static type, so a String held in an Object variable gets only
     * the null check, not the length check.
     */
    public static boolean isNull(Object o) {
        return o == null;
    }

    public static boolean isFile(String path) {
        return FileUtils2.isFile(path);
    }

    public static boolean isFolder(String path) {
        return FileUtils2.isFolder(path);
    }

    public static boolean isHttp(String s) {
        // Case-sensitive, so an upper-case scheme is not matched.
        return s != null && (s.startsWith("http://") || s.startsWith("https://"));
    }

    public static boolean bookInBlockList(String name) {
        if (isNull(name)) return false;
        // Whole-name matches are tried first, then substrings, case-sensitively: an entry war
        // blocks Cold war but not Cold War.
        if (blockFullList != null && blockFullList.contains(name)) return true;
        if (blockBookList != null)
            for (String s : blockBookList)
                if (s.length() > 0 && name.contains(s)) return true;
        return false;
    }

    /** Covers of books that have none on that site are its placeholder images. */
    public static boolean isYousuuEmptyPic(String url) {
        // matches needs the whole url, hence .* on both sides, and (?i) ignores case; the url must
        // also hold the site name in lower case.
        return url != null && url.contains("yousuu") && url.matches("(?i).*(default|nopic|nocover|empty).*");
    }

    /** The start of a long text, for logs. */
    public static String getShortText(String s) {
        if (s == null) return "";
        // Example: a 40-char text gives its first 30 chars plus ..., 33 in all; texts of 30 chars
        // or fewer come back unchanged.
        return s.length() > 30 ? s.substring(0, 30) + "..." : s;
    }

    /** text with key marked in the highlight colour. */
    public static CharSequence highlight(String text, String key) {
        return FileUtils2.highlightText(text, key, null);
    }

    // ------------------------------------------------------------------ units and time

    private static float density() {
        // Uses the system resources, so it gives the device's density regardless of the app's own
        // configuration.
        return Resources.getSystem().getDisplayMetrics().density;
    }

    public static int d(float dp) {
        // Adding 0.5 before the cast rounds positive values: 10dp at density 2.75 is 27.5, which
        // rounds to 28.
        return (int) (dp * density() + 0.5f);
    }

    public static float df(int dp) {
        // Unrounded pixels.
        return dp * density();
    }

    public static int dp(float dp) {
        // dp, dip2px, dp2px and dpToPx all return exactly what d returns.
        return d(dp);
    }

    public static int dip2px(float dp) {
        return d(dp);
    }

    public static int dp2px(float dp) {
        return d(dp);
    }

    public static int dpToPx(float dp) {
        return d(dp);
    }

    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static long minute(long n) {
        // Long arithmetic, so large n doesn't overflow int: minute(2) is 120000.
        return n * 60 * 1000;
    }

    public static long day(long n) {
        return FileUtils2.daysToMillis(n);
    }

    public static int myRandom(int n) {
        return FileUtils2.random(n);
    }

    public static String dateTimeToStr(long time) {
        return FileUtils2.formatTime(time);
    }

    /** Monday to Friday, 9:00 to 18:00. */
    public static boolean isWorkTime() {
        Calendar c = Calendar.getInstance();
        int day = c.get(Calendar.DAY_OF_WEEK), hour = c.get(Calendar.HOUR_OF_DAY);
        // Uses the default time zone; 17:59 counts and 18:00 doesn't.
        return day != Calendar.SATURDAY && day != Calendar.SUNDAY && hour >= 9 && hour < 18;
    }

    // ------------------------------------------------------------------ files and web text

    /** The file's text, or null when it is missing. */
    public static String getFileText(String path) {
        return FileUtils2.readText(path);
    }

    public static boolean saveFileText(String path, String text) {
        return FileUtils2.writeText(path, text);
    }

    public static boolean appendFileText(String path, String text) {
        return FileUtils2.appendText(path, text);
    }

    public static boolean deleteFile(String path) {
        return FileUtils2.deleteFile(path);
    }

    public static long getFileSize(String path) {
        return FileUtils2.getFileSize(path);
    }

    public static ArrayList<String> text2StringList(String text) {
        return FileUtils2.splitLines(text);
    }

    public static String stringList2Text(ArrayList<String> list) {
        return FileUtils2.listToText(list);
    }

    /** The page's text, or null when it can't be loaded; call it off the main thread. */
    public static String getUrlText(String url) {
        return FileUtils2.downloadText(url);
    }

    /** The file where crash reports are appended, beside the preference files. */
    public static String errorSaveFile() {
        String folder = xml_files_folder;
        // Falls back to the app's shared_prefs folder under its data dir when xml_files_folder
        // isn't set.
        if (folder == null && getContext() != null) folder = getContext().getApplicationInfo().dataDir + "/shared_prefs";
        return folder + "/errors.txt";
    }

    /** The about text of the book sources page kept from the last download, or a short default. */
    public static String getSourcesAboutText(boolean workTime) {
        // workTime picks the second of the two saved pages.
        String s = getFileText(xml_files_folder + "/" + (workTime ? "about_third_source2.htm" : "about_third_source.htm"));
        return isNull(s) ? "书伴支持第三方网页书源的浏览阅读。" : s;
    }

    // ------------------------------------------------------------------ views, dialogs and intents

    public static AlertDialog.Builder alertDialog(Context context) {
        // The theme follows the night flag at the time of the call.
        return new AlertDialog.Builder(context, night ? R.style.AlertDialogStyleNight : R.style.AlertDialogStyleDay);
    }

    public static void showToastText(Context context, String text, int duration, int gravity) {
        FileUtils2.showToastAt(context, text, duration, gravity);
    }

    public static void showToastText(Context context, String text, int duration) {
        FileUtils2.showToast(context, text, duration);
    }

    public static void showToastText(Context context, String text) {
        FileUtils2.showToast(context, text);
    }

    public static PopupMenu popupMenu(Context context, View anchor) {
        return new PopupMenu(context, anchor);
    }

    /** Text of the view (or of every TextView inside it) in night colours. */
    public static void forceTextViewNightColor(View v) {
        // Walks the view tree depth-first; buttons and edit fields change too, since they extend
        // TextView.
        if (v instanceof TextView) {
            ((TextView) v).setTextColor(0xFFDDDDDD);
            ((TextView) v).setHintTextColor(0xFF888888);
        } else if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                forceTextViewNightColor(((ViewGroup) v).getChildAt(i));
    }

    /** The app's base colour, for tags and labels. */
    public static int getBaseColor() {
        return getContext().getResources().getColor(R.color.base_color);
    }

    /** The theme's pressed-state background, for clickable labels. */
    public static int getSelectedRes(Context context) {
        TypedValue tv = new TypedValue();
        // With resolveRefs true, attribute references are followed to the final resource;
        // resourceId is 0 if the attribute isn't a resource.
        context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, tv, true);
        return tv.resourceId;
    }

    /** Slides the panel in (show) or out, then leaves it visible or gone. */
    public static void animateInfoPanel(Context context, final View panel, final boolean show) {
        // Cancelling stops a running slide out, whose end action would otherwise hide the panel
        // after it is shown again.
        panel.animate().cancel();
        if (show) {
            panel.setVisibility(View.VISIBLE);
            panel.setAlpha(0f);
            // Starts a quarter of the height above its place, so height 200 starts 50 px up; an
            // unmeasured panel with height 0 only fades.
            panel.setTranslationY(-panel.getHeight() / 4f);
            // With null, this slide in carries no end action.
            panel.animate().alpha(1f).translationY(0).setDuration(200).withEndAction(null);
        } else {
            panel.animate().alpha(0f).translationY(-panel.getHeight() / 4f).setDuration(200).withEndAction(new Runnable() {
                public void run() {
                    // Resetting alpha and offset means a later plain setVisibility(VISIBLE) shows
                    // the panel in place.
                    panel.setVisibility(View.GONE);
                    panel.setAlpha(1f);
                    panel.setTranslationY(0);
                }
            });
        }
    }

    /** Lets file:// uris go to other apps (sharing backups, logs and pictures). */
    public static void disableUriExpose() {
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
    }

    public static void sendFile(Context context, String file) {
        disableUriExpose();
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("*/*");
        i.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(file)));
        i.putExtra(Intent.EXTRA_SUBJECT, FileUtils2.getFileName(file));
        // Starting an activity from a non-activity context needs NEW_TASK, or Android throws.
        if (!(context instanceof Activity)) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(Intent.createChooser(i, FileUtils2.getFileName(file)));
        } catch (Exception e) {
            // A missing handler or other failure is only logged.
            error(e);
        }
    }

    /** The app's page in the app store, or on the web when no store app is there. */
    public static void openMarketPage(Context context) {
        String pkg = context.getPackageName();
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg));
            if (!(context instanceof Activity)) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        } catch (Exception e) {
            // Reached when no app handles market uris, which throws ActivityNotFoundException.
            FileUtils2.openUrl(context, "https://play.google.com/store/apps/details?id=" + pkg);
        }
    }

    /** Maker, brand, model and build of the device, in lower case. */
    public static String getROMInfo() {
        // The four fields are joined with a vertical bar between them.
        return (Build.MANUFACTURER + "|" + Build.BRAND + "|" + Build.MODEL + "|" + Build.DISPLAY).toLowerCase();
    }
}
