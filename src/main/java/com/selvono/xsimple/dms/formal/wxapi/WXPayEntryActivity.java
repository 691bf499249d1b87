/*
 * Receives WeChat's result intent: onCreate hands it to the shared API object, which calls onResp,
 * and onResp rebroadcasts the error code and closes the screen. Constants.api must already exist
 * when this activity starts.
 */
package com.selvono.xsimple.dms.formal.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.wxpay.Constants;

/**
 * 微信支付结果页：WeChat 支付后启动本页，把结果码以广播 COMMAND_PAY_BY_WX（Result_PAY_BY_WX）交给
 * WebViewActivity，由它回调页面的 wxPayFinish。
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Constants.api.handleIntent(getIntent(), this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
    }

    @Override
    public void onResp(BaseResp baseResp) {
        Intent intent = new Intent("COMMAND_PAY_BY_WX");
        intent.putExtra("Result_PAY_BY_WX", baseResp.errCode);
        sendBroadcast(intent);
        // Finishing at once keeps this blank screen off the back stack.
        finish();
    }
}
