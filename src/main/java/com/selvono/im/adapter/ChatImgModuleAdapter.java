/*
 * Shows image files grouped by time, one row per module: a time label above a grid of that
 * module's file items. Each bind gives the row's grid a new ChatImgItemAdapter and an ItemListener
 * bound to that module's items. A tap either opens the file or toggles its selection, depending on
 * the action bar text that ChatFileActivity reports. Selections from every row go into one
 * adapter-wide list, which is handed to the callback after each toggle. setOnItemSelectCallback
 * must be called before the first selection tap, because the callback is used without a null
 * check.
 */
package com.selvono.im.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.selvono.im.activity.ChatFileActivity;
import com.selvono.im.entity.ChatFileItem;
import com.selvono.im.entity.ChatImgModule;
import com.selvono.im.util.FilePathUtils;
import com.selvono.utils.CommonUtils;
import com.panda.safe.R;

import java.util.ArrayList;
import java.util.List;

public class ChatImgModuleAdapter extends BaseAdapter {
	
	private List<ChatImgModule> lists = null;
	
	private Context mContext;
	
	/**
	 * Shared by all rows and rebuilt by nothing. It survives refreshList, which replaces only the
	 * module list.
	 */
	private List<ChatFileItem> selectItems;
	
	protected OnItemSelectCallback callback;
	
	public ChatImgModuleAdapter(Context c, List<ChatImgModule> lists) {
		super();
		this.mContext = c;
		this.lists = lists;
		selectItems = new ArrayList<ChatFileItem>();
	}
	
	@Override
	public int getCount() {
		// A null list yields zero rows. getItem and getView read lists directly, so they depend on
		// getCount having reported rows.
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
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHoler viewHoler = null;
		if (convertView == null) {
			viewHoler = new ViewHoler();
			convertView = View.inflate(mContext, R.layout.chat_img_item_module, null);
			viewHoler.mTime = (TextView) convertView.findViewById(R.id.chat_img_item_module_time);
			viewHoler.mGridView = (GridView) convertView.findViewById(R.id.chat_img_item_module_grid);
			convertView.setTag(viewHoler);
		}
		else {
			viewHoler = (ViewHoler) convertView.getTag();
		}
		
		ChatImgModule module = lists.get(position);
		viewHoler.mTime.setText(module.getTime());
		List<ChatFileItem> items = module.getItems();
		// A new item adapter on every bind stops a recycled grid from keeping the previous
		// module's items.
		ChatImgItemAdapter itemAdapter = new ChatImgItemAdapter(mContext, items, viewHoler.mGridView);
		viewHoler.mGridView.setAdapter(itemAdapter);
		// The listener holds this module's own item list, so a grid position indexes the right
		// items.
		viewHoler.mGridView.setOnItemClickListener(new ItemListener(module.getItems()));
		
		return convertView;
	}
	
	/**
	 * 刷新列表
	 * 
	 * @param lists
	 */
	public void refreshList(List<ChatImgModule> lists){
		// Only the reference is swapped. Items selected before the refresh stay in selectItems and
		// keep their checked flag.
		this.lists = lists;
		notifyDataSetChanged();
	}
	
	public void setOnItemSelectCallback(OnItemSelectCallback callback) {
		this.callback = callback;
	}
	
	public interface OnItemSelectCallback {
		
		public void onItemSelectCallback(List<ChatFileItem> selectItems);
	}
	
	private static class ViewHoler {
		
		TextView mTime;
		
		GridView mGridView;
	}
	
	private class ItemListener implements AdapterView.OnItemClickListener {
		
		List<ChatFileItem> lists;
		
		public ItemListener(List<ChatFileItem> lists) {
			super();
			this.lists = lists;
		}
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Taps that isFastDoubleClick reports as too quick are dropped.
			if (!CommonUtils.isFastDoubleClick()) {
				
				ChatFileItem item = lists.get(position);
				
				// When the action bar text is "选择", the tap opens the file. Any other text makes
				// the tap toggle selection.
				if ( ChatFileActivity.getActionBarTxt().equals("选择")) {
					
					FilePathUtils.openFile(mContext, item.getFile());
				}
				else {
					
					// The item's checked flag and its membership in selectItems change together.
					// The contains checks keep the list free of duplicates.
					if (item.isChecked()) {
						item.setChecked(false);
						if (selectItems.contains(item)) {
							selectItems.remove(item);
						}
					}
					else {
						item.setChecked(true);
						if (!selectItems.contains(item)) {
							selectItems.add(item);
						}
					}
					// Rebinding every row rebuilds each grid adapter, so the new check state is
					// drawn.
					notifyDataSetChanged();
					
					// The callback receives the adapter's own list instance, which later taps go
					// on changing.
					callback.onItemSelectCallback(selectItems);
					
				}
			}
		}
	}
	
}
