/*
 * Lists RoleEntity items for single selection, each row with an icon, title, content and a check
 * mark. selectPos is the only selection state, with -1 meaning none, and getView compares each
 * position against it. The tvBlock view is hidden on the last row.
 */
package com.selvono.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvono.entity.RoleEntity;
import com.panda.safe.R;

import java.util.ArrayList;
import java.util.List;

public class RoleAdapter extends BaseAdapter {
	private List<RoleEntity> lists = new ArrayList<RoleEntity>();
	private Context ct;
	/**
	 * -1 matches no position, so every row shows the unchecked image.
	 */
	private int selectPos = -1;

	public RoleAdapter(Context ct, List<RoleEntity> lists) {
		this.ct = ct;
		this.lists = lists;
		this.selectPos = -1;
	}

	/**
	 * 选中的切换角色
	 * 
	 * @param pos
	 */
	public void setSelectPos(int pos) {
		// Only stores the index; check marks change on screen once the caller calls
		// notifyDataSetChanged.
		this.selectPos = pos;
	}
	
	public int getSelectPos() {
		return selectPos;
	}

	@Override
	public int getCount() {
		return lists != null ? lists.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return lists.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHoler viewHoler = null;
		if (convertView == null) {
			viewHoler = new ViewHoler();
			convertView = View.inflate(ct, R.layout.item_select_role, null);
			viewHoler.icon = (ImageView) convertView.findViewById(R.id.icon);
			viewHoler.title = (TextView) convertView
					.findViewById(R.id.tv_title);
			viewHoler.content = (TextView) convertView
					.findViewById(R.id.tv_content);
			viewHoler.imgCheck = (ImageView) convertView
					.findViewById(R.id.img_check);
			viewHoler.tvBlock = (TextView) convertView
					.findViewById(R.id.tv_block);
			convertView.setTag(viewHoler);
		} else {
			viewHoler = (ViewHoler) convertView.getTag();
		}

		// Every field is rebound on each call, because a recycled row still carries the previous
		// role's image and check state.
		RoleEntity role = lists.get(position);
		viewHoler.icon.setImageResource(role.getImgRes());
		viewHoler.title.setText(role.getTitle());
		viewHoler.content.setText(role.getContent());
		if (position == selectPos) {
			viewHoler.imgCheck
					.setImageResource(R.drawable.ic_check_selected);
		} else {
			viewHoler.imgCheck.setImageResource(R.drawable.ic_check_normal);
		}

		// tvBlock shows on every row except the last; e.g. with 3 roles only position 2 hides it.
		if (position == lists.size() - 1) {
			viewHoler.tvBlock.setVisibility(View.GONE);
		} else {
			viewHoler.tvBlock.setVisibility(View.VISIBLE);
		}
		return convertView;
	}

	private static class ViewHoler {
		ImageView icon = null;
		TextView title = null;
		TextView content = null;
		ImageView imgCheck = null;
		TextView tvBlock = null;
	}

}
