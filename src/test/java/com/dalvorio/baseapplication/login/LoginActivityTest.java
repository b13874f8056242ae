/*
 * Opens LoginActivity against an ApiTestServer and taps the third-party sign-in button. On a host
 * without that app the authorization fails and the code's own failure toast appears. The screen
 * stays open and no account is loaded. ARouter is initialised with the Robolectric application
 * before the activity is built.
 */
package com.dalvorio.baseapplication.login;

import static apiserver.ApiTestServer.idleUntil;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import com.alibaba.android.arouter.launcher.ARouter;
import com.dalvorio.baseapplication.R;
import com.dalvorio.seekbooks.AccountPayManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import apiserver.ApiTestServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LoginActivityTest {
    private ApiTestServer server;

    @After
    public void close() {
        server.close();
    }

    /** There is no Alipay app on this host: the authorization fails and the code's own failure message shows. */
    @Test
    public void alipaySignInFailsWithoutTheAlipayApp() throws Exception {
        server = new ApiTestServer();
        // ARouter needs an application before the screen is built.
        ARouter.init(RuntimeEnvironment.getApplication());
        LoginActivity act = Robolectric.buildActivity(LoginActivity.class).setup().get();
        act.findViewById(R.id.login_zfb_btn).performClick();
        // idleUntil runs the main looper until the toast has been shown, because the failure
        // arrives after the click returns.
        idleUntil(() -> ShadowToast.showedToast("登陆失败，建议重新打开app！"));
        assertFalse(act.isFinishing());
        // A failed authorization must leave AccountPayManager without a loaded account.
        assertFalse(AccountPayManager.isAccountLoaded());
    }
}
