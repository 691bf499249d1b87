/*
 * Stand-in for ShareSDK (cn.sharesdk), which no registry serves. Share and sign-in service, plain
 * stand-in: WeChat is not installed, so a share never succeeds; it ends in onError.
 */
package cn.sharesdk.wechat.utils;

import android.app.Activity;
import android.os.Bundle;

/**
 * The screen WeChat starts to hand the app a message. Without WeChat no message arrives, so the
 * two hooks are never called and the screen closes at once (it has no view of its own).
 */
public class WechatHandlerActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }

    /** A message WeChat asks the app to take. */
    public void onGetMessageFromWXReq(WXMediaMessage msg) {
    }

    /** A message WeChat asks the app to show. */
    public void onShowMessageFromWXReq(WXMediaMessage msg) {
    }
}
