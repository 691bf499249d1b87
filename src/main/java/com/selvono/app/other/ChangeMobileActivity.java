/*
 * Lets the user confirm the phone number saved under the "save_name" preference before binding a
 * new one. The screen shows that number masked, requests a verification code for it, and posts the
 * typed code for checking. A successful code request starts a 60-second CountDownTimer whose ticks
 * drive setText. The shared field second both labels the countdown and gates the get-code button,
 * which fires only while second equals TIME_SPAN. A successful check opens BindNewPhoneActivity,
 * and errors from either request are shown as toasts.
 */
package com.selvono.app.other;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.selvono.data.PreferenceUtils;
import com.selvono.net.NetCallbckListenner;
import com.selvono.net.OkHttpManager;
import com.selvono.utils.ImmersiveModeUtil;
import com.selvono.utils.ToastUtil;
import com.selvono.widget.HeaderView;
import com.panda.safe.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ChangeMobileActivity extends Activity {

    private HeaderView actionBar;
    private Button btnNext;
    private TextView tvCode;
    private EditText editText;
    private TextView txPhone;
    /**
     * Seconds left in the resend countdown; it sits at TIME_SPAN when idle, and that value is what
     * re-enables the get-code click.
     */
    private int second = 60;
    public static final int TIME_SPAN = 60;
    private CountDownTimer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_mobile);
        ImmersiveModeUtil.restorePreviousSystemUiVisibility(this);
        actionBar = (HeaderView) findViewById(R.id.actionbar);
        txPhone = (TextView) findViewById(R.id.tx_phone);
        editText = (EditText) findViewById(R.id.edit_code);
        tvCode = (TextView) findViewById(R.id.tv_get_code);
        btnNext = (Button) findViewById(R.id.chang_phone);
        initView();
    }

    @Override
    protected void onDestroy() {
        // The timer is null until a code request has succeeded; cancelling stops further ticks
        // that would keep calling setText on this destroyed screen's views.
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }

    private void initView() {
        txPhone.setText(settingphone(PreferenceUtils.getInstance().getString("save_name", "")));
        actionBar.setTitile("更换手机号码");
        tvCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks during a countdown are ignored, because second is below TIME_SPAN then.
                if (second == TIME_SPAN) {
                    getVerificationCode();
                }
            }
        });
        actionBar.setOnLeftClickListenner(new HeaderView.OnLeftClickListenner() {
            @Override
            public void onClick() {
                ChangeMobileActivity.this.finish();
            }
        });
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                virificateCode();
            }
        });
    }

    /**
     * Posts the saved number and the code as typed, with no loading indicator; on success it
     * starts BindNewPhoneActivity while this screen stays open underneath.
     */
    private void virificateCode() {
        try {
            Map<String, String> postData = new HashMap<>();
            postData.put("mobile", PreferenceUtils.getInstance().getString("save_name", ""));
            postData.put("valid", editText.getText().toString());
            String url = "https://www.service.example/mxm/api/system/user/crm/check";
            OkHttpManager.request(this, OkHttpManager.REQUEST_TYPE.post)
                    .setUrl(url)
                    .setParams(postData)
                    .setShowLoading(false)
                    .execute(new NetCallbckListenner() {
                        @Override
                        public void onResponse(JSONObject jsonObject) {
                            startActivity(new Intent(ChangeMobileActivity.this, BindNewPhoneActivity.class));
                        }

                        @Override
                        public void onError(String errorMessage) {
                            ToastUtil.showToast(ChangeMobileActivity.this, errorMessage);
                        }
                    });
        } catch (Exception e) {
        }
    }

    private void getVerificationCode() {
        // The number goes into the query string rather than the body, so this post carries no
        // params.
        String url = "https://www.service.example/mxm/api/system/user/crm/valid?mobile=" +PreferenceUtils.getInstance().getString("save_name", "");
        OkHttpManager.request(this, OkHttpManager.REQUEST_TYPE.post)
                .setUrl(url)
                .setShowLoading(true)
                .execute(new NetCallbckListenner() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        // The countdown starts only after the server accepts the request; on error
                        // the button stays usable.
                        startTimer();
                    }

                    @Override
                    public void onError(String errorMessage) {
                        ToastUtil.showToast(ChangeMobileActivity.this, errorMessage);
                    }
                });
    }

    private void startTimer() {
        // Sixty seconds in one-second ticks; each tick and the finish call go through setText.
        timer = new CountDownTimer(60 * 1000, 1000) {
            @Override
            public void onTick(long l) {
                setText();
            }

            @Override
            public void onFinish() {
                // Setting second to 1 routes setText into its reset branch, which restores
                // TIME_SPAN and the idle look.
                second = 1;
                setText();
            }
        }.start();
    }

    private void setText() {
        if (second == 1) {
            second = TIME_SPAN;
            tvCode.setTextColor(Color.parseColor("#4bb579"));
            tvCode.setText(getString(R.string.get_code));
            tvCode.setBackgroundResource(R.drawable.get_verificate_code_shape);
        } else {
            // The first tick takes second from 60 to 59, the only point where the grey colour and
            // resend background are applied; later ticks only relabel, e.g. "58S" followed by the
            // two string resources.
            second--;
            if (second == TIME_SPAN - 1) {
                tvCode.setTextColor(Color.parseColor("#b2b2b2"));
                tvCode.setBackgroundResource(R.drawable.resend_verificate_code_shape);
            }
            tvCode.setText(second + "S" + getString(R.string.last) + getString(R.string.resend));
        }
    }

    public static String settingphone(String phone){
        // Keeps the first three and last four digits of each run of eleven digits and masks the
        // middle four, so 13812345678 becomes 138****5678; text without such a run, including the
        // empty default, comes back unchanged.
        String phone_s = phone.replaceAll("(\\d{3})\\d{4}(\\d{4})", "$1****$2");
        return phone_s;
    }
}
