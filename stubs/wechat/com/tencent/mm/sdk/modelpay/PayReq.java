/*
 * Stand-in for the old WeChat open SDK (com.tencent.mm.sdk), which no registry serves.
 * Sign-in and billing service stand-in: WeChat is not installed, so nobody is signed in, and as a
 * billing stand-in it answers every pay request unpaid (an error code, never success).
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
