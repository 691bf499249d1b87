package com.selvono.app.other;

/**
 * 第二个网页界面：打开完整的远程地址（goView 中 showBack 为 "1" 的页面）。
 * 与 WebViewActivity 相同：读取 htmlPath、showBack、sCallback、param，同步会话 Cookie，
 * 向页面注册同一组 JS 接口；作为 1001 请求打开时以 200 返回 callFun 和 param。
 */
public class WebViewOtherActivity extends WebViewActivity {
}
