/*
 * Holds one inflated list row and caches its child views by id. The holder is stored as the row's
 * tag, so a recycled convertView leads back to its holder and its cached children. The setText
 * helper returns the holder so that calls can be chained.
 */
package com.selvono.adapter.base;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * 通用列表行的 ViewHolder：行视图放在 convertView 的 tag 上复用，子视图按 id 缓存。
 */
public class ViewHolder {

	private final SparseArray<View> mViews = new SparseArray<View>();
	private final View mConvertView;
	private int mPosition;

	private ViewHolder(Context context, ViewGroup parent, int layoutId, int position) {
		mPosition = position;
		mConvertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
		// The tag is the link that get() checks to reuse this row later.
		mConvertView.setTag(this);
	}

	/**
	 * 取得 convertView 上的 ViewHolder，没有时新建一行
	 */
	public static ViewHolder get(Context context, View convertView, ViewGroup parent, int layoutId, int position) {
		// A convertView that is missing or tagged with something else gets a fresh row; it is not
		// reused.
		if (convertView == null || !(convertView.getTag() instanceof ViewHolder)) {
			return new ViewHolder(context, parent, layoutId, position);
		}
		ViewHolder holder = (ViewHolder) convertView.getTag();
		// On reuse, only the position is updated and the cached child views are kept.
		holder.mPosition = position;
		return holder;
	}

	/**
	 * 按 id 取子视图（缓存 findViewById 的结果）
	 */
	@SuppressWarnings("unchecked")
	public <T extends View> T getView(int viewId) {
		View view = mViews.get(viewId);
		if (view == null) {
			view = mConvertView.findViewById(viewId);
			// Only the first lookup for an id searches the view tree; later calls read the cache.
			mViews.put(viewId, view);
		}
		return (T) view;
	}

	public ViewHolder setText(int viewId, String text) {
		TextView view = getView(viewId);
		view.setText(text);
		return this;
	}

	public View getConvertView() {
		return mConvertView;
	}

	public int getPosition() {
		return mPosition;
	}
}
