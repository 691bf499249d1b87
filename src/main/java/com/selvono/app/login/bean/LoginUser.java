/*
 * Account remembered for the login drop-down list, stored by LitePal with the user name and
 * password as its columns.
 */
package com.selvono.app.login.bean;

import org.litepal.crud.DataSupport;

/**
 * 登录下拉列表里记住的账号（LitePal 表 loginuser：userName、password）
 */
public class LoginUser extends DataSupport {

    private String userName;

    private String password;

    /**
     * LitePal builds rows read from the table through this no-argument constructor.
     */
    public LoginUser() {
    }

    public LoginUser(String userName, String password) {
        this.userName = userName;
        this.password = password;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }
}
