/*
 * Drag-and-drop grid: a long press captures the item into a bitmap shown in a floating window,
 * move events reposition that window, and lift or cancel removes it and restores the item.
 * mDragPosition is INVALID_POSITION whenever no drag is active, and onTouchEvent only takes over
 * while it holds a position. The down point recorded in dispatchTouchEvent is the anchor startDrag
 * uses to line the image up with the finger.
 */
package com.selvono.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

/**
 * 可拖动的网格：长按一项后它的影像跟随手指，松手时回调该项位置和松手点
 * （x 为本网格内的横坐标，y 为松手点在本网格顶边之上的高度，松在网格上方时为正；
 * 调用方按 |y - 两网格间距| 换算到上方网格）。setYidongEnnable(false) 时不能拖动。
 */
public class YiDongGridview extends GridView {

	private boolean mEnable = true;
	private onYiDongListenner mListenner;
	private WindowManager mWindowManager;
	private ImageView mDragImage;
	private WindowManager.LayoutParams mDragParams;
	private View mDragItem;
	private int mDragPosition = INVALID_POSITION;
	/** 按下点在该项内的偏移，影像按它对齐手指 */
	private int mOffsetX, mOffsetY;
	private float mDownX, mDownY;

	public YiDongGridview(Context context) {
		super(context);
		init(context);
	}

	public YiDongGridview(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public YiDongGridview(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				if (!mEnable) {
					// Returning false leaves the long press unhandled, so no drag starts and the
					// grid behaves normally.
					return false;
				}
				startDrag(view, position);
				return true;
			}
		});
	}

	public void setYidongEnnable(boolean enable) {
		this.mEnable = enable;
	}

	public void setOnYiDongListenner(onYiDongListenner listenner) {
		this.mListenner = listenner;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			// Recorded here because the long-press callback gets no coordinates, and
			// dispatchTouchEvent sees the down before any child.
			mDownX = ev.getX();
			mDownY = ev.getY();
		}
		return super.dispatchTouchEvent(ev);
	}

	private void startDrag(View item, int position) {
		// At least 1x1, since createBitmap rejects a zero width or height.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, item.getWidth()), Math.max(1, item.getHeight()), Bitmap.Config.ARGB_8888);
		item.draw(new Canvas(bitmap));
		mDragItem = item;
		mDragPosition = position;
		// Finger offset within the item, in grid coordinates: a down at (130, 260) on an item at
		// (100, 200) gives (30, 60).
		mOffsetX = (int) mDownX - item.getLeft();
		mOffsetY = (int) mDownY - item.getTop();
		mDragImage = new ImageView(getContext());
		mDragImage.setImageBitmap(bitmap);
		mDragImage.setAlpha(0.8f);
		// The window is not touchable, so move events keep going to the grid rather than to the
		// image.
		mDragParams = new WindowManager.LayoutParams(item.getWidth(), item.getHeight(),
				WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
				PixelFormat.TRANSLUCENT);
		mDragParams.gravity = Gravity.TOP | Gravity.LEFT;
		int[] loc = new int[2];
		getLocationOnScreen(loc);
		// Works out to the grid's screen position plus the item's left and top, so the image first
		// appears exactly over the item.
		mDragParams.x = loc[0] + (int) mDownX - mOffsetX;
		mDragParams.y = loc[1] + (int) mDownY - mOffsetY;
		mWindowManager.addView(mDragImage, mDragParams);
		// Hides the item while its image is dragged; stopDrag makes it visible again.
		item.setVisibility(INVISIBLE);
		if (getParent() != null) {
			// Stops parents such as a scroll view from intercepting the drag's moves.
			getParent().requestDisallowInterceptTouchEvent(true);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mDragPosition == INVALID_POSITION) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getAction()) {
			case MotionEvent.ACTION_MOVE:
				// Raw coordinates are screen coordinates, like the window position, so the image
				// keeps the same offset from the finger.
				mDragParams.x = (int) ev.getRawX() - mOffsetX;
				mDragParams.y = (int) ev.getRawY() - mOffsetY;
				mWindowManager.updateViewLayout(mDragImage, mDragParams);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// Saved before stopDrag resets the position to INVALID_POSITION.
				int from = mDragPosition;
				stopDrag();
				if (ev.getAction() == MotionEvent.ACTION_UP && mListenner != null) {
					// Y is negated, so a release 50 px above the grid top (y = -50) reports 50; a
					// cancel reports nothing.
					mListenner.drag(from, (int) ev.getX(), (int) -ev.getY());
				}
				break;
			default:
				break;
		}
		return true;
	}

	private void stopDrag() {
		if (mDragImage != null) {
			mWindowManager.removeView(mDragImage);
			mDragImage = null;
		}
		if (mDragItem != null) {
			mDragItem.setVisibility(VISIBLE);
			mDragItem = null;
		}
		mDragPosition = INVALID_POSITION;
	}

	public interface onYiDongListenner {
		void drag(int fromPosition, int x, int y);
	}
}
