/*
 * Binds a list of JSON place records to rows showing title, address, name and phone, and lets each
 * row's navigation button open an outside map app toward that place. getView fills each row and
 * captures that row's title, lat and lon for its click handler, which calls startNavi. startNavi
 * builds a dialog offering two map apps. Each choice scans the installed packages and either
 * launches that app with a route or view intent, or shows an install-prompt toast. For the Baidu
 * choice, both the stored current position and the destination first pass through bd_encrypt.
 */
package com.selvono.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps.model.LatLng;
import com.panda.safe.R;

import java.net.URISyntaxException;
import java.util.List;

import org.json.JSONObject;

public class DaohangAdapter2 extends BaseAdapter {
	private List<JSONObject> data = null;
	private Context mContext;
	private boolean isture=true;
	/**
	 * These row fields are overwritten by every getView call, so between calls they hold the
	 * values of whichever row was bound last, not of any row the user taps.
	 */
	String account_address;
	String account_title;
	/**
	 * Default shared preferences, read in startNavi for the current position stored as strings
	 * under LATITUDE and LONGITUDE; a missing key reads as an empty string.
	 */
	private SharedPreferences mPreferences;
	private String account_lat;
	private String account_lon;
	private String account_ownerStaffMobile;
	private String account_ownerStaffName;
	/**当前位置在偏好设置中的key*/
	private static final String LATITUDE = "latitude"; 
	private static final String LONGITUDE = "longitude";
	public DaohangAdapter2(List<JSONObject> data, Context c,boolean isture) {
		this.data = data;
		this.mContext = c;
		this.isture=isture;
		// layoutInflater is declared further down but must be set here, since startNavi inflates
		// the map chooser with it.
		layoutInflater = LayoutInflater.from(mContext);	
		mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
	}

	public int getCount() {
		return (data != null) ? data.size() : 0;
	}

	public Object getItem(int position) {
		return data.get(position);
	}

	public long getItemId(int position) {
		return position;
	}
	 LayoutInflater layoutInflater; 
	private class ViewHodler{
	
		TextView account_title;
		TextView account_address;
		TextView account_name;
		TextView account_phone;
		TextView daohang;
		public RelativeLayout account_msg;
	
		
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHodler viewHolder;
		// Only a fresh row is inflated and has its child views looked up; a recycled row reuses
		// the holder stored in its tag.
		if (convertView == null) {
			viewHolder = new ViewHodler();

			convertView = View.inflate(mContext, R.layout.gaodemap_daohang_item2, null);
			viewHolder.account_msg = (RelativeLayout)convertView.findViewById(R.id.account_msg);
			viewHolder.account_title = (TextView) convertView.findViewById(R.id.account_title);
			viewHolder.account_address = (TextView) convertView.findViewById(R.id.account_address);
			viewHolder.account_name = (TextView) convertView.findViewById(R.id.account_name);	
			viewHolder.account_phone = (TextView) convertView.findViewById(R.id.account_phone);

			viewHolder.daohang = (TextView) convertView.findViewById(R.id.daohang);

			convertView.setTag(viewHolder);
			
		} else {
			viewHolder = (ViewHodler) convertView.getTag();
		}
		JSONObject json_data = (JSONObject) getItem(position);
		account_title = json_data.optString("title");
		account_address = json_data.optString("address");
		account_lat = json_data.optString("lat");
		account_lon = json_data.optString("lon");
		account_ownerStaffMobile = json_data.optString("ownerStaffMobile");
		account_ownerStaffName = json_data.optString("ownerStaffName");
		// optString returns an empty string for a missing key, so a record without a title hides
		// the title view rather than showing a blank line.
		if(account_title!=null&&!account_title.equals("")){
			viewHolder.account_title.setVisibility(View.VISIBLE);
			viewHolder.account_title.setText(account_title);
		}else{
			viewHolder.account_title.setVisibility(View.GONE);
		}
		viewHolder.account_address.setText(account_address);
		viewHolder.account_name.setText(json_data.optString("name"));
		viewHolder.account_phone.setText(json_data.optString("phone"));
		// 保存本行的数据，避免点击时使用最后绑定的行
		final String itemTitle = account_title;
		final String itemLat = account_lat;
		final String itemLon = account_lon;
		// A new listener is set on every bind, replacing the one left from the row's previous
		// position.
		viewHolder.daohang.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
					startNavi(itemTitle,itemLat,itemLon);
			}
		});
		viewHolder.account_msg.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
			}
		});
		return convertView;
	}
	public void startNavi(final String name,final String lat,final String lon) {
		 // The dialog is created up front so both choice handlers can dismiss it; each handler
		 // dismisses it whether the app launched, the launch failed, or no matching package was
		 // found.
		 AlertDialog.Builder adb = new AlertDialog.Builder(mContext);
		 final AlertDialog dlg = adb.create();
		// 选择地图的对话框
		final View v = layoutInflater.inflate(R.layout.dlg_choose_map, null);
		v.findViewById(R.id.ll_baidu).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View paramView) {
				PackageManager packageManager = mContext.getPackageManager();
				List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
				// Walks every installed package looking for the Baidu map package name, ignoring
				// case; a match also loads that app's icon into the dialog row before launching.
				for (int i = 0; i < pinfo.size(); i++) {
					String pn = pinfo.get(i).packageName;
					if (pn.equalsIgnoreCase("com.baidu.BaiduMap")) {
						ImageView iv = (ImageView) v.findViewById(R.id.iv_baidu);
						iv.setImageDrawable(pinfo.get(i).applicationInfo.loadIcon(packageManager));
						/*
						 *当前位置和目的地都进行百度坐标加密
						 */
						String currentLat = mPreferences.getString(LATITUDE, ""); //当前位置
						String currentLng = mPreferences.getString(LONGITUDE, ""); //当前位置
						// The stored preference values and lat/lon must all parse as numbers.
						// parseDouble throws NumberFormatException otherwise, which is caught
						// below, and the map is not opened.
						try {
							LatLng cur = bd_encrypt(Double.parseDouble(currentLat), Double.parseDouble(currentLng));
							LatLng des = bd_encrypt(Double.parseDouble(lat), Double.parseDouble(lon));
							// Intent.getIntent parses an intent URI: the bdapp scheme and package
							// after #Intent select the target app, origin and destination carry
							// the converted coordinates, and the destination name is URI-encoded;
							// a malformed URI throws URISyntaxException.
							Intent intent = Intent.getIntent("intent://map/direction?" + 
									  "origin=latlng:" + cur.latitude + "," + cur.longitude + "|name:我的位置"+  "&destination=latlng:" + des.latitude + "," + des.longitude + "|"+Uri.encode(name)+""+ 
									  "&mode=driving" + 
									  "&src=|#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end"); 
							mContext.startActivity(intent);
						}

						catch (URISyntaxException e) {
							e.printStackTrace();
						}
						catch (NumberFormatException e) {
							e.printStackTrace();
						}
						
						dlg.dismiss();
						return;
					}
				}
				// Reached only when the loop finds no Baidu package.
				Toast.makeText(mContext, mContext.getResources().getString(R.string.install_baidu_map), Toast.LENGTH_SHORT).show();
				dlg.dismiss();
			}
		});
		v.findViewById(R.id.ll_amap).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View paramView) {
				PackageManager packageManager = mContext.getPackageManager();
				List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
				for (int i = 0; i < pinfo.size(); i++) {
					String pn = pinfo.get(i).packageName;
					if (pn.equalsIgnoreCase("com.autonavi.minimap")) {
						ImageView iv = (ImageView) v.findViewById(R.id.iv_amap);
						iv.setImageDrawable(pinfo.get(i).applicationInfo.loadIcon(packageManager));
						String appname = mContext.getString(R.string.app_name);
						// Here lat and lon go in as the raw strings from the record, with no
						// parsing or conversion, and setPackage limits the view intent to that one
						// app.
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("androidamap://viewMap?sourceApplication="
								+ appname + "&poiname=" + Uri.encode(name) + "&lat=" + lat + "&lon=" + lon + "&dev=0"));
						intent.setPackage("com.autonavi.minimap");
						mContext.startActivity(intent);
						dlg.dismiss();
						return;
					}
				}
				// As with the other choice, a missing app leaves only a toast and closes the
				// dialog.
				Toast.makeText(mContext, mContext.getResources().getString(R.string.install_gaode_map), Toast.LENGTH_SHORT).show();
				dlg.dismiss();
			}
		});
		// show() comes before setContentView because AlertDialog installs its own layout when
		// first shown, which would replace a view set earlier.
		dlg.show();
		dlg.setContentView(v);
		
	}
	/**
	 * 百度坐标加密
	 * @param gg_lat 纬度
	 * @param gg_lon 经度
	 * @return 坐标类
	 */
	LatLng bd_encrypt(double gg_lat, double gg_lon) {  
		   // Treats (lon, lat) as a point, turns it into radius z and angle theta, nudges each by
		   // a small sine or cosine term of the other axis, then turns it back and adds fixed
		   // offsets. Tracing (0, 0): z = 0 and theta = 0.000003, so the result is lat 0.006, lon
		   // 0.0065.
		   double x = gg_lon, y = gg_lat;  
		   double z =Math.sqrt(x * x + y * y) + 0.00002 * Math.sin(y * Math.PI * 3000.0 / 180.0);
		   double theta = Math.atan2(y, x) + 0.000003 *Math.cos(x * Math.PI * 3000.0 / 180.0);
		   double bd_lon = z * Math.cos(theta) + 0.0065;
		   double bd_lat = z * Math.sin(theta) + 0.006;
		   return new LatLng(bd_lat, bd_lon);
    }
}
