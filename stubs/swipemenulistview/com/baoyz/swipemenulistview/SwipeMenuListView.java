/*
 * Stand-in for SwipeMenuListView (com.baoyz.swipemenulistview), which no registry serves. Small
 * working replacement: a ListView whose rows, swiped to the left, reveal the menu items that the
 * creator builds, and that reports which item was tapped.
 */
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

/**
 * A ListView whose adapter rows get a swipe menu. A sideways drag on a row moves it left over its
 * menu; let go past half the menu's width and the row stays open, else it closes. A touch
 * elsewhere closes the open row. Positions given to the listeners are list positions, header
 * rows counted, as ListView's own listeners give them.
 */
public class SwipeMenuListView extends ListView {

    /** Hears a tap on a menu item: the row's position, its menu and the item's index. */
    public interface OnMenuItemClickListener {
        void onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    /** Hears a swipe begin and end on a row. */
    public interface OnSwipeListener {
        void onSwipeStart(int position);

        void onSwipeEnd(int position);
    }

    private SwipeMenuCreator mMenuCreator;
    private OnMenuItemClickListener mOnMenuItemClickListener;
    private OnSwipeListener mOnSwipeListener;

    private final int mTouchSlop;
    private float mDownX;
    private float mDownY;
    private float mStartOffset;
    private int mTouchPosition = INVALID_POSITION;
    private SwipeMenuLayout mTouchRow;
    private SwipeMenuLayout mOpenRow;
    private boolean mSwiping;
    private boolean mClosingTouch;

    public SwipeMenuListView(Context context) {
        this(context, null);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        mMenuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        mOnMenuItemClickListener = listener;
    }

    public void setOnSwipeListener(OnSwipeListener listener) {
        mOnSwipeListener = listener;
    }

    /** Called by a row when one of its menu items is tapped. */
    void onMenuItemTapped(SwipeMenuLayout row, SwipeMenu menu, int index) {
        int position = getPositionForView(row);
        row.close();
        if (mOpenRow == row) {
            mOpenRow = null;
        }
        if (mOnMenuItemClickListener != null) {
            mOnMenuItemClickListener.onMenuItemClick(position, menu, index);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            mDownX = ev.getX();
            mDownY = ev.getY();
            mSwiping = false;
            mClosingTouch = false;
            mTouchPosition = pointToPosition((int) ev.getX(), (int) ev.getY());
            View child = getChildAt(mTouchPosition - getFirstVisiblePosition());
            mTouchRow = child instanceof SwipeMenuLayout ? (SwipeMenuLayout) child : null;
            if (mOpenRow != null && mOpenRow.isOpen()
                    && (mTouchRow != mOpenRow || !mOpenRow.isOnMenu(ev.getX() - mOpenRow.getLeft()))) {
                // a touch off the open menu only closes it
                mOpenRow.close();
                mOpenRow = null;
                mClosingTouch = true;
                return true;
            }
            break;
        case MotionEvent.ACTION_MOVE:
            if (isSideways(ev)) {
                startSwipe(ev);
                return true;
            }
            break;
        default:
            break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (mClosingTouch) {
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                mClosingTouch = false;
            }
            return true;
        }
        switch (action) {
        case MotionEvent.ACTION_MOVE:
            if (!mSwiping && isSideways(ev)) {
                startSwipe(ev);
            }
            if (mSwiping) {
                mTouchRow.setOffset(mStartOffset + mDownX - ev.getX());
                return true;
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (mSwiping) {
                mSwiping = false;
                if (mTouchRow.getOffset() > mTouchRow.getMenuWidth() / 2f) {
                    mTouchRow.open();
                    mOpenRow = mTouchRow;
                } else {
                    mTouchRow.close();
                }
                if (mOnSwipeListener != null) {
                    mOnSwipeListener.onSwipeEnd(mTouchPosition);
                }
                return true;
            }
            break;
        default:
            break;
        }
        return super.onTouchEvent(ev);
    }

    /** A drag on a menu row that is more sideways than up or down, past the touch slop. */
    private boolean isSideways(MotionEvent ev) {
        float dx = Math.abs(ev.getX() - mDownX);
        float dy = Math.abs(ev.getY() - mDownY);
        return mTouchRow != null && mMenuCreator != null && dx > mTouchSlop && dx > dy;
    }

    private void startSwipe(MotionEvent ev) {
        mSwiping = true;
        mTouchRow.buildMenu(mMenuCreator);
        if (mOpenRow != null && mOpenRow != mTouchRow) {
            mOpenRow.close();
            mOpenRow = null;
        }
        mStartOffset = mTouchRow.getOffset();
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        // the list itself stops treating this touch as a press or a scroll
        MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.onTouchEvent(cancel);
        cancel.recycle();
        if (mOnSwipeListener != null) {
            mOnSwipeListener.onSwipeStart(mTouchPosition);
        }
    }

    /** Puts each row of the given adapter into a row with a swipe menu. */
    private class MenuAdapter implements WrapperListAdapter {

        private final ListAdapter mAdapter;

        MenuAdapter(ListAdapter adapter) {
            mAdapter = adapter;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return mAdapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SwipeMenuLayout row = convertView instanceof SwipeMenuLayout ? (SwipeMenuLayout) convertView : null;
            View content = mAdapter.getView(position, row == null ? null : row.getContent(), parent);
            if (row == null) {
                row = new SwipeMenuLayout(getContext(), content, SwipeMenuListView.this);
            } else {
                row.setContent(content);
            }
            if (row == mOpenRow) {
                mOpenRow = null;
            }
            row.reset();
            return row;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return mAdapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return mAdapter.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            mAdapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            mAdapter.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return mAdapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return mAdapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return mAdapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return mAdapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return mAdapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return mAdapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return mAdapter.isEmpty();
        }
    }
}
