/*
 * Runs the forum module's screens end to end under Robolectric against an ApiTestServer, on a
 * screen 2000 dp tall so that more list rows fit at once. Setup repeats the app's start and resets
 * ARouter's context and the comment time limit, so tests don't leak into each other. waitFor pumps
 * the main looper with its clock moving, opened picks a started screen out of the application's
 * intents, shows searches a view tree for an exact text, and click lets pending work and tap
 * guards settle before tapping. Most tests seed content through the client or the post helper,
 * drive the real screens, and then check both what the screens show and what the server returns.
 */
package com.dalvorio.discuss;

import static apiserver.ApiTestServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.brirator.aaa.ImageLoaderConfig;
import com.dalvorio.baseapplication.BaseApplication;
import com.dalvorio.baseapplication.applocation.BaseMainApplication;
import com.dalvorio.baseapplication.been.Discuss;
import com.dalvorio.baseapplication.been.seekbook.BookList;
import com.dalvorio.baseapplication.been.seekbook.CommentReply;
import com.dalvorio.baseapplication.been.seekbook.CommentSubmiter;
import com.dalvorio.baseapplication.been.seekbook.DiscussUpload;
import com.alibaba.android.arouter.launcher.ARouter;
import com.dalvorio.baseapplication.login.AccountData;
import com.dalvorio.baseapplication.http.MRManager;
import com.dalvorio.baseapplication.DensityUtil;
import com.dalvorio.discuss.applocation.CommunityApplication;
import com.dalvorio.discuss.board.BoardActivity;
import com.dalvorio.discuss.main.BoardControler;
import com.dalvorio.discuss.shuhuang.book.BookMainActivity;
import com.dalvorio.discuss.shuhuang.message.UserMessagesActivity;
import com.dalvorio.discuss.shuhuang.paihang.PaiHangActivity;
import com.dalvorio.discuss.shuhuang.shudan.BookListDetailActivity;
import com.dalvorio.discuss.shuhuang.shudan.BookListUpdateActivity;
import com.dalvorio.discuss.shuhuang.shudan.creat.BookListChooseBookActivity;
import com.dalvorio.discuss.shuhuang.shudan.creat.BookListCreatActivity;
import com.dalvorio.discuss.shuhuang.shudan.creat.BookListEditDialogActivityDiscuss;
import com.dalvorio.discuss.shuhuang.shudan.creat.BookListIntroEditDialogActivity;
import com.dalvorio.discuss.shuhuang.user.UserAttentionListMainActivityDiscuss;
import com.dalvorio.discuss.shuhuang.user.UserCollectionListMainActivityDiscuss;
import com.dalvorio.discuss.shuhuang.user.UserCommentsListMainActivityDiscuss;
import com.dalvorio.discuss.shuhuang.user.UserDiscussListMainActivityDiscuss;
import com.dalvorio.discuss.shuhuang.user.UserInfoMainActivity;
import com.dalvorio.discuss.shuhuang.user.UserShuDanListMainActivity;
import com.dalvorio.discuss.shuhuang.user.UserTaskMainActivity;
import com.dalvorio.discuss.tools.Tools;
import com.dalvorio.discuss.shuhuang.DiscussionDetailActivity;
import com.dalvorio.discuss.shuhuang.ImageShowActivity;
import com.dalvorio.discuss.shuhuang.comm.CommentActivity;
import com.dalvorio.discuss.shuhuang.shuping.ShuPingDetailActivity;
import com.dalvorio.discuss.shuhuang.shuping.creat.ShuPinCreatActivity;
import com.dalvorio.discuss.shuhuang.synthesize.ZongHeCreatActivity;
import com.google.gson.Gson;
import com.facebook.drawee.backends.pipeline.Fresco;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import apiserver.ApiTestServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = ForumTest.App.class, qualifiers = "h2000dp")
public class ForumTest {
    /**
     * The empty subclass makes the test application a BaseApplication, which the cast passed to
     * CommunityApplication.init in setup requires.
     */
    public static class App extends BaseApplication {
    }

    private ApiTestServer server;

    @Before
    public void start() throws Exception {
        server = new ApiTestServer();
        // as SeekBooksApplication starts: the image pipeline, then the modules
        Fresco.initialize(RuntimeEnvironment.getApplication(), ImageLoaderConfig.newBuilder(RuntimeEnvironment.getApplication()).setEnabled(true).build());
        // The base module is initialized before the community module, the same order as at app
        // start.
        BaseMainApplication.init(RuntimeEnvironment.getApplication());
        CommunityApplication.init((BaseApplication) RuntimeEnvironment.getApplication());
        // ARouter starts once per process and keeps the first test's application to start screens from
        Field context = Class.forName("com.alibaba.android.arouter.launcher._ARouter").getDeclaredField("mContext");
        context.setAccessible(true);
        context.set(null, RuntimeEnvironment.getApplication());
        DiscussHelper.lastCommentTime = 0; // no comment of an earlier test is within the time limit
    }

    @After
    public void stop() {
        server.close();
    }

    /** Runs the main looper, its clock moving on, until the condition holds. */
    static void waitFor(Callable<Boolean> done) throws Exception {
        // Each round advances the looper clock by 50 ms and sleeps 10 ms of real time for
        // background threads. Up to 1000 rounds means about 50 seconds of simulated time, so
        // delayed messages, timers and debounces fire, unlike a plain idle.
        for (int i = 0; i < 1000 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        // The condition is checked once more after the loop, so a timeout fails with a clear
        // message.
        if (!done.call()) throw new AssertionError("timed out");
    }

    /** Waits for the screen to be started, from any context, and builds it from the intent. */
    static <T extends android.app.Activity> T opened(Class<T> screen) throws Exception {
        // A one-element array, so the lambda can store the intent it finds.
        Intent[] got = new Intent[1];
        waitFor(() -> {
            // Started intents are drained in order until one names the wanted class. Intents for
            // other screens are consumed and dropped on the way, and the loop stops at the first
            // match.
            for (Intent i; got[0] == null && (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
                if (i.getComponent() != null && screen.getName().equals(i.getComponent().getClassName())) got[0] = i;
            return got[0] != null;
        });
        // Building the screen from the captured intent passes its extras on, because Robolectric
        // does not start the activity itself.
        return Robolectric.buildActivity(screen, got[0]).setup().get();
    }

    /**
     * Searches depth-first and matches only a TextView's whole text, so "三体" does not match
     * "今天读完了三体".
     */
    static boolean shows(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    static AppCompatActivity host(Fragment fragment) {
        AppCompatActivity a = main();
        // commitNow attaches the fragment synchronously, so its view exists as soon as host
        // returns.
        a.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return a;
    }

    /** A screen that stands for the app's main one. */
    static AppCompatActivity main() {
        ActivityController<AppCompatActivity> c = Robolectric.buildActivity(AppCompatActivity.class);
        // The theme is set before setup, so the AppCompat theme is in place when onCreate builds
        // the decor.
        c.get().setTheme(R.style.AppThemeDay);
        return c.setup().get();
    }

    /** Writes in the comment dialog that the screen opened and sends it. */
    static void comment(String text) {
        // The dialog taken is the latest one, meaning the comment dialog that the preceding click
        // opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.content_editor_item_comm_text)).setText(text);
        click(dialog.findViewById(R.id.comment_dialog_submit));
    }

    static Discuss firstPost() throws Exception {
        // Takes the first type-1 post on the first page of 20. The tests call it right after their
        // own post, so it is that post.
        return await(MRManager.getInstance(RuntimeEnvironment.getApplication()).getDiscuss(1, 0, 20, "", 1)).getData().get(0);
    }

    void post(String phone, int type, String title) throws Exception {
        // The content is a JSON array of blocks: a block of type 0 is text, here simply the title
        // again.
        post(phone, type, title, "[{\"type\":0,\"content\":\"" + title + "\"}]");
    }

    void post(String phone, int type, String title, String cont) throws Exception {
        // Signs in as the given phone each time, so the post belongs to that user and the session
        // stays on them afterwards.
        server.signIn(phone);
        DiscussUpload upload = new DiscussUpload();
        upload.setTitle(title);
        upload.setCont(cont);
        upload.setType(type);
        assertEquals(0, await(MRManager.getInstance(RuntimeEnvironment.getApplication()).addDiscuss(upload)).getErrorCode());
    }

    @Test
    public void forumTabListsPostsFromTheServer() throws Exception {
        post("13900139000", 1, "今天读完了三体");
        ForumMainFragment forum = new ForumMainFragment();
        host(forum);
        ViewPager pager = forum.getView().findViewById(R.id.main_viewpager);
        // Page 1 of the forum pager is the 综合 tab. Its fragment is taken from the adapter to
        // inspect its view.
        assertEquals("综合", pager.getAdapter().getPageTitle(1));
        pager.setCurrentItem(1);
        Fragment zongHe = forum.forumPageAdapter.getItem(1);
        waitFor(() -> zongHe.getView() != null && shows(zongHe.getView(), "今天读完了三体"));
    }

    /** Scrolled slowly and steadily to its end, a forum list loads its next page. */
    @Test
    public void aSlowlyScrolledListLoadsItsNextPage() throws Exception {
        // 25 posts are more than the first page holds. The newest, 第25帖, shows at once, and the
        // oldest, 第1帖, only after scrolling has loaded a further page.
        for (int i = 1; i <= 25; i++) post("13900139030", 1, "第" + i + "帖");
        ForumMainFragment forum = new ForumMainFragment();
        host(forum);
        ((ViewPager) forum.getView().findViewById(R.id.main_viewpager)).setCurrentItem(1);
        Fragment zongHe = forum.forumPageAdapter.getItem(1);
        waitFor(() -> zongHe.getView() != null && shows(zongHe.getView(), "第25帖"));
        RecyclerView posts = zongHe.getView().findViewById(R.id.my_recycler_view);
        waitFor(() -> {
            // Scrolls 30 px per round, slow and steady, so the end of the list is reached
            // gradually and the load-more trigger sees it.
            posts.scrollBy(0, 30);
            return shows(posts, "第1帖");
        });
    }

    @Test
    public void rankingsListTheTagsBooksAndOpenOne() throws Exception {
        // The server is restarted on a data file that seeds two books with different tags.
        server.close();
        File data = File.createTempFile("api", ".json");
        Files.write(data.toPath(), ("{\"books\":[{\"bookId\":\"31\",\"bookName\":\"斗破苍穹\",\"bookAuthor\":\"天蚕土豆\",\"tags\":\"玄幻\",\"heatDegree\":9},"
                + "{\"bookId\":\"32\",\"bookName\":\"三体\",\"bookAuthor\":\"刘慈欣\",\"tags\":\"科幻\",\"heatDegree\":8}]}").getBytes(StandardCharsets.UTF_8));
        server = new ApiTestServer(data);
        ForumMainFragment forum = new ForumMainFragment();
        host(forum);
        Fragment paiHang = forum.forumPageAdapter.getItem(0);
        waitFor(() -> paiHang.getView() != null && shows(paiHang.getView(), "斗破苍穹"));
        // The ranking tab shows the 玄幻 book but not the 科幻 one.
        assertEquals(false, shows(paiHang.getView(), "三体"));
        RecyclerView books = paiHang.getView().findViewById(R.id.my_recycler_view);
        click(books.getChildAt(0));
        // Tapping a ranked book opens the book page with the book's author as an extra.
        assertEquals("天蚕土豆", opened(BookMainActivity.class).getIntent().getStringExtra("author"));

        // a book list's tag opens that tag's page
        BookListDetailActivity list = Robolectric.buildActivity(BookListDetailActivity.class,
                new Intent().putExtra("data", "{\"listId\":\"5\",\"listName\":\"玄幻书单\",\"bookinfo\":\"玄幻(1)\"}")).setup().get();
        // The book list's bookinfo "玄幻(1)" becomes a tag view, and the first such view is tapped.
        click(((ViewGroup) list.findViewById(R.id.book_tags)).getChildAt(0));
        PaiHangActivity tag = opened(PaiHangActivity.class);
        waitFor(() -> shows(tag.getWindow().getDecorView(), "斗破苍穹"));
        assertEquals(false, shows(tag.getWindow().getDecorView(), "三体"));
    }

    @Test
    public void aLongReviewIsListedOpenedAndCommented() throws Exception {
        post("13900139008", 4, "黑暗森林读后感");
        ForumMainFragment forum = new ForumMainFragment();
        host(forum);
        ((ViewPager) forum.getView().findViewById(R.id.main_viewpager)).setCurrentItem(4);
        // Page 4 is the long-review tab, which lists posts of type 4 like the one just made.
        Fragment changPing = forum.forumPageAdapter.getItem(4);
        waitFor(() -> changPing.getView() != null && shows(changPing.getView(), "黑暗森林读后感"));
        click(((RecyclerView) changPing.getView().findViewById(R.id.my_recycler_view)).getChildAt(0));
        ShuPingDetailActivity detail = opened(ShuPingDetailActivity.class);
        // The comment button opens the dialog that comment() fills and sends.
        click(detail.findViewById(R.id.discuss_article_comm_bt));
        comment("宇宙社会学写得真好");
        waitFor(() -> shows(detail.getWindow().getDecorView(), "宇宙社会学写得真好"));
    }

    /**
     * Opens a book's page by name and author, the extras it is built from.
     */
    BookMainActivity bookPage(String name, String author) {
        return Robolectric.buildActivity(BookMainActivity.class, new Intent().putExtra("name", name).putExtra("author", author)).setup().get();
    }

    @Test
    public void shortReviewsGoUnderTheirOwnBookAndAreListed() throws Exception {
        server.signIn("13900139009");
        click(bookPage("斗破苍穹", "天蚕土豆").findViewById(R.id.book_main_comm_bt));
        comment("前期很燃，后期有点拖沓");
        waitFor(() -> "评论成功！".equals(ShadowToast.getTextOfLatestToast()));
        // The first comment set the time limit, so it is reset to let the second one through at
        // once.
        DiscussHelper.lastCommentTime = 0;
        click(bookPage("三体", "刘慈欣").findViewById(R.id.book_main_comm_bt));
        comment("想象力惊人的硬科幻");
        // The server is polled until both short comments exist, before the short-review tab is
        // opened.
        waitFor(() -> await(MRManager.getInstance(RuntimeEnvironment.getApplication()).queryShortComms(0, 20, "", 1)).getData().size() == 2);

        ForumMainFragment forum = new ForumMainFragment();
        host(forum);
        ((ViewPager) forum.getView().findViewById(R.id.main_viewpager)).setCurrentItem(3);
        Fragment duanPing = forum.forumPageAdapter.getItem(3);
        waitFor(() -> duanPing.getView() != null && shows(duanPing.getView(), "想象力惊人的硬科幻"));
        // Each short comment must carry the book name of the page it was written on.
        for (Discuss d : await(MRManager.getInstance(RuntimeEnvironment.getApplication()).queryShortComms(0, 20, "", 1)).getData())
            assertEquals(d.getCont().contains("硬科幻") ? "三体" : "斗破苍穹", d.getBookName()); // each under the book whose page it was written on
    }

    static void click(View v) {
        // Before tapping, the clock moves on a second and 250 ms of real time pass. Guards against
        // quick repeat taps and any pending delayed work are then past. After the tap, the looper
        // is idled so the click's posted work runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        SystemClock.sleep(250);
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void newPostIsListedAndAnEmptyOneRefused() throws Exception {
        server.signIn("13900139001");
        ZongHeCreatActivity create = Robolectric.buildActivity(ZongHeCreatActivity.class, new Intent().putExtra("action", 1)).setup().get();
        // Sending with an empty title and content is refused with a toast and nothing is posted.
        click(create.findViewById(R.id.header_moder_right));
        assertEquals("标题或内容不能为空！", ShadowToast.getTextOfLatestToast());
        ((EditText) create.findViewById(R.id.shuhuanghelp_main_title_edit)).setText("推荐几本好看的科幻小说");
        ((EditText) create.findViewById(R.id.content_editor_item_text)).setText("最近读完了三体，想找类似的硬科幻作品，欢迎大家推荐");
        click(create.findViewById(R.id.header_moder_right));
        // A sent post finishes the editor. The 综合 tab opened afterwards must list the post.
        waitFor(create::isFinishing);
        ForumMainFragment forum = new ForumMainFragment();
        host(forum);
        ((ViewPager) forum.getView().findViewById(R.id.main_viewpager)).setCurrentItem(1);
        Fragment zongHe = forum.forumPageAdapter.getItem(1);
        waitFor(() -> zongHe.getView() != null && shows(zongHe.getView(), "推荐几本好看的科幻小说"));
    }

    @Test
    public void commentAndReplyAreListedEmptyAndHastyOnesRefused() throws Exception {
        post("13900139002", 1, "大家最近在读什么书");
        DiscussionDetailActivity detail = Robolectric.buildActivity(DiscussionDetailActivity.class,
                new Intent().putExtra("json", new Gson().toJson(firstPost())).putExtra("action", 1)).setup().get();
        click(detail.findViewById(R.id.discuss_article_comm_bt));
        // An empty comment is refused before any request is made.
        comment("");
        assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
        comment("正在读明朝那些事儿");
        waitFor(() -> shows(detail.getWindow().getDecorView(), "正在读明朝那些事儿"));
        click(detail.findViewById(R.id.discuss_article_comm_bt));
        comment("还在读红楼梦");
        // The first comment started the 15-second limit, so a second one right away is refused.
        assertEquals("15秒内只能发一次帖", ShadowToast.getTextOfLatestToast());

        RecyclerView comments = detail.findViewById(R.id.shuhuang_article_auther_content_listview);
        // Row 0 is the post itself, so row 1 is the first comment, and tapping it starts the
        // comment thread screen.
        click(comments.getChildAt(1));
        Intent open = shadowOf(detail).getNextStartedActivity();
        CommentActivity thread = Robolectric.buildActivity(CommentActivity.class, open).setup().get();
        DiscussHelper.lastCommentTime = 0; // the 15 seconds have passed
        click(thread.findViewById(R.id.discuss_article_comm_bt));
        comment("这本书写得很有意思");
        waitFor(() -> shows(thread.getWindow().getDecorView(), "这本书写得很有意思"));
    }

    /** A comment written once every page of a post's comments has loaded leaves the older ones to load on. */
    @Test
    public void theOlderCommentsLoadOnAfterACommentOnAFullyLoadedPost() throws Exception {
        post("13900139031", 1, "书友接龙");
        Discuss post = firstPost();
        // Twenty comments fill the detail screen's first page exactly.
        for (int i = 1; i <= 20; i++) {
            CommentSubmiter c = new CommentSubmiter();
            c.setDiscussId(post.getDiscussId());
            c.setCont("接龙第" + i + "楼");
            c.setCommType(1);
            await(MRManager.getInstance(RuntimeEnvironment.getApplication()).submitComment(c));
        }
        DiscussionDetailActivity detail = Robolectric.buildActivity(DiscussionDetailActivity.class,
                new Intent().putExtra("json", new Gson().toJson(firstPost())).putExtra("action", 1)).setup().get();
        RecyclerView comments = detail.findViewById(R.id.shuhuang_article_auther_content_listview);
        waitFor(() -> comments.getAdapter().getItemCount() == 22); // the post, 20 comments and the footer
        // Scrolling to the footer asks for the second page. That page is empty, so the footer goes
        // away.
        comments.smoothScrollToPosition(comments.getAdapter().getItemCount() - 1);
        waitFor(() -> comments.getAdapter().getItemCount() == 21); // the second page is empty: no footer
        // The new comment is added after every page has already loaded.
        click(detail.findViewById(R.id.discuss_article_comm_bt));
        comment("接龙第21楼");
        waitFor(() -> {
            comments.scrollToPosition(1); // the newest comes first
            return shows(comments, "接龙第21楼");
        });
        // Scrolling to the end again must still bring up the oldest comment. The list has not
        // stopped loading because of the earlier empty page.
        comments.smoothScrollToPosition(comments.getAdapter().getItemCount() - 1);
        waitFor(() -> shows(comments, "接龙第1楼"));
    }

    @Test
    public void aPostsImageOpensLargeAndATapClosesIt() throws Exception {
        String url = await(MRManager.getInstance(RuntimeEnvironment.getApplication()).verifCode()).getData().getImgUrl(); // a PNG the server serves
        // A block of type 1 is an image with its URL and a description.
        post("13900139010", 1, "晒晒我的书架", "[{\"type\":1,\"imgUrl\":\"" + url + "\",\"imgDes\":\"新买的书架\"}]");
        DiscussionDetailActivity detail = Robolectric.buildActivity(DiscussionDetailActivity.class,
                new Intent().putExtra("json", new Gson().toJson(firstPost())).putExtra("action", 1)).setup().get();
        View img = detail.findViewById(R.id.content_editor_show_item_img);
        waitFor(img::hasOnClickListeners); // bound once the image has loaded
        click(img);
        // Tapping the loaded image opens the viewer with the same URL as an extra.
        ImageShowActivity big = opened(ImageShowActivity.class);
        assertEquals(url, big.getIntent().getStringExtra("url"));
        // A tap on the large image closes the viewer.
        click(big.findViewById(R.id.image_show_img));
        assertEquals(true, big.isFinishing());
    }

    /** A picture picked into a post passes the server's image check and the post goes out; a file that is no picture is refused with the editor's message. */
    @Test
    public void aPostsPictureIsCheckedAndAFileThatIsNoPictureRefused() throws Exception {
        server.signIn("13900139012");
        File folder = RuntimeEnvironment.getApplication().getCacheDir();
        // Both files are named .png, but only one holds a real PNG: a 40×30 bitmap, written below.
        File notPicture = new File(folder, "假图.png"), picture = new File(folder, "书架.png");
        Files.write(notPicture.toPath(), "这不是图片".getBytes("UTF-8"));
        try (java.io.FileOutputStream os = new java.io.FileOutputStream(picture)) {
            android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, os);
        }
        // Each file gets a fresh editor and goes through the same steps: title, text, pick the
        // picture, send.
        for (File file : new File[]{notPicture, picture}) {
            ZongHeCreatActivity create = Robolectric.buildActivity(ZongHeCreatActivity.class, new Intent().putExtra("action", 1)).setup().get();
            ((EditText) create.findViewById(R.id.shuhuanghelp_main_title_edit)).setText("晒晒我的新书架");
            ((EditText) create.findViewById(R.id.content_editor_item_text)).setText("刚买的书架，放满了小说");
            click(create.findViewById(R.id.content_editor_add_img));
            com.dalvorio.discuss.tools.SelectImageAct pick = opened(com.dalvorio.discuss.tools.SelectImageAct.class);
            // The picker's own request is answered with the file's URI, as a gallery would return
            // it.
            shadowOf(pick).receiveResult(shadowOf(pick).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(file)));
            click(create.findViewById(R.id.header_moder_right));
            click(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_right_text)); // 继续发布, past the warning on pictures
            if (file == notPicture) {
                // For the text file, the server's image check fails, its message shows as a toast,
                // and the editor stays open.
                waitFor(() -> ShadowToast.showedToast("表示图片解码失败"));
                assertFalse(create.isFinishing());
            } else {
                waitFor(create::isFinishing);
                // For the real picture, the post goes out, and its content refers to the uploaded
                // image by a path containing /cos/.
                assertTrue(firstPost().getCont().contains("/cos/"));
            }
        }
    }

    /** A's post, opened by B as the forum list opens it. */
    DiscussionDetailActivity openPostOfAnother(String title) throws Exception {
        // The post is fetched while A is still signed in. Only then does B sign in and open it.
        post("13900139003", 1, title);
        Discuss discuss = firstPost();
        server.signIn("13900139004");
        return Robolectric.buildActivity(DiscussionDetailActivity.class,
                new Intent().putExtra("json", new Gson().toJson(discuss)).putExtra("action", 1)).setup().get();
    }

    @Test
    public void likeAndFollowChangeTheirCounts() throws Exception {
        DiscussionDetailActivity detail = openPostOfAnother("三体第二部的黑暗森林");
        TextView likes = detail.findViewById(R.id.discuss_article_dic_num);
        click(detail.findViewById(R.id.discuss_article_dic_bt));
        assertTrue(shadowOf((android.os.Vibrator) detail.getSystemService(android.content.Context.VIBRATOR_SERVICE)).isVibrating()); // the tap is felt
        // After one like the counter reads "1". After unliking it reads empty, not "0", as the
        // next check expects.
        waitFor(() -> "1".equals(likes.getText().toString()));
        assertEquals(1, firstPost().getSameFeelCount());
        Thread.sleep(250); // the bar takes no second tap within 200 ms
        click(detail.findViewById(R.id.discuss_article_dic_bt));
        waitFor(() -> "".equals(likes.getText().toString()));
        assertEquals(0, firstPost().getSameFeelCount());

        TextView follow = detail.findViewById(R.id.shuhuang_article_auther_attention);
        click(follow);
        waitFor(() -> "已关注".equals(follow.getText().toString()));
        // The follow shows on the server as one followed user for the signed-in reader.
        assertEquals(1, await(MRManager.getInstance(detail).queryAttenByUser()).getData().size());
        click(follow);
        waitFor(() -> "关注".equals(follow.getText().toString()));
        assertEquals(0, await(MRManager.getInstance(detail).queryAttenByUser()).getData().size());
    }

    @Test
    public void theUsersListsShowWhomTheyFollowWhatTheyKeptAndWrote() throws Exception {
        DiscussionDetailActivity detail = openPostOfAnother("有没有好看的推理小说");
        TextView follow = detail.findViewById(R.id.shuhuang_article_auther_attention);
        click(follow);
        waitFor(() -> "已关注".equals(follow.getText().toString()));
        click(detail.findViewById(R.id.discuss_article_collection_bt));
        waitFor(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
        Thread.sleep(250); // the bar takes no second tap within 200 ms
        click(detail.findViewById(R.id.discuss_article_comm_bt));
        comment("东野圭吾的白夜行");
        waitFor(() -> shows(detail.getWindow().getDecorView(), "东野圭吾的白夜行"));
        // This posts as the same reader, so the post appears in the reader's own post list below.
        post("13900139004", 2, "求一本轻松的小说");

        // Each of these helpers starts one of the signed-in user's own lists. Every screen is
        // checked for what the steps above made: the followed author, the comment, the post and
        // the kept post.
        DiscussHelper.showGuanZhuList();
        UserAttentionListMainActivityDiscuss following = opened(UserAttentionListMainActivityDiscuss.class);
        waitFor(() -> shows(following.getWindow().getDecorView(), "13900139003"));
        DiscussHelper.showPingLunList();
        UserCommentsListMainActivityDiscuss comments = opened(UserCommentsListMainActivityDiscuss.class);
        waitFor(() -> shows(comments.getWindow().getDecorView(), "东野圭吾的白夜行"));
        DiscussHelper.showTieZiList();
        UserDiscussListMainActivityDiscuss posts = opened(UserDiscussListMainActivityDiscuss.class);
        waitFor(() -> shows(posts.getWindow().getDecorView(), "求一本轻松的小说"));
        DiscussHelper.showShouCangList();
        UserCollectionListMainActivityDiscuss kept = opened(UserCollectionListMainActivityDiscuss.class);
        waitFor(() -> shows(kept.getWindow().getDecorView(), "有没有好看的推理小说"));
    }

    @Test
    public void anotherUsersPostIsReported() throws Exception {
        DiscussionDetailActivity detail = openPostOfAnother("加群领取免费会员");
        // The header menu opens a popup. Its report entry opens a dialog whose first reason,
        // infor1, is sent.
        click(detail.findViewById(R.id.header_moder_right_img));
        click(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.report_button));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.infor1));
        waitFor(() -> "举报成功！".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** A long press on another's comment opens the code dialog; closed unused, the report a tap then picks stays a report. */
    @Test
    public void aReportAfterALongPressStaysAReport() throws Exception {
        post("13900139023", 1, "有没有好看的武侠小说");
        CommentSubmiter comment = new CommentSubmiter();
        comment.setDiscussId(firstPost().getDiscussId());
        comment.setCont("金庸的天龙八部");
        comment.setCommType(1);
        await(MRManager.getInstance(RuntimeEnvironment.getApplication()).submitComment(comment));
        server.signIn("13900139024");
        DiscussionDetailActivity detail = Robolectric.buildActivity(DiscussionDetailActivity.class,
                new Intent().putExtra("json", new Gson().toJson(firstPost())).putExtra("action", 1)).setup().get();
        RecyclerView comments = detail.findViewById(R.id.shuhuang_article_auther_content_listview);
        waitFor(() -> shows(comments, "金庸的天龙八部"));
        click(comments.getChildAt(1));
        CommentActivity thread = Robolectric.buildActivity(CommentActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
        View report = thread.findViewById(R.id.comment_main_count);
        // The long press opens a dialog, which is dismissed without use. The tap that follows must
        // still open the report dialog.
        report.performLongClick();
        ShadowDialog.getLatestDialog().dismiss();
        click(report);
        click(ShadowDialog.getLatestDialog().findViewById(R.id.infor1));
        waitFor(() -> "举报成功！".equals(ShadowToast.getTextOfLatestToast()));
        // Reporting leaves the thread screen open.
        assertFalse(thread.isFinishing());
    }

    /** A book list deleted meanwhile shows as not found, and its screen closes. */
    @Test
    public void aBookListNoLongerThereCloses() throws Exception {
        // No book list has id 99, so loading it reports that nothing was found.
        BookListUpdateActivity list = Robolectric.buildActivity(BookListUpdateActivity.class,
                new Intent().putExtra("dataId", "99").putExtra("dataType", 3)).setup().get();
        waitFor(() -> "找不到这篇帖子了".equals(ShadowToast.getTextOfLatestToast()));
        click(list.findViewById(R.id.header_moder_left));
        assertTrue(list.isFinishing());
    }

    @Test
    public void anotherUsersProfileShowsTheirPosts() throws Exception {
        DiscussionDetailActivity detail = openPostOfAnother("推荐一本历史小说");
        click(detail.findViewById(R.id.discuss_detail_uiser_layout));
        click(detail.findViewById(R.id.discuss_detail_uiser_layout));
        UserInfoMainActivity profile = opened(UserInfoMainActivity.class);
        waitFor(() -> shows(profile.getWindow().getDecorView(), "推荐一本历史小说"));
    }

    @Test
    public void aNoticeShowsOnce() throws Exception {
        server.close();
        File data = File.createTempFile("api", ".json");
        // One notice, with showTimes 1, which the server returns as the only board entry.
        Files.write(data.toPath(), ("{\"boards\":[{\"id\":7,\"boardType\":1,\"showTimes\":1,\"firstShow\":1,"
                + "\"boardContent\":\"<b>社区公约</b>已更新\"}]}").getBytes(StandardCharsets.UTF_8));
        server = new ApiTestServer(data);
        // The first-install flag, the stored read ids and the in-memory board list are all reset,
        // so nothing from an earlier test decides whether the notice shows.
        DensityUtil.firstTimeInstall = false;
        Tools.remove(BoardControler.BOARD_READ_IDS, RuntimeEnvironment.getApplication());
        BoardControler.boardBeans.clear();
        AppCompatActivity main = main();
        BoardControler.init(main); // as ActivityMain starts it
        BoardActivity notice = opened(BoardActivity.class);
        // The notice's HTML is rendered, so the <b> tags are gone from the text.
        assertEquals("社区公约已更新", ((TextView) notice.findViewById(R.id.content)).getText().toString());
        click(notice.findViewById(R.id.ok));

        BoardControler.boardBeans.clear(); // the app starts again
        // A second start reloads the boards. Because the notice was already shown once, no notice
        // screen is started.
        BoardControler.init(main);
        waitFor(() -> !BoardControler.boardBeans.isEmpty());
        // Two more seconds on the clock let any delayed start happen before the check that nothing
        // started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void aBookListIsCreatedABookAddedAndItsIntroEdited() throws Exception {
        server.signIn("13900139005");
        // Starts the create screen. Confirming a name there opens the new list's edit screen.
        DiscussHelper.createShudan();
        BookListCreatActivity create = opened(BookListCreatActivity.class);
        ((EditText) create.findViewById(R.id.book_list_creat_name)).setText("硬科幻入门");
        click(create.findViewById(R.id.book_list_creat_ok));
        BookListUpdateActivity list = opened(BookListUpdateActivity.class);

        click(list.findViewById(R.id.shudan_bottom_add_bt));
        // The picked book is one string with fields joined by "#@1#": name, author, tag and intro.
        BookListChooseBookActivity choose = choose("三体#@1#刘慈欣#@1#科幻#@1#地球文明与三体文明的故事");
        // Robolectric does not route results back, so the chooser's result code and intent are
        // handed to the list screen by hand.
        shadowOf(list).receiveResult(choose.getIntent(), shadowOf(choose).getResultCode(), shadowOf(choose).getResultIntent());
        BookListEditDialogActivityDiscuss book = opened(BookListEditDialogActivityDiscuss.class);
        ((EditText) book.findViewById(R.id.book_list_edit_book_intro)).setText("硬科幻的代表作");
        click(book.findViewById(R.id.book_list_creat_ok));
        waitFor(book::isFinishing);
        // The edit dialog's result goes back to the list the same way, and the list then shows the
        // book.
        shadowOf(list).receiveResult(book.getIntent(), shadowOf(book).getResultCode(), shadowOf(book).getResultIntent());
        waitFor(() -> shows(list.getWindow().getDecorView(), "三体"));

        click(list.findViewById(R.id.book_list_item_content));
        BookListIntroEditDialogActivity intro = opened(BookListIntroEditDialogActivity.class);
        String text = "从三体开始，读懂硬科幻的想象力、宏大叙事与对文明的思考";
        ((EditText) intro.findViewById(R.id.book_list_edit_book_intro)).setText(text);
        click(intro.findViewById(R.id.book_list_creat_ok));
        waitFor(intro::isFinishing);
        shadowOf(list).receiveResult(intro.getIntent(), shadowOf(intro).getResultCode(), shadowOf(intro).getResultIntent());
        assertEquals(text, ((TextView) list.findViewById(R.id.book_list_item_content)).getText().toString());
        // On the server, the saved list must carry the new intro and one book.
        BookList saved = await(MRManager.getInstance(list).queryBookListsOfUser(AccountData.getInstance().getmUserInfo().getId(), 0, 20)).getData().get(0);
        assertEquals(text, saved.getListIntro());
        assertEquals(1, saved.getBookCount());
        ForumMainFragment forum = new ForumMainFragment(); // and the book-list tab lists it
        host(forum);
        ((ViewPager) forum.getView().findViewById(R.id.main_viewpager)).setCurrentItem(5);
        // Page 5 is the book-list tab, which must also list the new list.
        Fragment zhuTi = forum.forumPageAdapter.getItem(5);
        waitFor(() -> zhuTi.getView() != null && shows(zhuTi.getView(), "硬科幻入门"));
        DiscussHelper.showShuDanList(); // and the user's own book lists
        UserShuDanListMainActivity mine = opened(UserShuDanListMainActivity.class);
        waitFor(() -> shows(mine.getWindow().getDecorView(), "硬科幻入门"));
    }

    /** The shelf's picker answers the chooser with a book, as its select mode does. */
    static BookListChooseBookActivity choose(String book) throws Exception {
        BookListChooseBookActivity choose = opened(BookListChooseBookActivity.class);
        // The chooser is answered with RESULT_OK and a selectedBooks list holding the one book
        // string.
        shadowOf(choose).receiveResult(new Intent().setClassName("com.xueyue.shuban", "com.dalvorio.WB.ShelfManageAct"),
                Activity.RESULT_OK, new Intent().putStringArrayListExtra("selectedBooks", new ArrayList<>(Arrays.asList(book))));
        return choose;
    }

    @Test
    public void aBookFromTheShelfGoesIntoAComment() throws Exception {
        post("13900139006", 1, "求推荐科幻小说");
        DiscussionDetailActivity detail = Robolectric.buildActivity(DiscussionDetailActivity.class,
                new Intent().putExtra("json", new Gson().toJson(firstPost())).putExtra("action", 1)).setup().get();
        click(detail.findViewById(R.id.discuss_article_comm_bt));
        Dialog dialog = ShadowDialog.getLatestDialog();
        click(dialog.findViewById(R.id.content_editor_add_book));
        choose("球状闪电#@1#刘慈欣#@1#科幻#@1#球状闪电的故事");
        // The result is handled on the main looper, so it is idled before the dialog's book name
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("球状闪电", ((TextView) dialog.findViewById(R.id.content_editor_item_comm_bookname)).getText().toString());
        comment("这本也很好看");
        waitFor(() -> shows(detail.getWindow().getDecorView(), "这本也很好看") && shows(detail.getWindow().getDecorView(), "球状闪电"));
    }

    @Test
    public void aReviewOfABookFromTheShelfIsPosted() throws Exception {
        server.signIn("13900139007");
        // The stored review history and the long-review time limit are cleared, so earlier tests
        // don't affect this one.
        Tools.remove("shupin_history", RuntimeEnvironment.getApplication());
        DiscussHelper.lastLCommentTime = 0;
        DiscussHelper.createShuPing();
        // The review flow starts with the book chooser. After a book is chosen, it opens the
        // review editor.
        choose("三体#@1#刘慈欣#@1#科幻#@1#地球文明与三体文明的故事");
        ShuPinCreatActivity review = opened(ShuPinCreatActivity.class);
        ((EditText) review.findViewById(R.id.shuhuanghelp_main_title_edit)).setText("三体读后感");
        ((EditText) review.findViewById(R.id.content_editor_item_text)).setText("黑暗森林法则让人久久不能平静，宇宙社会学的设定令人震撼");
        click(review.findViewById(R.id.header_moder_right));
        waitFor(review::isFinishing);
        // The sent review is listed among type-4 posts under the chosen book's name.
        assertEquals("三体", await(MRManager.getInstance(review).getDiscuss(4, 0, 20, "", 1)).getData().get(0).getBookName());
    }
    /** A reply to the user's comment shows in the messages the main screen's badge opens, is read there, and opens its post. */
    @Test
    public void aReplyShowsInTheMessagesAndOpensItsPost() throws Exception {
        post("13900139021", 1, "求推荐历史小说");
        MRManager mr = MRManager.getInstance(RuntimeEnvironment.getApplication());
        CommentSubmiter comment = new CommentSubmiter();
        comment.setDiscussId(firstPost().getDiscussId());
        comment.setCont("我先来：明朝那些事儿");
        comment.setCommType(1);
        // The new comment's id comes back as the data of the submit call and is what the reply
        // targets.
        String commId = (String) await(mr.submitComment(comment)).getData();
        // A second user replies. Then the author signs in again, and the reply must count as one
        // unread message.
        server.signIn("13900139022");
        CommentReply reply = new CommentReply();
        reply.setCommId(commId);
        reply.setCont("同推，写得好");
        reply.setCommType(1);
        await(mr.replyAdd(reply));
        server.signIn("13900139021");
        assertEquals(1, (int) await(mr.queryMsgCount()).getData());

        DiscussHelper.showMessageList(1);
        UserMessagesActivity messages = opened(UserMessagesActivity.class);
        RecyclerView list = messages.findViewById(R.id.my_recycler_view);
        waitFor(() -> shows(list, "同推，写得好"));
        // Opening the messages marks them read, so the count drops to 0.
        assertEquals(0, (int) await(mr.queryMsgCount()).getData());
        click(list.getChildAt(0));
        DiscussionDetailActivity detail = opened(DiscussionDetailActivity.class);
        waitFor(() -> shows(detail.getWindow().getDecorView(), "求推荐历史小说"));
        waitFor(() -> shows(detail.getWindow().getDecorView(), "我先来：明朝那些事儿")); // its comments in too: a late list landed in the next test
    }

    /** The main screen's sign-in badge opens the task list with "autoSign": today's sign-in is done and marked. */
    @Test
    public void theTaskListSignsInForTheDay() throws Exception {
        server.signIn("13900139020");
        // The route passes action "autoSign", which makes the task screen sign in for the day by
        // itself.
        ARouter.getInstance().build("/discuss/UserTaskMainActivity").withString("action", "autoSign").navigation();
        UserTaskMainActivity tasks = opened(UserTaskMainActivity.class);
        RecyclerView list = tasks.findViewById(R.id.my_recycler_view);
        // Row 1 is the daily sign-in. Its finished mark shows once the sign-in task is recorded.
        waitFor(() -> AccountData.hasFinishTask(1, 1) && shows(list, "每日签到")
                && list.getChildAt(1).findViewById(R.id.tag_finish).getVisibility() == View.VISIBLE);
        assertEquals(true, shows(list, "新手任务"));
        // The sharing task in row 2 stays unmarked.
        assertEquals(View.GONE, list.getChildAt(2).findViewById(R.id.tag_finish).getVisibility()); // sharing is not done
    }
}
