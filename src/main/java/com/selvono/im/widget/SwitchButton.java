/*
 * A two-state switch built from two stacked images, one shown for on and the other for off. A
 * click on the whole view flips the state, swaps the images and tells the listener, unless the
 * switch is disabled. setChecked changes the state and images without notifying the listener.
 * Until setChecked or a click runs, the images shown are whatever the layout sets, not derived
 * from the false starting state.
 */
package com.selvono.im.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.panda.safe.R;

/**
 * 
 * 功能：自定义开关
 */
public class SwitchButton extends RelativeLayout {
	private ImageView mImageOff;
	private ImageView mImageOn;
	/**
	 * When false, clicks are ignored entirely, but setChecked still works.
	 */
	private boolean enanled = true;
	private boolean isChecked = false;

	private OnCheckedChangeListener mListenner;

	public SwitchButton(Context context) {
		super(context);
		init(context);
	}

	public SwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public SwitchButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(final Context context) {
		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewGroup mBarView = (ViewGroup) mInflater.inflate(R.layout.kim_view_switch_btn, null);
		addView(mBarView);
		mImageOff = ((ImageView) mBarView.findViewById(R.id.switch_off));
		mImageOn = ((ImageView) mBarView.findViewById(R.id.switch_on));
		setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (enanled) {
					// The state flips before the images and the listener are updated, so the
					// listener receives the new value.
					isChecked = !isChecked;
					if (isChecked) {
						mImageOn.setVisibility(View.VISIBLE);
						mImageOff.setVisibility(View.GONE);
					} else {
						mImageOn.setVisibility(View.GONE);
						mImageOff.setVisibility(View.VISIBLE);
					}
					// A null listener is allowed; the click then only changes the images.
					if (mListenner != null) {
						mListenner.checkedChange(isChecked);
					}
				}
			}
		});
	}

	/**
	 * Does not call the listener, so setting the state from stored data does not trigger change
	 * handling.
	 */
	public void setChecked(boolean checked) {
		isChecked = checked;
		if (checked) {
			mImageOn.setVisibility(View.VISIBLE);
			mImageOff.setVisibility(View.GONE);
		} else {
			mImageOn.setVisibility(View.GONE);
			mImageOff.setVisibility(View.VISIBLE);
		}
	}

	public void setEnanled(boolean enanled) {
		this.enanled = enanled;
	}

	public void setOnCheckedChangeListener(OnCheckedChangeListener onCheckedChange) {
		mListenner = onCheckedChange;
	}

	public interface OnCheckedChangeListener {
		public void checkedChange(boolean isChecked);
	}

}
