/*
 * Runs the about screen's cloud backup and restore against ApiTestServer with a signed-in account.
 * The flow first checks that a non-member is turned away before any upload. It then pays for and
 * spends a month's membership, extends the ad-free time, and waits for the free trial to be over.
 * Finally it backs up a new shelf, deletes the shelf and the local cloud file, and restores from
 * the server.
 */
package com.dalvorio.WB;

import static apiserver.ApiTestServer.await;
import static apiserver.ApiTestServer.idleUntil;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.brirator.aaa.AppConfig;
import com.brirator.aaa.FileUtils2;
import com.dalvorio.baseapplication.been.account.UserInfo;
import com.dalvorio.baseapplication.http.MRManager;
import com.dalvorio.baseapplication.http.callback.RequestCallBack;
import com.dalvorio.seekbooks.AccountPayManager;
import com.xueyue.shuban.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import apiserver.ApiTestServer;

@RunWith(RobolectricTestRunner.class)
public class CloudBackupTest {
    private ApiTestServer server;
    private AboutAct act;

    @Before
    public void open() throws Exception {
        ShelfTesting.setUp();
        server = new ApiTestServer();
        server.signIn("13300133000");
        act = Robolectric.buildActivity(AboutAct.class).setup().get();
    }

    @After
    public void close() {
        AccountPayManager.logout(); // no account (nor its ad-free time) is left to the next tests
        server.close();
    }

    private static AlertDialog latest() {
        // Returns the latest dialog as an AlertDialog, so its list and buttons can be reached.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message() {
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // Empty when the latest dialog has no message view, such as a choice list, so contains
        // checks simply fail until a message dialog appears.
        return message == null ? "" : message.getText().toString();
    }

    /** The backup or restore button, then its second choice: the cloud. */
    private void cloud(int button) {
        act.findViewById(button).performClick();
        // Position 1 of the choice list is the cloud; idling runs the work the choice posts.
        latest().getListView().performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Only a member backs up to the cloud; the backup made is what the cloud restore brings back. */
    @Test
    public void membersBackUpToTheCloudAndRestoreFromIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        cloud(R.id.backup);
        assertTrue(message().contains("加入会员"));
        // No cloud.backup entry in the server log shows that the refusal came before any upload.
        assertFalse(server.log().contains("cloud.backup"));

        MRManager mr = MRManager.getInstance(app);
        await(mr.getZFBPayConfig(AccountPayManager.getPrice(), null));
        // The payment config call creates an order. Its id is read from the server log after the
        // order prefix and marked paid, and then the membership price is consumed.
        server.markPaid(server.fromLog("order "));
        await(mr.consumeAmount(AccountPayManager.getPrice(), "月会员费支出"));
        // 30 days in milliseconds: 30 × 24 × 3600 × 1000 = 2,592,000,000. That exceeds the int
        // maximum of 2,147,483,647, so the 30L literal keeps the product in long.
        long nextMonth = System.currentTimeMillis() + 30L * 24 * 3600 * 1000;
        AccountPayManager.getAccountData().updateNoAdTime(nextMonth, new RequestCallBack<UserInfo>() {
            public void onSuccess(UserInfo data) {
            }

            public void onFailure(String error) {
                throw new AssertionError(error);
            }
        });
        // The backup only goes ahead once the account counts as past its free trial, so the test
        // waits for that before continuing.
        idleUntil(AccountPayManager::isFreeTrialOver);

        AppConfig.addShelf("云书架");
        // The empty commit comes before the backup so the preferences file holds the new shelf.
        app.getSharedPreferences("options1002", 0).edit().commit();
        cloud(R.id.backup);
        idleUntil(() -> message().contains("云端备份已完成"));

        AppConfig.deleteShelf("云书架");
        app.getSharedPreferences("options1002", 0).edit().commit();
        // The local cloud file is deleted so the restore cannot reuse the copy the backup left
        // behind.
        FileUtils2.deleteFile(act.getCloudBackupFile());
        cloud(R.id.restore);
        // The cloud restore asks for confirmation first; once it finishes, the message tells the
        // user to restart the app.
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> message().contains("请自行重启书伴"));
        assertTrue(FileUtils2.readFile(AppConfig.dataDir + "/shared_prefs/options1002.xml").contains("云书架"));
    }
}
