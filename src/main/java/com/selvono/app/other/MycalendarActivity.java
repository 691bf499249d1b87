/*
 * Shows the schedule entries for one day in a list under a date picker inherited from
 * MainActivity, and opens each entry as a page inside a locally unpacked HTML bundle.
 * gettoday_Data fetches up to 30 entries for a date, reshapes each into a JSONObject in mCalendar,
 * and refreshes the adapter that shares that list. Picking a date in onDatePicked stores it in
 * st_string and reloads. An EventBus string "1" reloads the last picked date. The activity
 * registers with EventBus in onCreate and unregisters in onDestroy.
 */
package com.selvono.app.other;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvono.adapter.CalendarAdapt;
import com.selvono.net.FilePathUtils;
import com.selvono.net.NetCallbckListenner;
import com.selvono.net.OkHttpManager;
import com.selvono.utils.SetActionBar;
import com.selvono.utils.ToastUtil;
import com.haibuzou.datepicker.MainActivity;
import com.haibuzou.datepicker.view.MListview;
import com.panda.safe.R;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MycalendarActivity extends MainActivity {

	private TextView back_calendar, calendar_add;
	private Context mContext;
	private MListview mCalendarListView;
	private RelativeLayout mCalendarListView_imag;
	/**
	 * Backing list shared by reference with mCalendarAdapter; each element holds the id, subject,
	 * taskTime, audio fields, StartTime, EndTime and scheduleTypeName built in gettoday_Data.
	 */
	private List<JSONObject> mCalendar = new ArrayList<>();
	private CalendarAdapt mCalendarAdapter;
	/**
	 * Last picked date as yyyy-MM-dd; it stays empty until onDatePicked parses a date, and
	 * onMessageEvent reuses it to reload the same day.
	 */
	private String st_string = "";

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// This class never calls setContentView, so the views looked up below must already exist
		// once super.onCreate returns.
		super.onCreate(savedInstanceState);

		SetActionBar.setTranslucentStatus(this, getResources().getColor(R.color.color_d61518));
		mContext = this;
		back_calendar = (TextView) findViewById(R.id.back_calendar);
		calendar_add = (TextView) findViewById(R.id.calendar_add);
		mCalendarListView = (MListview) findViewById(R.id.data_calendar);
		mCalendarListView_imag = (RelativeLayout) findViewById(R.id.data_calendar_img);

		calendar_add.setBackground(getResources().getDrawable(R.drawable.ic_rc_add));
		back_calendar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		calendar_add.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The bundle folder is the text between the last underscore and the last dot of
				// this zip path, here schedule, so the add button opens that bundle's index.html.
				String zipUrl = "/uf/20160428103656_schedule.zip";
				try {
					String zipFileName = zipUrl.substring(zipUrl.lastIndexOf("_") + 1, zipUrl.lastIndexOf("."));
					String path = FilePathUtils.getInstance().getDefaultUnzipFile() + "/" + zipFileName + "/index.html";
					File zipHtml = new File(path);
					// Only the unpacked index.html is checked; if the bundle is not on disk the
					// user gets a toast instead of a page.
					if (!zipHtml.exists()) {
						ToastUtil.showToast(mContext, mContext.getResources().getString(R.string.html_address_is_null2));
					} else {
						Intent intent_rili = new Intent(mContext, WebViewActivity.class);
						intent_rili.putExtra("htmlPath", "file://" + path);
						// sCallback carries a script call string to WebViewActivity alongside the
						// page path.
						intent_rili.putExtra("sCallback", "gotoNewPage");
						startActivity(intent_rili);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		// The first load sends an empty date value before any date is picked; the adapter is
		// created right after, over the same mCalendar list the response fills.
		gettoday_Data("");
		EventBus.getDefault().register(this);
		mCalendarAdapter = new CalendarAdapt(mCalendar, this);
		mCalendarListView.setAdapter(mCalendarAdapter);
		mCalendarListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, android.view.View view, int position, long id) {
				// position indexes mCalendar, the same list the adapter displays.
				JSONObject jsonObject_chose = mCalendar.get(position);
				final String id_chose = jsonObject_chose.optString("id");
				// Wraps the id as a one-field object so it can be embedded in the callback text,
				// e.g. id 42 gives goScheduleDetail({"id":"42"}).
				JSONObject jsonObject_id = new JSONObject();
				try {
					jsonObject_id.put("id", id_chose);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				String type = jsonObject_chose.optString("scheduleTypeName");

				// The first two type names share the schedule bundle and differ only in hash route
				// and callback; the other two use the taskManage and activity bundles; any other
				// type does nothing.
				if (type.equals("生日") || type.equals("日程")) {
					String zipFileName = "schedule";
					String path = FilePathUtils.getInstance().getDefaultUnzipFile() + "/" + zipFileName + "/index.html";
					// Existence is checked on the plain index.html before the #! route is
					// appended, since a path with a fragment is not a file on disk.
					File zipHtml = new File(path);
					if (!zipHtml.exists()) {
						ToastUtil.showToast(mContext, mContext.getResources().getString(R.string.html_address_is_null2));
					} else {
						Intent intent_rili = new Intent(mContext, WebViewActivity.class);
						String path1 = "";
						if (type.equals("日程")) {
							// The hash route points the page straight at the entry, e.g.
							// index.html#!/scheduleDetail/42 for id 42.
							path1 = FilePathUtils.getInstance().getDefaultUnzipFile() + "/" + zipFileName + "/index.html#!/scheduleDetail/" + id_chose;
							intent_rili.putExtra("sCallback", "goScheduleDetail(" + jsonObject_id + ")");
						} else {
							path1 = FilePathUtils.getInstance().getDefaultUnzipFile() + "/" + zipFileName + "/index.html#!/birthdayDetail/" + id_chose;
							intent_rili.putExtra("sCallback", "goBirthdayDetail(" + jsonObject_id + ")");
							Log.e("erl", jsonObject_id.toString());
						}
						intent_rili.putExtra("htmlPath", "file://" + path1);
						if (type.equals("日程")) {
							intent_rili.putExtra("sCallback", "goScheduleDetail(" + jsonObject_id + ")");
						} else {
							intent_rili.putExtra("sCallback", "goBirthdayDetail(" + jsonObject_id + ")");
						}
						startActivity(intent_rili);
					}
				} else if (type.equals("任务")) {
					String zipFileName_tastManage = "taskManage";
					String path_tastManage = FilePathUtils.getInstance().getDefaultUnzipFile() + "/" + zipFileName_tastManage + "/index.html";
					File zipHtml_tastManage = new File(path_tastManage);
					if (!zipHtml_tastManage.exists()) {
						ToastUtil.showToast(mContext, mContext.getResources().getString(R.string.html_address_is_null2));
					} else {
						// Reuses the checked path variable, now with the nativeDetail route and
						// the entry id, and passes toDetail with the id object as its callback.
						path_tastManage = FilePathUtils.getInstance().getDefaultUnzipFile() + "/" + zipFileName_tastManage + "/index.html#!/nativeDetail/" + id_chose;
						Intent intent_tastManage = new Intent(mContext, WebViewActivity.class);
						intent_tastManage.putExtra("htmlPath", "file://" + path_tastManage);
						intent_tastManage.putExtra("sCallback", "toDetail(" + jsonObject_id + ")");
						startActivity(intent_tastManage);
					}
				} else if (type.equals("活动")) {
					String zipFileName_activity = "activity";
					String path_activity = FilePathUtils.getInstance().getDefaultUnzipFile() + "/" + zipFileName_activity + "/index.html";
					File zipHtml_activity = new File(path_activity);
					if (!zipHtml_activity.exists()) {
						ToastUtil.showToast(mContext, mContext.getResources().getString(R.string.html_address_is_null2));
					} else {
						path_activity = FilePathUtils.getInstance().getDefaultUnzipFile() + "/" + zipFileName_activity + "/index.html#!/nativeDetail/" + id_chose;
						Intent intent_activity = new Intent(mContext, WebViewActivity.class);
						intent_activity.putExtra("htmlPath", "file://" + path_activity);
						intent_activity.putExtra("sCallback", "toDetail(" + jsonObject_id + ")");
						startActivity(intent_activity);
					}

				}

			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the register call in onCreate so the bus stops delivering events to this
		// activity once it is destroyed.
		EventBus.getDefault().unregister(this);
	}

	/**
	 * Runs on the main thread, so it can start a request and touch views; only the string "1"
	 * triggers a reload, with the last picked date.
	 */
	@Subscribe(threadMode = ThreadMode.MainThread)
	public void onMessageEvent(String s) {
		if ("1".equals(s)) {
			gettoday_Data(st_string);
		}
	}

	@Override
	public void onDatePicked(String date) {
		// Converts the picker's yyyy.MM.dd text to the yyyy-MM-dd form sent in the request; on a
		// parse error st_string keeps its previous value.
		SimpleDateFormat format1 = new SimpleDateFormat("yyyy.MM.dd");
		try {
			Date choosedate = format1.parse(date);
			GregorianCalendar gc = new GregorianCalendar();
			gc.setTime(choosedate);
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			st_string = format.format(gc.getTime());
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// Clearing and notifying here leaves the list empty until the response refills mCalendar.
		mCalendar.clear();
		gettoday_Data(st_string);
		mCalendarAdapter.notifyDataSetChanged();
	}


	public void gettoday_Data(String chosedate) {
		// Asks for the first page of up to 30 entries; chosedate goes into the query unchanged,
		// even when it is empty.
		String url = "https://www.host.example/xweb/v1/my_schedules/today?today=" + chosedate + "&pageNo=1&pageSize=30";
		OkHttpManager.request(mContext, OkHttpManager.REQUEST_TYPE.get)
				.setUrl(url)
				.setShowLoading(true)
				.execute(new NetCallbckListenner() {

					@Override
					public void onResponse(JSONObject jsonObject) {
						Log.e("todat", jsonObject.toString());
						JSONArray data_array = jsonObject.optJSONArray("data");
						// A response without a data array leaves mCalendar as it was; otherwise
						// the list is replaced by the new entries.
						if (data_array != null) {
							mCalendar.clear();
							for (int i = 0; i < data_array.length(); i++) {
								JSONObject today_Data = new JSONObject();
								try {
									JSONObject data_object = (JSONObject) data_array.get(i);
									// These locals hide the st_string field, so formatting times
									// here never changes the picked date.
									String st_string;
									String et_string;
									// optLong returns 0 for a missing time, which formats as the
									// epoch start in the device's time zone.
									Long st = data_object.optLong("startTime");
									Date dat_st = new Date(st);
									GregorianCalendar gc = new GregorianCalendar();
									gc.setTime(dat_st);
									SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
									st_string = format.format(gc.getTime());
									Long et = data_object.optLong("endTime");
									Date dat_et = new Date(et);
									gc.setTime(dat_et);
									et_string = format.format(gc.getTime());
									// The server field myScheduleId is stored under id, which
									// onItemClick reads back to build routes and callbacks.
									today_Data.put("id", data_object.optString("myScheduleId"));
									today_Data.put("subject", data_object.optString("subject"));
									today_Data.put("taskTime", data_object.optString("taskTime"));
									today_Data.put("audioSubjectFileUrl", data_object.optString("audioSubjectFileUrl"));
									today_Data.put("StartTime", st_string);
									today_Data.put("EndTime", et_string);
									today_Data.put("scheduleTypeName", data_object.optString("scheduleTypeName"));
									today_Data.put("audioSubjectFileLength", data_object.optString("audioSubjectFileLength"));

								} catch (JSONException e) {
									e.printStackTrace();
								}
								// The entry is added even when a put failed, so it may hold only
								// the fields set before the exception.
								mCalendar.add(today_Data);
							}
						}
						// An empty result hides the list and shows the placeholder layout instead.
						if (mCalendar.size() == 0) {
							mCalendarListView.setVisibility(View.GONE);
							mCalendarListView_imag.setVisibility(View.VISIBLE);
						} else {
							mCalendarListView.setVisibility(View.VISIBLE);
							mCalendarListView_imag.setVisibility(View.GONE);
						}
						mCalendarAdapter.notifyDataSetChanged();
					}

					@Override
					public void onError(String errorMessage) {
						// Failures are only logged; the list keeps what it held, which after
						// onDatePicked is nothing.
						Log.e("获取日历事件", errorMessage);
					}
				});

	}

}
