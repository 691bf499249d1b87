/*
 * Stand-in for ShareSDK (cn.sharesdk), which no registry serves. Share and sign-in service, plain
 * stand-in: WeChat is not installed, so a share never succeeds; it ends in onError.
 */
package cn.sharesdk.wechat.utils;

/** A message WeChat hands to the app, with its media object. */
public class WXMediaMessage {

    public IMediaObject mediaObject;

    /** The media a message carries. */
    public interface IMediaObject {
    }
}
