/*
 * Catches uncaught exceptions once init installs its handler as the process default. It turns each
 * exception into a text report, logs it, appends it to an error file and then shows a crash dialog
 * from a new Looper thread. The dialog is hosted by the last activity given to setCurActivity.
 * CrashActivity, started in a new task, hosts it instead when that activity is gone or on API 29+
 * Huawei ROMs. Both paths offer reportEmail, which falls back to reportQQ's copyable text dialog
 * when the send intent cannot be started.
 */
package com.dalvorio.baseapplication;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Looper;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

public class CrashHandler2 {
    private static CrashHandler2 INSTANCE = new CrashHandler2();
    private Activity activity;

    public static CrashHandler2 getInstance() {
        return INSTANCE;
    }

    /**
     * Falls back to the DensityUtil context when no activity was set or the last one is finishing,
     * so dialogs and intents still get a context.
     */
    private Context getContext() {
        if (activity == null || activity.isFinishing()) return DensityUtil.getContext();
        return activity;
    }

    Thread.UncaughtExceptionHandler uncaughtHandler = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread t, Throwable e) {
            doUncaughtException(t, e);
        }

    };

    /**
     * The installed version name is appended to the subject with no separator; if that lookup
     * fails, it is logged and the plain title is kept. If the send intent cannot be started, the
     * report goes to reportQQ instead. The restart flag exits the process only after a successful
     * start.
     */
    public static void reportEmail(Context act, String title, String content, final boolean restart) {
        try {
            PackageInfo pi = act.getPackageManager().getPackageInfo(act.getPackageName(), 0);
            title += pi.versionName;
            DensityUtil.log(content);
        } catch (Throwable e) {
            DensityUtil.error(e);
        }

        try {
            Intent i = new Intent(Intent.ACTION_SEND);
            String[] tos = {"crash-report@mail.example"};
            i.setType("plain/text");
            i.putExtra(Intent.EXTRA_EMAIL, tos);
            i.putExtra(Intent.EXTRA_SUBJECT, title);
            i.putExtra(Intent.EXTRA_TEXT, content);
            act.startActivity(i);
            if (restart) System.exit(0);

        } catch (Throwable e) {
            DensityUtil.error(e);
            reportQQ(act, content);
        }
    }

    public static void reportQQ(final Context act, String content) {
        try {
            FrameLayout relativeLayout = new FrameLayout(act);
            EditText et = new EditText(act);
            et.setTextSize(12);
            et.setText(content);
            int padding = DensityUtil.dpToPx(26.0F);
            int tv_padding = DensityUtil.dpToPx(20.0F);
            relativeLayout.setPadding(padding, tv_padding, padding, tv_padding);
            // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height. An EditText is used so the
            // user can long-press to select and copy the report.
            relativeLayout.addView(et, -1, -2);

            AlertDialog.Builder builder = new AlertDialog.Builder(act);
            builder.setTitle("客服Q群" + DensityUtil.qqNumber + ",请长按拷贝以下内容发给我们").setCancelable(false).setView(relativeLayout)
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Finishes the host only when it is an Activity, which closes
                            // CrashActivity after the user has copied the text.
                            if (act instanceof Activity) ((Activity) act).finish();
                        }
                    }).show();

        } catch (Throwable e) {
        }
    }

    private void restartApp() {
        System.exit(0);
    }

    public void setCurActivity(Activity act) {
        this.activity = act;
    }

    /**
     * Builds the same style of dialog as CrashActivity but on getContext, for when a live activity
     * exists. Any failure, including one from show, is logged rather than thrown out of the crash
     * path.
     */
    private void showErrDlg(String tip, final String err) {
        try {
            TextView tv = new TextView(getContext());
            tv.setMovementMethod(LinkMovementMethod.getInstance());
            int padding = DensityUtil.dpToPx(26.0F);
            int tv_padding = DensityUtil.dpToPx(20.0F);
            tv.setPadding(padding, tv_padding, padding, tv_padding);
            tv.setText(Html.fromHtml(tip));

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle("书伴发生错误").setCancelable(false).setView(tv)
                    .setPositiveButton("提交", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            reportEmail(getContext(), "#错误反馈#", err, false);
                        }
                    });
            if (DensityUtil.isOldAppVersion()) {
                builder.setNeutralButton("查看新版本", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DensityUtil.openMarketPage(getContext());
                    }
                });
            } else {
                // Current versions get a copy-to-clipboard button in the single neutral slot in
                // place of the market link.
                builder.setNeutralButton("拷贝错误日志", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                            clipboard.setText(err);
                            DensityUtil.showToastText(getContext(), "已复制到粘贴板", 0);
                        } catch (Throwable e) {
                            DensityUtil.error(e);
                        }
                    }
                });
            }

            builder.show();

        } catch (Throwable e) {
            DensityUtil.error(e);
        }
    }

    public void doUncaughtException(Thread thread, Throwable ex) {
        DensityUtil.log("******uncaughtException*******");
        final StringBuilder report = new StringBuilder();
        try {
            report.append("-----------");
            // Example: an IllegalStateException with message "boom" gives "boom |
            // java.lang.IllegalStateException: boom"; with no message, only the toString form is
            // used.
            String msg = ex.getMessage();
            if (msg == null) msg = ex.toString();
            else msg += " | " + ex.toString();
            if (msg.length() > 0) report.append("\n" + msg + "\n-----------");
            for (StackTraceElement stack : ex.getStackTrace()) {
                report.append("\n" + stack.toString());
            }
            String crashErr = report.toString();
            //RxJava 未处理的错误只记录日志, 不弹出错误对话框
            if (crashErr.contains("Exception thrown on Scheduler.Worker thread. Add `onError` handling") || crashErr.contains(".reactivex.exceptions.UndeliverableException")
                    || crashErr.contains("missing onError handler in the subscribe()")) {
                DensityUtil.log("*************RxJava********CRASH*********");
                DensityUtil.log(report.toString());
                // Returning here also skips the error-file append below.
                return;
            }

            DensityUtil.log("###CRASH ERROR###:\n" + report.toString());
            // Once the error file exceeds 100,000 bytes it is deleted before appending, so it
            // starts over rather than growing without bound.
            if (DensityUtil.getFileSize(DensityUtil.errorSaveFile()) > 100 * 1000)
                DensityUtil.deleteFile(DensityUtil.errorSaveFile()); //100K
            DensityUtil.appendFileText(DensityUtil.errorSaveFile(), "\n\n======CRASH======"
                    + DensityUtil.dateTimeToStr(System.currentTimeMillis()) + Build.ID
                    + "|" + Build.VERSION.RELEASE + "\n" + report.toString());
        } catch (Throwable e) {
            DensityUtil.error(e);
        }

        String tip = "请描述如何操作可以重现这个问题:" + "\n\n-----------\n";
        // Insertions at index 0 run in reverse order, so the final text reads: tip, app details,
        // the signature serial when a subject is set, then the report.
        if (DensityUtil.signatureSubject != null)
            report.insert(0, DensityUtil.signatureSerial + "\n");
        report.insert(0, DensityUtil.appDetailInfo);
        report.insert(0, tip);

        tip = "请点击提交按键, 选择邮件方式发送错误日志给我们检查; 或者用QQ联系我们("
                + DensityUtil.qqNumber + "), 告知错误是如何发生的, 谢谢您的支持!";
        tip += DensityUtil.isOldAppVersion() ? "<br><br>(提示: 应用市场有书伴的新版本, 可能已经修复该错误, 建议先升级到新版)" : "";
        final String wdView = report.toString();
        final String html = tip;

        // A fresh thread is used because the crashing thread cannot be relied on to keep running a
        // loop. Looper.prepare lets it create dialogs, toasts and handlers, and Looper.loop blocks
        // to keep serving the dialog's events.
        Thread thread_select = new Thread() {
            public void run() {
                Looper.prepare();//解决Cant create handler inside thread that has not called Looper.prepare()问题
                DensityUtil.log("******uncaughtException*******(2)" + DensityUtil.getROMInfo());
                // CrashActivity in a new task is used when no activity can host the dialog, or on
                // API 29 and later when the ROM info contains "huawei". Otherwise showErrDlg
                // attaches to the current activity.
                boolean crashActiviy = activity == null || activity.isFinishing();
                boolean huaweiCrash = Build.VERSION.SDK_INT >= 29 && DensityUtil.getROMInfo().contains("huawei");
                if (huaweiCrash || crashActiviy) {
                    Intent intent = new Intent(DensityUtil.getContext(), CrashActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("tip", html);
                    intent.putExtra("err", wdView);
                    getContext().startActivity(intent);
                } else showErrDlg(html, wdView);
                Looper.loop();
            }
        };
        thread_select.start();
    }

    public void init() {
        // Replaces the process-wide default handler without keeping the previous one, so the
        // system's own crash handling does not run for uncaught exceptions.
        Thread.setDefaultUncaughtExceptionHandler(uncaughtHandler);
    }

}
