/*
 * Screen operations that the login presenter calls: account fields, drop-down list, animation,
 * messages and moving on to the main screen.
 */
package com.selvono.app.login.view;

import com.selvono.app.login.bean.LoginUser;

import java.util.List;

/**
 * 登录界面：LoginPresenter 回调的视图操作
 */
public interface ILoginView {

    void showExitDialog(boolean exitAll);

    void initAccount(String userName, String password, boolean isSavePwd);

    void showToast(String msg);

    void showSetNetwork();

    void startAnimation();

    void stopAnimation();

    void refreshPullUserAdapter(List<LoginUser> users);

    void goMain();
}
