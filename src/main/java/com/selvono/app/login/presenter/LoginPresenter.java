/*
 * Runs a multi-step login against several backends and moves the view to the main screen only when
 * every tracked step has succeeded. doLogin validates the input and then posts to the xweb login.
 * On success that chains into the cookie login, which starts four branches at once: advert config,
 * user details, work modules and the message-center login. The work-module branch also triggers a
 * public zip download through the model. Steps report through shared int flags (0 pending, 1 ok,
 * -1 failed). checkSuccess reads the flags and navigates once, while checkFailed stops the attempt
 * on any -1 and mIsRunTag makes late callbacks do nothing after a stop or failure.
 */
package com.selvono.app.login.presenter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.request.target.Target;
import com.selvono.AppContext;
import com.selvono.RequestConfig;
import com.selvono.app.login.bean.LoginUser;
import com.selvono.app.login.model.ILoginModel;
import com.selvono.app.login.model.LoginModel;
import com.selvono.app.login.view.ILoginView;
import com.selvono.data.DataCache;
import com.selvono.data.PreferenceUtils;
import com.selvono.data.db.DbOpenHelper;
import com.selvono.entity.ModuleFunc;
import com.selvono.im.entity.User;
import com.selvono.im.manager.IMMsgCenter;
import com.selvono.im.manager.UserManager;
import com.selvono.msgsync.EncryptCenter;
import com.selvono.msgsync.MsgSyncCenter;
import com.selvono.net.FilePathUtils;
import com.selvono.net.NetCallbckListenner;
import com.selvono.net.OkHttpManager;
import com.selvono.net.OkRequest;
import com.selvono.utils.LogUtil;
import com.selvono.utils.PubConstant;
import com.selvono.utils.Util;
import com.panda.safe.R;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.litepal.crud.DataSupport;

public class LoginPresenter implements ILoginPresenter {

    /**
     * Tri-state step results read by checkSuccess and checkFailed: 0 means pending, 1 succeeded,
     * -1 failed.
     */
    private int mXwebLogin;
    private int mMxmLogin;
    private int mPublicZipDownload;
    /**
     * Starts at 1 and is not reset by xwebLogin, so checkSuccess only waits on it after
     * getWorkFuncs has set it to -1.
     */
    private int mWorkFuncs = 1;
    /**
     * Local module list taken in doLogin and sent by getWorkFuncs.
     */
    private String mModuleFuncs;
    /**
     * Guards checkSuccess so goMain is posted at most once per attempt; setIsGoMainsucc lets the
     * view reset it.
     */
    private boolean isGoMainSucc;
    /**
     * Set by stopTask and checkFailed, cleared by xwebLogin; while true, the cookie-login
     * response, checkSuccess and the posted goMain all do nothing.
     */
    private boolean mIsRunTag;
    /**
     * The "user" object from the xweb login response; getUserInfo reads profile fields from it
     * later, so it must be set before that response is handled.
     */
    private JSONObject userInfo;
    private String roleName;
    private String rolecode;
    private String mDeviceId;
    private String mAppVersion;
    private String mPhone;
    /**
     * Set to 1 by both message-center callbacks; checkSuccess does not read it, so the IM outcome
     * never holds up navigation.
     */
    private int mMsgCenterLogin;
    /**
     * The "emp" id from getUserInfo; the message-center failure path only stores it when it is
     * already filled in.
     */
    private String loginId = "";
    private ILoginView mLoginView;
    private Context ct;
    private ILoginModel mLoginModel;
    /**
     * Holds the last worker thread started by getUserInfo's response handler.
     */
    private Thread mThread;


    public LoginPresenter(ILoginView loginView, Context ct) {
        mLoginView = loginView;
        this.ct = ct;
        mLoginModel = new LoginModel();
        isGoMainSucc = false;

        // If an earlier response wiped local data and set "clear_client", only the exit dialog is
        // shown. The early return leaves the account prefill, IM config and device fields unset.
        boolean flag = PreferenceUtils.getInstance().getBoolean("clear_client", false);
        if (flag) {
            mLoginView.showExitDialog(true);
            return;
        }
        String username = PreferenceUtils.getInstance().getString("save_name", "");
        String password = PreferenceUtils.getInstance().getString("save_pwd", "");
        boolean isSavePwd = PreferenceUtils.getInstance().getBoolean("is_save_account", true);

        mLoginView.initAccount(username, password, isSavePwd);

        // The encryption hosts are set before IM is configured. getServerInfo sets them again
        // before its own request.
        EncryptCenter.getInstance().setAppHost(AppContext.getInstance().getAppHost());
        EncryptCenter.getInstance().setMchlHost("https://www.app-host.example/mchl/jsse");
        mDeviceId = Util.getDevId(ct);
        // The literal "sightseer" account skips IM setup here, just as login skips loginMsgCenter
        // for it.
        if (!username.equals("sightseer")) {
            IMMsgCenter.initConfig(ct, "https://www.app-host.example/mchl/jsse", "test.im-host.example", 5230, mDeviceId,
                    "111111", "tcp://www.app-host.example:16884", mDeviceId, "YOUR_APP_KEY");
            IMMsgCenter.setEmpImageAdressPath(AppContext.getInstance().getAppHost());
        }

        mAppVersion = Util.getSoftVersion();
        mPhone = Util.getPhone(ct);

    }

    public void setIsGoMainsucc(boolean flag) {
        this.isGoMainSucc = flag;
    }

    /**
     * Sends device headers to the server-info endpoint and stores its "EM" value as the server
     * version in EncryptCenter. Only after that does it continue into xwebLogin; a failed request
     * counts as an xweb failure.
     */
    private void getServerInfo(final String username, final String password, final boolean isSavePwd) {
        EncryptCenter.getInstance().setAppHost(AppContext.getInstance().getAppHost());
        EncryptCenter.getInstance().setMchlHost("https://www.app-host.example/mchl/jsse");
        Map<String, String> header = new HashMap<>();
        header.put("X-xSimple-IMEI", mDeviceId);
        header.put("X-xSimple-AppKey", "YOUR_APP_KEY");
        header.put("X-xSimple-AppTopEM", "['AEM']");
        String url = AppContext.getInstance().getAppHost() + "/server/info";
        OkHttpManager.request(ct, OkHttpManager.REQUEST_TYPE.get).setHeaders(header).setUrl(url)
                .execute(new NetCallbckListenner() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                String version = jsonObject.optString("EM", "");
                EncryptCenter.getInstance().setCurrentServerVersionn(version);
                xwebLogin(username.toLowerCase(), password, isSavePwd);
            }

            @Override
            public void onError(String errorMessage) {
                mXwebLogin = -1;
                checkFailed(errorMessage);
            }
        });
    }

    /**
     * 是否显示下拉账号列表
     */
    @Override
    public boolean showPullUser() {
        // The user list is loaded twice: once to fill the drop-down adapter and once to decide
        // whether it has any entries.
        mLoginView.refreshPullUserAdapter(mLoginModel.loadAllUser());
        return mLoginModel.loadAllUser().size() > 0;
    }

    @Override
    public void removeLoginUser(String name) {
        // The LoginUser passed to the model carries only the name, with an empty password.
        mLoginModel.removeUser(new LoginUser(name, ""));
    }

    @SuppressLint("DefaultLocale")
    @Override
    public void doLogin(final String username, final String password, final boolean isSavePwd) {
        // An empty username or password only shows a toast; no flags change and no request is
        // sent.
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
            mLoginView.showToast(ct.getResources().getString(R.string.txt_username_not_null));
            return;
        }
        if (!Util.isNetConnect(ct)) {
            mLoginView.showSetNetwork();
            return;
        }
        // mModuleFuncs is read here so getWorkFuncs can send it once the cookie login answers. The
        // username is lowercased with the default locale, which is why lint is suppressed, so
        // "Alice" is sent as "alice".
        mLoginView.startAnimation();
        mModuleFuncs = mLoginModel.queryFuncs();
        xwebLogin(username.toLowerCase(), password, isSavePwd);
    }

    @SuppressLint("DefaultLocale")
    private void login(final String username, final String password, final boolean isSavePwd) {
        Map<String, String> postData = new HashMap<>();
        postData.put(RequestConfig.GetCookie.user.toString(), username);
        postData.put(RequestConfig.GetCookie.password.toString(), password);
        postData.put(RequestConfig.GetCookie.remember.toString(), RequestConfig.GetCookie.remember.getValue());
        OkRequest request = OkHttpManager.request(ct, OkHttpManager.REQUEST_TYPE.post);
        request.setUrl(RequestConfig.GetCookie.url.getValue());
        request.setParams(postData);
        request.execute(new NetCallbckListenner() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                // An earlier failure or stopTask has set mIsRunTag, so this response starts no
                // further branches.
                if (mIsRunTag) {
                    return;
                }
                // The advert, user-info and work-module requests go out together and report back
                // through their own flags. The advert request has no flag.
                getAdverData();
                getUserInfo(username, password, isSavePwd);
                getWorkFuncs();
                if (!username.equals("sightseer"))
                    loginMsgCenter(username, password);
            }

            @Override
            public void onError(String errorMessage) {
                mMxmLogin = -1;

                checkFailed(errorMessage);
            }
        });
    }

    /**
     * stopTask cancels requests by URL, so it rebuilds this same string to cancel the advert
     * request. The resolution part depends only on screen height.
     */
    private String getAdverUrl() {
        return AppContext.getInstance().getXwebHost() + "/api/v1/dms/advertise/init?adResolutionNumber=" + getResolution();
    }

    /**
     * Loads advert settings into PubConstant. Errors are ignored and no step flag is touched, so
     * the advert never blocks or fails the login.
     */
    private void getAdverData() {

        String url = getAdverUrl();

        OkRequest request1 = OkHttpManager.request(ct, OkHttpManager.REQUEST_TYPE.get);
        request1.setUrl(url);
        request1.execute(new NetCallbckListenner() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                Log.e("Tag", jsonObject.toString());
                boolean success = jsonObject.optBoolean("status", false);
                Log.e("Tag", success + "");
                // Fields are read only when "status" is true. A missing "status" field defaults
                // the advert to "ENABLE", and only that status starts the image prefetch.
                if (success) {
                    JSONObject json0bject = jsonObject.optJSONObject("data");
                    Log.e("Tag+++Data", json0bject.toString());
                    PubConstant.imageAddress = json0bject.optString("imageAddress", "");
                    PubConstant.isADstatus = json0bject.optString("status", "ENABLE");
                    PubConstant.isOpenUrl = json0bject.optBoolean("openUrl", false);
                    PubConstant.adVerUrl = json0bject.optString("url", "");
                    if (PubConstant.isADstatus.equals("ENABLE")) {
                        downloadImage(ct, AppContext.getInstance().getAppHost() + PubConstant.imageAddress);
                    }
                }
            }

            @Override
            public void onError(String errorMessage) {

            }
        });
    }

    /**
     * Maps screen height to an advert resolution number: a height of 1920 or less gives 7, so a
     * 1920-pixel screen gets 7 and a 2340-pixel screen gets 5.
     */
    private int getResolution() {
        int res;
        if (getScreenHeight(ct) <= 1920) {
            Log.e("Tag++", "7");
            res = 7;
        } else {
            Log.e("Tag++", "6");
            res = 5;
        }
        return res;
    }

    public int getScreenHeight(Context context) {
        Resources res = context.getResources();
        return res.getDisplayMetrics().heightPixels;
    }

    /**
     * 下载图片
     */
    public static void downloadImage(final Context context, final String url) {
        // Prefetches the image at its original size through Glide on a new thread. Any exception
        // is printed and dropped, so a failed prefetch has no effect on login.
        final GlideUrl glideUrl = new GlideUrl(url);
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    Glide.with(context)
                            .load(glideUrl)
                            .downloadOnly(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @SuppressLint("DefaultLocale")
    private void xwebLogin(final String username, final String password, final boolean isSavePwd) {
        // Starts a fresh attempt by clearing the stop flag and resetting the cookie and zip flags
        // to pending.
        mIsRunTag = false;
        mMxmLogin = 0;
        mPublicZipDownload = 0;
        Map<String, String> postData = new HashMap<>();
        postData.put(RequestConfig.XwebLogin.loginName.toString(), username);
        postData.put(RequestConfig.XwebLogin.password.toString(), password);
        postData.put(RequestConfig.XwebLogin.remember.toString(), RequestConfig.GetCookie.remember.getValue());
        OkRequest request = OkHttpManager.request(ct, OkHttpManager.REQUEST_TYPE.post);
        request.setUrl(RequestConfig.XwebLogin.url.getValue());
        request.setParams(postData);
        request.execute(new NetCallbckListenner() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                try {
                    userInfo = jsonObject.optJSONObject("user");
                    // With no "user" object the xweb step fails. Because the message is empty,
                    // checkFailed stops the animation without a toast.
                    if (userInfo == null) {
                        mXwebLogin = -1;
                        checkFailed("");
                        return;
                    }
                    rolecode = userInfo.optString("roleType", "");
                    roleName = userInfo.optString("roleName", "");
                    String openId = userInfo.optString("openId", "");
                    String nickname = userInfo.optString("nickname", "");
                    // openId and nickname are written to preferences before the role check, so
                    // they are kept even for a rejected role.
                    PreferenceUtils.getInstance().putString("open_id", openId);
                    PreferenceUtils.getInstance().putString("nick_name", nickname);
                    // roleType "1" is refused: the step fails silently and a no-account event is
                    // posted on EventBus instead.
                    if ("1".equalsIgnoreCase(rolecode)) {
                        mXwebLogin = -1;
                        checkFailed("");
                        sendNoAccountMsg();
                        return;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                mXwebLogin = 1;
                login(username.toLowerCase(), password, isSavePwd);
            }

            @Override
            public void onError(String errorMessage) {
                mXwebLogin = -1;
                checkFailed(errorMessage);
            }
        });
    }

    private void getAccessToken() {
    }

    @Override
    public void stopTask() {
        // Set first so any callback that lands during cancellation does nothing.
        mIsRunTag = true;
        String url = AppContext.getInstance().getAppHost() + "/server/info";
        OkHttpManager.cancelTask(url);

        // Each in-flight request is cancelled by its URL, including the public zip download, whose
        // path is looked up in the ModuleFunc table by status "PUBLICPACKAGE".
        OkHttpManager.cancelTask(RequestConfig.GetCookie.url.getValue());
        OkHttpManager.cancelTask(RequestConfig.GetUserInfo.url.getValue());
        OkHttpManager.cancelTask(RequestConfig.XwebLogin.url.getValue());
        OkHttpManager.cancelTask(RequestConfig.GetWorkFuncs.url.getValue());
        OkHttpManager.cancelTask(getAdverUrl());
        ModuleFunc publicFunc = DataSupport.where("status = ?", "PUBLICPACKAGE").findFirst(ModuleFunc.class, false);
        if (publicFunc != null) {
            OkHttpManager.cancelTask(AppContext.getInstance().getAppHost() + publicFunc.getZip());
        }
        // Also logs out of the IM message center that loginMsgCenter may have joined.
        IMMsgCenter.logout(ct, null);
    }

    /**
     * Synchronized because the flags are set from network callbacks and worker threads. Navigation
     * needs the cookie, xweb, zip and work-module flags all at 1, no earlier navigation and no
     * stop.
     */
    private synchronized void checkSuccess() {
        if (mMxmLogin == 1 && mXwebLogin == 1 &&
                mPublicZipDownload == 1 && mWorkFuncs == 1 && !isGoMainSucc && !mIsRunTag) {
            isGoMainSucc = true;
            // goMain is posted to the main looper because this can run on a background thread.
            // mIsRunTag is checked again because stopTask may run between the post and the run.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (!mIsRunTag) {
                        mLoginView.goMain();
                    }
                }
            });
        }
    }

    /**
     * Acts only if some flag is already -1, so callers set their flag before calling. An empty
     * message still stops the attempt but shows no toast.
     */
    private void checkFailed(String msg) {
        if (mMxmLogin == -1 || mXwebLogin == -1 || mPublicZipDownload == -1 || mWorkFuncs == -1) {
            mIsRunTag = true;
            mLoginView.stopAnimation();
            if (!TextUtils.isEmpty(msg)) {
                String errMessage = parseErr(msg);
                mLoginView.showToast(errMessage);
            }
        }
    }

    /**
     * 获取工作模块数据
     */
    private void getWorkFuncs() {
        Map<String, String> postData = new HashMap<>();
        // Sends the module list read in doLogin under the GetUserInfo "modules" key.
        postData.put(RequestConfig.GetUserInfo.modules.toString(), mModuleFuncs);
        OkRequest request = OkHttpManager.request(ct, OkHttpManager.REQUEST_TYPE.post);
        request.setUrl(RequestConfig.GetWorkFuncs.url.getValue());
        request.setParams(postData);
        request.execute(new NetCallbckListenner() {
            @Override
            public void onResponse(final JSONObject jsonObject) {
                // Success here only marks the work-module step. The model then handles the
                // response on a new thread and reports the zip download through
                // zipDwonloadListenner, which is the callback that calls checkSuccess.
                mWorkFuncs = 1;
                new Thread() {
                    @Override
                    public void run() {
                        mLoginModel.initModuleFuncs(jsonObject, zipDwonloadListenner);
                    }
                }.start();
            }

            @Override
            public void onError(String errorMessage) {
                mWorkFuncs = -1;
                checkFailed(errorMessage);
            }
        });
    }

    /**
     * 登录消息中心
     */
    private void loginMsgCenter(String name, String pwd) {
        // Both outcomes set the message-center flag and call checkSuccess, so a failed IM login
        // does not stop navigation.
        IMMsgCenter.login(ct, name, pwd, "YOUR_APP_KEY", new MsgSyncCenter.RequstListener() {
            @Override
            public void success(JSONObject paramJSONObject) {
                mMsgCenterLogin = 1;
                checkSuccess();
                try {
                    // After a successful login, broadcasts a "sys" message to this package only.
                    // The action is read from the manifest meta-data key "pushmsg.action"; a
                    // missing package only logs.
                    ApplicationInfo applicationInfo = ct.getPackageManager().getApplicationInfo(ct.getPackageName(), PackageManager.GET_META_DATA);
                    Intent intent = new Intent(applicationInfo.metaData.getString("pushmsg.action"));
                    intent.setPackage(ct.getPackageName());
                    intent.putExtra("package", ct.getPackageName());
                    intent.putExtra("type", "sys");
                    ct.sendBroadcast(intent);
                } catch (PackageManager.NameNotFoundException e) {
                    LogUtil.exception(e);
                }
            }

            @Override
            public void faild(JSONObject paramJSONObject) {
                // When getUserInfo has already set loginId, it is stored as the HTTP user in
                // MsgSyncCenter and in the "msgSyncCenter" preferences.
                if (!Util.isNull(loginId)) {
                    SharedPreferences sp = ct.getSharedPreferences("msgSyncCenter", Context.MODE_PRIVATE);
                    MsgSyncCenter.getInstance(ct).setHttpUser(loginId);
                    sp.edit().putString("httpUser", loginId).apply();
                }
                mMsgCenterLogin = 1;
                checkSuccess();
            }
        });
    }

    /**
     * 获取用户详细信息
     */
    protected void getUserInfo(final String username, final String password, final boolean isSavePwd) {
        Map<String, String> postData = new HashMap<>();
        postData.put(RequestConfig.GetUserInfo.key.toString(), RequestConfig.GetUserInfo.key.getValue());
        postData.put(RequestConfig.GetUserInfo.token.toString(), mDeviceId);
        postData.put(RequestConfig.GetUserInfo.imei.toString(), mDeviceId);
        postData.put(RequestConfig.GetUserInfo.plat.toString(), RequestConfig.GetUserInfo.plat.getValue());
        postData.put(RequestConfig.GetUserInfo.ver.toString(), mAppVersion);
        postData.put(RequestConfig.GetUserInfo.tname.toString(), RequestConfig.GetUserInfo.tname.getValue());
        postData.put(RequestConfig.GetUserInfo.vtype.toString(), RequestConfig.GetUserInfo.vtype.getValue());
        postData.put(RequestConfig.GetUserInfo.phone.toString(), mPhone);
        postData.put(RequestConfig.GetUserInfo.from.toString(), RequestConfig.GetUserInfo.from.getValue());
        postData.put(RequestConfig.GetUserInfo.login.toString(), username);
        postData.put(RequestConfig.GetUserInfo.modules.toString(), "");
        OkRequest request = OkHttpManager.request(ct, OkHttpManager.REQUEST_TYPE.post);
        request.setUrl(RequestConfig.GetUserInfo.url.getValue());
        request.setParams(postData);
        request.execute(new NetCallbckListenner() {
            @Override
            public void onResponse(final JSONObject jsonObject) {
                try {
                    Log.e("OkRequest", "getUserInfo:" + jsonObject);

                    mThread = new Thread() {
                        public void run() {
                            String deviceType = jsonObject.optString("deviceType");
                            // "device" wipes the database, preferences and cache. "clear_client"
                            // is written after the clear so that it survives, and the next
                            // construction then shows the exit dialog.
                            if (deviceType.equals("device")) {//清除本地数据
                                DbOpenHelper.getInstance(ct).removeDB();
                                PreferenceUtils.getInstance().clear();
                                FilePathUtils.deleteAllCacel();
                                PreferenceUtils.getInstance().putBoolen("clear_client", true);
                                mLoginView.showExitDialog(true);
                            } else if (deviceType.equals("dodelete") || deviceType.equals("account") || deviceType.equals("isdelete")) {
                                mLoginView.showExitDialog(false);
                            } else {
                                // The user id comes from this response's "emp" object, but the
                                // profile fields come from userInfo, which the xweb login stored.
                                JSONObject mxmUserInfo = jsonObject.optJSONObject("emp");
                                loginId = mxmUserInfo.optString("id");
                                User user = UserManager.getInstance(ct).getUserById(loginId);
                                user.setName(userInfo.optString("userName", "").trim());
                                AppContext.getInstance().employeeType = rolecode;
                                user.mail = userInfo.optString("email");
                                user.imgUrl = userInfo.optString("imageAddress");
                                user.phone = userInfo.optString("phone");
                                user.telPhone = userInfo.optString("telephone");
                                UserManager.getInstance(ct).saveUser(user);

                                AppContext.getInstance().setUserIconImage(user.imgUrl);
                                AppContext.getInstance().setUserName(user.getName());
                                AppContext.getInstance().setUserRole(roleName);
                                AppContext.getInstance().setUserId(loginId);
                                AppContext.getInstance().setUserEmail(userInfo.optString("email"));
                                AppContext.getInstance().setUserPhone(userInfo.optString("phone"));

                                // "data" holds the whole xweb user object, next to the id, display
                                // name and role code.
                                JSONObject user_info_json = null;
                                try {
                                    user_info_json = new JSONObject();
                                    user_info_json.put("data", userInfo);
                                    user_info_json.put("id", loginId);
                                    user_info_json.put("loginName", user.getName());
                                    user_info_json.put("roles", rolecode);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                DataCache.getInstance().put("user_info", user_info_json.toString());
                                PreferenceUtils.getInstance().putString("user_info", user_info_json.toString());
                                // 版本更新地址
                                DataCache.getInstance().put("update_url", jsonObject.optString("url", ""));
                                // 版本更新
                                DataCache.getInstance().put("Update_vf", jsonObject.optString("vf", ""));
                                PreferenceUtils.getInstance().putBoolen("isOutLogin", true);

                                // The flag is set and navigation may be posted before the
                                // credentials below are saved. Those writes still run on this
                                // thread either way.
                                mMxmLogin = 1;
                                checkSuccess();
                                PreferenceUtils.getInstance().putBoolen("is_save_account", isSavePwd);
                                PreferenceUtils.getInstance().putString("save_name", username);
                                // The password is saved in the model and in preferences only when
                                // saving is on; otherwise it is stored as empty and removed from
                                // preferences.
                                mLoginModel.saveUser(username, isSavePwd ? password : "");
                                if (isSavePwd) {
                                    PreferenceUtils.getInstance().putString("save_pwd", password);
                                } else {
                                    PreferenceUtils.getInstance().remove("save_pwd");
                                }
                            }
                        }
                    };
                    mThread.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String errorMessage) {
                mMxmLogin = -1;
                checkFailed(errorMessage);
            }
        });
    }

    /**
     * Posts a JSONObject whose "action" is the no-account key on the default EventBus, for
     * subscribers to show the no-account case. A JSON error is only printed.
     */
    private void sendNoAccountMsg() {
        try {
            JSONObject obj = new JSONObject();
            obj.put("action", PubConstant.KEY_NO_ACCOUNT);
            EventBus.getDefault().post(obj);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Turns an error body into a display message. JSON input is mapped by "errorCode":
     * {"errorCode":"disabled"} gives the disabled-user string. Otherwise a body with both "status"
     * and "message" uses "message", and anything else uses its "errorMessage" field, which is
     * empty when absent.
     */
    private String parseErr(String errorMessage) {
        try {
            if (!TextUtils.isEmpty(errorMessage)) {
                JSONObject errObj = new JSONObject(errorMessage);
                errorMessage = errObj.optString("errorMessage");
                String errCord = errObj.optString("errorCode");
                if ("unknown".equals(errCord)) {
                    errorMessage = ct.getResources().getString(R.string.user_does_not_exist);
                } else if ("disabled".equals(errCord)) {
                    errorMessage = ct.getResources().getString(R.string.user_has_been_disabled);
                } else if ("authentication".equals(errCord)) {
                    errorMessage = ct.getResources().getString(R.string.user_or_password_error);
                } else if (errObj.has("status") && errObj.has("message")) {
                    errorMessage = errObj.optString("message");
                }
            }
        } catch (Exception e) {
            // Input that is not JSON fails while parsing, before any reassignment, so the raw text
            // is matched instead: "unknown account" becomes the user-not-found string, and
            // unmatched text is returned as is.
            e.printStackTrace();
            if ("unknown account".equals(errorMessage)) {
                errorMessage = ct.getResources().getString(R.string.user_does_not_exist);
            } else if ("disabled account".equals(errorMessage)) {
                errorMessage = ct.getResources().getString(R.string.user_has_been_disabled);
            } else if ("authentication account error".equals(errorMessage)) {
                errorMessage = ct.getResources().getString(R.string.user_or_password_error);
            }
        }
        return errorMessage;
    }

    /**
     * Receives the public zip outcome from the model's module setup. Success completes the last
     * flag checkSuccess waits on; failure stops the attempt with a toast asking the user to
     * download again.
     */
    private PublicZipDwonloadListenner zipDwonloadListenner = new PublicZipDwonloadListenner() {

        @Override
        public void callBack(boolean isSuccess) {
            if (isSuccess) {
                mPublicZipDownload = 1;
                checkSuccess();
            } else {
                mPublicZipDownload = -1;
                checkFailed(ct.getResources().getString(R.string.zip_download_again));
            }
        }

    };

    /**
     * The callback the model calls once with whether the public zip download succeeded.
     */
    public static interface PublicZipDwonloadListenner {
        void callBack(boolean isSuccess);
    }

}
