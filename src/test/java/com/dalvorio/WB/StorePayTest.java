/*
 * Tests recharging and paying from the store page shown in BrowserAct, against an ApiTestServer
 * created for each test. The test application is TestSite.App. open signs a number in on that
 * server and opens the store page. close resets the static store settings, logs out and closes the
 * server, because these statics outlive a test. payWith drives the shared path: the web client
 * intercepts a pay link, which opens the amount dialog, a fixed amount is picked, and once the
 * pay-type dialog shows the expected balance a way to pay is clicked.
 */
package com.dalvorio.WB;

import static apiserver.ApiTestServer.await;
import static apiserver.ApiTestServer.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.dalvorio.baseapplication.DensityUtil;
import com.dalvorio.baseapplication.http.MRManager;
import com.dalvorio.baseapplication.login.LoginActivity;
import com.dalvorio.seekbooks.AccountPayManager;
import com.dalvorio.wwtools.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import apiserver.ApiTestServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestSite.App.class)
public class StorePayTest {
    /**
     * The store's pay link; it carries order number YW1001, which the unpaid check finds in the
     * server log.
     */
    private static final String PAY = "https://pay.yuewen.com/pay?out_trade_no=YW1001&return_url=https%3A%2F%2Fmcp.yuewen.com%2Fmoon%2Fdone.html";
    private ApiTestServer server;
    private BrowserAct act;

    @Before
    public void open() throws Exception {
        server = new ApiTestServer();
        // ARouter starts once per process: with the app's route tables, as the app registers them, whichever test is first
        com.dalvorio.discuss.applocation.CommunityApplication.init((TestSite.App) RuntimeEnvironment.getApplication());
        // Signing in before the activity is built means the store page opens for an account.
        server.signIn("13400134000");
        act = Robolectric.buildActivity(BrowserAct.class,
                new Intent().putExtra("url", "https://mcp.yuewen.com/moon/index.html")).setup().get();
    }

    @After
    public void close() {
        // Reset because storeLevelFourShowsTheChargeNotice sets these statics, which would change
        // the dialogs of later tests.
        DensityUtil.storeLevel = 0;
        DensityUtil.qqNumber = 0;
        AccountPayManager.logout(); // no account (nor its ad-free time) is left to the next tests
        server.close();
    }

    /** The store's pay link: 20 yuan picked, then the way to pay once the balance (yuan) is shown; the dialog shown last. */
    private Dialog payWith(int way, int balance) throws Exception {
        // Calling shouldOverrideUrlLoading directly is how the page's move to the pay link reaches
        // the activity.
        shadowOf(act.web).getWebViewClient().shouldOverrideUrlLoading(act.web, PAY);
        ShadowDialog.getLatestDialog().findViewById(R.id.userinfo_recharge_bt3).performClick();
        Dialog type = ShadowDialog.getLatestDialog();
        // Waiting until the balance text shows the given yuan means the later click sees a loaded
        // balance.
        idleUntil(() -> ((TextView) type.findViewById(R.id.charge_type_balance)).getText().toString().contains("尚有: ￥" + balance + ")"));
        type.findViewById(way).performClick();
        return type;
    }

    /** WeChat is not installed, Alipay fails, a balance too low pays nothing. */
    @Test
    public void wechatAlipayAndTooLowABalanceDoNotPay() throws Exception {
        payWith(R.id.charge_type_wx, 0);
        assertTrue(ShadowToast.showedToast("充值失败: 请先安装微信"));

        payWith(R.id.charge_type_zfb, 0);
        idleUntil(() -> ShadowToast.getTextOfLatestToast().startsWith("充值失败: 支付未完成"));
        // The chosen way reaches the server, which logs the order as unpaid.
        assertTrue(server.log().contains("by alipay for YW1001, unpaid"));

        // With a balance of 0, paying from it is refused and the pay-type dialog stays open for
        // another choice.
        Dialog type = payWith(R.id.charge_type_balance, 0);
        assertTrue(ShadowToast.showedToast("余额不足，请重新选择支付方式！"));
        assertTrue(type.isShowing());
    }

    /** The balance pays only once its recharge is paid, and is taken only once the store's order is paid (a screen of its own: no balance asked before is still on its way). */
    @Test
    public void balancePaysOnlyWhenTheOrderIsPaid() throws Exception {
        // A recharge order of 5000 is requested and then marked paid from the log. The dialog
        // shows it as 50, so balance counts hundredths of a yuan.
        await(MRManager.getInstance(RuntimeEnvironment.getApplication()).getZFBPayConfig(5000, null));
        server.markPaid(server.fromLog("order "));
        payWith(R.id.charge_type_balance, 50);
        // Paying from the balance is refused while the store's own order is unpaid, so the balance
        // stays at 5000.
        idleUntil(() -> ShadowToast.showedToast("余额通知错误: 订单未支付"));
        assertEquals(5000, (int) AccountPayManager.balance);
        // Once the store order is marked paid, the refresh takes off the 20 yuan, stored as 2000:
        // 5000 - 2000 = 3000.
        server.markPaid(server.fromLog("order "));
        AccountPayManager.refreshBalance(null);
        idleUntil(() -> AccountPayManager.balance == 3000);
    }

    /** At storeLevel 4 (set by the online config) the amount dialog comes with a notice giving the QQ number; its OK leaves the amounts to pick. */
    @Test
    public void storeLevelFourShowsTheChargeNotice() throws Exception {
        // Both statics are reset in close.
        DensityUtil.storeLevel = 4;
        DensityUtil.qqNumber = 10001;
        shadowOf(act.web).getWebViewClient().shouldOverrideUrlLoading(act.web, PAY);
        androidx.appcompat.app.AlertDialog notice = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) notice.findViewById(android.R.id.message)).getText().toString().contains("客服(QQ:10001)"));
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(notice.isShowing());
        // The amount dialog was shown before the notice, so it is second to last in the list of
        // shown dialogs.
        Dialog amounts = ShadowDialog.getShownDialogs().get(ShadowDialog.getShownDialogs().size() - 2);
        amounts.findViewById(R.id.userinfo_recharge_bt3).performClick();
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.charge_type_balance).isShown());
    }

    /** Signed out, the pay link asks for sign-in first; back signed in, the store page is loaded again with the account's token. */
    @Test
    public void payLinkSignedOutSignsInAndReturnsWithTheToken() throws Exception {
        // Logging out happens inside the test, after the page was opened signed in.
        AccountPayManager.logout();
        shadowOf(act.web).getWebViewClient().shouldOverrideUrlLoading(act.web, PAY);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult login = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());

        server.signIn("13400134000");
        // Handing back RESULT_OK for the login intent makes the activity load the page again.
        shadowOf(act).receiveResult(login.intent, Activity.RESULT_OK, null);
        String cuid = AccountPayManager.getUserInfo2().getCuid();
        // The reloaded address is the pay link with _cptoken set to the account's cuid appended.
        assertTrue(shadowOf(act.web).getLastLoadedUrl().startsWith(PAY + "&_cptoken=" + cuid));
    }
}
