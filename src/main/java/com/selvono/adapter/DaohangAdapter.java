/*
 * Lists places from JSON objects with name, address and a navigation control, and opens a chooser
 * dialog that hands the destination to the Baidu or Amap map app. Tapping the navigation label
 * passes that row's title, lat and lon to startNavi. Tapping the info area, only when the
 * constructor flag is true, either opens a local HTML detail page in WebViewActivity or shows a
 * dialog with the owner staff contact and a dial button. For Baidu, the current position is read
 * from default shared preferences and both points pass through bd_encrypt first, while Amap
 * receives the raw coordinates.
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
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps.model.LatLng;
import com.selvono.app.other.WebViewActivity;
import com.selvono.net.FilePathUtils;
import com.selvono.utils.ToastUtil;
import com.panda.safe.R;

import java.io.File;
import java.net.URISyntaxException;
import java.util.List;

import org.json.JSONObject;

/**
 * @功能 地图周边
 */
public class DaohangAdapter extends BaseAdapter {
	private Context mContext;
	private List<JSONObject> data = null;
	/**
	 * Gates the info-area tap: when false, tapping that area does nothing.
	 */
	private boolean isture=true;
	private SharedPreferences mPreferences;
	LayoutInflater layoutInflater;
	/**
	 * Keys under which the current position is read from default shared preferences as strings.
	 */
	private static final String LATITUDE = "latitude";
	private static final String LONGITUDE = "longitude";
	/**
	 * Rebound on every getView call, so these fields hold only the values of the last row bound.
	 */
	private String account_lat;
	private String account_lon;
	String account_name;
	String account_address;
	private String account_ownerStaffMobile;
	private String account_ownerStaffName;
	public DaohangAdapter(List<JSONObject> data, Context c,boolean isture) {
		this.data = data;
		this.mContext = c;
		this.isture = isture;
		this.layoutInflater =LayoutInflater.from(c);
		this.mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
	}
	@Override
	public int getCount() {
		return data != null ? data.size(): 0;
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHodler viewHolder = null;
		if (convertView == null) { // 如果item为null，设置item布局
			viewHolder = new ViewHodler();
			convertView = View.inflate(mContext, R.layout.gaodemap_daohang_item, null); 
			viewHolder.account_msg = (RelativeLayout)convertView.findViewById(R.id.account_msg);
			viewHolder.account_name =(TextView)convertView.findViewById(R.id.account_name);
			viewHolder.account_address =(TextView)convertView.findViewById(R.id.account_address);
			viewHolder.daohang =(TextView)convertView.findViewById(R.id.daohang);
			convertView.setTag(viewHolder); // 绑定ViewHolder对象
		} else {
			viewHolder = (ViewHodler)convertView.getTag(); 
		}
		final JSONObject json_data = (JSONObject) getItem(position);
		account_name = json_data.optString("title");
		account_address = json_data.optString("address");
		 account_lat = json_data.optString("lat");
		 account_lon = json_data.optString("lon");
		 account_ownerStaffMobile = json_data.optString("ownerStaffMobile");
		 account_ownerStaffName = json_data.optString("ownerStaffName");		
		// An entry with an empty or missing title hides the name view; visibility is set both ways
		// so that recycled rows are reset.
		if(account_name==null ||account_name.equals("")){
			viewHolder.account_name.setVisibility(View.GONE);
		}else{
			viewHolder.account_name.setVisibility(View.VISIBLE);
			viewHolder.account_name.setText(account_name);
		}
		
		viewHolder.account_address.setText(account_address);
		// The new listener replaces the one left on a recycled row, so each tap acts on the entry
		// now shown.
		viewHolder.daohang.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// 使用本行的数据，而不是最后绑定的行
				startNavi(json_data.optString("title"),json_data.optString("lat"),json_data.optString("lon"));
			}	
		});
		viewHolder.account_msg.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				if(isture){
					// The entry's own isture flag selects the detail page; without it, the contact
					// dialog is shown.
					if(json_data.optBoolean("isture")){
						String zipFileName = "customer";
						// The page is looked for under the default unzip directory in a customer
						// folder; if index.html is missing, a toast is shown instead.
						String path =FilePathUtils.getInstance().getDefaultUnzipFile()+"/"+zipFileName+"/index.html";
						File file = new File(path);
						if(!file.exists()){
							ToastUtil.showToast(mContext, mContext.getResources().getString(R.string.html_address_is_null2));
						}else{
							Intent i = new Intent(mContext, WebViewActivity.class);
							// The entry id goes in the URL fragment, and the whole JSON object,
							// turned into text, is embedded in a script call string for the page.
							i.putExtra("htmlPath", "file://"+path+"#!/nativeDetail/"+json_data.optString("id"));
							i.putExtra("sCallback", "toDetail("+json_data+")");
							mContext.startActivity(i);
						}
					}else{
						View dilog_View=View.inflate(mContext, R.layout.dilog_view, null);
						final TextView tv_account_ownerStaffMobile= (TextView) dilog_View.findViewById(R.id.account_ownerStaffMobile);
						 TextView tv_account_name = (TextView) dilog_View.findViewById(R.id.account_ownername);
						 TextView tv_account_ownerStaffName = (TextView) dilog_View.findViewById(R.id.account_ownerStaffName);
						 tv_account_ownerStaffMobile.setText(json_data.optString("ownerStaffMobile"));
						 tv_account_name.setText(json_data.optString("title"));
						 tv_account_ownerStaffName.setText(json_data.optString("ownerStaffName"));
						 
						 // Content is set after show because AlertDialog installs its own layout
						 // when it is first shown, which would replace any content set earlier.
						 final AlertDialog dlg = new AlertDialog.Builder(mContext).create();	
							dlg.show();
							dlg.setContentView(dilog_View, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
							dilog_View.findViewById(R.id.back).setOnClickListener(new View.OnClickListener(){
								@Override
								public void onClick(View arg0) {
									dlg.dismiss();
								}
							});
							dilog_View.findViewById(R.id.gaode_map_call).setOnClickListener(new View.OnClickListener(){
								@Override
								public void onClick(View arg0) {
									// The number is read back from the dialog's text view and
									// trimmed, and an empty number opens nothing; ACTION_DIAL only
									// fills in the dialer and places no call.
									String tel = tv_account_ownerStaffMobile.getText().toString().trim();
									if (!TextUtils.isEmpty(tel)) {
										Intent phoneIntent = new Intent("android.intent.action.DIAL", Uri.parse("tel:" + tel));
										mContext.startActivity(phoneIntent);
									}	
								}
							});
					}
				}
					
				
		
			}
		});
		return convertView;
	}
	private class ViewHodler {
		public RelativeLayout account_msg;
		TextView account_name;
		TextView account_address;
		TextView daohang;
    }
	/**
	 * Builds a two-option dialog in which each option scans the installed packages for its map app
	 * by name, ignoring case; without a match it shows an install toast and closes the dialog.
	 */
	public void startNavi(final String name,final String lat,final String lon) {
		final AlertDialog dlg = new AlertDialog.Builder(mContext).create(); 
		final View v = layoutInflater.inflate(R.layout.dlg_choose_map, null);
		v.findViewById(R.id.ll_baidu).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View paramView) {
				PackageManager packageManager = mContext.getPackageManager();
				List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
				for (int i = 0; i < pinfo.size(); i++) {
					if (pinfo.get(i).packageName.equalsIgnoreCase("com.baidu.BaiduMap")) {
						ImageView iv = (ImageView) v.findViewById(R.id.iv_baidu);
						iv.setImageDrawable(pinfo.get(i).applicationInfo.loadIcon(packageManager));
						// Without a stored current position, the dialog just closes and no message
						// is shown.
						String currentLat = mPreferences.getString(LATITUDE, "");
	        	        String currentLng  = mPreferences.getString(LONGITUDE, "");
	        	        if (TextUtils.isEmpty(currentLat) || TextUtils.isEmpty(currentLng)) {
	        	        	dlg.dismiss();
	        	        	return;
	        	        }
	        	        // Origin and destination both go through bd_encrypt before the Baidu
	        	        // intent URI is built; the name is URI-encoded so that separators in it do
	        	        // not break the query.
	        	        LatLng cur = bd_encrypt(Double.parseDouble(currentLat),Double.parseDouble(currentLng));
	        	        LatLng des = bd_encrypt(Double.parseDouble(lat),Double.parseDouble(lon));
						Intent intent;
						try {
							intent = Intent.getIntent("intent://map/direction?" + 
									"origin=latlng:"+cur.latitude+","+cur.longitude+"|name:我的位置&" +  //起点  
									"destination=latlng:"+des.latitude+","+des.longitude+"|"+ Uri.encode(name)+"&" +
									"mode=driving&" +          //导航路线方式 
									"src=|" +
									"#Intent;" +
									"scheme=bdapp;" +
									"package=com.baidu.BaiduMap;" +
									"end");
							mContext.startActivity(intent); //启动调用
						} catch (URISyntaxException e) {
							e.printStackTrace();
						}  	
						dlg.dismiss();
						return;
					}
				}
				Toast.makeText(mContext, mContext.getResources().getString(R.string.install_baidu_map), Toast.LENGTH_SHORT).show();
				dlg.dismiss();
			}
		});
		v.findViewById(R.id.ll_amap).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View paramView) {
				PackageManager packageManager = mContext.getPackageManager();
				List<PackageInfo>pinfo = packageManager.getInstalledPackages(0);
				for (int i = 0; i < pinfo.size(); i++) {
					if (pinfo.get(i).packageName.equalsIgnoreCase("com.autonavi.minimap")) {
						ImageView iv = (ImageView) v.findViewById(R.id.iv_amap);
						iv.setImageDrawable(pinfo.get(i).applicationInfo.loadIcon(packageManager));
						
						String appname = mContext.getString(R.string.app_name);
	        	        // Amap receives the untransformed lat and lon strings, with the app name
	        	        // as the source; setPackage limits the intent to the Amap app.
	        	        Intent intent = new Intent(
	        					Intent.ACTION_VIEW,
	        					Uri.parse("androidamap://viewMap?" + "sourceApplication=" + appname
	        							 + "&poiname=" + Uri.encode(name) + "&lat=" + lat
	        							+ "&lon=" + lon + "&dev=0"));
	        			intent.setPackage("com.autonavi.minimap");
	        			mContext.startActivity(intent);
	        			dlg.dismiss();
						return;
					}
				}
				Toast.makeText(mContext, mContext.getResources().getString(R.string.install_gaode_map), Toast.LENGTH_SHORT).show();
				dlg.dismiss();
			}
		});
		// Content is set after show for the same reason as in the contact dialog.
		dlg.show();
		dlg.setContentView(v);
	}
//百度地图坐标转换算法
LatLng bd_encrypt (double gg_lat, double gg_lon)
{
    // Longitude is x and latitude y; the point's distance from the origin and its angle are each
    // nudged by a small sine or cosine term, then fixed offsets are added. For example, lat 0 and
    // lon 0 give z = 0 and theta = 0.000003, so the result is lat 0.006, lon 0.0065.
    double x = gg_lon, y = gg_lat;
    double z =Math.sqrt(x * x + y * y) + 0.00002 * Math.sin(y * Math.PI * 3000.0 / 180.0);
    double theta = Math.atan2(y, x) + 0.000003 * Math.cos(x * Math.PI * 3000.0 / 180.0);
   double  bd_lon = z * Math.cos(theta) + 0.0065;
   double  bd_lat = z * Math.sin(theta) + 0.006;
   return new LatLng(bd_lat, bd_lon);
 }



}
