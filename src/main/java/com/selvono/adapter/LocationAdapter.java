/*
 * Shows a list of JSON location records as rows of title and address, with a marker view visible
 * only on entries whose "select" flag is true. Rows are recycled through a holder kept in the view
 * tag. The marker is set either shown or hidden on every bind, so a recycled row never keeps the
 * previous entry's state.
 */
package com.selvono.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.panda.safe.R;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationAdapter extends BaseAdapter {
	private List<JSONObject> data = null;
	private Context mContext;

	public LocationAdapter(List<JSONObject> data, Context c) {
		this.data = data;
		this.mContext = c;
	}

	public int getCount() {
		return (data != null) ? data.size() : 0;
	}

	public Object getItem(int position) {
		return data.get(position);
	}

	public long getItemId(int position) {
		return position;
	}
	
	private class ViewHodler{
	
		TextView account_name;
		TextView account_address;
		TextView daohang;
		
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHodler viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHodler();
			convertView = View.inflate(mContext, R.layout.location_data_item, null);
		
			viewHolder.account_name = (TextView) convertView.findViewById(R.id.account_name_location);
			viewHolder.account_address = (TextView) convertView.findViewById(R.id.account_address_location);
			viewHolder.daohang = (TextView) convertView.findViewById(R.id.chose_location);
			convertView.setTag(viewHolder);
			
		} else {
			viewHolder = (ViewHodler) convertView.getTag();
		}
		JSONObject json_data = (JSONObject) getItem(position);
		String	account_name = null;
		String	account_address = null;
		
		// getString throws on a missing key and the exception is only printed, so a missing title
		// also skips reading the address and both views get null text.
		try {
			account_name=json_data.getString("title");
			account_address=json_data.getString("address");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// optBoolean defaults to false, so records without the key count as unselected.
		boolean isSelect = json_data.optBoolean("select", false);
		if(isSelect)
			viewHolder.daohang.setVisibility(View.VISIBLE);
		else
			viewHolder.daohang.setVisibility(View.GONE);
		viewHolder.account_name.setText(account_name);
		viewHolder.account_address.setText(account_address);
		return convertView;
	}

}
