/*
 * Robolectric test helper that starts the API server on a local port, points MRManager at it
 * through a system property and resets the signed-in account. Tests drive SMS sign-in through it,
 * reading the codes the server logs back with fromLog. They wait for asynchronous results by
 * idling the main looper, in idleUntil and await. Call close afterwards so that later tests do not
 * reach a stopped server.
 */
package apiserver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;

import com.brirator.aaa.AppConfig;
import com.dalvorio.baseapplication.R;
import com.dalvorio.baseapplication.been.VerifCode;
import com.dalvorio.baseapplication.http.MRManager;
import com.dalvorio.baseapplication.login.AccountData;
import com.dalvorio.baseapplication.tools.SPTools;
import com.dalvorio.seekbooks.AccountPayManager;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import fi.iki.elonen.NanoHTTPD;
import io.reactivex.Observable;

/** The stand-in API server for the account tests, with the app pointed at it and no account loaded. */
public class ApiTestServer extends ApiServer {

    public ApiTestServer() throws Exception {
        this(null);
    }

    /** Starts from the data in the file (as the server's own start does), when one is given. */
    public ApiTestServer(File data) throws Exception {
        // The port passed is 0, and the real port is read back with getListeningPort once the
        // server has started.
        super(0, data);
        // The true flag runs the server on a daemon thread, so it cannot keep the test JVM alive.
        start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        System.setProperty(MRManager.HOST_PROPERTY, "http://127.0.0.1:" + getListeningPort());
        AppConfig.applicationContext = RuntimeEnvironment.getApplication();
        AccountData.init(RuntimeEnvironment.getApplication());
        AccountPayManager.init(RuntimeEnvironment.getApplication());
        // Clearing the user info makes each test begin signed out.
        AccountData.getInstance().clearUserInfo();
    }

    public void close() {
        stop();
        // Removing the property stops later code from using this server's address.
        System.clearProperty(MRManager.HOST_PROPERTY);
    }

    /** The last number logged after the prefix. */
    public String fromLog(String prefix) {
        // Pattern.quote keeps the prefix literal, and the last match wins: a log with "SMS to 1:
        // 11" and then "SMS to 1: 22" gives "22"; with no match the result is null.
        Matcher m = Pattern.compile(Pattern.quote(prefix) + "(\\d+)").matcher(log());
        String found = null;
        while (m.find()) found = m.group(1);
        return found;
    }

    /** Runs the main looper until the condition holds (results come on the main thread). */
    public static void idleUntil(Callable<Boolean> done) throws Exception {
        // Runs at most 1000 rounds of idling plus a 10 ms sleep, roughly ten seconds, before the
        // final check fails.
        for (int i = 0; i < 1000 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        if (!done.call()) throw new AssertionError("timed out");
    }

    public static <T> T await(Observable<T> observable) throws Exception {
        final List<Object> got = new ArrayList<>();
        // Items and errors both land in the list, so whichever arrives first ends the wait; an
        // error is rethrown as an AssertionError, otherwise the first item is returned as T
        // without a checked cast.
        observable.subscribe(got::add, got::add);
        idleUntil(() -> !got.isEmpty());
        if (got.get(0) instanceof Throwable) throw new AssertionError((Throwable) got.get(0));
        return (T) got.get(0);
    }

    /** On an SMS screen (SmsLoginActivity's): once its image code has come, the phone and that code are typed and the SMS sent; its code. */
    public String sendSms(Activity screen, String phone) throws Exception {
        idleUntil(() -> screen.findViewById(R.id.refresh_imgCode_btn).getTag() != null);
        // The captcha id is cut from the log between the last "captcha " (8 characters) and the
        // last ": ", so "captcha 42: 7731" gives 42, and fromLog then reads 7731 as the code.
        String log = log(), cpid = log.substring(log.lastIndexOf("captcha ") + 8, log.lastIndexOf(": "));
        ((EditText) screen.findViewById(R.id.mobile_edit)).setText(phone);
        ((EditText) screen.findViewById(R.id.imgCode_edit)).setText(fromLog("captcha " + cpid + ": "));
        screen.findViewById(R.id.refresh_checkCode_btn).performClick();
        // Waits until the server has logged an SMS to this phone and the login button is enabled.
        idleUntil(() -> fromLog("SMS to " + phone + ": ") != null && screen.findViewById(R.id.sms_login_btn).isEnabled());
        return fromLog("SMS to " + phone + ": ");
    }

    /** Signs in by SMS through MRManager as SmsLoginActivity does, and loads the account as it does afterwards. */
    public void signIn(String phone) throws Exception {
        MRManager mr = MRManager.getInstance(RuntimeEnvironment.getApplication());
        // Follows the screen's order: fetch a captcha, request the SMS with the captcha's logged
        // code, verify the logged SMS code, then load the user info.
        VerifCode captcha = await(mr.verifCode()).getData();
        await(mr.sendMobile(phone, fromLog("captcha " + captcha.getCpid() + ": "), captcha.getCpid()));
        SPTools.setInformain("nxck", "", RuntimeEnvironment.getApplication()); // signed out, as the login screen is reached
        await(mr.checkSmsCode(fromLog("SMS to " + phone + ": "), phone));
        await(AccountData.getInstance().getUserInfo(false));
    }
}
