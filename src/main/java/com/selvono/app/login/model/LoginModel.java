/*
 * Login data layer on top of LitePal. It stores remembered accounts so that each name has one row.
 * It turns the local function list into the modules parameter for the workbench request. It
 * rebuilds the Module and ModuleFunc tables from the workbench reply and marks changed function
 * packages for download. It also fetches the home-page public package and unzips it. The main
 * presenter later reads the isUpdate flag and the preference entry keyed by zip, and clears both
 * once a package is unzipped.
 */
package com.selvono.app.login.model;

import android.text.TextUtils;

import com.selvono.AppContext;
import com.selvono.app.login.bean.LoginUser;
import com.selvono.app.login.presenter.LoginPresenter;
import com.selvono.app.main.utils.FunctionManager;
import com.selvono.data.PreferenceUtils;
import com.selvono.entity.Module;
import com.selvono.entity.ModuleFunc;
import com.selvono.net.FileCallbackListenner;
import com.selvono.net.FilePathUtils;
import com.selvono.net.OkHttpManager;
import com.selvono.utils.Util;

import org.json.JSONArray;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 登录数据：记住的账号（LoginUser），工作台的模块和功能（Module、ModuleFunc），
 * 以及首页公共包（status 为 PUBLICPACKAGE 的功能）的下载解压。
 */
public class LoginModel implements ILoginModel {

    /**
     * Status value that marks the home-page public package; that function is handled apart from
     * the others.
     */
    private static final String PUBLIC_PACKAGE = "PUBLICPACKAGE";

    @Override
    public List<LoginUser> loadAllUser() {
        return DataSupport.findAll(LoginUser.class);
    }

    @Override
    public void removeUser(LoginUser user) {
        // Deletes every row with this user name, not only the object passed in.
        DataSupport.deleteAll(LoginUser.class, "userName = ?", user.getUserName());
    }

    /**
     * 登录成功后记住账号；同名账号只留一条
     */
    @Override
    public void saveUser(String userName, String password) {
        // The old row is deleted first, so saving again after each login leaves a single row per
        // name.
        DataSupport.deleteAll(LoginUser.class, "userName = ?", userName);
        new LoginUser(userName, password).save();
    }

    /**
     * 本地已有的功能（fid 与 zip），作为工作台接口的 modules 参数；没有时为 ""
     */
    @Override
    public String queryFuncs() {
        List<ModuleFunc> funcs = DataSupport.findAll(ModuleFunc.class);
        if (funcs == null || funcs.isEmpty()) {
            return "";
        }
        // Builds, for example, [{"fid":"f1","zip":"crm_customer.zip"}]. An error in the loop is
        // logged and the entries added so far are still returned.
        JSONArray array = new JSONArray();
        try {
            for (ModuleFunc func : funcs) {
                JSONObject obj = new JSONObject();
                obj.put("fid", func.getFid());
                obj.put("zip", func.getZip());
                array.put(obj);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return array.toString();
    }

    /**
     * 保存工作台接口返回的模块和功能 {"modules":[{mid,mtitle,msid,mk,funcs:[{fid,fsid,title,key,icon,zip,url,status}]}]}，
     * 功能包有变化的标记为需要更新，然后下载并解压首页公共包。无论成功与否都回调 listenner。
     */
    @Override
    public void initModuleFuncs(JSONObject jsonObject, final LoginPresenter.PublicZipDwonloadListenner listenner) {
        ModuleFunc publicFunc = null;
        boolean publicChanged = false;
        try {
            // The previous rows are indexed by fid before the tables are cleared, so the new zip
            // of each function can be compared with the old one.
            Map<String, ModuleFunc> oldFuncs = new HashMap<String, ModuleFunc>();
            for (ModuleFunc func : DataSupport.findAll(ModuleFunc.class)) {
                oldFuncs.put(func.getFid(), func);
            }
            JSONArray modules = jsonObject.optJSONArray("modules");
            // Without a modules array the stored tables stay as they are, but the public-package
            // step below still runs.
            if (modules != null) {
                DataSupport.deleteAll(ModuleFunc.class);
                DataSupport.deleteAll(Module.class);
                for (int i = 0; i < modules.length(); i++) {
                    JSONObject m = modules.getJSONObject(i);
                    List<ModuleFunc> funcs = new ArrayList<ModuleFunc>();
                    JSONArray fs = m.optJSONArray("funcs");
                    for (int j = 0; fs != null && j < fs.length(); j++) {
                        JSONObject f = fs.getJSONObject(j);
                        ModuleFunc func = new ModuleFunc();
                        func.setFid(f.optString("fid"));
                        func.setFsid(f.optString("fsid"));
                        func.setTitle(f.optString("title"));
                        func.setKey(f.optString("key"));
                        func.setIcon(f.optString("icon"));
                        func.setZip(f.optString("zip"));
                        func.setUrl(f.optString("url"));
                        func.setStatus(f.optString("status"));
                        ModuleFunc old = oldFuncs.get(func.getFid());
                        // A function counts as changed only when it existed before with a
                        // different zip. For example, old "crm_a1.zip" and new "crm_a2.zip" are a
                        // change, while a fid seen for the first time is not.
                        boolean changed = old != null && !TextUtils.equals(old.getZip(), func.getZip());
                        if (PUBLIC_PACKAGE.equals(func.getStatus())) {
                            publicFunc = func;
                            // The public package needs downloading when it is new or its zip
                            // changed. When several entries carry this status, the last one wins.
                            publicChanged = old == null || changed;
                            func.setIsUpdate("");
                        } else if (changed || (old != null && "true".equals(old.getIsUpdate()))) {
                            // 功能包有新版本：模块页和列表按此重新下载
                            func.setIsUpdate("true");
                            if (!TextUtils.isEmpty(func.getZip())) {
                                // The flag is also kept in preferences under the zip path.
                                // MainPresenter.downloadZip removes it after a successful unzip.
                                PreferenceUtils.getInstance().putBoolen(func.getZip(), true);
                            }
                        } else {
                            func.setIsUpdate("");
                        }
                        func.save();
                        funcs.add(func);
                    }
                    Module module = new Module();
                    module.setMid(m.optString("mid"));
                    module.setMtitle(m.optString("mtitle"));
                    module.setMsid(m.optString("msid"));
                    module.setMk(m.optString("mk"));
                    // Links the module to the functions saved just above, so they can be loaded
                    // together later.
                    module.setFuncs(funcs);
                    module.save();
                }
                // 按 key 打开功能时用的缓存换成这次的功能
                FunctionManager.getInstance().loadFunctions();
            }
        } catch (Exception e) {
            // A failure part-way through is only logged; the method still goes on to the download
            // step and the listener is still called.
            e.printStackTrace();
        }

        final String unzipDir = FilePathUtils.getInstance().getDefaultUnzipFile();
        final File homePage = new File(unzipDir + "/package/home/index.html");
        // No download is needed when there is no public package, it has no zip, or it is unchanged
        // and its home page is already unpacked. The callback then reports only whether the home
        // page exists.
        if (publicFunc == null || TextUtils.isEmpty(publicFunc.getZip()) || (!publicChanged && homePage.exists())) {
            listenner.callBack(homePage.exists());
            return;
        }
        try {
            // The package address is the app host followed by the zip path. No context is passed
            // for this download.
            OkHttpManager.download(null).setUrl(AppContext.getInstance().getAppHost() + publicFunc.getZip())
                    .execute(new FileCallbackListenner() {
                        @Override
                        public void onBefore() {
                        }

                        @Override
                        public void inProgress(long progress, long total) {
                        }

                        @Override
                        public void onResponse(File saveFile) {
                            boolean ok = false;
                            try {
                                ok = Util.unZipResourcePackage(saveFile, unzipDir + "/");
                                if (saveFile.exists()) {
                                    saveFile.delete();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // The callback reports success only when the unzip succeeded and the
                            // home page is present.
                            listenner.callBack(ok && homePage.exists());
                        }

                        @Override
                        public void onError(Exception e) {
                            listenner.callBack(false);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
            // Covers failures that occur while the request is being set up, before any callback
            // can run.
            listenner.callBack(false);
        }
    }
}
