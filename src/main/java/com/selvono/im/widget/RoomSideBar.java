/*
 * Splits its height into 27 equal cells, draws one letter centred in each and maps a touch's y
 * position to a cell. The chosen cell stays in mChoose for highlighting until the finger lifts;
 * each change updates the overlay and moves the list, whose adapter may be wrapped with header
 * rows.
 */
package com.selvono.im.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

/**
 * 通讯录右侧的字母索引条（# 和 A-Z）。手指按住或滑过某个字母时，在浮层中显示该字母，
 * 并让列表跳到该字母分组的第一行（由适配器的 SectionIndexer 给出）；松手后隐藏浮层。
 */
public class RoomSideBar extends View {

	private static final char[] LETTERS = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

	private ListView mListView;
	private TextView mLetterView;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * -1 while no finger is down, otherwise the index into LETTERS.
	 */
	private int mChoose = -1;

	public RoomSideBar(Context context) {
		super(context);
		init();
	}

	public RoomSideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public RoomSideBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setTextSize(getResources().getDisplayMetrics().scaledDensity * 11);
	}

	public void setListView(ListView listView) {
		this.mListView = listView;
	}

	/**
	 * 字母浮层（由调用方加到窗口上），初始隐藏
	 */
	public void setTextView(TextView textView) {
		this.mLetterView = textView;
		if (textView != null) {
			textView.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// A 540-pixel bar gives 20-pixel cells.
		float cell = (float) getHeight() / LETTERS.length;
		float x = getWidth() / 2f;
		for (int i = 0; i < LETTERS.length; i++) {
			mPaint.setColor(i == mChoose ? Color.parseColor("#3399FF") : Color.parseColor("#666666"));
			mPaint.setFakeBoldText(i == mChoose);
			// Subtracting half of ascent plus descent puts the glyph's vertical centre, not its
			// baseline, on the cell centre.
			canvas.drawText(String.valueOf(LETTERS[i]), x, cell * i + cell / 2 - (mPaint.ascent() + mPaint.descent()) / 2, mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// y = 105 on a 540-pixel bar gives 105 / 540 * 27 = 5.25, so index 5, letter E; clamping
		// keeps drags above or below the bar on # or Z.
		int index = (int) (event.getY() / getHeight() * LETTERS.length);
		index = Math.max(0, Math.min(LETTERS.length - 1, index));
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				// Acts only when the cell changes, so a finger resting inside one cell does not
				// reset the selection on every move.
				if (index != mChoose) {
					mChoose = index;
					choose(LETTERS[index]);
					invalidate();
				}
				// Returning true claims the gesture, so the later move and up events arrive here.
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mChoose = -1;
				if (mLetterView != null) {
					mLetterView.setVisibility(View.INVISIBLE);
				}
				invalidate();
				return true;
			default:
				return true;
		}
	}

	private void choose(char letter) {
		if (mLetterView != null) {
			mLetterView.setText(String.valueOf(letter));
			mLetterView.setVisibility(View.VISIBLE);
		}
		if (mListView == null) {
			return;
		}
		ListAdapter adapter = mListView.getAdapter();
		// Header rows shift positions: the SectionIndexer counts rows of the wrapped adapter, so
		// the header count is added back before setSelection.
		int headers = 0;
		if (adapter instanceof HeaderViewListAdapter) {
			headers = ((HeaderViewListAdapter) adapter).getHeadersCount();
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		}
		if (adapter instanceof SectionIndexer) {
			// The letter widens to its char code, 'A' giving 65, so the adapter must read sections
			// as character codes rather than indexes into getSections; a negative answer leaves
			// the list where it is.
			int position = ((SectionIndexer) adapter).getPositionForSection(letter);
			if (position >= 0) {
				mListView.setSelection(position + headers);
			}
		}
	}
}
