/*
 * Fetches a URL with HttpURLConnection on a background thread, buffers the whole body in memory,
 * and picks a text encoding before giving the Result to the callback on the main thread. The
 * static downloadingUrls list registers each running URL. stopAllTasks clears it, and cancelable
 * tasks poll shouldCancel, return null and so end in onCancel. The charset comes from the
 * Content-Type header, else from the first meta tag naming one, else gbk when
 * AppConfig.fallbackToGbk is set. Failures end up in result.err and reach onError.
 */
package com.dalvorio.WB;

import android.os.AsyncTask;
import android.os.SystemClock;

import com.dalvorio.components.CssStyle;
import com.brirator.aaa.AppConfig;
import com.brirator.aaa.FileUtils2;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DownloadTaskAsync extends AsyncTask<String, Integer, DownloadTask.Result> {
    boolean cancelable;
    boolean bytesOnly;
    long delayed;
    /**
     * Guarded by synchronizing on the list itself. It may hold the same URL twice, and removal
     * drops one occurrence, so a second task for that URL stays registered.
     */
    public static ArrayList<String> downloadingUrls = new ArrayList<String>();
    DownloadTask.Result result;

    /**
     * Leaves cancelable and bytesOnly false and the delay at 0.
     */
    public DownloadTaskAsync(DownloadTask.Callback callback) {
        this.result = new DownloadTask.Result();
        this.result.callback = callback;
    }

    /**
     * The result must carry a callback, since onPostExecute and onProgressUpdate call it without a
     * null check.
     */
    public DownloadTaskAsync(DownloadTask.Result result, boolean cancelable, boolean bytesOnly, long delay){
        this.cancelable = cancelable;
        this.bytesOnly = bytesOnly;
        this.delayed = delay;
        this.result = result;
    }

    /**
     * The connect timeout is 5000 ms. Headers are set before setPostData because writing the body
     * opens the output stream.
     */
    private HttpURLConnection createConnection(String url, String post, String userAgent) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        if (AppConfig.disableHttpCache) conn.setUseCaches(false);
        conn.setRequestProperty("User-Agent", userAgent);
        conn.setConnectTimeout(5000);
        FileUtils2.prepareConnection(conn);
        setPostData(conn, post);
        return conn;
    }

    /**
     * Write failures are reported, not thrown, so the request goes on without a complete body.
     */
    private void setPostData(HttpURLConnection conn, String post) {
        if (post != null) {
            try {
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                OutputStream outStream = conn.getOutputStream();
                outStream.write(post.getBytes());
                outStream.flush();
                outStream.close();
            } catch (Exception e) {
                AppConfig.reportError(e, false);
            }
        }
    }

    /**
     * True only for cancelable tasks whose URL is gone from the list, which happens after
     * stopAllTasks; non-cancelable tasks always run to the end.
     */
    private boolean shouldCancel() {
        synchronized (downloadingUrls) {
            if (cancelable && !downloadingUrls.contains(result.url)) {
                AppConfig.log("*cancelable: " + result.url + ", downloadingUrls.size: " + downloadingUrls.size());
                return true;
            }
            return false;
        }
    }

    public static void stopAllTasks(String from) {
        AppConfig.log("-----------downloadingUrls.clear---------"+from);
        synchronized (downloadingUrls) {
            downloadingUrls.clear();
        }
    }

    @Override
    protected DownloadTask.Result doInBackground(String... params) {
        HttpURLConnection connection;
        // The delay is slept on the background thread, before the URL is registered.
        if (delayed>0) FileUtils2.sleep(delayed);

        result.url = params[0];
        result.post = params.length>1 ? params[1] : null;
        result.noJavascript=true;
        String userAgent = params.length>2 ? params[2] : "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/85.0.4183.83 Safari/537.36";

        // Registering before connecting means a stopAllTasks during the connect is noticed at the
        // next shouldCancel check.
        synchronized (downloadingUrls) {
            downloadingUrls.add(result.url);
        }
        try {
            long start_time = SystemClock.elapsedRealtime();
            AppConfig.log("downloading: " + result.url + (result.post != null ? "\nPost: " + result.post : ""));
            connection = createConnection(result.url, result.post, userAgent);
            connection.connect();
            // Only one redirect hop is followed by hand; the second connection is opened by
            // getResponseCode.
            String location = connection.getHeaderField("Location");
            if (!FileUtils2.isEmpty(location) && !location.equals(result.url)) {
                AppConfig.log("redirect to: " + location);
                connection = createConnection(location, result.post, userAgent);
            }

            // Any status other than 200, including 3xx from a further redirect, becomes an error
            // message for onError.
            if (connection.getResponseCode() != 200) {
                result.err = "HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage()+" (网络错误)";
                return result;
            }

            result.headers = connection.getHeaderFields();

            // First cancel check, after the headers but before any body is read.
            if (this.shouldCancel()) return null;

            InputStream is = connection.getInputStream();
            // getContentLength is -1 when the length is unknown, so onProgress may receive a total
            // of -1.
            result.total = connection.getContentLength();
            result.progress = 0;

            ByteArrayOutputStream os = new ByteArrayOutputStream();
            try {
                byte[] buf = new byte[8192];
                while (true) {
                    int bytesRead = is.read(buf, 0, 8192);
                    if (bytesRead == -1) {
                        break;
                    } else {
                        // Checked once per chunk of up to 8192 bytes. No removal is needed, since
                        // cancelling means the URL is already gone from the list.
                        if (shouldCancel()) {
                            is.close();
                            return null;
                        }
                        os.write(buf, 0, bytesRead);
                        result.progress += bytesRead;
                        publishProgress(result.progress, result.total);
                    }
                }
            } catch (Throwable e) {
                AppConfig.logError(e);
                AppConfig.log("##Error read: " + result.url);
                throw e;
            }

            os.flush();
            byte[] bt = os.toByteArray();
            // Read from the connection, so after a redirect it is the Location target.
            result.final_url = connection.getURL().toString();
            result.load_time = SystemClock.elapsedRealtime()-start_time;
            // In bytes-only mode no decoding is done and html stays unset.
            if (bytesOnly) {
                result.bytes = bt;
                return result;
            }

            String charSet = null;
            // The key match is case-sensitive, and the null key (the status line) is skipped.
            // String.valueOf of the header list gives text like "[text/html; charset=UTF-8]", so
            // trimCharset receives "UTF-8]".
            for (Map.Entry<String, List<String>> entry : result.headers.entrySet()) {
                if (entry.getKey() == null) continue;
                if (entry.getKey().equals("Content-Type")) {
                    String ct = String.valueOf(entry.getValue());
                    int start = ct.indexOf("charset=");
                    if (start != -1) {
                        charSet = FileUtils2.trimCharset(ct.substring(start + "charset=".length()));
                        break;
                    }

                }
            }
            if (charSet != null) {
                String encode = FileUtils2.decodeText(FileUtils2.wrapBytes(bt), charSet);
                result.html = encode;
            }
            // Without a header charset, the text is first auto-decoded, then the lowercased copy
            // is scanned for meta tags, so "<META " also matches. For <meta charset="gbk">, meta
            // is charset="gbk" and s skips "charset" plus one character to land on the quote. The
            // scan stops at the first meta tag containing "charset", and the re-decoded text
            // replaces html only if it is non-empty.
            if (result.html == null) {
                result.html = FileUtils2.decodeTextAuto(FileUtils2.wrapBytes(bt));
                String lowerHtml = result.html.toString().toLowerCase();
                int start = 0;
                // look for a charset in the <meta> tags
                while (true) {
                    start = lowerHtml.indexOf("<meta ", start);
                    if (start != -1) {
                        int end = lowerHtml.indexOf(">", start);
                        if (end != -1) {
                            String meta = lowerHtml.substring(start+"<meta ".length(), end);
                            int s = meta.indexOf("charset");
                            if (s != -1) {
                                s = s + "charset".length() + 1;
                                charSet = CssStyle.readAttributeValue(meta, s, true);
                                String encode = FileUtils2.decodeText(FileUtils2.wrapBytes(bt), charSet);
                                if (!FileUtils2.isEmpty(encode))
                                    result.html = encode;
                                break;
                            }
                        }
                    } else
                        break;
                    // Moves past the current match so the next indexOf finds a later tag.
                    start++;
                }
            }
            // Runs only when neither the header nor a meta tag gave a charset; the gbk decoding
            // then replaces the auto-detected text.
            if (charSet == null && AppConfig.fallbackToGbk) {
                String encode = FileUtils2.decodeText(FileUtils2.wrapBytes(bt), "gbk");
                result.html = encode;
            }
        } catch (Throwable e) {
            AppConfig.markUrlFailed(result.url, true);
            AppConfig.reportError(e, false);
            result.err = AppConfig.getErrorMessage(e);
            AppConfig.log("##Error Connect: " + result.url);
        }

        // Drops one occurrence of this task's URL so shouldCancel stops seeing it as running.
        try {
            synchronized (downloadingUrls) {
                downloadingUrls.remove(result.url);
            }
        } catch (Exception e) {
            AppConfig.logError(e);
        }

        return result;
    }

    @Override
    protected void onPostExecute(DownloadTask.Result result) {
        super.onPostExecute(result);
        if (result==null) this.result.callback.onCancel();
        else if (result.err != null) {
            this.result.callback.onError(result, result.err);
        } else {
            this.result.callback.onFinish(result);
        }
    }

    @Override
    protected void onProgressUpdate(Integer... params) {
        result.callback.onProgress(result, params[0], params[1]);
    }

}
