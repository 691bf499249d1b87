/*
 * Lets the user search points of interest by keyword through the AMap search library and returns
 * the chosen one to the calling screen. Each press of the search button, or any key event in the
 * input box, starts a new asynchronous query. The query asks for the first page of up to 20
 * results in the fixed city 深圳 and replaces the stored query. onPoiSearched fills the list only
 * with results for that current query. Tapping an entry returns its PoiItem under "data" with
 * result code RESULT_CODE_SEARCH and closes the screen. A failed search shows the raw code, then a
 * message from showerror.
 */
package com.selvono.app.other;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.core.SuggestionCity;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.selvono.adapter.SearchMapAdapter;
import com.panda.safe.R;

import java.util.List;

//高德地图搜索个人地址
public class SearchGaoDeMapActivity extends BaseActivity implements PoiSearch.OnPoiSearchListener {
	private Context mContext;
	private EditText		 mSearch_map_address;//输入搜索内容
	private TextView 		 mSearch_cancel;//取消按钮
	private TextView 		 mSearch_ok;//确定按钮
	private ListView 		 mSearch_data_list;//搜索结果列表
	private PoiResult 		 poiResult; // poi返回的结果
	private int 			currentPage = 0;// 当前页面，从0开始计数
	private PoiSearch.Query 	query;// Poi查询条件类
	private PoiSearch 		poiSearch;// POI搜索
	
	/**
	 * Result code passed to setResult with the chosen item; it is a mutable static, 1 as declared.
	 */
	public static  int RESULT_CODE_SEARCH= 1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.activity_search_gaode_map);
		initview();
	}
	/**
	 * <p>Title:初始化 </p>
	 */
	private void initview(){
		mSearch_map_address=(EditText)findViewById(R.id.search_map_address);
		mSearch_data_list=(ListView)findViewById(R.id.search_data_list);
		mSearch_cancel=(TextView)findViewById(R.id.cancel);
		mSearch_ok=(TextView)findViewById(R.id.search);
		mSearch_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hides the keyboard, then searches the full typed text, spaces included, within
				// the fixed city.
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				String keyWord=mSearch_map_address.getText().toString();
				String  LocationCity="深圳";
				doSearchQuery(keyWord,LocationCity);
			}
		});
		
		mSearch_map_address.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only key code 66 hides the keyboard, but the search below runs for every key
				// event, both down and up, so one key press can start two queries. Returning false
				// lets the EditText still handle the key.
				if (keyCode ==66) {
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
				String keyWord=mSearch_map_address.getText().toString();
				String  LocationCity="深圳";
				doSearchQuery(keyWord,LocationCity);
				return false;
			}
		});
		
		mSearch_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SearchGaoDeMapActivity.this.finish();
			}
		});
	}
	
	/**
	 * <p>Title:doSearchQuery 输入搜索  条件搜索</p>
	 */
	protected void doSearchQuery(String keyWord,String LocationCity) {
		// Each call resets to page 0 and replaces query and poiSearch, so a response to an earlier
		// call no longer equals query and is dropped in onPoiSearched.
		currentPage = 0;
		query = new PoiSearch.Query(keyWord, "",LocationCity);// 第一个参数表示搜索字符串，第二个参数表示poi搜索类型，第三个参数表示poi搜索区域（空字符串代表全国）
		query.setPageSize(20);// 设置每页最多返回多少条poiItem
		query.setPageNum(currentPage);// 设置查第一页

		poiSearch = new PoiSearch(this, query);
		poiSearch.setOnPoiSearchListener(this);
		poiSearch.searchPOIAsyn();
	}

	@Override
	public void onPoiItemSearched(PoiItem poiItem, int rCode) {
		
	}

	@Override
	public void onPoiSearched(PoiResult result, int rCode) {
		if (rCode == AMapException.CODE_AMAP_SUCCESS) {
			if (result != null && result.getQuery() != null) {// 搜索poi的结果
				// Responses for superseded queries stop here, so only the latest search updates
				// the list.
				if (result.getQuery().equals(query)) {// 是否是同一条
					     poiResult = result;
					final List<PoiItem> poiItems = poiResult.getPois();// 取得第一页的poiitem数据，页数从数字0开始
					// A new adapter and click listener are set even when no items came back. The
					// listener indexes the same list the adapter was built from, so a row position
					// maps straight to its PoiItem.
					SearchMapAdapter searchadapter = new SearchMapAdapter(poiItems,mContext);
					mSearch_data_list.setAdapter(searchadapter);
					mSearch_data_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							PoiItem chose_poiItem = poiItems.get(position);
							Intent intent = new Intent();
		                    intent.putExtra("data", chose_poiItem);
		                    setResult(RESULT_CODE_SEARCH, intent);
		                    finish();
						}
					});
					
					List<SuggestionCity> suggestionCities = poiResult.getSearchSuggestionCitys();// 当搜索不到poiitem数据时，会有一些搜索关键字建议信息
					// A toast appears only when there are no items and no suggested cities; if
					// suggestions exist, the list is left empty without a message.
					if (poiItems != null && poiItems.size() > 0) {
						//这里是有搜索的结果，可以用来显示数据 
					} else if (suggestionCities != null && suggestionCities.size() > 0) {
						//有建议城市时不提示
					} else {
						Toast.makeText(mContext,  mContext.getResources().getString(R.string.sorry_no_data), Toast.LENGTH_SHORT).show();
					}
				}
			}
		} else {
			// On failure two toasts are shown: first the bare numeric code, then the text from
			// showerror.
			Toast.makeText(mContext,""+rCode, Toast.LENGTH_SHORT).show();
			showerror(SearchGaoDeMapActivity.this, rCode);
		}
	}
	
	/**
	 * <p>Title: showerror//错误显示</p>
	 */
	public static void showerror(Context context,int rCode){
		try {
			switch (rCode) {
			case 1001:
				throw new AMapException("用户签名未通过");
			case 1002:
				throw new AMapException("用户key不正确或过期");
			case 1003:
				throw new AMapException("请求服务不存在");
			case 1004:
				throw new AMapException("访问已超出日访问量");
			case 1005:
				throw new AMapException("用户访问过于频繁");
			case 1006:
				throw new AMapException("用户IP无效");
			case 1007:
				throw new AMapException("用户域名无效");
			case 1008:
				throw new AMapException("用户MD5安全码未通过");
			case 1009:
				throw new AMapException("请求key与绑定平台不符");
			case 1010:
				throw new AMapException("IP访问超限");
			case 1011:
				throw new AMapException("服务不支持https请求");
			case 1012:
				throw new AMapException("权限不足，服务请求被拒绝");
			case 1013:
				throw new AMapException("开发者删除了key，key被删除后无法正常使用");
			case 1100:
				throw new AMapException("请求服务响应错误");
			case 1101:
				throw new AMapException("引擎返回数据异常");
			case 1102:
				throw new AMapException("服务端请求链接超时");
			case 1103:
				throw new AMapException("读取服务结果超时");
			case 1200:
				throw new AMapException("请求参数非法");
			case 1201:
				throw new AMapException("缺少必填参数");
			case 1202:
				throw new AMapException("请求协议非法");
			case 1203:
				throw new AMapException("其他未知错误");
			case 1800:
				throw new AMapException("没有对应的错误");
			case 1801:
				throw new AMapException("协议解析错误 - ProtocolException");
			case 1802:
				throw new AMapException("socket 连接超时 - SocketTimeoutException");
			case 1803:
				throw new AMapException("url异常 - MalformedURLException");
			case 1804:
				throw new AMapException("未知主机 - UnKnowHostException");
			case 1806:
				throw new AMapException("http或socket连接失败 - ConnectionException");
			case 1900:
				throw new AMapException("未知错误");
			case 1901:
				throw new AMapException("无效的参数 - IllegalArgumentException");
			case 1902:
				throw new AMapException("IO 操作异常 - IOException");
			case 1903:
				throw new AMapException("空指针异常 - NullPointException");
			case 2000:
				throw new AMapException("tableID格式不正确不存在");
			case 2001:
				throw new AMapException("ID不存在");
			case 2002:
				throw new AMapException("服务器维护中");
			case 2003:
				throw new AMapException("key对应的tableID不存在");
			case 2100:
				throw new AMapException("找不到对应的userid信息,请检查您提供的userid是否存在");
			case 2101:
				throw new AMapException("App key未开通“附近”功能,请注册附近KEY");
			case 2200:
				throw new AMapException("已开启自动上传");
			case 2201:
				throw new AMapException("USERID非法");
			case 2202:
				throw new AMapException("NearbyInfo对象为空");
			case 2203:
				throw new AMapException("两次单次上传的间隔低于7秒");
			case 2204:
				throw new AMapException("Point为空，或与前次上传的相同");
			case 3000:
				throw new AMapException("规划点（包括起点、终点、途经点）不在中国陆地范围内");
			case 3001:
				throw new AMapException("规划点（起点、终点、途经点）附近搜不到路");
			case 3002:
				throw new AMapException("路线计算失败，通常是由于道路连通关系导致");
			case 3003:
				throw new AMapException("起点终点距离过长");
			case 4000:
				throw new AMapException("短串分享认证失败");
			case 4001:
				throw new AMapException("短串请求失败");
			
			default:
				Toast.makeText(context, context.getResources().getString(R.string.select_error)+rCode, Toast.LENGTH_LONG).show();
				break;
			}
		} catch (Exception e) {
			Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
		}
		
	}

}
