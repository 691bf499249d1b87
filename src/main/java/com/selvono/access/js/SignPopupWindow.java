/*
 * Full-width popup holding a single text field. Callers show the popup and read or change the text
 * through getInputEditText.
 */
package com.selvono.access.js;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.panda.safe.R;

/**
 * 页面底部的评论输入框（输入法按钮为“前往”）
 */
public class SignPopupWindow extends PopupWindow {

	private EditText mInputEditText;

	public SignPopupWindow(Activity context) {
		super(context);
		View view = LayoutInflater.from(context).inflate(R.layout.popup_sign_input, null);
		mInputEditText = (EditText) view.findViewById(R.id.sign_input_et);
		setContentView(view);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// Focusable so the field receives keyboard input. Outside touches dismiss the popup.
		setFocusable(true);
		setOutsideTouchable(true);
		setBackgroundDrawable(new ColorDrawable(0xFFFFFFFF));
		// ADJUST_RESIZE lets the window shrink when the keyboard opens, keeping the field visible
		// above it.
		setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}

	public EditText getInputEditText() {
		return mInputEditText;
	}
}
