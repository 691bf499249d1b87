/*
 * Launch screen that asks for a fixed set of runtime permissions, then, after a delay, opens the
 * one-time guide, tries a silent login with the saved name and password, or goes to the login
 * screen. Control runs from onCreate to goCheckPermissions, then to initData (directly or through
 * the permission callback), which posts mRunnable on a static handler. For a silent login the
 * activity stays open and acts as the login view, so the presenter's callbacks choose the exit.
 * goMain opens the ad or home web page and starts a two-second timer that broadcasts an update
 * prompt, while the network, device and message callbacks send the user to LoginActivity.
 */
package com.selvono.app.other;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.selvono.AppContext;
import com.selvono.app.login.bean.LoginUser;
import com.selvono.app.login.presenter.LoginPresenter;
import com.selvono.app.login.view.ILoginView;
import com.selvono.app.login.view.LoginActivity;
import com.selvono.data.PreferenceUtils;
import com.selvono.net.FilePathUtils;
import com.selvono.utils.AppManager;
import com.selvono.utils.PermissionUtil;
import com.selvono.utils.PubConstant;
import com.selvono.utils.SPUtil;
import com.selvono.utils.ToastUtil;
import com.selvono.utils.Util;
import com.selvono.widget.DialogTips;
import com.panda.safe.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * 启动欢迎页
 *
 */
public class WelcomeActivity extends Activity implements ILoginView {
    /**
     * Only a granted result carrying this code leads to initData; a granted result with any other
     * code does nothing.
     */
    private final int PERMISSION_REQUEST_CODE = 4097;
    /**
     * The whole array is requested whenever any entry is denied, and the result callback looks
     * only at the first entry, so READ_PHONE_STATE decides the path startup takes.
     */
    private final String[] PERMISSIONS = new String[]{
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.CAMERA
    };

    /**
     * Created in initData; mRunnable is only posted from initData, so the presenter exists by the
     * time the silent-login branch uses it.
     */
    private LoginPresenter mLoginPresenter;
    /**
     * Static, so it is shared by every instance of this screen; onDestroy removes mRunnable from
     * it so a pending navigation does not run for a destroyed activity.
     */
    private static Handler mHandler = new Handler();
    String userName;
    String userPwd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        //设置Toolbar让状态栏透明化
        Util.setTranslucentStatus(this);
        // An empty string stands for nothing saved; both values are read again in initData before
        // they choose the delay.
        userName = PreferenceUtils.getInstance().getString(
                "save_name", "");
        userPwd = PreferenceUtils.getInstance().getString(
                "save_pwd", "");

        goCheckPermissions();
    }

    @Override
    protected void onDestroy() {
        mHandler.removeCallbacks(mRunnable);
        super.onDestroy();
    }

    private void initData() {
        Log.e("Tag++", "初始化");
        mLoginPresenter = new LoginPresenter(this, this);
        AppContext.getInstance().mRestartTag = true;
        userName = PreferenceUtils.getInstance().getString(
                "save_name", "");
        userPwd = PreferenceUtils.getInstance().getString(
                "save_pwd", "");
        Log.e("Tag+++密码", "".equals(userPwd) ? "" : "******");
        // With both saved values present, navigation runs on the next loop pass (0 ms); otherwise
        // the welcome layout stays visible for 2000 ms first.
        if (!"".equals(userName) && !"".equals(userPwd)) {
            mHandler.postDelayed(mRunnable, 0);
        } else {
            mHandler.postDelayed(mRunnable, 2000);
        }
        // Clears the stored crash-log flag on each start that gets past the permission step.
        PreferenceUtils.getInstance().remove("is_save_crash_log");
    }

    /**
     * 检查权限
     */
    private void goCheckPermissions() {
        // Gives the entries of PERMISSIONS not yet granted; an empty list means startup continues
        // at once without any prompt.
        List<String> deniedPermissions = PermissionUtil.findDeniedPermission(this, PERMISSIONS);
        if (!deniedPermissions.isEmpty()) {
            ActivityCompat.requestPermissions(this, PERMISSIONS, PERMISSION_REQUEST_CODE);
        } else {
            initData();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // grantResults follows the order of PERMISSIONS, so index 0 is READ_PHONE_STATE; an empty
        // array, as from a cancelled request, goes to the else branch.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == PERMISSION_REQUEST_CODE) {
                initData();
            }
        } else {
            try {
                // If showing the dialog throws, startup still continues through initData, so the
                // app moves on without the permissions.
                PermissionUtil.showMissingPermissionDialog(this);
            } catch (Exception e) {
                initData();
                e.printStackTrace();
            }
        }
    }

    //用于跳转界面
    private Runnable mRunnable = new Runnable() {
        public void run() {
            // Defaults to true, so a fresh install sees the guide once; the flag is cleared in
            // this branch, so later launches take the other one.
            boolean isGudieShow = AppContext.getInstance().getBoolean(
                    "isGudieShow", true);
            Intent intent = new Intent();
            if (isGudieShow) {//导航页
                intent.setClass(WelcomeActivity.this, GuideActivity.class);
                AppContext.getInstance().putBoolean("isGudieShow", false);

                startActivity(intent);
                finish();
                overridePendingTransition(R.anim.activity_right_in,
                        R.anim.activity_right_out);
            } else {
                // Unlike the other branches, this one does not finish the activity. Navigation
                // continues when the presenter calls goMain, or on the login screen when the login
                // fails. After a log-out (isOutLogin false) the login screen comes at once.
                if (!("".equals(userName))  && !("".equals(userPwd))
                        && PreferenceUtils.getInstance().getBoolean("isOutLogin", false)) {
                    // Cleared before each attempt from this screen; the outcome then arrives
                    // through the view callbacks below rather than as a return value.
                    mLoginPresenter.setIsGoMainsucc(false);
                    mLoginPresenter.doLogin(userName, userPwd, true);
                } else {
                    intent.setClass(WelcomeActivity.this, LoginActivity.class);
                    startActivity(intent);
                    finish();
                    overridePendingTransition(R.anim.activity_right_in,
                            R.anim.activity_right_out);
                }
            }
        }
    };

    /*
     * 管理端注册功能
     */
    private void managerRegist() {
        try {
            String defaultUrl = (String) SPUtil.get(WelcomeActivity.this,
                    "FuncZip", "FuncZipUrl", "");
            if (!Util.isNull(defaultUrl)) {
                Log.e("lx",
                        "=======/package/register/register.html====存在==");
            } else {
                // 注册应用文件夹
                File file = new File(
                        FilePathUtils.getInstance().getDefaultUnzipFile(),
                        "package");
                if (!file.exists()) {
                    file.mkdir();
                }

                // 在assets 查找package.zip
                // 如果没有 跳过
                File unZipFile = new File(
                        FilePathUtils.getInstance().getDefaultUnzipFile(),
                        "assetDir");
                if (!unZipFile.exists()) {
                    unZipFile.mkdirs();
                }
                File tempFile = new File(unZipFile.getAbsolutePath(),
                        "register_temp.zip");
                //判断文件是否存在
                if (tempFile.isFile() && tempFile.exists()) {
                    Log.e("lx", "=======temp.zip====存在= 删除 =");
                    tempFile.delete();
                }

                copyBigDataToSD(tempFile.getAbsolutePath());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void copyBigDataToSD(String strOutFileName) throws IOException {
        OutputStream myOutput = new FileOutputStream(strOutFileName);
        InputStream myInput = this.getAssets().open("package.zip");
        byte[] buffer = new byte[1024];
        int length = myInput.read(buffer);
        while (length > 0) {
            myOutput.write(buffer, 0, length);
            length = myInput.read(buffer);
        }
        myOutput.flush();
        myInput.close();
        myOutput.close();
        Log.e("lx", "=======temp.zip====复制完成 =");
        File outFile = new File(strOutFileName);

        boolean isUnzipComplete = Util.unZipResourcePackage(outFile,
                FilePathUtils.getInstance().getDefaultUnzipFile() + "/");
        Log.e("lx", "=======isUnzipComplete=====" + isUnzipComplete);

        if (isUnzipComplete && outFile.exists()) {
            Log.e("lx", "=======删除原zip包=====");
            outFile.delete();
        }
    }

    /**
     * The animation and account callbacks do nothing on this screen.
     */
    @Override
    public void stopAnimation() {

    }

    @Override
    public void startAnimation() {

    }

    @Override
    public void refreshPullUserAdapter(List<LoginUser> users) {

    }

    @Override
    public void initAccount(String userName, String password,
                            boolean isSingle) {
    }

    @Override
    public void goMain() {
        runOnUiThread(new Runnable() {
            public void run() {
                //跳转启动页广告页面
                if (PubConstant.isADstatus.equals("ENABLE")) {
                    Intent intent = new Intent(WelcomeActivity.this, AdvertActivity.class);
                    startActivity(intent);
                } else {
                    AppContext.getInstance().mRestartTag = true;
                    PreferenceUtils.getInstance().putBoolen("is_save_account",true);
                    Intent intent = new Intent(WelcomeActivity.this,WebViewActivity.class);
                    String path = "file://" + FilePathUtils.getInstance().getDefaultUnzipFile() + "/package/home/index.html";
                    intent.putExtra("htmlPath", path);
                    AppManager.getAppManager().startActivity(WelcomeActivity.this, intent);
                }
                //升级遮罩层：计时结束时发一次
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

    /**
     * Runs for 2000 ms in total with a 1000 ms interval; onTick is empty, so only onFinish
     * matters. As a field, one timer serves every goMain call.
     */
    private CountDownTimer mCountDownTimer = new CountDownTimer(2000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {

            WelcomeActivity.this.sendBroadcast(new Intent("WebViewActivity_SHOW_UPDATA_SOFT"));
            mCountDownTimer.cancel();
        }
    };

    @Override
    public void showSetNetwork() {
        // The dialog cannot be cancelled, so OK is the only way on from here.
        String message = getString(R.string.net_unavailable_prompt);
        showTipDialog(message, new DialogTips.onDialogOkListenner() {
            @Override
            public void onClick() {
                // goLogin finishes this screen first, then Wi-Fi settings open on top of the login
                // screen, so returning from settings lands on login.
                goLogin();
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });
    }

    @Override
    public void showExitDialog(boolean isRemindPush) {
        final String message = getString(R.string.clearDevice_message);
        // Posted to the UI thread so the dialog is built there, whatever thread the presenter
        // calls from.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showTipDialog(message, new DialogTips.onDialogOkListenner() {
                    @Override
                    public void onClick() {
                        goLogin();
                    }
                });
            }
        });
    }

    @Override
    public void showToast(String msg) {
        ToastUtil.showToast(this, msg);
        // Every message from the presenter ends the silent login here: after the toast the user is
        // sent to the login screen.
        goLogin();
    }

    /**
     * 自动登录不成功时转到登录页
     */
    private void goLogin() {
        startActivity(new Intent(WelcomeActivity.this, LoginActivity.class));
        // Finishing removes the welcome screen from the back stack, so Back from login does not
        // return here.
        finish();
    }

    private void showTipDialog(String message, final DialogTips.onDialogOkListenner listenner) {
        DialogTips dialogTips = new DialogTips(this, message);
        // With both flags off, neither Back nor a tap outside can close the dialog; only the OK
        // listener moves on.
        dialogTips.setCancelable(false);
        dialogTips.setCanceledOnTouchOutside(false);
        dialogTips.setOkListenner(listenner);
        dialogTips.show();
    }
}
