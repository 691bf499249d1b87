/*
 * Receives WeChat SDK callbacks for this app. onCreate passes the launching intent to the shared
 * Constants.api handler, which dispatches to onReq and onResp; onResp returns for every error code
 * without acting. getAccessToken starts a login chain: it exchanges Constants.tokenCode for an
 * openId, posts that openId as JSON to one login endpoint and, on a true status, posts it as form
 * parameters to a second. A message launched from WeChat opens this app's launch activity, and a
 * shown message with app-extend content displays its extInfo in a toast.
 */
package com.selvono.xsimple.dms.formal.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import cn.sharesdk.wechat.utils.WXAppExtendObject;
import cn.sharesdk.wechat.utils.WXMediaMessage;
import cn.sharesdk.wechat.utils.WechatHandlerActivity;

import com.selvono.RequestConfig;
import com.selvono.net.NetCallbckListenner;
import com.selvono.net.OkHttpManager;
import com.selvono.net.OkRequest;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.wxpay.Constants;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WXEntryActivity extends WechatHandlerActivity implements IWXAPIEventHandler {
    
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
        // Every errCode falls through to the default case, so no response is acted on.
        switch (baseResp.errCode) {
            default:
                return;
        }
    }
    
    private void getAccessToken(){
        // The code is appended as is, without URL encoding.
        String url="https://api.appserver.example/xweb/api/v1/dms/wechat/auth?code="+Constants.tokenCode+"&sourceType=APP";
        Log.e("Tag+++", "wechat auth request");
        OkHttpManager.request(this, OkHttpManager.REQUEST_TYPE.get).setUrl(url).execute(new NetCallbckListenner() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                Log.e("Tag++",jsonObject.toString());
                // Expects a "data" object. optJSONObject returns null when it is absent, and the
                // chain then stops here.
                JSONObject data=jsonObject.optJSONObject("data");
                if (data==null) {
                    return;
                }
                // A missing openId does not stop the chain, because optString supplies a default
                // instead of throwing.
                String openId=data.optString("openId");
                weChatXwebLogin(openId);
            }

            @Override
            public void onError(String errorMessage) {
                Log.e("Tag",errorMessage);
            }
        });
    }
    
    private void weChatXwebLogin(final String openID) {
        // A JSON error is only printed, and the body is still sent.
        JSONObject badyObject=new JSONObject();
        try {
            badyObject.put("openId",openID);
        } catch (JSONException e) {

            e.printStackTrace();
        }
        OkRequest okRequest = OkHttpManager.request(this, OkHttpManager.REQUEST_TYPE.postString);
        okRequest.setUrl(RequestConfig.WeChatXwebLogin.url.getValue());
        okRequest.setContent(badyObject.toString());
        okRequest.execute(new NetCallbckListenner() {

            @Override
            public void onResponse(JSONObject jsonObject) {
                // Only a status that optString renders as "true" continues the chain; a missing
                // status or any other value ends it silently.
                if (jsonObject.optString("status").equals("true")) {
                    weChatMXMLogin(openID);
                }
            }

            @Override
            public void onError(String errorMessage) {

            }
        });
    }
    private void weChatMXMLogin(String openId) {
        Map<String, String> postData = new HashMap<>();
        // Unlike the previous step, the openId goes as a form parameter keyed by the RequestConfig
        // name, and the reply is not used.
        postData.put(RequestConfig.WeChatMxmLogin.openId.toString(), openId);
        OkRequest okRequest = OkHttpManager.request(this, OkHttpManager.REQUEST_TYPE.post);
        okRequest.setUrl(RequestConfig.WeChatMxmLogin.url.getValue());
        okRequest.setParams(postData);
        okRequest.execute(new NetCallbckListenner() {

            @Override
            public void onResponse(JSONObject jsonObject) {
            }

            @Override
            public void onError(String errorMessage) {

            }
        });
    }

    @Override
    public void onGetMessageFromWXReq(WXMediaMessage msg) {
        if (msg != null) {
            // Brings the app's own launch activity forward, then passes this activity's intent to
            // the SDK handler again.
            Intent iLaunchMyself = getPackageManager().getLaunchIntentForPackage(getPackageName());
            startActivity(iLaunchMyself);
            Constants.api.handleIntent(getIntent(), this);
        }
    }

    @Override
    public void onShowMessageFromWXReq(WXMediaMessage msg) {
        // Only WXAppExtendObject content is shown; a null message or any other media type is
        // ignored.
        if (msg != null && msg.mediaObject != null
                && (msg.mediaObject instanceof WXAppExtendObject)) {
            WXAppExtendObject obj = (WXAppExtendObject) msg.mediaObject;
            Toast.makeText(this, obj.extInfo, Toast.LENGTH_SHORT).show();
        }
    }

}
