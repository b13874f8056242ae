/*
 * Presents a CHM archive as a book. The main constructor opens a ChmReader and builds the chapter
 * list once, from the archive's contents items or else from its start page alone, with each
 * chapter's text set to the "UN_LOAD_TAG" marker. getChapterText extracts a chapter into the
 * shared temp file, decodes it with the per-file encoding, converts and tidies the HTML, and
 * caches it unless memory is low. Resources, images and files are found by case-insensitive
 * matching against the archive's entry list, then extracted to per-entry output paths or to the
 * temp file. Summed chapter sizes give getTotalLength and getChapterStart.
 */
package com.brirator.aaa;

import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.Html;

import com.dalvorio.staticlayout.HtmlTextUtil.DrawableProvider;

import java.io.File;
import java.io.FileDescriptor;
import java.util.ArrayList;

public class ChmBook extends BookBase {
    /**
     * Stays null when the path is not a regular file or ChmReader's constructor throws, and the
     * info-only constructor never sets it.
     */
    ChmReader reader;
    String filePath;
    long fileSize;
    /**
     * Stores only the path and marks the book loaded without opening a reader, so getBookPath,
     * getBookName and getAuthor are the getters here that rely on nothing but filePath.
     */
    public ChmBook(String _filePath, boolean infoOnly) {
        filePath = _filePath;
        loaded = true;
    }

    public ChmBook(String _filePath) {
        filePath = _filePath;
        loaded = false;
        totalLength = -1;
        navigable = true;

        File file = new File(filePath);
        // A missing file or a directory leaves loaded false and reader null.
        if (!file.isFile())
            return;
        fileSize = file.length();

        try {
            reader = new ChmReader(filePath, AppConfig.cachePath + filePath);
            // Calling getChapters here builds and caches the chapter list, and a table of contents
            // is offered only when it holds more than three chapters.
            tocAvailable = getChapters().size() > 3;
        } catch (Exception e) {
            AppConfig.log("**ERROR BOOK***" + _filePath);
            errorMessage = AppConfig.getErrorMessage(e);
            AppConfig.logError(e);
            // loaded stays false and errorMessage carries the cause.
            return;
        }

        loaded = true;
    }

    @Override
    public boolean isLoaded() {
        return loaded;
    }

    @Override
    public String getBookPath() {
        return filePath;
    }

    public boolean isProtected() {
        return false;
    }

    public boolean isNavigable() {
        return navigable;
    }

    public boolean hasToc() {
        return tocAvailable;
    }

    @Override
    public String getAuthor() {
        String fileName = FileUtils2.getBaseName(filePath);
        // Splits the base name at the first " - ": for "Dune - Herbert", i is 4 and 14 - 4 = 10 >
        // 3, so the author is "Herbert". The "> 3" test demands at least one character after the
        // separator, so for "Dune - " it fails and the author is "".
        int i = fileName.indexOf(" - ");
        if (i != -1 && (fileName.length() - i) > 3) {
            return fileName.substring(i + " - ".length());
        }
        return "";
    }

    @Override
    public String getBookName() {
        String fileName = FileUtils2.getBaseName(filePath);
        // Uses the same split as getAuthor: "Dune - Herbert" gives "Dune", and a name without a
        // usable " - " is returned whole.
        int i = fileName.indexOf(" - ");
        if (i != -1 && (fileName.length() - i) > 3) {
            return fileName.substring(0, i);
        }
        return fileName;
    }

    @Override
    public String getResourcePath(Uri uri) {
        String link = uri.toString();

        // Keeps what follows the first ".chm/" in any letter case, so ".../Book.CHM/html/a.htm"
        // becomes "html/a.htm".
        link = link.substring(link.toLowerCase().indexOf(".chm/") + 5).trim();
        if (link.equals(AppConfig.tempFile))
            return AppConfig.tempFile;
        else {
            // The link is URL-decoded before matching, and a matched entry is extracted again on
            // every call.
            String fileName = findFileName(Uri.decode(link));
            if (fileName == null)
                return null;

            String toFile = reader.getOutputPath(fileName);
            reader.extract(fileName, toFile);
            return toFile;
        }
    }

    @Override
    public String processChapterHtml(int index, int chapterOffset, int chapterLen, String html) {
        return html;
    }

    private String toHtmlBody(String html) {
        String lower = html.toLowerCase();
        // Text with "<body", "<br" or "<p" in any case counts as HTML; "<p" also matches tags such
        // as "<pre". Anything else is escaped plain text, with each newline turned into "<br>".
        if (lower.indexOf("<body") != -1 || lower.indexOf("<br") != -1 || lower.indexOf("<p") != -1)
            return html;
        else
            return AppConfig.escapeHtml(html).replace("\n", "<br>");
    }

    private String nextChapterLink(int index) {
        if (AppConfig.showNextChapterLink && !AppConfig.autoScrollMode && !AppConfig.ttsMode) {
            // The link is added only when the option is on, auto-scroll, TTS and dual-page modes
            // are off, and a next chapter exists; for index 2 of 5 chapters it shows chapter 3's
            // title.
            if (!AppConfig.dualPageMode && index < getChapters().size() - 1 && index >= 0)
                return " <br/><span align=\"right\"><font color=#6060EE><u>(" + AppConfig.getNextChapterLabel() + " \"" + getChapters().get(index + 1).title + "\")</u></font></span>";
        }
        return "";
    }

    @Override
    public String getChapterText(int index) {
        // Under low memory every cached chapter text is first reset to the marker.
        if (AppConfig.isLowMemory()) {
            unloadChapters();
        }

        if (index >= 0 && index < getChapters().size()) {
            Chapter chapter = getChapters().get(index);

            String html = chapter.text;
            if (html.equals("UN_LOAD_TAG")) {
                // The title heading is what the chapter shows if it has no path or the steps below
                // fail early.
                html = "<h2>" + chapter.title + "</h2>";
                if (chapter.path.length() > 0) {
                    try {
                        try {
                            // Tries the exact contents path first and, on failure, the entry that
                            // findFileName matches; if nothing matches, the temp file keeps
                            // whatever it last held.
                            reader.extract(chapter.path, AppConfig.tempFile);
                        } catch (Exception e) {
                            AppConfig.logError(e);
                            String htmlFileName = findFileName(chapter.path);
                            if (htmlFileName != null)
                                reader.extract(htmlFileName, AppConfig.tempFile);
                        }
                        // Goes through the shared temp file, which readFile, getResourcePath and
                        // the drawable fallback also overwrite, so these reads must not
                        // interleave.
                        html = FileUtils2.readText(AppConfig.tempFile, getEncoding());
                        String html2;
                        try {
                            html2 = toHtmlBody(html);
                        } catch (OutOfMemoryError error) {
                            System.gc();
                            // On OutOfMemoryError the raw text is returned at once and nothing is
                            // cached.
                            return html;
                        }
                        try {
                            html = FileUtils2.fixHtmlTags(FileUtils2.normalizeHtml(html2));
                        } catch (OutOfMemoryError error) {
                            System.gc();
                            return html;
                        } catch (Exception e) {
                            // fall back to the unprocessed body
                            html = html2;
                            // Assigning html2 first means that, after the rethrow is logged below,
                            // the chapter keeps the unnormalized body, without the next-chapter
                            // link.
                            throw e;
                        }

                        html = html + nextChapterLink(index);
                    } catch (OutOfMemoryError error) {
                        // keep the text produced so far
                    } catch (Exception e) {
                        AppConfig.logError(e);
                    }
                }
            }

            // Under low memory the text is not cached, so the next request extracts it again.
            if (!AppConfig.isLowMemory()) {
                chapter.text = html;
            }
            return html;
        }
        return "";
    }
    @Override
    public Html.ImageGetter getHtmlImageGetter() {
        return null;
    }

    /**
     * Resets every chapter to the marker so its text is rebuilt on next request; it expects the
     * chapter list to exist already.
     */
    private void unloadChapters() {
        for (int i = 0; i < chapters.size(); i++) {
            chapters.get(i).text = "UN_LOAD_TAG";
        }
        System.gc();
    }

    @Override
    public ArrayList<Chapter> getChapters() {
        // Built once: after an exception the partly filled list is kept and returned on later
        // calls.
        if (chapters == null) {
            chapters = new ArrayList<BookBase.Chapter>();
            try {
                // When this is null, no start-page chapter is added in either branch.
                ChmEntry entryParent = reader.chmFile.getEntry(reader.getInfo().startPage); // entry of the start page

                if (reader.hasContents()) {
                    ChmContents contents = reader.getContents();
                    for (ChmContents.ContentsItem item : contents.items) {
                        // Sizes are halved here and for the start page, which keeps the chapter
                        // sizes summed by getTotalLength and getChapterStart on one scale.
                        Chapter chapter = new Chapter(item.title, item.path, "UN_LOAD_TAG", item.size / 2);
                        chapter.hasChildren = item.hasChildren;
                        chapter.level = item.level;
                        // figureOffset is not cleared here, so once any item is nested every
                        // chapter's level, the inserted start page included, is raised by one
                        // below.
                        if (chapter.level > 0)
                            figureOffset = true;

                        // Items with neither children nor a path are left out.
                        if (chapter.hasChildren || chapter.path.length() > 0) {
                            chapters.add(chapter);
                        }
                    }

                    // Add the start page when the contents do not begin with it
                    if (entryParent != null && (chapters.isEmpty() || !chapters.get(0).path.equals(reader.getInfo().startPage)))
                        chapters.add(0, new Chapter(getBookName(), reader.getInfo().startPage, "UN_LOAD_TAG", entryParent.length / 2));

                    if (figureOffset) {
                        for (int i = 0; i < chapters.size(); i++) {
                            chapters.get(i).level++;
                        }
                    }
                } else if (entryParent != null)
                    chapters.add(new Chapter(getBookName(), reader.getInfo().startPage, "UN_LOAD_TAG", entryParent.length / 2));
            } catch (Exception e) {
                AppConfig.logError(e);
                errorMessage = AppConfig.getErrorMessage(e);
            }
        }
        return chapters;
    }

    @Override
    public long getTotalLength() {
        // The constructor sets -1, so the sum is computed on first use; for sizes 100 and 250 it
        // is 350. A sum of 0 is recomputed on each call.
        if (totalLength <= 0) {
            totalLength = 0;
            for (Chapter c : getChapters()) {
                totalLength += c.size;
            }
        }
        return totalLength;
    }

    @Override
    public String getCoverPath() {
        return null;
    }

    @Override
    public String getFontFile(String fontName, int style) {
        return null;
    }

    @Override
    public ArrayList<String> getImageList() {
        // Built once: the archive entries whose extension AppConfig treats as an image, in entry
        // order.
        if (imageNames == null) {
            imageNames = new ArrayList<String>();

            for (String fileName : getFileNames()) {
                String fileExt = FileUtils2.getExtension(fileName);
                if (AppConfig.isImageExtension(fileExt))
                    imageNames.add(fileName);
            }
        }
        return imageNames;
    }

    @Override
    public Drawable getImageDrawable(String href, int maxHeight) {
        Drawable drawable = null;
        String fileName = findFileName(href);
        if (fileName != null) {
            String toFile = reader.getOutputPath(fileName);
            // An image already extracted to its output path is reused; if extraction fails, null
            // is returned.
            if (FileUtils2.fileNotExists(toFile)) {
                try {
                    reader.extract(fileName, toFile);
                } catch (Exception e) {
                    AppConfig.logError(e);
                    return drawable;
                }
            }

            // maxHeight 1 is passed to loadImageDrawable, while any other value goes to
            // createDrawable, which is not given maxHeight.
            if (maxHeight == 1) {
                drawable = AppConfig.loadImageDrawable(new File(toFile), maxHeight, 0);
            } else {
                drawable = FileUtils2.createDrawable(AppConfig.getContext(), toFile);
            }
        }

        return drawable;
    }

    ArrayList<String> imageNames;

    @Override
    public DrawableProvider getDrawableProvider() {
        // One provider is created on first use and cached.
        if (drawableProvider == null) {
            drawableProvider = new DrawableProvider() {

                // Returns the extracted file's path, or null when no entry matches. When
                // extraction to the output path fails it retries into the temp file, and an
                // exception from that retry reaches the catches of getDrawable and
                // getDrawableBounds.
                private String extractImage(String source) {
                    String fileName = findFileName(source);
                    if (fileName == null)
                        return null;
                    String toFile = reader.getOutputPath(fileName);
                    if (FileUtils2.fileNotExists(toFile)) {
                        try {
                            reader.extract(fileName, toFile);
                        } catch (Exception e) {
                            AppConfig.logError(e);
                            toFile = AppConfig.tempFile;
                            reader.extract(fileName, toFile);
                        }
                    }
                    return toFile;
                }

                @Override
                public Drawable getDrawable(String source, boolean isSvg) {
                    try {
                        String toFile = extractImage(source);
                        if (toFile == null)
                            return null;

                        return AppConfig.fitDrawable(AppConfig.loadImageDrawable(new File(toFile), 0, 0));
                    } catch (OutOfMemoryError e) {
                        AppConfig.logError(e);
                        System.gc();
                    } catch (Exception e) {
                        AppConfig.logError(e);
                    }
                    return null;
                }

                @Override
                public Rect getDrawableBounds(String source, boolean isSvg) {
                    try {
                        String toFile = extractImage(source);
                        if (toFile == null)
                            return null;

                        // inJustDecodeBounds makes BitmapFactory read only the image's width and
                        // height without allocating pixels; the descriptor is closed in the
                        // finally block.
                        ParcelFileDescriptor pfd = AppConfig.getContext().getContentResolver().openFileDescriptor(Uri.fromFile(new File(toFile)), "r");
                        try {
                            FileDescriptor fd = pfd.getFileDescriptor();
                            BitmapFactory.Options opts = new BitmapFactory.Options();
                            opts.inJustDecodeBounds = true;
                            BitmapFactory.decodeFileDescriptor(fd, null, opts);
                            return AppConfig.fitBounds(new Rect(0, 0, opts.outWidth, opts.outHeight));
                        } finally {
                            pfd.close();
                        }
                    } catch (OutOfMemoryError e) {
                        // no bounds when memory runs out
                    } catch (Exception e) {
                        AppConfig.logError(e);
                    }
                    return null;
                }

            };
        }

        return drawableProvider;
    }

    @Override
    public Footnote getNote(String href) {
        return null;
    }

    @Override
    public String readFile(String name) {
        try {
            String fileName = findFileName(name);
            if (fileName != null) {
                reader.extract(fileName, AppConfig.tempFile);
                return FileUtils2.readText(AppConfig.tempFile, getEncoding());
            }
        } catch (Exception e) {
            AppConfig.logError(e);
        }
        return null;
    }

    private String getEncoding() {
        // A stored per-file encoding in the "file_encoding" preferences is used only if
        // normalizeEncoding returns it unchanged; otherwise the archive's own encoding is used.
        if (encoding == null) {
            SharedPreferences sp = AppConfig.getContext().getSharedPreferences("file_encoding", 0);
            if (sp.contains(filePath)) {
                String code = sp.getString(filePath, "xxx");
                String code2 = AppConfig.normalizeEncoding(code);
                if (code.equals(code2))
                    encoding = code;
            }
            if (encoding == null)
                encoding = reader.chmFile.getEncoding();
        }
        // Runs on every call, even with a cached value, so currentEncoding follows this book.
        AppConfig.currentEncoding = encoding;
        return encoding;
    }

    private String encoding;

    /**
     * Three passes, each returning the first match in entry order: exact case-insensitive path,
     * then entries ending in "/" + path, then the last segment alone. "../img/A.png" fails the
     * first two against "/img/a.png" but matches in the third on "a.png".
     */
    private String findFileName(String path) {
        String key = path.toLowerCase();

        for (String fn : getFileNames()) {
            if (fn.toLowerCase().equals(key))
                return fn;
        }

        for (String fn : getFileNames()) {
            if (fn.toLowerCase().endsWith("/" + key))
                return fn;
        }

        if (key.indexOf("/") != -1) {
            key = key.substring(key.lastIndexOf("/") + 1);

            for (String fn : getFileNames()) {
                String lower = fn.toLowerCase();
                if (lower.equals(key) || lower.endsWith("/" + key))
                    return fn;
            }
        }

        return null;
    }

    private ArrayList<String> fileNames;

    private ArrayList<String> getFileNames() {
        // Built once from the archive entries, in their order, and never refreshed.
        if (fileNames == null) {
            fileNames = new ArrayList<String>();
            for (ChmEntry entry : reader.chmFile.getEntries()) {
                fileNames.add(entry.path);
            }
        }
        return fileNames;
    }

    @Override
    public int getChapterStart(int chapterIndex) {
        int len = 0;
        if (chapterIndex >= 0 && chapterIndex < getChapters().size()) {
            for (int i = 0; i < chapterIndex; i++) {
                len += getChapters().get(i).size;
            }
        }
        return len;
    }
}
