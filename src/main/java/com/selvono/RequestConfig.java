/*
 * Catalogue of server requests in which each nested enum describes one call: a url constant holds
 * the full endpoint and the other constants name its parameters. A constant built with an argument
 * returns that fixed value from getValue, while one without an argument returns null and leaves
 * only its name. URLs are assembled from three bases: the preference-backed host and the fixed
 * xweb host from AppContext, and the fixed CRM host defined here. Each enum's constants are
 * created when that enum is first used, so AppContext.onCreate must have run by then. Every value,
 * including hosts, app version and device model, is fixed from that moment on.
 */
package com.selvono;

import android.os.Build;

import com.selvono.utils.PubConstant;
import com.selvono.utils.Util;

public class RequestConfig {
    /**
     * Delegates to AppContext, so a host stored under host_key is used. Calling it before
     * AppContext.onCreate throws a NullPointerException because getInstance still returns null.
     */
    private static String getAppHost() {
        String appHost = AppContext.getInstance().getAppHost();
        return appHost;
    }
    private static String getXwebHost() {
        String xwebHost = AppContext.getInstance().getXwebHost();
        return xwebHost;
    }

    /**
     * The CRM base ends with a slash, so CRM paths below are appended without a leading one, e.g.
     * base + "xweb/v1/organizations/org-emp/".
     */
    private static String getAppHost_crm() {
        String host = "";
        host = "https://www.service-host.example/";
        return host;
    }

    //推送一些错误住址
    public enum OpinionSys {
        /**
         * With the default host, url is that host followed by /api/v1/opinion/sys; the single
         * separating slash comes from the path.
         */
        url(getAppHost() + "/api/v1/opinion/sys");

        private String value;

        private OpinionSys() {
        }

        private OpinionSys(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    //退出登录
    public enum LogOut {
        url(getAppHost() + "/api/v1/device/logout"),
        /**
         * token has no fixed value, so its getValue returns null; plat is fixed to android.
         */
        token,
        plat("android");

        private String value;

        private LogOut() {
        }

        private LogOut(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    //加载app信息
    public enum LoadSoftInfo {
        url(getAppHost() + "/api/v1/app/info"),
        /**
         * The same key value is also used by CheckDeviceStatus, CheckUpdate and GetUserInfo.
         */
        key("YOUR_APP_KEY");

        private String value;

        private LoadSoftInfo() {
        }

        private LoadSoftInfo(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    //修改员工的信息
    public enum UpdateEmpInfo {
        url(getAppHost() + "/api/v1/emp/update"),
        /**
         * Parameter names only; none of these constants carries a value.
         */
        id,
        signature,
        phone,
        telephone,
        email,
        imageAddress,;

        private String value;

        private UpdateEmpInfo() {
        }

        private UpdateEmpInfo(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    //加载员工自己信息2
    public enum LoadEmpInfo2 {
        /**
         * Uses the CRM base rather than getAppHost, unlike LoadEmpInfo below; the url ends with a
         * slash.
         */
        url(getAppHost_crm() + "xweb/v1/staffs/get-staff-new/"),;

        private String value;

        private LoadEmpInfo2() {
        }

        private LoadEmpInfo2(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    //加载员工自己信息
    public enum LoadEmpInfo {
        url(getAppHost() + "/api/v1/org/employee/"),;

        private String value;

        private LoadEmpInfo() {
        }

        private LoadEmpInfo(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    //修改密码
    public enum UpdatePwd {
        url(getAppHost() + "/api/v1/emp/update-pwd");

        private String value;

        private UpdatePwd() {
        }

        private UpdatePwd(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    //验证设备状态
    public enum CheckDeviceStatus {
        url(getAppHost() + "/api/v1/device/check-device"),
        key("YOUR_APP_KEY"),
        token,
        plat("android"),
        /**
         * from is fixed to FT, the same value GetUserInfo uses.
         */
        from("FT");

        private String value;

        private CheckDeviceStatus() {
        }

        private CheckDeviceStatus(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    //版本更新
    public enum CheckUpdate {
        url(getAppHost() + "/api/v1/device/check-version"),
        key("YOUR_APP_KEY"),
        plat("android"),
        /**
         * Util.getSoftVersion() and the build type are read once, when CheckUpdate is first
         * initialised.
         */
        ver(Util.getSoftVersion()),
        vtype(PubConstant.BUILD_VERSION_TYPE);

        private String value;

        private CheckUpdate() {
        }

        private CheckUpdate(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    //获取工作台功能
    public enum GetWorkFuncs {
        url(getAppHost() + "/api/v1/workspace/function"),
        plat("android"),
        /**
         * modules defaults to an empty string rather than null, unlike GetUserInfo.modules.
         */
        modules("");

        private String value;

        private GetWorkFuncs() {
        }

        private GetWorkFuncs(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public enum HomeFragment_initUpdateSize {
        url(getAppHost() + "/api/v1/notice/no/receipt/count"),;

        private String value;

        private HomeFragment_initUpdateSize() {
        }

        private HomeFragment_initUpdateSize(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * CompanySectionFragment相关所有
     */
    public enum CompanySectionFragment_getNetEmp {
        ;
    }


    //CRM 返回部门
    public enum LoadDepartment {
        url(getAppHost_crm() + "xweb/v1/organizations/org-emp/"),
        ;

        private String value;

        private LoadDepartment() {
        }

        private LoadDepartment(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    //CRM 获取某个人
    public enum SearchEmp {
        url(getAppHost_crm() + "xweb/v1/staffs/employee-on-list"),//根据姓名、id查询人
        name,
        ;

        private String value;

        private SearchEmp() {
        }

        private SearchEmp(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    //CRM 返回顶级部门人员
    public enum GetTopDepartment {
        /**
         * Same path as LoadDepartment's url, with 0 appended.
         */
        url(getAppHost_crm() + "xweb/v1/organizations/org-emp/0"),;

        private String value;

        private GetTopDepartment() {
        }

        private GetTopDepartment(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    //CRM 获取通讯录
    public enum LoadContacts {
        /**
         * The query string is already part of url, so any further parameters must be joined with &
         * rather than ?.
         */
        url(getAppHost_crm() + "xweb/v1/staffs/employee-on-list/?p=0&s=10000"),;

        private String value;

        private LoadContacts() {
        }

        private LoadContacts(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * LoginActivity相关所有
     */
    //获取用户信息
    public enum GetUserInfo {
        /**
         * The largest parameter set. Fixed values are the key, platform, app version, device model
         * from Build.MODEL, build type and from. token, imei, phone, login and modules carry no
         * value.
         */
        url(getAppHost() + "/api/v1/device/register"),
        key("YOUR_APP_KEY"),
        token,
        imei,
        plat("android"),
        ver(Util.getSoftVersion()),
        tname(Build.MODEL),
        vtype(PubConstant.BUILD_VERSION_TYPE),
        phone,
        from("FT"),
        login,
        modules;

        private String value;

        private GetUserInfo() {
        }

        private GetUserInfo(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Same endpoint and parameters as XwebLogin below; remember is fixed to true.
     */
    public enum XwebLoginPanda {
        url(getXwebHost() + "/api/v1/dms/login/userLogin"),
        loginName,
        password,
        remember("true"),;

        private String value;

        private XwebLoginPanda() {
        }

        private XwebLoginPanda(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Uses the preference-backed host, whereas WeChatXwebLogin targets the fixed xweb host.
     */
    public enum WeChatMxmLogin {
        url(getAppHost() + "/api/loginByOpenId"),
        openId,
        ;

        private String value;

        private WeChatMxmLogin() {
        }

        private WeChatMxmLogin(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public enum WeChatXwebLogin {
        url(getXwebHost() + "/api/v1/dms/wechat/unbind-user"),
        openId,
        ;

        private String value;

        private WeChatXwebLogin() {
        }

        private WeChatXwebLogin(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public enum XwebLogin {
        url(getXwebHost() + "/api/v1/dms/login/userLogin"),
        loginName,
        password,
        remember("true"),;

        private String value;

        private XwebLogin() {
        }

        private XwebLogin(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public enum GetCookie {
        /**
         * Targets the login path on the preference-backed host; remember is fixed to true, while
         * user and password carry no value.
         */
        url(getAppHost() + "/api/login"),
        user,
        password,
        remember("true"),;

        private String value;

        private GetCookie() {
        }

        private GetCookie(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
