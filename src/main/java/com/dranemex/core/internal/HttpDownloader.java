/*
 * Blocking HTTP helpers built on HttpURLConnection: a resumable file download, a POST that streams
 * a body out and the response into a stream, and a GET that copies a response, gzip-compressed or
 * not, into a stream. download and fetch go through openConnection, which sets the User-Agent and
 * extra headers, follows 301/302/307 replies itself and rejects status codes of 400 or more. post
 * repeats the status check inline. download reports outcomes as status strings, while post and
 * fetch rethrow failures unchecked through sneakyThrow. Connections are disconnected in finally
 * blocks. The caller's streams passed to post and fetch are written to but not closed.
 */
package com.dranemex.core.internal;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

public class HttpDownloader {
    /**
     * Returns "success" or a short message naming the stage that failed. outputFile may be null,
     * in which case the body is read and counted but thrown away.
     */
    public static final String download(String url,
                                        java.util.Map<String, String> headers, File outputFile, String userAgent) {
        if (url == null || url.length() == 0) {
            return "Param illegal";
        }
        HttpURLConnection connection = null;
        RandomAccessFile ros = null;
        InputStream in = null;

        // The byte offset to resume from: the current length of an existing output file, or 0 for
        // a new file or no file.
        long institialPos = 0;
        try {
            if (outputFile != null) {
                if (!outputFile.exists()) {
                    FileUtil.createFile(outputFile);
                } else {
                    institialPos = outputFile.length();
                }
                ros = new RandomAccessFile(outputFile, "rw");
            }
        } catch (Throwable e) {
            try {
                // Deletes the file when it cannot be created or opened, so a later call does not
                // try to resume from it.
                outputFile.delete();
            } catch (Throwable e2) {
            }
            return "SaveFile opt exception:" + e.getMessage();
        }

        try {
            // Resume a partial download from the end of the existing file
            if (institialPos > 0 && ros != null) {
                // Range is added to the caller's map, so headers must be non-null and mutable when
                // resuming. For example, a 1000-byte file asks for bytes=1000- and writing starts
                // at offset 1000.
                headers.put("Range", "bytes=" + institialPos + "-");
                ros.seek(institialPos);
            }
            connection = openConnection(url, headers, userAgent);
        } catch (Throwable e) {
            // This close is needed here because the later try, whose finally closes ros, has not
            // been entered yet.
            if (ros != null) {
                try {
                    ros.close();
                } catch (Exception e1) {
                }
            }
            return "Network opt exception:" + e.getMessage();
        }

        try {
            if (institialPos > 0 && ros != null
                    && connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // Server sent the full body instead of the requested range; start over
                ros.setLength(0);
                ros.seek(0);
                institialPos = 0;
            }
            // For a 206 reply this is the size of the remaining range, not of the whole file, so
            // the length check below covers only this response. A value of -1 means the length is
            // unknown and turns that check off.
            int contentLength = connection.getContentLength();
            // A resumed request with an empty body means nothing is left to fetch, so the existing
            // file is kept as the finished result.
            if (contentLength == 0 && institialPos > 0) {
                if (ros != null) {
                    try {
                        ros.close();
                    } catch (Exception e1) {
                    }
                }
                return "success";
            }

            in = connection.getInputStream();
            byte[] buffer = new byte[4096];
            int offset = 0;

            while (true) {
                int readSize = in.read(buffer);
                if (readSize < 0) {
                    break;
                } else if (readSize == 0) {
                    Thread.sleep(1);
                    continue;
                }
                if (ros != null) {
                    ros.write(buffer, 0, readSize);
                }
                offset += readSize;
            }
            // On a short body the bytes already written stay in the file, so the next call resumes
            // after them.
            if (contentLength > 0 && offset != contentLength) {
                if (ros != null) {
                    ros.close();
                    ros = null;
                }
                return "Length not match";
            }

            if (ros != null) {
                ros.close();
                // Setting ros to null after closing keeps the finally block from closing it a
                // second time.
                ros = null;
            }
        } catch (Throwable e) {
            // The finally block still runs after this return and closes the stream, the file and
            // the connection.
            return "Network opt exception:" + e.getMessage();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
            if (ros != null) {
                try {
                    ros.close();
                } catch (Exception e) {
                }
            }
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Exception e) {
                }
            }
        }
        return "success";
    }

    /**
     * Each hop opens a new connection and sets the User-Agent and headers again, because request
     * properties belong to a single HttpURLConnection. Headers with an empty key or value are
     * skipped.
     */
    public static HttpURLConnection openConnection(String url, Map<String, String> headers, String userAgent)
            throws Exception {
        URL connUrl = new URL(url);

        int countLocation = 0;

        HttpURLConnection connection = null;
        // Follow up to 8 redirects
        while (countLocation < 8) {
            connection = (HttpURLConnection) connUrl.openConnection();

            if (null != userAgent && userAgent.length() > 0) {
                connection.setRequestProperty("User-Agent", userAgent);
            }

            if (headers != null) {
                try {
                    Set<String> keys = headers.keySet();
                    if (keys != null) {
                        for (String key : keys) {
                            String value = headers.get(key);
                            if (key != null && key.length() > 0 && value != null && value.length() > 0) {
                                connection.setRequestProperty(key, value);
                            }
                        }
                    }
                } catch (Exception ignore) {
                }
            }
            connection.connect();
            int responseCode = connection.getResponseCode();
            // 307 has no named constant in HttpURLConnection. Any other status ends the loop with
            // the current connection.
            if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP
                    || responseCode == HttpURLConnection.HTTP_MOVED_PERM
                    || responseCode == 307) {
                // The Location value is passed straight to new URL, so it has to be an absolute
                // URL or the call throws.
                String newUrl = connection.getHeaderField("Location");
                if (newUrl != null && newUrl.length() > 0) {
                    connUrl = new URL(newUrl);
                    // The redirecting connection is released before the next hop is opened.
                    connection.disconnect();
                } else {
                    throw new Exception("responseCode=" + responseCode + "" +
                            ",but override url is null. url=" +
                            url);
                }
            } else {
                break;
            }
            countLocation++;
        }

        // The count reaches 8 only when eight replies in a row were redirects. For example, three
        // redirects followed by a 200 leave the count at 3 and pass this check.
        if (countLocation >= 8) {
            throw new Exception("override count more than 8, unsupport. url="
                    + url);
        }
        if (connection != null) {
            // getResponseCode returns the status already read in the loop and does not send a new
            // request.
            int responseCode = connection.getResponseCode();
            if (responseCode >= 400) {
                throw new Exception("responseCode == " + responseCode);
            }
        }

        return connection;
    }

    /**
     * Sends iis as the POST body and copies the response body into bos. Any failure, including a
     * status of 400 or more, is rethrown unchecked. Timeouts are 60 s to connect and 120 s per
     * read.
     */
    public static void post(String url, InputStream iis, OutputStream bos, Map<String, String> headers) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) (new URL(url)).openConnection();
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("connection", "keep-alive");
            connection.setConnectTimeout(60 * 1000);
            connection.setReadTimeout(2 * 60 * 1000);
            connection.setRequestProperty("content-type", "application/vnd.syncml+xml; charset=UTF-8");
            // Extra headers are set after the defaults above, so a header with the same key
            // replaces the default value.
            if (headers != null) {
                try {
                    Set<String> keys = headers.keySet();
                    if (keys != null) {
                        for (String key : keys) {
                            String value = headers.get(key);
                            if (key != null && key.length() > 0 && value != null && value.length() > 0) {
                                connection.setRequestProperty(key, value);
                            }
                        }
                    }
                } catch (Exception ignore) {
                }
            }
            if (null != iis) {
                OutputStream os = null;
                try {
                    // The body is copied in 10 KB chunks. The output stream is flushed and closed
                    // in the finally block before the status is read.
                    os = connection.getOutputStream();
                    byte[] buf = new byte[10 * 1024];
                    int bytes;
                    while (-1 != (bytes = iis.read(buf))) {
                        os.write(buf, 0, bytes);
                    }
                } catch (Exception exception) {
                    throw exception;
                } finally {
                    if (null != os) {
                        os.flush();
                        os.close();
                    }
                }
            }
            int responseCode = connection.getResponseCode();
            if (responseCode >= 400) {
                throw new Exception("responseCode == " + responseCode);
            }
            if (null != bos) {
                InputStream is = null;
                try {
                    is = connection.getInputStream();
                    byte[] buf = new byte[10 * 1024];
                    int bytes;
                    // Unlike download, a zero-length read here waits 10 ms before retrying. The
                    // loop ends only at -1.
                    while (true) {
                        bytes = is.read(buf);
                        if (bytes > 0) {
                            bos.write(buf, 0, bytes);
                        }
                        if (bytes < 0) {
                            break;
                        } else if (bytes == 0) {
                            try {
                                Thread.sleep(10);
                            } catch (Exception e) {
                            }
                        }
                    }
                } catch (Exception exception) {
                    throw exception;
                } finally {
                    if (is != null) {
                        is.close();
                    }
                }
            }
        } catch (Exception e) {
            // The original checked exception, such as an IOException or the status Exception,
            // reaches the caller without a wrapper even though none is declared.
            throw sneakyThrow(e);
        } finally {
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Throwable e11) {
                }
            }
        }
    }

    /**
     * Asks for gzip, decompresses when the reply says Content-Encoding gzip, and copies the body
     * into os. With os null, the connection is still opened and its status checked, but the body
     * is not read.
     */
    public static void fetch(String url, Map<String, String> headers, OutputStream os, String userAgent) {
        HttpURLConnection connection = null;
        InputStream in = null;
        try {
            try {
                if (headers == null) {
                    headers = new HashMap<String, String>();
                }
                // When the caller passes a map, the Accept-Encoding entry is written into that map
                // as well.
                headers.put("Accept-Encoding", "gzip");

                connection = openConnection(url, headers, userAgent);

                if (os != null) {
                    try {
                        String so = connection.getContentEncoding();
                        // The comparison is exact, so only the lowercase value "gzip" turns on
                        // decompression.
                        if (so != null && so.equals("gzip")) {
                            in = new GZIPInputStream(connection.getInputStream());
                        } else {
                            in = connection.getInputStream();
                        }
                        byte[] buffer = new byte[10 * 1024];
                        int offset = 0;
                        while ((offset = in.read(buffer)) > 0) {
                            os.write(buffer, 0, offset);
                        }
                    } catch (Exception e) {
                        throw e;
                    } finally {
                        if (in != null) {
                            in.close();
                        }
                    }
                }
            } catch (Exception e) {
                throw sneakyThrow(e);
            }
        } finally {
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Exception e) {
                }
            }
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the original exception is thrown unchanged. The
        // method never returns normally; its RuntimeException return type only lets callers write
        // "throw sneakyThrow(e)".
        throw (T) thrown;
    }
}
