/*
 * Runs a trial sign-up screen in two network steps. The send button checks that the phone field is
 * non-empty and exactly 11 characters long. It then starts a 60-second TimeCount that locks the
 * button, and posts the number to the code endpoint through getwxperience. The next button checks
 * that both fields are filled and posts the number and code through getregister, which opens
 * ExperienceActivity_chose on success. The countdown and the requests run independently, so a
 * failed code request neither stops nor resets the timer; onDestroy cancels it.
 */
package com.selvono.app.other;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.selvono.net.NetCallbckListenner;
import com.selvono.net.OkHttpManager;
import com.selvono.net.OkRequest;
import com.selvono.widget.ProgressDialog;
import com.panda.safe.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ExperienceActivity extends BaseActivity {
    private Button checking;
    private EditText phone_number;
    private EditText auth_code;
    private Context mContext;
    private ProgressDialog mProgressDialog = null;
    private TimeCount time;
    private Button next_button;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_experience);
        mContext = this;
        // 60000 ms in total with a tick every 1000 ms, so the send button stays locked for about a
        // minute after each accepted tap.
        time = new TimeCount(60000, 1000);
        String taste_test = this.getResources().getString(R.string.taste_test);
        initTopBarLeftAndTitle(R.id.experience_actionbar, taste_test);
        auth_code = (EditText) findViewById(R.id.auth_code);
        phone_number = (EditText) findViewById(R.id.phone_number);
        checking = (Button) findViewById(R.id.send_msg_ex);
        next_button = (Button) findViewById(R.id.next_button);
        checking.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Concatenating with an empty string turns the editable text into a String, so
                // this branch is taken only when the field is empty.
                if ("".equals("" + phone_number.getText())) {
                    Toast.makeText(ct, ct.getResources().getString(R.string.phone_not_null), Toast.LENGTH_SHORT).show();
                } else {
                    // Only the length is checked, not the characters: a 10-digit entry gets the
                    // phone_is_error toast, while any 11-character text is sent.
                    if (phone_number.getText().length() == 11) {
                        // The countdown starts before the request goes out and keeps running
                        // whatever the request returns.
                        time.start();
                        //请求网络获取验证码
                        getwxperience(phone_number.getText().toString());
                    } else {
                        Toast.makeText(ct, ct.getResources().getString(R.string.phone_is_error), Toast.LENGTH_SHORT).show();
                    }

                }

            }
        });
        next_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Either empty field stops here with a single toast; no length check is made on
                // this path, so registration can be posted with a number of any length.
                if ("".equals("" + phone_number.getText()) || "".equals("" + auth_code.getText())) {

                    Toast.makeText(ct, ct.getResources().getString(R.string.phone_or_code_not_null), Toast.LENGTH_SHORT).show();

                } else {
                    //注册
                    getregister(phone_number.getText().toString(), auth_code.getText().toString());
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops further onTick and onFinish calls, which would otherwise keep changing
        // the button after the screen is gone.
        time.cancel();
        super.onDestroy();
    }

    /**
     * Drives the lock state of the send button: each tick disables it and shows the remaining
     * seconds, and onFinish restores its colour, background and label and re-enables it. The lint
     * suppression covers the newer-API setBackground calls.
     */
    @SuppressLint("NewApi")
    class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);//参数依次为总时长,和计时的时间间隔
        }

        @Override
        public void onFinish() {//计时完毕时触发
            checking.setTextColor(Color.parseColor("#d33233"));
            checking.setBackground(getResources().getDrawable(R.drawable.btn_login_yanzheng));
            checking.setText(ct.getResources().getString(R.string.check_again));
            checking.setClickable(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {//计时过程显示

            checking.setClickable(false);
            checking.setTextColor(Color.parseColor("#777777"));
            checking.setBackground(getResources().getDrawable(R.drawable.btn_login_yanzheng02));
            // Integer division floors the time left, e.g. 45300 ms shows as 45S followed by the
            // send_again text.
            checking.setText(millisUntilFinished / 1000 + "S " + ct.getResources().getString(R.string.send_again));
        }
    }

    /**
     * Posts the number as mobile and the entered code as valid to the register endpoint; the
     * response body is not read, so any success callback counts as a passed check.
     */
    protected void getregister(String phone_number, String valid) {
        Map<String, String> postData = new HashMap<>();
        postData.put("mobile", phone_number);
        postData.put("valid", valid);
        String url = "https://www.appserver.example/mxm/api/system/user/crm/register";
        OkRequest request = OkHttpManager.request(mContext, OkHttpManager.REQUEST_TYPE.post);
        request.setUrl(url);
        request.setParams(postData);
        request.execute(new NetCallbckListenner() {

            @Override
            public void onResponse(JSONObject obj) {
                Toast.makeText(ct, ct.getResources().getString(R.string.code_success), Toast.LENGTH_SHORT).show();//验证成功

                // This activity is not finished, so going back from the chooser returns to this
                // form.
                startActivity(new Intent(ExperienceActivity.this, ExperienceActivity_chose.class));

            }

            @Override
            public void onError(String errorMessage) {
                Toast.makeText(ct, ct.getResources().getString(R.string.code_error), Toast.LENGTH_SHORT).show();//验证失败
                Log.e("yanzheng", "验证验证失败   " + errorMessage);
            }
        });
    }

    /**
     * Requests a code by posting only mobile; success and failure just show a toast and log, and
     * neither touches the countdown.
     */
    protected void getwxperience(String phone_number) {
        Map<String, String> postData = new HashMap<>();
        postData.put("mobile", phone_number);
        String url = "https://www.appserver.example/mxm/api/system/user/crm/valid";
        OkRequest request = OkHttpManager.request(mContext, OkHttpManager.REQUEST_TYPE.post);
        request.setUrl(url);
        request.setParams(postData);
        request.execute(new NetCallbckListenner() {

            @Override
            public void onResponse(JSONObject obj) {
                Toast.makeText(ct, ct.getResources().getString(R.string.code_get_success), Toast.LENGTH_SHORT).show();//验证码获取成功

                Log.e("yanzheng", "验证码获取成功     " + obj.toString());

            }

            @Override
            public void onError(String errorMessage) {
                Toast.makeText(ct, ct.getResources().getString(R.string.code_get_error), Toast.LENGTH_SHORT).show();//验证码获取失败
                Log.e("yanzheng", "验证获取失败   " + errorMessage);
            }
        });
    }

}
