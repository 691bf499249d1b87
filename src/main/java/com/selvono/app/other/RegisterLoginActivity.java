/*
 * Runs the first step of phone registration: the user enters a phone number, requests an SMS code,
 * types the code and ticks the agreement box. Pressing next chains three calls, each started from
 * the previous one's success: virificateCode checks the code, checkRegister checks whether the
 * number is already taken, and startSetPwdActivity opens the password screen and closes this one.
 * Requesting a code starts a 60-second CountDownTimer. The field second both drives the countdown
 * text and gates new requests, which are allowed only while it equals 60, and onDestroy cancels
 * the timer.
 */
package com.selvono.app.other;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.selvono.net.NetCallbckListenner;
import com.selvono.net.OkHttpManager;
import com.selvono.utils.AppManager;
import com.selvono.utils.CommonUtils;
import com.selvono.utils.ToastUtil;
import com.selvono.widget.ActionBar;
import com.panda.safe.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RegisterLoginActivity extends BaseActivity implements View.OnClickListener{
    private EditText editPhone;
    private EditText editCode;
    private TextView tvGetCode;
    private CheckBox cbRegister;
    private TextView tvService;//服务协议
    private TextView tvPrivacy;//隐私政策
    private ActionBar bar;
    /**
     * Countdown length in seconds; the checks for 60 and 59 below assume this value.
     */
    public static final int TIME_SPAN = 60;
    /**
     * Also serves as state: 60 means idle, so a new code may be requested, and any lower value
     * means a countdown is running.
     */
    private int second = 60;
    private String phone;
    private String code;
    private CountDownTimer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_login);
        initView();
    }

    private void initView(){
        initActionBar();
        editPhone = (EditText) findViewById(R.id.edit_phone);
        editCode = (EditText) findViewById(R.id.edit_code);
        tvGetCode = (TextView) findViewById(R.id.tv_get_code);
        cbRegister = (CheckBox) findViewById(R.id.cb_register);
        tvService = (TextView) findViewById(R.id.tv_service);
        tvPrivacy = (TextView) findViewById(R.id.tv_privacy);
        tvService.setOnClickListener(this);
        tvPrivacy.setOnClickListener(this);
        cbRegister.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                cbRegister.setChecked(b ? true : false);
            }
        });
        tvGetCode.setOnClickListener(this);
        findViewById(R.id.btn_next).setOnClickListener(this);
    }

    private void initActionBar() {
        bar = (ActionBar) findViewById(R.id.actionbar);
        bar.setTitle("注册");
        bar.setBottomLineVisibility(View.VISIBLE);
        bar.setActionBarBgColor(Color.parseColor("#FFFFFF"));
        bar.setLeftIcon(getResources(),R.drawable.ic_back);
        bar.setTitleTextColor(Color.parseColor("#000000"));
    }

    @Override
    public void onClick(View view){
        // Returns early when CommonUtils reports a fast repeat tap; this applies to every button
        // handled here.
        if(CommonUtils.isFastDoubleClick()){
            return;
        }
        switch (view.getId()){
            case R.id.tv_get_code:
                if("".equals(editPhone.getText().toString())){
                    ToastUtil.showToast(ct, R.string.please_input_phone);
                }else if(editPhone.getText().toString().length() != 11){
                    ToastUtil.showToast(ct, R.string.please_input_11_bit_phone);
                }else{
                    // While a countdown runs, second is below 60, so taps on the code button do
                    // nothing until setText resets it.
                    if(second == 60){
                        getVerificationCode();
                    }
                }
                break;
            case R.id.btn_next:
                // Unlike the code request, this branch does not re-check the 11-character length.
                if("".equals(editPhone.getText().toString())){
                    ToastUtil.showToast(ct, R.string.please_input_phone);
                }else if("".equals(editCode.getText().toString())){
                    ToastUtil.showToast(ct, R.string.please_input_code);
                }else{
                    // The agreement box must be ticked before the code is checked; otherwise only
                    // a toast is shown.
                    if(cbRegister.isChecked()){
                        virificateCode();
                        hindInput();
                    }else{
                        Toast.makeText(this,"请阅读并勾选相关协议及政策",Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case R.id.tv_service:
                startWebActivity("serviceFile");
                break;
            case R.id.tv_privacy:
                startWebActivity("privacyFile");
                break;
        }
    }
    private void startWebActivity(String url){
        // Points the web view at a route inside the bundled asset page. The argument becomes the
        // part after #/, so serviceFile gives index.html#/serviceFile.
        String htmlPath = "file:///android_asset/package/home/index.html#/"+url;
        Log.e("Tag",htmlPath);
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("htmlPath",htmlPath);
        intent.putExtra("showBack","0");
        AppManager.getAppManager().startActivity(this, intent);
    }

    private void startTimer() {
        // Ticks once a second for TIME_SPAN seconds; onFinish always ends in the reset, however many
        // ticks the timer gave.
        timer = new CountDownTimer(TIME_SPAN * 1000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                setText();
            }

            @Override
            public void onFinish() {
                // Setting 1 makes setText take its reset branch, wherever the count stopped.
                second = 1;
                setText();
            }
        };
        timer.start();
    }

    private void setText() {
        // The reset branch restores 60, which allows new code requests again, and brings back the
        // green get-code look.
        if (second == 1) {
            second = TIME_SPAN;
            tvGetCode.setTextColor(Color.parseColor("#4bb579"));
            tvGetCode.setText(getString(R.string.get_code));
            tvGetCode.setBackgroundResource(R.drawable.get_verificate_code_shape);
        } else {
            second--;
            // Only the first decrement changes the colour and background; later ticks only update
            // the text. For example, 58 shows "58S" followed by the last and resend strings.
            if (second == 59) {
                tvGetCode.setTextColor(Color.parseColor("#b2b2b2"));
                tvGetCode.setBackgroundResource(R.drawable.resend_verificate_code_shape);
            }
            tvGetCode.setText(second + "S"+getString(R.string.last)+ getString(R.string.resend));
        }
    }

    /**
     * 请求获取验证码
     */
    private void getVerificationCode() {
        phone =editPhone.getText().toString();
        String url = "https://www.backend.example/mxm/api/system/user/crm/valid";
        // The number is sent in the query string, encoded with Uri.encode; no body parameters are
        // set.
        url =  url + "?mobile=" + Uri.encode(phone);
        OkHttpManager.request(ct,OkHttpManager.REQUEST_TYPE.post).setUrl(url)
                .setShowLoading(true).execute(new NetCallbckListenner() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                // The countdown starts only after the server accepts the request, so a failed
                // request leaves the button ready for another try.
                startTimer();
            }

            @Override
            public void onError(String errorMessage) {
                ToastUtil.showToast(ct, errorMessage);
            }
        });
    }
    /*
        核对验证码
     */
    private void virificateCode(){
        try{
            Map<String,String> postData = new HashMap<String,String>();
            // The number is read from the field again, not taken from the phone field saved during
            // the code request, so it reflects any edit made since.
            postData.put("mobile", editPhone.getText().toString());
            postData.put("valid", editCode.getText().toString());
            String url = "https://www.backend.example/mxm/api/system/user/crm/check";
            OkHttpManager.request(ct, OkHttpManager.REQUEST_TYPE.post)
                    .setUrl(url)
                    .setParams(postData)
                    .setShowLoading(false)  //进度框
                    .execute(new NetCallbckListenner() {
                        @Override
                        public void onResponse(JSONObject jsonObject) {
                            // A confirmed code moves on to the registration check.
                            checkRegister();
                        }
                        @Override
                        public void onError(String errorMessage) {
                            ToastUtil.showToast(ct, errorMessage);
                        }
                    });

        }catch (Exception e){

        }
    }
    /*
     检查该手机账号是否已经注册
     */
    private void checkRegister(){
        try {
            String url = "https://www.backend.example/xweb/api/v2/pd/customer/checkContactNumber";
            url = url + "?" + "contactNumber=" + Uri.encode(editPhone.getText().toString());
            OkHttpManager.request(ct, OkHttpManager.REQUEST_TYPE.get)
                    .setUrl(url)
                    .setShowLoading(true)
                    .execute(new NetCallbckListenner() {
                        @Override
                        public void onResponse(JSONObject jsonObject) {
                            startSetPwdActivity();
                        }
                        @Override
                        public void onError(String errorMessage) {
                            // Every error from this call, whatever its cause, is shown as the
                            // number already being registered.
                            ToastUtil.showToast(ct, "该手机号码已经注册");
                        }
                    });
        }catch (Exception e){

        }
    }

    private void startSetPwdActivity(){
        // Passes the password-setting title and the entered number to ResetPwdActivity.
        Intent intent = new Intent(this,ResetPwdActivity.class);
        intent.putExtra("title",getString(R.string.set_pwd));
        intent.putExtra("mobile",editPhone.getText().toString());
        startActivity(intent);
        // Finishing removes this screen, so going back from the password screen does not return
        // here.
        this.finish();
    }
    @Override
    protected void onDestroy() {
        // Stops pending ticks so they do not update the views of a destroyed activity.
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }
}
