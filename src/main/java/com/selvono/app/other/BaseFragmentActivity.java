/*
 * Base for fragment screens: on create it hides the soft keyboard, locks portrait, tints the
 * status bar white and registers the activity with AppManager, which it unregisters on destroy. On
 * every resume, if AppContext's mRestartTag is false, it calls AppManager's AppExit, and on
 * restart it calls BaseActivity.getDeviceStatus.
 */
package com.selvono.app.other;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.WindowManager.LayoutParams;

import com.selvono.AppContext;
import com.selvono.utils.AppManager;
import com.selvono.utils.SetActionBar;
import com.panda.safe.R;

public class BaseFragmentActivity extends FragmentActivity {
    protected Context mContext;
    /**
     * Holds the same reference as mContext; both are set to this in onCreate.
     */
    protected Context ct;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        ct=this;
        mContext=this;
        SetActionBar.setTranslucentStatus(this,getResources().getColor(R.color.color_FFFFFF));
        AppManager.getAppManager().addActivity(this);
    }


    @Override
    protected void onRestart() {
        super.onRestart();
        BaseActivity.getDeviceStatus();
    }
    @Override
    protected void onResume() {
        super.onResume();
        if (!AppContext.getInstance().mRestartTag) {
            AppManager.getAppManager().AppExit(this, false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppManager.getAppManager().finishActivity(this);
    }

    public Context getContext() {
        return mContext;
    }
}
