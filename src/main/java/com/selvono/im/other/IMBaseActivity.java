/*
 * Base class for the chat screens. onCreate locks the screen to portrait, starts with the keyboard
 * hidden, sets ct to the activity, tints the status bar and registers the activity with
 * AppManager. onDestroy hands the activity back to AppManager, and hindInput hides the keyboard
 * for the focused view.
 */
package com.selvono.im.other;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;

import com.selvono.utils.AppManager;
import com.selvono.utils.SetActionBar;
import com.panda.safe.R;

/**
 * 即时通讯页面的基类：ct 指向本页面，登记到 AppManager，设置状态栏颜色，并提供收起键盘。
 */
public class IMBaseActivity extends Activity {
    protected Context ct;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Screens open with the keyboard hidden even if an input field takes focus.
        getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // ct is the activity itself, not the application context.
        ct = this;
        SetActionBar.setTranslucentStatus(this, getResources().getColor(R.color.color_FFFFFF));
        AppManager.getAppManager().addActivity(this);
    }

    /**
     * 收起当前焦点上的软键盘
     */
    public void hindInput() {
        View focus = getCurrentFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // With no focused view there is no window token, so nothing is hidden.
        if (focus != null && imm != null) {
            imm.hideSoftInputFromWindow(focus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppManager.getAppManager().finishActivity(this);
    }
}
