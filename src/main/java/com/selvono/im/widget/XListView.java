/*
 * Extends ListView with a pull-down header whose height follows the finger, a Scroller that
 * animates it back, and an optional load-more footer. A drag at the top resizes the header;
 * releasing it taller than its measured natural height enters the refreshing state, calls
 * onRefresh and holds the header open at natural height until stopRefresh. The list is its own
 * scroll listener, keeps isAtBottom from the last onScroll and fires the bottom callback when the
 * last row comes into view.
 */
package com.selvono.im.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Scroller;
import android.widget.TextView;

import com.panda.safe.R;

/**
 * 聊天记录列表：在顶部下拉（超过表头高度后松手）时回调 onRefresh 加载更早的记录，
 * 加载完由 stopRefresh 收起表头；可选的表尾点击或上拉到底时回调 onLoadMore。
 * isAtBottom 表示最后一行是否可见；用户滑到底部时回调 setOnScrollToBottomLister 设置的回调。
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {

	/**
	 * Drag damping: 180 pixels of finger travel grow the header by 100.
	 */
	private static final float OFFSET_RADIO = 1.8f;
	private static final int SCROLL_DURATION = 300;

	/** 最后一行是否在屏幕内 */
	public boolean isAtBottom = true;

	private IXListViewListener mListViewListener;
	private Handler.Callback mBottomCallback;
	private final Scroller mScroller;
	/**
	 * -1 means no gesture in progress; it is reset on every event other than down and move.
	 */
	private float mLastY = -1;

	private LinearLayout mHeaderContainer;
	private View mHeaderContent;
	private ImageView mHeaderArrow;
	private ProgressBar mHeaderProgress;
	private TextView mHeaderHint;
	/**
	 * Natural height of the header content, measured once; it is both the release threshold and
	 * the height held while refreshing.
	 */
	private int mHeaderHeight;
	private boolean mEnablePullRefresh = true;
	private boolean mPullRefreshing = false;
	/**
	 * Which way the arrow currently points, so the flip animation runs only when the ready state
	 * actually changes.
	 */
	private boolean mReadyState = false;

	private View mFooterView;
	private boolean mEnablePullLoad;
	/**
	 * Guards against adding the footer twice or removing it when it is absent.
	 */
	private boolean mFooterAdded;

	public XListView(Context context) {
		super(context);
		mScroller = new Scroller(context);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mScroller = new Scroller(context);
		init(context);
	}

	private void init(Context context) {
		// Calling setOnScrollListener from outside would replace this listener and stop the bottom
		// tracking in onScroll.
		super.setOnScrollListener(this);
		LayoutInflater inflater = LayoutInflater.from(context);
		mHeaderContainer = (LinearLayout) inflater.inflate(R.layout.common_b_xlistview_header, null);
		mHeaderContent = mHeaderContainer.findViewById(R.id.xlistview_header_content);
		mHeaderArrow = (ImageView) mHeaderContainer.findViewById(R.id.xlistview_header_arrow);
		mHeaderProgress = (ProgressBar) mHeaderContainer.findViewById(R.id.xlistview_header_progressbar);
		mHeaderHint = (TextView) mHeaderContainer.findViewById(R.id.xlistview_header_hint);
		// Added as a non-selectable header, so it is row 0 of the list.
		addHeaderView(mHeaderContainer, null, false);
		// Measured unconstrained before any layout to learn its natural height, then collapsed to
		// 0.
		mHeaderContent.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		mHeaderHeight = mHeaderContent.getMeasuredHeight();
		setHeaderHeight(0);

		mFooterView = inflater.inflate(R.layout.common_b_xlistview_footer, null);
		mFooterView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
	}

	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
		// Disabling also stops onTouchEvent from resizing the header.
		mHeaderContent.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * 显示或去掉表尾"加载更多"
	 */
	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		if (enable && !mFooterAdded) {
			addFooterView(mFooterView);
			mFooterAdded = true;
		} else if (!enable && mFooterAdded) {
			removeFooterView(mFooterView);
			mFooterAdded = false;
		}
	}

	public void setXListViewListener(IXListViewListener listener) {
		mListViewListener = listener;
	}

	/**
	 * 加载完成：收起表头
	 */
	public void stopRefresh() {
		// Ignored when no refresh is running; otherwise the arrow state comes back and the header
		// animates to 0.
		if (mPullRefreshing) {
			mPullRefreshing = false;
			setHeaderState(false);
			resetHeaderHeight();
		}
	}

	/**
	 * 滚动到最后一行
	 */
	public void toBottom() {
		// Posted so it runs after pending layout passes, when newly added rows are counted.
		post(new Runnable() {
			@Override
			public void run() {
				if (getCount() > 0) {
					setSelection(getCount() - 1);
				}
				isAtBottom = true;
			}
		});
	}

	/**
	 * 用户滑到底部时回调（callback.handleMessage 的参数为 null）
	 */
	public void setOnScrollToBottomLister(Handler.Callback callback) {
		mBottomCallback = callback;
	}

	private void setHeaderHeight(int height) {
		ViewGroup.LayoutParams lp = mHeaderContent.getLayoutParams();
		if (lp == null) {
			// The header container is a LinearLayout, so matching params are created when none
			// exist.
			lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
		}
		// Upward drags past zero clamp at 0.
		lp.height = Math.max(0, height);
		mHeaderContent.setLayoutParams(lp);
	}

	private int getHeaderHeight() {
		return mHeaderContent.getLayoutParams() == null ? 0 : mHeaderContent.getLayoutParams().height;
	}

	/** 刷新中显示进度圈，否则显示箭头和提示（ready 表示松手即刷新） */
	private void setHeaderState(boolean ready) {
		// While refreshing, only the spinner and loading text show, whatever ready says.
		if (mPullRefreshing) {
			mHeaderArrow.clearAnimation();
			mHeaderArrow.setVisibility(View.INVISIBLE);
			mHeaderProgress.setVisibility(View.VISIBLE);
			mHeaderHint.setText(R.string.common_b_xlistview_loading);
			return;
		}
		mHeaderArrow.setVisibility(View.VISIBLE);
		mHeaderProgress.setVisibility(View.INVISIBLE);
		if (ready != mReadyState) {
			// Rotates 0 to -180 on becoming ready and back otherwise; fill-after keeps the arrow
			// turned.
			RotateAnimation anim = new RotateAnimation(ready ? 0 : -180, ready ? -180 : 0,
					Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			anim.setDuration(180);
			anim.setFillAfter(true);
			mHeaderArrow.startAnimation(anim);
			mReadyState = ready;
		}
		mHeaderHint.setText(ready ? R.string.common_b_xlistview_ready : R.string.common_b_xlistview_normal);
	}

	private void updateHeaderHeight(float delta) {
		setHeaderHeight((int) delta + getHeaderHeight());
		if (mEnablePullRefresh && !mPullRefreshing) {
			// Ready means taller than the natural height, e.g. over 100 pixels for a 100-pixel
			// header.
			setHeaderState(getHeaderHeight() > mHeaderHeight);
		}
		// Keeps row 0, the header, pinned at the top while it grows.
		setSelection(0);
	}

	/** 收起表头：刷新中收到表头高度，否则收到 0 */
	private void resetHeaderHeight() {
		int height = getHeaderHeight();
		// Nothing to animate when already collapsed, or while refreshing at or below the natural
		// height.
		if (height == 0 || (mPullRefreshing && height <= mHeaderHeight)) {
			return;
		}
		// Refreshing at 150 with a 100-pixel header animates from 150 to 100 over 300 ms;
		// otherwise the header goes down to 0.
		int finalHeight = mPullRefreshing ? mHeaderHeight : 0;
		mScroller.startScroll(0, height, 0, finalHeight - height, SCROLL_DURATION);
		invalidate();
	}

	private void startLoadMore() {
		if (mEnablePullLoad && mListViewListener != null) {
			mListViewListener.onLoadMore();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Covers a gesture whose down event never reached this method.
		if (mLastY == -1) {
			mLastY = ev.getRawY();
		}
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mLastY = ev.getRawY();
				break;
			case MotionEvent.ACTION_MOVE:
				float deltaY = ev.getRawY() - mLastY;
				mLastY = ev.getRawY();
				// Once the header is open, upward moves shrink it too; returning true keeps the
				// list from scrolling meanwhile.
				if (mEnablePullRefresh && getFirstVisiblePosition() == 0
						&& (getHeaderHeight() > 0 || deltaY > 0)) {
					updateHeaderHeight(deltaY / OFFSET_RADIO);
					return true;
				}
				break;
			// Up, cancel and every other action end the gesture.
			default:
				mLastY = -1;
				if (getFirstVisiblePosition() == 0) {
					// Enters refreshing only on the transition, so a second release during a
					// refresh does not call onRefresh again.
					if (mEnablePullRefresh && !mPullRefreshing && getHeaderHeight() > mHeaderHeight) {
						mPullRefreshing = true;
						setHeaderState(true);
						if (mListViewListener != null) {
							mListViewListener.onRefresh();
						}
					}
					resetHeaderHeight();
				}
				// getCount includes header and footer rows, so this needs the footer itself in
				// view.
				if (mEnablePullLoad && getLastVisiblePosition() == getCount() - 1) {
					startLoadMore();
				}
				break;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public void computeScroll() {
		// Each frame applies the Scroller's current value to the header until the animation
		// finishes.
		if (mScroller.computeScrollOffset()) {
			setHeaderHeight(mScroller.getCurrY());
			postInvalidate();
		}
		super.computeScroll();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// An empty list counts as at the bottom.
		boolean atBottom = totalItemCount == 0 || firstVisibleItem + visibleItemCount >= totalItemCount;
		// Fires only when the list reaches the bottom, not on each scroll event while it stays
		// there.
		if (atBottom && !isAtBottom && mBottomCallback != null) {
			mBottomCallback.handleMessage(null);
		}
		isAtBottom = atBottom;
	}

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}
}
