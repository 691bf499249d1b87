/*
 * Stand-in for the Gaode (AMap) map SDK class of the same name: the map view of the layouts. A
 * plain ViewGroup with a plain background (no tiles) that draws its AMap's markers and own
 * position, and hands touches to it (taps, drags). The lifecycle calls switch the map's location
 * source on and off.
 */
package com.amap.api.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;

/**
 * The map view.
 */
public class MapView extends ViewGroup {

	private AMap map;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		setBackgroundColor(0xFFEEEBE3);
	}

	public void onCreate(Bundle savedInstanceState) {
		getMap();
	}

	public AMap getMap() {
		if (map == null) {
			map = new AMap(this);
		}
		return map;
	}

	public void onResume() {
		getMap().onResume();
	}

	public void onPause() {
		getMap().onPause();
	}

	/** Nothing is kept: the screens set the camera again when they start. */
	public void onSaveInstanceState(Bundle outState) {
	}

	public void onDestroy() {
		getMap().onPause();
		getMap().clear();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).layout(0, 0, r - l, b - t);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		getMap().draw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return getMap().onTouchEvent(event);
	}
}
