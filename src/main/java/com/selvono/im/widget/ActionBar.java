/*
 * A title bar view that inflates a layout holding a title, a left back button, a right button and
 * a bottom line, and exposes setters for their text, colors, icons, sizes, listeners and
 * visibility. Most button setters also make that button visible, so calling one is enough to show
 * it. The title also works as a hidden switch: in debug mode a tap opens the log screen, otherwise
 * a burst of rapid taps turns logging on.
 */
package com.selvono.im.widget;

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
import com.selvono.widget.BackButton;
import com.panda.safe.R;

public class ActionBar extends RelativeLayout {
	private LayoutInflater mInflater;
	private ViewGroup mBarView;
	private TextView mTitleTV;
    private BackButton mLeftBtn;
	private Button mRightBtn;
	private TextView mBottomLineTv;

	public ActionBar(Context context) {
		super(context);
		init(context);
	}

	public ActionBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * Time of the previous title tap and the number of taps that each came within 500 ms of the
	 * one before; both start at zero and are shared by every tap on this bar.
	 */
	private long lastClickTitle;
	private int clickCount;

	private void init(final Context context) {
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent, so the layout root's own params are dropped and the
		// MATCH_PARENT params on the next line decide its size.
		mBarView = (ViewGroup) mInflater.inflate(R.layout.kim_actionbar, null);
		addView(mBarView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mTitleTV = (TextView) mBarView.findViewById(R.id.actionbar_title);
		mLeftBtn = (BackButton) mBarView.findViewById(R.id.actionbar_btn_back);
		mRightBtn = (Button) mBarView.findViewById(R.id.actionbar_right_btn);
		mBottomLineTv = (TextView) mBarView.findViewById(R.id.actionbar_bottom_line);
		// 调试模式下点击标题打开日志页；否则快速连续点击标题可开启日志
		mTitleTV.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				// On the log screen itself a tap does nothing, so the log screen cannot open
				// another copy of itself.
				if (!(context instanceof LogActivity)) {
					if (LogUtil.debug) {
						context.startActivity(new Intent(context, LogActivity.class));
					} else {
						long cur = System.currentTimeMillis();
						// The first tap ever compares against zero and resets the count, and each
						// later tap under 500 ms after the previous one adds one. With six quick
						// taps, the first resets the count, the next four raise it to 4, and the
						// sixth reaches 5 and starts logging. Every further quick tap repeats the
						// start and the toast.
						if (cur - lastClickTitle < 500) {
							clickCount++;
							if (clickCount >= 5) {
								LogUtil.startLog();
								ToastUtil.showToast(context, "调试模式启动");
							}
						} else {
							clickCount = 0;
						}
						// Updated on every tap, so the gap is always measured from the previous
						// tap, not from the start of the burst.
						lastClickTitle = cur;
					}
				}
			}
		});
	}

	/**
	 * 
	 * @param object
	 *            可以是int,也可以是String
	 */
	public void setTitle(Object object) {
		// An Integer is used as a string resource id; any other type, including null, leaves the
		// title unchanged.
		if (object instanceof Integer) {
			mTitleTV.setText((Integer) object);
		} else if (object instanceof String) {
			mTitleTV.setText(String.valueOf(object));
		}
	}
	/**
	 * 设置标题文字颜色
	 * @param color
	 */
	public void setTitleTextColor(String color) {
		// Color.parseColor throws IllegalArgumentException for a string in a format it does not
		// recognise.
		mTitleTV.setTextColor(Color.parseColor(color));
	}
	
	/**
	 * 设置标题文字颜色
	 * @param color
	 */
	public void setTitleTextColor(int color) {
		mTitleTV.setTextColor(color);
	}

	/**
	 * 
	 * @param object
	 *            可以是int,也可以是String
	 */
	@SuppressLint("NewApi")
	public void setLeftTxt(Object object) {
		// The button is shown before the type check, so an unsupported argument still makes it
		// visible with its old text.
		mLeftBtn.setVisibility(View.VISIBLE);
		if (object instanceof Integer) {
			mLeftBtn.setText((Integer) object);
		} else if (object instanceof String) {
			mLeftBtn.setText(String.valueOf(object));
		}
	}

	/**
	 * 
	 * @param object
	 *            可以是int,也可以是String
	 */
	@SuppressLint("NewApi") 
	public void setRightTxt(Object object) {
		mRightBtn.setVisibility(View.VISIBLE);
		if (object instanceof Integer) {
			mRightBtn.setText((Integer) object);
		} else if (object instanceof String) {
			mRightBtn.setText(String.valueOf(object));
		}
	}
	
	/**
	 * 设置右侧文本颜色 
	 * @param color
	 */
	public void setRightTxtColor(int color){
		mRightBtn.setTextColor(color);
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi") 
	public String getLeftTxt() {
		return mLeftBtn.getText().toString();
	}

	@SuppressLint("NewApi")
	public String getRightTxt() {
		return mRightBtn.getText().toString();
	}
	
	public void hideRightBtn() {
		mRightBtn.setVisibility(View.GONE);
	}

	public void setLeftListenner(OnClickListener listenner) {
		mLeftBtn.setOnClickListener(listenner);
	}

	public void setLeftGongOrVisibility(int visibility) {
		mLeftBtn.setVisibility(visibility);
	}

	public void setRightListenner(OnClickListener listenner) {
		mRightBtn.setOnClickListener(listenner);
	}

	public void setRightGongOrVisibility(int visibility) {
		mRightBtn.setVisibility(visibility);
	}
	
	public void setLeftTxtOnly(Object object){
		mLeftBtn.setVisibility(View.VISIBLE);
		// Unlike setLeftTxt, the compound drawables are cleared first so only the text remains.
		mLeftBtn.setCompoundDrawables(null, null, null,null);
		if (object instanceof Integer) {
			mLeftBtn.setText((Integer) object);
		} else if (object instanceof String) {
			mLeftBtn.setText(String.valueOf(object));
		}
	}
	
	
	
	public void setRightImage(int resid){
		mRightBtn.setVisibility(View.VISIBLE);
		Drawable d = getResources().getDrawable(resid);
		// setCompoundDrawables draws with the drawable's current bounds, so they are set to its
		// minimum size here. The icon goes to the right of any text, which is kept.
		d.setBounds(0, 0, d.getMinimumWidth(), d.getMinimumHeight());
		mRightBtn.setCompoundDrawables(null, null, d,null);
	}
	
	
	public void setRightTxtOnly(Object object){
		mRightBtn.setVisibility(View.VISIBLE);
		mRightBtn.setCompoundDrawables(null,null,null,null);
		if (object instanceof Integer) {
			mRightBtn.setText((Integer) object);
		} else if (object instanceof String) {
			mRightBtn.setText(String.valueOf(object));
		}
	}
	
	/**
	 * Also makes the button visible. The size uses the TextView default unit, scaled pixels.
	 */
	public void setLeftTextSize(float size){
		mLeftBtn.setVisibility(View.VISIBLE);
		mLeftBtn.setTextSize(size);
	}
	
	public void setRightTextSize(float size){
		mRightBtn.setVisibility(View.VISIBLE);
		mRightBtn.setTextSize(size);
	}
	
	/**
	 * 
	 * 方法描述：获取左侧按钮
	 */
	public Button getLeftBtn() {
		// Returns the BackButton typed as a plain Button, so callers can change it directly,
		// outside these setters.
		return mLeftBtn;
	}
	
	/**
	 * 
	 * 方法描述：获取右侧侧按钮
	 */
	public Button getRightBtn() {
		return mRightBtn;
	}

	/**
	 * 
	 * 方法描述：设置导航条背景色
	 */
	@SuppressLint("NewApi")	
	public void setActionBarBgColor(int resId) {
		// The argument goes straight to setBackgroundColor, so it is read as an ARGB color value,
		// not looked up as a resource.
		mBarView.setBackgroundColor(resId);
	}
	
	/**
	 * 设置导航条背景
	 * 
	 * @param color
	 *            颜色字符串 (如 #FFFFFF)
	 */
	public void setActionBarBgColor(String color) {
		 mBarView.setBackgroundColor(Color.parseColor(color));
	}
	
	/**
	 * 设置导航条底部短分割线的显示状态
	 * @param visibility
	 */
	public void setBottomLineVisibility(int visibility)
	{
		mBottomLineTv.setVisibility(visibility);
	}
	
	/**
	 * 清空左侧按钮文字并设置左侧图标
	 * @param resources
	 * @param resourceId
	 */
	public void setLeftIcon(Resources resources,int resourceId){
		// The text is cleared and the icon is placed on the left, bounded to its minimum size as
		// in setRightImage. Visibility is not changed, so a hidden button stays hidden.
		mLeftBtn.setText("");
		Drawable drawable = resources.getDrawable(resourceId);
		drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
		mLeftBtn.setCompoundDrawables(drawable, null, null,null);
	}
}
