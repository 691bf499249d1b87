/*
 * Shows a short toast on the main thread and replaces any toast from this class that is still
 * showing.
 */
package com.selvono.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * 短时提示；可在任何线程调用（在主线程显示）。
 */
public class ToastUtil {
	private static final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Read and written only inside the runnable on the main thread, so cancelling and replacing it
	 * needs no lock.
	 */
	private static Toast mToast;

	public static void showToast(final Context context, final String msg) {
		if (context == null) {
			return;
		}
		Runnable r = new Runnable() {
			@Override
			public void run() {
				if (mToast != null) {
					mToast.cancel();
				}
				// The application context keeps the toast from holding on to the caller's
				// activity.
				mToast = Toast.makeText(context.getApplicationContext(), msg, Toast.LENGTH_SHORT);
				mToast.show();
			}
		};
		if (Looper.myLooper() == Looper.getMainLooper()) {
			r.run();
		} else {
			mHandler.post(r);
		}
	}

	/**
	 * The resource id is resolved on the caller's thread, before the switch to the main thread.
	 */
	public static void showToast(Context context, int resId) {
		if (context != null) {
			showToast(context, context.getString(resId));
		}
	}
}
