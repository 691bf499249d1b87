/*
 * Base list adapter that keeps the caller's data list by reference and leaves row filling to
 * subclasses through convert. Each getView reuses or inflates a row through ViewHolder, calls
 * convert, and then attaches every registered child-click listener to that row. Changes the caller
 * makes to the shared list appear after notifyDataSetChanged.
 */
package com.selvono.adapter.base;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * 通用适配器：数据列表按引用保存，子类只需在 convert 中填充一行。
 * 可为行内某个子视图登记点击监听（setOnInViewClickListener）。
 */
public abstract class CommonAdapter<T> extends BaseAdapter {

	protected Context mContext;
	protected List<T> mDatas;
	protected final int mItemLayoutId;
	/**
	 * Maps a child view id to the listener for it; registering the same id again replaces the
	 * earlier listener.
	 */
	private final SparseArray<onInternalClickListener> mInClicks = new SparseArray<onInternalClickListener>();

	public CommonAdapter(Context context, List<T> data, int itemLayoutId) {
		this.mContext = context;
		this.mDatas = data;
		this.mItemLayoutId = itemLayoutId;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the list shows no rows instead of failing.
		return mDatas == null ? 0 : mDatas.size();
	}

	@Override
	public T getItem(int position) {
		return mDatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder = ViewHolder.get(mContext, convertView, parent, mItemLayoutId, position);
		convert(holder, getItem(position));
		final View rowView = holder.getConvertView();
		// Listeners are set again on every bind because recycled rows keep the old position in
		// their closures; each new closure captures the current position.
		for (int i = 0; i < mInClicks.size(); i++) {
			final onInternalClickListener listener = mInClicks.valueAt(i);
			View child = rowView.findViewById(mInClicks.keyAt(i));
			// Rows whose layout has no view with the registered id are skipped.
			if (child != null) {
				child.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The item is looked up when the click happens, so it reflects the list's
						// contents at that moment.
						listener.OnClickListener(rowView, v, position, getItem(position));
					}
				});
			}
		}
		return rowView;
	}

	public abstract void convert(ViewHolder helper, T item);

	/**
	 * 行内 id 为 viewId 的子视图被点击时，回调行视图、被点的视图、位置和该行数据
	 */
	public void setOnInViewClickListener(int viewId, onInternalClickListener listener) {
		mInClicks.put(viewId, listener);
		// Rows already on screen are bound again so that they receive the new listener.
		notifyDataSetChanged();
	}

	public interface onInternalClickListener {
		void OnClickListener(View parentV, View v, Integer position, Object values);
	}
}
