/*
 * Tests the account screen UserInfoAct against an ApiTestServer: profile edits, membership paid
 * from the balance and its monthly renewal, the motto, binding a new phone number by SMS, logout
 * and account deletion. open starts the server, image loading and routing, signs a number in, sets
 * AppConfig.dataPath to the files folder and opens the screen. close undoes each static that open
 * or a test changed and logs out, because these statics outlive a test. openScreen records the
 * message codes that reach AccountData.resultHandler and waits for code 42 after each opening.
 * Dialogs are confirmed with their positive button, and the main looper is idled after.
 */
package com.dalvorio.WB;

import static apiserver.ApiTestServer.await;
import static apiserver.ApiTestServer.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.CheckBox;
import android.widget.TextView;

import com.brirator.aaa.AppConfig;
import com.brirator.aaa.FileUtils2;
import com.brirator.aaa.ImageLoaderConfig;
import com.dalvorio.baseapplication.BaseApplication;
import com.dalvorio.baseapplication.applocation.BaseMainApplication;
import com.dalvorio.baseapplication.http.MRManager;
import com.dalvorio.discuss.applocation.CommunityApplication;
import com.dalvorio.discuss.shuhuang.user.UserChangePhoneNumMainActivity;
import com.dalvorio.baseapplication.login.AccountData;
import com.dalvorio.seekbooks.AccountPayManager;
import com.dalvorio.wwtools.tools.L;
import com.facebook.drawee.backends.pipeline.Fresco;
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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import apiserver.ApiTestServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = UserInfoActTest.App.class)
public class UserInfoActTest {
    /**
     * Named in the class's config, so the running application is a BaseApplication, which
     * CommunityApplication.init is given.
     */
    public static class App extends BaseApplication {
    }

    private ApiTestServer server;
    private UserInfoAct act;
    /**
     * Message codes received on AccountData.resultHandler. The list is cleared on each openScreen,
     * so only that opening's messages count.
     */
    private final List<Integer> loads = new ArrayList<>();
    /**
     * AppConfig.dataPath as it was before the test; close restores it.
     */
    private String dataPath;

    @Before
    public void open() throws Exception {
        server = new ApiTestServer();
        // Fresco is started with the app's loader config and loading enabled, so images are
        // fetched during the test.
        Fresco.initialize(RuntimeEnvironment.getApplication(), ImageLoaderConfig.newBuilder(RuntimeEnvironment.getApplication()).setEnabled(true).build());
        BaseMainApplication.init(RuntimeEnvironment.getApplication());
        CommunityApplication.init((BaseApplication) RuntimeEnvironment.getApplication());
        // Signing in before the screen opens means it shows an account.
        server.signIn("13500135000");
        dataPath = AppConfig.dataPath;
        // The data path is redirected to the application's files folder for the test.
        AppConfig.dataPath = RuntimeEnvironment.getApplication().getFilesDir().getPath();
        openScreen();
    }

    @After
    public void close() {
        AccountData.resultHandler = null;
        AppConfig.dataPath = dataPath;
        L.maxPay = 0;
        AppConfig.autoRenew = AppConfig.savedAutoRenew = false;
        AccountPayManager.logout(); // no account (nor its ad-free time) is left to the next tests
        server.close();
    }

    /** Opens the screen and waits for the account it loads again from the server (as the main screen is told). */
    private void openScreen() throws Exception {
        loads.clear();
        // The handler is set before the activity is built so that no message is missed. It runs on
        // the main looper, where the idling in idleUntil delivers messages.
        AccountData.resultHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message m) {
                // Only the message code is recorded; the rest of the message is ignored.
                loads.add(m.what);
            }
        };
        Intent open = new Intent(RuntimeEnvironment.getApplication(), UserInfoAct.class); // as the main screen starts it
        // Checks that the manifest declares the screen, so a start by intent works.
        assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(open, 0));
        act = Robolectric.buildActivity(UserInfoAct.class, open).setup().get();
        idleUntil(() -> loads.contains(42));
    }

    /**
     * Clicks OK on the newest dialog, which must be an androidx AlertDialog, then runs what the
     * click posted.
     */
    private static void confirm() {
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        // Reads a TextView of the current act, which after openScreen is the newly opened screen.
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    /** The profile from the server; nickname, gender (once), birthday and a new avatar are sent to it and shown. */
    @Test
    public void profileIsShownAndEdited() throws Exception {
        // The new account's balance starts at zero and is shown with two decimals.
        idleUntil(() -> text(R.id.balance).equals("¥0.00"));
        assertEquals("点击加入", text(R.id.memberState));

        act.findViewById(R.id.accountName).performClick();
        // The first EditText of the name dialog takes the new nickname.
        ShelfTesting.editText(ShadowDialog.getLatestDialog().getWindow().getDecorView()).setText("夜读人");
        confirm();
        idleUntil(() -> text(R.id.accountName).equals("夜读人"));

        act.findViewById(R.id.user_task_gender_layout).performClick();
        // The row clicked here is the choice shown below as the gender.
        ShadowDialog.getLatestDialog().findViewById(R.id.relativeLayout5).performClick();
        confirm();
        idleUntil(() -> text(R.id.tv_user_message_genter).equals("男"));

        act.findViewById(R.id.tv_user_task_birthday_layout).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months count from 0, so 1995, 5, 18 is shown as 1995-06-18.
        picker.updateDate(1995, 5, 18);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> text(R.id.tv_user_message_birthday).equals("1995-06-18"));
        // Checked after the birthday save, so the gender set earlier survives the next profile
        // update.
        assertEquals("男", AccountPayManager.getUserInfo2().getGender());

        File picked = new File(act.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            // An 800 by 600 PNG in the cache folder serves as the picked image.
            Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        act.findViewById(R.id.accountPic).performClick();
        // The avatar click asks first, and its OK starts the content picker.
        confirm();
        Intent pick = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // The file's URI comes back as the picked content.
        shadowOf(act).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // After the pick, a second activity is started for result. Cancelling it still leads to
        // the upload that the toast and address checks confirm.
        shadowOf(act).receiveResult(shadowOf(act).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        idleUntil(() -> ShadowToast.showedToast("头像更改成功"));
        // Once the upload is done, the account's avatar address has to contain /cos/.
        idleUntil(() -> AccountPayManager.getUserInfo2().getHeadPic() != null && AccountPayManager.getUserInfo2().getHeadPic().contains("/cos/"));
    }

    /** Joining takes the month's fee from the balance: with none the recharge (unpaid) comes first; once it is paid, the member's end date shows. */
    @Test
    public void memberJoinsOnlyAgainstAPaidBalance() throws Exception {
        L.maxPay = 10000; // as the online config (maxPay) sets it: amounts up to ¥100
        act.findViewById(R.id.memberService).performClick();
        // Confirming the join dialog goes on to a balance check.
        confirm();
        // With the balance at zero, the next dialog is the top-up prompt, and its text is compared
        // exactly.
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog
                && ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString().equals("余额不足请先充值"));
        confirm();
        // Confirming the prompt opens the amount dialog. The same amount button and pay way as in
        // StorePayTest start a recharge that stays unpaid.
        ShadowDialog.getLatestDialog().findViewById(R.id.userinfo_recharge_bt3).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.charge_type_zfb).performClick();
        idleUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("支付未完成"));
        // No membership starts while the recharge is unpaid.
        assertFalse(AccountPayManager.isFreeTrialOver());
        assertEquals("点击加入", text(R.id.memberState));

        // Marking the logged order paid gives a balance of 2000, and the second join takes its fee
        // from that.
        server.markPaid(server.fromLog("order "));
        act.findViewById(R.id.memberService).performClick();
        confirm();
        idleUntil(() -> text(R.id.memberState).startsWith("到期时间"));
        assertTrue(AccountPayManager.isFreeTrialOver());
        // After the join, 2000 less one month's price is left in hundredths of a yuan.
        assertEquals(2000 - AccountPayManager.getPrice(), (int) AccountPayManager.balance);
    }

    /** The intro row's dialog saves the motto on the server; it shows, and the dialog opens with it, also once the account is loaded again. */
    @Test
    public void mottoIsSavedAndShown() throws Exception {
        // Two passes use the same dialog. The first sets and saves the motto; the second, after
        // the account is reloaded, only checks that the field is filled, then breaks.
        for (int i = 0; i < 2; i++) {
            act.findViewById(R.id.tv_user_task_intro_layout).performClick();
            Dialog intro = ShadowDialog.getLatestDialog();
            TextView edit = intro.findViewById(R.id.dialog_editor_editor);
            assertEquals(i == 0 ? "" : "书中自有黄金屋", edit.getText().toString());
            if (i == 1) break;
            edit.setText("书中自有黄金屋");
            intro.findViewById(R.id.dialog_right_text).performClick();
            // Waits for both the shown text and the save toast.
            idleUntil(() -> text(R.id.tv_user_message_intro).equals("书中自有黄金屋") && ShadowToast.showedToast("个性签名已修改！"));
            // Reopening loads the account from the server again, so the value below comes from
            // there rather than from the old screen.
            openScreen();
            assertEquals("书中自有黄金屋", text(R.id.tv_user_message_intro));
        }
    }

    /** A member's dialog shows the end date and sets auto-renew; once the network time reaches the end date, a month's fee from the balance extends it. */
    @Test
    public void memberSetsAutoRenewAndIsRenewedFromTheBalance() throws Exception {
        // A paid recharge of 2000 comes first, so the balance covers the join.
        await(MRManager.getInstance(act).getZFBPayConfig(2000, null));
        server.markPaid(server.fromLog("order "));
        act.findViewById(R.id.memberService).performClick();
        confirm();
        idleUntil(() -> text(R.id.memberState).startsWith("到期时间"));
        // The member's end date, used below both in the dialog text and as the renewal time.
        long end = AccountPayManager.getFarFutureTime();

        act.findViewById(R.id.memberService).performClick();
        Dialog member = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) member.findViewById(R.id.ofTextView)).getText().toString().endsWith("会员到期时间" + FileUtils2.formatDate(end)));
        // The dialog's ofNeverAskAgain box acts as the auto-renew switch here, and it starts
        // unchecked.
        CheckBox renew = member.findViewById(R.id.ofNeverAskAgain);
        assertFalse(renew.isChecked());
        renew.setChecked(true);
        confirm();
        assertTrue(AppConfig.autoRenew);

        AccountPayManager.pendingTime = end; // the network time (ActivityMain.checkRemoteTime) at the end date
        // With auto-renew on and the time at the end date, the renewal takes another month's fee.
        AccountPayManager.checkMonthlyRenewal();
        // The expected end is one calendar month after the old one; Calendar clamps the day, so
        // January 31 moves to the last day of February.
        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(end);
        next.add(Calendar.MONTH, 1);
        idleUntil(() -> AccountPayManager.getFarFutureTime() == next.getTimeInMillis());
        // Two fees have now left the 2000: the join and the renewal.
        assertEquals(2000 - 2 * AccountPayManager.getPrice(), (int) AccountPayManager.balance);
    }

    /** Joining with too low a balance asks for a top-up; after Cancel the member button opens its dialog again. */
    @Test
    public void theMemberButtonOpensAgainAfterTheTopUpIsCancelled() throws Exception {
        idleUntil(() -> text(R.id.balance).equals("¥0.00"));
        act.findViewById(R.id.memberService).performClick();
        // Kept to tell the join dialog apart from the top-up dialog that follows it.
        Dialog join = ShadowDialog.getLatestDialog();
        confirm();
        // The top-up dialog appears after a balance check, so the wait ends once a different
        // dialog is showing.
        idleUntil(() -> ShadowDialog.getLatestDialog() != join && ShadowDialog.getLatestDialog().isShowing());
        androidx.appcompat.app.AlertDialog topUp = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("余额不足请先充值", ((TextView) topUp.findViewById(android.R.id.message)).getText().toString());
        // Cancel is the negative button, and idling lets the dismissal finish.
        topUp.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        act.findViewById(R.id.memberService).performClick();
        // A fresh dialog shows, not the cancelled top-up.
        assertNotEquals(topUp, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /** "Bind a new number" opens the SMS check; a wrong code is refused, the right one binds the number and the bind task. */
    @Test
    public void aNewPhoneNumberIsBoundBySms() throws Exception {
        // The negative button of the prompt that opens is the one that leads on to binding a new
        // number.
        act.findViewById(R.id.tv_user_message_change_phone).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The bind screen is built from the intent that the account screen started for result.
        Intent open = shadowOf(act).getNextStartedActivityForResult().intent;
        UserChangePhoneNumMainActivity bind = Robolectric.buildActivity(UserChangePhoneNumMainActivity.class, open).setup().get();
        // The current number is shown with its middle four digits masked.
        assertEquals("更换手机号（当前 135****5000）", ((TextView) bind.findViewById(R.id.sms_title)).getText().toString());
        // sendSms returns the code that was sent. The first try enters a different one: 111111 if
        // the sent code is 000000, else 000000.
        String sms = server.sendSms(bind, "13600136000");
        ((TextView) bind.findViewById(R.id.checkCode_edit)).setText("000000".equals(sms) ? "111111" : "000000");
        bind.findViewById(R.id.sms_login_btn).performClick();
        // A wrong code shows a platform AlertDialog, and the screen stays open.
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog);
        assertFalse(bind.isFinishing());
        ((TextView) bind.findViewById(R.id.checkCode_edit)).setText(sms);
        bind.findViewById(R.id.sms_login_btn).performClick();
        idleUntil(bind::isFinishing);
        // The bind screen's result goes back to the account screen, which shows the new number
        // masked and marked as bound.
        shadowOf(act).receiveResult(open, Activity.RESULT_OK, shadowOf(bind).getResultIntent());
        assertEquals("136****6000", text(R.id.tv_user_message_phone));
        assertEquals("已绑定", text(R.id.tv_user_message_change_phone));
        openScreen(); // bound on the server: the account loaded again shows the new number as bound
        // After reloading from the server, the number shows in full and the bind row is disabled.
        assertEquals("13600136000", text(R.id.tv_user_message_phone));
        assertFalse(act.findViewById(R.id.tv_user_message_change_phone).isEnabled());
    }

    /** Logout and, after two confirmations, deleting the account leave the app signed out. */
    @Test
    public void logoutAndDeleteAccountSignOut() throws Exception {
        act.findViewById(R.id.exitLogin).performClick();
        // Confirming logout unloads the account and sets loginTime to 0.
        confirm();
        assertFalse(AccountPayManager.isAccountLoaded());
        assertEquals(0, AppConfig.loginTime);

        // The same number signs in again so that its account can be deleted.
        server.signIn("13500135000");
        String id = String.valueOf(AccountPayManager.getUserInfo2().getId());
        openScreen();
        act.findViewById(R.id.delAccount).performClick();
        // Deletion asks twice, and both confirmations are needed.
        confirm();
        confirm();
        idleUntil(() -> !AccountPayManager.isAccountLoaded());
        server.signIn("13500135000");
        // Signing the same number in again gives a new id, which shows the old account was removed
        // on the server.
        assertNotEquals(id, String.valueOf(AccountPayManager.getUserInfo2().getId()));
    }
}
