/*
 * Keeps a process-wide singleton stack of registered activities and uses it to start screens and
 * to leave the app. The exit paths close every recorded activity through finishAllActivity, then
 * launch the login or register screen as a new, cleared task. The logout path first logs out of
 * the message center and posts a device logout request, and that request's callback may end the
 * process.
 */
package com.selvono.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.selvono.RequestConfig;
import com.selvono.app.login.view.LoginActivity;
import com.selvono.app.other.RegisterLoginActivity;
import com.selvono.im.manager.IMMsgCenter;
import com.selvono.net.NetCallbckListenner;
import com.selvono.net.OkHttpManager;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

/**
 * 界面栈管理：记录打开的界面，启动界面，退出到登录页。
 */
public class AppManager {
	private static AppManager instance;
	private final Stack<Activity> activityStack = new Stack<Activity>();

	/**
	 * Created lazily under the class lock, so concurrent first calls still share one instance.
	 */
	public static synchronized AppManager getAppManager() {
		if (instance == null) {
			instance = new AppManager();
		}
		return instance;
	}

	/**
	 * Activities must register here themselves; any that are not registered are never closed by
	 * finishAllActivity.
	 */
	public void addActivity(Activity activity) {
		activityStack.add(activity);
	}

	/**
	 * Null is ignored, and finish is skipped for an activity that is already finishing, so
	 * repeated calls do no harm.
	 */
	public void finishActivity(Activity activity) {
		if (activity != null) {
			activityStack.remove(activity);
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
	}

	/** 结束记录的全部界面 */
	public void finishAllActivity() {
		// Iterates over a copy and clears the stack first, so finish callbacks that call
		// finishActivity or addActivity do not change the collection being looped over.
		Stack<Activity> copy = new Stack<Activity>();
		copy.addAll(activityStack);
		activityStack.clear();
		for (Activity a : copy) {
			if (a != null && !a.isFinishing()) {
				a.finish();
			}
		}
	}

	/** 启动界面（非 Activity 的 Context 加 NEW_TASK），带右侧滑入动画 */
	public void startActivity(Context context, Intent intent) {
		// A non-Activity context has no task of its own, so NEW_TASK is needed to start from it;
		// the slide animation applies only when the caller is an Activity.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
		if (context instanceof Activity) {
			((Activity) context).overridePendingTransition(com.panda.safe.R.anim.activity_right_in,
					com.panda.safe.R.anim.activity_right_out);
		}
	}

	/** 退出到登录页；killProcess 为 true 时结束进程 */
	public void AppExit(Context context, boolean killProcess) {
		AppExit(context, killProcess, false);
	}

	/** 退出到登录页；isLogout 为 true 时先通知服务器注销本设备 */
	public void AppExit(Context context, boolean killProcess, boolean isLogout) {
		if (isLogout) {
			logout(context, killProcess);
		}
		openAndFinishAll(context, LoginActivity.class);
		// When isLogout is true the kill is left to the logout callback, so the logout request is
		// not cut off by an immediate kill.
		if (killProcess && !isLogout) {
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

	public void AppToLoginActivity(Context context) {
		openAndFinishAll(context, LoginActivity.class);
	}

	public void AppToRegisterActivity(Context context) {
		openAndFinishAll(context, RegisterLoginActivity.class);
	}

	/** 注销本设备（RequestConfig.LogOut），并退出消息中心（断开推送）；killProcess 为 true 时在服务器应答后结束进程 */
	static void logout(Context context, final boolean killProcess) {
		// The message center is logged out before the request, and the device id from
		// Util.getDevId is sent as the token field.
		IMMsgCenter.logout(context, null);
		Map<String, String> params = new HashMap<String, String>();
		params.put(RequestConfig.LogOut.token.toString(), Util.getDevId(context));
		params.put(RequestConfig.LogOut.plat.toString(), RequestConfig.LogOut.plat.getValue());
		OkHttpManager.request(context, OkHttpManager.REQUEST_TYPE.post)
				.setUrl(RequestConfig.LogOut.url.getValue()).setParams(params)
				.setShowLoading(false).execute(new NetCallbckListenner() {
					@Override
					public void onResponse(JSONObject jsonObject) {
						// Both callbacks kill the process when asked, so the process ends whether
						// or not the server accepted the logout.
						if (killProcess) {
							android.os.Process.killProcess(android.os.Process.myPid());
						}
					}

					@Override
					public void onError(String errorMessage) {
						LogUtil.d("AppManager", "logout: " + errorMessage);
						if (killProcess) {
							android.os.Process.killProcess(android.os.Process.myPid());
						}
					}
				});
	}

	/**
	 * CLEAR_TASK together with NEW_TASK empties the existing task, which also removes activities
	 * that were never registered in the stack.
	 */
	private void openAndFinishAll(Context context, Class<?> target) {
		finishAllActivity();
		Intent intent = new Intent(context, target);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.startActivity(intent);
	}
}
