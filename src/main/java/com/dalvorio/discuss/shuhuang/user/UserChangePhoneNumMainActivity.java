/*
 * Reuses the SMS sign-in screen to bind a phone number: onCreate retitles it, and smsLogin is
 * replaced so that a valid code updates the account instead of signing in. The request chain runs
 * in a fixed order: local checks, SMS code check, local phone update, task report, result to the
 * caller. A failed code check or a request error shows a dialog and keeps the screen open. The
 * task report cannot block the result, because its error path falls through to its success path.
 */
package com.dalvorio.discuss.shuhuang.user;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.dalvorio.baseapplication.R;
import com.dalvorio.baseapplication.been.account.UserInfo;
import com.dalvorio.baseapplication.http.MRManager;
import com.dalvorio.baseapplication.http.body.BaseRequest;
import com.dalvorio.baseapplication.login.AccountData;
import com.dalvorio.baseapplication.login.SmsLoginActivity;
import com.dalvorio.discuss.tools.StringTools;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * Binds a new phone number to the signed-in account: the number is checked by SMS as at sign-in
 * (image code, then the SMS code), the bind-phone task is reported, and the number goes back to
 * the caller as "phone". "oldPhone" is the number on record.
 */
@Route(path = "/discuss/UserChangePhoneNumMainActivity")
public class UserChangePhoneNumMainActivity extends SmsLoginActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no current number the title reads as binding; otherwise it reads as changing and
        // shows the old number passed through StringTools.hitenPhoneNum.
        String oldPhone = getIntent().getStringExtra("oldPhone");
        ((TextView) findViewById(R.id.sms_title)).setText(StringTools.isEmpty(oldPhone) ? "绑定手机" : "更换手机号（当前 " + StringTools.hitenPhoneNum(oldPhone) + "）");
        ((TextView) findViewById(R.id.sms_login_btn)).setText("绑定");
    }

    @Override
    public void smsLogin(View view) {
        // checkall from the sign-in screen must pass first; otherwise no request is made.
        if (!checkall()) return;
        final String phone = ((EditText) findViewById(R.id.mobile_edit)).getText().toString().trim();
        String code = ((EditText) findViewById(R.id.checkCode_edit)).getText().toString().trim();
        // The check runs on an io scheduler; both the number and the code are trimmed first.
        MRManager.getInstance(this).checkSmsCode(code, phone).subscribeOn(Schedulers.io()).subscribe(new Observer<BaseRequest<Boolean>>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(BaseRequest<Boolean> request) {
                // A non-zero error code shows the server's message, and neither the account nor
                // the result is touched.
                if (request.getErrorCode() != 0) {
                    new AlertDialog.Builder(UserChangePhoneNumMainActivity.this).setTitle("错误").setMessage(request.getErrorMsg())
                            .setPositiveButton(android.R.string.ok, null).show();
                    return;
                }
                // The stored user info takes the new number before the task report, so the local
                // account shows it whatever the report returns.
                AccountData.getInstance().getmUserInfo().setTelNo(phone);
                // finishTask is called with 1 and an empty string, and its reply is only a trigger
                // to finish.
                AccountData.finishTask(1, "").subscribe(new Observer<BaseRequest<UserInfo>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(BaseRequest<UserInfo> userInfoBaseRequest) {
                        // The caller receives RESULT_OK and the bound number under "phone".
                        setResult(RESULT_OK, new Intent().putExtra("phone", phone));
                        finish();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Routing errors to onNext(null) means a failed report still returns the
                        // number and closes the screen.
                        onNext(null);
                    }

                    @Override
                    public void onComplete() {
                    }
                });
            }

            @Override
            public void onError(Throwable e) {
                // A failed check request shows the exception's message in the same error dialog.
                new AlertDialog.Builder(UserChangePhoneNumMainActivity.this).setTitle("错误").setMessage(e.getMessage())
                        .setPositiveButton(android.R.string.ok, null).show();
            }

            @Override
            public void onComplete() {
            }
        });
    }
}
