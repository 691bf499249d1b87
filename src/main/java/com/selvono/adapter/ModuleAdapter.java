/*
 * Lists modules, each row holding a title and a nested grid of that module's functions. getView
 * builds a fresh ModuleFuncAdapter and click listener for the row's grid on every bind. The
 * listener decides how a tapped function opens: a web URL, a built-in screen chosen by its key, or
 * a locally unzipped HTML package. refreshList swaps the backing list and asks the list view to
 * redraw.
 */
package com.selvono.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvono.app.other.GaodeMapActivity;
import com.selvono.app.other.LocationActivity;
import com.selvono.app.other.MycalendarActivity;
import com.selvono.app.other.WebViewActivity;
import com.selvono.data.DataCache;
import com.selvono.entity.ModuleFunc;
import com.selvono.net.FilePathUtils;
import com.selvono.utils.CommonUtils;
import com.selvono.utils.PubConstant;
import com.selvono.utils.ToastUtil;
import com.selvono.utils.Util;
import com.panda.safe.R;

import java.io.File;
import java.util.List;

public class ModuleAdapter extends BaseAdapter {

	private List<com.selvono.entity.Module> moduleList = null;
	
	private Context mContext;
	
	
	
	public ModuleAdapter(List<com.selvono.entity.Module> moduleList, Context c) {
		this.moduleList = moduleList;
		this.mContext = c;
	}

	@Override
	public int getCount() {
		return (moduleList != null) ? moduleList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return moduleList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	/**
	 * 获取所有数据
	 */
	public List<com.selvono.entity.Module> getAllbindData() {
		// Returns the held list itself, so changes made through it reach the adapter on the next
		// redraw.
		return moduleList;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHoler viewHoler;
		if (convertView == null) {
			viewHoler = new ViewHoler();
			convertView = View.inflate(mContext, R.layout.item_module, null);
			viewHoler.item_module_title_all= (RelativeLayout) convertView.findViewById(R.id.item_module_title_all);
			viewHoler.moduleTitle = (TextView) convertView.findViewById(R.id.item_module_title);
			viewHoler.mGridView = (GridView) convertView.findViewById(R.id.item_module_grid);
			convertView.setTag(viewHoler);
		} else {
			viewHoler = (ViewHoler) convertView.getTag();
		}
		
		com.selvono.entity.Module module = moduleList.get(position);
		viewHoler.moduleTitle.setText(module.getMtitle());
		List<ModuleFunc> moduleFuncs = module.getFuncs();
		// Rebuilt on every bind so a recycled row's grid shows this module's functions and not the
		// previous module's.
		ModuleFuncAdapter moduleFuncAdapter = new ModuleFuncAdapter(moduleFuncs, mContext,viewHoler.mGridView,false);
		viewHoler.mGridView.setAdapter(moduleFuncAdapter);
		// The listener captures this row's function list and module id; the id is later the key
		// looked up in DataCache.
		viewHoler.mGridView.setOnItemClickListener(new ItemListener(moduleFuncs, module.getMid()));
		
		return convertView;
	}
	
	/**刷新数据*/
	public void refreshList(List<com.selvono.entity.Module> moduleList) {
		this.moduleList = moduleList;
		notifyDataSetChanged();
	}
	
	private static class ViewHoler{
		RelativeLayout item_module_title_all;
		TextView moduleTitle;
		GridView mGridView;
	}
	
	/**
	 * 模块点击事件
	 *
	 */
	private class ItemListener implements AdapterView.OnItemClickListener{
		private List<ModuleFunc> moduleFuncs;
		private String mid;
		
		public ItemListener(List<ModuleFunc> moduleFuncs,String mid) {
			super();
			this.moduleFuncs = moduleFuncs;
			this.mid = mid;
		}

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position,
				long arg3) {
			// Taps that come too soon after the previous one are ignored.
			if (CommonUtils.isFastDoubleClick()) {
				return;
			}
			ModuleFunc moduleFunc=moduleFuncs.get(position);
			String interfaceUrl=moduleFunc.getUrl();
			// A non-empty URL takes priority: the function opens in WebViewActivity with that URL
			// and no other field is checked.
			if(!Util.isNull(interfaceUrl)){
				Intent intent = new Intent(mContext,WebViewActivity.class);
				intent.putExtra("htmlPath", interfaceUrl);
				mContext.startActivity(intent);
			}else{ 
				String zipUrl=moduleFunc.getZip();//h5压缩包地址
				// Without a URL, the keys schedule, customerMap and sign_in open their native
				// screens even if a zip address is present.
				if("schedule".equals(moduleFunc.getKey())){//日历
					mContext.startActivity(new Intent(mContext,MycalendarActivity.class));
				}else if("customerMap".equals(moduleFunc.getKey())){//地图
					mContext.startActivity(new Intent(mContext, GaodeMapActivity.class));
				}else if("sign_in".equals(moduleFunc.getKey())){//签到
					mContext.startActivity(new Intent(mContext, LocationActivity.class));
				}else if(Util.isNull(zipUrl)){
					String key=moduleFunc.getKey();
					if(!Util.isNull(key)){
						if(key.equals("customerMap")){//地图
							mContext.startActivity(new Intent(mContext, GaodeMapActivity.class));
						}else if(key.equals("sign_in")){//签到
							mContext.startActivity(new Intent(mContext, LocationActivity.class));
						}else if(key.equals("schedule")){//日历
							mContext.startActivity(new Intent(mContext,MycalendarActivity.class));
						}
					}else{
						ToastUtil.showToast(mContext, mContext.getResources().getString(R.string.html_address_is_null2));
					}

				}else{
					try {
						// The package folder name is the text between the last underscore and the
						// last dot of the zip address: "pkg_crm-demo.zip" gives "crm-demo", and
						// the page path becomes the unzip directory plus "/crm-demo/index.html".
						// Without a dot, substring throws and the catch below leaves nothing
						// opened.
						String htmlPath=zipUrl.substring(zipUrl.lastIndexOf("_")+1, zipUrl.lastIndexOf("."));
						String  filePath= FilePathUtils.getInstance().getDefaultUnzipFile();//解压目录
						filePath+="/"+htmlPath+"/index.html";
						if(!new File(filePath).exists()){
							ToastUtil.showToast(mContext, mContext.getResources().getString(R.string.html_address_is_null2));
						}else if(DataCache.getInstance().get(mid)!=null){
							boolean flag=(Boolean) DataCache.getInstance().get(mid);
							if(!flag){
								ToastUtil.showToast(mContext, mContext.getResources().getString(R.string.zip_download_again));
								mContext.sendBroadcast(new Intent(PubConstant.REFRESH_DWONLOAD_PUBLIC_ZIP));
							}
						}else if(!htmlPath.equals("crm-schedule")){
							Intent intent = new Intent(mContext,WebViewActivity.class);
							intent.putExtra("htmlPath", "file://"+filePath);
							intent.putExtra("sCallback", "setLoginInfos");
							mContext.startActivity(intent);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			
		}
	}

}
