/*
 * Adapts a list of JSON function entries to grid cells, each showing a title and an icon. getView
 * reuses cell views through a holder kept in the view tag and reads title and icon with getString.
 * It then picks the icon source: a bundled placeholder when the icon path is empty, otherwise an
 * image that ImageLoader loads from the app host joined with that path.
 */
package com.selvono.adapter;

import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvono.AppContext;
import com.selvono.utils.Util;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.panda.safe.R;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FunAdapt extends BaseAdapter{
	private Context mContext;
	private List<JSONObject> mFuncs = null;
	private GridView mGridView;
	private Point mPoint=new Point(120, 120);
	
	public FunAdapt(Context context,List<JSONObject> funcs) {
		this.mContext = context;
		this.mFuncs = funcs;
	}
	
	@Override
	public int getCount() {
		return (mFuncs != null) ? mFuncs.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mFuncs.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup arg2) {

		ViewHodler viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHodler();
			convertView = View.inflate(mContext, R.layout.item_module_func, null);
			viewHolder.icon =  (ImageView) convertView.findViewById(R.id.icon);
			viewHolder.bubbleText = (TextView) convertView.findViewById(R.id.text);
			viewHolder.newimg = (TextView) convertView.findViewById(R.id.newimage);
			convertView.setTag(viewHolder);
		
		} else {
			viewHolder = (ViewHodler) convertView.getTag();
		}

		JSONObject json_funcs = (JSONObject) getItem(position);	
		String bubbleText = null;
		String icon = null;
		
		// getString throws when a key is missing; since title is read first, a missing title
		// leaves both strings null, so the cell shows no text and the placeholder icon.
		try {
			bubbleText=json_funcs.getString("title");
			icon=json_funcs.getString("icon");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The new-item badge is hidden on every bind, including rows recycled from other
		// positions.
		viewHolder.newimg.setVisibility(View.GONE);
		viewHolder.bubbleText.setText(bubbleText);
		if(Util.isNull(icon)){
			viewHolder.icon.setImageResource(R.drawable.ic_app_load);
		}else{
			// The icon value is joined straight onto the host string, with no separator added.
			String iconUrl=AppContext.getInstance().getAppHost()+icon;
			ImageLoader.getInstance().displayImage(iconUrl, viewHolder.icon, AppContext.getInstance().getOptions());
		}
		return convertView;
	}
	
	private class ViewHodler {	
		ImageView icon;
		TextView bubbleText;
		TextView newimg;
	}


	
}
