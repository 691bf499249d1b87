/*
 * Grid that lays out at its full content height instead of scrolling, for use inside a scrolling
 * parent.
 */
package com.selvono.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * 不滚动的网格：按全部内容测量高度，用在 ScrollView 等可滚动容器里。
 */
public class MGirdView extends GridView {

	public MGirdView(Context context) {
		super(context);
	}

	public MGirdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MGirdView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The largest size a measure spec holds, since its top two bits carry the mode; AT_MOST
		// lets the grid size itself to all its rows.
		int expand = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expand);
	}
}
