/*
 * Main-screen operations that MainPresenter calls: profile, the "More" panel and the three badge
 * counts.
 */
package com.selvono.app.main.view;

import android.content.Context;

/**
 * 主界面：MainPresenter 回调的视图操作
 */
public interface IMainView {

    Context getContext();

    void initMyInfo();

    void showMore();

    void hideMore();

    void setTaskNum(int num);

    void setAuditNum(int num);

    void setCRMMsg(int num);
}
