/*
 * Exercises AccountPayManager's account and payment flows against an ApiTestServer that is created
 * before each test and closed after it. into() turns a callback's outcome into one list element,
 * and call() starts an action with such a callback and idles until the first outcome arrives, so
 * each request finishes before the next assertion. balance() builds on call() to refresh and then
 * read AccountPayManager's static balance. The tests check that a recharge and member time depend
 * on orders the server has marked paid, that a changed nickname is read back after the cached user
 * is cleared, and that logout stays in force through initAccount. AccountPayManager's fields used
 * here are static, so their values carry from one test to the next.
 */
package com.dalvorio.seekbooks;

import static apiserver.ApiTestServer.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.dalvorio.baseapplication.been.account.AmountInfo;
import com.dalvorio.baseapplication.been.account.UserInfo;
import com.dalvorio.baseapplication.http.MRManager;
import com.dalvorio.baseapplication.http.callback.RequestCallBack;
import com.dalvorio.baseapplication.login.AccountData;
import com.xueyue.shuban.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import apiserver.ApiTestServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AccountPayManagerTest {
    /**
     * The number every test here signs in with through server.signIn before it calls
     * AccountPayManager.
     */
    private static final String PHONE = "13900139000";
    private ApiTestServer server;

    @Before
    public void startServer() throws Exception {
        // A new server before each test, closed in stopServer, so each test works against its own
        // server instance.
        server = new ApiTestServer();
    }

    @After
    public void stopServer() {
        server.close();
    }

    /** Collects what a callback gets: the value, or "failed: " and the reason. */
    private static <T> RequestCallBack<T> into(final List<Object> got) {
        // Each outcome adds exactly one element, so a non-empty list means the callback has fired;
        // a failure is told apart from a success by the "failed" prefix the tests check with
        // startsWith.
        return new RequestCallBack<T>() {
            @Override
            public void onSuccess(T data) {
                got.add(data);
            }

            @Override
            public void onFailure(String error) {
                got.add("failed: " + error);
            }
        };
    }

    /**
     * Returns the value onSuccess received or the "failed: ..." string; only the first element is
     * read, and anything added later is never looked at.
     */
    private static Object call(java.util.function.Consumer<RequestCallBack> action) throws Exception {
        List<Object> got = new ArrayList<>();
        action.accept(into(got));
        // Without this wait, got.get(0) would throw on a list the asynchronous callback has not
        // yet filled.
        idleUntil(() -> !got.isEmpty());
        return got.get(0);
    }

    private int balance() throws Exception {
        // The refresh's own result is discarded; only its completion matters, since the value is
        // read afterwards from the static field it updated.
        call(cb -> AccountPayManager.refreshBalance(cb));
        return AccountPayManager.balance;
    }

    @Test
    public void rechargeStaysUnpaidUntilTheOrderIsPaid() throws Exception {
        server.signIn(PHONE);
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        List<Object> got = new ArrayList<>();
        // payCallback is static and is set before recharge2, so the outcome of the recharge
        // started from the dialogs lands in got.
        AccountPayManager.payCallback = into(got);
        AccountPayManager.recharge2(act);
        // Clicks the amount button in the latest dialog, then charge_type_zfb in whichever dialog
        // is latest after that click.
        ShadowDialog.getLatestDialog().findViewById(R.id.userinfo_recharge_bt3).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.charge_type_zfb).performClick();
        idleUntil(() -> !got.isEmpty());
        // The order is still unpaid, so the recharge reports failure and the balance stays at 0.
        assertTrue(got.get(0).toString().startsWith("failed"));
        assertEquals(0, balance());

        // The first lookup gives the order id; it is used both to mark that order paid and to
        // build the prefix of the second lookup, whose text is parsed as the expected balance.
        String order = server.fromLog("order ");
        server.markPaid(order);
        assertEquals(Integer.parseInt(server.fromLog("order " + order + ": ")), balance());
    }

    @Test
    public void memberTimeIsExtendedOnlyAgainstAPaidFee() throws Exception {
        server.signIn(PHONE);
        // Thirty days in milliseconds: 30 × 24 × 3600 × 1000 = 2,592,000,000, beyond int's range,
        // hence the long literal 30L.
        long nextMonth = System.currentTimeMillis() + 30L * 24 * 3600 * 1000;
        assertFalse(AccountPayManager.isFreeTrialOver());
        assertTrue(call(cb -> AccountPayManager.getAccountData().updateNoAdTime(nextMonth, cb)).toString().startsWith("failed"));
        assertTrue(call(cb -> AccountPayManager.consumeAmount(AccountPayManager.getPrice(), "月会员费支出", cb)).toString().startsWith("failed"));
        assertFalse(AccountPayManager.isFreeTrialOver());

        // Creates a pay order for the member price directly through MRManager; it is awaited so
        // the order has been logged before fromLog reads it.
        ApiTestServer.await(MRManager.getInstance(RuntimeEnvironment.getApplication()).getZFBPayConfig(AccountPayManager.getPrice(), null));
        server.markPaid(server.fromLog("order "));
        // Once the order is credited the fee can be charged, and only after that does
        // updateNoAdTime succeed where it failed above.
        assertTrue(call(cb -> AccountPayManager.consumeAmount(AccountPayManager.getPrice(), "月会员费支出", cb)) instanceof AmountInfo);
        assertTrue(call(cb -> AccountPayManager.getAccountData().updateNoAdTime(nextMonth, cb)) instanceof UserInfo);
        assertTrue(AccountPayManager.isFreeTrialOver());
        assertTrue(AccountPayManager.isAdFree());
    }

    @Test
    public void changedNicknameSurvivesARestart() throws Exception {
        server.signIn(PHONE);
        // The new nickname has to come from the server: the cached user info is cleared, a
        // background check that still reports a login reloads it, and getUserInfo2 then gives the
        // new name.
        assertTrue(call(cb -> AccountPayManager.changePetName(RuntimeEnvironment.getApplication(), "夜读人", cb)) instanceof UserInfo);
        AccountData.getInstance().clearUserInfo();
        assertTrue(AccountData.checkLoginStateInBackground(false));
        // The reload runs asynchronously, so the test idles until the account counts as loaded
        // before reading the name.
        idleUntil(AccountPayManager::isAccountLoaded);
        assertEquals("夜读人", AccountPayManager.getUserInfo2().getPetName());
    }

    @Test
    public void logoutLeavesTheAccountSignedOut() throws Exception {
        server.signIn(PHONE);
        assertTrue(AccountPayManager.isAccountLoaded());
        // After logout the account is unloaded, the background check finds no login, and
        // initAccount(true) does not bring the account back.
        AccountPayManager.logout();
        assertFalse(AccountPayManager.isAccountLoaded());
        assertFalse(AccountData.checkLoginStateInBackground(false));
        AccountPayManager.initAccount(true);
        assertFalse(AccountPayManager.isAccountLoaded());
    }
}
