/*
 * Title-bar back button that puts an 18dp arrow to the left of its text, fills in a default label
 * when none is set from XML, and by default calls onBackPressed on its context.
 */
package com.selvono.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;

import com.panda.safe.R;

/**
 * 标题栏左侧的返回按钮：左边一个返回箭头，后面可跟文字（未给文字时显示"返回"）。
 * 默认点击返回上一页；页面自己设置的点击监听会替换它。
 */
public class BackButton extends Button {

	public BackButton(Context context) {
		super(context);
		init();
	}

	public BackButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setGravity(Gravity.CENTER_VERTICAL);
		Drawable arrow = getResources().getDrawable(R.drawable.common_b_ic_back_arrow);
		// Density turns 18dp into pixels, e.g. 54 px at density 3.
		int size = (int) (getResources().getDisplayMetrics().density * 18);
		arrow.setBounds(0, 0, size, size);
		setCompoundDrawables(arrow, null, null, null);
		setCompoundDrawablePadding((int) (getResources().getDisplayMetrics().density * 4));
		if (TextUtils.isEmpty(getText())) {
			setText(R.string.common_b_back);
		}
		// Any click listener set later replaces this one; the cast requires the view's context to
		// be an Activity.
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((Activity) getContext()).onBackPressed();
			}
		});
	}
}
