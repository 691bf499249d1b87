/*
 * Title bar that inflates its own layout into itself and forwards taps on the left and right views
 * to listeners set afterwards. Each click handler reads its listener field at tap time, so a
 * listener can be set or swapped whenever after construction, and with none set a tap does
 * nothing.
 */
package com.selvono.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.panda.safe.R;

/**
 * 页面标题栏：左边返回按钮，中间标题，右边可选的文字按钮。
 */
public class HeaderView extends RelativeLayout {

	private TextView mTitleTv;
	private BackButton mLeftBtn;
	private TextView mRightTv;
	private OnLeftClickListenner mLeftListenner;
	private OnRightClickListenner mRightListenner;

	public HeaderView(Context context) {
		super(context);
		init(context);
	}

	public HeaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		// Attaching to this RelativeLayout makes the inflated views its children, so the
		// findViewById calls below find them.
		LayoutInflater.from(context).inflate(R.layout.common_b_header_view, this, true);
		mTitleTv = (TextView) findViewById(R.id.header_view_title);
		mLeftBtn = (BackButton) findViewById(R.id.header_view_left);
		mRightTv = (TextView) findViewById(R.id.header_view_right);
		// Replaces BackButton's default back action, so without a left listener the button no
		// longer goes back.
		mLeftBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mLeftListenner != null) {
					mLeftListenner.onClick();
				}
			}
		});
		mRightTv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mRightListenner != null) {
					mRightListenner.onClick();
				}
			}
		});
	}

	public void setTitile(String title) {
		mTitleTv.setText(title);
	}

	/**
	 * 设置右边的文字并显示它；null 或空串时隐藏
	 */
	public void setRightText(String text) {
		mRightTv.setText(text);
		// Null or empty text makes the right view GONE, so it takes no space and receives no taps.
		mRightTv.setVisibility(text == null || text.length() == 0 ? GONE : VISIBLE);
	}

	public void setOnLeftClickListenner(OnLeftClickListenner listenner) {
		this.mLeftListenner = listenner;
	}

	public void setOnRightClickListenner(OnRightClickListenner listenner) {
		this.mRightListenner = listenner;
	}

	public interface OnLeftClickListenner {
		void onClick();
	}

	public interface OnRightClickListenner {
		void onClick();
	}
}
