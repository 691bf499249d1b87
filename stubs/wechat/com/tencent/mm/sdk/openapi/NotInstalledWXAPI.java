/*
 * Stand-in for the old WeChat open SDK (com.tencent.mm.sdk), which no registry serves.
 * Sign-in and billing service stand-in: WeChat is not installed, so nobody is signed in, and as a
 * billing stand-in it answers every pay request unpaid (an error code, never success).
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.modelpay.PayResp;

/**
 * The API as it behaves without WeChat on the device: every call is refused, except that a pay
 * request is answered unpaid, as WeChat answers one: by starting the app's wxapi.WXPayEntryActivity
 * with the response, which handleIntent then hands to the screen.
 */
class NotInstalledWXAPI implements IWXAPI {

    private static final String TAG = "WXAPI";

    /** The intent extra holding the response's errCode. */
    private static final String ERR_CODE = "_wxapi_baseresp_errcode";

    /** WeChat's errCode for a failed request (ERR_COMM). */
    private static final int ERR_COMM = -1;

    private final Context mContext;
    private final String mAppId;

    NotInstalledWXAPI(Context context, String appId) {
        mContext = context;
        mAppId = appId;
    }

    @Override
    public boolean registerApp(String appId) {
        Log.w(TAG, "WeChat is not installed; app id " + appId + " not registered");
        return false;
    }

    @Override
    public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
        // Only a pay response (from sendReq below) is ever carried; no request comes.
        if (intent == null || !intent.hasExtra(ERR_CODE)) {
            return false;
        }
        PayResp resp = new PayResp();
        resp.errCode = intent.getIntExtra(ERR_CODE, ERR_COMM);
        handler.onResp(resp);
        return true;
    }

    @Override
    public boolean sendReq(BaseReq req) {
        if (req instanceof PayReq) {
            return answerUnpaid();
        }
        Log.w(TAG, "WeChat is not installed; " + (req == null ? "empty request" : req.getClass().getSimpleName())
                + " for app " + mAppId + " not sent");
        return false;
    }

    private boolean answerUnpaid() {
        try {
            for (ActivityInfo a : mContext.getPackageManager().getPackageInfo(mContext.getPackageName(),
                    PackageManager.GET_ACTIVITIES).activities) {
                if (a.name.endsWith(".wxapi.WXPayEntryActivity")) {
                    mContext.startActivity(new Intent().setClassName(mContext, a.name)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra(ERR_CODE, ERR_COMM));
                    return true;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, e);
        }
        return false;
    }
}
