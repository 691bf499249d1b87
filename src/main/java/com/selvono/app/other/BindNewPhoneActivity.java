/*
 * Changes the account's bound phone number in three server steps. Get code checks the number field
 * and, when no countdown runs, posts the number to request a verification code; success starts a
 * 60-second CountDownTimer that drives the button text through setText. Next checks both fields,
 * then virificateCode sends number and code for checking, a successful check calls replacePhone,
 * and its success saves the new number under save_name and opens SettingActivity. The fields
 * second and timer are shared by the click handler, the timer callbacks and onDestroy.
 */
package com.selvono.app.other;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.selvono.data.PreferenceUtils;
import com.selvono.net.NetCallbckListenner;
import com.selvono.net.OkHttpManager;
import com.selvono.utils.CommonUtils;
import com.selvono.utils.ImmersiveModeUtil;
import com.selvono.utils.ToastUtil;
import com.selvono.widget.HeaderView;
import com.panda.safe.R;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * 绑定新手机界面
 */
public class BindNewPhoneActivity extends Activity implements View.OnClickListener {
    /**
     * Countdown length in seconds; second holding this value also means no countdown is running.
     */
    public static final int TIME_SPAN = 60;

    private HeaderView bar;

    private EditText editPhone, editCode;

    private TextView tvGetCode;

    private int second = TIME_SPAN;

    private CountDownTimer timer;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_new_phone);
        ImmersiveModeUtil.restorePreviousSystemUiVisibility(this);
        initView();
        ImmersiveModeUtil.restorePreviousSystemUiVisibility(this);
    }

    private void initView() {
        initActionBar();

        editPhone = (EditText) findViewById(R.id.edit_phone);
        editCode = (EditText) findViewById(R.id.edit_code);
        tvGetCode = (TextView) findViewById(R.id.tv_get_code);
        tvGetCode.setOnClickListener(this);

        findViewById(R.id.btn_next).setOnClickListener(this);
    }

    private void initActionBar() {
        bar = (HeaderView) findViewById(R.id.actionbar);
        bar.setTitile("绑定新手机号码");
        bar.setOnLeftClickListenner(new HeaderView.OnLeftClickListenner() {
            @Override
            public void onClick() {
                finish();
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Taps are dropped whenever CommonUtils.isFastDoubleClick() returns true.
        if (!CommonUtils.isFastDoubleClick()) {
            switch (view.getId()) {
                case R.id.tv_get_code:
                    if ("".equals(editPhone.getText().toString())) {
                        ToastUtil.showToast(this, R.string.please_input_phone);
                    } else if (editPhone.getText().toString().length() != 11) {
                        ToastUtil.showToast(this, R.string.please_input_11_bit_phone);
                    } else {
                        // 60 equals TIME_SPAN, so a request goes out only while no countdown is
                        // running; taps during the countdown do nothing.
                        if (second == 60) {
                            getVerificationCode();
                        }
                    }
                    break;
                case R.id.btn_next:
                    if ("".equals(editPhone.getText().toString())) {
                        ToastUtil.showToast(this, R.string.please_input_phone);
                    } else if (editPhone.getText().toString().length() != 11) {
                        ToastUtil.showToast(this, R.string.please_input_11_bit_phone);
                    } else if ("".equals(editCode.getText().toString())) {
                        ToastUtil.showToast(this, R.string.please_input_code);
                    } else {
                        virificateCode();
                        // Hiding the keyboard is scheduled right after the check request starts;
                        // it does not wait for the reply.
                        hindInput();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void startTimer() {
        // 60 s in total with a tick about every second; the count shown comes from second, not
        // from the remaining milliseconds passed to onTick.
        timer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long l) {
                setText();
            }

            @Override
            public void onFinish() {
                // Forcing second to 1 makes setText take its reset branch, however many ticks
                // actually ran.
                second = 1;
                setText();
            }
        };
        timer.start();
    }

    private void setText() {
        // Reached when the count has run down or onFinish forced it; restores TIME_SPAN, the green
        // text, the get-code label and its background.
        if (second == 1) {
            second = TIME_SPAN;
            tvGetCode.setTextColor(Color.parseColor("#4bb579"));
            tvGetCode.setText(getString(R.string.get_code));
            tvGetCode.setBackgroundResource(R.drawable.get_verificate_code_shape);
        } else {
            second--;
            // Only the first tick after a reset (60 to 59) switches to the grey style; later ticks
            // just update the text, e.g. 45 gives "45S" followed by the last and resend strings.
            if (second == TIME_SPAN - 1) {
                tvGetCode.setTextColor(Color.parseColor("#b2b2b2"));
                tvGetCode.setBackgroundResource(R.drawable.resend_verificate_code_shape);
            }
            tvGetCode.setText(second + "S" + getString(R.string.last) + getString(R.string.resend));
        }
    }

    private void getVerificationCode() {
        // The number goes in the query string of a POST with no body parameters.
        String url = "https://www.app-host.example/mxm/api/system/user/crm/valid?mobile="+ editPhone.getText().toString();
        OkHttpManager.request(this, OkHttpManager.REQUEST_TYPE.post)
                .setUrl(url)
                .setShowLoading(true)
                .execute(new NetCallbckListenner() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The countdown starts only after the server accepts the request, so after
                        // an error the button stays ready for another try.
                        startTimer();
                    }

                    @Override
                    public void onError(String errorMsg) {
                        ToastUtil.showToast(BindNewPhoneActivity.this, errorMsg);
                    }
                });
    }

    /** 先核对新号码收到的验证码，通过后再更换 */
    private void virificateCode(){
        // Form fields: mobile is the new number and valid is the entered code.
        java.util.Map<String, String> postData = new java.util.HashMap<String, String>();
        postData.put("mobile", editPhone.getText().toString());
        postData.put("valid", editCode.getText().toString());
        OkHttpManager.request(this, OkHttpManager.REQUEST_TYPE.post)
                .setUrl("https://www.app-host.example/mxm/api/system/user/crm/check")
                .setParams(postData)
                .execute(new NetCallbckListenner() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The number is replaced only after the code check succeeds.
                        replacePhone();
                    }

                    @Override
                    public void onError(String errorMsg) {
                        ToastUtil.showToast(BindNewPhoneActivity.this, errorMsg);
                    }
                });
    }

    private void replacePhone(){
        try {
            // oldPhone is the number saved under save_name, the same value BindActivity shows
            // masked; newPhone is read again from the field at this moment.
            String url = "https://www.app-host.example/xweb/api/v2/pd/customer/replacePhone?oldPhone="+ PreferenceUtils.getInstance().getString("save_name","")+"&newPhone="+editPhone.getText().toString();
            OkHttpManager.request(this, OkHttpManager.REQUEST_TYPE.get)
                    .setUrl(url)
                    .setShowLoading(true)
                    .execute(new NetCallbckListenner() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // Updating save_name makes later screens that read it show the new
                            // number; this activity is not finished, so it stays below
                            // SettingActivity.
                            PreferenceUtils.getInstance().putString("save_name", editPhone.getText().toString());
                            startActivity(new Intent(BindNewPhoneActivity.this,SettingActivity.class));
                        }

                        @Override
                        public void onError(String errorMsg) {
                            ToastUtil.showToast(BindNewPhoneActivity.this, errorMsg);
                        }
                    });
        }catch (Exception e){}

    }
    @Override
    protected void onDestroy() {
        // Cancelling stops ticks from updating tvGetCode after the activity is destroyed.
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }

    /**
     * 关闭输入框
     */
    public void hindInput(){
        try {
            final Timer timer = new Timer();
            // A one-shot java.util.Timer runs this 100 ms later on its own thread; cancelling it
            // on the first run ends that thread.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timer.cancel();
                    InputMethodManager imm = (InputMethodManager)
                            getSystemService(Context.INPUT_METHOD_SERVICE);
                    View v = getCurrentFocus();
                    // Nothing is hidden if no view has focus, the input manager is unavailable or
                    // inactive, or the focused view has no window token.
                    if (v == null || imm == null ||!imm.isActive()
                            || v.getWindowToken() == null) {
                        return;
                    }
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }, 100L);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
