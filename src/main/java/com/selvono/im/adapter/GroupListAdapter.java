/*
 * Lists groups with one icon style chosen by the adapter's type. A group whose id is empty
 * collapses its row. When group.object is Boolean true, an apply button appears, and tapping it
 * calls IMMsgCenter.applyFixGroup and toasts the result.
 */
package com.selvono.im.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvono.im.entity.Group;
import com.selvono.im.manager.IMMsgCenter;
import com.selvono.msgsync.MsgSyncCenter;
import com.selvono.utils.ToastUtil;
import com.panda.safe.R;

import java.util.List;

import org.json.JSONObject;

public class GroupListAdapter extends BaseAdapter {

	private Context ct;
	private List<Group> groups;
	/**
	 * Sets the icon for all rows: 1 shows the group icon, and any other value shows the discussion
	 * icon.
	 */
	private int type;
	
	public GroupListAdapter(Context ct, List<Group> groups, int type) {
		this.ct = ct;
		this.groups = groups;
		this.type = type;
	}
	
	@Override
	public int getCount() {
		return null != groups ? groups.size() : 0;
	}

	@Override
	public Group getItem(int position) {
		return groups.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		
		if (null == convertView) {
			holder = new Holder();
			convertView = View.inflate(ct, R.layout.kim_item_group_list, null);
			holder.layout_item = (LinearLayout) convertView.findViewById(R.id.layout_item);
			holder.icon = (ImageView) convertView.findViewById(R.id.im_group_item_icon);
			holder.name = (TextView) convertView.findViewById(R.id.im_group_item_name);
			holder.apply = (TextView) convertView.findViewById(R.id.tv_apply);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		
		final Group group = getItem(position);
		// The apply-button logic below still runs for hidden rows, but its result is not visible
		// there.
		if (!"".equals(group.id)) {
			// a recycled row may have been hidden for an empty group
			holder.layout_item.setVisibility(View.VISIBLE);
			if (type == 1) {
				holder.icon.setImageResource(R.drawable.ic_top_group);
			}
			else {
				holder.icon.setImageResource(R.drawable.ic_top_discussion);
			}
			holder.name.setText(group.name);
		} else {
			holder.layout_item.setVisibility(View.GONE);
		}
		
		// object must be null or a Boolean. Any other value makes this cast throw
		// ClassCastException.
		if (group.object != null && (Boolean) group.object) {
			holder.apply.setVisibility(View.VISIBLE);
			// Each bind sets a new listener, so a recycled row applies for the group it now shows.
			holder.apply.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					applyGroup(group);
				}
			});
		} else {
			holder.apply.setVisibility(View.GONE);
		}
		
		return convertView;
	}
	
	class Holder {
		LinearLayout layout_item;
		ImageView icon;
		TextView name,apply;
	}
	
	/**
	 * Success shows a fixed confirmation. Failure shows the raw JSON text, so faild must not
	 * receive a null result.
	 */
	private void applyGroup(Group g) {
		IMMsgCenter.applyFixGroup(ct, g, new MsgSyncCenter.RequstListener() {
			
			@Override
			public void success(JSONObject result) {
				ToastUtil.showToast(ct, "申请已提交");
			}
			
			@Override
			public void faild(JSONObject result) {
				ToastUtil.showToast(ct, result.toString());
			}
		});
	}

}
