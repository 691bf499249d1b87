/*
 * Shows a map for reviewing or correcting one location. It reads the coordinates, title, address
 * and other options from the starting Intent, and on opening restores the last saved device fix
 * from the default SharedPreferences. The map then asks this class, as its LocationSource, for
 * fixes. The first fix stops location updates and fills in the location if the given coordinates
 * were zero. It then places a single marker carrying a JSON record, lists that record in the
 * bottom panel and saves the fix for next time. A tap on the correction area opens
 * Map_change_error_next_Activity with request code 1002, and a 201 result from it is passed back
 * to this activity's caller as 200 before this activity finishes.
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
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import com.selvono.adapter.DaohangAdapter;
import com.panda.safe.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Descripton：位置修改界面
 */
public class Map_change_error_Activity extends BaseActivity implements View.OnClickListener, LocationSource {
    /**
     * Bottom panel layout; shown when a marker with data is tapped or a fix arrives, hidden on a
     * tap on the map.
     */
    private View view;
    private AMap aMap;
    private MapView mMapView;
    /**
     * Marker restored from saved preferences in initMap; the location callback removes it once a
     * live fix arrives.
     */
    private Marker tempMarker;
    private Context mContext;
    private RelativeLayout account_msg, change_error_map_crm;
    private LinearLayout number_layout;

    private String address;
    private String title_error;
    /**
     * Defaults used only when reading the Intent extras throws; an empty value sets both to 0.0,
     * which the location callback replaces with the device position.
     */
    private Double latitude_error = 22.54043449;
    private Double longitude_error = 113.93445611;
    /**
     * Initial camera centre, built in initView; setUpMap reads it, so initView must run before
     * initMap.
     */
    private LatLng latLng_err;
    /**
     * list1 holds the single JSON record built in the location callback; the marker and the bottom
     * panel's list both use it.
     */
    public ArrayList<JSONObject> list1, list2, list3;
    private LatLng latLng_error;

    private LinearLayout actionbar;
    private LinearLayout mIv_back; // 返回键

    /**
     * Holds the last device fix as strings under LATITUDE, LONGITUDE and ADDRESS, written by the
     * location callback and read by initMap.
     */
    private SharedPreferences mPreferences;
    private List<Polyline> mPolylines = new ArrayList<Polyline>();
    /**
     * Points numbered by getAddressByLatLng; the list size gives each new point's label.
     */
    private List<LatLng> mlatLngs = new ArrayList<LatLng>();
    /**
     * Markers added by addMarker(LatLng, ArrayList) and addLineMarker, so that clearMarkerAndPoly
     * can remove them from the map.
     */
    private List<Marker> mMarkers = new ArrayList<Marker>();
    private TextView mDaohang;

    /**
     * Latest fix; it stays null until the first fix, and until then the my-location button does
     * nothing.
     */
    private AMapLocation mAMapLocation;
    /**
     * Callback the map passes to activate; while it is null, fixes are ignored.
     */
    private LocationSource.OnLocationChangedListener mListener;
    private LocationManagerProxy mAMapLocationManager;
    private MyAMapLocationListener mMapLocationListener;

    private static final String LATITUDE = "latitude";
    private static final String LONGITUDE = "longitude";
    private static final String ADDRESS = "address";
    /**
     * Passed through unchanged to the next activity.
     */
    private String sCallback;
    private View mContents;
    private EditText search_address;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this runs before
        // setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE); //去掉标题
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);//设置为竖屏
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.activity_map_change_error_crm);
        // initView looks up mMapView and reads the Intent, so it must run before the MapView gets
        // onCreate and before initMap uses latLng_err and mPreferences.
        initView();
        mMapView.onCreate(savedInstanceState);
        initMap();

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
            // Empty defaults mean no earlier fix, so no marker is placed; e.g. saved "22.5" and
            // "113.9" give a marker at (22.5, 113.9) with the saved address as snippet.
            String lat = mPreferences.getString(LATITUDE, "");
            String lon = mPreferences.getString(LONGITUDE, "");
            String title = mPreferences.getString(ADDRESS, "");
            if (!TextUtils.isEmpty(lat) && !TextUtils.isEmpty(lon)) {
                LatLng lng = new LatLng(Double.parseDouble(lat), Double.parseDouble(lon));
                // isDel true keeps this marker in tempMarker so the first live fix can remove it.
                addMarker(true, getResources().getString(R.string.current_location), lng, title);
            }
        }
    }

    /**
     * 设置地图
     */
    private void setUpMap() {
        // Registering this as the LocationSource lets the map call activate and deactivate to
        // start and stop supplying fixes.
        aMap.setLocationSource(this);// 设置定位监听
        aMap.getUiSettings().setMyLocationButtonEnabled(false);
        aMap.setMyLocationEnabled(true);
        aMap.setMyLocationType(AMap.LOCATION_TYPE_LOCATE);
        // 设置定位的类型为定位模式，有定位、跟随或地图根据面向方向旋转几种
        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng_err, 14));//设置地图中心点

        UiSettings uiSettings = aMap.getUiSettings();
        uiSettings.setTiltGesturesEnabled(false); // 禁止倾斜手势
        uiSettings.setScaleControlsEnabled(true);// 显示比例尺
        uiSettings.setZoomControlsEnabled(false);// 隐藏缩放按钮
        uiSettings.setRotateGesturesEnabled(false); // 禁止旋转手势

        aMap.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // Only markers from addMarker(LatLng, ArrayList) carry a list; others return false
                // here without showing the panel.
                ArrayList<JSONObject> object = (ArrayList<JSONObject>) marker.getObject();
                if (object == null || object.isEmpty()) {
                    return false;
                }
                view.setVisibility(View.VISIBLE);

                DaohangAdapter daohangAdapter = new DaohangAdapter(object, mContext, false);
                ListView listView = (ListView) view.findViewById(R.id.listview);
                TextView tv_count = (TextView) view.findViewById(R.id.tv_count);
                listView.setAdapter(daohangAdapter);
                // The count shown comes from the first record's "number" only; optString returns
                // an empty string when the key is missing.
                JSONObject jsonObject = object.get(0);
                String number = null;
                try {
                    number = jsonObject.optString("number");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                tv_count.setText(number);
                marker.hideInfoWindow();
                // Returning false leaves the map's own marker-click handling in place.
                return false;
            }
        });

        aMap.setOnMapClickListener(new AMap.OnMapClickListener() {

            @Override
            public void onMapClick(LatLng arg0) {

                // account_msg is checked for null because nothing in this class assigns it.
                if (account_msg != null) {
                    account_msg.setVisibility(View.GONE);
                }
                view.setVisibility(View.GONE);
            }
        });

        /**
         * 绑定信息窗点击事件
         */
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
     * 初始化控件
     */
    private void initView() {
        // Preferences are loaded here because initMap reads them right after.
        mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        findViewById(R.id.map_custom_loc).setOnClickListener(this);
        String title = "";
        if (getIntent().hasExtra("titleTxt")) {
            title = getIntent().getStringExtra("titleTxt");
        }
        // Optional extra; sCallback stays null when it is absent and is forwarded as-is.
        if (getIntent().hasExtra("sCallback")) {
            sCallback = getIntent().getStringExtra("sCallback");
        }
        actionbar = (LinearLayout) findViewById(R.id.actionbar);
        view = findViewById(R.id.layout_bottom_map_crm);
        number_layout = (LinearLayout) view.findViewById(R.id.number_layout);
        mMapView = (MapView) findViewById(R.id.map_gaode_change_error);
        mIv_back = (LinearLayout) findViewById(R.id.iv_back);
        mIv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        change_error_map_crm = (RelativeLayout) findViewById(R.id.change_error_map_crm);
        change_error_map_crm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 创建Intent，用于打开Map_change_error_next_Activity
                Intent intent = new Intent();
                // Sent as Double extras; after a fix these may hold the device position if the
                // Intent gave empty coordinates.
                intent.putExtra("latitude",latitude_error);
                intent.putExtra("longitude",longitude_error);
                intent.putExtra("sCallback",sCallback);
                intent.setClass(Map_change_error_Activity.this, Map_change_error_next_Activity.class);
                ((Activity)mContext).startActivityForResult(intent, 1002);
            }
        });
        Intent intent = getIntent();
        try {
            // Coordinates arrive as strings; e.g. "22.5" and "113.9" become 22.5 and 113.9. If
            // either extra is missing, equals throws, the catch prints it, the field defaults
            // stay, and address and title stay null.
            if(!intent.getStringExtra("latitude").equals("") && !intent.getStringExtra("longitude").equals("")){
                latitude_error = Double.parseDouble(intent.getStringExtra("latitude"));//接收传来的latitude
                longitude_error = Double.parseDouble(intent.getStringExtra("longitude"));//接收传来的longitude
            }else{
                // 传来的值为空时置0，定位成功后改用当前位置
                latitude_error = 0.0;
                longitude_error = 0.0;
            }

            address = intent.getStringExtra("address");
            title_error = intent.getStringExtra("title");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Built after the try so it exists even when parsing failed.
        latLng_err = new LatLng(latitude_error, longitude_error);

        // showMap true hides the correction area and the action bar, and pins the bottom panel to
        // the screen bottom.
        Boolean showMap = intent.getBooleanExtra("showMap", false);

        if (showMap) {
            change_error_map_crm.setVisibility(View.GONE);
            actionbar.setVisibility(View.GONE);
            // The height of 50 is in raw pixels, since LayoutParams takes pixels, not dp.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 50);
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            view.setLayoutParams(lp);
        } else {
            change_error_map_crm.setVisibility(View.VISIBLE);
            actionbar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.map_custom_loc://移动到当前位置
                // Needs both the map and a fix; changeLatLng moves only the centre and keeps the
                // current zoom.
                if (aMap == null || mAMapLocation == null) {
                    return;
                }
                aMap.animateCamera(CameraUpdateFactory.changeLatLng(new LatLng(mAMapLocation.getLatitude(), mAMapLocation
                        .getLongitude())));
                break;
        }
    }

    @Override
    public void activate(OnLocationChangedListener listener) {
        mListener = listener;
        // A manager is created only when none exists; it asks the "lbs" provider for updates at
        // least 2000 ms and 10 m apart.
        if (mAMapLocationManager == null) {
            mAMapLocationManager = LocationManagerProxy.getInstance(this);
            mAMapLocationManager.requestLocationUpdates("lbs", 2000, 10,
                    mMapLocationListener);
        }
    }

    @Override
    public void deactivate() {
        // Clearing the listener makes the callback drop late fixes; nulling the manager lets a
        // later activate create a new one.
        mListener = null;
        if (mAMapLocationManager != null) {
            mAMapLocationManager.removeUpdates(mMapLocationListener);
            mAMapLocationManager.destory();
        }
        mAMapLocationManager = null;
    }

    /**
     * Clears the whole map first, so any earlier markers, circles and lines go. It then centres at
     * zoom 15 and adds the marker with a 600 m circle; isDel only decides whether the marker is
     * kept in tempMarker.
     */
    private void addMarker(boolean isDel, String textTitle, LatLng latLng, String address) {
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(latLng);
        markerOptions.title(textTitle);
        markerOptions.snippet(address);
        Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.navi_map_gps_locked);
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bmp));
        aMap.clear();
        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15)); // 设置当前地图显示为当前位置
        if (isDel) {
            tempMarker = aMap.addMarker(markerOptions);
            drawCircleOnMap(latLng);
        } else {
            aMap.addMarker(markerOptions);
            drawCircleOnMap(latLng);
        }
    }

    /**
     * object must be non-empty. Its first record's "number" picks the icon: 1 gives the red pin,
     * any other integer is drawn as text. The marker carries the list so the click handler can
     * show it.
     */
    private void addMarker(LatLng latLng, ArrayList<JSONObject> object) {
        JSONObject jsonObject = object.get(0);
        String number = null;
        try {
            number = jsonObject.optString("number");
        } catch (Exception e) {
            e.printStackTrace();
        }

        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(latLng);
        if (Integer.parseInt(number) == 1) {
            Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_cmap_red);
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bmp));
        } else {
            // The label's TextView is laid out and snapshotted into a bitmap by getViewBitmap.
            View v = View.inflate(mContext, R.layout.map_maker_icon, null);
            TextView mTextView = (TextView) v.findViewById(R.id.map_maker_icon_txt);
            mTextView.setText(number);
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(getViewBitmap(mTextView)));
        }
        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15)); // 设置当前地图显示为当前位置
        Marker marker = aMap.addMarker(markerOptions);
        marker.setObject(object);
        marker.hideInfoWindow();
        mMarkers.add(marker);
    }

    /**
     * Labels the marker with size, e.g. 3 for the third point, and offsets its info window by 50
     * dp and 70 dp converted to pixels.
     */
    private void addLineMarker(LatLng latLng, int size) {
        String number = size + "";
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(latLng);
        View v = View.inflate(mContext, R.layout.map_maker_icon, null);
        TextView mTextView = (TextView) v.findViewById(R.id.map_maker_icon_txt);
        mTextView.setText(number);
        markerOptions.setInfoWindowOffset(dp2px(mContext, 50), dp2px(mContext, 70));
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(getViewBitmap(mTextView)));
        Marker marker = aMap.addMarker(markerOptions);
        mMarkers.add(marker);
    }

    private void addLine(LatLng first, LatLng second) {
        // Solid geodesic segment 1.5 dp wide in opaque red, kept in mPolylines so it can be
        // removed later.
        Polyline polyline = aMap.addPolyline(new PolylineOptions().add(first, second).width(dp2px(mContext, 1.5f)).setDottedLine(false).geodesic(true).color(Color.argb(255, 241, 43, 16)));
        mPolylines.add(polyline);
    }

    /**
     * 删除Polylines和Markers
     */
    private void clearMarkerAndPoly() {
        // Empties the point list, so numbering restarts at 1, and removes each stored marker and
        // line from the map.
        mlatLngs.clear();
        for (Marker marker : mMarkers) {
            marker.remove();
        }
        for (Polyline polyline : mPolylines) {
            polyline.remove();
        }
    }


    private void getAddressByLatLng(LatLng latLng) {
        // Appends the point and adds a marker labelled with its 1-based position; no address
        // lookup happens here.
        mlatLngs.add(latLng);
        addLineMarker(latLng, mlatLngs.size());
    }

    public static Bitmap getViewBitmap(View v) {
        // UNSPECIFIED specs let the view take its natural size. layout then sets bounds at the
        // origin so the drawing cache has that size, because a view that is not laid out has zero
        // size.
        v.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());

        v.buildDrawingCache();
        Bitmap bitmap = v.getDrawingCache();

        return bitmap;
    }

    /**
     * Only the AMapLocation overload does any work; the plain Location callbacks are empty.
     */
    private class MyAMapLocationListener implements AMapLocationListener {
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

        @Override
        public void onLocationChanged(AMapLocation aLocation) {
            // Acts on the first non-null fix while the map is active and stops updates at once, so
            // a single fix drives the screen. aMap.clear removes the restored marker and its
            // circle.
            if (mListener != null && aLocation != null) {
                stopLocation();
                aMap.clear();
                mAMapLocation = aLocation;
                mListener.onLocationChanged(aLocation);
                // A zero in either coordinate means none was given, so both coordinates and the
                // address come from the fix; e.g. empty extras give 0.0 and 0.0, which become the
                // device position.
                if(latitude_error == 0 || longitude_error == 0){
                    latitude_error = aLocation.getLatitude();
                    longitude_error = aLocation.getLongitude();
                    address = aLocation.getAddress();
                }

                latLng_error = new LatLng(latitude_error, longitude_error);

                // Record with title, address, number, lat and lon; number "1" makes addMarker pick
                // the red pin and matches the single record.
                JSONObject json_error = new JSONObject();
                try {
                    // 标题
                    json_error.put("title", title_error);
                    // 地址
                    json_error.put("address", address);
                    // 数量
                    json_error.put("number", "1");
                    // 纬度
                    json_error.put("lat", latitude_error);
                    // 经度
                    json_error.put("lon", longitude_error);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                list1 = new ArrayList<JSONObject>();

                list1.add(json_error);


                addMarker(latLng_error, list1);
                view.setVisibility(View.VISIBLE);
                // The count row is hidden because the list holds exactly one record.
                number_layout.setVisibility(View.GONE);
                DaohangAdapter daohangAdapter = new DaohangAdapter(list1, mContext, false);
                ListView listView = (ListView) view.findViewById(R.id.listview);
                TextView tv_count = (TextView) view.findViewById(R.id.tv_count);
                listView.setAdapter(daohangAdapter);
                // Removes the marker restored from preferences if it is still referenced.
                if (tempMarker != null) {
                    tempMarker.hideInfoWindow();
                    tempMarker.remove();
                    tempMarker = null;
                }

                // Saves the raw device fix, not the Intent coordinates, as strings for initMap to
                // read on the next opening; each put is committed on its own.
                SharedPreferences.Editor editor = mPreferences.edit();
                editor.putString(LATITUDE, aLocation.getLatitude() + "").commit();
                editor.putString(LONGITUDE, aLocation.getLongitude() + "").commit();
                editor.putString(ADDRESS, aLocation.getAddress()).commit();

                //获取位置信息
                Double geoLat = aLocation.getLatitude();
                Double geoLng = aLocation.getLongitude();
                String cityCode = "";
                String desc = "";
                Bundle locBundle = aLocation.getExtras();
                if (locBundle != null) {
                    cityCode = locBundle.getString("citycode");
                    desc = locBundle.getString("desc");
                }
                String str = ("定位成功:(" + geoLng + "," + geoLat + ")"
                        + "\n精    度    :" + aLocation.getAccuracy() + "米"
                        + "\n定位方式:" + aLocation.getProvider() + "\n定位时间:"
                        + cityCode + "\n" + "位置描述:" + desc + "\n省:" + aLocation.getProvince()
                        + "\n市:" + aLocation.getCity() + "\n区(县):" + aLocation.getDistrict() + "\n区域编码:" + aLocation.getAdCode());
                System.out.println("--" + str);

            }
        }
    }

    /**
     * Unlike deactivate, this keeps mListener and the manager field, so activate creates no new
     * manager until deactivate has nulled it.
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
        // MapView needs the activity lifecycle calls forwarded to it; these overrides do that for
        // resume, pause, state saving and destroy.
        mMapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mMapView.onPause();
        // Stops location updates while the activity is not in the foreground.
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
        // With aMap null, a later initMap on this instance would set the map up again.
        aMap = null;
    }

    /**
     * 信息窗口适配器，隐藏信息窗
     */
    AMap.InfoWindowAdapter infoWindowAdapter = new AMap.InfoWindowAdapter() {

        // Hides the window and returns null from both callbacks.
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


    public static int dp2px(Context context, float dpVal) {
        // Converts dp to pixels using screen density; e.g. 1.5 dp at density 2.0 gives 3, and 50
        // dp gives 100. The cast truncates fractions.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dpVal, context.getResources().getDisplayMetrics());
    }

    private void drawCircleOnMap(LatLng locationLatLng) {// 绘制圆形

        // Circle of radius 600 m with a green 1 px stroke.
        Circle circle = aMap.addCircle(new CircleOptions()
                .center(locationLatLng)
                .radius(600)
                .strokeColor(Color.GREEN).fillColor(Color.BLUE)
                .strokeWidth(1));
        // Replaces the blue fill with a dark blue at alpha 15 of 255, so the map shows through.
        circle.setFillColor(Color.argb(15, 0, 0, 180));
    }

    private void openGaoDeMap() {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only result 201 for request 1002 is handled. callFun and param are forwarded with result
        // 200 and this activity finishes; data must be non-null here, and any other result leaves
        // the activity open.
        if (requestCode == 1002 && resultCode == 201) {
            Bundle res = data.getExtras();
            String callFun = res.getString("callFun");
            String param = res.getString("param");

            Intent intent = new Intent();
            intent.putExtra("callFun", callFun);
            intent.putExtra("param", param);
            ((Activity)mContext).setResult(200, intent);
            ((Activity)mContext).finish();
        }
    }
}
