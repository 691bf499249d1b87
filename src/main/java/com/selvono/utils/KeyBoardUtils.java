/*
 * Hides the soft keyboard for an activity, posting the work to the main looper when it is called
 * from another thread.
 */
package com.selvono.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * 软键盘工具。
 */
public class KeyBoardUtils {

	/** 隐藏当前焦点的软键盘；可在任何线程调用 */
	public static void closeKeybord(final Context context) {
		// Only an Activity has a window to take a token from, so other contexts do nothing.
		if (!(context instanceof Activity)) {
			return;
		}
		Runnable r = new Runnable() {
			@Override
			public void run() {
				Activity act = (Activity) context;
				View v = act.getCurrentFocus();
				// With no focused view, the decor view is used because its window token still
				// identifies the window.
				if (v == null) {
					v = act.getWindow().getDecorView();
				}
				InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
		};
		if (Looper.myLooper() == Looper.getMainLooper()) {
			r.run();
		} else {
			new Handler(Looper.getMainLooper()).post(r);
		}
	}
}
