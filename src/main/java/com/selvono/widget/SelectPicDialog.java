/*
 * Shows a dialog at the bottom of the screen for choosing a head image from the camera or the
 * library. Those two entries go to the caller's listener, which must dismiss the dialog itself if
 * needed. Only the cancel entry is handled here, and it closes the dialog.
 */
package com.selvono.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;

import com.panda.safe.R;

public class SelectPicDialog extends Dialog implements View.OnClickListener {
	public SelectPicDialog(Context context, View.OnClickListener clickListenner) {
		super(context, R.style.signin_dialog_style);
		View view = View.inflate(context, R.layout.view_choose_head_image_layout, null);
		setContentView(view);
		getWindow().setGravity(Gravity.BOTTOM);
		getWindow().setWindowAnimations(R.style.anim_popup_dir_icon);
		view.findViewById(R.id.pop_choose_carme_txt).setOnClickListener(clickListenner);
		view.findViewById(R.id.pop_choose_library_txt).setOnClickListener(clickListenner);
		view.findViewById(R.id.pop_choose_cancel_txt).setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		// Only the cancel entry is registered with this listener; the check still guards against
		// other ids.
		if (v.getId() == R.id.pop_choose_cancel_txt) {
			dismiss();
		}
	}
}
