/*
 * Shows a list of AMap PoiItem points of interest, one row per item, with a name line and an
 * address line. getView fills both lines through a view holder kept in the row's tag.
 */
package com.selvono.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.amap.api.services.core.PoiItem;
import com.panda.safe.R;

import java.util.List;

public class SearchMapAdapter extends BaseAdapter {

	private List<PoiItem> data = null;
	private Context mContext;

	public SearchMapAdapter(List<PoiItem> data, Context c) {
		this.data = data;
		this.mContext = c;
	}

	@Override
	public int getCount() {
		// A null list counts as zero rows.
		return data != null ? data.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View v, ViewGroup p) {
		ViewHodler viewHodler = null;
		if (v == null) {
			viewHodler = new ViewHodler();
			v = View.inflate(mContext, R.layout.search_map_item, null);
			viewHodler.account_name = (TextView) v
					.findViewById(R.id.account_name_search);
			viewHodler.account_address = (TextView) v
					.findViewById(R.id.account_address_search);
			v.setTag(viewHodler);
		} else {
			viewHodler = (ViewHodler) v.getTag();
		}
		PoiItem poiItem = (PoiItem) getItem(position);

		// The name line shows PoiItem.toString() and the address line its snippet. Both are set on
		// every bind, so a recycled row does not keep the earlier item's text.
		String account_name = poiItem.toString();
		String account_address = poiItem.getSnippet();
		viewHodler.account_name.setText(account_name);
		viewHodler.account_address.setText(account_address);
		return v;
	}

	/**
	 * Holds the two text views found once, when a row is inflated.
	 */
	private class ViewHodler {
		TextView account_name;
		TextView account_address;
	}

}
