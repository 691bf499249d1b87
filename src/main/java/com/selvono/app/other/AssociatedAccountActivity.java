/*
 * Shows the nickname stored in preferences and lets the user unbind the linked account. A tap on
 * the button opens a confirm dialog; only OK calls cancelBind, which posts a JSON body holding the
 * stored open_id to the WeChatXwebLogin URL. A status of "true" in the reply removes open_id from
 * preferences, shows a success toast and closes the screen.
 */
package com.selvono.app.other;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.selvono.RequestConfig;
import com.selvono.data.PreferenceUtils;
import com.selvono.net.NetCallbckListenner;
import com.selvono.net.OkHttpManager;
import com.selvono.net.OkRequest;
import com.selvono.utils.ToastUtil;
import com.selvono.utils.Util;
import com.selvono.widget.DialogTips;
import com.selvono.widget.HeaderView;
import com.panda.safe.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 关联账号界面
 */
public class AssociatedAccountActivity extends BaseActivity {
    private HeaderView actionBar;
    private TextView edit_code;
    private Button cancelBind;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_associated);
        edit_code = (TextView) findViewById(R.id.edit_code);
        cancelBind = (Button) findViewById(R.id.bind_phone);
        actionBar = (HeaderView) findViewById(R.id.actionbar);
        actionBar.setTitile("关联账号");
        actionBar.setOnLeftClickListenner(new HeaderView.OnLeftClickListenner() {
            @Override
            public void onClick() {
                finish();
            }
        });
        // Reads the nick_name preference; the empty default leaves the field blank when none is
        // stored.
        edit_code.setText(PreferenceUtils.getInstance().getString("nick_name",""));
        cancelBind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cancel listener is empty, so cancelling makes no request.
                Util.showDialog(AssociatedAccountActivity.this, "温馨提示", "确认要取消绑定吗", 0, new DialogTips.onDialogOkListenner() {
                    @Override
                    public void onClick() {
                        cancelBind();
                    }
                }, new DialogTips.onDialogCancelListenner() {
                    @Override
                    public void onClick() {

                    }
                });
            }
        });
    }
    private void cancelBind(){
        JSONObject badyObject = new JSONObject();
        try {
            // With the empty default, a missing open_id is still sent, as an empty string.
            badyObject.put("openId", PreferenceUtils.getInstance().getString("open_id",""));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        OkRequest request = OkHttpManager.request(this, OkHttpManager.REQUEST_TYPE.postString);
        request
                .setUrl(RequestConfig.WeChatXwebLogin.url.getValue())
                .setContent(badyObject.toString())
                .execute(new NetCallbckListenner() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // optString turns a boolean true into "true" as well, so both forms count
                        // as success; any other or missing status leaves the screen open with no
                        // message.
                        if(response.optString("status").equals("true")){
                            PreferenceUtils.getInstance().remove("open_id");
                            ToastUtil.showToast(AssociatedAccountActivity.this,"取消绑定成功");
                            finish();
                        }
                    }

                    @Override
                    public void onError(String errorMsg) {
                        ToastUtil.showToast(AssociatedAccountActivity.this,"取消绑定失败");
                    }
                });
    }
}
