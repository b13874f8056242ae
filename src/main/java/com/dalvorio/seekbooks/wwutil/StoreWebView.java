/*
 * Hosts a store page in a WebView that adds the signed-in user's token to store URLs and
 * intercepts recharge links to run a native payment flow.
 * StoreWebViewClient.shouldOverrideUrlLoading is the entry point. It records currUrl, sends login
 * links to the login screen, and for pay links reads the order number and opens an amount dialog;
 * choseRechargeType then opens a payment-type dialog. Each payment path (account balance,
 * payWithWeixin, payWithAlipay) ends by reloading the return URL built by zfbManager, refreshing
 * the balance and posting STORE_CHARGED_NOTIFY to notifyHandler. The shared fields currUrl,
 * outThreeNo and chargeAmount are set by earlier steps and read by later callbacks, so that order
 * matters.
 */
package com.dalvorio.seekbooks.wwutil;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalvorio.baseapplication.been.account.AccountAction;
import com.dalvorio.baseapplication.been.account.AmountInfo;
import com.dalvorio.baseapplication.http.MRManager;
import com.dalvorio.baseapplication.http.body.BaseRequest;
import com.dalvorio.baseapplication.http.callback.RequestCallBack;
import com.dalvorio.baseapplication.threepay.ZFBManager;
import com.dalvorio.components.WebView2;
import com.dalvorio.seekbooks.AccountPayManager;
import com.dalvorio.wwtools.config.ThirdConfig;
import com.dalvorio.wwtools.tools.L;
import com.dalvorio.wwtools.tools.YWPayUtil;
import com.dalvorio.wwtools.widget.dialog.SelectChargeShuBi;
import com.dalvorio.wwtools.widget.dialog.SelectChargeType;
import com.brirator.aaa.AppConfig;
import com.brirator.aaa.FileUtils2;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.Map;

public class StoreWebView extends WebView2 {

    SelectChargeShuBi chargeAmountDialog;
    SelectChargeType chargeTypeDialog;
    private ZFBManager zfbManager;
    /**
     * Order number taken from the current pay URL's out_trade_no parameter; every payment path
     * sends it, so it must be set before any dialog opens.
     */
    private String outThreeNo;
    /**
     * Id returned by the balance recharge call, kept so the follow-up notify request can send it.
     */
    private String appNo;
    /**
     * Last intercepted URL, with the token added for store URLs; later used as the return URL
     * after payment and as the source of state and redirect_uri after login.
     */
    public String currUrl = null;
    Handler notifyHandler;
    /**
     * Amount chosen in the first dialog; it is sent as arg1 of the charged notification.
     */
    int chargeAmount;
    Activity act;
    /**
     * Message codes: STORE_LOGIN is the request code for the login activity, and
     * STORE_CHARGED_NOTIFY is the what of messages sent to notifyHandler.
     */
    public static final int STORE_LOGIN = 45001, STORE_LOGIN2 = 45002, STORE_CHARGED_NOTIFY = 45003;
    private static boolean loginChecked = false;

    /**
     * Client whose web field is set by init, so its callbacks can reach the owning view's state
     * and private methods.
     */
    public static class StoreWebViewClient extends WebViewClient {
        public StoreWebView web;

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // for debug
            L.log("onPageFinished:" + url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // for debug
            L.log("onPageStarted:" + url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean isRecharge = false;

            // Navigation is handled only while an Activity is attached and not finishing;
            // otherwise the URL is consumed without loading.
            if (web.act == null || web.act.isFinishing()) return true;

            web.currUrl = ThirdConfig.isYueWenUrl(url) ? web.tokenUrl(url) : url;
            // Any URL containing the substring "pay" counts as a recharge link.
            isRecharge = web.currUrl.contains("pay");

            // Login links, and recharge links opened before an account is loaded, start the login
            // activity with STORE_LOGIN as the request code, and the load is cancelled by
            // returning true.
            if (web.currUrl.contains("longin") || (isRecharge && !AccountPayManager.isAccountLoaded())) {
                AccountPayManager.startLoginForResult(web.act, StoreWebView.STORE_LOGIN);
                return true;
            }
            if (isRecharge) {
                //下单
                AccountPayManager.refreshBalance(new RequestCallBack<AmountInfo>() {
                    @Override
                    public void onSuccess(AmountInfo data) {
                        web.fillBalanceTypeValue();
                    }

                    @Override
                    public void onFailure(String err) {

                    }
                });

                web.outThreeNo = web.getOutThreeNo(web.currUrl);
                // Without an order number no payment can be placed, so the link is consumed and no
                // dialog opens.
                if (web.outThreeNo == null) {
                    return true;
                }

                web.chargeAmountDialog = new SelectChargeShuBi(web.act, new SelectChargeShuBi.RechargeListener() {
                    @Override
                    public void recharge(final int count) {
                        web.chargeAmountDialog.dismiss();
                        L.log("consume:SelectChargeAmount:count：" + count);
                        // A count of zero or less just closes the dialog without continuing to the
                        // payment-type step.
                        if (count > 0) {
                            web.choseRechargeType(count);
                        }
                    }
                });
                web.chargeAmountDialog.show();
                return true;
            }
            // Returning false lets the WebView load the URL itself.
            return false;
        }
    }

    /**
     * Any failure, including a missing out_trade_no key whose null value then throws on toString,
     * is logged, shown as a toast and turned into null.
     */
    private String getOutThreeNo(String currUrl) {
        String outThreeNo;
        try {
            outThreeNo = YWPayUtil.fromQueryString(currUrl).get("out_trade_no").toString();
        } catch (Exception ex) {
            L.error(ex);
            L.toast(getContext(), "错误, 未能正确获取订单号, 请与客服联系, 谢谢!");
            outThreeNo = null;
        }
        return outThreeNo;
    }

    public StoreWebView(Context context, StoreWebViewClient client, WebChromeClient wclient, Handler notifyHandler) {
        super(context);
        init(client, wclient, notifyHandler);
    }

    public StoreWebView(Activity act, StoreWebViewClient client, WebChromeClient wclient, Handler notifyHandler) {
        super(act);
        this.act = act;
        init(client, wclient, notifyHandler);
    }

    /**
     * The client's web field must point at this view before it is installed, because
     * shouldOverrideUrlLoading reads it on the first navigation; a null client is replaced by a
     * default StoreWebViewClient.
     */
    private void init(StoreWebViewClient client, WebChromeClient wclient, Handler notifyHandler) {
        this.notifyHandler = notifyHandler;
        initWebView();
        zfbManager = new ZFBManager(act);
        if (client == null) client = new StoreWebViewClient();
        client.web = this;
        setWebViewClient(client);
        if (wclient != null)
            setWebChromeClient(wclient);
    }

    /**
     * Returning true makes postUrl skip a store URL after the token is added; here it always
     * returns false, so loading goes on.
     */
    public boolean verifyLoginState(String url) {
        return false;
    }

    private void initWebView() {
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        getSettings().setDatabaseEnabled(true);
        getSettings().setBuiltInZoomControls(true);
        getSettings().setDisplayZoomControls(false);

        // Mixed-content mode and third-party cookies are only available from API 21, so both are
        // guarded by the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        if (Build.VERSION.SDK_INT >= 21)
            cookieManager.setAcceptThirdPartyCookies(this, true);
    }

    @Override
    public void loadUrl(String url) {
        // Routed through postUrl with no body, so plain loads get the same token handling.
        postUrl(url, null);
    }

    @Override
    public void postUrl(String url, byte[] postData) {
        if (FileUtils2.isNull(url)) return;
        if (ThirdConfig.isYueWenUrl(url)) {
            // The token is added only when one exists and the URL doesn't already contain it.
            if (getToken() != null && !url.contains(getToken())) {
                url = tokenUrl(url);
            }
            if (verifyLoginState(url)) return;
        }
        if (postData != null)
            super.postUrl(url, postData);
        else
            super.loadUrl(url);
    }

    public String getToken() {
        // The user's cuid serves as the token; while no account is loaded this returns null and
        // URLs are left unchanged.
        return AccountPayManager.isAccountLoaded() ? AccountPayManager.getUserInfo2().getCuid() : null;
    }

    private String tokenUrl(String url) {
        String cpToken = getToken();
        // Adds the token once, using "?" or "&" depending on whether a query already exists; for
        // example, "/book" becomes "/book?_cptoken=T" and "/book?id=1" becomes
        // "/book?id=1&_cptoken=T".
        if (cpToken == null || url.contains("_cptoken="))
            return url;
        url += (url.contains("?") ? "&" : "?") + "_cptoken=" + cpToken;
        return url;
    }

    /**
     * Called after login: if the last intercepted URL carried both state and a decoded
     * redirect_uri that is a store URL, that redirect is loaded with the token, state and appflag
     * appended; otherwise the last URL is reloaded.
     */
    public void returnLoginToken() {
        String cpToken = getToken();
        L.log("login token:" + cpToken);
        if (cpToken == null)
            return;

        if (currUrl != null) {
            String state = L.getValueByName(currUrl, "state");
            String url = L.getValueByName(currUrl, "redirect_uri");
            if (url != null)
                url = Uri.decode(url);
            if (state != null && url != null && ThirdConfig.isYueWenUrl(url)) {
                url = url + "&_cptoken=" + cpToken + "&state=" + state + "&appflag=moon";
                L.log("redirect_uri：" + url);
                loadUrl(url);
            } else
                loadUrl(currUrl);
        }
    }

    private void choseRechargeType(final int count) {
        chargeAmount = count;

        L.log("consume:choseRechargeType:count：" + count);
        // Opens the payment-type dialog for count, and each listener method starts one payment
        // route.
        chargeTypeDialog = new SelectChargeType(getContext(), count, new SelectChargeType.RechargeListener() {
            @Override
            public void rechargeBalance(final int count) {
                // The balance is only known after a refresh has completed; while it is null,
                // nothing happens.
                Integer balance = AccountPayManager.balance;
                if (balance != null) {
                    if (count > balance) {
                        L.toast(getContext(), "余额不足，请重新选择支付方式！");
                        return;
                    }
                    balancePay(count);
                }
            }

            @Override
            public void rechargeWX(final int count) {
                chargeTypeDialog.dismiss();
                // The pay callback is assigned before the payment starts, because the result is
                // delivered through AccountPayManager.payCallback and not through the pay call.
                AccountPayManager.payCallback = new RequestCallBack() {
                    @Override
                    public void onSuccess(Object data) {
                        AccountAction action = (AccountAction) data;
                        L.log("AccountAction.ACCREDIT_PAY_OK：4");
                        // Paytype 2 makes returnWxPayToken convert the total from cents to whole
                        // units before building the return URL.
                        returnWxPayToken(action.getOut_trade_no(), action.getTotal(), "SUCCESS", 2);
                        notifyChargeSuccess(1);
                    }

                    @Override
                    public void onFailure(String err) {
                        L.toast(getContext(), "充值失败: " + err);
                    }
                };
                AccountPayManager.payWithWeixin(act, count, outThreeNo);
            }

            @Override
            public void rechargeZFB(final int count) {
                chargeTypeDialog.dismiss();
                AccountPayManager.payCallback = new RequestCallBack() {
                    @Override
                    public void onSuccess(Object data) {
                        // The Alipay result arrives as a key/value map; zfbManager needs currUrl
                        // as its base before doResult builds the full return URL that is then
                        // loaded.
                        Map<String, String> map = (Map<String, String>) data;
                        zfbManager.setReturnUrl(currUrl);
                        zfbManager.doResult(map);
                        AppConfig.log("*支付宝充值完成, reload: " + zfbManager.getFull_returnUrl());
                        loadUrl(zfbManager.getFull_returnUrl());
                        AccountPayManager.refreshBalance(null);
                        notifyChargeSuccess(2);
                    }

                    @Override
                    public void onFailure(String err) {
                        L.toast(getContext(), "充值失败: " + err);
                    }
                };
                AccountPayManager.payWithAlipay(act, count, outThreeNo);
            }
        }, true);
        // Fills the balance label right away from the cached balance; the refresh started in
        // shouldOverrideUrlLoading may update it again later.
        fillBalanceTypeValue();
        chargeTypeDialog.show();
    }

    private void notifyChargeSuccess(int fromWhere) {
        if (notifyHandler != null) {
            // The notification carries the charged amount as arg1 and the route as arg2: 0 for
            // balance, 1 for the WX route, 2 for the ZFB route.
            Message msg = notifyHandler.obtainMessage(STORE_CHARGED_NOTIFY, chargeAmount, fromWhere);
            notifyHandler.sendMessage(msg);
        }
    }

    private void fillBalanceTypeValue() {
        if (chargeTypeDialog != null) {
            Integer balance = AccountPayManager.balance;
            // The balance is held in cents and shown in whole units by integer division, so 2550
            // is shown as 25, and a null balance is shown as 0.
            int amount = balance == null ? 0 : balance;
            chargeTypeDialog.balanceTv.setText(Html.fromHtml("账户余额<br>" + "<small><font color=#888888>(会员费充值余额尚有: ￥" + (amount / 100) + ")</font><small>"));
        }
    }

    private void balancePay(final int amount) {
        // Places the balance recharge, then on error code 0 stores the returned id in appNo and
        // lets zfbManager build the return URL with paytype 3 and the amount in whole units; a
        // nonzero code yields false, which only shows a toast.
        MRManager.getInstance(act).rechargePay(amount, outThreeNo)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(new Function<BaseRequest<Object>, ObservableSource<Boolean>>() {
                    @Override
                    public ObservableSource<Boolean> apply(BaseRequest<Object> params) throws Exception {
                        if (params.getErrorCode() == 0) {
                            appNo = params.getData().toString();
                            return Observable.just(zfbManager.doResult(appNo, amount / 100, "SUCCESS", 3, currUrl));
                        }
                        return Observable.just(false);
                    }
                })
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Boolean>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(Boolean isok) {
                        // Only a successful first step triggers the notify request, which reads
                        // the appNo set in the flatMap above.
                        if (isok) {
                            balancePayNotify(outThreeNo, appNo);
                        } else {
                            L.toast(getContext(), "阅文支付接口错误");
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        L.error(e);
                        L.toast(getContext(), "余额支付失败: " + e.getMessage());
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    private void balancePayNotify(String out_trade_no, String operationId) {
        // Second step of a balance payment, which confirms the order to the server with the id
        // from rechargePay.
        MRManager.getInstance(act).rechargePayNotify(out_trade_no, operationId)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<BaseRequest<Boolean>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(BaseRequest<Boolean> params) {
                        // On true, the page loads the return URL that zfbManager built during
                        // balancePay, and the balance path reports route 0.
                        if (params.getData()) {
                            AppConfig.log("*余额充值完成, reload: " + zfbManager.getFull_returnUrl());
                            loadUrl(zfbManager.getFull_returnUrl());
                            AccountPayManager.refreshBalance(null);
                            notifyChargeSuccess(0);
                        } else {
                            L.toast(getContext(), "余额通知错误: " + params.getErrorMsg());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        L.showLog("rechargePayNotify---->onError", "余额通知Error");
                        L.error(e);
                    }

                    @Override
                    public void onComplete() {
                        L.showLog("rechargePayNotify---->onCompleted", "余额通知Completed");
                    }
                });
    }

    /**
     * For paytype 2 the amount string is in cents and is divided by 100, so "1990" becomes 19; for
     * any other paytype the amount sent is 0.
     */
    private void returnWxPayToken(String out_trade_no, String amount, String res, int paytype) {
        int am = 0;
        if (paytype == 2)
            am = Integer.parseInt(amount) / 100;
        zfbManager.returnPayToken(out_trade_no, String.valueOf(am), res, paytype, currUrl);
        AppConfig.log("*微信充值完成, reload: " + zfbManager.getFull_returnUrl());
        loadUrl(zfbManager.getFull_returnUrl());
        AccountPayManager.refreshBalance(null);
    }

}
