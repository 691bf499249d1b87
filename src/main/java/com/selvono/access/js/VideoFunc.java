/*
 * Page bridge for video capture. goVideo reads the callback name and a size limit from JSON,
 * starts recording through AccessInstance, and posts the outcome back to the page as a script call
 * on the handler's thread.
 */
package com.selvono.access.js;

import android.content.Context;
import android.os.Handler;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.selvono.access.AccessInstance;
import com.selvono.utils.ToastUtil;
import com.panda.safe.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 识别系统-视频（WebViewActivity 以 "videofunc" 注册到页面）。
 */
public class VideoFunc {
    private Handler mHandler = null;
    private WebView mWebView = null;
    private Context mContext;

    public VideoFunc(Context context, Handler mHandler, WebView mWebView){
        this.mWebView = mWebView;
        this.mHandler = mHandler;
        this.mContext = context;
    }

    /**
     * 录像：系统相机录像后返回视频文件路径（未录则为空）
     * @param data
     */
    @JavascriptInterface
    public void goVideo(String data){
        try {
            JSONObject jsonObj = new JSONObject(data);
            final String sCallback = jsonObj.optString("sCallback");
            // 录像大小上限（字节）
            long size = jsonObj.optLong("size");
            // optLong gives 0 when size is missing or not numeric.
            AccessInstance.getInstance(mContext).goVideo(size, new AccessInstance.AccessCallBack() {
                @Override
                public void success(String str) {
                    JSONObject json = new JSONObject();
                    try {
                        // str may be empty. It is still sent under result rather than as an error.
                        json.put("result", str);
                    } catch (JSONException e) {
                    }
                    callBackHtml(sCallback, json.toString());
                }

                @Override
                public void error(String msg) {
                    JSONObject json = new JSONObject();
                    try {
                        // Errors reach the page as status "error" plus msg, so page code tells
                        // them apart by the status key.
                        json.put("status", "error");
                        json.put("msg", msg);
                    } catch (JSONException e) {
                    }

                    callBackHtml(sCallback, json.toString());
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
        }
    }

    private void callBackHtml(final String callback, final String value) {
        // Posting moves loadUrl off the WebView background thread that bridge methods are called
        // on.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mWebView != null) {
                    // For example, a path serialized as "\/sdcard\/v.mp4" becomes /sdcard/v.mp4
                    // again. Backslashes and single quotes are escaped so the quoted argument
                    // stays intact.
                    String result = value.replaceAll("\\\\/", "/").replace("\\", "\\\\").replace("'", "\\'");
                    mWebView.loadUrl("javascript:" + callback + "('" + result + "')");
                }
            }
        });
    }
}
