/*
 * Starts speech recognition through AccessInstance for page script and returns the recognised
 * text, or an error message, to one named JavaScript callback. cloundVol passes the requested type
 * on. Both outcomes go to sCallback through callBackHtml, which escapes the text and posts the
 * script call to mHandler.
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
 * 识别系统-语音识别
 */
public class Cloundvolfunc {
    private Handler mHandler = null;
    private WebView mWebView = null;
    private Context mContext;

    public Cloundvolfunc(Context context, Handler mHandler, WebView mWebView){
        this.mWebView = mWebView;
        this.mHandler = mHandler;
        this.mContext = context;
    }

    /**
     * 系统识别
     * @param data
     */
    @JavascriptInterface
    public void cloundVol(String data){
        try {
            JSONObject jsonObj = new JSONObject(data);
            final String sCallback = jsonObj.optString("sCallback");
            // 识别类型
            int type = jsonObj.optInt("type");
            AccessInstance.getInstance(mContext).goVoiceDiscern(new AccessInstance.AccessCallBack() {
                @Override
                public void success(String str) {
                    JSONObject json = new JSONObject();
                    try {
                        json.put("result", str);
                    } catch (JSONException e) {
                    }
                    callBackHtml(sCallback, json.toString());
                }

                @Override
                public void error(String msg) {
                    // The failure text passed in is not forwarded. The page gets status "error"
                    // with the localized discriminate_error message instead.
                    JSONObject json = new JSONObject();
                    try {
                        json.put("status", "error");
                        json.put("msg", mContext.getResources().getString(R.string.discriminate_error));
                    } catch (JSONException e) {
                    }

                    callBackHtml(sCallback, json.toString());
                }
            }, type);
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
                    // Besides the slash, backslash and quote handling used by the other bridge
                    // classes, raw line feeds, carriage returns and U+2028/U+2029 are escaped too.
                    // Any of these left raw inside the single-quoted JavaScript literal would end
                    // the string and break the call.
                    String result = value.replaceAll("\\\\/", "/")
                            .replace("\\", "\\\\").replace("'", "\\'")
                            .replace("\n", "\\n").replace("\r", "\\r")
                            .replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
                    mWebView.loadUrl("javascript:" + callback + "('" + result + "')");
                }
            }
        });
    }
}
