/*
 * Changes the logged-in user's password. Three fields share one watcher that strips trailing
 * characters from its pattern's range as they are typed. The submit button runs submitUpdatePwd,
 * which calls changeXwebPwd once the local checks pass. That request sends the old and new
 * passwords with the session cookie; on success it posts a JSON event on the default EventBus,
 * calls AppExit and finishes, and on failure it toasts the server's message. changePwd is a
 * separate request path to another endpoint, and the submit path calls neither pattern helper.
 */
package com.selvono.app.other;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.selvono.AppContext;
import com.selvono.RequestConfig;
import com.selvono.data.PreferenceUtils;
import com.selvono.net.NetCallbckListenner;
import com.selvono.net.OkHttpManager;
import com.selvono.utils.AppManager;
import com.selvono.utils.PubConstant;
import com.selvono.utils.ToastUtil;
import com.panda.safe.R;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONObject;

/**
 * 修改密码Activity
 */
public class ChangePwdActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Set to this activity in onCreate and used as the context for toasts and requests, including
     * from the network callbacks.
     */
    private Context ct;
    private EditText etOld, etNew, etNewConfirm;

    /**
     * Shared by all three password fields; it keeps no state of its own and acts only on the
     * Editable passed in.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Only the last character is tested, and deleting from the Editable calls this watcher
            // again, so a trailing run of matching characters is removed one at a time.
            if (s.length() > 1) {
                if (s.subSequence(s.length() - 1, s.length()).toString().matches("^[\u4e00-\u9fa5]")) {
                    s.delete(s.length() - 1, s.length());
                }
            } else {
                // With zero or one characters the whole text is tested, which never matches for an
                // empty field.
                if (s.toString().matches("^[\u4e00-\u9fa5]")) { //汉字
                    s.delete(s.length() - 1, s.length());
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_pwd);
        ct = this;
        initView();
    }

    private void initView() {
        initTopBarLeftAndTitle(R.id.changepwd_actionbar, getString(R.string.setting_func_changpwd));
        etOld = (EditText) findViewById(R.id.change_pwd_et_old);
        etNew = (EditText) findViewById(R.id.change_pwd_et_new);
        etNewConfirm = (EditText) findViewById(R.id.change_pwd_et_new_confirm);
        etOld.addTextChangedListener(textWatcher);
        etNew.addTextChangedListener(textWatcher);
        etNewConfirm.addTextChangedListener(textWatcher);
        findViewById(R.id.change_pwd_btn_submit).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.change_pwd_btn_submit:
                submitUpdatePwd();
                break;
        }
    }

    @Override
    public void finish() {
        // Overriding finish makes hindInput run on every path that closes through finish,
        // including both success callbacks below.
        hindInput();
        super.finish();
    }

    /**
     * 提交修改密码
     */
    private void submitUpdatePwd() {
        // The checks run in order: old empty, new empty, mismatch, then length 6 to 20 inclusive,
        // and only the first failing rule is shown. They use trimmed text, which changeXwebPwd
        // sends.
        String oldPwd = etOld.getText().toString().trim();
        String newPwd = etNew.getText().toString().trim();
        String newPwdConfirm = etNewConfirm.getText().toString().trim();
        if ("".equals(oldPwd)) {
            Toast.makeText(ct, getResources().getString(R.string.change_pwd_old), Toast.LENGTH_SHORT).show();
        } else if ("".equals(newPwd)) {
            Toast.makeText(ct, getResources().getString(R.string.change_pwd_new), Toast.LENGTH_SHORT).show();
        } else if (!newPwd.equals(newPwdConfirm)) {
            Toast.makeText(ct, getResources().getString(R.string.change_pwd_not_match), Toast.LENGTH_SHORT).show();
        } else if (newPwd.length() < 6 || newPwd.length() > 20) {
            Toast.makeText(ct, getResources().getString(R.string.pwd_length_error_tip), Toast.LENGTH_SHORT).show();
        } else {
            changeXwebPwd();
        }
    }

    /**
     * Strips every character outside A-Z, a-z and 0-9, then compares the result with the input:
     * "ab12" gives true, "ab 12" gives false, and an empty string gives true.
     */
    public boolean IsEnglishAndNumber(String str) throws PatternSyntaxException {
        String pattern = "[^A-Za-z0-9]";
        Pattern p = Pattern.compile(pattern);
        String n = p.matcher(str).replaceAll("").trim();
        return n.equals(str);
    }

    public static boolean isStringFormatCorrect(String inputStr) {

        // The lookaheads reject all-digit and all-letter strings, then 6 to 16 letters or digits
        // must fill the whole input: "abc123" passes, while "123456", "abcdef" and the
        // five-character "abc12" fail.
        String strPattern = "^(?![0-9]+$)(?![a-zA-Z]+$)[0-9A-Za-z]{6,16}$";
        Pattern p = Pattern.compile(strPattern);
        Matcher m = p.matcher(inputStr);
        return m.matches();
    }

    public void changePwd() {
        try {
            Map<String, String> postData = new HashMap<>();
            // Unlike changeXwebPwd, this path sends the CRM id and the untrimmed text to the
            // UpdatePwd endpoint from RequestConfig, with a loading indicator.
            postData.put("id", AppContext.getInstance().getUserCRM_id());
            postData.put("old", etOld.getText().toString());
            postData.put("new", etNew.getText().toString());
            OkHttpManager.request(ct, OkHttpManager.REQUEST_TYPE.post)
                    .setUrl(RequestConfig.UpdatePwd.url.getValue())
                    .setParams(postData)
                    .setShowLoading(true)
                    .execute(new NetCallbckListenner() {
                        @Override
                        public void onResponse(JSONObject jsonObject) {
                            ToastUtil.showToast(ct, "密码修改成功");
                            try {
                                JSONObject obj = new JSONObject();
                                // Subscribers receive the action constant plus the saved user
                                // name; a failure while building or posting the event is only
                                // logged, and the screen still finishes.
                                obj.put("action", PubConstant.CLEAR_LOGIN_PWD);
                                obj.put("userName", PreferenceUtils.getInstance().getString("save_name", ""));
                                EventBus.getDefault().post(obj);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            ChangePwdActivity.this.finish();
                        }

                        @Override
                        public void onError(String errorMessage) {
                            try {
                                // An empty message shows nothing. JSON with a non-null
                                // errorMessage field shows that field, other JSON shows the raw
                                // text, and text that fails to parse is shown raw by the catch.
                                if (!TextUtils.isEmpty(errorMessage)) {
                                    JSONObject json = new JSONObject(errorMessage);
                                    if (json == null || json.isNull("errorMessage") || !json.has("errorMessage")) {
                                        ToastUtil.showToast(ct, errorMessage);
                                        return;
                                    }
                                    String msg = json.optString("errorMessage");
                                    ToastUtil.showToast(ct, msg);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                ToastUtil.showToast(ct, errorMessage);
                            }
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void changeXwebPwd() {

        Map<String, String> postData = new HashMap<>();
        // The id here comes from getUserId_2, and the values are trimmed to match what
        // submitUpdatePwd validated.
        postData.put("id", AppContext.getInstance().getUserId_2());
        postData.put("old", etOld.getText().toString().trim());
        postData.put("new", etNew.getText().toString().trim());
        Map<String, String> headerData = new HashMap<>();
        // The login session is passed as a Cookie header; no setShowLoading call is made on this
        // request.
        String session = OkHttpManager.getXWebLonginSession();
        headerData.put("Cookie", session);
        String url = "https://www.service.example/xweb/api/v2/dms/user/updatePwd";
        OkHttpManager.request(ct, OkHttpManager.REQUEST_TYPE.post)
                .setUrl(url)
                .setHeaders(headerData)
                .setParams(postData)
                .execute(new NetCallbckListenner() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        ToastUtil.showToast(ct, "密码修改成功");
                        try {
                            JSONObject obj = new JSONObject();
                            obj.put("action", PubConstant.CLEAR_LOGIN_PWD);
                            obj.put("userName", PreferenceUtils.getInstance().getString("save_name", ""));
                            EventBus.getDefault().post(obj);
                            // AppExit runs only after the event is posted; if building or posting
                            // the event throws, AppExit is skipped but finish below still runs.
                            AppManager.getAppManager().AppExit(ct, false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        ChangePwdActivity.this.finish();
                    }

                    @Override
                    public void onError(String errorMessage) {
                        try {
                            if (!TextUtils.isEmpty(errorMessage)) {
                                JSONObject json = new JSONObject(errorMessage);
                                // optString gives its empty default when the body has no message
                                // key, and that empty text is toasted; non-JSON text is toasted
                                // raw from the catch.
                                String message = json.optString("message");
                                ToastUtil.showToast(ct, message);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            ToastUtil.showToast(ct, errorMessage);
                        }
                    }
                });
    }
}
