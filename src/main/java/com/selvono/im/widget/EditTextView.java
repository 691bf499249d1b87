/*
 * A plain EditText subclass with no behaviour of its own: each constructor only passes its
 * arguments on, which lets layouts inflate it by class name.
 */
package com.selvono.im.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * 聊天输入框（表情以 ImageSpan 形式插入其中）
 */
public class EditTextView extends EditText {

	public EditTextView(Context context) {
		super(context);
	}

	public EditTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EditTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
