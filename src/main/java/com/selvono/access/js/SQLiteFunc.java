/*
 * Keeps the Context, Handler and WebView given when the page bridge object is built. The
 * constructor takes them in the order context, handler, webview.
 */
package com.selvono.access.js;

import android.content.Context;
import android.os.Handler;
import android.webkit.WebView;

/**
 * 识别系统-页面本地数据库（WebViewActivity 以 "sqLitefunc" 注册到页面）。
 * 页面调用的方法名在代码中无从得知，故此处只有构造方法。
 */
public class SQLiteFunc {
    private Handler mHandler = null;
    private WebView mWebView = null;
    private Context mContext;

    public SQLiteFunc(Context context, Handler mHandler, WebView mWebView){
        this.mWebView = mWebView;
        this.mHandler = mHandler;
        this.mContext = context;
    }
}
