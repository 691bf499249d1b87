/*
 * Stand-in for the old WeChat open SDK (com.tencent.mm.sdk), which no registry serves.
 * Sign-in and billing service stand-in: WeChat is not installed, so nobody is signed in, and as a
 * billing stand-in it answers every pay request unpaid (an error code, never success).
 */
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

/** Receives WeChat's requests and responses. */
public interface IWXAPIEventHandler {

    void onReq(BaseReq req);

    void onResp(BaseResp resp);
}
