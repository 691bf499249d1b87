/*
 * Makes the status bar translucent, tints it through SystemBarTintManager, and pads the content
 * view by the bar height so the layout starts below the bar.
 */
package com.selvono.utils;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

import com.readystatesoftware.systembartint.SystemBarTintManager;

/**
 * 状态栏：半透明并着色，页面内容留在状态栏下面。
 */
public class SetActionBar {

	public static void setTranslucentStatus(Activity activity, int color) {
		Window win = activity.getWindow();
		WindowManager.LayoutParams params = win.getAttributes();
		params.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
		win.setAttributes(params);
		SystemBarTintManager tintManager = new SystemBarTintManager(activity);
		tintManager.setStatusBarTintEnabled(true);
		tintManager.setStatusBarTintColor(color);
		// Replaces any existing padding on the content view, leaving only the top set.
		activity.findViewById(android.R.id.content).setPadding(0, tintManager.getConfig().getStatusBarHeight(), 0, 0);
	}
}
