/*
 * Stand-in for the old WeChat open SDK (com.tencent.mm.sdk), which no registry serves.
 * Sign-in and billing service stand-in: WeChat is not installed, so nobody is signed in, and as a
 * billing stand-in it answers every pay request unpaid (an error code, never success).
 */
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

/** The calls the app makes to WeChat. */
public interface IWXAPI {

    /** Registers the app id with WeChat; true when WeChat took it. */
    boolean registerApp(String appId);

    /** Hands an intent from WeChat to the handler; true when it held a WeChat request or response. */
    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);

    /** Sends a request (pay, sign-in, share) to WeChat; true when WeChat took it. */
    boolean sendReq(BaseReq req);
}
