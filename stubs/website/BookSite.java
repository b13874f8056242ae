// Stand-in for the outside web book sites that book sources and site definitions point at: a small book site on this machine.
package website;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import fi.iki.elonen.NanoHTTPD;

/*
 * A few books, served as plain HTML pages (UTF-8) on the port given at start:
 *
 *   /                        home: the kinds, as links to /kind/{k}, and a search form
 *   /search?q={words}&page={p}   books whose name or author holds the words, 10 a page
 *   /kind/{k}?page={p}       the books of kind k (1 武侠, 2 科幻, 3 散文), 10 a page
 *   /book/{id}               a book: h1 name, span.author "作者：…", span.kind, div.intro,
 *                            a.catalog (chapter list), a.download (.txt file), a.last (latest chapter)
 *   /book/{id}/list?page={p} its chapter list, 3 a page: ul.chapters li a, a.next to the next page
 *   /book/{id}/{n}.html      chapter n: h1.title, div#content p (one a paragraph), a.next-chapter
 *   /download/{id}.txt       the whole book as a text file (attachment)
 *   /downloader/ver.txt      the version of the site files (siteVersion)
 *   /downloader/sites.zip    the site files update: a zip of updateFiles (name -> text)
 *   /downloader/freebooks.zip   the hot books: a zip of one JSON list of the books (name, author, intro, urls)
 *   /images?q={words}        image search (the cover search's engines, setting shuban.imagesearch.url):
 *                            img.cover of each book whose name or author holds the words
 *   /cover/{id}.png          a book's cover, a plain PNG in the book's kind colour
 *   /downloader/selected.txt, selected2.txt   the site tags selected by default
 *
 * /search also takes q from a POST form; slowDownload holds a book file's text back. While failing is set, every page answers
 * 500 with an error page. addChapter adds a chapter to a book.
 * Lists of books (search, kind) hold div.book items: a.name (link to the book), span.author,
 * span.kind, span.last (latest chapter) and p.intro. A missing page answers 404.
 * Start: new BookSite(port).start(), or java website.BookSite PORT (port 0 takes a free one).
 */
public class BookSite extends NanoHTTPD {
    static final int BOOKS_PER_PAGE = 10;
    static final int CHAPTERS_PER_PAGE = 3;
    static final String[] KINDS = {"武侠", "科幻", "散文"};

    static class Book {
        String name, author, intro;
        int kind;
        List<String[]> chapters = new ArrayList<>(); // {title, paragraphs separated by \n}

        Book(String name, String author, int kind, String intro, String... chapters) {
            this.name = name;
            this.author = author;
            this.kind = kind;
            this.intro = intro;
            for (int i = 0; i + 1 < chapters.length; i += 2) this.chapters.add(new String[]{chapters[i], chapters[i + 1]});
        }
    }

    final List<Book> books = new ArrayList<>();
    public volatile boolean failing;
    /** While above 0, a book file's text is held back that many milliseconds (a slow download). */
    public volatile int slowDownload;
    public int siteVersion = 1;
    /**
     * Served as sites.zip in insertion order, since the map is linked.
     */
    public final Map<String, String> updateFiles = new LinkedHashMap<>();

    public BookSite(int port) {
        super(port);
        books.add(new Book("青山剑客", "林远", 1, "少年陈默带着父亲留下的旧剑走出青山镇，一路向南，去找十年前失约的师兄。",
                "第一章 离乡", "天刚亮，陈默背起旧剑，走出了青山镇。\n镇口的老槐树下，师父只说了一句：剑要走得直，人也一样。",
                "第二章 渡口", "江边的渡口只有一条船。\n撑船的老人看了看他的剑，说：这把剑，我三十年前见过。",
                "第三章 夜雨", "雨下了一整夜，破庙里挤满了躲雨的人。\n陈默守着火堆，听他们讲南边的剑会。",
                "第四章 比剑", "剑会设在湖心的小岛上。\n陈默上台时，台下有人笑出了声，直到他拔出了剑。"));
        books.add(new Book("山海星途", "苏晴", 2, "飞船山海号载着一座城市的人，驶向四光年外的新家。",
                "第一章 启航", "山海号离港的那天，港口挤满了送行的人。\n林小禾把最后一张地球的照片贴在舱壁上。",
                "第二章 休眠", "船上的人轮流休眠，每一班醒着的人看守十年。\n小禾是第一班。",
                "第三章 信号", "第七年，接收器收到了一段重复的信号。\n没有人知道它来自哪里。",
                "第四章 新家", "新家的天空是淡紫色的。\n小禾走下舷梯，踩到了第一片陌生的土地。"));
        books.add(new Book("江南旧事", "周白", 3, "写给外婆的小镇：石桥、河灯和漫长的雨季。",
                "第一章 石桥", "外婆家门口有一座石桥，桥下的水一年四季都是绿的。\n我在桥上学会了数船。",
                "第二章 河灯", "七月的晚上，河面上漂满了河灯。\n外婆说，每一盏灯都是一句没说出口的话。",
                "第三章 雨季", "梅雨一来，屋里的墙都是湿的。\n外婆把旧书一本一本摊在床上晾着。",
                "第四章 回去", "多年以后我回到小镇，石桥还在。\n桥下的水，依旧是绿的。"));
    }

    public static void main(String[] args) throws IOException {
        BookSite site = new BookSite(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        site.start(SOCKET_READ_TIMEOUT, false);
        System.out.println("book site: http://localhost:" + site.getListeningPort() + "/");
    }

    /** Adds a chapter at the end of book id (1, 2, ...). */
    public synchronized void addChapter(int id, String title, String text) {
        // id counts from 1, and an id out of range throws IndexOutOfBoundsException.
        books.get(id - 1).chapters.add(new String[]{title, text});
    }

    /** Takes the last chapter of book id off again. */
    public synchronized void removeLastChapter(int id) {
        // A book needs at least one chapter, because bookPage and bookList read the last one.
        books.get(id - 1).chapters.remove(books.get(id - 1).chapters.size() - 1);
    }

    /**
     * Synchronized with addChapter and removeLastChapter, so a page never sees a chapter list
     * mid-change.
     */
    @Override
    public synchronized Response serve(IHTTPSession session) {
        if (session.getMethod() == Method.POST) {
            try {
                session.parseBody(new HashMap<String, String>());
            } catch (Exception e) {
                return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain", "bad form");
            }
        }
        // This check comes after the form is parsed, so a bad POST form still gets 400 while
        // failing is set.
        if (failing) return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/html; charset=utf-8", page("服务器错误", "<h1>500</h1><p>服务器暂时无法访问</p>"));
        // The leading slash is dropped before splitting, so /book/2/5.html gives book, 2 and
        // 5.html, and / gives one empty part, the home page.
        String[] path = session.getUri().substring(1).split("/");
        Map<String, List<String>> params = session.getParameters();
        // A page below 1 or not a number becomes 1: page=abc gives 0, then 1.
        int page = Math.max(1, number(param(params, "page")));
        String text = null;
        if (path[0].isEmpty()) text = home();
        else if (path[0].equals("search") && path.length == 1) text = search(param(params, "q"), page);
        else if (path[0].equals("kind") && path.length == 2) text = kind(number(path[1]), page);
        else if (path[0].equals("downloader") && path.length == 2) {
            if (path[1].equals("ver.txt")) return newFixedLengthResponse(Response.Status.OK, "text/plain; charset=utf-8", "" + siteVersion);
            if (path[1].equals("selected.txt") || path[1].equals("selected2.txt"))
                return newFixedLengthResponse(Response.Status.OK, "text/plain; charset=utf-8", "shuku\nshuku2\n");
            if (path[1].equals("sites.zip") || path[1].equals("freebooks.zip")) {
                byte[] zip = zip(path[1].equals("sites.zip") ? updateFiles
                        : java.util.Collections.singletonMap("freebooks.json", freeBooks("http://" + session.getHeaders().get("host"))));
                return newFixedLengthResponse(Response.Status.OK, "application/zip", new java.io.ByteArrayInputStream(zip), zip.length);
            }
        }
        else if (path[0].equals("images") && path.length == 1) text = images(param(params, "q"));
        else if (path[0].equals("cover") && path.length == 2 && path[1].endsWith(".png") && book(path[1].substring(0, path[1].length() - 4)) != null) {
            byte[] png = cover(book(path[1].substring(0, path[1].length() - 4)).kind);
            return newFixedLengthResponse(Response.Status.OK, "image/png", new java.io.ByteArrayInputStream(png), png.length);
        }
        else if (path[0].equals("download") && path.length == 2 && path[1].endsWith(".txt")) {
            Book b = book(path[1].substring(0, path[1].length() - 4));
            if (b != null) {
                final byte[] data = bookText(b).getBytes(java.nio.charset.StandardCharsets.UTF_8);
                // hold is read now, and the sleep runs while the body is sent, after serve has let
                // go of the lock.
                final int hold = slowDownload;
                Response r = newFixedLengthResponse(Response.Status.OK, "text/plain; charset=utf-8", new java.io.ByteArrayInputStream(data) {
                    @Override
                    public synchronized int read(byte[] buf, int off, int len) {
                        // Sleeps only once, before the first bytes, while pos is still 0.
                        if (pos == 0 && hold > 0) try { Thread.sleep(hold); } catch (InterruptedException e) { }
                        return super.read(buf, off, len);
                    }
                }, data.length);
                r.addHeader("Content-Disposition", "attachment; filename=\"" + path[1] + "\"");
                return r;
            }
        } else if (path[0].equals("book") && path.length >= 2) {
            Book b = book(path[1]);
            if (b != null && path.length == 2) text = bookPage(b, path[1]);
            else if (b != null && path.length == 3 && path[2].equals("list")) text = chapterList(b, path[1], page);
            else if (b != null && path.length == 3 && path[2].endsWith(".html"))
                text = chapter(b, path[1], number(path[2].substring(0, path[2].length() - 5)));
        }
        if (text == null) return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/html; charset=utf-8", page("没有找到", "<p>没有这个网页</p>"));
        return newFixedLengthResponse(Response.Status.OK, "text/html; charset=utf-8", text);
    }

    String home() {
        StringBuilder sb = new StringBuilder("<form action=\"/search\"><input name=\"q\"><button>搜索</button></form><ul class=\"kinds\">");
        for (int k = 1; k <= KINDS.length; k++) sb.append("<li><a href=\"/kind/").append(k).append("\">").append(KINDS[k - 1]).append("</a></li>");
        return page("书库", sb.append("</ul>").toString());
    }

    String search(String words, int page) {
        List<Integer> found = new ArrayList<>();
        for (int i = 0; i < books.size(); i++) {
            // An empty query finds nothing rather than every book.
            if (!words.isEmpty() && (books.get(i).name.contains(words) || books.get(i).author.contains(words))) found.add(i);
        }
        return bookList("搜索：" + escape(words), found, page, "/search?q=" + encode(words) + "&amp;page=");
    }

    String images(String words) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < books.size(); i++) {
            // This also matches a query that holds a whole book name, such as the name followed by
            // more words.
            if (!words.isEmpty() && (words.contains(books.get(i).name) || books.get(i).name.contains(words) || books.get(i).author.contains(words)))
                sb.append("<img class=\"cover\" src=\"/cover/").append(i + 1).append(".png\" alt=\"").append(books.get(i).name).append("\">");
        }
        return page("图片：" + escape(words), sb.toString());
    }

    /** A 70x100 PNG of one colour: the cover of a book of kind k. */
    static byte[] cover(int k) {
        // k must be 1 to 3, and any other kind throws.
        int w = 70, h = 100, rgb = new int[]{0xB71C1C, 0x1565C0, 0x2E7D32}[k - 1];
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            // Each row starts with filter byte 0, then 3 bytes a pixel: 70 pixels give 211 bytes a
            // row.
            raw.write(0);
            for (int x = 0; x < w; x++) { raw.write(rgb >> 16); raw.write(rgb >> 8 & 255); raw.write(rgb & 255); }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(0x89); png.write('P'); png.write('N'); png.write('G');
        png.write(13); png.write(10); png.write(26); png.write(10);
        // The 13-byte header holds width, height, bit depth 8 and colour type 2 (RGB), then
        // compression, filter and interlace all 0.
        java.nio.ByteBuffer head = java.nio.ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0);
        chunk(png, "IHDR", head.array());
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        try (java.util.zip.DeflaterOutputStream d = new java.util.zip.DeflaterOutputStream(z)) {
            d.write(raw.toByteArray());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        chunk(png, "IDAT", z.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    static void chunk(ByteArrayOutputStream png, String type, byte[] data) {
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        crc.update(type.getBytes(java.nio.charset.StandardCharsets.US_ASCII));
        crc.update(data);
        byte[] len = java.nio.ByteBuffer.allocate(4).putInt(data.length).array();
        png.write(len, 0, 4);
        png.write(type.getBytes(java.nio.charset.StandardCharsets.US_ASCII), 0, 4);
        png.write(data, 0, data.length);
        png.write(java.nio.ByteBuffer.allocate(4).putInt((int) crc.getValue()).array(), 0, 4);
    }

    String kind(int k, int page) {
        if (k < 1 || k > KINDS.length) return null;
        List<Integer> found = new ArrayList<>();
        for (int i = 0; i < books.size(); i++) if (books.get(i).kind == k) found.add(i);
        return bookList(KINDS[k - 1], found, page, "/kind/" + k + "?page=");
    }

    String bookList(String title, List<Integer> ids, int page, String pageLink) {
        StringBuilder sb = new StringBuilder();
        // Page 2 shows entries 10 to 19 of ids, and a page past the end is empty but still answers
        // 200.
        for (int i = (page - 1) * BOOKS_PER_PAGE; i < Math.min(ids.size(), page * BOOKS_PER_PAGE); i++) {
            Book b = books.get(ids.get(i));
            sb.append("<div class=\"book\"><a class=\"name\" href=\"/book/").append(ids.get(i) + 1).append("\">").append(b.name)
                    .append("</a> <span class=\"author\">作者：").append(b.author).append("</span> <span class=\"kind\">")
                    .append(KINDS[b.kind - 1]).append("</span> <span class=\"last\">").append(b.chapters.get(b.chapters.size() - 1)[0])
                    .append("</span><p class=\"intro\">").append(b.intro).append("</p></div>");
        }
        if (ids.size() > page * BOOKS_PER_PAGE) sb.append("<a class=\"next\" href=\"").append(pageLink).append(page + 1).append("\">下一页</a>");
        return page(title, sb.toString());
    }

    String bookPage(Book b, String id) {
        int last = b.chapters.size();
        return page(b.name, "<h1>" + b.name + "</h1><p><span class=\"author\">作者：" + b.author + "</span> <span class=\"kind\">"
                + KINDS[b.kind - 1] + "</span></p><div class=\"intro\">" + b.intro + "</div><p><a class=\"catalog\" href=\"/book/" + id
                + "/list\">章节目录</a> <a class=\"download\" href=\"/download/" + id + ".txt\">下载TXT</a></p><p>最新章节：<a class=\"last\" href=\"/book/"
                + id + "/" + last + ".html\">" + b.chapters.get(last - 1)[0] + "</a></p>");
    }

    String chapterList(Book b, String id, int page) {
        StringBuilder sb = new StringBuilder("<h1>" + b.name + "</h1><ul class=\"chapters\">");
        // Chapters count from 1, so page 2 lists chapters 4 to 6.
        for (int n = (page - 1) * CHAPTERS_PER_PAGE + 1; n <= Math.min(b.chapters.size(), page * CHAPTERS_PER_PAGE); n++)
            sb.append("<li><a href=\"/book/").append(id).append("/").append(n).append(".html\">").append(b.chapters.get(n - 1)[0]).append("</a></li>");
        sb.append("</ul>");
        if (b.chapters.size() > page * CHAPTERS_PER_PAGE) sb.append("<a class=\"next\" href=\"/book/").append(id).append("/list?page=").append(page + 1).append("\">下一页</a>");
        return page(b.name, sb.toString());
    }

    String chapter(Book b, String id, int n) {
        // An out-of-range n, including 0 from a name that is not a number, gives null and so 404.
        if (n < 1 || n > b.chapters.size()) return null;
        String[] c = b.chapters.get(n - 1);
        String next = n < b.chapters.size() ? "<a class=\"next-chapter\" href=\"/book/" + id + "/" + (n + 1) + ".html\">下一章</a>" : "";
        return page(c[0], "<h1 class=\"title\">" + c[0] + "</h1><div id=\"content\"><p>" + c[1].replace("\n", "</p><p>") + "</p></div>" + next);
    }

    /** The hot books: each book as the free book source (free_source.json, 免费书库) finds it here. */
    String freeBooks(String host) {
        StringBuilder s = new StringBuilder("[");
        for (int i = 0; i < books.size(); i++) {
            Book b = books.get(i);
            s.append(i == 0 ? "{" : ",{").append("\"bookName\":\"").append(b.name).append("\",\"author\":\"").append(b.author)
                    .append("\",\"description\":\"").append(b.intro).append("\",\"bookUrl\":\"").append(host).append("/book/").append(i + 1)
                    .append("\",\"coverUrl\":\"").append(host).append("/cover/").append(i + 1).append(".png\",\"sourceUrl\":\"").append(host)
                    .append("\",\"sourceName\":\"免费书库\"}");
        }
        return s.append("]").toString();
    }

    byte[] zip(Map<String, String> files) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, String> f : files.entrySet()) {
                zip.putNextEntry(new ZipEntry(f.getKey()));
                zip.write(f.getValue().getBytes("UTF-8"));
                zip.closeEntry();
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return bytes.toByteArray();
    }

    String bookText(Book b) {
        StringBuilder sb = new StringBuilder(b.name + "\n作者：" + b.author + "\n\n" + b.intro + "\n");
        for (String[] c : b.chapters) sb.append("\n").append(c[0]).append("\n\n").append(c[1]).append("\n");
        return sb.toString();
    }

    Book book(String id) {
        int i = number(id);
        // ids count from 1, and 0 (from a non-number) or an id past the end gives null.
        return i >= 1 && i <= books.size() ? books.get(i - 1) : null;
    }

    static String page(String title, String body) {
        // Title and body go in as they are, and only the search and image titles are escaped by
        // their callers.
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body>" + body + "</body></html>";
    }

    static String param(Map<String, List<String>> params, String name) {
        List<String> v = params.get(name);
        // Only the first value counts, trimmed, and a missing name gives an empty string.
        return v == null || v.isEmpty() ? "" : v.get(0).trim();
    }

    static int number(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
