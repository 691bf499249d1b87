/*
 * Shared constants: broadcast action strings, storage key names, server addresses, protocol
 * settings and build flags. Many action strings get the app's package name plus a dot as a prefix,
 * so they are unique to the installed package. The group under the ad comment is public, static
 * and non-final. That state is read and written globally at runtime, not fixed.
 */
package com.selvono.utils;

import com.selvono.AppContext;

/**
 * 系统常量
 */
public class PubConstant {
    /**
     * Evaluated once, when the class is initialized. AppContext.getInstance() must return an
     * object by then, or initialization of this class fails. With package "a.b" the prefix is
     * "a.b.".
     */
    private static final String BASE_KEY = AppContext.getInstance().getPackageName() + ".";

    /**
     * A fixed prefix that does not depend on the package, so ACTION_LATELY_ACTION is
     * "crm.lately_action" in every build.
     */
    public static final String ACTION_PRE = "crm.";
    /**
     * Short codes without any prefix; they are compile-time constants, unlike the BASE_KEY-derived
     * fields.
     */
    public static final String REFRESH_CALENDER_DATA = "1";// 刷新日历
    public static final String REFRESH_USE_FUNCTIONS = "2";// 刷新常用功能
    public static final String ACTION_LATELY_ACTION = PubConstant.ACTION_PRE + "lately_action";
    /**
     * Built from BASE_KEY at run time, so this and the other prefixed fields are not compile-time
     * constants. They cannot be switch case labels and are not inlined into other classes.
     */
    public static final String ACTION_NEW_LOG = PubConstant.BASE_KEY + "new_log";
    public static final String REFRESH_SCAN = PubConstant.BASE_KEY + "refresh_scan";
    public static final String REFRESH_DWONLOAD_PUBLIC_ZIP = PubConstant.BASE_KEY
            + "refresh_download_public_zip";
    public static final  String REFRESH_QIPAO = PubConstant.BASE_KEY
            + "refresh_qipao";
    /**
     * Plain key without the package prefix.
     */
    public static final String GROUP_MEMBERS = "group_members";
    /**
     * 清除登录页面的密码
     */
    public static final  String CLEAR_LOGIN_PWD = PubConstant.BASE_KEY
            + "clear_login_pwd";

    public static final String REFRESH_LOGIN_PWD = PubConstant.BASE_KEY
            + "refresh_login_pwd";

    public static final String WECHAT_LOGIN = PubConstant.BASE_KEY
            + "we_chat_login";

    public static final String WECHAT_TOKEN = PubConstant.BASE_KEY
            + "we_chat_token";

    /**
     * 保存用户名的key
     */
    public static   final String SAVE_NAME_KEY = "save_name";
    /**
     * 保存密码的key
     */
    public static   final String SAVE_PWD_KEY = "save_pwd";

    /**
     * Unprefixed like the other storage keys; changing the value means data saved under the old
     * key is no longer found.
     */
    public static   final String SAVE_WECHAT_TOKEN = "code_token";
    /**
     * 登录用户名
     */
    public static final String LOGIN_NAME_KEY = "login_name_key";
    /**
     * 地址(域名或者IP)
     */
    public static final String HOST_KEY = "host_key";
    /**
     * 使用功能
     */
    public static final String FUNCTION_KEY = "function_key";
    /**
     * 所有功能
     */
    public static final String ALL_FUNCTION_KEY = "all_function_key";
    /**
     * 一级应用
     */
    public static final String PUBLIC_FUNCTION_KEY = "public_function_key";
    /**
     * 所有应用
     */
    public static final String ALL_MDATA_KEY = "all_mdata_key";
    /**
     *  常用功能
     */
    public static final String OFTEN_FUNCTION_KEY = "often_function_key";
    /**
     * 通讯录
     */
    public static final String CONTACT_INFO = "contact_info";
    /**
     * 刷新图标
     */
    public static final String  REFRESH_ICON = BASE_KEY
            + "refresh_icon";

    /**
     * Unprefixed key strings; each value must stay distinct and unchanged for code that reads back
     * what was written under it.
     */
    public static final String IS_CLEAR_CLIENT = "clear_client";
    public static final String USER_INFO = "user_info";
    public static final String USER_INFO_OBJ = "user_info_object";
    public static final String USER_INFO_CRM = "user_info_crm";
    public static final String PHONE_NUMBER = "phone_number";
    public static final String NICK_NAME = "nick_name";
    public static final String OPEN_ID = "open_id";
    public static final String UPDATE_VF = "Update_vf";// 版本号
    public static final String UPDATE_URL = "update_url";// 下载地址
    public static final String MSG_SOUND_NOTIFY = "msg_sound_notify";
    public static final String IS_SAVE_USER_KEY = "is_save_account";
    public static final String IS_SAVE_CRASH_LOG = "is_save_crash_log";
    public static final String Register_User_Info = "register_user_info";//注册

    public static final String JSONARRAY = "JSONArray";

    public static final String SHOW_UPDATA_SOFT = BASE_KEY + "show_update_soft";

    public static final String ADD_PEOPLE_OK = BASE_KEY + "add_people_ok";
    // 环境
    public static final String APP_KEY = "YOUR_APP_KEY";
    /**
     * Sent as a fixed platform string; it never changes at run time.
     */
    public static final String PLATEFORM = "android";
    public static final boolean PUSH_IS_XMPP = true; // 推送方式 true:启用xmpp
    public static final String SOFT_KEY = "FT";
    public static final boolean IM_EABLE = true;//启用即时会话

    /**
     * Build switches read as constants; flipping one needs a rebuild.
     */
    public static final boolean NET_LOG = true;
    public static final boolean NET_REQUEST_ENCODE = false;

    /**
     * Ends with "/", so the derived hosts append their paths without a leading slash.
     */
    public static final String HOST = "https://www.vendor.example/";
    public static final String MCHL_HOST = HOST + "mchl/jsse";
    public static final String MXM_HOST = HOST + "mxm";
    public static final String XWEB_HOST = HOST + "xweb";
    /**
     * Uses the tcp scheme with an explicit port, unlike the https hosts above.
     */
    public static final String MQTT_SERVER = "tcp://www.vendor.example:16884";

    //xmpp host
    public static final String XMPP_HOST = "test.platform.example";
    /**
     * Paired with XMPP_HOST for the connection, which is used when PUSH_IS_XMPP is true.
     */
    public static final int XMPP_PORT = 5230;
    public static final  String XWEB = "xweb";

    //广告
    public static String isADstatus = "ENABLE";
    /**
     * Boxed Boolean, unlike the primitive isShowAD; like the other fields in this group it can be
     * overwritten at run time and all readers see the change.
     */
    public static Boolean isOpenUrl=false;
    public static String adVerUrl = "";
    public static boolean isShowAD = false;
    public static String imageAddress ="";

    //生产标记
    public static String BUILD_VERSION_TYPE = "usable";

    //新增人可通话
    public static boolean is_Show_Contact_for_EmpInfoActivity = true;

    /**
     * 人员选择页面 返回数据
     */
    public static final int SEL_USERS_RESULT = 0;

    /**
     * Fixed name used together with TOURIST_LOGIN_PWD.
     */
    public static final String TOURIST_LOGIN_NAME = "sightseer";

    public static final String TOURIST_LOGIN_PWD = "YOUR_GUEST_PASSWORD";

    /**
     * Prefixed with BASE_KEY like the action strings, not like the plain storage keys.
     */
    public static  final String KEY_NO_ACCOUNT = PubConstant.BASE_KEY + "no_account";
}
