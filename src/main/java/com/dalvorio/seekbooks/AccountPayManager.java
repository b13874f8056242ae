/*
 * Static entry point for the logged-in account. init stores the application context and loads the
 * account. Loading and auto-renewal both end in accountLoaded, which recomputes the ad-free flag,
 * refreshes the cached balance and asks the screens to redraw. Alipay and WeChat results go
 * through payResult into the single payCallback slot. Monthly renewal chains three server calls in
 * a fixed order: balance, deduction, then the member-time update. Methods that use the stored
 * context, such as the balance, deduction, file-list and logout methods, need init to have run
 * first.
 */
package com.dalvorio.seekbooks;

import android.app.Activity;
import android.content.Context;

import com.alibaba.android.arouter.launcher.ARouter;
import com.alipay.sdk.app.PayTask;
import com.brirator.aaa.AppConfig;
import com.brirator.aaa.CloudFileCallback;
import com.brirator.aaa.FileUtils2;
import com.brirator.common.ProgressObserver;
import com.dalvorio.WB.UserInfoAct;
import com.dalvorio.baseapplication.been.account.AmountInfo;
import com.dalvorio.baseapplication.been.account.PayConfig;
import com.dalvorio.baseapplication.been.account.UploadUserDateResult;
import com.dalvorio.baseapplication.been.account.UserInfo;
import com.dalvorio.baseapplication.been.account.WXPayConfig;
import com.dalvorio.baseapplication.http.MRManager;
import com.dalvorio.baseapplication.http.body.BaseRequest;
import com.dalvorio.baseapplication.http.callback.RequestCallBack;
import com.dalvorio.baseapplication.login.AccountData;
import com.dalvorio.baseapplication.tools.SPTools;
import com.dalvorio.discuss.DiscussHelper;
import com.dalvorio.wwtools.tools.L;
import com.dalvorio.wwtools.widget.dialog.SelectChargeAmount;
import com.dalvorio.wwtools.widget.dialog.SelectChargeType;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

/**
 * 账户与支付：登录的账户（AccountData）、余额、会员、充值与付款、云端备份。
 * 会员到期时间就是用户的免广告时间 noAdTime，服务器只在收到会员费后延长它。金额都以分为单位。
 */
public class AccountPayManager {
    /**
     * 账户余额，查询到之前为 null
     */
    public static Integer balance;
    /**
     * 网络时间（ActivityMain.checkRemoteTime 取得），自动续费以它判断会员是否到期
     */
    public static Long pendingTime;
    /**
     * 本次充值、付款的结果
     */
    public static RequestCallBack payCallback;
    /**
     * 会员费已扣除，但延长会员时间失败
     */
    public static boolean noAdUpdateFailed;

    /**
     * 会员服务开始（2018-05-01）之前：会员时间早于它的账户从未加入过会员
     */
    private static final long CUTOFF = 1525104000000L;
    /**
     * Fallback monthly fee in cents, used whenever AppConfig.monthFee is zero or negative.
     */
    private static final int DEFAULT_PRICE = 600;
    private static Context context;

    public static void init(Context c) {
        // Prefers the application context, so the static field never keeps an activity alive, and
        // falls back to c when there is none.
        context = c.getApplicationContext() != null ? c.getApplicationContext() : c;
        initAccount(false);
    }

    /**
     * 是否保存过登录
     */
    public static boolean checkAccountConfig() {
        return AccountData.hasAccountConfig();
    }

    /**
     * 加载账户：已加载时只刷新余额和界面，force 时重新从服务器读取
     */
    public static void initAccount(boolean force) {
        // Without force, an account already in memory skips the server and only runs accountLoaded
        // again.
        if (!force && isAccountLoaded()) {
            accountLoaded();
            return;
        }
        // With no saved login there is nothing to load, and no callback or screen refresh happens.
        if (!checkAccountConfig()) return;
        AccountData.getInstance().initUserInfo(new AccountData.AfterInit() {
            @Override
            public void done(boolean isInit) {
                // A failed load does nothing, so the ad-free flag and balance keep their previous
                // values.
                if (isInit) accountLoaded();
            }
        }, false);
    }

    /**
     * 更新免广告状态和余额，请主界面（AutoCollect 转给 ActivityMain）和账户界面刷新账户信息
     */
    private static void accountLoaded() {
        // The ad-free flag is recomputed from the member expiry every time the account is loaded
        // or renewed.
        AppConfig.adFree = isAdFree();
        // With a null callback the query only updates the static balance field.
        refreshBalance(null);
        if (AccountData.resultHandler != null) AccountData.resultHandler.sendEmptyMessage(42);
        // the account screen shows the reloaded name and picture (after a change, the main screen's too)
        if (UserInfoAct.selfPref != null) UserInfoAct.selfPref.handler.sendEmptyMessage(1023);
    }

    public static boolean isAccountLoaded() {
        return AccountData.isLoaded();
    }

    public static AccountData getAccountData() {
        return AccountData.getInstance();
    }

    public static UserInfo getUserInfo2() {
        return AccountData.getInstance().getmUserInfo();
    }

    /**
     * 会员到期时间
     */
    public static long getFarFutureTime() {
        // Reads the user info directly, so call it only when an account is loaded, as
        // isFreeTrialOver does.
        return getUserInfo2().getNoAdTime();
    }

    public static boolean isBeforeCutoff(long time) {
        return time < CUTOFF;
    }

    /**
     * 会员有效：已登录且会员未到期
     */
    public static boolean isFreeTrialOver() {
        // Compares with the device clock, while renewal compares with the network pendingTime.
        return isAccountLoaded() && getFarFutureTime() > System.currentTimeMillis();
    }

    public static boolean isAdFree() {
        // Ad-free here means exactly an active membership; storeChargedUntil from grantAdFreeByPay
        // is not checked.
        return isFreeTrialOver();
    }

    /**
     * 每月会员费，服务器未下发时为 6 元
     */
    public static int getPrice() {
        return AppConfig.monthFee > 0 ? AppConfig.monthFee : DEFAULT_PRICE;
    }

    public static String getPriceText() {
        // Converts cents to yuan and drops trailing zero decimals: 600 gives "6", 650 gives "6.5",
        // 1299 gives "12.99".
        return new DecimalFormat("0.##").format(getPrice() / 100.0);
    }

    /**
     * 头像的本地缓存
     */
    public static String getAvatarPath() {
        return AppConfig.dataPath + "/.avatar.png";
    }

    public static void startLoginForResult(Activity act, int requestCode) {
        // The login screen is opened for a result, which comes back to act's onActivityResult with
        // requestCode.
        ARouter.getInstance().build("/base/LoginActivity").navigation(act, requestCode);
    }

    /**
     * 退出登录（服务器会话由 DiscussHelper.exitLogin 清除）
     */
    public static void logout() {
        AccountData.getInstance().clearUserInfo();
        SPTools.setInformain("lastLoginTime", 0L, context);
        // balance and pendingTime go back to null, as before the first query, so renewal returns
        // early until pendingTime is set again.
        balance = null;
        pendingTime = null;
        noAdUpdateFailed = false;
        AppConfig.adFree = false;
    }

    public static void changePetName(Context ctx, String petName, RequestCallBack callBack) {
        AccountData.getInstance().editPetName(petName, callBack);
    }

    public static void refreshBalance(final RequestCallBack<AmountInfo> callBack) {
        MRManager.getInstance(context).getBalance().subscribe(new Consumer<BaseRequest<AmountInfo>>() {
            @Override
            public void accept(BaseRequest<AmountInfo> request) {
                // Needs both a zero error code and non-null data; the cached balance changes only
                // on success.
                if (request.getErrorCode() == 0 && request.getData() != null) {
                    // The new balance in cents is cached before the callback runs, so a callback
                    // can read the balance field directly.
                    balance = request.getData().getData();
                    if (callBack != null) callBack.onSuccess(request.getData());
                } else if (callBack != null) callBack.onFailure(request.getErrorMsg());
            }
        }, failure(callBack));
    }

    /**
     * 从余额扣款
     */
    public static void consumeAmount(int amount, String reason, final RequestCallBack<AmountInfo> callBack) {
        // Unlike refreshBalance, the success path here calls callBack without a null check, so it
        // must be non-null.
        MRManager.getInstance(context).consumeAmount(amount, reason).subscribe(new Consumer<BaseRequest<AmountInfo>>() {
            @Override
            public void accept(BaseRequest<AmountInfo> request) {
                if (request.getErrorCode() == 0 && request.getData() != null) {
                    // The balance after the deduction, as returned by the server, replaces the
                    // cached value.
                    balance = request.getData().getData();
                    callBack.onSuccess(request.getData());
                } else callBack.onFailure(request.getErrorMsg());
            }
        }, failure(callBack));
    }

    /**
     * Shared error handler: transport errors become AppConfig's error message, and with a null
     * callback they are ignored.
     */
    private static Consumer<Throwable> failure(final RequestCallBack callBack) {
        return new Consumer<Throwable>() {
            @Override
            public void accept(Throwable e) {
                if (callBack != null) callBack.onFailure(AppConfig.getErrorMessage(e));
            }
        };
    }

    /**
     * 自动续费：会员按网络时间已到期、余额够一个月会员费时，扣费并把会员延长一个月
     */
    public static void checkMonthlyRenewal() {
        // Runs only with auto-renew on, a loaded account and a network time; without pendingTime
        // nothing happens.
        if (!AppConfig.autoRenew || !isAccountLoaded() || pendingTime == null) return;
        // Still a member by network time, so nothing is charged. An expiry equal to or earlier
        // than pendingTime goes on to the charge.
        if (getFarFutureTime() > pendingTime) return;
        refreshBalance(new RequestCallBack<AmountInfo>() {
            @Override
            public void onSuccess(AmountInfo info) {
                // Reads the field that refreshBalance has just updated. A balance below one
                // month's fee, such as 500 against 600, ends the renewal without a message.
                if (balance < getPrice()) return;
                consumeAmount(getPrice(), "月会员费支出(自动续费)", new RequestCallBack<AmountInfo>() {
                    @Override
                    public void onSuccess(AmountInfo info) {
                        // The new expiry is one calendar month after the network time, not after
                        // the lapsed expiry. Calendar clamps to the last day of a shorter month.
                        Calendar c = Calendar.getInstance();
                        c.setTimeInMillis(pendingTime);
                        c.add(Calendar.MONTH, 1);
                        getAccountData().updateNoAdTime(c.getTimeInMillis(), new RequestCallBack<UserInfo>() {
                            @Override
                            public void onSuccess(UserInfo userInfo) {
                                accountLoaded();
                            }

                            @Override
                            public void onFailure(String error) {
                                // The fee has already been taken at this point. Only this flag
                                // records that the membership was not extended, and nothing here
                                // retries.
                                noAdUpdateFailed = true;
                            }
                        });
                    }

                    @Override
                    public void onFailure(String error) {
                        AppConfig.log("自动续费失败: " + error);
                    }
                });
            }

            // A failed balance query skips renewal until the next call.
            @Override
            public void onFailure(String error) {
            }
        });
    }

    /**
     * 书城充值成功（StoreWebView 通知）：付费读者在一段时间内不再看到开屏广告，按会员价一个月计，最多 99 天
     */
    public static void grantAdFreeByPay(Activity act, int amount, int fromWhere) {
        // Days are amount × 30 / price with integer division, clamped to 1–99. At price 600,
        // paying 1800 gives 90, paying 100 gives 5, and paying 10 gives 0, raised to 1.
        long days = Math.min(99, Math.max(1, amount * 30L / getPrice()));
        // Adds to time still left from an earlier charge instead of starting from now.
        long from = Math.max(System.currentTimeMillis(), AppConfig.storeChargedUntil);
        // Caps the total at 99 days from now: 80 days left plus 90 more still ends 99 days ahead.
        AppConfig.storeChargedUntil = Math.min(from + FileUtils2.daysToMillis(days), System.currentTimeMillis() + FileUtils2.daysToMillis(99));
        AppConfig.log("store charged " + amount + " by " + fromWhere + ", no splash ad until " + FileUtils2.formatDate(AppConfig.storeChargedUntil));
        FileUtils2.showToast(act, "充值成功, 感谢支持! " + days + "天内免开屏广告");
    }

    /**
     * 给自己的账户充值（会员费余额）：选金额，再选微信或支付宝
     */
    public static void recharge2(final Activity act) {
        new SelectChargeAmount(act, new SelectChargeAmount.RechargeListener() {
            @Override
            public void recharge(int money) {
                // Zero or negative amounts end the flow without opening the payment-type dialog.
                if (money <= 0) return;
                // A one-element array lets the listener reach the dialog it is passed into,
                // because a local can't be used before it is assigned.
                final SelectChargeType[] dialog = new SelectChargeType[1];
                dialog[0] = new SelectChargeType(act, money, new SelectChargeType.RechargeListener() {
                    @Override
                    public void rechargeBalance(int count) {
                    }

                    @Override
                    public void rechargeWX(int count) {
                        // The type dialog closes before the payment app opens; the outcome goes
                        // only to payCallback.
                        dialog[0].dismiss();
                        payWithWeixin(act, count, null);
                    }

                    @Override
                    public void rechargeZFB(int count) {
                        dialog[0].dismiss();
                        payWithAlipay(act, count, null);
                    }
                }, false);
                dialog[0].show();
            }
        }, L.minPay, L.maxPay).show();
    }

    /**
     * 结果交给 payCallback：成功时为支付宝的结果 Map（或微信的 AccountAction），失败时为原因
     */
    private static void payResult(boolean ok, Object result) {
        // Reads payCallback once, and with none set the result is discarded. The callback stays
        // set after reporting, so later payments reach it too.
        RequestCallBack callBack = payCallback;
        if (callBack == null) return;
        if (ok) callBack.onSuccess(result);
        else callBack.onFailure(String.valueOf(result));
    }

    /**
     * 支付宝付款：服务器下单（outThreeNo 为书城订单号，为空时给自己的账户充值），再交给支付宝
     */
    public static void payWithAlipay(final Activity act, int amount, String outThreeNo) {
        // The order check and payV2 run on the io scheduler, because payV2 blocks until the user
        // leaves the payment screen.
        MRManager.getInstance(act).getZFBPayConfig(amount, outThreeNo)
                .observeOn(Schedulers.io())
                .map(new Function<BaseRequest<PayConfig>, Map<String, String>>() {
                    @Override
                    public Map<String, String> apply(BaseRequest<PayConfig> request) throws Exception {
                        // Server failures are thrown so they reach the error consumer with the
                        // server's message.
                        if (request.getErrorCode() != 0 || request.getData() == null) throw new Exception(request.getErrorMsg());
                        return new PayTask(act).payV2(request.getData().getOrderInfo(), true);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Map<String, String>>() {
                    @Override
                    public void accept(Map<String, String> result) {
                        // Only resultStatus "9000" counts as paid; any other status reports the
                        // memo as the failure reason.
                        boolean ok = "9000".equals(result.get("resultStatus"));
                        payResult(ok, ok ? result : "支付未完成: " + result.get("memo"));
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) {
                        payResult(false, AppConfig.getErrorMessage(e));
                    }
                });
    }

    /**
     * 微信付款：要先装有微信；服务器下单后把支付请求交给微信
     */
    public static void payWithWeixin(Activity act, int amount, String outThreeNo) {
        // The API is created without an app id; the id is registered once the server's order
        // config arrives.
        final IWXAPI api = WXAPIFactory.createWXAPI(act, null);
        // Without WeChat installed, the failure is reported at once and no order is requested.
        if (!api.isWXAppInstalled()) {
            payResult(false, "请先安装微信");
            return;
        }
        MRManager.getInstance(act).getWXPayConfig(amount, outThreeNo).subscribe(new Consumer<BaseRequest<WXPayConfig>>() {
            @Override
            public void accept(BaseRequest<WXPayConfig> request) {
                WXPayConfig config = request.getData();
                if (request.getErrorCode() != 0 || config == null) {
                    payResult(false, request.getErrorMsg());
                    return;
                }
                // This method never reports success. After the request is sent, payCallback hears
                // nothing from here, and only failures to build or send it are reported.
                getAccountData().setWxPayConfig(config);
                api.registerApp(config.getAppid());
                PayReq req = new PayReq();
                req.appId = config.getAppid();
                req.partnerId = config.getPartnerid();
                req.prepayId = config.getPrepayid();
                req.packageValue = config.getPackageValue();
                req.nonceStr = config.getNoncestr();
                req.timeStamp = config.getTimestamp();
                req.sign = config.getSign();
                // false means WeChat could not be opened; true only means the request was handed
                // over.
                if (!api.sendReq(req)) payResult(false, "无法打开微信支付");
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable e) {
                payResult(false, AppConfig.getErrorMessage(e));
            }
        });
    }

    /**
     * 上传云端备份：传到云存储，再登记到账户的文件列表
     */
    public static void uploadFile(String path, DiscussHelper.ResultProgressInterface onResult) {
        // Passes straight through, so progress and result callbacks come directly from
        // DiscussHelper.
        DiscussHelper.uploadFile(path, onResult);
    }

    /**
     * 上传头像：成功时 onNext(true)，失败时 onError
     */
    public static void uploadHeaderImage(String path, final ProgressObserver observer) {
        DiscussHelper.uploadHeaderImg(path, new DiscussHelper.ResultProgressInterface() {
            @Override
            public void done(boolean success, Object obj) {
                // A failure value that isn't a Throwable is wrapped in an Exception with its text,
                // so onError always gets a Throwable.
                if (success) observer.onNext(true);
                else observer.onError(obj instanceof Throwable ? (Throwable) obj : new Exception(String.valueOf(obj)));
            }

            @Override
            public void progress(int curr, int total) {
                // Current and total progress values pass through unchanged.
                observer.updateProgress(curr, total);
            }
        });
    }

    /**
     * 云端备份的文件列表（List&lt;UploadUserDateResult&gt;）
     */
    public static void getUserFiles(final CloudFileCallback callback) {
        // onStart fires before the request is sent, even if the request later fails.
        callback.onStart();
        MRManager.getInstance(context).getUserFiles().subscribe(new Consumer<BaseRequest<List<UploadUserDateResult>>>() {
            @Override
            public void accept(BaseRequest<List<UploadUserDateResult>> request) {
                // A non-zero error code becomes onError with the server's message, and then
                // neither onNext nor onComplete fires.
                if (request.getErrorCode() != 0) {
                    callback.onError(new Exception(request.getErrorMsg()));
                    return;
                }
                // The list goes to onNext unchanged, then onComplete ends the sequence.
                callback.onNext(request.getData());
                callback.onComplete();
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable e) {
                callback.onError(e);
            }
        });
    }
}
