/*
 * Stand-in for the old WeChat open SDK (com.tencent.mm.sdk), which no registry serves.
 * Sign-in and billing service stand-in: WeChat is not installed, so nobody is signed in, and as a
 * billing stand-in it answers every pay request unpaid (an error code, never success).
 */
package com.tencent.mm.sdk.modelpay;

import com.tencent.mm.sdk.modelbase.BaseResp;

/** WeChat's answer to a PayReq. */
public class PayResp extends BaseResp {
}
