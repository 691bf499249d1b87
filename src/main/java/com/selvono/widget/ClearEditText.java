/*
 * Text field that shows a clear icon in the right compound-drawable slot only while it holds text:
 * a text watcher updates the icon on each change, and a finger lifted over the icon's strip at the
 * right edge empties the field.
 */
package com.selvono.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import com.panda.safe.R;

/**
 * 带清除按钮的输入框：有文字时右侧显示清除图标，点它清空内容。
 */
public class ClearEditText extends EditText {

	private Drawable mClearDrawable;

	public ClearEditText(Context context) {
		super(context);
		init();
	}

	public ClearEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ClearEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		mClearDrawable = getResources().getDrawable(R.drawable.common_b_ic_clear);
		int size = (int) (getResources().getDisplayMetrics().density * 18);
		mClearDrawable.setBounds(0, 0, size, size);
		// Runs once here so text already set from XML shows the icon.
		updateClearIcon();
		addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				updateClearIcon();
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	private void updateClearIcon() {
		Drawable[] ds = getCompoundDrawables();
		Drawable right = length() > 0 ? mClearDrawable : null;
		// Only the right slot changes and the other drawables are kept; the reference check skips
		// a needless reset when the state is unchanged.
		if (ds[2] != right) {
			setCompoundDrawables(ds[0], ds[1], right, ds[3]);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Checks the current right drawable so taps do nothing while the icon is hidden.
		if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null) {
			// The hit area starts where the icon starts: width 300, right padding 12 and icon 36
			// px give x from 252 to the edge.
			int iconLeft = getWidth() - getPaddingRight() - mClearDrawable.getBounds().width();
			if (event.getX() >= iconLeft && event.getX() <= getWidth()) {
				setText("");
				// Consuming the up event keeps the field from also handling it as an ordinary tap.
				return true;
			}
		}
		return super.onTouchEvent(event);
	}
}
