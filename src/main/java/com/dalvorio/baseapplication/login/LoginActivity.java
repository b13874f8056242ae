/*
 * Drives the login screen and offers three routes: an SMS screen opened for a result, WeChat
 * authorization whose outcome arrives later as an AccountAction event, and Alipay authorization
 * run inline through an RxJava chain. initData prefetches both login configs at startup. The
 * WeChat config goes into AccountData and is used to register the IWXAPI, while the Alipay config
 * is cached in a field and reused by getZFBConfig. Both third-party routes exchange an
 * authorization code with the server through uploadCode, after which success() has AccountData
 * initialize the user and finishes with a result. A delayed progress dialog covers each wait and
 * is dismissed when an outcome arrives.
 */
package com.dalvorio.baseapplication.login;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.alibaba.android.arouter.launcher.ARouter;
import com.alipay.sdk.app.AuthTask;
import com.dalvorio.baseapplication.BaseActivity;
import com.dalvorio.baseapplication.R;
import com.dalvorio.baseapplication.been.account.AccountAction;
import com.dalvorio.baseapplication.been.account.UserInfo;
import com.dalvorio.baseapplication.been.account.WXLandingConfig;
import com.dalvorio.baseapplication.been.account.ZFBLandingConfig;
import com.dalvorio.baseapplication.http.MRManager;
import com.dalvorio.baseapplication.http.body.BaseRequest;
import com.dalvorio.baseapplication.http.body.LandingCodeBody;
import com.dalvorio.wwtools.tools.LogTools;
import com.dalvorio.baseapplication.tools.ToastTools;
import com.dalvorio.baseapplication.DensityUtil;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * ARouter path under which this screen can be built and navigated to.
 */
@Route(path = "/base/LoginActivity")
public class LoginActivity extends BaseActivity
{
	/**
	 * Alipay login config, cached by initData or by the first openZFBLanding call; it stays null
	 * until one of them receives it.
	 */
	private ZFBLandingConfig zFBLandingConfig;

	/**
	 * 微信登陆api
	 */
	private IWXAPI api;

	/**
	 * Wall-clock millis of the last login completed through success(), and 0 until then; being
	 * static, it is shared by all instances for the life of the process.
	 */
	public static long loginTime = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_main);
		initData();
	}

	/**
	 * Set by dismissTipDlg and cleared by createLoginProgressDialog, so a dismissal that arrives
	 * before the dialog's 200 ms delay cancels its creation.
	 */
	boolean shouldDismissed;
	ProgressDialog tipDlg;
	private void createLoginProgressDialog()
	{
		shouldDismissed=false;
		// Showing the dialog is delayed 200 ms so fast results never flash it: for example, an
		// error at 150 ms calls dismissTipDlg, which sets shouldDismissed, and the runnable then
		// returns without creating the dialog.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				if (shouldDismissed) return;
				tipDlg = new ProgressDialog(LoginActivity.this);
				//设置消息
				tipDlg.setMessage("正在登录，请稍候...");
				tipDlg.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (tipDlg != null) tipDlg.dismiss();
					}
				});
				// Back presses and outside touches cannot close it, so the negative button is the
				// user's only way out.
				tipDlg.setCancelable(false);
				tipDlg.show();
			}
		}, 200);
	}

	private void dismissTipDlg() {
		shouldDismissed=true;
		// tipDlg may still be null if the delayed runnable has not run yet; the flag set above
		// covers that case.
		if (tipDlg!=null) tipDlg.dismiss();
	}

	private void success(UserInfo mUserInfo)
	{
		// A null user is ignored: no result is set and the screen stays open.
		if (mUserInfo != null) {
			mUserInfo.setNeedSignin(false);
			//提示登陆成功,并同步信息到服务器
			AccountData.getInstance().initUserInfo(new AccountData.AfterInit() {
				@Override
				public void done(boolean flag) {
					// The result reflects whether AccountData finished initializing, so the caller
					// sees RESULT_CANCELED when that step reports false even though the server
					// returned a user.
					LoginActivity.this.setResult(flag ?RESULT_OK : RESULT_CANCELED);
					LoginActivity.loginTime = System.currentTimeMillis();
					finish();
				}
			}, false);
		}
	}


	/**
	 * Returns the cached config at once when present, otherwise a network request; openZFBLanding
	 * stores the fetched config on first use.
	 */
	public Observable getZFBConfig()
	{
		if(zFBLandingConfig!=null) return Observable.just(zFBLandingConfig);
		return MRManager.getInstance(LoginActivity.this).getZFBLandingConfig();
	}

	/**
	 * Fires both config requests at creation without waiting for either. A failure leaves the
	 * config null, which openWXLanding checks and which openZFBLanding answers by fetching again.
	 */
	protected void initData()
	{
		//请求支付宝登录配置
		MRManager.getInstance(this).getZFBLandingConfig()
				.subscribeOn(Schedulers.io())
				.subscribe(new Observer<ZFBLandingConfig>() {
					@Override
					public void onSubscribe(Disposable d) {

					}
					@Override
					public void onNext(final ZFBLandingConfig zfbLandingConfig)
					{
						LoginActivity.this.zFBLandingConfig=zfbLandingConfig;
					}
					@Override
					public void onError(Throwable e) {

					}

					@Override
					public void onComplete() {

					}
				});

		//先请求微信的登录配置接口
		MRManager.getInstance(this).getWXLandingConfig("nocode").subscribeOn(Schedulers.io()).subscribe(new Observer<BaseRequest<WXLandingConfig>>() {
			@Override
			public void onSubscribe(Disposable d) {

			}

			@Override
			public void onNext(BaseRequest<WXLandingConfig> userInfoBaseRequest) {
				// Stores the WeChat config in AccountData so openWXLanding can build its request,
				// and registers the app id now so the SDK is ready before the user taps.
				WXLandingConfig data = userInfoBaseRequest.getData();
				AccountData.getInstance().setwXLandingConfig(data);
				//同时，将appid注册到微信
				api = WXAPIFactory.createWXAPI(LoginActivity.this, AccountData.getInstance().getwXLandingConfig().getAppid(), true);
				api.registerApp(AccountData.getInstance().getwXLandingConfig().getAppid());
			}

			@Override
			public void onError(Throwable e) {
				LogTools.showLog("account","获取微信登陆配置失败。。。");
			}

			@Override
			public void onComplete() {

			}
		});

	}

	/**
	 * 接收短信登录界面的返回结果
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 100 is the one openSMSLanding passes, and resultCode -1 is
		// Activity.RESULT_OK, which SmsLoginActivity sets after a successful login.
		if (requestCode == 100) {
			//短信登录回调
			if (resultCode == -1) {

				ToastTools.showToast(LoginActivity.this, "短信登录成功");
				//界面需要关闭
				finish();

			} else {
				ToastTools.showToast(LoginActivity.this, "短信登录已取消");
			}

		}
		// Runs for any request code.
		dismissTipDlg();
	}

	/**
	 * EventBus delivers this on the main thread. The action code carries the WeChat authorization
	 * outcome: 1 means granted with a code, 2 denied and 3 canceled; any other code does nothing.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(AccountAction token) {
		//授权成功后，上传Code获取用户信息
		//授权失败、取消后，不需要再获取，直接关掉loading即可
		switch (token.getAction()){
			case 1:
				//用code换取用户信息
				String code=token.getAccredit_landing_code();
				// The code is exchanged on an io thread and the reply handled on the main thread,
				// where dialogs and finish() can run.
				uploadCode(code)
						.subscribeOn(Schedulers.io())
						.unsubscribeOn(Schedulers.io())
						.observeOn(AndroidSchedulers.mainThread())
						.subscribe(new Consumer<BaseRequest<UserInfo>>() {
							@Override
							public void accept(BaseRequest<UserInfo> userInfoBaseRequest) throws Exception {
								dismissTipDlg();
								success(userInfoBaseRequest.getData());
							}
						}, new Consumer<Throwable>() {
							@Override
							public void accept(Throwable throwable) throws Exception {
								dismissTipDlg();
								LogTools.showLog("account",throwable.toString());
								ToastTools.showToastCenter(LoginActivity.this,"登陆失败，建议重新打开app！");
							}
						});break;
			case 2:
				dismissTipDlg();
				ToastTools.showToast(LoginActivity.this, "微信用户不同意授权!");
				break;
			case 3:
				dismissTipDlg();
				ToastTools.showToast(LoginActivity.this, "微信用户取消了授权!");
				break;
		}
	}

	public void openSMSLanding(View view)
	{
		// Request code 100 routes the SMS screen's result back to onActivityResult.
		ARouter.getInstance().build("/base/SmsLoginActivity").greenChannel().navigation(this,100);
	}

	public void openWXLanding(View view)
	{

		//再打开微信
		if(AccountData.getInstance().getwXLandingConfig()==null)
		{
			ToastTools.showToastCenter(this,"未成功获取配置，建议重新打开app！");
			return;
		}

		// scope and state come from the server config; the reply comes back as an AccountAction
		// event handled in onEventMainThread.
		SendAuth.Req req = new SendAuth.Req();
		req.scope = AccountData.getInstance().getwXLandingConfig().getScope();
		req.state = AccountData.getInstance().getwXLandingConfig().getState();
		// Covers the case where the config is already in AccountData but this instance has not
		// created api yet.
		if (api == null) {
			api = WXAPIFactory.createWXAPI(LoginActivity.this, AccountData.getInstance().getwXLandingConfig().getAppid(), true);
			api.registerApp(AccountData.getInstance().getwXLandingConfig().getAppid());
		}
		api.sendReq(req);

		createLoginProgressDialog();
	}

	public void openZFBLanding(View view)
	{


		// Gets the config, runs the blocking AuthTask off the main thread, checks its result on
		// the main thread, uploads the code on io, then handles the server reply on the main
		// thread.
		getZFBConfig()
		.observeOn(Schedulers.newThread())
		.flatMap(new Function<ZFBLandingConfig, Observable<Map<String,String>>>() {
			@Override
			public Observable<Map<String, String>> apply(ZFBLandingConfig zfbLandingConfig) throws Exception {

				// Caches a freshly fetched config so later taps skip the request.
				if(LoginActivity.this.zFBLandingConfig==null)
				{
					LoginActivity.this.zFBLandingConfig=zfbLandingConfig;
				}

				//构造AuthTask 对象
				AuthTask authTask = new AuthTask(LoginActivity.this);
				//调用授权接口，获取授权结果
				LogTools.showLog("account","线程："+Thread.currentThread().getName());
				LogTools.showLog("account","支付宝登陆配置："+zfbLandingConfig.getData());
				// authV2 blocks until the authorization flow returns, which is why this step runs
				// after the hop to a new thread.
				Map<String,String> result = authTask.authV2(zfbLandingConfig.getData(), true);
				LogTools.showLog("account","支付宝result："+result.get("resultStatus"));

				return Observable.just(result);
			}
		})
		.observeOn(AndroidSchedulers.mainThread())
		.flatMap(new Function<Map<String , String>, Observable<AuthResult>>() {
			@Override
			public Observable<AuthResult> apply(Map<String, String> stringStringMap) {
				// Wraps the raw result map. Status 9000 together with result code 200 passes the
				// authorization on, and any other combination becomes an error that reaches
				// onError below.
				AuthResult authResult = new AuthResult(stringStringMap, true);
				String resultStatus = authResult.getResultStatus();
				// 判断resultStatus 为“9000”且result_code
				// 为“200”则代表授权成功
				if (TextUtils.equals(resultStatus, "9000") && TextUtils.equals(authResult.getResultCode(), "200")) {
					String.format("authCode:%s", authResult.getAuthCode());
					return Observable.just(authResult);
				} else {
					// 其他状态值则为授权失败
					return Observable.error(new Throwable("支付宝授权失败！"));
				}
			}
		})
		.observeOn(Schedulers.io())
		.flatMap(new Function<AuthResult, Observable<BaseRequest<UserInfo>>>() {
			@Override
			public Observable<BaseRequest<UserInfo>> apply(AuthResult authResult) {
				// Sends the auth code together with the Alipay user id, whereas the WeChat
				// overload sends an empty user id.
				return uploadCode(authResult.getAuthCode(),authResult.getUserId());
			}
		})
		.subscribeOn(Schedulers.io())
		.unsubscribeOn(Schedulers.io())
		.observeOn(AndroidSchedulers.mainThread())
		.subscribe(new Observer<BaseRequest<UserInfo>>() {
			@Override
			public void onSubscribe(Disposable d) {

			}

			@Override
			public void onNext(BaseRequest<UserInfo> userInfoBaseRequest) {
				dismissTipDlg();

				// A reply counts as success only with errorCode 0 and a non-null user; otherwise
				// the server's message is shown in a dialog and the screen stays open.
				if(userInfoBaseRequest.getErrorCode()==0&&userInfoBaseRequest.getData()!=null)
					success(userInfoBaseRequest.getData());
				else{
					DensityUtil.alertDialog(LoginActivity.this)
							.setTitle("登录失败：")
							.setMessage(userInfoBaseRequest.getErrorMsg())
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {

								}
							})
							.show();
				}
			}

			@Override
			public void onError(Throwable e) {
				dismissTipDlg();
				LogTools.showLog("account",e.toString());
				ToastTools.showToastCenter(LoginActivity.this,"登陆失败，建议重新打开app！");
			}

			@Override
			public void onComplete() {
				dismissTipDlg();
			}
		});
		// Schedules the delayed loading dialog; onNext, onError or onComplete above dismisses it.
		createLoginProgressDialog();
	}

	/**
	 * WeChat overload: tags the code as weixin and sends an empty user id.
	 */
	public Observable<BaseRequest<UserInfo>> uploadCode(String code)
	{
		return MRManager.getInstance(this).uploadCode(new LandingCodeBody("weixin",code,""));
	}

	/**
	 * 上传至服务器，获取用户信息
	 * @param AuthCode 授权Code
	 * @param userId 用户id
	 */
	public Observable<BaseRequest<UserInfo>> uploadCode(String AuthCode,String userId)
	{
		return MRManager.getInstance(this).uploadCode(new LandingCodeBody("alipay", AuthCode,userId));
	}

}
