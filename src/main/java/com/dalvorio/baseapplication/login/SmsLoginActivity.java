/*
 * Runs the SMS login. On open it fetches an image code: the image fills imgCodeBtn and its cpid is
 * kept. Sending an SMS needs a valid mobile number and the typed image code, and passes both along
 * with cpid. A successful send starts a 120-second countdown on a main-looper Handler that keeps
 * the send button and mobile field locked, and its first tick unlocks the login button. Login
 * checks the SMS code, then fetches the user through AccountData and finishes with RESULT_OK for
 * LoginActivity to read.
 */
package com.dalvorio.baseapplication.login;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.dalvorio.baseapplication.BaseActivity;
import com.dalvorio.baseapplication.R;
import com.dalvorio.baseapplication.been.VerifCode;
import com.dalvorio.baseapplication.been.account.UserInfo;
import com.dalvorio.baseapplication.http.MRManager;
import com.dalvorio.baseapplication.http.body.BaseRequest;
import com.dalvorio.baseapplication.tools.AcvitityUtils;
import com.dalvorio.baseapplication.tools.ClickUtil;
import com.dalvorio.wwtools.tools.LogTools;
import com.dalvorio.baseapplication.tools.RegularTools;
import com.dalvorio.baseapplication.tools.StringTools;
import com.dalvorio.baseapplication.tools.ToastTools;
import com.bumptech.glide.Glide;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

@Route(path = "/base/SmsLoginActivity")
public class SmsLoginActivity extends BaseActivity {

	private ImageView imgCodeBtn;
	private EditText imgCodeEdit;
	private EditText mobileEdit;
	private EditText checkCodeEdit;

	private Button refreshCheckCodeBtn;

	private View smsLoginBtn;

	/**
	 * Id that comes with the current image code; it stays empty until refreshImgCode succeeds and
	 * is passed with the SMS send request.
	 */
	private String cpid="";

	static final int START_COUNT = 1;
	/**
	 * Seconds left in the resend countdown; reset to 120 when it runs out.
	 */
	private int countSeconds = 120;
	/**
	 * Each START_COUNT message decrements the count, shows it and schedules the next message a
	 * second later. Tracing from 120, the ticks show 119 down to 0, and the tick after 0 resets
	 * the count to 120 and re-enables the send button and mobile field: about 121 ticks, roughly
	 * two minutes.
	 */
	private Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

				case START_COUNT:
					if (countSeconds > 0) {
						--countSeconds;
						refreshCheckCodeBtn.setText("(" + countSeconds + ")后获取验证码");
						handler.sendEmptyMessageDelayed(START_COUNT, 1000);

					} else {
						countSeconds = 120;
						refreshCheckCodeBtn.setText("请重新获取验证码");
						refreshCheckCodeBtn.setEnabled(true);
						//并且解锁手机编辑框
						mobileEdit.setEnabled(true);
					}
					//两种情况都会走到这个地方。需要解锁登录界面的按钮
					if(!smsLoginBtn.isEnabled())
					{
						smsLoginBtn.setEnabled(true);
					}
					break;

				default:
					break;
			}
		}
	};

	//检查用户的手机号和校验码输入。
	protected boolean checkall()
	{
		// Only the mobile number and the image code are checked here; the SMS code field is not.
		String s = mobileEdit.getText().toString().trim();
		String s1 = imgCodeEdit.getText().toString().trim();
		if (StringTools.isEmpty(s)) {
			ToastTools.showToastCenter(SmsLoginActivity.this, "请输入手机号");
			return false;
		}

		if(!RegularTools.isMobileNO(s)){
			ToastTools.showToastCenter(SmsLoginActivity.this, "请输入正确的手机号");
			return false;
		}

		if (StringTools.isEmpty(s1)) {
			ToastTools.showToastCenter(SmsLoginActivity.this, "请输入正确的校验码");
			return false;
		}

		return true;
	}

	/**
	 * Called after the server accepts the SMS code. Once the user is fetched, it sets -1
	 * (RESULT_OK), which LoginActivity treats as success; on error the screen stays open.
	 */
	private void doAfterLogin()
	{
		AccountData.getInstance().getUserInfo(false)
		.observeOn(AndroidSchedulers.mainThread())
		.subscribe(new Observer<UserInfo>() {
			@Override
			public void onSubscribe(Disposable d) {

			}

			@Override
			public void onNext(UserInfo userInfo) {
				setResult(-1);
				finish();
			}

			@Override
			public void onError(Throwable e) {
				LogTools.H("获取用户数据失败");
				e.printStackTrace();
			}

			@Override
			public void onComplete() {

			}
		});
	}

	private void initView() {

		mobileEdit=findViewById(R.id.mobile_edit);
		checkCodeEdit = findViewById(R.id.checkCode_edit);
		refreshCheckCodeBtn = findViewById(R.id.refresh_checkCode_btn);
		imgCodeEdit = findViewById(R.id.imgCode_edit);
		imgCodeBtn = findViewById(R.id.refresh_imgCode_btn);
		// The login button starts disabled and is enabled by the countdown's first tick, that is,
		// only after an SMS was sent.
		smsLoginBtn=findViewById(R.id.sms_login_btn);
		//默认是锁住的
		smsLoginBtn.setEnabled(false);

		// Tapping the image fetches a new image code and cpid.
		ClickUtil.bindSingleClick(imgCodeBtn, 2000, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refreshImgCode();
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sms_login_activity);

		initView();
		// Loads the first image code right away so cpid is set before an SMS is requested.
		refreshImgCode();
	}

	public void refreshCheckCode(View view) {

		//先检查手机号，校验码
		if(!checkall()) return;

		//禁用
		refreshCheckCodeBtn.setEnabled(false);
		// Both controls stay locked while the request runs; the failure branches below re-enable
		// the send button.
		mobileEdit.setEnabled(false);

		String s = mobileEdit.getText().toString().trim();
		String s1 = imgCodeEdit.getText().toString().trim();

		MRManager.getInstance(this).sendMobile(s,s1,cpid)
			.subscribeOn(Schedulers.io())
			.unsubscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe(new Observer<BaseRequest<Boolean>>() {
				@Override
				public void onSubscribe(Disposable d) {

				}

				@Override
				public void onNext(BaseRequest<Boolean> booleanBaseRequest) {
					// Null data means the server reported an error, so its message is shown and
					// the send button re-enabled; a false result only unlocks the controls.
					if(booleanBaseRequest.getData()!=null)
					{
						boolean isSuccess=booleanBaseRequest.getData();
						LogTools.H("getErrorMsg()-----" + booleanBaseRequest.getErrorMsg());
						if (isSuccess) {
							// Starts the countdown at once; the handler then reschedules itself.
							handler.sendEmptyMessage(START_COUNT);
						} else {
							refreshCheckCodeBtn.setEnabled(true);
							mobileEdit.setEnabled(true);
						}
					}else
					{
						refreshCheckCodeBtn.setEnabled(true);
						new AlertDialog.Builder(SmsLoginActivity.this).setTitle("错误").setMessage(booleanBaseRequest.getErrorMsg())
								.setPositiveButton(android.R.string.ok, null).show();
					}
				}
				@Override
				public void onError(Throwable e) {
					refreshCheckCodeBtn.setEnabled(true);
					new AlertDialog.Builder(SmsLoginActivity.this).setTitle("错误").setMessage(e.getMessage())
							.setPositiveButton(android.R.string.ok, null).show();
				}

				@Override
				public void onComplete() {

				}
		});
	}

	public void refreshImgCode() {

		MRManager.getInstance(this).verifCode().subscribe(new Observer<BaseRequest<VerifCode>>() {
			/**
			 * 在RxJava 2.x 中，新增了Disposable，
			 * 调用RxJava 2.x的subscribe 方法会有一个Disposable 返回。
			 * 调用Disposable的dispose 方法可以切断RxJava 的水管。
			 */
			@Override
			public void onSubscribe(@NonNull Disposable d) {
			}
			@Override
			public void onNext(@NonNull BaseRequest<VerifCode> verifCodeBaseRequest) {
				if (verifCodeBaseRequest != null && verifCodeBaseRequest.getData() != null) {
					// Skips the image load once the activity is finishing, but cpid is still
					// updated.
					if(!AcvitityUtils.isFinish(SmsLoginActivity.this))
					{
						//加载图片
						Glide.with(SmsLoginActivity.this).load(verifCodeBaseRequest.getData().getImgUrl()).into(imgCodeBtn);
					}
					//同时设置cpid的值
					cpid=verifCodeBaseRequest.getData().getCpid();
				}
			}

			@Override
			public void onError(@NonNull Throwable e) {

			}

			@Override
			public void onComplete() {

			}
		});
	}


	//手机短信登录
	public void smsLogin(View view) {

		if(!checkall()) return;

		// These fields are read untrimmed, unlike in checkall; checkSmsCode takes the SMS code
		// first and the mobile number second.
		String s = checkCodeEdit.getText().toString();
		String s1 = mobileEdit.getText().toString();

		ToastTools.showToast(this,"正在登录，请稍候....");

		MRManager.getInstance(this).checkSmsCode(s, s1)
			.subscribeOn(Schedulers.io())
			.unsubscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe(new Observer<BaseRequest<Boolean>>() {
				@Override
				public void onSubscribe(Disposable d) {

				}

				@Override
				public void onNext(BaseRequest<Boolean> booleanBaseRequest) {
					// errorCode 0 means the code was accepted; the user is then fetched before the
					// screen closes.
					if (booleanBaseRequest.getErrorCode()==0) {
						doAfterLogin();
					} else {
						new AlertDialog.Builder(SmsLoginActivity.this).setTitle("错误").setMessage(booleanBaseRequest.getErrorMsg())
								.setPositiveButton(android.R.string.ok, null).show();
					}
				}

				@Override
				public void onError(Throwable e) {
					e.printStackTrace();
					ToastTools.showToast(SmsLoginActivity.this, "短信登录未成功");
				}

				@Override
				public void onComplete() {

				}
		});
	}


}
