/*
 * Shows and edits the signed-in user's account screen: nickname, avatar, gender, birthday,
 * signature, phone binding, balance, membership state and reading statistics. onCreate reads the
 * cached user info from AccountData and AccountPayManager to fill the views, and binds each row to
 * a dialog or picker. Each edit goes to the server as an Rx Observer or RequestCallBack, and the
 * views are updated only from the server's reply. Work started off the main thread (the
 * network-time check and upload progress) reaches the UI through the main-looper handler by
 * message code. The membership purchase is a chain (applyNoAdTime → 2 → 3 → 4 → updateNoAdTime)
 * guarded by the inOperating flag, and the avatar change is a pick → crop → upload chain that
 * shares one temp file.
 */
package com.dalvorio.WB;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.alibaba.android.arouter.launcher.ARouter;
import com.bigkoo.pickerview.TimePickerView;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.dalvorio.baseapplication.DensityUtil;
import com.dalvorio.baseapplication.been.account.AmountInfo;
import com.dalvorio.baseapplication.been.account.UserInfo;
import com.dalvorio.baseapplication.been.seekbook.UserTask;
import com.dalvorio.baseapplication.http.MRManager;
import com.dalvorio.baseapplication.http.body.BaseRequest;
import com.dalvorio.baseapplication.http.callback.RequestCallBack;
import com.dalvorio.baseapplication.login.AccountData;
import com.dalvorio.baseapplication.tools.DateTools;
import com.dalvorio.baseapplication.tools.ToastTools;
import com.dalvorio.components.PopupMenuHelper;
import com.dalvorio.components.ShelfImageView;
import com.dalvorio.components.VipTextView;
import com.dalvorio.discuss.DiscussHelper;
import com.dalvorio.baseapplication.tools.ClickUtil;
import com.dalvorio.discuss.tools.StringTools;
import com.dalvorio.discuss.tools.TencentHeaderImgUploadTools;
import com.dalvorio.discuss.weight.EditUserIntroDialog;
import com.dalvorio.seekbooks.ActivityMain;
import com.dalvorio.seekbooks.AccountPayManager;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.brirator.aaa.AppConfig;
import com.brirator.aaa.FileUtils2;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.drawable.ScalingUtils;
import com.brirator.common.ProgressObserver;
import com.facebook.drawee.generic.RoundingParams;
import com.xueyue.shuban.R;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class UserInfoAct extends SwipeBaseHeaderActivity implements OnClickListener {
	ShelfImageView accountPic;
	TextView accountName, statistics, balanceTv, memberState;
	/**
	 * Static reference set in onCreate; the birthday and gender callbacks use it as the context
	 * for their result toasts.
	 */
	public static UserInfoAct selfPref;
	VipTextView vipTv;
	private BottomSheetDialog changeGenterDialog;
	private View genterMale, genterWoman, genterCancel, genterMaleTag, genterWomanTag;
	private TextView gender, birthday, intro, phone, genterMaleTv, genterWomanTv;
	private View genderLayout, birthdayLayout, introLayout, phoneLayout;
	private TextView phoneBand;
	private TimePickerView pvTime;
	/**
	 * Request code for the change-phone screen; onActivityResult matches on it to read back the
	 * new number.
	 */
	private int changePhoneCode = 99;
	/**
	 * True when the user info task list holds a task of type 2 with count 2; bandPhone and the
	 * phone row use it to tell a bound number from an unbound one.
	 */
	boolean hasBandPhone = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_info);
		selfPref=this;
		TencentHeaderImgUploadTools.getInstance(this).init(this);
		// With no loaded account the activity closes before any view reads AccountData's user
		// info, so the rest of onCreate can assume that data is present.
		if (!AccountPayManager.isAccountLoaded()) {
			finish();
			return;
		}
		findViewById(R.id.head_back).setOnClickListener(this);
		((TextView) this.findViewById(R.id.head_title)).setText(AppConfig.convertText("账号管理"));
		findViewById(R.id.head_progress).setVisibility(View.GONE);
		findViewById(R.id.head_button1).setVisibility(View.VISIBLE);
		findViewById(R.id.head_button1).setOnClickListener(this);
		((TextView) findViewById(R.id.head_button1)).setText(R.string.yingyongshuoming);
		findViewById(R.id.head_menu).setVisibility(View.GONE);

		//个人信息处理部分
		genderLayout = findViewById(R.id.user_task_gender_layout);
		birthdayLayout = findViewById(R.id.tv_user_task_birthday_layout);
		introLayout = findViewById(R.id.tv_user_task_intro_layout);
		phoneLayout = findViewById(R.id.tv_user_task_phone_layout);

		phoneBand = (TextView) findViewById(R.id.tv_user_message_change_phone);
		gender = (TextView) findViewById(R.id.tv_user_message_genter);
		birthday = (TextView) findViewById(R.id.tv_user_message_birthday);
		intro = (TextView) findViewById(R.id.tv_user_message_intro);
		phone = (TextView) findViewById(R.id.tv_user_message_phone);
		// Before the sheet opens, it marks whichever of the two stored gender values is current in
		// red with its tag shown. An empty or other value greys out both choices. Clicks closer
		// than 100 ms apart are dropped by ClickUtil.
		ClickUtil.bindSingleClick(genderLayout, 100, new OnClickListener() {
			@Override
			public void onClick(View v) {
				if ("男".equals(AccountData.getInstance().getmUserInfo().getGender())) {
					genterMaleTv.setTextColor(Color.parseColor("#D81E06"));
					genterMaleTag.setVisibility(View.VISIBLE);
					genterWomanTv.setTextColor(Color.parseColor("#888888"));
					genterWomanTag.setVisibility(View.GONE);
				} else if ("女".equals(AccountData.getInstance().getmUserInfo().getGender())) {
					genterWomanTv.setTextColor(Color.parseColor("#D81E06"));
					genterWomanTag.setVisibility(View.VISIBLE);
					genterMaleTv.setTextColor(Color.parseColor("#888888"));
					genterMaleTag.setVisibility(View.GONE);
				} else {
					genterMaleTv.setTextColor(Color.parseColor("#888888"));
					genterMaleTag.setVisibility(View.GONE);
					genterWomanTv.setTextColor(Color.parseColor("#888888"));
					genterWomanTag.setVisibility(View.GONE);
				}
				changeGenterDialog.show();
			}
		});
		// pvTime is built by initTimePick later in this method, which always runs before a click
		// can arrive.
		ClickUtil.bindSingleClick(birthdayLayout, 100,new OnClickListener() {
			@Override
			public void onClick(View v) {
				pvTime.show(birthday);
			}
		});
		ClickUtil.bindSingleClick(introLayout,100, new OnClickListener() {
			@Override
			public void onClick(View v) {
				updateIntro();
			}
		});
		// Bound to the bind button, not the phone row; the button is disabled once a number is
		// bound, which stops this path.
		ClickUtil.bindSingleClick(phoneBand,100, new OnClickListener() {
			@Override
			public void onClick(View v) {
				bandPhone();
			}
		});
		if (StringTools.isNotEmpty(AccountData.getInstance().getmUserInfo().getMotto())) {
			intro.setText(AccountData.getInstance().getmUserInfo().getMotto());
		}
		// The gender sheet is built once and reused. The row click above only shows it, so its
		// views must exist before the first click.
		changeGenterDialog = new BottomSheetDialog(this);
		View mBottomSheetView = LayoutInflater.from(this).inflate(R.layout.dialog_select_genter, null);
		genterMale = mBottomSheetView.findViewById(R.id.relativeLayout5);
		genterWoman = mBottomSheetView.findViewById(R.id.relativeLayout6);
		genterCancel = mBottomSheetView.findViewById(R.id.dialog_select_genter_cancel);
		genterMaleTv = mBottomSheetView.findViewById(R.id.dialog_select_genter_male_tv);
		genterWomanTv = mBottomSheetView.findViewById(R.id.dialog_select_genter_woman_tv);
		genterMaleTag = mBottomSheetView.findViewById(R.id.dialog_select_genter_male_tag);
		genterWomanTag = mBottomSheetView.findViewById(R.id.dialog_select_genter_woman_tag);
		changeGenterDialog.setContentView(mBottomSheetView);
		ClickUtil.bindSingleClick(genterMale, 200,new OnClickListener() {
			@Override
			public void onClick(View v) {
				genterMaleTv.setTextColor(Color.parseColor("#D81E06"));
				genterMaleTag.setVisibility(View.VISIBLE);
				genterWomanTv.setTextColor(Color.parseColor("#888888"));
				genterWomanTag.setVisibility(View.GONE);
				// Tapping the gender that is already stored only updates the highlight; a
				// different choice asks for confirmation, with the old value passed along.
				if(!"男".equals(AccountData.getInstance().getmUserInfo().getGender())){
					changeGender("男",AccountData.getInstance().getmUserInfo().getGender());
				}
			}
		});
		ClickUtil.bindSingleClick(genterWoman, 200,new OnClickListener() {
			@Override
			public void onClick(View v) {
				genterWomanTv.setTextColor(Color.parseColor("#D81E06"));
				genterWomanTag.setVisibility(View.VISIBLE);
				genterMaleTv.setTextColor(Color.parseColor("#888888"));
				genterMaleTag.setVisibility(View.GONE);
				if(!"女".equals(AccountData.getInstance().getmUserInfo().getGender())){
					changeGender("女",AccountData.getInstance().getmUserInfo().getGender());
				}
			}
		});
		ClickUtil.bindSingleClick(genterCancel, 200,new OnClickListener() {
			@Override
			public void onClick(View v) {
				changeGenterDialog.dismiss();
			}
		});
		// The sheet's container view keeps its default background unless made transparent here. A
		// null or non-View parent would throw, and that is caught so the sheet still opens.
		try {
			View parent = (View) mBottomSheetView.getParent();
			parent.setBackgroundResource(android.R.color.transparent);
		} catch (Exception e) {
			e.printStackTrace();
		}

		initTimePick();
		if(StringTools.isNotEmpty(AccountData.getInstance().getmUserInfo().getGender())){
			gender.setText(AccountData.getInstance().getmUserInfo().getGender());
			gender.setTextColor(Color.parseColor("#888888"));
		}
		// Any matching task in the list sets the flag; later tasks never clear it.
		for (UserTask task : AccountData.getInstance().getmUserInfo().getTaskList()) {
			if (task.getTaskType() == 2 && task.getTaskNum() == 2) {
				hasBandPhone = true;
			}
		}
		// The number is shown and the button locked only when both the task says bound and a
		// number is on file; otherwise the button stays clickable.
		if(hasBandPhone&& StringTools.isNotEmpty(AccountData.getInstance().getmUserInfo().getTelNo())){
			phone.setText(""+AccountData.getInstance().getmUserInfo().getTelNo());
			phoneBand.setEnabled(false);
			phoneBand.setText("已绑定");
		}
		// A birthday is stored as epoch milliseconds, so 0 or less means unset and shows the
		// placeholder text instead of a date.
		if(AccountData.getInstance().getmUserInfo().getBirthday()>0){
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			Date data = new Date(AccountData.getInstance().getmUserInfo().getBirthday());
			String time = sdf.format(data);
			birthday.setText(time);
			birthday.setTextColor(Color.parseColor("#888888"));
		}else {
			birthday.setText("90后?");
		}

		// 初始化界面主题
		accountPic = (ShelfImageView) findViewById(R.id.accountPic);
		accountName = (TextView) findViewById(R.id.accountName);
		statistics = (TextView) findViewById(R.id.statistics);
		balanceTv = (TextView) findViewById(R.id.balance);
		memberState = (TextView) findViewById(R.id.memberState);
		vipTv = (VipTextView) findViewById(R.id.vipTv);
		findViewById(R.id.base).setBackgroundColor(AppConfig.getBackgroundColor());
		ViewGroup vp = (ViewGroup) findViewById(R.id.base2);
		findViewById(R.id.balanceLay).setOnClickListener(this);
		findViewById(R.id.memberService).setOnClickListener(this);
		findViewById(R.id.libLay).setOnClickListener(this);
		findViewById(R.id.delAccount).setOnClickListener(this);
		findViewById(R.id.exitLogin).setOnClickListener(this);
		findViewById(R.id.accountPic).setOnClickListener(this);
		findViewById(R.id.accountName).setOnClickListener(this);

		// Only untagged ViewGroup children of the container take the item color, so a child given
		// any tag keeps its own background; dark mode is applied after that.
		for (int i = 0; i < vp.getChildCount(); i++)
			if (vp.getChildAt(i) instanceof ViewGroup && vp.getChildAt(i).getTag() == null)
				vp.getChildAt(i).setBackgroundColor(AppConfig.getItemColor());
		if (AppConfig.darkMode)
			AppConfig.applyDarkMode(vp);

		showStatistics();
		showUserInfo();
		forceUpdateUserInfo();

		// Opening with the boolean extra "join" set to true acts as an immediate tap on the
		// membership row.
		if (this.getIntent().getExtras() != null)
			if (this.getIntent().getExtras().getBoolean("join"))
				onClick(findViewById(R.id.memberService));
	}

	/**
	 * Builds the date-only birthday picker. It starts on the stored birthday, or today if none is
	 * set, and is bounded from 1950-01-23 to today.
	 */
	private void initTimePick() {
		Calendar selectedDate = Calendar.getInstance();
		long birthday = AccountData.getInstance().getmUserInfo().getBirthday();
		if (birthday > 0) {
			selectedDate.setTimeInMillis(birthday);
		}
		Calendar startDate = Calendar.getInstance();
		// Calendar months count from 0, so month 0 here is January.
		startDate.set(1950, 0, 23);
		Calendar endtDate = Calendar.getInstance();
		// One is subtracted from the DateTools month to fit Calendar's 0-based months, so the
		// upper bound is today's date.
		endtDate.set(DateTools.getNowYear(), DateTools.getNowMonth() - 1, DateTools.getDay());
		// 时间选择器
		pvTime = new TimePickerView.Builder(this, new TimePickerView.OnTimeSelectListener() {
			@Override
			public void onTimeSelect(Date date, View v) {
				// The picked date is sent as a yyyy-MM-dd string under edit code 4. The view then
				// shows the birthday from the server's reply, not the local pick, and checkTask
				// runs after a successful reply.
				AccountData.editUserInfo(4, new SimpleDateFormat("yyyy-MM-dd").format(date)).subscribe(new Observer<BaseRequest<UserInfo>>() {
					@Override
					public void onSubscribe(Disposable d) {

					}

					@Override
					public void onNext(BaseRequest<UserInfo> baseRequest) {
						if (baseRequest.getErrorCode() == 0) {
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
							Date data = new Date(baseRequest.getData().getBirthday());
							String time = sdf.format(data);
							UserInfoAct.this.birthday.setText(time);
							UserInfoAct.this.birthday.setTextColor(Color.parseColor("#888888"));
							ToastTools.showToastCenter(selfPref, "修改成功");
							checkTask();
						} else {
							ToastTools.showToastCenter(selfPref, "修改失败");
						}
					}

					@Override
					public void onError(Throwable e) {
						ToastTools.showToastCenter(selfPref, "修改失败");
					}

					@Override
					public void onComplete() {

					}
				});
			}
		}).setType(new boolean[]{true, true, true, false, false, false}).setLabel("年", "月", "日", "时", "", "")
				.isCenterLabel(true).setDividerColor(0xFF444444).setContentSize(21).setDate(selectedDate).setRangDate(startDate, endtDate)
				.setDecorView(null).build();
	}

	/**
	 * Sends the new gender under edit code 3 and shows the gender returned by the server. A
	 * success also runs checkTask, since gender is one of the two fields it needs.
	 */
	private void updateGenter(final String genterStr) {
		AccountData.editUserInfo(3, genterStr).subscribe(new Observer<BaseRequest<UserInfo>>() {
			@Override
			public void onSubscribe(Disposable d) {

			}

			@Override
			public void onNext(BaseRequest<UserInfo> baseRequest) {
				if (baseRequest.getErrorCode() == 0) {
					gender.setText("" + baseRequest.getData().getGender());
					gender.setTextColor(Color.parseColor("#888888"));
					ToastTools.showToastCenter(selfPref, "修改成功");
					checkTask();
				} else {
					ToastTools.showToastCenter(selfPref, "修改失败");
				}
			}

			@Override
			public void onError(Throwable e) {
				ToastTools.showToastCenter(selfPref, "修改失败");
			}

			@Override
			public void onComplete() {
			}
		});
		// This toast appears at once, before the server answers; the reply then shows a second
		// success or failure toast.
		ToastTools.showToastCenter(this,"更改性别："+genterStr);
	}

	/**
	 * 修改性别
	 */
	private void changeGender(final String genter, final String oldGender) {
		// Confirms a gender change from the sheet. Pressing OK always closes the sheet.
		DensityUtil.alertDialog(this).setTitle("是否更改性别?").setMessage("温馨提示: 性别更改只有一次机会!")
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						// The update is sent only when no gender was stored before; with an
						// existing gender, OK just closes the sheet and leaves the value
						// unchanged.
						if (StringTools.isEmpty(oldGender)) {
							updateGenter(genter);
						}
						changeGenterDialog.dismiss();
					}
				}).show();
	}

	/**
	 * 检查任务是否完成
	 */
	private void checkTask() {
		// Reports task 4 as finished once both gender and a positive birthday are in the cached
		// user info. The reply is ignored, and nothing is sent while either field is missing.
		if (StringTools.isNotEmpty(AccountData.getInstance().getmUserInfo().getGender())
				&& AccountData.getInstance().getmUserInfo().getBirthday() > 0) {
			AccountData.finishTask(4, "").subscribe(new Observer<BaseRequest<UserInfo>>() {
				@Override
				public void onSubscribe(Disposable d) {

				}

				@Override
				public void onNext(BaseRequest<UserInfo> baseRequest) {

				}

				@Override
				public void onError(Throwable e) {

				}

				@Override
				public void onComplete() {

				}
			});
		}
	}

	/**
	 * With no bound number but a number on file, a dialog offers to bind that number or to enter a
	 * new one. Otherwise it goes straight to the change-phone screen, whose result arrives in
	 * onActivityResult under changePhoneCode.
	 */
	private void bandPhone() {
		if(!hasBandPhone&&StringTools.isNotEmpty(AccountData.getInstance().getmUserInfo().getTelNo())){
			DensityUtil.alertDialog(this).setTitle("绑定手机").setMessage("是否绑定当前登录的手机号？")
					.setNegativeButton("绑定新号码", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							ARouter.getInstance()
									.build("/discuss/UserChangePhoneNumMainActivity")
									.withString("oldPhone", AccountData.getInstance().getmUserInfo().getTelNo())
									.navigation(UserInfoAct.this,changePhoneCode);
						}
					})
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							// Binding the current number is reported as task 1. On error code 0
							// the number from the reply is shown and the button locked; any other
							// code or an error shows a busy message.
							AccountData.finishTask(1, "").subscribe(new Observer<BaseRequest<UserInfo>>() {
								@Override
								public void onSubscribe(Disposable d) {

								}

								@Override
								public void onNext(BaseRequest<UserInfo> baseRequest) {
									if (baseRequest.getErrorCode() == 0) {
										ToastTools.showToastCenter(UserInfoAct.this,"绑定成功");
										phone.setText(baseRequest.getData().getTelNo());
										phoneBand.setEnabled(false);
										phoneBand.setText("已绑定");
									} else {
										ToastTools.showToastCenter(UserInfoAct.this,"服务器繁忙");
									}
								}

								@Override
								public void onError(Throwable e) {
									ToastTools.showToastCenter(UserInfoAct.this,"服务器繁忙");
								}

								@Override
								public void onComplete() {

								}
							});
						}
					}).show();
		}else{
			// The current number, which may be empty, is passed as "oldPhone" so the change-phone
			// screen can show it.
			ARouter.getInstance()
					.build("/discuss/UserChangePhoneNumMainActivity")
					.withString("oldPhone", AccountData.getInstance().getmUserInfo().getTelNo())
					.navigation(this,changePhoneCode);
		}
	}

	/**
	 * Opens the signature editor filled with the stored motto. Confirming sends the text under
	 * edit code 11, and the view shows the motto returned by the server.
	 */
	private void updateIntro() {
		EditUserIntroDialog dialog = new EditUserIntroDialog(this);
		dialog.setText(AccountData.getInstance().getmUserInfo().getMotto());
		dialog.setDialogListener(new EditUserIntroDialog.DialogListener() {
			@Override
			public void onLeftClick() {
				dialog.dismiss();
			}

			@Override
			public void onRightClick(String content) {
				AccountData.editUserInfo(11, content).subscribe(new Observer<BaseRequest<UserInfo>>() {
					@Override
					public void onSubscribe(Disposable d) {

					}

					@Override
					public void onNext(BaseRequest<UserInfo> baseRequest) {
						if (baseRequest.getErrorCode() == 0) {
							intro.setText(baseRequest.getData().getMotto());
							ToastTools.showToastCenter(UserInfoAct.this, "个性签名已修改！");
						} else {
							ToastTools.showToastCenter(UserInfoAct.this, "修改失败");
						}
						// The editor closes after any reply, success or not, so a failed edit
						// loses the typed text.
						dialog.dismiss();
					}

					@Override
					public void onError(Throwable e) {
						ToastTools.showToastCenter(UserInfoAct.this, "修改失败");
						dialog.dismiss();
					}

					@Override
					public void onComplete() {

					}
				});
			}
		});
		dialog.show();
	}

	@Override
	public void onClick(View v) {
		
		// Each branch below is a separate if on the view id, and ids are distinct, so a click runs
		// at most one branch; head_back just finishes.
		if (v.getId() == R.id.head_back)
			this.finish();

		if (v.getId() == R.id.head_button1) {
			startActivity(new Intent(this, AboutAct.class));
		}

		// 修改用户名
		if (v.getId() == R.id.accountName) {
			final EditText et = new EditText(this);
			et.setText(AccountPayManager.getUserInfo2().getPetName());
			// The title shows the user id and notes that the nickname can change only once a
			// month; that limit is not checked here.
			new PopupMenuHelper.DialogBuilder(this).setTitle("更改昵称[ID:" + AccountPayManager.getUserInfo2().getId() + "]\n(一个月内只能更改一次)").setView(et)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Validation and the request are left to doModifyAccountName, which
							// skips unchanged or blank names.
							doModifyAccountName(et.getText().toString());
						}
					}).setNegativeButton(R.string.cancel, null).show();
		}

		if (v.getId() == R.id.accountPic) {
			// Without storage permission the avatar flow stops here;
			// AppConfig.checkStoragePermission is given the prompt text to show.
			if (!AppConfig.checkStoragePermission(this, "请注意, 更改头像需要应用获取本地存储空间的权限以读取图片, 是否进行权限设置?"))
				return;

			new PopupMenuHelper.DialogBuilder(this).setMessage(AppConfig.convertText("\n是否更改头像?\n\n温馨提示: 使用色情︑政治隐喻等违规图片做头像将被永久封号"))
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							doModifyAccountPic();
						}
					}).setNegativeButton(R.string.no, null).show();
		}

		if (v.getId() == R.id.balanceLay) {
			// The static payCallback is set before recharge2 starts so the payment result can
			// reach this screen. Both outcomes clear it, and success re-reads the balance before
			// refreshing the fields.
			AccountPayManager.payCallback = new RequestCallBack() {
				@Override
				public void onFailure(String arg0) {
					AccountPayManager.payCallback = null;
					toast(arg0);
				}

				@Override
				public void onSuccess(Object q) {
					AccountPayManager.payCallback = null;
					AccountPayManager.refreshBalance(new RequestCallBack<AmountInfo>() {

						@Override
						public void onFailure(String arg0) {
							toast("余额查询未成功, 请稍后再试" + "\n" + arg0);
						}

						@Override
						public void onSuccess(AmountInfo q) {
							updateInfoFields();
						}
					});
				}
			};
			// Only starts the recharge flow; the outcome arrives through payCallback above.
			AccountPayManager.recharge2(this);
		}

		if (v.getId() == R.id.memberService) {
			// When isFreeTrialOver is true, the dialog only shows the expiry date and lets the
			// auto-renew box be saved. No purchase starts from this branch.
			if (AccountPayManager.isFreeTrialOver()) {
				ScrollView sv = (ScrollView) LayoutInflater.from(this).inflate(R.layout.do_event_confirm, null);
				TextView tv2 = (TextView) sv.findViewById(R.id.ofTextView);
				final CheckBox cb = (CheckBox) sv.findViewById(R.id.ofNeverAskAgain);
				// The price text comes from AccountPayManager, and the expiry date is formatted
				// from getFarFutureTime.
				tv2.setText(Html.fromHtml(AppConfig.convertText("<font color=#009689>会员服务</font><br><br>每月支付" + AccountPayManager.getPriceText()
						+ "元会员费即可成为书伴会员， 获得云端备份， 免广告特权等服务。<br><br><b>您已获得免广告服务, 会员到期时间"
						+ FileUtils2.formatDate(AccountPayManager.getFarFutureTime()) + "</b>")));

				cb.setChecked(AppConfig.autoRenew);
				cb.setText(AppConfig.convertText("自动续费"));
				new PopupMenuHelper.DialogBuilder(this).setView(sv).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// The checkbox value is written to both the live and the saved auto-renew
						// setting in one assignment.
						AppConfig.savedAutoRenew = AppConfig.autoRenew = cb.isChecked();
					}
				}).setCancelable(false).show();
			} else {
				// A purchase already in progress makes the tap do nothing, so the join dialog
				// cannot open twice.
				if (inOperating)
					return;
				ScrollView sv = (ScrollView) LayoutInflater.from(this).inflate(R.layout.do_event_confirm, null);
				TextView tv2 = (TextView) sv.findViewById(R.id.ofTextView);
				final CheckBox cb = (CheckBox) sv.findViewById(R.id.ofNeverAskAgain);
				tv2.setText(Html.fromHtml(AppConfig.convertText("<font color=#009689>会员服务</font><br><br>每月支付" + AccountPayManager.getPriceText()
						+ "元会员费即可成为书伴会员， 获得云端备份， 免广告特权等服务。")));

				cb.setChecked(AppConfig.autoRenew);
				cb.setText(AppConfig.convertText("自动续费"));
				new PopupMenuHelper.DialogBuilder(this).setView(sv).setPositiveText(AppConfig.convertText("加入会员"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						AppConfig.savedAutoRenew = AppConfig.autoRenew = cb.isChecked();
						// Saves the auto-renew choice before the purchase chain starts, so it is
						// kept even if the purchase fails.
						applyNoAdTime();
					}
				}).setNegativeButton(R.string.cancel, null).setCancelable(false).show();
			}
		}

		if (v.getId() == R.id.libLay) {
			startActivity(new Intent(this, LibAct.class));
		}

		if (v.getId() == R.id.exitLogin) {
			new PopupMenuHelper.DialogBuilder(this).setMessage(AppConfig.convertText("\n请确认是否要退出当前账号?"))
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Logout clears the account in AccountPayManager and the discuss
							// module and resets loginTime, and saveOptions writes that to storage
							// before the process ends.
							AccountPayManager.logout();
							DiscussHelper.exitLogin();
							AppConfig.loginTime = 0;
							AppConfig.saveOptions(UserInfoAct.this);
							// The dialog cannot be cancelled, and OK ends the whole process with
							// System.exit(0); the user must start the app again.
							new PopupMenuHelper.DialogBuilder(UserInfoAct.this).setMessage(AppConfig.convertText("\n已退出登录, 请自行重启应用.")).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									System.exit(0);
								}
							}).setCancelable(false).show();
						}
					}).setNegativeButton(R.string.no, null).show();
		}

		// Needs two confirmations before the delete request is sent.
		if (v.getId() == R.id.delAccount) {
			new PopupMenuHelper.DialogBuilder(this).setMessage(AppConfig.convertText("\n注销账号将清空所有账户数据，确认要继续吗?"))
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							new PopupMenuHelper.DialogBuilder(UserInfoAct.this).setTitle("请再次确认").setMessage(AppConfig.convertText("\n注销账号将清空所有账户数据，不可恢复, 确认要继续吗?"))
									.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											// Local logout runs only when the server replies with
											// error code 0. Other codes show the server's message,
											// and an error shows a network toast while the account
											// stays signed in.
											MRManager.getInstance(UserInfoAct.this).userOut().subscribe(new Observer<BaseRequest>() {

												@Override
												public void onError(@NonNull Throwable e) {
													ToastTools.showToast(UserInfoAct.this, "网络错误，请稍后重试！");
												}

												@Override
												public void onComplete() {

												}

												@Override
												public void onNext(@NonNull BaseRequest baseRequest) {
													if (baseRequest.getErrorCode() == 0) {
														AccountPayManager.logout();
														DiscussHelper.exitLogin();
														AppConfig.loginTime = 0;
														AppConfig.saveOptions(UserInfoAct.this);
														new PopupMenuHelper.DialogBuilder(UserInfoAct.this).setMessage(AppConfig.convertText("\n已退出登录, 请自行重启应用.")).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
															public void onClick(DialogInterface dialog, int whichButton) {
																System.exit(0);
															}
														}).setCancelable(false).show();
													} else {
														ToastTools.showToast(UserInfoAct.this, baseRequest.getErrorMsg());
													}
												}

												@Override
												public void onSubscribe(@NonNull Disposable d) {

												}
											});
										}
									}).setNegativeButton(R.string.no, null).show();
						}
					}).setNegativeButton(R.string.no, null).show();
		}

	}

	/**
	 * Opens the about screen, as the header button does.
	 */
	public void onAbout(View v) {
		startActivity(new Intent(this, AboutAct.class));
	}

	/**
	 * Bound to the main looper so background work can post UI updates. Codes: 1 toast, 1023
	 * refresh fields, 3 continue the purchase, 4 clock error, 5 upload progress, 6 hide the
	 * progress dialog.
	 */
	public Handler handler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message m) {
			// Messages that arrive once the activity is finishing are dropped, so no dialog or
			// toast targets a closing window.
			if (isFinishing())
				return;

			if (m.what == 1)
				FileUtils2.showToast(UserInfoAct.this, (String) m.obj);

			// After a nickname or avatar change, updateMainBoardToo makes this clear Fresco's
			// caches, delete the temp image and refresh the main screen's user info once. The flag
			// is then reset.
			if (m.what == 1023) {
				if (updateMainBoardToo) {
					updateMainBoardToo = false;
					Fresco.getImagePipeline().clearCaches();
					FileUtils2.deleteFile(getTempPicFilename());
					if (ActivityMain.instance != null) {
						ActivityMain.instance.showUserInfo();
					}
				}
				updateInfoFields();
			}

			if (m.what == 3) {
				// Message 3 means the network time check passed; the purchase goes on at the
				// current price.
				applyNoAdTime2(AccountPayManager.getPrice());
			}

			if (m.what == 4) {
				showDeviceTimeCheckError();
				inOperating = false;
			}

			if (m.what == 5) {
				// Progress is an integer percent from arg1 (bytes sent) and arg2 (total); for
				// example 512 of 2048 gives 512*100/2048 = 25%. An arg2 of 0 would divide by zero.
				createProgressDlg(null, "正在上传头像:" + m.arg1 * 100 / m.arg2 + "%");
			}

			if (m.what == 6) {
				hideProgressDlg();
			}
		}
	};

	ProgressDialog progressDlg;
	/**
	 * URL of the avatar last loaded into accountPic. updateInfoFields skips reloading while the
	 * URL is unchanged, and setting it to null forces a reload.
	 */
	String picUrl;
	/**
	 * Set after a successful nickname or avatar change so that message 1023 also refreshes the
	 * main screen.
	 */
	boolean updateMainBoardToo;

	/**
	 * Marks a membership purchase in progress; each failure, cancel and finish path shown below
	 * clears it.
	 */
	boolean inOperating;

	private void showDeviceTimeCheckError() {
		FileUtils2.showAlert(this, "\n请检查网络链接和手机时间是否设置正确.");
	}

	/**
	 * Starts the purchase by checking the device clock against a web server's Date header on a
	 * worker thread. It returns early when AppConfig blocks the operation or a purchase is already
	 * running.
	 */
	void applyNoAdTime() {
		if (AppConfig.isOperationBlocked(this))
			return;
		if (inOperating)
			return;
		new Thread(new Runnable() {

			@Override
			public void run() {
				// The flag is set by the worker thread itself, after start.
				inOperating = true;
				AppConfig.log("local: " + FileUtils2.formatDateTime(System.currentTimeMillis()));
				// Each site is tried in order. The first whose Date header passes ends the check
				// and posts message 3. If none pass, message 4 shows the clock error.
				// The app's own server goes first where a setting points it at this machine.
				if (verifyWebSiteOk(System.getProperty(MRManager.HOST_PROPERTY, "http://www.baidu.com")))
					return;
				if (verifyWebSiteOk("http://www.163.com"))
					return;
				if (verifyWebSiteOk("http://www.qq.com"))
					return;

				// Reached only when no site gave an acceptable time; message 4 shows the clock
				// error and clears inOperating.
				handler.sendEmptyMessage(4);// device error
			}

			// Returns true after posting message 3 when the site's Date header is plausible and
			// within two days of the device clock. Any connection error is logged and counts as a
			// failure.
			private boolean verifyWebSiteOk(String url_str) {
				try {
					URLConnection conn = new URL(url_str).openConnection();
					conn.connect();
					// URLConnection.getDate returns 0 when the response has no Date header;
					// netTimeOk rejects that value.
					long net = conn.getDate();
					AppConfig.log("remote: " + FileUtils2.formatDateTime(net));

					// For example, a device clock three days off fails this on every site and ends
					// in the clock error.
					if (netTimeOk(net) && Math.abs(net - System.currentTimeMillis()) < FileUtils2.daysToMillis(2l)) {
						handler.sendEmptyMessage(3);
						return true;
					}
				} catch (Exception e) {
					AppConfig.logError(e);
				}
				return false;
			}

			// Accepts only times strictly between the two FileUtils2 bounds, which rules out 0 and
			// wildly wrong headers.
			boolean netTimeOk(long m) {
				return m > FileUtils2.dateMillis(2018, 5, 1) && m < FileUtils2.dateMillis(2048, 5, 1);
			}

		}).start();

	}

	/**
	 * Re-reads the balance from the server before charging. A failed read ends the purchase with a
	 * toast.
	 */
	private void applyNoAdTime2(final int price) {
		AccountPayManager.refreshBalance(new RequestCallBack<AmountInfo>() {
			@Override
			public void onFailure(String arg0) {
				toast("余额查询失败, 请稍后重试");
				inOperating = false;
			}

			@Override
			public void onSuccess(AmountInfo q) {
				applyNoAdTime3(price);
			}

		});
	}

	private void applyNoAdTime3(final int price) {

		// A null balance counts as too low. With an example price of 600 and a balance of 500, the
		// user is asked to recharge first.
		if (AccountPayManager.balance == null || AccountPayManager.balance < price) {
			new PopupMenuHelper.DialogBuilder(this).setMessage("余额不足请先充值").setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {

					// After a successful recharge the chain restarts at applyNoAdTime2, which
					// re-reads the balance and checks it again against the same price.
					AccountPayManager.payCallback = new RequestCallBack() {
						@Override
						public void onFailure(String arg0) {
							AccountPayManager.payCallback = null;
							toast(arg0);
							inOperating = false;
						}

						@Override
						public void onSuccess(Object q) {
							AccountPayManager.payCallback = null;
							applyNoAdTime2(price);
						}
					};

					AccountPayManager.recharge2(UserInfoAct.this);

				}
			}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					inOperating = false;
				}
			}).setCancelable(false).show();
		} else {
			// The balance covers the price, so the charge step runs.
			applyNoAdTime4(price);
		}
	}

	private void applyNoAdTime4(int amount) {

		// If isFreeTrialOver is already true, nothing is charged; the flag is cleared and the
		// fields refreshed.
		if (AccountPayManager.isFreeTrialOver()) {
			inOperating = false;
			updateInfoFields();

		} else {
			// Charges the amount with the given note. Only on success is the ad-free date moved,
			// so a failed charge leaves the date unchanged.
			AccountPayManager.consumeAmount(amount, "月会员费支出", new RequestCallBack<AmountInfo>() {

				@Override
				public void onFailure(String arg0) {
					AppConfig.log("consume->RequestCallBack->onFailure:" + arg0);
					inOperating = false;
				}

				@Override
				public void onSuccess(AmountInfo q) {
					AppConfig.log("支付后剩余余额：" + q.getData());
					// The new ad-free time is one calendar month from now, not an extension of any
					// remaining time.
					updateNoAdTime(getTodayOnNextMonth());
					updateInfoFields();
				}
			});
		}
	}

	/**
	 * Calendar.add clamps to the end of a shorter month, so 31 January becomes the last day of
	 * February.
	 */
	private long getTodayOnNextMonth() {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(System.currentTimeMillis());
		c.add(Calendar.MONTH, 1); // 在当前日期上加一个月
		return c.getTimeInMillis();
	}

	private void updateNoAdTime(long monthes) {
		AppConfig.log("修改时间为：" + monthes + ", 当前时间是: " + AccountPayManager.getUserInfo2().getNoAdTime());
		// On failure, noAdUpdateFailed is set on AccountPayManager and an alert tells the user to
		// contact support. Success ends the purchase and refreshes the fields.
		AccountPayManager.getAccountData().updateNoAdTime(monthes, new RequestCallBack<UserInfo>() {
			@Override
			public void onFailure(String arg0) {
				AccountPayManager.noAdUpdateFailed = true;
				inOperating = false;
				FileUtils2.showTitledAlert(UserInfoAct.this, "服务器错误", "对不起, 更新会员免广告日期失败, 请加QQ群联系管理员(群号:" + DensityUtil.qqNumber + "), 我们将尽快为您修复这个错误.");
			}

			@Override
			public void onSuccess(UserInfo q) {
				AppConfig.log("已获得免广告特权, 时间：" + FileUtils2.formatDate(q.getNoAdTime()));
				inOperating = false;
				updateInfoFields();
			}
		});
	}

	/**
	 * Sends a nickname change only for a new, non-blank name. It compares before and after
	 * trimming, so " Tom " against a stored "Tom" sends nothing.
	 */
	private void doModifyAccountName(String newName) {
		if (newName.equals(AccountPayManager.getUserInfo2().getPetName()))
			return;

		newName = newName.trim();
		if (FileUtils2.isBlank(newName))
			return;
		// Checks again after trimming, because the untrimmed text may differ from the stored name
		// only by spaces.
		if (newName.equals(AccountPayManager.getUserInfo2().getPetName()))
			return;

		AccountPayManager.changePetName(this, newName, new RequestCallBack() {
			@Override
			public void onFailure(String error) {
				toast("昵称更改失败: " + error);
			}

			@Override
			public void onSuccess(Object q) {
				updateMainBoardToo = true;
				forceUpdateUserInfo();
				toast("昵称更改成功");
			}
		});

	}

	/**
	 * First step of the avatar change: the picked image returns to onActivityResult under request
	 * code 1026.
	 */
	private void doModifyAccountPic() {
        DensityUtil.disableUriExpose();
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*"); // 选择图片
		startActivityForResult(intent, 1026);
	}

	/**
	 * One fixed file under the data path is shared by the pick, the crop, the upload and the
	 * cleanup in message 1023.
	 */
	String getTempPicFilename() {
		return AppConfig.dataPath + "/.tmp.png";
	}

	/**
	 * Uploads the temp image and does nothing if it is missing. Progress arrives as message 5, and
	 * the progress dialog is hidden on both success and error.
	 */
	private void doModifyAccountPic2() {
		if (!FileUtils2.exists(getTempPicFilename()))
			return;
		AccountPayManager.uploadHeaderImage(getTempPicFilename(), new ProgressObserver() {

			@Override
			public void onError(Throwable arg0) {
				super.onError(arg0);
				toast("头像更改失败: " + AppConfig.getErrorMessage(arg0));
				hideProgressDlg();
			}

			@Override
			public void onNext(Object q) {
				// The upload result arrives as a Boolean; only true counts as success.
				if ((Boolean) q) {
					toast("头像更改成功");
					// Clearing picUrl and deleting the cached avatar file make the next
					// updateInfoFields load the new picture instead of the old one.
					picUrl = null;
					FileUtils2.deleteFile(AccountPayManager.getAvatarPath());
					updateMainBoardToo = true;
					forceUpdateUserInfo();
				} else {
					toast("头像更改失败");
				}
				hideProgressDlg();
			}

			@Override
			public void updateProgress(long readLength, long countLength) {
				// Byte counts are cast to int for the message arguments.
				handler.sendMessage(handler.obtainMessage(5, (int) readLength, (int) countLength));
			}

		});

	}

	/**
	 * Second step: asks a crop app for a square 300x300 crop of the temp file, with the result
	 * under request code 1027.
	 */
	private void startImageCrop(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", true);
		intent.putExtra("aspectX", 1); // 裁剪框比例
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 300);
		intent.putExtra("outputY", 300);
		// Asks the crop app to return the bitmap in the result's "data" extra, which
		// onActivityResult reads.
		intent.putExtra("return-data", true);
		startActivityForResult(intent, 1027); // 启动裁剪程序
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// The picked content is copied into the temp file first so the crop app gets a file URI
		// rather than the source URI.
		if (requestCode == 1026 && resultCode == RESULT_OK && intent != null) {
			Uri uri = intent.getData();
			try {
				FileUtils2.saveStream(getContentResolver().openInputStream(uri), getTempPicFilename());
				startImageCrop(Uri.fromFile(new File(getTempPicFilename())));
			} catch (Exception e) {
				AppConfig.logError(e);
				FileUtils2.showToast(this, AppConfig.getErrorMessage(e));
			}
		}
		// Runs on any result code, so a cancelled crop still uploads the uncropped temp file
		// through the fallback below.
		if (requestCode == 1027) { // 裁剪后的结果
			try {
				boolean dataReturned = false;
				if (resultCode == RESULT_OK && intent != null) {
					Bitmap bm = null;
					Bundle extras = intent.getExtras();
					if (extras != null) {
						bm = extras.getParcelable("data");
						FileUtils2.saveBitmap(bm, getTempPicFilename());
						dataReturned = true;
						doModifyAccountPic2();
					}
				}
				// With no bitmap returned, the temp file is used as is. It is scaled to a width of
				// 600 if wider, keeping the aspect ratio: 1200x900 becomes 600x900*600/1200 =
				// 600x450.
				if (!dataReturned) { // 有些机型，不返回图片, 请改成此图片的路径
					Bitmap bm = AppConfig.decodeBitmapFile(this, new File(getTempPicFilename()), 0, 0);
					if (bm.getWidth() > 600) {
						bm = FileUtils2.scaleBitmap(bm, 600, bm.getHeight() * 600 / bm.getWidth());
						FileUtils2.saveBitmap(bm, getTempPicFilename());
					}
					doModifyAccountPic2();
				}

			} catch (Exception e) {
				AppConfig.logError(e);
				FileUtils2.showToast(this, AppConfig.getErrorMessage(e));
			}
		}
		// Runs for any result code as long as an intent came back. A non-empty "phone" extra is
		// shown as formatted by StringTools.hitenPhoneNum, and the bind button is locked.
		if (requestCode == changePhoneCode && null != intent) {
			String newPhone = intent.getStringExtra("phone");
			if (StringTools.isNotEmpty(newPhone)) {
				phone.setText(StringTools.hitenPhoneNum(newPhone));
				phoneBand.setEnabled(false);
				phoneBand.setText("已绑定");
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Refreshes the name, avatar, balance, membership line and VIP badge from AccountPayManager's
	 * cached data. An empty nickname shows a prompt to set one.
	 */
	public void updateInfoFields() {
		String petName = AccountPayManager.getUserInfo2().getPetName();
		if (StringTools.isEmpty(petName)) {
			petName = "点击设置用户名";
		}
		accountName.setText(petName);

		String headPic = AccountPayManager.getUserInfo2().getHeadPic();
		// A null head picture shows the default resource image, while a URL equal to picUrl is not
		// reloaded. When a cached avatar file exists it becomes the placeholder while the URL
		// loads.
		if (headPic != null)
			try {
				if (!headPic.equals(picUrl)) {
					picUrl = headPic;
					accountPic.setImageURI(headPic);
					if (FileUtils2.exists(AccountPayManager.getAvatarPath()))
						accountPic.getHierarchy().setPlaceholderImage(AppConfig.loadDrawableFile(new File(AccountPayManager.getAvatarPath()), 1, 0),
								ScalingUtils.ScaleType.FIT_XY);
				}
			} catch (Exception e) {
				AppConfig.logError(e);
			}
		else
			accountPic.setImageURI(Uri.parse("res:///" + R.drawable.default_account_pic));

		// The balance is kept in cents, so 1234 shows as ¥12.34; a null balance shows an empty
		// string.
		balanceTv.setText(AccountPayManager.balance == null ? "" : "¥" + new DecimalFormat("0.00").format(AccountPayManager.balance / 100.0f));
		// isFreeTrialOver true shows the expiry date. Otherwise a far-future time still before the
		// cutoff shows a join prompt, and any other value shows expired.
		memberState.setText(AccountPayManager.isFreeTrialOver() ? ("到期时间" + FileUtils2.formatDate(AccountPayManager.getFarFutureTime()))
				: (AccountPayManager.isBeforeCutoff(AccountPayManager.getFarFutureTime()) ? "点击加入" : "已过期"));
		showVipLevel();
	}

	/**
	 * Styles the badge as a tilted red stamp, bold from the system font if present and fake bold
	 * if not. The level comes from the days left, and the badge is blank when isFreeTrialOver is
	 * false.
	 */
	public void showVipLevel() {
		if (AccountPayManager.isFreeTrialOver()) {
			if (FileUtils2.exists("/system/fonts/Roboto-Bold.ttf")) {
				vipTv.setTypeface(Typeface.createFromFile("/system/fonts/Roboto-Bold.ttf"));
			} else {
				vipTv.getPaint().setFakeBoldText(true);
			}

			vipTv.setTextColor(0xEEE01515);
			vipTv.setTextSize(16);
			vipTv.setPadding(AppConfig.dpToPx(14), AppConfig.dpToPx(4), AppConfig.dpToPx(14), AppConfig.dpToPx(4));
			vipTv.strokeWidth = AppConfig.dpToPx(1.5f);
			vipTv.radius = AppConfig.dpToPx(0);
			vipTv.rotation = -AppConfig.dpToPx(4);
			vipTv.translateY = AppConfig.dpToPx(8);

			// Whole days left, rounded toward zero; a time already past gives zero or a negative
			// count, which gets the plain badge.
			int overDays = (int) ((AccountPayManager.getFarFutureTime() - System.currentTimeMillis()) / FileUtils2.daysToMillis(1l));
			// Thresholds go from highest down: 100 days left is not over 118 but is over 88, so it
			// shows "VIP 3"; 3651 or more shows "SVIP".
			String lev = overDays > 3650 ? "SVIP" : (overDays > 180 ? "VIP 6"
					: (overDays > 148 ? "VIP 5" : (overDays > 118 ? "VIP 4"
							: (overDays > 88 ? "VIP 3" : (overDays > 58 ? "VIP 2" : " VIP ")))));
			vipTv.setText(lev);
		} else
			vipTv.setText("");
	}

	/**
	 * Routes the toast through message 1 so it can be called from callbacks on any thread.
	 */
	void toast(String s) {
		handler.sendMessage(handler.obtainMessage(1, s));
	}

	/**
	 * Reuses an open progress dialog by updating its text, so repeated progress messages do not
	 * stack dialogs.
	 */
	private void createProgressDlg(String title, String msg) {
		if (progressDlg != null) {
			progressDlg.setTitle(title);
			progressDlg.setMessage(msg);
		} else {
			progressDlg = AppConfig.createProgressDialog(this, title, msg, true, true);
			// Clears the field when the dialog is dismissed by any means, so the next progress
			// message builds a new one.
			progressDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface arg0) {
					progressDlg = null;
				}
			});
		}
	}

	/**
	 * The field is cleared even when no dialog is open, so calling this twice is harmless.
	 */
	public void hideProgressDlg() {
		if (progressDlg != null) {
			progressDlg.dismiss();
		}
		progressDlg = null;
	}

	/**
	 * Shows total reading time and words. Any parse or lookup error is logged and leaves the
	 * previous text.
	 */
	private void showStatistics() {
		try {
			long words = Long.parseLong(AccountData.getInstance().getmUserInfo().getAllReaderWords());
			long times = Long.parseLong(AccountData.getInstance().getmUserInfo().getAllReaderTime());
			// Server totals replace the local ones only when both are larger; if one is smaller,
			// both local values are kept.
			if (words > AppConfig.totalReadWords && times > AppConfig.totalReadTime) {
				AppConfig.totalReadWords = words;
				AppConfig.totalReadTime = times;
			}

			// Counts above 10000 are shown in units of ten thousand with one decimal: 123456 gives
			// "12.3万", while 9000 stays "9000".
			String wStr2 = AppConfig.totalReadWords > 10000 ? new DecimalFormat("0.0").format(AppConfig.totalReadWords / 10000.0f) + "万"
					: AppConfig.totalReadWords + "";
			statistics.setText("已阅读" + FileUtils2.formatDuration(AppConfig.totalReadTime) + ", " + wStr2 + "字");
		} catch (Exception e) {
			AppConfig.logError(e);
		}

	}

	/**
	 * Sets a circular hierarchy with a border and a 500 ms fade on the avatar before any image
	 * loads into it.
	 */
	private void showUserInfo() {
		accountPic.nightOverlayDisabled = true;
		RoundingParams builder = RoundingParams.asCircle();
		builder.setBorder(0xFFFFFFFF - 1431655765, 1);
		GenericDraweeHierarchy rounded = GenericDraweeHierarchyBuilder.newInstance(getResources())
				.setRoundingParams(builder)
				.setFadeDuration(500)
				.build();
		accountPic.setHierarchy(rounded);

		// The fields are filled at once from cached data and again when the server balance
		// arrives; a failed balance read leaves the cached values.
		AccountPayManager.refreshBalance(new RequestCallBack<AmountInfo>() {

			@Override
			public void onFailure(String arg0) {
			}

			@Override
			public void onSuccess(AmountInfo q) {
				updateInfoFields();
			}
		});
		updateInfoFields();
	}

	/**
	 * Called at start-up and after a nickname or avatar change, with true passed to
	 * AccountPayManager.initAccount.
	 */
	private void forceUpdateUserInfo() {
		AccountPayManager.initAccount(true);
	}

}
