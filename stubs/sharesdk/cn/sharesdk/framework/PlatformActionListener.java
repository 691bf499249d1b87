/*
 * Stand-in for ShareSDK (cn.sharesdk), which no registry serves. Share and sign-in service, plain
 * stand-in: WeChat is not installed, so a share never succeeds; it ends in onError.
 */
package cn.sharesdk.framework;

import java.util.HashMap;

/** Hears how a platform action ended. */
public interface PlatformActionListener {

    void onComplete(Platform platform, int action, HashMap<String, Object> res);

    void onError(Platform platform, int action, Throwable t);

    void onCancel(Platform platform, int action);
}
