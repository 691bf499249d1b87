/*
 * Lets the user correct a location by panning a map, then returns the chosen place to the calling
 * screen. The start point and a callback name come in as intent extras, and the camera is animated
 * there. Each finished camera move reverse-geocodes the centre, shows the address, then lists
 * points of interest within 10 km. Tapping a list item moves the camera without a new lookup, and
 * the confirm panel returns result code 201 with the chosen JSON. The fields isRefresh, backdata
 * and first_backdata, shared by the callbacks, decide which move triggers a lookup and what is
 * returned.
 */
package com.selvono.app.other;

import android.app.Activity;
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
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps.AMap;
import com.amap.api.maps.AMap.InfoWindowAdapter;
import com.amap.api.maps.AMap.OnCameraChangeListener;
import com.amap.api.maps.AMap.OnInfoWindowClickListener;
import com.amap.api.maps.AMap.OnMapClickListener;
import com.amap.api.maps.AMap.OnMarkerClickListener;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.LocationSource.OnLocationChangedListener;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.GeocodeSearch.OnGeocodeSearchListener;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.amap.api.services.poisearch.PoiSearch.OnPoiSearchListener;
import com.amap.api.services.poisearch.PoiSearch.SearchBound;
import com.selvono.adapter.ChoseAdapter;
import com.selvono.adapter.DaohangAdapter;
import com.selvono.view.MyPullUpListView;
import com.selvono.view.MyPullUpListView.MyPullUpListViewCallBack;
import com.panda.safe.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives camera, geocoding and POI callbacks from the AMap SDK. It also serves as a
 * LocationSource, so a single location fix can be forwarded to the map through activate and
 * deactivate.
 */
public class Map_change_error_next_Activity extends BaseActivity implements
		OnClickListener, LocationSource, OnCameraChangeListener,
		OnGeocodeSearchListener, OnPoiSearchListener {
	private AMap aMap;
	private MapView mMapView;

	private AMapLocation mAMapLocation;
	private Context mContext;

	private LinearLayout mIv_back;
	private TextView mChose;
	private OnLocationChangedListener mListener;
	private LocationManagerProxy mAMapLocationManager;
	private MyAMapLocationListener mMapLocationListener;

	/**
	 * Overlays added by the marker and line helpers are tracked here so that clearMarkerAndPoly
	 * can remove them from the map.
	 */
	private List<Polyline> mPolylines = new ArrayList<Polyline>();
	private List<LatLng> mlatLngs = new ArrayList<LatLng>();
	private List<Marker> mMarkers = new ArrayList<Marker>();

	private TextView search_address, account_name;
	private GeocodeSearch geocoderSearch;

	private ImageView icon_center;

	private Marker tempMarker;

	/**
	 * Last settled camera centre; searchPOIAsyn uses it as the search centre and runs no search
	 * while it is null.
	 */
	private LatLng mTarget;
	private LinearLayout number_layout;

	private Animation centerMarker;

	/**
	 * Preference keys; the location listener writes these values as strings and initMap reads them
	 * back.
	 */
	private static final String LATITUDE = "latitude";
	private static final String LONGITUDE = "longitude";
	private static final String ADDRESS = "address";
	private SharedPreferences mPreferences;

	private int currentPage = 0;
	private PoiResult poiResult; // poi返回的结果
	private List<PoiItem> poiItems;// poi数据
	private PoiSearch.Query query;
	private LatLonPoint poiItems_pl;

	private View view;
	private ListView lvPoiList;

	private ChoseAdapter adapter;
	/**
	 * Request code that pairs the search screen launched from tv_search_address with its result in
	 * onActivityResult.
	 */
	private int REQUEST_CODE_SEARCH = 11;

	private RelativeLayout change_error_map_crm;

	/**
	 * Place returned on confirm. It is an empty object after a geocoded pan and becomes the tapped
	 * list item once one is chosen.
	 */
	private JSONObject backdata;
	private String sCallback;
	/**
	 * Fallback answer, the first POI of the latest search, used when backdata is null or empty.
	 */
	private JSONObject first_backdata;
	private RelativeLayout account_msg;

	@Override
	protected void onCreate(Bundle bundle) {
		// Window features must be requested before setContentView adds any content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		super.onCreate(bundle);
		mContext = this;
		setContentView(R.layout.activity_map_change_error_next_crm);
		// initView must run before the map calls: it assigns mMapView, and it sets mPreferences,
		// which initMap reads.
		initView();

		// MapView needs its lifecycle calls forwarded from the activity; onCreate comes first,
		// before getMap in initMap.
		mMapView.onCreate(bundle);

		initMap();
	}

	@Override
	public void onCameraChange(CameraPosition arg0) {
	}

	@Override
	public void onCameraChangeFinish(CameraPosition arg0) {
		// Stored for searchPOIAsyn, which is reached later through the reverse-geocode callback.
		mTarget = arg0.target;
		// 反地理位置点的位置
		LatLonPoint latLonPoint = new LatLonPoint(mTarget.latitude,
				mTarget.longitude);
		Log.e("kkkk", latLonPoint.toString());

		// True for a user pan, the initial animation or a search result: the centre is geocoded
		// and any earlier choice is dropped. False only when a list tap moved the camera; the
		// tapped item's address is shown instead and the flag is reset. Example: tap item 3,
		// isRefresh becomes false, the camera settles, its address is shown, and the next pan
		// geocodes again.
		if (isRefresh) {
			isRefresh = true;
			getAddress(latLonPoint);
			backdata = new JSONObject();
			first_backdata = null;
		} else {
			isRefresh = true;

			try {
				// backdata here is the tapped item; a missing "address" key throws JSONException,
				// which is caught and only logged.
				account_name.setText(backdata.getString("address"));
			} catch (JSONException e2) {
				e2.printStackTrace();
			}
		}
		// Replays the bounce animation on the centre pin after every settled move.
		icon_center.startAnimation(centerMarker);
		// A tap on the map hid the panel and its confirm button: the new centre brings them back.
		view.setVisibility(View.VISIBLE);
		account_msg.setVisibility(View.VISIBLE);
	}

	/**
	 * 城市搜索
	 * 
	 * @param cityinfo
	 */
	private void searchPOIAsyn(String cityinfo, String adcode) {
		// Each search starts again from page 0, up to 30 items per page.
		currentPage = 0;
		// Empty keyword with a '|'-separated category list, limited to the city passed as adcode
		// (the geocoded city name).
		query = new PoiSearch.Query("",
				"地名地址信息|餐饮服务|购物服务|生活服务|住宿服务|风景名胜|商务住宅|政府机构及社会团体|交通设施服务|金融保险服务|公司企业|道路附属设施|地名地址信息|公共设施",
				adcode);
		query.setPageSize(30);// 设置每页最多返回多少条poiItem
		query.setPageNum(currentPage);// 设置查第一页

		if (mTarget != null) {
			PoiSearch poiSearch = new PoiSearch(this, query);
			poiSearch.setOnPoiSearchListener(this);
			// Restricts results to a circle of 10,000 m around the current camera centre.
			poiSearch.setBound(new SearchBound(new LatLonPoint(
					mTarget.latitude, mTarget.longitude), 10000, true));// 设置搜索区域为以mTarget点为圆心，其周围10000米范围
			poiSearch.searchPOIAsyn();// 异步搜索
		}

	}

	@Override
	public void onPoiSearched(PoiResult result, int rCode) {
		// Only code 1000 is handled; any other code leaves the previous list as it is, with no
		// message.
		if (rCode == 1000) {
			Log.e("ssss", result.getPois().toString());
			if (result != null && result.getQuery() != null) {// 搜索poi的结果
				// Every reverse geocode builds a new query, so a late reply for an earlier centre
				// fails this check and is ignored.
				if (result.getQuery().equals(query)) {// 是否是同一条
					poiResult = result;
					if (poiItems != null) {
						poiItems.clear();
					}
					poiItems = poiResult.getPois();// 取得第一页的poiitem数据，页数从数字0开始
					final ArrayList<JSONObject> list = new ArrayList<JSONObject>();

					for (int i = 0; i < poiItems.size(); i++) {

						JSONObject ads = new JSONObject();
						try {
							ads.put("title", poiItems.get(i).getTitle());
							// Display address built by concatenating province, city, district,
							// business area and snippet, with no separators.
							ads.put("address", poiItems.get(i)
									.getProvinceName()
									+ poiItems.get(i).getCityName()
									+ poiItems.get(i).getAdName()
									+ poiItems.get(i).getBusinessArea()
									+ poiItems.get(i).getSnippet());
							ads.put("poiItems_pl",
									poiItems.get(i).getLatLonPoint());
							ads.put("province", poiItems.get(i)
									.getProvinceName());
							ads.put("city", poiItems.get(i).getCityName());
							ads.put("district", poiItems.get(i).getAdName());
							ads.put("adcode", poiItems.get(i).getAdCode());
							ads.put("cityCode", poiItems.get(i).getCityCode());
							// Relies on the point's string form being "latitude,longitude": index
							// 0 is stored as latitude and index 1 as longitude, both as strings.
							String poiItems_pl = poiItems.get(i)
									.getLatLonPoint() + "";
							String[] pls = poiItems_pl.split(",");
							ads.put("latitude", pls[0]);
							ads.put("longitude", pls[1]);
						} catch (JSONException e2) {
							e2.printStackTrace();
						}

						list.add(ads);

						// Keeps the first result as the default answer when the user confirms
						// without tapping an item. A pan clears it, so an empty result set leaves
						// none.
						first_backdata = list.get(0);
					}

					// A new adapter is bound for each search, so the old list and its selection
					// flags are replaced.
					MyPullUpListView listView = (MyPullUpListView) view
							.findViewById(R.id.listview);
					adapter = new ChoseAdapter(list, mContext);
					listView.setAdapter(adapter);
					listView.setOnItemClickListener(new OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							// Single selection: every item's flag is cleared before the tapped one
							// is set, so the adapter marks exactly one.
							for (JSONObject jsonObject : list) {
								try {
									jsonObject.put("select", false);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							JSONObject jsonObject = list.get(position);
							try {
								jsonObject.put("select", true);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							// optString returns the stored point's string form, which splits the
							// same way as above into latitude and longitude.
							String[] pls = jsonObject.optString("poiItems_pl")
									.split(",");
							LatLng latLng = new LatLng(Double
									.parseDouble(pls[0]), Double
									.parseDouble(pls[1]));
							// Must be set before animateCamera so that the resulting
							// onCameraChangeFinish skips geocoding and keeps this list.
							isRefresh = false;
							aMap.animateCamera(CameraUpdateFactory
									.changeLatLng(latLng));
							adapter.notifyDataSetChanged();
							// The tapped item becomes the answer returned by the confirm panel.
							backdata = jsonObject;
						}
					});
					listView.setMyPullUpListViewCallBack(new MyPullUpListViewCallBack() {

						@Override
						public void scrollBottomState() {

						}
					});

				}
			}
		}
	}

	/**
	 * Decides whether the next settled camera move runs a reverse geocode; see
	 * onCameraChangeFinish.
	 */
	private boolean isRefresh = true;

	/**
	 * 响应逆地理编码
	 */
	public void getAddress(final LatLonPoint latLonPoint) {
		// 第一个参数表示一个Latlng，第二参数表示范围多少米，第三个参数表示是火系坐标系还是GPS原生坐标系
		RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 200,
				"autonavi");
		// The reply arrives in onRegeocodeSearched, which goes on to start the POI search.
		geocoderSearch.getFromLocationAsyn(query);// 设置异步逆地理编码请求

	}

	@Override
	public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
		// On success the formatted address is shown and its city starts the POI search. A null
		// result or a failure code only shows a toast, so the list stays as it was.
		if (rCode == 1000) {
			if (result != null) {
				// Assumes getRegeocodeAddress is non-null whenever the result itself is non-null.
				String addressName = result.getRegeocodeAddress()
						.getFormatAddress();
				String city = result.getRegeocodeAddress().getCity();
				account_name.setText(addressName);
				Log.e("kkkk", addressName + "===" + city);

				searchPOIAsyn(addressName, city);
			} else {
				Toast.makeText(mContext,
						mContext.getResources().getString(R.string.address_is_null), Toast.LENGTH_SHORT)
						.show();
			}
		} else {
			Toast.makeText(mContext,  mContext.getResources().getString(R.string.get_address_too_long),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 初始化地图
	 */
	private void initMap() {
		// Setup runs once per map instance; onDestroy nulls aMap.
		if (aMap == null) {
			aMap = mMapView.getMap();
			mMapLocationListener = new MyAMapLocationListener();
			setUpMap();
			aMap.setOnCameraChangeListener(this);
			// 读取保存的位置信息
			final String latitude = mPreferences.getString(LATITUDE, "");
			final String longitude = mPreferences.getString(LONGITUDE, "");
			final String address = mPreferences.getString(ADDRESS, "");
			// 获取出错的位置信息
			Intent intent = getIntent();
			// Missing extras default to 0, which would centre the map at latitude 0, longitude 0.
			Double latitude_error = intent.getDoubleExtra("latitude", 0);
			Double longitude_error = intent.getDoubleExtra("longitude", 0);
			// Echoed back unchanged as "callFun" in the confirm result.
			sCallback = intent.getStringExtra("sCallback");
			final LatLng latLng = new LatLng(latitude_error, longitude_error);

			// With isRefresh still true, the settled move geocodes the incoming location and lists
			// its surroundings.
			aMap.animateCamera(CameraUpdateFactory.changeLatLng(latLng));

		}
	}

	private void setUpMap() {
		aMap.getUiSettings().setMyLocationButtonEnabled(false);
		aMap.setMyLocationEnabled(false);
		aMap.setMyLocationType(1);
		UiSettings uiSettings = aMap.getUiSettings();
		// Tilt and rotate gestures are off, the scale bar is on and the zoom buttons are hidden.
		uiSettings.setTiltGesturesEnabled(false);
		uiSettings.setScaleControlsEnabled(true);
		uiSettings.setZoomControlsEnabled(false);
		uiSettings.setRotateGesturesEnabled(false);

		// Expects the marker's attached object to be the JSON list set by addMarker(LatLng, list).
		// It shows that list in the panel, with the first item's number as the count. Returning
		// false leaves the map's default marker handling in place.
		aMap.setOnMarkerClickListener(new OnMarkerClickListener() {

			@Override
			public boolean onMarkerClick(Marker marker) {
				view.setVisibility(View.VISIBLE);
				ArrayList<JSONObject> list = (ArrayList<JSONObject>) marker
						.getObject();
				DaohangAdapter daohangAdapter = new DaohangAdapter(list,
						mContext, false);
				ListView listView = (ListView) view.findViewById(R.id.listview);
				TextView tv_count = (TextView) view.findViewById(R.id.tv_count);
				listView.setAdapter(daohangAdapter);
				// Needs a non-empty list; an empty one throws IndexOutOfBoundsException.
				JSONObject object = list.get(0);
				String number = null;
				try {
					number = object.optString("number");
				} catch (Exception e) {
					e.printStackTrace();
				}
				tv_count.setText(number);
				marker.hideInfoWindow();// 隐藏气泡框
				return false;
			}
		});
		// Hides the panel and confirm button; the next settled camera move shows them again.
		aMap.setOnMapClickListener(new OnMapClickListener() {

			@Override
			public void onMapClick(LatLng arg0) {
				account_msg.setVisibility(View.GONE);
				view.setVisibility(View.GONE);
			}
		});

		aMap.setOnInfoWindowClickListener(new OnInfoWindowClickListener() {
			@Override
			public void onInfoWindowClick(Marker arg0) {
				if (arg0 != null) {
					account_msg.setVisibility(View.GONE);
					arg0.hideInfoWindow();
				}
			}
		});
	}

	private void initView() {
		// Assigned here, before initMap reads the saved location through it.
		mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		// 地址返回接口
		Intent intent = this.getIntent();
		String callback = intent.getStringExtra("titleTxt");

		// Loaded once and replayed on each settled camera move.
		centerMarker = AnimationUtils.loadAnimation(this,
				R.anim.bounce_interpolator);
		// One geocoder serves every reverse lookup; results come back to this activity.
		geocoderSearch = new GeocodeSearch(this);
		geocoderSearch.setOnGeocodeSearchListener(this);

		icon_center = (ImageView) findViewById(R.id.icon_center);
		account_name = (TextView) findViewById(R.id.account_name);
		view = findViewById(R.id.map_change_error_crm);
		number_layout = (LinearLayout) view.findViewById(R.id.number_layout);
		search_address = (TextView) findViewById(R.id.tv_search_address);
		search_address.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The chosen place comes back through onActivityResult under REQUEST_CODE_SEARCH.
				startActivityForResult(new Intent(mContext,
						SearchGaoDeMapActivity.class), REQUEST_CODE_SEARCH);
			}
		});
		number_layout.setVisibility(View.GONE);

		mMapView = (MapView) findViewById(R.id.map_gaode_change_error);
		mIv_back = (LinearLayout) findViewById(R.id.iv_back);
		mIv_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		mChose = (TextView) findViewById(R.id.chose);

		account_msg = (RelativeLayout) findViewById(R.id.account_msg);

		// Confirm returns backdata, or first_backdata if nothing was tapped since the last pan. If
		// neither exists the tap does nothing. The result is code 201, with "callFun" set to the
		// incoming callback name and "param" to the place as a JSON string.
		account_msg.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (backdata == null || backdata.length() == 0) {
					if (first_backdata == null) {
						return;
					}
					backdata = first_backdata;
				}
				Intent intent = new Intent();
				intent.putExtra("callFun", sCallback);
				intent.putExtra("param", backdata.toString());
				((Activity) mContext).setResult(201, intent);
				((Activity) mContext).finish();
			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both the request code and the search screen's result code must match. The "data" extra
		// holds a PoiItem, and moving the camera there triggers a fresh geocode because isRefresh
		// is true.
		if (requestCode == REQUEST_CODE_SEARCH
				&& resultCode == SearchGaoDeMapActivity.RESULT_CODE_SEARCH) {
			Bundle extras = data.getExtras();
			PoiItem data_poiItem = (PoiItem) extras.get("data");
			Log.i("searchdd", data_poiItem.getLatLonPoint().toString());

			LatLng latLng1 = new LatLng(data_poiItem.getLatLonPoint()
					.getLatitude(), data_poiItem.getLatLonPoint().getLongitude());
			aMap.animateCamera(CameraUpdateFactory.changeLatLng(latLng1));
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		}
	}

	@Override
	public void activate(OnLocationChangedListener listener) {
		// Kept so the location listener can pass fixes to the map; a manager is created only if
		// none exists.
		mListener = listener;
		if (mAMapLocationManager == null) {
			mAMapLocationManager = LocationManagerProxy.getInstance(this);
			// 网络定位，间隔2000毫秒，最小距离10米
			mAMapLocationManager.requestLocationUpdates(
					"lbs", 2000, 10,
					mMapLocationListener);
		}
	}

	@Override
	public void deactivate() {
		mListener = null;
		if (mAMapLocationManager != null) {
			mAMapLocationManager.removeUpdates(mMapLocationListener);
			mAMapLocationManager.destory();
		}
		mAMapLocationManager = null;
	}

	/**
	 * Handles only the first fix after activation: it stops updates, passes the fix to the map,
	 * and builds three sample marker lists. It also hides the count row, removes any temporary
	 * marker, saves the position to preferences and logs a summary.
	 */
	private class MyAMapLocationListener implements AMapLocationListener {
		@Override
		public void onLocationChanged(AMapLocation aLocation) {
			if (mListener != null && aLocation != null) {
				// Updates stop before the fix is handled, so at most one fix is processed per
				// activation.
				stopLocation();
				mAMapLocation = aLocation;
				mListener.onLocationChanged(aLocation);// 显示系统小蓝点

				LatLng tenxun = new LatLng(22.54043449, 113.93445611);
				LatLng shijie = new LatLng(22.53679775, 113.97451758);
				LatLng jichang = new LatLng(22.55758634, 113.93262148);

				JSONObject json_tenxun = new JSONObject();
				String title = "腾大厦讯";

				try {
					json_tenxun.put("title", title);
					json_tenxun.put("address", "深南大道上");
					json_tenxun.put("number", "1");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}

				JSONObject json_shijie = new JSONObject();
				String title1 = "大家乐";

				try {
					json_shijie.put("title", title1);
					json_shijie.put("address", "益田百货");
					json_shijie.put("number", "2");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}

				JSONObject json_positon = new JSONObject();
				JSONObject json_jichang = new JSONObject();
				String title2 = "深圳直升飞机机场";

				try {
					json_jichang.put("title", title2);
					json_jichang.put("address", "南头");
					json_jichang.put("number", "3");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}

				// Marker lists have the shape addMarker(LatLng, list) and the marker click handler
				// expect: title, address and number, with number as a digit string.
				list1 = new ArrayList<JSONObject>();
				list1.add(json_tenxun);

				list2 = new ArrayList<JSONObject>();
				list2.add(json_shijie);
				list2.add(json_jichang);

				list3 = new ArrayList<JSONObject>();
				list3.add(json_jichang);
				list3.add(json_shijie);
				list3.add(json_tenxun);

				view.setVisibility(View.VISIBLE);

				number_layout.setVisibility(View.GONE);
				if (tempMarker != null) {
					tempMarker.hideInfoWindow();
					tempMarker.remove();
					tempMarker = null;
				}

				// Saved as strings under the keys that initMap reads back.
				SharedPreferences.Editor editor = mPreferences.edit();
				editor.putString(LATITUDE, aLocation.getLatitude() + "")
						.commit();
				editor.putString(LONGITUDE, aLocation.getLongitude() + "")
						.commit();
				editor.putString(ADDRESS, aLocation.getAddress()).commit();

				Double geoLat = aLocation.getLatitude();// 获取纬度
				Double geoLng = aLocation.getLongitude();// 获取经度
				String cityCode = "";
				String desc = "";
				Bundle locBundle = aLocation.getExtras();
				if (locBundle != null) {
					cityCode = locBundle.getString("citycode");
					desc = locBundle.getString("desc");
				}
				// Built only for the System.out log line below.
				String str = ("定位成功:(" + geoLng + "," + geoLat + ")"
						+ "\n精    度    :" + aLocation.getAccuracy() + "米"
						+ "\n定位方式:" + aLocation.getProvider() + "\n定位时间:"
						+ cityCode + "\n位置描述:" + desc + "\n省:"
						+ aLocation.getProvince() + "\n市:"
						+ aLocation.getCity() + "\n区(县):"
						+ aLocation.getDistrict() + "\n区域编码:"
						+ aLocation.getAdCode());

				System.out.println("--" + str);

			}
		}

		@Override
		public void onLocationChanged(Location location) {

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

	}

	/**
	 * 根据marker 添加marker 方法
	 * 
	 * @param contentTitle
	 */
	private void addMarker(boolean whetherSnap, String contentTitle,
			LatLng latLng, String defaultSnippet) {
		// Places a default marker at latLng and tracks it in mMarkers; the other parameters do not
		// affect it.
		MarkerOptions markerOptions = new MarkerOptions();
		markerOptions.position(latLng);
		Marker marker = aMap.addMarker(markerOptions);
		mMarkers.add(marker);

	}

	/**
	 * Filled by the location listener with one, two and three sample entries.
	 */
	public ArrayList<JSONObject> list1;
	public ArrayList<JSONObject> list2;
	public ArrayList<JSONObject> list3;

	/**
	 * 根据marker 添加marker 方法
	 * 
	 * @param list
	 */
	private void addMarker(LatLng latLng, ArrayList<JSONObject> list) {
		// The first item's "number" picks the icon: "1" gives the red drawable, any other value is
		// drawn as text. optString yields "" for a missing key, and Integer.parseInt then throws
		// NumberFormatException.
		String number = null;
		JSONObject object = list.get(0);
		try {
			number = object.optString("number");
		} catch (Exception e) {
			e.printStackTrace();
		}
		MarkerOptions markerOptions = new MarkerOptions();
		markerOptions.position(latLng);

		if (Integer.parseInt(number) == 1) {
			Bitmap bmp = BitmapFactory.decodeResource(getResources(),
					R.drawable.ic_cmap_red);
			markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bmp));

		} else {
			TextView textView = (TextView) View.inflate(mContext,
					R.layout.map_maker_icon, null).findViewById(
					R.id.map_maker_icon_txt);
			textView.setText(number);
			markerOptions.icon(BitmapDescriptorFactory
					.fromBitmap(getViewBitmap(textView)));
		}
		Marker addMarker = aMap.addMarker(markerOptions);
		// Attaching the list lets the marker click handler show it in the panel.
		addMarker.setObject(list);
		addMarker.hideInfoWindow();// 隐藏气泡框

		mMarkers.add(addMarker);
	}

	/**
	 * 根据marker 添加marker 方法
	 * 
	 * @param position
	 */
	private void addLineMarker(LatLng latLng, int position) {

		// The label is the 1-based position; getAddressByLatLng passes the list size, so the first
		// point shows "1".
		String number = "" + position;

		MarkerOptions markerOptions = new MarkerOptions();
		markerOptions.position(latLng);
		TextView textView = (TextView) View.inflate(mContext,
				R.layout.map_maker_icon, null).findViewById(
				R.id.map_maker_icon_txt);
		textView.setText(number);
		// Moves the info window by 50 dp and 70 dp, converted to pixels for the current screen
		// density.
		markerOptions.setInfoWindowOffset(dp2px(mContext, 50), dp2px(mContext,
				70));
		markerOptions.icon(BitmapDescriptorFactory
				.fromBitmap(getViewBitmap(textView)));
		Marker mMarker = aMap.addMarker(markerOptions);

		mMarkers.add(mMarker);
	}

	private void addLine(LatLng latLng, LatLng latLng2) {

		// Draws an opaque geodesic segment 1.5 dp wide between the two points and tracks it for
		// removal.
		Polyline polyline = aMap.addPolyline(new PolylineOptions().add(latLng,
				latLng2).width(dp2px(mContext, 1.5f)).setDottedLine(false)
				.geodesic(true).color(Color.argb(255, 0xF1, 0x2B, 0x10)));
		mPolylines.add(polyline);

	}

	private void clearMarkerAndPoly() {

		// Emptying the point list restarts numbering at 1. Every tracked marker and polyline is
		// then removed from the map.
		mlatLngs.clear();
		for (Marker marker : mMarkers) {
			marker.remove();
		}
		for (Polyline polyline : mPolylines) {
			polyline.remove();
		}
	}

	private void getAddressByLatLng(LatLng latLng) {
		// Appends the point and labels its marker with the new count, so the third call draws "3".
		mlatLngs.add(latLng);
		addLineMarker(latLng, mlatLngs.size());

	}

	/**
	 * Both callbacks hide the marker's info window and supply no custom view.
	 */
	InfoWindowAdapter infoWindowAdapter = new InfoWindowAdapter() {

		@Override
		public View getInfoWindow(Marker arg0) {
			arg0.hideInfoWindow();
			return null;
		}

		@Override
		public View getInfoContents(Marker arg0) {
			arg0.hideInfoWindow();
			return null;
		}
	};

	public static Bitmap getViewBitmap(View v) {
		// An UNSPECIFIED measure lets the detached view take its natural size. Laying it out at
		// that size lets the drawing cache render it as a bitmap usable as a marker icon.
		v.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
		v.buildDrawingCache();
		Bitmap bitmap = v.getDrawingCache();
		return bitmap;
	}

	private void drawCircleOnMap(LatLng locationLatLng) {
		// Draws a 600 m circle; the fill set in the options is replaced just after by a mostly
		// transparent blue with alpha 0x0F.
		Circle circle = aMap.addCircle(new CircleOptions().center(
				locationLatLng).radius(600).strokeColor(
				Color.GREEN & 0xffffffff).fillColor(
				Color.BLUE & 0xffffffff).strokeWidth(1));
		circle.setFillColor(Color.argb(0x0F, 0x00, 0x00, 0xB4));
	}

	private void stopLocation() {
		// Unlike deactivate, this keeps mListener and the manager reference.
		if (mAMapLocationManager != null) {
			mAMapLocationManager.removeUpdates(mMapLocationListener);
			mAMapLocationManager.destory();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Forwards the lifecycle to MapView, as the map requires.
		mMapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mMapView.onPause();
		// Location updates stop whenever the screen is paused.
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
		// Nulled so that initMap would set the map up again on a new instance.
		aMap = null;
	}

	public static int dp2px(Context ctx, float dpValue) {
		// Converts dp to pixels for the screen density and truncates toward zero; at density 1.5,
		// 50 dp gives 75 px and 1.5 dp gives 2 px.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				dpValue, ctx.getResources().getDisplayMetrics());
	}

	private void openGaoDeMap() {

	}

	@Override
	public void onGeocodeSearched(GeocodeResult arg0, int arg1) {
	}

	@Override
	public void onPoiItemSearched(PoiItem arg0, int arg1) {
	}

}
