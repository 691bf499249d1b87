/*
 * Draws a circular countdown with a centered skip label and animates it from a main-thread
 * Handler. start() resets progress to 0 and schedules a tick; each tick adds one, redraws and
 * reports the value, so the listener sees 1 through 100 over about three seconds. onDraw reads
 * only mProgress and mProgressType.
 */
package com.selvono.app.other;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import com.panda.safe.R;

/**
 * 广告页右上角的倒计时圆环（带“跳过”文字）。start() 后进度从 1 走到 100，每一步回调 OnProgressListener。
 * COUNT：圆环随时间减少（减计时）；COUNT_BACK：圆环随时间增加。
 */
public class CountDownProgressView extends View {

	public enum ProgressType {
		COUNT, COUNT_BACK
	}

	public interface OnProgressListener {
		void onProgress(int progress);
	}

	/** 倒计时总时长（毫秒） */
	private static final long DURATION = 3000;

	private ProgressType mProgressType = ProgressType.COUNT;
	private OnProgressListener mProgressListener;
	private int mProgress;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mArcRect = new RectF();

	private final Runnable mTick = new Runnable() {
		@Override
		public void run() {
			// Ignores a tick that arrives after progress reached 100, so the value never passes
			// 100.
			if (mProgress >= 100) {
				return;
			}
			mProgress++;
			invalidate();
			if (mProgressListener != null) {
				mProgressListener.onProgress(mProgress);
			}
			// Rescheduling stops after the tick that reports 100; 3000 / 100 gives 30 ms between
			// steps.
			if (mProgress < 100) {
				mHandler.postDelayed(this, DURATION / 100);
			}
		}
	};

	public CountDownProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setProgressType(ProgressType type) {
		mProgressType = type;
		invalidate();
	}

	public void setProgressListener(OnProgressListener listener) {
		mProgressListener = listener;
	}

	/**
	 * 从头开始计时
	 */
	public void start() {
		// Removing a pending tick first keeps repeated start() calls from running two tick chains
		// at double speed.
		mHandler.removeCallbacks(mTick);
		mProgress = 0;
		invalidate();
		mHandler.postDelayed(mTick, DURATION / 100);
	}

	@Override
	protected void onDetachedFromWindow() {
		// Stops the tick chain once the view leaves the window; progress keeps its last value.
		mHandler.removeCallbacks(mTick);
		super.onDetachedFromWindow();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float size = Math.min(getWidth(), getHeight());
		float stroke = size / 15f;
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		// For a 90x90 view: size 90, stroke 6, radius 39; the stroke is centered on the radius, so
		// the ring reaches 42, inside the 45 half-width.
		float radius = size / 2f - stroke;

		// One Paint is shared by the disc, the arc and the text, so each section sets its own
		// style and color before drawing.
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(Color.parseColor("#99000000"));
		canvas.drawCircle(cx, cy, radius, mPaint);

		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(stroke);
		mPaint.setColor(Color.parseColor("#FFD61518"));
		mArcRect.set(cx - radius, cy - radius, cx + radius, cy + radius);
		// COUNT draws what is left, COUNT_BACK what has passed: at progress 25 the sweeps are 270
		// and 90 degrees; -90 starts the arc at the top.
		float sweep = mProgressType == ProgressType.COUNT ? 360f * (100 - mProgress) / 100f : 360f * mProgress / 100f;
		canvas.drawArc(mArcRect, -90, sweep, false, mPaint);

		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(Color.WHITE);
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setTextSize(size / 4f);
		String text = getResources().getString(R.string.countdown_skip);
		// ascent is negative, so subtracting half of descent + ascent moves the baseline down
		// until the text is vertically centered on cy.
		canvas.drawText(text, cx, cy - (mPaint.descent() + mPaint.ascent()) / 2f, mPaint);
	}
}
