/*
 * Stand-in for ShareSDK (cn.sharesdk), which no registry serves. Share and sign-in service, plain
 * stand-in: WeChat is not installed, so a share never succeeds; it ends in onError.
 */
package cn.sharesdk.wechat.utils;

/** App-extend media: extra text for the app. */
public class WXAppExtendObject implements WXMediaMessage.IMediaObject {

    public String extInfo;
}
