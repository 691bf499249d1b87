/*
 * Login actions started by the login screen.
 */
package com.selvono.app.login.presenter;

/**
 * 登录逻辑
 */
public interface ILoginPresenter {

    boolean showPullUser();

    void removeLoginUser(String name);

    void doLogin(String username, String password, boolean isSavePwd);

    void stopTask();
}
