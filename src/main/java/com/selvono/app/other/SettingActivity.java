/*
 * Settings screen that shows the saved login name, the app version and an update marker, and sends
 * each row tap to another screen, a web page or a network request. initView wires every click to
 * onClick, reads saved login values from PreferenceUtils to hide rows for a visitor login and to
 * show a linked account, and registers a receiver that shows the update marker. checkUpdate, the
 * account-cancel request and the scan-login confirmation each build an OkRequest and handle the
 * JSON reply in callbacks that act on this activity. checkUpdate also broadcasts the update
 * action, and this screen's own receiver turns that broadcast into a visible marker.
 */
package com.selvono.app.other;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvono.AppContext;
import com.selvono.RequestConfig;
import com.selvono.access.AccessInstance;
import com.selvono.data.DataCache;
import com.selvono.data.PreferenceUtils;
import com.selvono.net.FilePathUtils;
import com.selvono.net.NetCallbckListenner;
import com.selvono.net.OkHttpManager;
import com.selvono.net.OkRequest;
import com.selvono.utils.AppManager;
import com.selvono.utils.ImmersiveModeUtil;
import com.selvono.utils.PubConstant;
import com.selvono.utils.ToastUtil;
import com.selvono.utils.Util;
import com.selvono.widget.DialogTips;
import com.selvono.widget.HeaderView;
import com.panda.safe.R;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>Description:设置 </p>
 */
public class SettingActivity extends Activity implements View.OnClickListener {


    private HeaderView title;
    private Context mContext;
    private TextView tvPhone;
    private RelativeLayout associatedAccount;
    private TextView bindAccount;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        ImmersiveModeUtil.restorePreviousSystemUiVisibility(this);
        initView();
    }

    /**
     * Runs from both onCreate and onResume, so the account row, the visitor-only hiding and the
     * phone text follow whatever PreferenceUtils holds each time the screen is shown.
     */
    private void initView() {
        mContext = this;
        title = (HeaderView) findViewById(R.id.set_actionbar);
        findViewById(R.id.check_update_rl).setOnClickListener(this);
        findViewById(R.id.about_soft_rl).setOnClickListener(this);
        findViewById(R.id.change_pwd_rl).setOnClickListener(this);
        findViewById(R.id.qr_code_rl).setOnClickListener(this);
        findViewById(R.id.opinion_one_rl).setOnClickListener(this);
        findViewById(R.id.feedback_rl).setOnClickListener(this);
        findViewById(R.id.base_exit).setOnClickListener(this);
        findViewById(R.id.visitor_login_btn).setOnClickListener(this);
        findViewById(R.id.associated_account).setOnClickListener(this);
        findViewById(R.id.rl_cancellation).setOnClickListener(this);

        //账户协议
        findViewById(R.id.tv_service_agreement).setOnClickListener(this);
        findViewById(R.id.tv_privacy_agreementt).setOnClickListener(this);

        bindAccount = ((TextView) findViewById(R.id.bind_account));
        tvPhone = (TextView) findViewById(R.id.tv_phone);
        associatedAccount = (RelativeLayout) findViewById(R.id.associated_account);
        Log.e("Tag+++", PreferenceUtils.getInstance().getString("open_id", ""));
        // The linked-account row appears only when open_id is neither empty nor the literal text
        // "null", and its label is then the saved nick_name.
        if (!PreferenceUtils.getInstance().getString("open_id", "").isEmpty() && !PreferenceUtils.getInstance().getString("open_id", "").equals("null")) {
            associatedAccount.setVisibility(View.VISIBLE);
            bindAccount.setText(PreferenceUtils.getInstance().getString("nick_name", ""));
        } else {
            associatedAccount.setVisibility(View.GONE);
        }
        title.setTitile("设置");
        title.setOnLeftClickListenner(new HeaderView.OnLeftClickListenner() {

            @Override
            public void onClick() {
                finish();
            }
        });
        // A save_name of "sightseer" marks a visitor login, and for it the about, change-password
        // and cancel-account rows are hidden.
        if (PreferenceUtils.getInstance().getString("save_name", "").equals("sightseer")){//游客登陆
            findViewById(R.id.about_soft_rl).setVisibility(View.GONE);
            findViewById(R.id.change_pwd_rl).setVisibility(View.GONE);
            findViewById(R.id.rl_cancellation).setVisibility(View.GONE);
        }
        // Shows the saved login name after settingphone has masked it.
        tvPhone.setText(settingphone(PreferenceUtils.getInstance().getString("save_name", "")));
        //版本号 区分试用版本
        String version = "v " + Util.getSoftVersion();
        // Test builds get a "_test" suffix after the version text.
        if(PubConstant.BUILD_VERSION_TYPE.equals("test")){
            version = version + "_test";
        }
        ((TextView)findViewById(R.id.soft_version)).setText((version));

        //检查更新
        if( ! Util.isNull((String) DataCache.getInstance().get("update_url"))){
            // The marker shows when Util.isNull reports the cached update_url as present;
            // checkUpdate stores that value after a reply that carries a new url.
            findViewById(R.id.new_iv).setVisibility(View.VISIBLE);
        }
        initReceiver();
    }

    private void initReceiver(){
        IntentFilter filter = new IntentFilter();
        filter.addAction(PubConstant.SHOW_UPDATA_SOFT);
        registerReceiver(receiver, filter);
    }

    /**
     * Reacts only to PubConstant.SHOW_UPDATA_SOFT, which checkUpdate sends itself, and shows the
     * new-version marker. It stays registered until onDestroy.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(PubConstant.SHOW_UPDATA_SOFT.equals(action)){
                findViewById(R.id.new_iv).setVisibility(View.VISIBLE);
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver touches this activity's views through findViewById, so it is removed when
        // the activity is destroyed.
        unregisterReceiver(receiver);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.qr_code_rl) {
            // goScan is called with false and returns the scanned code through success, which asks
            // the user to confirm before QR_Code_crm_Login sends it.
            AccessInstance.getInstance(mContext).goScan(new AccessInstance.AccessCallBack() {
                @Override
                public void success(final String qrcodeNum) {
                    showDialog(qrcodeNum);
                }

                @Override
                public void error(String error) {
                    ToastUtil.showToast(mContext, mContext.getResources().getString(R.string.scan_login_failed));
                }
            }, false);
        } else if (v.getId() == R.id.check_update_rl) {//检测更新
            checkUpdate();
        } else if (v.getId() == R.id.about_soft_rl) {
            startActivity(new Intent(mContext, BindActivity.class));
        } else if (v.getId() == R.id.change_pwd_rl) {//修改密码
            startActivity(new Intent(mContext, ChangePwdActivity.class));
        } else if (v.getId() == R.id.opinion_one_rl) {
            forgetPwd();
        } else if (v.getId() == R.id.feedback_rl) {//意见反馈
            startActivity(new Intent(mContext, OpinionFeedbackActivity.class));
        } else if (v.getId() == R.id.visitor_login_btn) {
            // The visitor demo page must already be unzipped under ExperienceObj in the default
            // unzip folder; if that index.html is missing, only a toast is shown.
            String zipFileName = "ExperienceObj";
            String path = FilePathUtils.getInstance().getDefaultUnzipFile() + "/"+ zipFileName + "/index.html";
            File htmlFile = new File(path);
            if( ! htmlFile.exists()){
                ToastUtil.showToast(mContext, mContext.getResources().getString(R.string.html_address_is_null2));
            }else{
                Intent intent_rili = new Intent(mContext,WebViewActivity.class);
                intent_rili.putExtra("htmlPath","file://" + path);
                startActivity(intent_rili);
            }
        } else if (v.getId() == R.id.base_exit) {//退出登录
            // isOutLogin is cleared before Util.showLogOutDialog shows its dialog.
            PreferenceUtils.getInstance().putBoolen("isOutLogin",false);
            Util.showLogOutDialog(mContext);
        } else if (v.getId() == R.id.associated_account) {//关联账号
            startActivity(new Intent(this, AssociatedAccountActivity.class));
        } else if (v.getId() == R.id.rl_cancellation) {//注销
            // Cancelling the account needs a confirm tap; only the OK listener calls
            // cancellationAccount, and null is passed as the cancel listener.
            final DialogTips dialogTips = new DialogTips(this);
            dialogTips.setTitle(getString(R.string.exit_prompt_title));
            dialogTips.setMessage("确定注销账号吗？");
            dialogTips.setOkListenner(new DialogTips.onDialogOkListenner() {

                @Override
                public void onClick() {
                    cancellationAccount();
                }
            });
            dialogTips.setCancelListenner(null);
            dialogTips.show();
        }else if (v.getId() == R.id.tv_service_agreement) {//服务协议
            // Both agreement links open a route of the bundled asset page, not the unzipped
            // package.
            startWebActivity("serviceFile");
        } else if (v.getId() == R.id.tv_privacy_agreementt) {//隐私协议
            startWebActivity("privacyFile");
        }
    }
    private void startWebActivity(String url){

        String url1 = "file:///android_asset/package/home/index.html#/"+url;
        Log.e("Tag",url1);
        Intent intent = new Intent(this,
                WebViewActivity.class);
        intent.putExtra("htmlPath",
                url1);
        intent.putExtra("showBack", "0");
        mContext.startActivity(intent);
    }

    /**
     * Sends a GET request with the session cookie. On a response not reporting failure, it clears
     * the saved login and returns to the login screen.
     */
    private void cancellationAccount() {
        final Map<String, String> hardData = new HashMap<String, String>();
        String session = OkHttpManager.getXWebLonginSession();
        // The login session from OkHttpManager is sent as the Cookie header.
        hardData.put("Cookie", session);
        String url = AppContext.getInstance().getXwebHost() + "/api/v1/dms/login/userCancel";
        OkRequest request = OkHttpManager.request(this, OkHttpManager.REQUEST_TYPE.get);
        request.setUrl(url);
        request.setHeaders(hardData);
        request.execute(new NetCallbckListenner() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // A response whose status is false is shown and keeps the saved credentials.
                    if (response != null && response.has("status") && !response.optBoolean("status")) {
                        ToastUtil.showToast(mContext, response.optString("message"));
                        return;
                    }
                    // Any other reply, including a null one or one without status, counts as
                    // success: the saved login flags and credentials are removed before the app
                    // returns to the login screen.
                    PreferenceUtils.getInstance().putBoolen("isOutLogin",false);
                    PreferenceUtils.getInstance().remove("is_save_account");
                    PreferenceUtils.getInstance().remove("save_pwd");
                    PreferenceUtils.getInstance().remove("save_name");
                    AppManager.getAppManager().AppToLoginActivity(mContext);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String error) {
                try {
                    // The error text is parsed as JSON and its message is shown. If it is not
                    // JSON, the catch shows the raw text instead, and an empty error shows
                    // nothing.
                    if (!TextUtils.isEmpty(error)) {
                        JSONObject jsonObject = new JSONObject(error);
                        String message = jsonObject.optString("message");
                        ToastUtil.showToast(mContext, message);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtil.showToast(mContext, error);
                }
            }
        });
    }

    /**
     * Opens the personalData route of the unzipped package's home page in WebViewActivity.
     */
    private void forgetPwd() {
        Intent intent = new Intent(this,WebViewActivity.class);
        String path = "file://"+ FilePathUtils.getInstance().getDefaultUnzipFile() + "/package/home/index.html#/personalData";
        intent.putExtra("htmlPath",path);
        startActivity(intent);
    }

    /**
     * Called from the scan callback. The scanned code is sent only if the user presses OK, and
     * cancel just closes the dialog.
     */
    public void showDialog(final String qrcodeNum) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(mContext.getString(R.string.exit_prompt_title));
        builder.setMessage(mContext.getString(R.string.scan_success_login));
        builder.setPositiveButton(mContext.getString(android.R.string.ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                QR_Code_crm_Login(qrcodeNum);
            }
        });

        builder.setNegativeButton(mContext.getString(android.R.string.cancel), null);
        builder.create().show();
    }

    /**
     * 扫码登录确认请求
     *
     * @param qrcodeNum
     */
    private void QR_Code_crm_Login(String qrcodeNum) {
        // Builds a JSON string body with the scanned code, the saved login name and the app key. A
        // JSONException keeps the fields put so far, and the request still goes out.
        JSONObject Object = new JSONObject();
        try {
            Object.put("qrcodeNum", qrcodeNum);
            String loginname = PreferenceUtils.getInstance().getString("save_name", "");
            Object.put("loginName", loginname);
            Object.put("appKey", "YOUR_APP_KEY");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = AppContext.getInstance().getAppHost() + "/qrcode/v1/scan";
        OkRequest request = OkHttpManager.request(this, OkHttpManager.REQUEST_TYPE.postString);
        request.setUrl(url);
        request.setContent(Object.toString());
        request.execute(new NetCallbckListenner() {
            @Override
            public void onResponse(JSONObject response) {
                // Only a reply whose status is false shows the failure toast; a true status, a
                // missing status or a null reply shows nothing.
                if (response != null && response.has("status")) {
                    boolean bool = response.optBoolean("status");
                    if (!bool)
                        ToastUtil.showToast(mContext, mContext.getResources().getString(R.string.scan_login_failed));
                }
            }

            @Override
            public void onError(String error) {
                ToastUtil.showToast(mContext, mContext.getResources().getString(R.string.scan_login_failed));
            }
        });
    }

    /**
     * 检测更新请求
     */
    private void checkUpdate() {
        final Map<String, String> postData = new HashMap<String, String>();
        // Each RequestConfig.CheckUpdate entry adds its toString() as the form key and getValue()
        // as the value.
        postData.put(RequestConfig.CheckUpdate.key.toString(), RequestConfig.CheckUpdate.key.getValue());
        postData.put(RequestConfig.CheckUpdate.plat.toString(), RequestConfig.CheckUpdate.plat.getValue());
        postData.put(RequestConfig.CheckUpdate.ver.toString(), RequestConfig.CheckUpdate.ver.getValue());
        postData.put(RequestConfig.CheckUpdate.vtype.toString(), RequestConfig.CheckUpdate.vtype.getValue());
        Map<String, String> hardData = new HashMap<>();
        hardData.put("content-Type", "application/json");
        String session = OkHttpManager.getXWebLonginSession();
        hardData.put("Cookie", session);
        String url = RequestConfig.CheckUpdate.url.getValue();
        OkHttpManager.request(mContext, OkHttpManager.REQUEST_TYPE.post).setUrl(url).setHeaders(hardData).setShowLoading(true).setParams(postData).execute(new NetCallbckListenner() {
            @Override
            public void onResponse(JSONObject updateObject) {
                final String ORBITKEY_URL = "url";
                final String ORBITKEY_VER = "vf";
                String newUrl = updateObject.optString(ORBITKEY_URL);
                // When Util.isNull reports the url field as empty, there is no newer version, and
                // a toast says so.
                if (Util.isNull(newUrl)) {
                    ToastUtil.showToast(mContext, R.string.setting_the_new_version);
                } else {
                    // The broadcast goes out before vf is parsed, so the marker appears even if
                    // the parsing below fails.
                    mContext.sendBroadcast(new Intent(PubConstant.SHOW_UPDATA_SOFT));
                    try {
                        // vf must be an integer string. Otherwise the exception is caught, and the
                        // dialog is not shown and neither update_url nor Update_vf is cached.
                        int type = Integer.parseInt(updateObject.optString(ORBITKEY_VER));
                        Util.showUpdateDialog(mContext, newUrl, getString(R.string.soft_update_prompt), getString(R.string.exit_prompt_title), type,false);
                        // Cached so initView shows the marker again the next time this screen is
                        // built.
                        DataCache.getInstance().put("update_url", newUrl);
                        DataCache.getInstance().put("Update_vf", type + "");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onError(String error) {
                ToastUtil.showToast(mContext, "版本更新接口错误信息：" + error);
            }
        });
    }

    /**
     * Masks the middle four digits of each run of three, four and four digits, so 13812345678
     * becomes 138****5678. Text with no such run is returned unchanged, and phone must not be
     * null.
     */
    public static String settingphone(String phone) {
        String phone_s = phone.replaceAll("(\\d{3})\\d{4}(\\d{4})", "$1****$2");
        return phone_s;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilds the screen state each time the activity comes back, so values saved while it
        // was hidden are shown.
        initView();
    }


}
