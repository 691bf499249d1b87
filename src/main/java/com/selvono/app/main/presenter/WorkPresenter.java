/*
 * Sends the work screen's schedule, activity and task requests to a REST backend and hands the
 * results back to the IWorkView given at construction. Each public method builds one OkRequest
 * with the view's context, sets the URL and, where needed, a JSON body and header, then runs it
 * asynchronously. Success callbacks mostly call refreshCalender so the view reloads; failures are
 * only logged or ignored. getTodaySchedule reshapes the server's list into JSON objects for the
 * view and picks the entry that starts nearest to now. getTabFunction matches the returned
 * function ids against records stored locally with LitePal.
 */
package com.selvono.app.main.presenter;

import android.util.Log;

import com.selvono.app.main.utils.FunctionManager;
import com.selvono.app.main.view.IWorkView;
import com.selvono.entity.ModuleFunc;
import com.selvono.net.NetCallbckListenner;
import com.selvono.net.OkHttpManager;
import com.selvono.net.OkRequest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

public class WorkPresenter extends BasePresenter {
	
	/**
	 * View that supplies the context for every request and receives every result; it is set once
	 * in the constructor and used without a null check, so it must be non-null.
	 */
	private IWorkView mWorkView;
	
	public WorkPresenter(IWorkView workView){
		this.mWorkView = workView;
	}
	
	//删除活动
	public void removeActivity(String id){
		// DELETE on the sale activity with this id, appended to the path as given; the reply body
		// is not read, and success only triggers a calendar refresh.
		OkRequest request = OkHttpManager.request(mWorkView.getContext(),
				OkHttpManager.REQUEST_TYPE.delete);
		
		request.setUrl("https://api.mobile-office.example/xweb/v1/sale_activities/"+id);
		request.execute(new NetCallbckListenner() {
			
			@Override
			public void onResponse(JSONObject jsonObject) {
				mWorkView.refreshCalender();
			}
			
			@Override
			public void onError(String errorMessage) {
				Log.e("删除活动接口", errorMessage);
			}
		});
		
	}
	
	//删除日历
	public void removeCalender(String id){
		OkRequest request = OkHttpManager.request(mWorkView.getContext(),
				OkHttpManager.REQUEST_TYPE.delete);
		
		// Same pattern as removeActivity, but against the personal schedule resource.
		request.setUrl("https://api.mobile-office.example/xweb/v1/my_schedules/"+id);
		request.execute(new NetCallbckListenner() {
			
			@Override
			public void onResponse(JSONObject jsonObject) {
				mWorkView.refreshCalender();
			}			
			
			@Override
			public void onError(String error) {
				Log.e("删除日历", error);
			}
		});
		
	}
	
	
	//完成任务
	public void over_tast(String tast_id){
		JSONObject badyObject = new JSONObject();
		try {
			// Body marks the task finished with status "2"; progress_tast posts the same shape
			// with "1" to the same endpoint.
			badyObject.put("saleTaskId", tast_id);
			badyObject.put("status", "2");
		} catch (JSONException e) {
			e.printStackTrace();
		}  	    
        
		Map<String, String> hardData = new HashMap<String, String>();
		// Tells the server that the string body is JSON.
		hardData.put("content-Type", "application/json");
		
		OkRequest request = OkHttpManager.request(mWorkView.getContext(), OkHttpManager.REQUEST_TYPE.postString);
	  	request.setUrl("https://api.mobile-office.example/xweb/v1/sale_task_results");
	  	request.setContent(badyObject.toString());
	  	request.setHeaders(hardData);
	    request.execute(new NetCallbckListenner() {
	    	
	        @Override
	        public void onResponse(JSONObject jsonObject) {
	        	mWorkView.refreshCalender();
	        }
	
	        @Override
	        public void onError(String errorMessage) {
	        	Log.e("完成任务", errorMessage);
	        }
	    });	
	}
	
	//进行中任务
	public void progress_tast(String tast_id){
		JSONObject badyObject = new JSONObject();
		try {
			badyObject.put("saleTaskId", tast_id);
			badyObject.put("status", "1");
		} catch (JSONException e) {
			e.printStackTrace();
		}  	    
        
		Map<String, String> hardData = new HashMap<String, String>();
		hardData.put("content-Type", "application/json");
		
		OkRequest request = OkHttpManager.request(mWorkView.getContext(), OkHttpManager.REQUEST_TYPE.postString);
	  	request.setUrl("https://api.mobile-office.example/xweb/v1/sale_task_results");
	  	request.setContent(badyObject.toString());
	  	request.setHeaders(hardData);
	    request.execute(new NetCallbckListenner() {
	    	
	        @Override
	        public void onResponse(JSONObject jsonObject) {
	        	// Unlike over_tast, a successful update here is only logged and the view is not
	        	// refreshed.
	        	Log.e("tast_over",jsonObject.toString());
	        }
	
	        @Override
	        public void onError(String errorMessage) {
	        	Log.e("进行中任务", errorMessage);
	        }
	    });	
	}
	
	//延期
	
	public void delay(String tast_id,String data){
		// PUT that moves schedule tast_id to another day, sent as the newday query parameter
		// exactly as passed, with no request body.
		OkRequest request = OkHttpManager.request(mWorkView.getContext(), OkHttpManager.REQUEST_TYPE.put);
	  	request.setUrl("https://api.mobile-office.example/xweb/v1" 
	  			+ "/my_schedules/" 
	  			+ tast_id+"/newday?newday="+data);
	    request.execute(new NetCallbckListenner() {
	    	
	        @Override
	        public void onResponse(JSONObject jsonObject) {
	        	Log.e("延期",jsonObject.toString());
	        	mWorkView.refreshCalender();
	        }
	
	        @Override
	        public void onError(String errorMessage) {
	        	Log.e("延期", errorMessage);
	        }
	    });	
	}
	
	
	public void getTabFunction() {
		OkRequest request = OkHttpManager.request(mWorkView.getContext(),
				OkHttpManager.REQUEST_TYPE.get);

		request.setUrl("https://api.mobile-office.example/xweb/v1/profiles/my_general_functions");
		request.execute(new NetCallbckListenner() {

			@Override
			public void onResponse(JSONObject jsonObject) {
				// Only ids with a matching ModuleFunc row in the local database are kept, in
				// server order. If data is absent, length() throws, the catch swallows it, and the
				// view still receives the list collected so far, possibly empty.
				List<ModuleFunc> funcs = new ArrayList<ModuleFunc>();
				try {
					JSONArray jsonArray = jsonObject.optJSONArray("data");
					int len = jsonArray.length();
					for (int i = 0; i < len; i++) {
						String fid = jsonArray.getJSONObject(i).optString("fid");
						// findFirst with true loads the record's associated models eagerly as
						// well.
						ModuleFunc func = DataSupport.where("fid = ?", fid).findFirst(ModuleFunc.class, true);

						if (func != null) {
							funcs.add(func);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				mWorkView.initTabFunction(funcs);
			}

			@Override
			public void onError(String errorMessage) {
			}
		});

	}	
	
	public void getTodaySchedule(){
		OkRequest request =  OkHttpManager.request(mWorkView.getContext(),
				OkHttpManager.REQUEST_TYPE.get);
		
		request.setUrl("https://api.mobile-office.example/xweb/v1" 
				+ "/my_schedules/today?pageNo=1&pageSize=30&isDesktop=1");
		request.execute(new NetCallbckListenner() {

			@Override
			public void onResponse(JSONObject jsonObject) {
				
				// Each entry keeps the raw millisecond times under startTime/endTime and
				// local-time strings under StartTime/EndTime, keys that differ only by capital
				// letter. optLong yields 0 for a missing time, which formats as the epoch in the
				// device's time zone.
				List<JSONObject> mCalendar = new ArrayList<JSONObject>();
				JSONArray data_array = jsonObject.optJSONArray("data");
				if(data_array!=null){
					for(int i = 0;i<data_array.length();i++){
						JSONObject today_Data = new JSONObject();
						try {
							JSONObject data_object = (JSONObject) data_array.get(i);
							
							Long st = data_object.optLong("startTime");
							Date dat_st = new Date(st);
							GregorianCalendar gc = new GregorianCalendar();
							gc.setTime(dat_st);
							SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							String st_string = format.format(gc.getTime());
							
							
							Long et = data_object.optLong("endTime");
							Date dat_et = new Date(et);
							gc.setTime(dat_et);
							String et_string = format.format(gc.getTime());	
							
							today_Data.put("startTime",data_object.optLong("startTime"));
							today_Data.put("endTime",data_object.optLong("endTime"));
							today_Data.put("id",data_object.optString("myScheduleId"));
							today_Data.put("subject",data_object.optString("subject"));
							today_Data.put("taskTime",data_object.optString("taskTime"));
							today_Data.put("audioSubjectFileUrl",data_object.optString("audioSubjectFileUrl"));
							today_Data.put("StartTime",st_string);
							today_Data.put("EndTime",et_string);
							today_Data.put("isAlert",data_object.optInt("isAlert"));
							today_Data.put("alertMinutes",data_object.optInt("alertMinutes"));
							today_Data.put("scheduleTypeName",data_object.optString("scheduleTypeName"));
							today_Data.put("audioSubjectFileLength",data_object.optString("audioSubjectFileLength"));
							
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// A failed put still leaves the partly filled object in the list, so its
						// length matches the server array.
						mCalendar.add(today_Data);
					}
					// Called only when the response has a data array; otherwise the view keeps its
					// old list and no selection is made.
					mWorkView.refreshCalenderSchedule(mCalendar);
				}
				
				if(mCalendar.size()>0){
					long at_time_now = new Date().getTime(); //现在的时刻
			    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
			    	Log.e("往前时间", sdf.format(at_time_now));
			    	
			    	List<Long> time = new ArrayList<Long>(); //现在时刻和各日程开始时间的时间间隔
			    	for(int i = 0;i<mCalendar.size();i++){
			    		Long start_calender = mCalendar.get(i).optLong("startTime");
			    		// Distance is absolute, so past and future schedules compete equally.
			    		Long abs_time = Math.abs((mCalendar.get(i).optLong("startTime"))-at_time_now);
			    		time.add(abs_time);
			    	}
			    	
			    	Long min_time = Collections.min(time);
			    	int show_cont = 0;//记录与现在时刻最近的日程所在集合的位置
			    	// Example: with now at 10:00 and starts at 09:30, 10:20 and 10:30, the
			    	// distances are 30, 20 and 30 minutes, the minimum is 20, and index 1 is
			    	// selected. On a tie the loop keeps overwriting, so the last tied index wins.
			    	for(int i = 0;i<mCalendar.size();i++){
			    		if(Math.abs((mCalendar.get(i).optLong("startTime"))-at_time_now)==min_time){
			    			show_cont = i;
			    		}
			    	}
			    	
			    	mWorkView.setCalenderScheduleSelection(show_cont);	
				}
			}

			@Override
			public void onError(String error) {
				
			}
		});
	}

	
	@Override
	public ModuleFunc getFunction(String key) {
		// Delegates to the shared FunctionManager cache, which reads the database on first use.
		return FunctionManager.getInstance().getFunction(key);
	}
}
