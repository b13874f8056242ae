package com.dalvorio.baseapplication.login;

import static apiserver.ApiTestServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.dalvorio.seekbooks.AccountPayManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import apiserver.ApiTestServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AccountDataTest {
    private ApiTestServer server;

    @Before
    public void signIn() throws Exception {
        server = new ApiTestServer();
        server.signIn("13600136000");
    }

    @After
    public void close() {
        server.close();
    }

    /** The daily sign-in earns points once a day: a second one is answered "done" and earns nothing. */
    @Test
    public void dailySignInEarnsPointsOncePerDay() throws Exception {
        assertFalse(AccountData.hasFinishTask(1, 1));
        assertEquals(0, await(AccountData.finishTask(8, "")).getErrorCode());
        int points = AccountPayManager.getUserInfo2().getUserAchie().getIntegral();
        assertTrue(points > 0);
        assertTrue(AccountData.hasFinishTask(1, 1));
        assertEquals(120, await(AccountData.finishTask(8, "")).getErrorCode());
        assertEquals(points, AccountPayManager.getUserInfo2().getUserAchie().getIntegral());
    }

    /** Reading 40 minutes is a daily task of its own, recorded under its sub-task number. */
    @Test
    public void readingTaskIsRecordedForItsMinutes() throws Exception {
        await(AccountData.finishTask(3, "40"));
        assertTrue(AccountData.hasFinishTask(1, 5));
        assertFalse(AccountData.hasFinishTask(1, 6));
    }

    /** A favourite whose id lies inside an already favourited id is added, and removing it keeps the other. */
    @Test
    public void favouriteWhoseIdIsInsideAnotherIsAddedAndRemoved() throws Exception {
        AccountData data = AccountData.getInstance();
        assertEquals(0, (int) await(data.coll("12", "三体", null, 1)));
        assertEquals(0, (int) await(data.coll("2", "球状闪电", null, 1)));
        assertEquals(0, (int) await(data.coll("2", "球状闪电", null, 1)));
        assertTrue(data.hasColl("12"));
        assertFalse(data.hasColl("2"));
    }

    /** With the server unreachable, loading the account reports a failure, not a loaded account. */
    @Test
    public void aLoadThatCannotReachTheServerFails() throws Exception {
        server.stop();
        AccountData.getInstance().clearUserInfo();
        Boolean[] done = {null};
        AccountData.getInstance().initUserInfo(isInit -> done[0] = isInit, false);
        ApiTestServer.idleUntil(() -> done[0] != null);
        assertFalse(done[0]);
    }
}
