/*
 * Colors an activity's status bar. Both public methods first call prepare, which clears
 * translucent status and enables drawing of bar backgrounds. They then set the color and turn the
 * light-status-bar flag on or off.
 */
package com.selvono.utils;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * 沉浸式状态栏：恢复默认（白底深色图标）或设置状态栏背景色。
 */
public class ImmersiveModeUtil {

	/** 白色状态栏、深色图标 */
	public static void restorePreviousSystemUiVisibility(Activity activity) {
		Window win = prepare(activity);
		win.setStatusBarColor(Color.WHITE);
		View decor = win.getDecorView();
		decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
	}

	/** 设置状态栏背景色（浅色背景用深色图标） */
	public static void setStatusBarBgColor(Activity activity, int color) {
		Window win = prepare(activity);
		win.setStatusBarColor(color);
		View decor = win.getDecorView();
		int vis = decor.getSystemUiVisibility();
		// Computes luma with 0.299/0.587/0.114 weights, scaled to 0..1, and uses dark icons above
		// 0.7. Pure white gives 1.0 and dark icons; pure red gives 0.299 and light icons.
		double lum = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
		if (lum > 0.7) {
			vis |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
		} else {
			vis &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
		}
		decor.setSystemUiVisibility(vis);
	}

	private static Window prepare(Activity activity) {
		Window win = activity.getWindow();
		// setStatusBarColor has no effect while translucent status is set or bar-background
		// drawing is off.
		win.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		win.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		return win;
	}
}
