/*
 * Application subclass that, once per process in onCreate, sets up crash reporting, sharing,
 * logging, image caching, networking, the local database, message sync, the reminder service, the
 * X5 web engine and WeChat registration, and publishes itself through the static getInstance. It
 * also acts as a shared store. The user profile getters and setters all route through
 * getString/putString to PreferenceUtils under fixed keys, and return an empty string when a key
 * was never written. The host getters give the base addresses that RequestConfig builds endpoint
 * URLs from, and getAppHost can be overridden by a stored preference. getInstance returns null
 * until onCreate has run.
 */
package com.selvono;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.support.multidex.MultiDex;
import android.util.Log;

import cn.sharesdk.framework.ShareSDK;

import com.selvono.data.PreferenceUtils;
import com.selvono.im.util.ImageUtil;
import com.selvono.msgsync.MsgSyncCenter;
import com.selvono.net.OkHttpManager;
import com.selvono.receiver.PushMsgReceiver;
import com.selvono.remind.RemindService;
import com.selvono.utils.CrashHandler;
import com.selvono.utils.LogUtil;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.panda.safe.R;
import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.smtt.sdk.QbSdk;
import com.wxpay.Constants;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.LitePalApplication;

public class AppContext extends Application {

    public static int jianpan_height = 0;

    /**
     * Preference keys for the basic user profile; each getter/setter pair below reads and writes
     * one of them as a string.
     */
    private static final String USER_HEAD = "user_head";
    private static final String USER_NAME = "user_name";
    private static final String USER_ROLE = "user_role";
    private static final String USER_ID = "user_id";
    private static final String USER_PHONE = "user_phone";
    private static final String USER_EMAIL = "user_email";

    /**
     * Separate keys for the CRM profile, so the CRM head photo and the basic head photo under
     * USER_HEAD are stored independently.
     */
    private static final String USER_CRM_HEAD = "user_crm_head";
    private static final String USER_CRM_ID = "user_crm_id";
    private static final String USER_CRM_POST = "user_crm_post";
    private static final String USER_CRM_SUPERIOR = "user_crm_superior";
    private static final String USER_CRM_DEPT = "user_crm_dept";
    private static final String USER_CRM_SUPER_HEAD = "user_crm_super_head";
    private static final String USER_CRM_SUPER_NAME = "user_crm_super_name";
    private static final String USER_CRM_SUPER_ID = "user_crm_super_id";

    /**
     * Static so that code without a Context, such as RequestConfig, can reach the hosts and
     * preferences; it is null until onCreate assigns it.
     */
    private static AppContext mInstance;
    /**
     * Created in onCreate as a single-thread executor, so submitted tasks run one at a time in
     * submission order; it is null before onCreate.
     */
    public ExecutorService executorService;
    public String employeeType = "";
    public int roleID = -1;

    public boolean mRestartTag;

    public AppContext() {
    }

    public static AppContext getInstance() {
        return mInstance;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Published before any other setup, because the sign-out listener below dereferences
        // mInstance and anything calling getInstance during initialisation needs it non-null.
        mInstance = this;
        //初始化全局的异常处理器
        CrashHandler.getInstance().init(this);
        //获取腾讯的全局的异常信息
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", true);

        //初始化ShareSdk
        ShareSDK.initSDK(this);

        //初始化线程池
        executorService = Executors.newSingleThreadExecutor();

        //初始化日志管理类
        LogUtil.init(this);

        //初始化图片缓存
        ImageUtil.init(this);
        // ImageLoader must be configured before any display call, and Application.onCreate runs
        // before any activity is created.
        initImageLoader();

        //访问服务器管理
        OkHttpManager.init(this);

        //初始化本地数据库
        LitePalApplication.initialize(this);

        /******************************模块同步中心**********************************/
        //指定这个唯一分辨模块的ID
        MsgSyncCenter.getInstance(this).setMsgCallback("com.selvono.xsimple.pushmsg_dms");
        //设置异地登录强制退出的监听
        MsgSyncCenter.getInstance(this).addDwlineListener(new MsgSyncCenter.DwlineListener() {
            @Override
            public void dwline() {
                // Builds the payload handed to PushMsgReceiver: type dwline, both logout flags
                // true, and a title and message taken from localised string resources.
                JSONObject jo = new JSONObject();
                try {
                    jo.put("type","dwline");
                    jo.put("mqtt_logout",true);
                    jo.put("message", mInstance.getResources().getString(R.string.abnormal_login_quit));
                    jo.put("title", mInstance.getResources().getString(R.string.abnormal_login));
                    jo.put("isLogout",true);
                } catch (JSONException e) {
                    // A JSONException is only logged, and the partly filled object is still passed
                    // on below.
                    e.printStackTrace();
                }
                PushMsgReceiver.mxmPush(mInstance,jo,1);
            }
        });

        //初始化日程提醒类
        Intent remindService = new Intent(this,RemindService.class);
        // Started at app start-up; calling startService on an already running service only
        // delivers another start command to it.
        startService(remindService);

        initX5();

        //向微信注册
        Log.e("Tag","注册");
        // The API handle is kept in the static Constants.api, so this one registered instance can
        // be shared.
        Constants.api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        Constants.api.registerApp("YOUR_WECHAT_APP_ID");

        // The receiver repeats registerApp whenever the refresh broadcast arrives. It is
        // registered on the application and is not unregistered, so it stays active for the life
        // of the process.
        registerReceiver(new BroadcastReceiver(){

            @Override
            public void onReceive(Context context, Intent intent) {
                // 将应用id注册到微信
                Constants.api.registerApp("YOUR_WECHAT_APP_ID");

            }}, new IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install must run here, before onCreate, so classes in secondary dex files can
        // be loaded by the time onCreate touches the SDKs.
        MultiDex.install(this);
    }


    /**
     * Starts X5 environment initialisation with a callback that only logs whether view
     * initialisation succeeded; onCoreInitFinished does nothing.
     */
    private void initX5() {
        QbSdk.PreInitCallback cb = new QbSdk.PreInitCallback() {
            @Override
            public void onViewInitFinished(boolean b) {
                Log.d("app", " onViewInitFinished is " + b);
            }

            @Override
            public void onCoreInitFinished() {
            }
        };
        //x5内核初始化接口
        QbSdk.initX5Environment(getApplicationContext(), cb);
    }

    /**
     * 图片缓存
     */
    private void initImageLoader() {
        // The memory cache is an LRU limited to 2 * 1024 * 1024 = 2,097,152 bytes. The disk cache
        // is bounded at both 500 * 1024 * 1024 = 524,288,000 bytes and 100 files.
        ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(
                getApplicationContext())
                .memoryCache(new LruMemoryCache(2 * 1024 * 1024))
                .memoryCacheSize(2 * 1024 * 1024)
                .diskCacheSize(500 * 1024 * 1024).diskCacheFileCount(100)
                .build();
        ImageLoader.getInstance().init(configuration);

    }

    /**
     * Default options that use the app loading drawable as the placeholder.
     */
    public DisplayImageOptions getOptions() {
        return getOptions(R.drawable.ic_app_load);
    }

    public DisplayImageOptions getOptions(int resouceId) {

        int bitmp=resouceId;
        // The same drawable is shown while loading, for an empty URI and on failure. Images are
        // cached in memory and on disk, decoded with a power-of-two sample size and as RGB_565 (2
        // bytes per pixel instead of 4). Each displayer() call replaces the previous one, so the
        // built options use the rounded-corner displayer with radius 10.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(bitmp)
                .showImageForEmptyUri(bitmp)
                .showImageOnFail(bitmp).cacheInMemory(true)
                .cacheOnDisk(true).imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .bitmapConfig(Bitmap.Config.RGB_565).displayer(new SimpleBitmapDisplayer())
                .displayer(new FadeInBitmapDisplayer(1000))
                .displayer(new RoundedBitmapDisplayer(10))
                .build();
        return options;
    }

    public String getAppHost() {
        String pDMS = "";
        String pName = "https://www.service-host.example/mxm";

        // Returns the value stored under host_key and falls back to the fixed default when none is
        // stored. The default has no trailing slash, so RequestConfig appends paths that start
        // with one.
        pDMS = PreferenceUtils.getInstance().getString("host_key", pName);

        return pDMS;
    }

    /**
     * Fixed address that is not overridable by preferences, unlike getAppHost.
     */
    public String getXwebHost() {
        String pXWEB = "";
        pXWEB = "https://www.service-host.example/xweb";
        return pXWEB;
    }

    /**
     * 后台app部署的地址
     * @return
     */
    public String getHost() {
        // Unlike getAppHost's default, this address ends with a slash.
        String thost = "";
        String pHost = "https://www.service-host.example/";
        thost = pHost ;
        return thost;
    }

    /**
     * Shared read path for every profile getter; the default is returned when the key is absent.
     */
    public String getString(String key, String defValue) {
        return PreferenceUtils.getInstance().getString(key, defValue);
    }

    public void putString(String key, String value) {
        PreferenceUtils.getInstance().putString(key, value);
    }

    public void setUserIconImage(String iconImage) {
        putString(USER_HEAD, iconImage);
    }

    public String getUserIconImage() {
        return getString(USER_HEAD, "");
    }

    public void setUserName(String name) {
        putString(USER_NAME, name);
    }

    public String getUserName() {
        return getString(USER_NAME, "");
    }

    public void setUserRole(String name) {
        putString(USER_ROLE, name);
    }

    public String getUserRole() {
        return getString(USER_ROLE, "");
    }

    public void setUserId(String id) {
        putString(USER_ID, id);
    }

    /**
     * Reads the value written by setUserId.
     */
    public String getUserId_2() {
        return getString(USER_ID, "");
    }

    public void setUserPhone(String phone) {
        putString(USER_PHONE, phone);
    }

    public String getUserPhone() {
        return getString(USER_PHONE, "");
    }

    public void setUserEmail(String mail) {
        putString(USER_EMAIL, mail);
    }

    public String getUserEmail() {
        return getString(USER_EMAIL, "");
    }

    public void setUserCRM_id(String CRM_id) {
        putString(USER_CRM_ID, CRM_id);
    }

    public String getUserCRM_id() {
        return getString(USER_CRM_ID, "");
    }

    public void setUserCRM_post(String CRM_post) {
        putString(USER_CRM_POST, CRM_post);
    }

    public String getUserCRM_post() {
        return getString(USER_CRM_POST, "");
    }

    public void setUserCRM_superior(String CRM_superior) {
        putString(USER_CRM_SUPERIOR, CRM_superior);
    }

    public String getUserCRM_superior() {
        return getString(USER_CRM_SUPERIOR, "");
    }

    public void setUserCRM_dept(String CRM_dept) {
        putString(USER_CRM_DEPT, CRM_dept);
    }

    public String getUserCRM_dept() {
        return getString(USER_CRM_DEPT, "");
    }

    public void setUserCRM_superHead(String superHeadPhotoUrl) {
        putString(USER_CRM_SUPER_HEAD, superHeadPhotoUrl);
    }

    public String getUserCRM_superHead() {
        return getString(USER_CRM_SUPER_HEAD, "");
    }

    public void setUserCRM_superName(String superName) {
        putString(USER_CRM_SUPER_NAME, superName);
    }

    public String getUserCRM_superName() {
        return getString(USER_CRM_SUPER_NAME, "");
    }

    public void setUserCRM_superId(String superId) {
        putString(USER_CRM_SUPER_ID, superId);
    }

    public String getUserCRM_superId() {
        return getString(USER_CRM_SUPER_ID, "");
    }

    public void setUserCRM_head(String headPhotoUrl) {
        putString(USER_CRM_HEAD, headPhotoUrl);
    }

    public String getUserCRM_head() {
        return getString(USER_CRM_HEAD, "");
    }

    /**
     * Boolean counterparts of getString/putString; putBoolean forwards to
     * PreferenceUtils.putBoolen.
     */
    public boolean getBoolean(String key, boolean defValue) {
        return PreferenceUtils.getInstance().getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        PreferenceUtils.getInstance().putBoolen(key, value);
    }




}
