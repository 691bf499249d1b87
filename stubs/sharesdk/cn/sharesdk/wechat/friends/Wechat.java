/*
 * Stand-in for ShareSDK (cn.sharesdk), which no registry serves. Share and sign-in service, plain
 * stand-in: WeChat is not installed, so a share never succeeds; it ends in onError.
 */
package cn.sharesdk.wechat.friends;

import android.content.Context;

import cn.sharesdk.framework.Platform;

/** WeChat friends as a share target. */
public class Wechat extends Platform {

    public static final String NAME = "Wechat";

    public Wechat(Context context) {
        super(context);
    }

    @Override
    public String getName() {
        return NAME;
    }

    /** What to share with a WeChat friend. */
    public static class ShareParams extends Platform.ShareParams {
    }
}
