/*
 * Storage side of login: remembered accounts, the local function list sent to the server, and
 * saving of the workbench modules.
 */
package com.selvono.app.login.model;

import com.selvono.app.login.bean.LoginUser;
import com.selvono.app.login.presenter.LoginPresenter;

import org.json.JSONObject;

import java.util.List;

/**
 * 登录数据：记住的账号与工作台模块
 */
public interface ILoginModel {

    List<LoginUser> loadAllUser();

    void removeUser(LoginUser user);

    void saveUser(String userName, String password);

    String queryFuncs();

    void initModuleFuncs(JSONObject jsonObject, LoginPresenter.PublicZipDwonloadListenner listenner);
}
