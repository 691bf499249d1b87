/*
 * Stand-in for the old WeChat open SDK (com.tencent.mm.sdk), which no registry serves.
 * Sign-in and billing service, plain stand-in: WeChat is not installed, so no request reaches it,
 * nothing is paid and no callback signs anyone in.
 */
package com.tencent.mm.sdk.modelpay;

import com.tencent.mm.sdk.modelbase.BaseReq;

/** A WeChat Pay request, with the fields of a prepaid order signed by the merchant's server. */
public class PayReq extends BaseReq {

    public String appId;
    public String partnerId;
    public String prepayId;
    public String nonceStr;
    public String timeStamp;
    public String packageValue;
    public String sign;
    public String extData;
}
