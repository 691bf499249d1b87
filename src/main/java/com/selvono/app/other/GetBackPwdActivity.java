/*
 * Verifies a phone number by SMS code before a password reset. Tapping the get-code label
 * validates the number and, when no countdown is running, requests a code. Only a successful
 * response starts the 60-second timer, which drives the label through setText and the shared
 * second counter. Tapping next validates the number and code, posts them to the check endpoint,
 * and on success opens ResetPwdActivity with the number and finishes. Rapid repeat taps are
 * dropped before any of this.
 */
package com.selvono.app.other;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.selvono.net.NetCallbckListenner;
import com.selvono.net.OkHttpManager;
import com.selvono.utils.CommonUtils;
import com.selvono.utils.ToastUtil;
import com.selvono.widget.ActionBar;
import com.panda.safe.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class GetBackPwdActivity extends BaseActivity implements View.OnClickListener{
    private EditText editPhone;
    private EditText editCode;
    private ActionBar bar;
    private TextView tvGetCode;
    public static final int TIME_SPAN = 60;
    /**
     * Seconds left on the resend label; the value 60 means no countdown is active, which the
     * get-code branch of onClick checks.
     */
    private int second = 60;
    private CountDownTimer timer;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_back_pwd);
        initView();
    }

    private void initView() {
        initActionBar();
        editPhone = (EditText) findViewById(R.id.edit_phone);
        editCode = (EditText) findViewById(R.id.edit_code);
        tvGetCode = (TextView) findViewById(R.id.tv_get_code);
        tvGetCode.setOnClickListener(this);
        findViewById(R.id.btn_next).setOnClickListener(this);
    }

    private void initActionBar(){
        bar = (ActionBar) findViewById(R.id.actionbar);
        bar.setTitle(getString(R.string.get_back_pwd));
        bar.setBottomLineVisibility(View.VISIBLE);
        bar.setActionBarBgColor(Color.parseColor("#FFFFFF"));
        bar.setLeftIcon(getResources(),R.drawable.ic_back);
        bar.setTitleTextColor(Color.parseColor("#000000"));
    }

    @Override
    public void onClick(View view) {
        if(CommonUtils.isFastDoubleClick()){
            return;
        }
        switch (view.getId()){
            case R.id.tv_get_code:  //获取验证码
                if("".equals(editPhone.getText().toString())){
                    ToastUtil.showToast(ct,R.string.please_input_phone);
                    return;
                }else if(editPhone.getText().toString().length() != 11){
                    ToastUtil.showToast(ct,R.string.please_input_11_bit_phone);
                    return;
                }
                // Taps during a countdown fall through silently, because second stays below 60
                // until onFinish resets it.
                if(second == 60){
                    getVerificationCode();
                }

                break;
            case R.id.btn_next:     //校验验证码
                if("".equals(editPhone.getText().toString())){
                    ToastUtil.showToast(ct,R.string.please_input_phone);
                    return;
                }else if(editPhone.getText().toString().length() != 11){
                    ToastUtil.showToast(ct,R.string.please_input_11_bit_phone);
                    return;
                }
                if("".equals(editCode.getText().toString())){
                    ToastUtil.showToast(ct,R.string.please_input_code);
                    return;
                }
                // hindInput runs right after the request is queued, without waiting for its
                // result.
                virificateCode();
                hindInput();
                break;
        }
    }

//重新发送倒计时
    private void startTimer() {
        // 60 * 1000 ms with a 1000 ms interval; the label counts with second rather than
        // millisUntilFinished, so it drops by one per tick.
        timer = new CountDownTimer(TIME_SPAN * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                setText();
            }

            @Override
            public void onFinish() {
                // Forcing second to 1 makes the following setText take its reset branch, whatever
                // count the ticks reached.
                second = 1;
                setText();
            }
        }.start();
    }

    /**
     * Trace from idle: the first tick takes second from 60 to 59, greys the label and shows 59S;
     * each later tick lowers it by one; the reset branch sets it back to 60 and restores the green
     * get-code look.
     */
    private void setText() {
        if (second == 1) {
            second = 60;
            tvGetCode.setTextColor(Color.parseColor("#4bb579"));
            tvGetCode.setText(getString(R.string.get_code));
            tvGetCode.setBackgroundResource(R.drawable.get_verificate_code_shape);
        } else {
            second--;
            if(second == 59){
                tvGetCode.setTextColor(Color.parseColor("#b2b2b2"));
                tvGetCode.setBackgroundResource(R.drawable.resend_verificate_code_shape);
            }
            tvGetCode.setText(second + "S" + getString(R.string.last) + getString(R.string.resend));
        }
    }

//请求验证码
    private void getVerificationCode(){
        // The number travels in the query string, escaped by Uri.encode, rather than as a form
        // parameter.
        String url = "https://www.appserver.example/mxm/api/system/user/crm/valid?mobile=" + Uri.encode(editPhone.getText().toString());
        OkHttpManager.request(ct,OkHttpManager.REQUEST_TYPE.post).setUrl(url).setShowLoading(true).execute(new NetCallbckListenner() {
            @Override
            public void onResponse(JSONObject obj) {
                // Only a successful request starts the countdown, so after an error the user can
                // tap again at once.
                startTimer();
            }

            @Override
            public void onError(String errorMessage) {
                ToastUtil.showToast(ct,errorMessage);
            }
        });
    }

    //校验验证码
    private void virificateCode(){
        try {
            Map<String, String> postData = new HashMap<>();
            postData.put("mobile", editPhone.getText().toString());
            postData.put("valid", editCode.getText().toString());
            String url = "https://www.appserver.example/mxm/api/system/user/crm/check";
            OkHttpManager.request(ct, OkHttpManager.REQUEST_TYPE.post).setUrl(url).setParams(postData).setShowLoading(true).execute(new NetCallbckListenner() {
                @Override
                public void onResponse(JSONObject obj) {
                    // Any success callback is taken as a passed check; the response body is not
                    // read.
                    startResetPwdActivity();
                }

                @Override
                public void onError(String errorMessage) {
                    ToastUtil.showToast(ct, errorMessage);
                }
            });
        }catch (Exception ex){

        }
    }

    private  void startResetPwdActivity(){
        Intent intent = new Intent(ct,ResetPwdActivity.class);
        intent.putExtra("mobile",editPhone.getText().toString());
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        // timer is only set after a code request succeeds, so it can still be null here.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        super.onDestroy();
    }
}
