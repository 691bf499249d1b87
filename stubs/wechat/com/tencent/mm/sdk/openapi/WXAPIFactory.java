/*
 * Stand-in for the old WeChat open SDK (com.tencent.mm.sdk), which no registry serves.
 * Sign-in and billing service, plain stand-in: WeChat is not installed, so no request reaches it,
 * nothing is paid and no callback signs anyone in.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;

/** Makes the WeChat API object for an app id. */
public class WXAPIFactory {

    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(Context context, String appId) {
        return createWXAPI(context, appId, false);
    }

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new NotInstalledWXAPI(appId);
    }
}
