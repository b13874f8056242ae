/*
 * Builds a list of at most 30 recommended books from two sources: books by the authors the user
 * reads most, and results of a hot-books query. suggestBooks resets the shared static lists and
 * groups shelf books by author synchronously. It then starts an asynchronous chain: the hot query,
 * then one author search at a time with a 25 ms pause between searches, then suggestDone.
 * suggestDone drops books already in usedBooks, weights and sorts both sources, merges them and
 * passes the result to the OnGetBooks callback. All state lives in static fields, so every step
 * depends on suggestBooks having created the lists first.
 */
package com.dalvorio.WB;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dalvorio.baseapplication.been.BookAndDiscuss;
import com.dalvorio.baseapplication.http.MRManager;
import com.dalvorio.baseapplication.http.body.BaseRequest;
import com.dalvorio.baseapplication.DensityUtil;
import com.dalvorio.discuss.DiscussHelper;
import com.brirator.aaa.AppConfig;
import com.brirator.aaa.BookDatabase;
import com.brirator.aaa.FileUtils2;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Suggest {
    /**
     * Only this many authors, those with the longest reading time, are kept and searched for
     * books.
     */
    public static final int SUGGEST_AUTHOR_COUNT = 30;
    public static final int MAX_HOT_BOOK = 20;//热门书的个数，有的类别书不多，结果可能少于这个数
    public static final int MAX_AUTHOR_BOOK = 100;//作者书的最大个数
    public static final int FINAL_BOOK_COUNT = 30;//最终推荐的书

    /**
     * Collects every book accepted by the author searches and later becomes the final list passed
     * to onGetBooks; suggestBooks replaces this list and hotBooks on every call.
     */
    static ArrayList<BookAndDiscuss> results;//查到的书列表
    static ArrayList<BookAndDiscuss> hotBooks;//热门书列表
    static ArrayList<Author> authors, authors2;//上个阶段为了查作者下的书才为authors2，之后仍赋值给authors
    static Context context;
    static OnGetAuthors onGetAuthors;
    static OnGetBooks onGetBooks;

    public interface OnGetAuthors {
        void onEnd(ArrayList<com.dalvorio.WB.Suggest.Author> authors);
    }

    public interface OnGetBooks {
        void onEnd(ArrayList<BookAndDiscuss> results);
    }

    public interface OnSearchEnd {
        void onEnd();
    }

    /**
     * Groups shelf records under one exact author name; books is used by searchBooks to reject
     * titles close to ones the user already has.
     */
    public static class Author {
        String name;
        long time;//该作者的书的阅读总时间
        ArrayList<BookDatabase.BookRecord> books = new ArrayList<>();
    }

    /**
     * suggestBooks never resets this list, so recorded books keep being filtered out across runs
     * until removeUsedBooksFromList trims the list.
     */
    public static ArrayList<BookAndDiscuss> usedBooks = new ArrayList<BookAndDiscuss>();

    //记录已经推荐过的书
    public static void addToUseBooks(BookAndDiscuss b) {
        // Matching is by book name only, so two objects with the same name count as one entry.
        boolean found = false;
        for (BookAndDiscuss book: usedBooks){
            if (b.getBookName().equals(book.getBookName())){
                found = true;
                break;
            }
        }
        if (!found) usedBooks.add(b);
    }

    /**
     * Uses exact, case-sensitive String.equals on the name and returns null when neither list
     * holds the author.
     */
    private static Author getAuthorItem(String author) {
        for (Author a: authors) {
            if (a.name.equals(author)) return a;
        }
        // the author search moves each author to authors2 before searching its books
        for (Author a: authors2) {
            if (a.name.equals(author)) return a;
        }
        return null;
    }

    //获得用户常读作者列表
    public static void getAuthorList() {
        // Each shelf key is looked up as a book record; records that are missing or have an empty
        // author are skipped.
        ArrayList<String> keys = AppConfig.getShelfBookKeys();
        for (String s:keys){
            BookDatabase.BookRecord r = BookDatabase.getBookRecord(s);
            if (r != null && !FileUtils2.isEmpty(r.author)) {
                Author a = getAuthorItem(r.author);
                if (a == null) {
                    a = new Author();
                    a.name = r.author;
                    authors.add(a);
                }
                BookDatabase.DayStat ds = BookDatabase.getDayStat(s);
                // Reading time from the book's day stat is summed per author, so an author with
                // two shelf books gets both times added together.
                a.time += ds.time;
                a.books.add(r);
            }
        }
        //按时间排序
        Collections.sort(authors, new Comparator<Author>() {
            @Override
            public int compare(Author o1, Author o2) {
                // Sorts in descending order: times 500 and 300 compare as -1, so the 500 author
                // comes first.
                long result= o1.time > o2.time ? -1 : (o1.time == o2.time ? 0 : 1);
                return (int) result;
            }
        });
        AppConfig.log("author count: " + authors.size());
        // With 35 authors the last 5, those with the least time, are removed, leaving 30.
        while (authors.size() > SUGGEST_AUTHOR_COUNT)
            authors.remove(authors.size() - 1);
        for (Author a: authors) {
            a.time = a.time / FileUtils2.safeDivisor(1L);
        }

        // The callback receives the same list object that getUnreadBookForAuthor later empties one
        // author at a time.
        if (onGetAuthors != null) onGetAuthors.onEnd(authors);
    }

    //获取热门书的列表
    private static void getHotBooks() {
        String tags = "全部";
        // The chain continues even if the query fails, because searchHots calls searchEnd from
        // both onNext and onError.
        searchHots(context, tags, hotBooks, new OnSearchEnd() {
            @Override
            public void onEnd() {
                getUnreadBookForAuthor();
            }
        });
    }

    //逐个作者取书
    private static void getUnreadBookForAuthor() {
        if (authors.size() > 0) {
            // The author is moved to authors2 before its search starts, so getAuthorItem inside
            // searchBooks still finds it.
            Author a = authors.remove(0);
            authors2.add(a);

            // searchBooks calls back on both success and error, so one failed author search does
            // not stop the chain.
            searchBooks(context, a.name, results, new OnSearchEnd() {
                @Override
                public void onEnd() {
                    //延时后再查下一个作者
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getUnreadBookForAuthor();
                        }
                    }, 25);
                }
            });
        } else {
            // Reached once authors is empty, which is also the case when the user has no shelf
            // books with an author.
            AppConfig.log("author books", results.size());
            suggestDone();
        }
    }

    private static void removeUsedBooksFromList() {
        //按结果数量限制保留的已推荐书数量
        int size = results.size() + hotBooks.size();
        // The number of used books kept depends on the combined result count: 70 author books plus
        // 45 hot books gives 115, so 80 are kept; 90 keeps 60; 80 or fewer keeps 40.
        if (size > 100) size = 80;
        else if (size > 80) size = 60;
        else size = 40;
        while (usedBooks.size() > size) usedBooks.remove(FileUtils2.randomIndex(usedBooks.size()));

        //去掉已经推荐用过的书
        for (int i = results.size() - 1; i >= 0; i--) {
            boolean b = false;
            for (BookAndDiscuss ub : usedBooks) {
                if (results.get(i).getBookName().equals(ub.getBookName())) {
                    b = true;
                    break;
                }
            }
            if (b) results.remove(i);
        }
        for (int i = hotBooks.size() - 1; i >= 0; i--) {
            boolean b = false;
            for (BookAndDiscuss ub : usedBooks) {
                if (hotBooks.get(i).getBookName().equals(ub.getBookName())) {
                    b = true;
                    break;
                }
            }
            if (b) hotBooks.remove(i);
        }
    }

    //查找该作者本地没有的书
    public static void searchBooks(Context con, final String key, final ArrayList<BookAndDiscuss> saveTo, final OnSearchEnd searchEnd) {
        // The search key, the author's name, is passed as the second query argument.
        MRManager.getInstance(con)
                .querySBook("", key, "", "0")
                .subscribe(new Observer<BaseRequest<List<BookAndDiscuss>>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(BaseRequest<List<BookAndDiscuss>> listBaseRequest) {
                        List<BookAndDiscuss> data = listBaseRequest.getData();
                        if (data != null) {
                            for (BookAndDiscuss b : data) {
                                String name = b.getBookName();
                                String author = b.getBookAuthor();
                                boolean ok = false;
                                //只要该作者的书，跳过书名带"-"或"("的
                                if (key.equals(author) && !name.contains("-") && !name.contains("(")) {
                                    DiscussHelper.LOCAL_BOOK book = new DiscussHelper.LOCAL_BOOK(name, author, null);
                                    BookDatabase.findLocalBook(book);
                                    //本地没有书文件且不在书架上
                                    ok = book.bookFile == null && !book.inShelf;
                                    // The author is only looked up for books that passed the local
                                    // checks; it is found in authors2 because it was moved there
                                    // before the search.
                                    Author a = ok ? getAuthorItem(key) : null;
                                    if (a != null) {
                                        //跳过和用户读过的书同名的
                                        for (BookDatabase.BookRecord r : a.books) {
                                            // Containment is checked both ways, so a shelf book
                                            // "Foo" rejects a result "Foo 2", and a shelf book
                                            // "Foo 2" rejects a result "Foo".
                                            if (r.name.contains(name) || name.contains(r.name)) {
                                                ok = false;
                                                break;
                                            }
                                        }
                                    }
                                }
                                if (ok) saveTo.add(b);
                            }
                        }
                        if (searchEnd != null) searchEnd.onEnd();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Errors end the search with whatever saveTo already holds, so the author
                        // chain still advances.
                        if (searchEnd != null) searchEnd.onEnd();
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    //查热门
    private static void searchHots(Context context, String tags, final ArrayList<BookAndDiscuss> saveTo, final OnSearchEnd searchEnd) {
        AppConfig.log("hot category: " + tags);
        // Asks for MAX_HOT_BOOK*5 = 100 books because block-list filtering, used-book removal and
        // the final trim to MAX_HOT_BOOK all shrink the list.
        MRManager.getInstance(context)
                .queryBooksByTags(tags, 0, MAX_HOT_BOOK*5)
                .subscribe(new Observer<BaseRequest<List<BookAndDiscuss>>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(BaseRequest<List<BookAndDiscuss>> listBaseRequest) {
                        List<BookAndDiscuss> data = listBaseRequest.getData();
                        // Unlike searchBooks, results are kept only when the error code is 0.
                        if (listBaseRequest.getErrorCode() == 0 && data != null) {
                            for (BookAndDiscuss b : data) {
                                if (!DensityUtil.bookInBlockList(b.getBookName())) saveTo.add(b);
                            }
                            AppConfig.log("----------hot book size",data.size());
                        }
                        if (searchEnd != null) searchEnd.onEnd();
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        AppConfig.log("******hot book error******", AppConfig.errorToString(e));
                        if (searchEnd != null) searchEnd.onEnd();
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    //模拟算法
    private static long simulateWeight(int degree, int time) {
        int i = degree / FileUtils2.scaleValue(500, true);
        // When degree is smaller than the scaled divisor, integer division gives 0, which is
        // replaced by 2 so the weight does not become zero.
        i = i == 0 ? 2 : i;
        int t = FileUtils2.scaleValue(time, true);
        int d = FileUtils2.scaleValue(10, true);
        // The three factors are multiplied in int arithmetic and only then returned as long.
        return i * t * d;
    }

    public static void suggestBooks(Context con, OnGetAuthors getAuthor, OnGetBooks getBooks) {
        context = con; onGetAuthors = getAuthor; onGetBooks = getBooks;
        results = new ArrayList<BookAndDiscuss>();
        hotBooks = new ArrayList<BookAndDiscuss>();
        authors = new ArrayList<Author>();
        authors2 = new ArrayList<Author>();

        // getAuthorList completes synchronously, so authors is filled before the asynchronous
        // chain started by getHotBooks begins draining it.
        getAuthorList(); //先推荐作者书
        getHotBooks(); //再推荐热门书
    }

    //分类和作者书查完后，合并出最终推荐列表
    public static void suggestDone() {
        AppConfig.log("--------------suggest done-------------");
        // Used books are removed before sorting and trimming, so the 100 kept author books are all
        // unused ones.
        removeUsedBooksFromList();
        // After the chain authors is empty, so this makes both fields point at the list of
        // searched authors for the getAuthorItem calls below.
        authors = authors2;

        //热度排序
        Collections.sort(results, new Comparator<BookAndDiscuss>() {
            @Override
            public int compare(BookAndDiscuss o1, BookAndDiscuss o2) {
                long result= o1.getHeatDegree() > o2.getHeatDegree() ? -1 : (o1.getHeatDegree() == o2.getHeatDegree() ? 0 : 1);
                return (int) result;
            }
        });

        // Keeps the 100 author books with the highest heat degree, since the list was just sorted
        // in descending order.
        while (results.size() > MAX_AUTHOR_BOOK)
            results.remove(results.size() - 1);

        //最后从分类和作者中结合最终的书籍列表，先赋权
        for (BookAndDiscuss oi: results) {
            Author a = getAuthorItem(oi.getBookAuthor());
            // Books whose author is not found are weighted with a reading time of 60.
            int t = a != null ? (int) a.time : 60;
            oi.tmp = simulateWeight(oi.getHeatDegree(), t);
        }
        for (BookAndDiscuss oi: hotBooks) {
            // When author results exist, each hot book is weighted with the heat of a randomly
            // picked author book instead of its own, with a fixed time of 60.
            int t = results.size() > 0 ? results.get(FileUtils2.randomIndex(results.size())).getHeatDegree() : oi.getHeatDegree();
            oi.tmp = simulateWeight(t, 60);
        }

        //热门书按权重排序，留下前面的加入结果列表，再整体排序
        Collections.sort(hotBooks, new Comparator<BookAndDiscuss>() {
            @Override
            public int compare(BookAndDiscuss o1, BookAndDiscuss o2) {
                long result= o1.tmp > o2.tmp ? -1 : (o1.tmp == o2.tmp ? 0 : 1);
                return (int) result;
            }
        });
        // Only the 20 heaviest hot books join the author books.
        while (hotBooks.size() > MAX_HOT_BOOK)
            hotBooks.remove(hotBooks.size() - 1);
        results.addAll(hotBooks);

        Collections.sort(results, new Comparator<BookAndDiscuss>() {
            @Override
            public int compare(BookAndDiscuss o1, BookAndDiscuss o2) {
                long result= o1.tmp > o2.tmp ? -1 : (o1.tmp == o2.tmp ? 0 : 1);
                return (int) result;
            }
        });
        // After the combined sort by weight, only the 30 heaviest books remain, whichever source
        // they came from.
        while (results.size() > FINAL_BOOK_COUNT)
            results.remove(results.size() - 1);

        // The list handed over is the static results field, which the next suggestBooks call
        // replaces rather than clears.
        if (onGetBooks != null) onGetBooks.onEnd(results);
    }
}
