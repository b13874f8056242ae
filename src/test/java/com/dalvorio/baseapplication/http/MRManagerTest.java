/*
 * Checks the HTTP client's calls end to end against an ApiServer that each test starts on a free
 * local port, with the client pointed at it through MRManager.HOST_PROPERTY. The property is set
 * before the client is obtained, and it is cleared with the server stopped after each test. Every
 * call returns an Observable, which await drains by running Robolectric's main looper until a
 * value or an error arrives. Codes the server makes up, for the captcha and the SMS, are read back
 * from its log by fromLog. sendSms and signIn chain them the way the sign-in screen does, and the
 * tests build on that session.
 */
package com.dalvorio.baseapplication.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.dalvorio.baseapplication.been.Discuss;
import com.dalvorio.baseapplication.been.VerifCode;
import com.dalvorio.baseapplication.been.seekbook.CommentSubmiter;
import com.dalvorio.baseapplication.been.seekbook.Comments;
import com.dalvorio.baseapplication.been.seekbook.DiscussUpload;
import com.dalvorio.baseapplication.http.body.BaseRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import apiserver.ApiServer;
import fi.iki.elonen.NanoHTTPD;
import io.reactivex.Observable;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MRManagerTest {
    private static final String PHONE = "13800138000";
    private ApiServer server;
    private MRManager mr;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, which is read back with getListeningPort to
        // build the host URL.
        server = new ApiServer(0, null);
        // The second argument runs the listener on a daemon thread, so a server that was not
        // stopped cannot keep the JVM alive.
        server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        System.setProperty(MRManager.HOST_PROPERTY, "http://127.0.0.1:" + server.getListeningPort());
        mr = MRManager.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopServer() {
        // The property is cleared as well, so a later test cannot reach the port of a server that
        // is already stopped.
        server.stop();
        System.clearProperty(MRManager.HOST_PROPERTY);
    }

    /** Results come on the main thread: run its looper until the answer is there. */
    private static <T> T await(Observable<T> observable) throws InterruptedException {
        // Both the value consumer and the error consumer add to this list, so its first element is
        // whichever came first.
        final List<Object> got = new ArrayList<>();
        observable.subscribe(got::add, got::add);
        // The loop runs at most 1000 rounds of idling plus 10 ms of sleep, about ten seconds. If
        // nothing arrives in that time, the list stays empty and get(0) below throws, which fails
        // the test.
        for (int i = 0; i < 1000 && got.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // An error is rethrown as an AssertionError with the original as its cause, so the test
        // fails with the server's or client's exception.
        if (got.get(0) instanceof Throwable) throw new AssertionError((Throwable) got.get(0));
        return (T) got.get(0);
    }

    private String fromLog(String prefix) {
        // Pattern.quote keeps the prefix literal, so characters such as ':' in it or in a captcha
        // id are not read as regex syntax.
        Matcher m = Pattern.compile(Pattern.quote(prefix) + "(\\d+)").matcher(server.log());
        String code = null;
        while (m.find()) code = m.group(1);
        return code;
    }

    /** The SMS sign-in as SmsLoginActivity does it, with the codes from the server's log. */
    private String sendSms(String phone) throws Exception {
        // The first request gets a captcha whose id names the image code in the log. That code and
        // id then authorize the SMS to the phone.
        VerifCode captcha = await(mr.verifCode()).getData();
        String imgCode = fromLog("captcha " + captcha.getCpid() + ": ");
        assertTrue(await(mr.sendMobile(phone, imgCode, captcha.getCpid())).getData());
        return fromLog("SMS to " + phone + ": ");
    }

    private void signIn() throws Exception {
        // An error code of 0 means success throughout these tests.
        assertEquals(0, await(mr.checkSmsCode(sendSms(PHONE), PHONE)).getErrorCode());
    }

    @Test
    public void smsLoginSignsIn() throws Exception {
        // Before any sign-in, the profile call succeeds but carries no user data.
        assertNull(await(mr.getUserInfo()).getData());
        signIn();
        BaseRequest<com.dalvorio.baseapplication.been.account.UserInfo> info = await(mr.getUserInfo());
        assertEquals(0, info.getErrorCode());
        assertEquals(PHONE, info.getData().getTelNo());
    }

    @Test
    public void wrongSmsCodeAndEmptyPhoneAreRefused() throws Exception {
        // An empty phone number is refused: there is no data, but the error message is not empty.
        BaseRequest<Boolean> empty = await(mr.sendMobile("", "1234", "none"));
        assertNull(empty.getData());
        assertFalse(empty.getErrorMsg().isEmpty());

        String sms = sendSms(PHONE);
        // Only the sixth digit is changed, by one and modulo 10, so the code stays well formed but
        // wrong. For example, "482917" becomes "482918" and "123459" becomes "123450".
        String wrong = sms.substring(0, 5) + (char) ('0' + (sms.charAt(5) - '0' + 1) % 10);
        assertNotEquals(0, await(mr.checkSmsCode(wrong, PHONE)).getErrorCode());
        // A failed check must not leave a session behind.
        assertNull(await(mr.getUserInfo()).getData());
    }

    @Test
    public void changedNicknameIsKeptAndLimitedToOncePerMonth() throws Exception {
        signIn();
        assertEquals(0, await(mr.editPetName("书友小林")).getErrorCode());
        assertEquals("书友小林", await(mr.getUserInfo()).getData().getPetName());
        // A second rename right after the first is refused, because the name may change only once
        // a month.
        assertNotEquals(0, await(mr.editPetName("书友小王")).getErrorCode());
    }

    @Test
    public void rechargeStaysUnpaidUntilPaid() throws Exception {
        signIn();
        // The order id comes back as the data of the recharge call. It is polled with the same
        // store id.
        String order = await(mr.rechargePay(600, "store-1")).getData().toString();
        assertFalse(await(mr.rechargePayNotify("store-1", order)).getData());
        // Until the server marks the order paid, the notify call answers false.
        server.markPaid(order);
        assertTrue(await(mr.rechargePayNotify("store-1", order)).getData());
    }

    @Test
    public void speechRequestGoesWithoutTheSessionCookie() throws Exception {
        signIn();
        final List<String> cookies = new ArrayList<>();
        // the speech host, reached through the proxy settings
        NanoHTTPD speech = new NanoHTTPD(0) {
            @Override
            public Response serve(IHTTPSession session) {
                cookies.add(session.getUri() + " " + session.getHeaders().get("cookie"));
                return newFixedLengthResponse("mp3");
            }
        };
        speech.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(speech.getListeningPort()));
        try {
            assertEquals(3, await(mr.getTTS("第一章", 5)).length);
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            speech.stop();
        }
        // The list holds exactly one request, made through the proxy to the absolute speech URL,
        // with no Cookie header even though the user is signed in.
        assertEquals("[http://tts.baidu.com/text2audio null]", cookies.toString());
    }

    /**
     * Posts as the signed-in user, then looks the post up by title on the first page of type-2
     * posts. It returns null if the post is not among the first 20.
     */
    private Discuss post(String title) throws Exception {
        DiscussUpload upload = new DiscussUpload();
        upload.setTitle(title);
        upload.setCont("求推荐类似的书");
        upload.setType(2);
        assertEquals(0, await(mr.addDiscuss(upload)).getErrorCode());
        for (Discuss d : await(mr.getDiscuss(2, 0, 20, "", 1)).getData())
            if (title.equals(d.getTitle())) return d;
        return null;
    }

    @Test
    public void postIsListedAndEmptyPostRefused() throws Exception {
        signIn();
        Discuss d = post("书荒求助");
        assertEquals(PHONE, d.getUserName());
        // A DiscussUpload with no title, content or type set is refused.
        assertNotEquals(0, await(mr.addDiscuss(new DiscussUpload())).getErrorCode());
    }

    @Test
    public void commentIsListed() throws Exception {
        signIn();
        Discuss d = post("有没有好看的历史小说");
        CommentSubmiter submiter = new CommentSubmiter();
        submiter.setDiscussId(d.getDiscussId());
        submiter.setCont("推荐《明朝那些事儿》");
        submiter.setCommType(1);
        assertEquals(0, await(mr.submitComment(submiter)).getErrorCode());
        List<Comments> comments = await(mr.getComments(d.getDiscussId(), d.getUserId(), 0, 20, "client")).getData();
        assertEquals("推荐《明朝那些事儿》", comments.get(0).getCont());
        // The post just commented on is expected first in the list, with its comment counted.
        assertEquals(1, await(mr.getDiscuss(2, 0, 20, "", 1)).getData().get(0).getCommCount());
    }
}
