/*
 * Reads its arguments from start.args, starts BookSite and ApiServer, and points four shuban.*
 * properties at them. Data kept from earlier runs is copied into the sandbox before the app is
 * created. Device then drives the screens: it opens the launch intent, lets the app settle,
 * optionally accepts the intro and opens later links, then prints and screenshots the top screen.
 * Device keeps its own activity stack of Robolectric ActivityControllers. Each pass feeds it the
 * activities the app started or finished, in the lifecycle order a device uses. FreshProcess gives
 * the test a sandbox no earlier run has used.
 */
package com.xueyue.shuban;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import com.github.paolorotolo.appintro.AppIntroBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Map;
import java.util.stream.Stream;

import apiserver.ApiServer;
import website.BookSite;

/**
 * The start command (start.sh): runs the app as a device does, from the manifest's launcher or with a file or
 * link to open as a file manager or browser hands it on, follows the screens it starts, and prints the text of
 * the screen the user is left on and writes a PNG of it. Arguments, in the system property start.args:
 * <pre>
 *   view=PATH|URL      open this book file or link (ACTION_VIEW); given after accept, it is handed on once the
 *                      app is past the intro, in the same process
 *   extra=KEY=VALUE    a string extra of the starting intent (repeatable)
 *   accept             agree to the privacy tip and finish the intro, on to the main screen
 *   keep[=DIR]         keep the app's data between runs (default target/start-data)
 *   png=FILE           the screenshot (default target/start.png)
 * </pre>
 * The stand-in book site and API server run on free ports of this machine and the settings point the app at
 * them. Each run is a fresh process of the app (a sandbox of its own).
 */
@RunWith(AppStart.FreshProcess.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        String view = null, png = "target/start.png";
        File keep = null;
        boolean accept = false;
        List<String[]> extras = new ArrayList<>();
        List<String> later = new ArrayList<>();
        // With an empty property, split yields one empty string, which the last branch ignores.
        for (String arg : System.getProperty("start.args", "").trim().split("\\s+")) {
            // The value is everything after the first '='. "extra=a=b" gives "a=b", which the
            // split with limit 2 turns into key "a" and value "b". Bare words such as accept get
            // null.
            String value = arg.contains("=") ? arg.substring(arg.indexOf('=') + 1) : null;
            // Order matters: a view given before accept is the launch intent, where the last such
            // argument wins. Each view given after accept is opened later, in order.
            if (arg.startsWith("view=") && accept) later.add(value);
            else if (arg.startsWith("view=")) view = value;
            else if (arg.startsWith("extra=") && value.contains("=")) extras.add(value.split("=", 2));
            else if (arg.equals("accept")) accept = true;
            else if (arg.equals("keep") || arg.startsWith("keep=")) keep = new File(value == null ? "target/start-data" : value);
            else if (arg.startsWith("png=")) png = value;
            else if (!arg.isEmpty()) throw new IllegalArgumentException("start: unknown argument " + arg);
        }

        BookSite site = new BookSite(0);
        site.start();
        ApiServer api = new ApiServer(0, null);
        api.start();
        String siteUrl = "http://127.0.0.1:" + site.getListeningPort();
        // the settings are put back when the run ends (its servers stop), for the tests that run after it
        String[] settings = {"shuban.freebook.url", "shuban.booksite.url", "shuban.imagesearch.url", "shuban.api.host"};
        // The clone is a snapshot, so the finally block can put back exactly the four keys changed
        // here.
        Properties before = (Properties) System.getProperties().clone();
        System.setProperty("shuban.freebook.url", siteUrl);
        System.setProperty("shuban.booksite.url", siteUrl);
        System.setProperty("shuban.imagesearch.url", siteUrl + "/images?q=");
        System.setProperty("shuban.api.host", "http://127.0.0.1:" + api.getListeningPort());
        try {
            // With lazy application loading, the app is created only at getApplication below. Kept
            // data copied into its data folder and external storage is therefore in place before
            // the app starts.
            File data = RuntimeEnvironment.getTempDirectory().createIfNotExists(R.class.getPackage().getName() + "-dataDir").toFile();
            File sdcard = Environment.getExternalStorageDirectory();
            if (keep != null) {
                copy(new File(keep, "data"), data);
                copy(new File(keep, "sdcard"), sdcard);
            }
            Device device = new Device(RuntimeEnvironment.getApplication());
            // Request code -1 marks a screen not started for a result, so when it finishes, no
            // result is delivered below it.
            device.open(device.launchIntent(view, extras), -1);
            device.settle();
            if (accept) device.accept();
            for (String v : later) {
                device.open(device.launchIntent(v, extras), -1);
                device.settle();
            }
            device.print(System.out);
            device.screenshot(new File(png));
            System.out.println("screenshot: " + new File(png).getAbsolutePath());
            if (keep != null) {
                // The app is left first so it saves its state and finishes queued preference
                // writes before its folders are copied back.
                device.leave();
                copy(data, new File(keep, "data"));
                copy(sdcard, new File(keep, "sdcard"));
            }
        } finally {
            site.stop();
            api.stop();
            // A key that was unset before is cleared again, and any other key gets its earlier
            // value back.
            for (String setting : settings)
                if (before.getProperty(setting) == null) System.clearProperty(setting);
                else System.setProperty(setting, before.getProperty(setting));
        }
    }

    /** Runs each test in a sandbox of its own: a fresh process of the app, with nothing left from an earlier run. */
    public static class FreshProcess extends RobolectricTestRunner {
        /**
         * Counter shared by all runner instances, so every new config adds a package name,
         * "process1", "process2" and so on, that no earlier config has.
         */
        private static int processes;
        private final Map<FrameworkMethod, InstrumentationConfiguration> configs = new HashMap<>();

        public FreshProcess(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            // The map returns the same config for repeat calls on one method, so the method keeps
            // a single sandbox.
            InstrumentationConfiguration c = configs.get(method);
            if (c == null) {
                c = new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                        .addInstrumentedPackage("process" + ++processes).build();
                configs.put(method, c);
            }
            return c;
        }
    }

    /** The activities the app has started, as the system keeps them: the top one is the screen shown. */
    static class Device {
        final Application app;
        /**
         * Head of the deque is the top screen: open pushes and peek reads it.
         */
        final Deque<Screen> stack = new ArrayDeque<>();
        /**
         * Simple class names in start order, printed at the end and counted to catch screens that
         * start each other without end.
         */
        final List<String> started = new ArrayList<>();
        /**
         * Handler in place before the app runs, so run() can tell when the app has installed a
         * handler of its own.
         */
        final Thread.UncaughtExceptionHandler systemHandler = Thread.getDefaultUncaughtExceptionHandler();

        static class Screen {
            /**
             * A screen starts in CREATED, because the int field defaults to 0, and only moves
             * forward through these states.
             */
            static final int CREATED = 0, RESUMED = 1, PAUSED = 2, STOPPED = 3;
            ActivityController<? extends Activity> controller;
            int requestCode, state;

            Activity activity() {
                return controller.get();
            }
        }

        Device(Application app) {
            this.app = app;
        }

        /** The intent of the launcher's icon, or of a file manager or browser opening a file or link. */
        Intent launchIntent(String view, List<String[]> extras) {
            Intent intent;
            if (view == null) {
                intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            } else if (view.contains("://")) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(view));
            } else {
                File f = new File(view).getAbsoluteFile();
                String ext = MimeTypeMap.getFileExtensionFromUrl(f.getName());
                String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
                // The MIME type comes from the file's extension, or application/octet-stream when
                // the extension is unknown.
                intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(f), type != null ? type : "application/octet-stream");
            }
            for (String[] e : extras) intent.putExtra(e[0], e[1]);
            // Setting the package limits resolution to the app's own activities, so a view no
            // activity of the app takes fails at the next check.
            intent.setPackage(app.getPackageName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
            if (ri == null) throw new IllegalStateException("start: no activity of the app takes " + intent);
            // The explicit class name is what open() loads by reflection.
            return intent.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
        }

        Activity top() {
            return stack.isEmpty() ? null : stack.peek().activity();
        }

        /** As the main thread does: an uncaught exception goes to the app's handler once it has set one. */
        void run(Runnable r) {
            try {
                r.run();
            } catch (RuntimeException | Error e) {
                Thread.UncaughtExceptionHandler h = Thread.getDefaultUncaughtExceptionHandler();
                // With no app handler, or only the original one, the error is rethrown so the run
                // fails and shows it.
                if (h == null || h == systemHandler) throw e;
                h.uncaughtException(Thread.currentThread(), e);
            }
        }

        void open(Intent intent, int requestCode) throws ClassNotFoundException {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            started.add(cls.getSimpleName());
            Screen prev = stack.peek();
            // The order is pause the old screen, create and resume the new one, then stop the old
            // one.
            if (prev != null) pause(prev);
            Screen s = new Screen();
            s.controller = Robolectric.buildActivity(cls, intent);
            s.requestCode = requestCode;
            stack.push(s);
            run(() -> s.controller.create());
            // A screen that finishes during onCreate is not resumed. settle() later removes it
            // from the stack.
            if (!s.activity().isFinishing()) resume(s);
            if (prev != null) stop(prev);
        }

        void resume(Screen s) {
            // A stopped screen is restarted and then resumed by the else branch below, because its
            // state is neither CREATED nor RESUMED.
            if (s.state == Screen.STOPPED) run(() -> s.controller.restart());
            if (s.state == Screen.CREATED) run(() -> s.controller.start().postCreate(null).resume().visible());
            else if (s.state != Screen.RESUMED) run(() -> s.controller.resume());
            run(() -> s.controller.windowFocusChanged(true));
            s.state = Screen.RESUMED;
        }

        void pause(Screen s) {
            if (s.state == Screen.RESUMED) run(() -> s.controller.pause());
            // Only a resumed screen changes state, so pausing a paused or stopped screen does
            // nothing.
            if (s.state == Screen.RESUMED) s.state = Screen.PAUSED;
        }

        void stop(Screen s) {
            pause(s);
            if (s.state == Screen.PAUSED) run(() -> s.controller.stop());
            if (s.state == Screen.PAUSED) s.state = Screen.STOPPED;
        }

        void destroy(Screen s) {
            // Destroying goes through pause and stop first, so the app sees the full lifecycle
            // even for a screen that is still resumed.
            stop(s);
            run(() -> s.controller.destroy());
        }

        /** Lets the app run until no screen starts or finishes for a few seconds of its time. */
        void settle() throws Exception {
            // Each pass advances the app's clock by 500 ms. Eight passes in a row with no start or
            // finish, 4 s of app time, end the loop, and any change resets the count.
            for (int quiet = 0; quiet < 8; ) {
                run(() -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)));
                Thread.sleep(20); // the app's own threads
                quiet++;
                ShadowActivity.IntentForResult next = stack.isEmpty() ? null : shadowOf(top()).getNextStartedActivityForResult();
                if (next != null) {
                    quiet = 0;
                    // More than 40 started screens is taken as a loop, and the run stops with the
                    // chain printed.
                    if (started.size() > 40) throw new IllegalStateException("start: the screens loop: " + String.join(" > ", started));
                    Intent i = next.intent;
                    // Implicit intents are resolved against the app. An intent no activity takes,
                    // or one for another package, is only printed.
                    if (i.getComponent() == null) {
                        ResolveInfo ri = app.getPackageManager().resolveActivity(i, 0);
                        if (ri != null) i.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
                    }
                    if (i.getComponent() != null && i.getComponent().getPackageName().equals(app.getPackageName())) open(i, next.requestCode);
                    else System.out.println("(outside the app: " + i + ")");
                    // One start is handled per pass, so the looper runs again before the next
                    // start or finish is looked at.
                    continue;
                }
                // Iteration goes from the top down, and the first finishing or destroyed screen
                // found is removed.
                for (Iterator<Screen> it = stack.iterator(); it.hasNext(); ) {
                    Screen s = it.next();
                    if (!s.activity().isFinishing() && !s.activity().isDestroyed()) continue;
                    quiet = 0;
                    boolean wasTop = s == stack.peek();
                    it.remove();
                    pause(s);
                    Screen below = stack.peek();
                    if (wasTop && below != null) {
                        // As on a device, the screen below gets onActivityResult before its
                        // onResume, and only if the finished screen was started for a result.
                        if (s.requestCode >= 0) {
                            ShadowActivity result = shadowOf(s.activity());
                            run(() -> shadowOf(below.activity()).callOnActivityResult(s.requestCode, result.getResultCode(), result.getResultIntent()));
                        }
                        resume(below);
                    }
                    destroy(s);
                    // Only one screen is taken down per pass. The next pass idles the looper again
                    // before looking at the stack.
                    break;
                }
            }
        }

        /** Agrees to the privacy tip and goes through the intro to its done button. */
        void accept() throws Exception {
            View ok = null;
            // The first still-showing dialog that has a view with id ok is taken as the privacy
            // tip.
            for (Dialog d : dialogs()) if (ok == null) ok = d.getWindow().getDecorView().findViewById(R.id.ok);
            if (ok == null) {
                System.out.println("(no privacy tip to accept)");
                return;
            }
            View agree = ok;
            run(agree::performClick);
            settle();
            // Up to 10 intro pages are stepped through: done when it is shown, otherwise next,
            // settling after each click.
            for (int i = 0; i < 10 && top() instanceof AppIntroBase; i++) {
                View done = top().findViewById(R.id.done);
                View button = done != null && done.isShown() ? done : top().findViewById(R.id.next);
                run(button::performClick);
                settle();
            }
        }

        /** Leaves the app as the home key does, so that it saves its state. */
        void leave() throws Exception {
            if (!stack.isEmpty()) stop(stack.peek());
            // Waits for pending SharedPreferences apply() writes, so they are on disk before the
            // data folder is copied.
            android.app.QueuedWork.waitToFinish();
        }

        List<Dialog> dialogs() {
            List<Dialog> shown = new ArrayList<>();
            // ShadowDialog lists every dialog ever shown, so only the ones still showing are kept.
            for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) shown.add(d);
            return shown;
        }

        void print(java.io.PrintStream out) {
            Activity top = top();
            out.println("== screens started: " + String.join(" > ", started));
            out.println("== screen: " + (top == null ? "(none)" : top.getClass().getName()));
            if (top != null) texts(top.getWindow().getDecorView(), out);
            for (Dialog d : dialogs()) {
                out.println("== dialog:");
                texts(d.getWindow().getDecorView(), out);
            }
        }

        static void texts(View v, java.io.PrintStream out) {
            if (!v.isShown()) return;
            // getGlobalVisibleRect is false for a view with no part on screen, so only text a user
            // could see is printed. Multi-line text is indented on every line.
            if (v instanceof TextView && v.getGlobalVisibleRect(new Rect())) {
                String t = ((TextView) v).getText().toString().trim();
                if (!t.isEmpty()) out.println("  " + t.replace("\n", "\n  "));
            }
            if (v instanceof ViewGroup)
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        }

        /** The screen as drawn, with its dialogs over it. */
        void screenshot(File png) throws IOException {
            if (top() == null) return;
            View decor = top().getWindow().getDecorView();
            // Each side is at least 1 pixel, because Bitmap.createBitmap rejects a zero size.
            Bitmap bmp = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);
            decor.draw(canvas); // a first frame starts the pictures' fade-in, which the frame a second later shows done
            run(() -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)));
            // The first frame is painted over in white before the finished frame is drawn.
            canvas.drawColor(Color.WHITE);
            decor.draw(canvas);
            for (Dialog d : dialogs()) {
                View dv = d.getWindow().getDecorView();
                // Each dialog dims everything under it with half-transparent black and is drawn
                // centred. For a 720-wide bitmap and a 600-wide dialog, the x offset is 60.
                canvas.drawColor(0x80000000);
                canvas.save();
                canvas.translate((bmp.getWidth() - dv.getWidth()) / 2f, (bmp.getHeight() - dv.getHeight()) / 2f);
                dv.draw(canvas);
                canvas.restore();
            }
            if (png.getParentFile() != null) png.getParentFile().mkdirs();
            try (OutputStream os = new FileOutputStream(png)) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
            }
        }
    }

    /** Replaces the folder to with a copy of from (nothing when from does not exist). */
    static void copy(File from, File to) throws IOException {
        // When from is not a folder, to is left as it is, so a first run with keep starts from an
        // empty sandbox.
        if (!from.isDirectory()) return;
        if (to.exists()) try (Stream<Path> old = Files.walk(to.toPath())) {
            // Reverse order puts every path after its children, so files and subfolders are
            // deleted before the folders holding them, including to itself.
            old.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
        try (Stream<Path> files = Files.walk(from.toPath())) {
            for (Path p : (Iterable<Path>) files::iterator) {
                // Each path is placed at the same relative position under to. Files.walk visits a
                // folder before its contents, so the folders exist before their files are copied.
                Path dest = to.toPath().resolve(from.toPath().relativize(p));
                if (Files.isDirectory(p)) Files.createDirectories(dest);
                else Files.copy(p, dest, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
