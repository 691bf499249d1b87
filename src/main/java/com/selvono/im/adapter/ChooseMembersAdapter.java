/*
 * Shows contacts with an avatar, a name, a check box in select mode and an optional read time for
 * each row. Check state lives in ContactItem.isCheck. getView draws it on a full bind, and
 * getSigleView repaints only the check image of a row that is already bound. readTime is a
 * parallel list indexed by the same position as mUsers. For SectionIndexer, a section is matched
 * against the upper-cased first character of each user's catelog.
 */
package com.selvono.im.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.selvono.AppContext;
import com.selvono.im.entity.User;
import com.selvono.im.manager.IMMsgCenter;
import com.selvono.utils.LogUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.imageaware.ViewAware;
import com.panda.safe.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ChooseMembersAdapter extends BaseAdapter implements SectionIndexer {
	private Context mContext;
	private List<ContactItem> mUsers;
	private boolean selectModel;//是否选择模式
	/**
	 * By default the list is empty, which hides the time on every row. A supplied list needs at
	 * least as many entries as mUsers, because getView indexes it by position.
	 */
	private List<String> readTime = new ArrayList<>(); // 每项的阅读时间，空字符串时不显示
	
	public ChooseMembersAdapter(Context context, List<ContactItem> users, boolean selectModel) {
		super();
		this.mContext = context;
		this.mUsers = users;
		this.selectModel = selectModel;
	}
	
	public ChooseMembersAdapter(Context context, List<ContactItem> users, boolean selectModel, List<String> readTime) {
		super();
		this.mContext = context;
		this.mUsers = users;
		this.selectModel = selectModel;
		this.readTime = readTime;
	}
	
	/**
	 * Only the users are replaced. A non-empty readTime must still line up with the new positions.
	 */
	public void refreshList(List<ContactItem> users) {
		mUsers = users;
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return mUsers != null ? mUsers.size() : 0;
	}

	@Override
	public ContactItem getItem(int position) {
		return mUsers.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	//更新 选择 ，开快一点
	public View getSigleView(int position, View view, ViewGroup parent) {
		// The tag must hold a Holder, so the view must be a row that getView returned earlier. No
		// inflation, text or image work is done here.
		Holder holder = (Holder) view.getTag();
		if (mUsers.get(position).isCheck) {
			holder.ivCheck.setBackgroundResource(R.drawable.ic_list_checked);
		}
		else {
			holder.ivCheck.setBackgroundResource(R.drawable.ic_list_unchecked);
		}
		return view;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		if (convertView == null) {
			holder = new Holder();
			convertView = View.inflate(mContext, R.layout.kim_item_address_book, null);
			holder.ivCheck = (ImageView) convertView.findViewById(R.id.chat_ischeck_iv);
			holder.txtCatalog = (TextView) convertView.findViewById(R.id.chat_room_catalog);
			holder.icon = (ImageView) convertView.findViewById(R.id.chat_room_iv);
			holder.name = (TextView) convertView.findViewById(R.id.chat_room_name);
			holder.time = (TextView) convertView.findViewById(R.id.chat_room_time);
			holder.available = (TextView) convertView.findViewById(R.id.chat_available_tv);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		
		User user = mUsers.get(position).user;
		// The check drawable is set on every bind. Whether the box shows is decided just below by
		// selectModel.
		if (mUsers.get(position).isCheck) {
			holder.ivCheck.setBackgroundResource(R.drawable.ic_list_checked);
		}
		else {
			holder.ivCheck.setBackgroundResource(R.drawable.ic_list_unchecked);
		}
		
		
		if (selectModel) {
			holder.ivCheck.setVisibility(View.VISIBLE);
		}
		else {
			holder.ivCheck.setVisibility(View.GONE);
		}
		
		// With readTime ["", "x"], row 0 hides its time and row 1 shows "x". An empty readTime
		// list hides the time on all rows.
		if (readTime.size()>0) {
			
			if ( "".equals(readTime.get(position))) {
				holder.time.setVisibility(View.GONE);
			}else {
				holder.time.setText(readTime.get(position));
				holder.time.setVisibility(View.VISIBLE);
			}
		}
		else {
			holder.time.setVisibility(View.GONE);
		}
				
		
		holder.available.setVisibility(View.VISIBLE);
		
		String namestr = user.getName();
		// This overrides the VISIBLE set just above, so the label is hidden on every row.
		holder.available.setVisibility(View.GONE);
		holder.name.setText(namestr);
		holder.txtCatalog.setVisibility(View.GONE);//字母分组导航
		
		String imagUrl;
		// The URL is built before the empty check but is used only when imgUrl is non-empty.
		imagUrl = IMMsgCenter.empImgAddrPath + user.imgUrl;
		if (TextUtils.isEmpty(user.imgUrl)) {
			// Cancelling a pending load keeps a recycled row from receiving the previous user's
			// avatar after the placeholder is set.
			ImageLoader.getInstance().cancelDisplayTask(holder.icon);
			holder.icon.setImageResource(R.drawable.ic_list_man);
		}
		else {
			ImageView imageView = holder.icon;
			// 使用ViewAware，可以为非继承于ImageView类的控件加载与显示图片
			ViewAware viewAware = new ImageViewAware(imageView, false);
			// 加载与显示图片
			ImageLoader.getInstance().displayImage(imagUrl, viewAware, AppContext.getInstance().getOptions(R.drawable.ic_list_man));
			
		}
		
		return convertView;
	}

	@Override
	public Object[] getSections() {
		return null;
	}

	@Override
	public int getPositionForSection(int section) {
		// Returns 0 when mUsers is null and -1 when no user matches. Otherwise it returns the
		// first index whose catelog starts with the section's character. For example, section 'B'
		// matches catelog "bob" because it is upper-cased to "BOB".
		int ret = 0;
		if (mUsers != null) {
			ret = -1;
			for(int i=0; i < mUsers.size(); i++) {
				try {
					// A null or empty catelog throws here. The exception is logged and the scan
					// continues with the next user.
					String l = mUsers.get(i).user.catelog;
					char firstChar = l.toUpperCase().charAt(0);
					if (firstChar == section) {
						ret = i;
						break;
					}
				} catch (Exception e) {
					LogUtil.exception(e);
				}
			}
		}
		return ret;
	}

	@Override
	public int getSectionForPosition(int section) {
		// Every position maps to section 0.
		return 0;
	}

	class Holder {
		ImageView icon;//头像
		TextView name;//姓名
		TextView txtCatalog;//字母分组导航
		ImageView ivCheck;	// 选择框
		TextView time;
		TextView available;
		
	}
	/**
	 * Pairs a user with a mutable check flag, which getView and getSigleView read.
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
	/**
	 * Returns true only when the path exists. A null path makes File throw NullPointerException,
	 * which is caught and gives false.
	 */
	public boolean fileIsExists(String strFile){
		try {
			File f=new File(strFile);
			if(f.exists()){
				return true;
			}
		} catch (Exception e) {}
		return false;
	}
}
