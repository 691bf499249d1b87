/*
 * Builds the left-side menu from a layout and fills its header with the current user's name, post
 * and avatar, read from AppContext. The constructor inflates the layout, binds the views (which
 * also loads the header data) and then registers this panel as the click listener for the header
 * and menu entries. Each tap is passed to one OnLeftLinstenner as an integer tag. The host
 * attaches the view from getView, sets badge dots with showCount and showCount_approval, and turns
 * clickability on or off with setFocus.
 */
package com.selvono.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvono.AppContext;
import com.selvono.widget.CircleImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.panda.safe.R;

public class LeftMenuPanel implements View.OnClickListener {
	private Context mContext;
	private View mDesktop;
	private RelativeLayout mInformation;
	private LinearLayout workspace_layout;
	private LinearLayout linkman_layout;
	private LinearLayout setting_layout;
	private LinearLayout test_layout;
	private LinearLayout calendar_layout;
	private LinearLayout approval_layout;
	private LinearLayout contacts_layout;
	private LinearLayout exit_linear;
	private TextView leftconut_new;
	private TextView leftconut_approval_new;
	private RelativeLayout left_fragment_gone;
	private CircleImageView mAvatar;
	private TextView mName;
	private TextView desktop_top_job;
	private OnLeftLinstenner mOnLeftLinstenner;
	
	/**
	 * The order matters: setListener dereferences the fields that findViewById fills, so swapping
	 * the two calls would throw a NullPointerException.
	 */
	public LeftMenuPanel(Context context) {
		mContext = context;
		// Inflating with a null parent drops the layout_ attributes on the root, so the root's
		// size depends on whatever container the host adds getView() to.
		mDesktop = LayoutInflater.from(context).inflate(R.layout.left_fragment, null);
		findViewById();
		setListener();
	}

	@SuppressLint("NewApi")
	private void findViewById() {
		mInformation = (RelativeLayout) mDesktop.findViewById(R.id.desktop_top_layout);
		test_layout = (LinearLayout)mDesktop.findViewById(R.id.test_layout);
		calendar_layout = (LinearLayout)mDesktop.findViewById(R.id.calendar_layout);
		approval_layout = (LinearLayout)mDesktop.findViewById(R.id.approval_layout);
		contacts_layout = (LinearLayout)mDesktop.findViewById(R.id.contacts_layout);
		leftconut_new=(TextView) mDesktop.findViewById(R.id.leftconut_new);
		leftconut_approval_new=(TextView) mDesktop.findViewById(R.id.leftconut_approval_new);
		mAvatar = (CircleImageView) mDesktop.findViewById(R.id.desktop_top_avatar);
		mName = (TextView) mDesktop.findViewById(R.id.desktop_top_name);
		desktop_top_job = (TextView) mDesktop.findViewById(R.id.desktop_top_job);
		exit_linear = (LinearLayout) mDesktop.findViewById(R.id.exit_linear);
		// This runs after mAvatar is bound, because initMyIcon displays the image into it.
		initMyIcon();
		// Any exception while reading the user name or post is swallowed, and the header keeps the
		// text from the layout.
		try {
			mName.setText(AppContext.getInstance().getUserName());
			String userPost = AppContext.getInstance().getUserCRM_post();
			// Only a null post hides the job line; an empty string keeps the line visible but
			// blank.
			if(userPost!=null){
				desktop_top_job.setText(userPost);
			}else{
				desktop_top_job.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			
		}
		
	}
	
	private void setListener() {
		mInformation.setOnClickListener(this);
		exit_linear.setOnClickListener(this);
		test_layout.setOnClickListener(this);
		calendar_layout.setOnClickListener(this);
		approval_layout.setOnClickListener(this);
		contacts_layout.setOnClickListener(this);
	}
	
	public View getView() {
		return mDesktop;
	}
	
	public void setViewStatus(boolean gone) {
	}
	
	/**
	 * Only the badge's visibility changes and the number itself is not shown: a count above zero
	 * shows it, while zero or a negative count hides it.
	 */
	public void showCount(int count){
		if(count>0){
			leftconut_new.setVisibility(View.VISIBLE);
		}else{
			leftconut_new.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Works the same way as showCount, but for the approval badge.
	 */
	public void showCount_approval(int count){
		if(count>0){
			leftconut_approval_new.setVisibility(View.VISIBLE);
		}else{
			leftconut_approval_new.setVisibility(View.GONE);
		}
	}
	

	@Override
	public void onClick(View v) {
		// Maps taps to tags: test 0, calendar 1, approval 2, contacts 3, exit 4, header 5. If no
		// listener has been set, the tap is dropped.
		switch (v.getId()) {
		case R.id.desktop_top_layout:
			if (mOnLeftLinstenner != null) {
				mOnLeftLinstenner.onClick(5);
			}
			break;
		case R.id.test_layout:
			if (mOnLeftLinstenner != null) {
				mOnLeftLinstenner.onClick(0);
			}
			break;
		case R.id.calendar_layout://日历
			if (mOnLeftLinstenner != null) {
				mOnLeftLinstenner.onClick(1);
			}
			break;
		case R.id.approval_layout://审批
			if (mOnLeftLinstenner != null) {
				mOnLeftLinstenner.onClick(2);
			}
			break;
		case R.id.contacts_layout://通讯录
			if (mOnLeftLinstenner != null) {
				mOnLeftLinstenner.onClick(3);
			}
			break;
		case R.id.exit_linear:
			if (mOnLeftLinstenner != null) {
				mOnLeftLinstenner.onClick(4);
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Loads the avatar only when the stored icon path is non-empty; otherwise mAvatar keeps its
	 * layout image.
	 */
	public void initMyIcon()
	{
		String iconImage = AppContext.getInstance().getUserIconImage();
		if (!TextUtils.isEmpty(iconImage))
		{
			String imagePath;
			// A relative path such as "/u/a.png" becomes host + "/u/a.png?t=" + the current
			// milliseconds, so each call makes a new URL. Anything starting with "http", which
			// includes https, is used as it is.
			if(!iconImage.startsWith("http")){
				imagePath = AppContext.getInstance().getAppHost() + iconImage + "?t=" + System.currentTimeMillis();
			}else{
				imagePath = iconImage;
			}
			// The URL's entries are removed from the memory and disk caches before display, so a
			// changed avatar at the same absolute URL is fetched again.
			MemoryCacheUtils.removeFromCache(imagePath, ImageLoader.getInstance().getMemoryCache());
			DiskCacheUtils.removeFromCache(imagePath, ImageLoader.getInstance().getDiskCache());
			ImageLoader.getInstance().displayImage(imagePath, mAvatar, AppContext.getInstance().getOptions(R.drawable.ic_home_left_user_default));
		}
		
	}
	
	/**
	 * Only the header, the exit entry and the three optional layouts are toggled; the test,
	 * calendar, approval and contacts entries stay clickable.
	 */
	public void setFocus(boolean focus) {
		mInformation.setClickable(focus);
		// these layouts are not bound to views and may be null
		if (workspace_layout != null) {
			workspace_layout.setClickable(focus);
		}
		if (linkman_layout != null) {
			linkman_layout.setClickable(focus);
		}
		if (setting_layout != null) {
			setting_layout.setClickable(focus);
		}
		exit_linear.setClickable(focus);
	}
	
	public void setOnLeftLinstenner(OnLeftLinstenner onLeftLinstenner) {
		mOnLeftLinstenner = onLeftLinstenner;
	}
	
	/**
	 * Receives the tag values chosen in onClick.
	 */
	public interface OnLeftLinstenner {
		void onClick(int tag);
	}
	
}
