/*
 * Provides a custom title bar that inflates kim_actionbar into itself to fill the bar, with a
 * title, a left back button, a right button and a bottom line. The text setters accept an Integer,
 * used as a string resource id, or a String; any other type, including null, leaves the text
 * unchanged. Most setters that change a button's text, image or size also make that button
 * visible. The title also acts as a debug switch: when LogUtil.debug is set it opens LogActivity,
 * and otherwise a rapid run of taps starts logging.
 */
package com.selvono.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvono.app.other.LogActivity;
import com.selvono.utils.LogUtil;
import com.selvono.utils.ToastUtil;
import com.panda.safe.R;

public class ActionBar extends RelativeLayout {

	private ViewGroup mBarView;
	private LayoutInflater mInflater;
	private TextView mTitleTV;
	private TextView mBottomLineTv;
	private BackButton mLeftBtn;
	private Button mRightBtn;

	public ActionBar(Context paramContext) {
		super(paramContext);
		init(paramContext);
	}

	public ActionBar(Context paramContext, AttributeSet paramAttributeSet) {
		super(paramContext, paramAttributeSet);
		init(paramContext);
	}
	/**
	 * "layout_inflater" is the value of Context.LAYOUT_INFLATER_SERVICE, and -1, -1 are
	 * MATCH_PARENT for width and height.
	 */
	private void init(final Context context) {
		this.mInflater = ((LayoutInflater) context.getSystemService("layout_inflater"));
		this.mBarView = ((ViewGroup) this.mInflater.inflate(R.layout.kim_actionbar, null));
		RelativeLayout.LayoutParams 
			layout_layoutParams = new RelativeLayout.LayoutParams(-1, -1);
		addView(this.mBarView, layout_layoutParams);
		this.mTitleTV = ((TextView) this.mBarView.findViewById(R.id.actionbar_title));
		this.mLeftBtn = ((BackButton) this.mBarView.findViewById(R.id.actionbar_btn_back));
		mRightBtn = (Button)mBarView.findViewById(R.id.actionbar_right_btn);
		this.mBottomLineTv = ((TextView) this.mBarView.findViewById(R.id.actionbar_bottom_line));
		this.mTitleTV.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View paramView) {
				// Taps on the title inside LogActivity itself do nothing, so it never opens on top
				// of itself.
				if (context instanceof LogActivity) {
					return;
				}
				if (LogUtil.debug) {
					context.startActivity(new Intent(context, LogActivity.class));
				} else {
					// A tap within 500 ms of the previous one adds one to clickCount; a slower tap
					// resets it to 0. Because lastClickTitle starts at 0, the first tap resets the
					// count, so the fifth increment, and logging, comes on the sixth rapid tap.
					// Each further rapid tap calls startLog and shows the toast again.
					long cur = System.currentTimeMillis();
					if (cur - lastClickTitle < 500) {
						clickCount++;
						if (clickCount >= 5) {
							LogUtil.startLog();
							ToastUtil.showToast(context, "调试模式启动");
						}
					} else {
						clickCount = 0;
					}
					lastClickTitle = cur;
				}
			}
		});
	}

	/**
	 * These two fields hold the tap-timing state used only by the title listener.
	 */
	private long		lastClickTitle;
	private int			clickCount;
	
	public void setTitle(final Object obj) {
		if (obj instanceof Integer) {
			this.mTitleTV.setText(((Integer) obj).intValue());
		} else if (obj instanceof String) {
			this.mTitleTV.setText(String.valueOf(obj));
		}
	}

	/**
	 * Color.parseColor throws IllegalArgumentException for a string it cannot parse, such as
	 * "red1"; "#FF0000" is accepted.
	 */
	public void setTitleTextColor(final String paramString) {
		this.mTitleTV.setTextColor(Color.parseColor(paramString));
	}

	public void setTitleTextColor(final int paramInt) {
		this.mTitleTV.setTextColor(paramInt);
	}

	/**
	 * Keeps any compound drawable already on the button; setLeftTxtOnly clears drawables as well.
	 */
	@SuppressLint("NewApi")
	public void setLeftTxt(final Object obj) {
		this.mLeftBtn.setVisibility(VISIBLE);
		if (obj instanceof Integer) {
			this.mLeftBtn.setText(((Integer) obj).intValue());
		} else if (obj instanceof String) {
			this.mLeftBtn.setText(String.valueOf(obj));
		}
	}

	@SuppressLint("NewApi")
	public void setRightTxt(final Object object) {
		mRightBtn.setVisibility(VISIBLE);
		if (object instanceof Integer) {
			mRightBtn.setText(((Integer) object).intValue());
		} else if (object instanceof String) {
			mRightBtn.setText(String.valueOf(object));
		}
	}

	/**
	 * The value goes straight to setTextColor as a packed color int and is not looked up in
	 * resources.
	 */
	public void setRightTxtColor(final int resId) {
		this.mRightBtn.setTextColor(resId);
	}
	
	@SuppressLint("NewApi")
	public String getLeftTxt() {
		return this.mLeftBtn.getText().toString();
	}
	
	@SuppressLint("NewApi")
	public String getRightTxt() {
		return this.mRightBtn.getText().toString();
	}
	
	public void hideRightBtn() {
		this.mRightBtn.setVisibility(GONE);
	}
	
	public void setLeftListenner(final OnClickListener paramOnClickListener) {
		this.mLeftBtn.setOnClickListener(paramOnClickListener);
	}
	
	public void setLeftGongOrVisibility(final int visibility) {
		this.mLeftBtn.setVisibility(visibility);
	}
	
	public void setRightListenner(final OnClickListener paramOnClickListener) {
		this.mRightBtn.setOnClickListener(paramOnClickListener);
	}
	
	public void setRightGongOrVisibility(final int visibility) {
		this.mRightBtn.setVisibility(visibility);
	}
	
	/**
	 * Clears the icons on all four sides before setting the text, so only text is shown.
	 */
	public void setLeftTxtOnly(final Object paramObject) {
		this.mLeftBtn.setVisibility(VISIBLE);
		this.mLeftBtn.setCompoundDrawables(null, null, null, null);
		if (paramObject instanceof Integer) {
			this.mLeftBtn.setText(((Integer) paramObject).intValue());
		} else if (paramObject instanceof String) {
			this.mLeftBtn.setText(String.valueOf(paramObject));
		}
	}
	
	/**
	 * The bounds must be set by hand because setCompoundDrawables draws with the bounds it is
	 * given. The icon sits to the right of any existing text.
	 */
	public void setRightImage(final int paramInt) {
		mRightBtn.setVisibility(VISIBLE);
		final Drawable localDrawable = getResources().getDrawable(paramInt);
		localDrawable.setBounds(0, 0, localDrawable.getMinimumWidth(), localDrawable.getMinimumHeight());
		mRightBtn.setCompoundDrawables(null, null, localDrawable, null);
	}
	
	public void setRightTxtOnly(final Object paramObject) {
		this.mRightBtn.setVisibility(VISIBLE);
		this.mRightBtn.setCompoundDrawables(null, null, null, null);
		if (paramObject instanceof Integer) {
			this.mRightBtn.setText(((Integer) paramObject).intValue());
		} else if (paramObject instanceof String) {
			this.mRightBtn.setText(String.valueOf(paramObject));
		}
	}
	
	/**
	 * Setting the size also makes the left button visible.
	 */
	public void setLeftTextSize(final float paramFloat) {
		this.mLeftBtn.setVisibility(VISIBLE);
		this.mLeftBtn.setTextSize(paramFloat);
	}
	
	public void setRightTextSize(final float paramFloat) {
		mRightBtn.setVisibility(VISIBLE);
		mRightBtn.setTextSize(paramFloat);
	}

	public Button getLeftBtn() {
		return this.mLeftBtn;
	}

	public Button getRightBtn() {
		return this.mRightBtn;
	}

	@SuppressLint("NewApi")
	public void setActionBarBgColor(final int paramInt) {
		mBarView.setBackgroundColor(paramInt);
	}

	public void setActionBarBgColor(final String paramString) {
		this.mBarView.setBackgroundColor(Color.parseColor(paramString));
	}

	public void setBottomLineVisibility(final int paramInt) {
		this.mBottomLineTv.setVisibility(paramInt);
	}
	
	/**
	 * Clears the text and places the icon on the left; the button's visibility does not change.
	 */
	public void setLeftIcon(Resources res, int iconId) {
		mLeftBtn.setText("");
		Drawable drawable = res.getDrawable(iconId);
		drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
		mLeftBtn.setCompoundDrawables(drawable, null, null, null);
	}
}
