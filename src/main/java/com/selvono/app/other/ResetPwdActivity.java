/*
 * Collects a new password twice, checks it locally and sends it to one of two server endpoints.
 * Which one depends on whether the starting intent carried a non-empty "title" extra. With no such
 * title the screen shows the reset title and calls the forgetPassword endpoint. With a title it
 * shows that title and calls the customer save endpoint, which also sends a registration source.
 * Both input boxes strip trailing Chinese characters as they are typed. On success, either request
 * posts a login-refresh event on the default EventBus with the phone number and password and then
 * closes the screen; on failure it shows the server's message.
 */
package com.selvono.app.other;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.selvono.net.NetCallbckListenner;
import com.selvono.net.OkHttpManager;
import com.selvono.utils.PubConstant;
import com.selvono.utils.ToastUtil;
import com.selvono.widget.ActionBar;
import com.panda.safe.R;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ResetPwdActivity extends BaseActivity implements View.OnClickListener {

    private ActionBar bar;
    private EditText editPwd, confirmEditPwd;//密码框，确认密码框
    private String mobile;//手机号
    /**
     * Chooses the request on commit: true sends resetPassword to the forgetPassword endpoint, and
     * false sends resetPwd to the save endpoint. Only initActionBar sets it to true.
     */
    private boolean isRestPwd;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_pwd);
        // Reset before initView, because initView calls initActionBar, which may set the flag to
        // true; resetting it afterwards would always send the save request.
        isRestPwd = false;
        initView();
        initData();
    }

    private void initView() {
        initActionBar();
        editPwd = findViewById(R.id.edit_new_pwd);
        confirmEditPwd = findViewById(R.id.confirm_edit_new_pwd);
        findViewById(R.id.tv_commit).setOnClickListener(this);

        //设置编辑框过滤汉字
        editPwd.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only the last character is tested. For lengths 0 and 1 the whole text is that
                // character, so it is matched directly, and an empty text never matches. Deleting
                // runs this watcher again on the shorter text, so a run of trailing Chinese
                // characters is removed one at a time until the text ends in another character or
                // is empty.
                if (s.length() > 1) {
                    if (s.subSequence(s.length() - 1, s.length()).toString().matches("^[\u4e00-\u9fa5]")) {
                        //当输入的最后一位字符是汉字时就把最后一位的字符清除掉
                        s.delete(s.length() - 1, s.length());
                    }
                } else {
                    if (s.toString().matches("^[\u4e00-\u9fa5]")) {
                        //当输入的最后一位字符是汉字时就把最后一位的字符清除掉
                        s.delete(s.length() - 1, s.length());
                    }
                }
            }
        });

        // Same trailing-character filter as the password box, applied to the confirmation box.
        confirmEditPwd.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 1) {
                    if (s.subSequence(s.length() - 1, s.length()).toString().matches("^[\u4e00-\u9fa5]")) {
                        //当输入的最后一位字符是汉字时就把最后一位的字符清除掉
                        s.delete(s.length() - 1, s.length());
                    }
                } else {
                    if (s.toString().matches("^[\u4e00-\u9fa5]")) {
                        //当输入的最后一位字符是汉字时就把最后一位的字符清除掉
                        s.delete(s.length() - 1, s.length());
                    }
                }
            }
        });
    }

    private void initActionBar() {
        bar = findViewById(R.id.actionbar);
        String title;
        // A missing extra and an empty one are both treated as no title, which switches the screen
        // to reset mode.
        if (getIntent().hasExtra("title")) {
            title = getIntent().getStringExtra("title");
        } else {
            title = "";
        }

        if (!"".equalsIgnoreCase(title)) {
            bar.setTitle(title);
        } else {
            isRestPwd = true;
            bar.setTitle(getString(R.string.reset_pwd));
        }

        bar.setBottomLineVisibility(View.VISIBLE);
        bar.setActionBarBgColor(Color.parseColor("#FFFFFF"));
        bar.setLeftIcon(getResources(), R.drawable.ic_back);
        bar.setTitleTextColor(Color.parseColor("#000000"));

    }

    private void initData() {
        // A missing "mobile" extra becomes an empty string, so contactNumber and userName still
        // carry a string value rather than null.
        mobile = getIntent().getStringExtra("mobile");
        if (mobile == null) {
            mobile = "";
        }
    }

    @Override
    public void onClick(View v) {
        // A request is sent only after all local checks pass; hindInput runs right after the
        // request call returns, before any response is handled.
        if (v.getId() == R.id.tv_commit) {
            if (isCheckEditSucc()) {
                if (isRestPwd) {
                    resetPassword();
                } else {
                    resetPwd();
                }

                hindInput();
            }
        }
    }

    /**
     * Checks run in a fixed order and only the first failure is shown: empty password, empty
     * confirmation, mismatch, then length. For example, "12345" typed in both boxes passes the
     * first three checks and fails on length 5, while "12345" against "123456" reports the
     * mismatch.
     */
    private boolean isCheckEditSucc() {
        boolean isSucc = false;
        // Spaces are removed for these checks and for the request. So "abc def" passes as 6
        // characters, matches a confirmation of "abcdef" and is set as "abcdef".
        String newPwd = editPwd.getText().toString().replaceAll(" ", "");
        String newPwdConfirm = confirmEditPwd.getText().toString().replaceAll(" ", "");
        if ("".equals(newPwd)) {
            ToastUtil.showToast(ct, R.string.please_input_pwd);
        } else if ("".equals(newPwdConfirm)) {
            ToastUtil.showToast(ct, R.string.please_confirm_pwd);
        } else if (!newPwd.equals(newPwdConfirm)) {
            ToastUtil.showToast(ct, R.string.change_pwd_not_match);
        } else if (newPwd.length() < 6 || newPwd.length() > 20) {
            //密码长度控制在6-20位
            ToastUtil.showToast(ct, R.string.pwd_length_error_tip);
        } else {
            isSucc = true;
        }
        return isSucc;
    }


    /**
     * Save request used when a title was supplied. The body carries source value 2, the phone
     * number and the space-stripped password twice, since the confirmation already equals it after
     * isCheckEditSucc.
     */
    private void resetPwd() {
        try {
            JSONObject obj = new JSONObject();
            obj.put("userSourceType", 2);//注册源
            obj.put("contactNumber", mobile);
            obj.put("plainPassword", editPwd.getText().toString().replaceAll(" ", ""));
            obj.put("rePlainPassword", editPwd.getText().toString().replaceAll(" ", ""));

            Map<String, String> hardData = new HashMap<>();
            hardData.put("content-Type", "application/json");

            String url = "https://www.app-host.example/xweb/api/v2/pd/customer/save";
            OkHttpManager.request(ct, OkHttpManager.REQUEST_TYPE.postString).setUrl(url).setContent(obj.toString()).setHeaders(
                    hardData).setShowLoading(true).execute(new NetCallbckListenner() {
                @Override
                public void onResponse(JSONObject jsonObject) {
                    // The event reads the password field again when the response arrives, and
                    // finish() runs even if building or posting the event throws.
                    ToastUtil.showToast(ct, "密码设置成功");
                    try {
                        JSONObject obj = new JSONObject();
                        obj.put("action", PubConstant.REFRESH_LOGIN_PWD);
                        obj.put("userName", mobile);
                        obj.put("userPwd", editPwd.getText().toString().replaceAll(" ", ""));
                        EventBus.getDefault().post(obj);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    finish();
                }

                @Override
                public void onError(String errorMessage) {
                    // The error text is parsed as JSON to show its "message" field; if parsing
                    // fails, json stays null and the raw text is shown. A JSON error with no
                    // "message" gives an empty toast, because optString returns an empty string.
                    JSONObject json = null;
                    try {
                        json = new JSONObject(errorMessage);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    String message = json != null ? json.optString("message") : errorMessage;
                    ToastUtil.showToast(ct, message);
                }
            });
        } catch (Exception e) {

        }
    }

    /**
     * Forgot-password request used in reset mode. It sends the same body as resetPwd without the
     * source field, to the forgetPassword path, with identical success and error handling.
     */
    private void resetPassword() {
        try {
            JSONObject obj = new JSONObject();
            obj.put("contactNumber", mobile);
            obj.put("plainPassword", editPwd.getText().toString().replaceAll(" ", ""));
            obj.put("rePlainPassword", editPwd.getText().toString().replaceAll(" ", ""));

            Map<String, String> hardData = new HashMap<>();
            hardData.put("content-Type", "application/json");

            String url = "https://www.app-host.example/xweb/api/v2/pd/customer/forgetPassword";
            OkHttpManager.request(ct, OkHttpManager.REQUEST_TYPE.postString).setUrl(url).setContent(obj.toString()).setHeaders(
                    hardData).setShowLoading(true).execute(new NetCallbckListenner() {
                @Override
                public void onResponse(JSONObject jsonObject) {
                    ToastUtil.showToast(ct, "密码设置成功");
                    try {
                        JSONObject obj = new JSONObject();
                        obj.put("action", PubConstant.REFRESH_LOGIN_PWD);
                        obj.put("userName", mobile);
                        obj.put("userPwd", editPwd.getText().toString().replaceAll(" ", ""));
                        EventBus.getDefault().post(obj);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    finish();
                }

                @Override
                public void onError(String errorMessage) {
                    JSONObject json = null;
                    try {
                        json = new JSONObject(errorMessage);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    String message = json != null ? json.optString("message") : errorMessage;
                    ToastUtil.showToast(ct, message);
                }
            });
        } catch (Exception e) {

        }
    }
}
