/*
 * Stand-in for SwipeMenuListView (com.baoyz.swipemenulistview), which no registry serves. Small
 * working replacement: a ListView whose rows, swiped to the left, reveal the menu items that the
 * creator builds, and that reports which item was tapped.
 */
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * One row: the adapter's view, with the menu laid just beyond its right edge. Swiping moves both
 * to the left by up to the menu's width, which brings the menu into sight.
 */
class SwipeMenuLayout extends ViewGroup {

    private static final int ANIMATION_MS = 200;

    private final SwipeMenuListView mList;
    private View mContent;
    private final LinearLayout mMenuView;
    private SwipeMenu mMenu;
    private SwipeMenuCreator mBuiltBy;
    private int mMenuWidth;
    private boolean mOpen;

    SwipeMenuLayout(Context context, View content, SwipeMenuListView list) {
        super(context);
        mList = list;
        mMenuView = new LinearLayout(context);
        mMenuView.setOrientation(LinearLayout.HORIZONTAL);
        addView(mMenuView);
        setContent(content);
    }

    View getContent() {
        return mContent;
    }

    void setContent(View content) {
        if (mContent == content) {
            return;
        }
        if (mContent != null) {
            removeView(mContent);
        }
        if (content.getParent() instanceof ViewGroup) {
            ((ViewGroup) content.getParent()).removeView(content);
        }
        if (content.getLayoutParams() == null) {
            content.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        mContent = content;
        addView(content, 0);
    }

    /** Builds the menu with the creator, unless that creator already built it. */
    void buildMenu(SwipeMenuCreator creator) {
        if (creator == null || creator == mBuiltBy) {
            return;
        }
        mBuiltBy = creator;
        mMenu = new SwipeMenu(getContext());
        creator.create(mMenu);
        mMenuView.removeAllViews();
        mMenuWidth = 0;
        List<SwipeMenuItem> items = mMenu.getMenuItems();
        for (int i = 0; i < items.size(); i++) {
            mMenuView.addView(itemView(items.get(i), i));
            mMenuWidth += items.get(i).getWidth();
        }
        requestLayout();
    }

    private View itemView(SwipeMenuItem item, final int index) {
        Context c = getContext();
        LinearLayout v = new LinearLayout(c);
        v.setOrientation(LinearLayout.VERTICAL);
        v.setGravity(Gravity.CENTER);
        v.setLayoutParams(new LinearLayout.LayoutParams(item.getWidth(), LayoutParams.MATCH_PARENT));
        v.setBackground(item.getBackground());
        if (item.getIcon() != null) {
            ImageView icon = new ImageView(c);
            icon.setImageDrawable(item.getIcon());
            v.addView(icon);
        }
        if (item.getTitle() != null) {
            TextView title = new TextView(c);
            title.setText(item.getTitle());
            title.setGravity(Gravity.CENTER);
            if (item.getTitleSize() > 0) {
                title.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.getTitleSize());
            }
            title.setTextColor(item.getTitleColor());
            v.addView(title);
        }
        v.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mList.onMenuItemTapped(SwipeMenuLayout.this, mMenu, index);
            }
        });
        return v;
    }

    int getMenuWidth() {
        return mMenuWidth;
    }

    /** How far the row is moved to the left. */
    float getOffset() {
        return -mContent.getTranslationX();
    }

    void setOffset(float offset) {
        float x = -Math.max(0f, Math.min(mMenuWidth, offset));
        mContent.animate().cancel();
        mMenuView.animate().cancel();
        mContent.setTranslationX(x);
        mMenuView.setTranslationX(x);
    }

    boolean isOpen() {
        return mOpen;
    }

    /** Whether x (in the row) falls on the part of the menu in sight. */
    boolean isOnMenu(float x) {
        return x >= getWidth() - getOffset();
    }

    void open() {
        slideTo(mMenuWidth);
        mOpen = true;
    }

    void close() {
        slideTo(0);
        mOpen = false;
    }

    /** Closed at once, for a row that is shown again for another item. */
    void reset() {
        setOffset(0);
        mOpen = false;
    }

    private void slideTo(float offset) {
        mContent.animate().translationX(-offset).setDuration(ANIMATION_MS).start();
        mMenuView.animate().translationX(-offset).setDuration(ANIMATION_MS).start();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChild(mContent, widthMeasureSpec, heightMeasureSpec);
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = mContent.getMeasuredHeight();
        mMenuView.measure(MeasureSpec.makeMeasureSpec(mMenuWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int w = r - l;
        mContent.layout(0, 0, w, b - t);
        mMenuView.layout(w, 0, w + mMenuWidth, b - t);
    }
}
