/*
 * Shows nearby places from a list of JSON objects, one reused row each with title and address, and
 * reveals the navigation label only on entries whose select flag is true.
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

/**
 * @功能 地图周边
 */
public class ChoseAdapter extends BaseAdapter {
	private Context mContext;
	private List<JSONObject> data = null;


	public ChoseAdapter(List<JSONObject> data, Context c) {
		this.data = data;
		this.mContext = c;
	}
	@Override
	public int getCount() {
		// A null list counts as empty.
		return data != null ? data.size(): 0;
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
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHodler viewHolder = null;
		if (convertView == null) { // 如果item为null，设置item布局
			viewHolder = new ViewHodler();
			convertView = View.inflate(mContext, R.layout.gaodemap_chose_item, null); 
			viewHolder.account_name =(TextView)convertView.findViewById(R.id.account_name);
			viewHolder.account_address =(TextView)convertView.findViewById(R.id.account_address);
			viewHolder.daohang =(TextView)convertView.findViewById(R.id.daohang);
			convertView.setTag(viewHolder); // 绑定ViewHolder对象
		} else {
			viewHolder = (ViewHodler)convertView.getTag(); 
		}
		final JSONObject json_data = (JSONObject) getItem(position);
		String account_name = null;
		String account_address = null;
		
		// If title is missing, the address is not read either, and both stay null for this row.
		try {
			account_name = json_data.getString("title");
			account_address = json_data.getString("address");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// optBoolean gives false when select is absent, so unmarked entries hide the label;
		// setting visibility on every bind keeps recycled rows from showing a stale label.
		boolean isSelect = json_data.optBoolean("select");
		if (isSelect) {
			viewHolder.daohang.setVisibility(View.VISIBLE);
		} else {
			viewHolder.daohang.setVisibility(View.GONE);
		}
		viewHolder.account_name.setText(account_name);
		viewHolder.account_address.setText(account_address);
		return convertView;
	}
	/**
	 * Cached in the row's tag so that recycling skips the view lookups.
	 */
	private class ViewHodler {
		TextView account_name;
		TextView account_address;
		TextView daohang;
    }
}
