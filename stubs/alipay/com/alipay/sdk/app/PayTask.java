/*
 * Stand-in for the Alipay payment SDK (com.alipay.sdk.app.PayTask), which no registry serves.
 * Billing service, plain stand-in: no payment is ever made. Every order is answered unpaid, with
 * the result map (resultStatus, result, memo) the app's com.alipay.PayResult reads. No setting
 * makes it answer paid.
 */
package com.alipay.sdk.app;

import android.app.Activity;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

/** Pays an order string: always ends unpaid ("4000", payment failed), with an empty result. */
public class PayTask {

    /** Alipay's status for an order that was not paid. */
    private static final String STATUS_UNPAID = "4000";

    public PayTask(Activity activity) {
    }

    /**
     * Answers the order unpaid. The memo tells why: an empty order, or no Alipay on this device.
     */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<String, String>();
        result.put("resultStatus", STATUS_UNPAID);
        result.put("result", "");
        result.put("memo", TextUtils.isEmpty(orderInfo) ? "订单信息为空，未支付" : "支付宝不可用，未支付");
        return result;
    }
}
