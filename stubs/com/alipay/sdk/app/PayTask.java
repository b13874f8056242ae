// Stand-in for the Alipay SDK's PayTask (payment through the Alipay app), which no registry serves: Alipay cannot be reached on this host.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands an order to the Alipay app. There is no Alipay app here, so nothing is paid: every order ends
 * with status 4000 and the order stays unpaid.
 */
public class PayTask {
    public PayTask(Activity activity) {
    }

    /**
     * Ignores both arguments and starts no payment, unlike the SDK; it always returns the fixed
     * 4000 map.
     */
    public synchronized Map<String, String> payV2(String orderInfo, boolean showLoading) {
        return notInstalled();
    }

    static Map<String, String> notInstalled() {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "4000");
        result.put("memo", "未安装支付宝");
        result.put("result", "");
        return result;
    }
}
