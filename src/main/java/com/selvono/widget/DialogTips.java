/*
 * Tips dialog whose buttons dismiss it before calling back; the constructor inflates the layout,
 * hides cancel and gives OK a dismiss-only action, and each setter replaces the matching button's
 * click listener.
 */
package com.selvono.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.panda.safe.R;

/**
 * 提示对话框：标题、内容、确定按钮，设置了取消监听（可为 null）时再显示取消按钮。
 * 按钮先关闭对话框，再回调监听。
 */
public class DialogTips extends Dialog {

	private TextView mTitleTv;
	private TextView mMessageTv;
	private Button mOkBtn;
	private Button mCancelBtn;

	public DialogTips(Context context) {
		super(context, R.style.signin_dialog_style);
		setContentView(R.layout.common_b_dialog_tips);
		mTitleTv = (TextView) findViewById(R.id.dialog_tips_title);
		mMessageTv = (TextView) findViewById(R.id.dialog_tips_message);
		mOkBtn = (Button) findViewById(R.id.dialog_tips_ok);
		mCancelBtn = (Button) findViewById(R.id.dialog_tips_cancel);
		// Cancel stays hidden until setCancelListenner is called.
		mCancelBtn.setVisibility(View.GONE);
		mOkBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	public DialogTips(Context context, String message) {
		this(context);
		setMessage(message);
	}

	/**
	 * Overloads Dialog's setTitle(CharSequence) rather than overriding it, so only String
	 * arguments reach this view; a null or empty title hides it.
	 */
	public void setTitle(String title) {
		mTitleTv.setText(title);
		mTitleTv.setVisibility(title == null || title.length() == 0 ? View.GONE : View.VISIBLE);
	}

	public void setMessage(String message) {
		mMessageTv.setText(message);
	}

	/**
	 * Replaces the dismiss-only action; with a null listener the button still dismisses and does
	 * nothing else.
	 */
	public void setOkListenner(final onDialogOkListenner listenner) {
		mOkBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (listenner != null) {
					listenner.onClick();
				}
			}
		});
	}

	/**
	 * Sets the label before the listener; the label stays if the listener is replaced later.
	 */
	public void setOkListenner(String label, onDialogOkListenner listenner) {
		mOkBtn.setText(label);
		setOkListenner(listenner);
	}

	/**
	 * 显示取消按钮；listenner 为 null 时点取消只关闭对话框
	 */
	public void setCancelListenner(final onDialogCancelListenner listenner) {
		mCancelBtn.setVisibility(View.VISIBLE);
		mCancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (listenner != null) {
					listenner.onClick();
				}
			}
		});
	}

	public interface onDialogOkListenner {
		void onClick();
	}

	public interface onDialogCancelListenner {
		void onClick();
	}
}
