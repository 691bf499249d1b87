/*
 * Stand-in for SlidingMenu (com.jeremyfeinstein.slidingmenu.lib.SlidingMenu), which no registry
 * serves. Small working replacement: a side menu ("behind" view) that the content ("above" view)
 * slides away from, opened, closed and toggled from code or by a sideways drag.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Holds the menu and the content. The menu lies on the left under the content and is as wide as
 * the view less the behind offset; open, the content is moved right by that width. A drag
 * sideways moves the content with the finger; a tap on the content while the menu shows closes it.
 */
public class SlidingMenu extends ViewGroup {

    /** The menu is on the left. */
    public static final int LEFT = 0;

    /** A drag anywhere on the content opens the menu. */
    public static final int TOUCHMODE_FULLSCREEN = 1;

    private static final int ANIMATION_MS = 250;

    private final FrameLayout mBehind;
    private final FrameLayout mAbove;
    private int mBehindOffset;
    private int mShadowWidth;
    private Drawable mShadow;
    private float mFadeDegree;
    private boolean mFullscreenTouch;
    private boolean mShowing;

    private final int mTouchSlop;
    private float mDownX;
    private float mDownY;
    private float mDownOffset;
    private boolean mDragging;

    public SlidingMenu(Context context) {
        super(context);
        mBehind = new FrameLayout(context);
        mAbove = new FrameLayout(context);
        mBehind.setVisibility(View.INVISIBLE);
        addView(mBehind);
        addView(mAbove);
        setWillNotDraw(false);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** The frame that holds the content. */
    public ViewGroup getContentFrame() {
        return mAbove;
    }

    /** The frame that holds the menu. */
    public ViewGroup getMenuFrame() {
        return mBehind;
    }

    /** Where the menu lies; LEFT is the one side this replacement has. */
    public void setMode(int mode) {
    }

    /** Which touches on the content may drag the menu open. */
    public void setTouchModeAbove(int mode) {
        mFullscreenTouch = mode == TOUCHMODE_FULLSCREEN;
    }

    public void setShadowWidthRes(int resId) {
        mShadowWidth = getResources().getDimensionPixelSize(resId);
        invalidate();
    }

    public void setShadowDrawable(int resId) {
        mShadow = getResources().getDrawable(resId);
        invalidate();
    }

    /** How much of the content stays in sight while the menu is open. */
    public void setBehindOffsetRes(int resId) {
        mBehindOffset = getResources().getDimensionPixelSize(resId);
        requestLayout();
    }

    /** How far the menu is faded while closed: 0 none, 1 fully. */
    public void setFadeDegree(float degree) {
        mFadeDegree = Math.max(0f, Math.min(1f, degree));
    }

    public boolean isMenuShowing() {
        return mShowing;
    }

    public void showMenu() {
        slideTo(true);
    }

    /** Closes the menu and shows the content. */
    public void showContent() {
        slideTo(false);
    }

    public void toggle() {
        slideTo(!mShowing);
    }

    private int behindWidth() {
        int w = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
        return Math.max(0, w - mBehindOffset);
    }

    private void slideTo(boolean show) {
        mShowing = show;
        float target = show ? behindWidth() : 0f;
        mBehind.setVisibility(View.VISIBLE);
        mAbove.animate().cancel();
        mAbove.animate().translationX(target).setDuration(ANIMATION_MS)
                .setUpdateListener(a -> onOffsetChanged())
                .withEndAction(this::onOffsetChanged)
                .start();
    }

    private void moveTo(float offset) {
        mAbove.setTranslationX(Math.max(0f, Math.min(behindWidth(), offset)));
        onOffsetChanged();
    }

    /** Fades the menu by how far it is open, hides it once closed, and redraws the shadow. */
    private void onOffsetChanged() {
        int w = behindWidth();
        float open = w == 0 ? 0f : mAbove.getTranslationX() / w;
        mBehind.setAlpha(1f - mFadeDegree * (1f - open));
        mBehind.setVisibility(open <= 0f && !mShowing ? View.INVISIBLE : View.VISIBLE);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(w, h);
        mAbove.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        mBehind.measure(MeasureSpec.makeMeasureSpec(Math.max(0, w - mBehindOffset), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        mBehind.layout(0, 0, mBehind.getMeasuredWidth(), b - t);
        mAbove.layout(0, 0, r - l, b - t);
        if (changed) {
            mAbove.animate().cancel();
            mAbove.setTranslationX(mShowing ? behindWidth() : 0f);
            onOffsetChanged();
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        int edge = (int) mAbove.getTranslationX();
        if (mShadow != null && mShadowWidth > 0 && edge > 0) {
            mShadow.setBounds(edge - mShadowWidth, 0, edge, getHeight());
            mShadow.draw(canvas);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            mDownX = ev.getX();
            mDownY = ev.getY();
            mDownOffset = mAbove.getTranslationX();
            mDragging = false;
            // while open, the content only answers by closing the menu
            return mShowing && mDownX >= mDownOffset;
        case MotionEvent.ACTION_MOVE:
            float dx = ev.getX() - mDownX;
            float dy = ev.getY() - mDownY;
            boolean sideways = Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy);
            boolean allowed = mShowing ? dx < 0 : dx > 0 && (mFullscreenTouch || mDownX < mTouchSlop * 2);
            if (sideways && allowed) {
                mDragging = true;
                return true;
            }
            return false;
        default:
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            return mShowing;
        case MotionEvent.ACTION_MOVE:
            float dx = ev.getX() - mDownX;
            if (!mDragging && Math.abs(dx) > mTouchSlop) {
                mDragging = true;
            }
            if (mDragging) {
                mAbove.animate().cancel();
                mBehind.setVisibility(View.VISIBLE);
                moveTo(mDownOffset + dx);
            }
            return true;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (mDragging) {
                slideTo(mAbove.getTranslationX() > behindWidth() / 2f);
            } else if (mShowing) {
                showContent();
            }
            mDragging = false;
            return true;
        default:
            return true;
        }
    }
}
