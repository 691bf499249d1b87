/*
 * Stand-in for the old WeChat open SDK (com.tencent.mm.sdk), which no registry serves.
 * Sign-in and billing service, plain stand-in: WeChat is not installed, so no request reaches it,
 * nothing is paid and no callback signs anyone in.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Intent;
import android.util.Log;

import com.tencent.mm.sdk.modelbase.BaseReq;

/** The API as it behaves without WeChat on the device: every call is refused, nothing is delivered. */
class NotInstalledWXAPI implements IWXAPI {

    private static final String TAG = "WXAPI";

    private final String mAppId;

    NotInstalledWXAPI(String appId) {
        mAppId = appId;
    }

    @Override
    public boolean registerApp(String appId) {
        Log.w(TAG, "WeChat is not installed; app id " + appId + " not registered");
        return false;
    }

    @Override
    public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
        // Only WeChat sends requests and responses; without it no intent carries one.
        return false;
    }

    @Override
    public boolean sendReq(BaseReq req) {
        Log.w(TAG, "WeChat is not installed; " + (req == null ? "empty request" : req.getClass().getSimpleName())
                + " for app " + mAppId + " not sent");
        return false;
    }
}
