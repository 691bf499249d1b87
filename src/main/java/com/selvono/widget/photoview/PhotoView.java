/*
 * Zoomable image view that draws through the product of two matrices: mBase fits the image centred
 * in the view and is rebuilt on each new image or size, while mSupp holds the user's zoom and pan
 * and is reset on each new image. apply combines them into mDraw, clamps the edges and sets the
 * result as the image matrix. Pinches reach mSupp through the scale detector and drags and taps
 * through the gesture detector, both fed every touch event.
 */
package com.selvono.widget.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * 可缩放查看的图片：双指缩放（1~4 倍）、双击放大/还原、放大后拖动。图片默认居中完整显示。
 */
public class PhotoView extends ImageView {

	private static final float MAX_SCALE = 4f;
	private static final float DOUBLE_TAP_SCALE = 2f;

	private final Matrix mBase = new Matrix();
	private final Matrix mSupp = new Matrix();
	private final Matrix mDraw = new Matrix();
	private final RectF mRect = new RectF();
	private ScaleGestureDetector mScaleDetector;
	private GestureDetector mGestureDetector;

	public PhotoView(Context context) {
		super(context);
		init(context);
	}

	public PhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PhotoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		// Calls super because this class's own setScaleType ignores every request, which keeps
		// matrix display fixed.
		super.setScaleType(ScaleType.MATRIX);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float factor = detector.getScaleFactor();
				float scale = getScale();
				// Keeps the zoom within 1..4: at scale 3 a factor of 1.5 would give 4.5, so it
				// becomes 4/3.
				if (scale * factor > MAX_SCALE) {
					factor = MAX_SCALE / scale;
				} else if (scale * factor < 1f) {
					factor = 1f / scale;
				}
				// Scales about the fingers' focus point so the spot under them stays put, before
				// apply clamps the edges.
				mSupp.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				apply();
				return true;
			}
		});
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Claiming the down is needed for the detector to report the scrolls and taps that
				// follow.
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				// Ignores panning while a pinch is in progress so the two gestures do not both
				// move the image.
				if (!mScaleDetector.isInProgress()) {
					mSupp.postTranslate(-dx, -dy);
					apply();
				}
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// The 1.01 margin absorbs float rounding, so a view at about 1x zooms in and any
				// real zoom resets.
				if (getScale() > 1.01f) {
					mSupp.reset();
				} else {
					mSupp.postScale(DOUBLE_TAP_SCALE, DOUBLE_TAP_SCALE, e.getX(), e.getY());
				}
				apply();
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				// Fires only after a double tap has been ruled out, so click listeners do not run
				// on the first tap of a double tap.
				return performClick();
			}
		});
	}

	@Override
	public void setScaleType(ScaleType scaleType) {
		// 始终用矩阵显示
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// Null when ImageView's constructor calls this before this class's fields are assigned.
		if (mSupp != null) {
			mSupp.reset();
			updateBase();
		}
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		if (mSupp != null) {
			mSupp.reset();
			updateBase();
		}
	}

	@Override
	public void setImageURI(Uri uri) {
		super.setImageURI(uri);
		if (mSupp != null) {
			mSupp.reset();
			updateBase();
		}
	}

	@Override
	protected boolean setFrame(int l, int t, int r, int b) {
		boolean changed = super.setFrame(l, t, r, b);
		// Refits the base matrix whenever layout gives the view new bounds.
		updateBase();
		return changed;
	}

	/** 基础矩阵：图片居中并完整显示在控件内 */
	private void updateBase() {
		Drawable d = getDrawable();
		int vw = getWidth() - getPaddingLeft() - getPaddingRight();
		int vh = getHeight() - getPaddingTop() - getPaddingBottom();
		// Skips when there is no image, no laid-out size yet, or no intrinsic size to fit, as with
		// a colour drawable.
		if (d == null || vw <= 0 || vh <= 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
			return;
		}
		mBase.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
				new RectF(0, 0, vw, vh), Matrix.ScaleToFit.CENTER);
		apply();
	}

	private float getScale() {
		float[] v = new float[9];
		mSupp.getValues(v);
		// mSupp only ever gets uniform scales and translations, so its x scale is the user's zoom.
		return v[Matrix.MSCALE_X];
	}

	/** 合成矩阵，并把图片边缘限制在控件内（比控件小的方向居中） */
	private void apply() {
		Drawable d = getDrawable();
		if (d == null) {
			return;
		}
		mDraw.set(mBase);
		mDraw.postConcat(mSupp);
		mRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		mDraw.mapRect(mRect);
		int vw = getWidth() - getPaddingLeft() - getPaddingRight();
		int vh = getHeight() - getPaddingTop() - getPaddingBottom();
		float dx = 0, dy = 0;
		if (mRect.width() <= vw) {
			// A narrower image is centred: view 1000 wide and image 600 wide at left 300 give dx =
			// 200 - 300 = -100.
			dx = (vw - mRect.width()) / 2 - mRect.left;
		} else if (mRect.left > 0) {
			// A wider image has any gap at either edge closed: left at 100 with width 1500 gives
			// dx = -100.
			dx = -mRect.left;
		} else if (mRect.right < vw) {
			dx = vw - mRect.right;
		}
		if (mRect.height() <= vh) {
			dy = (vh - mRect.height()) / 2 - mRect.top;
		} else if (mRect.top > 0) {
			dy = -mRect.top;
		} else if (mRect.bottom < vh) {
			dy = vh - mRect.bottom;
		}
		// The correction goes into mSupp as well, so the next gesture starts from the clamped
		// position.
		mSupp.postTranslate(dx, dy);
		mDraw.postTranslate(dx, dy);
		setImageMatrix(mDraw);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mScaleDetector.onTouchEvent(event);
		mGestureDetector.onTouchEvent(event);
		// While zoomed, asks the parent, such as a pager, not to take over the drag.
		if (getScale() > 1.01f && getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		// Always true so the view keeps receiving the rest of each gesture.
		return true;
	}
}
