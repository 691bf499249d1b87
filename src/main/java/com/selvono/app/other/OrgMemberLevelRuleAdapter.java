/*
 * Adapts a list of JSON objects to a list view, showing the name field of each object in a single
 * text row and reusing row views through a holder stored as the view's tag.
 */
package com.selvono.app.other;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.panda.safe.R;

import java.util.List;

import org.json.JSONObject;

public class OrgMemberLevelRuleAdapter extends BaseAdapter {
	private List<JSONObject> data = null;
	private Context mContext;

	private int type;
	public OrgMemberLevelRuleAdapter(List<JSONObject> data, Context c) {
		this.data = data;
		this.mContext = c;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so getItem is never reached for it.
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
	public View getView(int position, View convertView, ViewGroup parent) {
		// Child views are looked up only when a row is inflated fresh; recycled rows get their
		// holder back from the tag, so the tag must always be set to the holder when inflating.
		ViewHodler viewHolder = null;
		if (convertView == null) {
			viewHolder = new ViewHodler();
			convertView = View.inflate(mContext, R.layout.org_member_level_rule_item, null);
			viewHolder.moveLayout = (RelativeLayout) convertView.findViewById(R.id.mov_all);
			viewHolder.title_item = (TextView) convertView.findViewById(R.id.title_item);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHodler) convertView.getTag();
		}
		try {
			JSONObject jeEvent = (JSONObject) getItem(position);
			// A missing name throws JSONException, which is caught below, and the row is returned
			// without setting new text.
			String eventTitle=jeEvent.getString("name");
			viewHolder.title_item.setText(eventTitle);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return convertView;
	}

	private class ViewHodler {
		RelativeLayout moveLayout;
		TextView title_item;
	}
}
