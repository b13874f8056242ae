/*
 * Reads an EPUB's metadata, chapter list and table of contents once, in the constructor, then
 * serves chapter html, styles, images and extracted files on demand from the open archive. The
 * constructor follows container.xml to the OPF, maps manifest ids to normalised entry paths and
 * reads the table of contents. It then builds one Chapter for each spine item that has an entry,
 * sized by that entry. Every lookup goes through resolve, which normalises links, and then
 * entryOf, which matches entry names exactly first and case-insensitively second. A chapter's text
 * is loaded on first request and cached on its Chapter.
 */
package com.brirator.aaa;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;

import com.dalvorio.components.ArchiveFile;
import com.dalvorio.staticlayout.HtmlTextUtil.DrawableProvider;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * An EPUB book: a zip whose META-INF/container.xml names the OPF package file. The OPF's spine
 * gives the chapters (one per html file), its manifest the images and stylesheets, and the NCX or
 * the EPUB 3 nav document the chapter titles and levels. Paths are full entry names in the zip.
 */
public class EpubBook extends BookBase {
    String filePath;
    private ArchiveFile archive;
    /**
     * Stays null when no manifest item is marked cover-image or matches the cover meta id; if
     * several match, the last one wins.
     */
    private String coverPath;
    /**
     * Every manifest item with an image/ media type, in manifest order; getImageList hands out
     * this same list.
     */
    private final ArrayList<String> imagePaths = new ArrayList<String>();
    /** table of contents: file path -> {title, level} */
    private final HashMap<String, Object[]> toc = new HashMap<String, Object[]>();

    public EpubBook(String filePath) {
        this.filePath = filePath;
        // Set false first, so any exception below leaves the book reported as not loaded.
        valid = false;
        try {
            archive = ArchiveFile.openArchive(filePath);
            // The rootfile's full-path attribute names the OPF package file.
            String opfPath = readXml("META-INF/container.xml").select("rootfile").attr("full-path");
            Document opf = readXml(opfPath);
            // Hrefs in the OPF are relative to its own folder; for example, OEBPS/content.opf
            // gives the base OEBPS/.
            String base = folderOf(opfPath);
            // The selectors match both prefixed (dc:title) and unprefixed elements; if there are
            // several matches, text() joins them with spaces.
            bookTitle = opf.select("metadata > *|title, metadata > title").text();
            author = opf.select("metadata > *|creator, metadata > creator").text();
            description = opf.select("metadata > *|description, metadata > description").text();

            HashMap<String, String> hrefs = new HashMap<String, String>();
            // The EPUB 2 cover meta gives a manifest id, not a path.
            String coverId = opf.select("meta[name=cover]").attr("content"), tocPath = null;
            for (Element item : opf.select("manifest > item")) {
                String path = resolve(base, item.attr("href"));
                hrefs.put(item.attr("id"), path);
                if (item.attr("media-type").startsWith("image/")) imagePaths.add(path);
                if (item.attr("properties").contains("cover-image") || item.attr("id").equals(coverId)) coverPath = path;
                // This is the EPUB 3 nav document; the spine's toc attribute below replaces it
                // with the NCX when that id is in the manifest.
                if (item.attr("properties").contains("nav")) tocPath = path;
            }
            // A missing spine makes selectFirst return null, so the next line throws and the catch
            // marks the book invalid.
            Element spine = opf.selectFirst("spine");
            if (hrefs.containsKey(spine.attr("toc"))) tocPath = hrefs.get(spine.attr("toc"));
            // The table of contents must be read before the chapters are built, because each
            // chapter takes its title and level from toc.
            if (tocPath != null) readToc(tocPath);

            chapters = new ArrayList<Chapter>();
            for (Element ref : spine.select("itemref")) {
                String path = hrefs.get(ref.attr("idref"));
                // Spine items with unknown ids or no zip entry are dropped, so chapter indexes
                // count only files that can be read.
                if (path == null || entryOf(path) == null) continue;
                Object[] t = toc.get(path);
                // Without a toc entry, the title falls back to the file's base name and level
                // keeps Chapter's default. The marker text means not yet loaded.
                Chapter c = new Chapter(t != null ? (String) t[0] : FileUtils2.getBaseName(path), path, "UN_LOAD_TAG",
                        entryOf(path).size);
                if (t != null) c.level = (Integer) t[1];
                chapters.add(c);
            }
            // A chapter has children when the next chapter is deeper: levels 0, 1, 1 make only the
            // first a parent. The loop leaves the last chapter's flag unchanged.
            for (int i = 0; i < chapters.size() - 1; i++)
                chapters.get(i).hasChildren = chapters.get(i + 1).level > chapters.get(i).level;
            valid = chapters.size() > 0;
        } catch (Exception e) {
            errorMessage = AppConfig.getErrorMessage(e);
            AppConfig.logError(e);
        }
    }

    /** Titles of the NCX navPoints or of the nav document's toc links, by file, with their depth. */
    private void readToc(String tocPath) throws Exception {
        Document doc = readXml(tocPath);
        String base = folderOf(tocPath);
        // NCX navPoints nest inside each other, so depth counts the enclosing navPoints: a
        // top-level point gets 0, and one inside it gets 1.
        for (Element point : doc.select("navPoint")) {
            String path = resolve(base, point.selectFirst("content").attr("src"));
            // The first title for a file wins: resolve strips fragments, so a later anchor into
            // the same file keeps the earlier title.
            if (!toc.containsKey(path))
                toc.put(path, new Object[]{point.selectFirst("navLabel").text(), depth(point, "navPoint")});
        }
        for (Element a : doc.select("nav a[href]")) {
            // Only links in a nav with no epub:type, or with epub:type toc, are used; other navs
            // such as landmarks are skipped.
            String type = a.closest("nav").attr("epub:type");
            if (type.length() > 0 && !type.equals("toc")) continue;
            String path = resolve(base, a.attr("href"));
            // Each link sits inside an li, so subtracting one puts top-level items at level 0, the
            // same numbering the NCX uses.
            if (!toc.containsKey(path)) toc.put(path, new Object[]{a.text(), depth(a, "li") - 1});
        }
    }

    private static int depth(Element e, String tag) {
        int n = 0;
        // Counts only ancestors, not the element itself, and compares in lower case to match
        // normalName.
        for (Element p : e.parents()) if (p.normalName().equals(tag.toLowerCase())) n++;
        return n;
    }

    private Document readXml(String path) throws Exception {
        InputStream is = openEntry(path);
        // A missing entry becomes an exception, so the constructor's catch handles it.
        if (is == null) throw new Exception("Invalid EPUB: " + path + " is missing");
        try {
            // The XML parser keeps the case of tag names such as navPoint; the finally block
            // closes the stream even when parsing fails.
            return Jsoup.parse(is, null, "", Parser.xmlParser());
        } finally {
            is.close();
        }
    }

    private static String folderOf(String path) {
        // Keeps the trailing slash: "a/b.xhtml" gives "a/", and a path with no slash gives an
        // empty folder.
        return path.substring(0, path.lastIndexOf('/') + 1);
    }

    /** The entry path of a link relative to a folder, without its "#fragment". */
    private static String resolve(String folder, String href) {
        // Percent-escapes are decoded first so names match zip entries; for example,
        // my%20file.xhtml becomes my file.xhtml.
        href = Uri.decode(href);
        if (href.indexOf('#') != -1) href = href.substring(0, href.indexOf('#'));
        // A leading slash means a path from the zip root, and folder is ignored.
        String path = href.startsWith("/") ? href.substring(1) : folder + href;
        ArrayList<String> parts = new ArrayList<String>();
        // A ".." segment drops the previous segment, but never goes past the root; empty and "."
        // segments are removed. For example, OEBPS/Text/ with ../Images/a.png gives
        // OEBPS/Images/a.png.
        for (String part : path.split("/")) {
            if (part.equals("..")) {
                if (parts.size() > 0) parts.remove(parts.size() - 1);
            } else if (part.length() > 0 && !part.equals(".")) parts.add(part);
        }
        return TextUtils.join("/", parts);
    }

    private ArchiveFile.Entry entryOf(String path) {
        // An exact match is searched across all entries before any case-insensitive match, so an
        // exact entry wins; each lookup scans the whole entry list.
        for (ArchiveFile.Entry e : archive.getEntries())
            if (e.name.equals(path)) return e;
        for (ArchiveFile.Entry e : archive.getEntries())
            if (e.lowerName.equals(path.toLowerCase())) return e;
        return null;
    }

    private InputStream openEntry(String path) {
        ArchiveFile.Entry e = entryOf(path);
        return e == null ? null : archive.openEntryHandle(e.handle);
    }

    @Override
    public String readFile(String name) {
        InputStream is = openEntry(name);
        // Returns null when no entry matches, so callers can tell a missing file from an empty
        // one.
        return is == null ? null : FileUtils2.readText(is);
    }

    @Override
    public String getBookPath() {
        return filePath;
    }

    @Override
    public ArrayList<Chapter> getChapters() {
        // Covers a constructor that failed before the list was built, so callers always get a
        // list.
        if (chapters == null) chapters = new ArrayList<Chapter>();
        return chapters;
    }

    @Override
    public String getAuthor() {
        return author == null ? "" : author;
    }

    @Override
    public String getBookName() {
        // Falls back to the file's base name when the OPF gave no title.
        return FileUtils2.isEmpty(bookTitle) ? FileUtils2.getBaseName(filePath) : bookTitle;
    }

    /**
     * The body of a chapter's html, read once; its images point at their entries, and css holds
     * the text of its stylesheets and style blocks.
     */
    @Override
    public String getChapterText(int index) {
        // An out-of-range index gives an empty string instead of throwing.
        if (index < 0 || index >= getChapters().size()) return "";
        Chapter c = chapters.get(index);
        if (c.text.equals("UN_LOAD_TAG")) {
            String html = readFile(c.path);
            // A missing file is parsed as an empty document, and its empty body is cached like any
            // other.
            Document doc = Jsoup.parse(html == null ? "" : html);
            String folder = folderOf(c.path), css = "";
            for (Element link : doc.select("link[rel=stylesheet][href]")) {
                // Stylesheet hrefs are resolved against the chapter's folder; sheets that cannot
                // be read are skipped.
                String text = readFile(resolve(folder, link.attr("href")));
                if (text != null) css += text + "\n";
            }
            // Linked sheets come first, then inline style blocks, each followed by a newline.
            for (Element style : doc.select("style")) css += style.data() + "\n";
            // an svg <image> comes out of the html parser as an img with only its xlink:href
            for (Element img : doc.select("img")) {
                String src = img.hasAttr("src") ? img.attr("src") : img.attr("xlink:href");
                // Sources are rewritten to full entry paths, so getImageDrawable and the drawable
                // provider can open them directly.
                if (src.length() > 0) img.attr("src", resolve(folder, src));
            }
            // Once cached, text is no longer the marker, so later calls skip reading and parsing.
            c.css = css;
            c.text = doc.body().html();
        }
        return c.text;
    }

    @Override
    public int getChapterStart(int index) {
        // Sums the entry sizes of the chapters before index, stopping at the chapter count. With
        // sizes 100, 250 and 50, index 2 gives 350, and index 3 or more gives 400.
        long start = 0;
        for (int i = 0; i < index && i < getChapters().size(); i++) start += chapters.get(i).size;
        return (int) start;
    }

    @Override
    public long getTotalLength() {
        return getChapterStart(getChapters().size());
    }

    @Override
    public boolean isLoaded() {
        return valid;
    }

    @Override
    public String getCoverPath() {
        return coverPath;
    }

    @Override
    public ArrayList<String> getImageList() {
        return imagePaths;
    }

    /** Extracts the book file a link points at ("book.epub/path/in/zip") and gives its path. */
    @Override
    public String getResourcePath(Uri uri) {
        String link = uri.toString();
        // Everything after ".epub/" is taken as the entry path, and 6 skips that marker itself;
        // without the marker, the uri's path is used.
        int i = link.toLowerCase().indexOf(".epub/");
        String path = resolve("", i == -1 ? uri.getPath() : link.substring(i + 6));
        InputStream is = openEntry(path);
        if (is == null) return null;
        // The file is extracted under the cache folder, in a subfolder named after the book file,
        // keeping the entry's own path.
        String file = AppConfig.cachePath + "/" + FileUtils2.getFileName(filePath) + "/" + path;
        FileUtils2.copyStreamToFile(is, file);
        return file;
    }

    @Override
    public Drawable getImageDrawable(String name, int maxSize) {
        InputStream is = openEntry(name);
        if (is == null) return null;
        // SVG entries go to the vector loader; other images are decoded to a bitmap with maxSize
        // passed on, and the provider below passes 0.
        if (name.toLowerCase().endsWith(".svg")) return AppConfig.loadSvg(is);
        Bitmap bmp = AppConfig.decodeBitmap(is, maxSize, 0);
        return bmp == null ? null : new BitmapDrawable(AppConfig.getContext().getResources(), bmp);
    }

    @Override
    public DrawableProvider getDrawableProvider() {
        // Created once and kept in the inherited field; it reads images through this book's
        // archive.
        if (drawableProvider == null)
            drawableProvider = new DrawableProvider() {
                @Override
                public Drawable getDrawable(String src, boolean original) {
                    try {
                        Drawable d = getImageDrawable(src, 0);
                        // When original is true, the drawable is returned as decoded, without
                        // adjustDrawable.
                        return d == null || original ? d : AppConfig.adjustDrawable(d);
                    } catch (OutOfMemoryError e) {
                        AppConfig.logError(e);
                        System.gc();
                    }
                    return null;
                }

                @Override
                public Rect getDrawableBounds(String src, boolean original) {
                    InputStream is = openEntry(src);
                    if (is == null) return null;
                    Rect r = AppConfig.getImageBounds(is, true, false);
                    // When original is true, the bounds are returned unadjusted, the same choice
                    // getDrawable makes.
                    return original ? r : AppConfig.adjustBounds(r);
                }
            };
        return drawableProvider;
    }
}
