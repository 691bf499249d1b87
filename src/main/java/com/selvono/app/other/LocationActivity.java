/*
 * Shows a static map centred on the device's network location, then lets the user pick a nearby
 * customer, optionally attach a photo, and submit a sign-in record. A location fix arrives through
 * mAMapLocationListener, which stops further updates, keeps the coordinates in fields and default
 * shared preferences, drops a marker, starts a nearby POI search whose first title fills the
 * heading, and enables the sign entry. Opening the sign panel fetches customers near those
 * coordinates into list1, and a list tap sets getcustomerid. The sign button either posts at once
 * through staff_signs or first uploads the photo through uppicture so fId is filled. filepath, fId
 * and getcustomerid are shared state, cleared after a successful sign or when the photo is
 * removed.
 */
package com.selvono.app.other;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomControls;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.selvono.access.AccessInstance;
import com.selvono.access.util.BitmapUtil;
import com.selvono.adapter.LocationAdapter;
import com.selvono.net.FilePathUtils;
import com.selvono.net.NetCallbckListenner;
import com.selvono.net.OkHttpManager;
import com.selvono.net.OkRequest;
import com.selvono.utils.ToastUtil;
import com.selvono.widget.HeaderView;
import com.panda.safe.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements LocationSource only so the map accepts setLocationSource; activate and deactivate do
 * nothing, and positions come from LocationManagerProxy instead. The POI listener receives the
 * results started by searchPOIAsyn.
 */
public class LocationActivity extends BaseActivity implements LocationSource,
        PoiSearch.OnPoiSearchListener {

    private Context mContext;
    private MapView mMapView;
    private AMap aMap;
    private LocationManagerProxy aMapManager;
    private TextView mData,mTextView,mTextView_title;
    private PoiSearch.Query query;
    private int currentPage = 0;
    private UiSettings mUiSettings;
    private TextView mPicture,mPicture_go;
    private LinearLayout mSign;
    private RelativeLayout layout_sign,go_sign_lacation,go_sign_lacation_gone;
    private TextView location_background;
    private PopupWindow mPopupWindow = null;
    /**
     * Used both as the request code and as the result code onActivityResult expects, so
     * PictureActivity must finish with result code 1 for the photo to be discarded.
     */
    private int REQUEST_CODE = 1;
    /**
     * An empty string means no photo is attached; the sign button uses this to choose between a
     * direct submit and upload-then-submit.
     */
    private String filepath="";
    private SharedPreferences mPreferences;
    /**
     * Message codes sent from the photo-decoding thread to mHandler: MSG_VISIBLE when a thumbnail
     * was decoded, MSG_GONG when decoding returned null.
     */
    private static final int MSG_VISIBLE = 1001;
    private static final int MSG_GONG = 1002;

    /**
     * Created during field initialisation on the main thread, so its messages run on the UI thread
     * and view changes from the decoding thread happen here; it reads the bitmap field, which is
     * set before the message is sent.
     */
    private Handler mHandler = new Handler() {
        // setBackground needs API 16, hence the NewApi suppression.
        @SuppressLint("NewApi")
        public void handleMessage(android.os.Message msg) {
            if(msg.what==MSG_VISIBLE){
                mPicture_go.setVisibility(View.GONE);
                // The thumbnail becomes the background of the preview text view, which replaces
                // the pick button.
                Drawable drawable = new BitmapDrawable(bitmap);
                mPicture.setVisibility(View.VISIBLE);
                mPicture.setBackground(drawable);
            }else if(msg.what==MSG_GONG){
                // Only the preview is hidden; filepath was already set by the thread, so signing
                // still uploads that file.
                mPicture.setVisibility(View.GONE);
            }
        };
    };
    /**
     * Keys for the last fix in default shared preferences; ADDRESS is always written as an empty
     * string.
     */
    private static final String LATITUDE = "latitude";
    private static final String LONGITUDE = "longitude";
    private static final String ADDRESS = "address";
    private ListView location_data_list;
    private LinearLayout location_data_null;
    private LocationAdapter adapter;
    /**
     * desc comes from the fix's extras and is shown as the address line; city, addrice and
     * province are copied from the fix and sent in the sign body.
     */
    private String desc="";
    private String city="";
    private String addrice="";
    private String province="";
    private LinearLayout location_data;
    /**
     * file is the picked photo and is deleted when PictureActivity reports removal; bitmap is its
     * thumbnail, decoded with the arguments 480 and 600.
     */
    private File file;
    private Bitmap bitmap;
    private Button gpsBtn,baiduBtn,amapBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location);
        mContext = this;
        // Views must be looked up before mMapView.onCreate, because mMapView is only assigned in
        // intview.
        intview();
        mMapView.onCreate(savedInstanceState);
        // MapView.onCreate has to run before initMap calls getMap; location starts last so its
        // callback finds the map and views ready.
        initMap();
        startAmap();
    }

    private void intview() {
        mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        mMapView = (MapView)findViewById(R.id.map_location);
        mTextView = (TextView)findViewById(R.id.text_loaction);
        mTextView_title = (TextView)findViewById(R.id.text_loaction_title);
        mData = (TextView)findViewById(R.id.data_loacation);
        mPicture_go = (TextView)findViewById(R.id.go_picture_location);
        mPicture = (TextView)findViewById(R.id.picture_location);
        mSign = (LinearLayout)findViewById(R.id.sign_loaction_button);
        layout_sign = (RelativeLayout)findViewById(R.id.layout_sign);
        go_sign_lacation = (RelativeLayout)findViewById(R.id.go_sign_lacation);
        go_sign_lacation_gone = (RelativeLayout)findViewById(R.id.go_sign_lacation_gone);
        location_background = (TextView)findViewById(R.id.location_background);
        location_data_list = (ListView)findViewById(R.id.location_data_list);
        location_data_null = (LinearLayout)findViewById(R.id.location_data_null);
        location_data = (LinearLayout)findViewById(R.id.location_data);

        // The sign entry stays disabled until onLocationChanged gets a non-null fix.
        go_sign_lacation.setClickable(false);
        // The header's right action opens the local sign-record page in WebViewActivity, but only
        // when its index.html exists on disk.
        initTopBarAll(R.id.location_actionbar,mContext.getResources().getString(R.string.signin), mContext.getResources().getString(R.string.sign_in_record), new HeaderView.OnRightClickListenner() {
            @Override
            public void onClick() {
                //打开本地html页面
                String zipFileName = "signRecord";
                // Path is the default unzip directory plus "/signRecord/index.html"; with a
                // directory of /d it is /d/signRecord/index.html.
                String path = FilePathUtils.getInstance().getDefaultUnzipFile() + "/" + zipFileName+"/index.html";
                if (!new File(path).exists()) {
                    ToastUtil.showToast(mContext, mContext.getResources().getString(R.string.html_address_is_null2));
                    return;
                }
                Intent intent_rili = new Intent(mContext, WebViewActivity.class);
        		intent_rili.putExtra("htmlPath", "file://" + path);//获取本地html文件
                startActivity(intent_rili);
            }
        });

        // Opening the panel refetches nearby customers every time. getcustomerId resets
        // getcustomerid first, so any earlier selection is dropped.
        go_sign_lacation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initAroundWindow();
                go_sign_lacation.setVisibility(View.GONE);
                layout_sign.setVisibility(View.VISIBLE);
                location_data.setVisibility(View.VISIBLE);
                location_background.setVisibility(View.VISIBLE);
            }
        });
        go_sign_lacation.setClickable(false);

        mSign.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no photo, sign at once; otherwise upload first, and uppicture calls
                // staff_signs only after the upload succeeds.
                if(filepath.equals("")){
                    staff_signs();
                }else{
                    uppicture(filepath,"https://www.app.example/xweb/v1/upload");
                }
            }
        });
        mPicture_go.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback gives the picked file's path. Decoding runs on a new thread to keep
                // it off the UI thread, and the result reaches the views through mHandler.
                AccessInstance.getInstance(mContext).goPicture(new AccessInstance.AccessCallBack() {

                    @Override
                    public void success(final String path) {
                        new Thread(){public void run() {
                            filepath = path;
                            file = new File(path);
                            JSONObject jsonObject = new JSONObject();
                            try {
                                jsonObject.put("imgName", file.getName());
                                jsonObject.put("size",file.length());
                                jsonObject.put("imgPath",path);
                                try {
                                    bitmap = BitmapUtil.decodeThumbBitmapForFile(path, 480, 600);
                                    if(bitmap!=null){
                                        Message msg = mHandler.obtainMessage(MSG_VISIBLE);
                                        msg.sendToTarget();
                                    }else{
                                        Message msg = mHandler.obtainMessage(MSG_GONG);
                                        msg.sendToTarget();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        };}.start();
                    }

                    // A failed pick changes nothing, so any earlier photo and preview stay as they
                    // were.
                    @Override
                    public void error(String error) {

                    }
                });
            }
        });
        // Tapping the preview opens PictureActivity with the path; a removal comes back through
        // onActivityResult.
        mPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext,PictureActivity.class);
                intent.putExtra("filepath",filepath);
                startActivityForResult(intent, REQUEST_CODE);
            }
        });
        // Tapping the backdrop only closes the panel. The photo and the chosen customer are kept
        // until the next opening refetches.
        location_background.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                go_sign_lacation.setVisibility(View.VISIBLE);
                layout_sign.setVisibility(View.GONE);
                location_data.setVisibility(View.GONE);
                location_background.setVisibility(View.GONE);
            }
        });

        gedata();
    }

    /**
     * Runs when PictureActivity returns with request and result code both 1. It deletes the photo,
     * restores the pick button and clears filepath and fId, so the next sign skips the upload.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode==REQUEST_CODE && resultCode==REQUEST_CODE) {
            Bundle bundle = data.getExtras();
            String requestResult = bundle.getString("back");
            file.delete();
            mPicture.setVisibility(View.GONE);
            mPicture_go.setVisibility(View.VISIBLE);
            filepath = "";
            fId = "";
        }
    }


    /**
     * Builds today's date as year-MM-dd. Calendar.MONTH is zero-based, hence the +1: month index 2
     * becomes 3 and is padded to "03", and day 5 is padded to "05".
     */
    private void gedata() {
        int year = 0,month = 0,date = 0;
        Calendar c = Calendar.getInstance();
        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH) + 1;
        date = c.get(Calendar.DAY_OF_MONTH);
        String lmonth,ldata;
        if(month < 10){
            lmonth = "0" + month;
        }else{
            lmonth = "" + month;
        }
        if (date < 10) {
            ldata = "0" + date;
        } else {
            ldata = ""+date;
        }
        mData.setText(year + "-" + lmonth +"-"+ ldata);
     
    }


    /**
     * The null check makes repeated calls a no-op after the first one has fetched and configured
     * the map.
     */
    private void initMap() {
        if (aMap == null) {
            aMap = mMapView.getMap();
            setUpMap();
        }

    }

    /**
     * Turns the map into a static view. The own-location layer and its button are off and every
     * gesture is disabled, so the camera only moves through addMarker.
     */
    private void setUpMap() {
        aMap.setLocationSource(this);
        aMap.getUiSettings().setMyLocationButtonEnabled(false);// 设置默认定位按钮是否显示
        aMap.setMyLocationEnabled(false);// 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位
        aMap.setMyLocationType(AMap.LOCATION_TYPE_LOCATE);// 定位一次，且将视角移动到地图中心点。
        try {
			 // The map's child at index 1 is hidden only when it is an ImageView or ZoomControls.
			 // The try block keeps a different child layout from crashing setup.
			 View zoomControls = mMapView.getChildAt(1);
			 if (zoomControls != null)
			    {
			        if (zoomControls instanceof ImageView
			            || zoomControls instanceof ZoomControls) 
			        {
			        	//隐藏地图上的控件
			        	zoomControls.setVisibility(View.INVISIBLE);
			        }
			    }
			} catch (Exception e) {
				e.printStackTrace();
			}
        
        UiSettings mUiSettings = aMap.getUiSettings();
        aMap.getUiSettings().setTiltGesturesEnabled(false);//是否允许手势中的倾斜操作
        aMap.getUiSettings().setScaleControlsEnabled(false);//设置比例尺是否显示
        aMap.getUiSettings().setZoomControlsEnabled(false);//设置是否自带缩放按钮
        aMap.getUiSettings().setRotateGesturesEnabled(false);//是否可用旋转操作
        aMap.getUiSettings().setZoomGesturesEnabled(false);//设置地图默认的缩放操作是否可用
		aMap.getUiSettings().setScrollGesturesEnabled(false);//设置地图是否允许移动

    }
          
    /**
     * Only latLng affects the result. It adds the locked-GPS icon there and moves the camera to
     * zoom level 15. Each call adds another marker without removing earlier ones.
     */
    private void addMarker(boolean isDel,String title,LatLng latLng,String address) {
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(latLng);
        Bitmap bmp = BitmapFactory.decodeResource(getResources(),R.drawable.navi_map_gps_locked);
        BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(bmp);
        markerOptions.icon(bitmapDescriptor);
        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng,15));
        aMap.addMarker(markerOptions);
    }
    /**
     * 开启定位
     */
    private void startAmap() {
        aMapManager = LocationManagerProxy.getInstance(this);
        // 此方法为每隔固定时间会发起一次定位请求，
        // 定位成功后在stopAmap()中调用removeUpdates()取消定位请求

        aMapManager.setGpsEnable(false);

        // Requests network ("lbs") positioning with a 2000 ms interval and 10 m distance, GPS
        // disabled. The first non-null fix calls stopAmap, so in effect the location is taken
        // once.
        aMapManager.requestLocationUpdates("lbs", 2000, 10,
                mAMapLocationListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // MapView needs each activity lifecycle call forwarded to it, as done here and in the
        // methods below.
        mMapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mMapView.onPause();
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
        // Also releases the location listener in case no fix arrived before the activity closed.
        stopAmap();
    }

    /**
     * 销毁定位
     */
    private void stopAmap() {
        // aMapManager is nulled afterwards, so a second call, such as from onDestroy after a fix,
        // does nothing.
        if (aMapManager != null) {
            aMapManager.removeUpdates(mAMapLocationListener);
            aMapManager.destory();
        }
        aMapManager = null;
    }

    /**
     * Only the AMapLocation overload of onLocationChanged does any work; the plain Location
     * overload and the provider callbacks are empty.
     */
    private AMapLocationListener mAMapLocationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(Location location) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onLocationChanged(AMapLocation location) {

            if (location != null) {
                // Stopping first keeps later fixes from adding more markers or starting more POI
                // searches.
                stopAmap();
                go_sign_lacation_gone.setVisibility(View.GONE);
                go_sign_lacation.setVisibility(View.VISIBLE);
                Double geoLat = location.getLatitude();
                Double geoLng = location.getLongitude();
                // The coordinates are kept as strings because they go into the customer query URL
                // and the sign body.
                getcustomerId_geoLng = geoLng+"";
                getcustomerId_geoLat = geoLat+"";
                desc = "";
                province = location.getProvince();
                city = location.getCity();
                addrice = location.getAddress();
                Bundle locBundle = location.getExtras();
                // When the extras are missing or lack "desc", the address line shows nothing.
                if (locBundle != null) {
                    String citycode = locBundle.getString("citycode");
                    desc = locBundle.getString("desc");
                }

                SharedPreferences.Editor editor = mPreferences.edit();
                editor.putString(LATITUDE, geoLat.toString());
                editor.putString(LONGITUDE, geoLng.toString());
                editor.putString(ADDRESS, "");
                // commit writes synchronously on the UI thread before the map and search work
                // below.
                editor.commit();
                String str = desc;
                LatLonPoint custom = new LatLonPoint(geoLat, geoLng);
                LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                addMarker(true,getResources().getString(R.string.current_location),latLng,"");
                // The city name from the fix is passed as the search's city argument.
                searchPOIAsyn(location.getCity(), location);
                mTextView.setText(str);
                go_sign_lacation.setClickable(true);
            } else {
                go_sign_lacation_gone.setVisibility(View.VISIBLE);
                go_sign_lacation.setVisibility(View.GONE);
                go_sign_lacation.setClickable(false);
                Toast.makeText(mContext, mContext.getResources().getString(R.string.location_error), Toast.LENGTH_SHORT).show();
            }
        }

    };


    /**
     * Builds a query for page 0 with an empty keyword, a '|'-separated category filter and the
     * given city, returning up to 10 items. The search is bounded to a 10000 m radius around the
     * fix, and results arrive in onPoiSearched. A null location skips the search.
     */
    private void searchPOIAsyn(String cityCode,AMapLocation location) {
        currentPage = 0;
        // 查询第一页的poi信息
        query = new PoiSearch.Query("", "地名地址信息|餐饮服务|购物服务|生活服务|住宿服务|风景名胜|商务住宅|政府机构及社会团体|交通设施服务|金融保险服务|公司企业|道路附属设施|地名地址信息|公共设施", cityCode);
        query.setPageSize(10);// 设置每页最多返回多少条poiitem
        query.setPageNum(currentPage);// 设置查第一页
        if (location != null) {
            PoiSearch poiSearch = new PoiSearch(this, query);
            poiSearch.setOnPoiSearchListener(this);
            poiSearch.setBound(new PoiSearch.SearchBound(new LatLonPoint(location.getLatitude(), location.getLongitude()), 10000, true));
            poiSearch.searchPOIAsyn();//开始搜索POI
        }
    }
    /**
     * Same search as above, but centred on a LatLonPoint; a null point skips it.
     */
    private void searchPOIAsyn(String cityCode,LatLonPoint latLonPoint) {
        currentPage = 0;
        query = new PoiSearch.Query("", "地名地址信息|餐饮服务|购物服务|生活服务|住宿服务|风景名胜|商务住宅|政府机构及社会团体|交通设施服务|金融保险服务|公司企业|道路附属设施|地名地址信息|公共设施", cityCode);
        query.setPageSize(10);// 设置每页最多返回多少条poiitem
        query.setPageNum(currentPage);// 设置查第一页
        if (latLonPoint != null) {
            PoiSearch poiSearch = new PoiSearch(this, query);
            poiSearch.setOnPoiSearchListener(this);
            poiSearch.setBound(new PoiSearch.SearchBound(new LatLonPoint(latLonPoint.getLatitude(), latLonPoint.getLongitude()), 10000, true));
            poiSearch.searchPOIAsyn();//开始搜索POI
        }
    }

    @Override
    public void onPoiItemSearched(PoiItem poiItem, int i) {

    }

    @Override
    public void activate(OnLocationChangedListener onLocationChangedListener) {
    }

    @Override
    public void deactivate() {
    }

    /**
     * Only the first item's title is used. An empty or null result leaves the heading unchanged.
     */
    @Override
    public void onPoiSearched(PoiResult result, int rCode) {
        if (result == null || result.getPois() == null || result.getPois().isEmpty()) {
            return;
        }
        String title = result.getPois().get(0).getTitle();
        mTextView_title.setText(title);
    }
    /**
     * The click handler reads list1 when a row is tapped, so it always sees the list from the
     * latest fetch.
     */
    private void initAroundWindow() {
        getcustomerId();
        location_data_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Single selection: every row's "select" flag is cleared, then the tapped row is
                // flagged and its "id" becomes the customer sent by staff_signs.
                for(JSONObject object : list1){
                    try {
                        object.put("select",false);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                JSONObject jsonObject_chose = list1.get(position);
                getcustomerid = jsonObject_chose.opt("id");
                try {
                    jsonObject_chose.put("select",true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Set from the fix. Until a fix arrives they are empty, so a customer query before then sends
     * empty coordinates.
     */
    private String getcustomerId_geoLat="";
    private String getcustomerId_geoLng="";
    public ArrayList<JSONObject> list1;
    private ArrayList<JSONObject> list2;
    private ArrayList<JSONObject> list3;
    private ArrayList<JSONObject> list4;
    private ArrayList<JSONObject> list5;
    private ArrayList<JSONObject> list6;
    /**
     * An empty string means no customer is chosen; it is sent as customerId as-is.
     */
    private Object getcustomerid = "";
    /**
     * Sends a GET with longitude and latitude as query parameters while a loading indicator shows.
     * Each element of the response's "data" array becomes a row with id, title, address and a
     * fixed number "1". list1 and the adapter are replaced on every call.
     */
    public void getcustomerId() {
        getcustomerid = "";
        String url =  "https://www.app.example/xweb/v1/customers/locate?" +
                "longitude="+getcustomerId_geoLng+"" +
                "&latitude="+getcustomerId_geoLat;

        OkHttpManager.request(ct, OkHttpManager.REQUEST_TYPE.get)
                .setUrl(url)
                .setShowLoading(true)
                .execute(new NetCallbckListenner() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {

                       JSONArray data_array = jsonObject.optJSONArray("data");

                        list1 = new ArrayList<>();
                        // With no array or an empty one, the empty-state view replaces the list.
                        if(data_array != null && data_array.length() > 0){
                            location_data_list.setVisibility(View.VISIBLE);
                            location_data_null.setVisibility(View.GONE);

                        for (int i = 0; i < data_array.length(); i++) {
                            JSONObject getcustomer_Data = new JSONObject();
                            try {
                                JSONObject data_object = (JSONObject)data_array.get(i);
                                // optString turns missing keys into "". A row whose parsing fails
                                // partway is still added with the keys set so far.
                                getcustomer_Data.put("id", data_object.optString("ID"));
                                getcustomer_Data.put("title", data_object.optString("NAME"));
                                getcustomer_Data.put("address", data_object.optString("ADDRESS"));
                                getcustomer_Data.put("number", "1");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            list1.add(getcustomer_Data);
                        }}else{
                            location_data_list.setVisibility(View.GONE);
                            location_data_null.setVisibility(View.VISIBLE);
                        }
                        if(list1==null||list1.size()==0){
                            location_data_list.setVisibility(View.GONE);
                            location_data_null.setVisibility(View.VISIBLE);
                        }else{
                            location_data_list.setVisibility(View.VISIBLE);
                            location_data_null.setVisibility(View.GONE);
                        }


                        // A new adapter is built over the fresh list1 object that the click
                        // handler also reads and changes.
                        adapter = new LocationAdapter(list1,mContext);
                        location_data_list.setAdapter(adapter);
                    }

                    @Override
                    public void onError(String errorMessage) {
                     // On failure the server message is toasted, and the list keeps whatever it
                     // showed before.
                     Toast.makeText(mContext,errorMessage,Toast.LENGTH_SHORT).show();
                    }
                });

    }

    /**
     * Builds the JSON body from the address parts, a fixed country value, the coordinate strings,
     * the chosen customer and the photo id, which is empty when no photo was uploaded. It then
     * posts the body as a JSON string.
     */
    public void staff_signs() {
        JSONObject Object = new JSONObject();
        try {
            Object.put("address", addrice);
            Object.put("country", "中国");
            Object.put("province", province);
            Object.put("city", city);
            Object.put("longitude", getcustomerId_geoLng);
            Object.put("latitude", getcustomerId_geoLat);
            Object.put("customerId", getcustomerid);
            Object.put("picFileId", fId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Map<String, String> hardData = new HashMap<String, String>();
        // The header marks the posted string as JSON.
        hardData.put("content-Type", "application/json");
        String url = "https://www.app.example/xweb/v1/staff_signs";
        OkRequest request = OkHttpManager.request(mContext, OkHttpManager.REQUEST_TYPE.postString);
        request.setUrl(url);
        request.setContent(Object.toString());
        request.setHeaders(hardData);
        request.setShowLoading(true);


        request.execute(new NetCallbckListenner() {
            @Override
            public void onResponse(JSONObject jsonObject) {


                // State is reset and the form closed after every successful sign. The record page
                // opens only when it exists; otherwise a toast says it is missing.
                String zipFileName = "signRecord";
                String path = FilePathUtils.getInstance().getDefaultUnzipFile() + "/" + zipFileName+"/index.html";
                if (!new File(path).exists()) {
                    ToastUtil.showToast(mContext, mContext.getResources().getString(R.string.html_address_is_null2));
                    
                }else{
                    Intent intent_rili = new Intent(mContext, WebViewActivity.class);
                    intent_rili.putExtra("htmlPath", "file://" + path);//获取本地html文件
                    startActivity(intent_rili);
                }
                go_sign_lacation.setVisibility(View.VISIBLE);
                layout_sign.setVisibility(View.GONE);
                location_data.setVisibility(View.GONE);
                location_background.setVisibility(View.GONE);
                mPicture.setVisibility(View.GONE);
                mPicture_go.setVisibility(View.VISIBLE);
                Toast.makeText(mContext,getResources().getString(R.string.sign_in_success),Toast.LENGTH_SHORT).show();
                filepath="";
                getcustomerid="";
                fId = "";
            }

            @Override
            public void onError(String errorMessage) {
                Toast.makeText(mContext,errorMessage,Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * File id returned by the upload and sent as picFileId; empty when no photo was uploaded.
     */
    private String fId = "";
    /**
     * Posts the file as a multipart form field named "file" while a loading indicator shows.
     * staff_signs runs only after the upload succeeds, so the sign record carries the new fId.
     */
    public void uppicture(String filePath, final String url){
        OkHttpManager.upload(mContext, OkHttpManager.UPLOAD_TYPE.form)
                .setUrl(url)
                .setShowLoading(true)
                .addFormFile("file",new File(filePath))
                .execute(new NetCallbckListenner() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        try {
                            // optString gives "" when the response has no "fId", so the sign would
                            // then go out without a photo id.
                            fId = jsonObject.optString("fId");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Log.e("yanzheng","照片上传成功     "+jsonObject.toString());
                        staff_signs();
                    }

                    @Override
                    public void onError(String errorMessage) {
                        JSONObject object = new JSONObject();
                        try {
                            object.put("status","1");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // A failed upload sends no sign request and keeps filepath, so the next
                        // tap retries the upload.
                        Toast.makeText(mContext,getResources().getString(R.string.upload_failure),Toast.LENGTH_SHORT).show();
                        Log.e("yanzheng","照片上传失败   "+errorMessage);
                    }
                });

    }
}
