/*
 * Shows the signed-in employee's customers as count pins on an AMap map, with filters by customer
 * name, by service organisation or by retailer level. onCreate builds the views, attaches the
 * MapView and runs initMap, which redraws the last saved position and makes this activity the
 * map's LocationSource. The first location fix is saved to SharedPreferences and starts
 * Customers_search, whose response rebuilds every pin. Customers that share a coordinate are
 * grouped under one marker, and tapping it fills the bottom list panel through the shared
 * mMakerList. The role code picks which filter is shown and which filter list is fetched; the
 * chosen orgid and level stay in fields that every later search reads.
 */
package com.selvono.app.other;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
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
import com.amap.api.services.core.PoiItem;
import com.selvono.AppContext;
import com.selvono.adapter.DaohangAdapter2;
import com.selvono.net.NetCallbckListenner;
import com.selvono.net.OkHttpManager;
import com.selvono.utils.Base64Of3Des;
import com.selvono.utils.Util;
import com.selvono.view.MyPullUpListView;
import com.panda.safe.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GaodeMapActivity2 extends BaseActivity implements View.OnClickListener, LocationSource {
    /**
     * SharedPreferences keys for the last fix, written in onLocationChanged and read back in
     * initMap on the next start.
     */
    private final static String LATITUDE = "latitude";//纬度
    private final static String LONGITUDE = "longitude";//经度
    private final static String ADDRESS = "address";//地址
    private AMap aMap;
    private MapView mMapView;
    private OnLocationChangedListener mListener;
    private LocationManagerProxy mAMapLocationManager;
    /**
     * Latest fix from the location callback; it stays null until the first fix arrives, and
     * onClick and Customers_search check for that.
     */
    private AMapLocation mAMapLocation;//zuihoudingwei
    private SharedPreferences mPreferences;
    private View mContents;
    private TextView mDaohang, mSearch_address;
    private EditText mSearch_customer;
    /**
     * Holds whichever single pin was added last (own position, POI result or navigation icon);
     * each of those helpers overwrites it.
     */
    private Marker mLastMarker;//标记当前位置的marker
    /**
     * Polylines added by addLine, kept so clearMarkerAndPoly can remove them.
     */
    private List<Polyline> mPolylines = new ArrayList<Polyline>();
    /**
     * Points appended by getAddressByLatLng; the list size gives the number shown on each new line
     * marker.
     */
    private List<LatLng> mlatLngs = new ArrayList<LatLng>();
    /**
     * Count markers from the two-argument addMarker and addLineMarker, removed together in
     * clearMarkerAndPoly.
     */
    private List<Marker> mMarkers = new ArrayList<Marker>();
    /**
     * Markers from the three-argument addMarker; the customer-search result branch of
     * onActivityResult removes them all before it adds a new one.
     */
    private List<Marker> mMarkers_b = new ArrayList<Marker>();
    /**
     * Cleared and removed on each location fix when set.
     */
    private Marker tempMarker;//标记点击marker的poiinfoWindow
    private MyAMapLocationListener mMapLocationListener;
    /**
     * Last point picked through SearchGaoDeMapActivity, kept so Customers_search can put its pin
     * back after aMap.clear() wipes the map.
     */
    private LatLng resultLatLng;
    private Context mContext;
    /**
     * Request codes that onActivityResult uses to tell the address search apart from the customer
     * search.
     */
    private int REQUEST_CODE_SEARCH = 1;
    private int REQUEST_CODE_SEARCH_kehu = 2;
    private LinearLayout mIv_back;
    public ArrayList<JSONObject> list1;
    public ArrayList<JSONObject> list2;
    public ArrayList<JSONObject> list3;
    /**
     * list_gugong is rebuilt as a one-entry list each time a customer comes back from the customer
     * search.
     */
    private ArrayList<JSONObject> list_customers, list_gugong;
    private View view;
    private PopupWindow mPopupWindow_Org, mPopupWindow_level_rule;
    private DaohangAdapter2 mDaohangAdapter;

    private RelativeLayout service_type_rl, level_rule_type_rl, account_msg;
    private TextView service_type_name_tv, service_type_name_right_tv;
    private TextView level_rule_type_name_tv, level_rule_type_name_right_tv;

    /**
     * Region and city codes copied from each fix in onLocationChanged.
     */
    private String adcode;
    private String cityCode;
    private String cityad;
    private String location_cityCode;
    private View tv_search_address_view;
    /**
     * Groups customers by LatLng.toString() of their coordinate, so customers at one point share
     * one marker; Customers_search rebuilds it on every response.
     */
    private Map<String, ArrayList<JSONObject>> mapCustomer = new HashMap<String, ArrayList<JSONObject>>();
    /**
     * Popup rows for the organisation filter; row 0 is a copy of the first organisation renamed to
     * the "select all" label.
     */
    private List<JSONObject> mOrgPathListData = new ArrayList<JSONObject>();
    private List<JSONObject> mMemberLevelRuleList = new ArrayList<JSONObject>();
    /**
     * Empty until onCreate reads the employee type; the value picks which filter bar is shown.
     */
    private String rolecode = "";
    /**
     * Filter values put straight into the search URL; an empty string sends the parameter with no
     * value, and picking popup row 0 resets the value to empty.
     */
    private String level = "";
    private String orgid = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both window settings have to be made before setContentView, because Android rejects
        // requestWindowFeature once content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE); // 无标题
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // 只能竖屏
        super.onCreate(savedInstanceState);
        // mContext must be set before initView, which builds the SharedPreferences from it.
        mContext = this;
        setContentView(R.layout.activity_map_gaode_crm2);
        // initView assigns mMapView and the bottom panel view, so it must run before
        // mMapView.onCreate and initMap use them.
        initView();

        // The MapView has to get onCreate before initMap calls getMap on it.
        mMapView.onCreate(savedInstanceState); // 此方法必须重写
        initMap();
        // rolecode is read after initMap, so the location flow can start before the role-specific
        // filters are set up.
        rolecode = AppContext.getInstance().employeeType;
        mSearch_customer.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's search action hides the soft keyboard and runs the same search as
                // the search button; returning true marks the action as handled.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    //隐藏键盘
                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm.isActive()) {
                        imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                    }
                    Customers_search();
                    return true;
                }
                return false;
            }
        });
        // Codes "001" and "007" show the organisation filter and the address search and load the
        // organisation list; "002" shows the level filter instead and hides the address search;
        // any other code leaves the layout's default visibility and loads neither list.
        if (rolecode.equals("001") || rolecode.equals("007")) {
            service_type_rl.setVisibility(View.VISIBLE);
            service_type_name_tv.setText("所有服务商");
            mSearch_address.setVisibility(View.VISIBLE);
            tv_search_address_view.setVisibility(View.VISIBLE);
            // 服务商列表
            findOrgPathList();

            // The level filter is hidden here so only one filter bar shows for these roles.
            level_rule_type_rl.setVisibility(View.GONE);
        } else if (rolecode.equals("002")) {
            // For this role the organisation filter is hidden and the level list is fetched
            // instead.
            service_type_rl.setVisibility(View.GONE);
            level_rule_type_rl.setVisibility(View.VISIBLE);
            level_rule_type_name_tv.setText("零售商等级");

            mSearch_address.setVisibility(View.GONE);
            tv_search_address_view.setVisibility(View.GONE);
            //零售商等级rule筛选接口
            getMemberLevelRuleList();
        }

    }

    /**
     * 服务商类型
     */
    public void showServiceTypeCalendar() {
        // Builds a new popup and adapter on each open, over mOrgPathListData as filled by
        // findOrgPathList; if that request has not answered yet, the list is empty.
        try {
            service_type_name_right_tv.setBackgroundResource(R.drawable.ic_home_cy_up);
            // 利用layoutInflater获得View
            LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View outerView = layoutInflater.inflate(R.layout.type_popwindow, null);
            // 下拉式 弹出 pop菜单 参数 2 3：确定大小
            ListView data_listview = (ListView) outerView.findViewById(R.id.data_listview);
            OrgMemberLevelRuleAdapter mOrgMemberLevelRuleAdapter = new OrgMemberLevelRuleAdapter(mOrgPathListData, this);
            data_listview.setAdapter(mOrgMemberLevelRuleAdapter);

            data_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        // Row 0 is the "select all" copy that findOrgPathList inserts, so choosing
                        // it clears orgid and brings back the default label. Any other row takes
                        // its "id" through getString, which throws when the key is missing; the
                        // catch then skips the dismiss and the search.
                        JSONObject json_item = (JSONObject) parent.getAdapter().getItem(position);
                        Log.e("lx", position + "=======OrgMemberLevelRuleAdapter======onItemClick====" + json_item.toString());
                        if (0 == position) {
                            orgid = "";
                            service_type_name_tv.setText("所有服务商");
                        } else {
                            orgid = json_item.getString("id");
                            service_type_name_tv.setText(json_item.optString("name", "所有服务商"));
                        }
                        mPopupWindow_Org.dismiss();
                        // Choosing a row runs a new search at once with the updated orgid.
                        Customers_search();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            // 背景图片
            ColorDrawable dw = new ColorDrawable(0);
            // Width is 180 dp in pixels and height wraps the list. Focusable plus
            // outside-touchable lets a tap outside close it, and the dismiss listener turns the
            // arrow back down.
            mPopupWindow_Org = new PopupWindow(outerView, Util.dip2px(mContext, 180), ViewGroup.LayoutParams.WRAP_CONTENT, true);
            mPopupWindow_Org.setBackgroundDrawable(dw);
            mPopupWindow_Org.setFocusable(true);
            mPopupWindow_Org.setTouchable(true);
            mPopupWindow_Org.setOutsideTouchable(true);
            mPopupWindow_Org.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    service_type_name_right_tv.setBackgroundResource(R.drawable.ic_home_cy_down);
                }
            });
            // 区域
            mPopupWindow_Org.showAsDropDown(service_type_rl);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 零售商等级
     */
    public void showTypeLevelRuleCalendar() {
        // Same flow as showServiceTypeCalendar, but over mMemberLevelRuleList and writing the
        // level filter.
        try {
            level_rule_type_name_right_tv.setBackgroundResource(R.drawable.ic_home_cy_up);
            // 利用layoutInflater获得View
            LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View outerView = layoutInflater.inflate(R.layout.type_popwindow, null);
            // 下拉式 弹出 pop菜单 参数 2 3：确定大小
            ListView data_listview = (ListView) outerView.findViewById(R.id.data_listview);
            OrgMemberLevelRuleAdapter mOrgMemberLevelRuleAdapter = new OrgMemberLevelRuleAdapter(mMemberLevelRuleList, this);
            data_listview.setAdapter(mOrgMemberLevelRuleAdapter);

            data_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        JSONObject json_item = (JSONObject) parent.getAdapter().getItem(position);
                        Log.e("lx", position + "=======OrgMemberLevelRuleAdapter======onItemClick====" + json_item.toString());
                        // Position 0 is the "select all" row added by getMemberLevelRuleList, so
                        // it clears level. Other rows give their "level" value, and the label
                        // falls back to the default when "name" is missing.
                        if (0 == position) {
                            level = "";
                            level_rule_type_name_tv.setText("零售商等级");
                        } else {
                            level = json_item.getString("level");
                            level_rule_type_name_tv.setText(json_item.optString("name", "零售商等级"));
                        }
                        mPopupWindow_level_rule.dismiss();
                        Customers_search();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            // 背景图片
            ColorDrawable dw = new ColorDrawable(0);
            // The popup is built new on each open and replaces the previous one held in this
            // field.
            mPopupWindow_level_rule = new PopupWindow(outerView, Util.dip2px(mContext, 180), ViewGroup.LayoutParams.WRAP_CONTENT, true);
            mPopupWindow_level_rule.setBackgroundDrawable(dw);
            mPopupWindow_level_rule.setFocusable(true);
            mPopupWindow_level_rule.setTouchable(true);
            mPopupWindow_level_rule.setOutsideTouchable(true);
            mPopupWindow_level_rule.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    level_rule_type_name_right_tv.setBackgroundResource(R.drawable.ic_home_cy_down);
                }
            });
            // 区域
            mPopupWindow_level_rule.showAsDropDown(level_rule_type_rl);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化地图中各对象
     */
    private void initMap() {
        // A non-null aMap means the map is already set up; onDestroy nulls it.
        if (aMap != null)
            return;
        // The location listener is created before setUpMap registers this activity as
        // LocationSource, so activate always has a listener to register.
        aMap = mMapView.getMap();
        mMapLocationListener = new MyAMapLocationListener();
        setUpMap();
        // 展示上次记录在SharedPreferences中的位置信息
        String latitude = mPreferences.getString(LATITUDE, "");
        // The saved values are the strings written by onLocationChanged; the pin is only drawn
        // when both coordinates were stored, and Double.parseDouble turns them back into numbers.
        String longitude = mPreferences.getString(LONGITUDE, "");
        String address = mPreferences.getString(ADDRESS, "");
        if (!TextUtils.isEmpty(latitude) && !TextUtils.isEmpty(longitude)) {
            LatLng latLng = new LatLng(Double.parseDouble(latitude),
                    Double.parseDouble(longitude));
            addMarker(true, getResources().getString(R.string.current_location), latLng, address);
        }
    }

    /**
     * 设置地图参数
     */
    private void setUpMap() {
        // With this activity as LocationSource, the map calls activate and deactivate to start and
        // stop fixes.
        aMap.setLocationSource(this);// 设置定位监听
        aMap.getUiSettings().setMyLocationButtonEnabled(false); // 设置默认定位按钮不显示
        aMap.setMyLocationEnabled(true);// 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位，默认是false
        // LOCATION_TYPE_LOCATE asks the map to show the location layer without following the user.
        aMap.setMyLocationType(AMap.LOCATION_TYPE_LOCATE);

        UiSettings uiSettings = aMap.getUiSettings();
        uiSettings.setTiltGesturesEnabled(false);//设置地图是否可以倾斜
        uiSettings.setScaleControlsEnabled(true);//设置比例尺是否显示
        uiSettings.setZoomControlsEnabled(false);//不显示缩放按钮
        uiSettings.setRotateGesturesEnabled(false);//设置地图是否可以旋转

        // The adapter is bound to mMakerList, so the marker click handler refills that same list
        // and calls notifyDataSetChanged instead of making a new adapter.
        mDaohangAdapter = new DaohangAdapter2(mMakerList, mContext, true);
        // The list and count view live in the bottom panel view from initView; setUpMap relies on
        // initView having run first.
        MyPullUpListView listView = (MyPullUpListView) view.findViewById(R.id.listview);
        TextView tv_count = (TextView) view.findViewById(R.id.tv_count);
        listView.setAdapter(mDaohangAdapter);

        aMap.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // The customer list attached by one of the list-taking addMarker overloads; the
                // own-position and address pins carry none.
                List<JSONObject> list = (ArrayList) marker.getObject();
                // A marker with a non-empty list opens the panel, copies its customers into
                // mMakerList, caps the list height at 3 rows and shows the number of customers.
                // Pins with no list leave the panel as it is.
                if (list != null && list.size() > 0) {
                    view.setVisibility(View.VISIBLE);
                    mMakerList.clear();
                    mMakerList.addAll(list);

                    mDaohangAdapter.notifyDataSetChanged();
                    setListViewHeightBasedOnChildren(listView, 3);

                    // The count text is the list size; for a pin grouping 4 customers it reads
                    // "4".
                    String number = null;
                    JSONObject object = list.get(0);
                    try {
                        number = list.size() + "";
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    tv_count.setText(number);
                }
                marker.hideInfoWindow();
                return false;
            }
        });
        // A tap on empty map hides the customer panel.
        aMap.setOnMapClickListener(new AMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                view.setVisibility(View.GONE);
            }
        });
// 设置 infoWindow 点击事件监听器
        aMap.setOnInfoWindowClickListener(new AMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                // A tap on an info window hides account_msg when that view is set, and closes the
                // window.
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
     * Sets the ListView height to fit at most maxVisit rows. It adds the height of each of the
     * first min(count, maxVisit) rows and a divider between each pair of rows. Example: 5 rows of
     * 60 px, a 2 px divider and maxVisit 3 give 3*60 + 2*2 = 184 px. With no adapter it returns
     * and leaves the height alone; with zero rows the height becomes 0.
     */
    public void setListViewHeightBasedOnChildren(ListView listView, int maxVisit) {
        // 获取ListView对应的Adapter
        DaohangAdapter2 listAdapter = (DaohangAdapter2) listView.getAdapter();
        if (listAdapter == null) {
            return;
        }

        int totalHeight = 0;
        int len = listAdapter.getCount();

        // The divider is added only between rows, never before the first one.
        for (int i = 0; i < len && i < maxVisit; i++) { // listAdapter.getCount()返回数据项的数目
// item的偏移量
            if (i != 0)
                totalHeight += listView.getDividerHeight();
            // 获取listView的item项
            View listItem = listAdapter.getView(i, null, listView);
            // measure(0, 0) passes UNSPECIFIED specs, so each row reports the height it wants
            // rather than one limited by the list.
            listItem.measure(0, 0); // 计算子项View 的宽高
            totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
// listView.getDividerHeight()获取子项间分隔符占用的高度
// params.height最后得到整个ListView完整显示需要的高度
        params.height = totalHeight;
        listView.setLayoutParams(params);
    }

    /**
     * Backing list shared by DaohangAdapter2 and the marker click handler; it is filled from the
     * tapped marker's customer list.
     */
    private List<JSONObject> mMakerList = new ArrayList<JSONObject>();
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
     * Finds the views and wires the click handlers; it also creates mPreferences, which initMap
     * reads soon after.
     */
    private void initView() {
        mSearch_address = (TextView) findViewById(R.id.tv_search_address);
        mSearch_customer = (EditText) findViewById(R.id.tv_search_customer);
        tv_search_address_view = findViewById(R.id.tv_search_address_view);

        mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        findViewById(R.id.map_custom_loc).setOnClickListener(this);
        // titleTxt is read from the launching intent but not shown anywhere in this method.
        String titleTxt = getIntent().getStringExtra("titleTxt");
        // Bottom panel that holds the customer list and count; searches, map taps and returning
        // results hide it.
        view = findViewById(R.id.layout_bottom_map_crm);
        mMapView = (MapView) findViewById(R.id.knd_map_gaode);
        mIv_back = (LinearLayout) findViewById(R.id.iv_back);
        mSearch_address.setOnClickListener(this);
        mSearch_customer.setOnClickListener(this);
        // The back area closes the activity.
        mIv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        service_type_name_tv = (TextView) findViewById(R.id.service_type_name_tv);
        service_type_name_right_tv = (TextView) findViewById(R.id.service_type_name_right_tv);
        service_type_rl = (RelativeLayout) findViewById(R.id.service_type_rl);
        service_type_rl.setOnClickListener(this);

        level_rule_type_name_tv = (TextView) findViewById(R.id.level_rule_type_name_tv);
        level_rule_type_name_right_tv = (TextView) findViewById(R.id.level_rule_type_name_right_tv);
        level_rule_type_rl = (RelativeLayout) findViewById(R.id.level_rule_type_rl);
        level_rule_type_rl.setOnClickListener(this);

        // The search button runs the same search as the keyboard's search action.
        findViewById(R.id.tv_search_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Customers_search();
            }
        });
    }

    /**
     * Handles four views: re-center on the last fix, open the address search, and open either of
     * the two filter popups.
     */
    @Override
    public void onClick(View v) {
        int vId = v.getId();
        // changeLatLng moves the camera to the last fix and keeps the zoom. Nothing happens before
        // the map exists or before the first fix has arrived.
        if (vId == R.id.map_custom_loc) {
            if (aMap == null || mAMapLocation == null)
                return;
            aMap.animateCamera(CameraUpdateFactory.changeLatLng(new LatLng(
                    mAMapLocation.getLatitude(), mAMapLocation.getLongitude())));
        } else if (vId == R.id.tv_search_address) {
            // The picked place comes back to onActivityResult under REQUEST_CODE_SEARCH.
            startActivityForResult(new Intent(mContext, SearchGaoDeMapActivity.class), REQUEST_CODE_SEARCH);
        } else if (vId == R.id.service_type_rl) {
            showServiceTypeCalendar();
        } else if (vId == R.id.level_rule_type_rl) {
            showTypeLevelRuleCalendar();
        }
    }

    /**
     * Handles two results: a place from SearchGaoDeMapActivity and a single customer for the
     * customer search.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The panel is hidden first so it does not show an old customer list over the new view.
        view.setVisibility(View.GONE);
        if (requestCode == REQUEST_CODE_SEARCH) {
            // The place's LatLonPoint is kept in resultLatLng, the camera moves there at zoom 5,
            // and a location pin is added. Customers_search adds this pin again after each map
            // clear.
            if (resultCode == SearchGaoDeMapActivity.RESULT_CODE_SEARCH) {
                Bundle bundle = data.getExtras();
                PoiItem data_poiItem = (PoiItem) bundle.get("data");
                Log.i("kehu", data_poiItem.getLatLonPoint().toString());
                resultLatLng = new LatLng(data_poiItem.getLatLonPoint().getLatitude(), data_poiItem.getLatLonPoint().getLongitude());
                aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(resultLatLng, 5));
                addMarker2(resultLatLng);
                Log.i("kehu", data_poiItem.getCityCode().toString());
            }
        } else if (requestCode == REQUEST_CODE_SEARCH_kehu)//搜客户
            if (data != null) {
                // The customer result comes as string extras. canView "1" becomes isture true, and
                // any other value leaves it false.
                Bundle bundle = data.getExtras();
                String id = (String) bundle.get("id");
                String name = (String) bundle.get("name");
                String address = (String) bundle.get("address");
                String longitude = (String) bundle.get("longitude");
                String latitude = (String) bundle.get("latitude");
                String ownerStaffMobile = (String) bundle.get("ownerStaffMobile");
                String ownerStaffName = (String) bundle.get("ownerStaffName");
                String canView = (String) bundle.get("canView");
                boolean isture = false;
                if (canView.equals("1")) {
                    isture = true;
                }
                // The coordinates are parsed with Double.parseDouble, so missing or non-numeric
                // strings make it throw.
                LatLng latLng = new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));
                aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 5));

                // Builds a one-customer entry in the same key layout that the panel adapter reads
                // (title, address, lat, lon, number). "number" is "1", which tells the
                // three-argument addMarker to draw the blue pin.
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
                // Removes each earlier customer-search pin so only the latest result stays. The
                // Marker objects stay in mMarkers_b.
                for (Marker mMarker : mMarkers_b) {
                    mMarker.remove();// 清除所有Marker点
                }
                // The third argument only selects this overload; the marker stores list_gugong so
                // tapping it shows this customer in the panel.
                addMarker(latLng, list_gugong, "c");
            }
    }

    /**
     * Called by the map because of setLocationSource. It keeps the listener and starts network
     * location updates every 2000 ms or 10 m, but only while no manager exists, so repeat calls do
     * not register twice.
     */
    @Override
    public void activate(OnLocationChangedListener listener) {
        mListener = listener;
        if (mAMapLocationManager == null) {
            mAMapLocationManager = LocationManagerProxy.getInstance(this);
            mAMapLocationManager.requestLocationUpdates(LocationProviderProxy.AMapNetwork, 2000, 10, mMapLocationListener);
        }
    }

    /**
     * Drops the listener so onLocationChanged ignores later fixes, stops the updates, and nulls
     * the manager so the next activate can build a new one.
     */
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
     * Adds the own-position pin and moves the camera there at zoom 5; isDel, title and address
     * have no effect on the result.
     */
    private void addMarker(boolean isDel, String title, LatLng latLng, String address) {
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(latLng);
        Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.navi_map_gps_locked);
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bmp));
        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 5));
        mLastMarker = aMap.addMarker(markerOptions);
    }

    /**
     * Replaces the previous single pin with the navigation icon at latLng.
     */
    private void addMarker(LatLng latLng) {
        if (mLastMarker != null) {
            mLastMarker.remove();
        }
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(latLng);
        Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_cmap_daohang);
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bmp));
        mLastMarker = aMap.addMarker(markerOptions);
    }

    /**
     * Adds the search-location pin without moving the camera or removing the previous pin, and
     * records it as mLastMarker.
     */
    private void addMarker2(LatLng latLng) {
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(latLng);
        Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_dt_map_location);
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bmp));
        mLastMarker = aMap.addMarker(markerOptions);
    }


    /**
     * 添加显示该坐标客户数量的标记
     */
    private void addMarker(LatLng latLng, ArrayList<JSONObject> list) {
        // Adds a count pin for one coordinate group; the label is the group size, e.g. a group of
        // 3 reads "3". The list must not be empty because list.get(0) throws on an empty list.
        // Both branches draw the same text bitmap, and the list is attached to the marker for the
        // click handler.
        String number = list.size() + "";//数量
        JSONObject object = list.get(0);

        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(latLng);

        if (Integer.parseInt(number) == 1) {
            View view = View.inflate(mContext, R.layout.map_maker_icon, null);
            TextView textView = (TextView) view.findViewById(R.id.map_maker_icon_txt);
            textView.setText("" + number);
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(getViewBitmap(textView)));
        } else {
            View view = View.inflate(mContext, R.layout.map_maker_icon, null);
            TextView textView = (TextView) view.findViewById(R.id.map_maker_icon_txt);
            textView.setText("" + number);
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(getViewBitmap(textView)));
        }
        Marker marker = aMap.addMarker(markerOptions);
        // The attached list is what onMarkerClick reads back through getObject.
        marker.setObject(list);
        marker.hideInfoWindow();
        mMarkers.add(marker);
    }

    private void addMarker(LatLng latLng,ArrayList<JSONObject> list, String bule) {
        String number = null;//数量
        JSONObject object=list.get(0);
        try {
           // The count comes from the first entry's "number" field, not from the list size.
           number= object.optString("number");
        } catch (Exception e) {
            e.printStackTrace();
        }

        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(latLng);

        // A missing or non-numeric "number" makes Integer.parseInt throw here. "1" uses the blue
        // drawable; any other count draws the text bitmap.
        if (Integer.parseInt(number) == 1) {
            Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_cmap_blue);
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bmp));
        } else {
            View view = View.inflate(mContext, R.layout.map_maker_icon, null);
            TextView textView = (TextView) view.findViewById(R.id.map_maker_icon_txt);
            textView.setText("" + number);
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(getViewBitmap(textView)));
        }
        Marker marker = aMap.addMarker(markerOptions);
        marker.setObject(list);
        marker.hideInfoWindow();
        // Tracked separately from mMarkers so the customer-search result can be removed on its
        // own.
        mMarkers_b.add(marker);
    }

    /**
     * Adds a numbered text marker with its info window offset by 50 dp and 70 dp, tracked in
     * mMarkers for clearMarkerAndPoly.
     */
    private void addLineMarker(LatLng latLng, int size) {
        String txt = "" + size;
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(latLng);

        View view = View.inflate(mContext, R.layout.map_maker_icon, null);
        TextView textView = (TextView) view.findViewById(R.id.map_maker_icon_txt);
        textView.setText(txt);

        // The offset is converted to pixels through dp2px, so the gap is the same across screen
        // densities.
        markerOptions.setInfoWindowOffset(dp2px(mContext, 50), dp2px(mContext, 70));
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(getViewBitmap(textView)));

        Marker marker = aMap.addMarker(markerOptions);
        mMarkers.add(marker);
    }

    /**
     * Draws a solid geodesic segment 1.5 dp wide in an opaque red and keeps it for removal.
     */
    private void addLine(LatLng start, LatLng end) {
        Polyline polyline = aMap.addPolyline(new PolylineOptions().add(start, end).
                width(dp2px(mContext, 1.5f)).setDottedLine(false).geodesic(true).color(Color.argb(255, 241, 43, 16)));
        mPolylines.add(polyline);
    }

    /**
     * Empties the point list and removes every tracked marker and polyline from the map; the
     * marker and polyline lists themselves keep their entries.
     */
    private void clearMarkerAndPoly() {
        mlatLngs.clear();
        for (Marker marker : mMarkers) {
            marker.remove();// 清除所有Marker点
        }
        for (Polyline polyline : mPolylines) {
            polyline.remove();
        }
    }

    /**
     * Appends the point and labels its marker with the new count; the third point added is
     * labelled "3".
     */
    private void getAddressByLatLng(LatLng latLng) {
        mlatLngs.add(latLng);
        addLineMarker(latLng, mlatLngs.size());

    }


    /**
     * 使用方法（将view转化为bitmap图片）
     *
     * @param view
     * @return
     */
    public static Bitmap getViewBitmap(View view) {
        // Both specs are UNSPECIFIED, so the view is measured at its natural size, laid out at
        // that size, and its drawing cache is returned as the bitmap.
        int w = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        int h = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        // Measure the view
        view.measure(w, h);
        // Layout the view at the measured dimensions
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        // Get the bitmap
        view.buildDrawingCache();
        // The bitmap is the view's drawing cache, built by buildDrawingCache on the line above.
        Bitmap bitmap = view.getDrawingCache();
        return bitmap;
    }

    /**
     * 画圆
     */
    private void drawCircleOnMap(LatLng locationLatLng) {
        // Circle of 600 m radius around the point with a 1 px green outline.
        Circle circle = aMap.addCircle(new CircleOptions().center(locationLatLng).radius(600).strokeColor(
                Color.GREEN).fillColor(Color.BLUE).strokeWidth(1));

        // The fill set in the options is replaced with a mostly clear blue, alpha 15 of 255.
        circle.setFillColor(Color.argb(15, 0, 0, 180));

    }

    /**
     * 定位服务启动时，返回调用信息
     */
    private class MyAMapLocationListener implements AMapLocationListener {
        private ArrayList<JSONObject> list0, list4, list5;

        @Override
        public void onLocationChanged(AMapLocation aLocation) {
            // Fixes are used only while a listener is set, between activate and deactivate.
            if (mListener != null && aLocation != null) {
                // Updates stop after the first usable fix, so this body runs once per activation.
                stopLocation();
                mAMapLocation = aLocation;
                LatLng latLng = new LatLng(aLocation.getLatitude(), aLocation.getLongitude());
                addMarker(false, getResources().getString(R.string.current_location), latLng,
                        aLocation.getAddress());
                // adcode and cityad are both taken from getAdCode; cityCode and location_cityCode
                // come from the fix's "citycode" extra.
                adcode = aLocation.getAdCode();
                // Any earlier tapped-POI marker is cleared when a new fix arrives.
                if (tempMarker != null) {
                    tempMarker.hideInfoWindow();
                    tempMarker.remove();
                    tempMarker = null;
                }
                // 将经纬度保存到SharedPreferences
                SharedPreferences.Editor editor = mPreferences.edit();
                // Each value is committed on its own; initMap reads them back on the next launch
                // to place the pin before a new fix arrives.
                editor.putString(LATITUDE, aLocation.getLatitude() + "").commit();
                editor.putString(LONGITUDE, aLocation.getLongitude() + "").commit();
                editor.putString(ADDRESS, aLocation.getAddress()).commit();

                // 定位回调监听
                Double geoLat = aLocation.getLatitude();
                Double geoLng = aLocation.getLongitude();
                // cityCode is reset to an empty string first and stays empty when the fix has no
                // extras bundle.
                cityCode = "";
                String desc = "";
                Bundle locBundle = aLocation.getExtras();
                if (locBundle != null) {
                    cityCode = locBundle.getString("citycode");
                    location_cityCode = locBundle.getString("citycode");
                    desc = locBundle.getString("desc");
                    cityad = aLocation.getAdCode();
                }
                // Builds a log line with coordinates, accuracy, provider, city code, description
                // and the province, city, district and region code.
                String str = ("定位成功:(" + geoLng + "," + geoLat + ")"
                        + "\n精    度    :" + aLocation.getAccuracy() + "米"
                        + "\n定位方式:" + aLocation.getProvider() + "\n定位时间:"
                        + cityCode
                        + "\n位置描述:" + desc + "\n省:"
                        + aLocation.getProvince() + "\n市:"
                        + aLocation.getCity() + "\n区(县):"
                        + aLocation.getDistrict() + "\n区域编码:"
                        + aLocation.getAdCode());

                Log.e("lx", "------------onLocationChanged--------------" + str);

                // The first fix triggers the first customer search, so pins load once the position
                // is known.
                Customers_search();
            }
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
        public void onLocationChanged(Location location) {

        }
    }


    /**
     * Stops and destroys the location manager but leaves the field set; deactivate is what nulls
     * it.
     */
    private void stopLocation() {
        if (mAMapLocationManager != null) {
            mAMapLocationManager.removeUpdates(mMapLocationListener);
            mAMapLocationManager.destory();
        }
    }

    /**
     * 方法必须重写
     */
    @Override
    protected void onResume() {
        // Each lifecycle call is passed on to the MapView, which needs them to manage its own map
        // state.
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
        // Location is stopped when the activity pauses, so no fixes arrive while it is hidden.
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
        // Nulling aMap lets initMap's guard rebuild the map if the activity is created again.
        aMap = null;
    }


    /**
     * Converts dp to pixels with the screen density and truncates; 1.5 dp at density 2.0 gives 3
     * px, and 50 dp at density 3.0 gives 150 px.
     */
    public static int dp2px(Context context, float dpVal) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpVal, context.getResources().getDisplayMetrics());
    }


    /**
     * [服务商下属机构树型结构]
     */
    private void findOrgPathList() {
        // Loads the organisation list shown in the service filter popup with a GET that sends the
        // stored session as a Cookie header.
        String url = "https://api.vendor.example/xweb/api/v2/employee/findOrgPathList?orgId=1";

        Map<String, String> hardData = new HashMap<String, String>();
        hardData.put("content-Type", "application/json");
        String session = OkHttpManager.getXWebLonginSession();
        hardData.put("Cookie", session);
        Log.e("lx", "--------findOrgPathList-----------url:" + url);

        // No loading dialog is shown; the popup just shows whatever list has arrived by the time
        // it opens.
        OkHttpManager.request(ct, OkHttpManager.REQUEST_TYPE.get).setShowLoading(false).setUrl(url).setHeaders(hardData).execute(new NetCallbckListenner() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                try {
                    String data = jsonObject.optString("data", "");
                    String data1 = new String(Base64Of3Des.decode(data));
                    Log.e("lx", "--------findOrgPathList-----------onResponse:" + data1);
                    // The list is cleared only after decoding succeeds; a decode failure leaves
                    // the previous rows in place.
                    mOrgPathListData.clear();

                    //通过json格式的JsonArray对象进行数据的封装。
                    JSONArray data_array = new JSONArray(data1);
                    // The first element is copied and renamed to "select all" and inserted before
                    // the original, so n organisations give n+1 rows. Example: [A, B] becomes [A
                    // renamed, A, B]. An empty array leaves the list empty.
                    if (data_array != null) {
                        for (int i = 0; i < data_array.length(); i++) {
                            JSONObject data_object = (JSONObject) data_array.get(i);
                            if (i == 0) {
                                JSONObject data_object2 = new JSONObject(data_array.get(i).toString());
                                data_object2.putOpt("name", "选择所有");
                                mOrgPathListData.add(data_object2);
                            }

                            Log.e("lx", i + "--------findOrgPathList-----------onResponse:" + data_object.toString());
                            mOrgPathListData.add(data_object);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // A failed request is only logged, so the organisation popup stays empty.
            @Override
            public void onError(String errorMessage) {
                Log.e("lx", "--------findOrgPathList-----------errorMessage:" + errorMessage);
            }
        });
    }


    /**
     * [获取当前服务商管理员的零售商等级rule]
     * 002:零售商等级
     */
    private void getMemberLevelRuleList() {
        // Loads the retailer level rules for the level popup with a POST and the stored session
        // cookie; the response is handled like findOrgPathList.
        String url = "https://api.vendor.example/xweb/api/v2/memberLevelRule/getMemberLevelRuleList";
        Map<String, String> hardData = new HashMap<String, String>();
        hardData.put("content-Type", "application/json");
        String session = OkHttpManager.getXWebLonginSession();
        hardData.put("Cookie", session);
        Log.e("lx", "--------getMemberLevelRuleList-----------url:" + url);

        OkHttpManager.request(ct, OkHttpManager.REQUEST_TYPE.post).setShowLoading(false).setUrl(url).setHeaders(hardData).execute(new NetCallbckListenner() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                try {
                    String data = jsonObject.optString("data", "");
                    String data1 = new String(Base64Of3Des.decode(data));
                    Log.e("lx", "--------getMemberLevelRuleList-----------onResponse:" + data1);
                    // The list is cleared after decoding, so a bad response leaves the previous
                    // rows in place.
                    mMemberLevelRuleList.clear();

                    //通过json格式的JsonArray对象进行数据的封装。
                    JSONArray data_array = new JSONArray(data1);
                    if (data_array != null) {
                        for (int i = 0; i < data_array.length(); i++) {
                            JSONObject data_object = (JSONObject) data_array.get(i);
                            // Row 0 is a renamed copy of the first rule, so the popup's position 0
                            // means "all levels".
                            if (i == 0) {
                                JSONObject data_object2 = new JSONObject(data_array.get(i).toString());
                                data_object2.putOpt("name", "选择所有");
                                mMemberLevelRuleList.add(data_object2);
                            }
                            Log.e("lx", i + "--------findOrgPathList-----------onResponse:" + data_object.toString());
                            mMemberLevelRuleList.add(data_object);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String errorMessage) {
                Log.e("lx", "--------getMemberLevelRuleList-----------errorMessage:" + errorMessage);
            }
        });
    }

    /**
     * Runs the customer search with the current name, orgid and level, then redraws the map from
     * the response. It is called from the search button, the keyboard action, both filter popups
     * and the first location fix.
     */
    private void Customers_search() {
        if (mPopupWindow_Org != null && mPopupWindow_Org.isShowing()) {
            mPopupWindow_Org.dismiss(); // 关闭
        }
        if (mPopupWindow_level_rule != null && mPopupWindow_level_rule.isShowing()) {
            mPopupWindow_level_rule.dismiss(); // 关闭
        }
        // The camera is zoomed out to level 5 before the request, so the whole result area tends
        // to be in view.
        aMap.moveCamera(CameraUpdateFactory.zoomTo(5));
        view.setVisibility(View.GONE);

        // The name is trimmed; an empty box searches with an empty name.
        String name = mSearch_customer.getText().toString().trim();//搜索客户名称

        // Only the name is encoded with Uri.encode ("a b" becomes "a%20b"); orgid and level are
        // added as they are.
        String url = "https://api.vendor.example/xweb/api/v2/employee/findUserPageList?q=1&s=10000" + "&userType=2&state=1" + "&name=" + Uri.encode(name) + "&superiorId=" + orgid + "&level=" + level;

        Log.e("lx", "--------Customers_search-----------url:" + url);

        Map<String, String> hardData = new HashMap<String, String>();
        hardData.put("content-Type", "application/json");
        String session = OkHttpManager.getXWebLonginSession();
        hardData.put("Cookie", session);

        // Unlike the filter lists, this request shows the loading indicator.
        OkHttpManager.request(ct, OkHttpManager.REQUEST_TYPE.get).setShowLoading(true).setUrl(url).setHeaders(hardData).execute(new NetCallbckListenner() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                try {
                    String data = jsonObject.optString("data", "");
                    String data1 = new String(Base64Of3Des.decode(data));
                    Log.e("lx", "--------Customers_search-----------onResponse:" + data1);

                    //通过json格式的JsonArray对象进行数据的封装。
                    JSONArray data_array = new JSONArray(data1);
                    // The map is wiped only once the payload has been decoded and parsed.
                    mapCustomer.clear();
                    // aMap.clear() removes every overlay, including the own-position and search
                    // pins, which is why both are added again below.
                    aMap.clear();
                    if (data_array != null) {
                        // Each customer is converted to the panel's key layout; "number" is "1"
                        // for every entry, and the group size decides the pin label.
                        for (int i = 0; i < data_array.length(); i++) {

                            JSONObject customers_Data = new JSONObject();
                            // Each element has its own try, so a bad entry is skipped and the
                            // remaining entries are still processed.
                            try {//写try 一旦其中出错，代码不会中断（结束）
                                JSONObject data_object = (JSONObject) data_array.get(i);
                                Log.e("lx", i + "----Customers_search--for-----" + data_object.toString());

                                customers_Data.put("id", data_object.optString("id"));
                                customers_Data.put("name", data_object.optString("name"));
                                customers_Data.put("phone", data_object.optString("phone"));
                                customers_Data.put("title", data_object.optString("superiorOrgName"));
                                customers_Data.put("address", data_object.optString("address"));
                                customers_Data.put("number", "1");//用于判断是否是一个客户
                                customers_Data.put("lat", data_object.optString("latitude"));
                                customers_Data.put("lon", data_object.optString("longitude"));
                                customers_Data.put("ownerStaffMobile", data_object.optString("ownerStaffMobile"));
                                customers_Data.put("ownerStaffName", data_object.optString("ownerStaffName"));
                                boolean isture = false;
                                if (data_object.optInt("canView") == 1) {//1 ：能看
                                    isture = true;
                                }
                                customers_Data.put("isture", isture);

                                LatLng latlong = new LatLng(0, 0);
                                // Entries with an empty latitude or longitude only get logged and
                                // get no pin. Coordinates are parsed as floats, so entries whose
                                // strings give the same float pair share one map key.
                                if (!data_object.optString("latitude").equals("") && !data_object.optString("longitude").equals("")) {
                                    latlong = new LatLng(Float.parseFloat(data_object.optString("latitude")), Float.parseFloat(data_object.optString("longitude")));

                                    // Example: three customers, two at one point, give two keys
                                    // with lists of size 2 and 1, and so two pins labelled "2" and
                                    // "1".
                                    ArrayList<JSONObject> listCustomer = mapCustomer.get(latlong.toString());//根据键获取坐标
                                    if (listCustomer == null) {
                                        ArrayList listCustomer1 = new ArrayList<JSONObject>();
                                        mapCustomer.put(latlong.toString(), listCustomer1);
                                        listCustomer1.add(customers_Data);
                                    } else {
                                        listCustomer.add(customers_Data);
                                    }
                                } else {
                                    Log.e("lx", i + "----Customers_search--for--2222222---" + data_object.toString());
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                        //在地图中标记添加当前定位图标
                        if (mAMapLocation != null) {
                            // Puts the own-position pin back from the last fix, when there is one.
                            LatLng latlng = new LatLng(mAMapLocation.getLatitude(), mAMapLocation.getLongitude());
                            MarkerOptions markerOptions = new MarkerOptions();
                            markerOptions.position(latlng);
                            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.navi_map_gps_locked)));
                            mLastMarker = aMap.addMarker(markerOptions);
                        }

                        // Puts the picked search location back, if the user has picked one.
                        if (resultLatLng != null) {
                            addMarker2(resultLatLng);
                        }

                        // Adds one count pin per coordinate group; the position comes from the
                        // first entry of the group, since every entry in a group shares the key.
                        for (String key : mapCustomer.keySet()) {
                            ArrayList<JSONObject> list = mapCustomer.get(key);
                            JSONObject json = list.get(0);
                            if (!json.optString("lat").equals("") && !json.optString("lon").equals("")) {
                                Log.e("lx", "===============添加标点==================");

                                addMarker(new LatLng(Float.parseFloat(json.optString("lat")), Float.parseFloat(json.optString("lon"))), mapCustomer.get(key));
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any failure while decoding or parsing the response shows the generic service
                    // error toast.
                    e.printStackTrace();
                    Toast.makeText(mContext, getResources().getString(R.string.progress_service_error_txt), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(String errorMessage) {
                // Request errors show the message from the network layer as a toast, and the map
                // stays as it was.
                Toast.makeText(mContext, errorMessage, Toast.LENGTH_SHORT).show();
            }
        });
    }


}
