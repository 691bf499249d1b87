/*
 * Helps with runtime permissions. One method lists which requested permissions are still not
 * granted. The other shows a dialog that cannot be dismissed and either finishes the activity or
 * opens this app's system settings page.
 */
package com.selvono.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;

import com.panda.safe.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 运行时权限工具。
 */
public class PermissionUtil {

	/** 未授予的权限 */
	public static List<String> findDeniedPermission(Activity activity, String[] permissions) {
		// Keeps the input order, and an empty list means that every permission is granted.
		List<String> denied = new ArrayList<String>();
		for (String p : permissions) {
			if (ContextCompat.checkSelfPermission(activity, p) != PackageManager.PERMISSION_GRANTED) {
				denied.add(p);
			}
		}
		return denied;
	}

	/** 提示缺少权限：去设置页授权，或退出 */
	public static void showMissingPermissionDialog(final Activity activity) {
		// Not cancelable, so the user has to press one of the two buttons.
		new AlertDialog.Builder(activity)
				.setTitle(R.string.common_a_permission_title)
				.setMessage(R.string.common_a_permission_msg)
				.setCancelable(false)
				.setNegativeButton(R.string.common_a_exit, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.finish();
					}
				})
				.setPositiveButton(R.string.common_a_settings, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The package: URI points the details screen at this app; the activity is
						// not finished, so it is still there when the user comes back.
						Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
						intent.setData(Uri.parse("package:" + activity.getPackageName()));
						activity.startActivity(intent);
					}
				}).show();
	}
}
