/*
 * Base for sliding-menu activities: on creation it hides the soft keyboard, locks portrait
 * orientation, colours the translucent status bar and stores itself as the context that getContext
 * returns.
 */
package com.selvono.app.main.view;

import android.content.Context;
import android.os.Bundle;
import android.view.WindowManager;
import android.content.pm.ActivityInfo;

import com.selvono.app.other.BaseActivity;
import com.selvono.utils.SetActionBar;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.panda.safe.R;

public class BaseSlidingFragmentActivity extends SlidingFragmentActivity {

	protected Context mContext;

	/**
	 * ct and mContext both hold this activity from onCreate on and are null before it.
	 */
	protected Context ct;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// 防止软键盘自动弹出
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		// 强制竖屏
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		this.ct = this;
		this.mContext = this;

		SetActionBar.setTranslucentStatus(this, getResources().getColor(R.color.color_d61518));
	}

	// 周期函数
	@Override
	protected void onRestart() {
		super.onRestart();
		// Runs each time the activity returns from being stopped, not on the first start.
		BaseActivity.getDeviceStatus();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	public Context getContext() {
		return mContext;
	}

}
