/*
 * Plays a shake animation (R.anim.anim) on this layout on demand, and stops it by clearing the
 * animation. It also holds an OnShakeLinstenner for start and stop callbacks.
 */
package com.selvono.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.panda.safe.R;

public class ShakeRelativeLayout extends RelativeLayout {
	private OnShakeLinstenner mOnShakeLinstenner;
	private Context mContext;
	/**
	 * This is the only constructor, and it keeps the context so the animation can be loaded later.
	 */
	public ShakeRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}
	
	@SuppressWarnings("unused")
	private void init() {
		setOnLongClickListener(new OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				if (mOnShakeLinstenner != null) {
					mOnShakeLinstenner.start();
				}
				return true;
			}
		});
		
		setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mOnShakeLinstenner != null) {
					mOnShakeLinstenner.stop();
				}
			}
		});
	}
	
	public void setOnShakeLinstenner(OnShakeLinstenner onShakeLinstenner) {
		mOnShakeLinstenner = onShakeLinstenner;
	}
	
	/**
	 * Loads a new copy of the animation on each call and rewinds it with reset before starting, so
	 * each call plays from the beginning.
	 */
	public void startAnimation() {
		Animation shake = AnimationUtils.loadAnimation(mContext, R.anim.anim);
		shake.reset();
		startAnimation(shake);
	}
	
	/**
	 * clearAnimation stops the shake and removes it from the view.
	 */
	public void stopAnimation() {
		clearAnimation();
	}
	
	/**
	 * Callback pair for starting and stopping the shake, set through setOnShakeLinstenner.
	 */
	public interface OnShakeLinstenner {
		public void start();
		public void stop();
	}
}
