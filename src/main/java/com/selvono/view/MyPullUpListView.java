/*
 * Reports reaching the end of the list once per arrival: the list registers itself as its own
 * scroll listener, onScroll clears the reported flag whenever the last row is out of view, and
 * when scrolling comes to rest checkBottom fires the callback if the last row is fully shown.
 */
package com.selvono.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * 滑到底部时回调一次的列表（用于加载更多）。
 */
public class MyPullUpListView extends ListView implements AbsListView.OnScrollListener {

	private MyPullUpListViewCallBack mCallBack;
	/** 本次到底已回调过，离开底部后复位 */
	private boolean mBottomReported;

	public MyPullUpListView(Context context) {
		super(context);
		// Because the list listens to itself, a scroll listener set from outside replaces this one
		// and stops the callback.
		setOnScrollListener(this);
	}

	public MyPullUpListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnScrollListener(this);
	}

	public MyPullUpListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setOnScrollListener(this);
	}

	public void setMyPullUpListViewCallBack(MyPullUpListViewCallBack callBack) {
		this.mCallBack = callBack;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == SCROLL_STATE_IDLE) {
			checkBottom();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Clearing here lets the next arrival at the bottom report again.
		if (totalItemCount == 0 || firstVisibleItem + visibleItemCount < totalItemCount) {
			mBottomReported = false;
		}
	}

	/** 用户滑动停下且最后一行完全可见时回调 */
	private void checkBottom() {
		int count = getCount();
		if (count == 0 || mBottomReported || getLastVisiblePosition() != count - 1) {
			return;
		}
		android.view.View last = getChildAt(getChildCount() - 1);
		// Compares against the content bottom, so a last row cut off by the bottom padding does
		// not count as reached.
		if (last != null && last.getBottom() <= getHeight() - getPaddingBottom()) {
			mBottomReported = true;
			if (mCallBack != null) {
				mCallBack.scrollBottomState();
			}
		}
	}

	public interface MyPullUpListViewCallBack {
		void scrollBottomState();
	}
}
