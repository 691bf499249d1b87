/*
 * Page bridge for voice recording. goRecord reads a callback name from the page's JSON, starts the
 * recording flow through AccessInstance, and returns the outcome by running that function in the
 * WebView. callBackHtml posts to mHandler because bridge calls arrive on a WebView background
 * thread, while loadUrl must run on the main thread.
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
 * 识别系统-录音（WebViewActivity 以 "recordingfunc" 注册到页面）。
 */
public class RecordingFunc {
    private Handler mHandler = null;
    private WebView mWebView = null;
    private Context mContext;

    public RecordingFunc(Context context, WebView mWebView, Handler mHandler){
        this.mWebView = mWebView;
        this.mHandler = mHandler;
        this.mContext = context;
    }

    /**
     * 录音：录音对话框录完后返回录音文件路径
     * @param data
     */
    @JavascriptInterface
    public void goRecord(String data){
        try {
            JSONObject jsonObj = new JSONObject(data);
            // optString yields "" when sCallback is absent. Only JSON that cannot be parsed
            // reaches the toast.
            final String sCallback = jsonObj.optString("sCallback");
            AccessInstance.getInstance(mContext).goRecord(mContext, new AccessInstance.AccessCallBack() {
                @Override
                public void success(String str) {
                    // Success sends {"result": path}. Error sends status "error" together with
                    // msg.
                    JSONObject json = new JSONObject();
                    try {
                        json.put("result", str);
                    } catch (JSONException e) {
                    }
                    callBackHtml(sCallback, json.toString());
                }

                @Override
                public void error(String msg) {
                    JSONObject json = new JSONObject();
                    try {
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
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mWebView != null) {
                    // Turns JSON's \/ back into /, then doubles backslashes and escapes single
                    // quotes so the JSON fits inside a single-quoted script argument. For example,
                    // {"msg":"it's"} becomes {"msg":"it\'s"}.
                    String result = value.replaceAll("\\\\/", "/").replace("\\", "\\\\").replace("'", "\\'");
                    mWebView.loadUrl("javascript:" + callback + "('" + result + "')");
                }
            }
        });
    }
}
