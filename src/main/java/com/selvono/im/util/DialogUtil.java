/*
 * Builds an AlertDialog that lists text as clickable items routed to cl, plus a cancel button
 * whose null listener just dismisses the dialog.
 */
package com.selvono.im.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.panda.safe.R;

public class DialogUtil {

	/**
	 * 创建对话框
	 * @param context
	 * @param text
	 * @param cl
	 * @return
	 */
	public static AlertDialog createDialog(Context context, final String[] text,
			DialogInterface.OnClickListener cl) {
		return 	new AlertDialog.Builder(context).setItems(text, cl).setPositiveButton(R.string.cancel, null).create();
	}
}
