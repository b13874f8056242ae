/*
 * Drives SmsLoginActivity under Robolectric against an ApiTestServer and checks the screen's
 * sign-in results. Setup waits until the captcha has been issued in the server's log and its image
 * has been bound on screen, so a test never types into a half-ready form. Each test fills the code
 * field, presses a button and then waits for the outcome: the screen finishing with RESULT_OK, an
 * error dialog, or a toast. After each test, the image load is cleared and the server closed.
 */
package com.dalvorio.baseapplication.login;

import static apiserver.ApiTestServer.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.dalvorio.baseapplication.R;
import com.dalvorio.seekbooks.AccountPayManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import apiserver.ApiTestServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SmsLoginActivityTest {
    private static final String PHONE = "13700137000";
    private ApiTestServer server;
    private SmsLoginActivity act;

    @Before
    public void open() throws Exception {
        server = new ApiTestServer();
        // ARouter is initialized before the screen is built and set up.
        ARouter.init(RuntimeEnvironment.getApplication());
        // setup() runs the activity through create, start and resume, which also starts its
        // captcha request.
        act = Robolectric.buildActivity(SmsLoginActivity.class).setup().get();
        // the captcha has reached the screen (its image is loading), not only the server's log
        idleUntil(() -> server.log().contains("captcha ") && act.findViewById(R.id.refresh_imgCode_btn).getTag() != null);
    }

    @After
    public void close() {
        // a captcha image still loading would land in the next test
        com.bumptech.glide.Glide.clear((android.view.View) act.findViewById(R.id.refresh_imgCode_btn));
        server.close();
    }

    private void type(int id, String text) {
        ((EditText) act.findViewById(id)).setText(text);
    }

    @Test
    public void smsCodeFromTheLogSignsIn() throws Exception {
        // server.sendSms walks the captcha and SMS steps for the screen and returns the SMS code
        // read from the log.
        type(R.id.checkCode_edit, server.sendSms(act, PHONE));
        act.findViewById(R.id.sms_login_btn).performClick();
        // A successful check closes the screen. It also loads the account, and the next assertions
        // check that.
        idleUntil(act::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
        assertTrue(AccountPayManager.isAccountLoaded());
        assertEquals(PHONE, AccountPayManager.getUserInfo2().getTelNo());
    }

    @Test
    public void wrongSmsCodeIsRefused() throws Exception {
        String sms = server.sendSms(act, PHONE);
        // Bumps the sixth digit by one, modulo 10, so the code has the right form but does not
        // match.
        type(R.id.checkCode_edit, sms.substring(0, 5) + (char) ('0' + (sms.charAt(5) - '0' + 1) % 10));
        act.findViewById(R.id.sms_login_btn).performClick();
        // The refusal arrives asynchronously as a dialog, so the test waits for one to exist
        // before reading its message.
        idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog error = ShadowDialog.getLatestDialog();
        assertEquals("验证码错误", ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        assertFalse(act.isFinishing());
        assertFalse(AccountPayManager.isAccountLoaded());
    }

    @Test
    public void emptyPhoneNumberIsRefusedBeforeAnySms() throws Exception {
        type(R.id.imgCode_edit, "1234");
        // The SMS button is pressed with an image code but no phone number.
        act.findViewById(R.id.refresh_checkCode_btn).performClick();
        assertTrue(ShadowToast.showedToast("请输入手机号"));
        // The button stays enabled, so no countdown has started.
        assertTrue(act.findViewById(R.id.refresh_checkCode_btn).isEnabled());
        // fromLog returns null, meaning the server logged no SMS at all.
        assertNull(server.fromLog("SMS to "));
    }
}
