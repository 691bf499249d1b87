/*
 * Lists entries with a name, an icon and a check box in select mode. Users whose type is 1 get a
 * fixed icon and never show a check box. Other users load an avatar from imgUrl, which is made
 * absolute when it lacks an http prefix. getSigleViewIconChange changes the avatar in an already
 * visible row directly, without a rebind.
 */
package com.selvono.im.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selvono.AppContext;
import com.selvono.im.entity.User;
import com.selvono.im.manager.IMMsgCenter;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.imageaware.ViewAware;
import com.panda.safe.R;

import java.util.List;

public class CompanyAdapter extends BaseAdapter {

	private Context mContext;
	private List<ContactItem> mList;
	private boolean selectModel;// 是否选择模式
	
	private ListView mListView;

	public CompanyAdapter(Context context, List<ContactItem> users, boolean selectModel, ListView listView) {
		super();
		this.mContext = context;
		this.mList = users;
		this.selectModel = selectModel;
		this.mListView = listView;
	}

	@Override
	public int getCount() {
		return (null != mList) ? mList.size() : 0;
	}

	@Override
	public ContactItem getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public void getSigleViewIconChange(ListView mLiListView ,String uid, Bitmap bt){
		// Adapter positions are assumed to equal ListView positions. Position i maps to child i -
		// start; for example, with the first visible row at 5, a match at 7 is child 2.
		int start = mLiListView.getFirstVisiblePosition();
		Log.e("pp", "start : "+start+"\n end : "+mLiListView.getLastVisiblePosition());
		for (int i = start, j = mLiListView.getLastVisiblePosition(); i <= j; i++){
			Log.e("pp", "userId : "+mList.get(i).user.id+"   , uid : "+uid);
			// Only the first visible row with a matching uid changes. A null bitmap restores the
			// placeholder.
			if(uid.equals(mList.get(i).user.id)){
				View mView = mLiListView.getChildAt(i - start);
				CompanyAdapter.ViewHolder holder = (CompanyAdapter.ViewHolder)mView.getTag();
				if(null != bt)
					holder.icon.setImageBitmap(bt);
				else
					holder.icon.setImageResource(R.drawable.ic_list_man);
				break;
			}
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = View.inflate(mContext, R.layout.kim_item_company, null);
			viewHolder.ivCheck = (ImageView) convertView.findViewById(R.id.chat_ischeck_iv);
			viewHolder.icon = (ImageView) convertView.findViewById(R.id.company_item_icon);
			viewHolder.name = (TextView) convertView.findViewById(R.id.company_item_name);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		ContactItem conItem = getItem(position);
		User user = conItem.user;

		viewHolder.name.setText(user.getName());
		
		// Cancelling before any branch keeps a recycled row's pending download from overwriting
		// the icon set below.
		ImageLoader.getInstance().cancelDisplayTask(viewHolder.icon);
		if (1==user.type) {
			viewHolder.icon.setImageResource(R.drawable.ic_bumen_all);
		}else {
			String imagUrl = user.imgUrl;
			if (TextUtils.isEmpty(imagUrl)) {
				viewHolder.icon.setImageResource(R.drawable.ic_list_man);
			} else {
				// A relative value such as "a.png" gets the empImgAddrPath prefix. A value that
				// starts with "http" is used as it is.
				if(!imagUrl.startsWith("http"))
					imagUrl = IMMsgCenter.empImgAddrPath + imagUrl;
					ImageView imageView = viewHolder.icon;
					// 使用ViewAware，可以为非继承于ImageView类的控件加载与显示图片
					ViewAware viewAware = new ImageViewAware(imageView, false);
					// 加载与显示图片
					ImageLoader.getInstance().displayImage(imagUrl, viewAware, AppContext.getInstance().getOptions(R.drawable.ic_list_man));
			}
		}
		
		// The check box needs select mode and a type other than 1. Its image follows
		// conItem.isCheck.
		if (selectModel && 1!=user.type) {
			viewHolder.ivCheck.setVisibility(View.VISIBLE);
			if (conItem.isCheck) {
				viewHolder.ivCheck.setBackgroundResource(R.drawable.ic_list_checked);
			} else {
				viewHolder.ivCheck.setBackgroundResource(R.drawable.ic_list_unchecked);
			}
		} else {
			viewHolder.ivCheck.setVisibility(View.GONE);
		}

		return convertView;
	}

	class ViewHolder {
		ImageView icon;
		TextView name;
		ImageView ivCheck; // 选择框
	}

	/**
	 * Has the same shape as ChooseMembersAdapter.ContactItem but is a separate type, so the two
	 * can't be swapped.
	 */
	public static class ContactItem {
		public User user;
		public boolean isCheck;

		public ContactItem(User user, boolean isCheck) {
			super();
			this.user = user;
			this.isCheck = isCheck;
		}
	}
}
