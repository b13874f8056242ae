/*
 * Lets the signed-in user view and edit their profile: avatar, nickname, signature, gender,
 * birthday, phone binding and WeChat binding. onCreate takes the shared UserInfo from AccountData,
 * fills the views from it and wires each row's click to a dialog, picker or screen that sends an
 * edit through AccountData, updating the row only when the server answers with error code 0. The
 * avatar is downloaded with OkHttp off the main thread and handed to a main-looper Handler, which
 * decodes and shows it. WeChat binding runs in two stages: a click fetches the login config and
 * sends an auth request, and the result comes back later as an AccountAction event handled in
 * onEventMainThread.
 */
package com.dalvorio.discuss.shuhuang.user;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.alibaba.android.arouter.launcher.ARouter;
import com.bigkoo.pickerview.TimePickerView;
import com.dalvorio.baseapplication.DensityUtil;
import com.dalvorio.baseapplication.been.account.AccountAction;
import com.dalvorio.baseapplication.been.account.UserInfo;
import com.dalvorio.baseapplication.been.account.WXLandingConfig;
import com.dalvorio.baseapplication.been.seekbook.UserTask;
import com.dalvorio.baseapplication.event.NightBlackModeEvent;
import com.dalvorio.baseapplication.http.MRManager;
import com.dalvorio.baseapplication.http.body.BaseRequest;
import com.dalvorio.baseapplication.http.callback.RequestCallBack;
import com.dalvorio.baseapplication.login.AccountData;
import com.dalvorio.baseapplication.tools.DateTools;
import com.dalvorio.discuss.tools.LogTools;
import com.dalvorio.baseapplication.tools.ToastTools;
import com.dalvorio.WB.SwipeBaseHeaderActivity;
import com.dalvorio.discuss.DiscussHelper;
import com.dalvorio.discuss.R;
import com.dalvorio.baseapplication.tools.ClickUtil;
import com.dalvorio.discuss.tools.SelectImageAct;
import com.dalvorio.discuss.tools.StringTools;
import com.dalvorio.discuss.tools.TencentHeaderImgUploadTools;
import com.dalvorio.discuss.weight.EditUserIntroDialog;
import com.dalvorio.discuss.weight.EditUserNameDialog;
import com.dalvorio.discuss.weight.HeaderModeStyleThree;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Registered with ARouter under this path, so other modules open it by path rather than by class.
 */
@Route(path = "/discuss/UserMessageMainActivity")
public class UserMessageMainActivity extends SwipeBaseHeaderActivity {

    /**
     * Title bar; its back option (index -1) closes the screen and its "more" option is hidden in
     * onCreate.
     */
    private HeaderModeStyleThree headerModeStyleThree;
    /**
     * Clickable profile rows; each one opens its own edit flow, bound in onCreate with a
     * click-throttle interval.
     */
    private View changePic,changeName,changeGender,changeBirthday,changeIntro;
    private TextView changeWX, wx;

    /**
     * changePhone is both the phone row's button and its status label: once a number is bound it
     * is disabled and its text changed to the bound label, which blocks further rebinding from
     * this screen.
     */
    private TextView changePhone,genter,phone,birthday,name,intro;
    private ImageView pic;
    private TextView qq;
    private TextView wb;
    /**
     * Taken from AccountData in onCreate and read by click handlers, the picker setup, checkTask
     * and setHeadPic, so it must be assigned before any of those run.
     */
    private UserInfo userInfo;
    private View changeQQ;
    private View changeWB;
    private View rootLayout;

    /**
     * Bottom sheet for picking a gender; its two rows highlight the chosen option and hide the
     * other's tag before asking for confirmation.
     */
    private BottomSheetDialog changeGenterDialog;
    private View genterMale,genterWoman,genterCancel,genterMaleTag,genterWomanTag;
    private TextView genterMaleTv,genterWomanTv;
    /**
     * Blocking progress dialog shared by the avatar upload and the WeChat binding. It cannot be
     * dismissed with Back, only with its cancel button or by the flows that showed it.
     */
    private ProgressDialog tipDlg;
    private TimePickerView pvTime;
    /**
     * Request code passed to the phone-change screen so onActivityResult can recognise its result;
     * it must match in both places.
     */
    private int changePhoneCode=99;
    /**
     * Created only when the WeChat row is clicked, from the app id in the fetched login config.
     */
    private IWXAPI api;
    /**
     * Set in onCreate from the task list; when true the phone row skips the "bind current number"
     * prompt and goes straight to the change screen.
     */
    boolean hasBandPhone=false;
    /**
     * Message.what value used by setHeadPic to tell the Handler that msg.obj holds downloaded
     * image bytes.
     */
    private static final int SUCCESS = 1;
    private static final int FALL = 2;

    /**
     * Lets the base class handle the night-mode switch, then sets the status bar colour again so
     * it follows the new theme.
     */
    @Override
    public void dayNightChange(NightBlackModeEvent nightBlackMode) {
        super.dayNightChange(nightBlackMode);
        setStatusBar(DiscussHelper.getStatusBarBackColor(), false);
    }


    /**
     * Handles the return from the phone-change screen. Any result carrying a non-empty "phone"
     * extra under changePhoneCode marks the row as bound; the result code itself is not checked,
     * so only the extra decides.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == changePhoneCode && data != null) {
            String phoneNum = data.getStringExtra("phone");
            if (StringTools.isNotEmpty(phoneNum)) {
                // The number is shown after passing through StringTools.hitenPhoneNum, not as
                // typed.
                phone.setText(StringTools.hitenPhoneNum(phoneNum));
                changePhone.setEnabled(false);
                changePhone.setText("已绑定");
            }
        }
    }

    /**
     * Builds the screen in a fixed order: views are looked up first, then the dialogs are built,
     * then userInfo is loaded. After that the time picker is set up, because it reads the
     * birthday, and the rows are filled from userInfo before the click handlers are bound.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBar(DiscussHelper.getStatusBarBackColor(), false);
        setContentView(R.layout.activity_user_message_main);
        // Sets up the Tencent upload helper with this activity before any avatar upload can be
        // started from the screen.
        TencentHeaderImgUploadTools.getInstance(this).init(this);

        headerModeStyleThree = findViewById(R.id.include);
        changePic = findViewById(R.id.tv_user_task_days_item1);
        changeName = findViewById(R.id.tv_user_task_days_item2);
        changeGender = findViewById(R.id.tv_user_task_days_item3);
        changeBirthday = findViewById(R.id.tv_user_task_days_item4);
        changePhone = findViewById(R.id.tv_user_message_change_phone);
        changeQQ = findViewById(R.id.tv_user_message_change_qq);
        changeWX = findViewById(R.id.tv_user_message_change_wx);
        changeWB = findViewById(R.id.tv_user_message_change_wb);
        changeIntro = findViewById(R.id.tv_user_task_days_item5);
        wb = findViewById(R.id.tv_user_message_wb_num);
        qq = findViewById(R.id.tv_user_message_qq_num);
        wx = findViewById(R.id.tv_user_message_wx_num);
        phone = findViewById(R.id.tv_user_message_phone_num);
        genter = findViewById(R.id.tv_user_message_genter);
        birthday = findViewById(R.id.tv_user_message_birthday);
        name = findViewById(R.id.tv_user_message_name);
        pic = findViewById(R.id.tv_user_message_user_pic);
        intro = findViewById(R.id.tv_user_message_intro);
        rootLayout = findViewById(R.id.root_layout);
        headerModeStyleThree.init("", new HeaderModeStyleThree.HeaderModeStyleThreeListener() {
            @Override
            public void onOption(int index) {
                if (index == -1) {
                    finish();
                }
            }
        });
        headerModeStyleThree.hidenOptionMore();
        // Built once and reused; the negative button is the only way for the user to close it,
        // because setCancelable(false) disables Back.
        tipDlg = new ProgressDialog(this);
        tipDlg.setMessage("正在执行任务，请稍候...");
        tipDlg.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                tipDlg.dismiss();
            }
        });
        tipDlg.setCancelable(false);

        // The gender sheet's content is inflated once here and kept in fields, so each click only
        // updates the highlight state and shows the sheet again.
        changeGenterDialog = new BottomSheetDialog(this);
        View genterLayout = LayoutInflater.from(this).inflate(R.layout.dialog_select_genter, null);
        genterMale = genterLayout.findViewById(R.id.relativeLayout5);
        genterWoman = genterLayout.findViewById(R.id.relativeLayout6);
        genterCancel = genterLayout.findViewById(R.id.dialog_select_genter_cancel);
        genterMaleTv = genterLayout.findViewById(R.id.dialog_select_genter_male_tv);
        genterWomanTv = genterLayout.findViewById(R.id.dialog_select_genter_woman_tv);
        genterMaleTag = genterLayout.findViewById(R.id.dialog_select_genter_male_tag);
        genterWomanTag = genterLayout.findViewById(R.id.dialog_select_genter_woman_tag);

        changeGenterDialog.setContentView(genterLayout);
        // Selecting male highlights that row immediately, but a change is only proposed when it
        // differs from the stored gender. Picking the current value just updates the highlight.
        ClickUtil.bindSingleClick(genterMale, 200, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                genterMaleTv.setTextColor(0xffd81e06);
                genterMaleTag.setVisibility(View.VISIBLE);
                genterWomanTv.setTextColor(0xff888888);
                genterWomanTag.setVisibility(View.GONE);
                // changeGender receives the old value too, because the request is only sent later
                // when no gender was stored before.
                if (!"男".equals(userInfo.getGender()))
                    changeGender("男", userInfo.getGender());
            }
        });

        // Mirror of the male handler for the female option, with the same rule: no request when
        // the choice equals the stored gender.
        ClickUtil.bindSingleClick(genterWoman, 200, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                genterWomanTv.setTextColor(0xffd81e06);
                genterWomanTag.setVisibility(View.VISIBLE);
                genterMaleTv.setTextColor(0xff888888);
                genterMaleTag.setVisibility(View.GONE);
                if (!"女".equals(userInfo.getGender()))
                    changeGender("女", userInfo.getGender());
            }
        });

        ClickUtil.bindSingleClick(genterCancel, 200, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeGenterDialog.dismiss();
            }
        });

        // After setContentView the layout's parent is the sheet's container; making it transparent
        // lets the layout's own background show. A null parent or a failed cast is caught and only
        // logged, so the sheet still works.
        try {
            ((ViewGroup) genterLayout.getParent()).setBackgroundResource(android.R.color.transparent);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Every later read of profile data on this screen goes through this reference.
        userInfo = AccountData.getInstance().getmUserInfo();

        // Must come after userInfo is assigned, since the picker's starting date comes from the
        // stored birthday.
        initTimePick();

        // An empty gender leaves the layout's default text in place; a set gender is shown in the
        // muted grey used for filled-in values.
        if (StringTools.isNotEmpty(userInfo.getGender())) {
            genter.setText(userInfo.getGender());
            genter.setTextColor(0xff888888);
        }

        // The phone counts as bound only if some task has type 2 and count 2; the loop stops at
        // the first match. A stored telNo alone is not enough.
        List<UserTask> taskList = userInfo.getTaskList();
        for (UserTask userTask : taskList) {
           if(userTask.getTaskType()==2&&userTask.getTaskNum()==2){
               hasBandPhone=true;
               break;
           }
        }
        // Both conditions are needed: a bound-task flag without a stored number leaves the row in
        // its default state.
        if (hasBandPhone && StringTools.isNotEmpty(userInfo.getTelNo())) {
            phone.setText(userInfo.getTelNo() + "");
            changePhone.setEnabled(false);
            changePhone.setText("已绑定");
        }

        // Birthday is stored as epoch milliseconds. Any value above 0 is formatted as yyyy-MM-dd
        // in the device's default time zone, and 0 or less shows the "not set" text.
        if (userInfo.getBirthday() > 0) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            String time = format.format(new Date(userInfo.getBirthday()));
            birthday.setText(time);
            birthday.setTextColor(0xff888888);
        } else birthday.setText("未设置");

        // A non-empty WeChat value disables the bind button, so the auth flow below can only be
        // started while unbound.
        if (StringTools.isNotEmpty(userInfo.getWebChat())) {
            wx.setText(userInfo.getWebChat());
            changeWX.setEnabled(false);
            changeWX.setText("已绑定");
        }

        // The avatar is only fetched when a URL is stored; otherwise the layout's default image
        // stays.
        if (StringTools.isNotEmpty(userInfo.getHeadPic())) {
            setHeadPic();
        }
        name.setText(DiscussHelper.getDisplayUser(userInfo.getPetName()));

        // Changing the avatar asks for confirmation first; only the OK button starts image
        // selection, and dismissing the dialog does nothing.
        ClickUtil.bindSingleClick(changePic, 300, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DensityUtil.alertDialog(UserMessageMainActivity.this).setTitle("是否更改头像?")
                        .setMessage("温馨提示: 使用色情﹑政治隐喻等违规图片做头像将被永久封号")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                updateHeaderImg();
                            }
                        }).show();
            }
        });
        ClickUtil.bindSingleClick(changeName, 300, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateName();
            }
        });
        ClickUtil.bindSingleClick(changeIntro, 200, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateIntro();
            }
        });
        // Before opening the sheet, the highlight is reset to match the stored gender. An unset or
        // unrecognised value leaves both options grey, so the sheet never shows a stale choice
        // from an earlier cancelled pick.
        ClickUtil.bindSingleClick(changeGender, 300, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ("男".equals(userInfo.getGender())) {
                    genterMaleTv.setTextColor(0xffd81e06);
                    genterMaleTag.setVisibility(View.VISIBLE);
                    genterWomanTv.setTextColor(0xff888888);
                    genterWomanTag.setVisibility(View.GONE);
                } else if ("女".equals(userInfo.getGender())) {
                    genterWomanTv.setTextColor(0xffd81e06);
                    genterWomanTag.setVisibility(View.VISIBLE);
                    genterMaleTv.setTextColor(0xff888888);
                    genterMaleTag.setVisibility(View.GONE);
                } else {
                    genterMaleTv.setTextColor(0xff888888);
                    genterMaleTag.setVisibility(View.GONE);
                    genterWomanTv.setTextColor(0xff888888);
                    genterWomanTag.setVisibility(View.GONE);
                }
                changeGenterDialog.show();
            }
        });
        // The picker is anchored to the birthday text view; saving happens in the picker's select
        // callback built by initTimePick.
        ClickUtil.bindSingleClick(changeBirthday, 300, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pvTime.show(birthday);
            }
        });
        // Two paths. If the phone is already bound, or there is no stored number, the change
        // screen opens with the old number. Otherwise the user is asked whether to bind the number
        // they are logged in with. Either way the change screen's result returns to
        // onActivityResult through changePhoneCode.
        ClickUtil.bindSingleClick(changePhone, 300, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hasBandPhone || !StringTools.isNotEmpty(userInfo.getTelNo())) {
                    ARouter.getInstance().build("/discuss/UserChangePhoneNumMainActivity")
                            .withString("oldPhone", userInfo.getTelNo())
                            .navigation(UserMessageMainActivity.this, changePhoneCode);

                } else {
                    DensityUtil.alertDialog(UserMessageMainActivity.this).setTitle("绑定手机")
                            .setMessage("是否绑定当前登录的手机号？")
                            .setNegativeButton("绑定新号码", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ARouter.getInstance().build("/discuss/UserChangePhoneNumMainActivity")
                                            .withString("oldPhone", userInfo.getTelNo())
                                            .navigation(UserMessageMainActivity.this, changePhoneCode);

                                }
                            })
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Confirming binds the current login number by finishing task
                                    // 1. On error code 0 the row shows the telNo from the
                                    // response, not the one stored locally.
                                    AccountData.finishTask(1, "").subscribe(new Observer<BaseRequest<UserInfo>>() {
                                        @Override
                                        public void onSubscribe(Disposable d) {

                                        }

                                        @Override
                                        public void onNext(BaseRequest<UserInfo> userInfoBaseRequest) {
                                            if (userInfoBaseRequest.getErrorCode() == 0) {
                                                ToastTools.showToastCenter(UserMessageMainActivity.this, "绑定成功");
                                                phone.setText(userInfoBaseRequest.getData().getTelNo());
                                                changePhone.setEnabled(false);
                                                changePhone.setText("已绑定");
                                            } else {
                                                ToastTools.showToastCenter(UserMessageMainActivity.this, "服务器繁忙");
                                            }
                                        }

                                        @Override
                                        public void onError(Throwable e) {
                                            ToastTools.showToastCenter(UserMessageMainActivity.this, "服务器繁忙");
                                        }

                                        @Override
                                        public void onComplete() {

                                        }
                                    });
                                }
                            })
                            .show();
                }
            }
        });
        ClickUtil.bindSingleClick(changeQQ, 300, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        ClickUtil.bindSingleClick(changeWX, 300, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fetches the WeChat login config on the io scheduler and stores it in
                // AccountData. It then reads app id, scope and state back from there to create the
                // API, register it and send the auth request. The progress dialog stays up until
                // onEventMainThread receives the result.
                MRManager.getInstance(UserMessageMainActivity.this).getWXLandingConfig("nocode")
                        .subscribeOn(Schedulers.io())
                        .subscribe(new Observer<BaseRequest<WXLandingConfig>>() {

                            @Override
                            public void onSubscribe(Disposable disposable) {
                            }

                            @Override
                            public void onNext(BaseRequest<WXLandingConfig> userInfo) {
                                WXLandingConfig data = userInfo.getData();
                                AccountData.getInstance().setwXLandingConfig(data);
                                api = WXAPIFactory.createWXAPI(UserMessageMainActivity.this, AccountData.getInstance().getwXLandingConfig().getAppid(), true);
                                api.registerApp(AccountData.getInstance().getwXLandingConfig().getAppid());
                                SendAuth.Req req = new SendAuth.Req();
                                req.scope = AccountData.getInstance().getwXLandingConfig().getScope();
                                req.state = AccountData.getInstance().getwXLandingConfig().getState();
                                api.sendReq(req);
                                tipDlg.show();
                            }

                            @Override
                            public void onError(Throwable throwable) {
                                // A failed config fetch is only logged: no auth request is sent
                                // and no dialog is shown.
                                LogTools.showLog("account", "获取微信登陆配置失败。。。");
                            }

                            @Override
                            public void onComplete() {
                            }
                        });
            }
        });

        ClickUtil.bindSingleClick(changeWB, 300, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // In night mode the root background is replaced with the item colour; in day mode the
        // layout's own background is kept.
        if (DiscussHelper.night) {
            rootLayout.setBackgroundColor(DiscussHelper.getItemBackColor());
        }

        initData();
    }

    /**
     * Finishes task 4 only when both a gender and a positive birthday are present in userInfo. It
     * is called after each successful gender or birthday edit, so whichever edit completes the
     * pair triggers it. The response and any error are ignored.
     */
    private void checkTask() {
        if (StringTools.isNotEmpty(userInfo.getGender()) && userInfo.getBirthday() > 0) {
            AccountData.finishTask(4, "").subscribe(new Observer<BaseRequest<UserInfo>>() {
                @Override
                public void onSubscribe(Disposable d) {

                }

                @Override
                public void onNext(BaseRequest<UserInfo> userInfoBaseRequest) {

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
     * Bound to the main looper so the decode and setImageBitmap run on the UI thread, whatever
     * thread posted the bytes. Messages with any other what value are ignored.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == SUCCESS) {
                byte[] result = (byte[]) msg.obj;
                // If the bytes are not a decodable image, decodeByteArray returns null and the
                // avatar view is cleared.
                Bitmap bitmap = BitmapFactory.decodeByteArray(result, 0, result.length);
                pic.setImageBitmap(bitmap);
            }
        }
    };

    /**
     * Builds the birthday picker, which shows year, month and day only. It starts at the stored
     * birthday, or today when none is set, and is limited to a range from a fixed lower bound up
     * to the current day.
     */
    private void initTimePick() {
        Calendar time = Calendar.getInstance();
        long birthday = userInfo.getBirthday();
        if (birthday > 0)
            time.setTimeInMillis(birthday);
        Calendar minDate = Calendar.getInstance();
        minDate.set(1950, 0, 23);
        Calendar maxDate = Calendar.getInstance();
        // The subtraction turns a one-based month into Calendar's zero-based month index. For
        // example, month 3 becomes index 2, which is the third month.
        maxDate.set(DateTools.getNowYear(), DateTools.getNowMonth()-1, DateTools.getDay());
        pvTime = new TimePickerView.Builder(this, new TimePickerView.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {
                // Sends the picked date as a yyyy-MM-dd string. On success the view is refreshed
                // from the birthday millis in the response, not from the picked date, so it
                // reflects what the server stored.
                AccountData.editUserInfo(4, new SimpleDateFormat("yyyy-MM-dd").format(date))
                        .subscribe(new Observer<BaseRequest<UserInfo>>() {
                            @Override
                            public void onSubscribe(Disposable d) {

                            }

                            @Override
                            public void onNext(BaseRequest<UserInfo> userInfoBaseRequest) {
                                if (userInfoBaseRequest.getErrorCode() == 0) {
                                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                                    String time = format.format(new Date(userInfoBaseRequest.getData().getBirthday()));
                                    // The local variable named birthday (the stored millis) hides
                                    // the field here, hence the explicit
                                    // UserMessageMainActivity.this to reach the TextView.
                                    UserMessageMainActivity.this.birthday.setText(time);
                                    UserMessageMainActivity.this.birthday.setTextColor(0xff888888);
                                    ToastTools.showToastCenter(UserMessageMainActivity.this, "修改成功");
                                    checkTask();
                                } else
                                    ToastTools.showToastCenter(UserMessageMainActivity.this, "修改失败");
                            }

                            @Override
                            public void onError(Throwable e) {
                                ToastTools.showToastCenter(UserMessageMainActivity.this, "修改失败");
                            }

                            @Override
                            public void onComplete() {

                            }
                        });


            }
        }).setType(new boolean[]{true, true, true, false, false, false})
                .setLabel("年", "月", "日", "时", "", "")
                .isCenterLabel(true).setDividerColor(0xFF444444)
                .setContentSize(21)
                .setDate(time)
                .setRangDate(minDate, maxDate)
                .setDecorView(null)
                .build();
    }


    private void initData() {

    }

    /**
     * Downloads the avatar from userInfo's URL with a new OkHttp client. onResponse runs on
     * OkHttp's worker thread, so the bytes are passed to the main-looper handler instead of
     * touching the view here. A failed request leaves the current image as it is.
     */
    private void setHeadPic() {
        new OkHttpClient().newCall(new Request.Builder().url(userInfo.getHeadPic()).build())
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {

                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        byte[] bitmap = response.body().bytes();
                        Message message = handler.obtainMessage();
                        message.obj = bitmap;
                        message.what = SUCCESS;
                        handler.sendMessage(message);
                    }
                });
    }

    /**
     * Asks for confirmation before changing gender. Even after OK, the edit is sent only when the
     * old value is empty, so a gender can be set once from this screen and not changed afterwards.
     */
    private void changeGender(final String genter, String old) {
        DensityUtil.alertDialog(this).setTitle("是否更改性别?")
                .setMessage("温馨提示: 性别更改只有一次机会!")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (StringTools.isEmpty(old)) {
                            updateGenter(genter);
                        }
                    }
                }).show();
    }
    /**
     * Sends the gender edit. The bottom sheet is closed in onSubscribe, as soon as the request
     * starts rather than when it ends. On success the row shows the gender from the response and
     * checkTask runs.
     */
    private void updateGenter(final String genterStr) {
        AccountData.editUserInfo(3, genterStr).subscribe(new Observer<BaseRequest<UserInfo>>() {
            @Override
            public void onSubscribe(Disposable d) {
                changeGenterDialog.dismiss();
            }

            @Override
            public void onNext(BaseRequest<UserInfo> userInfoBaseRequest) {
                if (userInfoBaseRequest.getErrorCode() == 0) {
                    genter.setText(userInfoBaseRequest.getData().getGender() + "");
                    genter.setTextColor(0xff888888);
                    ToastTools.showToastCenter(UserMessageMainActivity.this, "修改成功");
                    checkTask();
                } else
                    ToastTools.showToastCenter(UserMessageMainActivity.this, "修改失败");
            }

            @Override
            public void onError(Throwable e) {
                ToastTools.showToastCenter(UserMessageMainActivity.this, "修改失败");
            }

            @Override
            public void onComplete() {

            }
        });
        // Runs right after subscribe returns, so this toast appears whether or not the request
        // later succeeds.
        ToastTools.showToastCenter(this, "更改性别：" + genterStr);
    }


    /**
     * Lets the user pick an image saved under the cache folder with a millisecond timestamp name,
     * so each pick gets a new file. A non-empty result path starts the upload behind the progress
     * dialog.
     */
    private void updateHeaderImg() {
        SelectImageAct.selectImage(this, DiscussHelper.cache_folder + "/" + System.currentTimeMillis() + ".png", new DensityUtil.FileResultOK() {
            @Override
            public boolean isResultOk(String resultPathStr) {
                if (StringTools.isNotEmpty(resultPathStr)) {
                    tipDlg.show();
                    DiscussHelper.uploadHeaderImg(resultPathStr, new DiscussHelper.ResultProgressInterface() {
                        @Override
                        public void done(boolean result, Object resultStr) {
                            // Called when the upload finishes. The progress dialog is dismissed on
                            // both success and failure.
                            LogTools.H("上传结果：" + result);
                            if (result) {
                                // One second after a successful upload, the returned URL is
                                // written into AccountData's UserInfo and setHeadPic reloads the
                                // image. This only shows the new avatar if userInfo is that same
                                // object, which it is when the getter returned it unchanged in
                                // onCreate.
                                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        String url = (String) resultStr;
                                        AccountData.getInstance().getmUserInfo().setHeadPic(url);
                                        setHeadPic();

                                    }
                                }, 1000);
                                ToastTools.showToastCenter(UserMessageMainActivity.this, "修改成功！");
                            } else ToastTools.showToastCenter(UserMessageMainActivity.this, "上传失败。");
                            tipDlg.dismiss();
                        }

                        @Override
                        public void progress(int progress, int max) {
                            // The long multiply avoids int overflow for large sizes. For example,
                            // 37 of 200 gives 3700 / 200 = 18%. Integer division truncates, so the
                            // value only reaches 100% when progress equals max.
                            LogTools.H("上传进度：" + progress * 100L / max + "%");
                        }
                    });
                }
                return false;
            }
        });

    }

    /**
     * Opens the signature editor with the current motto already filled in. Saving sends the text;
     * the dialog closes after the reply whether it succeeded, failed or errored, and on success
     * shows the motto from the response.
     */
    private void updateIntro() {
        EditUserIntroDialog dialog = new EditUserIntroDialog(this);
        dialog.setText(userInfo.getMotto());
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
                    public void onNext(BaseRequest<UserInfo> userInfoBaseRequest) {
                        if (userInfoBaseRequest.getErrorCode() == 0) {
                            intro.setText(userInfoBaseRequest.getData().getMotto());
                            ToastTools.showToastCenter(UserMessageMainActivity.this, "个性签名已修改！");
                        } else
                            ToastTools.showToastCenter(UserMessageMainActivity.this, "修改失败");

                        dialog.dismiss();
                    }

                    @Override
                    public void onError(Throwable e) {
                        ToastTools.showToastCenter(UserMessageMainActivity.this, "修改失败");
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

    /**
     * Opens the nickname editor with the current name filled in. The save goes through
     * AccountData.editPetName's callback rather than an Observer, and on success shows the name
     * returned by the server.
     */
    private void updateName() {
        EditUserNameDialog dialog = new EditUserNameDialog(this);
        dialog.setText(userInfo.getPetName());
        dialog.setDialogListener(new EditUserNameDialog.DialogListener() {
            @Override
            public void onLeftClick() {
                dialog.dismiss();
            }
            @Override
            public void onRightClick(String content) {
                AccountData.getInstance().editPetName(content, new RequestCallBack<UserInfo>() {
                    @Override
                    public void onSuccess(UserInfo result) {
                        name.setText(result.getPetName());
                        ToastTools.showToastCenter(UserMessageMainActivity.this, "昵称已更新");
                    }

                    @Override
                    public void onFailure(String error) {
                        ToastTools.showToastCenter(UserMessageMainActivity.this, "更新失败。");

                    }
                });
            }
        });
        dialog.show();

    }
    /**
     * Receives the result of the WeChat auth started by the WeChat row, delivered on the main
     * thread. Action 1 carries a landing code that is sent to the server to finish binding.
     * Actions 2 and 3 are refusal and cancellation, and only show a message. Every handled action
     * dismisses the progress dialog.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(AccountAction token) {
        switch (token.getAction()) {
            case 1:
                AccountData.editUserInfo(5, token.getAccredit_landing_code()).subscribe(new Observer<BaseRequest<UserInfo>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(BaseRequest<UserInfo> userInfoBaseRequest) {
                        tipDlg.dismiss();
                        // Binding counts as done only when error code is 0 and data is present;
                        // otherwise the failure toast is shown and the button stays enabled for
                        // another try.
                        if (userInfoBaseRequest.getErrorCode() == 0 && userInfoBaseRequest.getData() != null) {
                            wx.setText(userInfoBaseRequest.getData().getWebChat());
                            changeWX.setEnabled(false);
                            changeWX.setText("已绑定");
                        } else {
                            ToastTools.showToastCenter(UserMessageMainActivity.this, "操作失败");
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A network error only closes the progress dialog, without a message, and
                        // leaves the row unbound.
                        tipDlg.dismiss();
                    }

                    @Override
                    public void onComplete() {

                    }
                });
                break;
            case 2:
                ToastTools.showToast(UserMessageMainActivity.this, "微信用户不同意授权!");
                tipDlg.dismiss();
                break;
            case 3:
                ToastTools.showToast(UserMessageMainActivity.this, "微信用户取消了授权!");
                tipDlg.dismiss();
                break;
        }

    }
}
