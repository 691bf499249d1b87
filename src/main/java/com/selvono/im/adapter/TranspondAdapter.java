/*
 * Supplies forward targets from a list of TranspondListItem, each row showing the item's icon
 * resource and text. A null list gives no rows.
 */
package com.selvono.im.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvono.im.entity.TranspondListItem;
import com.panda.safe.R;

import java.util.List;

/**
 * 转发目标列表（好友 / 群组）：图标与文字
 */
public class TranspondAdapter extends BaseAdapter
{
	private Context ct;
	private List<TranspondListItem> items;

	public TranspondAdapter(Context ct, List<TranspondListItem> items)
	{
		this.ct = ct;
		this.items = items;
	}

	@Override
	public int getCount()
	{
		return items == null ? 0 : items.size();
	}

	@Override
	public TranspondListItem getItem(int position)
	{
		return items.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if (convertView == null)
		{
			convertView = View.inflate(ct, R.layout.kim_item_transpond, null);
		}
		// Both views are looked up on every call, and a recycled cell is simply overwritten with
		// this item's icon and text.
		TranspondListItem item = getItem(position);
		((ImageView) convertView.findViewById(R.id.transpond_item_icon)).setImageResource(item.getIconResource());
		((TextView) convertView.findViewById(R.id.transpond_item_text)).setText(item.getTextValue());
		return convertView;
	}
}
