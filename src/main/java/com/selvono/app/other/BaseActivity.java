/*
 * Base screen that every ordinary activity extends. onCreate hides the keyboard, locks portrait,
 * tints the status bar and registers the activity with AppManager, and onDestroy hands it back to
 * AppManager. The header helpers need the layout set first, and refreshTitle depends on them
 * having run. getDeviceStatus is static and uses the application context, so any code can call it
 * and it can open a logout dialog from anywhere.
 */
package com.selvono.app.other;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;

import com.selvono.AppContext;
import com.selvono.RequestConfig;
import com.selvono.net.NetCallbckListenner;
import com.selvono.net.OkHttpManager;
import com.selvono.utils.AppManager;
import com.selvono.utils.LogUtil;
import com.selvono.utils.SetActionBar;
import com.selvono.utils.Util;
import com.selvono.widget.HeaderView;
import com.panda.safe.R;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * 普通界面的基类：竖屏、隐藏软键盘、状态栏着色、界面栈记录，以及标题栏（HeaderView）的设置。
 */
public class BaseActivity extends Activity {
	/**
	 * This activity itself, for subclasses that need a Context.
	 */
	protected Context ct;
	private HeaderView mHeaderView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		ct = this;
		SetActionBar.setTranslucentStatus(this, getResources().getColor(R.color.color_FFFFFF));
		AppManager.getAppManager().addActivity(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AppManager.getAppManager().finishActivity(this);
	}

	/** 隐藏当前焦点的软键盘 */
	public void hindInput() {
		View v = getCurrentFocus();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Does nothing when no view has focus.
		if (v != null && imm != null) {
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}

	/** 标题栏：左侧返回（结束界面）和标题 */
	protected void initTopBarLeftAndTitle(int headerViewId, String title) {
		// Must run after setContentView, because the header is found in the layout by id.
		mHeaderView = (HeaderView) findViewById(headerViewId);
		mHeaderView.setTitile(title);
		mHeaderView.setOnLeftClickListenner(new HeaderView.OnLeftClickListenner() {
			@Override
			public void onClick() {
				finish();
			}
		});
	}

	/** 标题栏：左侧返回、标题和右侧文字按钮 */
	protected void initTopBarAll(int headerViewId, String title, String rightText,
			HeaderView.OnRightClickListenner listener) {
		// Sets up the left side and title first, since the right side uses the mHeaderView
		// assigned there.
		initTopBarLeftAndTitle(headerViewId, title);
		mHeaderView.setRightText(rightText);
		mHeaderView.setOnRightClickListenner(listener);
	}

	protected void refreshTitle(String title) {
		// Before a header helper has run, the call does nothing.
		if (mHeaderView != null) {
			mHeaderView.setTitile(title);
		}
	}

	/** 检查本设备、账号是否仍可使用；不可用时弹出系统对话框并退出 */
	public static void getDeviceStatus() {
		final Context ctx = AppContext.getInstance();
		Map<String, String> params = new HashMap<String, String>();
		params.put(RequestConfig.CheckDeviceStatus.key.toString(), RequestConfig.CheckDeviceStatus.key.getValue());
		params.put(RequestConfig.CheckDeviceStatus.token.toString(), Util.getDevId(ctx));
		params.put(RequestConfig.CheckDeviceStatus.plat.toString(), RequestConfig.CheckDeviceStatus.plat.getValue());
		params.put(RequestConfig.CheckDeviceStatus.from.toString(), RequestConfig.CheckDeviceStatus.from.getValue());
		OkHttpManager.request(ctx, OkHttpManager.REQUEST_TYPE.post).setUrl(RequestConfig.CheckDeviceStatus.url.getValue())
				.setParams(params).setShowLoading(false).execute(new NetCallbckListenner() {
					@Override
					public void onResponse(JSONObject jsonObject) {
						String deviceType = jsonObject.optString("deviceType");
						String uri;
						// "device" leads to clearDevice, and "dodelete", "account" and "isdelete"
						// lead to dwline. Any other value, including a missing field, means the
						// device is still usable and nothing is shown.
						if ("device".equals(deviceType)) {
							uri = "clearDevice";
						} else if ("dodelete".equals(deviceType) || "account".equals(deviceType)
								|| "isdelete".equals(deviceType)) {
							uri = "dwline";
						} else {
							return;
						}
						Intent i = new Intent(ctx, AlertDialogActivity.class);
						// The application context is not an Activity, so the dialog has to start
						// in a new task.
						i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						i.putExtra("uri", uri);
						i.putExtra("title", ctx.getString(R.string.common_a_tips));
						// The server's message is shown when present; otherwise a built-in text
						// saying the device is disabled is used.
						i.putExtra("message", jsonObject.optString("message", ctx.getString(R.string.common_a_device_disabled)));
						i.putExtra("isLogout", true);
						ctx.startActivity(i);
					}

					@Override
					public void onError(String errorMessage) {
						// A failed check is only logged, so a network error never forces a logout.
						LogUtil.d("BaseActivity", "check device: " + errorMessage);
					}
				});
	}
}
