/*
 * Shows one target place on an AMap map with a red marker, next to the user's own position, and
 * lets the user hand the target to the Baidu or AMap app for driving directions. The target comes
 * from intent extras for latitude, longitude, address and title. onCreate runs initView, which
 * reads the extras and the default SharedPreferences, then forwards onCreate to the MapView, then
 * runs initMap, which configures the map and registers this activity as its LocationSource. When
 * the map calls activate, network location updates start. The first fix stops them, is shown on
 * the map and is saved under the latitude, longitude and address keys, which the next launch and
 * the Baidu route origin read.
 */
package com.selvono.app.other;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.location.LocationProviderProxy;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.selvono.utils.ToastUtil;
import com.panda.safe.R;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own click handler for the back, recenter and navigate views, and as the map's
 * LocationSource, so the map decides when location starts and stops.
 */
public class Open_Map_Activity extends BaseActivity implements View.OnClickListener,LocationSource {
	private MapView mMapView;
	private AMap aMap;
	private TextView mDaohang;
	private View mContents;
	private Context mContext;
	private Marker tempMarker;
	/**
	 * Set only between activate and deactivate; while it is null the location callback does
	 * nothing.
	 */
	private LocationSource.OnLocationChangedListener mListener;
	private static final String ADDRESS = "address";
	private static final String LATITUDE = "latitude";
	private static final String LONGITUDE = "longitude";
	private LocationManagerProxy mAMapLocationManager;
	/**
	 * Stays null until the first fix arrives, so the recenter button does nothing before then.
	 */
	private AMapLocation mAMapLocation;
	private MyAMapLocationListener mMapLocationListener;
	private List<Polyline> mPolylines = new ArrayList<Polyline>();
	private List<LatLng> mlatLngs = new ArrayList<LatLng>();
	private List<Marker> mMarkers = new ArrayList<Marker>();
	private SharedPreferences mPreferences;
	/**
	 * Fallback target coordinates, replaced in initView when the intent extras parse.
	 */
	private Double latitude_open=22.54043449;
	private Double longitude_open=113.93445611;
	private LatLng latLng_open;
	private String title_open;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is set, so this comes before
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.activity_open_map_crm);
		initView();
		// Runs after initView has found mMapView and before initMap calls getMap, because the map
		// view must receive onCreate before its map is used.
		mMapView.onCreate(savedInstanceState);// 此方法必须重写
		initMap();
		
	}
	/**
	 * 初始化地图信息
	 */
	private void initMap() {
		// The null check keeps the listener and map setup from running twice; the target marker
		// below is added either way.
		if (aMap == null) {
			aMap = mMapView.getMap();
			mMapLocationListener = new MyAMapLocationListener();
			setUpMap();
			
			// These values are saved by the location callback of an earlier run. Empty strings
			// mean no fix is stored, and then no saved-position marker is drawn and the camera is
			// not moved.
			String latitude = mPreferences.getString(LATITUDE, "");
			String longitude = mPreferences.getString(LONGITUDE, "");
			String address = mPreferences.getString(ADDRESS, "");
			if(!TextUtils.isEmpty(latitude) && !TextUtils.isEmpty(longitude)){
				LatLng latLng =new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));
				// Must come before the target marker: this addMarker clears the map first, so the
				// red marker added next survives. It also centers the camera on the saved position
				// at zoom 15.
				addMarker(true,mContext.getResources().getString(R.string.current_location), latLng,address);
			}
		}
		addMarker(latLng_open);// 往地图上添加marker
	}
	private void setUpMap() {
		// Registers this activity so that the map calls activate and deactivate to start and stop
		// location.
		aMap.setLocationSource(this);
		// 设置默认定位按钮是否显示
		aMap.getUiSettings().setMyLocationButtonEnabled(false);
		aMap.setMyLocationEnabled(true);
		aMap.setMyLocationType(1);
		UiSettings uiSettings = aMap.getUiSettings();
		uiSettings.setTiltGesturesEnabled(false);//禁止倾斜手势
		uiSettings.setScaleControlsEnabled(true);//打开比例尺，默认为关闭
		uiSettings.setZoomControlsEnabled(false);//隐藏地图默认缩放按钮
		uiSettings.setRotateGesturesEnabled(false);//禁止旋转手势
		aMap.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				return false;
			}
		});
		aMap.setOnMapClickListener(new AMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng arg0) {
            	
            }
		});
		
		aMap.setOnInfoWindowClickListener(new AMap.OnInfoWindowClickListener(){
			
			@Override
			public void onInfoWindowClick(Marker arg0) {
				
			}
		});
		
	}
	
	private void initView() {
	   mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
	   // Kept in a field because startNavi inflates its dialog layout with it.
	   layoutInflater = LayoutInflater.from(mContext);
	   findViewById(R.id.open_map_custom_loc).setOnClickListener(this);
	   RelativeLayout open_map_msg=(RelativeLayout) findViewById(R.id.open_map_msg);
	   mMapView = (MapView) findViewById(R.id.map_open_activity);
	   TextView open_map_msgt_name=(TextView) findViewById(R.id.open_map_msgt_name);
	   TextView open_map_msg_address=(TextView) findViewById(R.id.open_map_msg_address);
	   mDaohang=(TextView) findViewById(R.id.open_map_msg_daohang);
	   mDaohang.setOnClickListener(this);
       LinearLayout open_map_back=(LinearLayout) findViewById(R.id.open_map_back);
       open_map_back.setOnClickListener(this);
       
       Intent i=getIntent();
       // A missing extra gives null and parseDouble throws, as it also does on non-numeric text;
       // the catch only shows a toast. If latitude parses but longitude fails, latitude keeps the
       // new value and longitude keeps its default.
       try {
    	   latitude_open=Double.parseDouble(i.getStringExtra("latitude"));
           longitude_open=Double.parseDouble(i.getStringExtra("longitude"));
	} catch (Exception e) {
		ToastUtil.showToast(this, mContext.getResources().getString(R.string.latitude_longitude_is_null));
	}
      
       String address_open=i.getStringExtra("address");
       title_open=i.getStringExtra("title");
       // Built after the parse, so it holds the parsed or default coordinates; initMap places the
       // red marker here.
       latLng_open=new LatLng(latitude_open,longitude_open);
       open_map_msgt_name.setText(title_open);
       open_map_msg_address.setText(address_open);
		
	}

	/*
	 * 接收监听事件
	 */
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.open_map_msg_daohang:
			// Passes the target as strings, for example 22.5 becomes "22.5". startNavi parses
			// these back for Baidu or puts them into the AMap URI as they are.
			startNavi(title_open, ""+latitude_open, ""+longitude_open);
			break;
		case R.id.open_map_custom_loc:
			// Before the first fix mAMapLocation is null, so the recenter tap is ignored.
			if (null != aMap && null != mAMapLocation) {
				aMap.animateCamera(CameraUpdateFactory.changeLatLng(new LatLng(
						mAMapLocation.getLatitude(), mAMapLocation.getLongitude())));
			}
			break;
		case R.id.open_map_back:
			finish();
			break;

		}
		
		
	}

	@Override
	public void activate(LocationSource.OnLocationChangedListener listener) {
		mListener = listener;
		// Only the first activate after creation, or after deactivate, creates the manager and
		// requests updates; 2000 and 10 are passed as the time and distance thresholds.
		if (mAMapLocationManager == null) {
			mAMapLocationManager = LocationManagerProxy.getInstance(this);

			mAMapLocationManager.requestLocationUpdates(
					LocationProviderProxy.AMapNetwork, 2000, 10, mMapLocationListener);
		}
		
	}

	@Override
	public void deactivate() {
		mListener = null;
		if (mAMapLocationManager != null) {
			mAMapLocationManager.removeUpdates(mMapLocationListener);
			mAMapLocationManager.destory();
		}
		// Nulling the manager lets the next activate create a new one and request updates again.
		mAMapLocationManager = null;
	}
	
	/**
	 * Clears every overlay on the map, centers the camera on latLng at zoom 15, then adds the
	 * marker and a 600 m circle. With isDel true the marker is kept in tempMarker, so the first
	 * live fix can remove it; otherwise no reference is kept.
	 */
	private void addMarker(boolean isDel,String title,LatLng latLng,String address){
		MarkerOptions markerOptions = new MarkerOptions();
		markerOptions.position(latLng);
		markerOptions.title(title);
		markerOptions.snippet(address);
		Bitmap bmp = BitmapFactory.decodeResource(getResources(),R.drawable.navi_map_gps_locked);
		markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bmp));
		aMap.clear();
		//设置视角信息
		aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
		if (!isDel) {
			aMap.addMarker(markerOptions);// 往地图上添加marker
			drawCircleOnMap(latLng);
		} else {
			tempMarker = aMap.addMarker(markerOptions);
			drawCircleOnMap(latLng);
		}
	}
	
	/**
	 * 地图初始化时，往地图上添加marker
	 * 
	 * @param latLng
	 */
	private void addMarker(LatLng latLng) {
		// The marker is kept in mMarkers so that clearMarkerAndPoly can remove it.
		MarkerOptions markerOptions = new MarkerOptions();
		markerOptions.position(latLng);
		Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_cmap_red);
		markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bmp));
		Marker marker = aMap.addMarker(markerOptions);
		mMarkers.add(marker);
	}
	/*
	 * 添加轨迹标记点
	 * @param latLng
	 * @param size
	*/
	private void addLineMarker(LatLng latLng,int size) {
		// The label is the count passed in, drawn into a bitmap through the map_maker_icon layout.
		// Only the TextView becomes the icon, and the info window is offset by 50 and 70 dp
		// converted to pixels.
		String txt = size + "";
		MarkerOptions markerOptions = new MarkerOptions();
		markerOptions.position(latLng);
		View view = View.inflate(mContext, R.layout.map_maker_icon, null);
		TextView mapIconText = (TextView) view.findViewById(R.id.map_maker_icon_txt);
		mapIconText.setText(txt);
		markerOptions.setInfoWindowOffset(dp2px(mContext, 50), dp2px(mContext, 70));
		markerOptions.icon(BitmapDescriptorFactory.fromBitmap(getViewBitmap(mapIconText)));
		Marker marker = aMap.addMarker(markerOptions);
		mMarkers.add(marker);
	}
	private void addLine(LatLng start, LatLng end) {
		// Draws a solid red geodesic segment 1.5 dp wide and keeps it in mPolylines for
		// clearMarkerAndPoly.
		Polyline polyline = aMap.addPolyline(new PolylineOptions().add(start,end)
				.width(dp2px(mContext, 1.5f)).setDottedLine(false).geodesic(true)
				.color(Color.argb(255, 241, 43, 16)));

		mPolylines.add(polyline);
	}
	/*
	 * 清除数据(轨迹连线点、轨迹标记点)
	*/
	private void clearMarkerAndPoly() {
		// Emptying the point list restarts numbering at 1; each stored marker and line is then
		// removed from the map.
		mlatLngs.clear();
		for (Marker marker : mMarkers) {
			marker.remove();
		}
		for (Polyline line : mPolylines) {
			line.remove();
		}
	}

	/*
	 * 记录轨迹点并添加带序号的标记点
	 * @param latlng
	*/
	private void getAddressByLatLng(LatLng latlng) {
		// The list size after adding becomes the label, so the first point is numbered 1 and the
		// third 3.
		mlatLngs.add(latlng);
		addLineMarker(latlng,mlatLngs.size());
	}
	
	LayoutInflater layoutInflater;

	AMap.InfoWindowAdapter infoWindowAdapter = new AMap.InfoWindowAdapter() {
		@Override
		public View getInfoWindow(Marker marker) {
			marker.hideInfoWindow();
			return null;
		}

		@Override
		public View getInfoContents(Marker marker) {
			marker.hideInfoWindow();
			return null;
		}

	};
	/**
	 * 把View转换成Bitmap
	 * @param view 要转换的view
	 * @return Bitmap
	 */
	public static Bitmap getViewBitmap(View view)
	{
		// UNSPECIFIED specs let the view measure to its natural size. layout must follow so the
		// view has bounds before its drawing cache is built.
		view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		view.buildDrawingCache();
		Bitmap bitmap = view.getDrawingCache();
		return bitmap;
	}
	
	/**
	 * 在地图上画圆
	 * @param locationLatLng 中心点坐标
	 */
	private void drawCircleOnMap(LatLng locationLatLng) {
		Circle circle = aMap.addCircle(new CircleOptions()
				.center(locationLatLng)
				.radius(600)
				.strokeColor(Color.GREEN)//圆圈的颜色 
				.fillColor(Color.BLUE)//圈里面的图填充颜色 
				.strokeWidth(1));//边框宽度
		// Replaces the opaque blue fill set above with one at alpha 15 of 255, leaving a faint
		// tint through which the map shows.
		circle.setFillColor(Color.argb(15, 0, 0, 180));
	}

	/**
	 * 定位回调接口
	 */
	private class MyAMapLocationListener implements AMapLocationListener {

		/**
		 * These four callbacks come with the listener interface and are left empty; only the
		 * AMapLocation overload below does any work.
		 */
		@Override
		public void onLocationChanged(Location arg0) {

		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {

		}

		@Override
		public void onProviderEnabled(String provider) {

		}

		@Override
		public void onProviderDisabled(String provider) {

		}

		@Override
		public void onLocationChanged(AMapLocation location) {
			if (mListener != null && location != null) {
				//停止定位
				stopLocation();
				// Updates were stopped just above, so one fix is handled per activation; the
				// manager field itself is not cleared here.
				mAMapLocation = location;
				mListener.onLocationChanged(location);
				// The live position replaces the saved-position marker drawn by initMap, so that
				// marker is removed once.
				if (tempMarker != null) {
					tempMarker.hideInfoWindow();
					tempMarker.remove();
					tempMarker = null;
				}
				//将当前定位信息保存到Preferences
				SharedPreferences.Editor editor = mPreferences.edit();
				// Each put is committed at once, under the keys that initMap and the Baidu branch
				// of startNavi read.
				editor.putString("latitude", "" + location.getLatitude()).commit();
				editor.putString("longitude", "" +location.getLongitude()).commit();
				editor.putString("address", location.getAddress()).commit();//精确到门牌号地址
				Double geoLat = location.getLatitude();
				Double geoLng = location.getLongitude();
				String cityCode = "";
				String desc = "";
				// Extras can be absent; cityCode and desc then stay empty strings.
				Bundle bundle = location.getExtras();
				if (bundle != null) {
					cityCode = bundle.getString("citycode");
					desc = bundle.getString("desc");
				}

				String str = ("定位成功:(" + geoLng + "," + geoLat + ")\n"
						+ "精    度    :" + location.getAccuracy() + "米\n"
						+ "定位方式:" + location.getProvider() + "\n" 
						+ "定位时间:" + cityCode + "\n" 
						+ "位置描述:" + desc + "\n"
						+ "省:" + location.getProvince() + "\n"
						+ "市:" + location.getCity() + "\n" 
						+ "区(县):" + location.getDistrict() + "\n"
						+ "区域编码:" + location.getAdCode());

				System.out.println("--"+str);
			}
		}
	}
	
	 /**
	  * The cast truncates: 1.5 dp at density 2.0 gives 3 px, and at density 1.5 it gives 2.25, so
	  * 2.
	  */
	 public static int dp2px(Context context, float dpVal) {
	        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
	                dpVal, context.getResources().getDisplayMetrics());
	    }
	 /**
		 * 方法必须重写
		 */
		@Override
		protected void onResume() {
			super.onResume();
			mMapView.onResume();
		}

		/**
		 * 方法必须重写
		 */
		@Override
		protected void onPause() {
			super.onPause();
			mMapView.onPause();
			// Stops location and clears the manager, so updates do not keep running while the
			// activity is paused.
			deactivate();
		}

		/**
		 * 方法必须重写
		 */
		@Override
		protected void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			mMapView.onSaveInstanceState(outState);
		}

		/**
		 * 方法必须重写
		 */
		@Override
		protected void onDestroy() {
			super.onDestroy();
			mMapView.onDestroy();
			aMap = null;
		}
		
		/**
		 * 停止定位
		 */
		private void stopLocation(){
			// Unlike deactivate, this keeps mListener and the manager field, so activate will not
			// request again until deactivate runs.
			if (mAMapLocationManager != null) {
				mAMapLocationManager.removeUpdates(mMapLocationListener);
				mAMapLocationManager.destory();
			}
		}

		/**
		 * Each dialog row scans installed packages for its app's package name, ignoring case, and
		 * stops at the first match. It then launches that app toward the target, or shows an
		 * install toast if none matches; the dialog is dismissed in both cases.
		 */
		public void startNavi(final String name,final String lat,final String lon) {
			final AlertDialog dlg = new AlertDialog.Builder(mContext).create();
	        final View v = layoutInflater.inflate(R.layout.dlg_choose_map, null);
	        v.findViewById(R.id.ll_baidu).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View paramView) {
					final PackageManager packageManager= mContext.getPackageManager();
					List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
					boolean has=false;
					for (int i = 0; i < pinfo.size(); i++) {
						String pn = pinfo.get(i).packageName;
						if (pn.equalsIgnoreCase("com.baidu.BaiduMap")) {
							has=true;
							ImageView iv = (ImageView) v.findViewById(R.id.iv_baidu);
							iv.setImageDrawable(pinfo.get(i).applicationInfo.loadIcon(packageManager));
							String currentLat = mPreferences.getString("latitude", "");
							String currentLng = mPreferences.getString("longitude", "");
							// Baidu expects its own coordinate system, so both the saved fix and
							// the target are converted. Without a saved fix parseDouble throws
							// NumberFormatException, which is caught below, and the map is not
							// opened.
							try {
								LatLng cur = bd_encrypt(Double.parseDouble(currentLat), Double.parseDouble(currentLng) );
								LatLng des = bd_encrypt(Double.parseDouble(lat), Double.parseDouble(lon));
								// Intent.getIntent parses the intent: URI form, which sets the
								// bdapp scheme and the Baidu package; the target name is encoded
								// with Uri.encode.
								Intent intent = Intent.getIntent("intent://map/direction?"
										+ "origin=latlng:"+cur.latitude+","+cur.longitude+"|name:我的位置"  // 起点
										+ "&destination=latlng:"+des.latitude+","+des.longitude+"|"+Uri.encode(name)  // 终点
										+ "&mode=driving&src=|#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end");    // 启动百度地图
								mContext.startActivity(intent);
							} catch (URISyntaxException e) {
								e.printStackTrace();
							} catch (NumberFormatException e) {
								e.printStackTrace();
							}
							dlg.dismiss();
							break;
						}
					}
					if(!has){
						Toast.makeText(mContext, mContext.getResources().getString(R.string.install_baidu_map), Toast.LENGTH_SHORT).show();
						dlg.dismiss();
					}
				}

			});
	        v.findViewById(R.id.ll_amap).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View paramView) {
					PackageManager packageManager = mContext.getPackageManager();
					List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
					boolean has=false;
					for (int i = 0; i < pinfo.size(); i++) {
						String pn = pinfo.get(i).packageName;
						if (pn.equalsIgnoreCase("com.autonavi.minimap")) {
							has=true;
							ImageView iv = (ImageView) v.findViewById(R.id.iv_amap);
							iv.setImageDrawable(pinfo.get(i).applicationInfo.loadIcon(packageManager));
							String appname = mContext.getString(R.string.app_name);
							// Unlike the Baidu branch, the coordinates go in unconverted and the
							// app name is sent as the source; setPackage limits the view intent to
							// the AMap app.
							Intent intent = new Intent(Intent.ACTION_VIEW,
									Uri.parse("androidamap://viewMap?sourceApplication="+appname+"&poiname="+Uri.encode(name)+"&lat="+lat +"&lon="+lon+"&dev=0"));
							intent.setPackage("com.autonavi.minimap");
							mContext.startActivity(intent);
							dlg.dismiss();
							break;
						}
					}
					if(!has){
						Toast.makeText(mContext, mContext.getResources().getString(R.string.install_gaode_map), Toast.LENGTH_SHORT).show();
						dlg.dismiss();
					}
				}
			});
			// show runs first because an AlertDialog installs its own layout when it is shown,
			// which would replace a content view set earlier.
			dlg.show();
	        dlg.setContentView(v);
		}

		/**
		 * 高德坐标转换为百度坐标
		 * @param gg_lat 高德纬度
		 * @param gg_lon 高德经度
		 * @return 转换后LatLng
		 */
		LatLng bd_encrypt(double gg_lat, double gg_lon){

	    // Turns the point into polar form, nudges radius and angle by small sine and cosine terms,
	    // then adds fixed offsets. For (0, 0): z is 0 and theta is 0.000003, so the result is
	    // latitude 0.006, longitude 0.0065.
	    double x = gg_lon;
	    double y = gg_lat;
	    double z =Math.sqrt(x * x + y * y) + 0.00002 *Math.sin(Math.PI * 3000.0 / 180.0 * y);
	    double theta =Math.atan2(y, x) + 0.000003 *Math.cos(Math.PI * 3000.0 / 180.0 * x);
	    double bd_lon = z *Math.cos(theta) + 0.0065;
	    double bd_lat = z *Math.sin(theta) + 0.006;

	    return new LatLng(bd_lat, bd_lon);
	}
}
