/*
 * Collects book metadata and reader comments from web sites described by rules in a JSON config,
 * and dispatches app-wide background requests onto the main thread. initCollectEngine loads the
 * rules into sources, and autoCollect then gives each book its own list of rule clones. Each rule
 * runs in two steps: a search page goes to collectBookMeta to find the matching entry, and an
 * optional comment page goes to collectBookComments. Both parse HTML with marker chains through
 * getData and getDataFinal. submitResult waits until every rule of the book has finished, then
 * updateBookMetaAndComments shuffles and deduplicates the comments and hands the book to
 * DiscussHelper.
 */
package com.dalvorio.WB.collect;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;

import com.dalvorio.WB.BrowserAct;
import com.dalvorio.WB.DownloadTask;
import com.dalvorio.WB.DownloadTaskBrowser;
import com.dalvorio.WB.S;
import com.dalvorio.WB.WB;
import com.dalvorio.WB.WebBookDetailAct;
import com.dalvorio.baseapplication.login.AccountData;
import com.dalvorio.baseapplication.DensityUtil;
import com.dalvorio.discuss.TS;
import com.dalvorio.discuss.DiscussHelper;
import com.dalvorio.discuss.DiscussHelper.WWBookMeta;
import com.dalvorio.discuss.DiscussHelper.WWComment;
import com.dalvorio.seekbooks.ActivityMain;
import com.dalvorio.seekbooks.ActivityTxt;
import com.dalvorio.seekbooks.AccountPayManager;
import com.brirator.aaa.AppConfig;
import com.brirator.aaa.BookDatabase;
import com.brirator.aaa.FileUtils2;
import com.brirator.aaa.WebBook;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * All state is static, so one rule list and one handler serve the whole app.
 */
public class AutoCollect {
    /**
     * The same name is used for the user override under AppConfig.configPath and for the bundled
     * asset fallback.
     */
    public static final String AUTO_COLLECT_FILE = "auto_collect.json";
    /**
     * Default cap for getData values; cleanData cuts longer text to this many characters plus
     * "...".
     */
    public final static int MAX_FIELD_CHARS = 1000;

    /**
     * Parsed rule list with one CollectBean per site, filled by initCollectEngine and used as
     * templates that autoCollect clones for each book.
     */
    public static List<CollectBean> sources;
    /**
     * Tri-state: null means the rules have not been loaded yet, false means loading produced no
     * rules, true means sources is usable.
     */
    public static Boolean initOk = null;
    /**
     * Set by the what == 101 message just before WebBookDetailAct is started with
     * fromDiscoveryBook.
     */
    public static TS.Book discoveryBook;

    /**
     * Compares the current time with the time saved by DiscussHelper.saveTagsCollectedTime for
     * this title and author; AppConfig.forceCollect makes it return false, so collection always
     * runs.
     */
    public static boolean alreadyCollectedRecently(String bookName, String author) {
        //避免在短时间内重复收集评论
        return !AppConfig.forceCollect && System.currentTimeMillis() - DiscussHelper.getTagsCollectedTime(bookName, author) <= FileUtils2.intervalMillis(15L);
    }

    /**
     * Entry point for one book, reached through handler message 0. It resets the book's flags and
     * its per-source list, then either publishes what is already known or starts one download per
     * source, whose results come back through submitResult.
     */
    public static void autoCollect(WWBookMeta book) {
        book.finished = false;
        book.success = false;
        book.sourceBeans.clear();
        boolean collectTags = !AppConfig.collectDisabled;
        if (!AppConfig.collectAllowed()) collectTags = false;
        // The rules are loaded once, lazily; afterwards initOk is non-null, so unboxing it below
        // cannot meet null.
        if (initOk == null) initCollectEngine();
        if (!initOk) {
            collectTags = false;
        }
        // With nothing to download, the data is published straight away, so callers still get a
        // DiscussHelper update.
        if (alreadyCollectedRecently(book.original.getBookName(), book.original.getBookAuthor()) || !collectTags) {
            updateBookMetaAndComments(book);
        } else {
            // The timestamp is stored before any download starts, so a second request for the same
            // book during this run counts as recent and does not start a parallel collection.
            DiscussHelper.saveTagsCollectedTime(book.original.getBookName(), book.original.getBookAuthor());
            for (int i = 0; i < sources.size(); i++) {
                book.sourceBeans.add(sources.get(i).clone());
            }
            boolean started = false;
            for (int i = 0; i < book.sourceBeans.size(); i++) {
                CollectBean bean = (CollectBean) book.sourceBeans.get(i);
                // Every bean is first marked finished, and autoCollectBean clears the flag for the
                // beans it starts, so beans skipped here never hold back the all-finished check in
                // submitResult.
                bean.finished = true;
                // In tags-only mode, a source without a tags rule has nothing to add and is
                // skipped.
                if (!book.collectTagsOnly || !DensityUtil.isNull(bean.tags)) {
                    autoCollectBean(bean, book, null, null);
                    started = true;
                }
            }
            // If every source was skipped, no callback will ever call submitResult, so the book is
            // published here instead.
            if (!started) updateBookMetaAndComments(book);
        }
    }

    private static String cleanData(String str, int maxChars) {
        str = str.trim();
        // A protocol-relative image link with this prefix gets an http scheme; substring(2) drops
        // the leading "//".
        if (str.startsWith("//img.yc.ireader")) {
            str = "http://" + str.substring(2);
        } else {
            // Other text loses site UI phrases such as "(expand)", "edited at " and "expand to
            // read full text".
            str = str.replace("(展开)", "");
            str = str.replace("编辑于 ", "");
            str = str.replace("展开阅读全文", "");
            // Runs of blank-line pairs collapse, so "a\n\n\n\nb" becomes "a\nb".
            str = str.replaceAll("(\n\n)+", "\n");
            // U+FFFC is the object replacement character that Html.fromHtml leaves where an image
            // was.
            str = str.replace("\uFFFC", "");
            str = str.replaceAll("<img .*?/>", "");
        }
        // With maxChars 1000, a 1200-character text becomes 1000 characters plus "..."; a maxChars
        // of 0 or 1 disables the cut.
        if (maxChars > 1 && str.length() > maxChars) str = str.substring(0, maxChars) + "...";
        return str;
    }

    /**
     * Returns null for an empty link; otherwise resolves it against the page URL through
     * FileUtils2.absoluteUrl.
     */
    private static String mergeUrl(String srcUrl, String url) {
        return FileUtils2.isEmpty(url) ? null : FileUtils2.absoluteUrl(srcUrl, url);
    }

    /**
     * A URL counts only when it is non-empty and not flagged by DensityUtil.isYousuuEmptyPic.
     */
    private static boolean validatedUrl(String url) {
        return !FileUtils2.isEmpty(url) && !DensityUtil.isYousuuEmptyPic(url);
    }

    /**
     * Case-insensitive equality; s1 must be non-null, which holds for its callers here because
     * getData returns "" instead of null.
     */
    private static boolean same(String s1, String s2) {
        return s1.toLowerCase().equals(s2.toLowerCase());
    }

    /**
     * Rejects empty titles and titles that mention films, TV, actors, acting, dubbing or
     * premieres, so articles about screen adaptations are not taken as reviews of the book.
     */
    private static boolean invalidatedBookTitle(String t) {
        if (FileUtils2.isEmpty(t)) return true;
        if (t.contains("大片") || t.contains("片子") || t.contains("开播") || t.contains("爆款") || t.contains("配音")
                || t.contains("演员") || t.contains("演技") || t.contains("影片") || t.contains("电视") || t.contains("电影"))
            return true;
        return false;
    }

    /**
     * Boundary characters for titleFitBookName are any non-Chinese character plus a few Chinese
     * function words (of, is, read, this, say), so a name buried inside a longer Chinese word is
     * not accepted.
     */
    private static boolean isBookNameSplit(char ch) {
        return ch == '的' || ch == '是' || ch == '读' || ch == '这' || ch == '说' || !DiscussHelper.isChineseChar(ch);
    }

    /**
     * Cuts at the first full-width or ASCII parenthesis, colon or space, tried in that order and
     * only when it is not at index 0, so "Name（full set）" becomes "Name".
     */
    private static String possibleBookName1(String s) {
        if (s.indexOf("（") > 0) s = s.substring(0, s.indexOf("（")).trim();
        else if (s.indexOf("(") > 0) s = s.substring(0, s.indexOf("(")).trim();
        else if (s.indexOf("：") > 0) s = s.substring(0, s.indexOf("：")).trim();
        else if (s.indexOf(":") > 0) s = s.substring(0, s.indexOf(":")).trim();
        else if (s.indexOf(" ") > 0) s = s.substring(0, s.indexOf(" ")).trim();
        return s;
    }

    /**
     * Drops a trailing part marker: "Name第二部" becomes "Name" when the character after 第 passes
     * WebBook.isChineseNumeral; a 第 at index 0 or at the very end is left alone.
     */
    private static String possibleBookName2(String s) {
        int pos = s.indexOf("第");
        if (pos > 0 && pos < s.length() - 1) {
            if (WebBook.isChineseNumeral(s.charAt(pos + 1))) s = s.substring(0, pos);
        }
        return s;
    }

    /**
     * Maps a listing made of bookName immediately followed by a numeral character back to bookName
     * itself.
     */
    private static String possibleBookName3(String s, String bookName) {
        if (s.startsWith(bookName) && s.length() > bookName.length() && WebBook.isChineseNumeral(s.charAt(bookName.length())))
            s = bookName;
        return s;
    }

    /**
     * Strips everything up to a closing square bracket and then everything from the first space,
     * so "[x]Name extra" becomes "Name".
     */
    private static String possibleAuthor1(String s) {
        if (s.indexOf("]") > 0) s = s.substring(s.indexOf("]") + 1).trim();
        if (s.indexOf(" ") > 0) s = s.substring(0, s.indexOf(" ")).trim();
        return s;
    }

    /**
     * Requires an exact, case-sensitive match with the original book. After collectBookMeta finds
     * an entry it copies the original name and author into empty fields, so this check is how step
     * 0 is judged a success.
     */
    private static boolean allowUpdateBook(WWBookMeta book, String bookName, String author) {
        return !FileUtils2.isEmpty(bookName) && !FileUtils2.isEmpty(author) && bookName.equals(book.original.getBookName()) && author.equals(book.original.getBookAuthor());
    }

    /**
     * Names shorter than three characters never fit, and only the first occurrence is checked. For
     * example, "ABC" fits "《ABC》读后感" because 《 and 》 are non-Chinese split characters.
     */
    private static boolean titleFitBookName(String title, String bookName) {
        if (bookName.length() >= 3) {
            int pos = title.indexOf(bookName);
            if (pos == -1) return false;
            if (pos > 0 && !isBookNameSplit(title.charAt(pos - 1))) return false;
            int right = pos + bookName.length();
            if (right < title.length() && !isBookNameSplit(title.charAt(right))) return false;
            return true;
        }
        return false;
    }

    /**
     * Numeric status codes: "0" gives the ongoing-serial label and "1" the completed label; any
     * other text passes through unchanged.
     */
    private static String getState(String str) {
        if (str.equals("0")) return "连载";
        else if (str.equals("1")) return "完结";
        else return str;
    }

    /**
     * "1234567" gives "123万字" through integer division by 10000, and "5000" gives the
     * locale-formatted "5,000" in an English locale. Exactly 10000 is formatted as a plain number,
     * while non-numbers, 0 and negatives are returned unchanged.
     */
    private static String getChars(String str) {
        if (FileUtils2.isNumber(str)) {
            int cs = FileUtils2.toInt(str);
            if (cs > 10000) str = (cs / 10000) + "万字";
            else if (cs > 0) {
                str = NumberFormat.getInstance().format(cs);
            }
        }
        return str;
    }

    /**
     * Plain text just loses its quotes and spaces. For markup, it collects the text between each
     * '>' and the next '<', joined with commas, so "<a>x</a><a>y</a>" gives "x,y"; text after the
     * last '>' is not collected.
     */
    private static String getTags(String str) {
        String tagstr = "";
        if (!str.contains("<")) return str.replace("\"", "").replace(" ", "");
        int pos = 0;
        while (pos != -1) {
            // text between the previous '>' and the next '<'
            int left = str.indexOf("<", pos);
            if (left == -1) break;
            // On the first pass pos is 0, so text before the first '<' is taken from the start; on
            // later passes pos points at a '>' and is moved past it.
            pos = pos == 0 ? 0 : pos + 1;
            String tag = str.substring(pos, left).trim();
            if (!FileUtils2.isEmpty(tag)) tagstr = tagstr + (tagstr.length() > 0 ? "," + tag : tag);
            pos = str.indexOf(">", left);
        }
        return tagstr;
    }

    /**
     * Finds urlTag, then the nearest href=" before it (atBack) or after it, and takes the value up
     * to the next quote.
     */
    private static String getUrl(DownloadTask.Result result, String htm, String urlTag, boolean atBack) {
        if (FileUtils2.isEmpty(urlTag)) return null;
        int pos = htm.indexOf(urlTag);
        if (pos == -1) return null;

        // lastIndexOf with pos searches backwards from urlTag, for rules where the marker follows
        // the link.
        pos = atBack ? htm.lastIndexOf("href=\"", pos) : htm.indexOf("href=\"", pos);
        if (pos == -1) return null;
        // pos += 6 skips the six characters of href=", so the value starts at the first URL
        // character; an empty value (pos2 == pos) yields null.
        int pos2 = htm.indexOf("\"", pos += 6);
        if (pos2 <= pos) return null;
        // Html.fromHtml turns entities such as &amp; back into plain characters.
        String url = Html.fromHtml(htm.substring(pos, pos2)).toString();
        // A link that contains a percent-encoded "//" is decoded as a whole before it is resolved
        // against final_url.
        if (url.contains("%2F%2F")) url = Uri.decode(url);
        url = mergeUrl(result.final_url, url);
        return url;
    }

    /**
     * Step-0 parser for a search result page; result.obj1 and obj2 carry the rule and the book set
     * in autoCollectBean. The page is cut into blocks between bookStart and bookEnd, and each
     * block is tested either as a review article or as a book listing.
     */
    public static void collectBookMeta(DownloadTask.Result result) {
        String htm = result.html;
        if (FileUtils2.isEmpty(htm)) return;

        CollectBean bean = (CollectBean) result.obj1;
        WWBookMeta book = (WWBookMeta) result.obj2;
        String orgBookName = book.original.getBookName();
        String orgBookAuthor = book.original.getBookAuthor();
        boolean found = false;
        int pos = 0;
        List<WWComment> longComments = new ArrayList<>();
        while (true) {
            int left = htm.indexOf(bean.bookStart, pos);
            if (left == -1) break;
            // The next search resumes at the end marker; a missing end marker makes the block run
            // to the end of the page and ends the loop after it.
            int right = pos = htm.indexOf(bean.bookEnd, left + bean.bookStart.length());
            String bookPart = htm.substring(left, right == -1 ? htm.length() : right);

            // Review-search sources treat each block as a candidate article, and the article URL
            // is stored as the comment content instead of text.
            if (bean.lcommentOnly) {
                String t = getData(bookPart, bean.lcommentTitle);
                if (!invalidatedBookTitle(t)) {
                    // %book in sectionHas stands for the book name; the second form matches pages
                    // that highlight the name with <em>.
                    String sh = bean.sectionHas.replace("%book", orgBookName);
                    String sh2 = bean.sectionHas.replace("%book", "<em>" + orgBookName + "</em>");
                    // && binds tighter than ||, so a block is accepted when the title holds sh, or
                    // when the name fits the title and either the title says novel (小说) or the
                    // block holds either marker.
                    if (t.contains(sh) || titleFitBookName(t, orgBookName) && (
                            t.contains("小说") || bookPart.contains(sh) || bookPart.contains(sh2))) {
                        String url = getUrl(result, bookPart, bean.lcommentUrlTag, bean.lcommentUrlAtBack);
                        if (validatedUrl(url)) {
                            WWComment cm = new WWComment();
                            cm.title = t;
                            cm.author = bean.lcommentAuthor;
                            cm.content = mergeUrl(result.final_url, url);
                            cm.fromSource = bean.sourceName;
                            longComments.add(cm);
                        }
                    }
                }
            } else {
                String cover;
                // Book-listing sources: the first block whose author and name both match ends the
                // scan.
                String possibleBookName = getData(bookPart, bean.bookName), possibleAuthor = getData(bookPart, bean.author);
                // The author must match exactly or after possibleAuthor1; the name may match
                // exactly, through titleFitBookName, or after any of the three cleanups. An empty
                // sectionHas skips the section check.
                found = (FileUtils2.isEmpty(bean.sectionHas) || bookPart.contains(bean.sectionHas)) && (same(possibleAuthor, orgBookAuthor)
                        || same(possibleAuthor1(possibleAuthor), orgBookAuthor)) && (
                        same(possibleBookName, orgBookName) || titleFitBookName(possibleBookName, orgBookName)
                                || same(possibleBookName1(possibleBookName), orgBookName)
                                || same(possibleBookName2(possibleBookName), orgBookName)
                                || same(possibleBookName3(possibleBookName, orgBookName), orgBookName)
                );
                if (found) {
                    // Fields are filled only while still empty, so with several sources the first
                    // one to supply a value keeps it.
                    if (FileUtils2.isEmpty(book.bookName)) book.bookName = orgBookName;
                    if (FileUtils2.isEmpty(book.author)) book.author = orgBookAuthor;
                    if (FileUtils2.isEmpty(book.tags)) book.tags = getTags(getData(bookPart, bean.tags, MAX_FIELD_CHARS, true));
                    if (FileUtils2.isEmpty(book.chars)) book.chars = getChars(getData(bookPart, bean.chars));
                    if (FileUtils2.isEmpty(book.state)) book.state = getState(getData(bookPart, bean.state));
                    if (FileUtils2.isEmpty(book.latestDate)) book.latestDate = getData(bookPart, bean.latestDate);
                    if (FileUtils2.isEmpty(book.description)) book.description = getData(bookPart, bean.description);
                    cover = getData(bookPart, bean.coverUrl);
                    if (validatedUrl(cover)) {
                        cover = Uri.decode(cover);
                        cover = mergeUrl(result.final_url, cover);
                        if (FileUtils2.isEmpty(book.coverUrl)) book.coverUrl = cover;
                    }

                    // A bookUrlFormat together with an extracted id builds the comment page URL by
                    // replacing %s; otherwise the link is taken from the block through
                    // commentUrlTag.
                    if (!FileUtils2.isEmpty(bean.bookUrlFormat) && !FileUtils2.isEmpty(bean.bookUrlId)) {
                        String bookId = getData(bookPart, bean.bookUrlId);
                        if (!FileUtils2.isEmpty(bookId)) book.commentUrl = bean.bookUrlFormat.replace("%s", bookId);
                    } else {
                        book.commentUrl = getUrl(result, bookPart, bean.commentUrlTag, bean.commentUrlAtBack);
                    }
                    AppConfig.log(bean.sourceName, "META OK, COVER: " + book.coverUrl);
                    if (!FileUtils2.isEmpty(bean.tags))
                        AppConfig.log("tags: " + getTags(getData(bookPart, bean.tags, MAX_FIELD_CHARS, true)),
                                getData(bookPart, bean.chars), getData(bookPart, bean.state), getData(bookPart, bean.latestDate));

                    // For sources whose book page is itself a review, the entry is added as a long
                    // comment holding commentUrl.
                    if (bean.bookIsLComment) {
                        WWComment cm = new WWComment();
                        cm.title = possibleBookName + " - " + possibleAuthor;
                        cm.author = bean.lcommentAuthor;
                        cm.content = book.commentUrl;
                        cm.fromSource = bean.sourceName;
                        if (!FileUtils2.isEmpty(cm.content) && !duplicatedComment(book, cm.content)) book.lcomments.add(cm);
                    }
                    break; //found!
                }
            }
            if (right == -1) break;
        }
        // Falls back to searching the whole page when the matched block gave no comment link.
        if (found && FileUtils2.isEmpty(book.commentUrl)) {
            book.commentUrl = getUrl(result, htm, bean.commentUrlTag, bean.commentUrlAtBack);
        }

        if (longComments.size() > 0) {
            // Collections.sort is stable, so titles containing 《 move to the front and the rest
            // keep their page order.
            Collections.sort(longComments, new Comparator<WWComment>() {
                @Override
                public int compare(WWComment c1, WWComment c2) {
                    boolean v1 = c1.title.contains("《"), v2 = c2.title.contains("《");
                    if (v1 && !v2) return -1;
                    else if (!v1 && v2) return 1;
                    return 0;
                }
            });
            // Duplicates are checked against book.comments and book.addedComments, and the
            // brackets are stripped only from comments that are kept.
            for (WWComment c : longComments) {
                if (!duplicatedComment(book, c.content)) {
                    c.title = c.title.replace("《", "").replace("》", "");
                    AppConfig.log("长评", bean.sourceName, DensityUtil.getShortText(c.title));
                    book.lcomments.add(c);
                }
            }

        }
    }

    /**
     * tag is a chain of markers split on "@" and searched in order, each search starting where the
     * previous match ended. A "*1" marker sets the value start just after it, a "*2" marker sets
     * the value end just before it, and plain markers only move the cursor. For example,
     * "*1<b>@*2</b>" on "<p><b>Name</b>" gives start 6 and end 10, so "Name".
     */
    private static String getDataFinal(String htm, String tag, int maxChars, boolean asHtml) {
        int left = 0;
        int leftIncludeTag = -1, rightExcludeTag = -1, firstTagLen = 0;
        String[] tags = tag.split("@");
        for (String tg : tags) {
            if (FileUtils2.isEmpty(tg)) continue;
            boolean newLeftIncludeTag = tg.startsWith("*1"), newRightExcludeTag = tg.startsWith("*2");
            if (newLeftIncludeTag || newRightExcludeTag) tg = tg.substring(2);
            left = htm.indexOf(tg, left);
            // A missing marker stops the chain; the result is then "" unless a valid start and end
            // were already found.
            if (left == -1) break;
            left += (firstTagLen = tg.length());
            if (newLeftIncludeTag) leftIncludeTag = left;
            if (newRightExcludeTag) rightExcludeTag = left - firstTagLen;
        }
        if (leftIncludeTag != -1 && rightExcludeTag > leftIncludeTag) {
            tag = htm.substring(leftIncludeTag, rightExcludeTag);
            // asHtml returns the raw markup so getTags can split on tags; otherwise the text is
            // stripped of HTML and passed through cleanData.
            if (asHtml) return tag;
            return cleanData(Html.fromHtml(tag).toString(), maxChars);
        }

        return "";
    }

    private static String getData(String htm, String tag) {
        return getData(htm, tag, MAX_FIELD_CHARS, false);
    }

    /**
     * "||" separates alternative rules; the first non-empty result wins, and an empty rule gives
     * "".
     */
    private static String getData(String htm, String tag, int maxChars, boolean asHtml) {
        if (FileUtils2.isEmpty(tag)) return "";
        String[] tags = tag.split("\\|\\|");
        for (String tg : tags) {
            String data = getDataFinal(htm, tg, maxChars, asHtml);
            if (!FileUtils2.isEmpty(data)) return data;
        }
        return ("");
    }

    /**
     * Step-1 parser for the page reached through commentUrl: each block between commentStart and
     * commentEnd becomes one short comment, and a page-level description is used as a fallback.
     */
    public static void collectBookComments(DownloadTask.Result result) {
        String htm = result.html;
        if (FileUtils2.isEmpty(htm)) return;

        CollectBean bean = (CollectBean) result.obj1;
        WWBookMeta book = (WWBookMeta) result.obj2;

        if (!FileUtils2.isEmpty(bean.commentStart)) {
            int pos = 0;
            while (true) {
                int left = htm.indexOf(bean.commentStart, pos);
                if (left == -1) break;
                int right = pos = htm.indexOf(bean.commentEnd, left + bean.commentStart.length());
                String comm = htm.substring(left, right == -1 ? htm.length() : right);
                WWComment c = new WWComment();
                c.author = getData(comm, bean.commentAuthor);
                c.content = getData(comm, bean.commentContent);
                // randomSort produces a shuffled order once updateBookMetaAndComments sorts
                // descending; sources whose name contains "uc" get +100 and so tend to come first.
                c.randomSort = FileUtils2.randomInt(400) + (bean.sourceName.contains("uc") ? 100 : 0);
                c.fromSource = bean.sourceName;
                // Rejected non-empty comments are only logged.
                if (!commnentOk(c.content)) {
                    if (!FileUtils2.isEmpty(c.content))
                        AppConfig.log("#delete#", c.content);
                } else if (!duplicatedComment(book, c.content)) {
                    AppConfig.log(bean.sourceName, c.author, DensityUtil.getShortText(c.content), c.content.length());
                    book.comments.add(c);
                }
                if (right == -1) break;
            }
        }

        // The page-level description fills book.description only when step 0 left it empty.
        String desc = getData(htm, bean.commentDescription);
        if (FileUtils2.isEmpty(book.description) && !FileUtils2.isEmpty(desc)) book.description = desc;
    }

    /**
     * Besides DiscussHelper's checks, drops any comment with a numeral just before 星, such as a
     * five-star line 五星 when 五 passes WebBook.isChineseNumeral.
     */
    private static boolean commnentOk(String content) {
        if (DiscussHelper.commnentOk(content)) {
            if (DiscussHelper.isBadComment(content)) return false;
            int pos = content.indexOf("星");
            if (pos > 0 && WebBook.isChineseNumeral(content.charAt(pos - 1))) return false;
            return true;
        } else return false;
    }

    /**
     * Compares the exact content against book.comments and book.addedComments; book.lcomments is
     * not searched.
     */
    private static boolean duplicatedComment(WWBookMeta book, String content) {
        for (WWComment c : book.comments) {
            if (content.equals(c.content)) return true;
        }
        for (WWComment c : book.addedComments) {
            if (content.equals(c.content)) return true;
        }
        return false;
    }

    /**
     * Called once per bean, from onError or after its last step, and it destroys that bean's web
     * view. Only the call that finds every bean finished publishes the book, and book.finished
     * keeps a later call from publishing twice.
     */
    private static void submitResult(DownloadTask.Result result) {
        DownloadTaskBrowser.destroyWebView(result.cacheWB);
        CollectBean bean = (CollectBean) result.obj1;
        WWBookMeta book = (WWBookMeta) result.obj2;
        AppConfig.log("=========" + bean.sourceName + "========finished");
        bean.finished = true;
        if (book.finished) return;
        for (int i = 0; i < book.sourceBeans.size(); i++) {
            if (!((CollectBean) book.sourceBeans.get(i)).finished) return;
        }
        book.finished = true;
        updateBookMetaAndComments(book);
    }

    /**
     * Runs one step for one bean. With r null and url empty it builds step 0 from the search URL;
     * step 1 calls it again with the same r and the comment URL, so the callback and step carry
     * over.
     */
    private static void autoCollectBean(CollectBean bean, WWBookMeta book, DownloadTask.Result r, String url) {
        bean.finished = false;
        if (r == null) {
            r = new DownloadTask.Result();
            r.obj1 = bean;
            r.obj2 = book;
        }
        if (FileUtils2.isEmpty(url)) {
            // The search key is the original title, optionally followed by a space and the author;
            // it is encoded with keyEncode and put in place of %s in searchUrl.
            String key = book.original.getBookName() + (bean.searchIncludeAuthor ? " " + book.original.getBookAuthor() : "");
            key = S.encode(key, bean.keyEncode);
            url = bean.searchUrl.replace("%s", key);
        }
        // The callback is created once per Result and reused for step 1.
        if (r.callback == null) r.callback = new DownloadTask.Callback() {
            @Override
            public void onProgress(DownloadTask.Result r, int timeout, int max) {
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError(DownloadTask.Result r, String errMsg) {
                submitResult(r);
            }

            @Override
            public void onFinish(DownloadTask.Result r) {
                AppConfig.log(r.final_url, r.html.length());
                CollectBean bean = (CollectBean) r.obj1;
                WWBookMeta book = (WWBookMeta) r.obj2;
                if (r.step == 0) {
                    // Without this, a commentUrl left by an earlier source would send this source
                    // to step 1 even when it found nothing.
                    book.commentUrl = null; //不管成功与否，都要清空起来
                    collectBookMeta(r);
                    boolean next = false;
                    if (allowUpdateBook(book, book.bookName, book.author)) {
                        book.success = true;
                        next = !FileUtils2.isEmpty(book.commentUrl);
                        // Meta-only and tags-only requests stop after step 0 unless forTest is
                        // set.
                        if ((book.collectMetaOnly || book.collectTagsOnly) && !book.forTest) next = false;
                        if (next) {
                            r.step = 1;
                            autoCollectBean(bean, book, r, book.commentUrl);
                        }
                    }
                    if (!next) submitResult(r);
                } else if (r.step == 1) {
                    collectBookComments(r);
                    submitResult(r);
                }
            }
        };
        // A source can mark either step as noscript; then no web view is passed to
        // DownloadTask.download.
        boolean noscript = (r.step == 0 && bean.step0_noscript) || (r.step == 1 && bean.step1_noscript);
        // An existing r.cacheWB is reused; a new one is created only when the result has none.
        DownloadTaskBrowser.CacheWebView cacheWB = noscript ? null : r.cacheWB == null ? DownloadTaskBrowser.createDownloadWebView() : r.cacheWB;
        if (cacheWB != null) {
            cacheWB.timeout = bean.timeout;
            int delay = r.step == 0 ? bean.step0_delay : bean.step1_delay;
            // Negative delays are clamped to 0.
            cacheWB.forceDelayed = delay <= 0 ? 0 : delay;
            // Only a newly created view is attached, filling book.parentLay; -1 is MATCH_PARENT
            // for both dimensions.
            if (book.parentLay != null && r.cacheWB == null)
                book.parentLay.addView(cacheWB, -1, -1);
        }

        DownloadTask.download(cacheWB, r, new String[]{url, null, bean.userAgent});
    }

    /**
     * Final step on every path, whether or not anything was downloaded: it orders the short
     * comments, removes the ones already added, and hands the book to DiscussHelper.
     */
    private static void updateBookMetaAndComments(WWBookMeta book) {
        Collections.sort(book.comments, new Comparator<WWComment>() {
            @Override
            public int compare(WWComment cfirst, WWComment csecond) {
                // Sorted by descending randomSort, so boosted comments tend to come first.
                int v1 = cfirst.randomSort, v2 = csecond.randomSort;
                return v1 > v2 ? -1 : (v1 == v2 ? 0 : 1);
            }
        });

        //排除重复的短评
        for (int i = book.comments.size() - 1; i >= 0; i--) {
            // Walking i downwards lets remove(i) run without shifting entries still to be checked;
            // break stops the inner loop because entry i is gone.
            for (WWComment c : book.addedComments) {
                if (c.content.equals(book.comments.get(i).content)) {
                    book.comments.remove(i);
                    break;
                }
            }
        }
        // The same removal is applied to long comments.
        for (int i = book.lcomments.size() - 1; i >= 0; i--) {
            for (WWComment c : book.addedComments) {
                if (c.content.equals(book.lcomments.get(i).content)) {
                    book.lcomments.remove(i);
                    break;
                }
            }
        }

        // finished is set before DiscussHelper is told, including on the paths that skip
        // downloading.
        book.finished = true;
        DiscussHelper.updateBookMetaAndComments(book);
    }


    /**
     * The user file under AppConfig.configPath takes precedence over the bundled asset. initOk is
     * set to false first and becomes true only when a non-empty rule list was parsed.
     */
    public static void initCollectEngine() {
        initOk = false;
        String file = AppConfig.configPath + "/" + AUTO_COLLECT_FILE;
        String json = FileUtils2.fileExists(file) ? FileUtils2.readFileText(file) : AppConfig.readAsset(AUTO_COLLECT_FILE);
        sources = FileUtils2.parseJsonList(json, CollectBean.class);
        initOk = !FileUtils2.isEmptyList(sources);
        // A user file that parses to no rules falls back to the bundled asset.
        if (!initOk && FileUtils2.fileExists(file)) {
            json = AppConfig.readAsset(AUTO_COLLECT_FILE);
            sources = FileUtils2.parseJsonList(json, CollectBean.class);
            initOk = !FileUtils2.isEmptyList(sources);
        }
        if (initOk) for (CollectBean bean : sources) {
            // Search URLs written for S.SITE_HOST are pointed at S.SITE_HOST_URL when that is set.
            if (S.SITE_HOST_URL != null && bean.searchUrl != null) bean.searchUrl = bean.searchUrl.replace(S.SITE_HOST, S.SITE_HOST_URL);
            // Rules without a userAgent get a fixed desktop browser string.
            if (FileUtils2.isEmpty(bean.userAgent))
                bean.userAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/85.0.4183.83 Safari/537.36";
        }
    }

    /**
     * The handler runs on the main looper, so every message below is handled on the UI thread,
     * where web views for autoCollect can be created and activities started. The same instance is
     * stored in DiscussHelper.collectHandler and AccountData.resultHandler, and each msg.what code
     * expects its own payload type in msg.obj.
     */
    public static void initCollectHandler() {
        DiscussHelper.collectHandler = AccountData.resultHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0) {
                    AutoCollect.autoCollect((WWBookMeta) msg.obj);
                }
                if (msg.what == 1) {
                    // what 1 imports a local book, and the callback reports success by whether the
                    // book file exists afterwards.
                    DiscussHelper.LOCAL_BOOK book = (DiscussHelper.LOCAL_BOOK) msg.obj;
                    BookDatabase.importBook(book);
                    if (FileUtils2.fileExists(book.bookFile)) book.onResult.done(true, book);
                    else book.onResult.done(false, book);
                }
                if (msg.what == 2) {
                    WB.bookAndDiscussToShelf((DiscussHelper.LOCAL_BOOK) msg.obj);
                }
                if (msg.what == 3) {
                    // what 3 opens the in-app browser; the URL travels in the LOCAL_BOOK's author
                    // field.
                    DiscussHelper.LOCAL_BOOK book = (DiscussHelper.LOCAL_BOOK) msg.obj;
                    Intent intentit = new Intent(book.context, BrowserAct.class);
                    intentit.putExtra("url", book.author);
                    intentit.putExtra("title", "");
                    intentit.putExtra("shuping", true);
                    book.context.startActivity(intentit);
                }
                if (msg.what == 4) {
                    AccountPayManager.initAccount(false);
                }
                if (msg.what == 41) {
                    AccountData.showLoginDialog();
                }
                if (msg.what == 42) {
                    // The message is forwarded only while the main activity instance exists.
                    if (ActivityMain.instance != null) {
                        ActivityMain.instance.uiHandler.sendEmptyMessage(10232);
                    }
                }
                if (msg.what == 5) {
                    // what 5 saves the cover as a .png under the cover base name of the book file.
                    DiscussHelper.LOCAL_BOOK book = (DiscussHelper.LOCAL_BOOK) msg.obj;
                    String file = AppConfig.coverFileBase(book.bookFile) + ".png";
                    FileUtils2.downloadFile(book.coverUrl, file, null);
                }
                if (msg.what == 6) {
                    // what 6 looks up stored books by name and returns them as LOCAL_BOOK entries;
                    // success means at least one was found.
                    DiscussHelper.LOCAL_BOOK book = (DiscussHelper.LOCAL_BOOK) msg.obj;
                    List<DiscussHelper.LOCAL_BOOK> list = new ArrayList<>();
                    for (BookDatabase.BookRecord b : BookDatabase.findBooks(book.bookName)) {
                        DiscussHelper.LOCAL_BOOK bi = new DiscussHelper.LOCAL_BOOK(b.name, b.author, null);
                        bi.bookFile = b.filename;
                        bi.coverFile = AppConfig.coverFileOf(bi.bookFile);
                        bi.coverUrl = b.coverUrl;
                        list.add(bi);
                    }
                    book.onResult.done(list.size() > 0 ? true : false, list);
                }
                if (msg.what == 7) {
                    // what 7 treats bookName as an image path, copies the file into
                    // AppConfig.imagePath and makes it the background image.
                    DiscussHelper.LOCAL_BOOK book = (DiscussHelper.LOCAL_BOOK) msg.obj;
                    String bookName = book.bookName, imgFile = FileUtils2.getFilename(bookName);
                    imgFile = AppConfig.imagePath + "/" + imgFile;
                    FileUtils2.copyFile(bookName, imgFile, true);
                    AppConfig.useBgImage = true;
                    AppConfig.bgImageFile = imgFile;
                    // When a bitmap is supplied, the font color is switched to one that contrasts
                    // with the image's color, and the options are then saved.
                    if (book.obj instanceof Bitmap) {
                        int c = ActivityTxt.pickContrastColor(FileUtils2.getBitmapColor(AppConfig.getContext(), (Bitmap) book.obj), AppConfig.fontColor);
                        AppConfig.fontColor = c;
                    }
                    AppConfig.saveOptions(AppConfig.getContext());
                }
                if (msg.what == 101) {
                    // what 101 parks the book in the static discoveryBook field, because the
                    // Intent carries only a flag.
                    TS.DiscoveryBook db = (TS.DiscoveryBook) msg.obj;
                    discoveryBook = db.book;
                    Intent intent = new Intent(AppConfig.getContext(), WebBookDetailAct.class);
                    intent.putExtra("fromDiscoveryBook", true);
                    db.context.startActivity(intent);
                }
            }
        };
    }
}
