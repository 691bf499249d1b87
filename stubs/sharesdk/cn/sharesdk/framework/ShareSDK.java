/*
 * Stand-in for ShareSDK (cn.sharesdk), which no registry serves. Share and sign-in service, plain
 * stand-in: WeChat is not installed, so a share never succeeds; it ends in onError.
 */
package cn.sharesdk.framework;

import android.content.Context;

import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

/** Entry point: start-up and the platforms by name. */
public class ShareSDK {

    private ShareSDK() {
    }

    /** Nothing to set up: no platform here reaches a server. */
    public static void initSDK(Context context) {
    }

    /** The platform with this name, or null for a platform that is not here. */
    public static Platform getPlatform(Context context, String name) {
        if (Wechat.NAME.equals(name)) {
            return new Wechat(context);
        } else if (WechatMoments.NAME.equals(name)) {
            return new WechatMoments(context);
        }
        return null;
    }
}
