/*
 * Runs the login screen: it collects a user name and password, hands every login attempt to
 * LoginPresenter, and implements ILoginView so the presenter can report back. Through that
 * interface the presenter shows or hides the progress dialog, fills the fields, feeds the
 * saved-account dropdown and moves on to the next screen with goMain. A posted JSONObject reaches
 * onMessageEvent through EventBus and can clear or refill the fields while the screen is open.
 * onCreate builds the views, then the popup, then the presenter, and only then runs an automatic
 * login from intent extras, because that login needs all three. The EventBus registration made in
 * onCreate is undone in onDestroy.
 */
package com.selvono.app.login.view;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.selvono.AppContext;
import com.selvono.adapter.SelAdapter;
import com.selvono.adapter.base.CommonAdapter;
import com.selvono.app.login.bean.LoginUser;
import com.selvono.app.login.presenter.LoginPresenter;
import com.selvono.app.other.AdvertActivity;
import com.selvono.app.other.BaseActivity;
import com.selvono.app.other.GetBackPwdActivity;
import com.selvono.app.other.LogActivity;
import com.selvono.app.other.RegisterLoginActivity;
import com.selvono.app.other.WebViewActivity;
import com.selvono.data.PreferenceUtils;
import com.selvono.net.FilePathUtils;
import com.selvono.net.NetCallbckListenner;
import com.selvono.net.OkHttpManager;
import com.selvono.net.OkRequest;
import com.selvono.utils.AppManager;
import com.selvono.utils.Base64Of3Des;
import com.selvono.utils.KeyBoardUtils;
import com.selvono.utils.LogUtil;
import com.selvono.utils.PubConstant;
import com.selvono.utils.ToastUtil;
import com.selvono.utils.Util;
import com.selvono.widget.DialogTips;
import com.selvono.widget.ProgressDialog;
import com.panda.safe.R;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.wxpay.Constants;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

/**
 * Acts as both the click listener for most of its own views and the view that LoginPresenter calls
 * back into.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener, ILoginView {

    private LinearLayout mContentLayout;

    private EditText mUserNameET;
    private EditText mPwdET;
    private CheckBox mSavePwd;
    private RelativeLayout mTopLogoRl;

    private Button mLoginBT;

    // Popup select account
    private PopupWindow mPopupWindow = null;
    /**
     * Backing list for mSelAdapter. refreshPullUserAdapter changes it in place, so the adapter
     * keeps seeing the same list object; assigning a new list here would leave the adapter showing
     * stale rows.
     */
    private List<LoginUser> mLoginUsers;
    private SelAdapter mSelAdapter = null;

    private ImageView mPowImgge;

    /**
     * Both heights stay 0 until the post() runnable in initView runs after the first layout pass.
     */
    private int mImageRayHeight;
    private int mTopImageHeight;
    /**
     * Created while the activity is constructed on the main thread, so the runnables it posts in
     * goMain run on the main thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Created once in initDailog and reused for every attempt; it is hidden between attempts and
     * dismissed only in onDestroy.
     */
    private ProgressDialog mProgressDialog = null;

    private LoginPresenter mLoginPresenter;
    private CheckBox cbRedAgreement;
    private TextView tvRegister;

    /**
     * 微信登录
     */
    private RelativeLayout RlWeChat;


    /**
     * clickCount and lastClickTitle track rapid taps on the top logo for openLog; lastClickTitle
     * starts at 0, so the first tap always counts as slow.
     */
    private int clickCount;
    private long lastClickTitle;

    /**
     * Runs for 2000 ms with 1000 ms ticks and does nothing on a tick; goMain starts it, so the
     * broadcast is sent about two seconds after the next screen opens.
     */
    private CountDownTimer mCountDownTimer = new CountDownTimer(2000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            // Only receivers registered for this action string react; the broadcast carries no
            // extras.
            Intent intentWeb = new Intent("WebViewActivity_SHOW_UPDATA_SOFT");
            sendBroadcast(intentWeb);
            mCountDownTimer.cancel();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Locks the screen to portrait, so a rotation does not recreate the activity during a
        // login.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_login);

        initView();
        initPopupWindow();

        // Must come after initView, because the auto-login below and every click handler call into
        // the presenter.
        mLoginPresenter = new LoginPresenter(this, this);
        initDailog();

        // Registration is required for onMessageEvent to receive anything, and onDestroy must
        // unregister it.
        EventBus.getDefault().register(this);
        // A missing UserName or UserPwd extra gives null, which TextView shows as empty text, so
        // the login runs with an empty string. Unlike the login button and the rl_we_chat handler,
        // this path does not call setIsGoMainsucc(false) first.
        if (getIntent().getBooleanExtra("isauto", false)) {//体验账号：填入并直接登录
            mUserNameET.setText(getIntent().getStringExtra("UserName"));
            mPwdET.setText(getIntent().getStringExtra("UserPwd"));
            // Reads the values back from the fields, so they take the same route as a manual
            // login, including the current state of the save-password box.
            mLoginPresenter.doLogin(mUserNameET.getText().toString(), mPwdET.getText().toString(), mSavePwd.isChecked());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An intent carrying isContainLogin=true closes this screen and ends the whole app
        // process, not only this activity.
        boolean isFinish = intent.getBooleanExtra("isContainLogin", false);
        if (isFinish) {
            finish();
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /**
     * Delivered on the main thread because every branch touches views; any JSONObject posted to
     * the default bus arrives here and is sorted by its action field.
     */
    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onMessageEvent(JSONObject obj) {
        try {
            String action = obj.optString("action");
            if (PubConstant.CLEAR_LOGIN_PWD.equals(action)) {//清除自动登录账号
                // Leaves the field empty when the event has no userName.
                String userName = obj.optString("userName", "");
                mUserNameET.setText(userName);
                mPwdET.setText("");

                PreferenceUtils.getInstance().remove("is_save_account");
                PreferenceUtils.getInstance().remove("save_pwd");
                // The LitePal row to update is picked by the name stored under save_name, not by
                // the userName from the event, so the two can refer to different accounts.
                String name = PreferenceUtils.getInstance().getString("save_name", "");
                ContentValues values = new ContentValues();
                values.put("password", "");
                // Blanks the stored password of every LoginUser row whose userName matches. If
                // save_name is absent, the lookup uses "" and matches only rows with an empty user
                // name.
                DataSupport.updateAll(LoginUser.class, values, "userName = ?", name);

            } else if (PubConstant.KEY_NO_ACCOUNT.equals(action)) {//无法登录账号的提示

                showNoAccountDialog();

            } else if (PubConstant.REFRESH_LOGIN_PWD.equals(action)) {//刷新该用户所在登录页面的账号密码
                // Fills the fields only. It does not save anything or start a login.
                String userName = obj.optString("userName", "");
                String usePwd = obj.optString("userPwd", "");
                mUserNameET.setText(userName);
                mPwdET.setText(usePwd);

            } else if (PubConstant.WECHAT_LOGIN.equals(action)) {
                Log.e("Tag微信登录", action);
                obj.optString(PubConstant.WECHAT_TOKEN);
            }
        } catch (Exception e) {
        }

    }

    private void initView() {
        mContentLayout = (LinearLayout) findViewById(R.id.login_content_layout);

        mUserNameET = (EditText) findViewById(R.id.text_user);
        mPwdET = (EditText) findViewById(R.id.text_pwd);
        mSavePwd = (CheckBox) findViewById(R.id.is_save_pwd);
        mTopLogoRl = (RelativeLayout) findViewById(R.id.top_rl_view);
        mPowImgge = (ImageView) findViewById(R.id.loging_pow_img);
        mLoginBT = (Button) findViewById(R.id.login_btn);

        cbRedAgreement = (CheckBox) findViewById(R.id.cb_register);


        RlWeChat = (RelativeLayout) findViewById(R.id.rl_we_chat);
        // Logs in with a fixed account name and password and the save flag set to true, and it
        // skips the agreement check that the login button applies.
        RlWeChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mLoginPresenter.setIsGoMainsucc(false);
                mLoginPresenter.doLogin("sightseer", "YOUR_GUEST_PASSWORD", true);

            }
        });

        //打开服务协议
        findViewById(R.id.tv_service).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the bundled web page at the route "serviceFile"; startWebActivity builds
                // the full asset URL.
                startWebActivity("serviceFile");
            }
        });

        //打开隐私保护
        findViewById(R.id.tv_privacy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startWebActivity("privacyFile");
            }
        });


        // CompoundButton.setChecked does nothing when the state is already the same, so setting it
        // from inside this listener does not re-enter it.
        cbRedAgreement.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.e("Tag", "" + isChecked);
                cbRedAgreement.setChecked(isChecked);

            }
        });


        findViewById(R.id.uaccount_select).setOnClickListener(this);
        mLoginBT.setOnClickListener(this);

        // Runs after the first layout so getTop and getHeight return real values. Example: a
        // screen 1920 px high with a 300 px logo block gives 960 - 300 - 150 = 510.
        mTopLogoRl.post(new Runnable() {
            @Override
            public void run() {
                mImageRayHeight = mTopLogoRl.getTop();
                int toalHeight = mTopLogoRl.getHeight();
                mTopImageHeight = (getResources().getDisplayMetrics().heightPixels / 2) - toalHeight - (toalHeight / 2);
            }
        });
        // Taps on the logo block go to openLog.
        findViewById(R.id.top_rl_view).setOnClickListener(this);
        findViewById(R.id.register_tv).setOnClickListener(this);
        findViewById(R.id.forgot_password_tv).setOnClickListener(this);
        findViewById(R.id.tx_register).setOnClickListener(this);

    }

    private void getAccessToken() {
        String mURL = "https://www.service.example/xweb/api/v1/dms/wechat/auth" + Constants.tokenCode;
        Log.e("Tag+++", mURL);
        OkHttpManager.request(ct, OkHttpManager.REQUEST_TYPE.get)
                .setUrl(mURL)
                .execute(new NetCallbckListenner() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        Log.e("Tag", jsonObject.toString());
                    }

                    @Override
                    public void onError(String errorMessage) {
                        Log.e("Tag", errorMessage);

                    }
                });

    }

    private void initPopupWindow() {
        // The dropdown content is built once here. Later changes only refresh mLoginUsers through
        // refreshPullUserAdapter.
        View v = View.inflate(this, R.layout.activity_select_account, null);
        ListView listView = (ListView) v.findViewById(R.id.login_account_list);
        mLoginUsers = new ArrayList<LoginUser>();
        mSelAdapter = new SelAdapter(this, mLoginUsers, R.layout.item_select_account);
        mSelAdapter.setOnInViewClickListener(
                R.id.item_select_account_remove,
                new CommonAdapter.onInternalClickListener() {
                    @Override
                    public void OnClickListener(View parentV, View v,
                                                Integer position, Object values) {
                        // The position indexes mLoginUsers, which is the list the adapter shows,
                        // so the row and the name stay in step.
                        String userName = mLoginUsers.get(position).getUserName();
                        // The presenter carries out the deletion; this list changes only when the
                        // presenter calls refreshPullUserAdapter.
                        mLoginPresenter.removeLoginUser(userName);
                        // The names are compared without regard to case, so removing "alice" also
                        // clears fields showing "Alice".
                        if (userName.equalsIgnoreCase(mUserNameET.getText().toString())) {
                            // Passing "" rather than null matters, because initAccount calls
                            // password.length().
                            initAccount("", "", false);
                        }
                        if (mPopupWindow != null && mPopupWindow.isShowing()) mPopupWindow.dismiss();
                    }
                }
        );
        listView.setAdapter(mSelAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LoginUser loginUser = (LoginUser) parent.getItemAtPosition(position);
                // A row whose password is empty loads with the save box unchecked; a stored
                // password loads with it checked.
                initAccount(
                        loginUser.getUserName(),
                        loginUser.getPassword(),
                        !TextUtils.isEmpty(loginUser.getPassword()));
                mSavePwd.setChecked(!TextUtils.isEmpty(loginUser.getPassword()));
                if (mPopupWindow != null && mPopupWindow.isShowing()) mPopupWindow.dismiss();
            }
        });
        // The constructor's focusable flag and the calls below make the popup take input and close
        // on an outside touch. The non-null background is what lets outside touches and the back
        // key dismiss it on older platform versions.
        mPopupWindow = new PopupWindow(v, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
        mPopupWindow.setFocusable(true);
        mPopupWindow.setTouchable(true);
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
    }

    private void initDailog() {
        mProgressDialog = ProgressDialog.createDialog(this, null, false);
        mProgressDialog.setMessage(getString(R.string.txt_is_login));
        // When the user cancels the dialog, the presenter's running task is stopped too, so a
        // cancelled login does not finish later.
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (mLoginPresenter != null) {
                    mLoginPresenter.stopTask();
                }
            }
        });
    }

    private void showDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.show();
        }
    }

    private void hideDialog() {
        if (mProgressDialog != null) {
            // hide() keeps the dialog attached for reuse by showDialog; dismiss() is left to
            // onDestroy.
            mProgressDialog.hide();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.top_rl_view:
                openLog();
                break;
            case R.id.uaccount_select:
                // The presenter decides whether there are saved accounts to offer; when it returns
                // false the popup stays closed.
                boolean show = mLoginPresenter.showPullUser();
                if (show) {
                    mPopupWindow.update();
                    // Anchors the dropdown under the user-name field at no offset.
                    mPopupWindow.showAsDropDown(mUserNameET, 0, 0);
                }
                break;
            case R.id.login_btn:
                // A login starts only when the agreement box is ticked. Otherwise a notice appears
                // whose two buttons do nothing but close it.
                if (cbRedAgreement.isChecked()) {
                    String userName = mUserNameET.getText().toString();
                    String userPwd = mPwdET.getText().toString();

                    // Reset before each manual attempt, so an earlier value does not carry over
                    // into this login.
                    mLoginPresenter.setIsGoMainsucc(false);
                    mLoginPresenter.doLogin(userName, userPwd, mSavePwd.isChecked());

                } else {
                    Util.showDialog(this, "温馨提示", "请勾选并同意用户协议和相关隐私协议", 1, new DialogTips.onDialogOkListenner() {
                        @Override
                        public void onClick() {

                        }
                    }, new DialogTips.onDialogCancelListenner() {

                        @Override
                        public void onClick() {

                        }
                    });
                }
                break;
            // tx_register and register_tv both lead to the same registration screen.
            case R.id.tx_register:
                register();
                break;
            case R.id.forgot_password_tv:
                forgetPwd();
                break;
            case R.id.register_tv:
                register();
                break;
        }
    }

    private void openLog() {
        // In debug builds a single tap opens the log screen. Otherwise six taps, each under 500 ms
        // after the one before, are needed. Example: taps at 0, 300, 600, 900, 1200 and 1500 ms
        // reset the count on the first tap, then raise it to 1 through 5, and the sixth tap starts
        // logging. Every further fast tap starts it and shows the toast again.
        if (LogUtil.debug) {
            startActivity(new Intent(this, LogActivity.class));
        } else {
            long cur = System.currentTimeMillis();
            if (cur - lastClickTitle < 500) {
                clickCount++;
                if (clickCount >= 5) {
                    LogUtil.startLog();
                    ToastUtil.showToast(this, "调试模式启动");
                }
            } else {
                // One gap of 500 ms or more resets the count, so the run must start over.
                clickCount = 0;
            }
            lastClickTitle = cur;
        }
    }

    private void register() {

        Intent intent = new Intent(this, RegisterLoginActivity.class);
        // Goes through AppManager rather than startActivity, unlike the log and ad screens.
        AppManager.getAppManager().startActivity(this, intent);


    }

    private void forgetPwd() {
        Intent intent = new Intent(this, GetBackPwdActivity.class);
        AppManager.getAppManager().startActivity(this, intent);
    }

    @Override
    public void startAnimation() {
        showDialog();
    }

    @Override
    public void stopAnimation() {
        hideDialog();
    }

    @Override
    public void refreshPullUserAdapter(List<LoginUser> loginUsers) {
        // Clears and refills in place, which keeps the reference the adapter holds; loginUsers
        // must not be null.
        mLoginUsers.clear();
        mLoginUsers.addAll(loginUsers);
        mSelAdapter.notifyDataSetChanged();
    }

    @SuppressLint("NewApi")
    private void animation(final boolean isShow) {
        PropertyValuesHolder aHide;
        PropertyValuesHolder aShow;
        if (isShow) {
            PropertyValuesHolder.ofFloat("Y", mTopImageHeight - 90);
            aHide = PropertyValuesHolder.ofFloat("alpha", 1f, 0f);
            aShow = PropertyValuesHolder.ofFloat("alpha", 0f, 1f);
        } else {
            PropertyValuesHolder.ofFloat("Y", mImageRayHeight - 90);
            aHide = PropertyValuesHolder.ofFloat("alpha", 0f, 1f);
            aShow = PropertyValuesHolder.ofFloat("alpha", 1f, 0f);
        }
        ObjectAnimator hiedAnim = ObjectAnimator.ofPropertyValuesHolder(mContentLayout, aHide).setDuration(800);
        ObjectAnimator showAnim = ObjectAnimator.ofPropertyValuesHolder(mPowImgge, aShow).setDuration(1000);
        final AnimatorSet bouncer = new AnimatorSet();
        bouncer.setInterpolator(new LinearInterpolator());
        bouncer.playTogether(hiedAnim, showAnim);
        runOnUiThread(new Runnable() {
            @SuppressWarnings("deprecation")
            @Override
            public void run() {
                bouncer.start();
                // mPowImgge's background must be an AnimationDrawable, or this cast throws.
                AnimationDrawable animator = (AnimationDrawable) mPowImgge.getBackground();
                mPowImgge.setImageDrawable(null);
                if (isShow) {
                    animator.start();
                    // The login button stays disabled while the animation runs; onKeyDown reads
                    // that state to decide whether back cancels a login.
                    mLoginBT.setEnabled(false);
                } else {
                    animator.stop();
                    mLoginBT.setEnabled(true);
                }
            }
        });
    }


    @Override
    public void showToast(String message) {
        ToastUtil.showToast(this, message);
    }

    @Override
    public void showExitDialog(final boolean exitAll) {
        final String message = getString(R.string.clearDevice_message);
        // Posted to the UI thread so the presenter may call it from any thread; pressing OK
        // finishes only this activity.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showTipDialog(message, new DialogTips.onDialogOkListenner() {
                    @Override
                    public void onClick() {
                        finish();
                    }
                });
            }
        });
    }

    /**
     * 当前角色不能登录
     */
    public void showNoAccountDialog() {
        // The tip dialog cannot be cancelled, so the user must press OK, which only closes it.
        String message = "当前角色不能登录";
        showTipDialog(message, new DialogTips.onDialogOkListenner() {
            @Override
            public void onClick() {

            }
        });

    }

    @Override
    public void goMain() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // When ads are enabled, the ad screen opens and the restart tag and save-account
                // flag below are left unchanged.
                if (PubConstant.isADstatus.equals("ENABLE")) {
                    Intent intent = new Intent(LoginActivity.this, AdvertActivity.class);
                    startActivity(intent);

                } else {
                    AppContext.getInstance().mRestartTag = true;
                    // Marks the account as saved before the home page opens; the CLEAR_LOGIN_PWD
                    // event removes this key again.
                    PreferenceUtils.getInstance().putBoolen("is_save_account", true);
                    Intent intent = new Intent(LoginActivity.this, WebViewActivity.class);
                    String mPath = FilePathUtils.getInstance().getDefaultUnzipFile() + "/package/home/index.html";
                    String path = "file://" + mPath;
                    intent.putExtra("htmlPath", path);
                    AppManager.getAppManager().startActivity(LoginActivity.this, intent);
                }

                // Both branches start the two-second broadcast timer and hide the progress dialog
                // after one second. This activity is not finished here and stays in the back
                // stack.
                mCountDownTimer.start();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        stopAnimation();
                    }
                }, 1000);


            }
        });
    }

    private void wxPay() {
        String mURL = "http://192.168.13.233:8081/xweb/api/v2/weiXinPay/unifiedorder";
        Log.e("crm", "=======wxPay=====");
        JSONObject badyObject = new JSONObject();
        try {
            badyObject.put("orderId", "160");//orderId
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String, String> hardData = new HashMap<>();
        hardData.put("content-Type", "application/json");
        String session = OkHttpManager.getXWebLonginSession();
        hardData.put("Cookie", session);

        OkRequest request = OkHttpManager.request(this, OkHttpManager.REQUEST_TYPE.postString);
        request.setUrl(mURL);
        request.setHeaders(hardData);
        request.setContent(badyObject.toString());
        request.execute(new NetCallbckListenner() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        Log.e("crm", "=======wxPay===onResponse==" + jsonObject.toString());

                    }

                    @Override
                    public void onError(String errorMessage) {
                        try {

                            Log.e("crm", "=======wxPay===onError==" + errorMessage);
                            JSONObject jsonObject = new JSONObject(errorMessage);
                            Log.e("crm", "=======wxPay===33333==");
                            JSONObject json = jsonObject.optJSONObject("data");
                            Log.e("crm", "=======wxPay===22222==" + json);
                            if (json != null && !json.has("retcode")) {

                                IWXAPI api = WXAPIFactory.createWXAPI(LoginActivity.this, "YOUR_WECHAT_APP_ID");
                                PayReq req = new PayReq();
                                req.appId = json.getString("appid");
                                req.partnerId = json.getString("partnerid");
                                req.prepayId = json.getString("prepayid");
                                req.nonceStr = json.getString("noncestr");
                                req.timeStamp = json.getString("timestamp");
                                req.packageValue = json.getString("package");
                                req.sign = json.getString("sign");
                                req.extData = "app data"; // optional
                                boolean isSent = api.sendReq(req);
                                Log.e("crm", "=======wxPay===5555==" + isSent);

                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                });
    }

    private void loginV2() {
        String mURL = "https://www.service.example/xweb/api/v2/paymentOrder/orderAlipay";
        Map<String, String> postData = new HashMap<>();
        postData.put("orderId", "69");
        OkRequest request = OkHttpManager.request(this, OkHttpManager.REQUEST_TYPE.post);
        request.setUrl(mURL);
        request.setParams(postData);
        request.execute(new NetCallbckListenner() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                Log.e("crm", "=======orderAlipay===onResponse==" + jsonObject.toString());
                String data = jsonObject.optString("data", "");
                String data1 = new String(Base64Of3Des.decode(data));
                Log.e("crm", "=======orderAlipay===onResponse=1111=" + data1);
            }

            @Override
            public void onError(String errorMessage) {
                Log.e("crm", "=======orderAlipay===onResponse==" + errorMessage);
            }
        });


        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                String orderInfo = "alipay_sdk=alipay-sdk-java-dynamicVersionNo&app_id=YOUR_ALIPAY_APP_ID&biz_content=%7B%22body%22%3A%22%E6%B7%87%E6%BF%87%E6%A4%82%E5%AF%B0%E6%A5%80%E6%99%A2%E9%8D%9D%E4%BD%BD%E5%96%98%E6%B6%94%E7%89%88%E7%A5%B4%E7%92%87%E6%9B%AA%E7%B4%92%E9%94%9B%E4%BE%8A%E7%B4%92%22%2C%22out_trade_no%22%3A%22201703240000232%22%2C%22product_code%22%3A%22QUICK_MSECURITY_PAY%22%2C%22subject%22%3A%22%E6%BF%82%E3%83%A8%E5%BC%80%E9%8D%99%E5%B2%84%E6%8D%87%E9%8E%B4%E6%88%A0%E6%AE%91%E6%B5%BC%E6%AC%8E%E5%8D%B3%22%2C%22timeout_express%22%3A%2230m%22%2C%22total_amount%22%3A%220.03%22%7D&charset=UTF-8&format=json&method=alipay.trade.app.pay&notify_url=http%3A%2F%2Fnotify.example%3A20000%2Fxweb%2Fapi%2Fv2%2FpaymentReceive%2FreceiveAlipay&sign=slEAasxyS0aqxJQ7KHyec4u%2BU%2FJuTGUe7Es2lgCuvxtm9%2B8yGrjTWBIUIooz3a7WTVNXZI8eipU77unENkH7fcmGSNMIZWJfv7VTgCB9HOxEqvoyImveV8Hfp%2FTgQ3LIzAfdPHPsbxou6dM2CfTAR7Ky2ST5ZFWXWCh%2FjPVVdOtFSiGI2%2F5MvBb7sL9%2BWJDDAsIH9p%2BGyHHg2PE0XRqEKI6enbrhCNZo8HKKRIxhMnT2KnMbL6aV4X1aV4rpmyAO4o7eMqTgnTnXqk8WAaS2ENNVMONQYuV99fBTyQXqr7sFRESxv%2BBjpM8wqB99IHheBvglWhPHzetHCpm%2F%2B57%2Bmg%3D%3D&sign_type=RSA2&timestamp=2017-04-01+16%3A15%3A31&version=1.0&sign=slEAasxyS0aqxJQ7KHyec4u%2BU%2FJuTGUe7Es2lgCuvxtm9%2B8yGrjTWBIUIooz3a7WTVNXZI8eipU77unENkH7fcmGSNMIZWJfv7VTgCB9HOxEqvoyImveV8Hfp%2FTgQ3LIzAfdPHPsbxou6dM2CfTAR7Ky2ST5ZFWXWCh%2FjPVVdOtFSiGI2%2F5MvBb7sL9%2BWJDDAsIH9p%2BGyHHg2PE0XRqEKI6enbrhCNZo8HKKRIxhMnT2KnMbL6aV4X1aV4rpmyAO4o7eMqTgnTnXqk8WAaS2ENNVMONQYuV99fBTyQXqr7sFRESxv%2BBjpM8wqB99IHheBvglWhPHzetHCpm%2F%2B57%2Bmg%3D%3D";
                PayTask alipay = new PayTask(LoginActivity.this);
                Log.e("crm", "=====支付宝支付业务==订单信息==" + orderInfo);
                Map<String, String> result = alipay.payV2(orderInfo, true);
                Log.e("crm", "=====支付宝支付业务==支付结果==" + result.toString());
            }
        };

        // 必须异步调用
        Thread payThread = new Thread(payRunnable);
        payThread.start();

    }

    @Override
    public void showSetNetwork() {
        String message = getString(R.string.net_unavailable_prompt);
        showTipDialog(message, new DialogTips.onDialogOkListenner() {
            @Override
            public void onClick() {
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });
    }

    @Override
    public void initAccount(String userName, String password, boolean isSavePwd) {
        mUserNameET.setText(userName);
        mPwdET.setText(password);
        mPwdET.setSelection(password.length());
        mSavePwd.setChecked(isSavePwd);
    }

    private void showTipDialog(String message, final DialogTips.onDialogOkListenner listenner) {
        // Not cancellable by back or an outside touch, so the OK listener is the only way out and
        // always runs.
        DialogTips dialogTips = new DialogTips(this, message);
        dialogTips.setCancelable(false);
        dialogTips.setCanceledOnTouchOutside(false);
        dialogTips.setOkListenner(listenner);
        dialogTips.show();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        KeyBoardUtils.closeKeybord(this);
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isFlag;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // mLoginBT is disabled only by animation(true), so back during that state cancels
                // the presenter's task and hides the dialog. Returning true consumes the key, so
                // the activity stays open.
                if (!mLoginBT.isEnabled()) {
                    mLoginPresenter.stopTask();
                    stopAnimation();
                    isFlag = true;
                } else {
                    isFlag = super.onKeyDown(keyCode, event);
                }
                break;
            default:
                isFlag = super.onKeyDown(keyCode, event);
                break;
        }
        return isFlag;
    }

    @Override
    protected void onDestroy() {
        // Unregistering stops EventBus from delivering to a destroyed activity; dismissing the
        // dialog releases its window along with the activity.
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    private void startWebActivity(String Function) {
        String mPath = "file:///android_asset/package/home/index.html";
        String htmlPath = mPath + "#/" + Function;
        Log.e("Tag", htmlPath);
        Intent intent = new Intent(LoginActivity.this, WebViewActivity.class);
        intent.putExtra("htmlPath", htmlPath);
        // showBack is passed as the string "0", not as a boolean, so the receiver must read it as
        // a string.
        intent.putExtra("showBack", "0");
        AppManager.getAppManager().startActivity(LoginActivity.this, intent);
    }
}
