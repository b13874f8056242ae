/*
 * Builds the page address to return to after a payment. It takes the return_url parameter of the
 * current page, or the page itself, and appends the order number, amount, status and pay type. The
 * Alipay path reads its URL from setReturnUrl, while the other path takes one per call and reports
 * whether an address was built. Each call overwrites both stored URLs, so getFull_returnUrl
 * reflects only the latest result.
 */
package com.dalvorio.baseapplication.threepay;

import android.app.Activity;
import android.net.Uri;

import org.json.JSONObject;

import java.util.Map;

/**
 * 书城订单付款后回到书城：书城支付页的 return_url 加上付款结果（订单号、金额、状态、支付方式 1 支付宝 2 微信 3 余额）
 */
public class ZFBManager {
    private String returnUrl;
    private String full_returnUrl;

    public ZFBManager(Activity activity) {
    }

    public void setReturnUrl(String returnUrl) {
        this.returnUrl = returnUrl;
    }

    public String getFull_returnUrl() {
        return full_returnUrl;
    }

    /**
     * 支付宝 SDK 的支付结果：result 为 JSON，订单号与金额在 alipay_trade_app_pay_response 中
     */
    public void doResult(Map<String, String> result) {
        // These defaults are used when the result JSON is missing or malformed; the exception is
        // printed and the address is still built.
        String outTradeNo = null, amount = "0";
        try {
            JSONObject response = new JSONObject(result.get("result")).getJSONObject("alipay_trade_app_pay_response");
            outTradeNo = response.optString("out_trade_no");
            amount = response.optString("total_amount", "0");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Only resultStatus "9000" counts as SUCCESS; pay type 1 marks this path.
        returnPayToken(outTradeNo, amount, "9000".equals(result.get("resultStatus")) ? "SUCCESS" : "FAIL", 1, returnUrl);
    }

    /**
     * @return 能否回到书城（支付页网址有效）
     */
    public boolean doResult(String outTradeNo, int amount, String res, int payType, String currUrl) {
        returnPayToken(outTradeNo, String.valueOf(amount), res, payType, currUrl);
        return full_returnUrl != null;
    }

    public void returnPayToken(String outTradeNo, String amount, String res, int payType, String currUrl) {
        returnUrl = currUrl;
        full_returnUrl = null;
        // A null page leaves full_returnUrl null, which makes the boolean doResult return false.
        if (currUrl == null) return;
        String back = Uri.parse(currUrl).getQueryParameter("return_url");
        if (back == null) back = currUrl;
        // The order number is URL-encoded, but the amount is appended as given; a back address
        // that already holds '?' gets '&' instead.
        full_returnUrl = back + (back.contains("?") ? "&" : "?") + "out_trade_no=" + Uri.encode(outTradeNo)
                + "&total_fee=" + amount + "&trade_status=" + res + "&pay_type=" + payType;
    }
}
