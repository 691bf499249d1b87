/*
 * Shows a map centred on the device's location, loads the customers of the located city from the
 * server and places one numbered marker for each coordinate that has customers. Startup runs
 * initView, then MapView.onCreate, then initMap; setUpMap registers the activity as the map's
 * LocationSource, so the map calls activate, which starts location updates. The first fix in
 * MyAMapLocationListener stops updates, redraws the location marker, saves the position to
 * preferences and calls Customers_search. Each customer marker carries its customer list as the
 * marker object, and tapping it copies that list into mMakerList for the bottom panel. The two
 * search screens return through onActivityResult, which moves the camera and adds search markers.
 */
package com.selvono.app.other;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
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
import com.amap.api.services.core.PoiItem;
import com.selvono.adapter.DaohangAdapter;
import com.selvono.net.FilePathUtils;
import com.selvono.net.NetCallbckListenner;
import com.selvono.net.OkHttpManager;
import com.selvono.utils.ToastUtil;
import com.selvono.view.MyPullUpListView;
import com.panda.safe.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 高德地图,包括定位和地图导航
 */
public class GaodeMapActivity extends BaseActivity implements View.OnClickListener, LocationSource {
	/*-----------定位和导航的全局类型值-------------*/
	private static final String ADDRESS = "address", LONGITUDE = "longitude", LATITUDE = "latitude";
	/*-------------控件变量---------------*/
	private MapView mMapView;
	private View mContents;
	private TextView mDaohang;
	private LinearLayout mIv_back;
	/*-------------地图变量--------------------*/
	private AMap aMap;
	/**
	 * Created in activate and set to null again in deactivate; activate requests updates only
	 * while this is null.
	 */
	private LocationManagerProxy mAMapLocationManager;
	/**
	 * Set by activate and cleared by deactivate; the location callback ignores fixes while it is
	 * null.
	 */
	private LocationSource.OnLocationChangedListener mListener;
	/**
	 * Last fix received; the recentre button does nothing until this is set.
	 */
	private AMapLocation mAMapLocation;
	private List<Polyline> mPolylines = new ArrayList<Polyline>();
	private List<LatLng> mlatLngs = new ArrayList<LatLng>();
	/**
	 * Customer group markers and numbered route markers; clearMarkerAndPoly removes these from the
	 * map.
	 */
	private List<Marker> mMarkers = new ArrayList<Marker>();
	/**
	 * Marker of the customer picked in the customer search; onActivityResult removes these before
	 * adding a new one, so only the latest is shown.
	 */
	private List<Marker> mMarkers_b = new ArrayList<Marker>();
	private Context mContext;
	private SharedPreferences mPreferences;
	/**
	 * Location or POI marker; addMarker(LatLng) removes it before placing the next one.
	 */
	private Marker mLastMarker;
	private Marker tempMarker;// 选中的marker 标记
	private MyAMapLocationListener mMapLocationListener;
	private TextView mSearch_address, mSearch_customer;
	private RelativeLayout account_msg;
	/**
	 * The two request codes let onActivityResult tell a POI search result from a customer search
	 * result.
	 */
	private int REQUEST_CODE_SEARCH = 0x1;
	private int REQUEST_CODE_SEARCH_kehu = 0x2;
	/**
	 * Keyed by LatLng.toString(), so customers at the same parsed coordinates share one list and
	 * therefore one marker; cleared at the start of each server response.
	 */
	private Map<String, ArrayList<JSONObject>> mapCustomer = new HashMap<String, ArrayList<JSONObject>>();//客户
	/**
	 * cityCode comes from the extras of the last fix and is compared with a searched POI's city
	 * code to decide whether to reload customers.
	 */
	private String cityCode,adcode;
	private String location_cityCode;
	private String cityad;
	private ArrayList<JSONObject> list_customers;
	public ArrayList<JSONObject> list1;
	public ArrayList<JSONObject> list2;
	public ArrayList<JSONObject> list3;
	private ArrayList<JSONObject> list_gugong;
	private View view;
	/**
	 * Backing list of mDaohangAdapter; it is cleared and refilled in place so the adapter sees new
	 * data after notifyDataSetChanged.
	 */
	private List<JSONObject> mMakerList = new ArrayList<JSONObject>();
	private DaohangAdapter mDaohangAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The title feature has to be requested before setContentView, which the platform requires
		// before content is added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.activity_map_gaode_crm);

		// initView must run first because it finds mMapView and loads mPreferences, which initMap
		// uses; MapView.onCreate must run before getMap is called.
		initView();
		mMapView.onCreate(savedInstanceState);// 此方法必须重写
		initMap();
	}

	/**
	 * 初始化AMap对象
	 */
	private void initMap() {
		// The null check keeps the map, listener and click handlers from being set up twice;
		// onDestroy resets aMap to null.
		if (aMap == null) {
			aMap = mMapView.getMap();
			mMapLocationListener = new MyAMapLocationListener();
			setUpMap();
			// The cached position is stored as decimal strings by the location listener; it is
			// drawn only when both latitude and longitude are present.
			String latitude = mPreferences.getString(LATITUDE, "");
			String longitude = mPreferences.getString(LONGITUDE, "");
			String address = mPreferences.getString(ADDRESS, "");
			if (!TextUtils.isEmpty(latitude) && !TextUtils.isEmpty(longitude)) {
				LatLng latLng = new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));
				addMarker(true, getResources().getString(R.string.current_location), latLng, address);
			}
		}
	}

	/**
	 * 设置一些amap的属性
	 */
	private void setUpMap() {
		// Registering this activity as the location source and then enabling my-location makes the
		// map call activate, which starts location updates.
		aMap.setLocationSource(this);
		aMap.getUiSettings().setMyLocationButtonEnabled(false);// 设置默认定位按钮是否显示
		aMap.setMyLocationEnabled(true);
		aMap.setMyLocationType(AMap.LOCATION_TYPE_LOCATE);

		UiSettings uiSettings = aMap.getUiSettings();
		uiSettings.setTiltGesturesEnabled(false);//禁止倾斜
		uiSettings.setScaleControlsEnabled(true);
		uiSettings.setZoomControlsEnabled(false);
		uiSettings.setRotateGesturesEnabled(false);
		// The adapter, list view and count label live in the bottom panel view; the marker click
		// handler refills the adapter and resizes the list.
		mDaohangAdapter = new DaohangAdapter(mMakerList, mContext, true);
		final MyPullUpListView listView = (MyPullUpListView) view.findViewById(R.id.listview);
		final TextView tv_count = (TextView) view.findViewById(R.id.tv_count);
		listView.setAdapter(mDaohangAdapter);

		aMap.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {
			// marker 对象被点击时回调的接口
			// 返回 true 则表示接口已响应事件，否则返回false
			@Override
			public boolean onMarkerClick(Marker marker) {
				// The panel is shown first and hidden again for markers that carry no customer
				// list, such as the location and POI markers.
				view.setVisibility(View.VISIBLE);
				List<JSONObject> list = (ArrayList<JSONObject>) marker.getObject();
				// 定位标记没有客户数据
				if (list == null) {
					view.setVisibility(View.GONE);
					return false;
				}
				// Copies the tapped marker's customers into the adapter's list. For a marker
				// holding 4 customers, the label shows "4" and the list is sized to its first
				// three rows.
				mMakerList.clear();
				mMakerList.addAll(list);
				mDaohangAdapter.notifyDataSetChanged();
				setListViewHeightBasedOnChildren(listView, 3);
				String number=null;
				JSONObject object=list.get(0);
				try {
					number=list.size()+"";
				} catch (Exception e) {
					e.printStackTrace();
				}
				tv_count.setText(number);
				marker.hideInfoWindow();
				// Returning false leaves the map's default marker handling in place, while the
				// info window is hidden above.
				return false;
			}
		});
		aMap.setOnMapClickListener(new AMap.OnMapClickListener() {
			@Override
			public void onMapClick(LatLng latLng) {
				// Tapping empty map space closes the customer panel.
				view.setVisibility(View.GONE);
			}
		});
		aMap.setOnInfoWindowClickListener(new AMap.OnInfoWindowClickListener() {
			@Override
			public void onInfoWindowClick(Marker marker) {
				if (marker != null) {
					if (account_msg != null) {
						account_msg.setVisibility(View.GONE);
					}
					marker.hideInfoWindow();
				}
			}
		});

	}
	/**
	 * Sets the list height to fit at most count rows. It adds the measured height of each row from
	 * index 0 up to min(count, item count) minus 1, plus one divider between each pair of rows.
	 * Example: 5 items, count 3, rows of 60 px and a 1 px divider give 60*3 + 2 = 182 px. With no
	 * adapter, the height is left unchanged.
	 */
	public void setListViewHeightBasedOnChildren(ListView listView,int count) {
		// 获取ListView对应的Adapter
		DaohangAdapter listAdapter = (DaohangAdapter) listView.getAdapter();
		if (listAdapter == null) {
			return;
		}

		int totalHeight = 0;
		int len =listAdapter.getCount();
		for (int i = 0; i <len&&i<count; i++) {
			// listAdapter.getCount()返回数据项的数目
			if (i!=0) {
				totalHeight += listView.getDividerHeight();
			}
			View listItem = listAdapter.getView(i, null, listView);
			// measure(0, 0) passes UNSPECIFIED in both dimensions, so each row reports its natural
			// height.
			listItem.measure(0, 0);
			// 计算子项View 的宽高
			totalHeight += listItem.getMeasuredHeight();
			// 统计所有子项的总高度

		}

		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = totalHeight;
		// listView.getDividerHeight()获取子项间分隔符占用的高度
		// params.height最后得到整个ListView完整显示需要的高度
		listView.setLayoutParams(params);
	}
	// 初始化资源
	private void initView() {
		mSearch_address = (TextView) findViewById(R.id.tv_search_address);
		mSearch_customer = (TextView) findViewById(R.id.tv_search_customer);
		mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		findViewById(R.id.map_custom_loc).setOnClickListener(this);
		getIntent().getStringExtra("titleTxt");
		// Bottom panel with the customer list; the marker click, map click and onActivityResult
		// handlers toggle its visibility.
		view = findViewById(R.id.layout_bottom_map_crm);
		mMapView = (MapView) findViewById(R.id.knd_map_gaode);
		mIv_back = (LinearLayout) findViewById(R.id.iv_back);
		mSearch_address.setOnClickListener(this);
		mSearch_customer.setOnClickListener(this);
		mIv_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void onClick(View v) {
		int vId = v.getId();
		// changeLatLng moves only the centre and keeps the current zoom.
		if (vId == R.id.map_custom_loc) {// 回到当前定位
			if (aMap != null && mAMapLocation != null) {
				aMap.animateCamera(CameraUpdateFactory.changeLatLng(
						new LatLng(mAMapLocation.getLatitude(), mAMapLocation.getLongitude())));
			}
		} else if (vId == R.id.tv_search_address) {// 跳转到poi搜索界面
			Intent rili = new Intent(mContext, SearchGaoDeMapActivity.class);
			startActivityForResult(rili, REQUEST_CODE_SEARCH);
		} else if (vId == R.id.tv_search_customer) {// 跳转到客户搜索界面
			// The customer search is a local HTML page inside the unzipped file folder; if
			// index.html is missing, a toast is shown and nothing is opened.
			String zipFileName="customerMap";
			String path = FilePathUtils.getInstance().getDefaultUnzipFile()
					+ "/" + zipFileName + "/index.html";
			File file = new File(path);
			if (!file.exists()) {
				ToastUtil.showToast(mContext,mContext.getResources().getString(R.string.html_address_is_null2));
			}else {
				Intent intent_rili = new Intent(mContext,
						WebViewActivity.class);
				path="file://"+path;
				intent_rili.putExtra("htmlPath", path);
				// The callback name is passed to the web page, and its result comes back under
				// REQUEST_CODE_SEARCH_kehu.
				intent_rili.putExtra("sCallback", "toSearch");
				startActivityForResult(intent_rili,REQUEST_CODE_SEARCH_kehu);

			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The panel is hidden on every return, including a cancelled search.
		view.setVisibility(View.GONE);
		if (requestCode == REQUEST_CODE_SEARCH) {// 搜索结果回来
			// For a picked POI, the camera zooms to 16 on it and the single POI marker is
			// replaced. If the POI's city code differs from the located city, customers are loaded
			// for the POI's city.
			if (resultCode == SearchGaoDeMapActivity.RESULT_CODE_SEARCH) {
				Bundle bundle = data.getExtras();

				PoiItem data_poiItem = (PoiItem) bundle.get("data");
				Log.i("kehu", data_poiItem.getLatLonPoint().toString());
				LatLng latLng1 = new LatLng(data_poiItem.getLatLonPoint().getLatitude(), data_poiItem.getLatLonPoint().getLongitude());
				aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng1, 16));
				addMarker(latLng1);


				Log.i("kehu", data_poiItem.getCityCode().toString());
				if (!data_poiItem.getCityCode().toString().equals(cityCode)) {
					String code=data_poiItem.getCityCode();
					Customers_search(code);
				}
			}
		} else if (requestCode == REQUEST_CODE_SEARCH_kehu) {// 客户搜索回来
			// The picked customer is rebuilt with the same keys the server loader writes, so the
			// panel adapter can show it. Its number "1" makes the "c" overload draw the blue
			// single-customer icon.
			if (resultCode == com.selvono.access.js.KndFunc.RESULT_CODE_SEARCH && data != null) {
				Bundle bundle = data.getExtras();
				String id = (String) bundle.get("id");
				String name = (String) bundle.get("name");
				String address = (String) bundle.get("address");
				String longitude = (String) bundle.get("longitude");
				String latitude = (String) bundle.get("latitude");
				String ownerStaffMobile = (String) bundle.get("ownerStaffMobile");
				String ownerStaffName = (String) bundle.get("ownerStaffName");
				String canView = (String) bundle.get("canView");
				boolean isture=false;
				// canView arrives as a string here; only "1" marks the customer as viewable.
				if (canView.equals("1")) {
					isture=true;
				}
				LatLng latLng1 = new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));
				aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng1, 22));
				JSONObject json_gugong = new JSONObject();
				try {
					json_gugong.put("id", id);
					json_gugong.put("title", name);
					json_gugong.put("address", address);
					json_gugong.put("lon", longitude);
					json_gugong.put("lat", latitude);
					json_gugong.put("number", "1");
					json_gugong.put("isture", isture);
					json_gugong.put("ownerStaffName", ownerStaffName);
					json_gugong.put("ownerStaffMobile", ownerStaffMobile);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				list_gugong = new ArrayList<JSONObject>();
				list_gugong.add(json_gugong);
				for (Marker marker:mMarkers_b) {
					marker.remove();
				}
				addMarker(latLng1, list_gugong,"c");
			}
		}
	}

	/**
	 * 激活定位
	 */
	@Override
	public void activate(LocationSource.OnLocationChangedListener listener) {
		// Updates are requested every 2000 ms or every 10 m of movement; the first fix received
		// then stops them.
		mListener = listener;
		if (mAMapLocationManager == null) {
			mAMapLocationManager = LocationManagerProxy.getInstance(this);
			// 每2秒或移动10米回调一次定位监听器
			mAMapLocationManager.requestLocationUpdates(
					"lbs", 2000, 10, mMapLocationListener);
		}
	}

	/**
	 * 停止定位
	 */
	@Override
	public void deactivate() {
		// Called from onPause as well as by the map; it stops updates, destroys the manager and
		// drops the listener so later fixes are ignored.
		mListener = null;
		if (mAMapLocationManager != null) {
			mAMapLocationManager.removeUpdates(mMapLocationListener);
			mAMapLocationManager.destory();
		}
		mAMapLocationManager = null;
	}

	/**
	 * 标记地图maker--位置信息
	 */
	private void addMarker(boolean isDel, String title, LatLng latLng, String address) {
		// Builds the location marker with a title and address. aMap.clear then removes every
		// overlay, including customer markers, before the camera zooms to 15 and the marker is
		// added.
		MarkerOptions markerOptions = new MarkerOptions();
		markerOptions.position(latLng);
		markerOptions.title(title);
		markerOptions.snippet(address);
		Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_dt_map_location);
		markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bmp));
		aMap.clear();
		aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
		mLastMarker = aMap.addMarker(markerOptions);
	}

	/**
	 * 标记地图maker--位置信息
	 */
	private void addMarker(LatLng latLng) {
		// Only one such marker exists at a time because the previous one is removed first.
		if (mLastMarker != null) {
			mLastMarker.remove();
		}
		MarkerOptions markerOptions = new MarkerOptions();
		markerOptions.position(latLng);
		Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_dt_map_location);
		markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bmp));
		mLastMarker = aMap.addMarker(markerOptions);
	}

	/**
	 * 标记地图maker--客户数据
	 */
	private void addMarker(LatLng latLng, ArrayList<JSONObject> list) {
		// The icon label is the group size, so three customers at one coordinate produce a marker
		// reading "3". The list is attached to the marker so onMarkerClick can read it back.
		String number=list.size()+"";
		JSONObject object=list.get(0);
		MarkerOptions markerOptions = new MarkerOptions();
		markerOptions.position(latLng);
		
		if (Integer.parseInt(number)==1) {
			View view = View.inflate(mContext, R.layout.map_maker_icon, null);
			TextView textView = (TextView) view.findViewById(R.id.map_maker_icon_txt);
			textView.setText(number);
			markerOptions.icon(BitmapDescriptorFactory.fromBitmap(getViewBitmap(textView)));
		}else {
			View view = View.inflate(mContext, R.layout.map_maker_icon, null);
			TextView textView = (TextView) view.findViewById(R.id.map_maker_icon_txt);
			textView.setText(number);
			markerOptions.icon(BitmapDescriptorFactory.fromBitmap(getViewBitmap(textView)));
		}

		Marker marker = aMap.addMarker(markerOptions);
		marker.setObject(list);
		marker.hideInfoWindow();
		mMarkers.add(marker);
	}

	/**
	 * 标记地图maker--搜索到的客户
	 */
	private void addMarker(LatLng latLng, ArrayList<JSONObject> list,String bule) {
		// The label comes from the first entry's "number" field. A value of "1" uses the blue icon
		// bitmap, and any other number uses the numbered icon view.
		String number=null;
		JSONObject object=list.get(0);
		try {
			number=object.optString("number");
		} catch (Exception e) {
			e.printStackTrace();
		}
		MarkerOptions markerOptions = new MarkerOptions();
		markerOptions.position(latLng);
		if (Integer.parseInt(number)==1) {
			Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_cmap_blue);
			markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bmp));
		}else {
			View view = View.inflate(mContext, R.layout.map_maker_icon, null);
			TextView textView = (TextView) view.findViewById(R.id.map_maker_icon_txt);
			textView.setText(number);
			markerOptions.icon(BitmapDescriptorFactory.fromBitmap(getViewBitmap(textView)));
		}


		Marker marker = aMap.addMarker(markerOptions);
		marker.setObject(list);
		marker.hideInfoWindow();
		mMarkers_b.add(marker);
	}

	/**
	 * 标记地图marker折线
	 */
	private void addLineMarker(LatLng latLng, int size) {
		// The label is the point's position in the sequence passed by getAddressByLatLng; the info
		// window is offset by 50 dp and 70 dp.
		String txt = "" + size;
		MarkerOptions markerOptions = new MarkerOptions();
		markerOptions.position(latLng);
		View view = View.inflate(mContext, R.layout.map_maker_icon, null);
		TextView textView = (TextView) view.findViewById(R.id.map_maker_icon_txt);
		textView.setText(txt);
		markerOptions.setInfoWindowOffset(dp2px(mContext, 50), dp2px(mContext, 70));//设置覆盖物弹框锚点
		markerOptions.icon(BitmapDescriptorFactory.fromBitmap(getViewBitmap(textView)));
		Marker marker = aMap.addMarker(markerOptions);
		mMarkers.add(marker);
	}

	/**
	 * 折线
	 *
	 * @param start 起点
	 * @param end   终点
	 */

	private void addLine(LatLng start, LatLng end) {
		// Draws a 1.5 dp geodesic solid segment between the two points and keeps it so
		// clearMarkerAndPoly can remove it.
		Polyline polyline = aMap.addPolyline(new PolylineOptions()
				.add(start, end)
				.width(dp2px(mContext, 1.5f))
				.setDottedLine(false)//是否是虚线
				.geodesic(true)//绘制大地线
				.color(Color.argb(255, 241, 43, 16)));
		mPolylines.add(polyline);
	}

	/**
	 * 清楚坐标数据和标记数据
	 */
	private void clearMarkerAndPoly() {
		// Empties the recorded points and removes the listed markers and polylines from the map.
		mlatLngs.clear();
		for (Marker marker : mMarkers) {
			marker.remove();
		}
		for (Polyline polyline : mPolylines) {
			polyline.remove();
		}
	}

	/**
	 * 记录坐标并添加折线标记
	 *
	 * @param latLng 经纬度
	 */
	private void getAddressByLatLng(LatLng latLng) {
		// Appends the point and numbers its marker by the new count, so the third recorded point
		// is labelled "3".
		mlatLngs.add(latLng);
		addLineMarker(latLng, mlatLngs.size());
	}
  
	/*-------------------高德地图定位监听----------------*/

	private class MyAMapLocationListener implements com.amap.api.location.AMapLocationListener {
		/**
		 * Only the AMapLocation overload of onLocationChanged does any work; the platform Location
		 * callbacks are empty.
		 */
		private ArrayList<JSONObject> list0;
		private ArrayList<JSONObject> list4;
		private ArrayList<JSONObject> list5;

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
		public void onLocationChanged(AMapLocation aLocation) {
			// A fix is handled only while the map has an active listener, and stopLocation right
			// away makes this a one-shot fix.
			if (mListener != null && aLocation != null) {
				stopLocation();
				mAMapLocation = aLocation;
				LatLng latLng = new LatLng(aLocation.getLatitude(), aLocation.getLongitude());
				// This call clears the whole map, so markers from an earlier customer load are
				// gone before Customers_search adds new ones.
				addMarker(false, getResources().getString(R.string.current_location), latLng, aLocation.getAddress());
				adcode = aLocation.getAdCode();
				if(tempMarker!=null){
					tempMarker.hideInfoWindow();
					tempMarker.remove();
					tempMarker = null;
				}
				// The position is saved as strings under the keys that initMap reads on the next
				// start.
				SharedPreferences.Editor editor = mPreferences.edit();
				editor.
						putString(LATITUDE, aLocation.getLatitude() + "").
						commit();
				editor.
						putString(LONGITUDE, aLocation.getLongitude() + "").
						commit();
				editor.
						putString(ADDRESS, aLocation.getAddress()).
						commit();
				Double geoLat = aLocation.getLatitude();
				Double geoLng = aLocation.getLongitude();
				// If the fix has no extras, cityCode stays empty and Customers_search sends an
				// empty city code.
				cityCode = "";
				String desc = "";
				Bundle locBundle = aLocation.getExtras();
				if (locBundle != null) {
					cityCode = locBundle.getString("citycode");
					location_cityCode= locBundle.getString("citycode");
					desc = locBundle.getString("desc");
					cityad=aLocation.getAdCode();
				}
				// Diagnostic summary of the fix, written only to standard output.
				String str = ("定位成功:(" + geoLng + "," + geoLat + ")"
						+ "\n精    度    :" + aLocation.getAccuracy() + "米"
						+ "\n定位方式:" + aLocation.getProvider() + "\n定位时间:" + cityCode
						+ "\n位置描述:" + desc + "\n省:" + aLocation.getProvince()
						+ "\n市:" + aLocation.getCity() + "\n区(县):"
						+ aLocation.getDistrict() + "\n区域编码:" + aLocation.getAdCode());
				System.out.println("--"+str);
				Customers_search();
			}

		}

	}

	/**
	 * Renders a view off-screen: it is measured with UNSPECIFIED specs, laid out at that natural
	 * size, and its drawing cache is returned as the bitmap used for marker icons.
	 */
	public static Bitmap getViewBitmap(View view) {
		view.measure(View.MeasureSpec.makeMeasureSpec(0,
						View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0,
						View.MeasureSpec.UNSPECIFIED));//利用layout()方法布局大小
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		// 构建绘图缓存
		view.buildDrawingCache();
		Bitmap bitmap = view.getDrawingCache();
		return bitmap;
	}

	/**
	 * 根据定位信息在地图上画圆
	 */
	private void drawCircleOnMap(LatLng locationLatLng) {
		// Circle with a 600 m radius; its fill is then replaced by a blue with alpha 15 out of
		// 255, so the map stays visible underneath.
		Circle circle = aMap.addCircle(new CircleOptions()
				.center(locationLatLng)
				.radius(600)
				.strokeColor(Color.GREEN)
				.fillColor(Color.BLUE)
				.strokeWidth(1));
		circle.setFillColor(Color.argb(15, 0, 0, 180));
	}

	/**
	 * 停止定位
	 */
	private void stopLocation() {
		if (mAMapLocationManager != null) {
			mAMapLocationManager.removeUpdates(mMapLocationListener);
			mAMapLocationManager.destory();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The MapView lifecycle calls here and in the methods below forward the activity's state,
		// as the map SDK requires.
		mMapView.onResume();

	}

	@Override
	protected void onPause() {
		super.onPause();
		mMapView.onPause();
		// Location updates are stopped whenever the activity leaves the foreground.
		deactivate();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mMapView.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mMapView.onDestroy();
		// Clearing aMap lets initMap fetch a fresh map if it runs again.
		aMap = null;
	}

	/**
	 * Converts dp to pixels with the display density and truncates. Example: 1.5 dp at density 2.0
	 * gives 3 px, and 50 dp at density 1.5 gives 75 px.
	 */
	public static int dp2px(Context context, float dpVal) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				dpVal, context.getResources().getDisplayMetrics());
	}

	/**
	 * Both callbacks hide the marker's info window and return null.
	 */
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
	 * Requests page 1 with a page size of 10000 for the current cityCode, so one call covers up to
	 * 10000 customers.
	 */
	private void Customers_search() {
		String url = "https://www.app-server.example/xweb/v1/customers/map?cityCode=" + cityCode + "&q=&pageSize=" + 10000 + "&pageNo=" + 1;
		Log.e("lx","--------Customers_search-----------url:"+url);
		OkHttpManager.request(ct, OkHttpManager.REQUEST_TYPE.get)
				.setShowLoading(true)
				.setUrl(url)
				.execute(new NetCallbckListenner() {

					@Override
					public void onResponse(JSONObject jsonObject) {
						Log.e("kehu", jsonObject.toString());
						JSONArray data_array = jsonObject.optJSONArray("data");
						mapCustomer.clear();
						if (data_array != null) {
							for (int i = 0; i < data_array.length(); i++) {
								// Each server entry is rewritten into the keys the panel adapter
								// reads; canView 1 becomes isture true, and every entry counts as
								// number "1".
								JSONObject customers_Data = new JSONObject();
								try {
									JSONObject data_object = (JSONObject) data_array.get(i);

									Log.e("kehu", i + "------for-----" + data_object.toString());
									customers_Data.put("id", data_object.optString("id"));
									customers_Data.put("title", data_object.optString("name"));
									customers_Data.put("address", data_object.optString("address"));
									customers_Data.put("number", "1");
									customers_Data.put("lat", data_object.optString("latitude"));
									customers_Data.put("lon", data_object.optString("longitude"));
									customers_Data.put("ownerStaffMobile", data_object.optString("ownerStaffMobile"));
									customers_Data.put("ownerStaffName", data_object.optString("ownerStaffName"));
									boolean isture=false;
									if (data_object.optInt("canView")==1) {
										isture=true;
									}
									customers_Data.put("isture",isture);
									// Entries with a blank latitude or longitude are grouped under
									// the (0,0) key. A non-numeric value makes parseFloat throw,
									// and the catch below then drops that entry.
									LatLng latLng = new LatLng(0, 0);
									if (!data_object.optString("latitude").equals("") && !data_object.optString("longitude").equals("")){
										latLng = new LatLng(Float.parseFloat(data_object.optString("latitude")), Float.parseFloat(data_object.optString("longitude")));
									}

									// Grouping example: two customers both at "30.5","114.3" share
									// one key, so their list holds 2 entries and the marker label
									// reads "2".
									ArrayList<JSONObject> listCustomer = mapCustomer.get(latLng.toString());
									if (listCustomer == null) {
										listCustomer = new ArrayList<>();
										mapCustomer.put(latLng.toString(), listCustomer);
										listCustomer.add(customers_Data);

									} else {
										listCustomer.add(customers_Data);
									}

								} catch (Exception e1) {
									e1.printStackTrace();
								}
							}
							// Adds one marker per group, using the first entry's coordinates;
							// groups whose first entry has blank coordinates get no marker.
							for (String key : mapCustomer.keySet()) {
								ArrayList<JSONObject> list = mapCustomer.get(key);
								JSONObject json = list.get(0);
								if (!json.optString("lat").equals("") && !json.optString("lon").equals("")){
									addMarker(new LatLng(Float.parseFloat(json.optString("lat")),Float.parseFloat(json.optString("lon"))),mapCustomer.get(key));
								}
							}

						}

					}

					@Override
					public void onError(String errorMessage) {
						// On failure, the error message is shown in a toast and the map is left
						// unchanged.
						Toast.makeText(mContext, errorMessage, Toast.LENGTH_SHORT).show();
					}
				});
	}

	/**
	 * Same loading and grouping as the no-argument version, but for an explicit city code;
	 * onActivityResult uses it when a searched POI lies in another city.
	 */
	private void Customers_search(String code) {
		String url = "https://www.app-server.example/xweb/v1/customers/map?cityCode=" + code + "&q=&pageSize=" + 10000 + "&pageNo=" + 1;
		Log.e("lx",code+"--------Customers_search-----------url:"+url);
		OkHttpManager.request(ct, OkHttpManager.REQUEST_TYPE.get)
				.setShowLoading(true)
				.setUrl(url)
				.execute(new NetCallbckListenner() {

					@Override
					public void onResponse(JSONObject jsonObject) {
						Log.e("kehu", jsonObject.toString());
						JSONArray data_array = jsonObject.optJSONArray("data");
						mapCustomer.clear();
						if (data_array != null) {
							for (int i = 0; i < data_array.length(); i++) {
								JSONObject customers_Data = new JSONObject();
								try {
									JSONObject data_object = (JSONObject) data_array.get(i);

									Log.e("kehu", i + "------for-----" + data_object.toString());
									customers_Data.put("id", data_object.optString("id"));
									customers_Data.put("title", data_object.optString("name"));
									customers_Data.put("address", data_object.optString("address"));
									customers_Data.put("number", "1");
									customers_Data.put("lat", data_object.optString("latitude"));
									customers_Data.put("lon", data_object.optString("longitude"));
									customers_Data.put("ownerStaffMobile", data_object.optString("ownerStaffMobile"));
									customers_Data.put("ownerStaffName", data_object.optString("ownerStaffName"));
									boolean isture=false;
									if (data_object.optInt("canView")==1) {
										isture=true;
									}
									customers_Data.put("isture",isture);
									LatLng latLng = new LatLng(0, 0);
									if (!data_object.optString("latitude").equals("") && !data_object.optString("longitude").equals("")){
										latLng = new LatLng(Float.parseFloat(data_object.optString("latitude")), Float.parseFloat(data_object.optString("longitude")));
									}

									ArrayList<JSONObject> listCustomer = mapCustomer.get(latLng.toString());
									if (listCustomer == null) {
										listCustomer = new ArrayList<>();
										mapCustomer.put(latLng.toString(), listCustomer);
										listCustomer.add(customers_Data);

									} else {
										listCustomer.add(customers_Data);
									}

								} catch (Exception e1) {
									e1.printStackTrace();
								}
							}
							for (String key : mapCustomer.keySet()) {
								ArrayList<JSONObject> list = mapCustomer.get(key);
								JSONObject json = list.get(0);
								if (!json.optString("lat").equals("") && !json.optString("lon").equals("")){
									addMarker(new LatLng(Float.parseFloat(json.optString("lat")),Float.parseFloat(json.optString("lon"))),mapCustomer.get(key));
								}
							}

						}

					}

					@Override
					public void onError(String errorMessage) {
						Toast.makeText(mContext, errorMessage, Toast.LENGTH_SHORT).show();
					}
				});
	}

}
