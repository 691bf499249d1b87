/*
 * Shows a loading dialog with a spinning image, and a back press can cancel an AsyncTask.
 * createDialog stores the task, the back-press lock flag and the newest dialog in static fields.
 * These are shared by every instance, so a later createDialog or replaceTask changes what earlier
 * dialogs cancel and whether they can be closed. The spin starts in onWindowFocusChanged.
 */
package com.selvono.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.TextView;

import com.selvono.utils.AsyncTask;
import com.panda.safe.R;

public class ProgressDialog extends Dialog {
	private static AsyncTask mTask;
	private static boolean bo = false;
	@Override
	public void onBackPressed() {
		// When the flag passed to createDialog is true, back presses are ignored: the dialog stays
		// open and the task keeps running. Otherwise the task is cancelled with interruption
		// before the normal back-press handling runs.
		if(!bo) {
			if(mTask != null) {
				mTask.cancel(true);
			}
			super.onBackPressed();
		}
	}

	public ProgressDialog(Context context) {
		super(context);
	}

	public ProgressDialog(Context context, int theme) {
		super(context, theme);
	}
	private static ProgressDialog progressDialog = null;

	public static ProgressDialog createDialog(Context context, AsyncTask task, boolean boo) {
		mTask = task;
		progressDialog = new ProgressDialog(context,
				R.style.popProgressDialog);
		progressDialog.setContentView(R.layout.kim_dlg_progress);
		progressDialog.setCanceledOnTouchOutside(false);
		bo = boo;

		progressDialog.getWindow().getAttributes().gravity = Gravity.CENTER;

		return progressDialog;
	}

	/**
	 * This animates the image in the most recently created dialog, which may not be this one, and
	 * it restarts the animation on every focus change.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (progressDialog == null) {
			return;
		}

		LinearInterpolator lin = new LinearInterpolator();
		// The image turns 10000 degrees in 20000 ms, which is 500 degrees per second or about 1.4
		// turns per second. It pivots at its centre, the speed is constant, and it repeats forever
		// (-1 means infinite).
		Animation am = new RotateAnimation(0, 10000,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		am.setDuration(20000);
		am.setRepeatCount(-1);
		am.setInterpolator(lin);

		progressDialog.findViewById(R.id.loadingImageView).startAnimation(am);

	}

	/**
	 * Returns this so calls can be chained. If the content view has no id_tv_loadingmsg, the
	 * message is dropped without an error.
	 */
	public ProgressDialog setMessage(String strMessage) {
		TextView tvMsg = (TextView) findViewById(R.id.id_tv_loadingmsg);

		if (tvMsg != null) {
			tvMsg.setText(strMessage);
		}

		return this;
	}
	
	public void replaceTask(AsyncTask task) {
		mTask = task;
	}
}
